package com.ericsson.android.eda.edalib.activities.helpers;

/**
 * One manual results row: a result number (the ManualTestData.results key), b network, c time,
 * d date, e downlink, f uplink; g is true for the newest result. The no-argument constructor makes
 * an empty row (a is 0), which shows no text and opens nothing.
 */
public class resultsHelper {
    public int a;
    public String b = "";
    public String c = "";
    public String d = "";
    public String e = "";
    public String f = "";
    public boolean g;

    public resultsHelper() {
    }

    public resultsHelper(int key, String network, String time, String date, String downlink, String uplink, boolean last) {
        a = key;
        b = network;
        c = time;
        d = date;
        e = downlink;
        f = uplink;
        g = last;
    }
}
