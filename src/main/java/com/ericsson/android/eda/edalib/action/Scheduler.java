/*
 * Runs scheduled measurement policies on the device. executeValidAction takes a fetched Schedule,
 * keeps the policies whose time window contains the current GMT time, broadcasts them as strings,
 * picks one and starts its measurement service through executeAction. The single shared instance
 * from getInstance holds the context, the running action and five single-thread executors for
 * termination, Wi-Fi polling and periodic store or value broadcasts. executeAction starts the
 * service, the Wi-Fi poll and the periodic task that fits the action, then scheduleTermination
 * stops all of it at the action's time_to and requests a new fetch. startFetch and stopFetch set
 * and cancel a one-shot alarm that delivers to ScheduleReceiver.
 */
package com.ericsson.android.eda.edalib.action;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.activities.WifiImpl;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.receiver.ScheduleReceiver;
import com.ericsson.android.eda.edalib.rest.config.ServerConfig;
import com.ericsson.android.eda.edalib.rest.schedule.Action;
import com.ericsson.android.eda.edalib.rest.schedule.ActionValue;
import com.ericsson.android.eda.edalib.rest.schedule.Schedule;
import com.ericsson.android.eda.edalib.service.AuthenticationService;
import com.ericsson.android.eda.edalib.service.MqttService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.Headspin.HeadspinService;
import com.ericsson.android.eda.edalib.util.ProcessUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The singleton keeps a Context in a static field; the annotation silences the lint warning about
 * that.
 */
@SuppressLint("StaticFieldLeak")
public class Scheduler {

    /**
     * Action of the local broadcast sent by sendArrayListResult; SCHEDULER_MESSAGE is the key of
     * its string list extra.
     */
    public static final String SCHEDULER_INTENT = "SCHEDULER_INTENT";
    public static final String SCHEDULER_MESSAGE = "SCHEDULER_MESSAGE";
    /**
     * Shared parser for policy time_from and time_to; no time zone is set, so strings are read in
     * the device default zone, which matches how newGmtDate builds its result.
     */
    private static final SimpleDateFormat SCHEDULE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final String TAG = "Scheduler";

    //WIFI_DATA
    public static String SSID, BSSID, capabilities, ip;
    /**
     * Filled by Wifi() from the values WifiImpl holds in its own static fields.
     */
    public static int LinkSpeed, Rssi, Frequency, channelWidth;
    /**
     * Wall-clock millis of the latest executeAction start; 0 until one has run.
     */
    public static long policy_fetch_time = 0;
    /**
     * Wi-Fi flag taken from the value of the latest executed action.
     */
    public static boolean wiFi = false;
    /**
     * Server configuration handed to the latest executed action and its service.
     */
    public ServerConfig server_conf;

    /**
     * Static but created in the constructor, so it stays null until the first instance exists.
     */
    public static EDALogger logger;

    public static String LOGGERTAG = "Scheduler";

    /**
     * Set by getInstance; stays null while EDALib reports the customer as locked.
     */
    private static Scheduler instance;
    public LocalBroadcastManager broadcaster;
    /**
     * Its fetchNow is called by the termination task to request a new schedule.
     */
    public ScheduleReceiver scheduleReceiver = new ScheduleReceiver();
    private final Context ctx;
    /**
     * terminator runs one delayed task per action; the others run fixed-rate tasks until their
     * stop methods shut them down.
     */
    private ScheduledExecutorService terminator, periodicLogger, periodicParkingLogger, periodicInterval, wifirepeater;
    private AlarmManager fetch_alarm;
    /**
     * Action started by the latest executeAction; executeValidAction and isPolicyUpdated compare
     * newly chosen actions with it.
     */
    private Action running_action;

    /**
     * Private so callers go through getInstance; init must run here because it fills fetch_alarm
     * and broadcaster before any other method uses them.
     */
    private Scheduler(Context context) {
        logger = new EDALogger();
        Log.i("EDA_app_Scheduler", "Scheduler");
        logger.sendLog("INFO", LOGGERTAG, "Scheduler");
        this.ctx = context;
        init();
    }

