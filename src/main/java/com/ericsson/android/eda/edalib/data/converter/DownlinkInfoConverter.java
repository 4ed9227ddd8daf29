package com.ericsson.android.eda.edalib.data.converter;

import androidx.room.TypeConverter;

import com.ericsson.android.eda.edalib.data.model.speedtest.DownlinkInfo;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Room type converter: {@code DownlinkInfo} to and from its JSON text (see JsonSupport).
 */
public class DownlinkInfoConverter {

    @TypeConverter
    public static String toString(DownlinkInfo value) {
        return JsonSupport.write(value);
    }

    @TypeConverter
    public static DownlinkInfo fromString(String value) {
        return JsonSupport.read(value, new TypeReference<DownlinkInfo>() { });
    }
}
