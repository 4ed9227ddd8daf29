/*
 * Records web performance timings for one URL as a Room row in web_measurements that can also be
 * serialized with Avro reflection. The URL, start and end times, the page timing, the list of
 * resource timings, and the radio and handover lists are fixed at construction. Id, synced,
 * app_name and host_app can be changed through setters. A unique index on start_time allows only
 * one row per start time, and the inherited CommonInfo setup runs once all final fields are set.
 */
package com.ericsson.android.eda.edalib.data.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.data.CommonInfo;
import com.ericsson.android.eda.edalib.data.converter.HandoverInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.PerformanceConverter;
import com.ericsson.android.eda.edalib.data.converter.RadioInfoConverter;
import com.ericsson.android.eda.edalib.data.converter.ResourcePerformanceConverter;
import com.ericsson.android.eda.edalib.data.model.probe.HandoverInfo;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.data.model.web.PerformanceResourceTiming;
import com.ericsson.android.eda.edalib.data.model.web.PerformanceTiming;

import java.util.LinkedList;

import org.apache.avro.reflect.AvroIgnore;
import org.apache.avro.reflect.Nullable;

/**
 * WebPerformanceMeasurement provides the ability to hold measurement data per session
 */
@Keep
@Entity(tableName = "web_measurements",
        indices = {
                @Index(value = "start_time", unique = true) })
public class WebPerformanceMeasurement extends CommonInfo {

    // Room generates this key on insert when it is 0; AvroIgnore leaves it out of the serialized
    // record.
    @AvroIgnore
    @PrimaryKey(autoGenerate = true)
    private int id;

    @Nullable
    private String app_name = "EDA Android Web Performance";

    // Evaluated on every construction before the constructor body, so EDALib.getContext() must
    // already return a Context when a measurement is built, otherwise getPackageName() fails on
    // null.
    @Nullable
    private String host_app = EDALib.getContext().getPackageName();

    // Unlike Measurement, sync state here is a boolean starting false, and it is also excluded
    // from Avro output.
    @AvroIgnore
    private boolean synced = false;

    @Nullable
    private final String url;
    // Backs the unique index, so two measurements with the same start_time value cannot both be
    // inserted into the table.
    private final long start_time;
    private final long end_time;

    @Nullable
    @TypeConverters(PerformanceConverter.class)
    private final PerformanceTiming performance_timing;

    @Nullable
    @TypeConverters(ResourcePerformanceConverter.class)
    private final LinkedList<PerformanceResourceTiming> performance_resource_timing;

    @Nullable
    @TypeConverters(RadioInfoConverter.class)
    private final LinkedList<RadioInfo> radios;

    @Nullable
    @TypeConverters(HandoverInfoConverter.class)
    private final LinkedList<HandoverInfo> handovers;

    public WebPerformanceMeasurement(String url, long start_time, long end_time,
                                     PerformanceTiming performance_timing,
                                     LinkedList<PerformanceResourceTiming> performance_resource_timing,
                                     LinkedList<RadioInfo> radios,
                                     LinkedList<HandoverInfo> handovers) {
        this.url = url;
        this.start_time = start_time;
        this.end_time = end_time;
        this.performance_timing = performance_timing;
        this.performance_resource_timing = performance_resource_timing;
        this.radios = radios;
        this.handovers = handovers;

        // Called after every final field is assigned; the field initializers for app_name and
        // host_app have already run by this point.
        constructCommonInfo();
        constructDeviceInfo();
    }

    public String getApp_name() {
        return app_name;
    }

    public long getEnd_time() {
        return end_time;
    }

    public LinkedList<HandoverInfo> getHandovers() {
        return handovers;
    }

    public String getHost_app() {
        return host_app;
    }

    public int getId() {
        return id;
    }

    public LinkedList<PerformanceResourceTiming> getPerformance_resource_timing() {
        return performance_resource_timing;
    }

    public PerformanceTiming getPerformance_timing() {
        return performance_timing;
    }

    public LinkedList<RadioInfo> getRadios() {
        return radios;
    }

    public long getStart_time() {
        return start_time;
    }

    public boolean getSynced() {
        return synced;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    // Replaces the package name taken from EDALib's context at construction.
    public void setHost_app(String host_app) {
        this.host_app = host_app;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