    /**
     * Copies the latest values WifiImpl has stored into this class's statics; it reads no Wi-Fi
     * state itself.
     */
    public static void  Wifi(){
        SSID = WifiImpl.SSID;
        BSSID = WifiImpl.BSSID;
        LinkSpeed = WifiImpl.LinkSpeed;
        Rssi = WifiImpl.Rssi;
        Frequency = WifiImpl.Frequency;
        ip = WifiImpl.ip;
        channelWidth =  WifiImpl.channelWidth;
        capabilities =  WifiImpl.capabilities;
    }

    /**
     * Starts service_class with the action and servers as extras, records the action as running,
     * starts the Wi-Fi poll and the action's periodic task, and schedules everything to stop at
     * time_to.
     */
    private void executeAction(Action action, Class service_class, ServerConfig server_conf)
    {
        Log.i("EDA_app_Scheduler", "executeAction");
        logger.sendLog("INFO", LOGGERTAG, "executeAction");
        if (ctx != null && action != null) {
            try {
                // Milliseconds until time_to, both sides on GMT wall-clock time; for time_to
                // 10:30:00 and GMT now 10:00:00 the delay is 1,800,000. A time_to already past
                // gives a negative delay, which the executor treats as zero and runs at once.
                long delay = Objects.requireNonNull(SCHEDULE_FORMAT.parse(action.time_to)).getTime()
                        - newGmtDate().getTime();
                Log.i("EDA_app_Scheduler", "service: " + service_class.getCanonicalName());
                Intent service = new Intent(ctx, service_class);
                service.putExtra("action", action);
                service.putExtra("servers", server_conf);
                ctx.startService(service);
                policy_fetch_time = System.currentTimeMillis();
                wiFi =action.value.wifi;
                this.server_conf=server_conf;
                this.running_action = action;
                // Turns the display name into constant form, e.g. "signal trace" becomes
                // "SIGNAL_TRACE"; executeValidAction has already checked this name with valueOf,
                // so it maps to a constant here.
                String action_name = action.name.replace(" ", "_").toUpperCase();
                Log.i("EDA_app_Scheduler", "start wifi interval 1");
                WifiInterval();
                if(ActionItem.valueOf(action_name) == ActionItem.SIGNAL_TRACE) {
                    Log.i("EDA_app_Scheduler", "executeAction startPeriodicLog");
                    logger.sendLog("INFO", LOGGERTAG, "executeAction startPeriodicLog");
                    // Signal trace stores its log every logdurationmoving_duration seconds while
                    // moving.
                    startPeriodicLog(action);
                }

                if(ActionItem.valueOf(action_name) == ActionItem.SPEEDTEST) {
                    // Speed test posts value broadcasts only when the action carries at least one
                    // bbox.
                    if (action.value.bboxes != null && !action.value.bboxes.isEmpty()) {
                        startPeriodicInterval(action);
                    }
                }
                // Scheduled last, after the service and timers exist, so the termination task
                // stops what was just started.
                scheduleTermination(service, delay);
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e("EDA_app_Scheduler", e.toString());
                logger.sendLog("ERROR", LOGGERTAG, e.toString());
            }
        }
    }

    /**
     * Lazily creates the singleton from the given context; later calls ignore their argument.
     * Returns null while no instance exists and EDALib reports the customer as locked.
     */
    public static Scheduler getInstance(Context context) {
        if (instance == null) {
            if(!EDALib.isCustomerLocked()) {
                instance = new Scheduler(context);
            }
        }
        return instance;
    }

    /**
     * Looks up the alarm service for fetch alarms and the local broadcast manager used by
     * sendArrayListResult.
     */
    private void init() {
        Log.i("EDA_app_Scheduler", "init");
        logger.sendLog("INFO", LOGGERTAG, "init");
        fetch_alarm = ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        AlarmManager terminator_alarm = ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        broadcaster = LocalBroadcastManager.getInstance(ctx);

    }

