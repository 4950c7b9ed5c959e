/*
 * Launches MainActivity and checks what its start wires up: every Capacitor plugin,
 * RbiWebViewClient, the location permission request, and system-bar insets as padding. It also
 * covers AppsFlyer, Braze's activity tracking and location, and push registration with mParticle
 * under the mcc001 resources. Permission results are fed straight to onRequestPermissionsResult,
 * and Braze's background work is observed through the log lines it writes.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.appsflyer.AppsFlyerProperties;
import com.braze.Braze;
import com.braze.support.BrazeLogger;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.mparticle.MParticle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * mParticle keeps its settings in the "mp_preferences" file; a missing key reads as null.
   */
  private static String mParticlePref(TestApp app, String key) {
    return app.activity.getSharedPreferences("mp_preferences", Context.MODE_PRIVATE).getString(key, null);
  }

  private static void grantNotifications(TestApp app) {
    // The push token is set before the grant, so the grant has a Braze token to hand on; the
    // mcc001 test later reads this same token back as the registration id.
    Braze.getInstance(app.activity).setRegisteredPushToken("push-token");
    app.activity.onRequestPermissionsResult(7, new String[] {MainActivity.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_GRANTED});
  }

  @Test
  public void startLoadsEveryPluginAndInstallsTheClient() {
    TestApp app = TestApp.launch();
    for (String name : new String[] {"DatadogPlugin", "MParticleProviderPlugin", "MParticleSessionManagerPlugin",
        "AldabexWebviewIntegrationPlugin", "FirebasePerformancePlugin", "GooglePayPlugin", "RbiLiveUpdates",
        "MParticleConsentStatePlugin", "AmplitudeProviderPlugin", "BrazePlugin", "FacebookLoginPlugin",
        "GoogleLoginPlugin"}) {
      assertNotNull(name, app.bridge.getPlugin(name));
    }
    assertTrue(shadowOf(app.webView).getWebViewClient() instanceof RbiWebViewClient);
    ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    // Launch asks for fine location at once, under the Geofences request code.
    assertEquals(Geofences.PERMISSION_LOCATION, request.requestCode);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

    View content = app.activity.findViewById(android.R.id.content);
    // The insets are left 1, top 24, right 3, bottom 48; the top and bottom become the content
    // view's padding, 24 and 48.
    ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
    assertEquals(24, content.getPaddingTop());
    assertEquals(48, content.getPaddingBottom());
  }

  @Test
  public void appsFlyerStartsAndBrazeSessionFollowsResumeAndPauseUnderAmplitude() {
    TestApp app = TestApp.launch();
    // AppsFlyer is set to wait for a customer id before it starts sending.
    assertTrue(AppsFlyerProperties.getInstance().getBoolean(AppsFlyerProperties.AF_WAITFOR_CUSTOMERID, false));
    assertSame(app.activity, BrazeInAppMessageManager.getInstance().getActivity());
    // Braze's in-app manager holds the activity while it is resumed and lets go of it on pause.
    app.controller.pause();
    assertNull(BrazeInAppMessageManager.getInstance().getActivity());

    Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("deepLink", "/menu");
    // A new intent carrying a deep link replaces the activity's intent, so later reads see it.
    app.controller.newIntent(intent);
    assertSame(intent, app.activity.getIntent());
  }

  /** Braze logs, at debug level and on its own thread, each request for its location initialization. */
  private static long brazeLocationRequests(long expected) throws InterruptedException {
    // Waits up to 500 times 10 ms for the count to reach expected, then 200 ms more so any extra
    // request still shows in the count. With expected 0 the loop exits at once, and only the 200
    // ms wait applies.
    for (int i = 0; i < 500 && count("Requesting geofence and location") < expected; i++) {
      Thread.sleep(10);
    }
    Thread.sleep(200);
    return count("Requesting geofence and location");
  }

  private static long count(String logged) {
    return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(logged)).count();
  }

  @Test
  public void locationGrantWithCode40StartsBrazeLocation() throws Exception {
    BrazeLogger.setLogLevel(Log.DEBUG);
    TestApp app = TestApp.launch();
    // A denial must log no request; the grant after it must log exactly one.
    app.activity.onRequestPermissionsResult(Geofences.PERMISSION_LOCATION,
        new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(0, brazeLocationRequests(0));
    app.activity.onRequestPermissionsResult(Geofences.PERMISSION_LOCATION,
        new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(1, brazeLocationRequests(1));
  }

  @Test
  public void notificationGrantLogsNoMParticlePushUnderAmplitude() {
    TestApp app = TestApp.launch();
    // Without the mcc001 qualifier no push sender id is saved, and a granted notification
    // permission saves no registration id either.
    assertNull(mParticlePref(app, "mp::push_sender_id"));
    grantNotifications(app);
    assertNull(mParticlePref(app, "mp::push_reg_id"));
  }

  @Test
  @Config(qualifiers = "mcc001")
  public void mParticleSetUpStartsMParticleAndRegistersPush() {
    TestApp app = TestApp.launch();
    assertNotNull(MParticle.getInstance());
    // With mcc001 a sender id is saved at launch and no permission is asked for at launch, unlike
    // the default location request. The grant then hands the Braze token to mParticle as its
    // registration id.
    assertEquals("000000000000", mParticlePref(app, "mp::push_sender_id"));
    assertNull(shadowOf(app.activity).getLastRequestedPermission());
    grantNotifications(app);
    assertEquals("push-token", mParticlePref(app, "mp::push_reg_id"));
  }
}
