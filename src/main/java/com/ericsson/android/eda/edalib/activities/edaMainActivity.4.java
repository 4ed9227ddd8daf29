package com.ericsson.android.eda.edalib.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.helpers.eda_dialog;
import com.ericsson.android.eda.edalib.activities.helpers.neighboringHelper;
import com.ericsson.android.eda.edalib.receiver.NetworkChangeReceiver;
import com.ericsson.android.eda.edalib.service.ManualTestService;
import com.ericsson.android.eda.edalib.service.ProbeService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ProcessUtil;
import com.ericsson.android.eda.edalib.util.ToastMaker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import java.util.List;
import java.util.Objects;

/**
 * This is the main screen with the navigation drawer. It swaps content through view stubs and
 * receives the server spinner's selections for manual tests.
 */
public class edaMainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        AdapterView.OnItemSelectedListener {

    /**
     * This receiver is unregistered from LocalBroadcastManager in onDestroy.
     */
    public BroadcastReceiver receiver;

    /**
     * This receiver is unregistered from the activity in onDestroy, so it must be registered
     * before then.
     */
    public NetworkChangeReceiver networkChangeReceiver;

    public boolean eda_activation_status;
    public static EDALogger logger;

    private ConstraintLayout cell_box;
    private ConstraintLayout location_box;
    private ConstraintLayout latency_box;
    private ConstraintLayout speedtest_box;
    private ConstraintLayout battery_box;
    private ConstraintLayout neighboring_box;
    private ConstraintLayout wifi_box;
    private ConstraintLayout sensor_box;
    private ConstraintLayout policy_box;

    private ViewStub activationStub;
    private ViewStub periodicStub;
    private ViewStub manualStub;
    private ViewStub activatedStub;

    private TextView policy_id_text;
    private TextView policy_type_text;
    private TextView policy_frequency_interval_header;
    private TextView policy_frequency_interval_text;
    private TextView policy_logduration_cutoftime_header;
    private TextView policy_logduration_cutoftime_text;
    private TextView policy_parking_bboxes_header;
    private TextView policy_parking_bboxes_text;
    private TextView policy_last_sync_text;
    private TextView status_text;
    private TextView status_indicator;

    private MenuItem gps_warning;
    private MenuItem network_warning;
    private MenuItem start_stop;
    List<neighboringHelper> i;
    /**
     * Every screen switch shown here resets this to false.
     */
    private boolean measurement_pressed;

    private boolean location_available;
    private String policy_type;
    private String last_sync;

