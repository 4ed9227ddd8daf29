/*
 * Immutable value holding a UARFCN range as low and high bounds, a frequency in MHz and a name;
 * only this package can construct it, passing low before high, and nothing here checks that low is
 * at most high.
 */
package com.ericsson.android.eda.edalib.util;

import androidx.annotation.NonNull;

public class UmtsFrequency {
    private final long high_uarfcn;
    private final long low_uarfcn;
    private final int frequency_mhz;
    private final String frequency_name;

    UmtsFrequency(long low,long high, int mhz, @NonNull String name) {
        this.high_uarfcn = high;
        this.low_uarfcn = low;
        this.frequency_mhz = mhz;
        this.frequency_name = name;
    }

    public int getFrequency_mhz() {
        return frequency_mhz;
    }

    public String getFrequency_name() {
        return frequency_name;
    }

    public long getHigh_uarfcn() {
        return high_uarfcn;
    }

    public long getLow_uarfcn() {
        return low_uarfcn;
    }
}
