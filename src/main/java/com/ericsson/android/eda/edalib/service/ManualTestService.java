/*
 * Runs one manual network test as a fixed chain of latency, downlink and uplink measurements, then
 * stores the combined result. onCreate registers a local receiver for STORE and MANUAL_INFO
 * broadcasts and binds to ProbeService. When the probe connects, initMeasurements starts the
 * latency task. Each STORE result is accepted only when the earlier stages' static fields are
 * filled in; it is published through sendResult, and then the next stage starts. The uplink result
 * triggers storeLog, which saves a ManualtestMeasurement with radio info from the probe, unbinds
 * and stops the service. onStartCommand supplies the preselected server and whether automatic
 * measurement resumes on destroy.
 */
package com.ericsson.android.eda.edalib.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.action.task.ManualDownlinkTask;
import com.ericsson.android.eda.edalib.action.task.ManualLatencyTask;
import com.ericsson.android.eda.edalib.action.task.ManualUplinkTask;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.data.model.ManualtestMeasurement;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.ManualTestData;
import com.ericsson.android.eda.edalib.util.PermissionHandler;
import com.ericsson.android.eda.edalib.util.TelephonyApi;
import com.ericsson.android.eda.edalib.util.ToastMaker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

public class ManualTestService extends Service {
    private static final String TAG = "ManualTestService";

    /**
     * Assigned in onCreate; sendResult depends on it, so results can only be sent once onCreate
     * has run.
     */
    public LocalBroadcastManager broadcaster;
    public static final String MANUALTEST_SERVICE_INTENT = "MANUALTEST_SERVICE_INTENT";

