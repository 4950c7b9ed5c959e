/*
 * Tests AmplitudeProviderPlugin through the app's Capacitor bridge; each answer is a JSON object
 * with success and either data or error. The amplitude helper reaches the plugin's private
 * Amplitude instance by reflection and adds an enrichment plugin that copies every event into a
 * list. awaitEvent polls that list until the expected event shows up. The tests check that
 * identify passes the customer ID to Amplitude, Braze and AppsFlyer, and to Branch under one
 * configuration. They also check that identify fails without Amplitude and that Braze content
 * cards come back as JSON.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amplitude.android.Amplitude;
import com.amplitude.core.events.BaseEvent;
import com.amplitude.core.platform.Plugin;
import com.appsflyer.AppsFlyerProperties;
import com.braze.Braze;
import com.braze.events.ContentCardsUpdatedEvent;
import com.braze.models.cards.CaptionedImageCard;
import com.braze.models.cards.Card;
import com.braze.models.cards.ShortNewsCard;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import io.branch.referral.PrefHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AmplitudeProviderPluginTest {
  private static final String PLUGIN = "AmplitudeProviderPlugin";

  /** The Amplitude instance the plugin loaded, with a plugin that records the events it handles. */
  private static Amplitude amplitude(TestApp app, List<BaseEvent> events) throws Exception {
    // The field is private, so reflection is used to read the instance the plugin built when it
    // loaded.
    Field field = AmplitudeProviderPlugin.class.getDeclaredField("amplitude");
    field.setAccessible(true);
    Amplitude amplitude = (Amplitude) field.get(app.bridge.getPlugin(PLUGIN).getInstance());
    // An Enrichment plugin sees each event before it is sent. Returning the event unchanged leaves
    // the rest of the pipeline as it was.
    amplitude.add(new Plugin() {
      private com.amplitude.core.Amplitude owner;

      @Override public Type getType() { return Type.Enrichment; }
      @Override public com.amplitude.core.Amplitude getAmplitude() { return owner; }
      @Override public void setAmplitude(com.amplitude.core.Amplitude amplitude) { owner = amplitude; }
      @Override public BaseEvent execute(BaseEvent event) {
        events.add(event);
        return event;
      }
    });
    return amplitude;
  }

  /**
   * Polls up to 500 times, 10 ms apart, for about five seconds in all, and returns the first event
   * of the given type. If none arrives, it fails with the events seen so far.
   */
  private static BaseEvent awaitEvent(List<BaseEvent> events, String type) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      for (BaseEvent event : events) {
        if (event.getEventType().equals(type)) {
          return event;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no event " + type + " in " + events);
  }

  @Test
  public void everyMethodAnswersAndReachesAmplitude() throws Exception {
    TestApp app = TestApp.launch();
    List<BaseEvent> events = new CopyOnWriteArrayList<>();
    Amplitude amplitude = amplitude(app, events);

    // A numeric property keeps its numeric value: 12.5 arrives as 12.5.
    assertTrue(app.call(PLUGIN, "track", "{eventName: 'Order', eventProperties: {total: 12.5}}").getBoolean("success"));
    assertEquals(12.5, awaitEvent(events, "Order").getEventProperties().get("total"));
    assertTrue(app.call(PLUGIN, "track", "{eventName: 'Open'}").getBoolean("success"));
    awaitEvent(events, "Open");

    // identify sets the user ID in Amplitude, Braze and AppsFlyer, and sends the attributes as
    // $set user properties on an $identify event.
    assertTrue(app.call(PLUGIN, "identify", "{customerId: 'cust-1', email: 'a@b.c',"
        + " userAttributes: {tier: 'gold', visits: 3, nested: {a: 1}}}").getBoolean("success"));
    assertEquals("cust-1", amplitude.getStore().getUserId());
    assertEquals("cust-1", Braze.getInstance(app.activity).getCurrentUser().getUserId());
    assertEquals("cust-1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
    Object identify = awaitEvent(events, "$identify").getUserProperties().get("$set");
    assertEquals("gold", ((java.util.Map<?, ?>) identify).get("tier"));
    // The nested object is left out of $set, while flat values such as tier are kept.
    assertFalse(((java.util.Map<?, ?>) identify).containsKey("nested"));

    assertTrue(app.call(PLUGIN, "updateUserIdentity", "{customerId: 'cust-2'}").getBoolean("success"));
    assertEquals("cust-2", amplitude.getStore().getUserId());
    assertTrue(app.call(PLUGIN, "updateUserAttributes", "{userAttributes: {tier: 'silver'}}").getBoolean("success"));

    // getDeviceId and getSession answer under data. The session ID is compared as the string form
    // of Amplitude's long value.
    JSONObject deviceId = app.call(PLUGIN, "getDeviceId", "{}");
    assertEquals(amplitude.getDeviceId(), deviceId.getJSONObject("data").getString("deviceId"));
    JSONObject session = app.call(PLUGIN, "getSession", "{}");
    assertEquals(Long.toString(amplitude.getSessionId()), session.getJSONObject("data").getString("sessionId"));

    assertTrue(app.call(PLUGIN, "setOptOut", "{optOut: true}").getBoolean("success"));
    assertTrue(amplitude.getConfiguration().getOptOut());
    // logout clears Amplitude's user ID back to null.
    assertTrue(app.call(PLUGIN, "logout", "{}").getBoolean("success"));
    assertEquals(null, amplitude.getStore().getUserId());
  }

  @Test
  @Config(qualifiers = "mcc002")
  public void identifyHandsTheIdentityToBranchWhenItAttributes() throws Exception {
    TestApp app = TestApp.launch();
    Amplitude amplitude = amplitude(app, new CopyOnWriteArrayList<>());
    assertTrue(app.call(PLUGIN, "identify", "{customerId: 'cust-3', email: 'c@d.e', userAttributes: {}}")
        .getBoolean("success"));
    // Branch keeps the identity in its request metadata under $amplitude_user_id and
    // $amplitude_device_id.
    JSONObject metadata = PrefHelper.getInstance(app.activity).getRequestMetadata();
    assertEquals("cust-3", metadata.getString("$amplitude_user_id"));
    assertEquals(amplitude.getDeviceId(), metadata.getString("$amplitude_device_id"));
  }

  @Test
  public void identifyWithoutAmplitudeIsRejected() throws Exception {
    TestApp app = TestApp.launch();
    Field field = AmplitudeProviderPlugin.class.getDeclaredField("amplitude");
    field.setAccessible(true);
    // Setting the private field to null leaves the plugin with no Amplitude instance, so identify
    // rejects with the message IDENTIFY_ERROR.
    field.set(app.bridge.getPlugin(PLUGIN).getInstance(), null);
    JSONObject answer = app.call(PLUGIN, "identify", "{customerId: 'cust-1', userAttributes: {}}");
    assertFalse(answer.getBoolean("success"));
    assertEquals("IDENTIFY_ERROR", answer.getJSONObject("error").getString("message"));
  }

  @Test
  public void contentCardsAnswerAsJsonOrRejectWhenThereAreNone() throws Exception {
    TestApp app = TestApp.launch();
    com.braze.events.d messenger =
        (com.braze.events.d) Braze.getInstance(app.activity).getExternalIEventMessenger$android_sdk_base_release();

    // Offline, Braze's refresh never answers: the test hands the plugin's subscriber the update,
    // until the call (on the plugins' thread) has subscribed.
    app.post("BrazePlugin", "getContentCards", "{}");
    // For an empty update, the plugin rejects instead of answering with an empty list.
    JSONObject none = app.answer(() -> messenger.b(ContentCardsUpdatedEvent.getEmptyUpdate(), ContentCardsUpdatedEvent.class));
    assertFalse(none.getBoolean("success"));
    assertEquals("No content cards available", none.getJSONObject("error").getString("message"));

    List<Card> cards = Arrays.asList(
        new CaptionedImageCard(new JSONObject("{id: 'c1', tp: 'captioned_image', v: true, ca: 1700000000,"
            + " ea: 1800000000, e: {k: 'v'}, i: 'https://img/c1.png', tt: 'T', ds: 'D', u: 'https://u', dm: 'u.com'}")),
        new ShortNewsCard(new JSONObject("{id: 'c2', tp: 'short_news', ca: 1, ea: -1, e: {}, i: 'https://img/c2.png',"
            + " tt: 'News', ds: 'Body'}")));
    // The update carries both cards for user cust-1. getContentCards is posted again so that a new
    // call receives this update.
    ContentCardsUpdatedEvent update = new ContentCardsUpdatedEvent(cards, "cust-1", 1700000000, false);
    app.post("BrazePlugin", "getContentCards", "{}");
    JSONObject answer = app.answer(() -> messenger.b(update, ContentCardsUpdatedEvent.class));
    JSONObject first = answer.getJSONObject("data").getJSONArray("cards").getJSONObject(0);
    assertEquals("CaptionedImage", first.getString("type"));
    // ca is in seconds and created is in milliseconds: 1700000000 becomes 1700000000000.
    assertEquals(1700000000000L, first.getLong("created"));
    assertEquals("u.com", first.getString("domain"));
    assertEquals("v", first.getJSONObject("extras").getString("k"));
    JSONObject second = answer.getJSONObject("data").getJSONArray("cards").getJSONObject(1);
    // A ShortNewsCard is answered with type ClassicImage, and its url key is still present even
    // though its card JSON has no u field.
    assertEquals("ClassicImage", second.getString("type"));
    assertEquals("", second.getString("url"));
  }
}
