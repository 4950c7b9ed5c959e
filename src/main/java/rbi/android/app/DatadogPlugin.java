/*
 * Starts Datadog crash reporting, RUM, WebView tracking and tracing from a Capacitor plugin when
 * the config flag enabled is true, and lets the web layer change tracking consent.
 * setTrackingConsent saves the chosen status in the activity's private preferences under one fixed
 * key, and initializeDatadog reads that key on the next load, so consent carries over between
 * launches; with nothing stored it starts as pending.
 */
package rbi.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.datadog.android.Datadog;
import com.datadog.android.DatadogSite;
import com.datadog.android.core.configuration.Configuration;
import com.datadog.android.privacy.TrackingConsent;
import com.datadog.android.rum.Rum;
import com.datadog.android.rum.RumConfiguration;
import com.datadog.android.trace.AndroidTracer;
import com.datadog.android.trace.Trace;
import com.datadog.android.trace.TraceConfiguration;
import com.datadog.android.webview.WebViewTracking;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.opentracing.util.GlobalTracer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "DatadogPlugin")
public class DatadogPlugin extends Plugin {
  private static final String TAG = "RbiDatadogPlugin";
  /**
   * Preference key shared by setTrackingConsent, which writes it, and initializeDatadog, which
   * reads it.
   */
  private static final String DD_CONSENT_KEY = "DatadogTrackingConsent";

  private PluginConfig config;

  @Override
  public void load() {
    config = getConfig();
    Log.d(
      TAG,
      String.format(
        "Using following config %s",
        config.getConfigJSON().toString()
      )
    );

    // early exit if feature is not enabled
    if (!config.getBoolean("enabled", false)) {
      return;
    }
    initializeDatadog();
  }

  @PluginMethod
  public void setTrackingConsent(PluginCall call) {
    String status = call.getString("trackingConsent", "");
    // getPreferences is scoped to the activity, so initializeDatadog only sees this value when it
    // reads through the same activity.
    SharedPreferences prefs = this.getActivity().getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    if (status == null) {
      call.reject("trackingConsent cannot be null");
      return;
    }

    // Unknown strings map to PENDING yet are still stored; "maybe" sets pending now and maps to
    // pending again on the next start.
    TrackingConsent consent = getTrackingConsent(status);
    if (consent != null) {
      Datadog.setTrackingConsent(consent);
      editor.putString(DD_CONSENT_KEY, status);
      editor.apply();
    }

    call.resolve();
  }

  private void initializeDatadog() {
    SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
    String status = prefs.getString(DD_CONSENT_KEY, "pending");
    // The text level is mapped to an android.util.Log priority and applied with setVerbosity once
    // Datadog is initialized.
    int logLevel = getLogLevel(config.getString("logLevel"));
    TrackingConsent trackingConsent = getTrackingConsent(status);
    // Client token and env come from config, with env defaulting to dev; the build flavor is
    // passed as the variant, and data goes to the EU1 site.
    Configuration configuration = new Configuration.Builder(
      config.getString("androidClientToken"),
      config.getString("env", "dev"),
      BuildConfig.FLAVOR
    )
      .setCrashReportsEnabled(true)
      .useSite(DatadogSite.EU1)
      .build();

    Datadog.initialize(getContext(), configuration, trackingConsent);
    Datadog.setVerbosity(logLevel);

    // If the bridge's local URL cannot be parsed, the list stays empty and the WebView is tracked
    // with no allowed hosts.
    List<String> allowedHosts = new ArrayList<String>();
    try {
      String appHost = new URL(getBridge().getLocalUrl()).getHost();
      Log.d(
        TAG,
        String.format("Adding app host %s to allowed hosts.", appHost)
      );
      allowedHosts.add(appHost);
    } catch (MalformedURLException e) {
      Log.e(TAG, e.toString());
    }

    // Enable RUM
    Rum.enable(
      new RumConfiguration.Builder(config.getString("androidRumAppId"))
        .trackUserInteractions()
        .trackLongTasks()
        .setSessionSampleRate(config.getInt("sessionSampleRate", 0))
        .build()
    );

    // Track the WebView content from the allowed hosts
    WebViewTracking.enable(getBridge().getWebView(), allowedHosts);

    // registerIfAbsent leaves any tracer already registered in place, so a second initialization
    // does not replace it.
    Trace.enable(new TraceConfiguration.Builder().build());
    GlobalTracer.registerIfAbsent(new AndroidTracer.Builder().build());
  }

  /**
   * Matching is exact and case-sensitive; any unmatched string, such as "Granted", gives PENDING.
   */
  private TrackingConsent getTrackingConsent(String consentStatus) {
    if (consentStatus.equals("granted")) {
      return TrackingConsent.GRANTED;
    } else if (consentStatus.equals("notGranted")) {
      return TrackingConsent.NOT_GRANTED;
    } else if (consentStatus.equals("pending")) {
      return TrackingConsent.PENDING;
    }
    return TrackingConsent.PENDING;
  }

  /**
   * Matching ignores case; any other text, such as "trace", falls back to Log.ERROR.
   */
  private int getLogLevel(String logLevelText) {
    if (logLevelText.equalsIgnoreCase("verbose")) {
      return Log.VERBOSE;
    } else if (logLevelText.equalsIgnoreCase("debug")) {
      return Log.DEBUG;
    } else if (logLevelText.equalsIgnoreCase("info")) {
      return Log.INFO;
    } else if (logLevelText.equalsIgnoreCase("warn")) {
      return Log.WARN;
    } else if (logLevelText.equalsIgnoreCase("error")) {
      return Log.ERROR;
    }

    return Log.ERROR;
  }
}
