/*
 * Plain nullable data holder for one handover: a timestamp, network class and type, the source and
 * target cell, and an optional LocationInfo, set either all at once or left null.
 */
package com.ericsson.android.eda.edalib.data.model.probe;

import androidx.annotation.Keep;

import org.apache.avro.reflect.Nullable;

/**
 * Keep stops code shrinking from stripping the class, and each field is marked nullable for Avro
 * reflection.
 */
@Keep
public class HandoverInfo {
    @Nullable public Long time;
    @Nullable public String net_class;
    @Nullable public String net_type;
    @Nullable public String source_cell;
    @Nullable public String target_cell;
    @Nullable public LocationInfo location;

    public HandoverInfo() {
        this.time = null;
        this.net_class = null;
        this.net_type = null;
        this.source_cell = null;
        this.target_cell = null;
        this.location = null;
    }

    public HandoverInfo(Long time, String net_class, String net_type, String source_cell, String target_cell, LocationInfo location) {
        this.time = time;
        this.net_class = net_class;
        this.net_type = net_type;
        this.source_cell = source_cell;
        this.target_cell = target_cell;
        this.location = location;
    }
}
