/*
 * Drives the sign-in and payment plugins through calls that start an activity for result, answered
 * through Robolectric's receiveResult as Android would deliver it. startedForResult runs the main
 * looper until the plugin has started its activity. callWithResult ties posting, answering and
 * reading the reply together. The payment client's static answers decide what Google Pay reports.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.wallet.PaymentsClient;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SignInAndPayTest {

  @After
  public void resetPaymentService() {
    // The service answers are static and outlive a test, so after each test they go back to not
    // ready with no payment data.
    PaymentsClient.setServiceAnswers(false, null);
  }

  /** The activity that the plugin started for result (not a permission request), once its call has run. */
  private static IntentForResult startedForResult(TestApp app) throws InterruptedException {
    // Reading a started activity takes it off the queue, so permission requests are dropped while
    // polling. The loop sleeps 10 ms only when nothing was started and gives up after 500 tries.
    for (int i = 0; i < 500; i++) {
      TestApp.idle();
      IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
      if (started != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
        return started;
      }
      Thread.sleep(started == null ? 10 : 0);
    }
    throw new AssertionError("no activity started for result");
  }

  /** Sends the call, then answers the activity it starts for result the way Android does. */
  private static JSONObject callWithResult(TestApp app, String plugin, String method, String options,
      int resultCode, Intent data) throws Exception {
    app.post(plugin, method, options);
    // The result must be delivered for the very intent that was started and only after it was
    // started, which is why the call is posted first and its answer read afterwards.
    shadowOf(app.activity).receiveResult(startedForResult(app).intent, resultCode, data);
    return app.answer();
  }

  @Test
  public void googleSignInAnswersTheAccountOrAnError() throws Exception {
    TestApp app = TestApp.launch();
    Intent account = new Intent().putExtra("displayName", "Ann Lee").putExtra("email", "ann@example.com")
        .putExtra("idToken", "id-token-1");
    // The account extras come back as name, email and providerToken, with providerType fixed to
    // GOOGLE.
    JSONObject signedIn = callWithResult(app, "GoogleLoginPlugin", "signIn", "{}", Activity.RESULT_OK, account)
        .getJSONObject("data");
    assertEquals("Ann Lee", signedIn.getString("name"));
    assertEquals("ann@example.com", signedIn.getString("email"));
    assertEquals("id-token-1", signedIn.getString("providerToken"));
    assertEquals("GOOGLE", signedIn.getString("providerType"));

    // A cancelled sign-in answers a generic error message. refresh then fails, while signOut still
    // succeeds.
    JSONObject cancelled = callWithResult(app, "GoogleLoginPlugin", "signIn", "{}", Activity.RESULT_CANCELED, null);
    assertEquals("Something went wrong", cancelled.getJSONObject("error").getString("message"));
    assertFalse(app.call("GoogleLoginPlugin", "refresh", "{}").getBoolean("success"));
    assertTrue(app.call("GoogleLoginPlugin", "signOut", "{}").getBoolean("success"));
  }

  @Test
  public void facebookSignInStartsTheSdkLoginAndSignOutClearsTheToken() throws Exception {
    TestApp app = TestApp.launch();
    app.post("FacebookLoginPlugin", "signIn", "{}");
    IntentForResult started = startedForResult(app);
    // The plugin starts the Facebook SDK's own login activity; cancelling it makes the call fail.
    assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
    shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertFalse(app.answer().getBoolean("success"));

    // A token is installed directly so that signOut has one to clear.
    AccessToken.setCurrentAccessToken(new AccessToken("token-1", "1234567890", "user-1",
        Collections.singletonList("email"), null, null, null, null, null, null));
    assertTrue(app.call("FacebookLoginPlugin", "signOut", "{}").getBoolean("success"));
    assertNull(AccessToken.getCurrentAccessToken());
  }

  @Test
  public void googlePayAnswersWhatThePaymentServiceAnswers() throws Exception {
    TestApp app = TestApp.launch();
    String request = "{request: {apiVersion: 2, apiVersionMinor: 0}}";
    // By default the service reports not ready, and a cancelled payment sheet answers "Payment
    // cancelled".
    assertFalse(app.call("GooglePayPlugin", "isReadyToPay", request).getJSONObject("data").getBoolean("isReady"));
    assertEquals("Payment cancelled", callWithResult(app, "GooglePayPlugin", "requestPayment", request,
        Activity.RESULT_CANCELED, null).getJSONObject("error").getString("message"));

    PaymentsClient.setServiceAnswers(true, "{\"paymentMethodData\": {\"type\": \"CARD\"}}");
    assertTrue(app.call("GooglePayPlugin", "isReadyToPay", request).getJSONObject("data").getBoolean("isReady"));
    app.post("GooglePayPlugin", "requestPayment", request);
    IntentForResult sheet = startedForResult(app);
    // The sheet's own intent is returned as the result data, so the JSON set above comes back
    // under paymentData, with type CARD.
    shadowOf(app.activity).receiveResult(sheet.intent, Activity.RESULT_OK, sheet.intent);
    assertEquals("CARD", app.answer().getJSONObject("data").getJSONObject("paymentData")
        .getJSONObject("paymentMethodData").getString("type"));
  }
}
