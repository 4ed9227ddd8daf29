package com.ericsson.android.eda.edalib.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.activities.helpers.neighboringHelper;
import com.ericsson.android.eda.edalib.activities.helpers.statusHelper;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.rest.RestClient;
import com.ericsson.android.eda.edalib.rest.auth.AuthenticationEndpoints;
import com.ericsson.android.eda.edalib.service.AuthenticationService;
import com.ericsson.android.eda.edalib.service.MqttService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.Constants;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.Headspin.HeadspinService;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.ToastMaker;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen of the library. It activates the device against the session endpoint, shows
 * activation and device details, and displays PMM and battery status.
 */
public class edaMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemSelectedListener {

    public static EDALogger logger;
    private RecyclerView.Adapter activatedAdapter;
    private RecyclerView.Adapter deviceAdapter;
    List<statusHelper> activatedItems;
    List<statusHelper> deviceInfo;
    List<neighboringHelper> neighboringHelpers;
    private ViewStub activatedStub;
    private EditText activation_code;

    private TextView status_text, battery_level_text, battery_voltage_text,
                        battery_temperature_text, battery_health_text, battery_charging_text,status_indicator;
    private ConstraintLayout pmm_box, battery_box;
    private MenuItem eda_periodic,eda_manual,eda_headSpin,start_stop;
    public boolean eda_activation_status;
    private String model, provider,latit,longit,altit,current_policy_activation_code;
    private String manufacturer, IMSI, accur, bearing;
    private int api;


