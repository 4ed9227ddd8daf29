/*
 * Loading screen that keeps the device awake and unlocked, asks for phone-state and location
 * permissions, and waits for broadcasts from the network receiver and the authentication service.
 * onStart restarts AuthenticationService, and its version reply either closes the screen, shows an
 * optional update dialog, or stops the scheduled jobs and shows a forced-update alert. Network
 * messages after the first start a 2 s timer whose end calls reset(), which restarts the services.
 * Once all three permissions are granted, onRequestPermissionsResult starts logcat capture and
 * edaMainActivity, while edaExit stops every job and service and ends the process.
 */
package com.ericsson.android.eda.edalib.activities;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.activities.helpers.eda_alert;
import com.ericsson.android.eda.edalib.activities.helpers.eda_dialog;
import com.ericsson.android.eda.edalib.activities.helpers.logcat_helper;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.service.AuthenticationService;
import com.ericsson.android.eda.edalib.service.MqttService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.Headspin.HeadspinService;
import com.ericsson.android.eda.edalib.util.PermissionHandler;
import com.ericsson.android.eda.edalib.util.PreferenceManager;

public class eda_loading extends AppCompatActivity {
    public static final String ACTION_KILL_EDA = "ACTION_KILL_EDA";
    private static final String TAG = "eda_loading";

    /**
     * Static, so it is replaced by each onCreate and shared with any class that reads it. Every
     * lifecycle method and the receiver call sendLog on it, so onCreate must have run first.
     */
    public static EDALogger logger;
    private final String LOGGERTAG = "eda_loading";

    String manufacturer = "";
    String deviceModel = "";

    String[] requestedPermissions = null;

    /**
     * Set in onCreate to the latest created activity, cleared when that one is destroyed.
     */
    private static eda_loading instance = null;
    Context appContext = null;

    public BroadcastReceiver receiver;
    /**
     * Started by repeated network messages and cancelled by the version reply, onStop and
     * onDestroy.
     */
    CountDownTimer retryTimer = null;
    boolean networkChecked = false;

    public LocalBroadcastManager broadcaster;

    private String IMSI = "";

    public boolean return_exit;

    /**
     * Stops the publisher's realtime sync, five scheduler jobs and five services. It then finishes
     * every activity in the task, removes the task and ends the process with System.exit(0). With
     * no EDALib context the stops are skipped, but the exit still happens.
     */
    private void edaExit() {
        Context context = EDALib.getContext();
        if (context != null) {
            AzurePublisher.getInstance(context).stopRealSync();
            Scheduler.getInstance(context).stopWifiInterval();
            Scheduler.getInstance(context).stopFetch();
            Scheduler.getInstance(context).stopPeriodicLog();
            Scheduler.getInstance(context).stopPeriodicInterval();
            Scheduler.getInstance(context).stopPeriodicLogParkingMode();
            Intent SignalsServiceIntent = new Intent(context, SignalTraceService.class);
            Intent SpeedtestServiceIntent = new Intent(context, SpeedtestService.class);
            Intent AuthenticationServiceIntent = new Intent(context, AuthenticationService.class);
            Intent MqttServiceIntent = new Intent(context, MqttService.class);
            Intent headspinServiceIntent = new Intent(context, HeadspinService.class);

            context.stopService(SignalsServiceIntent);
            context.stopService(SpeedtestServiceIntent);
            context.stopService(AuthenticationServiceIntent);
            context.stopService(MqttServiceIntent);
            context.stopService(headspinServiceIntent);
        }
        finishAffinity();
        finishAndRemoveTask();
        System.exit(0);
    }

    /**
     * Acquired in onCreate and released in onDestroy, so the screen stays on for the activity's
     * whole life. ACQUIRE_CAUSES_WAKEUP also turns the screen on when the lock is taken.
     */
    private PowerManager.WakeLock fullWakeLock;

    private PowerManager mPowerManager;

    private KeyguardManager.KeyguardLock keyguardLock;

    private KeyguardManager keyguardManager;

    /**
     * Callers get null before the first onCreate and after the latest instance is destroyed.
     */
    public static eda_loading getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Created before anything logs, because every later sendLog call in this class relies on
        // it.
        logger = new EDALogger();

