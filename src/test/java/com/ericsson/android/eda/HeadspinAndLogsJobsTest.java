/*
 * Drives the app under Robolectric through three user flows: the HeadSpin form and the session
 * polling behind it, the drawer's Support entry that sends the zipped log files, and the switch
 * between the two log files. Each test starts from the state that freshProcess resets, and end
 * closes the host afterwards. signedIn, or host() on its own, fills host and main, and submit,
 * until and the other helpers then work on those two fields. Server-side checks go through
 * StandInControl: next() marks a point in its request record, and received and requests look only
 * at what came after that point.
 */
package com.ericsson.android.eda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.util.Headspin.Headspin;
import com.ericsson.android.eda.edalib.util.Headspin.HeadspinActivity;
import com.ericsson.android.eda.edalib.util.Headspin.HeadspinService;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Issue 11: HeadSpin sessions (J22), logs to support (J18) and the app's log files (C2). */
@RunWith(RobolectricTestRunner.class)
public class HeadspinAndLogsJobsTest {

    /**
     * Token that passes the form's checks and that the server's polls accept; each test pairs it
     * with a fresh IMEI.
     */
    private static final String TOKEN = "standinHeadspinToken1";

    /**
     * Shared by every helper. It is created lazily by host() or by signedIn, replaced when the
     * log-file test restarts the process, and closed in end.
     */
    private AppHost host;
    /**
     * Set by signedIn; navigation() reads the drawer from it, so it must be set before any drawer
     * action.
     */
    private edaMainActivity main;

    @After
    public void end() {
        // Null when a test failed before it built a host.
        if (host != null) host.close();
    }

    @Before
    public void freshProcess() throws Exception {
        AppProcess.fresh();
        AppProcess.localBroadcasts();
        // The service keeps its session state in static fields, which outlive a test in the same
        // JVM; clearing them makes each test start with no active session.
        HeadspinService.isHeadspinSessionActive = false;
        HeadspinService.headspinSessionId = null;
    }

