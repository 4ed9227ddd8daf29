/*
 * Shows one stored manual-test result in full detail: timestamp, device, operator, server, network
 * type, throughput and latency, serving-cell radio values, neighbouring cells, location and sensor
 * readings. onCreate reads a result key and two flags from the launching intent, binds every
 * TextView and wires the bottom navigation. onStart reads the key from the intent again, and
 * onResume looks the result up in the static ManualTestData.results and fills the views,
 * relabelling or hiding radio rows according to the result's voice network. setNeighbor writes the
 * neighbour rows and is called only from onResume's neighbour loop. The bottom navigation and the
 * up arrow close this screen and, depending on the stopped and automaticOngoing flags, finish,
 * recreate or start the test and results screens.
 */
package com.ericsson.android.eda.edalib.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.data.model.ManualtestMeasurement;
import com.ericsson.android.eda.edalib.util.ManualTestData;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Keeps no copy of the result; every shown value is read from ManualTestData.results on each
 * onResume, so the screen reflects whatever entry sits under key at that moment.
 */
public class ManualDetailedReportActivity extends AppCompatActivity {

    /**
     * Logged as "EDA_app_" plus this name, a 36-character tag, which is why the methods suppress
     * the LongLogTag lint check.
     */
    private static final String TAG = "ManualDetailedReportActivity";
    /**
     * Key of the result to show in ManualTestData.results; 0 is the default when the intent has no
     * "key" extra and is swapped for ManualTestData.latest in onResume.
     */
    private int key;
    /**
     * Value views and their title views for the summary and serving-cell rows; onResume relabels
     * or hides the title and value pairs according to the voice network.
     */
    private TextView manual_timestamp, manufacturer, model, version, operator, imsi, server, net_type,
            downlink_average, uplink_average, latency_average, jitter, voice,
            mcc, mnc, rssnr, rssnr_title, cqi, cqi_title, rsrq_ecno_ecio, rsrq_ecno_ecio_title, signal_strength, asu, level, arfcn, arfcn_title, lcid, lcid_title, cellid, enb, enb_title, lac, lac_title,
            signal_strength_title, pci_psc_sid, pci_psc_sid_title,ssid_title,ssid;
    /*Neighbors TextViews*/
    private TextView neighbor1, neighbor1a,neighbor1b,neighborline1,
            neighbor2,neighbor2a, neighbor2b,neighborline2,
            neighbor3,neighbor3a, neighbor3b,neighborline3,
            neighbor4,neighbor4a, neighbor4b,neighborline4,
            neighbor5,neighbor5a, neighbor5b,neighborline5,
            neighbor6,neighbor6a, neighbor6b,neighborline6,
            neighbor7,neighbor7a, neighbor7b,neighborline7,
            neighbor8,neighbor8a, neighbor8b,neighborline8;
    /**
     * Filled from the result's location in onResume; all seven show "not available" when that
     * location is null.
     */
    private TextView provider, latitude, longitude, speed, altitude, accuracy, bearing; //location
    private TextView humidity, light, pressure, temperature; //sensors
    /**
     * Both flags come from the intent extras "Automatic ongoing" and "Stopped"; they stay false
     * when no extras were passed and are read only by the bottom navigation's test branch.
     */
    public boolean automaticOngoing, stopped;
    /**
     * A single static formatter shared by every instance of this activity; it formats in the
     * device's default time zone, and here it is only used from onResume.
     */
    @NonNull
    private static final SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Only adds a log line after the default back handling, which closes this screen.
     */
    @Override
    @SuppressLint("LongLogTag")
    public void onBackPressed() {
        super.onBackPressed();
        Log.i("EDA_app_" + TAG, "onBackPressed");
    }