    /**
     * Does nothing unless an activation code is stored. The code is sent along with the stored
     * IMSI and EDA ID. Retrofit delivers the callback on the main thread, which is why it can
     * update views directly.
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
                    // A 404 is reported as the server being unavailable. Because it is not a
                    // successful response, it also reaches the broadcast after the success branch.
                    if (response.code() == 404) {
                        Log.i("EDA_app_edaMainActivity", "response.code()2 == 404");
                        LocalBroadcastManager.getInstance(EDALib.getContext()).sendBroadcast(new Intent("SERVER_UNAVAILABLE_INTENT"));
                    }

                    if (response.isSuccessful()) {
                        String result = response.body();
                        if (result != null && !result.isEmpty()) {
                            // A body containing "FAIL" erases the stored activation code, so later
                            // calls to openSession return early until a new code is saved.
                            // Activation counts only when the body contains both "OK" and
                            // "SharedAccessSignature". Any other successful body changes nothing.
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

                                // The lists are cleared first so that repeated successful
                                // responses rebuild the rows instead of appending duplicates.
                                activatedItems.clear();
                                deviceInfo.clear();

                                activatedItems.add(new statusHelper("Activation Code", current_policy_activation_code));
                                // From API 29, Android restricts access to device identifiers such
                                // as the IMSI, so the EDA ID is shown in its place.
                                if (Build.VERSION.SDK_INT >= 29){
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
                                // TEMP_RESULT keeps everything from "SharedAccessSignature"
                                // onward. For example, "OK SharedAccessSignature sr=x" becomes
                                // "SharedAccessSignature sr=x". That value is handed to the
                                // publisher.
                                AzurePublisher azurePublisher = AzurePublisher.getInstance(getApplicationContext());
                                azurePublisher.setSignature(Constants.TEMP_RESULT);
                                Intent authSignService = new Intent(EDALib.getContext(), AuthenticationService.class);
                                // With the signature obtained, the authentication service is
                                // stopped.
                                stopService(authSignService);
                            }
                            return;
                        }
                        return;
                    }
                    // Any non-2xx status, including the 404 above, ends here.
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

    /**
     * Expects six fields separated by apostrophes, in this order: provider, latitude, longitude,
     * altitude, accuracy and bearing. Altitude is stored with an "m" suffix. Any exception is
     * logged and not rethrown.
     */
    private void retreiveLocationInfo(String info) {// 6 elements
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


    /**
     * Reads subscriptions.pmm from the response and stores its status, events and MQTT connection
     * string. The MQTT service is started in a separate try block afterwards, so it still starts
     * from a previously stored connection string if parsing fails.
     */
    private void savePmmInfo(final String response_r) {
        try {
            JSONObject response = new JSONObject(response_r);
            JSONObject pmm = response.getJSONObject("subscriptions").getJSONObject("pmm");
            String connectionString;
            Boolean status;
            ArrayList<Boolean> pmm_events = new ArrayList<>(6);
            status = pmm.getBoolean("status");
            connectionString = pmm.getString("connection_string");
            // getBoolean throws when a key is missing or not a boolean. That skips the remaining
            // saves in this block.
            if (status != null && status) {
                PreferenceManager.setPmmEnabled(true);
                // The six flags are stored by position, so this order must match every reader of
                // the saved events list.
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
                // org.json returns the text "null" for a JSON null, so a null connection string is
                // not saved. The enabled branch stores it unfiltered, which is why the start check
                // below also rejects "null".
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


        // The service starts only when a usable connection string is stored.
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

    /**
     * Turns a list's string form back into its elements. For example, "[true, false]" gives "true"
     * and " false", keeping the space after each comma. Returns null for null input.
     */
    private String[] stringToArray(String pmm_events) {

        if (pmm_events != null) {
            try {
                pmm_events = pmm_events.replace("[", "");
                pmm_events = pmm_events.replace("]", "");
                return pmm_events.split(",");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("EDA_app_edaMainActivity", e.toString());
                logger.sendLog("ERROR", "edaMainActivity", e.toString());


            }
        }
        return null;

    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state at
     * once.
     */
    private void updateBatteryStatus() {
        try {

            BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
                @SuppressLint("LogConditional")
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistering on first delivery makes each call a one-shot read instead of a
                    // continuous listener.
                    context.unregisterReceiver(this);
                    int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int rawVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                    int rawTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                    // Temperature arrives in tenths of a degree Celsius and voltage in millivolts.
                    // For example, 253 gives 25.3 °C and 3850 gives 3.85 V. Missing extras default
                    // to -1, which shows as -0.1 °C and -0.001 V.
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
                    // EXTRA_PLUGGED is 0 when running on battery. Any other value means some power
                    // source is connected.
                    if (plugged == 0) {
                        is_charging = "No";
                    } else {
                        is_charging = "YES";
                    }
                    battery_box.setVisibility(View.VISIBLE);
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

    /**
     * Stops all scheduled work and services before ending the process. If there is no library
     * context, the stopping is skipped but the exit still happens.
     */
    public void edaExit() {
        Context context = EDALib.getContext();
        if (context != null) {
            AzurePublisher.getInstance(context).stopRealSync();              // Stop realtime log
            Scheduler.getInstance(context).stopWifiInterval();                    // Stop Wi-Fi interval
            Scheduler.getInstance(context).stopFetch();
            Scheduler.getInstance(context).stopPeriodicLog();                    // Stop logging
            Scheduler.getInstance(context).stopPeriodicInterval();
            Scheduler.getInstance(context).stopPeriodicLogParkingMode();

            Intent signalTraceService = new Intent(context, SignalTraceService.class);
            Intent speedtestServiceTraceService = new Intent(context, SpeedtestService.class);
            Intent authenticationService = new Intent(context, AuthenticationService.class);
            Intent mosquitoService = new Intent(context, MqttService.class);
            Intent headspinServie = new Intent(context, HeadspinService.class);

            context.stopService(signalTraceService);
            context.stopService(speedtestServiceTraceService);
            context.stopService(authenticationService);
            context.stopService(mosquitoService);
            context.stopService(headspinServie);
        }
        // System.exit ends the whole process after the task is removed, so nothing in it survives
        // this call.
        finishAffinity();
        finishAndRemoveTask();
        System.exit(0);

    }

    /**
     * Returns false when there is no connectivity service or no active network.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) EDALib.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo =  connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 1 is the barcode capture
        if (requestCode == 1) {
            // A successful capture with no result data clears the activation field and tells the
            // user nothing was captured.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Point[] p = barcode.cornerPoints;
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

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Back with the drawer closed goes to the home screen instead of finishing this
            // activity, so it stays alive in the background.
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }

    }

}
