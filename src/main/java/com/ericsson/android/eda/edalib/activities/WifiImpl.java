/*
 * Reads the current Wi-Fi connection on a background thread into public static fields, then calls
 * Scheduler.Wifi(). It also looks up the matching scan result for the network's security
 * capabilities and channel width. Other code reads the static fields directly, so each run
 * overwrites the values left by the previous one.
 */
package com.ericsson.android.eda.edalib.activities;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.action.Scheduler;

import java.util.List;

public class WifiImpl extends AsyncTask<Void, Void, Void> {

    private final String TAG = "WifiImpl";

    /**
     * Until the first successful run these hold null or 0; each run that finds connection info
     * replaces them.
     */
    public static String BSSID;
    public static String SSID;
    public static int Frequency;
    public static int LinkSpeed;
    public static int Rssi;
    public static int IpAddress;
    public static String ip;
    public static int channelWidth;
    public static String capabilities;

    @Override
    protected Void doInBackground(Void... params) {

        try {
            WifiManager wm = (WifiManager) EDALib.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;
            if (wm != null) {
                wifiInfo = wm.getConnectionInfo();
            }
            if (wifiInfo != null) {
                // WifiInfo wraps a readable SSID in double quotes, so dropping the first and last
                // character turns "Home" into Home, which can then match ScanResult.SSID below.
                SSID = wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
                BSSID = wifiInfo.getBSSID();
                LinkSpeed = wifiInfo.getLinkSpeed();
                Rssi = wifiInfo.getRssi();
                Frequency = wifiInfo.getFrequency();
                IpAddress = wifiInfo.getIpAddress();
                ip = Formatter.formatIpAddress(IpAddress);

                List<ScanResult> scanResults = wm.getScanResults();
                // Reset before the scan, so a network missing from the results leaves capabilities
                // null and the width 0 instead of values from an earlier run.
                capabilities = null;
                channelWidth = 0;
                if (scanResults != null) {
                    // If several scan results share the SSID, for example two access points of one
                    // network, the last one in the list wins.
                    for (ScanResult res : scanResults) {
                        if (SSID.equals(res.SSID)) {
                            capabilities = res.capabilities;
                            channelWidth = res.channelWidth; //0-20,1-40,2-80,3-160
                            // The ifs run in sequence but cannot cascade: CHANNEL_WIDTH_20MHZ is 0
                            // and becomes 20, which matches none of the later constants (0 to 4).
                            if (channelWidth == ScanResult.CHANNEL_WIDTH_20MHZ) channelWidth = 20;
                            if (channelWidth == ScanResult.CHANNEL_WIDTH_40MHZ) channelWidth = 40;
                            if (channelWidth == ScanResult.CHANNEL_WIDTH_80MHZ) channelWidth = 80;
                            if (channelWidth == ScanResult.CHANNEL_WIDTH_160MHZ) channelWidth = 160;
                            // 80+80 MHz is reported as 80.
                            if (channelWidth == ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ) channelWidth = 80;
                        }
                    }
                }
                // Scheduler.Wifi() runs after a successful read and after any exception, but not
                // when there is no WifiManager or no connection info.
                Scheduler.Wifi();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Scheduler.Wifi();
            Log.e("EDA_app_WifiImpl", e.toString());
        }
        return null;
    }
}
