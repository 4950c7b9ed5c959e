/*
 * Asks for fine location permission for geofencing and starts Braze location initialization once
 * it is granted. isEnabled reads a boolean resource, checkForLocationPermission prompts only when
 * fine location is not yet granted, and handleOnRequestPermissionsResult, given the activity's
 * permission result, acts only on PERMISSION_LOCATION. All members are static, and the only link
 * between them is the request code shared by the request and its result.
 */
package rbi.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braze.Braze;
import com.braze.support.BrazeLogger;

public class Geofences {
    private static final String TAG = BrazeLogger.getBrazeLogTag(Geofences.class);
    /**
     * Request code that ties the permission prompt to its result; the result handler ignores any
     * other code.
     */
    public static final int PERMISSION_LOCATION = 40;

    public static void handleOnRequestPermissionsResult(Context context, int requestCode, int[] grantResults) {
        if (requestCode == PERMISSION_LOCATION) {
            if (areAllPermissionsGranted(grantResults)) {
                Log.i(TAG, "Required location permissions granted.");
                Braze.getInstance(context).requestLocationInitialization();
            } else {
                Log.i(TAG, "Required location permissions NOT granted.");
            }
        }
    }

    /**
     * Returns true for an empty array because the loop never runs, and stops at the first denied
     * entry.
     */
    private static boolean areAllPermissionsGranted(final int[] grantResults) {
        boolean areAllGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                areAllGranted = false;
                break;
            }
        }
        return areAllGranted;
    }

    public static boolean isEnabled(Context context) {
        boolean isEnabled = false;
        // A missing resource is logged and treated as disabled.
        try {
            isEnabled = context.getResources().getBoolean(R.bool.geofences_enabled);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return isEnabled;
    }

    public static void checkForLocationPermission(Activity activity, Context context) {
        if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION);
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