    // Inflates the connectivity menu and shows the GPS warning when no location is available.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eda_connectivity_menu, menu);
        // Both warnings start hidden each time the menu is built. Only the GPS warning can be
        // turned on here.
        gps_warning = menu.findItem(R.id.action_gps);
        gps_warning.setVisible(false);
        network_warning = menu.findItem(R.id.action_network);
        network_warning.setVisible(false);
        if (GPSconnected()) {
        } else {
            // This only clears the flag. Nothing here sets it back to true once GPS returns.
            location_available = false;
            if (gps_warning !=null){
                gps_warning.setVisible(true);
                // The status indicator is dereferenced without a check, so it must be bound before
                // the options menu is inflated.
                status_indicator.setTextColor(Color.parseColor(getString( R.string.eda_orange )));
            }
        }
        return true;
    }

    // Unregister receivers when activity gets destroyed.
    @Override
    protected void onDestroy() {
        // Both receivers must have been registered earlier on this activity. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        super.onDestroy();
        Log.i("EDA_app_edaMainActivity", "OnDestroy");
        // The logger is static and must be set before any drawer action or onDestroy runs.
        logger.sendLog("INFO", "edaMainActivity","OnDestroy");
        //Unregister receiver from LocalBroadcastManager (receives intents from Local Broadcast Manager).
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        //Unregister networkChangeReceiver (receives intents from wifi/data networks).
        unregisterReceiver(networkChangeReceiver);
    }

    public static String manualTestServer;
    @Override
    @SuppressLint("LogConditional")
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The value is static, so it is shared by every instance and survives the activity. It
        // stays null until a spinner selection is reported.
        manualTestServer = (String) parent.getItemAtPosition(pos);
        Log.i("EDA_app_edaMainActivity", "manualTestServer" + manualTestServer);
    }

    // Defines click behaviour of all Navigation Drawer items.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_activation) {
            // This throws NullPointerException if the activity has no support action bar.
            Objects.requireNonNull( getSupportActionBar() ).setTitle( "EDA Activation" );
            measurement_pressed = false;
            // The activation screen shown depends on whether the device is already activated.
            if (eda_activation_status) {
                ViewStubShow(activatedStub);
            } else{
                ViewStubShow(activationStub);
            }
            Log.i("EDA_app_edaMainActivity", "pressed Activation");
            logger.sendLog("INFO", "edaMainActivity","pressed Activation");
        }
        else if (id == R.id.nav_refresh) {
            FragmentManager fm = getSupportFragmentManager();
            // The string passed selects which dialog content is shown. Every dialog uses the same
            // "dialog" tag.
            eda_dialog dialog = eda_dialog.newInstance("Reset");
            dialog.show(fm, "dialog");
            Log.i("EDA_app_edaMainActivity", "pressed Reset");
            logger.sendLog("INFO", "edaMainActivity","pressed Reset");
        }
        else if (id == R.id.nav_stop) {
            // The dialog offers Stop while either measurement service is running, and Start
            // otherwise.
            if (!ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName())
                    && !ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())) {
                start_stop = item;
                FragmentManager fm = getSupportFragmentManager();
                eda_dialog dialog = eda_dialog.newInstance("Start");
                dialog.show(fm, "dialog");
                Log.i("EDA_app_edaMainActivity", "pressed Start");
                logger.sendLog("INFO", "edaMainActivity","pressed Start");
            }
            else{
                start_stop = item;
                FragmentManager fm = getSupportFragmentManager();
                eda_dialog dialog = eda_dialog.newInstance("Stop");
                dialog.show(fm, "dialog");
                Log.i("EDA_app_edaMainActivity", "pressed Stop");
                logger.sendLog("INFO", "edaMainActivity","pressed Stop");
            }
        }
        else if (id == R.id.nav_support) {
            FragmentManager fm = getSupportFragmentManager();
            eda_dialog dialog = eda_dialog.newInstance("Support");
            dialog.show(fm, "dialog");
            Log.i("EDA_app_edaMainActivity", "pressed Support");
            logger.sendLog("INFO", "edaMainActivity","pressed Support");
        }
        else if (id == R.id.nav_manual) {
            // The lookups below use their results without null checks, so the manual test views
            // must be in the layout once the stub is shown.
            ViewStubShow(manualStub);
            measurement_pressed = false;
            Objects.requireNonNull( getSupportActionBar() ).setTitle( "EDA Manual Test" );
            Log.i("EDA_app_edaMainActivity", "pressed: Manual Test");
            logger.sendLog("INFO", "edaMainActivity","pressed: Manual Test");
            Spinner spinner = findViewById(R.id.servers_spinner);
            // The adapter and listeners are rebuilt on every tap of this item, replacing the
            // earlier ones.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.servers_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
            Button start_button = findViewById(R.id.start_manual);
            start_button.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SyntheticAccessor")
                @Override
                public void onClick(View v) {
                    Log.i("EDA_app_edaMainActivity", "startManualTest");
                    // A manual test starts only when neither measurement service is running.
                    // Otherwise an ongoing-measurement dialog appears instead.
                    if (!ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName())
                            && !ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())) {
                        // The results screen and the service get the same server under the same
                        // extra key. It may still be null if no spinner item was reported.
                        Intent results_screen = new Intent(edaMainActivity.this, ManualTestActivity.class);
                        results_screen.putExtra("Server preselected", manualTestServer);
                        startActivity(results_screen);
                        //start Activity without animation
                        overridePendingTransition(0, android.R.anim.fade_out);
                        Intent manualTest = new Intent(getApplicationContext(), ManualTestService.class);
                        manualTest.putExtra("Server preselected", manualTestServer);
                        startService(manualTest);
                    }
                    else{
                        FragmentManager fm = getSupportFragmentManager();
                        eda_dialog dialog = eda_dialog.newInstance("Ongoing measurement");
                        dialog.show(fm, "dialog");
                        Log.i("EDA_app_edaMainActivity", "Ongoing measurement");
                    }
                }
            });
            BottomNavigationView action_bar_manual = findViewById(R.id.bottom_nav_view);
            // The tab is preselected before the new listener is attached, so this preselection
            // does not run that listener.
            action_bar_manual.setSelectedItemId(R.id.bottom_navigation_test);
            action_bar_manual.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener(){
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.bottom_navigation_test) {
                        item.setChecked(true);
                    } else if (id == R.id.bottom_navigation_results) {
                        Intent manualResults = new Intent(edaMainActivity.this,                                ManualResultsActivity.class);
                        if (ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName())
                                || ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())) {
                            // This extra is added only while a trace or speedtest service runs.
                            // When absent, the results screen sees no flag.
                            manualResults.putExtra("Automatic ongoing", true);
                        }
                        startActivity(manualResults);
                        //start activity without animation
                        overridePendingTransition(0, android.R.anim.fade_out);
                    }
                    // Returning false keeps the bar from marking the tapped item itself. Test and
                    // Results rely on the explicit setChecked calls instead.
                    return false;
                }
            });
        }
        else if (id == R.id.nav_periodic) {
            ViewStubShow(periodicStub);
            measurement_pressed = false;
            Objects.requireNonNull( getSupportActionBar() ).setTitle( "EDA Periodic Test" );
            Log.i("EDA_app_edaMainActivity", "pressed: Periodic Test");
            logger.sendLog("INFO", "edaMainActivity","pressed: Periodic Test");
            //        This sub-menu concerns the connectivity status. Policies redirection, measurement results and current state.
            BottomNavigationView action_bar = findViewById(R.id.new_bottom_menu_view);
            // The tab is preselected before the listener is attached, for the same reason as the
            // manual test bar.
            action_bar.setSelectedItemId(R.id.bottom_navigation_status);
            action_bar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener(){
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.bottom_navigation_policies) {
                        item.setChecked(true);
                        Intent policies_screen = new Intent(edaMainActivity.this, PoliciesActivity.class);
                        startActivity(policies_screen);
                        //start activity without animation
                        overridePendingTransition(0, android.R.anim.fade_out);
                    }
                    else if (id == R.id.bottom_navigation_measurements) {
                        item.setChecked(true);
                        Intent results_screen_ = new Intent(edaMainActivity.this, LogsActivity.class);
                        startActivity(results_screen_);
                        //start activity without animation
                        overridePendingTransition(0, android.R.anim.fade_out);
                    }
                    else if (id == R.id.bottom_navigation_status) {
                        item.setChecked(true);
                    }
                    // As in the manual bar, only the explicit setChecked calls decide which tab
                    // stays highlighted.
                    return false;
                }
            });
            // Without GPS the indicator turns orange. A later branch may recolour it, for example
            // red for a device that is not activated.
            if(GPSconnected()){
            }
            else{
                location_available = false;
                status_indicator.setTextColor(Color.parseColor(getString( R.string.eda_orange )));
            }
            if(eda_activation_status) {
                //check if there is a valid policy and handle the respective ui info
                int check = PreferenceManager.arePoliciesFetched();
                // Result 0 is a fetch failure, 1 is no active policy and 2 is a usable policy. Any
                // other value changes nothing in the policy box.
                switch (check) {
                    case 0:
                        ToastMaker.makeToastLong("EDA could not retrieve policies. Press Start on the main menu!");
                        policy_box.setVisibility(View.GONE);
                        status_text.setText("Failure in policy fetching");
                        status_indicator.setTextColor(Color.parseColor(getString( R.string.eda_orange )));
                        cell_box.setVisibility(View.GONE);
                        latency_box.setVisibility(View.GONE);
                        location_box.setVisibility(View.GONE);
                        speedtest_box.setVisibility(View.GONE);
                        battery_box.setVisibility(View.GONE);
                        neighboring_box.setVisibility(View.GONE);
                        sensor_box.setVisibility(View.GONE);
                        wifi_box.setVisibility(View.GONE);
                        // On fetch failure all measurement boxes are hidden and the cell boxes are
                        // emptied.
                        clearCellBox();
                        clearDualCellBox();
                        i.clear();
                        // The menu item is remembered only after Start/Stop has been tapped once.
                        // Until then no title is reset.
                        if (start_stop != null) {
                            start_stop.setTitle("Start");
                        }
                        break;
                    case 1:
                        status_text.setText("No Active Policy");
                        status_indicator.setTextColor(Color.parseColor(getString( R.string.eda_orange )));
                        policy_box.setVisibility(View.GONE);
                        if (start_stop != null){start_stop.setTitle("Start");}
                        ToastMaker.makeToastLong("No Active policy found. Please setup a valid policy from the EDA portal!");
                        break;
                    case 2:
                        policy_box.setVisibility(View.VISIBLE);
                        policy_id_text.setText(PreferenceManager.getCurrent_policy_ID());
                        policy_type_text.setText(PreferenceManager.getCurrent_policy_type());
                        break;
                }
                // This runs for every fetch result, including failure and no active policy, so the
                // stored policy type must be non-null. Any value other than exactly "Speedtest" is
                // shown as a signal strength policy.
                if (!PreferenceManager.getCurrent_policy_type().equals("Speedtest")){
                    //Signal Strength policy
                    policy_parking_bboxes_header.setText("Parking Mode:");
                    policy_frequency_interval_header.setText("Frequency:");
                    policy_logduration_cutoftime_header.setText("Log Duration:");
                    // The values are shown in seconds, so 30 becomes "30s". If the action or its
                    // value is null, these texts keep whatever they showed before.
                    if (ProbeService.action != null && ProbeService.action.value != null) {
                        policy_logduration_cutoftime_text.setText(ProbeService.action.value.logdurationmoving_duration + "s");
                        policy_frequency_interval_text.setText(ProbeService.action.value.signalstrengthmoving_duration + "s");
                    }
                    // Both policy types read the same "PREFERENCE" file but different keys. A
                    // missing key counts as false and shows "Disabled".
                    SharedPreferences bboxes_settings = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                    if (bboxes_settings.getBoolean("parking_mode", false)) {
                        policy_parking_bboxes_text.setText("Enabled");
                    }else{
                        policy_parking_bboxes_text.setText("Disabled");
                    }
                }else{
                    //Speedtest policy
                    policy_parking_bboxes_header.setText("Selected Areas:");
                    policy_frequency_interval_header.setText("Interval:");
                    policy_logduration_cutoftime_header.setText("Cut of time:");
                    if (ProbeService.action != null && ProbeService.action.value != null) {
                        policy_frequency_interval_text.setText(ProbeService.action.value.interval + "s");
                        policy_logduration_cutoftime_text.setText(ProbeService.action.value.duration + "s");
                    }
                    SharedPreferences bboxes_settings = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                    if (bboxes_settings.getBoolean("bboxes", false)) {
                        policy_parking_bboxes_text.setText("Enabled");
                    }else{
                        policy_parking_bboxes_text.setText("Disabled");
                    }
                }
                // The policy type is cached whichever fetch result was returned.
                policy_type = PreferenceManager.getCurrent_policy_type();
                // The last sync time is shown as stored in the field. This branch does not refresh
                // it.
                policy_last_sync_text.setText(last_sync);
            } else {
                // In this branch the policy box visibility is left as it was.
                status_text.setText("Not Activated");
                status_indicator.setTextColor(Color.parseColor(getString( R.string.eda_red )));
                ToastMaker.makeToastLong("Device not activated. Please set up an activation code!");
            }
        }
        //Inform User about activation
        else if (id == R.id.nav_activation) {
            Objects.requireNonNull( getSupportActionBar() ).setTitle( "EDA Activation" );
            measurement_pressed = false;
            if (eda_activation_status) {
                ViewStubShow(activatedStub);
            } else{
                ViewStubShow(activationStub);
            }
            Log.i("EDA_app_edaMainActivity", "pressed Activation");
            logger.sendLog("INFO", "edaMainActivity","pressed Activation");
        }
        else if (id == R.id.nav_privacy_policy) {
            Intent privacy_scr = new Intent(this, Privacy_policy.class);
            startActivity(privacy_scr);
            Log.i("EDA_app_edaMainActivity", "pressed privacy_policy");
            logger.sendLog("INFO", "edaMainActivity","pressed privacy_policy");
        }
        else if (id == R.id.nav_terms) {
            Intent terms_scr = new Intent(this, TermsOfUse.class);
            startActivity(terms_scr);
            Log.i("EDA_app_edaMainActivity", "pressed terms");
            logger.sendLog("INFO", "edaMainActivity","pressed terms");
        }
        else if (id == R.id.nav_headspin) {
            checkHeadspinCode();
            Log.i("EDA_app_edaMainActivity", "pressed headspin");
            logger.sendLog("INFO", "edaMainActivity","pressed headspin");
        }
        else if (id == R.id.nav_exit) {
            FragmentManager fm = getSupportFragmentManager();
            eda_dialog dialog = eda_dialog.newInstance("Exit");
            dialog.show(fm, "dialog");
            Log.i("EDA_app_edaMainActivity", "pressed Exit");
            logger.sendLog("INFO", "edaMainActivity","pressed Exit");
        }
        // The drawer closes for every item, including those that open a dialog or another screen.
        // Returning true marks the tapped item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


}
