/*
 * Polls a remote sessions API in the background to track whether this device has a live capture
 * session and to record when it started and ended. doInBackground resolves the device IMEI and
 * serial, then asynchronously fetches recent sessions and parses them into HeadspinSession
 * objects. Depending on the static flag HeadspinService.isHeadspinSessionActive, the callback
 * either looks for an active session that belongs to this device, or checks whether the tracked
 * session has ended; in that case it fetches the session's timestamps and stores them in
 * preferences. State is shared through HeadspinService's static fields and PreferenceManager, and
 * the user sees results as toasts and local broadcasts posted on the main activity's UI thread.
 */
package com.ericsson.android.eda.edalib.util.Headspin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ToastMaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance performs one poll, because an AsyncTask can only be executed once, so repeated
 * polling needs a new instance each time.
 */
public class HeadspinTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "HeadspinTask";

    /**
     * Action strings for local broadcasts; receivers must register for these exact values to hear
     * about scanning, session start and session end.
     */
    public static final String HEADSPIN_SCANNING_STARTED = "HEADSPIN_SCANNING_STARTED";
    public static final String HEADSPIN_SESSION_STARTED = "HEADSPIN_SESSION_STARTED";
    public static final String HEADSPIN_SESSION_ENDED = "HEADSPIN_SESSION_ENDED";


    /**
     * Reassigned from the application context right before each broadcast, so every use follows an
     * assignment.
     */
    public LocalBroadcastManager broadcaster;

    /**
     * Overwritten in doInBackground, except below API 29 when EDALib has no context;
     * findActiveSession compares session device ids against it.
     */
    public String device_imei = "0000";
    /**
     * Null until doInBackground sets it from preferences or from Build.
     */
    private String device_serial;


    /**
     * Stores the session id and its start and end times in milliseconds, then reads the values
     * back from preferences so the log shows what was actually saved.
     */
    @SuppressLint("LogConditional")
    private void saveResults(final Long sessionStart, final Long sessionEnd, String sessionID) {
        Log.i("EDA_app_" + TAG, "020920 save headspin session results");
        PreferenceManager.setHeadspinSessionId(sessionID);
        PreferenceManager.setHeadspinStartTime(sessionStart);
        PreferenceManager.setHeadspinEndTime(sessionEnd);
        Log.i("EDA_app_" + TAG, "020920 saved headspin results: " + " START: " + PreferenceManager.getHeadspinStartTime()+ "\n END: " + PreferenceManager.getHeadspinEndTime()+ "\n SESSION ID: " + PreferenceManager.getHeadspinSessionId());
    }


    /**
     * Called from checkSessionEnded, so it runs on the OkHttp callback thread, where the blocking
     * execute() call is acceptable. It fetches the ended session's capture timestamps, saves them,
     * announces the end, and clears the shared session state. On a non-successful response nothing
     * is saved and HeadspinService.headspinSessionId keeps the old id.
     */
    private void sendSessionInfo(final String sessionID) {

        try {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .build();

            // The token is sent both as the user-info part of the URL and as a bearer
            // Authorization header.
            Request request = new Request.Builder()
                    .url("https://" + PreferenceManager.getHeadspinToken() + "@api-dev.headspin.io/v0/sessions/" + sessionID + "/timestamps")
                    .addHeader("Authorization", "Bearer " + PreferenceManager.getHeadspinToken())
                    .build();


            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String jsonData = response.body().string();


                    try {
                        Log.i("EDA_app_" + TAG, "020920 completed session timestamps: " + jsonData);

                        JSONObject timestamps=new JSONObject(jsonData);
                        // getLong throws JSONException if either key is missing or not numeric,
                        // which skips saving and leaves the shared session id set.
                        Long sessionStart = timestamps.getLong("capture-started");
                        Long sessionEnd = timestamps.getLong("capture-ended");
                        // Timestamps arrive in seconds: for example, 1600000000 becomes
                        // 1600000000000 ms. The values are Long, so the product does not overflow
                        // int.
                        sessionStart = sessionStart*1000; //seconds to ms
                        sessionEnd = sessionEnd*1000; //seconds to ms
                        Log.i("EDA_app_" + TAG, "020920 completed session result START: " + sessionStart+ "\n END: " + sessionEnd + "\n SESSION ID: " + sessionID);
                        saveResults(sessionStart, sessionEnd,  sessionID);
                        broadcaster = LocalBroadcastManager.getInstance(EDALib.getContext());
                        edaMainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastMaker.makeToastLong("Headspin Session Ended!");
                                Intent intent = new Intent(HEADSPIN_SESSION_ENDED);
                                broadcaster.sendBroadcast(intent);
                            }
                        });

                        // Clearing both fields sends the next poll back to findActiveSession, so a
                        // new session can be picked up.
                        HeadspinService.isHeadspinSessionActive = false;
                        HeadspinService.headspinSessionId = null;

                    } catch (JSONException err){
                        err.printStackTrace();
                        Log.e("EDA_app_" + TAG, "JSON file exception: " + err);
                    }
            }
        } catch (Exception err) {
            err.printStackTrace();
            Log.e("EDA_app_" + TAG, err.toString());
        }
    }

    /**
     * Scans the list in order and takes the first session whose state is exactly "active" and
     * whose device_id equals either the IMEI or the serial; the break stops at that first match.
     * An empty list, or one with no match, changes nothing.
     */
    void findActiveSession(List<HeadspinSession> sessions){
        for(int i = 0; i < sessions.size(); i++) {
            if (sessions.get(i).getState().equals("active") && (sessions.get(i).getDeviceID().equals(device_imei ) || sessions.get(i).getDeviceID().equals(device_serial) )){
                HeadspinService.isHeadspinSessionActive = true;
                HeadspinService.headspinSessionId = sessions.get(i).getSessionID();
                Log.i("EDA_app_" + TAG, "020920 ACTIVE SESSION FOUND");
                Log.i("EDA_app_" + TAG, "headspinSessionId: " + HeadspinService.headspinSessionId);

                broadcaster = LocalBroadcastManager.getInstance(EDALib.getContext());
                edaMainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastMaker.makeToastLong("Headspin Session Started!");
                        Intent intent = new Intent(HEADSPIN_SESSION_STARTED);
                        broadcaster.sendBroadcast(intent);
                    }
                });


                // Start and end times are cleared so results from an earlier session are not read
                // as belonging to the new one. The id is stored now, so it is persisted before the
                // session ends.
                PreferenceManager.setHeadspinStartTime(null);
                PreferenceManager.setHeadspinEndTime(null);
                PreferenceManager.setHeadspinSessionId(HeadspinService.headspinSessionId);
                break;
            }
        }

    }

    /**
     * Fetches a single session by id. Only the state "ended" triggers any change. Any other state
     * leaves the flags alone, so the next poll checks again.
     */
    void checkSessionEnded(final String sessionId){
        try {
            Log.i("EDA_app_" + TAG, "020920 CHECK IF ACTIVE SESSION STOPPED");

            OkHttpClient client = new OkHttpClient().newBuilder()
                    .build();
            Request request = new Request.Builder()
                    .url("https://" + PreferenceManager.getHeadspinToken() + "@api-dev.headspin.io/v0/sessions/" + sessionId)
                    .addHeader("Authorization", "Bearer " + PreferenceManager.getHeadspinToken())
                    .build();

            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String jsonData = response.body().string();

                    try {
                        Log.i("EDA_app_" + TAG, "020920 active session response " + jsonData);

                        JSONObject session = new JSONObject(jsonData);
                        String companion_id = session.getString("companion_id");
                        String session_type = session.getString("session_type");
                        String start_time = session.getString("start_time");
                        String state = session.getString("state");
                        String session_id = session.getString("session_id");
                        String device_id = session.getString("device_id");

                        // The device address is passed as null because it is not read from this
                        // response.
                        HeadspinSession headspinSession =  new HeadspinSession(null, companion_id, session_type, start_time, state, session_id, device_id);
                        if (headspinSession.getState().equals("ended")){
                            // The flag is cleared before the timestamps are fetched. If
                            // sendSessionInfo then fails, later polls search for a new active
                            // session while headspinSessionId still holds the old id.
                            HeadspinService.isHeadspinSessionActive = false;
                            Log.i("EDA_app_" + TAG, "020920 SESSION ENDED");
                            Log.i("EDA_app_" + TAG, "020920 SESSION ENDED");
                            sendSessionInfo(headspinSession.getSessionID());
                        }
                    } catch (JSONException err){
                        err.printStackTrace();
                        Log.e("EDA_app_" + TAG, "JSON file exception: " + err);
                        }
            }

        }catch (Exception err) {
            err.printStackTrace();
            Log.e("EDA_app_" + TAG, err.toString());
        }
    }



    /**
     * Only resolves identifiers and enqueues the request. It returns as soon as the request is
     * queued, so parsing and session logic run later in the OkHttp callback.
     */
    @SuppressLint({"MissingPermission", "HardwareIds", "LogConditional"})
    @Override
    protected Void doInBackground(Void... voids) {
        try {

            // Below API 29 the IMEI is read through TelephonyManager, whose permission lint is
            // suppressed above. From API 29 on, it comes from the value stored in preferences.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                if(EDALib.getContext()!=null) {
                    TelephonyManager telephonyManager = (TelephonyManager)EDALib.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    device_imei = telephonyManager.getDeviceId();
                    Log.i("EDA_app_" + TAG, "020920 headspin device imei: " + device_imei);
                }
            }else {
                device_imei = PreferenceManager.getHeadspinIMEI();
            }

            // A null or empty stored serial falls through to Build.
            if( PreferenceManager.getHeadspinSerial()!= null && !(PreferenceManager.getHeadspinSerial().isEmpty())){

                device_serial = PreferenceManager.getHeadspinSerial();
            }else {
                // Build.getSerial() is used on API 26 through 29 (O inclusive, R exclusive); every
                // other level reads the Build.SERIAL field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                    device_serial = Build.getSerial();
                }else {
                    device_serial = Build.SERIAL;
                }
            }
            Log.i("EDA_app_" + TAG, "headspin device imei: " + device_imei + " headspin device serial: " + device_serial);

            OkHttpClient client = new OkHttpClient().newBuilder()
                    .build();
            // The list is capped at ten sessions, so an active session outside that window is not
            // found by findActiveSession.
            Request request = new Request.Builder()
                    .url("https://" + PreferenceManager.getHeadspinToken() + "@api-dev.headspin.io/v0/sessions?include_all=true&num_sessions=10")
                    .addHeader("Authorization", "Bearer " + PreferenceManager.getHeadspinToken())
                    .build();

            // The callback runs on an OkHttp thread after doInBackground has returned, so
            // onPostExecute may run before any response is handled.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException err) {
                    Log.i("EDA_app_" + TAG, "onFailure");
                    Log.i("EDA_app_" + TAG, "Exception" + err);
                }
                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    // The scanning-started broadcast goes out for every successful response,
                    // before the body is parsed.
                    if (response.isSuccessful()) {

                            String jsonData = response.body().string();
                            broadcaster = LocalBroadcastManager.getInstance(EDALib.getContext());
                            edaMainActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(HEADSPIN_SCANNING_STARTED);
                                    broadcaster.sendBroadcast(intent);
                                }

                            });

                            Log.i("EDA_app_" + TAG, "020920 headspin session response: " + jsonData);
                            try {
                                JSONObject sessionsResponse=new JSONObject(jsonData);
                                List<HeadspinSession> headspinSessionList = new ArrayList<HeadspinSession>();

                                // getJSONArray throws if "sessions" is absent, and any entry
                                // missing one of the seven keys aborts the whole parse, so that
                                // poll makes no session decision.
                                JSONArray sessions = sessionsResponse.getJSONArray("sessions");

                                for (int i = 0; i < sessions.length(); i++) {
                                    JSONObject entry = sessions.getJSONObject(i);
                                    String device_address = entry.getString("device_address");
                                    String companion_id = entry.getString("companion_id");
                                    String session_type = entry.getString("session_type");
                                    String start_time = entry.getString("start_time");
                                    String state = entry.getString("state");
                                    String session_id = entry.getString("session_id");
                                    String device_id = entry.getString("device_id");

                                    HeadspinSession headspinSession =  new HeadspinSession(device_address, companion_id, session_type, start_time, state, session_id, device_id);
                                    headspinSessionList.add(headspinSession);
                                }

                                Log.i("EDA_app_" + TAG, "020920 sessionIsActive: " + HeadspinService.isHeadspinSessionActive);

                                // The shared flag chooses the mode. While idle the poll searches
                                // for a new session; while tracking one it checks only the stored
                                // id.
                                if (!HeadspinService.isHeadspinSessionActive) {
                                    findActiveSession(headspinSessionList);
                                } else {
                                    checkSessionEnded(HeadspinService.headspinSessionId);
                                }


                            } catch (JSONException err){
                                err.printStackTrace();
                                Log.e("EDA_app_" + TAG, "JSON file exception: " + err);
                            }

                    } else {
                        Log.i("EDA_app_" + TAG, "Unsuccessful response");

                        // Any non-successful response is treated as a rejected token. The token is
                        // cleared and the service is stopped on the UI thread, so polling resumes
                        // only after the service is started again with a new token.
                        PreferenceManager.setHeadspinToken("");

                        edaMainActivity.getInstance().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ToastMaker.makeToastLong("Invalid API token. Please insert it again.");
                                Intent serviceIntent = new Intent(EDALib.getContext(), HeadspinService.class);
                                EDALib.getContext().stopService(serviceIntent);
                            }
                        });

                    }
                }

            });
        } catch (Exception err) {
            err.printStackTrace();
            Log.e("EDA_app_" + TAG, err.toString());
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        // Runs right after doInBackground returns, usually before the queued response arrives, so
        // it only logs.
        Log.i("EDA_app_" + TAG, "020920 onPostExecute()");
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground and only logs.
        Log.i("EDA_app_" + TAG, "020920 onPreExecute()");
        super.onPreExecute();

    }


}
