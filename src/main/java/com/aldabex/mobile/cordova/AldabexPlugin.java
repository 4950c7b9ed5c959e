/*
 * Receives JavaScript commands from Cordova, matches each action name case-insensitively in
 * execute, reads its positional arguments and hands them to a private helper that calls the shared
 * SDK instance and answers through the CallbackContext. initialize reads the device's ANDROID_ID
 * once, and init, getDeviceID and the SDK all reuse that value. Enabling location is split between
 * enableLocation, which may start a runtime permission request, and onRequestPermissionResult,
 * which finishes it; the isPermissionRequested flag links the two. Enum-typed arguments are parsed
 * with valueOf, and any parse or SDK failure comes back as an error result instead of being
 * thrown.
 */
package com.aldabex.mobile.cordova;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.aldabex.mobile.fortersdk.AldabexSDK;
import com.aldabex.mobile.fortersdk.interfaces.IAldabexSDK;
import com.aldabex.mobile.fortersdk.models.AldabexAccountIDType;
import com.aldabex.mobile.fortersdk.models.NavigationType;
import com.aldabex.mobile.fortersdk.models.TrackType;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge that maps JavaScript commands onto the Aldabex SDK. Each handled command answers
 * through its CallbackContext; an unrecognised action makes execute return false so Cordova
 * reports it as invalid.
 */
public class AldabexPlugin extends CordovaPlugin {

    private static final String LOG_ID = "AldabexPlugin";
    private static final String COMMAND_INIT = "init";
    private static final String COMMAND_GET_DEVICE_ID = "getDeviceID";
    private static final String COMMAND_SET_ACCOUNT_UID = "setAccountUID";
    private static final String COMMAND_ENABLE_LOCATION = "enableLocation";
    private static final String COMMAND_DISABLE_LOCATION = "disableLocation";
    private static final String COMMAND_TRACK_NAVIGATION = "trackNavigation";
    private static final String COMMAND_TRACK_ACTION = "trackAction";

    /**
     * Request code passed to requestPermissions; onRequestPermissionResult ignores results that
     * carry any other code.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 0;

    /**
     * Key looked up in the Cordova preferences by init; without it init answers with an error and
     * the SDK is never initialised.
     */
    private static final String PREFERENCE_SITE_ID = "com.aldabex.mobile.cordova.site_id";

