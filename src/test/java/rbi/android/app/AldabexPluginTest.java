/*
 * Drives AldabexPlugin through the app's Cordova bridge under Robolectric and checks what reaches
 * the AldabexSDK instance; the test reads its siteId, deviceId, accountUID, accountIDType and
 * events directly. Each answer is a JSON array whose first item is a status code and whose second
 * is the message. One test covers init, account IDs, navigation and action tracking, lifecycle
 * events and an unknown method. The other covers when enableLocation asks for the location
 * permission.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;
import com.aldabex.mobile.fortersdk.AldabexSDK;
import com.aldabex.mobile.fortersdk.integrationkit.WebViewIntegration;
import com.aldabex.mobile.fortersdk.models.AldabexAccountIDType;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The Cordova plugin, called as the web layer calls Cordova plugins: [status, message] answers. */
@RunWith(RobolectricTestRunner.class)
public class AldabexPluginTest {
  /**
   * Status codes, compared with the first item of each answer.
   */
  private static final int OK = 1;
  private static final int ERROR = 9;
  private static final int INVALID_ACTION = 7;

  @Test
  public void initStartsTheSdkAndTrackingReachesIt() throws Exception {
    // The secure Android ID is set before launch, and init is expected to answer with that same
    // value as its device ID.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    TestApp app = TestApp.launch();
    AldabexSDK sdk = (AldabexSDK) AldabexSDK.getInstance();
    // Events recorded during launch are cleared, so the first event after init is its APP_ACTIVE
    // action.
    sdk.events.clear();
    // The SDK's JavaScript interface must already be attached to the web view once the app has
    // launched.
    assertNotNull(shadowOf(app.webView).getJavascriptInterface(WebViewIntegration.INTERFACE_NAME));

    String deviceId = "a1b2";
    // init takes the account UID as its only argument and answers [OK, deviceId]; the SDK is then
    // expected to hold site ID local-site, the device ID and the UID.
    assertEquals(new JSONArray().put(OK).put(deviceId).toString(), app.cordova("AldabexPlugin", "init", "['user-1']").toString());
    assertEquals("local-site", sdk.siteId);
    assertEquals(deviceId, sdk.deviceId);
    assertEquals("user-1", sdk.accountUID);
    assertEquals("action:APP_ACTIVE", sdk.events.get(0));
    // Pausing the activity must reach the SDK as a lifecycle event that names the activity.
    app.controller.pause();
    assertTrue(sdk.events.contains("lifecycle:paused:MainActivity"));
    assertEquals(deviceId, app.cordova("AldabexPlugin", "getDeviceID", "[]").get(1));

    // setAccountUID takes a type name and an ID. A name that does not match an
    // AldabexAccountIDType is answered with the message Invalid accountIDType.
    assertEquals(OK, app.cordova("AldabexPlugin", "setAccountUID", "['GOOGLE_ID', 'g-1']").getInt(0));
    assertEquals(AldabexAccountIDType.GOOGLE_ID, sdk.accountIDType);
    assertEquals("Invalid accountIDType", app.cordova("AldabexPlugin", "setAccountUID", "['NOPE', 'x']").get(1));

    assertEquals(OK, app.cordova("AldabexPlugin", "trackNavigation", "['PRODUCT', 'menu']").getInt(0));
    assertEquals("navigation:PRODUCT:menu", sdk.events.get(sdk.events.size() - 1));
    assertEquals("Invalid navigationType", app.cordova("AldabexPlugin", "trackNavigation", "['NOPE', 'x']").get(1));

    // A known action with an object records the object's JSON, OTHER with a string records the
    // string, and an unknown action type answers ERROR.
    assertEquals(OK, app.cordova("AldabexPlugin", "trackAction", "['BUY', {total: 3}]").getInt(0));
    assertEquals("action:BUY:{\"total\":3}", sdk.events.get(sdk.events.size() - 1));
    assertEquals(OK, app.cordova("AldabexPlugin", "trackAction", "['OTHER', 'tapped']").getInt(0));
    assertEquals("action:OTHER:tapped", sdk.events.get(sdk.events.size() - 1));
    assertEquals(ERROR, app.cordova("AldabexPlugin", "trackAction", "['NOPE', 'x']").getInt(0));

    // A method name the plugin does not handle answers INVALID_ACTION.
    assertEquals(INVALID_ACTION, app.cordova("AldabexPlugin", "shake", "[]").getInt(0));
  }

  @Test
  @Config(qualifiers = "mcc001") // no geofences: no location request of the app's own is pending
  public void enableLocationAsksOnceWhileARequestIsPending() throws Exception {
    TestApp app = TestApp.launch();
    assertEquals(OK, app.cordova("AldabexPlugin", "enableLocation", "[]").getInt(0));
    PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    // The first enableLocation asks for fine location.
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    // While that request is still pending, a second enableLocation asks nothing new, so the last
    // request is the same object.
    app.cordova("AldabexPlugin", "enableLocation", "[]");
    assertSame(request, shadowOf(app.activity).getLastRequestedPermission());

    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Answering the request with a grant ends the pending state.
    app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    // After the permission is denied again, enableLocation asks anew, which gives a different
    // request object.
    shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    app.cordova("AldabexPlugin", "enableLocation", "[]");
    assertNotSame(request, shadowOf(app.activity).getLastRequestedPermission());
    assertEquals(OK, app.cordova("AldabexPlugin", "disableLocation", "[]").getInt(0));
  }
}
