package com.ericsson.android.eda.edalib.activities.helpers;

/**
 * One neighbouring cell row: a technology, b MNC, c cell ID, d signal, e PCI.
 */
public class neighboringHelper {
    public String a;
    public String b;
    public String c;
    public String d;
    public String e;

    public neighboringHelper(String tech, String mnc, String cid, String signal, String pci) {
        a = tech;
        b = mnc;
        c = cid;
        d = signal;
        e = pci;
    }
}
