/*
 * Bridges web-side analytics calls to the Amplitude SDK as a Capacitor plugin. On load it reads
 * the API key and server zone from plugin config and builds the single Amplitude client that every
 * plugin method then uses, but only when both settings are present and an activity context exists.
 * Incoming JS objects are turned into plain maps and then into event properties or typed Identify
 * operations. identify also forwards a non-empty customer id to Braze and to the attribution SDK
 * chosen by a string resource, each in its own try block so a failure there does not fail the
 * call.
 */
package rbi.android.app;

import android.util.Log;

import com.amplitude.android.Amplitude;
import com.amplitude.android.Configuration;
import com.amplitude.android.events.BaseEvent;
import com.amplitude.android.events.Identify;
import com.amplitude.core.ServerZone;
import com.appsflyer.AppsFlyerLib;
import com.braze.Braze;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.branch.referral.Branch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

@CapacitorPlugin(name = "AmplitudeProviderPlugin")
public class AmplitudeProviderPlugin extends Plugin implements ICdpProvider {

  private final static String TAG = "AmplitudeProviderPlugin";
  /**
   * apiKey and serverZoneString are read once in load and then used by loadCdp; config is kept so
   * loadCdp can also read the flush settings.
   */
  private String apiKey;
  private String serverZoneString;
  private PluginConfig config;
  /**
   * Set only by a successful loadCdp, and each plugin method below calls it directly.
   */
  private Amplitude amplitude;

  /**
   * Both settings must be present before the client is built; otherwise a warning is logged and
   * amplitude stays unset. Any exception is logged, not thrown, so plugin loading goes on.
   */
  @Override
  public void load() {
    try {
      config = getConfig();
      apiKey = config.getString("apiKey", null);
      serverZoneString = config.getString("serverZone", null);
      
      if (apiKey == null || serverZoneString == null) {
        Log.w(TAG, "Missing Amplitude configuration - API Key or Server Zone not provided");
        return;
      }
      
      loadCdp();
    } catch (Exception e) {
      Log.e(TAG, "Error loading AmplitudeProviderPlugin: " + e.getMessage(), e);
    }
  }

  @Override
  public void loadCdp() {
    try {
      Log.d(TAG, "Load Amplitude CDP");
      
      // Defaults are a 5000 ms flush interval and a queue size of 10. Despite its name, the
      // flushIntervalQueue setting gives the flush queue size.
      int flushIntervalMillis = config.getInt("flushIntervalMillis", 5000);
      int flushQueueSize = config.getInt("flushIntervalQueue", 10);

      // The Amplitude Configuration is built from the application context, so without an activity
      // no client is created.
      if(getActivity() == null || getActivity().getApplicationContext() == null) {
        Log.e(TAG, "Activity or context not available during Amplitude initialization");
        return;
      }

      Configuration configuration = new Configuration(
              apiKey,
              getActivity().getApplicationContext()
      );
      configuration.setFlushIntervalMillis(flushIntervalMillis);
      configuration.setFlushQueueSize(flushQueueSize);
      // Only the exact string EU selects the EU zone; any other value, such as eu or US, gives
      // ServerZone.US.
      configuration.setServerZone(Objects.equals(serverZoneString, "EU") ? ServerZone.EU : ServerZone.US);
      amplitude = new Amplitude(configuration);
      
      Log.d(TAG, "Amplitude CDP loaded successfully");
    } catch (Exception e) {
      Log.e(TAG, "Error in loadCdp: " + e.getMessage(), e);
    }
  }

  @PluginMethod
  public void track(PluginCall call) {
    String eventName = call.getString("eventName");
    Log.d(TAG, "Track method");

    // A missing eventProperties object becomes an empty map, so the event is still tracked with no
    // properties.
    JSObject eventProperties = call.getObject("eventProperties");
    HashMap<String, Object> eventAttributes = getHashMapFromJsObject(eventProperties);

    BaseEvent event = new BaseEvent();
    event.setEventType(eventName);
    event.setEventProperties(eventAttributes);
    amplitude.track(event);
    call.resolve();
  }

