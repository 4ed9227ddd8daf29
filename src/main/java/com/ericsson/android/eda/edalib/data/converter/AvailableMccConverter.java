package com.ericsson.android.eda.edalib.data.converter;

import androidx.room.TypeConverter;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

/**
 * Room type converter: {@code ArrayList<Integer>} to and from its JSON text (see JsonSupport).
 */
public class AvailableMccConverter {

    @TypeConverter
    public static String toString(ArrayList<Integer> value) {
        return JsonSupport.write(value);
    }

    @TypeConverter
    public static ArrayList<Integer> fromString(String value) {
        return JsonSupport.read(value, new TypeReference<ArrayList<Integer>>() { });
    }
}
