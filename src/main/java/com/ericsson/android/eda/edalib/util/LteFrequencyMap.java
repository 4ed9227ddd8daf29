/*
 * Maps an LTE EARFCN to a band number, a MHz value and a name, using a fixed static table.
 * lookupFrequency scans the table by key from 1 to 255. It copies the first entry whose range
 * contains the EARFCN into three static fields, and the getters return those fields. The getters
 * therefore only reflect an earlier lookup: they return null until one succeeds. A null or
 * unmatched EARFCN leaves the previous result in place for every caller.
 */
package com.ericsson.android.eda.edalib.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashMap;

class LteFrequencyMap {

    private static final String TAG = "LteFrequencyMap";
    /**
     * These fields hold the result of the last successful lookup. All callers share them, and they
     * are overwritten only when a later lookup finds a matching range.
     */
    private static String frequency_band = null;
    private static String frequency_name = null;
    private static String frequency_mhz = null;



    /**
     * The keys are band numbers with gaps (15, 16, 54 to 64 and others are absent). They are
     * stored as boxed Integer keys in a HashMap rather than in the SparseArray this lint check
     * suggests.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, LteFrequency> ConstructLteFrequencyMap() {
        // Each entry is read back through getLow_earfcn, getHigh_earfcn, getFrequency_mhz and
        // getFrequency_name. The key, not the entry, supplies the band number that lookupFrequency
        // reports.
        HashMap<Integer, LteFrequency> LteFrequencies = new HashMap<>();
        LteFrequencies.put(1,new LteFrequency(0, 599, 2100,"IMT"));
        LteFrequencies.put(2,new LteFrequency(600, 1199, 1900,"PCS"));
        LteFrequencies.put(3,new LteFrequency(1200, 1949, 1800,"DCS"));
        LteFrequencies.put(4,new LteFrequency(1950, 2399, 1700,"AWS-1"));
        LteFrequencies.put(5,new LteFrequency(2400, 2649, 850,"Cellular"));
        LteFrequencies.put(6,new LteFrequency(2650, 2749, 850,"Reserved"));
        LteFrequencies.put(7,new LteFrequency(2750, 3449, 2600,"IMT-E"));
        LteFrequencies.put(8,new LteFrequency(3450, 3799, 900,"Extended GSM"));
        LteFrequencies.put(9,new LteFrequency(3800, 4149, 1800,"UMTS1700"));
        LteFrequencies.put(10,new LteFrequency(4150, 4749, 1700,"AWS-1 Extended"));
        LteFrequencies.put(11,new LteFrequency(4750, 4949, 1500,"Lower PDC"));
        LteFrequencies.put(12,new LteFrequency(5010, 5179, 700,"Lower SMH"));
        LteFrequencies.put(13,new LteFrequency(5180, 5279, 700,"Upper SMH"));
        LteFrequencies.put(14,new LteFrequency(5280, 5379, 700,"Upper SMH"));
        LteFrequencies.put(17,new LteFrequency(5730, 5849, 700,"Lower SMH"));
        LteFrequencies.put(18,new LteFrequency(5850, 5999, 850,"Lower 800"));
        LteFrequencies.put(19,new LteFrequency(6000, 6149, 850,"Upper 800"));
        LteFrequencies.put(20,new LteFrequency(6150, 6449, 800,"Digital Dividend(EU)"));
        LteFrequencies.put(21,new LteFrequency(6450, 6599, 1500,"Upper PDC"));
        LteFrequencies.put(22,new LteFrequency(6600, 7399, 3500,"3500"));
        LteFrequencies.put(23,new LteFrequency(7500, 7699, 2000,"S-Band AWS-4"));
        LteFrequencies.put(24,new LteFrequency(7700, 8039, 1600,"Upper L‑Band (US)"));
        LteFrequencies.put(25,new LteFrequency(8040, 8689, 1900,"Extended PCS"));
        LteFrequencies.put(26,new LteFrequency(8690, 9039, 850,"Extended Cellular"));
        LteFrequencies.put(27,new LteFrequency(9040, 9209, 850,"SMR"));
        LteFrequencies.put(28,new LteFrequency(9210, 9659, 700,"APT"));
        LteFrequencies.put(29,new LteFrequency(9660, 9769, 700,"Lower SMH"));
        LteFrequencies.put(30,new LteFrequency(9770, 9869, 2300,"WCS"));
        LteFrequencies.put(31,new LteFrequency(9870, 9919, 450,"Band 31"));
        LteFrequencies.put(32,new LteFrequency(9920, 10359, 1500,"L-Band"));
        LteFrequencies.put(33,new LteFrequency(36000, 36199, 1900,"Pre IMT"));
        LteFrequencies.put(34,new LteFrequency(36200, 36349, 2000,"IMT"));
        LteFrequencies.put(35,new LteFrequency(36350, 36949, 1800,"PCS Lower"));
        LteFrequencies.put(36,new LteFrequency(36950, 37549, 1900,"PCS Upper"));
        LteFrequencies.put(37,new LteFrequency(37550, 37749, 1900,"PCS"));
        LteFrequencies.put(38,new LteFrequency(37750, 38249, 2600,"IMT-E"));
        LteFrequencies.put(39,new LteFrequency(38250, 38649, 1900,"DCS–IMT gap"));
        LteFrequencies.put(40,new LteFrequency(38650, 39649, 2300,"S-Band"));
        LteFrequencies.put(41,new LteFrequency(39650, 41589, 2500,"BRS"));
        LteFrequencies.put(42,new LteFrequency(41590, 43589, 3500,"CBRS (EU,Japan)"));
        LteFrequencies.put(43,new LteFrequency(43590, 45589, 3700,"C-Band"));
        LteFrequencies.put(44,new LteFrequency(45590, 46589, 700,"APT"));
        LteFrequencies.put(45,new LteFrequency(46590, 46789, 1500,"L-Band (China)"));
        LteFrequencies.put(46,new LteFrequency(46790, 54539, 5200,"U-NII"));
        LteFrequencies.put(47,new LteFrequency(54540, 55239, 5900,"U-NII-4 (V2X)"));
        LteFrequencies.put(48,new LteFrequency(55240, 56739, 3500,"CBRS(US)"));
        LteFrequencies.put(49,new LteFrequency(56740, 58239, 3500,"C-Band"));
        LteFrequencies.put(50,new LteFrequency(58240, 59089, 1500,"L‑Band(EU)"));
        LteFrequencies.put(51,new LteFrequency(59090, 59139, 1500,"L‑Band Extension(EU)"));
        LteFrequencies.put(52,new LteFrequency(59140, 60139, 3300,"C-Band"));
        LteFrequencies.put(53,new LteFrequency(60140, 60254, 2400,"S-Band"));
        LteFrequencies.put(65,new LteFrequency(65536, 66435, 2100,"Extended IMT"));
        LteFrequencies.put(66,new LteFrequency(66436, 67335, 1700,"Extended AWS(AWS‑1‑3)"));
        LteFrequencies.put(67,new LteFrequency(67336, 67535, 700,"EU 700"));
        LteFrequencies.put(68,new LteFrequency(67536, 67835, 700,"ME 700"));
        LteFrequencies.put(69,new LteFrequency(67836, 68335, 2600,"IMT-E"));
        LteFrequencies.put(70,new LteFrequency(68336, 68585, 1700,"Supplementary AWS(AWS‑2‑4)"));
        LteFrequencies.put(71,new LteFrequency(68586, 68935, 600,"Digital Dividend (US)"));
        LteFrequencies.put(72,new LteFrequency(68936, 68985, 450,"PMR(EU)"));
        LteFrequencies.put(73,new LteFrequency(68986, 69035, 450,"PMR(APT)"));
        LteFrequencies.put(74,new LteFrequency(69036, 69465, 1500,"Lower L‑Band(US)"));
        LteFrequencies.put(75,new LteFrequency(69466, 70315, 1500,"L‑Band(EU)"));
        LteFrequencies.put(76,new LteFrequency(70316, 70365, 1500,"L‑Band Extension(EU)"));
        LteFrequencies.put(85,new LteFrequency(70366, 70545, 700,"Extended Lower SMH"));
        LteFrequencies.put(87,new LteFrequency(70546, 70595, 410,"PMR(APT)"));
        LteFrequencies.put(88,new LteFrequency(70596, 70645, 410,"PMR(EU)"));
        LteFrequencies.put(252,new LteFrequency(255144, 256143, 0,"U-NII-1"));
        LteFrequencies.put(255, new LteFrequency(260894, 262143, 0,"U-NII-3"));

        return LteFrequencies;
    }


    /**
     * The table is built once, when the class is initialised and before any lookup can run.
     * Nothing in this class modifies it afterwards.
     */
    private static HashMap<Integer, LteFrequency> LteFrequencies = ConstructLteFrequencyMap();

