package com.ericsson.android.eda.edalib.activities;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.activities.helpers.eda_alert;
import com.ericsson.android.eda.edalib.activities.helpers.logcat_helper;
import com.ericsson.android.eda.edalib.activities.helpers.statusHelper;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.service.AuthenticationService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.FileUtils;
import com.ericsson.android.eda.edalib.util.Headspin.HeadspinService;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ProcessUtil;
import com.ericsson.android.eda.edalib.util.TelephonyApi;
import com.ericsson.android.eda.edalib.util.ToastMaker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;

public class edaMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        AdapterView.OnItemSelectedListener {

    private String manufacturer, model, IMSI;
    private boolean eda_send;
    private boolean signal_latency;
    private MenuItem start_stop, eda_headSpin, eda_manual, eda_periodic;
    // The black hole status, MNO swap status, traffic aggregation status and smart sota status
    private ImageView black_hole_cb, ping_pong_cb, mno_swap_cb, aggregate_cb, video_cb, smart_sota_cb;
    private TextView status_text;
    private TextView dual_sim_indicator;
    private TextView status_indicator;
    public LocalBroadcastManager broadcaster;
    public boolean eda_activation_status;
    List<statusHelper> activatedItems;
    List<statusHelper> deviceInfo;
    private RecyclerView.Adapter deviceAdapter, activatedAdapter;
    private ConstraintLayout dual_cell_box, pmm_box;
    public static EDALogger logger;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_gps) {
            FragmentManager fm = getSupportFragmentManager();
            eda_alert eda_alert = com.ericsson.android.eda.edalib.activities.helpers.eda_alert.newInstance("Gps");
            eda_alert.show(fm, "dialog");
            return true;
        }
        if (itemId == R.id.action_network) {
            FragmentManager fm2 = getSupportFragmentManager();
            eda_alert eda_alert2 = com.ericsson.android.eda.edalib.activities.helpers.eda_alert.newInstance("Network");
            eda_alert2.show(fm2, "dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("EDA_app_edaMainActivity", "onResume");
        // The static logger must be assigned before any lifecycle callback runs.
        logger.sendLog("INFO", "edaMainActivity", "onResume");
        // The title changes only while activation status is set. Codes 0 and 1 show Start, and 1
        // also warns that no active policy exists. Code 2 shows Stop. Any other value leaves the
        // title as it is.
        if (eda_activation_status) {

            if (PreferenceManager.arePoliciesFetched() == 0) {

                // Guarded because start_stop may still be null when this runs.
                if (start_stop != null) {
                    start_stop.setTitle("Start");
                }

            } else if (PreferenceManager.arePoliciesFetched() == 1) {

                if (start_stop != null) {
                    start_stop.setTitle("Start");
                }

                ToastMaker.makeToastLong("No Active policy found. Please setup a valid policy from the EDA portal!");
            } else if (PreferenceManager.arePoliciesFetched() == 2) {

                if (start_stop != null) {
                    start_stop.setTitle("Stop");
                }
            }
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.i("EDA_app_edaMainActivity", "OnStart");
        logger.sendLog("INFO", "edaMainActivity", "OnStart");

        BottomNavigationView navView = findViewById(R.id.new_bottom_menu_view);
        //Set status/statistics as selected item on Bottom Navigation menu
        navView.setSelectedItemId(R.id.bottom_navigation_status);
    }


    @Override
    protected void onStop() {
        Log.i("EDA_app_edaMainActivity", "OnStop");
        logger.sendLog("INFO", "edaMainActivity", "OnStop");
        super.onStop();
    }

    /**
     * Stops all measurements and services, clears the cache and relaunches the application
     */
    public void refresh() {

        Context context = EDALib.getContext();

        // Stop Upload
        AzurePublisher.getInstance(context).stopRealSync();

        //Stop background running process
        Scheduler.getInstance(context).stopWifiInterval();
        Scheduler.getInstance(context).stopFetch();
        Scheduler.getInstance(context).stopPeriodicLog();
        Scheduler.getInstance(context).stopPeriodicInterval();
        Scheduler.getInstance(context).stopPeriodicLogParkingMode(); //Stop Parking mode scheduler

        // Set policy ID to empty string
        PreferenceManager.setCurrent_policy_ID("");
        PreferenceManager.setDual_measurements("false");
        dual_sim_indicator.setTextColor(Color.parseColor(getString(R.string.eda_red)));
        dual_cell_box.setVisibility(View.GONE);
        //Stop Signal Latency test
        signal_latency = false;

        // Clearing the activation status keeps onResume from changing the title while the
        // application restarts.
        eda_activation_status = false;
        eda_send = true;

        if (start_stop != null) {
            start_stop.setTitle("Stop");
        }

        //Clear EDA Alert lists to ensure every policy status is freshly displayed
        activatedItems.clear();
        activatedAdapter.notifyDataSetChanged();

        deviceInfo.clear();
        deviceAdapter.notifyDataSetChanged();
        //Stop the signal trace, speed test and authentication services
        signal_latency = false;
        Intent traceIntent = new Intent(getApplicationContext(), SignalTraceService.class);
        Intent speedIntent = new Intent(getApplicationContext(), SpeedtestService.class);
        Intent authIntent = new Intent(getApplicationContext(), AuthenticationService.class);
        // Stopping a service that is not running has no effect, so all three can be stopped
        // unconditionally.
        stopService(traceIntent);
        stopService(speedIntent);
        stopService(authIntent);
        // Delete the cache
        String temp = PreferenceManager.getFileToBeWritten();
        FileUtils.deleteQuietly(getCacheDir());
        PreferenceManager.setFileToBeWritten(temp);
        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the flag is stored before the relaunch below.
        sharedPreferences.edit().putBoolean("isFirstRun", false).commit();

        startActivity(new Intent(this, eda_loading.class));


        status_text.setText("Waiting");
        status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));

        // If the read fails, IMSI keeps its previous value.
        try {
            IMSI = PreferenceManager.getIMSI();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_edaMainActivity", e.toString());
            logger.sendLog("ERROR", "edaMainActivity", e.toString());
        }
        NotificationManagerCompat.from(EDALib.getContext()).cancel(121);

        eda_periodic.setVisible(false);
        eda_headSpin.setVisible(false);
        start_stop.setVisible(false);
        eda_manual.setVisible(false);


        // Restart entire application
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // If the launch activity is already in the task, the activities above it are finished
        // instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        //Restart the authentication service
        Intent headspinIntent = new Intent(context, AuthenticationService.class);
        // AuthenticationService was stopped above; it is started again only after the relaunch has
        // been requested.
        startService(headspinIntent);

    }

    public void refreshPolicies() {
        Scheduler.getInstance(EDALib.getContext()).stopFetch();
        // The fetch schedule is stopped and started again, then a fetch is requested at once
        // rather than waiting for the schedule.
        Scheduler.getInstance(EDALib.getContext()).startFetch(30);
        Scheduler.getInstance(EDALib.getContext()).scheduleReceiver.fetchNow();

        eda_send = true;
        signal_latency = false;
        start_stop.setTitle("Stop");

    }

    /**
     * Delivered through LocalBroadcastManager, so only receivers registered in this process get
     * it. broadcaster must be set before this is called.
     */
    public void sendLogsResult(Boolean bool) {
        Intent intent = new Intent("LOGS_INTENT");
        intent.putExtra("LOGS_MESSAGE", bool);
        broadcaster.sendBroadcast(intent);
    }


    public void start() {

        // On Android 10 (Q) and above, HeadspinService starts only when serial, IMEI and token are
        // all non-null and non-empty. Below that, the token alone is enough. In both cases it is
        // not started a second time while it is already running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (PreferenceManager.getHeadspinSerial() != null &&
                    PreferenceManager.getHeadspinIMEI() != null
                    && PreferenceManager.getHeadspinToken() != null
                    && !PreferenceManager.getHeadspinSerial().isEmpty() &&
                    !PreferenceManager.getHeadspinIMEI().isEmpty()
                    && !PreferenceManager.getHeadspinToken().isEmpty() &&
                    !ProcessUtil.isServiceRunning(HeadspinService.class.getCanonicalName())) {
                Intent HeadspinIntent = new Intent(edaMainActivity.this, HeadspinService.class);
                startService(HeadspinIntent);
            }
        } else {

            if (PreferenceManager.getHeadspinToken() != null
                    && !PreferenceManager.getHeadspinToken().isEmpty() &&
                    !ProcessUtil.isServiceRunning(HeadspinService.class.getCanonicalName())) {
                Intent HeadspinIntent = new Intent(edaMainActivity.this, HeadspinService.class);
                startService(HeadspinIntent);
            }
        }
        PreferenceManager.setDual_measurements("false");
        dual_sim_indicator.setTextColor(Color.parseColor(getString(R.string.eda_red)));
        dual_cell_box.setVisibility(View.GONE);
        status_text.setText("Waiting");
        status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));
        eda_send = true;
        ToastMaker.makeToastLong("Network Measurement has now resumed");
        start_stop.setTitle("Stop");
        Intent latencyIntent = new Intent(getApplicationContext(), AuthenticationService.class);
        // Unlike refresh(), start() stops AuthenticationService and does not start it again.
        stopService(latencyIntent);
        startActivity(new Intent(edaMainActivity.this, eda_loading.class));

        try {
            IMSI = PreferenceManager.getIMSI();
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationManagerCompat.from(EDALib.getContext()).cancel(121);

    }

    public void startDualSim(View view) {
        // The setting is stored as text; only "true" counts as on, and any other value takes the
        // start path.
        if (PreferenceManager.getDual_measurements().equals("true")) {

            PreferenceManager.setDual_measurements("false");
            ToastMaker.makeToastLong("Dual Measurements stopping");
            dual_sim_indicator.setTextColor(Color.parseColor(getString(R.string.eda_red)));
            dual_cell_box.setVisibility(View.GONE);

        } else {
            TelephonyManager telephonyManager = (TelephonyManager)
                    getLayoutInflater().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            TelephonyApi telephonyApi = new TelephonyApi(telephonyManager);
            // Codes 1 to 5 each block dual measurement with the message shown for them. Any other
            // value enables it.
            int test = telephonyApi.isDualMeasurementPossible(PreferenceManager.getCurrent_policy_type());

            switch (test) {
                case 1:
                    ToastMaker.makeToastLong("Select SignalTrace Policy and retry!");
                    break;

                case 2:
                    ToastMaker.makeToastLong("There is only 1 SIM!");
                    break;

                case 3:
                    ToastMaker.makeToastLong("Both SIM cards belong to the same operator!");
                    break;

                case 4:
                    ToastMaker.makeToastLong("Android version must be 7.0 and above!");
                    break;

                case 5:
                    ToastMaker.makeToastLong("Press the Start button and retry!");
                    break;

                default:
                    PreferenceManager.setDual_measurements("true");

                    //if application is running in Parking mode, refresh the policies
                    SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                    // Treated as false when the preference was never written.
                    if (sharedPreferences.getBoolean("parking_mode", false)) {
                        refreshPolicies();
                    }

                    ToastMaker.makeToastLong("Dual Measurements starting");
                    dual_sim_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));
            }
        }
    }


    /**
     * Unlike refresh(), this keeps the policy ID, the cache and the services, and only halts
     * uploads and schedules.
     */
    public void stop() {

        PreferenceManager.setDual_measurements("false");
        dual_sim_indicator.setTextColor(Color.parseColor(getString(R.string.eda_red)));
        Context context = EDALib.getContext();
        eda_send = false;
        if (start_stop != null) {
            start_stop.setTitle("Start");
        }
        status_text.setText("Not Measuring");
        status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_orange)));

        // Stop Upload
        AzurePublisher.getInstance(context).stopRealSync();

        //Stop background running process
        Scheduler.getInstance(context).stopWifiInterval();
        Scheduler.getInstance(context).stopFetch();
        Scheduler.getInstance(context).stopPeriodicLog();
        Scheduler.getInstance(context).stopPeriodicInterval();
        Scheduler.getInstance(context).stopPeriodicLogParkingMode();
        // Called after every schedule has been stopped.
        Scheduler.getInstance(context).prepareBackground();
        ToastMaker.makeToastLong("Network Measurement has now stopped");
    }

    /**
     * If building the mail intent fails or no app can handle it, the error is only logged and
     * nothing is shown.
     */
    public void support() {
        try {
            Intent support = logcat_helper.send_mail(IMSI, manufacturer, model);
            startActivity(support);
        } catch (Exception e) {
            Log.e("EDA_app_edaMainActivity", e.toString());
            logger.sendLog("ERROR", "edaMainActivity", e.toString());
        }


    }

    /**
     * The list is read by position and needs at least six entries: black hole, ping pong, MNO
     * swap, aggregate, video, smart sota. With fewer entries, or a null entry, the catch below is
     * reached after the earlier icons are set, and pmm_box keeps its old visibility. A null list
     * changes nothing.
     */
    public void updatePmmTable(ArrayList<Boolean> list) {
        if (list != null) {
            try {
                // When PMM is disabled the box is hidden and the list contents are ignored.
                if (!PreferenceManager.getPmmEnabled()) {
                    pmm_box.setVisibility(View.GONE);
                } else {
                    Log.i("EDA_app_edaMainActivity", " 040520 updatePmmTable else  ");
                    if (list.get(0)) {
                        black_hole_cb.setImageResource(R.drawable.ic_pmm_checked);
                    } else {
                        black_hole_cb.setImageResource(R.drawable.ic_pmm_unchecked);
                    }
                    if (list.get(1)) {
                        ping_pong_cb.setImageResource(R.drawable.ic_pmm_checked);
                    } else {
                        ping_pong_cb.setImageResource(R.drawable.ic_pmm_unchecked);
                    }
                    if (list.get(2)) {
                        mno_swap_cb.setImageResource(R.drawable.ic_pmm_checked);
                    } else {
                        mno_swap_cb.setImageResource(R.drawable.ic_pmm_unchecked);
                    }
                    if (list.get(3)) {
                        aggregate_cb.setImageResource(R.drawable.ic_pmm_checked);
                    } else {
                        aggregate_cb.setImageResource(R.drawable.ic_pmm_unchecked);
                    }
                    if (list.get(4)) {
                        video_cb.setImageResource(R.drawable.ic_pmm_checked);
                    } else {
                        video_cb.setImageResource(R.drawable.ic_pmm_unchecked);
                    }
                    if (list.get(5)) {
                        smart_sota_cb.setImageResource(R.drawable.ic_pmm_checked);
                    } else {
                        smart_sota_cb.setImageResource(R.drawable.ic_pmm_unchecked);
                    }
                    // The box is shown only after all six icons have been set.
                    pmm_box.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("EDA_app_edaMainActivity", e.toString());
                logger.sendLog("ERROR", "edaMainActivity", e.toString());
            }
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
