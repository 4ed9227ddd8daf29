/*
 * Decides whether a Measurement may be accepted and, along the way, repairs its radio and handover
 * entries in place. isMeasurementValid rejects the whole measurement for an underscore in the
 * eda_id, an unrecognised policy type, mismatched latency list sizes, or a mix of uplink, downlink
 * and latency results that the policy type does not allow. Faulty radio and handover entries never
 * cause rejection: SetInvalidRadio and SetInvalidHandover overwrite them with UNKNOWN and null
 * values, while out-of-range rssnr or location values are dropped on their own. Each rejection or
 * repair is logged to Logcat and through the shared EDALogger.
 */
package com.ericsson.android.eda.edalib.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.ericsson.android.eda.edalib.data.model.Measurement;
import com.ericsson.android.eda.edalib.data.model.probe.HandoverInfo;
import com.ericsson.android.eda.edalib.data.model.probe.LocationInfo;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.DownlinkInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.LatencyInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.UplinkInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is used to check whether a measurement is valid or not based in the arguments it receives
 * Checks for:
 * - check for invalid eda_id,policy_type,radios,handovers,latency and uplink/downlink values
 * - check for mismatched lists
 */
public class MeasurementValidator {
    /**
     * Tag passed to EDALogger.sendLog; TAG below holds the same text but is used with the Logcat
     * prefix "EDA_app_".
     */
    private static final String LOGGERTAG = "MeasurementValidator";
    private static final String TAG = "MeasurementValidator";
    /**
     * Public, static and not final, so every call in the process shares this one logger and other
     * code can assign a different one.
     */
    public static EDALogger logger = new EDALogger();

    /**
     * Marks handover i as invalid without removing it, so the list keeps its size and the caller's
     * loop index stays aligned: class and type become UNKNOWN and the cell and location references
     * are cleared. Throws IndexOutOfBoundsException if i is outside the handover list.
     */
    @SuppressLint("LongLogTag")
    private static void SetInvalidHandover(Measurement measurement, int i) {
        Log.i("EDA_app_" + TAG, "SetInvalidHandover");
        logger.sendLog("INFO", LOGGERTAG, "SetInvalidHandover");
        measurement.getHandovers().get(i).net_class = "UNKNOWN";
        measurement.getHandovers().get(i).net_type = "UNKNOWN";
        measurement.getHandovers().get(i).source_cell = null;
        measurement.getHandovers().get(i).target_cell = null;
        measurement.getHandovers().get(i).location = null;

    }

    /**
     * Wipes radio i in place rather than removing it, so the caller's loop index stays valid:
     * class and type become UNKNOWN, the listed measured fields are nulled, and time is reset to
     * the current clock. The caller's last_time is a local variable and is not changed by this
     * reset.
     */
    @SuppressLint("LongLogTag")
    private static void SetInvalidRadio(Measurement measurement, int i) {
        Log.i("EDA_app_" + TAG, "SetInvalidRadio");
        logger.sendLog("INFO", LOGGERTAG, "SetInvalidRadio");
        measurement.getRadios().get(i).net_class = "UNKNOWN";
        measurement.getRadios().get(i).net_type = "UNKNOWN";
        measurement.getRadios().get(i).mcc_nr = null;
        measurement.getRadios().get(i).mnc_nr = null;
        measurement.getRadios().get(i).enb_rnc_bsc = null;
        measurement.getRadios().get(i).eci_cid = null;
        measurement.getRadios().get(i).pci_psc_sid = null;
        measurement.getRadios().get(i).tac_lac_nid = null;
        measurement.getRadios().get(i).rsrp_rscp_rssi = null;
        measurement.getRadios().get(i).asu_level = null;
        measurement.getRadios().get(i).sig_level = null;
        measurement.getRadios().get(i).earfcn_uarfcn_arfcn = null;
        measurement.getRadios().get(i).rsrq_ecno_ecio = null;
        measurement.getRadios().get(i).lcid_ucid = null;
        measurement.getRadios().get(i).location = null;
        measurement.getRadios().get(i).sensors = null;
        measurement.getRadios().get(i).neighboringcells = null;
        measurement.getRadios().get(i).time = System.currentTimeMillis();

    }