     /**
      * This is a linear scan rather than a keyed lookup, because the EARFCN is a value inside an
      * entry's range, not a key.
      */
     static void lookupFrequency(@SuppressLint("UnknownNullness") Integer earfcn) { //iterate through all the lte frequencies
        if(earfcn!=null) {
	    // The upper bound 255 equals the largest key in the table, so entries 252 and 255 are
	    // still reached. Keys with no entry are skipped by the null check.
	    for (int i = 1; i <= 255; i++) {
	        // Both bounds are inclusive, so an EARFCN equal to an entry's low or high value
	        // matches that entry.
	        if(LteFrequencies!=null && !LteFrequencies.isEmpty() && LteFrequencies.get(i)!=null && (earfcn >= LteFrequencies.get(i).getLow_earfcn()) && (earfcn <= LteFrequencies.get(i).getHigh_earfcn())){
		    Log.i("EDA_app_LteFrequencyMap","LteFrequencies "+ LteFrequencies.get(i).getLow_earfcn());
		    Log.i("EDA_app_LteFrequencyMap","LteFrequencies "+ LteFrequencies.get(i).getHigh_earfcn());

		    // The band number comes from the loop index, so it is the map key as a decimal string,
		    // e.g. "3".
		    frequency_band = String.valueOf(i);
		    frequency_mhz = String.valueOf(LteFrequencies.get(i).getFrequency_mhz());
		    frequency_name = LteFrequencies.get(i).getFrequency_name();
		    // The loop stops at the first match, so if two ranges overlapped, the entry with the
		    // lower key would win.
		    break;
		 }
	    }
        }
    }
     /**
      * This and the two getters below return null until lookupFrequency has matched at least once.
      * Afterwards they keep returning the last match.
      */
     static String getFrequencyBand(){
	     return frequency_band;
    }
    static String getFrequencyMhz(){
	    return frequency_mhz;
    }
    static String getFrequencyName(){
	     return frequency_name;
     }
}
