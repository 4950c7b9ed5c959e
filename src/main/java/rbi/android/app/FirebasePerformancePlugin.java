/*
 * Keeps Firebase Performance traces for the web layer in a map keyed by traceName, so start, stop,
 * duration and attribute calls with the same name reach the same TraceWrapper. startTrace creates
 * the wrapper on first use. Every other method finds it through getTrace and rejects with
 * TraceNotFoundException if startTrace never ran for that name. Each failure is rejected through
 * reject, with the exception's simple class name as the code.
 */
package rbi.android.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.util.Clock;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase Performance traces for the web layer, kept by name. Each TraceWrapper or lookup
 * exception rejects the call with the exception's name.
 */
@CapacitorPlugin(name = "FirebasePerformancePlugin")
public class FirebasePerformancePlugin extends Plugin {

  /**
   * Entries are never removed. A name started again after stopping reuses its old wrapper, and
   * startTraceAndTrack decides whether that succeeds.
   */
  private final Map<String, TraceWrapper> traces = new HashMap<>();

  @PluginMethod
  public void startTrace(PluginCall call) {
    String traceName = call.getString("traceName");
    TraceWrapper wrapper = traces.get(traceName);
    if (wrapper == null) {
      wrapper = new TraceWrapper(FirebasePerformance.getInstance().newTrace(traceName), new Clock());
      traces.put(traceName, wrapper);
    }
    try {
      wrapper.startTraceAndTrack();
      call.resolve();
    } catch (TraceAlreadyStartedException e) {
      reject(call, e);
    }
  }

  @PluginMethod
  public void stopTrace(PluginCall call) {
    try {
      getTrace(call).stopTraceAndTrack();
      call.resolve();
    } catch (TraceNotFoundException | TraceNotStartedException | TraceAlreadyStoppedException e) {
      reject(call, e);
    }
  }

  @PluginMethod
  public void getTraceDuration(PluginCall call) {
    try {
      JSObject result = new JSObject();
      // TraceNotStoppedException is caught here, so a duration is answered only for a trace whose
      // wrapper reports it stopped.
      result.put("duration", getTrace(call).getDurationMicroseconds());
      call.resolve(result);
    } catch (TraceNotFoundException | TraceNotStoppedException e) {
      reject(call, e);
    }
  }

  @PluginMethod
  public void putAttribute(PluginCall call) {
    try {
      // The attribute is set directly on the wrapped Firebase trace, not through the wrapper's
      // tracking methods.
      getTrace(call).trace.putAttribute(call.getString("attribute"), call.getString("value"));
      call.resolve();
    } catch (TraceNotFoundException e) {
      reject(call, e);
    }
  }

  @PluginMethod
  public void getAttribute(PluginCall call) {
    try {
      String value = getTrace(call).trace.getAttribute(call.getString("attribute"));
      // A missing attribute becomes an AttributeNotFoundException rejection rather than an answer
      // holding null.
      if (value == null) {
        throw new AttributeNotFoundException();
      }
      JSObject result = new JSObject();
      result.put("value", value);
      call.resolve(result);
    } catch (TraceNotFoundException | AttributeNotFoundException e) {
      reject(call, e);
    }
  }

  private TraceWrapper getTrace(PluginCall call) throws TraceNotFoundException {
    TraceWrapper wrapper = traces.get(call.getString("traceName"));
    if (wrapper == null) {
      throw new TraceNotFoundException();
    }
    return wrapper;
  }

  private void reject(PluginCall call, Exception e) {
    // The code is the exception's simple name, for example TraceNotFoundException, which lets the
    // web layer tell failures apart.
    call.reject(e.getClass().getSimpleName(), e);
  }
}
