/*
 * Keeps one long-lived status screen up to date: onCreate inflates the content stubs and looks up
 * nearly every view once, then a single local-broadcast receiver switches on the intent action and
 * writes into those views. Measurement values arrive as tagged strings or string arrays and are
 * held in instance fields, so later broadcasts and redraws reuse the last values seen. The network
 * and location flags set by one action decide the indicator colour shown by the others. Activation
 * is two chained asynchronous calls, activateCode and then openSession, whose callbacks fill the
 * same cards and stubs the receiver fills. The public start, stop, refresh, refreshPolicies,
 * startDualSim and edaExit methods change stored preferences, the Scheduler and background
 * services. The receivers registered in onCreate are released in onDestroy, so the two must stay
 * paired.
 */
package com.ericsson.android.eda.edalib.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.activities.helpers.eda_alert;
import com.ericsson.android.eda.edalib.activities.helpers.eda_dialog;
import com.ericsson.android.eda.edalib.activities.helpers.logcat_helper;
import com.ericsson.android.eda.edalib.activities.helpers.neighboringAdapter;
import com.ericsson.android.eda.edalib.activities.helpers.neighboringHelper;
import com.ericsson.android.eda.edalib.activities.helpers.statusAdapter;
import com.ericsson.android.eda.edalib.activities.helpers.statusHelper;
import com.ericsson.android.eda.edalib.barcode.BarcodeCaptureActivity;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.receiver.NetworkChangeReceiver;
import com.ericsson.android.eda.edalib.rest.RestClient;
import com.ericsson.android.eda.edalib.rest.auth.AuthenticationEndpoints;
import com.ericsson.android.eda.edalib.service.AuthenticationService;
import com.ericsson.android.eda.edalib.service.ManualTestService;
import com.ericsson.android.eda.edalib.service.MqttService;
import com.ericsson.android.eda.edalib.service.ProbeService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.Constants;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.Headspin.Headspin;
import com.ericsson.android.eda.edalib.util.Headspin.HeadspinActivity;
import com.ericsson.android.eda.edalib.util.Headspin.HeadspinService;
import com.ericsson.android.eda.edalib.util.ManualTestData;
import com.ericsson.android.eda.edalib.util.PermissionHandler;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ProcessUtil;
import com.ericsson.android.eda.edalib.util.TelephonyApi;
import com.ericsson.android.eda.edalib.util.ToastMaker;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen of the library. It activates the device against the session endpoint, shows
 * activation and device details, and displays PMM and battery status.
 * <p>
 * This main screen shows activation, policy, signal-trace, speed-test, Wi-Fi, sensor and battery
 * status. Almost all of its updates come through local broadcasts handled by the receiver set up
 * in onCreate.
 * <p>
 * This is the main screen with the navigation drawer. It swaps content through view stubs and
 * receives the server spinner's selections for manual tests.
 */
public class edaMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemSelectedListener {

    /**
     * Assigned only as the last step of onCreate, so it is null until the first instance has
     * finished creating and then refers to the newest instance's manager. Handlers inside this
     * class declare local FragmentManager variables with the same name and do not read this field.
     */
    public static FragmentManager fm;
    private final String TAG = "edaMainActivity";
    /**
     * Passed to startActivityForResult by the QR button and matched in onActivityResult; a result
     * carrying any other request code is handed to the superclass untouched.
     */
    private static final int BARCODE_READER_REQUEST_CODE = 1;
    /**
     * Static but recreated at the start of every onCreate, so each new instance replaces the
     * logger that every other user of this field sees, and it is null until the first onCreate
     * runs.
     */
    public static EDALogger logger;
    /**
     * sendLogsResult builds its intent from string literals with these same values rather than
     * from these constants, so the literals and the constants have to change together.
     */
    public static final String LOGS_INTENT = "LOGS_INTENT";
    public static final String LOGS_MESSAGE = "LOGS_MESSAGE";
    private int api;
    /**
     * Written by onItemSelected from the servers spinner and read when a manual test starts, where
     * it is sent as the Server preselected extra to both ManualTestActivity and ManualTestService.
     * It stays null until the spinner has reported a selection.
     */
    public static String manualTestServer;
    /**
     * Created in onCreate. The same object must be passed to the unregister call in onDestroy, so
     * assigning another receiver to this field would leave the registered one active.
     */
    public BroadcastReceiver receiver;
    /**
     * gps_warning and network_warning come from the options menu in onCreateOptionsMenu, so they
     * are null until the action bar menu exists; the others are taken from the navigation drawer
     * menu near the end of onCreate. Code that can run before those points checks for null first.
     */
    private MenuItem gps_warning, network_warning, start_stop, eda_manual, eda_headSpin, eda_periodic, eda_exit;
    /**
     * All four are inflated in onCreate and then switched by ViewStubShow, which leaves exactly
     * one of them visible at a time.
     */
    private ViewStub activationStub, activatedStub, periodicStub, manualStub;
    private static final String TAG2 = "edaMainActivity";
    private EditText activation_code;
    private RecyclerView neighboringRecyclerView, activatedRecyclerView, deviceRecyclerView;
    /**
     * Each adapter is built around one of the lists declared nearby and keeps that list object.
     * The lists are therefore cleared and refilled in place and then notifyDataSetChanged is
     * called; assigning a new list to the field would detach it from its adapter.
     */
    private RecyclerView.Adapter neighboringAdapter, activatedAdapter, deviceAdapter;
    private RecyclerView.LayoutManager neighboringLayoutManager, activatedLayoutManager, deviceLayoutManager;
    /**
     * Rows of the neighbouring cells box. The signal trace case refills it, and the no-policy,
     * speed test, lost-location and policy-fetch-failure paths empty it.
     */
    List<neighboringHelper> neighboringHelpers = new ArrayList<>();

    /**
     * Four parallel arrays parsed by stringToArray from one signal trace. Entry i of each
     * describes the same neighbouring cell, so the cid array's length drives the loop and the
     * other three must be at least as long.
     */
    private String neig_pcis_list[];
    private String neig_mncs_list[];
    private String neig_cids_list[];
    private String neig_rssis_list[];
    private TextView location_provider, location_longitude, location_latitude, location_altitude, location_bearing, location_accuracy, signal_data_operator_text;
    private TextView cell_operator_text, cell_type_text, cell_signal_strength_text, cell_cellid_text, cell_arfcn_text, cell_snr_text, cell_cqi_text, cell_signal_level_text, cell_rsrq_text, cell_enb_text, cell_pci_text, cell_tac_text, cell_lcid_text;
    private TextView battery_level_text, battery_voltage_text, battery_temperature_text, battery_health_text, battery_charging_text;
    private TextView status_lcid_header, status_text, status_indicator, status_temperature_text, status_pressure_text, status_humidity_text, status_data_network_signal_text, status_light_text;
    private TextView speedtest_jitter_header, speedtest_latency_header, speedtest_uplink_header, speedtest_downlink_header, speedtest_network_text, speedtest_jitter_text, speedtest_dl_text, speedtest_ul_text, speedtest_latency_text;
    private TextView signal_latency_text, signal_latency_header;
    private TextView cell_signal_strength_header, cell_arfcn_header, cell_enb_header, cell_pci_header, cell_tac_header, cell_operator_header, cell_rsrq_header;
    private TextView neig_signal_header, neig_pci_header, neig_number;
    private TextView dual_cell_signal_strength_header, dual_cell_arfcn_header, dual_cell_enb_header, dual_cell_pci_header, dual_cell_tac_header, dual_cell_operator_text, dual_cell_rsrq_header;
    private TextView dual_cell_type_text, dual_cell_signal_strength_text, dual_cellid_text, dual_cell_arfcn_text, dual_cell_snr_text, dual_cell_cqi_text, dual_cell_signal_level_text, dual_cell_rsrq_text, dual_cell_enb_text, dual_cell_pci_text, dual_cell_tac_text, dual_cell_lcid_text;
    private ConstraintLayout location_box, cell_box, neighboring_box, speedtest_box, battery_box, sensor_box;
    private ConstraintLayout dual_cell_box;
    private TextView wifi_ssid_text, wifi_bssid_text, wifi_capabilities_text, wifi_frequency_text, wifi_channelwidth_text, wifi_rssi_text, wifi_linkspeed_text, wifi_ip_text;
    private ConstraintLayout wifi_box;
    private ConstraintLayout policy_box, latency_box, pmm_box;
    private TextView policy_type_text;
    private TextView policy_id_text, policy_parking_bboxes_header, policy_parking_bboxes_text, policy_frequency_interval_header, policy_frequency_interval_text, policy_logduration_cutoftime_header, policy_logduration_cutoftime_text;
    private TextView policy_last_sync_text;
    // The black hole status, MNO swap status, traffic aggregation status and smart sota status
    private ImageView video_cb, smart_sota_cb, aggregate_cb, black_hole_cb, ping_pong_cb, mno_swap_cb;

    /**
     * Holds the text "null" rather than a null reference until the periodic test item copies the
     * current policy type into it.
     */
    private String policy_type = "null";

    /**
     * activatedItems backs the activation card and deviceInfo the device card. Both are cleared
     * and rebuilt, with the same entries in the same order, by the activate button, by the
     * authentication broadcast and by a successful openSession.
     */
    List<statusHelper> activatedItems = new ArrayList<>();
    List<statusHelper> deviceInfo = new ArrayList<>();
    /**
     * Locale.US keeps the digits and separators of formatted timestamps the same on every device
     * locale.
     * <p>
     * SimpleDateFormat is not thread-safe. In this class it is used only from onCreate and the
     * receiver, both on the main thread.
     */
    private static final SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    /**
     * Their images come from the level strings level1 and level2. A level of 1 to 4 picks the
     * matching drawable and any other text picks the zero-bar drawable.
     */
    private ImageView cell_signal_indicator, dual_cell_signal_indicator;
    /**
     * A text view whose colour alone shows the dual measurement state, green when on and red when
     * off. startDualSim, start, stop, refresh, the preference broadcast and the single-SIM branch
     * of the signal trace case change it.
     */
    private TextView  dual_sim_indicator;

    /**
     * Latest values copied from broadcasts. The signal trace case fills the SIM 1 and SIM 2
     * groups, the neighbour strings and network_type, and the speed test case also writes
     * network_type. Values persist between broadcasts, so a field that one message does not carry
     * keeps the value from an earlier message. Only operator1 and operator2 start as empty
     * strings; the rest start null, which a TextView shows as empty text.
     */
    private String net_class_1,net_class_2,signal_strength,operator1="",level1,rsrq1,rssnr,signal_strength2,operator2="",level2,rsrq2,rssnr2,enb1,pci1,enb2,pci2,lcid1,cqi,lcid2,cqi2,tac1,tac2,neig_pcis,neig_mncs,neig_cids,neig_rssis,network_type,network_type2,arfcn1,arfcn2,cellid1,cellid2;

    private boolean measurement_pressed = false;

    /**
     * Location parts from retreiveLocationInfo, starting as " - ". They are overwritten only when
     * the location string splits into more than one apostrophe-separated part, so a string that
     * does not split leaves the last values on screen.
     */
    private String provider = " - ";
    private String latit = " - ";
    private String longit = " - ";
    private String altit = " - ";
    private String accur = " - ";

    private String bearing = " - ";
    /**
     * Public. Set true by activation, by the authentication broadcast and by every signal trace
     * update, and set false by refresh. onResume and the periodic test item use it to choose
     * between showing policy state and the not-activated prompt.
     */
    public boolean eda_activation_status = false;
    /**
     * Both start false and are set by NETWORK_LOCATION_INTENT; location_available is also cleared
     * when GPSconnected finds no enabled provider. The measurement cases turn the status indicator
     * green only when both are true, and orange otherwise.
     */
    private boolean network_available = false;
    private boolean location_available = false;
    private boolean eda_send = true;
    /**
     * Refreshed from PreferenceManager at the start of every broadcast and in start and refresh,
     * and shown on the activation card below API level Q. activateCode reads its own local copy
     * instead of this field.
     */
    private String IMSI = null;
    /**
     * Formatted last-sync time shown in the policy box; it stays " - " while the stored value is
     * null or "0".
     */
    private String last_sync = " - ";

    /**
     * Speed test results with their one-letter tag removed. clearSpeedBox sets all four to " - ",
     * and the received flags that follow record which results arrived since the last redraw.
     */
    private String current_latency, current_jitter, current_uplink, current_downlink;
    private String current_policy_activation_code;
    private boolean uplink_received = false;
    private boolean downlink_received = false;
    private boolean latency_received = false;
    private final String LOGGERTAG = "edaMainActivity";

    private CountDownTimer refresh_counter;

    /**
     * Copies of the Wi-Fi details that Scheduler holds as static fields. They are taken each time
     * the Wi-Fi action is handled and then shown with units appended.
     */
    private static int Frequency;
    private static int channelWidth;
    private static String SSID;
    private static String BSSID;
    private static String capabilities;
    private static int LinkSpeed;
    private static String ip;
    private static int Rssi;
    private boolean signal_latency;
    ArrayList<String> stringList;
    /**
     * Sensor readings taken from the signal trace array and shown with units appended in the
     * sensor box.
     */
    private String pressure, temperature, humidity, light;

    /**
     * Build values read once in onCreate and reused for the device card and the support mail.
     */
    private String manufacturer;
    private String model;
    /**
     * Location string from the latest speed test or signal trace message, split later by
     * retreiveLocationInfo.
     */
    private String gps;
    /**
     * Set by an info ('i') speed test message and cleared by the next end ('e') message. An 'e'
     * message without a preceding 'i' changes nothing.
     */
    private boolean info_bbox_received = false;


    /**
     * The static reference keeps the activity reachable after it is destroyed until
     * currentInstance is overwritten.
     * <p>
     * This static points at the live activity so other classes can reach it. It keeps the activity
     * in memory until it is replaced.
     */
    @SuppressLint("StaticFieldLeak")
    static edaMainActivity currentInstance;

    /**
     * Registered on this activity's context, not with LocalBroadcastManager, for connectivity and
     * location provider changes. It is therefore unregistered separately in onDestroy.
     */
    public NetworkChangeReceiver networkChangeReceiver;

    /**
     * Set in onCreate and used by sendLogsResult, so that method can be called only after onCreate
     * has run.
     */
    public LocalBroadcastManager broadcaster;

