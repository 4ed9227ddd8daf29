/*
 * Samples cellular radio state together with location and environmental sensor readings, and keeps
 * the samples in lists that a bound client reads and clears. onCreate must run first: it creates
 * the shared static logger and registers the doze, SIM-change and local pressure receivers. onBind
 * starts the sensors, and one of the two initLocationRequests variants sets up a fused-location
 * callback. Each fix then flows through filtering, parking-mode, bounding-box and rate logic into
 * collectRadioInfo, which appends RadioInfo, neighbour and handover records and posts local
 * broadcasts. Altitude is blended from NMEA GGA fields, the barometer and a sea-level pressure
 * that arrives by broadcast.
 */
package com.ericsson.android.eda.edalib.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.action.ActionItem;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.data.model.probe.HandoverInfo;
import com.ericsson.android.eda.edalib.data.model.probe.LocationInfo;
import com.ericsson.android.eda.edalib.data.model.probe.NeighboringCellsInfo;
import com.ericsson.android.eda.edalib.data.model.probe.PastLocationInfo;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.data.model.probe.SensorInfo;
import com.ericsson.android.eda.edalib.data.model.probe.SignalTraceLatency;
import com.ericsson.android.eda.edalib.data.model.speedtest.LatencyInfo;
import com.ericsson.android.eda.edalib.receiver.SimChangeReceiver;
import com.ericsson.android.eda.edalib.rest.config.ServerConfig;
import com.ericsson.android.eda.edalib.rest.schedule.Action;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ProcessUtil;
import com.ericsson.android.eda.edalib.util.TelephonyApi;
import com.ericsson.android.eda.edalib.util.min_of;
import com.ericsson.android.eda.edalib.webclient.PressureTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as a SensorEventListener for four environmental sensors and as an OnNmeaMessageListener for
 * altitude fields. Both are registered on this instance and removed again in onDestroy.
 */
public class ProbeService extends Service implements SensorEventListener, OnNmeaMessageListener
{
    private static final String TAG = "ProbeService";
    /**
     * Only sentences starting with one of the three GGA prefixes are parsed. The GST prefix is
     * only logged.
     */
    private static final String GPS_NMEA = "$GPGGA";
    private static final String GPS_GLONASS_NMEA = "$GNGGA";
    private static final String GLONASS_NMEA = "$GLGGA";
    private static final String NMEA_GST = "$GPGST";
    /**
     * These are indexes into a GGA sentence split on commas, where index 0 is the prefix. Index 9
     * holds the altitude above mean sea level and index 11 holds the geoid separation, as the NMEA
     * 0183 GGA layout defines.
     */
    private static final int altitude_element_id = 9;
    private static final int geoid_element_id = 11;
    private TelephonyManager telephony_manager;
    /**
     * Holds the primary SIM's samples in arrival order. checkParkingMode trims its tail, and
     * handover detection reads its last element, which collectRadioInfo has just appended.
     */
    private LinkedList<RadioInfo> radios = new LinkedList<>();
    /**
     * Holds the second SIM's samples and is filled only when the dual-measurement preference is
     * "true". initLocationRequests does not reset it; only clearRadios does.
     */
    private LinkedList<RadioInfo> radios_dual = new LinkedList<>();
    private LinkedList<HandoverInfo> handovers = new LinkedList<>();
    private LinkedList<HandoverInfo> handovers_dual = new LinkedList<>();
    /**
     * Holds the cell id of the previous sample for each SIM. It stays null until the first
     * non-null id is seen, so the first sample never produces a handover.
     */
    private String source_cell;
    private String source_cell_dual;
    /**
     * Created in onCreate. Every method here logs through it, so none of them may be called before
     * the service is created.
     */
    public static EDALogger logger;
    private FusedLocationProviderClient location_client;
    private LocationCallback location_callback;
    /**
     * Gates collection against action.value.consecutive in the location callback.
     * Integer.MIN_VALUE makes the gate pass even when consecutive is 0 or negative. It is reset to
     * 0 when consecutive is positive, for example 0 < 3, so sampling happens.
     */
    private int static_locations = Integer.MIN_VALUE;
    private SensorManager sensor_manager;
    private long sensor_time;
    /**
     * The current scheduled Action. It is static and read by the doze receiver, checkBbox,
     * checkParkingMode, acceptLocation and the past-location helpers, so those need
     * initLocationRequests(Action) to have set it. Manual test leaves it untouched.
     */
    public static Action action;
    /**
     * Selects which SIM's data becomes the primary record. The dual record uses the opposite
     * value, !determine_sim.
     */
    public boolean determine_sim = true;
    private ServerConfig server_config;
    private final IBinder binder = new ProbeBinder();
    /**
     * Holds the parking state. parking_location anchors distance checks while parked, parkingStart
     * times stationary samples, and the two attempt counters debounce entering and leaving parking
     * mode.
     */
    private Location parking_location;
    private long parkingStart = 0;
    private int parking_mode_attempts = 0;
    private int moving_mode_attempts = 0;
    public boolean parking_mode = false;
    public boolean inBbox = false;
    /**
     * True while the faster, speed-based location request is active. It ensures the request is
     * re-registered only on a change of state, not on every fix.
     */
    private boolean frequency_changed = false;
    /**
     * last_valid_location is the newest fix accepted by acceptLocation, and last_location is the
     * one accepted before it. Both point to the same object after the first fix.
     */
    private Location last_location;
    public Location last_valid_location;

    private SignalTraceLatency ping;
    /**
     * Rebuilt on each successful collection. It is shared between the primary and dual RadioInfo
     * of the same sample.
     */
    private NeighboringCellsInfo neighboringCells=null;
    public ArrayList<String> neighboringCellsNetwork;
    String measurementHost=null;


    /**
     * These four lists are kept parallel by index. createLatencyInfo trims them to their common
     * length before handing them out.
     */
    public LinkedList<Long> latency_radio_times = new LinkedList<>();
    public LinkedList<Long> latency_timestamps = new LinkedList<>();
    public LinkedList<Float> latency_values = new LinkedList<>();
    public LinkedList<Integer> file_size = new LinkedList<>();


    private BroadcastReceiver doze_receiver = null;
    private Timer doze_timer = null;
    /**
     * These are the position, time and cell id from an earlier fix, written into every
     * LocationInfo. savePastLocation and getPastCellId advance them through delay queues.
     */
    public Double past_latitude = null;
    public Double past_longitude = null;
    public Long past_time = System.currentTimeMillis();
    public String past_eci_cid = null;
    private final LinkedList<PastLocationInfo> past_locations = new LinkedList<>();
    private final LinkedList<String> past_cell_ids = new LinkedList<>();
    public Boolean pmm_enabled = false;
    private long collect_timestamp = 0;
    public static String measurementServer;

    /**
     * Holds the latest value of each environmental sensor. Each stays null until that sensor
     * reports, and a device lacking the sensor keeps it null.
     */
    Float ambientTemperature;
    Float relativeHumidity;
    Float atmosphericPressure;
    Float lightLevel;
    /**
     * Holds the sea-level pressure from the last FCCWEATHERAPI broadcast. 0 means no new reading,
     * and calculateAltitude copies only positive values into seaLevelPressure.
     */
    protected double pressureSeaLevelReading; // [hPa]
    /**
     * Holds the last known positive sea-level pressure. A value of 0 means the barometric altitude
     * is unavailable, and the location callback then arms a new calibration.
     */
    double seaLevelPressure = 0;
    /**
     * The number of PressureTask fetches still allowed while calibration is active. Each
     * fetchPressure call that launches a task decrements it.
     */
    int pressureCalibrationRepeats = 0;
    boolean pressureCalibrationActive;
    /**
     * Holds the last parsed GGA altitude and geoid separation. They keep their previous values
     * when a sentence leaves the field empty.
     */
    Double nmeaAltitude = null;
    Double nmeaGeoidHeight = null;
    private LocationManager mLocationManager;

    /**
     * Returns the live service object, so a client bound in the same process calls the public
     * methods directly rather than through IPC.
     */
    public class ProbeBinder extends Binder
    {
        public ProbeService getService()
        {
            return ProbeService.this;
        }
    }