    /**
     * Static and recreated in every onCreate; every method here logs through it, so each relies on
     * onCreate having run first.
     */
    public static EDALogger logger;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressLint({"SyntheticAccessor", "LongLogTag"})
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching on a null String throws NullPointerException, so an intent without an
            // action is dropped here.
            if (intent.getAction() == null) {
                return;
            }
            DecimalFormat df;
            switch (intent.getAction()) {
                case "com.ericsson.eda.android.edalib.STORE":
                    // Guards the inner switch, which would throw NullPointerException on a missing
                    // "task" extra.
                    if (intent.getStringExtra("task") != null) {
                        switch (intent.getStringExtra("task")) {
                            case "manual_latency":
                                // A latency result counts only while no downlink or uplink value
                                // is held, so a late latency broadcast after the downlink stage
                                // has produced a value is ignored.
                                if (downlink == null && uplink == null) {
                                    // getFloatExtra returns a primitive, with 0 for a missing
                                    // "avg", which is then boxed into the Float field.
                                    latency = intent.getFloatExtra("avg", 0);
                                    downlink = null;
                                    uplink = null;
                                    df = new DecimalFormat();
                                    // At most two fraction digits, with grouping left on, for
                                    // example 12.3456 becomes "12.35" and 1234.5 becomes "1,234.5"
                                    // in an English locale.
                                    df.setMaximumFractionDigits(2);
                                    if (latency == null) {
                                        Log.e("EDA_app_" + TAG, "LATENCY : latency_list <= 0.1f");
                                        logger.sendLog("INFO", "ManualTestService", "LATENCY : latency_list <= 0.1f");
                                        latency = 0f;
                                        sendResult("l0");
                                    } else {
                                        Log.i("EDA_app_" + TAG, "LATENCY : valid latency");
                                        logger.sendLog("INFO", "ManualTestService", "LATENCY : valid latency");
                                        Log.i("EDA_app_" + TAG, "latency: " + latency);
                                        Log.i("EDA_app_" + TAG, "df.format(latency): " + df.format(latency));
                                        sendResult("l" + df.format(latency));
                                        // Jitter is the spread of the reported round trips, for
                                        // example max 30.5 minus min 10.25 gives 20.25, sent as
                                        // "j20.25".
                                        jitter = intent.getFloatExtra("max", 0) - intent.getFloatExtra("min", 0);
                                        Log.i("EDA_app_" + TAG, "jitter: " + jitter);
                                        sendResult("j" + df.format(jitter));

                                    }
                                    // The downlink stage starts on either branch, so the chain
                                    // continues after a latency result.
                                    startManualDownlinkMeasurement();
                                }
                                break;
                            case "manual_downlink":
                                // A downlink result counts only after latency is held for this
                                // run.
                                if (latency != null) {
                                    downlink = intent.getFloatExtra("measurement", 0);
                                    uplink = null;
                                    df = new DecimalFormat();
                                    df.setMaximumFractionDigits(2);
                                    // Grouping is turned off here, so 1234.567 is sent as
                                    // "d1234.57" with no separator.
                                    df.setGroupingUsed(false);
                                    if (downlink == null) {
                                        downlink = 0f;
                                        sendResult("d0");
                                    } else {
                                        sendResult("d" + df.format(downlink));
                                        Log.i("EDA_app_" + TAG, "DOWNLINK : " + df.format(downlink));
                                    }
                                    startManualUplinkMeasurement();
                                }
                                break;
                            case "manual_uplink":
                                // Uplink counts only once latency and downlink are both held,
                                // which keeps the three stages in order.
                                if (!(latency == null || downlink == null)) {
                                    uplink = intent.getFloatExtra("measurement", 0);
                                    df = new DecimalFormat();
                                    df.setMaximumFractionDigits(2);
                                    df.setGroupingUsed(false);
                                    if (uplink == null) {
                                        uplink = 0f;
                                        sendResult("u0");
                                    } else {
                                        sendResult("u" + df.format(uplink));
                                        Log.i("EDA_app_" + TAG, "UPLINK : " + df.format(uplink));
                                    }
                                    // The uplink result ends the chain: storeLog saves the record
                                    // and stops the service.
                                    storeLog();
                                }
                                break;
                        }
                    }
                    break;
                // Records the test context and sends it as one packed string, for example server
                // "S", network "N", operator "O", ssid "W" and voice "V" give "mS&N^O+W/V"; a
                // missing extra appears as "null" through string concatenation.
                case "com.ericsson.eda.android.edalib.MANUAL_INFO":
                    server = intent.getStringExtra("server");
                    network = intent.getStringExtra("network");
                    operator = intent.getStringExtra("operator");
                    ssid = intent.getStringExtra("ssid");
                    voiceNetwork = intent.getStringExtra("voice");
                    sendResult("m" + server + "&" + network + "^" + operator + "+" + ssid+"/"+voiceNetwork);
                    break;
            }
        }
    };

    /**
     * When ProbeService connects, it keeps the service instance, marks it bound and starts the
     * measurement chain.
     */
    private final ServiceConnection probeConnection = new ServiceConnection() {
        @SuppressLint("LongLogTag")
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i("EDA_app_" + TAG, "onServiceConnected");
            logger.sendLog("INFO", "ManualTestService", "onServiceConnected");
            // The cast assumes the binder returned by ProbeService is its ProbeBinder.
            ProbeService.ProbeBinder probeBinder = (ProbeService.ProbeBinder) binder;
            probe = probeBinder.getService();
            bound = true;
            initMeasurements();
        }

        @SuppressLint("LongLogTag")
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i("EDA_app_" + TAG, "onServiceDisconnected");
            logger.sendLog("INFO", "ManualTestService", "onServiceDisconnected");
            // Only the flag is cleared and probe keeps its reference; while bound is false,
            // storeLog neither saves nor stops.
            bound = false;
        }
    };
    /**
     * Set on connection and handed to every task through a Task holder.
     */
    private ProbeService probe;
    private ManualLatencyTask taskPing;
    private ManualDownlinkTask taskDl;
    private ManualUplinkTask taskUl;
    /**
     * Stage results are static, so other classes can read them and they outlive a single service
     * instance; onDestroy clears latency, uplink and downlink.
     */
    public static Float downlink = null;
    public static Float uplink = null;
    public static Float latency = null;
    public static Float jitter = null;
    public static String server = null;
    public static String network = null;
    public static String operator = null;
    private String voiceNetwork;
    private String ssid;
    private ArrayList<String> neighboring_network;
    /**
     * True from onServiceConnected until unbinding; it guards every use of probe and every unbind.
     */
    boolean bound;
    /**
     * Timestamp taken when the downlink stage starts; storeLog uses it as the measurement time.
     */
    private long time;
    /**
     * Comes from the start intent; it is passed to each task and mapped to a host name in
     * storeLog.
     */
    private String server_preselected;
    /**
     * Set from the start intent; when true, onDestroy refreshes policies and shows a toast.
     */
    private boolean automaticOngoing;
    @SuppressLint("LongLogTag")
    private void cancelAllTasks() {
        Log.i("EDA_app_" + TAG, "cancelAllTasks");
        logger.sendLog("INFO", "ManualTestService", "cancelAllTasks");
        if (taskDl != null) {
            taskDl.cancel(true);
        }
        if (taskUl != null) {
            taskUl.cancel(true);
        }
        if (taskPing != null) {
            taskPing.cancel(true);
        }
    }

    @SuppressLint("LongLogTag")
    private void startManualDownlinkMeasurement() {
        Log.i("EDA_app_" + TAG, "startManualDownlinkMeasurement");
        logger.sendLog("INFO", "ManualTestService", "startManualDownlinkMeasurement");
        // The stored record is stamped at the start of the downlink stage, not the latency stage.
        time = System.currentTimeMillis();
        downlink = null;
        uplink = null;
        // Each task receives the bound probe and the preselected server wrapped in a Task.
        taskDl = new ManualDownlinkTask(new Task(probe, server_preselected));
        taskDl.execute();
    }

    @SuppressLint("LongLogTag")
    private void startManualLatencyMeasurement() {
        Log.i("EDA_app_" + TAG, "startManualLatencyMeasurement");
        logger.sendLog("INFO", "ManualTestService", "startManualLatencyMeasurement");
        // Clearing all three lets the receiver's latency guard accept this run's first result.
        latency = null;
        uplink = null;
        downlink = null;
        taskPing = new ManualLatencyTask(new Task(probe, server_preselected));
        taskPing.execute();
    }

    @SuppressLint("LongLogTag")
    private void startManualUplinkMeasurement() {
        Log.i("EDA_app_" + TAG, "startManualUplinkMeasurement");
        logger.sendLog("INFO", "ManualTestService", "startManualUplinkMeasurement");
        // The receiver's uplink guard relies on latency and downlink, so only uplink needs
        // clearing here.
        uplink = null;
        taskUl = new ManualUplinkTask(new Task(probe, server_preselected));
        taskUl.execute();
    }

    @SuppressLint("LongLogTag")
    private void storeLog() {
        Log.i("EDA_app_" + TAG, "storeLog");
        logger.sendLog("INFO", "ManualTestService", "storeLog");
        if (bound) {
            RadioInfo radio = null;
            LinkedList<RadioInfo> resultsLink = probe.getRadios();
            // Scans from the newest entry down to index 0. It picks the newest non-null entry
            // that has neighbouring cells. A non-null entry at index 2 is taken even without
            // neighbouring cells if the scan gets that far.
            for (int i = resultsLink.size() - 1; i >= 0; i--) {
                if (resultsLink.get(i) != null) {
                    if (resultsLink.get(i).neighboringcells != null) {
                        radio = resultsLink.get(i);
                        break;
                    }
                    if (i == 2) {
                        radio = resultsLink.get(i);
                        break;
                    }
                }
            }

            // TelephonyApi is used only for the Wi-Fi check in the fallback radio info.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            TelephonyApi telephonyApi = new TelephonyApi(tm);
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            // Maps the preselected server: null or a value containing "Automatic" keeps the server
            // from MANUAL_INFO, "Amsterdam" selects the first fixed host, and any other value
            // selects the second.
            if (server_preselected != null && !server_preselected.contains("Automatic")) {
                if (server_preselected.contains("Amsterdam")) {
                    server = "server-eu.example";
                } else {
                    server = "server-us.example";
                }
            }

            if (radio != null) {
                Log.i("EDA_app_" + TAG, "Valid radio info found.");
                ManualtestMeasurement mt = null;
                // A null stage value is stored as "0"; the others are formatted with at most two
                // fraction digits and default grouping.
                mt = new ManualtestMeasurement(time,
                        downlink != null ? df.format(downlink) : "0",
                        uplink != null ? df.format(uplink) : "0",
                        latency != null ? df.format(latency) : "0",
                        jitter != null ? df.format(jitter) : "0",
                        server, radio, operator, network, ssid,voiceNetwork);


                ManualTestData.insert(mt);
                Log.i("EDA_app_" + TAG, "ManualTestData.results.size() " + ManualTestData.results.size());
            }else {
                Log.i("EDA_app_" + TAG, "Valid radio info not found.");

                // Fallback radio info stamped with the current time, with both type fields set to
                // "WIFI" when Wi-Fi is connected and "UNKNOWN" otherwise, and every other field
                // null.
                RadioInfo emptyRadioInfo = new RadioInfo(Long.valueOf(System.currentTimeMillis()),
                        telephonyApi.isWifiConnected()?"WIFI":"UNKNOWN",telephonyApi.isWifiConnected()?"WIFI":"UNKNOWN",
                        null,null,null,null,null,null,null,null,null,null,
                        null,null,null,null,null,null,null,null,null,null,
                        null,null,null,null,null,null,null);
                Log.i("EDA_app_" + TAG, "store null radio measurement");
                logger.sendLog("INFO", "ManualTestService", "store null radio measurement");
                ManualtestMeasurement mt = null;
                mt = new ManualtestMeasurement(time,
                        downlink != null ? df.format(downlink) : "0",
                        uplink != null ? df.format(uplink) : "0",
                        latency != null ? df.format(latency) : "0",
                        jitter != null ? df.format(jitter) : "0",
                        server, emptyRadioInfo, operator, network, ssid,voiceNetwork);


                ManualTestData.insert(mt);
                Log.i("EDA_app_" + TAG, "ManualTestData.results.size() " + ManualTestData.results.size());
            }
            // bound is cleared after unbinding, so onDestroy, which stopSelf triggers, does not
            // unbind a second time.
            unbindService(probeConnection);
            bound = false;
            stopSelf();
        }
        // Logged on both paths, including after a successful store.
        Log.i("EDA_app_" + TAG, "ProbeService not bound");
    }

    @SuppressLint("LongLogTag")
    void initMeasurements() {
        Log.i("EDA_app_" + TAG, "init");
        logger.sendLog("INFO", "ManualTestService", "init");
        if (PermissionHandler.fineLocationPermissionGranted()) {
            if (bound) {
                // Location requests on the probe are started before the latency task begins the
                // chain.
                probe.initLocationRequests();
                startManualLatencyMeasurement();
            }
        } else {
            unbindService(probeConnection);
            bound = false;
            stopSelf();
        }

    }

    @SuppressLint("LongLogTag")
    @Override
    public void onCreate() {
        // The receiver is registered before binding, so it is in place before any task started
        // after connection can report.
        super.onCreate();
        Log.i("EDA_app_" + TAG, "onCreate");
        logger = new EDALogger();
        logger.sendLog("INFO", "ManualTestService", "OnCreate");
        broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ericsson.eda.android.edalib.STORE");
        filter.addAction("com.ericsson.eda.android.edalib.MANUAL_INFO");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        Intent intentProbe = new Intent(this, ProbeService.class);
        // BIND_AUTO_CREATE creates ProbeService if it is not already running.
        bindService(intentProbe, probeConnection, BIND_AUTO_CREATE);
    }
    @SuppressLint("LongLogTag")
    public void onDestroy() {
        super.onDestroy();
        Log.i("EDA_app_" + TAG, "onDestroy");
        logger.sendLog("INFO", "ManualTestService", "onDestroy");
        sendResult("l0");
        latency = null;
        uplink = null;
        downlink = null;
        server = null;
        network = null;
        operator = null;
        cancelAllTasks();

        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }

        if (bound && probeConnection != null) {
            unbindService(probeConnection);
            bound = false;
        }
        // Reflects the most recent start intent that carried extras.
        if(automaticOngoing) {
            edaMainActivity.getInstance().refreshPolicies();
            ToastMaker.makeToastLong("Automatic measurement resumed");
        }


    }

    @SuppressLint("LongLogTag")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("EDA_app_" + TAG, "onStartCommand");
        logger.sendLog("INFO", "ManualTestService", "onStartCommand");
        if(intent!=null) {
            // Extras are read only when present. A null intent, as on a sticky restart, leaves
            // automaticOngoing and server_preselected unchanged.
            if(intent.getExtras()!=null) {
                automaticOngoing = intent.getBooleanExtra("Automatic ongoing", false);
                server_preselected = intent.getStringExtra("Server preselected");
            }
            Log.i("EDA_app_" + TAG, "id"+automaticOngoing);
            Log.i("EDA_app_" + TAG, "server_preselected"+server_preselected);
        }
        return START_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("LongLogTag")
    public void sendResult(String message) {
        Intent intent = new Intent(MANUALTEST_SERVICE_INTENT);
        intent.putExtra(MANUALTEST_SERVICE_INTENT, message);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Holder passed to each measurement task's constructor, pairing the probe with the preselected
     * server.
     */
    public static class Task {
        public ProbeService probe;
        public String server;

        Task(ProbeService probe, String server) {
            this.probe = probe;
            this.server = server;
        }

    }
}