    /**
     * Order matters in onCreate. The logger and currentInstance are set first, and the next screen
     * is launched on top. The layout is set before any findViewById, and every stub is inflated so
     * the views inside it can be found. EDALib is bound before the later EDALib.getContext calls.
     * The local receiver is registered before the drawer menu items it uses are looked up, and the
     * click listeners come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else because every following log call, including those in the
        // receiver and the network callbacks, goes through this static field.
        logger = new EDALogger();

        // A new screen always starts with dual measurements off, and the stored flag stays "false"
        // until startDualSim or the single-SIM path turns it on.
        if (Objects.equals(PreferenceManager.getDual_measurements(), "true"))
            PreferenceManager.setDual_measurements("false");

        Log.i("EDA_app_edaMainActivity", "OnCreate");
        logger.sendLog("INFO", "edaMainActivity", "OnCreate");


        signal_latency = false;
        // Set early, so getInstance returns this object from here on until a later onCreate
        // replaces it.
        currentInstance = edaMainActivity.this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The stored value is a millisecond timestamp kept as a string. Null and "0" both mean
        // nothing has been synced yet, so last_sync keeps " - ". Any other value goes through
        // Long.parseLong, which throws NumberFormatException on non-numeric text. The broadcast
        // handlers repeat the same check and format.
        if (PreferenceManager.getLastSyncedMeasurement() != null && !PreferenceManager.getLastSyncedMeasurement().equals("0") )
            last_sync = time_format.format(new Date( Long.parseLong(PreferenceManager.getLastSyncedMeasurement())));

        stringList = new ArrayList<>();

        // isFirstRun defaults to true when it has never been written. On a first run the terms
        // screen is launched; otherwise the stored IMSI is read and the loading screen is
        // launched. Either way this activity goes on to build its own layout underneath the new
        // screen. refresh writes the flag as false before relaunching the app.
        SharedPreferences prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        boolean isFirstRun = prefs.getBoolean("isFirstRun", true);

        if (isFirstRun) {
            Intent acceptTerms = new Intent(this, AcceptTermsOfUseActivity.class);
            startActivity(acceptTerms);
            Log.i("EDA_app_edaMainActivity", "Is First Run");
            logger.sendLog("INFO", "edaMainActivity", "Is First Run");
        }else{
            IMSI = PreferenceManager.getIMSI();
            Log.i("EDA_app_edaMainActivity", "Loading intent started");
            logger.sendLog("INFO", "edaMainActivity", "Loading intent started");
            Intent loadingIntent = new Intent(this, eda_loading.class);
            startActivity(loadingIntent);
        }

        Log.i("EDA_app_edaMainActivity", "setting content");
        logger.sendLog("INFO", "edaMainActivity", "setting content");
        // Must come before every findViewById that follows, since all of those lookups read from
        // this layout.
        setContentView(R.layout.eda_status);

        // These lookups are replaced by the navigation menu lookups near the end of onCreate, and
        // the rest of the class uses those later values.
        start_stop = (MenuItem) findViewById(R.id.nav_stop);
        eda_exit = (MenuItem) findViewById(R.id.nav_exit);
        eda_manual = (MenuItem) findViewById(R.id.nav_manual);

        //Toolbar and navigation drawer
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("EDA");
        eda_periodic = (MenuItem) findViewById(R.id.nav_periodic);
        eda_headSpin = ((MenuItem) findViewById(R.id.nav_headspin));

        // Inflating now makes every view inside the layout findable by the lookups that follow.
        // After inflation, ViewStub.setVisibility is forwarded to the inflated layout, which lets
        // ViewStubShow and the GONE call here hide and show it.
        periodicStub = findViewById(R.id.periodicStub);
        periodicStub.setLayoutResource(R.layout.content_periodic);
        periodicStub.inflate();
        periodicStub.setVisibility(View.GONE);

        // Each status box starts hidden and is shown only by the broadcast case that fills it, so
        // a fresh screen shows no measurement boxes until data arrives.
        status_text = findViewById(R.id.status_text);
        status_indicator = findViewById(R.id.status_indicator);
        policy_box = findViewById(R.id.policy_box);
        policy_box.setVisibility(View.GONE);
        policy_id_text = findViewById(R.id.policy_id_text);
        policy_type_text = findViewById(R.id.policy_type_text);
        policy_parking_bboxes_header = findViewById(R.id.parking_bboxes_header);
        policy_parking_bboxes_text = findViewById(R.id.parking_bboxes_text);
        policy_last_sync_text = findViewById(R.id.policy_last_sync_text);
        policy_frequency_interval_text = findViewById(R.id.policy_frequency_text);
        policy_frequency_interval_header = findViewById(R.id.frequency_header);
        policy_logduration_cutoftime_header = findViewById(R.id.log_duration_header);
        policy_logduration_cutoftime_text = findViewById(R.id.policy_log_dur_text);

        // Inside this box the speed test case shows or hides each result row according to the name
        // of the running action, so the rows are not left visible here.
        speedtest_box = findViewById(R.id.speedtest_box);
        speedtest_box.setVisibility(View.GONE);
        speedtest_network_text = findViewById(R.id.speedtest_data_network_text);
        speedtest_downlink_header = findViewById(R.id.speedtest_downlink_header);
        speedtest_dl_text = findViewById(R.id.speedtest_downlink_text);
        speedtest_uplink_header = findViewById(R.id.speedtest_uplink_header);
        speedtest_ul_text = findViewById(R.id.speedtest_uplink_text);
        speedtest_latency_header = findViewById(R.id.speedtest_latency_header);
        speedtest_latency_text = findViewById(R.id.speedtest_latency_text);
        speedtest_jitter_header = findViewById(R.id.speedtest_jitter_header);
        speedtest_jitter_text = findViewById(R.id.speedtest_jitter_text);

        // The SIM 1 box. The signal trace case relabels its header views for each technology
        // class, while clearCellBox resets only its value views.
        cell_box = findViewById(R.id.cell_box);
        cell_box.setVisibility(View.GONE);
        dual_sim_indicator = findViewById(R.id.dual_sim_indicator);
        cell_operator_header = findViewById(R.id.status_operator_header);
        cell_operator_text = findViewById(R.id.status_operator_text);
        cell_type_text = findViewById(R.id.status_cell_type_text);
        cell_signal_strength_text = findViewById(R.id.status_rsrp_rssi_view);
        cell_signal_strength_header = findViewById(R.id.status_rsrp_rssi_header);
        cell_cellid_text = findViewById(R.id.status_cell_id_text);
        cell_arfcn_header = findViewById(R.id.status_earfcn_uarfcn_header);
        cell_arfcn_text = findViewById(R.id.status_earfcn_uarfcn_text);
        cell_snr_text = findViewById(R.id.status_snr_text);
        cell_cqi_text = findViewById(R.id.status_cqi_text);
        cell_signal_level_text = findViewById(R.id.status_signal_level_text);
        cell_rsrq_header = findViewById(R.id.status_rsrq_header);
        cell_rsrq_text = findViewById(R.id.status_rsrq_text);
        cell_enb_header = findViewById(R.id.status_enb_header);
        cell_enb_text = findViewById(R.id.status_enb_text);
        cell_pci_header = findViewById(R.id.status_pci_header);
        cell_pci_text = findViewById(R.id.status_pci_text);
        cell_tac_header = findViewById(R.id.status_tac_header);
        cell_tac_text = findViewById(R.id.status_tac_text);
        status_lcid_header = findViewById(R.id.status_lcid_header);
        cell_lcid_text = findViewById(R.id.status_lcid_text);
        cell_signal_indicator = findViewById(R.id.status_signal_indicator);

        // The SIM 2 box mirrors the SIM 1 box. It is shown only when dual measurements are on, and
        // clearDualCellBox resets its values.
        dual_cell_box = findViewById(R.id.dual_cell_box);
        dual_cell_box.setVisibility(View.GONE);
        dual_cell_operator_text = findViewById(R.id.status_dual_operator_text);
        dual_cell_type_text = findViewById(R.id.status_dual_type_text);
        dual_cell_signal_strength_text = findViewById(R.id.status_dual_rsrp_rssi_view);
        dual_cell_signal_strength_header = findViewById(R.id.status_dual_rsrp_rssi_header);
        dual_cellid_text = findViewById(R.id.status_dual_cell_id_text);
        dual_cell_arfcn_header = findViewById(R.id.status_dual_earfcn_uarfcn_header);
        dual_cell_arfcn_text = findViewById(R.id.status_dual_earfcn_uarfcn_text);
        dual_cell_snr_text = findViewById(R.id.status_dual_snr_text);
        dual_cell_cqi_text = findViewById(R.id.status_dual_cqi_text);
        dual_cell_signal_level_text = findViewById(R.id.status_dual_signal_level_text);
        dual_cell_rsrq_header = findViewById(R.id.status_dual_rsrq_header);
        dual_cell_rsrq_text = findViewById(R.id.status_dual_rsrq_text);
        dual_cell_enb_header = findViewById(R.id.status_dual_enb_header);
        dual_cell_enb_text = findViewById(R.id.status_dual_enb_text);
        dual_cell_pci_header = findViewById(R.id.status_dual_pci_header);
        dual_cell_pci_text = findViewById(R.id.status_dual_pci_text);
        dual_cell_tac_header = findViewById(R.id.status_dual_tac_header);
        dual_cell_tac_text = findViewById(R.id.status_dual_tac_text);
        dual_cell_lcid_text = findViewById(R.id.status_dual_lcid_text);
        dual_cell_signal_indicator = findViewById(R.id.dual_signal_indicator);

        // The signal trace case shows or hides the latency rows inside this box, depending on
        // whether a usable latency value arrived.
        latency_box = findViewById(R.id.signal_speedtest_box);
        latency_box.setVisibility(View.GONE);
        signal_latency_header = findViewById(R.id.latency_value_header);
        signal_latency_text = findViewById(R.id.latency_value_text);
        signal_data_operator_text = findViewById(R.id.status_data_operator_text);
        status_data_network_signal_text = findViewById(R.id.status_data_network_signal_text);

        // The count label shows the number of neighbour entries in brackets, and the PCI and RSRP
        // headers are written each time the list is filled.
        neighboring_box = findViewById(R.id.neighboring_cells_box);
        neighboring_box.setVisibility(View.GONE);
        neig_signal_header = findViewById(R.id.status_neighboring_signal_header);
        neig_pci_header = findViewById(R.id.status_neighboring_pci_header);
        neig_number = findViewById(R.id.status_neighboring_number);
        neighboringAdapter = new neighboringAdapter(neighboringHelpers);
        neighboringRecyclerView = findViewById(R.id.status_neighboring_cells_recycler_view);
        neighboringRecyclerView.setHasFixedSize(true);
        neighboringLayoutManager = new LinearLayoutManager(this);
        neighboringRecyclerView.setLayoutManager(neighboringLayoutManager);
        // The adapter keeps a reference to neighboringHelpers. The receiver therefore updates the
        // rows by clearing and adding to that same list and then calling notifyDataSetChanged.
        neighboringAdapter = new neighboringAdapter(neighboringHelpers);
        neighboringRecyclerView.setAdapter(neighboringAdapter);

        sensor_box = findViewById(R.id.status_sensor_box);
        sensor_box.setVisibility(View.GONE);
        status_humidity_text = findViewById(R.id.status_sensor_humidity_text);
        status_temperature_text = findViewById(R.id.status_sensor_temperature_text);
        status_light_text = findViewById(R.id.status_sensor_light_text);
        status_pressure_text = findViewById(R.id.status_sensor_pressure_text);

        location_box = findViewById(R.id.status_location_box);
        location_box.setVisibility(View.GONE);
        location_provider = findViewById(R.id.status_loc_provider_text);
        location_latitude = findViewById(R.id.status_loc_latitude_text);
        location_longitude = findViewById(R.id.status_loc_longitude_text);
        location_altitude = findViewById(R.id.status_loc_altitude_text);
        location_accuracy = findViewById(R.id.status_loc_accuracy_text);
        location_bearing = findViewById(R.id.status_loc_bearing_text);

        // Filled only by the Wi-Fi action, and hidden when the network broadcast reports a
        // non-Wi-Fi connection or when Wi-Fi is not the active network.
        wifi_box = findViewById(R.id.status_wifi_box);
        wifi_box.setVisibility(View.GONE);
        wifi_ssid_text = findViewById(R.id.status_wifi_ssid_text);
        wifi_bssid_text = findViewById(R.id.status_wifi_bssid_text);
        wifi_linkspeed_text = findViewById(R.id.status_wifi_linkspeed_text);
        wifi_ip_text = findViewById(R.id.status_wifi_ip_text);
        wifi_capabilities_text = findViewById(R.id.status_wifi_capab_text);
        wifi_frequency_text = findViewById(R.id.status_wifi_frequency_text);
        wifi_rssi_text = findViewById(R.id.status_wifi_rssi_text);
        wifi_channelwidth_text = findViewById(R.id.status_wifi_channelwidth_text);

        // Shown by the one-shot battery receiver in updateBatteryStatus, which runs at the start
        // of every speed test and signal trace update.
        battery_box = findViewById(R.id.status_battery_box);
        battery_box.setVisibility(View.GONE);
        battery_level_text = findViewById(R.id.status_battery_level_text);
        battery_voltage_text = findViewById(R.id.status_battery_voltage_text);
        battery_temperature_text = findViewById(R.id.status_battery_temperature_text);
        battery_health_text = findViewById(R.id.status_battery_health_text);
        battery_charging_text = findViewById(R.id.status_battery_plugged_text);

        manualStub = findViewById(R.id.manualStub);
        manualStub.setLayoutResource(R.layout.content_manual);
        manualStub.inflate();
        manualStub.setVisibility(View.GONE);

        activationStub = findViewById(R.id.activationStub);
        activationStub.setLayoutResource(R.layout.content_activate);
        activationStub.inflate();
        activationStub.setVisibility(View.GONE);

        activatedStub = findViewById(R.id.activatedStub);
        activatedStub.setLayoutResource(R.layout.content_activated);
        activatedStub.inflate();


        activatedStub.setVisibility(View.GONE);

        activatedAdapter = new statusAdapter(activatedItems);
        activatedRecyclerView = findViewById(R.id.activated_recycler_view);
        activatedRecyclerView.setHasFixedSize(true);
        activatedLayoutManager = new LinearLayoutManager(this);
        activatedRecyclerView.setLayoutManager(activatedLayoutManager);
        activatedAdapter = new statusAdapter(activatedItems);
        activatedRecyclerView.setAdapter(activatedAdapter);

        deviceAdapter = new statusAdapter(deviceInfo);
        deviceRecyclerView = findViewById(R.id.device_recycler_view);
        deviceRecyclerView.setHasFixedSize(true);
        deviceLayoutManager = new LinearLayoutManager(this);
        deviceRecyclerView.setLayoutManager(deviceLayoutManager);
        deviceAdapter = new statusAdapter(deviceInfo);
        deviceRecyclerView.setAdapter(deviceAdapter);

        // updatePmmTable indexes the six PMM images 0 to 5 in this order: black hole, ping pong,
        // MNO swap, aggregation, video quality, smart SOTA. savePmmInfo stores the server flags in
        // the same order.
        pmm_box = findViewById(R.id.pmm_box);
        black_hole_cb = findViewById(R.id.black_hole_checkbox);
        ping_pong_cb = findViewById(R.id.ping_pong_checkbox);
        mno_swap_cb = findViewById(R.id.mno_checkbox);
        aggregate_cb = findViewById(R.id.aggregate_checkbox);
        video_cb = findViewById(R.id.video_checkbox);
        smart_sota_cb = findViewById(R.id.smart_sota_checkbox);
        pmm_box.setVisibility(View.GONE);

        // Read once from Build; the receiver and the network callbacks reuse these values for the
        // device card and the support mail.
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        api = Build.VERSION.SDK_INT;
        // The activation field is filled either by typing or by a scanned QR code in
        // onActivityResult, and the activate button reads and trims its text.
        activation_code = findViewById(R.id.activation_code);

        // The library context must be bound before the EDALib.getContext calls later in onCreate,
        // such as the NotificationManagerCompat lookup.
        if (EDALib.getContext()==null)
            EDALib.bind(getApplicationContext());

        // Init manual test data
        try {
            // A failure here is only printed, and the screen is built anyway.
            ManualTestData.init();
            Log.i("EDA_app_edaMainActivity", "init");
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            // The MQTT service starts only when a connection string has been stored and it is not
            // the text "null"; savePmmInfo applies the same test after activation. Any exception
            // is logged and onCreate carries on.
            if (PreferenceManager.getMqttConnectionString() != null && !PreferenceManager.getMqttConnectionString().equals("null")) {
                Intent mqttIntent = new Intent(this, MqttService.class);
                startService(mqttIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_edaMainActivity", e.toString());
            logger.sendLog("ERROR", "edaMainActivity", e.toString());
        }

        // From API level Q up, HeadspinService needs a stored serial, IMEI and token, all
        // non-empty; below that only a non-empty token is needed. In both cases the service is
        // started only when it is not already running, and start repeats the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if ((PreferenceManager.getHeadspinSerial() != null && PreferenceManager.getHeadspinIMEI() != null && PreferenceManager.getHeadspinToken() != null && !PreferenceManager.getHeadspinSerial().isEmpty() && !PreferenceManager.getHeadspinIMEI().isEmpty() && !PreferenceManager.getHeadspinToken().isEmpty() && !ProcessUtil.isServiceRunning(HeadspinService.class.getCanonicalName()))) {
                Intent headspinIntent = new Intent(this, HeadspinService.class);
                startService(headspinIntent);
            }
        }else{
            if ((PreferenceManager.getHeadspinToken() != null && !PreferenceManager.getHeadspinToken().isEmpty() && !ProcessUtil.isServiceRunning(HeadspinService.class.getCanonicalName()))) {
                Intent headspinIntent = new Intent(this, HeadspinService.class);
                startService(headspinIntent);
            }
        }
        // Removes the notification posted under id 121 through EDALib's context; start and refresh
        // remove the same id.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(EDALib.getContext());
        notificationManagerCompat.cancel(121);
        // Handles each action added to the filter that follows. An action with no case here
        // reaches default and is ignored. Some cases fall through on purpose into the next case;
        // the others end with break.
        receiver = new BroadcastReceiver() {
            @SuppressLint({"SyntheticAccessor", "SetTextI18n"})
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-read on every broadcast, so the activation card and the support mail use the
                // latest stored IMSI.
                IMSI = PreferenceManager.getIMSI();

                // An intent without an action is ignored.
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        // Scheduler Intent receiver
                        case "ACTION_STOP_SERVICE":
                            // The sender must include this extra. Only the exact value "stop"
                            // leads to stop(), which halts uploads and Scheduler tasks and sets
                            // the menu title back to Start.
                            String stop_command = intent.getStringExtra("ACTION_STOP_SERVICE");
                            Log.i("EDA_app_edaMainActivity", "here 3");
                            if (stop_command.equals("stop")) {
                                stop();
                            }
                            break;
                        case "ACTION_KILL_EDA":
                            // Finishes this activity only; services and Scheduler tasks are not
                            // touched here.
                            Log.i("EDA_app_edaMainActivity", "Main Activity finished");
                            logger.sendLog("INFO", "edaMainActivity", "Main Activity finished");
                            edaMainActivity.this.finish();
                            break;
                        // An AZURE_INTENT runs this case and both cases that follow it. The logs
                        // screen is told to refresh, the PMM table is redrawn from the stored
                        // events, and the dual SIM check runs, which does nothing when the
                        // preference extra is absent.
                        case "AZURE_INTENT":

                            Log.i("EDA_app_edaMainActivity", "azure!");
                            sendLogsResult(true);
                            // falls through

                        case "PMM_EVENTS_CHANGED_INTENT":
                            Log.i("EDA_app_edaMainActivity", "mqtt Intent events changed");
                            // updatePmmTable ignores a null events list, so nothing changes while
                            // no PMM events have been stored.
                            updatePmmTable(PreferenceManager.getPmmEvents());
                            // falls through

                        case "PREFERENCE_MANAGER_INTENT":
                            String preference_string_result = intent.getStringExtra("PREFERENCE_MANAGER_MESSAGE");

                            if (preference_string_result != null) {
                                // The dual SIM indicator turns green when dual measurements are
                                // being started, and red when they are being stopped.
                                if (preference_string_result.equals("START_DUAL_MEASUREMENTS")) {
                                    dual_sim_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));
                                } else if (preference_string_result.equals("STOP_DUAL_MEASUREMENTS")) {
                                    dual_sim_indicator.setTextColor(Color.parseColor(getString(R.string.eda_red)));
                                }
                            }
                            break;
                        // Each list entry holds $-separated policy fields. An entry with exactly
                        // four fields is an inactive policy. Any other count is taken as the
                        // current policy, and its ID, type, start and end are stored. For
                        // "P1$E$S$T" the text "^P1^S^E^T^false&" is appended, so field 2 is
                        // written before field 1. When several entries are not four fields long,
                        // the last of them is stored as current. The extra must be present, and an
                        // entry with fewer than four fields throws.
                        case "SCHEDULER_INTENT":
                            String policies_list = "";
                            Iterator<String> iterator = intent.getStringArrayListExtra("SCHEDULER_MESSAGE").iterator();

                            while(iterator.hasNext()) {
                                String entry = iterator.next();
                                String[] fields = entry.split("\\$");
                                if (fields.length == 4) {
                                    policies_list = policies_list + "^" + fields[0] + "^" + fields[2] + "^" + fields[1] + "^" + fields[3] + "^" + false + "&";
                                } else {
                                    PreferenceManager.setCurrent_policy_ID(fields[0]);
                                    PreferenceManager.setCurrent_policy_type(fields[3]);
                                    PreferenceManager.setCurrent_policy_start_time(fields[2]);
                                    PreferenceManager.setCurrent_policy_end_time(fields[1]);
                                    policies_list = policies_list + "^" + fields[0] + "^" + fields[2] + "^" + fields[1] + "^" + fields[3] + "^" + true + "&";
                                }
                            }
                            // An empty scheduler list stores "", since policies_list starts empty and
                            // nothing is appended.
                            PreferenceManager.setCurrent_policies_list(policies_list);

                            break;
                        // Clears every measurement box and its value rows and sets the menu title
                        // to Start. The PMM box and the dual SIM indicator are left as they are.
                        case "NO_POLICY_INTENT":
                            try {
                                Log.i("EDA_app_edaMainActivity", "NO_POLICY_INTENT received");
                                status_text.setText("No Active Policy");
                                status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_orange)));
                                ToastMaker.makeToastLong("No Active policy found!");
                                cell_box.setVisibility(View.GONE);
                                policy_box.setVisibility(View.GONE);
                                latency_box.setVisibility(View.GONE);
                                location_box.setVisibility(View.GONE);
                                speedtest_box.setVisibility(View.GONE);
                                neighboring_box.setVisibility(View.GONE);
                                wifi_box.setVisibility(View.GONE);
                                sensor_box.setVisibility(View.GONE);
                                battery_box.setVisibility(View.GONE);

                                clearCellBox();
                                clearDualCellBox();
                                neighboringHelpers.clear();
                                if (start_stop != null)
                                    start_stop.setTitle("Start");

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("EDA_app_edaMainActivity", "No_POLICY_INTENT exception" + e.toString());
                            }
                            break;
                        // The first character of the message is a one-letter tag and the rest is
                        // the value, so the message must not be empty. Tags l, j, d and u carry
                        // latency, jitter, downlink and uplink. Tags i and a carry a network and
                        // location payload, and t and e trigger the status refreshes handled
                        // further down. First the battery card is refreshed and the cell boxes are
                        // hidden and cleared; then the policy and speed test boxes are shown.
                        case "SPEEDTEST_SERVICE_INTENT":

                            String speedtest_message = intent.getStringExtra("SPEEDTEST_SERVICE_MEASUREMENT");
                            updateBatteryStatus();
                            cell_box.setVisibility(View.GONE);
                            clearCellBox();
                            clearDualCellBox();

                            policy_box.setVisibility(View.VISIBLE);
                            latency_box.setVisibility(View.GONE);
                            speedtest_box.setVisibility(View.VISIBLE);
                            speedtest_dl_text.setVisibility(View.VISIBLE);
                            speedtest_downlink_header.setVisibility(View.VISIBLE);
                            speedtest_uplink_header.setVisibility(View.VISIBLE);
                            speedtest_ul_text.setVisibility(View.VISIBLE);
                            speedtest_latency_header.setVisibility(View.VISIBLE);
                            speedtest_latency_text.setVisibility(View.VISIBLE);
                            speedtest_jitter_header.setVisibility(View.VISIBLE);
                            speedtest_jitter_text.setVisibility(View.VISIBLE);

                            // All rows are shown first and then trimmed by the running action's
                            // name. Downlink keeps only downlink, Uplink keeps only uplink,
                            // Latency keeps latency and jitter, and any other name keeps all four.
                            // ProbeService.action must already be set here, since its name is read
                            // before the null check further down.
                            if ("Downlink".equals(ProbeService.action.name)) {
                                speedtest_uplink_header.setVisibility(View.GONE);
                                speedtest_ul_text.setVisibility(View.GONE);
                                speedtest_latency_header.setVisibility(View.GONE);
                                speedtest_latency_text.setVisibility(View.GONE);
                                speedtest_jitter_header.setVisibility(View.GONE);
                                speedtest_jitter_text.setVisibility(View.GONE);
                            } else if ("Uplink".equals(ProbeService.action.name)) {
                                speedtest_dl_text.setVisibility(View.GONE);
                                speedtest_downlink_header.setVisibility(View.GONE);
                                speedtest_latency_header.setVisibility(View.GONE);
                                speedtest_latency_text.setVisibility(View.GONE);
                                speedtest_jitter_header.setVisibility(View.GONE);
                                speedtest_jitter_text.setVisibility(View.GONE);
                            } else if ("Latency".equals(ProbeService.action.name)) {
                                speedtest_dl_text.setVisibility(View.GONE);
                                speedtest_downlink_header.setVisibility(View.GONE);
                                speedtest_ul_text.setVisibility(View.GONE);
                                speedtest_uplink_header.setVisibility(View.GONE);
                            }

                            neighboring_box.setVisibility(View.GONE);
                            neighboringHelpers.clear();
                            sensor_box.setVisibility(View.GONE);
                            // These are the speed test labels. The signal trace case and the
                            // periodic test item switch the same header views to parking mode,
                            // frequency and log duration.
                            policy_parking_bboxes_header.setText("Selected Areas:");
                            policy_frequency_interval_header.setText("Interval:");
                            if (ProbeService.action != null && ProbeService.action.value != null) {
                                policy_frequency_interval_text.setText(ProbeService.action.value.interval + "s");
                                policy_logduration_cutoftime_header.setText("Cut of time:");
                                policy_logduration_cutoftime_text.setText(ProbeService.action.value.duration + "s");

                            }
                            // Of the two bboxes checks in this case, the second runs last, so its
                            // text, for example "enabled (Out of Selected Areas)", is what stays
                            // on screen.
                            if (getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("bboxes", false))
                                policy_parking_bboxes_text.setText("Enabled");
                            else
                                policy_parking_bboxes_text.setText("Disabled");

                            policy_type_text.setText(PreferenceManager.getCurrent_policy_type());
                            policy_last_sync_text
                                    .setText(last_sync);
                            policy_id_text.setText(PreferenceManager.getCurrent_policy_ID());
                            if (getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("bboxes", false))
                                policy_parking_bboxes_text.setText("enabled (Out of Selected Areas)");
                            else
                                policy_parking_bboxes_text.setText("disabled");

                            // The value after the tag is kept exactly as received. For example
                            // "d12.5" sets current_downlink to "12.5" and marks a downlink as
                            // received. A jitter message stores its value but sets no flag, so on
                            // its own it does not trigger the redraw further down.
                            if (speedtest_message.charAt(0) == 'l') {
                                current_latency = speedtest_message.substring(1);
                                latency_received = true;
                            }
                            if (speedtest_message.charAt(0) == 'j') {
                                current_jitter = speedtest_message.substring(1);
                            }
                            if (speedtest_message.charAt(0) == 'd') {
                                current_downlink = speedtest_message.substring(1);
                                downlink_received = true;
                            }
                            if (speedtest_message.charAt(0) == 'u') {
                                current_uplink = speedtest_message.substring(1);
                                uplink_received = true;
                            }

                            if (speedtest_message.charAt(0) == 'i') {
                                // The info payload is '&'-separated. Part 0 is ignored, part 1 is
                                // the network type and part 2 the gps string. For example, after
                                // the tag "x&LTE&g" gives network_type "LTE" and gps "g". Fewer
                                // than three parts throws.
                                String info_payload = speedtest_message.substring(1);
                                String[] parts = info_payload.split("&");
                                network_type = parts[1];
                                gps = parts[2];
                                info_bbox_received = true;
                            }

                            // Parsed like the 'i' payload, but instead of arming the 'e' handling
                            // it sets the title to Stop, shows the network type and fills the
                            // location box. A payload with fewer than three '&'-separated parts
                            // throws.
                            if (speedtest_message.charAt(0) == 'a') {
                                if (start_stop != null)
                                    start_stop.setTitle("Stop");
                                status_text.setText("Measuring");
                                String info_payload = speedtest_message.substring(1);
                                String[] parts = info_payload.split("&");
                                network_type = parts[1];
                                gps = parts[2];

                                // " - " and SpeedtestService's "not available" mark no location. Any
                                // other non-null gps string is parsed for the location box.
                                if (gps != null && !gps.equals(" - ") && !gps.equals("not available")) {
                                    location_box.setVisibility(View.VISIBLE);
                                    retreiveLocationInfo(gps);
                                    location_provider.setText(provider);
                                    location_latitude.setText(latit);
                                    location_longitude.setText(longit);
                                    location_altitude.setText(altit);
                                    location_accuracy.setText(accur);
                                    location_bearing.setText(bearing);
                                } else {
                                    location_provider.setText(" - ");
                                    location_latitude.setText(" - ");
                                    location_longitude.setText(" - ");
                                    location_altitude.setText(" - ");
                                    location_accuracy.setText(" - ");
                                    location_bearing.setText(" - ");
                                }

                                speedtest_network_text.setText(network_type);
                            }

                            // Refreshes the indicator colour from the network and location flags,
                            // reloads last_sync and asks the logs screen to refresh.
                            if (speedtest_message.charAt(0) == 't') {
                                if (network_available && location_available) {
                                    status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));
                                } else {
                                    status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_orange)));
                                }
                                status_text.setText("Measuring");
                                if (PreferenceManager.getLastSyncedMeasurement() != null && !PreferenceManager.getLastSyncedMeasurement().equals("0") )
                                    last_sync = time_format.format(new Date( Long.parseLong(PreferenceManager.getLastSyncedMeasurement())));

                                policy_last_sync_text
                                        .setText(last_sync);
                                sendLogsResult(true);
                            }
                            if (speedtest_message.charAt(0) == 'e') {

                                // Handled only after an 'i' message has arrived since the last
                                // 'e'. It redraws the policy box, clears the flag, shows dashes
                                // for all four results and refreshes the location rows. Unlike the
                                // 'a' branch, this gps test does not exclude "not available". That
                                // string has no apostrophe, so retreiveLocationInfo keeps the
                                // previous location values and those are shown.
                                if (info_bbox_received == true) {
                                    if (network_available && location_available) {
                                        status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));
                                    } else {
                                        status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_orange)));
                                    }
                                    status_text.setText("Measuring");
                                    if (PreferenceManager.getLastSyncedMeasurement() != null && !PreferenceManager.getLastSyncedMeasurement().equals("0") )
                                        last_sync = time_format.format(new Date( Long.parseLong(PreferenceManager.getLastSyncedMeasurement())));

                                    policy_parking_bboxes_header.setText("Selected Areas:");
                                    policy_frequency_interval_header.setText("Interval:");
                                    if (ProbeService.action != null && ProbeService.action.value != null) {
                                        policy_frequency_interval_text.setText(ProbeService.action.value.interval + "s");
                                        policy_logduration_cutoftime_header.setText("Cut of time:");
                                        policy_logduration_cutoftime_text.setText(ProbeService.action.value.duration + "s");
                                    }
                                    if (getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("bboxes", false))
                                        policy_parking_bboxes_text.setText("Enabled");
                                    else
                                        policy_parking_bboxes_text.setText("Disabled");
                                    policy_type_text.setText(PreferenceManager.getCurrent_policy_type());
                                    policy_last_sync_text
                                            .setText(last_sync);
                                    policy_id_text.setText(PreferenceManager.getCurrent_policy_ID());
                                    if (getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("bboxes", false))
                                        policy_parking_bboxes_text.setText("enabled (Out of Selected Areas)");
                                    else
                                        policy_parking_bboxes_text.setText("disabled");

                                    info_bbox_received = false;
                                    speedtest_dl_text.setText(" - ");
                                    speedtest_ul_text.setText(" - ");
                                    speedtest_latency_text.setText(" - ");
                                    speedtest_jitter_text.setText(" - ");

                                    if (gps != null && !gps.equals(" - ")) {
                                        location_box.setVisibility(View.VISIBLE);
                                        retreiveLocationInfo(gps);
                                        location_provider.setText(provider);
                                        location_latitude.setText(latit);
                                        location_longitude.setText(longit);
                                        location_altitude.setText(altit);
                                        location_accuracy.setText(accur);
                                        location_bearing.setText(bearing);
                                    } else {
                                        location_provider.setText(" - ");
                                        location_latitude.setText(" - ");
                                        location_longitude.setText(" - ");
                                        location_altitude.setText(" - ");
                                        location_accuracy.setText(" - ");
                                        location_bearing.setText(" - ");
                                    }
                                    sendLogsResult(true);
                                }
                            }

                            // Runs when any received flag is set. The three blocks are applied in
                            // the order downlink, latency, uplink, and each later block rewrites
                            // rows set by an earlier one. After clearSpeedBox the other values are
                            // " - ", so "d12.5" ends with 12.5 for downlink and dashes elsewhere,
                            // while a later "u3.1" leaves each row showing its own current value.
                            // A flag is cleared only when its value is non-null, or non-empty for
                            // latency.
                            if (downlink_received == true || latency_received == true || uplink_received == true) {
                                if (network_available && location_available) {
                                    status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));
                                } else {
                                    status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_orange)));
                                }
                                status_text.setText("Measuring");
                                if (PreferenceManager.getLastSyncedMeasurement() != null && !PreferenceManager.getLastSyncedMeasurement().equals("0") )
                                    last_sync = time_format.format(new Date( Long.parseLong(PreferenceManager.getLastSyncedMeasurement())));

                                policy_parking_bboxes_header.setText("Selected Areas:");
                                policy_frequency_interval_header.setText("Interval:");
                                if (ProbeService.action != null && ProbeService.action.value != null) {
                                    policy_frequency_interval_text.setText(ProbeService.action.value.interval + "s");
                                    policy_logduration_cutoftime_header.setText("Cut of time:");
                                    policy_logduration_cutoftime_text.setText(ProbeService.action.value.duration + "s");
                                }
                                if (getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("bboxes", false)) {
                                    policy_parking_bboxes_header.setText("Selected Areas:");
                                    policy_parking_bboxes_text.setText("enabled");
                                } else {
                                    policy_parking_bboxes_header.setText("Selected Areas:");
                                    policy_parking_bboxes_text.setText("disabled");
                                }


                                policy_last_sync_text
                                        .setText(last_sync);
                                policy_type_text.setText(PreferenceManager.getCurrent_policy_type());
                                policy_id_text.setText(PreferenceManager.getCurrent_policy_ID());
                                if (current_downlink != null) {
                                    downlink_received = false;
                                    speedtest_dl_text.setText(current_downlink);
                                    speedtest_ul_text.setText(" - ");
                                    speedtest_latency_text.setText(" - ");
                                    speedtest_jitter_text.setText(" - ");
                                }
                                if (current_latency != null && !current_latency.equals("")) {
                                    latency_received = false;
                                    speedtest_dl_text.setText(current_downlink);
                                    speedtest_ul_text.setText(" - ");
                                    speedtest_latency_text.setText(current_latency);
                                    speedtest_jitter_text.setText(current_jitter);

                                }
                                if (current_uplink != null) {
                                    uplink_received = false;
                                    speedtest_dl_text.setText(current_downlink);
                                    speedtest_ul_text.setText(current_uplink);
                                    speedtest_latency_text.setText(current_latency);
                                    speedtest_jitter_text.setText(current_jitter);
                                }
                                sendLogsResult(true);
                            }
                            break;
                        // Without the extra, this case only refreshes the battery card.
                        case "SIGNAL_TRACE_SERVICE_INTENT":
                            // Updating Battery status before displaying layouts
                            updateBatteryStatus();

                            if (intent.hasExtra("SIGNAL_TRACE_SERVICE_MESSAGE")) {
                                boolean dual_sim = false;
                                // The extra is a string array. Index 1 is the location string, 2
                                // the SIM 1 operator and 3 the network type, and longer arrays
                                // carry the rest. The speed test box is hidden and its held values
                                // reset to dashes before the fields are read.
                                String[] trace_fields = intent.getStringArrayExtra("SIGNAL_TRACE_SERVICE_MESSAGE");
                                if (start_stop != null)
                                    start_stop.setTitle("Stop");
                                speedtest_box.setVisibility(View.GONE);
                                clearSpeedBox();

                                try {
                                    if (trace_fields != null) {
                                        gps = trace_fields[1];
                                        operator1 = trace_fields[2];
                                        network_type = trace_fields[3];
                                        // Both layouts carry SIM 1 at 4 to 16. A two-SIM array's
                                        // 17 to 24 are read here too and replaced below.
                                        if (trace_fields.length > 9) {
                                            // Index 5 is the latency shown in the latency box, and
                                            // SIM 2 has no latency entry of its own. An array of
                                            // 10 to 24 entries throws at its first missing index,
                                            // and the catch that follows leaves dual_sim false.
                                            signal_strength = trace_fields[4];
                                            current_latency = trace_fields[5];
                                            rssnr = trace_fields[6];
                                            cqi = trace_fields[7];
                                            net_class_1 = trace_fields[8];
                                            cellid1 = trace_fields[9];
                                            arfcn1 = trace_fields[10];
                                            level1 = trace_fields[11];
                                            rsrq1 = trace_fields[12];
                                            enb1 = trace_fields[13];
                                            pci1 = trace_fields[14];
                                            tac1 = trace_fields[15];
                                            lcid1 = trace_fields[16];
                                            neig_cids = trace_fields[17];
                                            neig_mncs = trace_fields[18];
                                            neig_rssis = trace_fields[19];
                                            neig_pcis = trace_fields[20];
                                            humidity = trace_fields[21];
                                            light = trace_fields[22];
                                            pressure = trace_fields[23];
                                            temperature = trace_fields[24];
                                        }

                                        // Dual measurements enabled
                                        if (trace_fields.length > 25) {
                                            dual_sim = true;
                                            operator2 = trace_fields[17];
                                            network_type2 = trace_fields[18];

                                            signal_strength2 = trace_fields[19];
                                            rssnr2 = trace_fields[20];
                                            cqi2 = trace_fields[21];
                                            net_class_2 = trace_fields[22];
                                            cellid2 = trace_fields[23];
                                            arfcn2 = trace_fields[24];
                                            level2 = trace_fields[25];
                                            rsrq2 = trace_fields[26];
                                            enb2 = trace_fields[27];
                                            pci2 = trace_fields[28];
                                            tac2 = trace_fields[29];
                                            lcid2 = trace_fields[30];
                                            neig_cids = trace_fields[31];
                                            neig_mncs = trace_fields[32];
                                            neig_rssis = trace_fields[33];
                                            neig_pcis = trace_fields[34];
                                            humidity = trace_fields[35];
                                            light = trace_fields[36];
                                            pressure = trace_fields[37];
                                            temperature = trace_fields[38];
                                        } else {
                                            // Dual measurements are enabled but the array has only
                                            // one SIM. SIM 2 fields are then filled from the same
                                            // places as SIM 1's (2 to 16, latency at 5 skipped).
                                            if (PreferenceManager.getDual_measurements().equals("true")) {
                                                dual_sim = true;
                                                operator2 = trace_fields[2];
                                                network_type2 = trace_fields[3];

                                                signal_strength2 = trace_fields[4];
                                                rssnr2 = trace_fields[6];
                                                cqi2 = trace_fields[7];
                                                net_class_2 = trace_fields[8];
                                                cellid2 = trace_fields[9];
                                                arfcn2 = trace_fields[10];
                                                level2 = trace_fields[11];
                                                rsrq2 = trace_fields[12];
                                                enb2 = trace_fields[13];
                                                pci2 = trace_fields[14];
                                                tac2 = trace_fields[15];
                                                lcid2 = trace_fields[16];
                                            } else {
                                                // With dual measurements off, every SIM 2 field
                                                // becomes a dash placeholder and dual_sim stays
                                                // false, which later hides and clears the SIM 2 box.
                                                dual_sim = false;
                                                operator2 = " - ";
                                                network_type2 = " - ";

                                                signal_strength2 = " - ";
                                                rssnr2 = " - ";
                                                cqi2 = " - ";
                                                net_class_2 = " - ";
                                                cellid2 = " - ";
                                                arfcn2 = " - ";
                                                level2 = " -";
                                                rsrq2 = " - ";
                                                enb2 = " - ";
                                                pci2 = " - ";
                                                tac2 = " - ";
                                                lcid2 = " - ";
                                            }

                                        }
                                    }
                                } catch (Exception e) {
                                    // Fields copied before an exception keep their new values and
                                    // the rest keep those from the previous update. The screen is
                                    // still redrawn afterwards.
                                    e.printStackTrace();
                                    Log.e("EDA_app_edaMainActivity", e.toString());
                                    logger.sendLog("ERROR", "edaMainActivity", e.toString());
                                }

                                // Unlike the speed test case, this case also sets the status text
                                // to Not Measuring when the network or location flag is false.
                                if (network_available && location_available) {
                                    status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));
                                    status_text.setText("Measuring");
                                } else {
                                    status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_orange)));
                                    status_text.setText("Not Measuring");
                                }

                                if (PreferenceManager.getLastSyncedMeasurement() != null && !PreferenceManager.getLastSyncedMeasurement().equals("0") )
                                    last_sync = time_format.format(new Date( Long.parseLong(PreferenceManager.getLastSyncedMeasurement())));

                                policy_last_sync_text
                                        .setText(last_sync);
                                // After any trace arrives, onResume and the periodic test item
                                // treat the device as activated.
                                eda_activation_status = true;

                                // When location is unavailable the whole location box is hidden.
                                // When location is available but no usable gps string came, the
                                // box keeps its visibility and its rows show dashes.
                                if (location_available) {
                                    if (gps != null && !gps.equals(" - ")) {
                                        location_box.setVisibility(View.VISIBLE);
                                        retreiveLocationInfo(gps);
                                        location_provider.setText(provider);
                                        location_latitude.setText(latit);
                                        location_longitude.setText(longit);
                                        location_altitude.setText(altit);
                                        location_accuracy.setText(accur);
                                        location_bearing.setText(bearing);
                                    } else {
                                        location_provider.setText(" - ");
                                        location_latitude.setText(" - ");
                                        location_longitude.setText(" - ");
                                        location_altitude.setText(" - ");
                                        location_accuracy.setText(" - ");
                                        location_bearing.setText(" - ");
                                    }
                                } else {
                                    location_box.setVisibility(View.GONE);
                                }


                                // Labels for a signal-strength policy. The values come from the
                                // moving-duration settings of ProbeService.action and are left
                                // unchanged when no action is loaded.
                                policy_box.setVisibility(View.VISIBLE);
                                policy_id_text.setText(PreferenceManager.getCurrent_policy_ID());
                                policy_type_text.setText(PreferenceManager.getCurrent_policy_type());
                                policy_parking_bboxes_header.setText("Parking Mode:");
                                policy_frequency_interval_header.setText("Frequency:");
                                policy_logduration_cutoftime_header.setText("Log Duration:");

                                if (ProbeService.action != null && ProbeService.action.value != null) {
                                    policy_logduration_cutoftime_text.setText(ProbeService.action.value.logdurationmoving_duration + "s");

                                    policy_frequency_interval_text.setText(ProbeService.action.value.signalstrengthmoving_duration + "s");
                                }


                                // Parking mode is read from the same PREFERENCE file that holds
                                // the bboxes flag used by speed test policies.
                                if (getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("parking_mode", false))
                                    policy_parking_bboxes_text.setText("Enabled");
                                else
                                    policy_parking_bboxes_text.setText("Disabled");

                                // The SIM 1 box is shown on every trace. Its operator header is
                                // reset to Operator: here and changed to Operator 1: later when a
                                // second SIM is shown.
                                cell_box.setVisibility(View.VISIBLE);
                                cell_operator_header.setText("Operator:");
                                cell_operator_text.setText(operator1);
                                latency_box.setVisibility(View.VISIBLE);
                                // Both "-1.00 ms" and "not available" are shown as Not Available.
                                // Any other non-empty value is shown as received, and a null or
                                // empty value hides both latency rows.
                                if (current_latency != null &&
                                        !current_latency.equals("")) {
                                    if (current_latency.equals("-1.00 ms") || current_latency.equals("not available")) {
                                        signal_latency_header.setVisibility(View.VISIBLE);
                                        signal_latency_text.setVisibility(View.VISIBLE);
                                        signal_latency_text.setText("Not Available");

                                    } else {
                                        signal_latency_header.setVisibility(View.VISIBLE);
                                        signal_latency_text.setVisibility(View.VISIBLE);
                                        signal_latency_text.setText(current_latency);
                                    }
                                } else {
                                    signal_latency_header.setVisibility(View.GONE);
                                    signal_latency_text.setVisibility(View.GONE);
                                }
                                // The data operator is read live from TelephonyManager through
                                // getOperator, not taken from the trace array.
                                signal_data_operator_text.setText(getOperator());
                                status_data_network_signal_text.setText(network_type);

                                // Labels depend on the technology class. 4G shows LTE names. 5G
                                // shows NR names and hides the eNodeB and LCID rows, which every
                                // other class shows. 3G reuses the rows for PSC, LAC and RNC-ID,
                                // and 2G for LAC and BSIC. Any other value shows UNKNOWN with
                                // dashes.
                                if (net_class_1 != null) {
                                    Log.i("EDA_app_edaMainActivity", "net_class_1: " + net_class_1);
                                    Log.i("EDA_app_edaMainActivity", "network_type: " + network_type);
                                    cell_enb_header.setVisibility(View.VISIBLE);
                                    cell_enb_text.setVisibility(View.VISIBLE);
                                    status_lcid_header.setVisibility(View.VISIBLE);
                                    cell_lcid_text.setVisibility(View.VISIBLE);
                                    if (net_class_1.equals("4G")) {
                                        cell_type_text.setText("LTE");
                                        cell_signal_strength_header.setText("RSRP:");
                                        cell_arfcn_header.setText("EARFCN:");
                                        cell_pci_header.setText("PCI:");
                                        cell_snr_text
                                                .setText(rssnr);
                                        cell_cqi_text
                                                .setText(cqi);
                                        cell_rsrq_header
                                                .setText("RSRQ:");
                                        cell_rsrq_text
                                                .setText(rsrq1 + "dB");
                                        cell_tac_header
                                                .setText("TAC:");
                                        cell_tac_text
                                                .setText(tac1);
                                        cell_enb_header
                                                .setText("eNodeB:");
                                        cell_enb_text
                                                .setText(enb1);
                                        cell_lcid_text
                                                .setText(lcid1);
                                    } else if (net_class_1.equals("5G")) {
                                        cell_type_text.setText("NR");
                                        cell_signal_strength_header.setText("SSRSRP:");
                                        cell_arfcn_header.setText("NRARFCN:");
                                        cell_pci_header.setText("PCI:");
                                        cell_snr_text
                                                .setText(rssnr);
                                        cell_cqi_text
                                                .setText(cqi);
                                        cell_rsrq_header
                                                .setText("SSRSRQ:");
                                        cell_rsrq_text
                                                .setText(rsrq1 + "dB");
                                        cell_tac_header
                                                .setText("TAC:");
                                        cell_tac_text
                                                .setText(tac1);
                                        // Shown again above by the next update of another class.
                                        cell_enb_header
                                                .setVisibility(View.GONE);
                                        cell_enb_text
                                                .setVisibility(View.GONE);
                                        status_lcid_header
                                                .setVisibility(View.GONE);
                                        cell_lcid_text
                                                .setVisibility(View.GONE);
                                    } else if (net_class_1.equals("3G")) {
                                        cell_type_text.setText("WCDMA");

                                        cell_pci_header.setText("PSC:");
                                        cell_arfcn_header.setText("UARFCN:");
                                        cell_signal_strength_header.setText("RSCP");
                                        cell_snr_text.setText(" - ");
                                        cell_cqi_text.setText(" - ");
                                        cell_rsrq_header
                                                .setText("Ec/No:");
                                        cell_rsrq_text
                                                .setText(" - ");
                                        cell_enb_text.setText(" - ");

                                        cell_tac_header
                                                .setText("LAC:");
                                        cell_tac_text
                                                .setText(tac1);

                                        cell_enb_header
                                                .setText("RNC-ID:");
                                        cell_enb_text
                                                .setText(enb1);
                                        cell_lcid_text
                                                .setText(" - ");

                                    } else if (net_class_1.equals("2G")) {
                                        cell_type_text.setText("GSM");

                                        cell_pci_header.setText("PCI:");
                                        cell_arfcn_header.setText("ARFCN:");
                                        cell_signal_strength_header.setText("RSSI");
                                        cell_snr_text.setText(" - ");
                                        cell_cqi_text.setText(" - ");
                                        cell_rsrq_header
                                                .setText("RSRQ:");
                                        cell_rsrq_text
                                                .setText(" - ");
                                        cell_enb_text.setText(" - ");

                                        cell_tac_header
                                                .setText("LAC:");
                                        cell_tac_text
                                                .setText(tac1);

                                        cell_enb_header
                                                .setText("BSIC:");
                                        cell_enb_text
                                                .setText(enb1);
                                        cell_lcid_text
                                                .setText(" - ");

                                    } else {
                                        cell_type_text.setText("UNKNOWN");

                                        cell_arfcn_header.setText("ARFCN:");
                                        cell_pci_header.setText("PCI:");
                                        cell_signal_strength_header.setText("Signal Strength");
                                        cell_snr_text.setText(" - ");
                                        cell_cqi_text.setText(" - ");
                                        cell_rsrq_header
                                                .setText("RSRQ:");
                                        cell_rsrq_text
                                                .setText(" - ");
                                        cell_enb_text.setText(" - ");

                                        cell_tac_header
                                                .setText("TAC:");
                                        cell_tac_text
                                                .setText(" - ");

                                        cell_enb_header
                                                .setText("eNodeB:");
                                        cell_enb_text
                                                .setText(" - ");
                                        cell_lcid_text
                                                .setText(" - ");
                                    }

                                    // Only the signal strength value depends on net_class_1 being
                                    // non-null. Cell id, ARFCN, level and PCI are written every
                                    // time, and a null value shows as empty text.
                                    cell_signal_strength_text
                                            .setText(signal_strength);
                                }
                                cell_cellid_text
                                        .setText(cellid1);
                                cell_arfcn_text
                                        .setText(arfcn1);
                                cell_signal_level_text
                                        .setText(level1);
                                cell_pci_text
                                        .setText(pci1);
                                // Level "3" shows signal_indicator_3, while "0", "5" or any other
                                // text shows signal_indicator_0. A null level leaves the previous
                                // image in place.
                                if (level1 != null) {
                                    if (level1.equals("1")) {
                                        cell_signal_indicator.setImageResource(R.drawable.signal_indicator_1);
                                    } else if (level1.equals("2")) {
                                        cell_signal_indicator.setImageResource(R.drawable.signal_indicator_2);
                                    } else if (level1.equals("3")) {
                                        cell_signal_indicator.setImageResource(R.drawable.signal_indicator_3);
                                    } else if (level1.equals("4")) {
                                        cell_signal_indicator.setImageResource(R.drawable.signal_indicator_4);
                                    } else {
                                        cell_signal_indicator.setImageResource(R.drawable.signal_indicator_0);
                                    }
                                }

                                // With two SIMs, the first box is relabelled Operator 1 and the
                                // second box is filled by the same class rules used for SIM 1.
                                // Rows of the second box hidden by a 5G update are made visible
                                // again at the start of each fill. When net_class_2 is null, only
                                // the SIM 2 operator text changes.
                                if (dual_sim) {
                                    cell_operator_header.setText("Operator 1:");
                                    dual_cell_box.setVisibility(View.VISIBLE);
                                    dual_cell_operator_text.setText(operator2);
                                    if (net_class_2 != null) {
                                        dual_cell_enb_header.setVisibility(View.VISIBLE);
                                        dual_cell_enb_text.setVisibility(View.VISIBLE);
                                        dual_cell_lcid_text.setVisibility(View.VISIBLE);
                                        if (net_class_2.equals("4G")) {
                                            dual_cell_type_text.setText("LTE");
                                            dual_cell_pci_header.setText("PCI:");
                                            dual_cell_signal_strength_header.setText("RSRP:");

                                            dual_cell_arfcn_header.setText("EARFCN:");
                                            dual_cell_snr_text.setText(rssnr2);
                                            dual_cell_cqi_text.setText(cqi2);

                                            dual_cell_rsrq_header.setText("RSRQ:");
                                            dual_cell_rsrq_text.setText(rsrq2 + "dB");

                                            dual_cell_tac_header.setText("TAC:");
                                            dual_cell_tac_text.setText(tac2);

                                            dual_cell_enb_header.setText("eNodeB:");
                                            dual_cell_enb_text.setText(enb2);

                                            dual_cell_lcid_text.setText(lcid2);

                                        } else if (net_class_2.equals("3G")) {
                                            dual_cell_type_text.setText("WCDMA");
                                            dual_cell_pci_header.setText("PSC:");
                                            dual_cell_signal_strength_header.setText("RSCP");

                                            dual_cell_arfcn_header.setText("UARFCN:");
                                            dual_cell_snr_text.setText(" - ");
                                            dual_cell_cqi_text.setText(" - ");

                                            dual_cell_rsrq_header.setText("Ec/No:");
                                            dual_cell_rsrq_text.setText(" - ");

                                            dual_cell_tac_header.setText("LAC:");
                                            dual_cell_tac_text.setText(tac2);

                                            dual_cell_enb_header.setText("RNC-ID:");
                                            dual_cell_enb_text.setText(enb2);

                                            dual_cell_lcid_text.setText(" - ");

                                        } else if (net_class_2.equals("2G")) {
                                            dual_cell_type_text.setText("GSM");
                                            dual_cell_pci_header.setText("PCI:");
                                            dual_cell_signal_strength_header.setText("RSSI");

                                            dual_cell_arfcn_header.setText("ARFCN:");
                                            dual_cell_snr_text.setText(" - ");
                                            dual_cell_cqi_text.setText(" - ");

                                            dual_cell_rsrq_header.setText("RSRQ");
                                            dual_cell_rsrq_text.setText(" - ");

                                            dual_cell_tac_header.setText("LAC:");
                                            dual_cell_tac_text.setText(tac2);

                                            dual_cell_enb_header.setText("BSIC:");
                                            dual_cell_enb_text.setText(enb2);

                                            dual_cell_lcid_text.setText(" - ");
                                        } else if (net_class_2.equals("5G")) {
                                            dual_cell_type_text.setText("NR");
                                            dual_cell_signal_strength_header.setText("SSRSRP:");
                                            dual_cell_arfcn_header.setText("NRARFCN:");
                                            dual_cell_pci_header.setText("PCI:");
                                            dual_cell_snr_text.setText(rssnr2);
                                            dual_cell_cqi_text.setText(cqi2);
                                            dual_cell_rsrq_header.setText("SSRSRQ:");
                                            dual_cell_rsrq_text.setText(rsrq2 + "dB");
                                            dual_cell_tac_header.setText("TAC:");
                                            dual_cell_tac_text.setText(tac2);

                                            dual_cell_enb_header.setVisibility(View.GONE);
                                            dual_cell_enb_text.setVisibility(View.GONE);
                                            dual_cell_lcid_text.setVisibility(View.GONE);
                                        } else {
                                            dual_cell_type_text.setText("UNKNOWN");
                                            dual_cell_pci_header.setText("PCI:");
                                            dual_cell_signal_strength_header.setText("Signal Strength");
                                            dual_cell_arfcn_header.setText("ARFCN:");
                                            dual_cell_snr_text.setText(" - ");
                                            dual_cell_cqi_text.setText(" - ");

                                            dual_cell_rsrq_header.setText("RSRQ");
                                            dual_cell_rsrq_text.setText(" - ");

                                            dual_cell_tac_header.setText("TAC:");
                                            dual_cell_tac_text.setText(" - ");

                                            dual_cell_enb_header.setText("eNodeB:");
                                            dual_cell_enb_text.setText(" - ");

                                            dual_cell_lcid_text.setText(" - ");
                                        }
                                        dual_cell_signal_strength_text.setText(signal_strength2);
                                        dual_cellid_text.setText(cellid2);
                                        dual_cell_arfcn_text.setText(arfcn2);
                                        dual_cell_signal_level_text.setText(level2);
                                        dual_cell_pci_text.setText(pci2);
                                        if (level2 != null) {
                                            if (level2.equals("1")) {
                                                dual_cell_signal_indicator.setImageResource(R.drawable.signal_indicator_1);
                                            } else if (level2.equals("2")) {
                                                dual_cell_signal_indicator.setImageResource(R.drawable.signal_indicator_2);
                                            } else if (level2.equals("3")) {
                                                dual_cell_signal_indicator.setImageResource(R.drawable.signal_indicator_3);
                                            } else if (level2.equals("4")) {
                                                dual_cell_signal_indicator.setImageResource(R.drawable.signal_indicator_4);
                                            } else {
                                                dual_cell_signal_indicator.setImageResource(R.drawable.signal_indicator_0);
                                            }
                                        }


                                    }
                                } else {
                                    // For a single SIM, the second box is hidden and cleared and
                                    // the SIM 1 labels are applied again for the same class;
                                    // cell_type_text keeps the value set earlier. If the dual
                                    // preference is on, the second box is shown again, its values
                                    // are rewritten from the SIM 2 fields currently held, and the
                                    // dual indicator turns green.
                                    dual_cell_box.setVisibility(View.GONE);
                                    clearDualCellBox();
                                    cell_operator_header.setText("Operator:");
                                    if (net_class_1 != null) {
                                        if (net_class_1.equals("4G")) {
                                            cell_signal_strength_header.setText("RSRP:");
                                            cell_arfcn_header.setText("EARFCN:");
                                            cell_pci_header.setText("PCI:");
                                            cell_snr_text
                                                    .setText(rssnr);
                                            cell_cqi_text
                                                    .setText(cqi);
                                            cell_rsrq_header
                                                    .setText("RSRQ:");
                                            cell_rsrq_text
                                                    .setText(rsrq1 + "dB");
                                            cell_tac_header
                                                    .setText("TAC:");
                                            cell_tac_text
                                                    .setText(tac1);
                                            cell_enb_header
                                                    .setText("eNodeB:");
                                            cell_enb_text
                                                    .setText(enb1);
                                            cell_lcid_text
                                                    .setText(lcid1);
                                        } else if (net_class_1.equals("3G")) {
                                            cell_pci_header.setText("PSC:");
                                            cell_arfcn_header.setText("UARFCN:");
                                            cell_signal_strength_header.setText("RSCP");
                                            cell_snr_text.setText(" - ");
                                            cell_cqi_text.setText(" - ");
                                            cell_rsrq_header
                                                    .setText("Ec/No:");
                                            cell_rsrq_text
                                                    .setText(" - ");
                                            cell_enb_text.setText(" - ");

                                            cell_tac_header
                                                    .setText("LAC:");
                                            cell_tac_text
                                                    .setText(tac1);

                                            cell_enb_header
                                                    .setText("RNC-ID:");
                                            cell_enb_text
                                                    .setText(enb1);
                                            cell_lcid_text
                                                    .setText(" - ");

                                        } else if (net_class_1.equals("2G")) {
                                            cell_pci_header.setText("PCI:");
                                            cell_arfcn_header.setText("ARFCN:");
                                            cell_signal_strength_header.setText("RSSI");
                                            cell_snr_text.setText(" - ");
                                            cell_cqi_text.setText(" - ");
                                            cell_rsrq_header
                                                    .setText("RSRQ:");
                                            cell_rsrq_text
                                                    .setText(" - ");
                                            cell_enb_text.setText(" - ");

                                            cell_tac_header
                                                    .setText("LAC:");
                                            cell_tac_text
                                                    .setText(tac1);

                                            cell_enb_header
                                                    .setText("BSIC:");
                                            cell_enb_text
                                                    .setText(enb1);
                                            cell_lcid_text
                                                    .setText(" - ");

                                        } else if (net_class_1.equals("5G")) {
                                            cell_signal_strength_header.setText("SSRSRP:");
                                            cell_arfcn_header.setText("NRARFCN:");
                                            cell_pci_header.setText("PCI:");
                                            cell_snr_text.setText(rssnr);
                                            cell_cqi_text.setText(cqi);
                                            cell_rsrq_header.setText("SSRSRQ:");
                                            cell_rsrq_text.setText(rsrq1 + "dB");
                                            cell_tac_header.setText("TAC:");
                                            cell_tac_text.setText(tac1);
                                            cell_enb_header.setVisibility(View.GONE);
                                            cell_enb_text.setVisibility(View.GONE);
                                            status_lcid_header.setVisibility(View.GONE);
                                            cell_lcid_text.setVisibility(View.GONE);
                                        } else {
                                            cell_arfcn_header.setText("ARFCN:");
                                            cell_pci_header.setText("PCI:");
                                            cell_signal_strength_header.setText("Signal Strength");
                                            cell_snr_text.setText(" - ");
                                            cell_cqi_text.setText(" - ");
                                            cell_rsrq_header
                                                    .setText("RSRQ:");
                                            cell_rsrq_text
                                                    .setText(" - ");
                                            cell_enb_text.setText(" - ");
                                            cell_tac_header
                                                    .setText("TAC:");
                                            cell_tac_text
                                                    .setText(" - ");
                                            cell_enb_header
                                                    .setText("eNodeB:");
                                            cell_enb_text
                                                    .setText(" - ");
                                            cell_lcid_text.setText(" - ");
                                        }


                                        cell_signal_strength_text
                                                .setText(signal_strength);
                                    }
                                    cell_cellid_text
                                            .setText(cellid1);
                                    cell_arfcn_text
                                            .setText(arfcn1);
                                    cell_signal_level_text
                                            .setText(level1);
                                    cell_pci_text
                                            .setText(pci1);

                                    if (PreferenceManager.getDual_measurements().equals("true")) {

                                        dual_cell_box.setVisibility(View.VISIBLE);
                                        cell_operator_header.setText("Operator 1:");
                                        dual_sim_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));

                                        if (net_class_2 != null) {
                                            if (net_class_2.equals("4G")) {

                                                dual_cell_pci_header.setText("PCI:");
                                                dual_cell_signal_strength_header.setText("RSRP:");

                                                dual_cell_arfcn_header.setText("EARFCN:");
                                                dual_cell_snr_text.setText(rssnr2);
                                                dual_cell_cqi_text.setText(cqi2);

                                                dual_cell_rsrq_header.setText("RSRQ:");
                                                dual_cell_rsrq_text.setText(rsrq2 + "dB");

                                                dual_cell_tac_header.setText("TAC:");
                                                dual_cell_tac_text.setText(tac2);

                                                dual_cell_enb_header.setText("eNodeB:");
                                                dual_cell_enb_text.setText(enb2);

                                                dual_cell_lcid_text.setText(lcid2);

                                            } else if (net_class_2.equals("3G")) {
                                                dual_cell_pci_header.setText("PSC:");
                                                dual_cell_signal_strength_header.setText("RSCP");

                                                dual_cell_arfcn_header.setText("UARFCN:");
                                                dual_cell_snr_text.setText(" - ");
                                                dual_cell_cqi_text.setText(" - ");

                                                dual_cell_rsrq_header.setText("Ec/No:");
                                                dual_cell_rsrq_text.setText(" - ");

                                                dual_cell_tac_header.setText("LAC:");
                                                dual_cell_tac_text.setText(tac2);

                                                dual_cell_enb_header.setText("RNC-ID:");
                                                dual_cell_enb_text.setText(enb2);

                                                dual_cell_lcid_text.setText(" - ");

                                            } else if (net_class_2.equals("2G")) {
                                                dual_cell_pci_header.setText("PCI:");
                                                dual_cell_signal_strength_header.setText("RSSI");

                                                dual_cell_arfcn_header.setText("ARFCN:");
                                                dual_cell_snr_text.setText(" - ");
                                                dual_cell_cqi_text.setText(" - ");

                                                dual_cell_rsrq_header.setText("RSRQ");
                                                dual_cell_rsrq_text.setText(" - ");

                                                dual_cell_tac_header.setText("LAC:");
                                                dual_cell_tac_text.setText(tac2);

                                                dual_cell_enb_header.setText("BSIC:");
                                                dual_cell_enb_text.setText(enb2);

                                                dual_cell_lcid_text.setText(" - ");
                                            } else {
                                                dual_cell_pci_header.setText("PCI:");
                                                dual_cell_signal_strength_header.setText("Signal Strength");
                                                dual_cell_arfcn_header.setText("ARFCN:");
                                                dual_cell_snr_text.setText(" - ");
                                                dual_cell_cqi_text.setText(" - ");

                                                dual_cell_rsrq_header.setText("RSRQ");
                                                dual_cell_rsrq_text.setText(" - ");

                                                dual_cell_tac_header.setText("TAC:");
                                                dual_cell_tac_text.setText(" - ");

                                                dual_cell_enb_header.setText("eNodeB:");
                                                dual_cell_enb_text.setText(" - ");

                                                dual_cell_lcid_text.setText(" - ");
                                            }

                                            dual_cell_signal_strength_text.setText(signal_strength2);
                                            dual_cellid_text.setText(cellid2);
                                            dual_cell_arfcn_text.setText(arfcn2);
                                            dual_cell_signal_level_text.setText(level2);
                                            dual_cell_pci_text.setText(pci2);

                                        }
                                    }

                                }
                                try {
                                    // "-" (no list), "[]" (an empty one) and the filler of a window
                                    // without radios (" - " or "not available") mean no neighbour
                                    // cells, and in that case the list is emptied and the box hidden.
                                    if (neig_cids != null && !neig_cids.equals("-") && !neig_cids.equals("[]")
                                            && !neig_cids.equals(" - ") && !neig_cids.equals("not available")) {
                                        // stringToArray strips every square bracket and splits on
                                        // commas, so "[7+101,3+-1]" becomes "7+101" and "3+-1";
                                        // spaces after commas stay in the pieces. If any of the
                                        // other three lists is shorter than the cid list, the loop
                                        // throws, and the catch logs it without calling
                                        // notifyDataSetChanged.
                                        neig_cids_list = stringToArray(neig_cids);
                                        neig_pcis_list = stringToArray(neig_pcis);
                                        neig_mncs_list = stringToArray(neig_mncs);
                                        neig_rssis_list = stringToArray(neig_rssis);

                                        neighboring_box.setVisibility(View.VISIBLE);
                                        // The count is the number of comma-separated cid entries,
                                        // for example "(2)" for a two-entry list.
                                        neig_number.setText("(" + (neig_cids_list.length) + ")");
                                        neighboringHelpers.clear();
                                        neig_pci_header.setText("PCI");
                                        neig_signal_header.setText("RSRP");
                                        // Each cid entry has the form "tech+cid". "7+101" gives
                                        // tech LTE and cid 101. An entry containing "-1" anywhere,
                                        // such as "3+-1", keeps the dash cid and gives tech GSM.
                                        // An entry without '+' throws at substring.
                                        for (int i = 0; i < neig_cids_list.length; i++) {
                                            String n_cid = "-";
                                            String n_mnc = null;
                                            String n_tech = null;
                                            String n_pci = null;
                                            String n_signal = null;
                                            if (neig_cids_list[i].contains("-1")) {
                                                n_cid = "-";
                                                n_tech = neig_cids_list[i].substring(0, neig_cids_list[i].indexOf("+"));

                                            } else {
                                                n_cid = neig_cids_list[i].substring(neig_cids_list[i].indexOf("+") + 1);
                                                Log.i("EDA_app_edaMainActivity", "current_n_cid: " + n_cid);
                                                n_tech = neig_cids_list[i].substring(0, neig_cids_list[i].indexOf("+"));
                                            }
                                            // The tech prefix is matched by containment in the
                                            // order 7, 2, 3, 5. A prefix holding more than one of
                                            // these digits takes the first match, and a prefix
                                            // holding none of them shows UNKNOWN.
                                            if (n_tech != null) {
                                                if (n_tech.contains("7"))
                                                    n_tech = "LTE";
                                                else if (n_tech.contains("2"))
                                                    n_tech = "WCDMA";
                                                else if (n_tech.contains("3"))
                                                    n_tech = "GSM";
                                                else if (n_tech.contains("5"))
                                                    n_tech = "NR";
                                                else
                                                    n_tech = "UNKNOWN";

                                            }
                                            // MNC and PCI become a dash when they contain "-1"
                                            // anywhere, but the signal does only when it is
                                            // exactly "-1". The unit is always appended, so "-95"
                                            // shows as "-95dBm" and a missing signal as "-dBm".
                                            n_mnc = neig_mncs_list[i];

                                            if (n_mnc.contains("-1"))
                                                n_mnc = "-";

                                            n_pci = neig_pcis_list[i];
                                            if (n_pci.contains("-1"))
                                                n_pci = "-";

                                            n_signal = neig_rssis_list[i];

                                            if (n_signal.equals("-1"))
                                                n_signal = "-";
                                            neighboringHelpers.add(new neighboringHelper(n_tech, n_mnc, n_cid, n_signal + "dBm", n_pci));
                                        }
                                    } else {
                                        neighboringHelpers.clear();
                                        neighboring_box.setVisibility(View.GONE);
                                    }
                                    neighboringAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("EDA_app_edaMainActivity", e.toString());
                                    logger.sendLog("ERROR", "edaMainActivity", e.toString());
                                }
                                // The sensor box is shown on every trace, with a unit appended to
                                // each value as received; for example "1013.2" becomes "1013.2
                                // hPa".
                                sensor_box.setVisibility(View.VISIBLE);
                                status_pressure_text
                                        .setText(pressure + " hPa");
                                status_light_text
                                        .setText(light + " lx");
                                status_humidity_text
                                        .setText(humidity + " %");
                                status_temperature_text
                                        .setText(temperature + " \u00b0C");

                                // Tells LOGS_INTENT listeners to refresh their logs. The speed
                                // test case does the same at each of its redraw points.
                                sendLogsResult(true);
                            }

                            break;
                        case "ACTION_SHOW_WIFI":

                            // The Wi-Fi box is filled only when Wi-Fi is the active network and
                            // arePoliciesFetched returns 2, the value for which onResume shows
                            // Stop. Otherwise the box keeps its current state. An SSID containing
                            // "unknown ssid" is skipped; this covers the placeholder the platform
                            // reports when the name cannot be read.
                            if ((isWifiConnected() && PreferenceManager.arePoliciesFetched() == 2)) {
                                String ssid = Scheduler.SSID;
                                if (ssid != null && !ssid.contains("unknown ssid")) {
                                    wifi_box.setVisibility(View.VISIBLE);
                                    SSID = Scheduler.SSID;
                                    BSSID = Scheduler.BSSID;
                                    LinkSpeed = Scheduler.LinkSpeed;            //units Mbps
                                    Rssi = Scheduler.Rssi;
                                    Frequency = Scheduler.Frequency;
                                    ip = Scheduler.ip;
                                    channelWidth = Scheduler.channelWidth;
                                    capabilities = Scheduler.capabilities;

                                    wifi_box.setVisibility(View.VISIBLE);
                                    wifi_ssid_text.setText(SSID);
                                    wifi_bssid_text.setText(BSSID);
                                    wifi_linkspeed_text.setText(LinkSpeed + " " + "Mbps");
                                    wifi_ip_text.setText(ip);
                                    wifi_capabilities_text.setText(capabilities);
                                    wifi_frequency_text.setText(Frequency + " " + "MHz");
                                    wifi_rssi_text.setText(Rssi + " " + "dBm");
                                    wifi_channelwidth_text.setText(channelWidth + " " + "MHz");
                                }
                            }

                            break;
                        case "AUTHENTICATION_SERVICE_INTENT3":
                            String authentication_code = intent.getStringExtra("AUTHENTICATION_SERVICE_ACTIVATION_CODE");

                            // The text "not activated" shows the activation stub. Any other value
                            // is taken as the activation code: the cards are rebuilt, the drawer
                            // items made visible, the activated stub shown and the PMM table
                            // redrawn from the stored events. A missing extra changes nothing.
                            if (authentication_code != null) {
                                if (authentication_code.equals("not activated")) {
                                    ViewStubShow(activationStub);
                                } else {
                                    Log.i("EDA_app_edaMainActivity", "activated");
                                    current_policy_activation_code = authentication_code;

                                    activatedItems.clear();
                                    deviceInfo.clear();
                                    activatedItems.add(new statusHelper("Activation Code", current_policy_activation_code));
                                    // From API level Q up, the card shows the stored EDA ID, and
                                    // below that the IMSI. The activate button and openSession
                                    // apply the same rule.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        activatedItems.add(new statusHelper("EDA ID", PreferenceManager.getedaID()));

                                    } else {
                                        activatedItems.add(new statusHelper("IMSI", IMSI));

                                    }
                                    deviceInfo.add(new statusHelper("SIM Operator", getOperator()));
                                    deviceInfo.add(new statusHelper("Manufacturer", manufacturer));
                                    deviceInfo.add(new statusHelper("Model", model));
                                    deviceInfo.add(new statusHelper("API Version", Integer.toString(api)));
                                    activatedAdapter.notifyDataSetChanged();
                                    deviceAdapter.notifyDataSetChanged();
                                    eda_activation_status = true;

                                    eda_periodic.setVisible(true);
                                    eda_headSpin.setVisible(true);
                                    start_stop.setVisible(true);
                                    eda_exit.setVisible(true);
                                    eda_manual.setVisible(true);

                                    ViewStubShow(activatedStub);
                                    Objects.requireNonNull(getSupportActionBar()).setTitle("EDA Activation");

                                    try {
                                        updatePmmTable(PreferenceManager.getPmmEvents());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e("EDA_app_edaMainActivity", e.toString());
                                        logger.sendLog("ERROR", "edaMainActivity", e.toString());
                                    }

                                }
                            }

                            break;
                        case "NETWORK_LOCATION_INTENT":
                            // One message string carries both states: "no_network" anywhere marks
                            // the network as lost, and "no_location" anywhere marks location as
                            // lost. For example, a message containing "WIFI" and "no_location"
                            // sets network_available true and location_available false. It also
                            // starts the Scheduler's Wi-Fi interval when Wi-Fi is the active
                            // network. The extra must be present.
                            String network_string_result = intent.getStringExtra("NETWORK_LOCATION_MESSAGE");
                            if (network_string_result.contains("no_network")) {
                                network_available = false;
                                // The flags change even before the options menu exists, but the
                                // warning icons, the orange indicator and the hiding of the trace
                                // boxes happen only once the matching warning item has been
                                // created.
                                if (network_warning != null) {
                                    network_warning.setVisible(true);
                                    status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_orange)));
                                    Log.w("EDA_app_edaMainActivity", "no_network!");
                                    logger.sendLog("INFO", "edaMainActivity", "no_network!");
                                }
                            } else {
                                network_available = true;
                                if (network_warning != null)
                                    network_warning.setVisible(false);
                                if (network_string_result.contains("WIFI")) {
                                    if (!isWifiConnected()) {
                                        wifi_box.setVisibility(View.GONE);
                                    } else {
                                        Scheduler.getInstance(context).WifiInterval();
                                    }
                                } else {
                                    wifi_box.setVisibility(View.GONE);
                                    Log.i("EDA_app_edaMainActivity", "data network");
                                }
                            }
                            String gps_string_result = intent.getStringExtra("NETWORK_LOCATION_MESSAGE");
                            if (gps_string_result.contains("no_location")) {
                                location_available = false;
                                if (gps_warning != null) {
                                    gps_warning.setVisible(true);
                                    status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_orange)));

                                    // Hidding cell stuff if location is not available and the signal trace service is running.
                                    if (ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName())) {
                                        location_box.setVisibility(View.GONE);
                                        cell_box.setVisibility(View.GONE);
                                        neighboring_box.setVisibility(View.GONE);
                                        neighboringHelpers.clear();
                                    }

                                    Log.w("EDA_app_edaMainActivity", "no_location!");
                                    logger.sendLog("INFO", "edaMainActivity", "no_location!");
                                }
                            } else {
                                // Regaining location shows the location box only when gps_warning
                                // already exists.
                                location_available = true;
                                if (gps_warning != null) {
                                    gps_warning.setVisible(false);
                                    location_box.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        case "HEADSPIN_SESSION_ENDED":
                            // Opens the session summary screen with the session id and the start
                            // and end times read from preferences when the broadcast arrives.
                            startActivity(new Intent(edaMainActivity.this, HeadspinActivity.class)
                                    .putExtra("session_id", PreferenceManager.getHeadspinSessionId())
                                    .putExtra("session_start_time", PreferenceManager.getHeadspinStartTime())
                                    .putExtra("session_end_time", PreferenceManager.getHeadspinEndTime()));
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // Each action listed here reaches the receiver; a name added here without a matching case
        // ends in the default branch.
        IntentFilter filter = new IntentFilter();

        filter.addAction("SIGNAL_TRACE_SERVICE_INTENT");
        filter.addAction("PMM_EVENTS_CHANGED_INTENT");
        filter.addAction("ACTION_SHOW_WIFI");
        filter.addAction("SCHEDULER_INTENT");
        filter.addAction("SPEEDTEST_SERVICE_INTENT");
        filter.addAction("NETWORK_LOCATION_INTENT");
        filter.addAction("ACTION_STOP_SERVICE");
        filter.addAction("ACTION_KILL_EDA");
        filter.addAction("HEADSPIN_SESSION_ENDED");
        filter.addAction("ACTION_STOP_SERVICE");
        filter.addAction("DATA_NETWORK_INTENT");
        filter.addAction("AZURE_INTENT");
        filter.addAction("AUTHENTICATION_SERVICE_INTENT3");
        filter.addAction("SERVER_UNAVAILABLE_INTENT");
        filter.addAction("NO_POLICY_INTENT");
        filter.addAction("PREFERENCE_MANAGER_INTENT");

        // Registered on the LocalBroadcastManager instance, so only broadcasts sent through
        // LocalBroadcastManager inside this app reach it. onDestroy unregisters the same receiver
        // object.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                filter);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction( LocationManager.PROVIDERS_CHANGED_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        // Registered with the activity context for system broadcasts, so onDestroy must remove it
        // with unregisterReceiver.
        registerReceiver( networkChangeReceiver, intentFilter);


        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's home button to the drawer, and syncState makes the icon
        // match the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // These items come from the drawer menu itself. Start/Stop, periodic, nav_headspin and
        // manual stay hidden until activation succeeds, and refresh hides them again; the exit
        // item is not hidden here.
        start_stop = navigationView.getMenu().findItem(R.id.nav_stop);
        eda_exit = navigationView.getMenu().findItem(R.id.nav_exit);
        eda_manual = navigationView.getMenu().findItem(R.id.nav_manual);
        eda_periodic = navigationView.getMenu().findItem(R.id.nav_periodic);
        eda_headSpin = navigationView.getMenu().findItem(R.id.nav_headspin);
        eda_periodic.setVisible(false);
        eda_headSpin.setVisible(false);
        start_stop.setVisible(false);
        eda_manual.setVisible(false);


        Button activate_button = findViewById(R.id.activate_button);

        activate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is trimmed and must be non-empty. activateCode returns at once and the
                // server answers later, so the cards are filled with the entered code before the
                // server has accepted it; a rejected code only produces a toast from the callback.
                String a_code=activation_code.getText().toString();

                a_code=a_code.trim();
                if(!a_code.isEmpty()) {
                    activateCode(getApplicationContext(), a_code);

                    current_policy_activation_code = a_code;
                    activatedItems.clear();
                    deviceInfo.clear();
                    activatedItems.add(new statusHelper("Activation Code", current_policy_activation_code));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        activatedItems.add(new statusHelper("EDA ID", PreferenceManager.getedaID()));

                    } else {
                        activatedItems.add(new statusHelper("IMSI", IMSI));

                    }
                    deviceInfo.add(new statusHelper("SIM Operator", getOperator()));
                    deviceInfo.add(new statusHelper("Manufacturer", manufacturer));
                    deviceInfo.add(new statusHelper("Model", model));
                    deviceInfo.add(new statusHelper("API Version", Integer.toString(api)));

                    activatedAdapter.notifyDataSetChanged();
                    deviceAdapter.notifyDataSetChanged();
                }else{
                    ToastMaker.makeToastLong(getString(R.string.eda_code_empty));
                }

            }
        });

        Button qr_button = findViewById(R.id.qr_button);

        qr_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
                // The request code tags this scan so its result can be recognised when it returns to
                // this activity.
                startActivityForResult(intent, BARCODE_READER_REQUEST_CODE);
            }
        });


        fm = getSupportFragmentManager();
    }

    /**
     * Runs on each return to the foreground and reselects the status tab of the bottom menu.
     * setSelectedItemId also calls the item listener that the periodic test item attached, if
     * there is one.
     */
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
    protected void onResume() {
        // Applies only once the device counts as activated. arePoliciesFetched values 0 and 1 set
        // the title to Start, with 1 also showing the no-policy toast, and 2 sets it to Stop. Any
        // other value leaves the title as it is.
        super.onResume();
        Log.i("EDA_app_edaMainActivity", "onResume");
        logger.sendLog("INFO", "edaMainActivity", "onResume");
        if (eda_activation_status) {

            if (PreferenceManager.arePoliciesFetched() == 0) {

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
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        Log.i("EDA_app_edaMainActivity", "OnStop");
        logger.sendLog("INFO", "edaMainActivity", "OnStop");
        super.onStop();
    }

    // Unregister receivers when activity gets destroyed.
    @Override
    protected void onDestroy() {
        // Only the two receivers registered in onCreate are released here. The battery receiver
        // removes itself on delivery, and static fields such as fm keep referring to this
        // instance.
        super.onDestroy();
        Log.i("EDA_app_edaMainActivity", "OnDestroy");
        logger.sendLog("INFO", "edaMainActivity","OnDestroy");
        //Unregister receiver from LocalBroadcastManager (receives intents from Local Broadcast Manager).
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        //Unregister networkChangeReceiver (receives intents from wifi/data networks).
        unregisterReceiver(networkChangeReceiver);
    }

    // Inflates the connectivity menu and shows the GPS warning when no location is available.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eda_connectivity_menu, menu);
        // Both warning items start hidden. Only the GPS warning is checked here, through
        // GPSconnected, while the network warning waits for NETWORK_LOCATION_INTENT. Returning
        // true makes the menu display.
        gps_warning = menu.findItem(R.id.action_gps);
        gps_warning.setVisible(false);
        network_warning = menu.findItem(R.id.action_network);
        network_warning.setVisible(false);
        if (GPSconnected()) {
        } else {
            location_available = false;
            if (gps_warning !=null){
                gps_warning.setVisible(true);
                status_indicator.setTextColor(Color.parseColor(getString( R.string.eda_orange )));
            }
        }
        return true;
    }

    // Defines click behaviour of all Navigation Drawer items.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Shows the activated stub once the device counts as activated, and the code entry stub
        // otherwise.
        if (id == R.id.nav_activation) {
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
        else if (id == R.id.nav_refresh) {
            // Reset, Start, Stop, Support, Exit and the ongoing-measurement notice are each an
            // eda_dialog chosen by a name string and shown under the tag "dialog". This method
            // only creates and shows the dialog.
            FragmentManager fm = getSupportFragmentManager();
            eda_dialog dialog = eda_dialog.newInstance("Reset");
            dialog.show(fm, "dialog");
            Log.i("EDA_app_edaMainActivity", "pressed Reset");
            logger.sendLog("INFO", "edaMainActivity","pressed Reset");
        }
        else if (id == R.id.nav_stop) {
            // Offers Start when neither the signal trace service nor the speed test service is
            // running, and Stop otherwise. The tapped item is kept in start_stop so its title can
            // be changed later.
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
            // Every tap on this item rebuilds the server spinner adapter and replaces the click
            // and tab listeners, so listeners do not pile up.
            ViewStubShow(manualStub);
            measurement_pressed = false;
            Objects.requireNonNull( getSupportActionBar() ).setTitle( "EDA Manual Test" );
            Log.i("EDA_app_edaMainActivity", "pressed: Manual Test");
            logger.sendLog("INFO", "edaMainActivity","pressed: Manual Test");
            Spinner spinner = findViewById(R.id.servers_spinner);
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
                    // A manual test can start only while no automatic measurement service is
                    // running. The results screen and ManualTestService receive the same
                    // preselected server, which is null if the spinner has not reported a
                    // selection yet. The zero enter animation and the fade_out exit replace the
                    // default transition.
                    if (!ProcessUtil.isServiceRunning(SignalTraceService.class.getCanonicalName())
                            && !ProcessUtil.isServiceRunning(SpeedtestService.class.getCanonicalName())) {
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
            action_bar_manual.setSelectedItemId(R.id.bottom_navigation_test);
            // Returning false tells BottomNavigationView not to mark the tapped item as selected
            // by itself. The test tab is checked explicitly, and the results tab opens
            // ManualResultsActivity with Automatic ongoing set when either automatic service is
            // running.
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
                            manualResults.putExtra("Automatic ongoing", true);
                        }
                        startActivity(manualResults);
                        //start activity without animation
                        overridePendingTransition(0, android.R.anim.fade_out);
                    }
                    return false;
                }
            });
        }
        else if (id == R.id.nav_periodic) {
            // Shows the periodic stub and wires its bottom menu: policies and measurements open
            // their own screens, and status stays on this screen.
            ViewStubShow(periodicStub);
            measurement_pressed = false;
            Objects.requireNonNull( getSupportActionBar() ).setTitle( "EDA Periodic Test" );
            Log.i("EDA_app_edaMainActivity", "pressed: Periodic Test");
            logger.sendLog("INFO", "edaMainActivity","pressed: Periodic Test");
            //        This sub-menu concerns the connectivity status. Policies redirection, measurement results and current state.
            BottomNavigationView action_bar = findViewById(R.id.new_bottom_menu_view);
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
                        Intent logs_screen = new Intent(edaMainActivity.this, LogsActivity.class);
                        startActivity(logs_screen);
                        //start activity without animation
                        overridePendingTransition(0, android.R.anim.fade_out);
                    }
                    else if (id == R.id.bottom_navigation_status) {
                        item.setChecked(true);
                    }
                    return false;
                }
            });
            // When neither location provider is enabled, location_available is cleared and the
            // indicator turned orange before the policy state is drawn.
            if(GPSconnected()){
            }
            else{
                location_available = false;
                status_indicator.setTextColor(Color.parseColor(getString( R.string.eda_orange )));
            }
            if(eda_activation_status) {
                //check if there is a valid policy and handle the respective ui info
                int check = PreferenceManager.arePoliciesFetched();
                // The toasts and texts treat 0 as policies that could not be retrieved, 1 as no
                // active policy and 2 as an active one. Any other value changes no boxes, but the
                // policy labels that follow are still written.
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
                        clearCellBox();
                        clearDualCellBox();
                        neighboringHelpers.clear();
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
                        // Only the policy box is shown; the measurement boxes wait for the next
                        // broadcast.
                        policy_box.setVisibility(View.VISIBLE);
                        policy_id_text.setText(PreferenceManager.getCurrent_policy_ID());
                        policy_type_text.setText(PreferenceManager.getCurrent_policy_type());
                        break;
                }
                // The current policy type must be non-null. "Speedtest" selects the interval and
                // cut-off labels with the bboxes flag; any other type selects parking mode,
                // frequency and log duration with the parking_mode flag.
                if (!PreferenceManager.getCurrent_policy_type().equals("Speedtest")){
                    //Signal Strength policy
                    policy_parking_bboxes_header.setText("Parking Mode:");
                    policy_frequency_interval_header.setText("Frequency:");
                    policy_logduration_cutoftime_header.setText("Log Duration:");
                    if (ProbeService.action != null && ProbeService.action.value != null) {
                        policy_logduration_cutoftime_text.setText(ProbeService.action.value.logdurationmoving_duration + "s");
                        policy_frequency_interval_text.setText(ProbeService.action.value.signalstrengthmoving_duration + "s");
                    }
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
                policy_type = PreferenceManager.getCurrent_policy_type();
                policy_last_sync_text.setText(last_sync);
            } else {
                // Without activation only the status line changes and a toast appears; the
                // periodic stub is still shown.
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
        // Every branch ends here, so the drawer always closes after a selection and the event is
        // always reported as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    @SuppressLint("LogConditional")
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Spinner reports its initial position once it is laid out, so the first server in the
        // array becomes the preselected one without a tap.
        manualTestServer = (String) parent.getItemAtPosition(pos);
        Log.i("EDA_app_edaMainActivity", "manualTestServer" + manualTestServer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The GPS and network warning icons each open an eda_alert named for the problem; any
        // other item goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.action_gps) {
            FragmentManager fm = getSupportFragmentManager();
            eda_alert alert = eda_alert.newInstance("Gps");
            alert.show(fm, "dialog");
            return true;
        }
        if (itemId == R.id.action_network) {
            FragmentManager fm = getSupportFragmentManager();
            eda_alert alert = eda_alert.newInstance("Network");
            alert.show(fm, "dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onBackPressed() {
        // With the drawer closed, Back sends the user to the home screen instead of finishing, so
        // this activity and its receivers stay alive.
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 1 is the barcode capture
        if (requestCode == BARCODE_READER_REQUEST_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    activation_code.setText(barcode.displayValue);
                } else {
                    activation_code.getText().clear();
                    ToastMaker.makeToastLong(EDALib.getContext().getString(R.string.no_barcode_captured));
                }
            } else {
                Log.i("EDA_app_edaMainActivity", String.format(getString(R.string.barcode_error_format),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
                logger.sendLog("INFO", "edaMainActivity",
                        String.format(getString(R.string.barcode_error_format),
                                CommonStatusCodes.getStatusCodeString(resultCode))
                );

            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the activation request asynchronously and returns at once. It does nothing when the
     * phone-state or fine-location permission is missing or no TelephonyManager is available.
     * Retrofit delivers the callback on the main thread, so the callback can show toasts and call
     * openSession directly.
     */
    private void activateCode(Context context, String activation_code){
        Log.i("EDA_app_"+TAG,"activateCode");
        logger.sendLog("INFO", TAG, "activateCode");
        if(context!=null){

            if (!PermissionHandler.phoneStatePermissionGranted() || !PermissionHandler.fineLocationPermissionGranted()) {
                return;

            }
            Log.i("EDA_app_"+TAG,"permissions granted");
            logger.sendLog("INFO", TAG, "permissions granted");

            final TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tel==null){
                return;
            }

            String IMSI = PreferenceManager.getIMSI();
            // The stored IMSI must be non-null here, since contains is called on it. An IMSI
            // stored as "not available" is sent as an empty string.
            if (IMSI.contains("not available")) {
                IMSI = "";
            }

            RestClient rclient = new RestClient();
            rclient.newClient("https://device-api.example/device-api/")
                    .create(AuthenticationEndpoints.class)
                    .activate(activation_code, IMSI)
                    .enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                                if (response.code() == 404) {
                                    Log.i("EDA_app_"+TAG,"response.code()1 == 404");
                                    LocalBroadcastManager.getInstance(EDALib.getContext()).sendBroadcast((new Intent("SERVER_UNAVAILABLE_INTENT")));
                                } else if (response.code() == 500) {
                                    ToastMaker.makeToastLong("Internal server error.");
                                }
                                if (response.isSuccessful()) {
                                    // A successful body is checked for FAIL first, so a body
                                    // containing both FAIL and subscriptions counts as a failure,
                                    // and a failure that mentions Maximum gets its own message. A
                                    // body with subscriptions stores the code, reads eda_id from
                                    // the JSON, records it with the IMSI and code, and opens a
                                    // session. savePmmInfo then runs even if that JSON step threw.
                                    // A body with neither word is ignored.
                                    if (response.body() != null && !response.body().isEmpty()) {
                                        Log.i("EDA_app_"+TAG,"140720 response from activate"+ response.body());
                                        logger.sendLog("INFO", TAG, response.body());
                                        if (response.body().contains("FAIL")) {
                                            if (response.body().contains("Maximum"))
                                                ToastMaker.makeToastLong(EDALib.getContext().getString(R.string.eda_activation_maximum));
                                            else {
                                                ToastMaker.makeToastLong(EDALib.getContext().getString(R.string.eda_activation_failed));

                                            }


                                        } else if (response.body().contains("subscriptions")) {
                                            PreferenceManager.setActivationCode(activation_code);
                                            try{

                                                JSONObject json=new JSONObject(response.body());
                                                String eda_id=json.getString("eda_id");

                                                PreferenceManager.setedaID(eda_id);

                                                PreferenceManager.addEdaID(eda_id, PreferenceManager.getIMSI(), activation_code);
                                                openSession(tel);
                                            }catch(JSONException e){
                                                e.printStackTrace();
                                                Log.e("EDA_app_"+TAG,"140420 response json exception");
                                            }
                                            savePmmInfo(response.body());
                                        }
                                    }
                                } else {
                                    Log.i("EDA_app_"+TAG,"response is not successful 4");
                                    Log.i("EDA_app_"+TAG,"response: " + response.code());
                                    LocalBroadcastManager.getInstance(EDALib.getContext()).sendBroadcast((new Intent("SERVER_UNAVAILABLE_INTENT")));

                                }

                        }

                        @Override
                        public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                            Log.i("EDA_app_"+TAG,"onFailure 123");
                            LocalBroadcastManager.getInstance(EDALib.getContext()).sendBroadcast((new Intent("SERVER_UNAVAILABLE_INTENT")));

                        }
                    });





        }
    }

    /**
     * Needs a stored, non-empty activation code, which activateCode saves just before calling
     * this; without one, no request is sent.
     */
    private void openSession(final TelephonyManager telephonyManager) {
        Log.i("EDA_app_edaMainActivity", "openSession");
        logger.sendLog("INFO", "edaMainActivity", "openSession");
        String activationCode = PreferenceManager.getActivationCode();
        if (activationCode != null && !activationCode.isEmpty()) {
            AuthenticationEndpoints session = new RestClient().newClient("https://service.example/device-api/")
                    .create(AuthenticationEndpoints.class);
            Call<String> stringCall = session.session(activationCode, PreferenceManager.getIMSI(), PreferenceManager.getedaID());

            stringCall.enqueue(new Callback<String>() {
                @Override
                @SuppressLint("SyntheticAccessor")
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    if (response.code() == 404) {
                        Log.i("EDA_app_edaMainActivity", "response.code()2 == 404");
                        LocalBroadcastManager.getInstance(EDALib.getContext()).sendBroadcast(new Intent("SERVER_UNAVAILABLE_INTENT"));
                    }

                    if (response.isSuccessful()) {
                        String result = response.body();
                        if (result != null && !result.isEmpty()) {
                            // A FAIL body clears the stored activation code. A body with both OK
                            // and SharedAccessSignature marks the device activated, shows the
                            // drawer items and the activated stub, and hands everything from
                            // SharedAccessSignature onward to AzurePublisher. For example, "OK
                            // SharedAccessSignature sr=x" keeps "SharedAccessSignature sr=x". A
                            // successful body matching neither changes nothing, and an
                            // unsuccessful response sends SERVER_UNAVAILABLE_INTENT.
                            if (result.contains("FAIL")) {
                                PreferenceManager.setActivationCode("");
                            } else if (result.contains("OK") && result.contains("SharedAccessSignature")) {
                                ToastMaker.makeToastLong("Successful activation!");
                                status_text.setText("Waiting");
                                status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));
                                eda_activation_status = true;
                                eda_periodic.setVisible(true);
                                eda_headSpin.setVisible(true);
                                eda_manual.setVisible(true);
                                start_stop.setVisible(true);

                                activatedItems.clear();
                                deviceInfo.clear();

                                activatedItems.add(new statusHelper("Activation Code", current_policy_activation_code));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                    activatedItems.add(new statusHelper("EDA ID", PreferenceManager.getedaID()));

                                }else{
                                    activatedItems.add(new statusHelper("IMSI", IMSI));
                                }

                                deviceInfo.add(new statusHelper("SIM Operator", getOperator()));
                                deviceInfo.add(new statusHelper("Manufacturer",manufacturer));
                                deviceInfo.add(new statusHelper("Model",model));
                                deviceInfo.add(new statusHelper("API Version",Integer.toString(api)));

                                activatedAdapter.notifyDataSetChanged();
                                deviceAdapter.notifyDataSetChanged();
                                ViewStubShow(activatedStub);
                                Objects.requireNonNull(getSupportActionBar()).setTitle("EDA Activation");

                                // Keep the shared access signature part of the response
                                Constants.TEMP_RESULT = result.substring(result.indexOf("SharedAccessSignature")).trim();
                                AzurePublisher azurePublisher = AzurePublisher.getInstance(getApplicationContext());
                                azurePublisher.setSignature(Constants.TEMP_RESULT);
                                // AuthenticationService is stopped once the signature has been
                                // passed on; refresh starts it again.
                                Intent authSignService = new Intent(EDALib.getContext(), AuthenticationService.class);
                                stopService(authSignService);
                            }
                            return;
                        }
                        return;
                    }
                    Log.i("EDA_app_edaMainActivity", "response is not successful 5");
                    LocalBroadcastManager.getInstance(EDALib.getContext()).sendBroadcast(new Intent("SERVER_UNAVAILABLE_INTENT"));
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    Log.i("EDA_app_edaMainActivity", "onFailure x");
                    LocalBroadcastManager.getInstance(EDALib.getContext()).sendBroadcast(new Intent("SERVER_UNAVAILABLE_INTENT"));
                }
            });
        }
    }

    private void savePmmInfo(final String response_body) {
        // Reads subscriptions.pmm from the activation body. With status true, the six event flags
        // are stored in the order updatePmmTable expects and the table is drawn. With status
        // false, PMM is disabled, the events are cleared, the box is hidden and the connection
        // string is stored unless it is the text "null". A missing key throws JSONException, which
        // is logged, and nothing after that key is stored. The MQTT start check runs in every
        // case, using whatever connection string is stored.
        try {
            JSONObject response = new JSONObject(response_body);
            JSONObject pmm = response.getJSONObject("subscriptions").getJSONObject("pmm");
            String connectionString;
            Boolean status;
            // The capacity of 6 only sizes the list; the six add calls fill indices 0 to 5.
            ArrayList<Boolean> pmm_events = new ArrayList<>(6);
            status = pmm.getBoolean("status");
            connectionString = pmm.getString("connection_string");
            if (status != null && status) {
                PreferenceManager.setPmmEnabled(true);
                pmm_events.add(pmm.getBoolean("black_hole"));
                pmm_events.add(pmm.getBoolean("ping_pong"));
                pmm_events.add(pmm.getBoolean("mno_swap"));
                pmm_events.add(pmm.getBoolean("mno_aggregation"));
                pmm_events.add(pmm.getBoolean("video_quality"));
                pmm_events.add(pmm.getBoolean("smart_sota"));
                PreferenceManager.setPmmEvents(pmm_events);
                PreferenceManager.setMqttConnectionString(pmm.getString("connection_string"));

                updatePmmTable(pmm_events);
            }else {
                if(!connectionString.equals("null")){
                    PreferenceManager.setMqttConnectionString(connectionString);
                }
                 PreferenceManager.setPmmEnabled(false);
                PreferenceManager.setPmmEvents(null);
                pmm_box.setVisibility(View.GONE);
            }
            Log.i("EDA_app_edaMainActivity", "140420 saved pmm_status : " + PreferenceManager.getPmmEnabled());
            Log.i("EDA_app_edaMainActivity","140420 saved pmm_events : "+ PreferenceManager.getPmmEvents());
            Log.i("EDA_app_edaMainActivity","140420 saved connection_string : "
                    + (PreferenceManager.getMqttConnectionString() != null ? "set" : "null"));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("EDA_app_edaMainActivity", "140420 response json exception");
        }


        try {
            if (PreferenceManager.getMqttConnectionString() != null && !PreferenceManager.getMqttConnectionString().equals("null")) {
                Intent startMqttService = new Intent(this, MqttService.class);
                startService(startMqttService);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_edaMainActivity", e.toString());
            logger.sendLog("ERROR", "edaMainActivity", e.toString());


        }
    }

    public void updatePmmTable(ArrayList<Boolean> list) {
        // A null list is ignored. When PMM is disabled the box is hidden whatever the list holds.
        // Otherwise the list needs six non-null entries, and a true entry at index i shows the
        // checked icon on the i-th image in the order set in onCreate. A shorter list or a null
        // entry throws; the catch logs it, the icons already set stay, and the box keeps its
        // previous visibility.
        if (list != null) {
            try {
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
                    pmm_box.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("EDA_app_edaMainActivity", e.toString());
                logger.sendLog("ERROR", "edaMainActivity", e.toString());
            }
        }
    }

    public void start() {

        // Puts the screen into the running state. The HeadspinService check matches the one in
        // onCreate, dual measurements are turned off, the status shows Waiting and the title
        // becomes Stop. AuthenticationService is stopped and the loading screen opened. start_stop
        // is used without a null check, so this needs the menu items that onCreate sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (PreferenceManager.getHeadspinSerial() != null &&
                    PreferenceManager.getHeadspinIMEI() != null
                    && PreferenceManager.getHeadspinToken() != null
                    && !PreferenceManager.getHeadspinSerial().isEmpty() &&
                    !PreferenceManager.getHeadspinIMEI().isEmpty()
                    && !PreferenceManager.getHeadspinToken().isEmpty() &&
                    !ProcessUtil.isServiceRunning(HeadspinService.class.getCanonicalName())) {
                Intent headspinIntent = new Intent(edaMainActivity.this, HeadspinService.class);
                startService(headspinIntent);
            }
        } else {

            if (PreferenceManager.getHeadspinToken() != null
                    && !PreferenceManager.getHeadspinToken().isEmpty() &&
                    !ProcessUtil.isServiceRunning(HeadspinService.class.getCanonicalName())) {
                Intent headspinIntent = new Intent(edaMainActivity.this, HeadspinService.class);
                startService(headspinIntent);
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
        Intent authIntent = new Intent(getApplicationContext(), AuthenticationService.class);
        stopService(authIntent);
        startActivity(new Intent(edaMainActivity.this, eda_loading.class));

        try {
            IMSI = PreferenceManager.getIMSI();
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationManagerCompat.from(EDALib.getContext()).cancel(121);

    }

    public void stop() {

        // Called for ACTION_STOP_SERVICE with the value stop. Dual measurements are turned off and
        // the status shows Not Measuring in orange. Uploads through AzurePublisher stop first,
        // then each Scheduler task, and prepareBackground is called last. The menu title becomes
        // Start only when the item exists.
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
        Scheduler.getInstance(context).prepareBackground();
        ToastMaker.makeToastLong("Network Measurement has now stopped");
    }

    /**
     * Stops all measurements and services, clears the cache and relaunches the application
     */
    public void refresh() {

        // Runs in this order: stop uploads and Scheduler tasks, clear the policy ID and dual
        // state, and mark the device not activated. Then it empties both cards, stops the trace,
        // speed test and authentication services, deletes the cache and opens the loading screen.
        // Finally it hides the drawer items, relaunches the app's launch activity and starts the
        // authentication service again.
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
        stopService(traceIntent);
        stopService(speedIntent);
        stopService(authIntent);
        // Delete the cache
        String fileToBeWritten = PreferenceManager.getFileToBeWritten();
        FileUtils.deleteQuietly(getCacheDir());
        PreferenceManager.setFileToBeWritten(fileToBeWritten);
        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is saved before the relaunch, and the
        // relaunched onCreate opens the loading screen instead of the terms screen.
        sharedPreferences.edit().putBoolean("isFirstRun", false).commit();

        startActivity(new Intent(this, eda_loading.class));


        status_text.setText("Waiting");
        status_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));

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
        // getLaunchIntentForPackage returns the app's launcher entry, and FLAG_ACTIVITY_CLEAR_TOP
        // clears the activities above it when it is already in the task.
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        //Restart the authentication service
        Intent authRestartIntent = new Intent(context, AuthenticationService.class);
        startService(authRestartIntent);

    }

    public void refreshPolicies() {
        // Stops the periodic policy fetch, starts it again with 30 and requests an immediate
        // fetch. The title is set to Stop without a null check, so the menu items must already
        // exist.
        Scheduler.getInstance(EDALib.getContext()).stopFetch();
        Scheduler.getInstance(EDALib.getContext()).startFetch(30);
        Scheduler.getInstance(EDALib.getContext()).scheduleReceiver.fetchNow();

        eda_send = true;
        signal_latency = false;
        start_stop.setTitle("Stop");

    }

    public void startDualSim(View view) {
        // Toggles dual measurements; when they are on, they are turned off. Otherwise TelephonyApi
        // checks the current policy type. Results 1 to 5 each show their message and change
        // nothing. Any other result turns dual measurements on, refreshes policies when parking
        // mode is set and turns the indicator green.
        if (PreferenceManager.getDual_measurements().equals("true")) {

            PreferenceManager.setDual_measurements("false");
            ToastMaker.makeToastLong("Dual Measurements stopping");
            dual_sim_indicator.setTextColor(Color.parseColor(getString(R.string.eda_red)));
            dual_cell_box.setVisibility(View.GONE);

        } else {
            TelephonyManager telephonyManager = (TelephonyManager)
                    getLayoutInflater().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            TelephonyApi telephonyApi = new TelephonyApi(telephonyManager);
            int dualMeasurementCheck = telephonyApi.isDualMeasurementPossible(PreferenceManager.getCurrent_policy_type());

            switch (dualMeasurementCheck) {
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
                    if (sharedPreferences.getBoolean("parking_mode", false)) {
                        refreshPolicies();
                    }

                    ToastMaker.makeToastLong("Dual Measurements starting");
                    dual_sim_indicator.setTextColor(Color.parseColor(getString(R.string.eda_green)));
            }
        }
    }

    public void support() {
        // Builds the support mail intent from the current IMSI and the device fields. Any
        // exception, such as no installed app able to handle the intent, is logged and nothing
        // else happens.
        try {
            Intent support = logcat_helper.send_mail(IMSI, manufacturer, model);
            startActivity(support);
        } catch (Exception e) {
            Log.e("EDA_app_edaMainActivity", e.toString());
            logger.sendLog("ERROR", "edaMainActivity", e.toString());
        }


    }

    public void edaExit() {
        // When the library context exists, stops uploads, Scheduler tasks and the five background
        // services. It then finishes every activity in the task, removes the task and ends the
        // process with System.exit(0), so nothing after this call runs. Without a library context
        // the stop calls are skipped, but the process still ends.
        Context context = EDALib.getContext();
        if (context != null) {
            AzurePublisher.getInstance(context).stopRealSync();              // Stop realtime log
            Scheduler.getInstance(context).stopWifiInterval();                    // Stop Wi-Fi interval
            Scheduler.getInstance(context).stopFetch();
            Scheduler.getInstance(context).stopPeriodicLog();                    // Stop logging
            Scheduler.getInstance(context).stopPeriodicInterval();
            Scheduler.getInstance(context).stopPeriodicLogParkingMode();

            Intent signalTraceService = new Intent(context, SignalTraceService.class);
            Intent speedtestService = new Intent(context, SpeedtestService.class);
            Intent authenticationService = new Intent(context, AuthenticationService.class);
            Intent mqttService = new Intent(context, MqttService.class);
            Intent headspinService = new Intent(context, HeadspinService.class);

            context.stopService(signalTraceService);
            context.stopService(speedtestService);
            context.stopService(authenticationService);
            context.stopService(mqttService);
            context.stopService(headspinService);
        }
        finishAffinity();
        finishAndRemoveTask();
        System.exit(0);

    }

    private boolean GPSconnected() {
        // Reports true when the GPS provider is enabled, and otherwise when the network provider
        // is enabled. With no LocationManager it reports false, and an exception while getting the
        // service is swallowed and also ends as false.
        LocationManager locationManager = null;
        boolean gps_enabled = false;
        try {
            locationManager = (LocationManager) EDALib.getContext().getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception e) {
        }

        if (locationManager != null) {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (gps_enabled) {

                return true;
            } else
                return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    private void ViewStubShow(@NonNull ViewStub viewStub) {
        // All four stubs are hidden first and then the argument is shown, so passing any of them
        // leaves exactly that one visible.
        activationStub.setVisibility(View.GONE);
        activatedStub.setVisibility(View.GONE);
        periodicStub.setVisibility(View.GONE);
        manualStub.setVisibility(View.GONE);
        viewStub.setVisibility(View.VISIBLE);
    }

    private void checkHeadspinCode(){

        // Opens the session screen whenever an activation code is stored, including an empty one;
        // with no code stored nothing happens.
        if(PreferenceManager.getActivationCode()!=null){
            Log.i("EDA_app_"+TAG,"start headspin activity");
            Intent intent = new Intent(edaMainActivity.this, Headspin.class);
            startActivity(intent);
        }
    }

    private void clearCellBox(){
        // Resets only the SIM 1 value views to dashes; headers, the signal image and the box
        // visibility are left untouched.
        cell_operator_text.setText(" - ");
        cell_type_text.setText(" - ");
        cell_signal_strength_text.setText(" - ");
        cell_cellid_text.setText(" - ");
        cell_arfcn_text.setText(" - ");
        cell_snr_text.setText(" - ");
        cell_cqi_text.setText(" - ");
        cell_signal_level_text.setText(" - ");
        cell_rsrq_text.setText(" - ");
        cell_enb_text.setText(" - ");
        cell_pci_text.setText(" - ");
        cell_tac_text.setText(" - ");
        cell_lcid_text.setText(" - ");
    }

    private void clearDualCellBox(){
        // Resets the SIM 2 value views the same way; hiding the box is left to the caller.
        dual_cell_operator_text.setText(" - ");
        dual_cell_type_text.setText(" - ");
        dual_cell_signal_strength_text.setText(" - ");
        dual_cellid_text.setText(" - ");
        dual_cell_arfcn_text.setText(" - ");
        dual_cell_snr_text.setText(" - ");
        dual_cell_cqi_text.setText(" - ");
        dual_cell_signal_level_text.setText(" - ");
        dual_cell_rsrq_text.setText(" - ");
        dual_cell_enb_text.setText(" - ");
        dual_cell_pci_text.setText(" - ");
        dual_cell_tac_text.setText(" - ");
        dual_cell_lcid_text.setText(" - ");
    }

    private void clearSpeedBox(){
        // Sets the four held results to " - " as well as their views. Those values are non-null,
        // so the next speed test redraw treats them as present and shows dashes for any result not
        // yet received.
        current_downlink=" - ";
        current_uplink=" - ";
        current_latency=" - ";
        current_jitter=" - ";

        speedtest_ul_text.setText(" - ");
        speedtest_dl_text.setText(" - ");
        speedtest_latency_text.setText(" - ");
        speedtest_jitter_text.setText(" - ");
    }

    public static edaMainActivity getInstance() {

        // Returns the instance most recently set in onCreate, or null before any instance has been
        // created.
        return currentInstance;
    }

    private String getOperator() {
        // Reaches TelephonyManager through the layout inflater's context and returns "not
        // available" when the service is missing.
        TelephonyManager manager = (TelephonyManager) getLayoutInflater().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if ( manager != null) {
            return new TelephonyApi(manager).getOperator(true);
        }
        return "not available";
    }

    private void retreiveLocationInfo(String info) {// 6 elements
        // Splits the location string on apostrophes and needs six parts: provider, latitude,
        // longitude, altitude, accuracy and bearing, with m added to the altitude. For example
        // "gps'1.5'2.5'30'4'90" gives altitude "30m". A single part changes nothing. Two to five
        // parts throw after the earlier fields are written, and the catch logs it.
        try {
            String delims = "[']";
            String[] tokens = info.split(delims);
            if (tokens.length > 1) {
                provider = tokens[0];
                latit = tokens[1];
                longit = tokens[2];
                altit = tokens[3]+"m";
                accur = tokens[4];
                bearing = tokens[5];

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_edaMainActivity", e.toString());
            logger.sendLog("ERROR", "edaMainActivity", e.toString());


        }
    }

    private String[] stringToArray(String list_text) {

        // Removes every '[' and ']' and splits on commas. For example "[a,b]" gives "a" and "b",
        // and "[]" gives one empty string. A null input returns null.
        if (list_text != null) {
            try {
                list_text = list_text.replace("[", "");
                list_text = list_text.replace("]", "");
                return list_text.split(",");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("EDA_app_edaMainActivity", e.toString());
                logger.sendLog("ERROR", "edaMainActivity", e.toString());


            }
        }
        return null;

    }

    private void updateBatteryStatus() {
        try {

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last
            // battery state right away. The receiver unregisters itself on that first delivery,
            // which makes each call a one-shot read.
            BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
                @SuppressLint("LogConditional")
                @Override
                public void onReceive(Context context, Intent intent) {
                    context.unregisterReceiver(this);
                    int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int rawVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                    int rawTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                    // The platform reports temperature in tenths of a degree Celsius and voltage
                    // in millivolts, so 253 becomes 25.3 and 4123 becomes 4.123. A missing extra
                    // stays -1 and shows as -0.1 or -0.001.
                    double temerature = rawTemperature / 10.;
                    double voltage = rawVoltage / 1000.;

                    String health_str;
                    switch (health) {
                        case BatteryManager.BATTERY_HEALTH_GOOD:
                            health_str = "Good";
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                            health_str = "Overheat";
                            break;
                        case BatteryManager.BATTERY_HEALTH_DEAD:
                            health_str = "Dead";
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                            health_str = "OverVoltage";
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                            health_str = "Failure";
                            break;
                        case BatteryManager.BATTERY_HEALTH_COLD:
                            health_str = "Cold";
                            break;
                        default:
                            health_str = "Unknown";
                            break;
                    }
                    String is_charging;
                    // Any non-zero plugged value shows YES, whatever the power source; only 0
                    // shows No.
                    if (plugged == 0) {
                        is_charging = "No";
                    } else {
                        is_charging = "YES";
                    }
                    battery_box.setVisibility(View.VISIBLE);
                    // The level is shown as the raw EXTRA_LEVEL value with a percent sign
                    // appended.
                    battery_level_text.setText(rawLevel + "%");
                    battery_voltage_text.setText(voltage + "V");
                    battery_temperature_text.setText(temerature + "\u00b0C");
                    battery_health_text.setText(health_str);
                    battery_charging_text.setText(is_charging);

                }
            };
            IntentFilter mBatteryInfoFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(mBroadcastReceiver, mBatteryInfoFilter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_edaMainActivity", e.toString());
            logger.sendLog("ERROR", "edaMainActivity", e.toString());


        }
    }

    public boolean isWifiConnected() {
        // True only when the active network reports TYPE_WIFI. A missing connectivity service or
        // no active network gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) EDALib.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo =  connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void sendLogsResult(Boolean refreshLogs) {
        // Sends LOGS_INTENT with the flag as LOGS_MESSAGE through the broadcaster set in onCreate;
        // the measurement cases always pass true.
        Intent intent = new Intent("LOGS_INTENT");
        intent.putExtra("LOGS_MESSAGE", refreshLogs);
        broadcaster.sendBroadcast(intent);
    }
}
