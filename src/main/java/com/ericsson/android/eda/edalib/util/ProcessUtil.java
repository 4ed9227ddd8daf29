/*
 * Reports whether a service whose fully qualified class name equals the argument appears in
 * ActivityManager's running-service list, returning false when no context or manager is available.
 */
package com.ericsson.android.eda.edalib.util;

import android.app.ActivityManager;
import android.content.Context;

import com.ericsson.android.eda.edalib.EDALib;

public class ProcessUtil {
    public static boolean isServiceRunning(String serviceClassName) {
        Context context = EDALib.getContext();
        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                // Integer.MAX_VALUE requests every entry rather than a truncated list.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (service.service.getClassName().equals(serviceClassName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
