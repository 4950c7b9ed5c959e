// Stand-in for Datadog's WebView tracking (com.datadoghq:dd-sdk-android-webview), which no
// registry here serves: only the member this app calls. It adds to the WebView the JavaScript
// bridge through which the browser SDK of a page on an allowed host hands its events over, and
// hands each event on to the served Datadog RUM SDK as a custom action.
package com.datadog.android.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import com.datadog.android.rum.GlobalRumMonitor;
import com.datadog.android.rum.RumActionType;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewTracking {
  static final String BRIDGE_NAME = "DatadogEventBridge";

  private final List<String> allowedHosts;

  private WebViewTracking(List<String> allowedHosts) {
    this.allowedHosts = allowedHosts;
  }

  public static void enable(WebView webView, List<String> allowedHosts) {
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new WebViewTracking(allowedHosts), BRIDGE_NAME);
  }

  /** The hosts whose pages may send events, as the browser SDK reads them. */
  @JavascriptInterface
  public String getAllowedWebViewHosts() {
    return new JSONArray(allowedHosts).toString();
  }

  /** One event of the browser SDK: {"eventType": "...", "event": {...}}. */
  @JavascriptInterface
  public void send(String message) throws JSONException {
    JSONObject json = new JSONObject(message);
    // Each event becomes a custom action here; Datadog instead merges browser events into the
    // native RUM session.
    GlobalRumMonitor.get().addAction(
        RumActionType.CUSTOM,
        "webview " + json.getString("eventType"),
        Collections.singletonMap("event", json.optJSONObject("event")));
  }
}