    /**
     * Sets up state and views only; no result data is shown until onResume runs.
     */
    @SuppressLint({"LongLogTag", "LogConditional"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("EDA_app_" + TAG, "onCreate");

        final Intent intent = getIntent();
        // getIntExtra and getBooleanExtra already fall back to their defaults, so this check only
        // matters when there is no intent or no extras, leaving key at 0 and both flags false.
        if (intent != null && intent.getExtras() != null) {
            key = intent.getIntExtra("key", 0);
            automaticOngoing = intent.getBooleanExtra("Automatic ongoing", false);
            stopped = intent.getBooleanExtra("Stopped", false);
        }

        Log.i("EDA_app_" + TAG, "key: " + key);
        Log.i("EDA_app_" + TAG, "id" + automaticOngoing);

        // Must run before the findViewById calls below, which would otherwise return null and make
        // onResume fail on its first setText.
        setContentView(R.layout.activity_manual_detailed_report);

        // Throws NullPointerException if the theme gives this activity no action bar; the up arrow
        // shown here is handled in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Every view is bound once here and onResume assumes all of them are non-null, so each of
        // these IDs must exist in the layout.
        manual_timestamp = findViewById(R.id.manual_timestamp_view);
        manufacturer = findViewById(R.id.manufacturer_view);
        model = findViewById(R.id.model_view);
        version = findViewById(R.id.version_view);
        operator = findViewById(R.id.operator_view);
        imsi = findViewById(R.id.imsi_view);
        server = findViewById(R.id.downlink_server_view);
        net_type = findViewById(R.id.network_type_view);
        ssid_title = findViewById(R.id.title_ssid);
        ssid = findViewById(R.id.ssid_view);
        downlink_average = findViewById(R.id.downlink_average_view);
        uplink_average = findViewById(R.id.uplink_average_view);
        latency_average = findViewById(R.id.latency_average_view);
        jitter = findViewById(R.id.jitter_view);

        // Value and title views pair by the number at the end of their IDs, for example
        // signal_strength4 titles signal_strength_view4; view8, view10, view11 and view14 get no
        // title field here.
        signal_strength_title = findViewById(R.id.signal_strength);
        signal_strength = findViewById(R.id.signal_strength_view);
        asu = findViewById(R.id.signal_strength_view2);
        level = findViewById(R.id.signal_strength_view3);
        arfcn = findViewById(R.id.signal_strength_view4);
        arfcn_title = findViewById(R.id.signal_strength4);
        lcid_title = findViewById(R.id.signal_strength5);
        lcid = findViewById(R.id.signal_strength_view5);
        lac = findViewById(R.id.signal_strength_view6);
        lac_title = findViewById(R.id.signal_strength6);
        pci_psc_sid_title = findViewById(R.id.signal_strength7);
        pci_psc_sid = findViewById(R.id.signal_strength_view7);
        cellid = findViewById(R.id.signal_strength_view8);
        enb = findViewById(R.id.signal_strength_view9);
        enb_title = findViewById(R.id.signal_strength9);
        mcc = findViewById(R.id.signal_strength_view10);
        mnc = findViewById(R.id.signal_strength_view11);
        rssnr = findViewById(R.id.signal_strength_view12);
        rssnr_title = findViewById(R.id.signal_strength12);
        cqi = findViewById(R.id.signal_strength_view13);
        cqi_title = findViewById(R.id.signal_strength13);
        rsrq_ecno_ecio = findViewById(R.id.signal_strength_view15);
        rsrq_ecno_ecio_title = findViewById(R.id.signal_strength15);
        voice = findViewById(R.id.signal_strength_view14);

        // Neighbour k uses the IDs numbered 2k-1 and 2k: a header, the first-line value, the
        // second-line label and the second-line value; for example neighbour 3 uses
        // neighboring_cells5, neighboring_cells5_view, neighboring_cells6 and
        // neighboring_cells6_view.
        neighbor1 = findViewById(R.id.neighboring_cells1);
        neighbor1a = findViewById(R.id.neighboring_cells1_view);
        neighborline1 = findViewById(R.id.neighboring_cells2);
        neighbor1b = findViewById(R.id.neighboring_cells2_view);

        neighbor2 = findViewById(R.id.neighboring_cells3);
        neighbor2a = findViewById(R.id.neighboring_cells3_view);
        neighborline2 = findViewById(R.id.neighboring_cells4);
        neighbor2b = findViewById(R.id.neighboring_cells4_view);

        neighbor3 = findViewById(R.id.neighboring_cells5);
        neighbor3a = findViewById(R.id.neighboring_cells5_view);
        neighborline3 = findViewById(R.id.neighboring_cells6);
        neighbor3b = findViewById(R.id.neighboring_cells6_view);

        neighbor4 = findViewById(R.id.neighboring_cells7);
        neighbor4a = findViewById(R.id.neighboring_cells7_view);
        neighborline4 = findViewById(R.id.neighboring_cells8);
        neighbor4b = findViewById(R.id.neighboring_cells8_view);

        neighbor5 = findViewById(R.id.neighboring_cells9);
        neighbor5a = findViewById(R.id.neighboring_cells9_view);
        neighborline5 = findViewById(R.id.neighboring_cells10);
        neighbor5b = findViewById(R.id.neighboring_cells10_view);

        neighbor6 = findViewById(R.id.neighboring_cells11);
        neighbor6a = findViewById(R.id.neighboring_cells11_view);
        neighborline6 = findViewById(R.id.neighboring_cells12);
        neighbor6b = findViewById(R.id.neighboring_cells12_view);

        neighbor7 = findViewById(R.id.neighboring_cells13);
        neighbor7a = findViewById(R.id.neighboring_cells13_view);
        neighborline7 = findViewById(R.id.neighboring_cells14);
        neighbor7b = findViewById(R.id.neighboring_cells14_view);

        neighbor8 = findViewById(R.id.neighboring_cells15);
        neighbor8a = findViewById(R.id.neighboring_cells15_view);
        neighborline8 = findViewById(R.id.neighboring_cells16);
        neighbor8b = findViewById(R.id.neighboring_cells16_view);

        provider = findViewById(R.id.location_view);
        latitude = findViewById(R.id.location_view2);
        longitude = findViewById(R.id.location_view3);
        speed = findViewById(R.id.location_view4);
        altitude = findViewById(R.id.location_view5);
        accuracy = findViewById(R.id.location_view6);
        bearing = findViewById(R.id.location_view7);

        humidity = findViewById(R.id.sensors_view);
        light = findViewById(R.id.sensors_view2);
        pressure = findViewById(R.id.sensors_view3);
        temperature = findViewById(R.id.sensors_view4);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_nav_view);
        // Selecting the results tab before the listener is attached keeps this call from running
        // the listener's results branch, which would restart the results screen and close this one
        // straight away.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_results);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Returning true marks the tapped tab as selected; the two handled tabs both close
                // this screen.
                final int itemId = item.getItemId();
                // Test tab: close this screen and then either finish, recreate or start the test
                // screen depending on whether it is still running and on the stopped flag.
                if (itemId == R.id.bottom_navigation_test) {
                    item.setChecked(true);

                    // finish only schedules the close, so the startActivity and transition calls
                    // below still run from this activity.
                    finish();

                    // getInstance gives the running test screen, or null when none is alive; the
                    // two branches below differ only in whether that screen exists.
                    if (ManualTestActivity.getInstance() != null) {
                        Log.i("EDA_app_" + TAG, "ManualTestActivity.getInstance() != null");

                        // Any open results screen is closed here, so only the test screen remains
                        // once this one is gone.
                        if (ManualResultsActivity.getInstance() != null)
                            ManualResultsActivity.getInstance().finish();

                        // When stopped, the test screen is finished as well and nothing new is
                        // started; otherwise the running test screen is recreated in place instead
                        // of a new one being launched.
                        if (stopped) {
                            Log.i("EDA_app_" + TAG, "stopped" + stopped);

                            // Finishes the test screen and then this screen again; the second
                            // finish repeats the one already issued above.
                            ManualTestActivity.getInstance().finish();
                            ManualDetailedReportActivity.this.finish();

                            return true;
                        } else
                            ManualTestActivity.getInstance().recreate();
                    } else {
                        Log.i("EDA_app_" + TAG, "ManualTestActivity.getInstance() = null");

                        // With no test screen alive and the test stopped, this screen just closes.
                        if (stopped) {
                            Log.i("EDA_app_" + TAG, "stopped" + stopped);

                            ManualDetailedReportActivity.this.finish();
                            return true;
                        } else {
                            // With no test screen alive and the test not stopped, a fresh test
                            // screen is launched.
                            final Intent mIntent = new Intent(ManualDetailedReportActivity.this, ManualTestActivity.class);

                            // Only a true flag is forwarded; when automaticOngoing is false the
                            // extra is left out, and the receiving screen sees whatever default it
                            // reads.
                            if (automaticOngoing) {
                                Log.i("EDA_app_" + TAG, "id 1 :" + automaticOngoing);
                                mIntent.putExtra("Automatic ongoing", true);
                            }

                            startActivity(mIntent);
                            // No enter animation for the next screen, while this one fades out.
                            ManualDetailedReportActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
                        }
                    }
                    return true;
                } else if (itemId == R.id.bottom_navigation_results) {
                    // Results tab: opens a new results screen and closes this one, with the same
                    // fade as the test branch.
                    item.setChecked(true);

                    /*Switch to ManualResultsActivity*/
                    final Intent results = new Intent(ManualDetailedReportActivity.this, ManualResultsActivity.class);
                    startActivity(results);
                    ManualDetailedReportActivity.this.overridePendingTransition(0, android.R.anim.fade_out);

                    finish();
                    return true;
                }
                // Any other tab is not handled and is not shown as selected.
                return false;

            }
        });
    }

    /**
     * The home item is the up arrow enabled in onCreate; it closes this screen with the same fade
     * used by the bottom navigation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onStart each time the screen comes to the front and fills every view from the
     * result under key. Each value is read by a fresh results.get(key) lookup, so all reads hit
     * the same entry as long as key and the collection stay unchanged during the call. Views
     * hidden here with GONE are never set back to VISIBLE, except the SSID pair, which is reset
     * below.
     */
    @SuppressLint({"LongLogTag", "SetTextI18n"})
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("EDA_app_" + TAG, "onResume");

        // With no results stored, nothing is filled and every view keeps its layout text.
        if (ManualTestData.results != null && ManualTestData.results.size() > 0) {
            if (key == 0) { //if no bundle is passed or key == 0
                // A key of 0 means no "key" extra arrived. The newest result's key is then
                // used. The replaced key stays in the field until onStart reads the intent again.
                key = ManualTestData.latest;
            }

            // Throws NullPointerException if no entry exists for key. The start time is turned
            // into a string and parsed back as a long of epoch milliseconds; a value 0 would show
            // as 1970-01-01 00:00:00 on a device set to UTC.
            long startTime = Long.parseLong(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getStart_time()));
            final String timestamp = time_format.format(new Date(startTime));
            manual_timestamp.setText(timestamp);
            // Reads the brand, device name and OS version from the result's device record.
            manufacturer.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getDevice().brand);
            model.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getDevice().device_name);
            version.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getDevice().os_version);
            operator.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getOperator());
            // A null or empty IMSI both show "not available".
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().imsi == null || Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().imsi.equals(""))
                imsi.setText("not available");
            else
                imsi.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().imsi);

            // With no server, the row keeps its layout text. Any server name not containing "eu"
            // gets the Texas label.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getServer() != null) {

                if (Objects.requireNonNull(ManualTestData.results.get(key)).getServer().contains("eu"))
                    server.setText("Western EU (Amsterdam)");
                else
                    server.setText("Texas, USA (San Antonio)");
            }

            /*Hide SSID and respective title*/
            ssid_title.setVisibility(View.GONE);
            // The SSID pair is hidden on every resume so that only the Wi-Fi branch below can show
            // it.
            ssid.setVisibility(View.GONE);

            /*Network Type*/
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getNetwork() == null)
                net_type.setText("not available");
            else
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getNetwork().equals("Wi-Fi")) {
                // For Wi-Fi the network name is shown as it is, and the SSID row is made visible
                // with the stored SSID.
                net_type.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getNetwork()));
                ssid.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getSsid()));
                ssid_title.setVisibility(View.VISIBLE);
                ssid.setVisibility(View.VISIBLE);
            } else {
                    // For other networks the radio's net_class is appended in brackets unless it
                    // is "UNKNOWN"; a network "LTE" with class "X" shows "LTE(X)".
                    if (!Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().net_class.equals("UNKNOWN"))
                        net_type.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getNetwork() + "(" + Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().net_class + ")");
                    else
                        net_type.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getNetwork()));
            }

            // The string "0" means no measurement; the comparison is exact, so a stored "0.0"
            // would still show as "0.0 Mbps". The three checks that follow treat uplink, latency
            // and jitter the same way.
            if (!Objects.requireNonNull(ManualTestData.results.get(key)).getDownlink().equals("0"))
                downlink_average.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getDownlink() + " Mbps");
            else
                downlink_average.setText("not available");

            if (!Objects.requireNonNull(ManualTestData.results.get(key)).getUplink().equals("0"))
                uplink_average.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getUplink() + " Mbps");
            else
                uplink_average.setText("not available");

            if (!Objects.requireNonNull(ManualTestData.results.get(key)).getLatency().equals("0"))
                latency_average.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getLatency() + " ms");
            else
                latency_average.setText("not available");

            if (!Objects.requireNonNull(ManualTestData.results.get(key)).getJitter().equals("0"))
                jitter.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getJitter() + " ms");
            else
                jitter.setText("not available");

            /*Signal Stuff (not related with Wi-Fi)*/
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().rsrp_rscp_rssi == null)
                signal_strength.setText("not available");
            else
                signal_strength.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().rsrp_rscp_rssi + " dBm");

            // The title is renamed only for LTE, UMTS and EDGE; any other or null voice network
            // keeps the layout's title, and the row stays visible.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network() != null) {

                if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("LTE"))
                    signal_strength_title.setText("RSRP");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("UMTS"))
                    signal_strength_title.setText("RSCP");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("EDGE"))
                    signal_strength_title.setText("RSSI");
            }

            // Both the ASU and the level values get the " dBm" suffix here.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().asu_level == null)
                asu.setText("not available");
            else
                asu.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().asu_level + " dBm");

            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().sig_level == null)
                level.setText("not available");
            else
                level.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().sig_level + " dBm");

            // The channel number is shown as it is; its title is chosen by the voice network
            // below.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().earfcn_uarfcn_arfcn == null)
                arfcn.setText("not available");
            else
                arfcn.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().earfcn_uarfcn_arfcn));

            // Unlike the signal title, any voice network other than LTE, UMTS or EDGE hides this
            // row; a null voice network leaves it visible with the layout title.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network() != null) {

                if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("LTE"))
                    arfcn_title.setText("EARFCN");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("UMTS"))
                    arfcn_title.setText("UARFCN");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("EDGE"))
                    arfcn_title.setText("ARFCN");
                else {
                    arfcn.setVisibility(View.GONE);
                    arfcn_title.setVisibility(View.GONE);
                }
            }

            // The value is filled first and is then hidden below for every non-LTE voice network.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().lcid_ucid == null)
                lcid.setText("not available");
            else
                lcid.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().lcid_ucid));

            // A null voice network leaves the row visible.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network() != null) {
                if (!Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("LTE")) {
                    lcid_title.setVisibility(View.GONE);
                    lcid.setVisibility(View.GONE);
                }
            }

            // Area code value; its title depends on the voice network below.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().tac_lac_nid == null)
                lac.setText("not available");
            else
                lac.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().tac_lac_nid));

            // LTE shows TAC, UMTS and EDGE show LAC, CDMA and the three EVDO types show NID; any
            // other voice network hides the row, and a null one leaves it visible with the layout
            // title.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network() != null) {
                if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("LTE"))
                    lac_title.setText("TAC");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("UMTS"))
                    lac_title.setText("LAC");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("EDGE"))
                    lac_title.setText("LAC");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("CDMA"))
                    lac_title.setText("NID");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("EVDO_0"))
                    lac_title.setText("NID");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("EVDO_A"))
                    lac_title.setText("NID");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("EVDO_B"))
                    lac_title.setText("NID");
                else {
                    lac_title.setVisibility(View.GONE);
                    lac.setVisibility(View.GONE);
                }
            }

            // Physical cell or scrambling code value; its title depends on the voice network
            // below.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().pci_psc_sid == null)
                pci_psc_sid.setText("not available");
            else
                pci_psc_sid.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().pci_psc_sid));

            // LTE shows PCI and UMTS PSC; EDGE hides the row, while any other voice network keeps
            // the layout title and stays visible.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network() != null) {
                if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("LTE"))
                    pci_psc_sid_title.setText("PCI");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("UMTS"))
                    pci_psc_sid_title.setText("PSC");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("EDGE")) {
                    pci_psc_sid_title.setVisibility(View.GONE);
                    pci_psc_sid.setVisibility(View.GONE);
                }
            }

            // Cell identity is shown for every network type; its row is never hidden here.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().eci_cid == null)
                cellid.setText("not available");
            else
                cellid.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().eci_cid));

            // Node identity value; its title depends on the voice network below.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().enb_rnc_bsc == null)
                enb.setText("not available");
            else
                enb.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().enb_rnc_bsc));

            // LTE, UMTS and EDGE each get their own title; any other voice network hides the row.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network() != null) {
                if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("LTE"))
                    enb_title.setText("eNodeB");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("UMTS"))
                    enb_title.setText("RNC-ID");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("EDGE"))
                    enb_title.setText("BSIC");
                else {
                    enb.setVisibility(View.GONE);
                    enb_title.setVisibility(View.GONE);
                }
            }

            // Only LTE writes the value here; CDMA and the EVDO types change just the title, so
            // their value keeps the layout text unless it is null.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network() != null) {
                if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("LTE")) {
                    rsrq_ecno_ecio_title.setText("RSRQ");
                    // A null value first shows "null dB" here; the null check after this block
                    // then replaces it with "not available", so that check must stay after this
                    // block.
                    rsrq_ecno_ecio.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().rsrq_ecno_ecio + " dB");
                } else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("UMTS")) {
                    rsrq_ecno_ecio_title.setVisibility(View.GONE);
                    rsrq_ecno_ecio.setVisibility(View.GONE);
                } else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("CDMA"))
                    rsrq_ecno_ecio_title.setText("Ec/Io");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("EVDO_0"))
                    rsrq_ecno_ecio_title.setText("Ec/Io");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("EVDO_A"))
                    rsrq_ecno_ecio_title.setText("Ec/Io");
                else if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("EVDO_B"))
                    rsrq_ecno_ecio_title.setText("Ec/Io");
                else {
                    // Any voice network not named above, UMTS included, hides the row.
                    rsrq_ecno_ecio_title.setVisibility(View.GONE);
                    rsrq_ecno_ecio.setVisibility(View.GONE);
                }
            }

            // Runs after the voice-network block so that it overwrites any text written there when
            // the value is missing.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().rsrq_ecno_ecio == null)
                rsrq_ecno_ecio.setText("not available");

            // Country and network codes are shown for every network type.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().mcc_nr == null)
                mcc.setText("not available");
            else
                mcc.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().mcc_nr));

            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().mnc_nr == null)
                mnc.setText("not available");
            else
                mnc.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().mnc_nr));

            // The voice network itself is shown as text; it is also the value that picks titles
            // and hidden rows throughout this method.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network() == null)
                voice.setText("not available");
            else
                voice.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network()));

            // RSSNR and CQI rows are shown only for LTE; their values are still written below even
            // when hidden, and a null voice network leaves them visible.
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network() != null) {
                if (!Objects.requireNonNull(ManualTestData.results.get(key)).getVoice_network().equals("LTE")) {
                    rssnr_title.setVisibility(View.GONE);
                    rssnr.setVisibility(View.GONE);
                    cqi_title.setVisibility(View.GONE);
                    cqi.setVisibility(View.GONE);
                }
            }

            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().rssnr == null)
                rssnr.setText("not available");
            else {
                // The stored value is in tenths of a dB; a stored 125 shows as "12.5 dB".
                Float value = Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().rssnr / 10f;
                rssnr.setText(value + " dB");
            }

            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().cqi == null)
                cqi.setText("not available");
            else
                cqi.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().cqi));

            // Location comes from the radio record; without it every location row shows "not
            // available".
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().location != null) {
                // Formats with the device's default locale, so the decimal and grouping separators
                // follow it; with the US locale 1234.5 shows as 1,234.5.
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(7);
                provider.setText(String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().location.provider));
                // Latitude and longitude keep up to seven decimals with half-even rounding;
                // 59.123456789 shows as 59.1234568°.
                latitude.setText(df.format(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().location.latitude) + "\u00B0"); // \u00B0 is the unicode for degree symbol
                longitude.setText(df.format(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().location.longitude) + "\u00B0");
                // The same formatter is reused with three decimals; an altitude of 12.34567 shows
                // as "12.346 m".
                df.setMaximumFractionDigits(3);
                altitude.setText(df.format(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().location.altitude) + " m");
                speed.setText(df.format(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().location.speed) + " m/s");
                // Accuracy and bearing are appended as they are, without the formatter, so their
                // decimals and separator are not limited.
                accuracy.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().location.accuracy + " m");
                bearing.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().location.bearing + "\u00B0");
            } else {
                provider.setText("not available");
                latitude.setText("not available");
                longitude.setText("not available");
                altitude.setText("not available");
                speed.setText("not available");
                accuracy.setText("not available");
                bearing.setText("not available");
            }

            /*Neighboring Cells Stuff*/
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells == null) {
                // Only neighbor1's text changes; the other neighbour rows keep their layout state.
                Log.i("EDA_app_" + TAG, "neighboringcells null");
                neighbor1.setText("No neighboring cells collected");
            } else {
                Log.i("EDA_app_" + TAG, "neighboringcells != null");
                Log.i("EDA_app_" + TAG, "key" + key);

                // A null or empty PCI list counts as no neighbours, even if the other neighbour
                // lists hold entries.
                if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.pcis_pscs == null ||
                        Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.pcis_pscs.isEmpty()) {
                    Log.i("EDA_app_" + TAG, "neighboringcells empty");
                    neighbor1.setText("No neighboring cells collected");
                } else {
                    Log.i("EDA_app_" + TAG, "neighboringcells not empty");
                    // The PCI list sets the loop length; mnc_nrs, earfcns_uarfcns_arfcns,
                    // rsrps_rscps_rssis, eci_cids and rsrqs are read at the same index, so each
                    // must hold at least as many entries or get throws IndexOutOfBoundsException.
                    for (int i = 0; i < Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.pcis_pscs.size(); i++) {
                        // Every field starts as "-" and is replaced only when the stored value is
                        // not a missing-value marker.
                        String mnc0 = "-", // MNC
                                arfcn0 = "-", // ARFCN
                                rsrp0 = "-", // RSRP
                                pci0 = "-", // PCI
                                cellid0 = "-", // Cell-ID
                                rsrq0 = "-"; // RSRQ

                        // -1 marks a missing MNC, channel or PCI.
                        if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.mnc_nrs.get(i) != -1)
                            mnc0 = String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.mnc_nrs.get(i));

                        if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.earfcns_uarfcns_arfcns.get(i) != -1)
                            arfcn0 = String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.earfcns_uarfcns_arfcns.get(i));

                        // Signal strength also treats Integer.MAX_VALUE as missing; a stored -95
                        // shows as "-95dBm".
                        if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrps_rscps_rssis.get(i) != -1 &&
                                Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrps_rscps_rssis.get(i) != Integer.MAX_VALUE)
                            rsrp0 = String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrps_rscps_rssis.get(i)) + "dBm";

                        if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.pcis_pscs.get(i) != -1)
                            pci0 = String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.pcis_pscs.get(i));

                        // The cell ID is a string; any value containing "-1" anywhere, or exactly
                        // "0", shows as "-".
                        if (!Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.eci_cids.get(i).contains("-1") &&
                                !Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.eci_cids.get(i).equals("0"))
                            cellid0 = String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.eci_cids.get(i));

                        // The rsrqs entry serves as the cell's technology code here: 2 is UMTS, 3
                        // GSM, 7 LTE without an RSRQ. Codes 4, 5 and 6 end the whole loop, so no
                        // later neighbours are shown. Any other entry is the RSRQ of an LTE cell,
                        // the only cell whose RSRQ ProbeService keeps in manual-test mode. A null
                        // entry skips only this cell, and its row index is left unused.
                        if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrqs.get(i) != null) {
                            // UMTS rows always print "-" for the Cell-ID, whatever was stored, and
                            // label the signal RSCP and the PCI PSC.
                            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrqs.get(i) == 2)
                                setNeighbor(i, "(UMTS) MNC: " + mnc0 + ", Cell-ID: -, UARFCN: " + arfcn0 , "RSCP: " + rsrp0 + ", PSC: " + pci0);
                            else if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrqs.get(i) == 3)
                                setNeighbor(i, "(GSM) MNC: " + mnc0 + ", Cell-ID: " + cellid0 + ", ARFCN: " + arfcn0 , "RSSI: " + rsrp0);
                            else if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrqs.get(i) == 4)
                                break;
                            else if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrqs.get(i) == 5)
                                break;
                            else if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrqs.get(i) == 6)
                                break;
                            else {
                                // 7, -1 and Integer.MAX_VALUE leave the RSRQ as "-"; any other
                                // value is printed with "dB", such as -11 giving "-11dB".
                                if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrqs.get(i) != 7 && Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrqs.get(i) != -1 &&
                                        Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrqs.get(i) != Integer.MAX_VALUE)
                                    rsrq0 = String.valueOf(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().neighboringcells.rsrqs.get(i)) + "dB";
                                // The loop index is the row index, so a cell skipped by the null
                                // check above leaves its row unfilled and the next cell does not
                                // move up.
                                setNeighbor(i, "(LTE) MNC: " + mnc0 + ", Cell-ID: " + cellid0 + ", EARFCN: " + arfcn0 , "RSRP: " + rsrp0 + ", PCI: " + pci0 + ", RSRQ: " + rsrq0);
                            }
                        }
                    }
                }
            }
            /*Sensor Stuff*/
            if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().sensors != null) {

                // Each sensor reading shows "not available" when null and otherwise gets its unit
                // appended as it is.
                if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().sensors.humidity == null)
                    humidity.setText("not available");
                else
                    humidity.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().sensors.humidity + "%");

                if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().sensors.light == null)
                    light.setText("not available");
                else {
                    light.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().sensors.light + " lx");
                }

                if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().sensors.pressure == null)
                    pressure.setText("not available");
                else {
                    pressure.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().sensors.pressure + " hPa");
                }

                if (Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().sensors.temperature == null)
                    temperature.setText("not available");
                else {
                    temperature.setText(Objects.requireNonNull(ManualTestData.results.get(key)).getRadio().sensors.temperature + "\u00B0C");
                }
            } else {
                // With no sensor record at all, every sensor row shows "not available".
                humidity.setText("not available");
                light.setText("not available");
                pressure.setText("not available");
                temperature.setText("not available");
            }

        }
    }

    /**
     * Runs before onResume on each start, so a key that onResume replaced with the latest result
     * is read from the intent again; a pause without a stop skips this, and the replaced key
     * stays.
     */
    @SuppressLint({"LongLogTag", "LogConditional"})
    @Override
    protected void onStart() {
        super.onStart();
        Log.i("EDA_app_" + TAG, "onStart");
        final Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null)
            key = intent.getIntExtra("key", 0);
        /*If no bundle is passed -> get the last result*/
        Log.i("EDA_app_" + TAG, "key: " + key);
    }

    /**
     * Writes the two text lines of neighbour row index (0-based) and makes that row visible.
     */
    @SuppressLint("SetTextI18n")
    public void setNeighbor(int index, String line1, String line2) {
        // Only indexes 0 to 7 are handled, so at most eight neighbours appear; higher indexes
        // match no case and are ignored.
        switch (index) {
            // Row 0 shows only its value and second-line views; its header and first value keep
            // their layout visibility, since neighbor1 also carries the "No neighboring cells
            // collected" text.
            case 0:
                neighbor1a.setText(line1);
                neighbor1b.setVisibility(View.VISIBLE);
                neighborline1.setVisibility(View.VISIBLE);
                neighbor1b.setText(line2);
                break;
            case 1:
                // Rows 1 to 7 start hidden in use here: all four views of the row are made visible
                // before their text is set.
                neighbor2.setVisibility(View.VISIBLE);
                neighbor2a.setVisibility(View.VISIBLE);
                neighborline2.setVisibility(View.VISIBLE);
                neighbor2b.setVisibility(View.VISIBLE);
                neighbor2a.setText(line1);
                neighbor2b.setText(line2);
                break;
            case 2:
                neighbor3.setVisibility(View.VISIBLE);
                neighbor3a.setVisibility(View.VISIBLE);
                neighborline3.setVisibility(View.VISIBLE);
                neighbor3b.setVisibility(View.VISIBLE);
                neighbor3a.setText(line1);
                neighbor3b.setText(line2);
                break;
            case 3:
                neighbor4.setVisibility(View.VISIBLE);
                neighbor4a.setVisibility(View.VISIBLE);
                neighborline4.setVisibility(View.VISIBLE);
                neighbor4b.setVisibility(View.VISIBLE);
                neighbor4a.setText(line1);
                neighbor4b.setText(line2);
                break;
            case 4:
                neighbor5.setVisibility(View.VISIBLE);
                neighbor5a.setVisibility(View.VISIBLE);
                neighborline5.setVisibility(View.VISIBLE);
                neighbor5b.setVisibility(View.VISIBLE);
                neighbor5a.setText(line1);
                neighbor5b.setText(line2);
                break;
            case 5:
                neighbor6.setVisibility(View.VISIBLE);
                neighbor6a.setVisibility(View.VISIBLE);
                neighborline6.setVisibility(View.VISIBLE);
                neighbor6b.setVisibility(View.VISIBLE);
                neighbor6a.setText(line1);
                neighbor6b.setText(line2);
                break;
            case 6:
                neighbor7.setVisibility(View.VISIBLE);
                neighbor7a.setVisibility(View.VISIBLE);
                neighborline7.setVisibility(View.VISIBLE);
                neighbor7b.setVisibility(View.VISIBLE);
                neighbor7a.setText(line1);
                neighbor7b.setText(line2);
                break;
            case 7:
                neighbor8.setVisibility(View.VISIBLE);
                neighbor8a.setVisibility(View.VISIBLE);
                neighborline8.setVisibility(View.VISIBLE);
                neighbor8b.setVisibility(View.VISIBLE);
                neighbor8a.setText(line1);
                neighbor8b.setText(line2);
                break;
        }
    }
}
