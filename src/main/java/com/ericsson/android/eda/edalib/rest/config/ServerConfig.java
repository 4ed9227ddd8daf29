/*
 * Picks a data-service server from a JSON properties object according to the network's country
 * code, and keeps that server's download path, upload path and https URL. The public constructor
 * resolves the server through defineServer. The Parcel constructor and CREATOR rebuild an instance
 * from the three strings that writeToParcel writes, in the same order.
 */
package com.ericsson.android.eda.edalib.rest.config;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.util.TelephonyApi;

import org.json.JSONObject;

/**
 * Model object for data service server configuration
 */

public class ServerConfig implements Parcelable {
    public String download_file_path;
    public String upload_file_path;
    public String url;

    private void defineServer(JSONObject properties) {
        TelephonyManager telephonyManager = (TelephonyManager) EDALib.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Without a TelephonyManager no lookup happens, and all three fields stay null.
        if (telephonyManager != null) {
            String countryIso = new TelephonyApi(telephonyManager).getMccIso();
            String defaultServer = properties.optString("default_server");
            // This is a two-step lookup: the country code names a key whose string value is the
            // key of the server object, falling back to default_server. For example, if country
            // "se" maps to "nordic", properties["nordic"] is selected, while an unlisted country
            // selects the object named by default_server.
            JSONObject serverObj = properties.optJSONObject(properties.optString(countryIso, defaultServer));
            this.download_file_path = serverObj.optString("download_file_path");
            this.upload_file_path = serverObj.optString("upload_file_path");
            this.url = "https://" + serverObj.optString("url");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(download_file_path);
        out.writeString(upload_file_path);
        out.writeString(url);
    }

    public ServerConfig(JSONObject properties) {
        defineServer(properties);
    }

    private ServerConfig(Parcel in) {
        download_file_path = in.readString();
        upload_file_path = in.readString();
        url = in.readString();
    }

    public static final Creator<ServerConfig> CREATOR = new Creator<ServerConfig>() {

        @Override
        public ServerConfig createFromParcel(Parcel source) {
            return new ServerConfig(source);
        }

        @Override
        public ServerConfig[] newArray(int size) {
            return new ServerConfig[size];
        }
    };
}
