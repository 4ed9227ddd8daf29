/*
 * Runs signal-trace measurement as a foreground Android service. onCreate posts an ongoing
 * notification, registers a local receiver for STORE, VALUE and TERMINATE broadcasts, and binds to
 * ProbeService. When the binding connects, init checks the static Action and the location
 * permission, then opens the first measurement window. VALUE broadcasts call updateView, which
 * formats the probe's latest RadioInfo, plus the second SIM's when dual measurement is on, into a
 * fixed-index string array and broadcasts it. STORE broadcasts call storeLog, which packs the
 * probe's buffered radios and handovers into Measurement rows, writes them through StoreTask off
 * the main thread, clears the buffers and starts the next window.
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
import java.util.Locale;

/**
 * Shared state ties the callbacks together: probe and is_bound come from the ServiceConnection,
 * action comes from onStartCommand, and start_time carries each window's start from one storeLog
 * call to the next.
 */
@SuppressLint("LongLogTag")
public class SignalTraceService extends Service
{
    /**
     * Used only for the EDALogger calls; the android Log calls pass their own literal tag.
     */
    private static final String TAG = "SignalTraceService";
    /**
     * Action of the local broadcast that carries display arrays; the String[] itself travels under
     * SIGNAL_TRACE_SERVICE_MESSAGE.
     */
    public static final String SIGNAL_TRACE_SERVICE_INTENT  = "SIGNAL_TRACE_SERVICE_INTENT";
    public static final String SIGNAL_TRACE_SERVICE_MESSAGE = "SIGNAL_TRACE_SERVICE_MESSAGE";
    /**
     * Used both as the action and as the extra key when the notification's STOP button reaches
     * onStartCommand; stopping is left to whoever receives that broadcast.
     */
    public static final String ACTION_STOP_SERVICE          = "ACTION_STOP_SERVICE";

    /**
     * Static so the static StoreTask can log too; each onCreate replaces it with a new instance.
     */
    public static EDALogger logger;