  @PluginMethod
  public void identify(PluginCall call) {
    try {
      String customerId = call.getString("customerId");
      String email = call.getString("email");
      JSObject userAttributes = call.getObject("userAttributes");

      HashMap<String, Object> userAttributeMap = getHashMapFromJsObject(userAttributes);
      
      // The customer id is set as the Amplitude user id and also written as a customerId user
      // property next to email.
      amplitude.setUserId(customerId );
      Identify identify = new Identify();
      identify.set("email",email);
      identify.set("customerId", customerId);
      // Only String, Integer, Double and Boolean attribute values become user properties; other
      // types are logged and skipped.
      setUserIdentifyAttributes(userAttributeMap, identify);
      amplitude.identify(identify);

      // Update Braze and the attribution provider when a customerId is present
      if (customerId != null && !customerId.isEmpty()) {
        try {
          Braze brazeInstance = Braze.getInstance(this.getActivity().getApplicationContext());
          if (brazeInstance != null) {
            brazeInstance.changeUser(customerId);
          }
        } catch (Exception e) {
          Log.w(TAG, "Failed to update Braze user: " + e.getMessage());
        }

        try {
          // The resource value picks the attribution SDK: branch and appsflyer are handled, and
          // any other value updates neither.
          String attProvider = getActivity().getResources().getString(R.string.attribution_provider);
          if (attProvider.equals("branch")) {
            Branch branch = Branch.getAutoInstance(this.getActivity().getApplicationContext());
            if (branch != null) {
              branch.setIdentity(customerId);
              // Branch requests are tagged with both the Amplitude device id and the customer id.
              branch.setRequestMetadata("$amplitude_device_id" , amplitude.getDeviceId());
              branch.setRequestMetadata("$amplitude_user_id" , customerId);
            }
          } else if (attProvider.equals("appsflyer")) {
            AppsFlyerLib afLib = AppsFlyerLib.getInstance();
            if (afLib != null) {
              Log.d(TAG, "initialised appsflyer instance");
              afLib.setCustomerIdAndLogSession(customerId, this.getActivity().getApplicationContext());
            }
          } 
        } catch (Exception e) {
          Log.w(TAG, "Failed to update attribution provider: " + e.getMessage());
        }
      }
      
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Error in identify method: " + e.getMessage(), e);
      // Only errors outside the inner try blocks reach this rejection; Braze and attribution
      // failures are caught above and merely logged.
      call.reject("IDENTIFY_ERROR", "Failed to identify user: " + e.getMessage(), e);
    }
  }

  @PluginMethod
  public void logout(PluginCall call) {
    Log.d(TAG, "Logout method");
    amplitude.reset();
    call.resolve();
  }

  @PluginMethod
  public void updateUserIdentity(PluginCall call) {
    Log.d(TAG, "update user identity method");
    // Missing fields default to empty strings, so all three properties are always set; omitting
    // email, for example, sets email to an empty string.
    String customerId = call.getString("customerId", "");
    String email = call.getString("email", "");
    String other3 = call.getString("other3", "");

    amplitude.setUserId(customerId);
    Identify identify = new Identify();
    identify.set("customerId", customerId);
    identify.set("email", email);
    identify.set("other3", other3);
    amplitude.identify(identify);
    call.resolve();
  }

  @PluginMethod
  public String getDeviceId(PluginCall call) {
    Log.d(TAG, "getDeviceId method");
    // The id is both resolved to JS under deviceId and returned to any Java caller.
    String deviceId = amplitude.getDeviceId();
    call.resolve(new JSObject().put("deviceId", deviceId));
    return deviceId;
  }

  @PluginMethod
  public String getSession(PluginCall call) {
    Log.d(TAG, "getSession method");
    // The numeric session id is sent as a decimal string, for example 12345 becomes "12345".
    String sessionId = Long.toString(amplitude.getSessionId());
    call.resolve(new JSObject().put("sessionId", sessionId));
    return sessionId;
  }

  @PluginMethod
  public void setOptOut(PluginCall call) {
    Log.d(TAG, "setOptOut method");
    Boolean optOut = call.getBoolean("optOut");
    // Opt-out is changed on the configuration of the existing client instead of by rebuilding the
    // client.
    amplitude.getConfiguration().setOptOut(optOut);
    call.resolve();
  }

  @PluginMethod
  public void updateUserAttributes(PluginCall call) {
    JSObject userAttributes = call.getObject("userAttributes");
    // Unlike identify, this sends only the given attributes and leaves the user id unchanged.
    HashMap<String, Object> userAttributeMap = getHashMapFromJsObject(userAttributes);
    Identify identify = new Identify();
    setUserIdentifyAttributes(userAttributeMap, identify);
    amplitude.identify(identify);
    call.resolve();
  }

  /**
   * Identify.set is overloaded per value type, so each value is dispatched by its runtime class;
   * for {age: 30, vip: true, tags: [...]} age is set as an Integer, vip as a Boolean, and tags is
   * skipped.
   */
  private void setUserIdentifyAttributes(HashMap<String, Object> userAttributeMap, Identify identify) {
    for (Map.Entry<String, Object> entry : userAttributeMap.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();

      if (value instanceof String) {
        identify.set(key, (String) value);
      } else if (value instanceof Integer) {
        identify.set(key, (Integer) value);
      } else if (value instanceof Double) {
        identify.set(key, (Double) value);
      } else if (value instanceof Boolean) {
        identify.set(key, (Boolean) value);
      } else {
        // Other types are skipped
        Log.w(TAG, "Unsupported type for attribute: " + key);
      }
    }
  }

  /**
   * A key whose value cannot be read is logged and left out, so the map may hold fewer keys than
   * the input. A missing object gives an empty map.
   */
  private HashMap<String, Object> getHashMapFromJsObject(JSObject object) {
    if (object == null) {
      return new HashMap<>();
    }
    // Keys are copied one by one because values are read with get, which can throw JSONException
    // per key.
    Iterator<String> keysItr = object.keys();
    HashMap<String, Object> userAttributes = new HashMap<>();
    while(keysItr.hasNext()) {
      String key = keysItr.next();
      try {
        Object val = object.get(key);
        userAttributes.put(key, val);
      } catch(JSONException ex) {
        Log.e(TAG, "Failed to get an object from data", ex);
      }

    }
    return userAttributes;
  }

}
