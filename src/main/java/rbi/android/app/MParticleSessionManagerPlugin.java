/*
 * Answers the web layer with the ID of mParticle's current session. It rejects when the SDK has no
 * instance or no current session.
 */
package rbi.android.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.mparticle.MParticle;
import com.mparticle.Session;

/**
 * Exposes mParticle's current session to the web layer.
 */
@CapacitorPlugin(name = "MParticleSessionManagerPlugin")
public class MParticleSessionManagerPlugin extends Plugin {

  @PluginMethod
  public void getSession(PluginCall call) {
    MParticle instance = MParticle.getInstance();
    // A null instance and a null session both lead to the same rejection.
    Session session = instance == null ? null : instance.getCurrentSession();
    if (session == null) {
      call.reject("No mParticle session");
      return;
    }
    JSObject result = new JSObject();
    result.put("sessionId", session.getSessionID());
    call.resolve(result);
  }
}
