package rbi.android.app;

import com.aldabex.mobile.fortersdk.integrationkit.WebViewIntegration;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Runs once when the plugin loads, so the web view gets the Aldabex integration before pages use
 * it.
 */
@CapacitorPlugin(name = "AldabexWebviewIntegrationPlugin")
public class AldabexWebviewIntegrationPlugin extends Plugin {
    @Override
    public void load() {
        WebViewIntegration.inject(this.getBridge().getWebView());
    }
}
