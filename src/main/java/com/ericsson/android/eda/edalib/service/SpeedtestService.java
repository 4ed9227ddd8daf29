/*
 * Runs a foreground Android service that performs downlink, uplink and latency measurements, or a
 * chained speed test of all three, and stores each result together with radio samples from a bound
 * ProbeService. onCreate registers a local broadcast receiver and binds the probe. The bind
 * callback calls init, which reads the static action that onStartCommand took from the start
 * intent and then starts one run or schedules repeats on a single-thread executor. Each finished
 * task comes back as a STORE broadcast. The receiver sends a result string to the UI, persists a
 * Measurement through storeLog and StoreTask, and picks the next step. The receiver, the repeater
 * thread and the start methods share remainingRepeats, remainingDuration, start_time and the
 * result fields.
 */
package com.ericsson.android.eda.edalib.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.RoomDatabase;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.action.task.HttpDownlinkTask;
import com.ericsson.android.eda.edalib.action.task.HttpUplinkTask;
import com.ericsson.android.eda.edalib.action.task.LatencyTask;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.data.db.EDALibDB;
import com.ericsson.android.eda.edalib.data.model.Measurement;
import com.ericsson.android.eda.edalib.data.model.probe.HandoverInfo;
import com.ericsson.android.eda.edalib.data.model.probe.LocationInfo;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.DownlinkInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.LatencyInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.UplinkInfo;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.rest.config.ServerConfig;
import com.ericsson.android.eda.edalib.rest.schedule.Action;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.PermissionHandler;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.TelephonyApi;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The log tags used throughout are 24 characters long, one more than the lint LongLogTag limit of
 * 23, so that check is switched off for the whole class.
 */
@SuppressLint("LongLogTag")
public class SpeedtestService extends Service {

    /**
     * Action of every result broadcast from sendResult and sendSignalResult. The text travels
     * under SPEEDTEST_SERVICE_MEASUREMENT, and its first letter tells listeners the kind: d
     * downlink, u uplink, l latency, j jitter, i out_of_bbox position, a no_bbox position or
     * placeholder radio, and e on its own after an i message.
     */
    public static final String SPEEDTEST_SERVICE_INTENT = "SPEEDTEST_SERVICE_INTENT";
    public static final String SPEEDTEST_SERVICE_MEASUREMENT = "SPEEDTEST_SERVICE_MEASUREMENT";
    /**
     * Static and created in onCreate. The static calculateAverage and the static StoreTask log
     * through it too, so they rely on onCreate having run first.
     */
    public static EDALogger logger;
    private static final String TAG = "SpeedtestService";
    /**
     * time_format gives the clock part of i and a messages. meas_time_format stamps the storeLog
     * log line, and time_format2 stamps the stored summary text.
     */
    private static final SimpleDateFormat time_format = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static final SimpleDateFormat meas_time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SimpleDateFormat time_format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Broadcast when the notification's STOP button reaches onStartCommand. The same string is
     * also used as the extra key, with the value "stop".
     */
    public static final String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";
    /**
     * The policy being executed, replaced by each start intent that has extras. name selects the
     * measurement kind, and value carries duration, interval, repetition, bboxes, real_time,
     * automotive, parallel_streams and measurement_server. Because it is static,
     * StoreTask.onPostExecute can read it without a service reference.
     */
    public static Action action;
    public LocalBroadcastManager broadcaster;
    /**
     * True only between onServiceConnected and a disconnect or unbind. Every use of probe in the
     * receiver and in storeLog is guarded by it.
     */
    boolean probeBound;
    /**
     * Set to true by each start method. The receiver sets it back to false when an Uplink,
     * Downlink or Latency run has used up its window. A single_policy STORE only persists data
     * while this is false.
     */
    static boolean measuring;
    /**
     * Runs still allowed. It is loaded from action.value.repetition and decreased by one just
     * before each run is started.
     */
    static int remainingRepeats;
    /**
     * Seconds left in the current run's window for the Uplink, Downlink and Latency actions. The
     * receiver shrinks it after each finished task.
     */
    int remainingDuration;
    /**
     * Created by setInterval. stopMeasurements and onDestroy shut it down.
     */
    private ScheduledExecutorService repeater;
    private ProbeService probe;
    private TelephonyManager telephony_manager;
    private TelephonyApi.MyPhoneStateListener myPhoneStatelistener;
    private ServerConfig server_config;
    private HttpUplinkTask task_ul;      // AsyncTask api do not allow multiple simultaneous tasks
    private HttpDownlinkTask task_dl;    // using derived classes solves this problem.
    private LatencyTask task_ping;
    // Measurements timings
    private long start_time;
    /**
     * Milliseconds since start_time. The receiver computes it after each task to decide whether
     * the window still has time left.
     */
    private long elapsed_time;
    // Collected measurements
    private UplinkInfo uplink;
    private DownlinkInfo downlink;
    private LatencyInfo latency;
    /**
     * List form of latency expected by Measurement. storeLog rebuilds it on every call.
     */
    private LinkedList<LatencyInfo> latencies;
    /**
     * Copied from action.id in init. It stays -1 if init never gets that far.
     */
    private int policy_id = -1;
    /**
     * Null until storeLog first sets it to "speedtest". The log line in storeLog is built before
     * that assignment.
     */
    private String policy_type = null;
    private String eda_id = null;

    /**
     * pmm_events and available_mnc are rebuilt on every storeLog call and handed to the
     * Measurement.
     */
    private ArrayList<Boolean> pmm_events = null;
    private ArrayList<Integer> available_mnc = null;
    /**
     * Final and null, so every Measurement built here receives null for this argument.
     */
    private final ArrayList<Integer> available_mcc = null;