        instance = this;
        Log.i("EDA_app_eda_loading", "onCreate");
        logger.sendLog("INFO",LOGGERTAG,"OnCreate");
        super.onCreate(savedInstanceState);
        // checking if permissions are granted from previous use so to not ask user again permissions
        if (!PermissionHandler.fineLocationPermissionGranted() || !PermissionHandler.phoneStatePermissionGranted() || !PermissionHandler.readBackgroundLocationGranted()) {
            Log.i("EDA_app_eda_loading", "here 1");
            // On Android 10 (API 29) background location is requested together with the others
            // under code 11111. Elsewhere it is left out and the request uses code 1111, and
            // onRequestPermissionsResult then asks for it separately on Android 11 and later.
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.READ_PHONE_STATE,
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_LOGS,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                                Manifest.permission.ACCESS_WIFI_STATE}, 11111);
            }
            else {
                Log.i("EDA_app_eda_loading", "here 2");
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.READ_PHONE_STATE,
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_LOGS,
                                Manifest.permission.ACCESS_WIFI_STATE}, 1111);
            }
        }

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        fullWakeLock = mPowerManager
                .newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), " myapp:mywakelocktag FULL WAKE LOCK");
        fullWakeLock.acquire();

        // For KeyguardLock
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The lock screen stays disabled while this activity exists, and onDestroy re-enables it.
        keyguardLock = keyguardManager.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();

        // One receiver serves all four registered actions. Each case fills at most one of value or
        // currentVersion, and the steps after the switch act on whichever is set.
        // AUTHENTICATION_SERVICE_INTENT3 and SERVER_UNAVAILABLE_INTENT set neither, so they pass
        // through with no effect.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String value = null;
                String currentVersion = null;
                String updateVersion = null;
                String type;

                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "NETWORK_LOCATION_INTENT":
                            // Extract data included in the Intent
                            value = intent.getStringExtra("NETWORK_LOCATION_MESSAGE");
                            break;
                        case "SERVER_UNAVAILABLE_INTENT":
                            break;
                        case "AUTHENTICATION_SERVICE_INTENT2":
                            // Extract data included in the Intent
                            currentVersion =
                                    intent.getStringExtra("AUTHENTICATION_SERVICE_ANDROID_CURRENT");
                            updateVersion = intent.getStringExtra("AUTHENTICATION_SERVICE_ANDROID_UPDATE");

                            Log.i("EDA_app_eda_loading", "act_current: " + currentVersion);
                            logger.sendLog("INFO",LOGGERTAG, "act_current: " + currentVersion);

                            Log.i("EDA_app_eda_loading", "act_update: " + updateVersion);
                            logger.sendLog("INFO",LOGGERTAG, "act_update: " + updateVersion);
                            break;
                    }
                }
                if (value != null) {
                    Log.i("EDA_app_eda_loading", "network receiver message: " + value);
                    logger.sendLog("INFO",LOGGERTAG, "network receiver message: " + value);

                    // NetworkChangeReceiver sends "WIFI", "MOBILEDATA", "ok" or "no_network", each
                    // maybe followed by "no_location". The first message with a network only sets
                    // the flag. A later one starts the 2 s retry timer, whose onFinish calls reset().
                    if (!value.startsWith("no_network")) {
                        if (networkChecked) {
                            retryTimer.start();
                        }
                        networkChecked = true;
                    } else {
                        networkChecked = true;
                    }
                }

                if (currentVersion != null) {
                    // The version reply takes over from a pending network retry, so the timer is
                    // cancelled before it can call reset().
                    retryTimer.cancel();
                    String appVersion;

                    try {
                        PackageInfo pInfo = context.getPackageManager().
                                getPackageInfo(getPackageName(), 0);
                        appVersion = pInfo.versionName;
                        Log.i("EDA_app_eda_loading","act_version:"+appVersion);
                        logger.sendLog("INFO",LOGGERTAG, "act_version:"+appVersion);
                        // B for Beta releases
                        if (appVersion.charAt(appVersion.length() - 1) == 'b') {
                            // 2.3.1b becomes 2.3.1, the r branch below does the same for 2.3.1r,
                            // and any other last character is kept.
                            appVersion = appVersion.substring(0, appVersion.length() - 1);
                        } else if (appVersion.charAt(appVersion.length() - 1) == 'r') {
                            appVersion = appVersion.substring(0, appVersion.length() - 1);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // With this fallback the comparison below sees 0 as the second part, so an
                        // update version like 2.0.5 gives the optional dialog and most others
                        // force the update.
                        appVersion = "0.0.0";
                    }

                    Log.i("ANDROID_VERSIONS", "App : " + appVersion + " Current : " + currentVersion + " Update : " + updateVersion);

                    // An exact match closes the loading screen. Otherwise only the second
                    // dot-separated part is compared. Update "2.3.5" vs app "2.3.1" ("3" = "3")
                    // gets the optional dialog. "2.4.0" vs "2.3.1" ("4" ≠ "3") forces an update,
                    // as does a reply without an update version. Both strings need at least one dot.
                    if (currentVersion.equals(appVersion)) {
                        // finish() closes only this screen, and onDestroy then unregisters the
                        // receiver.
                        finish();
                    } else if (updateVersion != null && updateVersion.split("\\.")[1].equals(appVersion.split("\\.")[1])) {
                        type = "Update";
                        FragmentManager fm = getSupportFragmentManager();
                        // show() is wrapped because a DialogFragment throws if shown after the
                        // activity has saved its state.
                        DialogFragment fragment = eda_dialog.newInstance(type);
                        try {
                            fragment.show(fm, "dialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("EDA_app_eda_loading", e.toString());
                            logger.sendLog("ERROR",LOGGERTAG, e.toString());
                        }
                    } else {
                        // Stops the realtime sync and all five scheduler jobs and calls
                        // prepareBackground before the forced-update alert. Unlike edaExit, the
                        // services keep running and the process stays alive.
                        AzurePublisher.getInstance(context).stopRealSync();
                        Scheduler.getInstance(context).stopFetch();
                        Scheduler.getInstance(context).stopPeriodicLog();
                        Scheduler.getInstance(context).stopPeriodicInterval();
                        Scheduler.getInstance(context).stopPeriodicLogParkingMode();
                        Scheduler.getInstance(context).stopWifiInterval();
                        Scheduler.getInstance(context).prepareBackground();

                        FragmentManager fm = getSupportFragmentManager();
                        eda_alert fragment = eda_alert.newInstance("ForceUpdate");
                        try {
                            fragment.show(fm, "dialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("EDA_app_eda_loading", e.toString());
                            logger.sendLog("ERROR",LOGGERTAG, e.toString());
                        }
                    }
                }
            }
        };

        setContentView(R.layout.eda_loading);

        broadcaster = LocalBroadcastManager.getInstance(this);

        return_exit = false;

        try {
            // Kept for the support mail built in onOptionsItemSelected. If reading it throws, the
            // empty default stays.
            IMSI = PreferenceManager.getIMSI();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_eda_loading", e.toString());
            logger.sendLog("ERROR",LOGGERTAG, e.toString());
        }
        manufacturer = Build.MANUFACTURER;
        deviceModel = Build.MODEL;
        appContext = EDALib.getContext();

        // Counts down 2000 ms with 1000 ms ticks that do nothing, and only onFinish acts by
        // calling reset(). It is created before the receiver is registered, because the receiver
        // calls start and cancel on it.
        retryTimer = new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                reset();
            }
        };

        //register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("NETWORK_LOCATION_INTENT")
        );
        // The same receiver is registered once per action, and the single unregisterReceiver call
        // in onDestroy removes all four registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("AUTHENTICATION_SERVICE_INTENT2")
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("AUTHENTICATION_SERVICE_INTENT3")
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("SERVER_UNAVAILABLE_INTENT")
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.status, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.i("EDA_app_eda_loading", "onDestroy");
        logger.sendLog("INFO",LOGGERTAG, "onDestroy");

        // The timer is cancelled so a pending reset() does not fire on a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        retryTimer.cancel();
        // Clears the static field only if no newer instance has replaced it.
        if (instance == this) instance = null;
        super.onDestroy();

        // Undoes the keyguard and wake lock taken in onCreate, which would otherwise leave the
        // screen on and unlocked.
        keyguardLock.reenableKeyguard();
        fullWakeLock.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item == null) {
            return false;
        }
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            try {
                // Starts the intent built by logcat_helper.send_mail from the IMSI, manufacturer
                // and model. Only a failure returns here; on success control falls through the
                // checks below and ends at super.
                startActivity(logcat_helper.send_mail(IMSI, manufacturer, deviceModel));
            } catch (Exception e) {
                Log.e("EDA_app_eda_loading", e.toString());
                logger.sendLog("ERROR",LOGGERTAG, e.toString());
                return true;
            }
        }
        if (id == R.id.action_restart) {
            // Restarts the services just as the retry timer's end would.
            reset();
            return true;
        }
        if (id == R.id.action_exit) {
            edaExit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("EDA_app_eda_loading", "onRequestPermissionsResult");
        logger.sendLog("INFO",LOGGERTAG, "onRequestPermissionsResult");

        // On Android 11 and later, background location has to be asked for on its own. Once phone
        // state and fine location are granted after the first request (code 1111), it is requested
        // alone under code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (PermissionHandler.phoneStatePermissionGranted() && PermissionHandler.fineLocationPermissionGranted() && !PermissionHandler.readBackgroundLocationGranted()) {
                if (requestCode == 1111) {
                    Log.i("EDA_app_eda_loading", "Request Background Location");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
                } else if (requestCode != 1111) {
                    // Any other result while background location is still missing, such as the
                    // user declining the code 1 request, ends the app.
                    edaExit();
                }
            }
        }
        // Checked after every result, and only when all three permissions are held do logging and
        // the main activity replace this screen. Otherwise the screen stays until another result
        // arrives.
        if (PermissionHandler.fineLocationPermissionGranted() && PermissionHandler.phoneStatePermissionGranted() && PermissionHandler.readBackgroundLocationGranted()) {
            logcat_helper.start_logcat();
            Intent intent = new Intent(getApplicationContext(), edaMainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        Log.i("EDA_app_eda_loading", "onResume");
        logger.sendLog("INFO",LOGGERTAG,"onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.i("EDA_app_eda_loading", "onStart");
        logger.sendLog("INFO",LOGGERTAG, "onStart");

        super.onStart();
        try {
            // Stopping first makes every onStart restart AuthenticationService rather than leave a
            // running one. From Android 8 it is started as a foreground service.
            Intent intent = new Intent(EDALib.getContext(), AuthenticationService.class);
            stopService(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }catch (Exception e){
            Log.i("EDA_app_eda_loading", "app is in the background");
            logger.sendLog("INFO",LOGGERTAG,"app is in the background");
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        Log.i("EDA_app_eda_loading", "onStop");
        logger.sendLog("INFO",LOGGERTAG,"onStop");
        // Cancelled so a pending retry does not call reset() while the screen is hidden.
        retryTimer.cancel();
        super.onStop();
    }

    /**
     * Empty override, so the back button does nothing here. The screen is left only through
     * finish(), the menu or edaExit.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Stops the signal-trace, speed-test and authentication services, then starts only the
     * authentication service again. With no EDALib context it instead binds one from this
     * activity's application context and closes the screen.
     */
    public void reset() {
        appContext = EDALib.getContext();
        Log.i("EDA_app_eda_loading", "reset");
        logger.sendLog("INFO",LOGGERTAG, "reset");
        if (appContext != null) {
            Log.i("EDA_app_eda_loading", "context_not_null");
            logger.sendLog("INFO",LOGGERTAG,"context_not_null");
            Intent signalsintent = new Intent(getApplicationContext(), SignalTraceService.class);
            Intent speedtestintent = new Intent(getApplicationContext(), SpeedtestService.class);
            Intent loginintent = new Intent(getApplicationContext(), AuthenticationService.class);

            eda_loading.this.stopService(signalsintent);

            eda_loading.this.stopService(speedtestintent);

            eda_loading.this.stopService(loginintent);


            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(loginintent);
                } else {
                    startService(loginintent);
                }
            } catch (Exception e) {
                // The inner try only guards the logging calls, and the failed start itself is not
                // retried.
                try {
                    Log.i("EDA_app_eda_loading", "failed_to_start_foreground");
                    logger.sendLog("INFO",LOGGERTAG,"failed_to_start_foreground");
                } catch (IllegalStateException ex) {
                    Log.i("EDA_app_eda_loading", "failed_to_start_loading");
                    logger.sendLog("INFO",LOGGERTAG,"failed_to_start_loading");
                    Log.e("EDA_app_eda_loading", ex.toString());
                    logger.sendLog("ERROR",LOGGERTAG, ex.toString());
                }
            }
        } else {
            Log.i("EDA_app_eda_loading", "context_is_null");
            logger.sendLog("INFO",LOGGERTAG,"context_is_null");
            EDALib.bind(getApplicationContext());
            finish();
        }
    }

}
