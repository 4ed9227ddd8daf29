package com.ericsson.android.eda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.activities.PoliciesActivity;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.data.db.EDALibDB;
import com.ericsson.android.eda.edalib.data.db.MeasurementDAO;
import com.ericsson.android.eda.edalib.data.model.Measurement;
import com.ericsson.android.eda.edalib.data.model.WebPerformanceMeasurement;
import com.ericsson.android.eda.edalib.data.model.probe.LocationInfo;
import com.ericsson.android.eda.edalib.data.model.probe.NeighboringCellsInfo;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.DownlinkInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.LatencyInfo;
import com.ericsson.android.eda.edalib.data.model.web.PerformanceTiming;
import com.ericsson.android.eda.edalib.receiver.ActivateReceiver;
import com.ericsson.android.eda.edalib.receiver.UpgradeReceiver;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.service.ProbeService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.MeasurementValidator;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Issue 9 (signal trace, speed test, upload, pressure calibration, receivers) and items 2-5 of
 * issue 12, each run from the app's start on a device past the licence check, signed in through
 * the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementJobsTest {

    private static final String CONTROL = "http://127.0.0.1:8099";
    private static final ObjectMapper JSON = new ObjectMapper();
    /** Policies this test adds to the stand-in's own, which stay first and keep the default. */
    private static final int FAST_TRACE = 91, FAST_SPEEDTEST = 92, UNREACHABLE = 93;

    /** Each test's own EDA id, so its uploads are told from those of other runs. */
    private final String edaId = "EDAB" + System.nanoTime() % 100000000;
    private final List<Intent> broadcasts = new ArrayList<>();
    private AppHost host;
    private boolean policiesChanged;
    private int fixes;
    private float barometer;

    @Before
    public void device() throws Exception {
        freshProcess();
        Device.grantPermissions();
        Device.sim();
        Device.sensors();
        Device.pastFirstRun();
        Device.activated("CODE-B", edaId);
    }

    @After
    public void end() throws Exception {
        if (host != null) host.close();
        if (policiesChanged) control("DELETE", "/policies", null);
    }

    /** 9.1: a signal trace stores a measurement of the probe's samples every log period. */
    @Test
    public void signalTraceStoresMeasurements() throws Exception {
        usePolicies();
        start();
        selectPolicy(FAST_TRACE);
        assertTrue(feed(() -> log("Type: SignalTrace", "Status: SYNCED").size() >= 2, 40000));

        // the periodic screen's feed: the serving cell of the SIM, its neighbour and the sensors
        String[] view = null;
        for (Intent i : broadcasts) {
            if (SignalTraceService.SIGNAL_TRACE_SERVICE_INTENT.equals(i.getAction()))
                view = i.getStringArrayExtra(SignalTraceService.SIGNAL_TRACE_SERVICE_MESSAGE);
        }
        assertNotNull(view);
        assertEquals(25, view.length);
        assertEquals(Device.OPERATOR_NAME, view[2]);
        assertEquals("-95 dBm", view[4]);
        assertTrue(view[5], view[5].endsWith(" ms"));
        assertEquals("19088743", view[9]);
        assertEquals("[-110]", view[19]);
        assertEquals("120", view[22]);

        // each stored row went through the validator, the converters and Avro to the stand-in
        List<JsonNode> records = uploads();
        assertTrue(records.size() >= 2);
        for (JsonNode r : records) {
            assertEquals(FAST_TRACE, r.path("policy_id").asInt());
            assertEquals("signaltrace", r.path("policy_type").asText());
            JsonNode radio = r.path("radios").path(0);
            assertEquals("19088743", radio.path("eci_cid").asText());
            assertEquals(-95, radio.path("rsrp_rscp_rssi").asInt());
            assertEquals(52.37, radio.path("location").path("latitude").asDouble(), 0.01);
            assertEquals(120, radio.path("sensors").path("light").asDouble(), 0.01);
            assertEquals(radio.path("neighboringcells").toString(), -110,
                    radio.path("neighboringcells").path("rsrps_rscps_rssis").path(0).asInt());
            assertTrue(r.path("latency").path(0).path("latency_list").size() > 0);
        }
    }

    /**
     * 9.2 (and 12.3): the Speedtest policy, picked by the user, runs download, latency and upload
     * against its server; each result is a stored, uploaded measurement and a line for the screen.
     */
    @Test
    public void speedtestRunsDownlinkLatencyAndUplink() throws Exception {
        int since = StandInControl.next();
        start();
        selectPolicy(2);
        boolean done = feed(() -> log("Type: Speed test", "LUplink").size() == 1, 60000);
        assertTrue(speedtest(), done);
        assertEquals(1, log("Type: Speed test", "LDownlink").size());
        assertEquals(1, log("Type: Speed test", "LLatency").size());
        String lines = speedtest();
        assertTrue(lines, lines.matches("(?s).*\\|d[1-9][0-9.,]* Mbps\\|.*\\|j[0-9.,]+ ms\\|l[0-9.,]+ ms\\|.*\\|u[1-9][0-9.,]* Mbps\\|.*"));

        // two streams each way against the policy's server, and the TCP probe answered
        String measured = StandInControl.requests("measurement", since);
        assertEquals(measured, 2, count(measured, "\"GET\",\"host\":\"server-eu.example\",\"target\":\"/home/si/download/10MB.bin\""));
        assertEquals(measured, 2, count(measured, "\"POST\",\"host\":\"server-eu.example\",\"target\":\"/home/si/upload/5MB.bin\""));
        assertTrue(measured, measured.contains("probe(s) answered"));
        assertTrue(feed(() -> uploads().size() == 3, 10000));
    }

    /**
     * 12.4, 12.5: a Speedtest policy with interval 0 runs its chain once, and an upload file
     * under 100 MiB goes out whole on each of several streams.
     */
    @Test
    public void speedtestWithoutIntervalRunsOnceAndUploadsOnEveryStream() throws Exception {
        usePolicies();
        int since = StandInControl.next();
        start();
        selectPolicy(FAST_SPEEDTEST);
        boolean done = feed(() -> log("Type: Speed test", "LUplink").size() == 1, 40000);
        String lines = speedtest();
        assertTrue(lines, done);
        assertTrue(lines, lines.matches("(?s).*\\|u[1-9][0-9.,]* Mbps\\|.*"));
        for (JsonNode r : JSON.readTree(StandInControl.requests("measurement", since))) {
            if (r.path("target").asText().equals("/home/si/upload/51MB.bin"))
                assertTrue(r.toString(), r.path("note").asText().matches(".* [1-9][0-9]* bytes"));
        }
    }

    /** 9.2's error path: against an unreachable server each result is stored as "not available". */
    @Test
    public void speedtestAgainstUnreachableServerStoresNotAvailable() throws Exception {
        usePolicies();
        start();
        selectPolicy(UNREACHABLE);
        boolean done = feed(() -> log("Type: Speed test", "LUplink").size() == 1, 40000);
        String lines = speedtest();
        assertTrue(lines, done);
        assertTrue(lines, lines.contains("|dnot available|") && lines.contains("|lnot available|")
                && lines.contains("|unot available|"));
        assertTrue(feed(() -> uploads().size() == 3, 10000));
        for (JsonNode r : uploads()) {
            JsonNode dl = r.path("downlink"), ul = r.path("uplink"), latency = r.path("latency").path(0);
            String values = !dl.isNull() ? dl.path("downlink_speeds_list").toString()
                    : !ul.isNull() ? ul.path("uplink_speeds_list").toString() : latency.path("latency_list").toString();
            assertEquals(r.toString(), "[-1.0]", values);
            if (!dl.isNull()) assertEquals("https://unreachable.example", dl.path("measurement_server").asText());
        }
    }

    /**
     * 9.3: a sync pass sends what is left to send: rows answered 201 turn SYNCED, a row that an
     * earlier run left pending is sent again once its tries are used up, and web-page
     * measurements go too. A refused signature (401) leaves the measurement NOT SYNCED, and the
     * app signs in again.
     */
    @Test
    public void uploadSendsWhatIsLeftAndSignsInAgainWhenRefused() throws Exception {
        usePolicies();
        start();
        long t = System.currentTimeMillis() - 60000;
        String url = "https://example.org/" + edaId;
        background(() -> {
            MeasurementDAO rows = EDALib.getDatabase().measurements();
            rows.insertMeasurement(new Measurement(t, t + 1000, "signaltrace", edaId, null, null, null,
                    new LinkedList<>(), new LinkedList<>(), 77, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
            int left = rows.getLastId();
            rows.setPendingMeasurement(left);
            rows.setMeasurementNumOfTries(8, left);
            EDALib.getDatabase().webMeasurements().insertMeasurement(new WebPerformanceMeasurement(url, t, t + 900,
                    new PerformanceTiming(), new LinkedList<>(), new LinkedList<>(), new LinkedList<>()));
        });
        selectPolicy(FAST_TRACE);
        assertTrue(feed(() -> log("Type: SignalTrace", "Status: SYNCED").size() >= 2, 30000));
        assertTrue(uploads().toString(), uploads().stream().anyMatch(r -> r.path("policy_id").asInt() == 77));
        boolean web = false;
        for (JsonNode r : JSON.readTree(control("GET", "/uploads", null))) web |= url.equals(r.path("url").asText());
        assertTrue(web);

        int since = StandInControl.next();
        control("POST", "/signatures/revoke", "");
        assertTrue(feed(() -> log("Type: SignalTrace", "Status: NOT SYNCED").size() >= 1, 20000));
        assertTrue(feed(() -> StandInControl.received("device-api", "sessionplusiothub", since), 20000));
    }

    /**
     * 9.4: with a barometer, the probe asks the weather service for the sea-level pressure at the
     * fix and gives its samples the barometric altitude; each new policy fetch (the user's Refresh)
     * sends ACTION_REFRESS_PRESSURE_AT_SEA_LEVEL, and the probe asks again.
     */
    @Test
    public void pressureCalibrationGivesTheBarometricAltitude() throws Exception {
        barometer = 1000f;
        int since = StandInControl.next();
        start();
        float atSea = 0;
        for (JsonNode station : JSON.readTree(new File("stubs/data/weather-stations.json")).path("stations")) {
            if (station.path("name").asText().equals("Amsterdam")) atSea = (float) station.path("pressure").asDouble();
        }
        double expected = SensorManager.getAltitude(atSea, barometer);
        assertTrue(feed(() -> Math.abs(altitude() - expected) < 0.01, 30000));
        assertTrue(StandInControl.received("weather", "/api/current?lat=52.37", since));

        int refreshed = StandInControl.next();
        openPolicies().findViewById(R.id.refresh_button).performClick();
        assertTrue(feed(() -> StandInControl.received("weather", "/api/current?lat=52.37", refreshed), 20000));
    }

    /**
     * 9.5: connectivity and location-provider changes reach NetworkChangeReceiver (registered by
     * the main screen); from the second change of the default data SIM on, SimChangeReceiver
     * (registered by the probe) has the app restart its measurement; the manifest routes
     * MY_PACKAGE_REPLACED to UpgradeReceiver and holds ActivateReceiver.
     */
    @Test
    public void receiversHandTheSystemBroadcastsOn() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(200);
        assertEquals("WIFI", network());
        shadowOf(cm).setActiveNetworkInfo(null);
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        host.run(200);
        assertEquals("no_networkno_location", network());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        SignalTraceService trace = host.service(SignalTraceService.class);
        Intent simChange = new Intent("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
        host.app.sendBroadcast(simChange);
        host.run(500);
        assertTrue(trace == host.service(SignalTraceService.class) && !seen("SIM_CHANGED_INTENT"));
        host.app.sendBroadcast(simChange);
        assertTrue(feed(() -> seen("SIM_CHANGED_INTENT") && host.service(SignalTraceService.class) != null
                && host.service(SignalTraceService.class) != trace, 30000));

        PackageManager pm = host.app.getPackageManager();
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(host.app.getPackageName());
        assertEquals(UpgradeReceiver.class.getName(), pm.queryBroadcastReceivers(replaced, 0).get(0).activityInfo.name);
        Intent activate = new Intent().setClassName(host.app, ActivateReceiver.class.getName());
        assertEquals(1, pm.queryBroadcastReceivers(activate, 0).size());
        host.app.sendBroadcast(replaced);
        host.app.sendBroadcast(activate);
        host.run(200);
    }

    /** The validator's rules on what is uploaded: faulty measurements are refused, faulty samples blanked. */
    @Test
    public void validatorRefusesFaultyMeasurementsAndBlanksFaultySamples() {
        assertTrue(MeasurementValidator.isMeasurementValid(measurement("signaltrace", edaId, null, null)));
        assertFalse(MeasurementValidator.isMeasurementValid(measurement("signaltrace", "EDA_B", null, null)));
        assertFalse(MeasurementValidator.isMeasurementValid(measurement("manual", edaId, null, null)));
        assertFalse(MeasurementValidator.isMeasurementValid(measurement("signaltrace", edaId, new DownlinkInfo(), null)));
        LatencyInfo latency = new LatencyInfo();
        latency.latency_average = 20f;
        latency.latency_list = java.util.Arrays.asList(20f, 21f);
        latency.latency_times_list = java.util.Arrays.asList(1L, 2L);
        latency.radio_times_list = java.util.Arrays.asList(1L, 2L);
        latency.latency_file_size = java.util.Arrays.asList(56, 56);
        assertTrue(MeasurementValidator.isMeasurementValid(measurement("speedtest", edaId, null, latency)));
        assertFalse(MeasurementValidator.isMeasurementValid(measurement("speedtest", edaId, new DownlinkInfo(), latency)));
        latency.latency_file_size = java.util.Collections.singletonList(56);
        assertFalse(MeasurementValidator.isMeasurementValid(measurement("speedtest", edaId, null, latency)));

        // samples: positive signal, repeated time, Wi-Fi in a signal trace, impossible place
        Measurement m = measurement("signaltrace", edaId, null, null);
        m.getRadios().get(1).rsrp_rscp_rssi = 5;
        m.getRadios().get(3).time = m.getRadios().get(2).time;
        m.getRadios().get(4).net_class = "WIFI";
        m.getRadios().get(5).location.latitude = 100.0;
        assertTrue(MeasurementValidator.isMeasurementValid(m));
        List<String> classes = new ArrayList<>();
        for (RadioInfo r : m.getRadios()) classes.add(r.net_class);
        assertEquals("[4G, UNKNOWN, 4G, UNKNOWN, UNKNOWN, 4G]", classes.toString());
        assertNull(m.getRadios().get(5).location);
        assertNotNull(m.getRadios().get(0).location);
        Measurement speed = measurement("speedtest", edaId, new DownlinkInfo(), null);
        speed.getRadios().get(4).net_class = "WIFI";
        speed.getRadios().get(4).net_type = "WIFI";
        assertTrue(MeasurementValidator.isMeasurementValid(speed));
        assertEquals("WIFI", speed.getRadios().get(4).net_class);
    }

    /**
     * The queries the upload rests on, over the checked-in DAO: which rows are unsynced (0),
     * pending (1) or synced (2), what may be deleted, the tries counter; and a row reads back as
     * stored (the converters' round trip).
     */
    @Test
    public void daoQueriesSelectRowsByTheirSyncState() {
        EDALibDB db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), EDALibDB.class)
                .allowMainThreadQueries().build();
        MeasurementDAO rows = db.measurements();
        assertEquals(0, rows.getFirstUnsyncedId());
        assertEquals(0, rows.getFirstPendingId());
        for (int i = 0; i < 4; i++) rows.insertMeasurement(measurement("signaltrace", edaId, null, null));
        rows.setPendingMeasurement(2);
        rows.setSyncedMeasurement(3);
        assertEquals("[1, 4]", ids(rows.getUnsyncedMeasurements(1, 4)));
        assertEquals("[2]", ids(rows.getPendingMeasurements(1, 4)));
        assertEquals(1, rows.getFirstUnsyncedId());
        assertEquals(2, rows.getFirstPendingId());
        assertEquals(4, rows.getLastId());
        rows.setMeasurementNumOfTries(8, 2);
        assertEquals(8, rows.getPendingMeasurements(2, 2).get(0).getNumOfTries());
        rows.deleteInvalidMeasurement(2);
        rows.deleteInvalidMeasurement(4);
        rows.deleteSyncedMeasurements();
        assertEquals("[1, 2]", ids(rows.getAllMeasurements()));

        Measurement stored = measurement("speedtest", edaId, null, null);
        stored.getRadios().get(0).neighboringcells = new NeighboringCellsInfo(new ArrayList<>(List.of(1)),
                new ArrayList<>(List.of("7+19089817")), new ArrayList<>(List.of(6300)), new ArrayList<>(List.of(202)),
                new ArrayList<>(List.of(-10)), new ArrayList<>(List.of(-110)));
        rows.insertMeasurement(stored);
        Measurement read = rows.getUnsyncedMeasurements(rows.getLastId(), rows.getLastId()).get(0);
        assertEquals(JSON.valueToTree(stored.getRadios()), JSON.valueToTree(read.getRadios()));
        assertEquals(JSON.valueToTree(stored.getDevice()), JSON.valueToTree(read.getDevice()));
        assertEquals(stored.getPmm_events(), read.getPmm_events());
        db.close();
    }

    // ---------------------------------------------------------------------------------------

    /** Launches the app and runs it until it has signed in and runs the current policy. */
    private void start() {
        host = new AppHost().launch();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SignalTraceService.SIGNAL_TRACE_SERVICE_INTENT);
        filter.addAction(SpeedtestService.SPEEDTEST_SERVICE_INTENT);
        filter.addAction("NETWORK_LOCATION_INTENT");
        filter.addAction("SIM_CHANGED_INTENT");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        assertTrue(host.describe(), feed(() -> host.service(SignalTraceService.class) != null
                || host.service(SpeedtestService.class) != null, 30000));
    }

    /** Runs the app until the condition holds, the device taking a GPS fix and sensor readings each second. */
    private boolean feed(BooleanSupplier until, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            fixes++;
            Device.location(52.37 + fixes * 0.0001, 4.89);
            Device.sense(Sensor.TYPE_LIGHT, 120f);
            Device.sense(Sensor.TYPE_RELATIVE_HUMIDITY, 40f);
            Device.sense(Sensor.TYPE_AMBIENT_TEMPERATURE, 21f);
            if (barometer > 0) Device.sense(Sensor.TYPE_PRESSURE, barometer);
            if (host.runUntil(until, 1000)) return true;
        }
        return until.getAsBoolean();
    }

    /** The user opens the policies: nav Periodic, then the bottom bar's Policies. */
    private PoliciesActivity openPolicies() {
        edaMainActivity main = host.find(edaMainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_periodic));
        BottomNavigationView bar = main.findViewById(R.id.new_bottom_menu_view);
        bar.setSelectedItemId(R.id.bottom_navigation_policies);
        host.run(500);
        return host.find(PoliciesActivity.class);
    }

    /** The user picks a policy: its row in the policies. */
    private void selectPolicy(int id) {
        RecyclerView list = openPolicies().findViewById(R.id.policies_recycler_view);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            host.run(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (((TextView) row.findViewById(R.id.policy_id)).getText().toString().equals(String.valueOf(id))) {
                    row.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no policy " + id + " among " + list.getAdapter().getItemCount() + " listed:\n"
                + PreferenceManager.getCurrent_policies_list() + "\n" + host.describe() + "\nstand-in: " + policiesNow());
    }

    /** A measurement with six samples of the serving cell, one a second, each with a fix. */
    private static Measurement measurement(String type, String edaId, DownlinkInfo downlink, LatencyInfo latency) {
        LinkedList<RadioInfo> radios = new LinkedList<>();
        for (int i = 0; i < 6; i++) {
            RadioInfo r = new RadioInfo();
            r.time = 1000L * (i + 1);
            r.net_class = "4G";
            r.net_type = "LTE";
            r.eci_cid = "19088743";
            r.rsrp_rscp_rssi = -95;
            r.location = new LocationInfo(r.time, "gps", 52.37, 4.89, 5.0, 4f, 0f, 0f, null, null, null, null);
            radios.add(r);
        }
        LinkedList<LatencyInfo> latencies = null;
        if (latency != null) latencies = new LinkedList<>(List.of(latency));
        return new Measurement(1000, 7000, type, edaId, downlink, null, latencies, radios, new LinkedList<>(), 7,
                new ArrayList<>(List.of(true, false)), new ArrayList<>(List.of(202)), new ArrayList<>());
    }

    private static String ids(List<Measurement> measurements) {
        List<Integer> ids = new ArrayList<>();
        for (Measurement m : measurements) ids.add(m.getId());
        return ids.toString();
    }

    /** The location value of the latest SIGNAL_TRACE_SERVICE_INTENT's altitude, NaN before one. */
    private double altitude() {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (SignalTraceService.SIGNAL_TRACE_SERVICE_INTENT.equals(broadcasts.get(i).getAction())) {
                String[] place = broadcasts.get(i).getStringArrayExtra(SignalTraceService.SIGNAL_TRACE_SERVICE_MESSAGE)[1].split("'");
                return place.length > 3 ? Double.parseDouble(place[3]) : Double.NaN;
            }
        }
        return Double.NaN;
    }

    /** The latest NETWORK_LOCATION_INTENT's message. */
    private String network() {
        String message = null;
        for (Intent i : broadcasts) {
            if ("NETWORK_LOCATION_INTENT".equals(i.getAction())) message = i.getStringExtra("NETWORK_LOCATION_MESSAGE");
        }
        return message;
    }

    private boolean seen(String action) {
        for (Intent i : broadcasts) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    /** The SPEEDTEST_SERVICE_INTENT lines so far, each between bars. */
    private String speedtest() {
        StringBuilder lines = new StringBuilder("|");
        for (Intent i : broadcasts) {
            if (SpeedtestService.SPEEDTEST_SERVICE_INTENT.equals(i.getAction()))
                lines.append(i.getStringExtra(SpeedtestService.SPEEDTEST_SERVICE_MEASUREMENT)).append('|');
        }
        return lines.toString();
    }

    /** Runs the work on a thread of its own, as the app reaches its database. */
    private static void background(Runnable work) throws Exception {
        java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<>(work, null);
        new Thread(task).start();
        task.get();
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The measurement log's entries that contain every part. */
    private static List<String> log(String... parts) {
        List<String> found = new ArrayList<>();
        for (String entry : PreferenceManager.getMeasurementLog(new ArrayList<>())) {
            boolean all = true;
            for (String part : parts) all &= entry.contains(part);
            if (all) found.add(entry);
        }
        return found;
    }

    /** The stand-in's policies, and after them a quick signal trace and two quick speed tests. */
    private void usePolicies() throws IOException {
        ObjectNode all = (ObjectNode) JSON.readTree(new File("stubs/data/policies.json"));
        ArrayNode list = (ArrayNode) all.get("policies");
        ObjectNode trace = policy(list.get(0), FAST_TRACE);
        ((ObjectNode) trace.get("value")).put("logdurationmoving_duration", 5).put("signalstrengthmoving_duration", 1);
        ObjectNode speed = policy(list.get(1), FAST_SPEEDTEST);
        ((ObjectNode) speed.get("value")).put("interval", 0).put("duration", 3).put("file_size_ul", 51);
        ObjectNode away = policy(list.get(1), UNREACHABLE);
        ((ObjectNode) away.get("value")).put("duration", 3).put("measurement_server", "https://unreachable.example");
        list.add(trace).add(speed).add(away);
        control("PUT", "/policies", JSON.writeValueAsString(all));
        policiesChanged = true;
    }

    /** The ids of the stand-in's policies now. */
    private static String policiesNow() {
        List<String> ids = new ArrayList<>();
        try {
            for (JsonNode p : JSON.readTree(control("GET", "/policies", null)).path("policies")) ids.add(p.path("id").asText());
        } catch (IOException e) {
            ids.add(e.toString());
        }
        return ids.toString();
    }

    private static ObjectNode policy(JsonNode from, int id) {
        ObjectNode policy = from.deepCopy();
        return policy.put("id", id).put("time_from", "2025-01-03 00:00:00");
    }

    /** The records the upload stand-in decoded from this test's uploads. */
    private List<JsonNode> uploads() {
        List<JsonNode> mine = new ArrayList<>();
        try {
            for (JsonNode record : JSON.readTree(control("GET", "/uploads", null))) {
                if (edaId.equals(record.path("eda_id").asText())) mine.add(record);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return mine;
    }

    private static String control(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(CONTROL + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The app's statics as a new process has them: the JVM sandbox keeps them from test to test,
     * with the context of an earlier test's application.
     */
    private static void freshProcess() throws Exception {
        Scheduler scheduler = (Scheduler) AppProcess.get(Scheduler.class, "instance");
        if (scheduler != null) {
            scheduler.stopPeriodicLog();
            scheduler.stopPeriodicInterval();
            scheduler.stopWifiInterval();
        }
        if (AppProcess.get(AzurePublisher.class, "instance") != null) AzurePublisher.getInstance(null).stopRealSync();
        AppProcess.set(Scheduler.class, "instance", null);
        for (String name : new String[] {"instance", "ctx", "executor", "signature", "database", "consumer"}) {
            AppProcess.set(AzurePublisher.class, name, null);
        }
        AppProcess.set(AzurePublisher.class, "hubs401", false);
        AppProcess.set(AzurePublisher.class, "realSyncActive", false);
        AppProcess.set(AzurePublisher.class, "reset_time", 0L);
        for (String name : new String[] {"instance", "ctx", "db"}) AppProcess.set(EDALib.class, name, null);
        EDALib.selected_policy = -1;
        AppProcess.set(EDALibDB.class, "instance", null);
        AppProcess.set(SignalTraceService.class, "action", null);
        AppProcess.set(SpeedtestService.class, "action", null);
        AppProcess.set(SpeedtestService.class, "measuring", false);
        AppProcess.set(ProbeService.class, "action", null);
        AppProcess.localBroadcasts();
    }
}
