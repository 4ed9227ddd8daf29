/*
 * Holds one environmental sensor reading with its timestamp: humidity, light, pressure and
 * temperature, each nullable, built empty, from explicit values, or from an Avro GenericRecord.
 */
package com.ericsson.android.eda.edalib.data.model.probe;

import androidx.annotation.Keep;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.reflect.Nullable;

@Keep
public class SensorInfo {
    @Nullable public Long time;
    @Nullable public Float humidity;
    @Nullable public Float light;
    @Nullable public Float pressure;
    @Nullable public Float temperature;

    public SensorInfo() {
        this.time = null;
        this.humidity = null;
        this.light = null;
        this.pressure = null;
        this.temperature = null;
    }

    public SensorInfo(Long time, Float humidity, Float light, Float pressure, Float temperature) {
        this.time = time;
        this.humidity = humidity;
        this.light = light;
        this.pressure = pressure;
        this.temperature = temperature;
    }

    /**
     * Each value is cast straight from the record, so the schema must store time as long and the
     * readings as float; a null value stays null, any other type throws ClassCastException.
     */
    public SensorInfo(final GenericRecord avroSensorsObject) {
        this.time = (Long) avroSensorsObject.get("time");
        this.humidity = (Float) avroSensorsObject.get("humidity");
        this.light = (Float) avroSensorsObject.get("light");
        this.pressure = (Float) avroSensorsObject.get("pressure");
        this.temperature = (Float) avroSensorsObject.get("temperature");
    }
}
