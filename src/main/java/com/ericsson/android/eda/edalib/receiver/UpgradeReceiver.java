/*
 * Logs a line when this receiver gets a broadcast and does nothing else; the intent's contents are
 * not read.
 */
package com.ericsson.android.eda.edalib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpgradeReceiver extends BroadcastReceiver {
    private final String TAG = "UpgradeReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any exception from logging is printed and logged as an error instead of escaping
        // onReceive.
        try {
            Log.i("EDA_app_UpgradeReceiver","bind");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_UpgradeReceiver", e.toString());
        }
    }
}
