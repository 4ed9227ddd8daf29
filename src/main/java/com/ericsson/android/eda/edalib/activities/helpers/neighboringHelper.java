package com.ericsson.android.eda.edalib.activities.helpers;

/**
 * One neighbouring cell row: technology, MNC, cell ID, signal and PCI.
 */
public class neighboringHelper {
    public String tech;
    public String mnc;
    public String cid;
    public String signal;
    public String pci;

    public neighboringHelper(String tech, String mnc, String cid, String signal, String pci) {
        this.tech = tech;
        this.mnc = mnc;
        this.cid = cid;
        this.signal = signal;
        this.pci = pci;
    }
}
