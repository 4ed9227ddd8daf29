/*
 * Robolectric tests that launch the app on a device with two SIMs of two operators and check the
 * Periodic screen's SIM 1 and SIM 2 boxes, the dual-measurement toggle's broadcasts and SIM 2's
 * handover record. Each test starts in @Before from a cleared process and a fresh
 * LocalBroadcastManager, sets up the device and its activation, and registers a receiver that
 * keeps every trace array. A test calls Device.secondSim before open or startDual, so both SIMs
 * exist when the app starts. It then changes cells and calls feed, which runs the app in
 * one-second steps with new GPS fixes and light readings until the screen shows the expected
 * values. The asserts tell a one-SIM trace array (25 entries) from a dual one (39) by its length.
 */
package com.ericsson.android.eda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.data.model.probe.HandoverInfo;
import com.ericsson.android.eda.edalib.service.ProbeService;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 8, dual SIM: with two SIMs of two operators, the Periodic screen shows the cells of both. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DualSimJobsTest {

    /**
     * Derived from the clock so that each test instance most likely activates its own ID, e.g. a
     * nanoTime of 123456789012 gives 123456789012 % 100000000 = 56789012 and "EDAD56789012".
     */
    private final String edaId = "EDAD" + System.nanoTime() % 100000000;
    /**
     * Built from edaId so that Device.activated stores a code and ID that belong together.
     */
    private final String code = "CODE-" + edaId;
    /**
     * Stays null until open() launches the app, which is why end() checks it.
     */
    private AppHost host;
    /**
     * Counts feed steps, and each step moves the fix 0.0001 degrees north, so consecutive fixes
     * differ: the third step reports latitude 52.3703.
     */
    private int fixes;
    /** The SIGNAL_TRACE_SERVICE_MESSAGE arrays the trace broadcast. */
    private final List<String[]> sent = new ArrayList<>();
    /**
     * Set only after open(), when main() can find the screen; the receiver clears it on the next
     * trace array, so there is exactly one tap.
     */
    private boolean tapNext;

    @Before
    public void device() throws Exception {
        // Must run before anything reads the app's statics, or the previous test's contexts and
        // singletons would leak into this one.
        AppProcess.fresh();
        // Neither this public static nor the services' action fields below are in AppProcess's
        // list, so they are reset by hand.
        EDALib.selected_policy = -1;
        AppProcess.set(SignalTraceService.class, "action", null);
        AppProcess.set(SpeedtestService.class, "action", null);
        AppProcess.set(ProbeService.class, "action", null);
        // Comes before the receiver is registered at the end of this method, so that receiver goes
        // on the new instance rather than on one that earlier tests' screens still hold.
        AppProcess.localBroadcasts();
        // The default ProxySelector is shared by the whole JVM, so a Device.unreachable left over
        // from an earlier test would otherwise still block servers.
        Device.reachable();
        Device.grantPermissions();
        Device.sim();
        Device.sensors();
        Device.pastFirstRun();
        Device.activated(code, edaId);
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // Intents without the array extra are not recorded.
                String[] array = i.getStringArrayExtra(SignalTraceService.SIGNAL_TRACE_SERVICE_MESSAGE);
                if (array != null) sent.add(array);
                // the user's tap comes while this update is on its way to the screen
                if (array != null && tapNext) {
                    tapNext = false;
                    main().findViewById(R.id.dual_sim_indicator).performClick();
                }
            }
        }, new IntentFilter(SignalTraceService.SIGNAL_TRACE_SERVICE_INTENT));
    }

    @After
    public void end() {
        // The host is null when a test failed before open() ran.
        if (host != null) host.close();
    }

    /** Launches the app and opens the Periodic screen once the trace shows SIM 1's cell. */
    private void open() {
        host = new AppHost().launch();
        // Announces the data connection that the connectivity shadow currently reports.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits up to 30 s for SignalTraceService to run; host.describe() becomes the failure
        // message.
        assertTrue(host.describe(), feed(() -> host.service(SignalTraceService.class) != null, 30000));
        // Opens the Periodic screen by calling the activity's navigation listener directly with
        // the nav_periodic menu item.
        main().onNavigationItemSelected(((NavigationView) main().findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_periodic));
        // The operator text reads "Telia" once the screen has shown a trace of SIM 1's cell.
        assertTrue(host.describe(), feed(() -> text(R.id.status_operator_text).equals(Device.OPERATOR_NAME), 20000));
    }

    /** ... and turns dual measurement on. */
    private void startDual() {
        open();
        host.tap(main().findViewById(R.id.dual_sim_indicator));
        assertEquals("Dual Measurements starting", ShadowToast.getTextOfLatestToast());
    }

    /** Runs the app until the condition holds, the device taking a GPS fix and sensor readings each second. */
    private boolean feed(BooleanSupplier until, long millis) {
        // The deadline is wall-clock time and each step runs the app for at most 1000 ms, so 20000
        // allows about 20 steps.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            fixes++;
            Device.location(52.37 + fixes * 0.0001, 4.89);
            Device.sense(Sensor.TYPE_LIGHT, 120f);
            if (host.runUntil(until, 1000)) return true;
        }
        // One last check after the deadline, so a condition met at the end of the final step still
        // counts.
        return until.getAsBoolean();
    }

    private edaMainActivity main() {
        return host.find(edaMainActivity.class);
    }

    private String text(int id) {
        return ((TextView) main().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return main().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void cells(CellInfo... cells) {
        // Replaces the whole list that secondSim wrote, so callers must keep its order: SIM 1's
        // serving cell, then SIM 2's, then the neighbour.
        org.robolectric.Shadows.shadowOf(Device.app().getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(cells));
    }

    private String[] last() {
        // Returns an empty array when nothing has been sent, so length checks fail rather than
        // throw.
        return sent.isEmpty() ? new String[0] : sent.get(sent.size() - 1);
    }

    /** J11/J8: with dual measurement on, SIM 1's cell fills the cell box and SIM 2's the dual cell box. */
    @Test
    public void dualMeasurementShowsBothSims() throws Exception {
        Device.secondSim(TelephonyManager.NETWORK_TYPE_LTE, Device.lte(true, 0x1234567, 101, -95),
                Device.lte("02", true, 0x7654321, 303, -88), Device.lte(false, 0x1234999, 202, -110));
        startDual();
        // SIM 1's signal changes once dual measurement runs
        cells(Device.lte(true, 0x1234567, 101, -97), Device.lte("02", true, 0x7654321, 303, -88), Device.lte(false, 0x1234999, 202, -110));
        assertTrue(host.describe(), feed(() -> shown(R.id.dual_cell_box) && text(R.id.status_dual_operator_text).equals(Device.OPERATOR_NAME_2), 20000));
        // 39 entries: the update is a dual one.
        assertEquals(39, last().length);
        // -88 is the RSRP of SIM 2's cell; the -97 checked below is SIM 1's changed value, which
        // shows the screen took an update made after the change.
        assertEquals("-88 dBm", text(R.id.status_dual_rsrp_rssi_view));
        assertEquals("LTE", text(R.id.status_dual_type_text));
        // String.valueOf prints the cell ID in decimal, 124076833.
        assertEquals(String.valueOf(0x7654321), text(R.id.status_dual_cell_id_text));
        assertEquals("303", text(R.id.status_dual_pci_text));
        assertEquals(Device.OPERATOR_NAME, text(R.id.status_operator_text));
        assertEquals(String.valueOf(0x1234567), text(R.id.status_cell_id_text));
        assertEquals("-97 dBm", text(R.id.status_rsrp_rssi_view));
        host.snapshot("08-06-dual-sim-cells");
    }

    /** J11: turning dual measurement on tells the app's receivers to start it, turning it off to stop it. */
    @Test
    public void dualOnAndOffAnnouncedAsStartAndStop() throws Exception {
        Device.secondSim(TelephonyManager.NETWORK_TYPE_LTE, Device.lte(true, 0x1234567, 101, -95),
                Device.lte("02", true, 0x7654321, 303, -88), Device.lte(false, 0x1234999, 202, -110));
        open();
        // Keeps only the dual start and stop messages, so other preference broadcasts do not
        // affect the list comparisons.
        List<String> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(Device.app()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                String message = i.getStringExtra(PreferenceManager.PREFERENCE_MANAGER_MESSAGE);
                if (message != null && message.endsWith("_DUAL_MEASUREMENTS")) told.add(message);
            }
        }, new IntentFilter(PreferenceManager.PREFERENCE_MANAGER_INTENT));
        TextView indicator = main().findViewById(R.id.dual_sim_indicator);
        host.tap(indicator);
        // Lets the toast and broadcasts arrive before the asserts.
        host.run(100);
        assertEquals("Dual Measurements starting", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(PreferenceManager.START_DUAL_MEASUREMENTS), told);
        // The expected colour is parsed from the eda_green string resource.
        assertEquals(android.graphics.Color.parseColor(host.app.getString(R.string.eda_green)), indicator.getCurrentTextColor());
        host.tap(indicator);
        host.run(100);
        assertEquals("Dual Measurements stopping", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(PreferenceManager.START_DUAL_MEASUREMENTS, PreferenceManager.STOP_DUAL_MEASUREMENTS), told);
        assertEquals(android.graphics.Color.parseColor(host.app.getString(R.string.eda_red)), indicator.getCurrentTextColor());
    }

    /**
     * J11: the user turns dual measurement on while a one-SIM update is on its way: the dual box
     * takes that update's cell values from their places (it took each from the place before).
     */
    @Test
    public void dualTurnedOnDuringOneSimUpdate() throws Exception {
        Device.secondSim(TelephonyManager.NETWORK_TYPE_LTE, Device.lte(true, 0x1234567, 101, -95),
                Device.lte("02", true, 0x7654321, 303, -88), Device.lte(false, 0x1234999, 202, -110));
        open();
        // The array at this index is the first one sent after tapNext is set, the update during
        // which the tap happens.
        int before = sent.size();
        tapNext = true;
        assertTrue(feed(() -> sent.size() > before, 15000));
        assertEquals("Dual Measurements starting", ShadowToast.getTextOfLatestToast());
        String[] update = sent.get(before);
        // 25 entries: a one-SIM update, although dual measurement is on by the time the box fills.
        assertEquals(25, update.length);
        assertTrue(shown(R.id.dual_cell_box));
        assertEquals("LTE", text(R.id.status_dual_type_text));
        assertEquals(update[9], text(R.id.status_dual_cell_id_text));
        assertEquals(update[14], text(R.id.status_dual_pci_text));
        assertEquals(update[12] + "dB", text(R.id.status_dual_rsrq_text));
        assertEquals(update[16], text(R.id.status_dual_lcid_text));
    }

    /**
     * J8: SIM 2 on a 5G cell fills the dual box with its NR values, SIM 1's LTE rows staying; when
     * SIM 1's cell gives no signal (no neighbour list), the neighbour box goes.
     */
    @Test
    public void dualSimOnNrThenSim1WithoutSignal() throws Exception {
        // The NCI does not fit in an int, hence the long; pci is 404.
        CellInfo nr = nr("02", 0x123456789L, 404);
        Device.secondSim(TelephonyManager.NETWORK_TYPE_NR, Device.lte(true, 0x1234567, 101, -95), nr, Device.lte(false, 0x1234999, 202, -110));
        startDual();
        assertTrue(host.describe(), feed(() -> text(R.id.status_dual_operator_text).equals(Device.OPERATOR_NAME_2), 20000));
        assertEquals("NR", text(R.id.status_dual_type_text));
        // -90, -11 and 815 are the ssRsrp, ssRsrq and TAC set in nr().
        assertEquals("-90 dBm", text(R.id.status_dual_rsrp_rssi_view));
        assertEquals("-11dB", text(R.id.status_dual_rsrq_text));
        assertEquals("815", text(R.id.status_dual_tac_text));
        assertEquals("LTE", text(R.id.status_cell_type_text));
        assertEquals("-10dB", text(R.id.status_rsrq_text));
        assertTrue(shown(R.id.status_enb_header) && shown(R.id.status_lcid_text));
        // SIM 2 is on NR, so the dual box hides its eNB row.
        assertFalse(shown(R.id.status_dual_enb_header));
        assertTrue(shown(R.id.neighboring_cells_box));

        // Integer.MAX_VALUE is Android's CellInfo.UNAVAILABLE, so SIM 1's serving cell reports no
        // RSRP.
        cells(Device.lte(true, 0x1234567, 101, Integer.MAX_VALUE), nr, Device.lte(false, 0x1234999, 202, -110));
        // Waits for a dual update whose entry 4 reads "not available".
        assertTrue(feed(() -> last().length == 39 && last()[4].equals("not available"), 20000));
        // On failure, the message shows the neighbour count the screen displays.
        assertFalse(text(R.id.status_neighboring_number), shown(R.id.neighboring_cells_box));
    }

    private static CellInfo nr(String mnc, long nci, int pci) {
        return CellInfoNrBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("240").setMnc(mnc).setNci(nci).setPci(pci).setTac(815).setNrarfcn(632628).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).setSsRsrq(-11).setSsSinr(15).setCsiRsrp(-90).build()).build();
    }

    /** J8: both SIMs' cells go from 5G to LTE while tracing: the eNodeB and LCID rows NR hid come back in both boxes. */
    @Test
    public void cellsFromNrToLteShowEnbAndLcidAgain() throws Exception {
        // Both serving cells are NR, so all four eNB and LCID rows should be hidden.
        Device.secondSim(TelephonyManager.NETWORK_TYPE_NR, nr("01", 0x12345L, 101), nr("02", 0x123456789L, 404), Device.lte(false, 0x1234999, 202, -110));
        startDual();
        assertTrue(host.describe(), feed(() -> text(R.id.status_cell_type_text).equals("NR") && text(R.id.status_dual_type_text).equals("NR"), 20000));
        assertFalse(shown(R.id.status_enb_header) || shown(R.id.status_lcid_text) || shown(R.id.status_dual_enb_text) || shown(R.id.status_dual_lcid_text));
        cells(Device.lte(true, 0x1234567, 101, -95), Device.lte("02", true, 0x7654321, 303, -88), Device.lte(false, 0x1234999, 202, -110));
        assertTrue(host.describe(), feed(() -> text(R.id.status_cell_type_text).equals("LTE") && text(R.id.status_dual_type_text).equals("LTE"), 20000));
        for (int id : new int[] {R.id.status_enb_header, R.id.status_enb_text, R.id.status_lcid_header, R.id.status_lcid_text,
                R.id.status_dual_enb_header, R.id.status_dual_enb_text, R.id.status_dual_lcid_text}) {
            // The resource entry name identifies in the failure message which row is still hidden.
            assertTrue(main().getResources().getResourceEntryName(id), shown(id));
        }
    }

    /** SIM 2 on 5G moves to another cell: its handover has SIM 2's network (5G NR), not SIM 1's (4G LTE). */
    @Test
    public void sim2HandoverHasSim2Network() throws Exception {
        Device.secondSim(TelephonyManager.NETWORK_TYPE_NR, Device.lte(true, 0x1234567, 101, -95), nr("02", 0x123456789L, 404), Device.lte(false, 0x1234999, 202, -110));
        startDual();
        assertTrue(host.describe(), feed(() -> text(R.id.status_dual_operator_text).equals(Device.OPERATOR_NAME_2), 20000));
        // Only SIM 2's NCI changes, from 0x123456789 to 0x12345678A with the same PCI; that change
        // is the handover.
        cells(Device.lte(true, 0x1234567, 101, -95), nr("02", 0x12345678AL, 404), Device.lte(false, 0x1234999, 202, -110));
        // Read once, so the wait below assumes the same ProbeService instance stays in use.
        ProbeService probe = host.service(SignalTraceService.class).probe;
        assertTrue(feed(() -> !probe.getHandoversDual().isEmpty(), 20000));
        HandoverInfo handover = probe.getHandoversDual().getFirst();
        // The expected target is the new NCI in decimal.
        assertEquals(String.valueOf(0x12345678AL), handover.target_cell);
        assertEquals("5G NR", handover.net_class + " " + handover.net_type);
    }
}
