/*
 * Restarts the authentication service whenever this receiver gets a broadcast, and holds a partial
 * wake lock while it does so. onReceive takes the lock and calls resetAuthentication. That method
 * stops the service and then starts it again unless the library reports a customer lock.
 */
package com.ericsson.android.eda.edalib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.service.AuthenticationService;
import com.ericsson.android.eda.edalib.util.EDALogger;

public class ActivateReceiver extends BroadcastReceiver {

    private static final String TAG = "ActivateReceiver";
    public static EDALogger logger = new EDALogger();
    private final String LOGGERTAG = "ActivateReceiver";

    private void resetAuthentication(Context context) {
        Intent intent = new Intent(context, AuthenticationService.class);

        context.stopService(intent);
        if (!EDALib.isCustomerLocked()) {
            // From Android O on, startForegroundService is used because plain startService is
            // restricted for background apps there, and the started service must then call
            // startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wakeLock.acquire(10000);
            resetAuthentication(context);
            wakeLock.release();
        }
    }

}
