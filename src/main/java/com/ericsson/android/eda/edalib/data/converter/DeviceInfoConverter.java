package com.ericsson.android.eda.edalib.data.converter;

import androidx.room.TypeConverter;

import com.ericsson.android.eda.edalib.data.model.common.DeviceInfo;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Room type converter: {@code DeviceInfo} to and from its JSON text (see JsonSupport).
 */
public class DeviceInfoConverter {

    @TypeConverter
    public static String toString(DeviceInfo value) {
        return JsonSupport.write(value);
    }

    @TypeConverter
    public static DeviceInfo fromString(String value) {
        return JsonSupport.read(value, new TypeReference<DeviceInfo>() { });
    }
}
