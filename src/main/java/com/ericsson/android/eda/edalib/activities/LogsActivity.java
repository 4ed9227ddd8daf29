/*
 * Displays the stored measurement log in a RecyclerView and keeps it current. The list is loaded
 * from PreferenceManager in onCreate and whenever a local LOGS_INTENT broadcast carries
 * LOGS_MESSAGE=true. It is also reloaded in onResume, unless the main activity reports no
 * activation or arePoliciesFetched() returns 0 or 1. The activity exposes a static instance, an
 * active flag and its FragmentManager for static callers to read. Its bottom navigation moves
 * between this screen, edaMainActivity and PoliciesActivity by finishing and starting activities.
 */
package com.ericsson.android.eda.edalib.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.helpers.logsAdapter;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ToastMaker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressLint("SetTextI18n")
@SuppressWarnings({"SameReturnValue"})
public class LogsActivity extends AppCompatActivity {

    private static final String TAG = "LogsActivity";
    public BroadcastReceiver receiver;
    // Set in onCreate and cleared in onDestroy only while it still points to this object, so a
    // newer LogsActivity created before an old one is destroyed keeps its reference.
    @SuppressLint("StaticFieldLeak")
    static LogsActivity instance = null;
    public static LogsActivity getInstance() {
        return instance;
    }
    // Replaced by the newest instance's support FragmentManager at the end of each onCreate.
    public static FragmentManager fm;




    // Backing list for the adapter; each reload clears it and then assigns whatever
    // PreferenceManager.getMeasurementLog returns.
    List<String> logs = new ArrayList<>();
    private RecyclerView logsRecyclerView;
    private RecyclerView.Adapter logsAdapter;
    private RecyclerView.LayoutManager logsLayoutManager;



    // True while this screen is in use: set in onCreate, onStart and onResume, and cleared on back
    // press and in onDestroy.
    public static boolean active =  false;


    public LogsActivity() {   }

