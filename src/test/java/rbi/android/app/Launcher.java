package rbi.android.app;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: Robolectric, its Android host, launches MainActivity from the shipped manifest,
 * resources and assets, and this prints what came up. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void start() throws Exception {
    TestApp app = TestApp.launch();
    // Bridge keeps its plugin map private, so it is read by reflection; the TreeSet sorts the ids
    // so the output is stable.
    Field plugins = app.bridge.getClass().getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("Activity:  " + app.activity.getClass().getName() + " (" + app.controller.get().getLifecycle().getCurrentState() + ")");
    System.out.println("Plugins:   " + new TreeSet<>(((Map<?, ?>) plugins.get(app.bridge)).keySet()));
    System.out.println("WebView:   " + app.webView.getUrl() + " serving " + app.bridge.getServerBasePath());
    System.out.println("Client:    " + org.robolectric.Shadows.shadowOf(app.webView).getWebViewClient().getClass().getName());
    // Read from resources, so the value follows the resource qualifiers in effect for this run.
    System.out.println("CDP:       " + app.activity.getString(R.string.cdp_provider));
  }
}
