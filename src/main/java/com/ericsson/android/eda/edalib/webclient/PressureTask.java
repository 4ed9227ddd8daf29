/*
 * Fetches the current air pressure for a latitude and longitude from a public weather web service
 * and announces it through a local broadcast. doInBackground only builds and enqueues an OkHttp
 * request, so it returns at once and onPostExecute runs before any reply arrives. The reply is
 * handled on OkHttp's callback thread. On a successful reply the JSON value main.pressure is read
 * and broadcast with the FCCWEATHERAPI action, but only when the reply's coordinates match the
 * requested ones in their integer parts.
 */
package com.ericsson.android.eda.edalib.webclient;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PressureTask extends AsyncTask<Void, Void, Void> {

    /**
     * Intent action that receivers register for to get the pressure value, which is carried as the
     * double extra "pressure".
     */
    public static final String FCCWEATHERAPI = "FCCWEATHERAPI";
    final double longitude;
    final double latitude;
    private static final String TAG = "PressureTask";
    /**
     * Assigned only when a matching reply is broadcast.
     */
    public LocalBroadcastManager broadcaster;

    public PressureTask(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @SuppressLint("LogConditional")
    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Log.i("EDA_app_" + TAG, "request: "+"https://fcc-weather-api.glitch.me/api/current?lat="+latitude+"&lon="+longitude);
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            // The coordinates go into the query string using Java's default double-to-string
            // formatting.
            Request request = new Request.Builder().url("https://fcc-weather-api.glitch.me/api/current?lat="+latitude+"&lon="+longitude).build();
            // enqueue runs the call asynchronously, so errors from the reply reach onFailure or
            // the catch inside onResponse rather than the outer catch.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("EDA_app_" + TAG, "onFailure");
                    Log.i("EDA_app_" + TAG, "Exception" + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        try {
                            if (response.body()!= null){
                                    String body = response.body().string();
                                    Log.i("EDA_app_" + TAG, "pressure response: "+body);
                                    JSONObject weather = new JSONObject(body);
                                    double pressure = weather.getJSONObject("main").getDouble("pressure");
                                    Log.i("EDA_app_" + TAG, "pressure: "+pressure);
                                    JSONObject coord = weather.getJSONObject("coord");
                                    double longitude = coord.getDouble("lon");
                                    double latitude = coord.getDouble("lat");
                                    int int_longitude = (int)PressureTask.this.longitude;
                                    int int_latitude = (int)PressureTask.this.latitude;
                                    Log.i("EDA_app_" + TAG, "lat, latitude: "+latitude+ ",  " +PressureTask.this.latitude);
                                    Log.i("EDA_app_" + TAG, "lon, longitude: "+longitude+ ",  "+PressureTask.this.longitude);
                                        // The (int) casts truncate toward zero, so a requested
                                        // 59.33, 18.06 matches a reply of 59.3, 18.1 (59 and 18 on
                                        // both sides), while a reply latitude of 59.9 against a
                                        // requested 60.1 gives 59 and 60 and nothing is sent.
                                        if((int)latitude == int_latitude && (int)longitude == int_longitude ){
                                            Log.i("EDA_app_" + TAG, "ok!");
                                            broadcaster = LocalBroadcastManager.getInstance(EDALib.getContext());
                                            Intent intent = new Intent(FCCWEATHERAPI);
                                            intent.putExtra("pressure", pressure);
                                            broadcaster.sendBroadcast(intent);
                                    }
                            }else Log.i("EDA_app_" + TAG, "response.body() == null");

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("EDA_app_" + TAG, e.toString());
                        }

                    } else {
                        Log.i("EDA_app_" + TAG, "unsuccessful response");
                        // An unsuccessful response is closed without its body being read.
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_" + TAG, e.toString());
        }
    return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.i("EDA_app_" + TAG, "onPostExecute()");
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("EDA_app_" + TAG, "onPreExecute");
    }
}
