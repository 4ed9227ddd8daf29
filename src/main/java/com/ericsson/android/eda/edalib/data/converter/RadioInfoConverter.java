package com.ericsson.android.eda.edalib.data.converter;

import androidx.room.TypeConverter;

import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedList;

/**
 * Room type converter: {@code LinkedList<RadioInfo>} to and from its JSON text (see JsonSupport).
 */
public class RadioInfoConverter {

    @TypeConverter
    public static String toString(LinkedList<RadioInfo> value) {
        return JsonSupport.write(value);
    }

    @TypeConverter
    public static LinkedList<RadioInfo> fromString(String value) {
        return JsonSupport.read(value, new TypeReference<LinkedList<RadioInfo>>() { });
    }
}
