// Stand-in for the fraud-signal SDK's WebView integration (see
// com.aldabex.mobile.fortersdk.AldabexSDK): adds the SDK's JavaScript interface to the WebView, so
// the page's navigations and actions reach the SDK.
package com.aldabex.mobile.fortersdk.integrationkit;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import com.aldabex.mobile.fortersdk.AldabexSDK;
import com.aldabex.mobile.fortersdk.models.NavigationType;
import com.aldabex.mobile.fortersdk.models.TrackType;

public class WebViewIntegration {
  public static final String INTERFACE_NAME = "AldabexSDKBridge";

  public static void inject(WebView webView) {
    webView.addJavascriptInterface(new WebViewIntegration(), INTERFACE_NAME);
  }

  @JavascriptInterface
  public void trackNavigation(String navigationType, String page) {
    AldabexSDK.getInstance().trackNavigation(NavigationType.valueOf(navigationType), page);
  }

  @JavascriptInterface
  public void trackAction(String trackType, String payload) {
    AldabexSDK.getInstance().trackAction(TrackType.valueOf(trackType), payload);
  }
}
