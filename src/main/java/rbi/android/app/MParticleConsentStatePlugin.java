/*
 * Records a GDPR consent decision for one purpose on mParticle's current user. The user's existing
 * consent state is copied into a builder and the given purpose is added, so other purposes are
 * carried over.
 */
package rbi.android.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.mparticle.MParticle;
import com.mparticle.consent.ConsentState;
import com.mparticle.consent.GDPRConsent;
import com.mparticle.identity.MParticleUser;

/**
 * Sets a GDPR purpose's consent on mParticle's current user.
 */
@CapacitorPlugin(name = "MParticleConsentStatePlugin")
public class MParticleConsentStatePlugin extends Plugin {

  @PluginMethod
  public void setConsentState(PluginCall call) {
    String purpose = call.getString("purpose");
    // A missing consented flag counts as no consent.
    boolean consented = call.getBoolean("consented", false);
    MParticle instance = MParticle.getInstance();
    // If the SDK instance is null, this is treated the same as having no current user.
    MParticleUser user = instance == null ? null : instance.Identity().getCurrentUser();
    if (purpose == null || user == null) {
      call.reject("No mParticle user or purpose to set the consent of");
      return;
    }
    // The consent is stamped with the current time in milliseconds.
    GDPRConsent consent = GDPRConsent.builder(consented)
        .timestamp(System.currentTimeMillis())
        .build();
    user.setConsentState(ConsentState.withConsentState(user.getConsentState())
        .addGDPRConsentState(purpose, consent)
        .build());
    call.resolve();
  }
}
