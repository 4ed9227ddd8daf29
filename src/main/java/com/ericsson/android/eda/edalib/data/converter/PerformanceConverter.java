package com.ericsson.android.eda.edalib.data.converter;

import androidx.room.TypeConverter;

import com.ericsson.android.eda.edalib.data.model.web.PerformanceTiming;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Room type converter: {@code PerformanceTiming} to and from its JSON text (see JsonSupport).
 */
public class PerformanceConverter {

    @TypeConverter
    public static String toString(PerformanceTiming value) {
        return JsonSupport.write(value);
    }

    @TypeConverter
    public static PerformanceTiming fromString(String value) {
        return JsonSupport.read(value, new TypeReference<PerformanceTiming>() { });
    }
}
