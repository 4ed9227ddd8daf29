package com.ericsson.android.eda.edalib.data.converter;

import androidx.room.TypeConverter;

import com.ericsson.android.eda.edalib.data.model.probe.HandoverInfo;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedList;

/**
 * Room type converter: {@code LinkedList<HandoverInfo>} to and from its JSON text (see JsonSupport).
 */
public class HandoverInfoConverter {

    @TypeConverter
    public static String toString(LinkedList<HandoverInfo> value) {
        return JsonSupport.write(value);
    }

    @TypeConverter
    public static LinkedList<HandoverInfo> fromString(String value) {
        return JsonSupport.read(value, new TypeReference<LinkedList<HandoverInfo>>() { });
    }
}
