package com.ericsson.android.eda.edalib.data.model.common;

import androidx.annotation.Keep;

import org.apache.avro.reflect.Nullable;

/**
 * BaseInfo provides the ability to hold measurement data about a test
 */
@Keep
public class BaseInfo {

    @Nullable
    public String activation_code;

    @Nullable
    public String app_version;

    /**
     * Boxed Long so it can be null. All fields are public and stay null until assigned.
     */
    @Nullable
    public Long route_start_time;

    @Nullable
    public String timezone_id;

    @Nullable
    public String timezone_name;
}
