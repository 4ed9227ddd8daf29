/*
 * Captures the device brand, model and Android release from Build when an instance is created,
 * with an optional device ID that stays null when the no-argument constructor is used.
 */
package com.ericsson.android.eda.edalib.data.model.common;

import android.os.Build;

import androidx.annotation.Keep;

import org.apache.avro.reflect.Nullable;

/**
 * DeviceInfo provides the ability to hold information about the device
 */

@Keep
public class DeviceInfo {
    @Nullable
    public String brand = Build.MANUFACTURER;

    @Nullable
    public String device_name = Build.MODEL;

    @Nullable
    public String os_version = Build.VERSION.RELEASE;

    @Nullable
    public String device_id;

    public DeviceInfo() {
    }

    public DeviceInfo(String device_id) {
        this.device_id = device_id;
    }
}
