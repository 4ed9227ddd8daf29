/*
 * Publishes stored measurements to Azure Event Hubs as Avro-serialized request bodies through a
 * Retrofit client, then records each outcome in the local database and preferences. A lazily
 * created singleton holds the context, and the rest of the state is static and shared with the
 * nested SyncTask and the two AsyncTask helpers: the endpoint client, signature, executor,
 * database handle, 401 flag, Wi-Fi window start and real-sync flag. setSignature must run first,
 * because it stores the signature and builds the client, and SyncTask only stops real sync while
 * the signature is null or empty. initRealSync and syncNow submit a SyncTask to a single-thread
 * executor. The task picks unsynced and pending signal or speed-test rows plus web measurements
 * and hands each to sendMeasurement, whose asynchronous callback marks the row synced or unsynced.
 */
package com.ericsson.android.eda.edalib.data.stream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.action.ActionItem;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.data.db.EDALibDB;
import com.ericsson.android.eda.edalib.data.model.Measurement;
import com.ericsson.android.eda.edalib.data.model.WebPerformanceMeasurement;
import com.ericsson.android.eda.edalib.rest.RestClient;
import com.ericsson.android.eda.edalib.rest.azure.AzureEndpoints;
import com.ericsson.android.eda.edalib.service.AuthenticationService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.MeasurementValidator;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ProcessUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The static ctx field keeps a Context alive for the life of the class, which lint reports as a
 * leak; this annotation silences that warning.
 */
@SuppressLint("StaticFieldLeak")
/**
 * The Azure Publisher class is responsible for publishing/sending
 * measurements to Azure Event Hubs. This may be executed by calling
 * initRealSync or syncNow. It may be stopped by calling stopRealSync.
 */
public class AzurePublisher {

    private static final String TAG = "AzurePublisher";
    /**
     * Created once by getInstance and never cleared, so the context captured by its constructor
     * stays in use for every broadcast and service start.
     */
    private static AzurePublisher instance = null;
    /**
     * Built only by init, and only when a database is available; sendMeasurement posts through it.
     */
    private static AzureEndpoints consumer;
    /**
     * Set only by the constructor, so it is the context passed to the first getInstance call.
     */
    private static Context ctx;
    /**
     * Replaced by initRealSync and syncNow and shut down by stopRealSync; it stays null until
     * initRealSync runs, and every method that touches it checks for that.
     */
    private static ExecutorService executor;
    /**
     * Passed as the first argument of every post; SyncTask treats null or empty as a reason to
     * stop syncing instead of sending.
     */
    private static String signature;
    /**
     * Package-visible handle, assigned in init and assigned again by SyncTask when it finds
     * nothing to send.
     */
    static EDALibDB database;
    /**
     * Cleared at every post and set by a 401 reply; SyncTask reads it at the start of its next run
     * to decide whether to refresh the signature.
     */
    private static Boolean hubs401 = false;
    /**
     * Action of the broadcast sent when a post fails at the transport level; AZURE_MESSAGE is its
     * extra key.
     */
    public static final String AZURE_INTENT = "AZURE_INTENT";
    public static final String AZURE_MESSAGE = "AZURE_MESSAGE";
    public static EDALogger logger = new EDALogger();
    /**
     * Start of the current Wi-Fi waiting window in epoch milliseconds; while it is still 0,
     * Scheduler.policy_fetch_time is used as the start instead.
     */
    private static long reset_time = 0L;
    /**
     * Set when real sync starts; the next sync run then only cleans up and clears it.
     */
    protected static boolean realSyncActive = false;

    /**
     * Private, so getInstance is the only way to create the object; it copies the context into the
     * static field.
     */
    private AzurePublisher(Context ctx) {
        Log.i("EDA_app_AzurePublisher", "AzurePublisher");
        logger.sendLog("INFO",TAG,"AzurePublisher");
        AzurePublisher.ctx = ctx;
    }

