package com.ericsson.android.eda.edalib.data.converter;

import androidx.room.TypeConverter;

import com.ericsson.android.eda.edalib.data.model.speedtest.LatencyInfo;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedList;

/**
 * Room type converter: {@code LinkedList<LatencyInfo>} to and from its JSON text (see JsonSupport).
 */
public class LatencyInfoConverter {

    @TypeConverter
    public static String toString(LinkedList<LatencyInfo> value) {
        return JsonSupport.write(value);
    }

    @TypeConverter
    public static LinkedList<LatencyInfo> fromString(String value) {
        return JsonSupport.read(value, new TypeReference<LinkedList<LatencyInfo>>() { });
    }
}
