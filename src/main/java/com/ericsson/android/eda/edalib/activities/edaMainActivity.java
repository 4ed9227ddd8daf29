package com.ericsson.android.eda.edalib.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.helpers.neighboringAdapter;
import com.ericsson.android.eda.edalib.activities.helpers.neighboringHelper;
import com.ericsson.android.eda.edalib.activities.helpers.statusHelper;
import com.ericsson.android.eda.edalib.receiver.NetworkChangeReceiver;
import com.ericsson.android.eda.edalib.rest.RestClient;
import com.ericsson.android.eda.edalib.rest.auth.AuthenticationEndpoints;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.Headspin.Headspin;
import com.ericsson.android.eda.edalib.util.PermissionHandler;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.TelephonyApi;
import com.ericsson.android.eda.edalib.util.ToastMaker;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class edaMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemSelectedListener {

    public static FragmentManager fm;
    private final String TAG = "edaMainActivity";
    private static final int BARCODE_READER_REQUEST_CODE = 1;
    public static EDALogger logger;
    public static final String LOGS_INTENT = "LOGS_INTENT";
    public static final String LOGS_MESSAGE = "LOGS_MESSAGE";
    private int api;
    public static String manualTestServer;
    public BroadcastReceiver receiver;
    private MenuItem gps_warning, network_warning, start_stop, eda_manual, eda_headSpin, eda_periodic, eda_exit;
    private ViewStub activationStub, activatedStub, periodicStub, manualStub;
    private static final String TAG2 = "edaMainActivity";
    private EditText activation_code;
    private RecyclerView neighboringRecyclerView, activatedRecyclerView, deviceRecyclerView;
    private RecyclerView.Adapter neighboringAdapter, activatedAdapter, deviceAdapter;
    private RecyclerView.LayoutManager neighboringLayoutManager, activatedLayoutManager, deviceLayoutManager;
    List<neighboringHelper> neighboringHelpers = new ArrayList<>();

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
    private ImageView video_cb, smart_sota_cb, aggregate_cb, black_hole_cb, ping_pong_cb, mno_swap_cb;

    /**
     * Starts as the text "null", not a null reference, so string methods can be called on it
     * before a policy arrives.
     */
    private String policy_type = "null";

    List<statusHelper> activatedItems = new ArrayList<>();
    List<statusHelper> deviceInfo = new ArrayList<>();
    /**
     * Locale.US keeps the digits and separators of formatted timestamps the same on every device
     * locale.
     */
    private static final SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    private ImageView cell_signal_indicator, dual_cell_signal_indicator;
    private TextView  dual_sim_indicator;

    private String net_class_1,net_class_2,signal_strength,operator1="",level1,rsrq1,rssnr,signal_strength2,operator2="",level2,rsrq2,rssnr2,enb1,pci1,enb2,pci2,lcid1,cqi,lcid2,cqi2,tac1,tac2,neig_pcis,neig_mncs,neig_cids,neig_rssis,network_type,network_type2,arfcn1,arfcn2,cellid1,cellid2;

    private boolean measurement_pressed = false;

    /**
     * Location fields start as " - " so they can be shown before the first fix.
     */
    private String provider = " - ";
    private String latit = " - ";
    private String longit = " - ";
    private String altit = " - ";
    private String accur = " - ";

    private String bearing = " - ";
    public boolean eda_activation_status = false;
    private boolean network_available = false;
    private boolean location_available = false;
    /**
     * Starts true, so sending is on unless something turns it off.
     */
    private boolean eda_send = true;
    private String IMSI = null;
    private String last_sync = " - ";

    private String current_latency, current_jitter, current_uplink, current_downlink;
    private String current_policy_activation_code;
    private boolean uplink_received = false;
    private boolean downlink_received = false;
    private boolean latency_received = false;
    private final String LOGGERTAG = "edaMainActivity";

    private CountDownTimer refresh_counter;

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
    private String pressure, temperature, humidity, light;

    private String manufacturer;
    private String model;
    private String gps;
    private boolean info_bbox_received = false;


    /**
     * The static reference keeps the activity reachable after it is destroyed until
     * currentInstance is overwritten.
     */
    @SuppressLint("StaticFieldLeak")
    static edaMainActivity currentInstance;

    public NetworkChangeReceiver networkChangeReceiver;

    public LocalBroadcastManager broadcaster;

    private boolean GPSconnected() {
        LocationManager locationManager = null;
        boolean gps_enabled = false;
        try {
            // Any exception while fetching the service is swallowed, leaving locationManager null
            // so the method returns false.
            locationManager = (LocationManager) EDALib.getContext().getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception e) {
        }

        if (locationManager != null) {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // True means either GPS or the network location provider is enabled, not only GPS.
            if (gps_enabled) {

                return true;
            } else
                return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return false;
    }

    /**
     * Hides all four stubs before showing the requested one, so exactly one is visible when
     * viewStub is one of those four fields. Setting a ViewStub to VISIBLE inflates its layout on
     * first use.
     */
    private void ViewStubShow(@NonNull ViewStub viewStub) {
        activationStub.setVisibility(View.GONE);
        activatedStub.setVisibility(View.GONE);
        periodicStub.setVisibility(View.GONE);
        manualStub.setVisibility(View.GONE);
        viewStub.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when context is null, when either phone state or fine location permission is
     * missing, or when no TelephonyManager is available. None of these cases gives the user
     * feedback.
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

            // Final so the callback can pass it to openSession once the server confirms
            // activation.
            final TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tel==null){
                return;
            }

            // This local shadows the IMSI field. The "not available" marker is sent as an empty
            // IMSI rather than as that text.
            String IMSI = PreferenceManager.getIMSI();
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
                                // Only logs or notifies here. Any non-2xx code, 404 and 500
                                // included, also reaches the unsuccessful branch below, which
                                // sends SERVER_UNAVAILABLE_INTENT.
                                if (response.code() == 404) {
                                    Log.i("EDA_app_"+TAG,"response.code()1 == 404");
                                    LocalBroadcastManager.getInstance(EDALib.getContext()).sendBroadcast((new Intent("SERVER_UNAVAILABLE_INTENT")));
                                } else if (response.code() == 500) {
                                    ToastMaker.makeToastLong("Internal server error.");
                                }
                                if (response.isSuccessful()) {
                                    // A successful response with a null or empty body changes
                                    // nothing and shows nothing.
                                    if (response.body() != null && !response.body().isEmpty()) {
                                        Log.i("EDA_app_"+TAG,"140720 response from activate"+ response.body());
                                        logger.sendLog("INFO", TAG, response.body());
                                        // "FAIL" is tested before "subscriptions", so a body
                                        // holding both is treated as a failed activation.
                                        if (response.body().contains("FAIL")) {
                                            if (response.body().contains("Maximum"))
                                                ToastMaker.makeToastLong(EDALib.getContext().getString(R.string.eda_activation_maximum));
                                            else {
                                                ToastMaker.makeToastLong(EDALib.getContext().getString(R.string.eda_activation_failed));

                                            }


                                        } else if (response.body().contains("subscriptions")) {
                                            // Stored before parsing, so the code is kept even when
                                            // the JSON below cannot be read.
                                            PreferenceManager.setActivationCode(activation_code);
                                            try{

                                                JSONObject obj=new JSONObject(response.body());
                                                String eda_id=obj.getString("eda_id");

                                                PreferenceManager.setedaID(eda_id);

                                                // Reads the stored IMSI again, not the emptied
                                                // local, so the "not available" text can be saved
                                                // here.
                                                PreferenceManager.addEdaID(eda_id, PreferenceManager.getIMSI(), activation_code);
                                                // The session is only opened after eda_id has been
                                                // parsed and stored. A missing eda_id key throws
                                                // before this line.
                                                openSession(tel);
                                            }catch(JSONException e){
                                                e.printStackTrace();
                                                Log.e("EDA_app_"+TAG,"140420 response json exception");
                                            }
                                            // Outside the try block, so it runs with the raw body
                                            // even when JSON parsing failed.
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

    private void checkHeadspinCode(){

        // Only needs a stored activation code. Whether it is still valid is not checked here.
        if(PreferenceManager.getActivationCode()!=null){
            Log.i("EDA_app_"+TAG,"start headspin activity");
            Intent intent = new Intent(edaMainActivity.this, Headspin.class);
            startActivity(intent);
        }
    }


    /**
     * " - " is the same placeholder the location fields start with, marking a value as unknown.
     */
    private void clearCellBox(){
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

    /**
     * Resets the cached strings as well as the views, so a later redraw from these fields cannot
     * bring back old results.
     */
    private void clearSpeedBox(){
        current_downlink=" - ";
        current_uplink=" - ";
        current_latency=" - ";
        current_jitter=" - ";

        speedtest_ul_text.setText(" - ");
        speedtest_dl_text.setText(" - ");
        speedtest_latency_text.setText(" - ");
        speedtest_jitter_text.setText(" - ");
    }


    /**
     * Returns whatever was last stored in currentInstance. It is null until something assigns it.
     */
    public static edaMainActivity getInstance() {

        return currentInstance;
    }




    /**
     * Falls back to "not available" when the device has no TelephonyManager. Otherwise the
     * operator comes from TelephonyApi with flag true.
     */
    private String getOperator() {
        TelephonyManager manager = (TelephonyManager) getLayoutInflater().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if ( manager != null) {
            return new TelephonyApi(manager).getOperator(true);
        }
        return "not available";
    }

}
