/*
 * Exercises the manual speed test under Robolectric: starting it from the drawer against a chosen
 * server, the dialogs that stop it or warn, the detailed report, the results list, and reloading
 * stored results after a restart. ManualTestData.results, a static, holds the finished tests;
 * freshProcess nulls it so each test starts with none in memory. Every test first calls
 * signedInAt, which sets host, main and the place that finished() keeps reporting. startManual,
 * answer, finished and rows then act on those fields. Network requests are checked afterwards
 * through StandInControl, counting from a mark taken with next().
 */
package com.ericsson.android.eda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.ManualDetailedReportActivity;
import com.ericsson.android.eda.edalib.activities.ManualResultsActivity;
import com.ericsson.android.eda.edalib.activities.ManualTestActivity;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.data.model.ManualtestMeasurement;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.service.ManualTestService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.util.ManualTestData;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Issue 10: the manual speed test (J14), its results (J15) and the detailed report (J16). */
@RunWith(RobolectricTestRunner.class)
public class ManualTestJobsTest {

    /**
     * Positions in the servers spinner. 0 lets the app choose, which gave the Amsterdam server in
     * the first test. 1 and 2 are the Amsterdam and Texas entries, as the server_view checks show.
     */
    private static final int AUTOMATIC = 0, AMSTERDAM = 1, TEXAS = 2;

    /**
     * Built by signedInAt and replaced by the restart test; closed in end.
     */
    private AppHost host;
    /**
     * The main screen; the drawer and the manual start form are read from it, so it must be
     * refreshed after a restart.
     */
    private edaMainActivity main;

    @After
    public void end() {
        if (host != null) host.close();
    }

    @Before
    public void freshProcess() throws Exception {
        AppProcess.fresh();
        AppProcess.localBroadcasts();
        // Results are kept in a static field that outlives a test in the same JVM, so it is
        // cleared to start each test without results in memory.
        ManualTestData.results = null;
    }

