package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
    assertEquals(Geofences.PERMISSION_LOCATION, request.requestCode);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
  }
}
