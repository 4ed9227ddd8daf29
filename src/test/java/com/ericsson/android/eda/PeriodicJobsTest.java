package com.ericsson.android.eda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.hardware.Sensor;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.action.Scheduler;
import com.ericsson.android.eda.edalib.activities.LogsActivity;
import com.ericsson.android.eda.edalib.activities.PoliciesActivity;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.service.ProbeService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.BooleanSupplier;

/** Issue 8: policies, start and stop, the Periodic screen, dual SIM and the measurement log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeriodicJobsTest {

    private final String edaId = "EDAD" + System.nanoTime() % 100000000;
    private final String code = "CODE-" + edaId;
    private AppHost host;
    private int fixes;

    @Before
    public void device() throws Exception {
        AppProcess.fresh();
        EDALib.selected_policy = -1;
        AppProcess.set(SignalTraceService.class, "action", null);
        AppProcess.set(SpeedtestService.class, "action", null);
        AppProcess.set(ProbeService.class, "action", null);
        AppProcess.localBroadcasts();
        Device.reachable();
        Device.grantPermissions();
        Device.sim();
        Device.sensors();
        Device.pastFirstRun();
        Device.activated(code, edaId);
    }

    @After
    public void end() {
        if (host != null) host.close();
    }

    /** Launches the app and runs it until the Scheduler runs the current policy's service. */
    private void start() {
        // the system's battery state, sent sticky as Android does
        Device.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(android.os.BatteryManager.EXTRA_VOLTAGE, 3850).putExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 253));
        host = new AppHost().launch();
        // as the system does for a receiver of the sticky connectivity broadcast
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.describe(), feed(() -> measuring(), 30000));
    }

    private static android.app.Application host() {
        return Device.app();
    }

    private boolean measuring() {
        return host.service(SignalTraceService.class) != null || host.service(SpeedtestService.class) != null;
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
            if (host.runUntil(until, 1000)) return true;
        }
        return until.getAsBoolean();
    }

    private edaMainActivity main() {
        return host.find(edaMainActivity.class);
    }

    private void nav(int id) {
        main().onNavigationItemSelected(((NavigationView) main().findViewById(R.id.nav_view)).getMenu().findItem(id));
        host.run(300);
    }

    private String text(int id) {
        return ((TextView) main().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return main().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row of the policy list showing the policy id, or null. */
    private View policyRow(RecyclerView list, String id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.policy_id)).getText().toString().equals(id)) return row;
        }
        return null;
    }

    /** The Policies screen, opened from the Periodic screen's bottom bar. */
    private PoliciesActivity policies() {
        nav(R.id.nav_periodic);
        ((BottomNavigationView) main().findViewById(R.id.new_bottom_menu_view)).setSelectedItemId(R.id.bottom_navigation_policies);
        host.run(500);
        return host.find(PoliciesActivity.class);
    }

    /** The device API's policies from now on: the stand-in's own policies file with these changes. */
    private static void policies(java.util.function.Consumer<JSONArray> change) throws Exception {
        JSONObject file = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/policies.json"))));
        change.accept(file.getJSONArray("policies"));
        StandInControl.call("PUT", "/policies", file.toString());
    }

    /** Refresh on the Policies screen, run until the app has its new policies. */
    private void refresh(PoliciesActivity policies) throws Exception {
        int since = StandInControl.next();
        host.tap(policies.findViewById(R.id.refresh_button));
        host.run(1500);
        assertTrue(host.runUntil(() -> StandInControl.received("device-api", "policies?uid=" + code, since), 10000));
        host.run(2000);
    }

    /**
     * C5/J8: a web measurement policy (no service of its own) chosen by the Scheduler leaves the running
     * measurement alone (it ended it as "No Active Policy"); with no policy at all the measurement
     * ends and the Periodic screen says so, every box hidden.
     */
    @Test
    public void webMeasurementAndNoPolicy() throws Exception {
        try {
            start();
            // a web measurement policy that started first, so the Scheduler chooses it
            policies(list -> {
                try {
                    list.put(new JSONObject(list.getJSONObject(0).toString()).put("id", 3).put("name", "Web Measurement")
                            .put("time_from", "2024-06-01 00:00:00"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            PoliciesActivity screen = policies();
            refresh(screen);
            assertTrue(host.describe(screen), host.describe(screen).contains("Web Measurement"));
            assertNotNull(host.service(SignalTraceService.class));
            assertEquals(2, PreferenceManager.arePoliciesFetched());
            assertTrue(text(R.id.status_text), feed(() -> text(R.id.status_text).equals("Measuring"), 15000));

            policies(list -> {
                while (list.length() > 0) list.remove(0);
            });
            refresh(screen);
            assertFalse(measuring());
            assertEquals("No Active Policy", text(R.id.status_text));
            assertEquals("No Active policy found!", ShadowToast.getTextOfLatestToast());
            for (int box : new int[] {R.id.cell_box, R.id.policy_box, R.id.signal_speedtest_box, R.id.status_location_box,
                    R.id.speedtest_box, R.id.neighboring_cells_box, R.id.status_wifi_box, R.id.status_battery_box}) {
                assertFalse(host.app.getResources().getResourceEntryName(box), shown(box));
            }
        } finally {
            StandInControl.call("DELETE", "/policies", null);
        }
    }

    /**
     * J8: a speedtest run fills the policy and speedtest boxes and the location box from its fixes;
     * once location is off the run reports "not available" and the location box shows none (it kept
     * the last fix).
     */
    @Test
    public void periodicScreenShowsSpeedtest() throws Exception {
        start();
        host.tap(policyRow(policies().findViewById(R.id.policies_recycler_view), "2"));
        assertTrue(host.describe(), feed(() -> host.service(SpeedtestService.class) != null && shown(R.id.speedtest_box)
                && text(R.id.status_loc_latitude_text).startsWith("52.37"), 20000));
        Device.locationOff();
        // the run ends with its uplink, and its upload is acknowledged ("t")
        assertTrue(host.describe(main()), host.runUntil(() -> text(R.id.speedtest_uplink_text).endsWith(" Mbps")
                && !text(R.id.policy_last_sync_text).equals(" - "), 30000));
        host.run(1000);
        assertEquals("Measuring", text(R.id.status_text));
        assertEquals("2", text(R.id.policy_id_text));
        assertEquals("Speedtest", text(R.id.policy_type_text));
        assertEquals("60s", text(R.id.policy_frequency_text));
        assertEquals("10s", text(R.id.policy_log_dur_text));
        assertTrue(text(R.id.speedtest_downlink_text), text(R.id.speedtest_downlink_text).endsWith(" Mbps"));
        assertTrue(text(R.id.speedtest_latency_text), text(R.id.speedtest_latency_text).endsWith(" ms"));
        assertFalse(shown(R.id.cell_box));
        assertEquals(" - ", text(R.id.status_loc_latitude_text));
        host.snapshot(main(), "08-06-periodic-speedtest");
    }

    /** J8: on Wi-Fi the Wi-Fi box shows the connection; back on mobile data it is hidden. */
    @Test
    public void periodicScreenShowsWifi() throws Exception {
        start();
        nav(R.id.nav_periodic);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("lab");
        shadowOf(info).setBSSID("02:00:00:00:01:00");
        shadowOf(info).setLinkSpeed(433);
        shadowOf(info).setFrequency(5180);
        shadowOf(info).setRssi(-55);
        shadowOf(host.app.getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(info);
        Device.network(ConnectivityManager.TYPE_WIFI);
        // the Scheduler reads the Wi-Fi every 15 s
        assertTrue(host.describe(), feed(() -> shown(R.id.status_wifi_box), 40000));
        assertEquals("lab", text(R.id.status_wifi_ssid_text));
        assertEquals("02:00:00:00:01:00", text(R.id.status_wifi_bssid_text));
        assertEquals("433 Mbps", text(R.id.status_wifi_linkspeed_text));
        assertEquals("5180 MHz", text(R.id.status_wifi_frequency_text));
        assertEquals("-55 dBm", text(R.id.status_wifi_rssi_text));
        host.snapshot("08-07-periodic-wifi");
        Device.network(ConnectivityManager.TYPE_MOBILE);
        host.run(500);
        assertFalse(shown(R.id.status_wifi_box));
    }

    /**
     * C4/J8: at a policy's time_to the Scheduler ends it and runs the next policy, and the Wi-Fi
     * box fills again on Wi-Fi (the end stopped the Wi-Fi poll, which never started again).
     */
    @Test
    public void policyEndRunsTheNextWithTheWifiPoll() throws Exception {
        java.text.SimpleDateFormat gmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        String end = gmt.format(new java.util.Date(System.currentTimeMillis() + 45000));
        try {
            policies(list -> {
                try {
                    list.put(new JSONObject(list.getJSONObject(0).toString()).put("id", 4)
                            .put("time_from", "2024-06-01 00:00:00").put("time_to", end));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            start();
            nav(R.id.nav_periodic);
            assertEquals("4", PreferenceManager.getCurrent_policy_ID());
            assertTrue(host.describe(), feed(() -> "1".equals(PreferenceManager.getCurrent_policy_ID()) && measuring(), 90000));
            // a Wi-Fi update that the ended poll sent before it stopped is handled (on mobile data) first
            host.run(2000);
            assertFalse(shown(R.id.status_wifi_box));
            android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("lab");
            shadowOf(host.app.getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(info);
            Device.network(ConnectivityManager.TYPE_WIFI);
            assertTrue(host.describe(), feed(() -> shown(R.id.status_wifi_box), 40000));
            assertEquals("lab", text(R.id.status_wifi_ssid_text));
        } finally {
            StandInControl.call("DELETE", "/policies", null);
        }
    }

    /** C4: Refresh while a speed test policy without bounding boxes runs leaves it running (it threw on the boxes). */
    @Test
    public void refreshKeepsSpeedtestWithoutBoxes() throws Exception {
        try {
            policies(list -> list.optJSONObject(1).optJSONObject("value").remove("bboxes"));
            start();
            host.tap(policyRow(policies().findViewById(R.id.policies_recycler_view), "2"));
            assertTrue(host.describe(), feed(() -> host.service(SpeedtestService.class) != null, 20000));
            refresh(policies());
            assertNotNull(host.service(SpeedtestService.class));
            assertEquals("2", PreferenceManager.getCurrent_policy_ID());
        } finally {
            StandInControl.call("DELETE", "/policies", null);
        }
    }

    /** J12: the policies listed, the current one marked; a row tap runs that policy; Refresh fetches again. */
    @Test
    public void policiesListedAndSelected() throws Exception {
        start();
        assertTrue(host.service(SignalTraceService.class) != null);
        PoliciesActivity policies = policies();
        assertNotNull(host.describe(), policies);
        RecyclerView list = policies.findViewById(R.id.policies_recycler_view);
        View trace = policyRow(list, "1"), speed = policyRow(list, "2");
        assertNotNull(host.describe(), trace);
        assertNotNull(host.describe(), speed);
        assertEquals("Signal Trace", ((TextView) trace.findViewById(R.id.policy_type)).getText().toString());
        assertEquals(R.drawable.background_square_green, shadowOf(trace.findViewById(R.id.policy_parent).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.background_square, shadowOf(speed.findViewById(R.id.policy_parent).getBackground()).getCreatedFromResId());
        host.snapshot("08-01-policies");

        int since = StandInControl.next();
        host.tap(speed);
        assertEquals(2, EDALib.selected_policy);
        assertTrue(feed(() -> host.service(SpeedtestService.class) != null && host.service(SignalTraceService.class) == null, 20000));
        assertTrue(StandInControl.received("device-api", "policies?uid=" + code, since));

        refresh(policies);
    }

    /** J8: the Periodic screen fills the cell, neighbour, sensor, location and battery boxes from a running trace. */
    @Test
    public void periodicScreenShowsSignalTrace() throws Exception {
        start();
        nav(R.id.nav_periodic);
        assertTrue(host.describe(), feed(() -> shown(R.id.cell_box) && text(R.id.status_operator_text).equals(Device.OPERATOR_NAME), 20000));
        RecyclerView neighbours = main().findViewById(R.id.status_neighboring_cells_recycler_view);
        assertTrue(host.describe(), feed(() -> shown(R.id.neighboring_cells_box) && neighbours.getAdapter().getItemCount() == 1, 15000));
        assertEquals("Measuring", text(R.id.status_text));
        assertEquals("1", text(R.id.policy_id_text));
        assertEquals("-95 dBm", text(R.id.status_rsrp_rssi_view));
        assertEquals("19088743", text(R.id.status_cell_id_text));
        assertEquals("120 lx", text(R.id.status_sensor_light_text));
        assertTrue(shown(R.id.status_location_box));
        assertTrue(text(R.id.status_loc_latitude_text).startsWith("52.37"));
        assertTrue(shown(R.id.status_battery_box));
        assertTrue(text(R.id.status_battery_voltage_text), text(R.id.status_battery_voltage_text).contains("3.85"));
        host.snapshot("08-02-periodic-signal-trace");
    }

    /** J8: with no neighbour cell about, the neighbour box stays hidden ("[]" was read as one cell). */
    @Test
    public void noNeighbourCellsHidesNeighbourBox() throws Exception {
        shadowOf(host().getSystemService(android.telephony.TelephonyManager.class))
                .setAllCellInfo(java.util.Collections.singletonList(Device.lte(true, 0x1234567, 101, -95)));
        start();
        nav(R.id.nav_periodic);
        assertTrue(host.describe(), feed(() -> shown(R.id.cell_box) && text(R.id.status_operator_text).equals(Device.OPERATOR_NAME), 20000));
        host.run(1500);
        assertFalse(text(R.id.status_neighboring_number), shown(R.id.neighboring_cells_box));
    }

    /**
     * J8: a log window with no fix collects no radio and sends a filler ("not available" in every
     * place); the neighbour box then hides (it read the filler as one cell).
     */
    @Test
    public void noRadioWindowHidesNeighbourBox() throws Exception {
        try {
            // a quick trace (5 s log windows) that started first, so the Scheduler chooses it
            policies(list -> {
                try {
                    JSONObject trace = new JSONObject(list.getJSONObject(0).toString()).put("id", 4).put("time_from", "2024-06-01 00:00:00");
                    trace.getJSONObject("value").put("logdurationmoving_duration", 5);
                    list.put(trace);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            start();
            nav(R.id.nav_periodic);
            assertTrue(host.describe(), feed(() -> shown(R.id.neighboring_cells_box) && text(R.id.policy_id_text).equals("4"), 20000));
            // no fix from now on
            assertTrue(host.describe(main()), host.runUntil(() -> text(R.id.status_operator_text).equals("not available"), 15000));
            host.run(500);
            assertFalse(text(R.id.status_neighboring_number), shown(R.id.neighboring_cells_box));
        } finally {
            StandInControl.call("DELETE", "/policies", null);
        }
    }

    /** A second SIM in slot 2 of network 240-mnc2; both SIMs answer through the device's TelephonyManager. */
    private static void secondSim(String mnc2) {
        android.telephony.TelephonyManager tm = host().getSystemService(android.telephony.TelephonyManager.class);
        shadowOf(host().getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("240").setMnc("01").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("240").setMnc(mnc2).buildSubscriptionInfo());
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(2, tm);
    }

    private void dualTap(String toast) {
        host.tap(main().findViewById(R.id.dual_sim_indicator));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private int dualColour() {
        return ((TextView) main().findViewById(R.id.dual_sim_indicator)).getCurrentTextColor();
    }

    /** J11: the dual-SIM toggle refuses one SIM, two of one operator and a stopped measurement; else it turns on and off. */
    @Test
    public void dualSimToggle() throws Exception {
        start();
        nav(R.id.nav_periodic);
        assertTrue(feed(() -> shown(R.id.cell_box), 20000));
        dualTap("There is only 1 SIM!");
        secondSim("01");
        dualTap("Both SIM cards belong to the same operator!");
        secondSim("02");
        dualTap("Dual Measurements starting");
        assertEquals("true", PreferenceManager.getDual_measurements());
        assertEquals(android.graphics.Color.parseColor(host.app.getString(R.string.eda_green)), dualColour());
        host.snapshot("08-04-dual-sim");
        dualTap("Dual Measurements stopping");
        assertEquals(android.graphics.Color.parseColor(host.app.getString(R.string.eda_red)), dualColour());
        assertFalse(shown(R.id.dual_cell_box));
        nav(R.id.nav_stop);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> !measuring(), 5000));
        dualTap("Press the Start button and retry!");
    }

    /** J13: the measurement log lists the trace's stored entries, and their status once uploaded. */
    @Test
    public void measurementLogShowsSyncedEntries() throws Exception {
        start();
        nav(R.id.nav_periodic);
        ((BottomNavigationView) main().findViewById(R.id.new_bottom_menu_view)).setSelectedItemId(R.id.bottom_navigation_measurements);
        host.run(500);
        LogsActivity logs = host.find(LogsActivity.class);
        assertNotNull(host.describe(), logs);
        RecyclerView list = logs.findViewById(R.id.logs_recycler_view);
        int before = list.getAdapter().getItemCount();
        // the default trace stores a measurement every 60 s; the log refreshes itself on LOGS_INTENT
        assertTrue(host.describe(logs), feed(() -> list.getAdapter().getItemCount() > before && list.getChildCount() > 0
                && host.describe(logs).contains("SYNCED"), 100000));
        String shown = host.describe(logs);
        assertTrue(shown, shown.contains("SignalTrace"));
        assertTrue(shown, shown.contains("-95"));
        host.snapshot(logs, "08-05-measurement-log");
    }

    /** J10/J9: drawer Stop ends the measurement; drawer Start runs it again. */
    @Test
    public void drawerStopsAndStartsMeasurement() throws Exception {
        start();
        nav(R.id.nav_stop);
        host.dialog();
        host.snapshot("08-03-stop-dialog");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> !measuring(), 5000));
        assertEquals("Not Measuring", text(R.id.status_text));
        host.run(2000);
        assertFalse(measuring());

        nav(R.id.nav_stop);
        host.dialog();
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.describe(), feed(this::measuring, 30000));
    }

    /** J10: the STOP action of the measurement's notification ends the measurement. */
    @Test
    public void notificationStopEndsMeasurement() throws Exception {
        start();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(NotificationManager.class);
        Notification.Action stop = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.actions != null) for (Notification.Action a : n.actions) if ("STOP".equals(String.valueOf(a.title))) stop = a;
        }
        assertNotNull(stop);
        // the screen as the STOP leaves it (registered after the screen's receiver, so called
        // after it); a trace update already on its way may still overwrite it afterwards
        String[] stopped = new String[1];
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                stopped[0] = text(R.id.status_text);
            }
        }, new IntentFilter(SignalTraceService.ACTION_STOP_SERVICE));
        stop.actionIntent.send();
        assertTrue(host.runUntil(() -> !measuring(), 5000));
        assertEquals("Not Measuring", stopped[0]);
    }
}
