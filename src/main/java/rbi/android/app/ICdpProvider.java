package rbi.android.app;

/**
 * A customer data platform provider plugin: loadCdp starts the platform's SDK from the plugin's
 * config.
 */
public interface ICdpProvider {
  /**
   * MParticleProviderPlugin calls this from load once both credentials are present.
   */
  void loadCdp();
}
