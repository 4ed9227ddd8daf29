/*
 * Holds one position fix with its timestamp, provider, coordinates, accuracy, speed and bearing,
 * plus an optional earlier position and cell. It can be built empty, from explicit values, or from
 * an Avro GenericRecord, which fills only the current-fix fields.
 */
package com.ericsson.android.eda.edalib.data.model.probe;

import androidx.annotation.Keep;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.reflect.Nullable;

@Keep
public class LocationInfo {
    @Nullable public Long time;
    @Nullable public String provider;
    @Nullable public Double latitude;
    @Nullable public Double longitude;
    @Nullable public Double altitude;
    @Nullable public Float accuracy;
    @Nullable public Float speed;
    @Nullable public Float bearing;

    /**
     * The past_* fields describe a prior position; the GenericRecord constructor never sets them,
     * so they stay null there.
     */
    @Nullable public Double past_latitude;
    @Nullable public Double past_longitude;
    @Nullable public Long past_time;
    @Nullable public String past_eci_cid;

    public LocationInfo() {
        this.time = null;
        this.provider = null;
        this.latitude = null;
        this.longitude = null;
        this.altitude = null;
        this.accuracy = null;
        this.speed = null;
        this.bearing = null;

        this.past_latitude = null;
        this.past_longitude = null;
        this.past_time = null;
        this.past_eci_cid = null;
    }

    public LocationInfo(Long time, String provider, Double latitude, Double longitude, Double altitude, Float accuracy, Float speed, Float bearing, Double past_latitude, Double past_longitude, Long past_time, String past_eci_cid) {
        this.time = time;
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;

        this.past_latitude = past_latitude;
        this.past_longitude = past_longitude;
        this.past_time = past_time;
        this.past_eci_cid = past_eci_cid;
    }

    /**
     * Casts assume the record stores time as long, the coordinates as double and accuracy, speed
     * and bearing as float; any other runtime type throws ClassCastException, while a null value
     * stays null.
     */
    public LocationInfo(final GenericRecord avroLocationObject) {
        this.time = (Long) avroLocationObject.get("time");
        // provider must be present, since toString is called on it; this also turns an Avro Utf8
        // value into a String.
        this.provider = avroLocationObject.get("provider").toString();
        this.latitude = (Double) avroLocationObject.get("latitude");
        this.longitude = (Double) avroLocationObject.get("longitude");
        this.altitude = (Double) avroLocationObject.get("altitude");
        this.accuracy = (Float) avroLocationObject.get("accuracy");
        this.speed = (Float) avroLocationObject.get("speed");
        this.bearing = (Float) avroLocationObject.get("bearing");
    }
}
