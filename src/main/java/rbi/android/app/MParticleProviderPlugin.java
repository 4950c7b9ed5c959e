/*
 * Starts the mParticle SDK when the plugin loads, using apiKey and apiSecret from the plugin
 * config. load reads both into fields and calls loadCdp only when both are present. loadCdp builds
 * its options from those fields, so it depends on load having set them first.
 */
package rbi.android.app;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.mparticle.MParticle;
import com.mparticle.MParticleOptions;

/**
 * Starts mParticle from the plugin config's apiKey and apiSecret. Errors are only logged so that a
 * bad configuration cannot stop the app from starting.
 */
@CapacitorPlugin(name = "MParticleProviderPlugin")
public class MParticleProviderPlugin extends Plugin implements ICdpProvider {

  private final static String TAG = "MParticleProviderPlugin";
  private String apiKey;
  private String apiSecret;

  @Override
  public void load() {
    try {
      PluginConfig config = getConfig();
      apiKey = config.getString("apiKey", null);
      apiSecret = config.getString("apiSecret", null);

      // With either value missing, the SDK is never started, and getInstance-based plugins such as
      // the consent and session ones find no instance.
      if (apiKey == null || apiSecret == null) {
        Log.w(TAG, "Missing mParticle configuration - API Key or Secret not provided");
        return;
      }

      loadCdp();
    } catch (Exception e) {
      Log.e(TAG, "Error loading MParticleProviderPlugin: " + e.getMessage(), e);
    }
  }

  @Override
  public void loadCdp() {
    try {
      Log.d(TAG, "Load mParticle CDP");
      // The application context is used rather than the activity, so the SDK does not keep a
      // reference to the activity.
      MParticleOptions options = MParticleOptions.builder(getContext().getApplicationContext())
          .credentials(apiKey, apiSecret)
          .build();
      MParticle.start(options);
    } catch (Exception e) {
      Log.e(TAG, "Error in loadCdp: " + e.getMessage(), e);
    }
  }
}
