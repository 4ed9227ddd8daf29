/*
 * Holds one uplink speed measurement, mirroring the downlink model field for field, in nullable
 * public fields that Avro reflection serializes. CREATOR rebuilds an instance through the private
 * Parcel constructor. That constructor reads type, byte count, average, stream count, server, then
 * the speed, time and radio-time lists, in the same order writeToParcel writes them. Any change to
 * one method has to be matched in the other.
 */
package com.ericsson.android.eda.edalib.data.model.speedtest;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.reflect.Nullable;

@Keep
public class UplinkInfo implements Parcelable {

    @Nullable
    public String ud_type;
    @Nullable
    public Integer bytes_uploaded;
    @Nullable
    public Float uplink_average;
    @Nullable
    public Integer parallel_streams;
    @Nullable
    public String measurement_server;
    @Nullable
    public List<Float> uplink_speeds_list;
    @Nullable
    public List<Long> uplink_times_list;
    @Nullable
    public List<Long> radio_times_list;

    public static final Parcelable.Creator<UplinkInfo> CREATOR = new Parcelable.Creator<UplinkInfo>()
    {
        @Override
        public UplinkInfo createFromParcel(Parcel in)
        {
            return new UplinkInfo(in);
        }

        @Override
        public UplinkInfo[] newArray(int size)
        {
            return new UplinkInfo[size];
        }
    };

    public UplinkInfo() {
    }

    private UplinkInfo(Parcel in) {
        ud_type = in.readString();
        bytes_uploaded = in.readInt();
        uplink_average = in.readFloat();
        parallel_streams = in.readInt();

        measurement_server = in.readString();

        // The empty list is created first because readList only appends, so after unparcelling the
        // lists are non-null, and the null loader is enough for boxed Float and Long.
        uplink_speeds_list = new ArrayList<>();
        in.readList(uplink_speeds_list, null);

        uplink_times_list = new ArrayList<>();
        in.readList(uplink_times_list, null);

        radio_times_list = new ArrayList<>();
        in.readList(radio_times_list, null);
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(ud_type);
        parcel.writeInt(bytes_uploaded);
        parcel.writeFloat(uplink_average);
        parcel.writeInt(parallel_streams);
        parcel.writeString(measurement_server);

        parcel.writeList(uplink_speeds_list);
        parcel.writeList(uplink_times_list);
        parcel.writeList(radio_times_list);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
