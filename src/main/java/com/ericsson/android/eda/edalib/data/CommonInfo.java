package com.ericsson.android.eda.edalib.data;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.Keep;
import androidx.room.TypeConverters;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.data.converter.DeviceInfoConverter;
import com.ericsson.android.eda.edalib.data.model.common.BaseInfo;
import com.ericsson.android.eda.edalib.data.model.common.DeviceInfo;
import com.ericsson.android.eda.edalib.util.PreferenceManager;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.avro.reflect.Nullable;

/**
 * CommonInfo adds the device and the values common to every measurement (app version, time zone,
 * activation code, route start) to the measurement models.
 */
@Keep
public class CommonInfo extends BaseInfo {

    @Nullable
    @TypeConverters(DeviceInfoConverter.class)
    private DeviceInfo device;

    /**
     * Fills the common values from the installed package, the default time zone and the stored
     * preferences. Without a context the app version stays null.
     */
    protected void constructCommonInfo() {
        Context context = EDALib.getContext();
        if (context != null) {
            try {
                app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                app_version = null;
            }
        }
        TimeZone timeZone = TimeZone.getDefault();
        timezone_id = timeZone.getID();
        timezone_name = timeZone.getDisplayName(Locale.US);
        activation_code = PreferenceManager.getActivationCode();
        route_start_time = PreferenceManager.getRouteStartTime();
    }

    /**
     * Brand, model and OS version come from android.os.Build (see DeviceInfo).
     */
    protected void constructDeviceInfo() {
        device = new DeviceInfo();
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    public String getApp_version() {
        return app_version;
    }

    public String getActivation_code() {
        return activation_code;
    }

    public String getTimezone_id() {
        return timezone_id;
    }

    public String getTimezone_name() {
        return timezone_name;
    }

    public Long getRoute_Start_Time() {
        return route_start_time;
    }
}
