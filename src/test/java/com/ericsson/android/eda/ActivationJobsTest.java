/*
 * Drives the app through AppHost under Robolectric to check activation by typed or scanned code,
 * sign-in from a stored activation, and the PMM settings, events and direct methods that reach
 * MqttService from the hub. Each test starts with newProcess, launches through startUnactivated or
 * startActivated (or by hand), acts by taps, broadcasts or posts through StandInControl, and waits
 * with runUntil on the screen, toasts, preferences or the request log read through
 * StandInControl.received. Request checks pass a number taken from StandInControl.next before the
 * action, so only requests made after it can match. end closes the host so one test's services and
 * activities do not carry into the next.
 */
package com.ericsson.android.eda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.barcode.BarcodeCaptureActivity;
import com.ericsson.android.eda.edalib.receiver.ActivateReceiver;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.service.MqttService;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Issue 7 (and issue 12 item 1): activation, QR code, activation details and PMM events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivationJobsTest {

    /** A code sold by the licence stand-in, with no seat left. */
    private static final String SOLD = "EDA-7K2M-4Q9T";

    /**
     * Set by each test's launch and null until then, which end checks so a test that fails before
     * launching still tears down.
     */
    private AppHost host;

    /**
     * Runs before every test; the fresh process comes first so the device settings that follow
     * apply to the new state, and sign-in requests are later checked against Device.IMSI.
     */
    @Before
    public void newProcess() throws Exception {
        AppProcess.fresh();
        Device.reachable();
        Device.sim();
    }

    /**
     * Reachability is restored before closing; close stops the services first, then destroys the
     * activities from the front one down.
     */
    @After
    public void end() {
        Device.reachable();
        if (host != null) host.close();
    }

    /**
     * Searches from the front activity down, so it still finds the main screen while
     * BarcodeCaptureActivity is over it; null when none is live.
     */
    private edaMainActivity main() {
        return host.find(edaMainActivity.class);
    }

    /**
     * The drawer menu item is read without opening the drawer; which items are visible is how
     * these tests tell an activated screen from one that is not.
     */
    private boolean navVisible(int id) {
        return ((NavigationView) main().findViewById(R.id.nav_view)).getMenu().findItem(id).isVisible();
    }

    /** Starts the app (past its first run) and waits for the activation screen (not activated). */
    private void startUnactivated() throws Exception {
        // Permissions granted and first run passed beforehand so the launch skips the terms and
        // permission prompts that scannedQrCodeFillsActivationCode answers by hand.
        Device.grantPermissions();
        Device.pastFirstRun();
        host = new AppHost().launch();
        assertTrue(host.runUntil(() -> main().findViewById(R.id.activate_button).isShown(), 10000));
    }

    /**
     * Starts the app behind the licence check, waits until it has signed in and MqttService has
     * subscribed to the hub's topic; returns the stand-ins' request number from before the start.
     */
    private int startActivated(String code, String edaId, String topic) throws Exception {
        // Taken before launching so the subscription wait below and the caller's own request
        // checks ignore requests from earlier tests.
        int since = StandInControl.next();
        Device.grantPermissions();
        Device.pastFirstRun();
        Device.activated(code, edaId);
        host = new AppHost().launch();
        // MqttService appears in host.services only once AppHost has handled the app's start call
        // for it, so this wait comes before the hub check.
        assertTrue(host.runUntil(() -> host.service(MqttService.class) != null, 15000));
        // The expected entry holds the topic, a status of 0 and a note naming the device, so a
        // subscription by another device in the log does not match.
        assertTrue(host.runUntil(() -> StandInControl.received("iothub", topic + "\",\"status\":0,\"note\":\"by " + edaId + "\"", since), 15000));
        return since;
    }

    /**
     * With a device prefix it forms the topic startActivated waits for, for example
     * devices/EDA-A-PMM/messages/devicebound/#.
     */
    private static final String MESSAGES = "messages/devicebound/#";

    /**
     * Typing then tapping goes through the app's own click handler as a user would; results appear
     * only as the host steps, hence the waits after it.
     */
    private void activate(String code) {
        ((TextView) main().findViewById(R.id.activation_code)).setText(code);
        host.tap(main().findViewById(R.id.activate_button));
    }

    /**
     * Only the latest toast counts, so two expectations in a row with the same text would pass the
     * second at once; each test here expects different texts in turn.
     */
    private boolean toast(int text) {
        return host.runUntil(() -> host.app.getString(text).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /**
     * AzurePublisher keeps the signature in a private static field, read by reflection; the tests
     * check only its SharedAccessSignature prefix.
     */
    private static String signature() throws Exception {
        Field f = AzurePublisher.class.getDeclaredField("signature");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    /** Whether the PMM icon shows the ticked box. */
    private boolean ticked(int id) {
        // Drawables loaded from the same resource share one ConstantState, so comparing those
        // tells which resource the icon shows without comparing pixels.
        ImageView icon = main().findViewById(id);
        return icon.getDrawable().getConstantState() == host.app.getDrawable(R.drawable.ic_pmm_checked).getConstantState();
    }

    /**
     * Same order as the flags in the PMM messages and in getPmmEvents: black hole, ping pong, MNO
     * swap, aggregation, video quality, smart SOTA, so icons and the stored list compare position
     * by position.
     */
    private static final int[] PMM_ICONS = {R.id.black_hole_checkbox, R.id.ping_pong_checkbox, R.id.mno_checkbox,
            R.id.aggregate_checkbox, R.id.video_checkbox, R.id.smart_sota_checkbox};

    /**
     * Expects exactly one value per icon; fewer throw ArrayIndexOutOfBoundsException. Returns
     * false while the PMM box is hidden, so runUntil keeps waiting until it shows.
     */
    private boolean icons(Boolean... expected) {
        if (!main().findViewById(R.id.pmm_box).isShown()) return false;
        for (int i = 0; i < PMM_ICONS.length; i++) {
            if (ticked(PMM_ICONS[i]) != expected[i]) return false;
        }
        return true;
    }

    /** J5: a code goes to the licence check, which refuses it: "Maximum", still not activated. */
    @Test
    public void activationWithCodeIsRefused() throws Exception {
        startUnactivated();
        host.snapshot("07-01-activation-screen");
        // The refusal comes back as the eda_activation_maximum toast; the stored code staying
        // empty and the periodic item staying hidden show nothing of the activation was kept.
        int since = StandInControl.next();
        activate(SOLD);
        assertTrue(toast(R.string.eda_activation_maximum));
        assertTrue(StandInControl.received("device-api", "activate?activationcode=" + SOLD, since));
        assertEquals("", PreferenceManager.getActivationCode());
        assertFalse(navVisible(R.id.nav_periodic));
    }

    /** J5: an empty code is not sent; an unknown code is refused as failed. */
    @Test
    public void emptyAndUnknownCodes() throws Exception {
        startUnactivated();
        // A code of spaces only counts as empty; the unknown code then gets eda_activation_failed,
        // a different text, so its wait cannot pass on the first toast.
        activate("   ");
        assertTrue(toast(R.string.eda_code_empty));
        activate("EDA-0000-0000");
        assertTrue(toast(R.string.eda_activation_failed));
        assertEquals("", PreferenceManager.getActivationCode());
    }

    /**
     * J6, on a new user's first run (Accept, OK, grants, then the activation screen that the
     * start-up shows): qr_button → BarcodeCaptureActivity → the camera's picture of a QR code
     * fills the code on the screen in front.
     */
    @Test
    public void scannedQrCodeFillsActivationCode() throws Exception {
        // No Device setup beforehand, so the launch goes through the first run: the terms button,
        // the dialog's OK and two permission requests, each granted, before the activation screen.
        host = new AppHost().launch();
        host.tap(host.top().findViewById(R.id.button));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.answerPermissions(true) && host.answerPermissions(true));
        assertTrue(host.runUntil(() -> main().findViewById(R.id.activate_button).isShown(), 10000));
        host.tap(main().findViewById(R.id.qr_button));
        Activity capture = host.find(BarcodeCaptureActivity.class);
        // The camera intent names no activity of the app, so AppHost keeps it in external; the
        // last entry is the request the capture screen just made.
        Intent camera = host.external.get(host.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Draws the code as a 240 by 240 QR bitmap, black for set modules and white otherwise, and
        // returns it in the data extra as an image capture result does.
        BitMatrix qr = new QRCodeWriter().encode(SOLD, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) picture.setPixel(x, y, qr.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        // The result goes to the capture activity; the wait is on the main screen's field, which
        // is filled only after the code is handed back.
        org.robolectric.Shadows.shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertTrue(host.runUntil(() -> SOLD.equals(((TextView) main().findViewById(R.id.activation_code)).getText().toString()), 5000));
    }

    /** J6: no picture (the camera was left) → the field is cleared and no_barcode_captured. */
    @Test
    public void emptyScanSaysNoBarcode() throws Exception {
        startUnactivated();
        ((TextView) main().findViewById(R.id.activation_code)).setText("half typed");
        host.tap(main().findViewById(R.id.qr_button));
        Activity capture = host.find(BarcodeCaptureActivity.class);
        // RESULT_CANCELED with no data intent is what the capture activity gets when the camera is
        // left without a picture.
        org.robolectric.Shadows.shadowOf(capture).receiveResult(host.external.get(host.external.size() - 1), Activity.RESULT_CANCELED, null);
        assertTrue(toast(R.string.no_barcode_captured));
        assertEquals("", ((TextView) main().findViewById(R.id.activation_code)).getText().toString());
    }

    /**
     * J7 (issue 12 item 1): a device activated earlier: AuthenticationService finds the stored
     * activation and signs in: the activation rows, the nav items, the signature, the PMM
     * subscription and MqttService on the hub.
     */
    @Test
    public void storedActivationSignsIn() throws Exception {
        // startActivated has already waited for the subscription; the sign-in request must carry
        // the stored code as uid, the SIM's IMSI as password and the EDA id.
        int since = startActivated("CODE-A-SIGN", "EDA-A-SIGN", "devices/EDA-A-SIGN/" + MESSAGES);
        assertTrue(StandInControl.received("device-api", "sessionplusiothub?uid=CODE-A-SIGN&password=" + Device.IMSI + "&eda_id=EDA-A-SIGN", since));
        assertTrue(main().findViewById(R.id.activated_recycler_view).isShown());
        // describe lists visible texts in view order, each indented two spaces, so each row's
        // label and value appear on consecutive lines.
        String screen = host.describe();
        assertTrue(screen, screen.contains("EDA Activation"));
        assertTrue(screen, screen.contains("Activation Code\n  CODE-A-SIGN\n  EDA ID\n  EDA-A-SIGN"));
        assertTrue(screen, screen.contains("SIM Operator\n  " + Device.OPERATOR_NAME));
        assertTrue(screen, screen.contains("API Version\n  35"));
        assertTrue(navVisible(R.id.nav_periodic) && navVisible(R.id.nav_manual) && navVisible(R.id.nav_stop) && navVisible(R.id.nav_headspin));
        assertTrue(signature().startsWith("SharedAccessSignature "));
        assertEquals(Arrays.asList(true, true, true, true, true, true), PreferenceManager.getPmmEvents());
        // The connection string naming DeviceId=EDA-A-SIGN shows the hub credentials stored belong
        // to this device.
        assertTrue(PreferenceManager.getMqttConnectionString().contains("DeviceId=EDA-A-SIGN;"));
        host.snapshot("07-02-activated");
    }

    /**
     * J5/J7 behind activateCode: what an accepted activate reply starts (openSession, then
     * savePmmInfo with its body): "Waiting" in green, the rows, the nav items and the six PMM icons.
     */
    @Test
    public void acceptedActivationOpensSession() throws Exception {
        startUnactivated();
        activate("CODE-A-OPEN");
        // CODE-A-OPEN is refused by the licence check, so the accepted reply's path is driven by
        // hand below.
        assertTrue(toast(R.string.eda_activation_failed));
        // test code only: what the accepted reply would have stored and called
        Device.activated("CODE-A-OPEN", "EDA-A-OPEN");
        // Taken after the refused activation so its request cannot match the session check.
        int since = StandInControl.next();
        // Both methods are private and are reached by reflection with the argument types the app
        // passes.
        Method openSession = edaMainActivity.class.getDeclaredMethod("openSession", TelephonyManager.class);
        openSession.setAccessible(true);
        openSession.invoke(main(), host.app.getSystemService(TelephonyManager.class));
        Method savePmmInfo = edaMainActivity.class.getDeclaredMethod("savePmmInfo", String.class);
        savePmmInfo.setAccessible(true);
        // The flags alternate starting with black hole on, so a swapped icon order fails
        // icons(true, false, true, false, true, false).
        savePmmInfo.invoke(main(), "{\"eda_id\":\"EDA-A-OPEN\",\"subscriptions\":{\"pmm\":{\"status\":true,"
                + "\"black_hole\":true,\"ping_pong\":false,\"mno_swap\":true,\"mno_aggregation\":false,"
                + "\"video_quality\":true,\"smart_sota\":false,"
                + "\"connection_string\":\"HostName=iothub.example;DeviceId=EDA-A-OPEN;SharedAccessKey=a2V5\"}}}");
        TextView status = main().findViewById(R.id.status_text);
        // Waits because the session reply arrives through the main looper; Waiting in eda_green
        // marks the status set once the session opened.
        assertTrue(host.runUntil(() -> "Waiting".equals(status.getText().toString()), 10000));
        assertEquals(Color.parseColor(host.app.getString(R.string.eda_green)),
                ((TextView) main().findViewById(R.id.status_indicator)).getCurrentTextColor());
        // openSession sends a plain session request, where the stored sign-in in
        // storedActivationSignsIn sends sessionplusiothub.
        assertTrue(StandInControl.received("device-api", "session?uid=CODE-A-OPEN&password=" + Device.IMSI + "&eda_id=EDA-A-OPEN", since));
        assertTrue(main().findViewById(R.id.activated_recycler_view).isShown());
        assertTrue(host.describe().contains("Activation Code\n  CODE-A-OPEN\n  EDA ID\n  EDA-A-OPEN"));
        assertTrue(navVisible(R.id.nav_periodic) && navVisible(R.id.nav_manual));
        assertTrue(signature().startsWith("SharedAccessSignature "));
        assertTrue(icons(true, false, true, false, true, false));
        assertTrue(host.service(MqttService.class) != null);
        host.snapshot("07-03-activated-pmm");
    }

    /**
     * Posts the body for the named device; each test passes the id it signed in with, the one
     * whose topic startActivated saw subscribed.
     */
    private void send(String device, String message) throws Exception {
        StandInControl.call("POST", "/iot/messages?device=" + device, message);
    }

    /** J27 (settings): the hub changes the PMM subscription → stored, and the icons change. */
    @Test
    public void pmmSettingsFromHubChangeIcons() throws Exception {
        startActivated("CODE-A-PMM", "EDA-A-PMM", "devices/EDA-A-PMM/" + MESSAGES);
        // Flags alternate starting with black hole off, the reverse of
        // acceptedActivationOpensSession's pattern, so each icon must change from sign-in's all-on
        // state.
        send("EDA-A-PMM", "{\"eda_id\":\"EDA-A-PMM\",\"subscriptions\":{\"pmm\":{\"status\":true,\"black_hole\":false,"
                + "\"ping_pong\":true,\"mno_swap\":false,\"mno_aggregation\":true,\"video_quality\":false,\"smart_sota\":true}}}");
        assertTrue(host.runUntil(() -> icons(false, true, false, true, false, true), 10000));
        assertEquals(Arrays.asList(false, true, false, true, false, true), PreferenceManager.getPmmEvents());
    }

    /**
     * Builds an event of the given type with one score in all ten categories; the tests then read
     * one category, for example 0.7 shown as GOOD for Auto Drive Assist and 0.1 as WEAK for
     * Gaming.
     */
    private static String event(int type, double score) {
        return "{\"event_type\":" + type + ",\"prob_of_success\":0.9,\"start_time\":1700000000,\"end_time\":1700003600,"
                + "\"adas\":" + score + ",\"urgent_cits\":" + score + ",\"sota\":" + score + ",\"mass_data\":" + score
                + ",\"prognostics\":" + score + ",\"photo_dl\":" + score + ",\"video_dl\":" + score + ",\"chat\":" + score
                + ",\"voip\":" + score + ",\"gaming\":" + score + "}";
    }

    /** J27: a PMM event → "Event Received", shown once until OK; the next event shows again. */
    @Test
    public void pmmEventShowsAlertOnceUntilOk() throws Exception {
        startActivated("CODE-A-EVT", "EDA-A-EVT", "devices/EDA-A-EVT/" + MESSAGES);
        send("EDA-A-EVT", event(1, 0.7));
        assertTrue(host.runUntil(() -> host.describe().contains("Event BLACK HOLE received"), 10000));
        assertTrue(host.describe().contains("Auto Drive Assist:  GOOD"));
        host.snapshot("07-04-pmm-event");
        // A second event while the first alert is still open: MqttService records it as MNO
        // SWITCH, yet only one dialog may be showing.
        send("EDA-A-EVT", event(3, 0.1));
        assertTrue(host.runUntil(() -> "MNO SWITCH".equals(MqttService.event), 10000));
        // Half a second in which a second dialog would have appeared, before the showing dialogs
        // are counted.
        host.run(500);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
        // OK clears isMqttAlertShown, so the next event, even of the same type, shows a fresh
        // alert.
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(MqttService.isMqttAlertShown);
        send("EDA-A-EVT", event(3, 0.1));
        assertTrue(host.runUntil(() -> host.describe().contains("Event MNO SWITCH received"), 10000));
        assertTrue(host.describe().contains("Gaming:  WEAK"));
    }

    /** The hub's direct methods: setSendMessagesInterval is acknowledged, others are unknown. */
    @Test
    public void directMethodsAreAnswered() throws Exception {
        // Waits on the direct-method topic instead of the messages topic, since the calls below
        // arrive there.
        startActivated("CODE-A-DM", "EDA-A-DM", "$iothub/methods/POST/#");
        // The reply text carries the status: 200 for setSendMessagesInterval and 404 for reboot,
        // and both name the method, showing each call reached the app.
        String known = StandInControl.call("POST", "/iot/methods/setSendMessagesInterval?device=EDA-A-DM&timeout=10", "{\"interval\":5}");
        assertTrue(known, known.contains("200") && known.contains("executed setSendMessagesInterval"));
        String unknown = StandInControl.call("POST", "/iot/methods/reboot?device=EDA-A-DM&timeout=10", "{}");
        assertTrue(unknown, unknown.contains("404") && unknown.contains("executed reboot"));
    }

    /** A stopped MqttService lets go of the hub: the hub sees the device disconnect. */
    @Test
    public void stoppedMqttServiceLetsGoOfTheHub() throws Exception {
        startActivated("CODE-A-STOP", "EDA-A-STOP", "devices/EDA-A-STOP/" + MESSAGES);
        // Taken after sign-in, so the connection made then cannot match; the entry must name the
        // hub host and this device.
        int stopped = StandInControl.next();
        host.app.stopService(new Intent(host.app, MqttService.class));
        assertTrue(host.runUntil(() -> StandInControl.received("iothub",
                "\"DISCONNECT\",\"host\":\"iothub.example\",\"target\":\"/devices/EDA-A-STOP\",\"status\":0}", stopped), 10000));
    }

    /** ActivateReceiver restarts AuthenticationService, which signs in anew. */
    @Test
    public void activateReceiverSignsInAgain() throws Exception {
        startActivated("CODE-A-RE", "EDA-A-RE", "devices/EDA-A-RE/" + MESSAGES);
        int again = StandInControl.next();
        // An explicit broadcast naming ActivateReceiver; a new sign-in request with this code
        // after again shows the restart took place.
        host.app.sendBroadcast(new Intent().setClassName(host.app, ActivateReceiver.class.getName()));
        assertTrue(host.runUntil(() -> StandInControl.received("device-api", "sessionplusiothub?uid=CODE-A-RE&", again), 15000));
    }
}
