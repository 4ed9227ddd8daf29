package com.ericsson.android.eda.edalib.activities.helpers;

/**
 * One policy row: ID, start, end and type; active is true for the active policy.
 */
public class policyHelper {
    public String id;
    public String start;
    public String end;
    public String type;
    public boolean active;

    public policyHelper(String id, String start, String end, String type, boolean active) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.type = type;
        this.active = active;
    }
}
