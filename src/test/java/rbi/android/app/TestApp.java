package rbi.android.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import com.braze.Braze;
import com.datadog.android.Datadog;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.mparticle.MParticle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app as Android launches it under Robolectric, and its plugins called as the web layer calls
 * them: a message to the bridge's "androidBridge" interface, answered by the script that the
 * bridge then evaluates in the WebView.
 */
final class TestApp {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final Bridge bridge;
  final WebView webView;
  private int callbackId;

  private TestApp() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    // Set before setup, so code reading the current WebView package during launch finds one.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    // The SDKs keep their instance in statics, bound to the previous test's application.
    MParticle.setInstance(null);
    try {
      Datadog.stopInstance();
    } catch (IllegalArgumentException receiverOfThePreviousApplication) {
      // stopped all the same
    }
    // Clears Braze's static instance, just as the lines above do for mParticle and Datadog.
    Braze.Companion.clearInstance$android_sdk_base_release();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    bridge = activity.getBridge();
    webView = bridge.getWebView();
    // Runs the work posted during launch before the tests make their first call.
    idle();
  }

  static TestApp launch() {
    return new TestApp();
  }

  static void idle() {
    shadowOf(getMainLooper()).idle();
  }

  /** Calls a Capacitor plugin method: answers {success, data} or {success: false, error}. */
  JSONObject call(String pluginId, String method, String options) throws Exception {
    post(pluginId, method, options);
    return answer();
  }

  /** Sends a Capacitor plugin call without waiting for its answer. */
  void post(String pluginId, String method, String options) throws Exception {
    // post and answer both use this counter, so only the last call's answer can be awaited and
    // calls must not overlap.
    ++callbackId;
    post(new JSONObject().put("type", "message").put("pluginId", pluginId).put("methodName", method)
        .put("options", new JSONObject(options)));
  }

  /** The answer to the last call sent. */
  JSONObject answer() throws Exception {
    return answer(() -> { });
  }

  /** The answer to the last call sent, running meanwhile every 100 ms until it comes. */
  JSONObject answer(Runnable meanwhile) throws Exception {
    String js = await("\"callbackId\":\"c" + callbackId + "\"", meanwhile);
    // The answer script wraps the result as "…({…})"; the JSON is the text between the first '('
    // and the last ')'.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  /** Calls a Cordova plugin action: answers [status, message] of Cordova's callbackFromNative. */
  JSONArray cordova(String service, String action, String args) throws Exception {
    // Cordova callback ids are the service name plus the counter, for example "Foo3".
    String id = service + ++callbackId;
    post(new JSONObject().put("type", "cordova").put("service", service).put("action", action)
        .put("actionArgs", args));
    String js = await("'" + id + "'", () -> { });
    // Quotes are swapped so the arguments parse as JSON. Argument 2 is the status and the first
    // item of argument 3 is the message.
    JSONArray call = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')).replace('\'', '"') + "]");
    return new JSONArray().put(call.getInt(2)).put(call.getJSONArray(3).opt(0));
  }

  private void post(JSONObject message) throws Exception {
    message.put("callbackId", message.getString("type").equals("cordova")
        ? message.getString("service") + callbackId : "c" + callbackId);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
  }

  /** Runs the main looper until the WebView evaluates a script holding the marker. */
  private String await(String marker, Runnable meanwhile) throws InterruptedException {
    ShadowLooper looper = shadowOf(getMainLooper());
    // Gives up after 20 s. Running one task at a time lets each evaluated script be checked before
    // a later one replaces it.
    for (long end = System.currentTimeMillis() + 20000, next = 0; System.currentTimeMillis() < end; ) {
      if (System.currentTimeMillis() >= next) {
        meanwhile.run();
        next = System.currentTimeMillis() + 100;
      }
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains(marker)) {
        return js;
      }
      if (looper.isIdle()) {
        // Sleeps while idle so background threads get time to post their work.
        Thread.sleep(5);
      } else {
        looper.runOneTask();
      }
    }
    throw new AssertionError("no answer with " + marker);
  }
}
