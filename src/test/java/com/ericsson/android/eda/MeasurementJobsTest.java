package com.ericsson.android.eda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.activities.PoliciesActivity;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.data.db.EDALibDB;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.service.ProbeService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

    /** The user picks a policy: nav Periodic, bottom bar Policies, then the policy's row. */
    private void selectPolicy(int id) {
        edaMainActivity main = host.find(edaMainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_periodic));
        BottomNavigationView bar = main.findViewById(R.id.new_bottom_menu_view);
        bar.setSelectedItemId(R.id.bottom_navigation_policies);
        host.run(500);
        RecyclerView list = host.find(PoliciesActivity.class).findViewById(R.id.policies_recycler_view);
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
        throw new AssertionError("no policy " + id + " listed:\n" + host.describe());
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

    private static ObjectNode policy(JsonNode from, int id) {
        ObjectNode policy = from.deepCopy();
        return policy.put("id", id).put("time_from", "2025-01-03 00:00:00");
    }

    /** The records the upload stand-in decoded from this test's uploads. */
    private List<JsonNode> uploads() throws IOException {
        List<JsonNode> mine = new ArrayList<>();
        for (JsonNode record : JSON.readTree(control("GET", "/uploads", null))) {
            if (edaId.equals(record.path("eda_id").asText())) mine.add(record);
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
        Scheduler scheduler = (Scheduler) get(Scheduler.class, "instance");
        if (scheduler != null) {
            scheduler.stopPeriodicLog();
            scheduler.stopPeriodicInterval();
            scheduler.stopWifiInterval();
        }
        if (get(AzurePublisher.class, "instance") != null) AzurePublisher.getInstance(null).stopRealSync();
        set(Scheduler.class, "instance", null);
        for (String name : new String[] {"instance", "ctx", "executor", "signature", "database", "consumer"}) {
            set(AzurePublisher.class, name, null);
        }
        set(AzurePublisher.class, "hubs401", false);
        set(AzurePublisher.class, "realSyncActive", false);
        set(AzurePublisher.class, "reset_time", 0L);
        for (String name : new String[] {"instance", "ctx", "db"}) set(EDALib.class, name, null);
        EDALib.selected_policy = -1;
        set(EDALibDB.class, "instance", null);
        set(SignalTraceService.class, "action", null);
        set(SpeedtestService.class, "action", null);
        set(SpeedtestService.class, "measuring", false);
        set(ProbeService.class, "action", null);
        set(LocalBroadcastManager.class, "mInstance", null);
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