    /**
     * Registers the sensor listeners on each bind and returns the single binder instance created
     * with the service.
     */
    @SuppressLint({"LogConditional", "SyntheticAccessor"})
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i("EDA_app_" + TAG, "onBind");
        logger.sendLog("INFO", TAG, "OnBind");
        prepareSensors();
        return binder;
    }

    /**
     * Creates the logger before anything else, because the receivers and every later method log
     * through it. The doze receiver hands the static action to handleDozeMode, which ignores the
     * event while no action is set.
     */
    @SuppressLint({"MissingPermission", "SyntheticAccessor"})
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i("EDA_app_" + TAG, "onCreate");
        logger = new EDALogger();
        logger.sendLog("INFO", TAG, "OnCreate");
        PowerManager mPowerManager = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
        // Register Doze Mode broadcast receiver
        IntentFilter intentFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        doze_receiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                handleDozeMode(action, context);
            }
        };
        registerReceiver(doze_receiver, intentFilter);
        IntentFilter filter = new IntentFilter();
        // This LocationManager serves only the NMEA listener. Positions come from the fused
        // client.
        mLocationManager = (LocationManager) EDALib.getContext().getSystemService(Context.LOCATION_SERVICE);
        filter.addAction("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
        simChangeReceiver = new SimChangeReceiver();
        registerReceiver(simChangeReceiver, filter);
        IntentFilter refress_pressure_filter = new IntentFilter();
        refress_pressure_filter.addAction("SIM_CHANGED_INTENT");
        refress_pressure_filter.addAction("FCCWEATHERAPI");
        refress_pressure_filter.addAction("ACTION_REFRESS_PRESSURE_AT_SEA_LEVEL");
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach the SIM, weather and pressure-refresh cases.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,refress_pressure_filter);

    }

    /**
     * Releases everything onCreate, onBind and initLocationRequests registered. The null checks
     * cover a service that was never bound or never started location requests. The receivers are
     * unregistered unconditionally because onCreate always registers them.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i("EDA_app_" + TAG, "onDestroy");
        logger.sendLog("INFO", TAG, "OnDestroy");
        if (sensor_manager != null)
            sensor_manager.unregisterListener(this);
        if (location_client != null)
            location_client.removeLocationUpdates(location_callback);
        if(mLocationManager!=null)
        {
            mLocationManager.removeNmeaListener(this);
        }
        try{
            if(doze_timer!=null)
                doze_timer.cancel();
        }catch (Exception e){
            Log.i("EDA_app_" + TAG, "doze_timer failed_4");
            logger.sendLog("INFO",TAG,"doze_timer failed_4");
            e.printStackTrace();
        }
        unregisterReceiver(doze_receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(simChangeReceiver);
    }


    /**
     * Sets up location-driven sampling for a scheduled Action. It persists the parking_mode and
     * bboxes flags, stores the action and, if the device is already idle, starts the doze timer.
     * It then registers the NMEA listener and requests fused updates at a rate chosen by which
     * measurement service is running. Without a telephony service nothing happens, and without
     * Play services the service stops itself.
     */
    @SuppressLint({"MissingPermission", "RestrictedApi", "LogConditional"})
    public void initLocationRequests(final Action requestedAction)
    {
        Log.i("EDA_app_" + TAG, "initLocationRequests");
        logger.sendLog("INFO", TAG, "initLocationRequests");
        // A positive consecutive count re-arms the collection gate from zero. Otherwise the gate
        // keeps its previous value.
        if (requestedAction.value.consecutive > 0)
            static_locations = 0;
        if (requestedAction.value.parking_mode)
            this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("parking_mode", true).commit();
        else
            this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("parking_mode", false).commit();

        // Records whether any bounding boxes are configured. A null or empty list both store
        // false.
        if (requestedAction.value.bboxes != null && !requestedAction.value.bboxes.isEmpty())
            this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("bboxes", true).apply();
        else
            this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("bboxes", false).apply();

        server_config = Scheduler.getInstance(this).server_conf;
        if ((telephony_manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)) != null)
        {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
            {
                // Only the primary sample and handover lists are replaced here. The dual lists
                // keep whatever they held.
                radios = new LinkedList<>();
                handovers = new LinkedList<>();
                action = requestedAction;

                PowerManager pwm = (PowerManager) getApplication().getApplicationContext().
                        getSystemService(Context.POWER_SERVICE);
                // If doze mode is active :
                if (pwm != null)
                {
                    // The idle-mode broadcast fires only when the state changes. If the device is
                    // already idle at setup, the doze timer is started directly so sampling does
                    // not wait for the next transition.
                    if (pwm.isDeviceIdleMode())
                    {
                        handleDozeMode(requestedAction, getApplication().getApplicationContext());
                        Log.i("EDA_app_" + TAG, "app_in_Doze_mode");
                        logger.sendLog("INFO",TAG,"app_in_Doze_mode");
                    } else
                    {
                        Log.i("EDA_app_" + TAG, "app_in_Active_mode");
                        logger.sendLog("INFO",TAG,"app_in_Active_mode");
                    }
                }

                // Handles each fused fix. It rejects implausible fixes, refreshes sea-level
                // pressure, caches past locations and updates parking mode. It then adapts the
                // update rate, tracks bounding boxes, and finally collects a radio sample
                // immediately or, while parked, once per stationary period.
                location_callback = new LocationCallback()
                {
                    @SuppressLint({"SyntheticAccessor", "LogConditional"})
                    @Override
                    public void onLocationResult(LocationResult location_result)
                    {
                        Log.i("EDA_app_" + TAG, "onLocationResult1");
                        logger.sendLog("INFO",TAG,"onLocationResult1");
                        // A fix that acceptLocation rejects is dropped entirely: no pressure
                        // fetch, no parking check and no sample.
                        if (acceptLocation(location_result.getLastLocation()))
                        {
                            if (atmosphericPressure != null && last_valid_location != null)
                            {
                                // With no sea-level pressure known yet, this arms up to 30 fetch
                                // attempts. fetchPressure consumes them one per accepted fix until
                                // a reading arrives.
                                if (seaLevelPressure == 0)
                                {
                                    pressureCalibrationActive = true;
                                    pressureCalibrationRepeats = 30;
                                }
                                fetchPressure(last_valid_location);

                            }
                            if (PreferenceManager.getPmmEnabled())
                            {
                                // cache past locations
                                savePastLocation(location_result.getLastLocation());
                            }
                            // Maps the action name onto an ActionItem constant: spaces become
                            // underscores and the text is upper-cased, so "Signal trace" becomes
                            // SIGNAL_TRACE. The three speed-test variants share SPEEDTEST.
                            // Enum.valueOf throws IllegalArgumentException for a name with no
                            // constant.
                            String upper = requestedAction.name.replace(" ", "_").toUpperCase();
                            if (upper.equals("DOWNLINK") || upper.equals("UPLINK") ||upper.equals("LATENCY"))
                            {
                                upper = "SPEEDTEST";
                            }
                            if (ActionItem.valueOf(upper) == ActionItem.SIGNAL_TRACE &&
                                    requestedAction.value.parking_mode)
                            {
                                checkParkingMode(last_valid_location);
                            }
                            if (!parking_mode)
                            {
                                // adjust location update rate to the current speed
                                if (ActionItem.valueOf(upper) == ActionItem.SIGNAL_TRACE && (last_valid_location != null))
                                {
                                    // minimumdistance divided by speed is the time, in seconds,
                                    // needed to cover the minimum distance. For example, 100 / 20
                                    // m/s = 5 s, which is below a 10 s moving duration, so updates
                                    // speed up. At speed 0 the float division yields Infinity, or
                                    // NaN when the distance is also 0. Both fail the comparison
                                    // and restore the normal rate.
                                    if ((requestedAction.value.minimumdistance / last_valid_location.getSpeed()) <
                                            requestedAction.value.signalstrengthmoving_duration)
                                    {
                                        if (!frequency_changed)
                                        {
                                            fasterLocationUpdate();
                                        }
                                    } else
                                    {
                                        if (frequency_changed)
                                        {
                                            restoreLocationUpdate();
                                        }
                                    }
                                }
                                //check if bbox is active
                                if (ActionItem.valueOf(upper) == ActionItem.SPEEDTEST)
                                {
                                    Log.i("EDA_app_"+TAG,"bboxes: " + requestedAction.value.bboxes);
                                    if(requestedAction.value.bboxes!=null && !requestedAction.value.bboxes.isEmpty())
                                        inBbox = checkBbox(location_result.getLastLocation());
                                }
                                if (static_locations < requestedAction.value.consecutive)
                                {
                                    LocationInfo location_info = createLocationInfo(location_result.getLastLocation());
                                    SensorInfo sensor_info = createSensorInfo(location_info);
                                    collectRadioInfo(location_info, sensor_info, requestedAction);                               }
                            } else
                            {
                                // While parked, a sample is taken once the stationary duration has
                                // passed, less a 3000 ms margin, so a fix arriving slightly early
                                // still counts. For example, with 60 s the sample is taken after
                                // more than 57000 ms since parkingStart, and the timer then
                                // restarts.
                                if (System.currentTimeMillis() - parkingStart > (requestedAction.value.signalstrengthstationary_duration * 1000) - 3000)
                                {
                                    Log.i("EDA_app_" + TAG, "sample taken while in parking mode");
                                    logger.sendLog("INFO",TAG,"sample taken while in parking mode");
                                    LocationInfo location_info = createLocationInfo(location_result.getLastLocation());
                                    SensorInfo sensor_info = createSensorInfo(location_info);
                                    Log.i("EDA_app_" + TAG, "170120  collectRadioInfo 3");
                                    logger.sendLog("INFO",TAG," 170120  collectRadioInfo 3");
                                    collectRadioInfo(location_info, sensor_info, requestedAction);
                                    parkingStart = System.currentTimeMillis();
                                }

                            }
                        }
                    }

                    // Re-registers the callback with an interval equal to the time needed to cover
                    // minimumdistance at the current speed. The division result is cast to long
                    // before multiplying, so 100 / 30 m/s = 3.33 s becomes 3 and then 3000 ms. The
                    // old request is removed first because the same callback is registered again.
                    @SuppressLint("RestrictedApi")
                    private void fasterLocationUpdate()
                    {
                        Log.i("EDA_app_" + TAG, "fasterLocationUpdate");
                        logger.sendLog("INFO",TAG, "fasterLocationUpdate");
                        location_client.removeLocationUpdates(location_callback);
                        frequency_changed = true;
                        LocationRequest request = LocationRequest.create().
                                setInterval((long) (requestedAction.value.minimumdistance / last_valid_location.getSpeed()) * 1000).
                                setFastestInterval(500).
                                setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                                setSmallestDisplacement(0);
                        location_client.requestLocationUpdates(request, location_callback, location_client.getLooper());
                    }

                    // Returns to the normal signal-trace interval of the moving duration in
                    // seconds, using the same remove-then-request sequence.
                    private void restoreLocationUpdate()
                    {
                        Log.i("EDA_app_" + TAG, "restoreLocationUpdate");
                        logger.sendLog("INFO",TAG,"restoreLocationUpdate");
                        location_client.removeLocationUpdates(location_callback);
                        frequency_changed = false;
                        LocationRequest request = LocationRequest.create().
                                setInterval((requestedAction.value.signalstrengthmoving_duration * 1000)).
                                setFastestInterval(500).
                                setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                                setSmallestDisplacement(0);

                        location_client.requestLocationUpdates(request, location_callback, location_client.getLooper());
                    }

                    @Override
                    public void onLocationAvailability(LocationAvailability location_availability)
                    {
                        Log.i("EDA_app_" + TAG, "isLocationAvailable: " + location_availability.isLocationAvailable());
                        logger.sendLog("INFO",TAG,"isLocationAvailable: " + location_availability.isLocationAvailable());
                    }
                };
                // From Android R the listener is delivered through the main executor. Older
                // releases use the overload without an executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    mLocationManager.addNmeaListener(getMainExecutor(), this);
                } else
                    mLocationManager.addNmeaListener(this);
                location_client = LocationServices.getFusedLocationProviderClient(this);
                // Signal trace requests fixes every moving-duration seconds. Speed test requests
                // one per second. Each request is made only if its service is running, so neither
                // may be active.
                if (ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName()))
                {
                    Log.i("EDA_app_" + TAG, "signal trace");
                    logger.sendLog("INFO",TAG,"signal trace");
                    LocationRequest request = LocationRequest.create().
                            setInterval(requestedAction.value.signalstrengthmoving_duration * 1000).
                            setFastestInterval(500).
                            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                            setSmallestDisplacement(0);
                    location_client.requestLocationUpdates(request, location_callback, location_client.getLooper());
                }

                if (ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName()))
                {
                    Log.i("EDA_app_" + TAG, "speedtest");
                    logger.sendLog("INFO",TAG,"speedtest");
                    LocationRequest request = LocationRequest.create().
                            setInterval(1000).
                            setFastestInterval(500).
                            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                            setSmallestDisplacement(0);
                    location_client.requestLocationUpdates(request, location_callback, location_client.getLooper());
                }
            } else
            {
                Log.i("EDA_app_" + TAG, "GooglePlayServices: NOT AVAILABLE!");
                logger.sendLog("INFO",TAG,"GooglePlayServices: NOT AVAILABLE!");
                stopSelf();
            }
        }
    }


    //init location request for Manual test
    @SuppressLint({"MissingPermission", "RestrictedApi", "LogConditional"})
    public void initLocationRequests() {
        Log.i("EDA_app_" + TAG, "initLocationRequests for Manual Test");
        logger.sendLog("INFO",TAG,"initLocationRequests for Manual Test");
        if ((telephony_manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)) != null) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                radios = new LinkedList<>();
                location_callback = new LocationCallback() {
                    @SuppressLint("LogConditional")
                    @Override
                    public void onLocationAvailability(LocationAvailability location_availability) {
                        Log.i("EDA_app_" + TAG, "isLocationAvailable: " + location_availability.isLocationAvailable());
                        logger.sendLog("INFO",TAG, "isLocationAvailable: " + location_availability.isLocationAvailable());
                        // Even with no location available, a radio sample is still taken.
                        // createLocationInfo(null) returns null, getMeasurementServer then falls
                        // back to its default, and SensorInfo is built directly because
                        // createSensorInfo would return null without a location.
                        if (!location_availability.isLocationAvailable()) {
                            LocationInfo location_info = createLocationInfo(null);
                            measurementServer = getMeasurementServer(location_info);
                            SensorInfo sensor_info = new SensorInfo(sensor_time, relativeHumidity,lightLevel,atmosphericPressure,ambientTemperature);
                            collectRadioInfo(location_info, sensor_info, null);
                        }
                    }

                    @Override
                    public void onLocationResult(LocationResult location_result) {
                        Log.i("EDA_app_" + TAG, "onLocationResult");
                        logger.sendLog("INFO", TAG, "onLocationResult");
                        // Exceptions from building or collecting the sample are only logged, so
                        // one bad fix does not break later callbacks.
                        try{
                            if (location_result.getLastLocation()!= null) {
                                LocationInfo location_info = createLocationInfo(location_result.getLastLocation());
                                measurementServer = getMeasurementServer(location_info);
                                SensorInfo sensor_info = createSensorInfo(location_info);
                                collectRadioInfo(location_info, sensor_info, null);
                            }
                        }catch (Exception e){
                            Log.e("EDA_app:"+TAG,e.toString());
                        }
                    }
                };
                location_client = LocationServices.getFusedLocationProviderClient(this);
                LocationRequest request = LocationRequest.create().
                        setInterval(3000).
                        setFastestInterval(500).
                        setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                        setSmallestDisplacement(0);
                location_client.requestLocationUpdates(request, location_callback, location_client.getLooper());
            } else {
                Log.i("EDA_app_" + TAG, "GooglePlayServices: NOT AVAILABLE!");
                logger.sendLog("INFO",TAG,"GooglePlayServices: NOT AVAILABLE!");
                stopSelf();
            }
        }
    }

    /**
     * Reports whether the location lies strictly inside any configured box. Each box is read as
     * [0] upper latitude, [1] lower longitude, [2] lower latitude, [3] upper longitude. On entry
     * it stops the scheduler's periodic interval and broadcasts a start. On exit it restarts the
     * interval for an action named exactly "Speedtest" and broadcasts a stop. A null location
     * returns false with no transition.
     */
    boolean checkBbox(Location location)
    {
        Log.i("EDA_app_" + TAG, "checkBbox");
        logger.sendLog("INFO",TAG,"checkBbox");
        double latitude;
        double longitude;
        ArrayList<ArrayList<Double>> bboxes = action.value.bboxes;
        if (location != null)
        {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            for (int i = 0; i < bboxes.size(); i++)
            {
                // Both bounds are strict, so a point exactly on an edge counts as outside. For
                // example, with box [52.5, 4.8, 52.3, 5.0], the point (52.4, 4.9) is inside.
                if ((latitude < bboxes.get(i).get(0) && latitude > bboxes.get(i).get(2)))
                {
                    if ((longitude > bboxes.get(i).get(1) && longitude < bboxes.get(i).get(3)))
                    {
                        // inBbox still holds the previous result, set by the caller from this
                        // method's return value. The start broadcast therefore fires only when
                        // moving from outside to inside.
                        if (!inBbox)
                        {
                            Log.i("EDA_app_" + TAG, "checkBbox return true start");
                            Scheduler.getInstance(this).stopPeriodicInterval();
                            startSpeedtest();
                        }
                        return true;
                    }
                }
            }

            if (inBbox)
            {
                Log.i("EDA_app_" + TAG, "bbox checkBbox returned false");
                if (action.name.equals("Speedtest"))
                {
                    Scheduler.getInstance(this).startPeriodicInterval(action);

                }
                stopSpeedtest();
            }
        }
        return false;
    }

    /**
     * Switches parking mode by comparing each new fix with the previous accepted fix, or with the
     * parking anchor while parked. Under 10 m and under 1 m/s counts as stationary; over 10 m and
     * over 1 m/s counts as moving. A fix in between, such as 5 m at 2 m/s, changes neither
     * counter. Two stationary fixes enter parking mode and three moving fixes leave it.
     */
    @SuppressLint("LogConditional")
    protected void checkParkingMode(Location new_location)
    {
        Log.i("EDA_app_" + TAG, "checkParkingMode");
        logger.sendLog("INFO", TAG, "checkParkingMode");
        if (action != null && new_location != null)
        {
            Location last_loc = last_location;
            // After the first fix, acceptLocation makes both fields the same object, so no
            // decision is made until a second fix has been accepted.
            if (last_location == last_valid_location)
                return;
            if (parking_location != null)
                last_loc = parking_location;
            if (new_location.distanceTo(last_loc) < 10f && new_location.getSpeed() < 1) // 10 m, speed different than 0 to compensate gps accuracy issue
            {
                Log.i("EDA_app_" + TAG, "parking_mode"+parking_mode);
                if (!parking_mode)
                {
                    parking_mode_attempts = parking_mode_attempts + 1;
                    Log.i("EDA_app_" + TAG, "parking_mode_attempts"+ parking_mode_attempts);
                    // The first stationary fix only counts. The second one stores the current log,
                    // switches the scheduler to the parking-mode log and anchors parking_location
                    // at the previous fix.
                    if (parking_mode_attempts > 1)
                    {
                        parkingStart = System.currentTimeMillis();
                        Scheduler s = Scheduler.getInstance(this);
                        if (s != null)
                        {
                            s.stopPeriodicLog();
                            s.storeLogNow(); // old log stored
                            s.startPeriodicLogParkingMode(action);
                            parking_mode = true;
                            parking_location = last_location;
                        }
                    } else
                    {
                        Log.i("EDA_app_" + TAG, "wait for another one Location Update");
                        logger.sendLog("INFO",TAG,"wait for another one Location Update");
                    }
                } else
                { // trim recorded locations back to where first location with distance +10m was received from (if this happen multiple times in a row)
                    // A return to standstill after one or two moving fixes removes the samples
                    // those fixes added. A single remaining sample clears the list; otherwise the
                    // last moving_mode_attempts entries are removed. For example, two moving fixes
                    // followed by a stop drop the last two samples.
                    if (moving_mode_attempts > 0 && moving_mode_attempts <= 2)
                    {
                        if (radios.size() > 0)
                        {
                            Log.i("EDA_app_" + TAG, "radios size1 :" + radios.size());
                            if (radios.size() == 1)
                                radios.clear();
                            if (radios.size() > 1)
                                for (int i = moving_mode_attempts; i > 0; i--)
                                    if (radios.size() > 0)
                                            radios.removeLast();
                        }
                    }
                }
                Log.i("EDA_app_" + TAG, "radios size2 :" + radios.size());
                moving_mode_attempts = 0;
            }
            // While parked, the first two moving fixes each take a sample, which may be trimmed
            // away again. The third leaves parking mode and restores the normal periodic log. Any
            // moving fix resets the stationary counter.
            if (new_location.distanceTo(last_loc) > 10f && new_location.getSpeed() > 1)
            {
                if (parking_mode)
                {
                    moving_mode_attempts = moving_mode_attempts + 1;
                    Log.i("EDA_app_" + TAG, "moving_mode_attempts"+ moving_mode_attempts);
                    if (moving_mode_attempts <= 2)
                    {
                        LocationInfo location_info = createLocationInfo(new_location);
                        SensorInfo sensor_info = createSensorInfo(location_info);
                        Log.i("EDA_app_" + TAG, "170120  collectRadioInfo 4");
                        logger.sendLog("INFO",TAG," 170120  collectRadioInfo 4");
                        collectRadioInfo(location_info, sensor_info, action);
                    }
                    if (moving_mode_attempts > 2)
                    {
                        Scheduler s = Scheduler.getInstance(this);
                        if (s != null)
                        {
                            s.stopPeriodicLogParkingMode();
                            s.startPeriodicLog(action);
                            parking_mode = false;
                            parking_location = null;
                        }
                    } else
                    {
                        Log.i("EDA_app_" + TAG, "wait for another one Location Update");
                        logger.sendLog("INFO",TAG,"wait for another one Location Update");
                    }
                }
                parking_mode_attempts = 0;
            }
            Log.i("EDA_app_" + TAG, "distance = " + new_location.distanceTo(last_loc));
            logger.sendLog("INFO",TAG, "distance = " + new_location.distanceTo(last_loc));
            Log.i("EDA_app_" + TAG, "speed is = " + new_location.getSpeed());
            logger.sendLog("INFO",TAG, "speed is = " + new_location.getSpeed());
        }
    }


    /**
     * On entering idle mode, this starts a Timer that samples from last_valid_location at a fixed
     * rate: every moving duration in seconds, or every stationary duration when parking mode is
     * configured. On leaving idle mode the timer is cancelled. A null action or a missing
     * PowerManager does nothing. A zero or negative duration makes scheduleAtFixedRate throw
     * IllegalArgumentException, which the catch only logs.
     */
    void handleDozeMode(Action action, Context context)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (action != null && powerManager != null)
        {
            if (powerManager.isDeviceIdleMode())
            {
                // Enter in Doze Mode
                doze_timer = new Timer();
                Log.i("EDA_app_" + TAG, "doze_on");
                logger.sendLog("INFO",TAG,"doze_on");
                if (!action.value.parking_mode)
                {
                    try
                    {
                        doze_timer.scheduleAtFixedRate(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                // Limited location refresh rate during Doze Mode
                                edaLocationResult(last_valid_location);
                            }
                        }, 0, (action.value.signalstrengthmoving_duration) * 1000);
                    }catch (Exception e){
                        Log.i("EDA_app_" + TAG, "doze_timer failed_1");
                        logger.sendLog("ERROR",TAG,"doze_timer failed_1");
                        e.printStackTrace();
                    }
                }  else
                {
                    try{
                        doze_timer.scheduleAtFixedRate(new TimerTask()
                        {
                            @SuppressLint("LogConditional")
                            @Override
                            public void run()
                            {
                                Log.i("EDA_app_" + TAG, "doze_timer");
                                logger.sendLog("INFO",TAG,"");
                                edaLocationResult(last_valid_location);
                            }
                        }, 0, (action.value.signalstrengthstationary_duration) * 1000);
                    }catch (Exception e){
                        Log.i("EDA_app_" + TAG, "doze_timer failed_2");
                        logger.sendLog("ERROR",TAG,"doze_timer failed_2");
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                // Quit Doze Mode
                Log.i("EDA_app_" + TAG, "doze_off");
                logger.sendLog("INFO",TAG,"doze_off");
                try{
                    if(doze_timer!=null)
                         doze_timer.cancel();
                }catch(Exception e){
                    Log.i("EDA_app_" + TAG, "doze_timer failed_3");
                    logger.sendLog("ERROR",TAG,"doze_timer failed_3");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Collects a sample for the given location unless fewer than 900 ms have passed since the last
     * accepted call. For example, a call 500 ms after the previous one returns early, while one
     * after 1000 ms proceeds. Only this path updates collect_timestamp, so other collection paths
     * are not throttled by it.
     */
    public void edaLocationResult(Location location)
    {
        Log.i("EDA_app_" + TAG, "edaLocationResult");
        LocationInfo location_info = createLocationInfo(location);
        SensorInfo sensor_info = createSensorInfo(location_info);
        if (System.currentTimeMillis() - collect_timestamp < 900) // reject a collect request less than 900 ms after the previous one
        {
            Log.i("EDA_app_" + TAG, "collectRadioInfo 5 rejected due to time limit!");
            logger.sendLog("INFO",TAG, "collectRadioInfo 5 rejected due to time limit!");
            return;
        }
        Log.i("EDA_app_" + TAG, "collectRadioInfo 5");
        logger.sendLog("INFO",TAG, "collectRadioInfo 5");

        collect_timestamp = System.currentTimeMillis();
        collectRadioInfo(location_info, sensor_info, action);
    }

    /**
     * Builds a LocationInfo with the blended altitude and the current delayed past values. A null
     * location returns null, and callers that receive null pass it on into the sample.
     */
    @SuppressLint("LogConditional")
    public LocationInfo createLocationInfo(Location location)
    {
        if (location != null)
            return new LocationInfo(location.getTime(),location.getProvider(),location.getLatitude(),location.getLongitude(), calculateAltitude(location),location.getAccuracy(),
                    location.getSpeed(),location.getBearing(),past_latitude,past_longitude,past_time,past_eci_cid);
        else
        {
            Log.w("EDA_app_" + TAG, "location object is null");
            logger.sendLog("WARNING",TAG, "location object is null");
        }
        return null;
    }

    /**
     * Returns null whenever location_info is null, so a sample never carries sensor data without a
     * location.
     */
    protected SensorInfo createSensorInfo(LocationInfo location_info)
    {
        // prepare sensor info only when location info is also available!
        if (location_info!=null)
            return new SensorInfo(sensor_time, relativeHumidity,lightLevel,atmosphericPressure,ambientTemperature);
        return null;
    }

    /**
     * Appends one RadioInfo, plus one dual RadioInfo when enabled, using the chosen SIM, the
     * network class and type, the neighbour cells and the location and sensor data. It then
     * records handovers and posts local broadcasts that tell listeners a sample, latency run or
     * box status is ready. A null action means manual test, which changes the neighbour formatting
     * and adds the manual-info broadcast.
     */
    protected void collectRadioInfo(LocationInfo location_info, SensorInfo sensor_info, Action action)
    {
        Log.i("EDA_app_" + TAG, "collectRadioInfo");
        logger.sendLog("INFO",TAG,"collectRadioInfo");
        TelephonyApi telephony_api = new TelephonyApi(telephony_manager);
        determine_sim = telephony_api.determineSim();
        String net_class = "UNKNOWN";
        String net_type = "UNKNOWN";
        String net_class_dual = "UNKNOWN";
        String net_type_dual = "UNKNOWN";
        // While a speed test runs over Wi-Fi, every network label becomes "WIFI" instead of a
        // cellular class.
        if (ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName()) && telephony_api.isWifiConnected())
        {
            net_class = "WIFI";
            net_type = "WIFI";
            net_class_dual = "WIFI";
            net_type_dual = "WIFI";
        } else
        {
            net_class = telephony_api.getNetworkClassName(determine_sim);
            net_type = telephony_api.getNetworkTypeName(determine_sim);
            // HSPA+ reported together with an LTE cell is treated as LTE
            if (telephony_api.getNetworkTypeName(determine_sim).equals("HSPA+") &&
                    telephony_api.getNetworkClassName(determine_sim).equals("3G")) {

                // The primary check reads cell1 when determine_sim is true and cell2 otherwise.
                // The dual check below always reads cell2.
                CellInfo cellInfo = determine_sim == true ?telephony_api.cell1:telephony_api.cell2;

                if (cellInfo instanceof CellInfoLte) {
                    net_class = "4G";
                    net_type = "LTE";
                }
            }

            if (PreferenceManager.getDual_measurements().equals("true"))
            {
                net_class_dual = telephony_api.getNetworkClassName(false);
                net_type_dual = telephony_api.getNetworkTypeName(false);

                // HSPA+ reported together with an LTE cell is treated as LTE
                if (telephony_api.getNetworkTypeName(false).equals("HSPA+") &&
                        telephony_api.getNetworkClassName(false).equals("3G")) {
                    CellInfo cellInfo = telephony_api.cell2;

                    if (cellInfo instanceof CellInfoLte) {
                        net_class_dual = "4G";
                        net_type_dual = "LTE";
                    }
                }
            }
        }


        // handle neighboring cells
        if (telephony_api.getAllCellInforesult)
        {
            ArrayList<Integer> neighboring_mnc = new ArrayList();
            ArrayList neighboring_cellId = new ArrayList();
            ArrayList<Integer> neighboring_channel_number = new ArrayList();
            ArrayList<Integer> neighboring_cell_search_identifier = new ArrayList();
            ArrayList<Integer> neighboring_signal_quality = new ArrayList();
            ArrayList<Integer> neighboring_signal_strength = new ArrayList();
            List<CellInfo> neighboring_cells = telephony_api.getNeighboringCells();
            neighboringCellsNetwork  = new ArrayList<String>();
            neighboringCells=null;
            if (neighboring_cells != null)
            {
                for (CellInfo cell : neighboring_cells)
                {
                    // A cell is kept when at least one of its six values is present. Null entries
                    // and entirely empty cells are skipped.
                    if (cell != null && (telephony_api.getCellId(cell) != null || telephony_api.getMnc(cell) != null
                            || telephony_api.getNeighboringChannelNumber(cell) != null || telephony_api.getNeighboringCellSearchIdentifier(cell) != null
                            || telephony_api.getNeighboringSignalQuality(cell) != null || telephony_api.getNeighboringSignalStrength(cell) != null))
                    {
                        if (telephony_api.getMnc(cell) != null)
                            neighboring_mnc.add(telephony_api.getMnc(cell));
                        else
                            neighboring_mnc.add(-1);

                            if (telephony_api.getCellId(cell) != null)
                            {
                                Log.i("EDA_app_" + TAG, "api.getCellId(cell)!=null");
                                // Manual test stores the bare cell id. Scheduled actions store the
                                // cell's network value, a "+", and then the id, or "-1" when the
                                // id is missing.
                                if (action == null) {
                                    neighboring_cellId.add(telephony_api.getCellId(cell));
                                }
                                else
                                {
                                    neighboring_cellId.add(telephony_api.getNeighboringCellNetwork(cell)+ "+" + telephony_api.getCellId(cell));
                                }
                            }
                        else
                            if (action == null)
                                neighboring_cellId.add("-1");
                            else
                                neighboring_cellId.add(telephony_api.getNeighboringCellNetwork(cell)+ "+" + "-1");

                        if (telephony_api.getNeighboringChannelNumber(cell) != null)
                            neighboring_channel_number.add(telephony_api.getNeighboringChannelNumber(cell));
                        else
                            neighboring_channel_number.add(-1);

                        if (telephony_api.getNeighboringCellSearchIdentifier(cell) != null)
                            neighboring_cell_search_identifier.add(telephony_api.getNeighboringCellSearchIdentifier(cell));
                        else
                            neighboring_cell_search_identifier.add(-1);

                        // In manual-test mode only an LTE cell keeps its RSRQ: every other cell gets
                        // its technology code, which the detailed report reads from this list.
                        if (telephony_api.getNeighboringSignalQuality(cell) != null && (action != null || cell instanceof CellInfoLte))
                            neighboring_signal_quality.add(telephony_api.getNeighboringSignalQuality(cell));
                        else {
                            if (action == null) {
                                neighboring_signal_quality.add((telephony_api.getNeighboringCellNetwork(cell)));
                            } else {
                                neighboring_signal_quality.add(-1);
                            }
                        }

                        if (telephony_api.getNeighboringSignalStrength(cell) != null)
                            neighboring_signal_strength.add(telephony_api.getNeighboringSignalStrength(cell));
                        else
                            neighboring_signal_strength.add(-1);
                    }
                }
                neighboringCells =new NeighboringCellsInfo(neighboring_mnc, neighboring_cellId,
                        neighboring_channel_number, neighboring_cell_search_identifier, neighboring_signal_quality, neighboring_signal_strength);
            }else
            {
                Log.i("EDA_app_" + TAG, "null neighboring cells");
                logger.sendLog("INFO",TAG, "null neighboring cells");
            }
            // The manual-info broadcast is sent only while ManualTestService is running. On Wi-Fi,
            // net_type is overwritten with "Wi-Fi", and that value also ends up in the RadioInfo
            // appended below.
            if (action==null)
            {
                String operator = new TelephonyApi(telephony_manager).getOperator(determine_sim);
                String ssid_value = null;
                String voice_network = null;
                voice_network = telephony_api.getVoiceNetworkTypeName(determine_sim);
                Log.i("EDA_app_"+TAG,"voice_network" + voice_network);
                if (ProcessUtil.isServiceRunning(ManualTestService.class.getCanonicalName()))
                {
                    if (telephony_api.isWifiConnected())
                    {
                        net_type = "Wi-Fi";
                        // An SSID containing "unknown ssid" is reported as "not available".
                        if (Scheduler.getInstance(this) != null && Scheduler.SSID != null && !Scheduler.SSID.contains("unknown ssid"))
                            ssid_value = Scheduler.SSID;
                        else
                            ssid_value = "not available";


                    }
                    shareResultsForManualTest(location_info,net_type,operator,ssid_value,voice_network);
                }
            }
            try{
                // The delayed cell id is written into this sample's LocationInfo. A null
                // location_info raises an exception here that is only logged, and the sample is
                // still appended.
                if (PreferenceManager.getPmmEnabled())
                {
                    location_info.past_eci_cid = getPastCellId(telephony_api.getCellId(determine_sim));
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.e("EDA_app_"+TAG,e.toString());
                logger.sendLog("ERROR",TAG,e.toString());
            }

            Log.i("EDA_app_" + TAG, "net_class, net_type: " + net_class + ", " + net_type);
            radios.add(new RadioInfo(System.currentTimeMillis(), net_class,net_type, telephony_api.getImsi(determine_sim),
                    telephony_api.getMcc(determine_sim), telephony_api.getMnc(determine_sim), telephony_api.getStationId(determine_sim),
                    telephony_api.getCellId(determine_sim), telephony_api.getCellSearchIdentifier(determine_sim),
                    telephony_api.getAreaCode(determine_sim), telephony_api.getSignalStrength(determine_sim),
                    telephony_api.getAsuLevel(determine_sim), telephony_api.getSignalLevel(determine_sim),
                    telephony_api.getChannelNumber(determine_sim), telephony_api.getSignalQuality(determine_sim),
                    telephony_api.getSpecialId(determine_sim), location_info, sensor_info,
                    null,neighboringCells,telephony_api.getSinr(determine_sim),telephony_api.getCqi(determine_sim),
                    pmm_enabled,PreferenceManager.getHeadspinSessionId(),PreferenceManager.getHeadspinStartTime(),
                    PreferenceManager.getHeadspinEndTime(),telephony_api.getSignalStrengthNSA(determine_sim),
                    telephony_api.getSignalQualityNSA(determine_sim),telephony_api.getSinrNSA(determine_sim),
                    telephony_api.getChannelNumberNSA(determine_sim)));
            if (PreferenceManager.getDual_measurements().equals("true"))
            {
                radios_dual.add(new RadioInfo(System.currentTimeMillis(), net_class_dual, net_type_dual,
                        telephony_api.getImsi(!determine_sim),
                        telephony_api.getMcc(!determine_sim), telephony_api.getMnc(!determine_sim), telephony_api.getStationId(!determine_sim),
                        telephony_api.getCellId(!determine_sim), telephony_api.getCellSearchIdentifier(!determine_sim),
                        telephony_api.getAreaCode(!determine_sim), telephony_api.getSignalStrength(!determine_sim),
                        telephony_api.getAsuLevel(!determine_sim), telephony_api.getSignalLevel(!determine_sim),
                        telephony_api.getChannelNumber(!determine_sim), telephony_api.getSignalQuality(!determine_sim),
                        telephony_api.getSpecialId(!determine_sim), location_info, sensor_info,
                        null,neighboringCells,telephony_api.getSinr(!determine_sim),telephony_api.getCqi(!determine_sim),
                        pmm_enabled,PreferenceManager.getHeadspinSessionId(),PreferenceManager.getHeadspinStartTime(),
                        PreferenceManager.getHeadspinEndTime(),telephony_api.getSignalStrengthNSA(!determine_sim),
                        telephony_api.getSignalQualityNSA(!determine_sim),telephony_api.getSinrNSA(!determine_sim),
                        telephony_api.getChannelNumberNSA(!determine_sim)));
            }

            // The three session preference fields are copied into each sample. Once an end time is
            // set, they are cleared after this sample, so they reach samples up to and including
            // this one.
            if (PreferenceManager.getHeadspinEndTime()!= null) {
                PreferenceManager.setHeadspinStartTime(null);
                PreferenceManager.setHeadspinEndTime(null);
                PreferenceManager.setHeadspinSessionId(null);
                Log.i("EDA_app_" + TAG, "Headspin set all values null");
            }
        }else
        {
            Log.i("EDA_app_" + TAG, "getAllCellInforesult false");
            logger.sendLog("INFO",TAG, "getAllCellInforesult false");
            // When cell info could not be read, a reduced sample is stored instead. It uses the
            // IMSI from preferences, null cell identity, no sensor info and no neighbour data, and
            // it is never mirrored to the dual list.
            radios.add(new RadioInfo(System.currentTimeMillis(), net_class, net_type,PreferenceManager.getIMSI(),
                    telephony_api.getMcc(determine_sim),telephony_api.getMnc(determine_sim),null,
                    null,null,null,telephony_api.getSignalStrength(determine_sim),
                    telephony_api.getAsuLevel(determine_sim), telephony_api.getSignalLevel(determine_sim),
                    telephony_api.getChannelNumber(determine_sim), telephony_api.getSignalQuality(determine_sim),
                    null, location_info, null,
                    null,null,telephony_api.getSinr(determine_sim),
                    telephony_api.getCqi(determine_sim),pmm_enabled,PreferenceManager.getHeadspinSessionId(),
                    PreferenceManager.getHeadspinStartTime(),PreferenceManager.getHeadspinEndTime(),
                    telephony_api.getSignalStrengthNSA(determine_sim),
                    telephony_api.getSignalQualityNSA(determine_sim),telephony_api.getSinrNSA(determine_sim),
                    telephony_api.getChannelNumberNSA(determine_sim)));

        }

        // A handover is recorded only when a non-null cell id differs from the previous non-null
        // one. For example, the sequence A, A, B records one handover A to B, stamped with the
        // time of the sample just appended. A null id leaves source_cell unchanged.
        String cell = telephony_api.getCellId(determine_sim);
        if (cell!=null)
        {
            if (!cell.equals(source_cell))
            {
                if (source_cell != null)
                {
                    HandoverInfo ho = new HandoverInfo(radios.getLast().time, net_class, net_type, source_cell, cell, location_info);
                    handovers.add(ho);
                    Log.i("EDA_app_" + TAG, "handover occured!");
                    logger.sendLog("INFO",TAG, "handover occured!");
                }
                source_cell = cell;
            }
        }
        if (PreferenceManager.getDual_measurements().equals("true"))
        {
            String cell_dual = telephony_api.getCellId(!determine_sim);
            if (cell_dual!=null)
            {
                if (!cell_dual.equals(source_cell_dual))
                {
                    if (source_cell_dual != null)
                    {
                        HandoverInfo ho = new HandoverInfo(radios_dual.getLast().time, net_class_dual, net_type_dual, source_cell_dual, cell_dual, location_info);
                        handovers_dual.add(ho);
                        Log.i("EDA_app_" + TAG, "handover_dual occured!");
                        logger.sendLog("INFO",TAG, "handoverz_dual occured!");
                    }
                    source_cell_dual = cell_dual;
                }
            }
        }
        // During signal trace, a latency-enabled action starts a SignalTraceLatency task.
        // Otherwise the "signal_radio" broadcast is sent, except after the first or second moving
        // fix while parked, whose samples may still be trimmed.
        if (ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName()))
        {
            if (action != null && action.value != null)
            {
                if (action.value.latency)
                {
                    ping = new SignalTraceLatency(action,server_config,this);
                    ping.execute();
                } else
                {
                    if (moving_mode_attempts > 2 || moving_mode_attempts == 0)
                    {
                        Intent intent = new Intent("com.ericsson.eda.android.edalib.VALUE");
                        intent.putExtra("task", "signal_radio");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                }
            }
        }


        // Monitor bboxes
        if (ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName()) && action != null && action.value != null)
        {
            if (action.value.bboxes != null && !action.value.bboxes.isEmpty())
            {
                if (!inBbox)
                {
                    Intent intent = new Intent("com.ericsson.eda.android.edalib.VALUE");
                    intent.putExtra("task", "out_of_bbox");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }else{
                    Intent intent = new Intent("com.ericsson.eda.android.edalib.VALUE");
                    intent.putExtra("task", "no_bbox");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }else{
                Intent intent = new Intent("com.ericsson.eda.android.edalib.VALUE");
                intent.putExtra("task","no_bbox");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            }
        }
    }

    /**
     * Registers this instance for the pressure, temperature, light and humidity sensors at
     * SENSOR_DELAY_GAME, and stamps sensor_time so SensorInfo has a time before the first event
     * arrives.
     */
    private void prepareSensors()
    {
        Log.i("EDA_app_" + TAG, "prepareSensors");
        logger.sendLog("INFO",TAG, "prepareSensors");
        sensor_manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensor_manager!= null)
        {
            sensor_manager.registerListener(this, sensor_manager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_GAME);
            sensor_manager.registerListener(this, sensor_manager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_GAME);
            sensor_manager.registerListener(this, sensor_manager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_GAME);
            sensor_manager.registerListener(this, sensor_manager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY), SensorManager.SENSOR_DELAY_GAME);
        }
        sensor_time = System.currentTimeMillis();
    }

    /**
     * Keeps only the first value of each event and stamps it with wall-clock time rather than the
     * event's own timestamp. Other sensor types are ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        sensor_time = System.currentTimeMillis();
        int sensor_type = event.sensor.getType();
        switch (sensor_type)
        {
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                ambientTemperature=event.values[0];
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                relativeHumidity=event.values[0];
                break;
            case Sensor.TYPE_LIGHT:
                lightLevel=event.values[0];
                break;
            case Sensor.TYPE_PRESSURE:
                atmosphericPressure=event.values[0];
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }


    /**
     * Filters fused fixes against the last accepted one. The first fix is always accepted. An
     * older fix (negative delta) is rejected. When at least 0.85 s has passed, an implied speed
     * over 100 m/s is rejected: for example, 300 m in 2 s is 150 m/s. Within the moving duration,
     * a jump of more than 0.5 degrees in both latitude and longitude is also rejected. A null
     * location returns true without changing state.
     */
    @SuppressLint("LogConditional")
    protected boolean acceptLocation(Location new_location)
    {
        Log.i("EDA_app_"+TAG,"LocationAccuracyCheck");
        // Here you can perform any check if you consider that the Location value is not correct and not accept it
        if (new_location != null)
        {
            if (last_valid_location == null)
            {
                last_valid_location = new_location;
                if (last_location == null)
                    last_location = new_location;
                return true;
            }
            // Elapsed-realtime nanoseconds are monotonic, so the delta is unaffected by wall-clock
            // changes. Dividing by 1e9 gives seconds.
            long time_delta = (new_location.getElapsedRealtimeNanos() - last_valid_location.getElapsedRealtimeNanos());
            double t = time_delta / 1000000000.0;
            boolean t_a = t >= 0.85 && (t <= action.value.signalstrengthmoving_duration);
            boolean t_b = t > action.value.signalstrengthmoving_duration;
            if (time_delta < 0)
            {
                Log.i("EDA_app_" + TAG, "Location rejected0");
                return false;
            }
            boolean acc_a = false;
            float real_error = 0;
            if (new_location.hasAccuracy() && last_valid_location.hasAccuracy())
            {
                acc_a = last_valid_location.getAccuracy() >= new_location.getAccuracy();
                real_error =  new_location.getAccuracy() + last_valid_location.getAccuracy(); // pessimistic value
            }
            double implied_speed;
            float distance = new_location.distanceTo(last_valid_location);
            implied_speed = distance / t;
            // Fixes closer than 0.85 s to the previous one are exempt from the speed and jump
            // checks.
            if ((t_a || t_b) && implied_speed > 100)
            {
                Log.i("EDA_app_" + TAG, "Location rejected2");
                return false;
            }
           if (t_a && Math.abs(new_location.getLatitude() - last_valid_location.getLatitude()) > 0.5 && Math.abs(new_location.getLongitude() - last_valid_location.getLongitude()) > 0.5)
            {
                Log.i("EDA_app_" + TAG, "Location rejected6");
                return false;
            }

            // Location accepted
            last_location = last_valid_location;
            last_valid_location = new_location;
        }
        return true;
    }


    /**
     * Local broadcasts that start or stop measurements when the device enters or leaves a bounding
     * box.
     */
    private void startSpeedtest()
    {
        Log.i("EDA_app_" + TAG, " bboxes start speedtest ");
        Intent intent = new Intent("ACTION_START_MEASUREMENTS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void stopSpeedtest()
    {
        Log.i("EDA_app_" + TAG, " bboxes stop speedtest ");
        Intent intent = new Intent("ACTION_STOP_MEASUREMENTS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Runs a delay line of past positions. With a moving duration above 5 s the past values are
     * cleared. The first call seeds them. While the previous fix is within 5000 ms of past_time,
     * fixes are only queued. After that, each new fix is queued and the oldest is removed and
     * becomes the past value, which is the seed itself on the first removal.
     */
    private void savePastLocation(Location location) {
        if (action.value.signalstrengthmoving_duration > 5)
        {
            past_longitude = null;
            past_latitude = null;
            past_time = null;
        }
        else if (past_longitude == null)
        {
            past_latitude = location.getLatitude();
            past_longitude= location.getLongitude();
            past_time = location.getTime();
            past_locations.addFirst(new PastLocationInfo(past_latitude,past_longitude,past_time,null));
        }
        else if ((last_location.getTime() - past_time) < 5000)
            // no poping of last element but add just 1 more
            past_locations.addFirst(new PastLocationInfo(location.getLatitude(), location.getLongitude(), location.getTime(),null));

        else
        {
            past_locations.addFirst(new PastLocationInfo(location.getLatitude(), location.getLongitude(), location.getTime(),null));
            past_latitude = past_locations.getLast().past_latitude;
            past_longitude = past_locations.getLast().past_longitude;
            past_time = past_locations.getLast().past_time;
            past_locations.removeLast();
        }
    }

    /**
     * Mirrors the past-location queue for cell ids, but measures the 5000 ms window from the
     * current wall-clock time against past_time. Exceptions are logged and yield null.
     */
    @SuppressLint("LogConditional")
    private String getPastCellId(String cell_id) {
        try {
            if (action.value.signalstrengthmoving_duration > 5)
            {
                past_eci_cid = null;
                return null;
            }
            else if (past_eci_cid == null)
            {
                past_eci_cid = cell_id;
                past_cell_ids.addFirst(cell_id);
            }
            else if ((System.currentTimeMillis() - past_time) < 5000)
                past_cell_ids.addFirst(cell_id);
            else
            {
                past_cell_ids.addFirst(cell_id);
                past_eci_cid = past_cell_ids.getLast();
                past_cell_ids.removeLast();
            }
            return past_eci_cid;
        }catch(Exception e){
            e.printStackTrace();
            Log.e("EDA_app_"+TAG,e.toString());
            logger.sendLog("ERROR",TAG,e.toString());
        }
        return null;
    }

    /**
     * Returns null when there is no sample yet, or if reading the list fails.
     */
    public RadioInfo getLastRadio()
    {
        try{
            if (radios == null || radios.size() == 0)
                return null;
            else
                return radios.getLast();
        }catch(Exception e){
            e.printStackTrace();
            Log.e("EDA_app_"+TAG,e.toString());
            logger.sendLog("ERROR",TAG,e.toString());
        }
        return null;
    }

    /**
     * May return an empty list, which is logged only when the list is null.
     */
    public LinkedList<RadioInfo> getRadios() {
        if (radios == null)
        {
            Log.w("EDA_app_"+TAG,"null_radios");
            logger.sendLog("WARNING", TAG,"null_radios");
        }
        return radios;
    }

    public LinkedList<RadioInfo> getRadiosDual()
    {
        if (radios_dual == null)
        {
            Log.w("EDA_app_"+TAG, "null_radios_dual");
            logger.sendLog("WARNING", TAG,"null_radios_dual");
        }
        else if (radios_dual.size() == 0)
        {
            Log.i("EDA_app_"+TAG, "empty_radios_dual");
            logger.sendLog("WARNING", TAG,"empty_radios_dual");
        }
        return radios_dual;
    }

    /**
     * Replaces the lists rather than emptying them, so a list a caller obtained earlier keeps its
     * contents. Latency lists are reset only during a latency-enabled signal trace.
     */
    public void clearRadios()
    {
        Log.i("EDA_app_" + TAG, "clearRadios");
        radios = new LinkedList<>();
        radios_dual = new LinkedList<>();
        if (ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName()) && action != null && action.value != null)
            if (action.value.latency)
                clearLatencyInfo();
    }

    public void clearLatencyInfo()
    {
        latency_radio_times = new LinkedList<>();
        latency_values = new LinkedList<>();
        latency_timestamps = new LinkedList<>();
        file_size = new LinkedList<>();
        Log.i("EDA_app_" + TAG, "clearLatencyInfo");
        logger.sendLog("INFO",TAG, "clearLatencyInfo");
    }

    /**
     * Copies the newest value, timestamp and file size from SignalTraceLatency's static lists and
     * remembers the host. getLast on an empty list throws NoSuchElementException, which is caught,
     * and nothing is copied. The "signal_latency" broadcast uses the same moving-attempt gate as
     * "signal_radio".
     */
    public void getLatencyInfo()
    {
            Log.i("EDA_app_" + TAG, "getLatencyInfo");
            logger.sendLog("INFO",TAG, "getLatencyInfo");
        try{
            if (SignalTraceLatency.latency_values.getLast() != null && SignalTraceLatency.latency_timestamps.getLast() != null)
            {
                latency_values.add(SignalTraceLatency.latency_values.getLast());
                latency_timestamps.add(SignalTraceLatency.latency_timestamps.getLast());
                file_size.add(SignalTraceLatency.file_size.getLast());
                measurementHost = SignalTraceLatency.host_ip;
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e("EDA_app_" + TAG, e.toString());
            logger.sendLog("ERROR",TAG, e.toString());
        }
        if (moving_mode_attempts > 2 || moving_mode_attempts == 0)
        {
            Intent intent = new Intent("com.ericsson.eda.android.edalib.VALUE");
            intent.putExtra("task", "signal_latency");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

    }


    public LinkedList<HandoverInfo> getHandovers()
    {
        return handovers;
    }

    public LinkedList<HandoverInfo> getHandoversDual()
    {
        return handovers_dual;
    }

    /**
     * Replaces both handover lists, so a list a caller obtained earlier is left intact.
     */
    public void clearHandovers()
    {
        handovers = new LinkedList<>();
        handovers_dual = new LinkedList<>();
    }

    public FusedLocationProviderClient getLocationClient()
    {
        return location_client;
    }

    public SimChangeReceiver simChangeReceiver;

    /**
     * Handles the app-local broadcasts. A SIM change refreshes the main activity, a refresh
     * request re-arms sea-level pressure calibration, and FCCWEATHERAPI delivers a sea-level
     * pressure and ends calibration.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressLint({"MissingPermission", "LogConditional"})
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "SIM_CHANGED_INTENT":
                    edaMainActivity.getInstance().refresh();
                    break;

                case "ACTION_REFRESS_PRESSURE_AT_SEA_LEVEL":{
                    Log.i("EDA_app_" + TAG, "ACTION_REFRESS_PRESSURE_AT_SEA_LEVEL");
                    // Zeroing the reading stops calculateAltitude from copying it again.
                    // seaLevelPressure keeps its last value until a new positive reading arrives.
                    pressureSeaLevelReading = 0;
                    if (atmosphericPressure != null && last_valid_location!=null)
                    {
                        pressureCalibrationActive = true;
                        pressureCalibrationRepeats = 30;
                        fetchPressure(last_valid_location);
                    }
                    break;
                }
                case "FCCWEATHERAPI":{
                    Log.i("EDA_app_" + TAG, "FCCWEATHERAPI");
                    pressureCalibrationActive = false;
                    // A missing extra defaults to 0, which calculateAltitude treats as no reading.
                    pressureSeaLevelReading = intent.getDoubleExtra("pressure",0);
                    Log.i("EDA_app_" + TAG, "pressure_sea_level: " + pressureSeaLevelReading);
                    break;
                }

            }
        }
    };

    // NMEA data processing
    @SuppressLint("LogConditional")
    @Override
    public void onNmeaMessage(String message, long timestamp) {
        try{
            if (!message.startsWith(GPS_NMEA) && !message.startsWith(GPS_GLONASS_NMEA) && !message.startsWith(GLONASS_NMEA)) { // GPS sentence?
                // NMEA GST
                if (message.startsWith(NMEA_GST) ) {
                    Log.d("EDA_app_" + TAG, "NMEA_GST found ");
                }
                return;
            }
            Log.i("EDA_app_" + TAG, "onNmeaMessage: " + message + ", on" + timestamp);
            String[] nmea = message.split(","); // split single fields of sentence
            // altitude from NMEA string
            String string_altitude = nmea[altitude_element_id];
            if (!string_altitude.equals(""))
            {
                nmeaAltitude = Double.parseDouble(string_altitude);
                Log.d("EDA_app_"+TAG,"altitude NMEA: " + Double.parseDouble(string_altitude));
                logger.sendLog("EDA_app_"+TAG,"altitude NMEA: " + Double.parseDouble(string_altitude));
            }
            // geoid height NMEA

            String string_geoid_height = nmea[geoid_element_id];
            if (!string_geoid_height.equals(""))
            {
                nmeaGeoidHeight = Double.parseDouble(string_geoid_height);
                Log.d("EDA_app_"+TAG,"altitude NMEA geoid: " + Double.parseDouble(string_geoid_height));
                logger.sendLog("EDA_app_"+TAG,"altitude NMEA geoid: " + Double.parseDouble(string_geoid_height));

            }

        }catch(Exception e){
            e.printStackTrace();
            Log.e("EDA_app_"+TAG,e.toString());
            logger.sendLog("ERROR",TAG,e.toString());
        }

    }

    /**
     * Returns an altitude chosen by which inputs exist. With a positive NMEA altitude and a geoid
     * height, the fused altitude minus the geoid is blended with the NMEA value, and with the
     * barometer when available. Without them, the barometric altitude alone is used, and failing
     * that the raw fused altitude. For example, NMEA 100, fused 148 and geoid 46 give 102, so the
     * blend is (100+102)/2 = 101 without a barometer, or (100+102)/4 + 104/2 = 102.5 with a
     * barometer reading of 104.
     */
    @SuppressLint("LogConditional")
    private double calculateAltitude(Location location) {
        Double altitude_from_barometer = null;
        double difference = 0;
        double value;
        double altitude_above_sea_level;
        double altitude_above_ellipsoid_fusedlocation;
        Log.i("EDA_app_"+TAG,"calculateAltitude");
        Log.i("EDA_app_"+TAG,"altitude Fused Location API : "+location.getAltitude());
        logger.sendLog("EDA_app_"+TAG,"altitude Fused Location API: "+location.getAltitude());
        // keep the last positive atmospheric pressure at sea level
        altitude_above_ellipsoid_fusedlocation = location.getAltitude();
        // Only a positive reading replaces the stored sea-level pressure, so a reset to 0 keeps
        // the last good value.
        if (pressureSeaLevelReading > 0) {
            seaLevelPressure = pressureSeaLevelReading;
        }
        Log.i("EDA_app_"+TAG,"atmospheric pressure: "+atmosphericPressure);
        if (atmosphericPressure != null && seaLevelPressure > 0 )
        {
            Log.i("EDA_app_"+TAG,"pressure at sea level: "+seaLevelPressure);
            // SensorManager.getAltitude converts the sea-level and current pressures, both in hPa,
            // into metres.
            altitude_from_barometer = (double) SensorManager.getAltitude((float) seaLevelPressure, atmosphericPressure);
            Log.i("EDA_app_"+TAG,"altitude_from_barometer: "+altitude_from_barometer);
            logger.sendLog("EDA_app_"+TAG,"altitude_from_barometer: "+altitude_from_barometer);
        }

        // An NMEA altitude of 0 or below skips the GNSS blend entirely and falls through to the
        // barometer or the fused value.
        if (nmeaGeoidHeight!= null && nmeaAltitude!=null && nmeaAltitude>0)
        {
            altitude_above_sea_level = altitude_above_ellipsoid_fusedlocation - nmeaGeoidHeight;
            Log.i("EDA_app_"+TAG,"altitude_above_sea_level ellipsoid- geoid: "+  altitude_above_sea_level);
            logger.sendLog("EDA_app_"+TAG,"altitude_above_sea_level ellipsoid- geoid: "+altitude_above_sea_level);
            difference = nmeaAltitude / altitude_above_sea_level;
            Log.i("EDA_app_"+TAG,"altitude difference: "+difference);
            logger.sendLog("EDA_app_"+TAG,"difference: "+difference);
            if (altitude_from_barometer!=null) {
                // altitude above sea level formula 1
                altitude_above_sea_level = ((nmeaAltitude + altitude_above_sea_level) / 4) + (altitude_from_barometer / 2);
                Log.i("EDA_app_"+TAG,"altitude_above_sea_level formula 1: "+altitude_above_sea_level );
                logger.sendLog("EDA_app_"+TAG,"altitude_above_sea_level formula 1: "+altitude_above_sea_level );
            }else
            {
                //altitude above sea level formula 2
                altitude_above_sea_level = ((nmeaAltitude + altitude_above_sea_level) / 2);
                Log.i("EDA_app_"+TAG,"altitude_above_sea_level formula 2: "+altitude_above_sea_level);
                logger.sendLog("EDA_app_"+TAG,"altitude_above_sea_level formula 2: "+altitude_above_sea_level);
            }

            value = altitude_above_sea_level;
        }else if (altitude_from_barometer !=null)
        {
            //altitude above sea level formula 3
            value = altitude_from_barometer;
            Log.i("EDA_app_"+TAG,"altitude_above_sea_level formula 3: "+value);
            logger.sendLog("EDA_app_"+TAG,"altitude_above_sea_level formula 3: "+value);
        }else
        {
            value = altitude_above_ellipsoid_fusedlocation;
            Log.i("EDA_app_"+TAG,"altitude_above_ellipsoid: "+value);
            logger.sendLog("EDA_app_"+TAG,"altitude_above_ellipsoid: "+value);
        }
        return value;
    }

    /**
     * While calibration is active, each call launches one PressureTask on the shared thread pool
     * and consumes one repeat, so at most 30 fetches follow one arming. Calibration ends when the
     * repeats run out, or earlier when the FCCWEATHERAPI receiver clears the flag.
     */
    protected void fetchPressure(@NonNull Location location) {
        Log.i("EDA_app_"+TAG,"fetchPressure");
        if (pressureCalibrationActive && pressureCalibrationRepeats > 0) {
            Log.i("EDA_app_"+TAG,"here0");
            PressureTask task = new PressureTask(location.getLatitude(),location.getLongitude());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            pressureCalibrationRepeats--;
            Log.i("EDA_app_"+TAG, "calibration_repeats: " + pressureCalibrationRepeats);
        }
        if (pressureCalibrationRepeats < 1)
            pressureCalibrationActive = false;
    }

    /**
     * Returns -1 for a null or empty list, and otherwise the smallest value found by a linear
     * scan.
     */
    private float calculateMin(LinkedList<Float> values)
    {
        Log.i("EDA_app_"+TAG,"calculateMin");
        logger.sendLog("INFO",TAG,"calculateMin");
        if (values == null) {
            return -1;
        }
        int value_size = values.size();
        if (value_size == 0)
            return -1;
        float min_value = values.get(0);
        for (int count = 0; count < value_size; count++) {
            if (min_value > values.get(count) ) {

                min_value = values.get(count);
            }
        }
        Log.i("EDA_app_"+TAG,"calculateMin result: " + min_value);
        logger.sendLog("INFO",TAG,"calculateMin result: " + min_value);
        return min_value;
    }

    /**
     * Builds the latency report, with latency_average set to the smallest latency value. With no
     * values, a placeholder of -1 with file size 500 is added, timed at the last sample or at now.
     * Every sample time is then appended. Finally, all four lists are cut to their shortest
     * length: for example, 3 radio times and 2 of each other list give 2 entries each.
     */
    public LatencyInfo createLatencyInfo()
    {
        Log.i("EDA_app_"+TAG,"createLatencyInfo");
        logger.sendLog("INFO",TAG,"createLatencyInfo");
        LatencyInfo latency_info = new LatencyInfo();
        latency_info.ud_type = "TCP";
        latency_info.measurement_server = measurementHost;
        latency_info.latency_average = calculateMin(latency_values);
        if (latency_values.size() == 0)
        {
            if (getRadios().size()>0 && getLastRadio()!=null)
            {
                latency_radio_times.add(getLastRadio().getTime());
                latency_timestamps.add(-1l);
                latency_values.add(-1f);
                file_size.add(500);
            }
            if (getRadios().size()==0)
            {
                latency_radio_times.add(System.currentTimeMillis());
                latency_timestamps.add(-1l);
                latency_values.add(-1f);
                file_size.add(500);
            }
        }

        latency_info.latency_list = latency_values;
        latency_info.latency_file_size = file_size;
        for (int i=0; i<getRadios().size();i++)
        {
            if (getRadios().size() == 0)
                latency_radio_times.add(System.currentTimeMillis());
            else
             if (getRadios().get(i)!=null)
                 if (getRadios().get(i).time!=null)
                    latency_radio_times.add(getRadios().get(i).getTime());
        }

        latency_info.radio_times_list = latency_radio_times;
        latency_info.latency_times_list = latency_timestamps;
        if (latency_info.latency_list != null){
            int minimum = min_of.min_of_four(latency_info.radio_times_list.size(),latency_info.latency_list.size(),
                    latency_info.latency_file_size.size(),latency_info.latency_times_list.size());
            // subList returns views backed by the service's lists, so the report stays tied to
            // them until clearLatencyInfo replaces them.
            latency_info.radio_times_list = latency_info.radio_times_list.subList(0,minimum);
            latency_info.latency_list = latency_info.latency_list.subList(0,minimum);
            latency_info.latency_file_size = latency_info.latency_file_size.subList(0,minimum);
            latency_info.latency_times_list = latency_info.latency_times_list.subList(0,minimum);
        }
       return latency_info;
    }

    /**
     * Picks the host whose fixed reference point is nearer to the location, using
     * Location.distanceBetween. A tie goes to the EU host, and a null location returns the US
     * default.
     */
    @SuppressLint("LogConditional")
    @NonNull
    public String getMeasurementServer(LocationInfo li) {
        String server = "us.measurement.example";

        if (li == null)
            return server;

        float[] distanceEU = new float[2];
        float[] distanceUS = new float[2];
        double eu_lat = 52.349998;
        double us_lat = 29.424101;
        double eu_lon = 4.916700;
        double us_lon = -98.493599;

        Location.distanceBetween(li.latitude, li.longitude, eu_lat, eu_lon, distanceEU);
        Location.distanceBetween(li.latitude, li.longitude, us_lat, us_lon, distanceUS);
        if (distanceEU[0] <= distanceUS[0])
            server = "eu.measurement.example" ;

        return server;
    }

    /**
     * Posts the server, network type, operator, SSID and voice network in one local broadcast.
     * Nothing is sent while the library context is null.
     */
    @SuppressLint({"LongLogTag", "LogConditional"})
    private void shareResultsForManualTest(LocationInfo locInfo,String networkType, String operatorName, String ssid,String voice)
    {
        Log.i("EDA_app_"+TAG,"shareResultsForManualTest");
        logger.sendLog("INFO",TAG,"shareResultsForManualTest");
        Context context = EDALib.getContext();
        Log.i("EDA_app_"+TAG,"ssid"+ssid);
        if (context != null)
        {
            Intent intent = new Intent("com.ericsson.eda.android.edalib.MANUAL_INFO");
            intent.putExtra("server", getMeasurementServer(locInfo));
            intent.putExtra("network", networkType);
            intent.putExtra("operator", operatorName);
            intent.putExtra("ssid", ssid);
            intent.putExtra("voice",voice);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

}
