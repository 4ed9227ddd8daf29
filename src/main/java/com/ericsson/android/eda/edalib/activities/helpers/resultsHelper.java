package com.ericsson.android.eda.edalib.activities.helpers;

/**
 * One manual results row: key is the result number (the ManualTestData.results key), then
 * network, time, date, downlink and uplink; last is true for the newest result. The no-argument
 * constructor makes an empty row (key 0), which shows no text and opens nothing.
 */
public class resultsHelper {
    public int key;
    public String network = "";
    public String time = "";
    public String date = "";
    public String downlink = "";
    public String uplink = "";
    public boolean last;

    public resultsHelper() {
    }

    public resultsHelper(int key, String network, String time, String date, String downlink, String uplink, boolean last) {
        this.key = key;
        this.network = network;
        this.time = time;
        this.date = date;
        this.downlink = downlink;
        this.uplink = uplink;
        this.last = last;
    }
}
