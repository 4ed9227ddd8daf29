/*
 * Holds one radio measurement of the serving cell: network class and type, subscriber and cell
 * identifiers, signal levels and channel, with nested location, sensor, data metric and
 * neighbouring cell records and several extra fields. It is built empty, from explicit values, or
 * from an Avro GenericRecord, in which case the nested records are turned into LocationInfo,
 * SensorInfo and NeighboringCellsInfo through their own GenericRecord constructors.
 */
package com.ericsson.android.eda.edalib.data.model.probe;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.Keep;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.reflect.Nullable;

@Keep
public class RadioInfo {

    @Nullable public Long time;
    @Nullable public String net_class;
    @Nullable public String net_type;
    @Nullable public String imsi;
    @Nullable public Integer mcc_nr;
    @Nullable public Integer mnc_nr;
    @Nullable public Integer enb_rnc_bsc;
    @Nullable public String eci_cid;
    @Nullable public Integer pci_psc_sid; // doubles as PCI, PSC or System ID (SID)
    @Nullable public Integer tac_lac_nid; // doubles as Tracking Area Code (TAC), Location Area Code (LAC), Network Identifier (NID)
    @Nullable public Integer rsrp_rscp_rssi; // doubles as RSRP, RSCP or RSSI
    @Nullable public Integer asu_level; // Arbitrary Strength Unit value
    @Nullable public Integer sig_level; // Signal Level as a Bucket value
    @Nullable public Integer earfcn_uarfcn_arfcn; // doubles as EARFCN, UARFCN or ARFCN
    @Nullable public Integer rsrq_ecno_ecio; // doubles as RSRQ, Ec/No or Ec/Io
    @Nullable public Integer lcid_ucid; // doubles as LCID, UCID
    /**
     * Nested records are held by reference; the GenericRecord constructor only creates location,
     * sensors and neighboringcells, never data_metrics.
     */
    @Nullable public LocationInfo location;
    @Nullable public SensorInfo sensors;
    @Nullable public DataMetricInfo data_metrics;
    @Nullable public NeighboringCellsInfo neighboringcells;
    @Nullable public Float rssnr; // Reference Signal SNR
    @Nullable public Integer cqi; // Channel Quality Indicator
    /**
     * pmm_enabled and the headspin fields are only set through the full constructor; reading from
     * a record leaves them null.
     */
    @Nullable public Boolean pmm_enabled;
    @Nullable public String headspin_session_id;
    @Nullable public Long headspin_start_time;
    @Nullable public Long headspin_end_time;

    /**
     * These four values have no counterpart in the GenericRecord constructor, which leaves them
     * null.
     */
    @Nullable public Integer rsrp_nsa;
    @Nullable public Integer rsrq_nsa;
    @Nullable public Float snr_nsa;
    @Nullable public Integer nrarfcn_earfcn_nsa;

    /**
     * Leaves every field null, so getTime must not be called until time is set.
     */
    public RadioInfo() {
        this.time = null;
        this.net_class = null;
        this.net_type = null;
        this.imsi = null;
        this.mcc_nr = null;
        this.mnc_nr = null;
        this.enb_rnc_bsc = null;
        this.eci_cid= null;
        this.pci_psc_sid = null;
        this.tac_lac_nid = null;
        this.rsrp_rscp_rssi = null;
        this.earfcn_uarfcn_arfcn = null;
        this.rsrq_ecno_ecio = null;
        this.lcid_ucid = null;
        this.asu_level = null;
        this.sig_level = null;
        this.location = null;
        this.sensors = null;
        this.data_metrics = null;
        this.neighboringcells = null;
        this.rssnr = null;
        this.cqi = null;
        this.pmm_enabled = null;
        this.headspin_session_id = null;
        this.headspin_start_time = null;
        this.headspin_end_time = null;

        this.rsrp_nsa = null;
        this.rsrq_nsa = null;
        this.snr_nsa = null;
        this.nrarfcn_earfcn_nsa = null;
    }

    /**
     * Unboxes time into a primitive long, so a null time throws NullPointerException.
     */
    public long getTime() {
        return this.time;
    }