    /**
     * Set in initialize before Cordova routes any execute call, then passed to the SDK and
     * returned to JavaScript.
     */
    private String deviceID;
    private IAldabexSDK aldabexSdk = AldabexSDK.getInstance();
    /**
     * True while a location permission request is outstanding, so repeated enableLocation calls
     * don't open a second dialog; it is cleared when the matching result arrives, whatever the
     * outcome.
     */
    private boolean isPermissionRequested = false;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        deviceID = Settings.Secure.getString(cordova.getActivity().getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        boolean isHandled = false;

        if (COMMAND_INIT.equalsIgnoreCase(action)) {
            isHandled = true;
            // optString(0) yields an empty string when the argument is absent, so init still runs,
            // with an empty account UID.
            String accountUID = args.optString(0);
            init(callbackContext, accountUID);
        } else if (COMMAND_GET_DEVICE_ID.equalsIgnoreCase(action)) {
            isHandled = true;
            getDeviceID(callbackContext);
        } else if (COMMAND_SET_ACCOUNT_UID.equalsIgnoreCase(action)) {
            isHandled = true;
            String accountIDType = args.optString(0);
            String accountUID = args.optString(1);
            setAccountUID(callbackContext, accountIDType, accountUID);
        } else if (COMMAND_ENABLE_LOCATION.equalsIgnoreCase(action)) {
            isHandled = true;
            enableLocation(callbackContext);
        } else if (COMMAND_DISABLE_LOCATION.equalsIgnoreCase(action)) {
            isHandled = true;
            disableLocation(callbackContext);
        } else if (COMMAND_TRACK_NAVIGATION.equalsIgnoreCase(action)) {
            isHandled = true;

            // Navigation type and page default to empty strings; the last three use a null
            // fallback so their absence can be detected.
            String navigationType = args.optString(0);
            String page = args.optString(1);
            String category = args.optString(2, null);
            String subCategory = args.optString(3, null);
            String phone = args.optString(4, null);

            // The short SDK overload is used only when all three optional fields are missing; if
            // any one is supplied, the long overload gets the others as null, e.g. three arguments
            // give category set and subCategory and phone null.
            if (category == null && subCategory == null && phone == null) {
                trackNavigation(callbackContext, navigationType, page);
            } else {
                trackNavigation(callbackContext, navigationType, page, category, subCategory, phone);
            }
        } else if (COMMAND_TRACK_ACTION.equalsIgnoreCase(action)) {
            isHandled = true;

            String actionType = args.optString(0);
            // The object form is checked first because optString on index 1 would also turn a JSON
            // object into text; any other value, such as the number 5, goes through as the string
            // "5", and nothing at index 1 selects the payload-free overload.
            JSONObject payload = args.optJSONObject(1);
            String payloadString = args.optString(1, null);

            if (payload != null) {
                trackAction(callbackContext, actionType, payload);
            } else if (payloadString != null) {
                trackAction(callbackContext, actionType, payloadString);
            } else {
                trackAction(callbackContext, actionType);
            }
        }

        return isHandled;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        if (requestCode != PERMISSION_REQUEST_CODE_LOCATION) {
            return;
        }

        // Cleared before the grants are checked, so a denied or interrupted request still lets the
        // next enableLocation call ask again.
        isPermissionRequested = false;

        // Enabling proceeds only if every requested permission was granted. An empty result array
        // means the request was interrupted, and counts as no grant.
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return; // user denied permission
            }
        }

        doEnableLocation();
    }


    /**
     * Stops early if the site ID preference is missing; otherwise it initialises the SDK, attaches
     * the SDK's lifecycle callbacks to the application, records APP_ACTIVE and returns the device
     * ID, the same value getDeviceID sends.
     */
    private void init(CallbackContext callbackContext, String accountUID) {
        Activity activity = cordova.getActivity();

        String siteID = preferences.getString(PREFERENCE_SITE_ID, null);
        Log.i(LOG_ID, "initializing - siteID: " + siteID + " - deviceID: " + deviceID + " - accountUID: " + accountUID);
        if (siteID == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PREFERENCE_SITE_ID + " is undefined in config.xml"));
            return;
        }

        aldabexSdk.init(activity.getApplication(), siteID, deviceID, accountUID);
        activity.getApplication().registerActivityLifecycleCallbacks(aldabexSdk.getActivityLifecycleCallbacks());
        aldabexSdk.trackAction(TrackType.APP_ACTIVE);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, deviceID));
    }

    private void getDeviceID(CallbackContext callbackContext) {

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, deviceID));
    }

    private void setAccountUID(CallbackContext callbackContext, String accountIDType, String accountUID) {
        try {
            // valueOf is case-sensitive and throws for an empty, unknown or null name; the catch
            // maps all of these, and any exception from the SDK call, to one error message.
            AldabexAccountIDType aldabexAccountIDType = AldabexAccountIDType.valueOf(accountIDType);
            aldabexSdk.setAccountUID(aldabexAccountIDType, accountUID);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception ignored) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid accountIDType"));
        }
    }

    /**
     * Answers OK at once, before any permission dialog is settled; enabling happens here when the
     * permission is already held, or later in onRequestPermissionResult after a full grant.
     */
    private void enableLocation(CallbackContext callbackContext) {
        if (cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            doEnableLocation();
        } else {
            // If a request is already pending, this call only answers OK and relies on that
            // pending result.
            if (!isPermissionRequested) {
                isPermissionRequested = true;

                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                cordova.requestPermissions(this, PERMISSION_REQUEST_CODE_LOCATION, permissions);
            }
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    private void disableLocation(CallbackContext callbackContext) {
        // The answer is sent from Cordova's thread pool, not from the thread that ran execute.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }
        });
    }

    private void doEnableLocation() {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private void trackNavigation(CallbackContext callbackContext, String navigationType, String page) {

        try {
            // The name must match a NavigationType constant exactly; an empty page argument is
            // still accepted and passed on.
            NavigationType navType = NavigationType.valueOf(navigationType);

            aldabexSdk.trackNavigation(navType, page);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid navigationType"));
        }
    }

    /**
     * Category, sub-category and phone are passed through unchanged, so any of them but not all
     * three may be null here.
     */
    private void trackNavigation(CallbackContext callbackContext, String navigationType, String page, String category, String subCategory, String phone) {

        try {
            NavigationType navType = NavigationType.valueOf(navigationType);

            aldabexSdk.trackNavigation(navType, page, category, subCategory, phone);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid navigationType"));
        }
    }

    /**
     * Used when index 1 of the arguments is missing entirely; the enum name must match a TrackType
     * constant exactly.
     */
    private void trackAction(CallbackContext callbackContext, String actionType) {

        try {
            TrackType trackType = TrackType.valueOf(actionType);

            aldabexSdk.trackAction(trackType);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid actionType"));
        }
    }

    /**
     * Used when index 1 is present but is not a JSON object, so the payload arrives as its text
     * form.
     */
    private void trackAction(CallbackContext callbackContext, String actionType, String actionPayload) {

        try {
            TrackType trackType = TrackType.valueOf(actionType);

            aldabexSdk.trackAction(trackType, actionPayload);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid actionType"));
        }
    }

    /**
     * Used when index 1 is a JSON object; the SDK receives the parsed object itself rather than
     * its text.
     */
    private void trackAction(CallbackContext callbackContext, String actionType, JSONObject actionPayload) {

        try {
            TrackType trackType = TrackType.valueOf(actionType);

            aldabexSdk.trackAction(trackType, actionPayload);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid actionType"));
        }
    }
}