    /**
     * Refreshes the signature for Azure Event Hub and stops the system policies
     * pull
     */
    static void refreshSignature() {
        // Package-level entry point that SyncTask calls after a 401; it stops syncing and restarts
        // authentication.
        updateSignature();
    }

    /**
     * Initializes a new instance of the class if it does not already exist.
     *
     * @param context
     * @return AzurePublisher
     */
    public static AzurePublisher getInstance(Context context) {
        // Once an instance exists, later context arguments are ignored.
        if (instance == null) {
            instance = new AzurePublisher(context);
        }
        return instance;
    }

    /**
     * Initializes the database and the consumer.
     */
    private void init() {
        Log.i("EDA_app_AzurePublisher", "init");
        logger.sendLog("INFO",TAG,"init");
        // If EDALib has no database yet, the rest of init is skipped and consumer keeps its
        // previous value, which is null on the first call.
        database = EDALib.getDatabase();
        Log.i("EDA_app_AzurePublisher", "db, isCustomerLocked " + database + "," + EDALib.isCustomerLocked());
        if(database != null) {
            // When the customer is not locked, starts periodic policy fetching with the argument
            // 30 and triggers one fetch right away.
            if (!EDALib.isCustomerLocked()) {
                Scheduler scheduler = Scheduler.getInstance(ctx);
                scheduler.startFetch(30);
                scheduler.scheduleReceiver.fetchNow();
            }
            // Builds a fresh client on every init call, so each setSignature call replaces the
            // client that later posts use.
            consumer = new RestClient().newClient("https://publisher.example").create(AzureEndpoints.class);
        }
    }

    /**
     * Sends the measurement using Avro to the Azure Event Hub endpoint and
     * updates the measurement database if it is synced.
     */