    /** J14: with the automatic measurement running, each server of servers_array in turn. */
    @Test
    public void manualTestMeasuresAgainstTheChosenServerAndFillsTheScreen() throws Exception {
        signedInAt(52.37, 4.89);
        // The automatic measurement must be running first; the manual start then asks whether to
        // pause it.
        assertTrue(host.runUntil(() -> host.service(SignalTraceService.class) != null, 20000));

        int since = StandInControl.next();
        // when each step's result is in, and when the screen shows it
        java.util.Map<String, Long> measured = new java.util.HashMap<>();
        // Records, per task name, the first time its STORE broadcast arrived; putIfAbsent keeps
        // the earliest time if a task broadcasts again.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                measured.putIfAbsent(intent.getStringExtra("task"), System.currentTimeMillis());
            }
        }, new IntentFilter("com.ericsson.eda.android.edalib.STORE"));
        // Times at which latency (index 0) and download (index 1) first replace the -- placeholder
        // on screen.
        long[] shown = new long[2];
        startManual(AUTOMATIC);
        answer("Automatic measurement is ongoing", DialogInterface.BUTTON_POSITIVE);
        ManualTestActivity screen = host.find(ManualTestActivity.class);
        // Once confirmed, the trace service stays stopped while the manual test runs.
        assertNull(host.service(SignalTraceService.class));
        assertTrue(finished(() -> {
            // Runs after each turn of the main thread, so it catches the first turn that shows the
            // value.
            if (shown[0] == 0 && !text(screen, R.id.lat_view).equals("--")) shown[0] = System.currentTimeMillis();
            if (shown[1] == 0 && !text(screen, R.id.dl_view).equals("--")) shown[1] = System.currentTimeMillis();
        }));
        // the screen the moment the test ends, as the broadcasts filled it
        assertEquals("Western EU (Amsterdam)", text(screen, R.id.server_view));
        assertEquals("LTE", text(screen, R.id.network_view));
        assertEquals(Device.OPERATOR_NAME, text(screen, R.id.operator_view));
        for (int id : new int[] {R.id.dl_view, R.id.ul_view, R.id.lat_view, R.id.jitter_view}) {
            // The values may carry thousands separators, which are removed before parsing.
            assertTrue(text(screen, id), Float.parseFloat(text(screen, id).replace(",", "")) > 0);
        }
        // The download fetches the EU host's 300MB file, and the upload is a POST to the same
        // host.
        assertTrue(StandInControl.received("measurement", "\"method\":\"GET\",\"host\":\"eu.measurement.example\",\"target\":\"/home/si/download/300MB.bin\"", since));
        assertTrue(StandInControl.received("measurement", "\"method\":\"POST\",\"host\":\"eu.measurement.example\"", since));
        assertEquals("eu.measurement.example", ManualTestData.results.get(1).getServer());
        // the screen shows each result at once: the next step's task is not prepared on the main
        // thread, nor does the screen hold the main thread with the value on the gauge
        assertTrue("latency shown after " + (shown[0] - measured.get("manual_latency")) + " ms",
                shown[0] - measured.get("manual_latency") < 1000);
        assertTrue("download shown after " + (shown[1] - measured.get("manual_downlink")) + " ms",
                shown[1] - measured.get("manual_downlink") < 1000);
        // the automatic measurement comes back once the manual test is over
        assertTrue(host.runUntil(() -> host.service(SignalTraceService.class) != null, 20000));

        // back on the main screen, the US server
        screen.onOptionsItemSelected(menuItem(android.R.id.home));
        host.run(200);
        since = StandInControl.next();
        startManual(TEXAS);
        answer("Automatic measurement is ongoing", DialogInterface.BUTTON_POSITIVE);
        ManualTestActivity second = host.find(ManualTestActivity.class);
        assertTrue(finished());
        assertEquals("Texas, USA (San Antonio)", text(second, R.id.server_view));
        assertTrue(StandInControl.received("measurement", "\"method\":\"GET\",\"host\":\"us.measurement.example\",\"target\":\"/home/si/download/300MB.bin\"", since));
        // With Texas, the download and the upload go to different hosts.
        assertTrue(StandInControl.received("measurement", "\"method\":\"POST\",\"host\":\"msusa1.measurement.example\"", since));
        assertEquals("server-us.example", ManualTestData.results.get(2).getServer());
    }

    /** J14's branches: stop, start again, leaving while it runs, the connection and location. */
    @Test
    public void manualTestStopsStartsAgainAndWarns() throws Exception {
        signedInAt(52.37, 4.89);
        // Stopped beforehand, so the manual start asks no question and runs at once.
        stopAutomaticMeasurement();
        startManual(AMSTERDAM);
        ManualTestActivity screen = host.find(ManualTestActivity.class);
        assertNotNull(host.service(ManualTestService.class));
        // Stop ends the service and hides the stop button in favour of start again.
        screen.findViewById(R.id.stop_manual_button).performClick();
        host.run(300);
        assertNull(host.service(ManualTestService.class));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.start_again_button).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.stop_manual_button).getVisibility());

        // Start again finishes this screen and opens a new one that runs a new test.
        screen.findViewById(R.id.start_again_button).performClick();
        host.run(300);
        assertTrue(screen.isFinishing());
        screen = (ManualTestActivity) host.top();
        assertNotNull(host.service(ManualTestService.class));
        // Up while it runs asks first; OK ends the test and the screen
        screen.onOptionsItemSelected(menuItem(android.R.id.home));
        host.run(100);
        // Confirming both ends the test and closes the screen.
        answer("Manual test is ongoing", DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertNull(host.service(ManualTestService.class));

        startManual(AMSTERDAM);
        // Device.network(-1) leads to the No internet connection dialog, which ends the test and
        // returns to the main screen.
        Device.network(-1);
        host.run(300);
        answer("No internet connection", DialogInterface.BUTTON_POSITIVE);
        assertNull(host.service(ManualTestService.class));
        assertEquals(main, host.top());
        // Restores a connection before the next start.
        Device.network(android.net.ConnectivityManager.TYPE_MOBILE);
        host.run(300);

        startManual(AMSTERDAM);
        Device.network(android.net.ConnectivityManager.TYPE_MOBILE);
        host.run(300);
        // Switching from mobile to Wi-Fi during the test stops it.
        Device.network(android.net.ConnectivityManager.TYPE_WIFI);
        host.run(300);
        answer("Internet connection changed", DialogInterface.BUTTON_POSITIVE);
        assertNull(host.service(ManualTestService.class));
        assertEquals(main, host.top());

        startManual(AMSTERDAM);
        Device.locationOff();
        host.run(300);
        answer("Location is disabled", DialogInterface.BUTTON_POSITIVE);
        // only a notice: the test goes on
        assertNotNull(host.service(ManualTestService.class));

        // a download of 1000 Mbps and more, as ManualDownlinkTask reports one, is shown as such
        screen = (ManualTestActivity) host.top();
        // Waits for the latency step before injecting the download, so it arrives while the screen
        // is listening.
        assertTrue(host.runUntil(() -> ManualTestService.latency != null, 30000));
        host.run(300);
        // Injects a download of 1234.5 as ManualDownlinkTask would report it; the screen must show
        // it without a thousands separator.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.ericsson.eda.android.edalib.STORE")
                .putExtra("task", "manual_downlink").putExtra("measurement", 1234.5f));
        host.run(1500);
        assertEquals("1234.5", text(screen, R.id.dl_view));
    }

    /** J16 and J15: a test's detailed report, the list of the tests, and a row's report. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resultsListEveryTestAndOpenTheirReports() throws Exception {
        signedInAt(52.37, 4.89);
        stopAutomaticMeasurement();
        // a second neighbour, which reports no RSRQ
        org.robolectric.Shadows.shadowOf(host.app.getSystemService(android.telephony.TelephonyManager.class)).setAllCellInfo(java.util.Arrays.asList(
                Device.lte(true, 0x1234567, 101, -95), Device.lte(false, 0x1234999, 202, -110),
                org.robolectric.shadows.CellInfoLteBuilder.newBuilder().setCellIdentity(org.robolectric.shadows.CellIdentityLteBuilder.newBuilder()
                        .setMcc("240").setMnc("01").setCi(0x1234888).setPci(303).setEarfcn(6300).build())
                        .setCellSignalStrength(org.robolectric.shadows.CellSignalStrengthLteBuilder.newBuilder()
                                .setRsrp(-112).setRsrq(android.telephony.CellInfo.UNAVAILABLE).build()).build()));
        main.onNavigationItemSelected(navigation().getMenu().findItem(R.id.nav_manual));
        host.run(100);
        host.snapshot(main, "10-00-manual");
        startManual(AMSTERDAM);
        ManualTestActivity first = host.find(ManualTestActivity.class);
        assertTrue(finished());
        String shownFirst = text(first, R.id.dl_view);
        String download = ManualTestData.results.get(1).getDownlink();
        // The stored download may carry separators, while the screen shows none, so both are
        // compared as floats within 0.01.
        assertEquals(Float.parseFloat(shownFirst), Float.parseFloat(download.replace(",", "")), 0.01);

        host.snapshot("10-01-manual-test");
        // Opens the report of the test that just ended.
        first.findViewById(R.id.detailed_report_button).performClick();
        host.run(300);
        ManualDetailedReportActivity report = (ManualDetailedReportActivity) host.top();
        host.snapshot("10-02-detailed-report");
        assertTrue(host.describe(), host.describe().contains(download + " Mbps"));
        // each neighbour with its RSRQ, "-" where it reported none
        assertTrue(host.describe(), host.describe().contains("PCI: 202, RSRQ: -10dB\n"));
        assertTrue(host.describe(), host.describe().contains("PCI: 303, RSRQ: -\n"));
        report.onOptionsItemSelected(menuItem(android.R.id.home));
        host.run(300);
        assertEquals(first, host.top());

        first.findViewById(R.id.start_again_button).performClick();
        host.run(300);
        ManualTestActivity second = (ManualTestActivity) host.top();
        assertTrue(finished());
        // the first screen is gone and heard nothing of the second test
        assertEquals(shownFirst, text(first, R.id.dl_view));

        ((BottomNavigationView) second.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.bottom_navigation_results);
        host.run(300);
        ManualResultsActivity results = (ManualResultsActivity) host.top();
        host.snapshot("10-03-results");
        RecyclerView rows = results.findViewById(R.id.results_recycler_view);
        // both tests, newest last, then the two empty rows
        assertEquals(4, rows.getAdapter().getItemCount());
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1", text(row, R.id.results_number));
        assertEquals(download, text(row, R.id.results_downlink));
        assertEquals("LTE", text(row, R.id.results_network));
        assertEquals(ManualTestData.results.get(2).getDownlink(), text(rows.findViewHolderForAdapterPosition(1).itemView, R.id.results_downlink));

        // Tapping a row opens that test's detailed report.
        row.performClick();
        host.run(300);
        report = (ManualDetailedReportActivity) host.top();
        String shown = host.describe();
        assertTrue(shown, shown.contains(download + " Mbps"));
        // The first test's fields: server, network, operator and IMSI; uplink, latency and jitter
        // as the test screen showed them; the serving cell's values; and the place in degrees.
        for (String value : new String[] {"Western EU (Amsterdam)", "LTE(4G)", Device.OPERATOR_NAME, Device.IMSI,
                ManualTestData.results.get(1).getUplink() + " Mbps", text(first, R.id.lat_view) + " ms", text(first, R.id.jitter_view) + " ms",
                "-95 dBm", String.valueOf(0x1234567), "101", "52.37\u00B0", "4.89\u00B0", "Humidity"}) {
            assertTrue(value + " in\n" + shown, shown.contains(value));
        }
    }

    /** J15 with a full store, then a restart: the Avro files named in the preferences come back. */
    @Test
    public void storedTestsSurviveARestartAndTheNewestIsShownAsSuch() throws Exception {
        signedInAt(52.37, 4.89);
        // a hundred earlier tests on this cell, kept as the service keeps one: the store is full
        RadioInfo cell = new RadioInfo();
        cell.net_class = cell.net_type = "LTE";
        cell.eci_cid = String.valueOf(0x1234567);
        for (int i = 1; i <= 100; i++) {
            // Test i is dated 101 - i hours back, so i = 1 is the oldest (100 h) and i = 100 the
            // newest (1 h). Its download is i.5, for example 100.5.
            ManualTestData.insert(new ManualtestMeasurement(System.currentTimeMillis() - (101 - i) * 3600000L,
                    i + ".5", "5", "20", "2", "server-us.example", cell, Device.OPERATOR_NAME, "LTE", null, "LTE"));
        }
        stopAutomaticMeasurement();
        startManual(AMSTERDAM);
        ManualTestActivity screen = host.find(ManualTestActivity.class);
        assertTrue(finished());
        // Still 100 after the new test, so the store holds no more than that.
        assertEquals(100, ManualTestData.results.size());
        // the oldest made room for it
        assertEquals("server-eu.example", ManualTestData.results.get(1).getServer());
        String newest = ManualTestData.results.get(1).getDownlink();
        // Kept to check that the sample's time survives the trip through the files.
        Long taken = ManualTestData.results.get(1).getRadio().time;

        screen.findViewById(R.id.detailed_report_button).performClick();
        host.run(300);
        assertTrue(host.describe(), host.describe().contains(newest + " Mbps"));
        host.top().onOptionsItemSelected(menuItem(android.R.id.home));
        host.run(300);
        ((BottomNavigationView) screen.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.bottom_navigation_results);
        host.run(300);
        java.util.List<String> rows = rows();
        // Row 1 is the new test, marked as newest; row 100 is the last insert, whose download is
        // 100.5.
        assertEquals("1 " + newest + " newest", rows.get(0));
        assertEquals("100 100.5", rows.get(99));

        // a new process: the list comes back from the files, in the same order
        host.close();
        // Resets static state as a new process would; the stored files stay on disk.
        freshProcess();
        host = new AppHost().launch();
        main = host.find(edaMainActivity.class);
        // Waits until the manual entry is visible after the relaunch, as signedInAt does.
        assertTrue(host.runUntil(() -> navigation().getMenu().findItem(R.id.nav_manual).isVisible(), 20000));
        main.onNavigationItemSelected(navigation().getMenu().findItem(R.id.nav_manual));
        host.run(100);
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.bottom_navigation_results);
        host.run(300);
        // The reloaded list must match the rows read before the restart, row for row.
        assertEquals(rows, rows());
        // the newest test's sample as it was taken: its time and its RSRQ
        assertEquals(taken, (Long) ManualTestData.results.get(1).getRadio().getTime());
        // The sample's RSRQ comes back as the test stored it.
        assertEquals(Integer.valueOf(-10), ManualTestData.results.get(1).getRadio().rsrq_ecno_ecio);
    }

    // ----------------------------------------------------------------------------------------

    /** The rows of the results list in front: number, download, and whether marked the newest. */
    private java.util.List<String> rows() {
        RecyclerView list = host.top().findViewById(R.id.results_recycler_view);
        // An unchecked cast so that createViewHolder and bindViewHolder accept a plain ViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Leaves out the two trailing empty rows.
        for (int i = 0; i < adapter.getItemCount() - 2; i++) {
            // Binds each position on a fresh holder instead of reading laid-out children, so rows
            // that are off screen are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // A row counts as newest when its background was inflated from
            // background_square_green.
            boolean marked = org.robolectric.Shadows.shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.background_square_green;
            rows.add(text(row, R.id.results_number) + " " + text(row, R.id.results_downlink) + (marked ? " newest" : ""));
        }
        return rows;
    }

    /** Drawer Stop, confirmed: no automatic measurement runs. */
    private void stopAutomaticMeasurement() {
        // There must be a running measurement for Stop to end.
        assertTrue(host.runUntil(() -> host.service(SignalTraceService.class) != null, 20000));
        main.onNavigationItemSelected(navigation().getMenu().findItem(R.id.nav_stop));
        host.run(100);
        // Confirming the Stop dialog ends the trace service.
        answer("Stop", DialogInterface.BUTTON_POSITIVE);
        assertNull(host.service(SignalTraceService.class));
    }

    /** The app started on a device past the licence check at the given place, signed in. */
    private void signedInAt(double latitude, double longitude) throws Exception {
        Device.grantPermissions();
        Device.sim();
        Device.pastFirstRun();
        Device.activated("C0DE1", "EDA-C-1");
        Device.location(latitude, longitude);
        // Kept for finished(), which keeps reporting this place while it waits.
        this.latitude = latitude;
        this.longitude = longitude;
        host = new AppHost().launch();
        main = host.find(edaMainActivity.class);
        assertTrue(host.runUntil(() -> navigation().getMenu().findItem(R.id.nav_manual).isVisible(), 20000));
    }

    /**
     * Set by signedInAt; finished() reports them on every turn.
     */
    private double latitude, longitude;

    private NavigationView navigation() {
        return main.findViewById(R.id.nav_view);
    }

    /** Drawer Manual, the server, then Start. */
    private void startManual(int server) {
        main.onNavigationItemSelected(navigation().getMenu().findItem(R.id.nav_manual));
        host.run(100);
        Spinner servers = main.findViewById(R.id.servers_spinner);
        // setSelection takes spinner positions, so AMSTERDAM selects position 1.
        servers.setSelection(server);
        host.run(100);
        main.findViewById(R.id.start_manual).performClick();
        host.run(300);
    }

    /** Runs until the manual test is over, the device reporting its place meanwhile. */
    private boolean finished() {
        return finished(() -> { });
    }

    /** The same, looking at the screen after each turn of the main thread. */
    private boolean finished(Runnable look) {
        // Up to 90 s in turns of up to one second; the test counts as over once its service is
        // gone.
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            Device.location(latitude, longitude);
            if (host.runUntil(() -> {
                // Runs on every check, so look sees the screen after each turn of the main thread.
                look.run();
                return host.service(ManualTestService.class) == null;
            }, 1000)) return true;
        }
        return false;
    }

    /** The user taps the given button of the dialog in front, which must carry this title. */
    private void answer(String title, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(host.describe(), dialog.isShowing());
        // The AppCompat alert's title view, matched against the expected title.
        TextView shown = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(title, shown.getText().toString());
        ((AlertDialog) dialog).getButton(button).performClick();
        // Gives the app 300 ms to act on the tapped button before the caller checks.
        host.run(300);
    }

    private static String text(android.app.Activity screen, int id) {
        // Searches the whole window of the activity.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private MenuItem menuItem(int id) {
        // Robolectric's menu item with only the id set, which is enough for onOptionsItemSelected.
        return new org.robolectric.fakes.RoboMenuItem(id);
    }
}
