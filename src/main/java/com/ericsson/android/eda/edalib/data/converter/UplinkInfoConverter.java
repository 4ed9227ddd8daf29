package com.ericsson.android.eda.edalib.data.converter;

import androidx.room.TypeConverter;

import com.ericsson.android.eda.edalib.data.model.speedtest.UplinkInfo;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Room type converter: {@code UplinkInfo} to and from its JSON text (see JsonSupport).
 */
public class UplinkInfoConverter {

    @TypeConverter
    public static String toString(UplinkInfo value) {
        return JsonSupport.write(value);
    }

    @TypeConverter
    public static UplinkInfo fromString(String value) {
        return JsonSupport.read(value, new TypeReference<UplinkInfo>() { });
    }
}
