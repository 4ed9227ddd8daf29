package com.ericsson.android.eda.edalib.activities.helpers;

/**
 * One policy row: a ID, b start, c end, d type; e is true for the active policy.
 */
public class policyHelper {
    public String a;
    public String b;
    public String c;
    public String d;
    public boolean e;

    public policyHelper(String id, String start, String end, String type, boolean active) {
        a = id;
        b = start;
        c = end;
        d = type;
        e = active;
    }
}
