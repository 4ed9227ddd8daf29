package com.ericsson.android.eda.edalib.activities.helpers;

/**
 * One row of the activation and device lists: a is the label, b the value.
 */
public class statusHelper {
    public String a;
    public String b;

    public statusHelper(String label, String value) {
        a = label;
        b = value;
    }
}