    /**
     * Display arrays from updateView and updateViewAbnormal use this format at index 0;
     * time_format2 stamps the stored summary text in StoreTask, and meas_time_format stamps the
     * storeLog log line.
     */
    private static final SimpleDateFormat time_format = new SimpleDateFormat( "HH:mm:ss", Locale.US );
    private static final SimpleDateFormat time_format2 = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );
    private static final SimpleDateFormat meas_time_format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );

    public LocalBroadcastManager broadcaster;
    /**
     * Set true in onServiceConnected and false on disconnect or unbind. storeLog and updateView
     * only log a warning while it is false, because they use probe.
     */
    private boolean is_bound;
    /**
     * ProbeService instance taken from the binder. It supplies the radio and handover buffers,
     * latency values, the parking flag and the determine_sim choice.
     */
    public  ProbeService probe;
    /**
     * Stays -1 until init copies action.id, and is written into every Measurement.
     */
    private int policy_id = -1;
    /**
     * Each storeLog branch sets this to "signaltrace" before it builds a Measurement; the log line
     * near the top of storeLog reads the value from the previous call.
     */
    private String policy_type = null;
    private String eda_id = null;

    /**
     * Both are final and null, so every Measurement built here carries null downlink and uplink.
     */
    private final DownlinkInfo downlink = null;
    private final UplinkInfo uplink = null;
    /**
     * Refreshed in storeLog only when the policy has latency on; otherwise latencies keeps its
     * earlier value, which is null if it was never set.
     */
    private LatencyInfo latency = null;
    private LinkedList<LatencyInfo> latencies;

    /**
     * Written by onStartCommand from the "action" parcelable. It is read by init, the receiver,
     * storeLog, updateView, getLatency and StoreTask.onPostExecute, and is static so StoreTask can
     * reach it.
     */
    private static Action action;
    /**
     * Start of the current window. init sets it, and each storeLog moves it to that store's stop
     * time, so consecutive Measurements join end to start.
     */
    private long start_time;
    /**
     * Time of the last accepted STORE, used by the 2000 ms throttle in storeLog.
     */
    private long storetime;

    /**
     * Set by updateView before it calls rssnrToString, which picks its valid range from this text.
     */
    String networkClass;
    /**
     * The no-reading branch of updateView does not reset this, so it keeps its last value.
     */
    String dualNetworkClass = "";
    /**
     * Last array that updateView sent; init seeds a 4-entry placeholder.
     */
    private String[] last_result;
    /**
     * These three lists are passed unchanged into every Measurement built in storeLog.
     */
    private ArrayList<Boolean> pmm_events = null;
    private ArrayList<Integer> available_mnc = null;
    private ArrayList<Integer> available_mcc = null;

    //----------telephony_manager----------
    private TelephonyManager telephony_manager;
    /**
     * Registered in init only on API R and above in real-time mode; onDestroy sets it to
     * LISTEN_NONE.
     */
    private TelephonyApi.MyPhoneStateListener myPhoneStatelistener;

    /**
     * The order of steps matters: the notification goes up first, broadcaster is set before
     * anything can call sendArrayResult, and binding comes last because the connection callback
     * runs init.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // With 0 here, the first STORE passes the throttle, since the current time in milliseconds
        // is far above 2000.
        storetime = 0;
        pmm_events = new ArrayList<>();
        // Replaces the empty list created on the line above with the PMM event flags kept in
        // preferences.
        pmm_events = PreferenceManager.getPmmEvents();

        available_mnc = new ArrayList<>();
        // available_mcc stays empty; available_mnc holds the single fixed entry added below.
        available_mcc = new ArrayList<>();
        available_mnc.add(202);

        Log.i( "EDA_app_SignalTraceService", "onCreate" );
        // startMyOwnForeground logs through this logger a few lines later, so it must be created
        // before that call.
        logger = new EDALogger();
        logger.sendLog("INFO",TAG, "OnCreate");

        startMyOwnForeground();

        broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.ericsson.eda.android.edalib.STORE" );
        intentFilter.addAction( "com.ericsson.eda.android.edalib.VALUE" );
        intentFilter.addAction( "com.ericsson.eda.android.edalib.TERMINATE" );
        

        // Receives broadcasts only from this app's LocalBroadcastManager, not system-wide
        // broadcasts.
        LocalBroadcastManager.getInstance( this ).registerReceiver( receiver, intentFilter );
        Intent probe_intent = new Intent( this, ProbeService.class );
        // BIND_AUTO_CREATE creates ProbeService if it is not running. The connection arrives later
        // in onServiceConnected, and init runs from there rather than here.
        bindService( probe_intent, probe_connection, Context.BIND_AUTO_CREATE );
    }

    /**
     * Undoes, in reverse, what onCreate and init set up: the receiver, the telephony listener, the
     * probe binding and the foreground notification.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i( "EDA_app_SignalTraceService", "onDestroy" );
        logger.sendLog("INFO",TAG, "onDestroy");


        // Registrations made in onCreate and init are undone here.
        if( receiver != null ) LocalBroadcastManager.getInstance( this ).unregisterReceiver( receiver );
        // LISTEN_NONE stops callbacks to the listener that init registered for display info
        // changes.
        if( telephony_manager != null && myPhoneStatelistener != null ) telephony_manager.listen( myPhoneStatelistener, PhoneStateListener.LISTEN_NONE );

        // Unbinds only while bound; init's failure path unbinds on its own and clears is_bound, so
        // a second unbind does not happen here.
        if( is_bound )
        {
            if( probe_connection != null )
            {
                // Unbind from using class

                unbindService( probe_connection );
                is_bound = false;
            }
        }

        // Passing true also removes the notification with id 2.
        stopForeground( true );
    }

    /**
     * Runs for every start request, including the notification's STOP button.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        Log.i( "EDA_app_SignalTraceService", "onStartCommand" );
        logger.sendLog("INFO",TAG, "onStartCommand");


        if (intent != null)
        {
            String action = intent.getAction();
            if (intent.getExtras() != null)
            {
                // Any start intent that has extras replaces the static action, with null if the
                // bundle has no "action" entry.
                SignalTraceService.action = intent.getExtras().getParcelable( "action" );
            }
            if (action != null)
            {
                // "STOP" matches the action set on the notification's stop intent. This path
                // leaves the foreground state and broadcasts ACTION_STOP_SERVICE, but the service
                // keeps running until something stops it, for example a TERMINATE broadcast.
                if (action.equals("STOP"))
                {
                    stopForeground( true );
                    Intent stop_intent = new Intent( SignalTraceService.ACTION_STOP_SERVICE );
                    stop_intent.putExtra( SignalTraceService.ACTION_STOP_SERVICE, "stop" );
                    broadcaster.sendBroadcast( stop_intent );
                }
            }
        }

        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which the null check above allows for.
        return START_STICKY;
    }

    /**
     * Dispatches local broadcasts by action string. The VALUE and signal_radio paths read
     * action.value, so they rely on action having been set.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if (intent.getAction() != null)
                switch (intent.getAction())
                {
                    // The tasks "signal" and "signal_latency" always refresh the view.
                    // "signal_radio" refreshes it only when latency is off, so with latency on the
                    // latency ticks drive the display.
                    case "com.ericsson.eda.android.edalib.VALUE":
                        if (intent.getStringExtra( "task" ) != null)
                        {
                            if (intent.getStringExtra( "task" ).equals( "signal" ))
                            {
                                updateView();
                            }
                            else if (intent.getStringExtra( "task" ).equals( "signal_latency" ))
                            {
                                updateView();
                            }
                            else if (intent.getStringExtra( "task" ).equals( "signal_radio" ))
                            {
                                if (!action.value.latency)
                                {
                                    updateView();
                                }
                            }
                        }
                        break;
                    // STORE requests are throttled inside storeLog, so bursts closer than 2 s save
                    // only once.
                    case "com.ericsson.eda.android.edalib.STORE":
                        storeLog();
                        break;
                    // Stops the scheduler's fetching before stopSelf; stopSelf leads to onDestroy,
                    // which does the cleanup.
                    case "com.ericsson.eda.android.edalib.TERMINATE":
                    {
                        Log.i("EDA_app_SignalTraceService", "here 4");
                        Scheduler.getInstance(context).stopFetch();
                        stopSelf();
                        break;
                    }
                }
        }
    };

    /**
     * Returning null means a bind to this service gets no binder; it is driven only by start
     * intents and local broadcasts.
     */
    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    /**
     * Supplies the ProbeService instance and starts init once the binding is live.
     */
    private final ServiceConnection probe_connection = new ServiceConnection()
    {
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            Log.i( "EDA_app_SignalTraceService", "onServiceConnected" );
            logger.sendLog("INFO",TAG, "onServiceConnected");

            // We've bound to ProbeService, cast the IBinder and get the ProbeService instance

            ProbeService.ProbeBinder binder = (ProbeService.ProbeBinder)service;
            // probe and is_bound are set before init, because init uses probe only under is_bound.
            probe = binder.getService();
            is_bound = true;

            init();
        }

        public void onServiceDisconnected( ComponentName arg0 )
        {
            Log.i( "EDA_app_SignalTraceService", "onServiceDisconnected" );
            logger.sendLog("INFO",TAG, "onServiceDisconnected");

            // Only the flag is cleared; the stale probe reference stays, but store and update
            // paths check is_bound first.
            is_bound = false;
        }
    };

    /**
     * Needs both the static action and fine-location permission. Without either, it undoes the
     * binding and stops the service.
     */
    private void init()
    {
        Log.i( "EDA_app_SignalTraceService", "init" );
        logger.sendLog("INFO",TAG, "init");


        if( action != null  && PermissionHandler.fineLocationPermissionGranted() )
        {
            if( is_bound )
            {
                // The rest of the setup runs only if this call left the probe with a location
                // client; otherwise policy_id and start_time stay at -1 and 0.
                probe.initLocationRequests( action );

                if( probe.getLocationClient() != null )
                {
                    // Real-time mode starts the publisher's real-time sync here, and
                    // StoreTask.onPostExecute pushes a sync after each stored row under the same
                    // flag.
                    if( action.value.real_time )
                    {
                        AzurePublisher.getInstance( this ).initRealSync();

                        // LISTEN_DISPLAY_INFO_CHANGED exists from API 30 (R), so older releases
                        // skip the listener. Any exception during registration is logged, and init
                        // carries on without the listener.
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
                        {
                            try
                            {
                                telephony_manager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
                                if (telephony_manager != null)
                                {
                                    myPhoneStatelistener = new TelephonyApi.MyPhoneStateListener();
                                    telephony_manager.listen( myPhoneStatelistener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED );
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                Log.e("EDA_app_SignalTraceService", e.toString());
                            }
                        }
                    }

                    policy_id = action.id;

                    // Opens the first measurement window; the next accepted storeLog closes it at
                    // its own stop time.
                    start_time = System.currentTimeMillis();
                    // Four entries: the time, "UNKNOWN", then two "not available" values.
                    last_result = new String[]{time_format.format( new Date() ), "UNKNOWN", "not available", "not available"};
                }
            }
        }
        else
        {
            // Reached when action is null or location permission is missing: the probe that was
            // just bound is released and the service stops itself.
            unbindService( probe_connection );
            is_bound = false;

            stopSelf();
        }
    }

    /**
     * Builds the ongoing notification with STOP and OPEN buttons and moves the service to the
     * foreground under id 2.
     */
    private void startMyOwnForeground()
    {
        Log.i( "EDA_app_SignalTraceService", "startSignalTraceForeground" );
        logger.sendLog("INFO",TAG, "startSignalTraceForeground");

        Intent notificationIntent = new Intent( this, edaMainActivity.class );
        // CLEAR_TOP with SINGLE_TOP brings an existing edaMainActivity forward instead of stacking
        // a new copy.
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        // UPDATE_CURRENT refreshes the extras of a matching PendingIntent. Declaring
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, notificationIntent, flag);

        //STOP Intent
        Intent notificationIntentStop = new Intent( this, SignalTraceService.class );
        // onStartCommand compares against exactly this string.
        notificationIntentStop.setAction( "STOP" );
        // Request code 0 is shared with the OPEN intent, but one targets an activity and the other
        // this service, so they remain separate PendingIntents.
        PendingIntent pendingIntentStop = PendingIntent.getService( this, 0, notificationIntentStop, flag );
        Notification notification;

        // Notification channels are required from Android O. Creating one with an id that already
        // exists does not add a second channel.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            String NOTIFICATION_CHANNEL_ID = "com.ericsson.android.eda.edalib";
            String channelName = "Signal Trace Service";
            NotificationChannel channel = new NotificationChannel( NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT );
            channel.setLightColor( Color.BLUE );
            channel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );

            ((NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE )).createNotificationChannel( channel );

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( this, NOTIFICATION_CHANNEL_ID );

            notification = notificationBuilder
                .setOngoing( true )
                .setSmallIcon( R.drawable.ic_notice )
                .setContentTitle( "Signal Trace Service" )
                .setContentText( "EDA Signal Trace Service is running in background" )
                .setPriority( NotificationManager.IMPORTANCE_HIGH )
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .addAction( R.drawable.ic_notice, "STOP", pendingIntentStop )
                .addAction( R.drawable.ic_notice, "OPEN", pendingIntent )
                .build();
        }
        else
        {
            // Before O there are no channels, so the builder takes only the context, and the title
            // carries the running text.
            notification = new NotificationCompat.Builder( this )
                .setOngoing( true )
                .setSmallIcon( R.drawable.ic_notice )
                .setContentTitle( "EDA Signal Trace Service is running in background" )
                .setPriority( NotificationManager.IMPORTANCE_HIGH )
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .addAction( R.drawable.ic_notice, "STOP", pendingIntentStop )
                .addAction( R.drawable.ic_notice, "OPEN", pendingIntent )
                .build();
        }

        // stopForeground(true) in onDestroy and in the STOP path removes this id-2 notification.
        startForeground( 2, notification );
    }

    /**
     * Closes the current window into one or two stored Measurements. It then refreshes the view,
     * clears the probe's radio and handover buffers and starts the next window. When no radios
     * exist, a placeholder UNKNOWN RadioInfo is stored and shown instead.
     */
    private void storeLog()
    {
        Log.i( "EDA_app_SignalTraceService", "storeLog" );
        logger.sendLog("INFO",TAG, "storeLog");

        if( is_bound )
        {
            // Strictly more than 2000 ms must pass. If a STORE at t=10000 is accepted, one at
            // 11500 is ignored (1500), and one at 12100 is accepted (2100).
            if (((System.currentTimeMillis() - storetime) > 2000))
            {
                storetime = System.currentTimeMillis();

                // The dual lists are used only in the dual branch below.
                LinkedList<RadioInfo> radios = probe.getRadios();
                LinkedList<HandoverInfo> handovers = probe.getHandovers();
                LinkedList<RadioInfo> radios_dual = probe.getRadiosDual();
                LinkedList<HandoverInfo> handovers_dual = probe.getHandoversDual();

                // With latency on, each accepted store wraps one fresh LatencyInfo from the probe
                // in a new list.
                if(action.value.latency)
                {
                    latency = probe.createLatencyInfo();
                    latencies = new LinkedList<>();
                    latencies.add(latency);
                }

                String meas_text = meas_time_format.format( new Date() ) + " " + policy_type + " ";
                Log.i("EDA_app_SignalTraceService" ,"storing measurement : " + (radios != null ? meas_text+"radios " + radios.size() : meas_text+"radios null"));
                logger.sendLog("INFO", TAG,"storing measurement : " + (radios != null ? meas_text+"radios " + radios.size() : meas_text+"radios null"));

                if( radios != null )
                {
                    if( !radios.isEmpty()) {

                        Long stop_time;
                        Log.i("EDA_app_SignalTraceService", "store not empty radios");
                        logger.sendLog("INFO", TAG, "store not empty radios");
                        stop_time = System.currentTimeMillis();
                        policy_type = "signaltrace";
                        eda_id = PreferenceManager.getedaID();

                        // Only the exact string "false" selects a single Measurement; every other
                        // value goes to the dual branch.
                        if (PreferenceManager.getDual_measurements().equals("false")) {
                            Measurement measurement = new Measurement(start_time, stop_time, policy_type, eda_id, downlink, uplink, latencies, radios, handovers, policy_id, pmm_events,available_mnc, available_mcc);
                            new StoreTask(measurement).execute();
                        } else {

                            // The primary SIM's record ends 10 ms after the dual one's. For a
                            // window from 5000 to 9000, it is stored as 5000 to 9010 and the dual
                            // one as 5000 to 9000.
                            Measurement measurement = new Measurement(start_time, (stop_time + 10), policy_type, eda_id, downlink, uplink, latencies, radios, handovers, policy_id, pmm_events,available_mnc, available_mcc);
                            new StoreTask(measurement).execute();

                            if (radios_dual != null && !radios_dual.isEmpty())
                            {
                                // The dual Measurement gets an empty latency list, so latency is
                                // attached only to the primary record.
                                LinkedList<LatencyInfo> latencies_dual = new LinkedList<>();
                                Measurement measurement_dual = new Measurement(start_time, stop_time, policy_type, eda_id, downlink, uplink, latencies_dual, radios_dual, handovers_dual, policy_id, pmm_events,available_mnc, available_mcc);
                                new StoreTask(measurement_dual).execute();
                            }
                        }

                        // Must run before clearRadios, because updateView reads the probe's last
                        // radio; after clearing it would find an empty list and send nothing.
                        updateView();
                        probe.clearRadios();
                        probe.clearHandovers();
                        // The next window starts at stop_time, not stop_time + 10.
                        start_time = stop_time;

                    } else {

                        Log.i("EDA_app_SignalTraceService", "empty radios list");
                        logger.sendLog("INFO", TAG, "empty radios list");

                        // Empty buffer: one placeholder with UNKNOWN types and the stored IMSI is
                        // shown and saved, so the window still leaves a row.
                        LinkedList<RadioInfo> radios_null = new LinkedList<>();

                        radios_null.add(new RadioInfo(System.currentTimeMillis(), "UNKNOWN", "UNKNOWN", PreferenceManager.getIMSI(), null,
                            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                            null, null, null, null, null));
                        Log.i("EDA_app_SignalTraceService","store null radio measurement");
                        logger.sendLog("INFO", TAG, "store null radio measurement");
                        updateViewAbnormal(radios_null);
                        Long stop_time = System.currentTimeMillis();
                        policy_type = "signaltrace";
                        eda_id = PreferenceManager.getedaID();
                        Measurement measurement = new Measurement(start_time, stop_time, policy_type, eda_id, downlink, uplink, latencies, radios_null, handovers, policy_id, pmm_events,available_mnc, available_mcc);
                        new StoreTask(measurement).execute();
                        probe.clearRadios();
                        probe.clearHandovers();
                        start_time = stop_time;
                    }
                } else {
                    // Same placeholder path as the empty-list case, for when the probe returns
                    // null instead of a list.
                    Log.i("EDA_app_SignalTraceService","No radios were collected.");
                    logger.sendLog("INFO", TAG, "No radios were collected.");

                    LinkedList<RadioInfo> radios_null = new LinkedList<>();
                    radios_null.add( new RadioInfo(System.currentTimeMillis(), "UNKNOWN", "UNKNOWN", PreferenceManager.getIMSI(), null,
                        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                        null, null, null, null, null));
                    Log.i("EDA_app_SignalTraceService","store null radio measurement");
                    logger.sendLog("INFO", TAG, "store null radio measurement");
                    updateViewAbnormal(radios_null);
                    Long stop_time = System.currentTimeMillis();
                    policy_type = "signaltrace";
                    eda_id = PreferenceManager.getedaID();
                    Measurement measurement = new Measurement(start_time, stop_time, policy_type, eda_id, downlink, uplink, latencies, radios_null, handovers, policy_id, pmm_events,available_mnc, available_mcc);
                    new StoreTask(measurement).execute();
                    probe.clearRadios();
                    probe.clearHandovers();
                    start_time = stop_time;
                }
            }
        }
        else
        {
            Log.w("EDA_app_SignalTraceService","Probe_notBound");
            logger.sendLog("WARNING", TAG, "Probe_notBound");
        }
    }


    /**
     * Formats the probe's latest radio sample, plus the second SIM's when dual measurement is
     * "true", into the display array and broadcasts it. Nothing is sent when the radio buffer is
     * null or empty.
     */
    private void updateView()
    {
        if( is_bound )
        {
            LinkedList<RadioInfo> radios = probe.getRadios();
            RadioInfo radio;

            if( radios != null && !radios.isEmpty() )
            {
                // This assignment also overwrites the field that onDestroy uses to unregister the
                // listener.
                if( (telephony_manager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE )) != null)
                {
                    TelephonyApi telephony_api = new TelephonyApi( telephony_manager );

                    String network_type, operator, eci_cid;
                    Float sensor_light, sensor_humidity, sensor_pressure, sensor_temperature;
                    Integer rsrp_rscp_rssi, earfcn_uarfcn_arfcn, rsrq_ecno_ecio, sig_level, enb_rnc_bsc, pci_psc_sid, tac_lac_nid, lcid_ucid;
                    ArrayList<String> neighboring_lcid_ucidArray;
                    ArrayList<Integer> neighboring_mncArray, neighboring_rsrp_rscp_rssiArray, neighboring_pci_pscArray;


                    // Only the newest sample is shown; older buffered samples reach only the
                    // stored Measurement.
                    radio = radios.getLast();

                    // A radio without rsrp_rscp_rssi counts as no reading, and all its derived
                    // fields become null.
                    if (radio != null && radio.rsrp_rscp_rssi != null )
                    {
                        network_type = radio.net_type;
                        eci_cid = radio.eci_cid;
                        earfcn_uarfcn_arfcn = radio.earfcn_uarfcn_arfcn;
                        sig_level = radio.sig_level;
                        rsrp_rscp_rssi = radio.rsrp_rscp_rssi;
                        rsrq_ecno_ecio = radio.rsrq_ecno_ecio;
                        enb_rnc_bsc = radio.enb_rnc_bsc;
                        pci_psc_sid = radio.pci_psc_sid;
                        tac_lac_nid = radio.tac_lac_nid;
                        lcid_ucid = radio.lcid_ucid;

                        if( radio.neighboringcells != null )
                        {
                            neighboring_lcid_ucidArray = radio.neighboringcells.eci_cids;
                            neighboring_mncArray = radio.neighboringcells.mnc_nrs;
                            neighboring_rsrp_rscp_rssiArray = radio.neighboringcells.rsrps_rscps_rssis;
                            neighboring_pci_pscArray = radio.neighboringcells.pcis_pscs;
                        }
                        else
                        {
                            neighboring_lcid_ucidArray = null;
                            neighboring_mncArray = null;
                            neighboring_rsrp_rscp_rssiArray = null;
                            neighboring_pci_pscArray = null;
                        }

                        if( radio.sensors != null )
                        {
                            sensor_humidity = radio.sensors.humidity;
                            sensor_light = radio.sensors.light;
                            sensor_pressure = radio.sensors.pressure;
                            sensor_temperature = radio.sensors.temperature;


                        }
                        else
                        {
                            sensor_humidity = null;
                            sensor_light = null;
                            sensor_pressure = null;
                            sensor_temperature = null;
                        }
                    }
                    else
                    {
                        network_type = null;
                        eci_cid = null;
                        earfcn_uarfcn_arfcn = null;
                        sig_level = null;
                        rsrp_rscp_rssi = null;
                        rsrq_ecno_ecio = null;
                        enb_rnc_bsc = null;
                        pci_psc_sid = null;
                        tac_lac_nid = null;
                        lcid_ucid = null;
                        neighboring_lcid_ucidArray = null;
                        neighboring_mncArray = null;
                        neighboring_rsrp_rscp_rssiArray = null;
                        neighboring_pci_pscArray = null;
                        sensor_humidity = null;
                        sensor_light = null;
                        sensor_pressure = null;
                        sensor_temperature = null;
                    }

                    // determine_sim selects the primary SIM; the dual fields below query the
                    // negated value.
                    networkClass = telephony_api.getNetworkClassFront(probe.determine_sim);

                    String[] result;
                    operator = telephony_api.getOperator(probe.determine_sim);
                    // An empty string keeps index 2 of the array non-null.
                    if (operator == null){operator = "";}


                    final String dual_measurements =
                            PreferenceManager.getDual_measurements();

                    final String dual_operator_dualsim, dual_network_type, dual_eci_cid, dual_rssnr, dual_cqi;

                    final Integer dual_rsrp_rscp_rssi, dual_earfcn_uarfcn_arfcn, dual_rsrq_ecno_ecio, dual_sig_level, dual_enb_rnc_bsc, dual_pci_psc, dual_tac_lac_nid, dual_lcid_ucid;

                    // Only the exact value "true" fills the dual fields; anything else leaves them
                    // all null.
                    if (dual_measurements.equals("true"))
                    {
                        LinkedList<RadioInfo> radios_dual = probe.getRadiosDual();
                        RadioInfo radio_dual = null;

                        if (radios_dual != null && !radios_dual.isEmpty())
                        {
                            radio_dual = radios_dual.getLast();
                        }

                        if (radio_dual != null && radio_dual.rsrp_rscp_rssi != null)
                        {
                            dual_network_type = radio_dual.net_type;
                            dual_operator_dualsim = telephony_api.getOperator(!(probe.determine_sim));
                            // rssnrToString chooses its range from networkClass, the primary's
                            // class set above, because dualNetworkClass is only assigned two lines
                            // later.
                            dual_rssnr = rssnrToString(radio_dual.rssnr);
                            dual_cqi = cqiToString(radio_dual.cqi);
                            dualNetworkClass = telephony_api.getNetworkClassFront(!(probe.determine_sim));

                            dual_eci_cid = radio_dual.eci_cid;
                            dual_earfcn_uarfcn_arfcn = radio_dual.earfcn_uarfcn_arfcn;
                            dual_sig_level = radio_dual.sig_level;
                            dual_rsrp_rscp_rssi = radio_dual.rsrp_rscp_rssi;
                            dual_rsrq_ecno_ecio = radio_dual.rsrq_ecno_ecio;
                            dual_enb_rnc_bsc = radio_dual.enb_rnc_bsc;
                            dual_pci_psc = radio_dual.pci_psc_sid;
                            dual_tac_lac_nid = radio_dual.tac_lac_nid;
                            dual_lcid_ucid = radio_dual.lcid_ucid;
                        }
                        else
                        {
                            dual_network_type = null;
                            dual_operator_dualsim = null;
                            dual_rsrp_rscp_rssi = null;
                            dual_eci_cid = null;
                            dual_earfcn_uarfcn_arfcn = null;
                            dual_sig_level = null;
                            dual_rsrq_ecno_ecio = null;
                            dual_enb_rnc_bsc = null;
                            dual_pci_psc = null;
                            dual_tac_lac_nid = null;
                            dual_lcid_ucid = null;
                            dual_rssnr = null;
                            dual_cqi = null;
                        }
                    }
                    else
                    {
                        dual_eci_cid = null;
                        dual_earfcn_uarfcn_arfcn = null;
                        dual_sig_level = null;
                        dual_rsrp_rscp_rssi = null;
                        dual_rsrq_ecno_ecio = null;
                        dual_enb_rnc_bsc = null;
                        dual_pci_psc = null;
                        dual_tac_lac_nid = null;
                        dual_lcid_ucid = null;
                        dual_network_type = null;
                        dual_operator_dualsim = null;
                        dual_rssnr = null;
                        dual_cqi = null;
                    }


                    // The dual layout has 39 entries. Indices 0 to 16 match the single layout,
                    // indices 17 to 30 hold the second SIM, and neighbours and sensors move to 31
                    // to 38.
                    if (PreferenceManager.getDual_measurements().equals("true"))
                    {
                          result = new String[]{
                            time_format.format(new Date()),                     /* 0  TimeStamp */
                            getLocation(radio.location),                        /* 1  Location */
                            operator,                                           /* 2  Operator */
                            network_type,                                       /* 3  NetworkType */
                            signalStrengthToString(rsrp_rscp_rssi),             /* 4  Signal */
                            getLatency(),                                       /* 5  Latency */
                            rssnrToString(radio.rssnr),                         /* 6  Rssnr */
                            cqiToString(radio.cqi),                             /* 7  Cqi */
                            networkClass,                                       /* 8  networkClass */
                            eci_cid,                                            /* 9  eci_cid */
                            integerValueToString(earfcn_uarfcn_arfcn),          /* 10 earfcn_uarfcn_arfcn */
                            integerValueToString(sig_level),                    /* 11 sig_level */
                            integerValueToString(rsrq_ecno_ecio),               /* 12 rsrq_ecno_ecio */
                            integerValueToString(enb_rnc_bsc),                  /* 13 enb_rnc_bsc */
                            integerValueToString(pci_psc_sid),                  /* 14 pci_psc_sid */
                            integerValueToString(tac_lac_nid),                  /* 15 tac_lac_nid */
                            integerValueToString(lcid_ucid),                    /* 16 lcid_ucid */
                            dual_operator_dualsim,                              /* 17 dual_operator_dualsim */
                            dual_network_type,                                  /* 18 dual_network_type */
                            signalStrengthToString(dual_rsrp_rscp_rssi),        /* 19 dual_rsrp_rscp_rssi */
                            dual_rssnr,                                         /* 20 dual_rssnr */
                            dual_cqi,                                           /* 21 dual_cqi */
                            dualNetworkClass,                                   /* 22 dualNetworkClass */
                            dual_eci_cid,                                       /* 23 dual_eci_cid */
                            integerValueToString(dual_earfcn_uarfcn_arfcn),     /* 24 dual_earfcn_uarfcn_arfcn */
                            integerValueToString(dual_sig_level),               /* 25 dual_sig_level */
                            integerValueToString(dual_rsrq_ecno_ecio),          /* 26 dual_rsrq_ecno_ecio */
                            integerValueToString(dual_enb_rnc_bsc),             /* 27 dual_enb_rnc_bsc */
                            integerValueToString(dual_pci_psc),                 /* 28 dual_pci_psc */
                            integerValueToString(dual_tac_lac_nid),             /* 29 dual_tac_lac_nid */
                            integerValueToString(dual_lcid_ucid),               /* 30 dual_lcid_ucid */
                            neighboringCellIdToString(neighboring_lcid_ucidArray), /* 31 neighboring eci_cids */
                            neighboringToString(neighboring_mncArray),           /* 32 neighboring mnc */
                            neighboringToString(neighboring_rsrp_rscp_rssiArray),/* 33 neighboring rssi */
                            neighboringToString(neighboring_pci_pscArray),       /* 34 neighboring psc */
                            sensorToString(sensor_humidity),                    /* 35 Humidity */
                            sensorToString(sensor_light),                       /* 36 Light */
                            sensorToString(sensor_pressure),                    /* 37 Pressure */
                            sensorToString(sensor_temperature),                 /* 38 Temperature */};
                        last_result = result;
                    }
                    else
                    {
                        // The single layout has 25 entries. updateViewAbnormal sends arrays of the
                        // same length so a receiver can treat them alike.
                        result = new String[]{
                                time_format.format(new Date()),                  /* 0  Current date */
                                getLocation(radio.location),                    /* 1  Location */
                                operator,                                       /* 2  Operator */
                                network_type,                                    /* 3  NetworkType */
                                signalStrengthToString(rsrp_rscp_rssi),         /* 4  Signal */
                                getLatency(),                                   /* 5  Latency */
                                rssnrToString(radio.rssnr),                     /* 6  Rssnr */
                                cqiToString(radio.cqi),                         /* 7  Cqi */
                                networkClass,                                   /* 8  networkClass */
                                eci_cid,                                        /* 9  eci_cid */
                                integerValueToString(earfcn_uarfcn_arfcn),      /* 10 earfcn_uarfcn_arfcn */
                                integerValueToString(sig_level),                /* 11 sig_level */
                                integerValueToString(rsrq_ecno_ecio),           /* 12 rsrq_ecno_ecio */
                                integerValueToString(enb_rnc_bsc),              /* 13 enb_rnc_bsc */
                                integerValueToString(pci_psc_sid),              /* 14 pci_psc_sid */
                                integerValueToString(tac_lac_nid),              /* 15 tac_lac_nid */
                                integerValueToString(lcid_ucid),                /* 16 lcid_ucid */
                                neighboringCellIdToString(neighboring_lcid_ucidArray), /* 17 neighboring eci_cids */
                                neighboringToString(neighboring_mncArray),           /* 18 neighboring mnc */
                                neighboringToString(neighboring_rsrp_rscp_rssiArray),/* 19 neighboring rssi */
                                neighboringToString(neighboring_pci_pscArray),       /* 20 neighboring psc */
                                sensorToString(sensor_humidity),                /* 21 Humidity */
                                sensorToString(sensor_light),                   /* 22 Light */
                                sensorToString(sensor_pressure),                /* 23 Pressure */
                                sensorToString(sensor_temperature)};             /* 24 Temperature */

                        last_result = result;
                    }
                    sendArrayResult(result);



                }
                else if( action.value.parking_mode && probe.parking_mode )
                {
                    sendArrayResult( last_result );
                }
            }
        }
        else
        {
            Log.w("EDA_app_SignalTraceService","updateView not run! Not bound!");
            logger.sendLog("WARNING", TAG, "updateView not run! Not bound!");
        }
    }

    /**
     * Shows the placeholder radio from storeLog: only the time and net_type are real. The filler
     * is " - " when latency is off and "not available" when it is on.
     */
    private void updateViewAbnormal(LinkedList<RadioInfo> radios)
    {
        Log.i("EDA_app_SignalTraceService","updateViewAbnornal");
        logger.sendLog("INFO", TAG, "updateViewAbnornal");
        RadioInfo radio = radios.getLast();

        if( !action.value.latency )
        {
            String[] result = {
                    time_format.format( new Date() ),
                    " - ",
                    " - ",
                    radio.net_type,
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",
                    " - ",};
            sendArrayResult( result );
        }
        else
        {
            String[] result = {time_format.format( new Date() ), "not available", "not available", radio.net_type,
                    "not available", "not available", "not available", "not available", "not available",
                    "not available", "not available", "not available", "not available", "not available",
                    "not available", "not available", "not available", "not available", "not available",
                    "not available", "not available", "not available", "not available", "not available",
                    "not available"};
            sendArrayResult( result );
        }
    }

    /**
     * Only negative values count as readings: -95 gives "-95 dBm", while null, 0 or any positive
     * value gives "not available".
     */
    public String signalStrengthToString( Integer signal_strength )
    {
        return signal_strength != null && signal_strength < 0 ? signal_strength.toString()+" dBm" : "not available";
    }
    /**
     * Raw values are tenths of a dB. In a 4G class, 125 gives "12.5 dB" and the range -200 to 300
     * maps to -20 to 30 dB; 5G accepts -230 to 400. Any other class or out-of-range value gives "
     * - ". networkClass must already be set.
     */
    public String rssnrToString( Float rssnr )
    {
        if(networkClass.contains("4G")) {
            if (rssnr != null && rssnr <= 300.0f && rssnr >= -200.0f) {
                return (Float.valueOf((rssnr) / 10).toString() + " dB");
            }
        }
        else if(networkClass.contains("5G")) {
            if(rssnr !=null && rssnr <= 400.0f && rssnr >= -230.0f) {
                return (Float.valueOf((rssnr) / 10).toString()+ " dB");
            }
        }
        return " - ";
    }
    /**
     * Uses the list's own toString, so [3, 7] becomes "[3, 7]"; null becomes "-".
     */
    public String neighboringToString( ArrayList<Integer> neighboring )
    {
        return neighboring != null ? neighboring.toString() : "-";
    }

    public String neighboringCellIdToString( ArrayList<String> neighboring )
    {
        return neighboring != null ? neighboring.toString() : "-";
    }

    /**
     * Any non-null CQI is shown as it is, with no range check.
     */
    public String cqiToString( Integer cqi )
    {
        String result = " - ";

        if( cqi != null )
        {
             result = cqi.toString();
        }

        return result;
    }

    /**
     * The default DecimalFormat follows the default locale, including grouping, so 1013.256
     * becomes "1,013.26" in an English locale.
     */
    public String sensorToString( Float sensor )
    {
        String sensor_temp = "-";

        if( sensor != null )
        {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            sensor_temp = df.format(sensor);
        }

        return sensor_temp;
    }

    /**
     * Android reports missing cell fields as Integer.MAX_VALUE, so that value and MIN_VALUE both
     * show as " - ", as does null.
     */
    public String integerValueToString( Integer value ) {
        String result = " - ";
        if( value != null && value != Integer.MAX_VALUE && value != Integer.MIN_VALUE   )
        {
            result = value.toString();
        }
        return result;
    }

    /**
     * Joins provider, latitude, longitude, altitude, accuracy and bearing with apostrophes. The
     * pattern drops trailing zeros, so it gives e.g. "gps'45.5'-3.25'12'5'0", with at most 5
     * decimal places.
     */
    public String getLocation(LocationInfo location )
    {
        String result = " - ";

        if( location != null )
        {
            DecimalFormat df = new DecimalFormat("#");
            df.setMaximumFractionDigits(5);
            result = location.provider + "'" + df.format( location.latitude ) + "'" + df.format( location.longitude ) + "'" + df.format( location.altitude ) + "'" + df.format( location.accuracy ) + "'" + df.format( location.bearing );
        }

        return result;
    }

    /**
     * Returns an empty string when latency is off. With latency on, a missing, null or -1 last
     * value gives "not available", and 23.456 gives "23.46 ms".
     */
    public String getLatency()
    {
        String result = "";
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        if (action.value.latency)
        {
            if( probe.latency_values.size()>0 && probe.latency_values.getLast() != null && probe.latency_values.getLast() != -1 )
            {
                result = df.format(probe.latency_values.getLast()) + " ms";
            }
            else
            {
                result = "not available";
            }
        }

        return result;

    }

    /**
     * Every display array leaves through this method, on the SIGNAL_TRACE_SERVICE_INTENT local
     * broadcast.
     */
    public void sendArrayResult( String[] result )
    {
        Intent intent = new Intent( SIGNAL_TRACE_SERVICE_INTENT );
        intent.putExtra( SIGNAL_TRACE_SERVICE_MESSAGE, result );
        broadcaster.sendBroadcast( intent );
    }


    /**
     * Static, so it holds no reference to the service; it reaches shared state only through the
     * static logger, action and date formats.
     */
    private static class StoreTask extends AsyncTask<Void,Void,Void>
    {
        private final Measurement m;

        private StoreTask( Measurement m )
        {
            this.m = m;
        }

        @SuppressLint({"DefaultLocale", "SyntheticAccessor"})
        @Override
        protected Void doInBackground( Void... voids )
        {
            Log.i("EDA_app_SignalTraceService","StoreTask_doInBackground.");
            logger.sendLog("INFO", TAG, "StoreTask_doInBackground.");
            EDALibDB db = EDALib.getDatabase();

            // A null or closed database skips the insert, so that Measurement is not saved on this
            // pass.
            if( db != null && db.isOpen() )
            {
                db.measurements().insertMeasurement( m );

                // The summary text uses whatever id getLastId returns right after this insert.
                final int meas_id = db.measurements().getLastId();
                int num_samples=0;
                float avg_rssi=0;
                float rssi_sum = 0;
                int i = 0;

                LinkedList<RadioInfo> radios = new LinkedList<>();
                if( m.getRadios() != null )
                {
                    radios = m.getRadios();
                }

                // calculate average rssi
                if (radios != null && radios.size() > 0) {
                    for (i = 0; i < radios.size(); i++) {
                        if (radios.get(i).rsrp_rscp_rssi != null) {
                            rssi_sum += radios.get(i).rsrp_rscp_rssi;
                            num_samples+=1;
                        }
                    }
                    avg_rssi = rssi_sum / num_samples;
                }else if (radios.size() > 0){
                    for (i = 0; i < radios.size(); i++) {
                        if (radios.get(i).rsrp_rscp_rssi != null) {
                            rssi_sum += radios.get(i).rsrp_rscp_rssi;
                        }
                    }
                avg_rssi = rssi_sum / radios.size();
                }

                // Only a negative average is formatted with two decimals; NaN, zero or a positive
                // average leaves the text "NaN".
                String avg_rssi_formatted = "NaN";

                if(avg_rssi < 0.0){
                    avg_rssi_formatted = String.format("%.2f", avg_rssi);
                }
                String currentString = "";

                LinkedList<LatencyInfo> latencies = new LinkedList<>();
                if(m.getLatency()!=null){
                latencies=m.getLatency();
                }

                      // Latency text uses latency_average from the first LatencyInfo, and the
                      // sample count is radios.size(), which also counts null readings.
                      if(latencies != null && !latencies.isEmpty()){
                        currentString = "Measurement #" + meas_id + " \nTimestamp: " + time_format2.format( new Date() ) + " \nType: SignalTrace \nAverage signal strength: " + avg_rssi_formatted + " dBm" + " (" + radios.size() + " samples) \nLLatency: " + (String.format("%.2f", m.getLatency().get(0).latency_average)) + " ms"+"  \nStatus: STORED";

                      }
                      else
                      {
                        currentString = "Measurement #" + meas_id + " \nTimestamp: " + time_format2.format( new Date() ) + " \nType: SignalTrace \nAverage signal strength: " + avg_rssi_formatted + " dBm" + " (" + radios.size() + " samples) \nL \nStatus: STORED";

                      }

                // Saves the human-readable summary through PreferenceManager.
                PreferenceManager.storeMeasurement(currentString);

                // Newlines are flattened so the summary logs on one line.
                String meas_log = currentString.replace("\n", " ");
                Log.i("EDA_app_SignalTraceService","store " + meas_log);
                logger.sendLog("INFO", TAG, "store " + meas_log);
            }
            else
            {
                if( db == null )  {
                    Log.i("EDA_app_SignalTraceService", "db == null ");
                    logger.sendLog("ERROR", TAG, "db == null");
                }
                else {
                    // A database that exists but is closed is reopened here for later stores; only
                    // its open state is logged.
                    final RoomDatabase reopened_db = EDALib.setDatabase();
                    Log.i("EDA_app_SignalTraceService", "db.isOpen() " + reopened_db.isOpen());
                    logger.sendLog("ERROR", TAG, "db.isOpen() " + reopened_db.isOpen());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute( Void ignore )
        {
            super.onPostExecute( ignore );

            Log.i("EDA_app_SignalTraceService","StoreTask_onPostExecute");
            logger.sendLog("INFO", TAG, "StoreTask_onPostExecute");

            // Runs on the main thread after the insert. In real-time mode it asks the publisher to
            // sync now, so it depends on the static action still being set.
            if( action.value.real_time )
            {
                AzurePublisher.getInstance( EDALib.getContext() ).syncNow();
            }
        }
    }
}
