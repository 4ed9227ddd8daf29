/*
 * Scheduled policy entry mapped from JSON, holding an id, a time window, a name and its
 * ActionValue settings. It can be flattened to a dollar-separated schedule string or passed
 * through a Parcel, where the value travels as a nested Parcelable.
 */
package com.ericsson.android.eda.edalib.rest.schedule;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Retrofit data model for schedule policies
 */

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
public class Action implements Parcelable {
    public int id;
    public String time_to;
    public String time_from;
    public String name;
    public ActionValue value;

    @Override
    public String toString() {
        return "Action{" +
                "id=" + id +
                ", time_to='" + time_to + '\'' +
                ", time_from='" + time_from + '\'' +
                ", name='" + name + '\'' +
                ", value=" + value +
                '}';
    }

    /**
     * Joins id, time_to, time_from and name with "$", leaving out value. For example, id 3 with
     * "10:00", "08:00" and "scan" gives "3$10:00$08:00$scan", and a null string appears as "null".
     */
    public String toScheduleEntry() {
        return this.id + "$" + this.time_to + "$" + this.time_from + "$" + this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(time_to);
        out.writeString(time_from);
        out.writeString(name);
        out.writeParcelable(value, flags);
    }

    public Action() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The ActionValue class loader lets
     * the nested value be recreated.
     */
    private Action(Parcel in) {
        id = in.readInt();
        time_to = in.readString();
        time_from = in.readString();
        name = in.readString();
        value = in.readParcelable(ActionValue.class.getClassLoader());
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {

        @Override
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
