/*
 * Maps a UMTS channel number (UARFCN) to its band number, frequency in MHz and band name. A static
 * table keyed by band number is built once at class load. findBandForUarfcn scans that table and
 * stores the result in static fields, which the three getters then return. Callers therefore call
 * it first and read the getters afterwards, and all callers share the same fields.
 */
package com.ericsson.android.eda.edalib.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashMap;

class UmtsFrequencyMap {
    /**
     * Set by ConstructUmtsFrequencyMap, which also assigns this field itself and returns the same
     * map.
     */
    private static HashMap<Integer, UmtsFrequency> UmtsFrequencies
            = UmtsFrequencyMap.ConstructUmtsFrequencyMap();

    /**
     * Results of the most recent match, as strings; null until a call finds a band.
     */
    private static String frequency_band = null;
    private static String frequency_name = null;
    private static String frequency_mhz = null;

    private final static String TAG = "UmtsFrequencyMap";

    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, UmtsFrequency> ConstructUmtsFrequencyMap () {
        // Each entry holds the low and high UARFCN (both inclusive), the frequency in MHz and a
        // name. Band keys skip numbers such as 15 to 18, and several ranges overlap, for example
        // those of bands 33, 37 and 39.
        UmtsFrequencies  = new HashMap<> ();
        UmtsFrequencies.put(1,  new UmtsFrequency(10562,  10838, 2100, "IMT"));
        UmtsFrequencies.put(2,  new UmtsFrequency(9662,  9938,   1900, "PCS A\u2013F"));
        UmtsFrequencies.put(3,  new UmtsFrequency(1162,  1513,   1800, "DCS"));
        UmtsFrequencies.put(4,  new UmtsFrequency(1537,  1738,   1700, "AWS A\u2013F"));
        UmtsFrequencies.put(5,  new UmtsFrequency(4357,  4458,   850,  "Cellular"));
        UmtsFrequencies.put(6,  new UmtsFrequency(4387,  4413,   800,  "Reserved"));
        UmtsFrequencies.put(7,  new UmtsFrequency(2237,  2563,   2600, "IMT-E"));
        UmtsFrequencies.put(8,  new UmtsFrequency(2937,  3088,   900,  "Extended GSM"));
        UmtsFrequencies.put(9,  new UmtsFrequency(9237,  9387,   1700, "UMTS1700"));
        UmtsFrequencies.put(10, new UmtsFrequency(3112,  3388,   1700, "EAWS A\u2013G"));
        UmtsFrequencies.put(11, new UmtsFrequency(3712,  3787,   1500, "Lower PDC"));
        UmtsFrequencies.put(12, new UmtsFrequency(3842,  3903,   700,  "Lower SMH A/B/C"));
        UmtsFrequencies.put(13, new UmtsFrequency(4017,  4043,   700,  "Upper SMH C"));
        UmtsFrequencies.put(14, new UmtsFrequency(4117,  4143,   700,  "Upper SMH D"));
        UmtsFrequencies.put(19, new UmtsFrequency(712,   763,    800,  "Upper 800"));
        UmtsFrequencies.put(20, new UmtsFrequency(4512,  4638,   800,  "Digital Dividend(EU)"));
        UmtsFrequencies.put(21, new UmtsFrequency(862,   912,    1500, "Upper PDC"));
        UmtsFrequencies.put(22, new UmtsFrequency(4662,  5038,   3500, "3500"));
        UmtsFrequencies.put(25, new UmtsFrequency(5112,  5413,   1900, "Extended PCS A\u2013G"));
        UmtsFrequencies.put(26, new UmtsFrequency(5762,  5913,   850,  "Extended Cellular"));
        UmtsFrequencies.put(32, new UmtsFrequency(6617,  6813,   1500, "L-Band"));
        UmtsFrequencies.put(33, new UmtsFrequency(9500,  9600,   1900, "Pre IMT"));
        UmtsFrequencies.put(34, new UmtsFrequency(10050, 10125,  2000, "IMT"));
        UmtsFrequencies.put(35, new UmtsFrequency(9250,  9550,   1800, "PCS Lower"));
        UmtsFrequencies.put(36, new UmtsFrequency(9650,  9950,   1900, "PCS Upper"));
        UmtsFrequencies.put(37, new UmtsFrequency(9550,  9650,   1900, "PCS Center gap"));
        UmtsFrequencies.put(38, new UmtsFrequency(12850, 13100,  2600, "IMT-E"));
        UmtsFrequencies.put(39, new UmtsFrequency(9400,  9600,   1900, "TD 1900"));
        UmtsFrequencies.put(40, new UmtsFrequency(11500, 12000,  2300, "TD 2300"));
        return UmtsFrequencies;
    }

    @SuppressLint("LongLogTag")
    static void findBandForUarfcn(@SuppressLint("UnknownNullness") Integer uarfcn) {
        // A null channel returns at once and leaves earlier results in place.
        if (uarfcn == null) {
            return;
        }
        // Keys are tried in ascending order from 1 to 40 and the first range that contains the
        // value wins; missing keys return null and are skipped. Example: 9600 lies in bands 33, 37
        // and 39; band 33 is reached first, so "33", "1900" and "Pre IMT" are stored. 10600
        // matches band 1, giving "1", "2100" and "IMT".
        for (int i = 1; i <= 40; i++) {
            if (UmtsFrequencies != null && !UmtsFrequencies.isEmpty()) {
                if (UmtsFrequencies.get(i) != null) {
                    if (uarfcn >= UmtsFrequencies.get(i).getLow_uarfcn() && uarfcn <= UmtsFrequencies.get(i).getHigh_uarfcn()) {
                        Log.i("EDA_app_" + TAG, "UmtsFrequencies " + UmtsFrequencies.get(i).getLow_uarfcn());
                        Log.i("EDA_app_" + TAG, "UmtsFrequencies " + UmtsFrequencies.get(i).getHigh_uarfcn());
                        frequency_band = String.valueOf(i);
                        frequency_mhz = String.valueOf(UmtsFrequencies.get(i).getFrequency_mhz());
                        frequency_name = UmtsFrequencies.get(i).getFrequency_name();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the band key of the last match as a string, such as "1".
     */
    static String getFrequencyBand()
    {
        return frequency_band;
    }

    static String getFrequencyMhz()
    {
        return frequency_mhz;
    }

    static String getFrequencyName()
    {
        return frequency_name;
    }
}