    /**
     * Returns false only through the early returns; problems in individual radios or handovers are
     * repaired in place and do not change the result. The radio and handover passes run before the
     * speed-test checks, so a measurement may already have been modified when it is rejected
     * there. getEda_id() and getPolicy_type() must be non-null, since contains is called on both.
     */
    @SuppressLint("LongLogTag")
    public static boolean isMeasurementValid(Measurement measurement) {

        String policy_type = measurement.getPolicy_type();
        UplinkInfo uplink = measurement.getUplink();
        DownlinkInfo downlink = measurement.getDownlink();
        LinkedList<LatencyInfo> latency = measurement.getLatency();
        LinkedList<HandoverInfo> handovers = measurement.getHandovers();
        LinkedList<RadioInfo> radios = measurement.getRadios();
        // Seeds the duplicate-timestamp check, so a first radio whose time exactly equals this
        // clock reading is treated as a duplicate.
        Long last_time = System.currentTimeMillis();

        //--------------------Check EDA_id for "_"-------------------------------------------------
        if (measurement.getEda_id().contains("_")) {
            Log.i("EDA_app_" + TAG, "invalid eda_id");
            logger.sendLog("INFO", LOGGERTAG, "invalid_eda_id");
            return false;
        }

        //--------------------Check policy_type----------------------------------------------------
        if (!policy_type.contains("signaltrace") && !policy_type.contains("speedtest")) {
            Log.i("EDA_app_" + TAG, "policy_type");
            logger.sendLog("INFO", LOGGERTAG, "policy_type");
            return false;
        }

        //--------------------Check Latency List---------------------------------------------------
        if (latency != null && !latency.isEmpty() && latency.getFirst() != null) {
            if (latency.getFirst().latency_average == null) {
                Log.i("EDA_app_" + TAG, "Latency_average is null");
                logger.sendLog("INFO", LOGGERTAG, "Latency_average is null");
                return false;
            }
            List<Float> latency_list = latency.getFirst().latency_list;
            List<Long> latency_times_list = latency.getFirst().latency_times_list;
            List<Long> radio_times_list = latency.getFirst().radio_times_list;

            List<Integer> latency_file_size = latency.getFirst().latency_file_size;

            // All four per-sample lists must have exactly radio_times_list's length; e.g. 5
            // latencies against 4 radio times rejects the measurement. Each list is dereferenced,
            // so all four must be non-null once this block is reached.
            if (latency_list.size() != radio_times_list.size() || latency_times_list.size() != radio_times_list.size() || latency_file_size.size() != radio_times_list.size()) {
                Log.i("EDA_app_" + TAG, "Latency_Sizes");
                logger.sendLog("INFO", LOGGERTAG, "Latency_Sizes");
                return false;
            }
        }

        //--------------------Check Radios List----------------------------------------------------
        if (radios != null && !radios.isEmpty()) {
            // The list is only modified in place, never resized, so index i stays aligned with the
            // helper calls that look it up again.
            for (int i = 0; i < radios.size(); i++) {
                // An entry whose time equals the previous entry's time goes to the else branch and
                // is wiped; e.g. times 1000, 1000, 2000: the second radio is wiped and the third
                // is compared against 1000.
                if (!radios.get(i).time.equals(last_time)) { //Consecutive timestamps

                    // Updated before the value checks, so an entry that fails a later check still
                    // serves as the reference for the next one.
                    last_time = radios.get(i).time;

                    //ASU values
                    if (radios.get(i).rsrp_rscp_rssi != null && radios.get(i).rsrp_rscp_rssi > 0) {
                        Log.i("EDA_app_" + TAG, "radio_rsrp_rscp_rssi");
                        logger.sendLog("INFO", LOGGERTAG, "radio_rsrp_rscp_rssi");
                        SetInvalidRadio(measurement, i);
                        continue;
                    }

                    String net_class = radios.get(i).net_class;
                    String net_type = radios.get(i).net_type;
                    LocationInfo location = radios.get(i).location;
                    // Uses equals, unlike the contains checks elsewhere, so only the exact string
                    // "signaltrace" selects the narrower lists below; every other accepted policy
                    // type also allows WIFI.
                    boolean isSignalTrace = policy_type.equals("signaltrace");


                    // SIGNALTRACE
                    if (isSignalTrace) {
                        //net_class
                        if ((!net_class.contains("UNKNOWN") && !net_class.contains("2G") && !net_class.contains("3G") && !net_class.contains("4G") && !net_class.contains("5G"))) {

                            Log.i("EDA_app_" + TAG, "net_class");
                            logger.sendLog("INFO", LOGGERTAG, "net_class");

                            SetInvalidRadio(measurement, i);
                            continue;
                        }

                        //net_type
                        else if ((!net_type.contains("UNKNOWN") && !net_type.contains("GPRS") && !net_type.contains("EDGE") && !net_type.contains("GSM") && !net_type.contains("CDMA") && !net_type.contains("1xRTT") && !net_type.contains("IDEN") && !net_type.contains("UMTS") && !net_type.contains("EVDO_0") && !net_type.contains("EVDO_A") && !net_type.contains("EVDO_B") && !net_type.contains("HSDPA") && !net_type.contains("HSUPA") && !net_type.contains("HSPA") && !net_type.contains("HSPA+") && !net_type.contains("EHRPD") && !net_type.contains("LTE") && !net_type.contains("NR") && !net_type.contains("TD_SCDMA") && !net_type.contains("IWLAN") && !net_type.contains("5Ge") && !net_type.contains("5G_Sub6") && !net_type.contains("5G_mmWave"))) {

                            Log.i("EDA_app_" + TAG, "net_type: " + net_type);
                            logger.sendLog("INFO", LOGGERTAG, "net_type");

                            SetInvalidRadio(measurement, i);
                            continue;
                        }
                    }
                    // OTHER
                    else {
                        //net_class
                        if ((!net_class.contains("UNKNOWN") && !net_class.contains("2G") && !net_class.contains("3G") && !net_class.contains("4G") && !net_class.contains("5G") && !net_class.contains("WIFI"))) {
                            Log.i("EDA_app_" + TAG, "net_class");
                            logger.sendLog("INFO", LOGGERTAG, "net_class");

                            SetInvalidRadio(measurement, i);
                            continue;
                        }

                        //net_type
                        else if ((!net_type.contains("UNKNOWN") && !net_type.contains("GSM") && !net_type.contains("GPRS") && !net_type.contains("EDGE") && !net_type.contains("CDMA") && !net_type.contains("1xRTT") && !net_type.contains("IDEN") && !net_type.contains("UMTS") && !net_type.contains("EVDO_0") && !net_type.contains("EVDO_A") && !net_type.contains("EVDO_B") && !net_type.contains("HSDPA") && !net_type.contains("HSUPA") && !net_type.contains("HSPA") && !net_type.contains("HSPA+") && !net_type.contains("EHRPD") && !net_type.contains("LTE") && !net_type.contains("NR") && !net_type.contains("WIFI") && !net_type.contains("5Ge") && !net_type.contains("5G_Sub6") && !net_type.contains("5G_mmWave"))) {
                            Log.i("EDA_app_" + TAG, "net_type");
                            logger.sendLog("INFO", LOGGERTAG, "net_type");

                            SetInvalidRadio(measurement, i);
                            continue;
                        }
                    }

                    //rssnr
                    if (radios.get(i).rssnr != null) {
                        if (net_class.contains("4G")) {
                            // -20 ... 30 = RSSNR value in dB
                            if (radios.get(i).rssnr > 300 || radios.get(i).rssnr < -200) {
                                measurement.getRadios().get(i).rssnr = null;
                            }
                        } else if (net_class.contains("5G")) {
                            if (radios.get(i).rssnr != null) {
                                //-23 ... 40 = RSSNR value in dB
                                if (radios.get(i).rssnr > 400 || radios.get(i).rssnr < -230) {
                                    measurement.getRadios().get(i).rssnr = null;
                                }
                            }
                        }
                    }

                    //neighboring cells
                    if (radios.get(i).neighboringcells != null) {
                        ArrayList<Integer> mnc_nrs = radios.get(i).neighboringcells.mnc_nrs;
                        ArrayList<String> eci_cids = radios.get(i).neighboringcells.eci_cids;
                        ArrayList<Integer> earfcns_uarfcns_arfcns = radios.get(i).neighboringcells.earfcns_uarfcns_arfcns;
                        ArrayList<Integer> pcis_pscs = radios.get(i).neighboringcells.pcis_pscs;
                        ArrayList<Integer> rsrqs = radios.get(i).neighboringcells.rsrqs;
                        ArrayList<Integer> rsrps_rscps_rssis = radios.get(i).neighboringcells.rsrps_rscps_rssis;

                        // The six neighbour lists must all be non-null here, since size() is
                        // called on each.
                        int min = min_of.min_of_six(mnc_nrs.size(),
                                eci_cids.size(),
                                earfcns_uarfcns_arfcns.size(),
                                pcis_pscs.size(),
                                rsrqs.size(),
                                rsrps_rscps_rssis.size());
                        // When any list is longer than the value returned by min_of_six, the radio
                        // is wiped and its remaining checks are skipped.
                        if (mnc_nrs.size() > min || eci_cids.size() > min || earfcns_uarfcns_arfcns.size() > min || pcis_pscs.size() > min || rsrqs.size() > min || rsrps_rscps_rssis.size() > min) {
                            Log.i("EDA_app_" + TAG, "neighboring cells");
                            logger.sendLog("INFO", LOGGERTAG, "neighboring cells");
                            SetInvalidRadio(measurement, i);
                            continue;
                        }
                    }


                    //location
                    if (location != null) {
                        // Latitude, longitude and bearing are unboxed in the comparisons below, so
                        // each must be non-null.
                        Double latitude = location.latitude, longitude = location.longitude;
                        Float bearing = location.bearing;

                        // Bad coordinates or bearing drop only the location; the radio stays.
                        // Ranges are inclusive: latitude 90 passes, 90.5 clears the location, and
                        // bearing is checked only when the coordinates pass.
                        if (!(-90 <= latitude && latitude <= 90 && -180 <= longitude && longitude <= 180)) {
                            Log.i("EDA_app_" + TAG, "location_coordinates");
                            logger.sendLog("INFO", LOGGERTAG, "location_coordinates");
                            radios.get(i).location = null;
                        } else if (!(0 <= bearing && bearing <= 360)) {
                            Log.i("EDA_app_" + TAG, "location_bearing");
                            logger.sendLog("INFO", LOGGERTAG, "location_bearing");
                            radios.get(i).location = null;
                        }
                    }


                } else {
                    // last_time is left unchanged here, so the following entry is compared with
                    // the same value.
                    Log.i("EDA_app_" + TAG, "radio_timestamp");
                    logger.sendLog("INFO", LOGGERTAG, "radio_timestamp");
                    SetInvalidRadio(measurement, i);
                }

            }
        } else {
            // Missing or empty radios are logged to Logcat only and do not invalidate the
            // measurement.
            Log.i("EDA_app_" + TAG, "radios null or empty");
        }

        //--------------------Check Handovers List-------------------------------------------------
        if (handovers != null && !handovers.isEmpty()) {

            // Handovers get no timestamp or rssnr check, and their class and type lists always
            // include WIFI, whatever the policy type.
            for (int i = 0; i < handovers.size(); i++) {
                String net_class = measurement.getHandovers().get(i).net_class;
                String net_type = measurement.getHandovers().get(i).net_type;
                LocationInfo location = measurement.getHandovers().get(i).location;

                // net_class
                if ((!net_class.contains("UNKNOWN") && !net_class.contains("2G") && !net_class.contains("3G") && !net_class.contains("4G") && !net_class.contains("5G") && !net_class.contains("WIFI"))) {
                    Log.i("EDA_app_" + TAG, "handover_net_class");
                    logger.sendLog("INFO", LOGGERTAG, "handover_net_class");
                    SetInvalidHandover(measurement, i);
                }

                //net_type
                else if ((!net_type.contains("UNKNOWN") && !net_type.contains("GSM") && !net_type.contains("GPRS") && !net_type.contains("EDGE") && !net_type.contains("CDMA") && !net_type.contains("1xRTT") && !net_type.contains("IDEN") && !net_type.contains("UMTS") && !net_type.contains("EVDO_0") && !net_type.contains("EVDO_A") && !net_type.contains("EVDO_B") && !net_type.contains("HSDPA") && !net_type.contains("HSUPA") && !net_type.contains("HSPA") && !net_type.contains("HSPA+") && !net_type.contains("EHRPD") && !net_type.contains("LTE") && !net_type.contains("NR") && !net_type.contains("WIFI") && !net_type.contains("5Ge") && !net_type.contains("5G_Sub6") && !net_type.contains("5G_mmWave"))) {
                    Log.i("EDA_app_" + TAG, "handover_net_type");
                    logger.sendLog("INFO", LOGGERTAG, "handover_net_type");
                    SetInvalidHandover(measurement, i);
                } else if (location != null) {
                    Double latitude = location.latitude, longitude = location.longitude;
                    Float bearing = location.bearing;
                    // Same inclusive ranges as for radios; only the location is cleared and the
                    // handover is kept.
                    if (!(-90 <= latitude && latitude <= 90 && -180 <= longitude && longitude <= 180)) {
                        Log.i("EDA_app_" + TAG, "handover_location_coordinates");
                        logger.sendLog("INFO", LOGGERTAG, "handover_location_coordinates");
                        handovers.get(i).location = null;
                    } else if (!(0 <= bearing && bearing <= 360)) {
                        Log.i("EDA_app_" + TAG, "handover_location_bearing");
                        logger.sendLog("INFO", LOGGERTAG, "handover_location_bearing");
                        handovers.get(i).location = null;
                    }
                }

            }
        }

//----------------------------SPEED TEST MEASUREMENTS---------------------------------------------------------------
        if (policy_type.contains("signaltrace") && (uplink != null || downlink != null)) {
            Log.i("EDA_app_" + TAG, "SignalTrace1");
            logger.sendLog("INFO", LOGGERTAG, "SignalTrace1");
            return false;
        }
        if (policy_type.contains("speedtest")) {
            Log.i("EDA_app_" + TAG, "Speed test check");
            // Together the branches allow at most one of downlink, uplink and latency to be
            // non-null. An empty latency list still counts as present, so an empty list beside a
            // downlink result rejects the measurement.
            if (downlink != null && (latency != null || uplink != null)) {
                Log.i("EDA_app_" + TAG, "SpeedTest1");
                logger.sendLog("INFO", LOGGERTAG, "SpeedTest1");
                return false;
            } else if (uplink != null && (latency != null || downlink != null)) {
                Log.i("EDA_app_" + TAG, "SpeedTest2");
                logger.sendLog("INFO", LOGGERTAG, "SpeedTest2");
                return false;
            } else if (latency != null && (uplink != null || downlink != null)) {
                Log.i("EDA_app_" + TAG, "SpeedTest3");
                logger.sendLog("INFO", LOGGERTAG, "SpeedTest3");
                return false;
            }
        }
        //------------------------------------------------------------------------------------------------

        Log.i("EDA_app_" + TAG, "Measurement " + measurement.getId() + " is Valid");
        // Reached whenever no early return fired, even if radios or handovers were wiped above.
        logger.sendLog("INFO", LOGGERTAG, "Measurement " + measurement.getId() + " is Valid");
        return true;

    }
}
