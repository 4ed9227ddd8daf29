/*
 * Lets Room keep a list of resource timings in one text column, written as JSON by toString and
 * read back into a LinkedList by fromString.
 */
package com.ericsson.android.eda.edalib.data.converter;

import androidx.room.TypeConverter;

import com.ericsson.android.eda.edalib.data.model.web.PerformanceResourceTiming;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedList;

/**
 * Room type converter: {@code LinkedList<PerformanceResourceTiming>} to and from its JSON text
 * (see JsonSupport).
 */
public class ResourcePerformanceConverter {

    @TypeConverter
    public static String toString(LinkedList<PerformanceResourceTiming> value) {
        return JsonSupport.write(value);
    }

    @TypeConverter
    public static LinkedList<PerformanceResourceTiming> fromString(String value) {
        // The anonymous TypeReference keeps the element type at run time, so Jackson builds
        // PerformanceResourceTiming items, not maps.
        return JsonSupport.read(value, new TypeReference<LinkedList<PerformanceResourceTiming>>() { });
    }
}