    /** J22: the form's checks, then a session that starts and ends at HeadSpin for this phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headspinSessionIsFollowedFromStartToEnd() throws Exception {
        signedIn();
        main.onNavigationItemSelected(navigation().getMenu().findItem(R.id.nav_headspin));
        // Lets the app run 300 ms so that the Headspin screen is created and in front before it is
        // cast.
        host.run(300);
        Headspin form = (Headspin) host.top();
        host.snapshot("11-01-headspin");
        // a phone of its own: the stand-in's sessions are shared
        String imei = String.valueOf(350000000000000L + System.nanoTime() % 100000000000000L);
        // Uses the last six digits of the IMEI; for 351234567890123 this gives SER890123.
        String serial = "SER" + imei.substring(9);

        // Three forms are rejected in turn: a malformed token, a five-digit IMEI and an empty
        // serial, each with its own toast.
        submit(form, "standin token!", imei, serial);
        assertEquals("Invalid API token. Please insert it again.", ShadowToast.getTextOfLatestToast());
        submit(form, TOKEN, "35123", serial);
        assertEquals("Invalid IMEI. Please insert it again.", ShadowToast.getTextOfLatestToast());
        submit(form, TOKEN, imei, "");
        assertEquals("Please insert Serial number.", ShadowToast.getTextOfLatestToast());
        // None of the three rejections starts the service or stores the token.
        assertNull(host.service(HeadspinService.class));
        assertEquals("", PreferenceManager.getHeadspinToken());
        // a token HeadSpin does not know: the first poll is refused, the token dropped
        int since = StandInControl.next();
        submit(form, "unknownToken1", imei, serial);
        // The service stops itself once its first poll is answered with 401, and it clears the
        // stored token.
        assertTrue(until(() -> host.service(HeadspinService.class) == null));
        assertTrue(StandInControl.received("headspin", "\"status\":401", since));
        assertEquals("", PreferenceManager.getHeadspinToken());
        assertEquals("Invalid API token. Please insert it again.", ShadowToast.getTextOfLatestToast());

        submit(form, TOKEN, imei, serial);
        assertNotNull(host.service(HeadspinService.class));
        TextView status = form.findViewById(R.id.textViewO);
        // until() gives this up to 25 s, which covers at least two 10 s polls.
        assertTrue(until(() -> status.getText().toString().equals("Scanning for active HeadSpin sessions is ongoing...")));

        // Opens a session for this IMEI on the server side; the JSON reply carries the session_id,
        // which field() extracts.
        String session = StandInControl.call("POST", "/headspin/sessions?device_id=" + imei, "");
        String id = field(session, "session_id");
        assertTrue(until(() -> status.getText().toString().equals("Active HeadSpin session is detected...")));
        // stored by the poll's thread once it has told the screen
        assertTrue(until(() -> id.equals(PreferenceManager.getHeadspinSessionId())));
        // the radio samples taken meanwhile carry the session
        SignalTraceService trace = host.service(SignalTraceService.class);
        // The trace service's samples pick up the id from the shared session state while the
        // session is active.
        assertTrue(until(() -> id.equals(trace.probe.getLastRadio().headspin_session_id)));

        // Ending the session makes the service open HeadspinActivity. The reply gives the capture
        // times in seconds.
        String ended = StandInControl.call("POST", "/headspin/sessions/" + id + "/end", "");
        assertTrue(until(() -> host.top() instanceof HeadspinActivity));
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
        // The capture times are seconds, so they are multiplied by 1000 before Date; a value of 1
        // becomes 1000 ms. The times are formatted the way both screens show them.
        String start = format.format(new Date(Long.parseLong(field(ended, "capture-started")) * 1000));
        String end = format.format(new Date(Long.parseLong(field(ended, "capture-ended")) * 1000));
        HeadspinActivity details = (HeadspinActivity) host.top();
        host.snapshot("11-02-headspin-session");
        assertEquals(id, text(details, R.id.headspin_id_view));
        assertEquals(start, text(details, R.id.session_start_view));
        assertEquals(end, text(details, R.id.session_end_view));
        // The form is updated too, with the id and the end time.
        assertEquals(id, text(form, R.id.headspin_id_view));
        assertEquals(end, text(form, R.id.session_end_view));
        // the next radio sample carries its times, the ones after it no session
        assertTrue(until(() -> {
            // Copies the list before walking it, because the trace service may add samples while
            // the loop runs.
            for (RadioInfo radio : new ArrayList<>(trace.probe.getRadios())) {
                if (radio != null && id.equals(radio.headspin_session_id) && radio.headspin_end_time != null) return true;
            }
            return false;
        }));
        // After that sample the session is cleared, so newer samples carry no id.
        assertTrue(until(() -> trace.probe.getLastRadio().headspin_session_id == null));
    }

    /** J22: a second start of the running service (as Android hands on another startService) keeps one poll every 10 s. */
    @Test
    public void headspinStartedAgainPollsOncePerInterval() throws Exception {
        signedIn();
        main.onNavigationItemSelected(navigation().getMenu().findItem(R.id.nav_headspin));
        host.run(300);
        String imei = String.valueOf(350000000000000L + System.nanoTime() % 100000000000000L);
        submit((Headspin) host.top(), TOKEN, imei, "SER" + imei.substring(9));
        assertNotNull(host.service(HeadspinService.class));
        // A second startService on the running service, as the platform delivers one; it must not
        // start a second polling loop.
        host.app.startService(new Intent(host.app, HeadspinService.class));
        host.run(300);
        int since = StandInControl.next();
        // The condition is never true, so this just runs the app for the full 25 s.
        until(() -> false);
        String polls = StandInControl.requests("headspin", since);
        // Counts polls by the include_all text that each one carries. The -1 limit keeps trailing
        // empty parts, so n equals the number of occurrences. One 10 s loop polls two or three
        // times in 25 s, depending on its phase; two loops would poll four or more times.
        int n = polls.split("include_all", -1).length - 1;
        assertTrue(n + " polls in 25 s: " + polls, n >= 2 && n <= 3);
    }

    /** J18: drawer Support: the log files zipped, shared by the FileProvider to the support address. */
    @Test
    public void supportGetsTheLogFilesZipped() throws Exception {
        signedIn();
        // Intents that leave the app are recorded in host.external; counting from here isolates
        // the one that Support sends.
        int before = host.external.size();
        main.onNavigationItemSelected(navigation().getMenu().findItem(R.id.nav_support));
        host.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);

