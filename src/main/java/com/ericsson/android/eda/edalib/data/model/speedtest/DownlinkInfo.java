/*
 * Holds one downlink speed measurement in public nullable fields, which Avro reflection serializes
 * and which an Android Parcel can carry between components. CREATOR rebuilds an instance through
 * the private Parcel constructor. That constructor must read values in exactly the order
 * writeToParcel writes them: type, byte count, average, stream count, server, and then the speed,
 * time and radio-time lists.
 */
package com.ericsson.android.eda.edalib.data.model.speedtest;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.reflect.Nullable;

@Keep
public class DownlinkInfo implements Parcelable {

    @Nullable
    public String ud_type;
    @Nullable
    public Integer bytes_downloaded;
    @Nullable
    public Float downlink_average;
    @Nullable
    public Integer parallel_streams;
    @Nullable
    public String measurement_server;
    @Nullable
    public List<Float> downlink_speeds_list;
    @Nullable
    public List<Long> downlink_times_list;
    @Nullable
    public List<Long> radio_times_list;

    public static final Parcelable.Creator<DownlinkInfo> CREATOR = new Parcelable.Creator<DownlinkInfo>()
    {
        @Override
        public DownlinkInfo createFromParcel(Parcel in)
        {
            return new DownlinkInfo(in);
        }

        @Override
        public DownlinkInfo[] newArray(int size)
        {
            return new DownlinkInfo[size];
        }
    };

    public DownlinkInfo() {
    }

    private DownlinkInfo(Parcel in) {
        ud_type = in.readString();
        bytes_downloaded = in.readInt();
        downlink_average = in.readFloat();
        parallel_streams = in.readInt();

        measurement_server = in.readString();

        // Each list is created before readList fills it, so the lists are never null after
        // unparcelling; the null class loader is enough for boxed Float and Long elements.
        downlink_speeds_list = new ArrayList<>();
        in.readList(downlink_speeds_list, null);

        downlink_times_list = new ArrayList<>();
        in.readList(downlink_times_list, null);

        radio_times_list = new ArrayList<>();
        in.readList(radio_times_list, null);
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(ud_type);
        parcel.writeInt(bytes_downloaded);
        parcel.writeFloat(downlink_average);
        parcel.writeInt(parallel_streams);
        parcel.writeString(measurement_server);
        parcel.writeList(downlink_speeds_list);
        parcel.writeList(downlink_times_list);
        parcel.writeList(radio_times_list);
    }

    @Override
    public int describeContents() {
        // Zero flags the parcel as holding no file descriptors.
        return 0;
    }
}