    private static void sendMeasurement(String hub, RequestBody body, final int id, final ActionItem action) {

        Log.i("EDA_app_AzurePublisher","sendMeasurement");
        logger.sendLog("INFO",TAG,"sendMeasurement");
        // Resets the flag before each post, so it stays true only until the next post, even if a
        // 401 arrives later.
        hubs401 = false;
        // enqueue returns at once, so SyncTask's loops send every post without waiting, and
        // results reach the callback later, in whatever order they complete.
        consumer.post(signature, hub, body)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call,
                                           @NonNull Response<String> response) {
                        Log.i("EDA_app_AzurePublisher", "response.code(): " + response.code());
                        if (response.isSuccessful()) {
                            // Only 201 counts as synced; any other 2xx code is just logged and
                            // leaves the row in whatever state it already had.
                            if (response.code() == 201) {
                                // Tells local listeners that a value has been synced.
                                Intent intent =
                                        new Intent("com.ericsson.eda.android.edalib.VALUE");
                                intent.putExtra("task", "signal");
                                intent.putExtra("synced", true);
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                                // Saves the sync time as a string of epoch milliseconds.
                                PreferenceManager.setLastSyncedMeasurement(Long.toString(System.currentTimeMillis()));
                                Log.i("EDA_app_AzurePublisher", "measurement " + id + " was synced!");
                                logger.sendLog("INFO",TAG,"measurement " + id + " was synced!");
                                // The speed-test service gets an acknowledgement broadcast only
                                // while it is running.
                                if (ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())) {
                                    Intent intentToAck = new Intent("SPEEDTEST_SERVICE_INTENT");
                                    intentToAck.putExtra("SPEEDTEST_SERVICE_MEASUREMENT", "t");
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intentToAck);
                                }
                                PreferenceManager.setMeasurementSynced(id);
                                // Marks the row synced in the database off the callback thread;
                                // synced signal and speed-test rows are deleted at the start of
                                // the next SyncTask run.
                                new SyncedMeasurement(id, action).execute();
                            } else {
                                Log.i("EDA_app_AzurePublisher", "response code:" + response.code());
                                logger.sendLog("INFO",TAG,"response code:" + response.code());
                            }
                        } else if (response.code() == 401) {
                            Log.i("EDA_app_AzurePublisher", "unable to communicate with Azure Event Hubs!");
                            logger.sendLog("WARNING",TAG,"unable to communicate with Azure Event Hubs!");
                            // UnsyncedMeasurement has no case for WEB_MEASUREMENT, so a web row's
                            // database state is unchanged here; only the preference is updated.
                            new UnsyncedMeasurement(id, action).execute();
                            PreferenceManager.setMeasurementUnsynced(id);
                            hubs401 = true;
                        } else {
                            Log.i("EDA_app_AzurePublisher", "no internet");
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable e) {
                        // A transport failure resets the row just as a 401 does, but leaves
                        // hubs401 unset and broadcasts AZURE_INTENT with "notifydatachanged" so
                        // listeners can refresh.
                        new UnsyncedMeasurement(id, action).execute();
                        PreferenceManager.setMeasurementUnsynced(id);
                        Intent intent = new Intent(AZURE_INTENT);
                        intent.putExtra(AZURE_MESSAGE, "notifydatachanged");
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                        Log.i("EDA_app_AzurePublisher", "error: " + e.getMessage());
                        logger.sendLog("ERROR",TAG,"error: " + e.getMessage());
                    }

                });

    }


    /**
     * Stops syncing and policy fetching and starts the authentication service
     * unless it is already running or the customer is locked.
     */
    private static void updateSignature() {
        Log.i("EDA_app_AzurePublisher","updateSignature");
        logger.sendLog("INFO",TAG,"updateSignature");
        // Shuts down the executor, which lets any running SyncTask finish but accepts no new
        // tasks, and then stops policy fetching.
        AzurePublisher publisher = getInstance(ctx);
        publisher.stopRealSync();
        Scheduler scheduler = Scheduler.getInstance(ctx);
        if (scheduler != null)
            scheduler.stopFetch();
        // Starts authentication only when it is not already running and the customer is not
        // locked.
        if (!ProcessUtil.isServiceRunning(AuthenticationService.class.getCanonicalName())) {
            if (!EDALib.isCustomerLocked()) {
                try {
                    Intent intent = new Intent(ctx, AuthenticationService.class);
                    // From Android O onward, background code must use startForegroundService, and
                    // the started service has to call startForeground soon afterwards.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ctx.startForegroundService(intent);
                    } else {
                        ctx.startService(intent);
                    }
                } catch (Exception e) {
                    Log.i("EDA_app_loading", "app is in the background");
                    logger.sendLog("INFO",TAG,"app is in the background");
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Update unsynced measurement
     */
    private static class UnsyncedMeasurement extends AsyncTask<Void, Void, Void> {
        /**
         * Database id of the measurement to reset; used with the action below to choose the table
         * and columns to update.
         */
        private final int measurement_id;
        private final ActionItem action;

        UnsyncedMeasurement(int measurement_id, ActionItem action) {
            this.measurement_id = measurement_id;
            this.action = action;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Both handled cases are the same: the row goes back to unsynced with 0 tries, so the
            // next run's unsynced pass picks it up again; any other action, including web
            // measurements, is ignored.
            switch (action) {
                case SIGNAL_TRACE:
                    database.measurements().setUnsyncedMeasurement(measurement_id);
                    database.measurements().setMeasurementNumOfTries(0, measurement_id);
                    break;
                case SPEEDTEST:
                    database.measurements().setUnsyncedMeasurement(measurement_id);
                    database.measurements().setMeasurementNumOfTries(0, measurement_id);
                    break;
                default:
                    break;
            }
            return null;
        }
    }


    /**
     * Update synced measurement
     */
    private static class SyncedMeasurement extends AsyncTask<Void, Void, Void> {
        private final int measurement_id;
        private final ActionItem action;

        SyncedMeasurement(int measurement_id, ActionItem action) {
            this.measurement_id = measurement_id;
            this.action = action;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Signal-trace and speed-test rows go to the measurements table and web rows to the
            // web measurements table; any other action is ignored.
            switch (action) {
                case SIGNAL_TRACE:
                    database.measurements().setSyncedMeasurement(measurement_id);
                    break;
                case SPEEDTEST:
                    database.measurements().setSyncedMeasurement(measurement_id);
                    break;
                case WEB_MEASUREMENT:
                    database.webMeasurements().setSyncedMeasurement(measurement_id);
                    break;
                default:
                    break;
            }
            return null;
        }
    }

    /*
    Initialize executor to a single thread .
    Set real_sync flag to true .
    Then submit a SyncTask
     */
    public void initRealSync() {
        Log.i("EDA_app_AzurePublisher","initRealSync");
        logger.sendLog("INFO",TAG,"initRealSync");
        // Replaces the executor reference without shutting down the previous one; stopRealSync and
        // syncNow then act only on this new executor.
        executor = Executors.newSingleThreadExecutor();
        // The flag is set before the submit, so this SyncTask deletes synced rows and clears the
        // flag without sending anything; only later runs send.
        realSyncActive = true;
        executor.submit(new SyncTask());
    }

    /*
    Set signature and then call init method
     */
    public void setSignature(String sign) {
        Log.i("EDA_app_AzurePublisher", "setSignature");
        logger.sendLog("INFO",TAG,"setSignature");
        // Stored before init runs; every call reruns init, which rebuilds the client and may
        // restart policy fetching.
        signature = sign;
        init();
    }
    
    
    /*
    if executor is not shutdown then shutdown executor
     */

    public void stopRealSync() {
        Log.i("EDA_app_AzurePublisher", "stopRealSync");
        logger.sendLog("INFO",TAG,"stopRealSync");
        // shutdown lets a running task complete, but after it syncNow does nothing, because it
        // only acts on an executor that is still live.
        if (executor != null && !executor.isShutdown())
            executor.shutdown();
    }

    /*
    if executor is not shutdown then shutdown executor, initialize executor
    to a single thread and submit a new SyncTask.
     */

    public void syncNow() {
        Log.i("EDA_app_AzurePublisher","syncNow");
        logger.sendLog("INFO",TAG,"syncNow");
        // When the executor is null or already shut down, this method neither runs nor schedules a
        // sync.
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts the running task, and the wait lasts at most 20 seconds; a
            // new executor is created even when the old task has not finished.
            executor.shutdownNow();
            try {
                Log.i("EDA_app_AzurePublisher", "terminated" + executor.awaitTermination(20, TimeUnit.SECONDS));
            } catch (Exception e) {
                e.printStackTrace();
            }
            executor = Executors.newSingleThreadExecutor();
            executor.submit(new SyncTask());
        }
    }

    /*
    Runnable that iterates through the unsynced, pending and web measurements
    and sends them to azure event hubs .
     */


    static class SyncTask implements Runnable {

        /**
         * Returns true if the device is currently connected to a Wi-Fi
         * network.
         *
         */
        private boolean isWifiConnected() {
            boolean isWifionline = false;
            // Reads the Wi-Fi network state through EDALib's context, and reports not connected
            // when the service or the network info is unavailable.
            ConnectivityManager cm = (ConnectivityManager) EDALib.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(info!=null){
                    isWifionline = info.isConnected();
                }
            }
            return isWifionline;
        }

        /*
        check for wifi connection .
        if wifi not selected return true.
        if wifi selected, not connected and it has not been more than 24 hours return false
        otherwise return true.

         */
        private boolean checkWifiConnection() {

            // The window starts at reset_time when that is set, and otherwise at the last policy
            // fetch time.
            long now = System.currentTimeMillis();
            long start_time = 0L;
            if(reset_time > 0l) {
                start_time =reset_time;
                Log.i("EDA_app_AzurePublisher", "reset_time > 0"+start_time);
            } else {
                start_time = Scheduler.policy_fetch_time;
            }
            if(Scheduler.wiFi) {
                Log.i("EDA_app_AzurePublisher", "wifi start_time"+start_time);
                logger.sendLog("INFO",TAG,"wifi start_time"+ start_time);
                // The limit 86400000 ms equals 24 hours: with the window starting at 10:00 and no
                // Wi-Fi, a run at 20:00 has waited 10 h and returns false, while a run at 10:01
                // the next day has waited more than 24 h and sends.
                if((!isWifiConnected()) && ((now - start_time) < 86400000)) {
                    Log.i("EDA_app_AzurePublisher", "waiting for wifi connection");
                    return false;
                } else {
                    // Any run that passes the Wi-Fi-only gate, whether on Wi-Fi or after 24 hours,
                    // starts a new 24-hour window from now.
                    reset_time = System.currentTimeMillis();
                    Log.i("EDA_app_AzurePublisher", "time reset, wifi is selected!");
                    logger.sendLog("INFO",TAG,"time reset, wifi is selected!");
                }

            }
            return true;
        }


        @Override
        public void run() {
            if(signature != null && !signature.isEmpty()) {
                // checkWifiConnection is evaluated first, so its window reset happens even when
                // realSyncActive alone would let the run through.
                if(checkWifiConnection() || realSyncActive) {
                    if (hubs401) {
                        Log.i("EDA_app_AzurePublisher", "updateSignature");
                        // The refresh shuts down the executor and starts authentication, but the
                        // current run keeps going and still sends with the old signature.
                        refreshSignature();
                    }
                    try {
                        // Rows already marked synced are removed before the id range is measured,
                        // so they are not counted.
                        database.measurements().deleteSyncedMeasurements();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("EDA_app_AzurePublisher", e.toString());
                        logger.sendLog("ERROR",TAG,e.toString());
                    }
                    int total_number_of_measurements;
                    int first_id = database.measurements().getFirstUnsyncedId();
                    int last_id = database.measurements().getLastId();

                    if (first_id > 0 && last_id > 0) {
                        // The total is an id span, not a row count, so gaps are included; for
                        // example, first 12 and last 80 give 69, and a non-positive id from either
                        // query gives 0.
                        total_number_of_measurements = last_id - first_id + 1;
                    } else {
                        total_number_of_measurements = 0;
                    }
                    if (!realSyncActive) {
                        List<Measurement> measurements = null;
                        if(total_number_of_measurements==0){
                            Log.i("EDA_app_AzurePublisher", "no measurements to be sent");
                            logger.sendLog("INFO",TAG,"no measurements to be sent");
                            // When nothing was found, the run fetches the database handle from
                            // EDALib again and recounts, so a database replaced since init is
                            // picked up.
                            database = EDALib.getDatabase();
                            first_id = database.measurements().getFirstUnsyncedId();
                            last_id = database.measurements().getLastId();
                            if (first_id > 0 && last_id > 0) {
                                total_number_of_measurements = last_id - first_id + 1;
                            } else {
                                total_number_of_measurements = 0;
                            }
                        }
                        Log.i("EDA_app_AzurePublisher", "total_number_of_measurements:  " + total_number_of_measurements);
                        Log.i("EDA_app_AzurePublisher", "first_id:  " + first_id);
                        Log.i("EDA_app_AzurePublisher", "last_id:  " + last_id);
                        if (total_number_of_measurements > 0) {
                            // Large backlogs are sent in slices; with a span of 69 starting at id
                            // 12, this run asks for ids 12 to 62 and leaves the rest for later
                            // runs.
                            if (total_number_of_measurements > 50) {
                                measurements = database.measurements().getUnsyncedMeasurements(first_id, first_id + 50);
                            } else {
                                try {
                                    measurements = database.measurements().getUnsyncedMeasurements(first_id, last_id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("EDA_app_AzurePublisher", e.toString());
                                    logger.sendLog("ERROR",TAG,e.toString());
                                }
                            }
                            Log.i("EDA_app_AzurePublisher",
                                    "total Unsynced measurements: " + total_number_of_measurements);
                            for (Measurement measurement : measurements) {
                                Log.i("EDA_app_AzurePublisher",
                                        "syncing log with id: " + measurement.getId() + "...");
                                logger.sendLog("INFO",TAG,"syncing log with id: " + measurement.getId() + "...");
                                if (measurement.getRadios() != null && !measurement.getRadios().isEmpty()) {
                                    // When the PMM preference is on, only the last radio entry is
                                    // flagged before serialization.
                                    if (PreferenceManager.getPmmEnabled())
                                        measurement.getRadios().getLast().pmm_enabled = true;
                                }
                                // Invalid rows are deleted rather than sent, so they never reach
                                // the pending pass.
                                if (MeasurementValidator.isMeasurementValid(measurement)) {
                                    RequestBody compressedBody = AvroSerializer.marshal(measurement);
                                    if (compressedBody != null) {
                                        // Marked pending before the post, so a row with no 201
                                        // reply stays in the pending pass until it is retried.
                                        database.measurements().setPendingMeasurement(measurement.getId());
                                        // A policy type containing "signaltrace" selects
                                        // SIGNAL_TRACE and every other type selects SPEEDTEST;
                                        // both go to the same hub, and the action only decides how
                                        // the callback updates the database.
                                        if (measurement.getPolicy_type().contains("signaltrace")) {
                                            AzurePublisher.sendMeasurement("dct_eh_stream1",
                                                    compressedBody, measurement.getId(), ActionItem.SIGNAL_TRACE);
                                        } else {
                                            AzurePublisher.sendMeasurement("dct_eh_stream1",
                                                    compressedBody, measurement.getId(), ActionItem.SPEEDTEST);
                                        }
                                    } else {
                                        Log.w("EDA_app_AzurePublisher", "compressedBody == null");
                                        logger.sendLog("WARNING",TAG,"compressedBody == null");
                                    }
                                } else {
                                    database.measurements().deleteInvalidMeasurement(measurement.getId());
                                    Log.w("EDA_app_AzurePublisher", "Measurement with id " +
                                            measurement.getId() + " was invalid");
                                    logger.sendLog("WARNING",TAG,"Measurement with id " +
                                            measurement.getId() + " was invalid");
                                }
                            }
                        }
                        int total_number_of_pending;
                        // The pending span also ends at last_id, which is the recounted value if
                        // the unsynced pass recounted.
                        int first_pending_id = database.measurements().getFirstPendingId();
                        Log.i("EDA_app_AzurePublisher", "first_pending_id : " + first_pending_id);
                        Log.i("EDA_app_AzurePublisher", "last_id : " + last_id);

                        if (first_pending_id > 0 && last_id > 0) {
                            total_number_of_pending = last_id - first_pending_id + 1;
                        } else {
                            total_number_of_pending = 0;
                        }

                        Log.i("EDA_app_AzurePublisher", "total_number_of_pending : " + total_number_of_pending);

                        if (total_number_of_pending != 0) {
                            // At most an 11-id window is checked per run; for example, first
                            // pending 40 and last 80 give a span of 41, so ids 40 to 50 are
                            // checked.
                            if (total_number_of_pending <= 10) {
                                measurements = database.measurements().getPendingMeasurements(first_pending_id, last_id);
                            } else {
                                measurements = database.measurements().getPendingMeasurements(first_pending_id, first_pending_id + 10);
                            }
                            for (Measurement measurement : measurements) {
                                Log.i("EDA_app_AzurePublisher",
                                        "checking pending log with id: " + measurement.getId() + "...");
                                logger.sendLog("INFO",TAG,"checking pending log with id: " + measurement.getId() + "...");
                                Log.i("EDA_app_AzurePublisher", "getNumOfTries: " + measurement.getNumOfTries());
                                logger.sendLog("INFO",TAG,"getNumOfTries: " + measurement.getNumOfTries());
                                int numOfTries = measurement.getNumOfTries();
                                // A pending row's counter rises by one on each run that selects
                                // it; starting from 0, the ninth such run sees 8, resends it and
                                // sets the counter back to 0.
                                if (numOfTries > 7) {
                                    // The counter is reset before the send, so a row that is still
                                    // unconfirmed starts its waiting cycle again.
                                    database.measurements().setMeasurementNumOfTries(0, measurement.getId());
                                    RequestBody marshaledBody = AvroSerializer.marshal(measurement);
                                    if (marshaledBody != null) {
                                        Log.w("EDA_app_AzurePublisher", "compressedBody != null");
                                        logger.sendLog("WARNING",TAG,"compressedBody != null");
                                        Log.i("EDA_app_AzurePublisher", "send pending measurement with id: " + measurement.getId());
                                        if (measurement.getPolicy_type().contains("signaltrace")) {
                                            AzurePublisher.sendMeasurement("dct_eh_stream1", marshaledBody, measurement.getId(), ActionItem.SIGNAL_TRACE);
                                        } else {
                                            AzurePublisher.sendMeasurement("dct_eh_stream1", marshaledBody, measurement.getId(), ActionItem.SPEEDTEST);
                                        }
                                    } else {
                                        Log.w("EDA_app_AzurePublisher", "compressedBody == null");
                                        logger.sendLog("WARNING",TAG,"compressedBody == null");
                                    }
                                } else {
                                    numOfTries += 1;
                                    database.measurements().setMeasurementNumOfTries(numOfTries, measurement.getId());
                                }
                            }
                        } else {
                            Log.i("EDA_app_AzurePublisher", "no pending measurements");
                            logger.sendLog("INFO",TAG,"no pending measurements");
                        }

                        // Every unsynced web row is sent on each run without being marked pending,
                        // so a row whose reply has not arrived yet is sent again by the next run.
                        List<WebPerformanceMeasurement> webMeasurements = database.webMeasurements().getUnsyncedMeasurements();
                        for (WebPerformanceMeasurement measurement : webMeasurements) {
                            Log.i("EDA_app_AzurePublisher",
                                    "syncing web log with id: " + measurement.getId() + "...");
                            logger.sendLog("INFO",TAG,"syncing web log with id: " + measurement.getId() + "...");
                            RequestBody compressedBody = AvroSerializer.marshal(measurement);
                            if (compressedBody != null) {
                                AzurePublisher.sendMeasurement("dct_eh_stream1",
                                        compressedBody, measurement.getId(), ActionItem.WEB_MEASUREMENT);
                            } else {
                                Log.w("EDA_app_AzurePublisher", "body is null");
                                logger.sendLog("WARNING",TAG,"body is null");
                            }
                        }
                    } else {
                        // Clearing the flag lets the next run apply the Wi-Fi gate and send
                        // normally.
                        realSyncActive = false;
                    }
                } else {
                    // Reached only when the Wi-Fi-only policy is waiting and real sync is not
                    // active; nothing is deleted or sent.
                    Log.i("EDA_app_AzurePublisher", "checkWifiConnection returned false!!");
                    Log.i("EDA_app_AzurePublisher", "Not sending anything because of STOP...");
                    logger.sendLog("WARNING",TAG,"checkWifiConnection returned false!!"+
                    "Not sending anything because of STOP...");
                }
            } else {
                // With no signature, the executor is shut down, and since syncNow ignores a
                // shut-down executor, only initRealSync can start syncing again.
                AzurePublisher publisher = AzurePublisher.getInstance(ctx);
                publisher.stopRealSync();
                Log.w("EDA_app_AzurePublisher", "signature is empty");
                logger.sendLog("WARNING",TAG,"signature is empty");
            }
        }
    }
}