 /**
  * Handles every local broadcast that onCreate registers. Any exception thrown while handling one
  * is caught at the bottom and logged, so a malformed intent or a null action does not take down
  * the service.
  */
 private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressLint("SyntheticAccessor")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        // Sent to begin runs, for example when the action uses bboxes and init
                        // therefore started nothing.
                        case "ACTION_START_MEASUREMENTS":
                            startMeasurements();
                            break;
                        case "ACTION_STOP_MEASUREMENTS":
                            stopMeasurements();
                            break;
                        // The "task" extra names which measurement finished, and its result is
                        // read from the "measurement" parcelable extra.
                        case "com.ericsson.eda.android.edalib.STORE":
                            if (intent.getStringExtra("task") != null) {
                                switch (intent.getStringExtra("task")) {
                                    case "downlink":
                                        // For a Speedtest action this is the first step of the
                                        // chain: downlink, then latency, then uplink.
                                        downlink = intent.getParcelableExtra("measurement");
                                        uplink = null;
                                        latency = null;
                                        // Stored before the UI result is sent, while downlink is
                                        // still set and uplink and latency are null.
                                        storeLog(intent.getStringExtra("task"));
                                        // At most two fraction digits, with the default locale's
                                        // separators.
                                        DecimalFormat df_d = new DecimalFormat();
                                        df_d.setMaximumFractionDigits(2);
                                        if (downlink != null) {
                                            // An empty list, or a list whose first sample is -1,
                                            // is shown as not available instead of being averaged.
                                            if ((!downlink.downlink_speeds_list.isEmpty() && downlink.downlink_speeds_list.get(0) == -1)) {
                                                sendResult("dnot available");
                                            } else if (downlink.downlink_speeds_list.isEmpty()) {
                                                sendResult("dnot available");
                                            } else {
                                            // Example: speeds [10.0, 20.5] average to 15.25, and
                                            // the message sent is "d15.25 Mbps".
                                            sendResult("d" + df_d.format(calculateAverage(downlink.downlink_speeds_list)) + " Mbps");
                                            }
                                        } else {
                                            Log.e("EDA_app_SpeedtestService", "downlink null");
                                            logger.sendLog("ERROR", "SpeedtestService", "downlink null");
                                            sendResult("dnot available");
                                        }
                                        // For Speedtest, latency is started next, with the full
                                        // action duration instead of the remaining window.
                                        if("Speedtest".equals(action.name)){
                                            startLatencyMeasurement(SpeedtestService.action.value.duration);
                                            downlink = null;
                                        }
                                        else {
                                            // For Downlink, the run repeats inside the same
                                            // window. Example: remainingDuration 30 and
                                            // elapsed_time 12000 ms gives 12000 < 30000, so
                                            // remainingDuration becomes (30000 - 12000) / 1000 =
                                            // 18 and a new 18-second downlink starts. Each start
                                            // method resets start_time, so the next check measures
                                            // only the newer task.
                                            elapsed_time = (System.currentTimeMillis() - start_time);
                                            Log.i("EDA_app_SpeedtestService", "elapsed_time: " + elapsed_time);
                                            Log.i("EDA_app_SpeedtestService", "duration: " + remainingDuration);
                                            if (elapsed_time < remainingDuration * 1000) {
                                                Log.i("EDA_app_SpeedtestService", "here");
                                                // The long division truncates, so 17500 ms left
                                                // becomes 17 seconds. The result is always below the
                                                // old value, so Math.toIntExact cannot overflow
                                                // here.
                                                remainingDuration = Math.toIntExact((remainingDuration * 1000L - elapsed_time)/1000);
                                                startDownlinkMeasurement(remainingDuration);
                                            }
                                            else //remaining time is over.
                                                measuring = false;
                                        }
                                        break;
                                    case "uplink":
                                        // Uplink is the last step of the Speedtest chain and also
                                        // a stand-alone action.
                                        uplink = intent.getParcelableExtra("measurement");
                                        downlink = null;
                                        latency = null;
                                        // Stored while uplink is the only result set, so the
                                        // Measurement carries uplink only.
                                        storeLog(intent.getStringExtra("task"));
                                        DecimalFormat df_u = new DecimalFormat();
                                        df_u.setMaximumFractionDigits(2);

                                        if (uplink != null) {
                                            // This matches the downlink case: an empty list or a
                                            // first sample of -1 gives "unot available".
                                            if (!uplink.uplink_speeds_list.isEmpty() && uplink.uplink_speeds_list.get(0) != -1) {
                                                sendResult( "u" + df_u.format(calculateAverage(uplink.uplink_speeds_list)) + " Mbps");
                                            } else {
                                                sendResult("unot available");
                                            }
                                        } else {
                                            Log.e("EDA_app_SpeedtestService", "UPLINK : uplink null");
                                            logger.sendLog("ERROR", "SpeedtestService", "UPLINK : uplink null");
                                            sendResult("unot available");
                                        }
                                        // Already stored and reported, so it is cleared here. This
                                        // keeps it from leaking into a later storeLog call, such
                                        // as a single_policy store.
                                        uplink = null;
                                        // For "Speedtest", uplink is the last step. Nothing starts
                                        // here, and the next repeater tick starts a new downlink
                                        // while repeats are left.
                                        if("Uplink".equals(action.name)){
                                            // Same window logic as the downlink case, restarting
                                            // uplink while time is left.
                                            elapsed_time = (System.currentTimeMillis() - start_time);
                                            Log.i("EDA_app_SpeedtestService", "elapsed_time: " + elapsed_time);
                                            Log.i("EDA_app_SpeedtestService", "duration: " + remainingDuration);
                                            if (elapsed_time < remainingDuration * 1000) {
                                                Log.i("EDA_app_SpeedtestService", "here");
                                                remainingDuration = Math.toIntExact((remainingDuration * 1000L - elapsed_time)/1000);
                                                startUplinkMeasurement(remainingDuration);
                                            }
                                            else //remaining time is over.
                                                measuring = false;
                                        }
                                        break;
                                    case "latency":
                                        // For Speedtest this is the middle step, between downlink
                                        // and uplink.
                                        latency = intent.getParcelableExtra("measurement");
                                        uplink = null;
                                        downlink = null;
                                        DecimalFormat df_l = new DecimalFormat();
                                        df_l.setMaximumFractionDigits(2);
                                        if (latency != null) {
                                            if (latency.latency_list != null) {
                                                if (latency.latency_average != null) {
                                                    // An average of 0.1 ms or less is reported as not
                                                    // available. Example: an average of 0.05 sends "lnot
                                                    // available".
                                                    if (latency.latency_average <= 0.1f) {
                                                        Log.e("EDA_app_SpeedtestService", "LATENCY : latency_list <= 0.1f");
                                                        logger.sendLog("INFO", "SpeedtestService", "LATENCY : latency_list <= 0.1f");
                                                        sendResult("lnot available");
                                                    } else {
                                                        Log.i("EDA_app_SpeedtestService","LATENCY : latency and latency_list not null");
                                                        logger.sendLog("INFO", "SpeedtestService", "LATENCY : latency and latency_list not null");
                                                        // Jitter is the spread between the max and min
                                                        // extras, each 0 when absent. Example: max 48.2 and
                                                        // min 20.1 sends "j28.1 ms", then the l message with
                                                        // the average.
                                                        float max = intent.getFloatExtra("max", 0);
                                                        float min = intent.getFloatExtra("min", 0);
                                                        Log.i("EDA_app_SpeedtestService", "jitter: " + (max - min));
                                                        sendResult("j"+ df_l.format((max - min)) + " ms");
                                                        sendResult("l"+df_l.format(latency.latency_average) + " ms");
                                                    }
                                                } else {
                                                    // When the list exists but the average is null, only
                                                    // a log line is written and no result message is
                                                    // sent.
                                                    Log.e("EDA_app_SpeedtestService", "LATENCY : latency_average null");
                                                    logger.sendLog("INFO", "SpeedtestService", "LATENCY : latency_average null");
                                                }
                                            } else {
                                                Log.e("EDA_app_SpeedtestService", "LATENCY : latency_list null");
                                                logger.sendLog("INFO", "SpeedtestService", "LATENCY : latency_list null");
                                                sendResult("lnot available");
                                            }
                                        } else {
                                            Log.e("EDA_app_SpeedtestService", "LATENCY : latency null");
                                            logger.sendLog("ERROR", "SpeedtestService", "LATENCY : latency null");
                                            sendResult("lnot available");
                                        }
                                        // Stored after the messages but before latency is cleared,
                                        // so the Measurement still includes the latency list.
                                        storeLog(intent.getStringExtra("task"));
                                        latency = null;
                                        // For Speedtest the chain continues with uplink, using the
                                        // full action duration.
                                        if("Speedtest".equals(action.name)){
                                            startUplinkMeasurement(SpeedtestService.action.value.duration);
                                        }
                                        else {
                                            // Same window logic as the downlink case, restarting
                                            // latency while time is left.
                                            elapsed_time = (System.currentTimeMillis() - start_time);
                                            Log.i("EDA_app_SpeedtestService", "elapsed_time: " + elapsed_time);
                                            Log.i("EDA_app_SpeedtestService", "duration: " + remainingDuration);
                                            if (elapsed_time < remainingDuration * 1000) {
                                                Log.i("EDA_app_SpeedtestService", "here");
                                                remainingDuration = Math.toIntExact((remainingDuration * 1000L - elapsed_time)/1000);
                                                startLatencyMeasurement(remainingDuration);
                                            }
                                            else //remaining time is over.
                                                measuring = false;
                                        }
                                        break;
                                    // Persists radio and handover data with no speed results, and
                                    // only when no run is in progress, so a running chain's
                                    // buffers are not consumed.
                                    case "single_policy":
                                        downlink = null;
                                        uplink = null;
                                        latency = null;
                                        if(!measuring)
                                            storeLog(intent.getStringExtra("task"));
                                        break;
                                }
                            }
                            break;
                        // Position updates. A task of out_of_bbox or no_bbox sends the last
                        // radio's position to the UI. With no task extra, radios are stored only
                        // when the action has bboxes.
                        case "com.ericsson.eda.android.edalib.VALUE":
                            if (intent.getStringExtra("task") != null) {
                                String task = intent.getStringExtra("task");
                                if (task != null) {
                                    // The match is by substring, and out_of_bbox is tested first.
                                    if (task.contains("out_of_bbox")) {
                                        if (probeBound) {
                                            // Nothing is sent while the probe is unbound or has no
                                            // radio samples yet.
                                            LinkedList<RadioInfo> radios = probe.getRadios();
                                            if (radios != null && !radios.isEmpty()) {
                                                RadioInfo last_radio = radios.getLast();
                                                Double latitude = null;
                                                Double longitude = null;
                                                String provider = null;
                                                Double altitude = null;
                                                Float acc = null;
                                                Float bear = null;

                                                DecimalFormat df = new DecimalFormat();
                                                // Coordinates and the other location fields are
                                                // shown with up to five fraction digits.
                                                df.setMaximumFractionDigits(5);
                                                LocationInfo locationinfo = last_radio.location;
                                                if (locationinfo != null) {
                                                    latitude = locationinfo.latitude;
                                                    longitude = locationinfo.longitude;
                                                    provider = locationinfo.provider;
                                                    altitude = locationinfo.altitude;
                                                    acc = locationinfo.accuracy;
                                                    bear = locationinfo.bearing;
                                                }
                                                //check if eda is out of area
                                                String out_bbox_str;
                                                if (locationinfo != null) {
                                                    // Format: i, clock time, &, network type, &,
                                                    // provider, then latitude, longitude, altitude,
                                                    // accuracy and bearing, each preceded by an
                                                    // apostrophe. Example:
                                                    // "i10:15:00&LTE&gps'1.23456'2.34567'10'5'90".
                                                    out_bbox_str = "i" + time_format.format(new Date()) + "&" + last_radio.net_type + "&" + provider + "'" + df.format(latitude) + "'" + df.format(longitude) + "'" + df.format(altitude) + "'" + df.format(acc) + "'" + df.format(bear);
                                                } else
                                                    out_bbox_str = "i" + time_format.format(new Date()) + "&" + last_radio.net_type + "&" + "not available";
                                                sendResult(out_bbox_str);
                                                Log.i("EDA_app_SpeedtestService", "bboxes : filter else task null ");
                                                // An extra "e" message follows every out_of_bbox
                                                // position message, through sendSignalResult.
                                                sendSignalResult("e");
                                            }
                                        }
                                    } else if (task.contains("no_bbox")) {
                                        // Same lookup as out_of_bbox, but the message starts with
                                        // "a" and no "e" message follows.
                                        if (probeBound) {
                                            LinkedList<RadioInfo> radios = probe.getRadios();
                                            if (radios != null && !radios.isEmpty()) {
                                                RadioInfo last_radio = radios.getLast();
                                                Double latitude = null;
                                                Double longitude = null;
                                                String provider = null;
                                                Double altitude = null;
                                                Float acc = null;
                                                Float bear = null;

                                                DecimalFormat df = new DecimalFormat();
                                                df.setMaximumFractionDigits(5);
                                                LocationInfo locationinfo = last_radio.location;
                                                if (locationinfo != null) {
                                                    latitude = locationinfo.latitude;
                                                    longitude = locationinfo.longitude;
                                                    provider = locationinfo.provider;
                                                    altitude = locationinfo.altitude;
                                                    acc = locationinfo.accuracy;
                                                    bear = locationinfo.bearing;
                                                }
                                                String in_str;
                                                if (locationinfo != null) {
                                                    in_str = "a" + time_format.format(new Date()) + "&" + last_radio.net_type + "&" + provider + "'" + df.format(latitude) + "'" + df.format(longitude) + "'" + df.format(altitude) + "'" + df.format(acc) + "'" + df.format(bear);
                                                } else
                                                    in_str = "a" + time_format.format(new Date()) + "&" + last_radio.net_type + "&" + "not available";
                                                sendResult(in_str);
                                            }
                                        }
                                    }
                                }
                            } else {
                                //CHECK IF BBOX ARE ENABLED
                                ArrayList bboxes = action.value.bboxes;
                                // storeLog(null) keeps the probe's buffers flowing into the
                                // database even while no speed run is active.
                                if (bboxes != null && !bboxes.isEmpty()) {
                                    storeLog(null);
                                }
                            }
                            break;
                        case "com.ericsson.eda.android.edalib.TERMINATE":
                            // Stops the Scheduler's fetching before stopping the service.
                            // onDestroy then shuts the repeater, cancels tasks and unbinds.
                            Scheduler.getInstance(context).stopFetch();
                            stopSelf(); //stop speedtest service
                            break;

                    }
                }
            } catch (Exception e) {
                // Catches everything, including a NullPointerException when action or logger is
                // not yet set, so the receiver stays registered.
                e.printStackTrace();
                Log.e("EDA_app_SpeedtestService", "Exception Speedtest receiver: " + e.toString());
                logger.sendLog("Error", "SpeedtestService", "Exception Speedtest receiver: " + e.toString());
            }

        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    final ServiceConnection probeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("EDA_app_SpeedtestService", "onServiceConnected");
            logger.sendLog("INFO", "SpeedtestService", "onServiceConnected");
            // The binder must be a ProbeService.ProbeBinder, or this cast throws. probe and
            // probeBound are set before init because init checks probeBound and calls into probe.
            ProbeService.ProbeBinder binder = (ProbeService.ProbeBinder) service;
            probe = binder.getService();
            probeBound = true;
            init();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i("EDA_app_SpeedtestService", "onServiceDisconnected");
            logger.sendLog("INFO", "SpeedtestService", "onServiceDisconnected");
            // probe keeps its old reference, but with probeBound false the receiver and storeLog
            // no longer use it.
            probeBound = false;
        }
    };

    /**
     * Points the shared server_config at the action's measurement server when one is given. If
     * server_config is null, the configured URL is left as it is.
     */
    private void applyCustomSettings() {
        Log.i("EDA_app_SpeedtestService", "applyCustomSettings");
        logger.sendLog("INFO", "SpeedtestService", "applyCustomSettings");
        if( !action.value.measurement_server.isEmpty() && server_config != null)
            server_config.url = action.value.measurement_server;
    }

    /**
     * Returns 0 for a null or empty list, and the arithmetic mean otherwise. Example: [4, 6, 11]
     * gives 21 / 3 = 7. It is static so that StoreTask can also use it.
     */
    private static float calculateAverage(List<Float> speeds) {
        Log.i("EDA_app_SpeedtestService", "calculateAvg");
        logger.sendLog("INFO", "SpeedtestService", "calculateAvg");
        float sum = 0;
        if(speeds == null) return 0;
        int count = speeds.size();
        if(count == 0) return 0;
        for (int i = 0; i < count; i++)
            sum = sum + speeds.get(i);
        return sum / count;
    }

    /**
     * Runs once the probe connects. If there is no action or no fine location permission, it
     * unbinds and stops the service. Otherwise it sets up location requests and, only when the
     * probe has a location client, real-time publishing, the server override, the stream floor and
     * the first run. When bboxes exist nothing starts here, and runs wait for
     * ACTION_START_MEASUREMENTS.
     */
    private void init() {
        Log.i("EDA_app_SpeedtestService", "init");
        logger.sendLog("INFO", "SpeedtestService", "init");
        if (action == null || !PermissionHandler.fineLocationPermissionGranted()) {
            unbindService(probeConnection); // unbind Probe service
            probeBound = false;
            stopSelf();
        }
        else if(probeBound)
        {
            // Location requests are configured before the client check below, which reads whether
            // the probe ended up with a location client.
            probe.initLocationRequests(action);
            // Check if Probe service is still running
            if (probe.getLocationClient() != null) {
                // real_time turns on the publisher's real-time sync. On API 30 and up it also
                // listens for display info changes, and onDestroy removes that listener.
                if (action.value.real_time) {
                    AzurePublisher.getInstance(this).initRealSync();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            try {
                                telephony_manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                if (telephony_manager != null) {
                                    myPhoneStatelistener = new TelephonyApi.MyPhoneStateListener();
                                    telephony_manager.listen(myPhoneStatelistener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                Log.e("EDA_app_SpeedtestService", e.toString());
                            }
                    }
                }

                applyCustomSettings();
                policy_id = action.id;
                // A parallel_streams value of 0 or less becomes 1. This changes the shared action
                // object that later tasks receive.
                if(action.value.parallel_streams < 1)
                    action.value.parallel_streams = 1;

                //CHECK IF BBOX ARE ENABLED
                ArrayList bboxes = action.value.bboxes;
                // This path uses the same repeat logic as startMeasurements.
                if( bboxes == null || bboxes.isEmpty()) {
                    Log.i("EDA_app_SpeedtestService", "bboxes empty or null");
                    remainingRepeats = action.value.repetition;
                    Log.i("EDA_app_SpeedtestService", "repeats: " + remainingRepeats);
                    Log.i("EDA_app_SpeedtestService", "action.value.interval: " + action.value.interval);
                    // With interval 0 there is no repeater, so one run starts at once and
                    // remainingRepeats is only decreased here. Nothing later starts another run
                    // from it.
                    if (action.value.interval == 0) {
                        remainingDuration = action.value.duration;
                        remainingRepeats -= 1;
                        // Speedtest begins with downlink like Downlink does. The receiver carries
                        // the chain on to latency and uplink.
                        switch (action.name) {
                            case "Uplink":
                                startUplinkMeasurement(action.value.duration);
                                break;
                            case "Speedtest":
                            case "Downlink":
                                startDownlinkMeasurement(action.value.duration);
                                break;
                            case "Latency":
                                startLatencyMeasurement(action.value.duration);
                                break;
                            default:
                                Log.e("EDA_app_SpeedtestService", "Wrong action name: " + action.name);
                                break;
                        }
                    } else {
                        // Otherwise the repeater starts the first run on its immediate first tick.
                        setInterval();
                    }
                }
            }
        }
    }

    /**
     * Ticks every action.value.interval seconds, starting at once. On each tick: a downlink or
     * uplink task still pending or running is cancelled and that tick does nothing else. If not, a
     * run starts while repeats remain. When none remain, the service finishes. Example: repetition
     * 3, interval 60 and short runs start at 0, 60 and 120 s, and the tick at 180 s ends the
     * service.
     */
    private void setInterval() {
            Log.i("EDA_app_SpeedtestService", "setInterval");
            logger.sendLog("INFO", "SpeedtestService", "setInterval");
            // Each call creates a new single-thread executor, so ticks never overlap one another.
            repeater = Executors.newSingleThreadScheduledExecutor();
            repeater.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Only the downlink and uplink tasks are checked here. The status of the
                    // latency task does not affect this test.
                    if (isTaskRunning()) { // stop any running task
                        cancelAllTasks();
                    }
                    else if ("Speedtest".equals(action.name) && remainingRepeats > 0) {
                        // For Speedtest, remainingDuration is not reset, because each step of the
                        // chain uses the full action duration.
                        remainingRepeats -= 1;
                        startDownlinkMeasurement(action.value.duration);
                    }
                    else if (remainingRepeats > 0) {
                        // Each new run gets a fresh window equal to the action duration.
                        measuring = true;
                        remainingDuration = action.value.duration;
                        remainingRepeats -= 1;
                        switch (action.name) {
                            case "Uplink":
                                startUplinkMeasurement(action.value.duration);
                                break;
                            case "Downlink":
                                startDownlinkMeasurement(action.value.duration);
                                break;
                            case "Latency":
                                startLatencyMeasurement(action.value.duration);
                                break;
                            default:
                                Log.e("EDA_app_SpeedtestService", "Wrong action name: " + action.name);
                                break;
                        }
                    } else {
                        Log.i("EDA_app_SpeedtestService", "All repeats are executed.");
                        // The pending data is synced before the service stops.
                        AzurePublisher.getInstance(EDALib.getContext()).syncNow();
                        stopMeasurements();
                        // probeBound is cleared after unbinding, so onDestroy does not unbind a
                        // second time.
                        unbindService(probeConnection); // unbind Probe service
                        probeBound = false;
                        stopSelf();
                    }
                }
            }, 0, action.value.interval, TimeUnit.SECONDS);
    }

    /**
     * Puts the service in the foreground with an ongoing notification that has STOP and OPEN
     * buttons. onCreate calls it before anything else runs.
     */
    private void startMyOwnForeground() {
        Log.i("EDA_app_SpeedtestService", "startSpeedTestForeground");
        logger.sendLog("INFO", "SpeedtestService", "StartSpeedTestForeground");

        Notification notification;
        Intent notificationIntent = new Intent(this, edaMainActivity.class);
        // Brings an existing edaMainActivity to the top instead of stacking a new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_IMMUTABLE sets the mutability that API 31 and later require. FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Delivered back to onStartCommand with the action "STOP".
        Intent stopIntent = new Intent(this, SpeedtestService.class);
        stopIntent.setAction("STOP");
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0,
                stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist from API 26. Creating a channel whose id already exists
        // keeps that channel, so repeating this on every onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.ericsson.android.eda.edalib";
            String channelName = "SpeedTest Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notice)
                    .setContentTitle("SpeedTest Service")
                    .setContentText("EDA is running in background")
                    .setPriority(NotificationManager.IMPORTANCE_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .addAction(R.drawable.ic_notice, "STOP", pendingStopIntent)
                    .addAction(R.drawable.ic_notice, "OPEN", pendingIntent)
                    .build();
        }else {
            // Before API 26 the builder is made without a channel id, and the title carries the
            // whole message.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notice)
                    .setContentTitle("EDA SpeedTest Service is running in background")
                    .setPriority(NotificationManager.IMPORTANCE_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .addAction(R.drawable.ic_notice, "STOP", pendingStopIntent)
                    .addAction(R.drawable.ic_notice, "OPEN", pendingIntent)
                    .build();
        }
        // The notification id must be nonzero for startForeground, and 2 is used here.
        startForeground(2, notification);
    }

    /**
     * Builds one Measurement from whichever single result field is set, the probe's radio samples
     * and its handovers. StoreTask inserts it, and the probe's buffers are then cleared. When no
     * radios were collected, a placeholder radio marked WIFI or UNKNOWN is stored instead. Nothing
     * happens while the probe is unbound.
     */
    private void storeLog(String task) { // store measurements
        pmm_events = new ArrayList();
        available_mnc = new ArrayList();
        // The empty list from the line above is replaced by the stored events from
        // PreferenceManager.
        pmm_events = PreferenceManager.getPmmEvents();
        // available_mnc is rebuilt on each call, so it always holds exactly this one entry.
        available_mnc.add(202);

        Log.i("EDA_app_SpeedtestService", "storeLog");
        logger.sendLog("INFO", "SpeedtestService", "storeLog");
        if (probeBound) {
            LinkedList<HandoverInfo> handovers;
            LinkedList<RadioInfo> radios;
            // Automotive actions store every buffered radio sample. Other actions store only the
            // latest sample, or none at all.
            if (action.value.automotive) {
                radios = probe.getRadios();
            }
            else {
                RadioInfo last_radio = probe.getLastRadio();
                if(last_radio != null) {
                    radios = new LinkedList<>();
                    radios.add(last_radio);
                }
                else {
                    radios = null;
                    Log.i("EDA_app_SpeedtestService", "last_radio is null");
                    logger.sendLog("WARNING", "SpeedtestService", "last_radio is null");
                }
            }
            //latency and jitter measurement
            if(latency == null || uplink != null) {
                // A latency list is attached only for a latency result, never alongside an uplink
                // result.
                latencies = null;
                Log.i("EDA_app_SpeedtestService", "latency is null");
                logger.sendLog("WARNING", "SpeedtestService", "latency is null");
            }
            else {
                latencies = new LinkedList<>();
                latencies.add(latency);
            }
            //handovers measurement
            handovers = probe.getHandovers();
            // The telephony api is used below only to test for Wi-Fi when a placeholder radio is
            // needed.
            telephony_manager = (TelephonyManager)
                    getSystemService(Context.TELEPHONY_SERVICE);
            TelephonyApi telephony_api = new TelephonyApi(telephony_manager);
            // Log line only, for example "<time> speedtest radios 5 downlink 10".
            String store_str = meas_time_format.format(new Date()) + " " + policy_type + " ";
            if (radios != null)
                store_str += "radios " + radios.size();
            else
                store_str += "radios null";

            if (downlink != null)
                store_str += " downlink " + downlink.downlink_speeds_list.size() + " ";
            else if (uplink != null)
                store_str += " uplink " + uplink.uplink_speeds_list.size() + " ";
            else if (latency != null)
                store_str += " latency " + latency.latency_average+ " ";
            else
                store_str += "downlink-uplink-latency null ";
            Log.i("EDA_SpeedtestService","storing measurement : "+store_str);
            logger.sendLog("INFO", "SpeedtestService", "storing measurement : "+store_str);

            // Normal path: the measurement spans start_time to now, and clearing the probe's
            // buffers makes the next store start with fresh samples.
            if (radios != null) {
                // Unlike the placeholder branches, this branch leaves start_time where it is, and
                // the next start method resets it.
                if(!radios.isEmpty()) {
                    Log.i("EDA_app_SpeedtestService", "Not empty radios list.");
                    Log.i("EDA_app_SpeedtestService", "radios :" + radios.size());
                    long end_time = System.currentTimeMillis();
                    policy_type = "speedtest";
                    eda_id = PreferenceManager.getedaID();
                    Measurement measurement = new Measurement(start_time, end_time,policy_type,eda_id, downlink, uplink, latencies, radios, handovers, policy_id, pmm_events, available_mnc, available_mcc);
                    new StoreTask(measurement).execute();
                    probe.clearRadios();
                    probe.clearHandovers();
                }
                //if radio list was empty store measurement with a placeholder radio
                else
                {
                    // An empty buffer is replaced by one placeholder radio. It carries a
                    // timestamp, a network type of WIFI or UNKNOWN and the stored IMSI, and every
                    // other field is null.
                    RadioInfo radio;
                    Log.i("EDA_app_SpeedtestService", "Empty radios list.");
                    logger.sendLog("WARNING", "SpeedtestService", "Empty radios list.");
                    // The Wi-Fi test only decides whether the placeholder is labelled WIFI or
                    // UNKNOWN. Both branches are otherwise the same.
                    if(telephony_api.isWifiConnected()) {
                        radios = new LinkedList<>();
                        radio = new RadioInfo(System.currentTimeMillis(), "WIFI","WIFI", PreferenceManager.getIMSI(),
                                null, null, null, null, null,
                                null, null, null,   null, null, null,null, null, null,
                                null, null, null, null, null, null, null, null, null, null, null, null);
                        radios.add(radio);
                        Log.i("EDA_app_SpeedtestService", "store null radio measurement");
                        logger.sendLog("INFO", "SpeedtestService", "store null radio measurement");
                        // Also sends an "a" message saying the position is not available.
                        updateViewAbnormal(radios);
                        long end_time = System.currentTimeMillis();
                        policy_type = "speedtest";
                        eda_id = PreferenceManager.getedaID();
                        Measurement measurement = new Measurement(start_time, end_time,policy_type,eda_id, downlink, uplink, latencies, radios, handovers, policy_id,pmm_events, available_mnc,available_mcc);
                        new StoreTask(measurement).execute();
                        probe.clearRadios();
                        probe.clearHandovers();
                        // The next measurement's window begins where this one ended.
                        start_time = end_time;
                    }
                    else {
                        radios = new LinkedList<>();
                        radio = new RadioInfo(System.currentTimeMillis(), "UNKNOWN","UNKNOWN", PreferenceManager.getIMSI(),
                                null, null, null, null, null,
                                null, null, null,   null, null, null,null, null, null,
                                null, null, null, null, null, null, null, null, null, null, null, null);
                        radios.add(radio);
                        Log.i("EDA_app_SpeedtestService", "store null radio measurement");
                        logger.sendLog("INFO", "SpeedtestService", "store null radio measurement");
                        updateViewAbnormal(radios);
                        long end_time = System.currentTimeMillis();
                        policy_type = "speedtest";
                        eda_id = PreferenceManager.getedaID();
                        Measurement measurement = new Measurement(start_time, end_time,policy_type,eda_id, downlink, uplink, latencies, radios, handovers, policy_id, pmm_events,available_mnc, available_mcc);
                        new StoreTask(measurement).execute();
                        probe.clearRadios();
                        probe.clearHandovers();
                        start_time = end_time;
                    }
                }
            }
            else //if radio = null:
            {
                // A null list, which means a non-automotive action with no latest radio, gets the
                // same placeholder handling as an empty one.
                RadioInfo radio;
                Log.i("EDA_app_SpeedtestService", "No radios were collected.");
                logger.sendLog("INFO", "SpeedtestService", "No radios were collected.");
                if(telephony_api.isWifiConnected()) {
                    radios = new LinkedList<>();
                    radio = new RadioInfo(System.currentTimeMillis(), "WIFI", "WIFI",PreferenceManager.getIMSI(),
                            null, null, null, null, null,
                            null, null, null, null, null, null, null, null, null,
                            null, null, null, null, null, null, null, null, null, null, null, null);
                    radios.add(radio);
                    Log.i("EDA_app_SpeedtestService", "store null radio measurement");
                    logger.sendLog("INFO", "SpeedtestService", "store null radio measurement");
                    updateViewAbnormal(radios);
                    long end_time = System.currentTimeMillis();
                    policy_type = "speedtest";
                    eda_id = PreferenceManager.getedaID();
                    Measurement measurement = new Measurement(start_time, end_time, policy_type, eda_id, downlink, uplink, latencies, radios, handovers, policy_id, pmm_events, available_mnc, available_mcc);
                    new StoreTask(measurement).execute();
                    probe.clearRadios();
                    probe.clearHandovers();
                    start_time = end_time;
                }
                else{
                    radios = new LinkedList<>();
                    radio = new RadioInfo(System.currentTimeMillis(), "UNKNOWN", "UNKNOWN",PreferenceManager.getIMSI(),
                            null, null, null, null, null,
                            null, null, null, null, null, null, null, null, null,
                            null, null, null, null, null, null, null, null, null, null, null, null);
                    radios.add(radio);
                    Log.i("EDA_app_SpeedtestService", "store null radio measurement");
                    logger.sendLog("INFO", "SpeedtestService", "store null radio measurement");
                    updateViewAbnormal(radios);
                    long end_time = System.currentTimeMillis();
                    policy_type = "speedtest";
                    eda_id = PreferenceManager.getedaID();
                    Measurement measurement = new Measurement(start_time, end_time, policy_type, eda_id, downlink, uplink, latencies, radios, handovers, policy_id,pmm_events,available_mnc, available_mcc);
                    new StoreTask(measurement).execute();
                    probe.clearRadios();
                    probe.clearHandovers();
                    start_time = end_time;
                }
            }
        }
    }

    /**
     * Static AsyncTask that holds no reference to the service. It inserts the Measurement into the
     * database off the main thread, builds a summary text that it saves through PreferenceManager,
     * and in onPostExecute triggers a sync for real-time actions. If the database is closed it
     * reopens it.
     */
    private static class StoreTask extends AsyncTask<Void, Void, Void> {
        private final Measurement measurement;

        StoreTask(Measurement m) {
            measurement = m;
        }

        @SuppressLint({"DefaultLocale", "SyntheticAccessor"})
        @Override
        protected Void doInBackground(Void... params) {
            // If the database is null, nothing is written and nothing is logged.
            EDALibDB db = EDALib.getDatabase();
            if (db != null && db.isOpen()) { //insertion for speedtest
                db.measurements().insertMeasurement(measurement);
                // Read right after the insert, and used to number the summary.
                int last_measurement_id = db.measurements().getLastId();
                float avg_strength = 0;
                String strength = "NaN";
                List<RadioInfo> measurement_radios = new LinkedList<>();
                // Falls back to an empty list, so the sample count below shows 0 when no radios
                // were attached.
                if (measurement.getRadios() != null) {
                    measurement_radios = measurement.getRadios();
                }
                if (measurement_radios != null && measurement_radios.size() > 0) {
                    int num_samples = 0;
                    for (int i = 0; i < measurement_radios.size(); i++){
                        // Only samples with a strength value are averaged. Example: -90, null and
                        // -100 sum to -190 over 2 samples, giving -95.00.
                        if(measurement_radios.get(i).rsrp_rscp_rssi != null) {
                            avg_strength = avg_strength + measurement_radios.get(i).rsrp_rscp_rssi;
                            num_samples++;
                        }
                    }
                    // If no radio has a strength value, num_samples is 0 and 0/0 gives NaN. The
                    // check below is then false, so strength stays "NaN". Only negative averages
                    // are shown.
                    avg_strength = avg_strength / num_samples;
                    if(avg_strength < 0)
                        strength = String.format("%.2f", avg_strength);
                }
                String summary = "";
                // The summary kind follows the same precedence as the storeLog log line: downlink,
                // then uplink, then latency.
                if (measurement.getDownlink() != null) {
                    List<Float> speeds = measurement.getDownlink().downlink_speeds_list;
                    // The sample count is the size of the whole radio list, including samples
                    // without a strength value.
                    summary = "Measurement #" + last_measurement_id + " \nTimestamp: " + time_format2.format(new Date()) + " \nType: Speed test"
                            +  " \nAverage signal strength: " + strength + " dBm (" + measurement_radios.size() + " samples)" + " \nLDownlink: "+ String.format("%.2f", calculateAverage(speeds)) + " Mbps" + " \nStatus: STORED";
                } else if (measurement.getUplink() != null){
                    List<Float> speeds = measurement.getUplink().uplink_speeds_list;
                    summary = "Measurement #" + last_measurement_id + " \nTimestamp: " + time_format2.format(new Date()) + " \nType: Speed test" +  " \nAverage signal strength: " + strength + " dBm (" + measurement_radios.size() + " samples)" + " \nLUplink: "+ String.format("%.2f", calculateAverage(speeds)) + " Mbps" + " \nStatus: STORED";
                }
                else if(measurement.getLatency() != null){
                    measurement.getLatency();
                    // The latency figure is taken from the first element of the latency list.
                    summary = "Measurement #" + last_measurement_id + " \nTimestamp: " + time_format2.format(new Date()) + " \nType: Speed test" +  " \nAverage signal strength: " + strength + " dBm (" + measurement_radios.size() + " samples)" + " \nLLatency: "+ String.format("%.2f", measurement.getLatency().get(0).latency_average) + " ms" + " \nStatus: STORED";
                    Log.i("EDA_app_SpeedtestService",String.format("%.2f", measurement.getLatency().get(0).latency_average));
                }
                else if(measurement.getLatency() == null && measurement.getDownlink() == null &&  measurement.getUplink() == null){
                    // Stores with no result, such as bbox or single_policy stores, still produce a
                    // summary, with an empty L line.
                    summary = "Measurement #" + last_measurement_id + " \nTimestamp: " + time_format2.format(new Date()) + " \nType: Speed test" +  " \nAverage signal strength: " + strength + " dBm (" + measurement_radios.size() + " samples)" + " \nL" + " \nStatus: STORED";
                    Log.i("EDA_app_SpeedtestService","bbox speedtest out of bbox");
                }
                // Saved with its line breaks. The logged copy below has them replaced by spaces.
                PreferenceManager.storeMeasurement(summary);
                summary = summary.replace("\n", " ");
                Log.i("EDA_app_SpeedtestService", "store " + summary);
                logger.sendLog("INFO", "SpeedtestService", "store " + summary);
            } else
            {
                if(db != null && !db.isOpen()){
                    Log.i("EDA_app_SpeedtestService","db is closed");
                    // Reopens the database through EDALib.setDatabase and logs whether that
                    // worked. The insert above is not repeated for this measurement.
                    RoomDatabase reopened_db = EDALib.setDatabase();
                    Log.i("EDA_app_SpeedtestService","db.isOpen() "+ reopened_db.isOpen());
                    logger.sendLog("ERROR", "SpeedtestService", "db.isOpen() " + reopened_db.isOpen());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            // Runs on the main thread and reads the static action, so real-time actions push each
            // stored measurement at once.
            if (action.value.real_time) {
                AzurePublisher.getInstance(EDALib.getContext()).syncNow();
            }
        }
    }

    /**
     * radios must hold at least one element, because getLast throws on an empty list. Every caller
     * passes a one-element placeholder list.
     */
    private void updateViewAbnormal(LinkedList<RadioInfo> radios) {
        Log.i("EDA_app_SpeedtestService", "updateViewAbnornal");
        logger.sendLog("INFO", "SpeedtestService", "updateViewAbnornal");
        RadioInfo last_radio = radios.getLast();
        // Same shape as the no_bbox message without a location: "a", the clock time, &, the
        // network type, &, then "not available".
        String in_str = "a" + time_format.format(new Date()) + "&" + last_radio.net_type + "&" + "not available";
        sendResult(in_str);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so this service runs only as a started
        // service.
        return null;
    }

    @Override
    public void onCreate() {
        // Order matters here. The logger comes first because every later step logs through it, and
        // the probe is bound last because its callback runs init.
        super.onCreate();
        Log.i("EDA_app_SpeedtestService", "onCreate");
        logger = new EDALogger();
        logger.sendLog("INFO", "SpeedtestService", "OnCreate");
        //start foreground service
        startMyOwnForeground();
        broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ericsson.eda.android.edalib.STORE");
        filter.addAction("com.ericsson.eda.android.edalib.VALUE");
        filter.addAction("com.ericsson.eda.android.edalib.TERMINATE");
        filter.addAction("ACTION_STOP_MEASUREMENTS");
        filter.addAction("ACTION_START_MEASUREMENTS");
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Bind Probe service
        Intent intent = new Intent(this, ProbeService.class);
        // BIND_AUTO_CREATE starts ProbeService if it is not running. probeConnection then calls
        // init.
        bindService(intent, probeConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // shutdown stops future repeater ticks but does not interrupt a tick that is already
        // running.
        super.onDestroy();
        Log.i("EDA_app_SpeedtestService", "onDestroy");
        logger.sendLog("INFO", "SpeedtestService", "onDestroy");
        // Cancel repeater & tasks here
        if (repeater != null && !repeater.isShutdown())
            repeater.shutdown();
        // Cancelling finished or never-started tasks is harmless, and null tasks are skipped.
        cancelAllTasks();
        if(receiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Undoes the display info listener that init registered for real-time actions.
        if (telephony_manager != null && myPhoneStatelistener != null)
            telephony_manager.listen(myPhoneStatelistener, PhoneStateListener.LISTEN_NONE);

        // The probeBound check avoids a second unbind, since unbinding a connection that is not
        // bound throws IllegalArgumentException.
        if (probeBound && probeConnection != null) {
            unbindService(probeConnection);
            probeBound = false;
        }
        stopForeground(true);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("EDA_app_SpeedtestService", "onStartCommand");
        logger.sendLog("INFO", "SpeedtestService", "onStartCommand");
        // Each start intent with extras replaces the static action and server_config. The STOP
        // intent from the notification has no extras, so the current action stays.
        String action_name;
        if (intent != null) {
            action_name = intent.getAction();
            if (intent.getExtras() != null) {
                action = intent.getExtras().getParcelable("action");
                server_config = intent.getExtras().getParcelable("servers");
            }
            // STOP removes the notification and broadcasts ACTION_STOP_SERVICE, but does not stop
            // the service itself.
            if (action_name != null) { //handle stop action
                if (action_name.equals("STOP")) {
                    stopForeground(true);
                    Intent broadcast_intent = new Intent(ACTION_STOP_SERVICE);
                    broadcast_intent.putExtra (ACTION_STOP_SERVICE, "stop");
                    broadcaster.sendBroadcast(broadcast_intent);
                }
            }
        }
        // START_STICKY asks the system to restart the service after it is killed. That restart
        // delivers a null intent, which leaves the static action unchanged.
        return START_STICKY;

    }

    void cancelAllTasks() {
        // cancel(true) also interrupts a task's background thread. The tasks are not set back to
        // null, so isTaskRunning reads their final status.
        Log.i("EDA_app_SpeedtestService", "cancelAllTasks");
        logger.sendLog("INFO", "SpeedtestService", "cancelAllTasks");
        if (task_dl != null) {
            task_dl.cancel(true);
        }
        if (task_ul != null) {
            task_ul.cancel(true);
        }
        if (task_ping != null) {
            task_ping.cancel(true);
        }
    }

    /**
     * Checks if a downlink or uplink task is pending or running
     *
     * @return boolean
     */
    boolean isTaskRunning() {
        // True when the downlink or uplink task is pending or running. A cancelled or finished
        // task reports FINISHED and makes this false. The latency task is not checked.
        return ((task_dl != null && (task_dl.getStatus() == AsyncTask.Status.PENDING || task_dl.getStatus() == AsyncTask.Status.RUNNING)) ||
                (task_ul != null && (task_ul.getStatus() == AsyncTask.Status.PENDING || task_ul.getStatus() == AsyncTask.Status.RUNNING))
        );
    }

    void startDownlinkMeasurement(int remaining_time) {
        // Clears old results, resets start_time for the window check in the receiver, and sets
        // measuring to true. An AsyncTask instance can execute only once, so a new downlink task
        // is created for every run.
        Log.i("EDA_app_SpeedtestService", "startHttpDownlinkMeasurement");
        logger.sendLog("INFO", "SpeedtestService", "startHttpDownlinkMeasurement");
        downlink = null;
        uplink = null;
        latency = null;
        start_time = System.currentTimeMillis();
        measuring = true;
        // remaining_time is passed in seconds and is copied into the Task holder when the task is
        // created.
        SpeedtestService.Task task = new SpeedtestService.Task(action, server_config, probe, remaining_time);
        task_dl = new HttpDownlinkTask(task);
        task_dl.execute();
    }


    void startUplinkMeasurement(int remaining_time) {
        // Same steps as startDownlinkMeasurement, for the uplink task.
        Log.i("EDA_app_SpeedtestService", "startHttpUplinkMeasurement");
        logger.sendLog("INFO", "SpeedtestService", "startHttpUplinkMeasurement");
        downlink = null;
        uplink = null;
        latency = null;
        start_time = System.currentTimeMillis();
        measuring = true;
        SpeedtestService.Task task = new SpeedtestService.Task(action, server_config, probe, remaining_time);
        task_ul = new HttpUplinkTask(task);
        task_ul.execute();
    }

    void startLatencyMeasurement(int remaining_time) {
        // Same steps as startDownlinkMeasurement, for the latency task.
        Log.i("EDA_app_SpeedtestService", "startLatencyMeasurement");
        logger.sendLog("INFO", "SpeedtestService", "startLatencyMeasurement");
        downlink = null;
        uplink = null;
        latency = null;
        start_time = System.currentTimeMillis();
        measuring = true;
        SpeedtestService.Task task = new SpeedtestService.Task(action, server_config, probe, remaining_time);
        task_ping = new LatencyTask(task);
        task_ping.execute();
    }

    /**
     * Sends the message as a local broadcast. Its first letter encodes the kind of result, as
     * listed at SPEEDTEST_SERVICE_INTENT.
     */
    public void sendResult(String message) {
        Intent intent = new Intent(SPEEDTEST_SERVICE_INTENT);
        intent.putExtra(SPEEDTEST_SERVICE_MEASUREMENT, message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Builds exactly the same intent as sendResult, so listeners cannot tell the two senders
     * apart.
     */
    public void sendSignalResult(String message) {
        Intent intent = new Intent(SPEEDTEST_SERVICE_INTENT);
        intent.putExtra(SPEEDTEST_SERVICE_MEASUREMENT, message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handler for ACTION_START_MEASUREMENTS. It runs the same start logic as init's no-bbox path:
     * one immediate run when interval is 0, otherwise the repeater.
     */
    public void startMeasurements(){
        Log.i("EDA_app_SpeedtestService", "bbox  start measurements" );
        logger.sendLog("INFO", "SpeedtestService", "bbox  start measurements");
        remainingRepeats = action.value.repetition;
        Log.i("EDA_app_SpeedtestService", "repeats: "+remainingRepeats);
        Log.i("EDA_app_SpeedtestService", "action.value.interval: "+action.value.interval);
        if (action.value.interval == 0){
            remainingDuration = action.value.duration;
            remainingRepeats = remainingRepeats  - 1;
            switch (action.name) {
                case "Uplink":
                    startUplinkMeasurement( action.value.duration);
                    break;
                case "Speedtest":
                case "Downlink":
                    startDownlinkMeasurement( action.value.duration);
                    break;
                case "Latency":
                    startLatencyMeasurement( action.value.duration);
                    break;
                default:
                    Log.e("EDA_app_SpeedtestService", "Wrong action name: "+action.name);
                    break;
            }
        }else{
            setInterval();
        }
    }

    /**
     * Used for ACTION_STOP_MEASUREMENTS and by the repeater's final tick. It shuts down future
     * ticks and cancels running tasks, but does not change measuring.
     */
    public void stopMeasurements() { // stop any running task
        Log.i("EDA_app_SpeedtestService", "bbox stop measurements");
        logger.sendLog("INFO", "SpeedtestService", "bbox stop measurements");
        if (repeater != null && !repeater.isShutdown())
            repeater.shutdown();
        cancelAllTasks();
    }

    /**
     * Parameters handed to each measurement task: the action, the server configuration, the probe
     * reference and the seconds left in the window. The fields are public so the task classes in
     * another package can read them.
     */
    public static class Task {
        public Action action;
        public ServerConfig config;
        public ProbeService probe;
        /**
         * Copied when the task is created, so later changes to remainingDuration do not reach a
         * task that is already running.
         */
        public int remaining_time;

        Task(Action action, ServerConfig config, ProbeService probe, int remaining_time) {
            this.action = action;
            this.config = config;
            this.probe = probe;
            this.remaining_time = remaining_time;
        }
    }
}
