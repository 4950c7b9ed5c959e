package rbi.android.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rbi.android.app.LiveUpdates.LiveUpdates;

/** RbiLiveUpdates against an update server on this machine, at the shipped config's url. */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesPluginTest {
  /**
   * The plugin id the web layer calls, also the name of the preferences file that holds the crash
   * counts.
   */
  private static final String PLUGIN = "RbiLiveUpdates";
  /**
   * A marker found in the app's built-in index.html.
   */
  private static final String BUILT_IN_INDEX = "<title>App</title>";

  private final MockWebServer server = new MockWebServer();
  /**
   * The dispatcher reads these on the server's thread while the tests write them, hence concurrent
   * collections; a missing key answers 404.
   */
  private final Map<String, String> files = new ConcurrentHashMap<>();
  private final List<String> requested = new CopyOnWriteArrayList<>();

  @Before
  public void startServer() throws Exception {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().substring("/live-updates/".length());
        requested.add(path);
        String body = files.get(path);
        return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
      }
    });
    // The fixed port must match the update server url the app is configured with.
    server.start(InetAddress.getByName("127.0.0.1"), 38591);
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  private static String sha256(String content) throws Exception {
    // Hashes the UTF-8 bytes and encodes them without line breaks, the form the manifest checksums
    // take.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes("UTF-8"));
    return Base64.encodeToString(digest, Base64.NO_WRAP);
  }

  /** Serves a bundle: the built-in index.html (unchanged) and app.js with the given checksum. */
  private void serveBundle(String id, String appJs, String appJsChecksum) throws Exception {
    // Only app.js is served under the bundle id. index.html is listed with the checksum of the
    // built-in asset, so the plugin can take it from the app's own files.
    files.put("latest.json", "{\"bundleId\": \"" + id + "\"}");
    files.put(id + "/live-updates-manifest.json", new JSONArray()
        .put(new JSONObject().put("href", "index.html").put("checksum", sha256(new String(readAsset("public/index.html"), "UTF-8"))))
        .put(new JSONObject().put("href", "app.js").put("checksum", appJsChecksum)).toString());
    files.put(id + "/app.js", appJs);
  }

  private static byte[] readAsset(String path) throws Exception {
    try (java.io.InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(path)) {
      return in.readAllBytes();
    }
  }

  private static File bundles(TestApp app) {
    return new File(app.activity.getFilesDir(), "rbi-live-updates");
  }

  /**
   * Reads the base path Capacitor's settings will use on the next start, not the one the bridge
   * uses now.
   */
  private static String nextServerPath(TestApp app) {
    return app.activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).getString("serverBasePath", null);
  }

  @Test
  public void syncInstallsTheNewBundleAndReloadRunsIt() throws Exception {
    TestApp app = TestApp.launch();
    serveBundle("b2", "console.log(2)", sha256("console.log(2)"));
    JSONObject synced = app.call(PLUGIN, "sync", "{}").getJSONObject("data");
    // Before any reload the built-in bundle "public" is current, and b2 is only next.
    assertEquals("public", synced.getString("currentBundleId"));
    assertEquals("b2", synced.getString("nextBundleId"));
    File b2 = new File(bundles(app), "b2");
    // b2 holds an index.html with the built-in title though the server never had b2/index.html, so
    // the file was copied from the app's assets after its checksum matched.
    assertTrue(new String(java.nio.file.Files.readAllBytes(new File(b2, "index.html").toPath())).contains(BUILT_IN_INDEX));
    assertFalse(requested.contains("b2/index.html"));
    assertEquals(b2.getPath(), nextServerPath(app));

    assertTrue(app.call(PLUGIN, "reload", "{}").getBoolean("success"));
    // reload switches the running bridge to the installed folder.
    assertEquals(b2.getPath(), app.bridge.getServerBasePath());
    JSONObject again = app.call(PLUGIN, "sync", "{}").getJSONObject("data");
    assertEquals("b2", again.getString("currentBundleId"));
    // With b2 current and latest.json unchanged, there is nothing new to install.
    assertTrue(again.isNull("nextBundleId"));

    // With the bundle in use, a missed sync rolls back after readyTimeout, unless the timer is stopped.
    assertTrue(app.call(PLUGIN, "reload", "{}").getBoolean("success"));
    assertTrue(app.call(PLUGIN, "stopRollbackTimer", "{}").getBoolean("success"));
    // 11 s of main looper time passes the readyTimeout, as the rollback after the next reload
    // shows; stopping the timer kept b2 in place.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertEquals(b2.getPath(), app.bridge.getServerBasePath());
    assertTrue(app.call(PLUGIN, "reload", "{}").getBoolean("success"));
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
    // Rollback changes both the running base path and the one saved for the next start.
    assertEquals("public", app.bridge.getServerBasePath());
    assertEquals("public", nextServerPath(app));
  }

  @Test
  public void badBundlesAreRefusedAndLeaveNothingInstalled() throws Exception {
    TestApp app = TestApp.launch();
    // The served app.js does not match its checksum, so the download fails as a whole.
    serveBundle("b2", "console.log(2)", sha256("something else"));
    assertEquals("Failed to download one or more bundle files", rejection(app));

    serveBundle("b2", "console.log(2)", sha256("console.log(2)"));
    // A manifest without index.html is refused even though every listed file verifies.
    files.put("b2/live-updates-manifest.json", new JSONArray()
        .put(new JSONObject().put("href", "app.js").put("checksum", sha256("console.log(2)"))).toString());
    assertEquals("index.html missing in bundle", rejection(app));
    // After both refusals the bundles folder exists but is empty, so nothing partial was kept.
    assertEquals(0, bundles(app).list().length);

    files.put("latest.json", "{}");
    assertEquals("LATEST_JSON_MISSING_bundleId", rejection(app));
    // A bundle id with "../" would point outside the bundles folder and is refused.
    files.put("latest.json", "{\"bundleId\": \"../b2\"}");
    assertEquals("LATEST_JSON_INVALID_bundleId", rejection(app));

    // Once updates are disabled, sync answers success with no next bundle, where the invalid id
    // still in latest.json would otherwise cause an error.
    assertFalse(app.call(PLUGIN, "setEnabled", "{enabled: false}").getJSONObject("data").getBoolean("enabled"));
    assertFalse(app.call(PLUGIN, "getEnabled", "{}").getJSONObject("data").getBoolean("enabled"));
    assertTrue(app.call(PLUGIN, "sync", "{}").getJSONObject("data").isNull("nextBundleId"));
  }

  private static String rejection(TestApp app) throws Exception {
    JSONObject answer = app.call(PLUGIN, "sync", "{}");
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  /** Relaunches, with the crash check of LiveUpdates held until the WebView serves the saved bundle. */
  private static TestApp relaunch(TestApp previous) throws Exception {
    previous.controller.pause().stop().destroy();
    // Reflection reaches the static executor LiveUpdates runs its background work on. A task
    // queued first and held on the latch keeps the crash check that launch queues waiting until
    // launch has returned.
    Field field = LiveUpdates.class.getDeclaredField("LIVE_UPDATE_EXECUTOR");
    field.setAccessible(true);
    ExecutorService executor = (ExecutorService) field.get(null);
    CountDownLatch launched = new CountDownLatch(1);
    executor.execute(() -> {
      try {
        launched.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    TestApp app = TestApp.launch();
    launched.countDown();
    executor.submit(() -> { }).get(); // the crash check has run
    // Runs any main looper work the crash check posted before the app is handed back.
    TestApp.idle();
    return app;
  }

  @Test
  public void aBundleThatKeepsCrashingIsBlockedUnlessConfirmedStable() throws Exception {
    TestApp app = TestApp.launch();
    serveBundle("b2", "console.log(2)", sha256("console.log(2)"));
    assertEquals("b2", app.call(PLUGIN, "sync", "{}").getJSONObject("data").getString("nextBundleId"));
    app = relaunch(app);
    // notifyAppStable marks b2 as stable, so the next relaunch keeps serving it and its crash
    // count reads 0; the default of -1 would show the key was never written.
    assertTrue(app.call(PLUGIN, "notifyAppStable", "{}").getBoolean("success"));
    app = relaunch(app);
    assertEquals(new File(bundles(app), "b2").getPath(), app.bridge.getServerBasePath());
    assertEquals(0, app.activity.getSharedPreferences(PLUGIN, Context.MODE_PRIVATE).getInt("crashCount_b2", -1));

    serveBundle("b3", "console.log(3)", sha256("console.log(3)"));
    assertEquals("b3", app.call(PLUGIN, "sync", "{}").getJSONObject("data").getString("nextBundleId"));
    // Three launches of b3 without notifyAppStable put the bridge and the saved next path back at
    // "public". A new sync then offers nothing, so b3 stays blocked though latest.json still names
    // it.
    for (int launch = 1; launch <= 3; launch++) {
      app = relaunch(app);
    }
    assertEquals("public", app.bridge.getServerBasePath());
    assertEquals("public", nextServerPath(app));
    assertTrue(app.call(PLUGIN, "sync", "{}").getJSONObject("data").isNull("nextBundleId"));
  }
}
