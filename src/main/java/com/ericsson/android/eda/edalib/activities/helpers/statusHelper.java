package com.ericsson.android.eda.edalib.activities.helpers;

/**
 * One row of the activation and device lists: a label and its value.
 */
public class statusHelper {
    public String label;
    public String value;

    public statusHelper(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
