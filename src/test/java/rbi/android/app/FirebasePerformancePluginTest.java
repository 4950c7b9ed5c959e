/*
 * Drives FirebasePerformancePlugin through the bridge: a named trace is started, stopped and
 * queried for its duration and attributes. Each call made out of order is refused with an error
 * message naming an exception. Traces are kept by name between calls within one launch.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebasePerformancePluginTest {
  private static final String PLUGIN = "FirebasePerformancePlugin";

  /**
   * Asserts that the call failed and returns its error message.
   */
  private static String rejection(TestApp app, String method, String options) throws Exception {
    JSONObject answer = app.call(PLUGIN, method, options);
    assertEquals(false, answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void traceMeasuresTheTimeBetweenStartAndStop() throws Exception {
    TestApp app = TestApp.launch();
    String trace = "{traceName: 'checkout'}";
    assertTrue(app.call(PLUGIN, "startTrace", trace).getBoolean("success"));
    // 50 ms of wall time passes between start and stop; the duration is compared with 50_000, so
    // it comes back in microseconds (50 ms = 50,000 µs).
    Thread.sleep(50);
    assertTrue(app.call(PLUGIN, "stopTrace", trace).getBoolean("success"));
    long duration = app.call(PLUGIN, "getTraceDuration", trace).getJSONObject("data").getLong("duration");
    // The duration string is the failure message, so a trace that is too short shows its value.
    assertTrue(String.valueOf(duration), duration >= 50_000);

    assertTrue(app.call(PLUGIN, "putAttribute", "{traceName: 'checkout', attribute: 'store', value: '12'}")
        .getBoolean("success"));
    assertEquals("12", app.call(PLUGIN, "getAttribute", "{traceName: 'checkout', attribute: 'store'}")
        .getJSONObject("data").getString("value"));
  }

  @Test
  public void eachMisuseIsRejectedWithItsException() throws Exception {
    TestApp app = TestApp.launch();
    // Order matters here. Stopping an unknown trace fails first. Then "menu" is started, so the
    // double start, the duration before stop and the missing attribute all hit a running trace.
    // Only after it is stopped does a second stop fail.
    assertEquals("TraceNotFoundException", rejection(app, "stopTrace", "{traceName: 'none'}"));
    assertTrue(app.call(PLUGIN, "startTrace", "{traceName: 'menu'}").getBoolean("success"));
    assertEquals("TraceAlreadyStartedException", rejection(app, "startTrace", "{traceName: 'menu'}"));
    assertEquals("TraceNotStoppedException", rejection(app, "getTraceDuration", "{traceName: 'menu'}"));
    assertEquals("AttributeNotFoundException", rejection(app, "getAttribute", "{traceName: 'menu', attribute: 'x'}"));
    assertTrue(app.call(PLUGIN, "stopTrace", "{traceName: 'menu'}").getBoolean("success"));
    assertEquals("TraceAlreadyStoppedException", rejection(app, "stopTrace", "{traceName: 'menu'}"));
  }
}
