/*
 * Holds one latency measurement in public nullable fields, for Avro reflection and for Android
 * Parcel transport. The parcel order differs from the field declaration order, because
 * latency_file_size is written and read before radio_times_list. A new field must therefore go
 * into writeToParcel and the private Parcel constructor at the same position, or every later value
 * is read from the wrong offset.
 */
package com.ericsson.android.eda.edalib.data.model.speedtest;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.reflect.Nullable;

@Keep
public class LatencyInfo implements Parcelable {

    @Nullable
    public String ud_type;
    @Nullable
    public List<Float> latency_list;
    @Nullable
    public Float latency_average;
    @Nullable
    public String measurement_server;
    @Nullable
    public List<Long> latency_times_list;
    @Nullable
    public List<Long> radio_times_list;
    @Nullable
    public List<Integer> latency_file_size;

    public static final Parcelable.Creator<LatencyInfo> CREATOR = new Parcelable.Creator<LatencyInfo>()
    {
        @Override
        public LatencyInfo createFromParcel(Parcel in)
        {
            return new LatencyInfo(in);
        }

        @Override
        public LatencyInfo[] newArray(int size)
        {
            return new LatencyInfo[size];
        }
    };

    public LatencyInfo() {
    }

    private LatencyInfo(Parcel in) {
        ud_type = in.readString();

        // Lists are allocated before readList fills them, so they are never null after
        // unparcelling.
        latency_list = new ArrayList<>();
        in.readList(latency_list, null);

        latency_average = in.readFloat();
        measurement_server = in.readString();

        latency_times_list = new ArrayList<>();
        in.readList(latency_times_list, null);

        latency_file_size = new ArrayList<>();
        in.readList(latency_file_size, null);

        radio_times_list = new ArrayList<>();
        in.readList(radio_times_list, null);
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(ud_type);
        parcel.writeList(latency_list);
        parcel.writeFloat(latency_average);
        parcel.writeString(measurement_server);
        parcel.writeList(latency_times_list);
        parcel.writeList(latency_file_size);
        parcel.writeList(radio_times_list);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
