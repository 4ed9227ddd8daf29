/*
 * Turns a connectivity broadcast into one status string about network and location, and sends it
 * within the app through LocalBroadcastManager. onReceive reads the active network type and which
 * location provider is on, then joins the two into a message. sendResult wraps that message in a
 * NETWORK_LOCATION_INTENT, with the text under NETWORK_LOCATION_MESSAGE.
 */
package com.ericsson.android.eda.edalib.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public LocalBroadcastManager broadcaster;
    public static final String NETWORK_LOCATION_MESSAGE = "NETWORK_LOCATION_MESSAGE";
    public static final String NETWORK_LOCATION_INTENT = "NETWORK_LOCATION_INTENT";

    @SuppressLint("LogConditional")
    @Override
    public void onReceive(final Context context, final Intent intent) {

        broadcaster = LocalBroadcastManager.getInstance(context);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        String network = "";
        String location = "";
        // An active network of any type other than Wi-Fi or mobile leaves network empty, so the
        // switch below adds nothing for it.
        if (activeNetwork != null) {
            if  (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                network = "WIFI";
            if  (activeNetwork.getType() ==  ConnectivityManager.TYPE_MOBILE)
                network = "MOBILEDATA";
        } else {
            network = "none";
        }
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is preferred over the network provider; if LocationManager is unavailable, location
        // stays empty and no no_location part is added.
        if (service != null) {
            if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = "GPS";
            } else if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = "NETWORK";
            } else {
                Log.i("EDA_app_GPS","no_gps");
                location = "none";

            }
        }

        Log.i("NetworkLocation","Network : " + network + " Location : " + location);

        // Parts are joined without a separator, so no network and no provider gives
        // "no_networkno_location", while Wi-Fi with GPS gives just "WIFI".
        String return_msg = "";
        switch (network) {
            case "none":
                return_msg +="no_network";
                break;
            case "WIFI":
                return_msg +="WIFI";
                break;
            case "MOBILEDATA":
                return_msg +="MOBILEDATA";
        }
        if (location.equals("none")) {
            return_msg+="no_location";
        }
        // "ok" only results when the network type was not Wi-Fi or mobile and location was not
        // none, for example an ethernet link with GPS on.
        if (return_msg.equals("")) {
            return_msg = "ok";
        }
        sendResult(return_msg);
    }
    /**
     * broadcaster is only set in onReceive, so this must not be called before onReceive has run on
     * this instance.
     */
    public void sendResult(String message) {
        Intent intent = new Intent(NETWORK_LOCATION_INTENT);
        intent.putExtra(NETWORK_LOCATION_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
