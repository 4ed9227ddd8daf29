/*
 * Describes one measurement session as a Room row in the common_measurements table that can also
 * be serialized with Avro reflection. Session data is fixed at construction: times, policy,
 * downlink and uplink results, the latency, radio and handover lists, PMM events, and the
 * available MCC and MNC lists. Only id, synced, numOfTries and app_name stay mutable through
 * setters. Fields marked AvroIgnore are kept only in the database and left out of the Avro form,
 * and each list or object field is stored in one column through its own Room type converter.
 */
package com.ericsson.android.eda.edalib.data.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.ericsson.android.eda.edalib.data.CommonInfo;
import com.ericsson.android.eda.edalib.data.converter.AvailableMccConverter;
import com.ericsson.android.eda.edalib.data.converter.AvailableMncConverter;
import com.ericsson.android.eda.edalib.data.converter.DownlinkInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.HandoverInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.LatencyInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.PmmEventsConverter;
import com.ericsson.android.eda.edalib.data.converter.RadioInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.UplinkInfoConverter;
import com.ericsson.android.eda.edalib.data.model.probe.HandoverInfo;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.DownlinkInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.LatencyInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.UplinkInfo;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.avro.reflect.AvroIgnore;
import org.apache.avro.reflect.Nullable;

/**
 * Measurement provides the ability to hold measurement data per session
 */
@Keep
@Entity(tableName = "common_measurements")
public class Measurement extends CommonInfo {

    /**
     * Room assigns this key on insert when it is 0, and AvroIgnore keeps it out of serialized
     * records because it only identifies the local row.
     */
    @AvroIgnore
    @PrimaryKey(autoGenerate = true)
    private int id;
    /**
     * Initialized before the constructor body runs, so every new row carries this label unless
     * setApp_name changes it.
     */
    @Nullable
    private String app_name = "EDA Android Measurement";

    /**
     * Stored as an int flag rather than a boolean and starting at 0; AvroIgnore keeps this local
     * sync state out of the Avro form.
     */
    @AvroIgnore
    private int synced = 0;

    /**
     * Retry counter starting at 0 and changed only through setNumOfTries; like synced, it exists
     * only in the table.
     */
    @AvroIgnore
    private int numOfTries = 0;


    private final long start_time;
    private final long end_time;

    @Nullable
    private final String policy_type;

    @Nullable
    private final String eda_id;

    /**
     * This TypeConverters annotation, and each one on the fields below, names the class Room uses
     * to turn the value into a single column and back.
     */
    @Nullable
    @TypeConverters(DownlinkInfoConverter.class)
    private final DownlinkInfo downlink;

    @Nullable
    @TypeConverters(UplinkInfoConverter.class)
    private final UplinkInfo uplink;

    @Nullable
    @TypeConverters(LatencyInfoConverter.class)
    private final LinkedList<LatencyInfo> latency;

    @Nullable
    @TypeConverters(RadioInfoConverter.class)
    private final LinkedList<RadioInfo> radios;

    @Nullable
    @TypeConverters(HandoverInfoConverter.class)
    private final LinkedList<HandoverInfo> handovers;

    /**
     * Primitive int, so unlike policy_type it cannot be null in the row or in the Avro record.
     */
    private final int policy_id;

    @Nullable
    @TypeConverters(PmmEventsConverter.class)
    private final ArrayList<Boolean> pmm_events;

    @Nullable
    @TypeConverters(AvailableMncConverter.class)
    private final ArrayList<Integer> available_mnc;

    @Nullable
    @TypeConverters(AvailableMccConverter.class)
    private final ArrayList<Integer> available_mcc;

    /**
     * Only policy_type and eda_id are declared NonNull; downlink, uplink, pmm_events and the MCC
     * and MNC lists may be null, and the three LinkedList arguments carry no nullness annotation.
     */
    public Measurement(long start_time, long end_time,
                       @NonNull String policy_type,
                       @NonNull String eda_id,
                       @androidx.annotation.Nullable DownlinkInfo downlink,
                       @androidx.annotation.Nullable UplinkInfo uplink,
                       LinkedList<LatencyInfo> latency,
                       LinkedList<RadioInfo> radios,
                       LinkedList<HandoverInfo> handovers,
                       int policy_id, @androidx.annotation.Nullable ArrayList<Boolean> pmm_events,
                       @androidx.annotation.Nullable ArrayList<Integer> available_mnc,
                       @androidx.annotation.Nullable ArrayList<Integer> available_mcc) {
        this.start_time = start_time;
        this.end_time = end_time;
        this.policy_type = policy_type;
        this.eda_id = eda_id;
        this.downlink = downlink;
        this.uplink = uplink;
        this.latency = latency;
        this.radios = radios;
        this.handovers = handovers;
        this.policy_id = policy_id;

        // The inherited setup runs after the first ten fields are assigned but before pmm_events,
        // available_mnc and available_mcc are set.
        constructCommonInfo();
        constructDeviceInfo();

        this.pmm_events = pmm_events;
        this.available_mnc = available_mnc;
        this.available_mcc = available_mcc;
    }

    public String getApp_name() {
        return app_name;
    }

    public ArrayList<Integer> getAvailable_mcc() {
        return available_mcc;
    }

    public ArrayList<Integer> getAvailable_mnc() {
        return available_mnc;
    }

    public DownlinkInfo getDownlink() {
        return downlink;
    }

    public String getEda_id() {
        return eda_id;
    }

    public long getEnd_time() {
        return end_time;
    }

    public LinkedList<HandoverInfo> getHandovers() {
        return handovers;
    }

    public int getId() {
        return id;
    }

    public LinkedList<LatencyInfo> getLatency() {
        return latency;
    }

    public int getNumOfTries() {
        return numOfTries;
    }

    public ArrayList<Boolean> getPmm_events() {
        return pmm_events;
    }

    public int getPolicy_id() {
        return policy_id;
    }

    public String getPolicy_type() {
        return policy_type;
    }

    public LinkedList<RadioInfo> getRadios() {
        return radios;
    }

    public long getStart_time() {
        return start_time;
    }

    public int getSynced() {
        return synced;
    }

    public UplinkInfo getUplink() {
        return uplink;
    }

    /**
     * Setters exist only for the mutable bookkeeping fields; Room can use them when loading rows,
     * while the final session fields arrive through the constructor.
     */
    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNumOfTries(int numOfTries) {
        this.numOfTries = numOfTries;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }
}
