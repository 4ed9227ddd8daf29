/*
 * Fetches the policy schedule from the server on each broadcast and hands it to the Scheduler, or
 * records a fetch state and notifies the app through local broadcasts when that fails. onReceive
 * holds a partial wake lock, resets the periodic fetch via Scheduler and calls fetchNow. fetchNow
 * sends an asynchronous policies request keyed by activation code, IMSI and ID. Its callback
 * stores policies_fetched as 0 on transport failure or 404, 2 when a policies array arrives, and 1
 * when parsing or scheduling throws.
 */
package com.ericsson.android.eda.edalib.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.rest.RestClient;
import com.ericsson.android.eda.edalib.rest.config.ServerConfig;
import com.ericsson.android.eda.edalib.rest.schedule.Schedule;
import com.ericsson.android.eda.edalib.rest.schedule.ScheduleEndpoints;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ProcessUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScheduleReceiver extends BroadcastReceiver {

    private static final String TAG = "ScheduleReceiver";
    public LocalBroadcastManager broadcaster;
    public static final String NO_POLICY_INTENT = "NO_POLICY_INTENT";

    @SuppressLint("LongLogTag")
    public void fetchNow(){
        Log.i("EDA_app_ScheduleReceiver","fetchNow");

        // Nothing is fetched without a library context or a telephony service.
        final Context context = EDALib.getContext();
        if (context == null) {
            return;
        }
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return;
        }

        final RestClient restClient = new RestClient();
        final ScheduleEndpoints scheduleEndpoints = restClient.newClient("https://api.example/device-api/").create(ScheduleEndpoints.class);
        final String activationCode = PreferenceManager.getActivationCode();

        // Without a stored activation code no request is made, and the fetch state is left as it
        // was.
        if (activationCode != null && !activationCode.isEmpty()) {

            scheduleEndpoints.policies(activationCode, PreferenceManager.getIMSI(), PreferenceManager.getedaID()).enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {

                    // A 404 is also not successful, so it reaches the else branch as well and
                    // sends SERVER_UNAVAILABLE_INTENT right after POLICY_FETCH_FAILURE.
                    if (response.code() == 404) {
                        PreferenceManager.setPolicies_fetched(0);
                        LocalBroadcastManager.getInstance(EDALib.getContext()).sendBroadcast(new Intent("POLICY_FETCH_FAILURE"));
                    }

                    if (response.isSuccessful()) {
                        Log.i("EDA_app_ScheduleReceiver","here");
                        try {
                            final JSONObject json = new JSONObject(response.body());

                            // A body without a policies array changes nothing: no state is stored
                            // and no schedule is run.
                            if (json.optJSONArray("policies") != null) {
                                PreferenceManager.setPolicies_fetched(2);

                                // Server settings come only from the value object of the first
                                // policy; if the array is empty, optJSONObject(0) returns null,
                                // the chained call throws a NullPointerException and the catch
                                // below runs.
                                JSONObject action_properties = json.optJSONArray("policies").optJSONObject(0).optJSONObject("value");
                                ServerConfig serverList = new ServerConfig(action_properties);
                                // The same body is parsed a second time, this time with Jackson,
                                // into the typed Schedule that the Scheduler executes.
                                Schedule schedule = new ObjectMapper().readValue(response.body(), Schedule.class);

                                if (schedule != null) {
                                    Log.i("EDA_app_ScheduleReceiver","schedule: " + schedule.policies.size());
                                    Scheduler.getInstance(context).executeValidAction(schedule, serverList);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in parsing or scheduling is treated as having no policy:
                            // the current policy ID is cleared, both measurement services are
                            // stopped, and NO_POLICY_INTENT tells listeners.
                            e.printStackTrace();
                            Log.e("EDA_app_ScheduleReceiver",e.toString());
                            Log.i("EDA_app_ScheduleReceiver","here 1");
                            try {
                                PreferenceManager.setPolicies_fetched(1);
                                broadcaster = LocalBroadcastManager.getInstance(context);
                                PreferenceManager.setCurrent_policy_ID("");

                                Intent measurement_service_intent = new Intent(context, SignalTraceService.class);
                                context.stopService(measurement_service_intent);
                                Intent speedtest_intent = new Intent(context, SpeedtestService.class);
                                context.stopService(speedtest_intent);

                                Intent no_policy_intent = new Intent(NO_POLICY_INTENT);
                                broadcaster.sendBroadcast(no_policy_intent);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                Log.e("EDA_app_ScheduleReceiver",e.toString());
                            }
                        }
                    } else {
                        Log.i("EDA_app_ScheduleReceiver","response is not successful 6");
                        LocalBroadcastManager.getInstance(EDALib.getContext()).sendBroadcast(new Intent("SERVER_UNAVAILABLE_INTENT"));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    Log.i("EDA_app_ScheduleReceiver","onfailure");
                    PreferenceManager.setPolicies_fetched(0);
                    LocalBroadcastManager.getInstance(EDALib.getContext()).sendBroadcast(new Intent("POLICY_FETCH_FAILURE"));
                    // If the speed test service is still running a policy whose action is not a
                    // plain Speedtest, a STORE broadcast with task single_policy asks for that
                    // measurement to be saved despite the failed fetch.
                    if (ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())) {
                        if (!SpeedtestService.action.name.equals("Speedtest")) {
                            final Context context = EDALib.getContext();
                            if (context != null) {
                                // Store the measurement of a single policy as soon as it has run
                                Log.i("EDA_app_ScheduleReceiver","Store measurement during single policy execution");
                                Intent storeMeasurement = new Intent("com.ericsson.eda.android.edalib.STORE");
                                storeMeasurement.putExtra("task", "single_policy");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(storeMeasurement);
                            }
                        }
                    }
                }
            });
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Log.i("EDA_app_ScheduleReceiver","onReceive");
        if (pm != null) {
            // The lock times out after 10000 ms in any case, and it is released as soon as
            // fetchNow returns, which can be before the enqueued request's callback runs.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eda:wake_lock_tag");
            wakeLock.acquire(10000);

            Log.i("EDA_app_ScheduleReceiver","SDK_INT >= Build.VERSION_CODES.M");
            // stopFetch comes before startFetch so the periodic fetch is reset on every broadcast;
            // fetchNow then runs one fetch at once.
            Scheduler.getInstance(context).stopFetch();
            Scheduler.getInstance(context).startFetch(30);

            fetchNow();
            wakeLock.release();
        }
    }
}
