/*
 * Holds readings for the neighbouring cells as six separate lists of identifiers, channels and
 * signal values. Instances are built empty, from ready lists, or by copying each matching array
 * out of an Avro GenericRecord, where an absent or non-array field leaves its list null.
 */
package com.ericsson.android.eda.edalib.data.model.probe;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.reflect.Nullable;

public class NeighboringCellsInfo {

    @Nullable public ArrayList<Integer> mnc_nrs;
    @Nullable public ArrayList<String> eci_cids;
    @Nullable public ArrayList<Integer> earfcns_uarfcns_arfcns;
    @Nullable public ArrayList<Integer> pcis_pscs;
    @Nullable public ArrayList<Integer> rsrqs;
    @Nullable public ArrayList<Integer> rsrps_rscps_rssis;

    public NeighboringCellsInfo() {
        this.mnc_nrs = null;
        this.eci_cids = null;
        this.earfcns_uarfcns_arfcns = null;
        this.pcis_pscs = null;
        this.rsrqs = null;
        this.rsrps_rscps_rssis = null;
    }

    /**
     * Stores the given lists by reference, so later changes to them show through this object.
     */
    public NeighboringCellsInfo(@androidx.annotation.Nullable ArrayList<Integer> mnc_nrs, @androidx.annotation.Nullable ArrayList<String> eci_cids, @androidx.annotation.Nullable ArrayList<Integer> earfcns_uarfcns_arfcns, @androidx.annotation.Nullable ArrayList<Integer> pcis_pscs, @androidx.annotation.Nullable ArrayList<Integer> rsrqs, @androidx.annotation.Nullable ArrayList<Integer> rsrps_rscps_rssis) {
        this.mnc_nrs = mnc_nrs;
        this.eci_cids = eci_cids;
        this.earfcns_uarfcns_arfcns = earfcns_uarfcns_arfcns;
        this.pcis_pscs = pcis_pscs;
        this.rsrqs = rsrqs;
        this.rsrps_rscps_rssis = rsrps_rscps_rssis;
    }

    /**
     * A null record yields an object whose six lists are all null.
     */
    public NeighboringCellsInfo(@androidx.annotation.Nullable final GenericRecord avroNeighboringCellsObject) {
        if (avroNeighboringCellsObject != null) {
            // mnc_nrs
            if ((avroNeighboringCellsObject.get("mnc_nrs")!=null)&&(avroNeighboringCellsObject.get("mnc_nrs") instanceof GenericArray)) {
                // The instanceof test also rejects null, so a missing field leaves the list null
                // rather than empty; an empty array gives an empty list, and an array [310, 260]
                // gives a two-element list.
                final List avroGenericArray = (GenericArray) avroNeighboringCellsObject.get("mnc_nrs");
                // Copying into a new ArrayList means the object holds no reference to the record's
                // array once construction ends.
                this.mnc_nrs = new ArrayList<Integer>();
                for (int i = 0; i < avroGenericArray.size(); i++) {
                    // Each element is cast to Integer, so the array must hold Avro int values;
                    // anything else throws ClassCastException.
                    this.mnc_nrs.add((Integer) avroGenericArray.get(i));
                }
            }
            // The order of the six blocks does not matter, since each reads and writes only its
            // own field.
            if ((avroNeighboringCellsObject.get("eci_cids")!=null)&&(avroNeighboringCellsObject.get("eci_cids") instanceof GenericArray)) {
                // Cell identifiers are strings, so each element goes through toString, which also
                // turns Avro Utf8 values into String; a null element would throw
                // NullPointerException.
                final List avroGenericArray = (GenericArray) avroNeighboringCellsObject.get("eci_cids");
                this.eci_cids = new ArrayList<String>();
                for (int i = 0; i < avroGenericArray.size(); i++) {
                    this.eci_cids.add(((avroGenericArray.get(i)).toString()));
                }
            }
            // The remaining four lists follow the same copy pattern as mnc_nrs, each reading its
            // own field name.
            if ((avroNeighboringCellsObject.get("earfcns_uarfcns_arfcns")!=null)&&(avroNeighboringCellsObject.get("earfcns_uarfcns_arfcns") instanceof GenericArray)) {
                final List avroGenericArray = (GenericArray) avroNeighboringCellsObject.get("earfcns_uarfcns_arfcns");
                this.earfcns_uarfcns_arfcns = new ArrayList<Integer>();
                for (int i = 0; i < avroGenericArray.size(); i++) {
                    this.earfcns_uarfcns_arfcns.add((Integer) avroGenericArray.get(i));
                }
            }
            if ((avroNeighboringCellsObject.get("pcis_pscs")!=null)&&(avroNeighboringCellsObject.get("pcis_pscs") instanceof GenericArray)) {
                final List avroGenericArray = (GenericArray) avroNeighboringCellsObject.get("pcis_pscs");
                this.pcis_pscs = new ArrayList<Integer>();
                for (int i = 0; i < avroGenericArray.size(); i++) {
                    this.pcis_pscs.add((Integer) avroGenericArray.get(i));
                }
            }
            if ((avroNeighboringCellsObject.get("rsrqs")!=null)&&(avroNeighboringCellsObject.get("rsrqs") instanceof GenericArray)) {
                final List avroGenericArray = (GenericArray) avroNeighboringCellsObject.get("rsrqs");
                this.rsrqs = new ArrayList<Integer>();
                for (int i = 0; i < avroGenericArray.size(); i++) {
                    this.rsrqs.add(((Integer) avroGenericArray.get(i)));
                }
            }
            if ((avroNeighboringCellsObject.get("rsrps_rscps_rssis")!=null) && (avroNeighboringCellsObject.get("rsrps_rscps_rssis") instanceof GenericArray)) {
                final List avroGenericArray = (GenericArray) avroNeighboringCellsObject.get("rsrps_rscps_rssis");
                this.rsrps_rscps_rssis = new ArrayList<Integer>();
                for (int i = 0; i < avroGenericArray.size(); i++) {
                    this.rsrps_rscps_rssis.add((Integer) avroGenericArray.get(i));
                }
            }
        }
    }
}