    /**
     * Checks if there are any updates in values of the given action as compared to
     * the running action.
     *
     * @param new_action Updated action to compare
     * @return True if the action is updated compared to the running action, otherwise false
     */
    private boolean isPolicyUpdated(Action new_action) {
        // Reads running_action, which executeAction sets. Returns false only when the common
        // fields match and the running service is signal trace or speed test with all of its own
        // fields equal; with neither service running it returns true.
        logger.sendLog("INFO", LOGGERTAG, "isPolicyUpdated");
        // Check the first possible differences between each Action
        if((new_action.name.equals(running_action.name))
            && (new_action.time_to.equals(running_action.time_to))
            && (new_action.time_from.equals(running_action.time_from))
            && (new_action.value.wifi == running_action.value.wifi)
            && (new_action.value.measurement_server.equals(running_action.value.measurement_server))) {

            // Check for signal trace values to conclude if the action is updated
            if (ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName())) {

                // Parking mode, latency, GPS and the duration and distance fields decide equality
                // for a signal trace policy.
                Log.i("EDA_app_Scheduler", "Signal Trace Policy");
                if ((new_action.value.parking_mode == running_action.value.parking_mode)
                    && (new_action.value.latency == running_action.value.latency)
                    && (new_action.value.enhance_gps == running_action.value.enhance_gps)
                    && (new_action.value.logdurationmoving_duration
                        == running_action.value.logdurationmoving_duration)
                    && (new_action.value.logdurationstationary_duration
                        == running_action.value.logdurationstationary_duration)
                    && (new_action.value.signalstrengthmoving_duration
                        == running_action.value.signalstrengthmoving_duration)
                    && (new_action.value.signalstrengthstationary_duration
                        == running_action.value.signalstrengthstationary_duration)
                    && (new_action.value.minimumdistance == running_action.value.minimumdistance)) {
                    Log.i("EDA_app_Scheduler", "Same Signal Trace policy");
                    return false;
                }

            }

            // Check for speed test values to conclude if the action is updated
            else if (ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())) {
                // bboxes are compared by count only, a null list counting as zero, so two lists of
                // equal length with different boxes count as unchanged.
                Log.i("EDA_app_Scheduler", "Speed Test Policy");
                if ((new_action.value.file_size_ul == running_action.value.file_size_ul)
                    && (new_action.value.file_size_dl == running_action.value.file_size_dl)
                    && (new_action.value.duration == running_action.value.duration)
                    && (new_action.value.interval == running_action.value.interval)
                    && (new_action.value.parallel_streams == running_action.value.parallel_streams)
                    && (new_action.value.ping_host.equals(running_action.value.ping_host))
                    && (new_action.value.proxy_host.equals(running_action.value.proxy_host))
                    && (new_action.value.proxy_port == running_action.value.proxy_port)
                    && (new_action.value.both_technologies == running_action.value.both_technologies)
                    && (new_action.value.cellular == running_action.value.cellular)
                    && ((new_action.value.bboxes == null ? 0 : new_action.value.bboxes.size())
                        == (running_action.value.bboxes == null ? 0 : running_action.value.bboxes.size()))) {
                    Log.i("EDA_app_Scheduler", "Same Speed Test policy");
                    return false;
                }
            }
            // Reached when the common fields match but no known service runs or its specific
            // fields differ.
            Log.i("EDA_app_Scheduler", "Not same policy");
            return true;
        }
        Log.i("EDA_app_Scheduler", "Not same policy from first checks");
        return true;
    }

    /**
     * Replaces any pending termination: shutdownNow on the old executor cancels its delayed task,
     * so the latest executed action's time_to decides when the run ends.
     */
    private void scheduleTermination(Intent service, long delay) {
        Log.i("EDA_app_Scheduler", "scheduleTermination");
        logger.sendLog("INFO", LOGGERTAG, "scheduleTermination");
        if (terminator != null && !terminator.isShutdown()) {
            terminator.shutdownNow();
        }

        terminator = Executors.newSingleThreadScheduledExecutor();
        terminator.schedule(new Runnable() {
            @Override
            public void run() {
                Log.i("EDA_app_Scheduler", "terminate execution");

                // Stops the publisher's real-time sync before the services go away.
                AzurePublisher.getInstance(ctx).stopRealSync();

                getInstance(ctx).stopWifiInterval();
                // Asks for a new schedule fetch right away so a following policy can be picked up
                // when this one ends.
                getInstance(EDALib.getContext()).scheduleReceiver.fetchNow();
                getInstance(ctx).stopPeriodicLog();
                getInstance(ctx).stopPeriodicInterval();
                getInstance(ctx).stopPeriodicLogParkingMode();

                // Stops the signal trace, speed test, authentication, MQTT and the fifth service
                // class, whichever of them was started.
                Intent signalTraceIntent = new Intent(ctx, SignalTraceService.class);
                Intent speedtestIntent = new Intent(ctx, SpeedtestService.class);
                Intent authenticationIntent = new Intent(ctx, AuthenticationService.class);
                Intent mqttIntent = new Intent(ctx, MqttService.class);
                Intent headspinIntent = new Intent(ctx, HeadspinService.class);

                ctx.stopService(signalTraceIntent);
                ctx.stopService(speedtestIntent);
                ctx.stopService(authenticationIntent);
                ctx.stopService(mqttIntent);
                ctx.stopService(headspinIntent);

                // Lets this one-shot executor's thread end after its single task.
                terminator.shutdown();
            }


        }, delay, TimeUnit.MILLISECONDS);
    }
    /**
     * Returns the action whose id equals EDALib.selected_policy as soon as it is met; otherwise
     * the one with the earliest time_from, keeping the first in list order on ties since before is
     * strict. Example: start times 10:05, 10:01, 10:01 pick the second. Returns null on an empty
     * list, a null context or a parse failure.
     */
    private Action selectPrioritizedAction(List<Action> action_list) {
        Log.i("EDA_app_Scheduler", "selectPrioritizedAction");
        logger.sendLog("INFO", LOGGERTAG, "selectPrioritizedAction");
        if(ctx != null && !action_list.isEmpty()) {
            Action prioritized = action_list.get(0);
            try {
                Date prioritizedDate = SCHEDULE_FORMAT.parse(action_list.get(0).time_from);
                for (Action action : action_list) {
                    Date date = SCHEDULE_FORMAT.parse(action.time_from);
                    // Check if there is any previously selected Action
                    if(action.id == EDALib.selected_policy) {
                        return action;
                    }
                    else if (date != null && date.before(prioritizedDate)) {
                        // The earliest starting action is executed
                        prioritized = action;
                        prioritizedDate = date;
                    }
                }
                return prioritized;
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e("EDA_app_Scheduler", e.toString());
                logger.sendLog("ERROR", LOGGERTAG, e.toString());
            }
        }
        return null;
    }

    /**
     * Starts the repeating Wi-Fi refresh used while an action runs; the termination task ends it
     * through stopWifiInterval.
     */
    public void WifiInterval(){
        Log.i("EDA_app_Scheduler", "WifiInterval");
        logger.sendLog("INFO", LOGGERTAG, "WifiInterval");
        // It runs immediately, then every 15 seconds. Later calls while it runs do nothing; after
        // stopWifiInterval a call starts a new one.
        if (wifirepeater == null || wifirepeater.isShutdown()) {
            wifirepeater = Executors.newSingleThreadScheduledExecutor();
            wifirepeater.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Starting the async task
                    new WifiImpl().execute();
                    // Each tick runs a new WifiImpl task and posts ACTION_SHOW_WIFI locally; the
                    // broadcast goes out right after execute, not after that task completes.
                    if (ctx != null) {
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                                new Intent("ACTION_SHOW_WIFI"));
                    }
                }
            }, 0, 15, TimeUnit.SECONDS);
        }
    }

    /**
     * Entry point after a schedule fetch: filters the schedule to active policies with a known
     * name, reports them, then starts, restarts or keeps the chosen one.
     */
    public void executeValidAction(Schedule schedule, ServerConfig server) {
        Log.i("EDA_app_Scheduler", "executeValidAction");
        logger.sendLog("INFO", LOGGERTAG, "executeValidAction");
        // refresh pressure at sea level
        Intent pressureRefreshIntent = new Intent("ACTION_REFRESS_PRESSURE_AT_SEA_LEVEL");
        // Sent before any checks, so listeners refresh sea-level pressure on every call.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(pressureRefreshIntent);

        if (ctx != null && schedule != null) {
            List<Action> action_list = new ArrayList<>();
            List<Action> readPolicyData = schedule.policies;

            if (readPolicyData != null) {
                for (Action action : readPolicyData) {
                    try {
                        // Called only for its exception: a name with no ActionItem constant throws
                        // IllegalArgumentException and the policy is skipped without logging.
                        ActionItem.valueOf(action.name.replace(" ", "_").toUpperCase());
                        Date timeFrom = SCHEDULE_FORMAT.parse(action.time_from);
                        Objects.requireNonNull(timeFrom);
                        // Keeps actions with time_from < now < time_to in GMT wall-clock time,
                        // both strict; at 10:00 it keeps 09:00–11:00 but neither 10:00–11:00 nor
                        // 09:00–10:00.
                        if (timeFrom.before(newGmtDate())) {
                            Date timeTo = SCHEDULE_FORMAT.parse(action.time_to);
                            Objects.requireNonNull(timeTo);
                            if (timeTo.after(newGmtDate())) {
                                action_list.add(action);
                            }
                        }
                    } catch (Exception e) {
                        // Other failures, such as an unparsable or null time, are logged and the
                        // policy is skipped.
                        if (!(e instanceof IllegalArgumentException)) {
                            e.printStackTrace();
                            Log.e("EDA_app_Scheduler", e.toString());
                            logger.sendLog("ERROR", LOGGERTAG, e.toString());
                        }
                    }
                }
            }


            // Broadcasts the filtered list even when it is empty.
            sendArrayListResult(action_list);

            if (!action_list.isEmpty()) {
                Action action = selectPrioritizedAction(action_list);
                if(action == null) {
                    return;
                }

                String action_name = action.name.replace(" ", "_").toUpperCase();
                // getService gives a fully qualified class name, which Class.forName loads below.
                String service_name = ActionItem.valueOf(action_name).getService();
                Log.i("EDA_app_Scheduler", "service_name: " + service_name);
                // WEB_MEASUREMENT has no service to start: skipped, as a service class that is not found
                if (service_name == null) {
                    return;
                }

                try {
                    Class service = Class.forName(service_name);
                    // Checks whether the chosen action's own service runs, not whether any
                    // measurement service runs.
                    if(ProcessUtil.isServiceRunning(service_name)) {
                        // Check if the current running measurement Action matches the newly selected Action
                        if(action.id != running_action.id) {
                            // Proceed to Action execution and terminate the currently running measurement Action service(s)
                            Log.i("EDA_app_Scheduler", "Policy " + action.id + " is starting...");
                            logger.sendLog("INFO", LOGGERTAG, "Policy " + action.id + " is starting...");
                            // Only the periodic timers stop here; the Wi-Fi poll keeps running and
                            // WifiInterval reuses it.
                            stopPeriodicLog();
                            stopPeriodicInterval();
                            stopPeriodicLogParkingMode();
                            prepareBackground();
                            executeAction(action, service, server);
                        }
                        else {
                            // Check if any parameters in the current running Action is modified or not
                            if(isPolicyUpdated(action)) {
                                // Proceed to termination of the currently running Action and restart a new one
                                Log.i("EDA_app_Scheduler", "Policy " + running_action.id + " is marked for termination.");
                                stopPeriodicLog();
                                stopPeriodicInterval();
                                stopPeriodicLogParkingMode();
                                prepareBackground();
                                executeAction(action, service, server);
                            }
                            else {
                                // Request storing of the measurements of a running downlink, uplink or latency policy
                                if (action_name.equals("DOWNLINK") || action_name.equals("UPLINK") || action_name.equals(("LATENCY"))) {
                                    // Shadows the field with the library context for this
                                    // broadcast only.
                                    Context ctx = EDALib.getContext();
                                    if (ctx != null) {
                                        Log.i("EDA_app_Scheduler", "Store measurement during single policy execution");
                                        logger
                                            .sendLog("INFO", "Store measurement during single policy execution");
                                        // Same STORE action as the periodic tasks, with task set
                                        // to single_policy as an extra.
                                        Intent singlePolicy = new Intent("com.ericsson.eda.android.edalib.STORE");
                                        singlePolicy.putExtra("task", "single_policy");
                                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(singlePolicy);
                                    }
                                }
                                Log.i("EDA_app_Scheduler", "Policy " + action.id + " is still running");

                            }
                        }
                    }
                    // No services running. Proceed to Action execution
                    else  {
                        Log.i("EDA_app_Scheduler", "New Action " + action.id + " is starting...");
                        // Stops any other measurement services before starting this one.
                        prepareBackground();
                        executeAction(action, service, server);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.e("EDA_app_Scheduler", e.toString());
                    logger.sendLog("ERROR", LOGGERTAG, e.toString());
                }
            }
            else {
                Log.i("EDA_app_Scheduler", "No valid scheduled actions found.");
                logger.sendLog("INFO", LOGGERTAG, "No valid scheduled actions found.");
            }
        }
    }


    /**
     * Builds a Date whose fields in the device zone equal the current GMT wall clock, matching how
     * SCHEDULE_FORMAT reads schedule strings. Example: on a device at UTC+2 at local 12:00,
     * dateStr is "...10:00:00", parsed back in the local zone as 10:00 local, so a time_to of
     * 11:00 lies one hour ahead. On a parse failure the plain current time is returned.
     */
    public Date newGmtDate() {
        try {
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateStr = utcFormat.format(new Date());
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr);
        } catch (ParseException e) {
        e.printStackTrace();
            return new Date();
        }
    }


    /**
     * Stops the service of each ActionItem except WEB_MEASUREMENT, which has none; a class that
     * fails to load is logged and the loop goes on to the next item.
     */
    public void prepareBackground() {
        Log.i("EDA_app_Scheduler", "prepareBackground");
        logger.sendLog("INFO", LOGGERTAG, "prepareBackground");
        if (ctx != null) {
            // Retrieve class from given service name
            for(ActionItem item : ActionItem.values()){
                try {
                    if(!item.toString().equals("WEB_MEASUREMENT")) {
                        ctx.stopService(new Intent(ctx, ctx.getClassLoader().loadClass(item.getService())));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("EDA_app_Scheduler", e.toString());
                    logger.sendLog("ERROR", LOGGERTAG, e.toString());
                }
            }
        }

    }

    /**
     * Turns each action into its schedule entry string, marks the prioritized one with the suffix
     * "$active" and broadcasts the list under SCHEDULER_MESSAGE. Every entry sharing the
     * prioritized id gets the suffix; an empty list skips the loop and sends an empty list.
     */
    public void sendArrayListResult(List<Action> schedule) {
        Intent intent = new Intent(SCHEDULER_INTENT);
        ArrayList<String> arrayList = new ArrayList<>();
        Action active = selectPrioritizedAction(schedule);
        for (Action action: schedule) {
            if (action.id == active.id) {
                arrayList.add(action.toScheduleEntry() + "$active");
            } else {
                arrayList.add(action.toScheduleEntry());
            }
        }
        intent.putStringArrayListExtra(SCHEDULER_MESSAGE, arrayList);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets a one-shot wake-up alarm, allowed while idle, that broadcasts to ScheduleReceiver after
     * the given minutes; 15 gives 900,000 ms from now. A later call with the equal PendingIntent
     * replaces the earlier alarm.
     */
    public void startFetch(int minutes) {
        Log.i("EDA_app_Scheduler", "startFetch");
        logger.sendLog("INFO", LOGGERTAG, "startFetch");
        PendingIntent intent = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, ScheduleReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        fetch_alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutes * 60 * 1000, intent);
    }


    /**
     * Posts VALUE broadcasts every interval seconds, the first after one interval; a running timer
     * is cancelled first. A zero or negative interval makes scheduleAtFixedRate throw
     * IllegalArgumentException.
     */
    public void startPeriodicInterval(Action action) {
        Log.i("EDA_Scheduler", "bbox startPeriodicInterval");
        logger.sendLog("INFO", LOGGERTAG, "bbox startPeriodicInterval");
        if ((periodicInterval != null) && !periodicInterval.isShutdown()) {
            periodicInterval.shutdownNow();
        }

        periodicInterval = Executors.newSingleThreadScheduledExecutor();
        periodicInterval.scheduleAtFixedRate(new IntervalLogTask(), action.value.interval, action.value.interval,
            TimeUnit.SECONDS);
    }

    /**
     * Same pattern with logdurationmoving_duration seconds, posting STORE broadcasts through
     * LogTask.
     */
    public void startPeriodicLog(Action action) {
        Log.i("EDA_Scheduler", "startPeriodicLog");
        logger.sendLog("INFO", LOGGERTAG, "startPeriodicLog");
        if ((periodicLogger != null) && !periodicLogger.isShutdown()) {
            periodicLogger.shutdownNow();
        }

        periodicLogger = Executors.newSingleThreadScheduledExecutor();
        periodicLogger.scheduleAtFixedRate(new LogTask(), action.value.logdurationmoving_duration, action.value.logdurationmoving_duration,
            TimeUnit.SECONDS);
    }

    /**
     * Stationary counterpart of startPeriodicLog, using logdurationstationary_duration seconds and
     * ParkingLogTask.
     */
    public void startPeriodicLogParkingMode(Action action) {
        Log.i("EDA_app_Scheduler", "startPeriodicLogParkingMode");
        logger.sendLog("INFO", LOGGERTAG, "startPeriodicLogParkingMode");
        int logdurationstationary_duration = action.value.logdurationstationary_duration;
        if ((periodicParkingLogger != null) && !periodicParkingLogger.isShutdown()) {
            periodicParkingLogger.shutdownNow();
        }

        periodicParkingLogger = Executors.newSingleThreadScheduledExecutor();
        ParkingLogTask parkingLogTask = new ParkingLogTask();
        periodicParkingLogger.scheduleAtFixedRate(parkingLogTask, logdurationstationary_duration,
            logdurationstationary_duration, TimeUnit.SECONDS);
    }


    /**
     * Cancels the alarm set by startFetch; the same request code, target and flags yield the same
     * PendingIntent.
     */
    public void stopFetch() {
        Log.i("EDA_app_Scheduler", "stopFetch");
        logger.sendLog("INFO", LOGGERTAG, "stopFetch");
        PendingIntent intent = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, ScheduleReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        fetch_alarm.cancel(intent);
    }

    /**
     * Uses shutdown rather than shutdownNow: a tick already running finishes but no further ticks
     * run; a later start call makes a new executor.
     */
    public void stopPeriodicInterval() {
        Log.i("EDA_app_Scheduler", "bbox stopPeriodicInterval");
        logger.sendLog("INFO", LOGGERTAG, "bbox stopPeriodicInterval");
        if ((periodicInterval != null) && !periodicInterval.isShutdown()) {
            periodicInterval.shutdown();
        }
    }

    public void stopPeriodicLog() {
        Log.i("EDA_app_Scheduler", "stopPeriodicLog");
        logger.sendLog("INFO", LOGGERTAG, "stopPeriodicLog");
        if ((periodicLogger != null) && !periodicLogger.isShutdown()) {
            periodicLogger.shutdown();
        }
    }

    public void stopPeriodicLogParkingMode() {
        Log.i("EDA_app_Scheduler", "stopPeriodicLogParkingMode");
        logger.sendLog("INFO", LOGGERTAG, "stopPeriodicLogParkingMode");
        if ((periodicParkingLogger != null) && !periodicParkingLogger.isShutdown()) {
            periodicParkingLogger.shutdown();
        }
    }

    /**
     * After this a WifiInterval call creates a new repeater.
     */
    public void stopWifiInterval() {
        Log.i("EDA_app_Scheduler", "stopWifiInterval");
        logger.sendLog("INFO", LOGGERTAG, "stopWifiInterval");
        if ((wifirepeater != null) && !wifirepeater.isShutdown()) {
            wifirepeater.shutdown();
        }
    }

    /**
     * Asks listeners for an immediate store, the same broadcast LogTask sends.
     */
    public void storeLogNow() {
        Log.i("EDA_app_Scheduler", "storeLogNow");
        logger.sendLog("INFO", LOGGERTAG, "storeLogNow");
        if (ctx != null) {
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.ericsson.eda.android.edalib.STORE"));
        }
    }


    /**
     * Periodic tick of startPeriodicLog: one STORE broadcast per run.
     */
    class LogTask implements Runnable {
        @Override
        public void run() {
            Log.i("EDA_app_Scheduler", "Log task");
            logger.sendLog("INFO", LOGGERTAG, "Log task");
            if (ctx != null) {
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                        new Intent("com.ericsson.eda.android.edalib.STORE"));
            }
        }
    }

    /**
     * Tick for parking mode; sends the same STORE broadcast as LogTask.
     */
    private class ParkingLogTask implements Runnable {
        @Override
        public void run() {
            Log.i("EDA_app_Scheduler", "Parking log task");
            logger.sendLog("INFO", LOGGERTAG, "Parking log task");
            if (ctx != null) {
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                        new Intent("com.ericsson.eda.android.edalib.STORE"));
            }
        }
    }

    /**
     * Tick for speed tests with bboxes; sends the VALUE broadcast instead of STORE.
     */
    private class IntervalLogTask implements Runnable {
        @Override
        public void run() {

            if (ctx != null) {
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                        new Intent("com.ericsson.eda.android.edalib.VALUE"));
            }
        }
    }
}