    /**
     * Assigns each argument as given, in the same order as the field list; no value is checked or
     * copied.
     */
    public RadioInfo(Long time, String net_class, String net_type, String imsi, Integer mcc_nr, Integer mnc_nr, Integer enb_rnc_bsc, String eci_cid, Integer pci_psc_sid, Integer tac_lac_nid, Integer rsrp_rscp_rssi, Integer asu_level, Integer sig_level, Integer earfcn_uarfcn_arfcn, Integer rsrq_ecno_ecio, Integer lcid_ucid, LocationInfo location, SensorInfo sensors, DataMetricInfo data_metrics, @Nullable NeighboringCellsInfo neighboringcells, Float rssnr, Integer cqi, Boolean pmm_enabled, String headspin_session_id, Long headspin_start_time, Long headspin_end_time, Integer rsrp_nsa, Integer rsrq_nsa, Float snr_nsa, Integer nrarfcn_earfcn_nsa) {
        this.time = time;
        this.net_class = net_class;
        this.net_type = net_type;
        this.imsi = imsi;
        this.mcc_nr = mcc_nr;
        this.mnc_nr = mnc_nr;
        this.enb_rnc_bsc = enb_rnc_bsc;
        this.eci_cid = eci_cid;
        this.pci_psc_sid = pci_psc_sid;
        this.tac_lac_nid = tac_lac_nid;
        this.rsrp_rscp_rssi = rsrp_rscp_rssi;
        this.asu_level = asu_level;
        this.sig_level = sig_level;
        this.earfcn_uarfcn_arfcn = earfcn_uarfcn_arfcn;
        this.rsrq_ecno_ecio = rsrq_ecno_ecio;
        this.lcid_ucid = lcid_ucid;
        this.location = location;
        this.sensors = sensors;
        this.data_metrics = data_metrics;
        this.neighboringcells = neighboringcells;
        this.rssnr = rssnr;
        this.cqi = cqi;
        this.pmm_enabled = pmm_enabled;
        this.headspin_session_id = headspin_session_id;
        this.headspin_start_time = headspin_start_time;
        this.headspin_end_time = headspin_end_time;

        this.rsrp_nsa = rsrp_nsa;
        this.rsrq_nsa = rsrq_nsa;
        this.snr_nsa = snr_nsa;
        this.nrarfcn_earfcn_nsa = nrarfcn_earfcn_nsa;
    }

    /**
     * The suppression covers the unconditional Log.i calls in this constructor.
     */
    @SuppressLint("LogConditional")
    public RadioInfo(final GenericRecord avroRadioObject) {
        // Logged on every construction from a record.
        Log.i("EDA_app_RadioInfo", "RadioInfo");

        // Casts assume the record's schema uses long for time, int for the integer fields and
        // float for rssnr; any other runtime type throws ClassCastException, while a null value is
        // kept as null.
        this.time = (Long) avroRadioObject.get("time");
        this.rsrp_rscp_rssi = (Integer) avroRadioObject.get("rsrp_rscp_rssi");
        this.asu_level = (Integer) avroRadioObject.get("asu_level");
        this.sig_level = (Integer) avroRadioObject.get("sig_level");

        this.earfcn_uarfcn_arfcn = (Integer) avroRadioObject.get("earfcn_uarfcn_arfcn");
        this.rsrq_ecno_ecio = (Integer) avroRadioObject.get("rsrq_ecno_ecio");
        this.lcid_ucid = (Integer) avroRadioObject.get("lcid_ucid");
        this.tac_lac_nid = (Integer) avroRadioObject.get("tac_lac_nid");
        this.pci_psc_sid = (Integer) avroRadioObject.get("pci_psc_sid");

        // eci_cid must be present, since toString is called on it; toString also turns an Avro
        // Utf8 value into a String.
        this.eci_cid = avroRadioObject.get("eci_cid").toString();

        this.enb_rnc_bsc = (Integer) avroRadioObject.get("enb_rnc_bsc");
        this.mcc_nr = (Integer) avroRadioObject.get("mcc_nr");
        this.mnc_nr = (Integer) avroRadioObject.get("mnc_nr");

        this.rssnr = (Float) avroRadioObject.get("rssnr");
        this.cqi = (Integer) avroRadioObject.get("cqi");

        // imsi is optional: a missing value stays null instead of failing on toString.
        if (avroRadioObject.get("imsi")!=null) {
            this.imsi = avroRadioObject.get("imsi").toString();
        } else {
            this.imsi = null;
        }
        // net_class and net_type, unlike imsi, are required and throw NullPointerException when
        // absent.
        this.net_class = avroRadioObject.get("net_class").toString();
        this.net_type = avroRadioObject.get("net_type").toString();

        // The instanceof test also rejects null and any non-record value, so a missing location
        // simply leaves the field null; the same holds for sensors and neighbouring cells below.
        final Object avroLocationObject = avroRadioObject.get("location");
        if (avroLocationObject instanceof GenericRecord) {
            this.location = new LocationInfo((GenericRecord) avroLocationObject);
        }
        final Object avroSensorsObject = avroRadioObject.get("sensors");
        if (avroSensorsObject instanceof GenericRecord) {
            this.sensors = new SensorInfo((GenericRecord) avroSensorsObject);
        }

        // NeighboringCellsInfo copies each of its arrays, so this object does not depend on the
        // record after construction.
        final Object neighboringCellsObject = avroRadioObject.get("neighboringcells");
        if (neighboringCellsObject instanceof GenericRecord) {
            Log.i("EDA_app_", "neighboringCellsObject instanceof GenericRecord");
            this.neighboringcells = new NeighboringCellsInfo((GenericRecord) neighboringCellsObject);
        }
    }
}
