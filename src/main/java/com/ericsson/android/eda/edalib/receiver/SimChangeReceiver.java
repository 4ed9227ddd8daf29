/*
 * Forwards changes of the default data subscription to the app as SIM_CHANGED_INTENT local
 * broadcasts, skipping the first one that this receiver instance sees.
 */
package com.ericsson.android.eda.edalib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SimChangeReceiver extends BroadcastReceiver {
    private int changes_seen = 0;
    public LocalBroadcastManager broadcaster;
    public static final String SIM_CHANGED_INTENT = "SIM_CHANGED_INTENT";

    @Override
    public void onReceive(final Context context, Intent intent) {

        broadcaster = LocalBroadcastManager.getInstance(context);

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);

        if(intent.getAction().equals("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED")){
            // changes_seen lives in the instance, so the first matching broadcast only raises it
            // from 0 to 1, and each later one on the same instance is forwarded; other actions are
            // ignored.
            if (changes_seen > 0) {
                Intent sim_intent = new Intent(SIM_CHANGED_INTENT);
                broadcaster.sendBroadcast(sim_intent);
            }
            changes_seen++;
        }
    }
}
