/*
 * Holds one LTE band as a value object: the constructor is package-private and every field is
 * final, so the values are fixed once set and are read only through the getters.
 */
package com.ericsson.android.eda.edalib.util;

import androidx.annotation.NonNull;

/**
 * One LTE band: its inclusive EARFCN range, frequency in MHz and name.
 */
public class LteFrequency {
    private final int low_earfcn;
    private final int high_earfcn;
    private final int frequency_mhz;
    private final String frequency_name;

    /**
     * Callers pass the lower EARFCN first; the constructor stores all four values as given.
     */
    LteFrequency(int low, int high, int mhz, @NonNull String name) {
        this.low_earfcn = low;
        this.high_earfcn = high;
        this.frequency_mhz = mhz;
        this.frequency_name = name;
    }

    public int getLow_earfcn() {
        return low_earfcn;
    }

    public int getHigh_earfcn() {
        return high_earfcn;
    }

    public int getFrequency_mhz() {
        return frequency_mhz;
    }

    public String getFrequency_name() {
        return frequency_name;
    }
}
