/*
 * Checks two things set up at launch: Datadog starts with the tracking consent saved in the
 * activity's preferences and saves each new one the plugin receives, and RbiWebViewClient
 * intercepts WebView requests. The second test calls shouldInterceptRequest off the main thread
 * while the main looper runs. The client answers CORS preflights itself and serves and caches
 * images from a local HTTP server under a Sanity CDN host. It returns null for requests it passes
 * on.
 */
package rbi.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.datadog.android.Datadog;
import com.datadog.android.core.InternalSdkCore;
import com.datadog.android.privacy.TrackingConsent;
import com.datadog.android.rum.GlobalRumMonitor;
import io.opentracing.util.GlobalTracer;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.Okio;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatadogAndWebViewClientTest {

  /**
   * Reads the consent the running SDK holds, through the InternalSdkCore view of the global
   * instance, and not the value saved in preferences.
   */
  private static TrackingConsent consent() {
    return ((InternalSdkCore) Datadog.getInstance()).getTrackingConsent();
  }

  /**
   * Null when nothing has been saved under the key in the activity's private preferences.
   */
  private static String storedConsent(TestApp app) {
    return app.activity.getPreferences(Context.MODE_PRIVATE).getString("DatadogTrackingConsent", null);
  }

  @Test
  public void datadogStartsWithTheStoredConsentAndStoresNewOnes() throws Exception {
    TestApp app = TestApp.launch();
    assertTrue(Datadog.isInitialized());
    // A first launch with nothing stored starts with PENDING.
    assertEquals(TrackingConsent.PENDING, consent());
    assertTrue(GlobalRumMonitor.isRegistered());
    assertTrue(GlobalTracer.isRegistered());
    Object bridge = shadowOf(app.webView).getJavascriptInterface("DatadogEventBridge");
    // The bridge object's class is not known here, so its method is called by reflection; the
    // answer is a JSON array holding the one host "localhost".
    assertEquals("[\"localhost\"]", bridge.getClass().getMethod("getAllowedWebViewHosts").invoke(bridge));

    // Each pair is the string the web layer sends and the enum name the SDK must then hold, so
    // "unknown" maps to PENDING. The string itself is stored, not the enum name.
    String[][] cases = {{"granted", "GRANTED"}, {"unknown", "PENDING"}, {"notGranted", "NOT_GRANTED"}};
    for (String[] c : cases) {
      assertTrue(app.call("DatadogPlugin", "setTrackingConsent", "{trackingConsent: '" + c[0] + "'}")
          .getBoolean("success"));
      assertEquals(c[0], storedConsent(app));
      assertEquals(TrackingConsent.valueOf(c[1]), consent());
    }

    // Relaunch after a full teardown: the last string stored in the loop was "notGranted", so the
    // new instance starts with NOT_GRANTED and not the PENDING of a first launch.
    app.controller.pause().stop().destroy();
    TestApp.launch();
    assertEquals(TrackingConsent.NOT_GRANTED, consent());
  }

  /**
   * The headers carry an Origin and a requested authorization header, which the preflight answer
   * is expected to echo.
   */
  private static WebResourceRequest request(String method, String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() {
        return Map.of("Origin", "https://localhost", "Access-Control-Request-Headers", "authorization");
      }
    };
  }

  /** As the WebView does: off the main thread, which Glide delivers to meanwhile. */
  private static WebResourceResponse intercept(TestApp app, String method, String url) throws Exception {
    // The client is taken from the WebView's shadow, so it is the instance the activity installed.
    // supplyAsync runs the call on the common pool, and the loop runs main looper tasks every 5 ms
    // until the future completes. Main-thread work the client waits on would otherwise never run
    // under Robolectric, and the call would never return.
    RbiWebViewClient client = (RbiWebViewClient) shadowOf(app.webView).getWebViewClient();
    CompletableFuture<WebResourceResponse> response =
        CompletableFuture.supplyAsync(() -> client.shouldInterceptRequest(app.webView, request(method, url)));
    while (!response.isDone()) {
      TestApp.idle();
      Thread.sleep(5);
    }
    return response.get();
  }

  @Test
  public void clientAnswersPreflightsAndSanityImagesAndPassesTheRestOn() throws Exception {
    TestApp app = TestApp.launch();
    // OPTIONS is answered locally with 204 and CORS headers copied from the request: Origin
    // becomes Access-Control-Allow-Origin and Access-Control-Request-Headers becomes
    // Access-Control-Allow-Headers.
    WebResourceResponse preflight = intercept(app, "OPTIONS", "https://api.example.com/graphql");
    assertEquals(204, preflight.getStatusCode());
    assertEquals("https://localhost", preflight.getResponseHeaders().get("Access-Control-Allow-Origin"));
    assertEquals("authorization", preflight.getResponseHeaders().get("Access-Control-Allow-Headers"));
    assertTrue(preflight.getResponseHeaders().get("Server-Timing").startsWith("total;dur="));

    byte[] image = {1, 2, 3, 4, 5};
    try (MockWebServer cdn = new MockWebServer()) {
      cdn.enqueue(new MockResponse().setBody(new Buffer().write(image)).setHeader("Content-Type", "image/png"));
      // Port 0 lets the system pick a free port, which the URLs below then embed.
      cdn.start(InetAddress.getByName("127.0.0.1"), 0);
      String url = "http://cdn.sanity.io:" + cdn.getPort() + "/images/project/production/photo.png";
      // Both identical requests are answered as image/webp with the original bytes, while the
      // server counts only 1 request, so the second came from a cache.
      for (int i = 0; i < 2; i++) {
        WebResourceResponse served = intercept(app, "GET", url);
        assertEquals("image/webp", served.getMimeType());
        assertArrayEquals(image, Okio.buffer(Okio.source(served.getData())).readByteArray());
      }
      assertEquals(1, cdn.getRequestCount());

      String svg = "http://cdn.sanity.io:" + cdn.getPort() + "/images/project/production/logo.svg";
      // An SVG under the same path is not intercepted (null), and no request reaches the server
      // for it.
      assertNull(intercept(app, "GET", svg));
      assertEquals(1, cdn.getRequestCount());
    }
    // A blob URL is passed on, while the app's own origin is served from the bundled web assets,
    // whose index holds the App title.
    assertNull(intercept(app, "GET", "blob:https://localhost/1"));
    WebResourceResponse page = intercept(app, "GET", "https://localhost/");
    assertNotNull(page);
    assertTrue(Okio.buffer(Okio.source(page.getData())).readUtf8().contains("<title>App</title>"));
  }
}