    @Override
    @SuppressLint("LongLogTag")
    public void onBackPressed()
    {

        super.onBackPressed();
        Log.i("EDA_app_" + TAG, "onBackPressed");
        active=false;
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("EDA_app_" + TAG, "onCreate");
        instance = this;
        setContentView(R.layout.content_logs);
        // Enables the up arrow handled in onOptionsItemSelected; requireNonNull throws if the
        // theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);


        logsRecyclerView = findViewById(R.id.logs_recycler_view);
        // Declares that content changes never alter the RecyclerView's own size, so it can skip
        // re-measuring itself on updates.
        logsRecyclerView.setHasFixedSize(true);
        logsLayoutManager = new LinearLayoutManager(this);
        logsRecyclerView.setLayoutManager(logsLayoutManager);

        logsAdapter = new logsAdapter(logs);
        logsRecyclerView.setAdapter(logsAdapter);

        //Populate list
        logs.clear();
        logs = PreferenceManager.getMeasurementLog(logs);
        // notifyDataSetChanged redraws every row, because the whole list content has been
        // reloaded.
        logsAdapter.notifyDataSetChanged();





        //Listens for log refresh messages
        receiver = new BroadcastReceiver() {
            @SuppressLint({"SyntheticAccessor", "LongLogTag"})
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("EDA_app_" + TAG, "onReceive");
                if (intent.getAction() != null) {
                    if ("LOGS_INTENT".equals(intent.getAction())) {
                        // The extra defaults to false, so a LOGS_INTENT without LOGS_MESSAGE
                        // causes no reload.
                        final boolean refreshLogs = intent.getBooleanExtra("LOGS_MESSAGE", false);
                        Log.i("EDA_app_" + TAG, "refreshLogs" + refreshLogs);
                        if (refreshLogs ) {
                            //Populate list
                            logs.clear();
                            logs = PreferenceManager.getMeasurementLog(logs);
                            logsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGS_INTENT");
        // Registered with LocalBroadcastManager, so only broadcasts sent through the same manager
        // inside this app arrive; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        BottomNavigationView bottomNavigationView = findViewById(R.id.new_bottom_menu_view);
        // Called before the listener below is installed, so it only marks the measurements tab
        // without running any navigation.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_measurements);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each branch checks the tapped item itself and returns false;
                // BottomNavigationView uses that return value to decide whether to show the item
                // as selected.
                int itemId = item.getItemId();
                if (itemId == R.id.bottom_navigation_measurements) {
                    item.setChecked(true);
                } else if (itemId == R.id.bottom_navigation_status) {
                    item.setChecked(true);
                    // This screen is finished first. If the main activity already exists, it is
                    // only uncovered after any PoliciesActivity above it is also closed; otherwise
                    // a new one is started.
                    LogsActivity.this.finish();
                    if (edaMainActivity.getInstance() != null) {
                        // Main activity already exists, so it is not started again
                        Log.i("EDA_app_" + TAG, "edaMainActivity.getInstance() != null");
                        if(PoliciesActivity.getInstance()!=null){
                            PoliciesActivity.getInstance().finish();
                        }
                    } else {
                        Intent intent = new Intent(LogsActivity.this, edaMainActivity.class);
                        LogsActivity.this.startActivity(intent);
                    }
                    // No enter animation for the next screen, and a fade-out for the one leaving.
                    LogsActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
                } else if (itemId == R.id.bottom_navigation_policies) {
                    item.setChecked(true);
                    // Any existing PoliciesActivity is finished and a fresh one is started in
                    // every case, so the policies screen is recreated rather than reused, with
                    // this screen left open beneath it.
                    if (PoliciesActivity.getInstance() != null) {
                        Log.i("EDA_app_" + TAG, "PoliciesActivity.getInstance()!= null");
                        PoliciesActivity.getInstance().finish();
                    }
                    Log.i("EDA_app_" + TAG, "PoliciesActivity.getInstance() is null");
                    Intent intent = new Intent(LogsActivity.this, PoliciesActivity.class);
                    LogsActivity.this.startActivity(intent);
                    LogsActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
                }
                return false;
            }
        });

        fm = getSupportFragmentManager();
        active= true;
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onDestroy()
    {
        super.onDestroy();
        Log.i("EDA_app_" + TAG, "OnDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        active = false;
        if (instance == this) instance = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    @SuppressLint({"LongLogTag", "LogConditional"})
    protected void onResume() {
        super.onResume();
        Log.i("EDA_app_" + TAG, "onResume");

        Log.i("EDA_app_" + TAG, "PreferenceManager.arePoliciesFetched():" + PreferenceManager.arePoliciesFetched());

        BottomNavigationView bottomNavigationView = findViewById(R.id.new_bottom_menu_view);
        // The listener is installed by now, so this goes through the measurements branch, which
        // only checks the item.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_measurements);
        boolean continueNeeded = false;

        // A main activity that exists and reports no activation yields only a toast; when there is
        // no main activity, this check is skipped. Otherwise arePoliciesFetched() selects the
        // outcome: 1 and 0 each show a toast, and any other value, for example 2, sets
        // continueNeeded and reloads the list.
        if (edaMainActivity.getInstance() != null && !edaMainActivity.getInstance().eda_activation_status) {
            ToastMaker.makeToastLong("Device not activated!");
        }
        else {
            if (PreferenceManager.arePoliciesFetched() == 1) {
                ToastMaker.makeToastLong("No Active policy found!");
            } else if (PreferenceManager.arePoliciesFetched() == 0) {
                ToastMaker.makeToastLong("EDA could not retrieve policies. Press Start on the main menu!");
            } else {
                continueNeeded = true;
            }
        }

        if(continueNeeded){
            //Populate list
            logs.clear();
            logs = PreferenceManager.getMeasurementLog(logs);
            logsAdapter.notifyDataSetChanged();
        }
        active = true;
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onStart() {
        super.onStart();
        Log.i("EDA_app_" + TAG, "onStart");
        active = true;
    }

}
