/*
 * Plain nullable holder for an earlier position: latitude, longitude, timestamp and cell id,
 * either all null or set from the four-argument constructor.
 */
package com.ericsson.android.eda.edalib.data.model.probe;

import androidx.annotation.Keep;

import org.apache.avro.reflect.Nullable;

@Keep
public class PastLocationInfo {
    @Nullable public Double past_latitude;
    @Nullable public Double past_longitude;
    @Nullable public Long past_time;
    /**
     * past_eci_cid is an Integer here, whereas LocationInfo keeps a field of the same name as a
     * String.
     */
    @Nullable public Integer past_eci_cid;

    public PastLocationInfo() {
        this.past_latitude = null;
        this.past_longitude = null;
        this.past_time = null;
        this.past_eci_cid = null;
    }

    public PastLocationInfo(Double past_latitude, Double past_longitude, Long past_time, Integer past_eci_cid) {
        this.past_latitude = past_latitude;
        this.past_longitude = past_longitude;
        this.past_time = past_time;
        this.past_eci_cid = past_eci_cid;
    }
}
