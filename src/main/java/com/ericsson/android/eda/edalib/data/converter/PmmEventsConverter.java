package com.ericsson.android.eda.edalib.data.converter;

import androidx.room.TypeConverter;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

/**
 * Room type converter: {@code ArrayList<Boolean>} to and from its JSON text (see JsonSupport).
 */
public class PmmEventsConverter {

    @TypeConverter
    public static String toString(ArrayList<Boolean> value) {
        return JsonSupport.write(value);
    }

    @TypeConverter
    public static ArrayList<Boolean> fromString(String value) {
        return JsonSupport.read(value, new TypeReference<ArrayList<Boolean>>() { });
    }
}
