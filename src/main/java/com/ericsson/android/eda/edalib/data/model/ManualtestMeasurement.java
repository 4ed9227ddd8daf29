/*
 * Holds the result of one manual test as immutable fields: a start time, downlink, uplink,
 * latency, jitter and server values kept as strings, an optional RadioInfo, and the operator,
 * network, SSID and voice-network labels. The full constructor stores every value and then runs
 * the inherited CommonInfo setup. The no-argument constructor routes through the full one with
 * zero and empty strings, so both paths perform the same setup.
 */
package com.ericsson.android.eda.edalib.data.model;

import com.ericsson.android.eda.edalib.data.CommonInfo;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;

import org.apache.avro.reflect.Nullable;

/**
 * ManualtestMeasurement provides the ability to hold measurement data per manual test
 */

public class ManualtestMeasurement extends CommonInfo {
    /**
     * Primitive long, so unlike the other fields it has no Avro Nullable marker and cannot be
     * absent from a record.
     */
    private final long start_time;
    @Nullable
    private final String downlink;
    @Nullable
    private final String uplink;
    @Nullable
    private final String latency;
    @Nullable
    private final String jitter;
    @Nullable
    private final String server;

    @Nullable
    private final RadioInfo radio;
    @Nullable
    private final String operator;
    @Nullable
    private final String network;
    @Nullable
    private final String ssid;
    @Nullable
    private final String voice_network;

    public ManualtestMeasurement(long start_time, String downlink,
                                 String uplink, String latency, String jitter,
                                 String server, RadioInfo radio, String operator,
                                 String network, String ssid, String voice_network) {
        this.start_time = start_time;
        this.downlink = downlink;
        this.uplink = uplink;
        this.latency = latency;
        this.jitter = jitter;
        this.server = server;
        this.radio = radio;
        this.operator = operator;
        this.network = network;
        this.ssid = ssid;
        this.voice_network = voice_network;

        // Both inherited setup steps run only after all eleven fields have been assigned.
        constructCommonInfo();
        constructDeviceInfo();
    }

    public String getDownlink() {
        return downlink;
    }

    public String getJitter() {
        return jitter;
    }

    public String getLatency() {
        return latency;
    }

    public String getNetwork() {
        return network;
    }

    public String getOperator() {
        return operator;
    }

    public RadioInfo getRadio() {
        return radio;
    }

    public String getServer() {
        return server;
    }

    public String getSsid() {
        return ssid;
    }

    public long getStart_time() {
        return start_time;
    }

    public String getUplink() {
        return uplink;
    }

    public String getVoice_network() {
        return voice_network;
    }

    /**
     * Defaults are start_time 0, every string empty, and radio null because no empty RadioInfo is
     * built here; the inherited setup still runs through the delegated constructor.
     */
    public ManualtestMeasurement() {
        this(0, "", "", "", "",
                "", null, "", "", "", "");
    }
}
