/*
 * Settings of one schedule policy action as mapped from JSON: measurement durations and intervals,
 * allowed networks, proxy and ping targets, transports, bounding boxes, and moving and stationary
 * log durations. writeToParcel flattens the fields into a Parcel in a fixed sequence. The private
 * constructor, reached through CREATOR, reads them back field by field in that sequence and treats
 * any nonzero byte as true.
 */
package com.ericsson.android.eda.edalib.rest.schedule;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionValue implements Parcelable {
    public boolean enhance_gps;
    public boolean real_time;
    public int duration;
    public int interval;
    public boolean wifi;
    public boolean cellular;
    public boolean roaming;
    public boolean automotive;
    public boolean parking_mode;
    public int consecutive;
    public int repetition;
    public int file_size_dl;
    public int file_size_ul;
    public int parallel_streams;
    public String proxy_host;
    public int proxy_port;
    public String ping_host;
    public String measurement_server;
    /**
     * Raw list whose elements are parcelled by writeList and read back with a null class loader,
     * so they must be types a Parcel can write.
     */
    public ArrayList transport;
    /**
     * Each inner list holds Double values. It is restored as an ArrayList through the ArrayList
     * class loader when read from a Parcel.
     */
    public ArrayList<ArrayList<Double>> bboxes;
    public ArrayList pingProtocol;
    public int init_skip_time;
    public int udpPacketSize;
    public int udpPort;
    public boolean latency;
    public boolean both_technologies;
    public int signalstrengthmoving_duration;
    public int signalstrengthstationary_duration;
    public int logdurationmoving_duration;
    public int logdurationstationary_duration;
    public int minimumdistance;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here defines the Parcel layout. Any field added, removed or moved must
     * change the constructor at the same position, or every later read takes the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte((byte) (enhance_gps ? 1 : 0));
        // real_time is always written as set
        out.writeInt(1);
        out.writeInt(consecutive);
        out.writeInt(file_size_ul);
        out.writeInt(file_size_dl);
        out.writeInt(duration);
        out.writeInt(init_skip_time);
        out.writeByte((byte) (both_technologies ? 1 : 0));
        // automotive is always written as set
        out.writeByte((byte) 1);
        out.writeInt(interval);
        out.writeByte((byte) (wifi ? 1 : 0));
        out.writeByte((byte) (cellular ? 1 : 0));
        out.writeByte((byte) (roaming ? 1 : 0));
        out.writeString(proxy_host);
        out.writeInt(proxy_port);
        out.writeString(ping_host);
        out.writeInt(parallel_streams);
        out.writeString(measurement_server);
        out.writeList(transport);
        out.writeList(pingProtocol);
        out.writeInt(udpPacketSize);
        out.writeInt(udpPort);
        out.writeList(bboxes);
        out.writeInt(minimumdistance);
        out.writeByte((byte) (latency ? 1 : 0));
        out.writeByte((byte) (parking_mode ? 1 : 0));
        out.writeInt(signalstrengthmoving_duration);
        out.writeInt(logdurationmoving_duration);
        out.writeInt(signalstrengthstationary_duration);
        out.writeInt(logdurationstationary_duration);
        out.writeInt(repetition);
    }

    public ActionValue() {
    }

    private ActionValue(Parcel in) {
        enhance_gps = in.readByte() != 0;
        real_time = in.readByte() != 0;
        consecutive = in.readInt();
        file_size_ul = in.readInt();
        file_size_dl = in.readInt();
        duration = in.readInt();
        init_skip_time = in.readInt();
        both_technologies = in.readByte() != 0;
        automotive = in.readByte() != 0;
        interval = in.readInt();
        wifi = in.readByte() != 0;
        cellular = in.readByte() != 0;
        roaming = in.readByte() != 0;
        proxy_host = in.readString();
        proxy_port = in.readInt();
        ping_host = in.readString();
        parallel_streams = in.readInt();
        measurement_server = in.readString();
        // A fresh list is created before each readList because readList appends into an existing
        // list. A list written as null therefore comes back empty rather than null.
        transport = new ArrayList();
        in.readList(transport, null);
        pingProtocol = new ArrayList();
        in.readList(pingProtocol, null);
        udpPacketSize = in.readInt();
        udpPort = in.readInt();
        bboxes = new ArrayList<>();
        in.readList(bboxes, ArrayList.class.getClassLoader());
        minimumdistance = in.readInt();
        latency = in.readByte() != 0;
        parking_mode = in.readByte() != 0;
        signalstrengthmoving_duration = in.readInt();
        logdurationmoving_duration = in.readInt();
        signalstrengthstationary_duration = in.readInt();
        logdurationstationary_duration = in.readInt();
        // repetition is the last value in the layout, so a new field appended here must also be
        // appended last in writeToParcel.
        repetition = in.readInt();
    }

    public static final Creator<ActionValue> CREATOR = new Creator<ActionValue>() {

        @Override
        public ActionValue createFromParcel(Parcel source) {
            return new ActionValue(source);
        }

        @Override
        public ActionValue[] newArray(int size) {
            return new ActionValue[size];
        }
    };
}
