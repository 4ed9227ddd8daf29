/*
 * Checks and requests the Android runtime permissions the library needs, always through the
 * Context held by EDALib. checkPermissions shows a toast and requests phone-state, fine-location
 * and Wi-Fi-state access when either of the first two is missing; the other methods only report
 * whether permissions are granted.
 */
package com.ericsson.android.eda.edalib.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;

/**
 * This class is used to check the permission granted by the user:
 * - location permission
 * - phone state permission
 * - phone storage permission
 * - background location permission
 */
public class PermissionHandler {

    /**
     * The stored Context is cast to Activity, so it must be an Activity or the cast throws; the
     * answer arrives in that Activity's onRequestPermissionsResult with request code 1111. Nothing
     * happens when no Context is set.
     */
    public static void checkPermissions() {

        Context context = EDALib.getContext();
        if (context != null) {
            if (!fineLocationPermissionGranted() || !phoneStatePermissionGranted()) {
                Toast.makeText(context, context.getString(R.string.eda_permissions_info), Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE}, 1111);
            }
            if (!EDALib.isCustomerLocked()) {
                askOverlayPermission();
            }
        }
    }

    private static void askOverlayPermission() {
    }

    /**
     * Returns false when no Context is set, so a missing Context counts as not granted.
     */
    public static boolean fineLocationPermissionGranted() {
        Context context = EDALib.getContext();
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean phoneStatePermissionGranted() {
        Context context = EDALib.getContext();
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean phoneStoragePermissionGranted() {
        Context context = EDALib.getContext();
        // Both write and read storage access must be granted for true.
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean readBackgroundLocationGranted() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Context context = EDALib.getContext();
            // Unlike the other checks, a missing Context counts as granted here.
            return context == null || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Permission not needed for android.os.Build.VERSION.SDK_INT below Q
            return true;
        }
    }

}