        assertEquals(before + 1, host.external.size());
        Intent mail = host.external.get(before);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("[EDA] Android Logs from Device IMSI: " + Device.IMSI, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The receiving app can only read the content URI with this grant.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("com.ericsson.android.eda.provider", files.get(0).getAuthority());
        // the provider serves files/EDAlogs/Logs.zip under that address
        File archive = new File(host.app.getFilesDir(), "EDAlogs/Logs.zip");
        try (android.database.Cursor file = host.app.getContentResolver().query(files.get(0), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("Logs.zip", file.getString(file.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(archive.length(), file.getLong(file.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(archive))) {
            // Collects only the entry names, in the order they appear in the archive.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        assertEquals("EDAlogs1.txt", entries.get(0));
        assertEquals("EDAlogs2.txt", entries.get(1));
        // Entries 0 and 1 are the two rotating files. The names of entries 2 and 3 are generated,
        // so only their fixed parts are checked.
        assertTrue(entries.toString(), entries.get(2).contains("_FilteredLogs_") && entries.get(3).contains("_Logs_"));
    }

    /**
     * C2: a start finds the file in use full (the counters come from the files) and goes on in the
     * other one, emptied; the minute timer writes the EDALogger lines there.
     */
    @Test
    public void logLinesGoToTheFileInUseWhichChangesPast30000Lines() throws Exception {
        // Created before launch so that both files can be prepared in the directory the logger
        // uses.
        File logs = new File(host().app.getFilesDir(), "EDAlogs/customlog");
        assertTrue(logs.mkdirs());
        File first = new File(logs, "EDAlogs1.txt");
        File second = new File(logs, "EDAlogs2.txt");
        StringBuilder full = new StringBuilder();
        // 30000 lines, enough for a file to count as full.
        for (int i = 0; i < 30000; i++) full.append("line ").append(i).append('\n');
        Device.grantPermissions();
        Device.sim();
        Device.pastFirstRun();

        // an earlier run filled EDAlogs1.txt
        Files.writeString(first.toPath(), full);
        Files.writeString(second.toPath(), "an old line\n");
        // Sets the file in use before the app starts and reads it.
        inUse("EDAlogs1");
        host.launch();
        // Finding EDAlogs1 full, the app empties EDAlogs2 and switches to it, leaving the full
        // file untouched.
        assertTrue(until(() -> "EDAlogs2".equals(PreferenceManager.getFileToBeWritten())));
        assertFalse(read(second).contains("an old line"));
        assertEquals(full.toString(), read(first));

        // the next start finds EDAlogs2.txt full, and goes back to EDAlogs1.txt
        host.close();
        // Resets static state as a new process would; the files on disk stay.
        freshProcess();
        Files.writeString(second.toPath(), full);
        host = new AppHost().launch();
        assertTrue(until(() -> "EDAlogs1".equals(PreferenceManager.getFileToBeWritten())));
        assertFalse(read(first).contains("line 0\n"));
        // The minute timer writes the EDALogger lines, so the wait allows 75 s.
        assertTrue(host.runUntil(() -> read(first).contains(" INFO EDALib: bind\n"), 75000));
        assertEquals(full.toString(), read(second));
    }

    // ----------------------------------------------------------------------------------------


    /** The file in use, as PreferenceManager keeps it. */
    private void inUse(String file) {
        // The same string is both the preferences file name and the key; commit writes
        // synchronously, so the value is in place at launch.
        String key = host.app.getString(R.string.fileToBeWritten);
        host.app.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(key, file).commit();
    }

    private AppHost host() {
        if (host == null) host = new AppHost();
        return host;
    }

    /** The app started on a device past the licence check, signed in. */
    private void signedIn() throws Exception {
        Device.grantPermissions();
        Device.sim();
        Device.pastFirstRun();
        Device.activated("C0DE1", "EDA-C-1");
        Device.location(52.37, 4.89);
        host().launch();
        main = host.find(edaMainActivity.class);
        // The drawer's HeadSpin entry becoming visible is taken as the sign that the app is ready;
        // the wait is up to 20 s.
        assertTrue(host.runUntil(() -> navigation().getMenu().findItem(R.id.nav_headspin).isVisible(), 20000));
    }

    private NavigationView navigation() {
        return main.findViewById(R.id.nav_view);
    }

    /** The user fills the HeadSpin form and taps OK. */
    private void submit(Headspin form, String token, String imei, String serial) {
        ((TextView) form.findViewById(R.id.api_token)).setText(token);
        ((TextView) form.findViewById(R.id.imei)).setText(imei);
        ((TextView) form.findViewById(R.id.serial)).setText(serial);
        // The toast or the service start follows this click, so the 300 ms run lets it happen
        // before the caller checks.
        form.findViewById(R.id.ok_button).performClick();
        host.run(300);
    }

    /** Runs the app for up to 25 s (HeadSpin is polled every 10 s), the device reporting its place. */
    private boolean until(java.util.function.BooleanSupplier condition) {
        // 25 turns of up to one second each, about 25 s of app time in total.
        for (int i = 0; i < 25; i++) {
            // Re-reports the place every turn, so location users keep getting fixes while the test
            // waits.
            Device.location(52.37, 4.89);
            if (host.runUntil(() -> {
                try {
                    return condition.getAsBoolean();
                } catch (NullPointerException e) {
                    return false;
                }
            }, 1000)) return true;
        }
        return false;
    }

    private static String field(String json, String name) {
        // Matches "name": followed by an optional quote, then takes everything up to the next
        // quote, comma or brace, so string and number values both work; {"session_id":"ab","n":5}
        // gives ab for session_id and 5 for n.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        // Fails with the whole JSON as the message when the field is absent.
        assertTrue(json, m.find());
        return m.group(1);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A missing file reads as empty, so checks can poll before the file exists.
            return "";
        }
    }
}
