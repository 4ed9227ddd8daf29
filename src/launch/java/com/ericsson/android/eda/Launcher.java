package com.ericsson.android.eda;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.view.MenuItem;
import android.widget.TextView;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.AcceptTermsOfUseActivity;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.util.Headspin.Headspin;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Starts the app as Android would, with Robolectric as the host: launches MainActivity on a device
 * with a SIM, sensors, a GPS fix and a barometer reading each half second, follows the screens the app opens, keeps its
 * looper, services and timers running for -Dseconds (60 by default), prints what each screen shows
 * and saves it as target/screens/NN-Name.png, and at the end the requests the stand-ins received.
 * -Das says who starts it:
 * <ul>
 * <li>new (the default): a new user who taps nothing; the app shows the first-run terms.</li>
 * <li>user: a new user who accepts the terms and grants the permissions; the start-up then shows
 * the activation screen, where the user enters an activation code (the licence stand-in refuses
 * it).</li>
 * <li>activated: a try behind the licence check, as the tests begin: this launcher (not the app)
 * stores an activation as an accepted activate reply would; the app signs in and measures by its
 * policies, and after 20 s the user starts HeadSpin tagging with the stand-in's token.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        long begin = System.nanoTime() / 1000000;
        long end = begin + 1000 * Long.getLong("seconds", 60);
        String as = System.getProperty("as", "new");
        int since = StandInControl.next();
        Device.sim();
        Device.sensors();
        if (as.equals("activated")) {
            Device.grantPermissions();
            Device.pastFirstRun();
            Device.activated("TRY-1", "EDA-TRY-1");
        }
        AppHost host = new AppHost().launch();
        Set<Activity> seen = new HashSet<>();
        Set<String> done = new HashSet<>();
        String front = "";
        int n = 0, fixes = 0;
        while (!host.exited) {
            for (Activity a : host.activities.stream().map(c -> (Activity) c.get()).toArray(Activity[]::new)) {
                String screen = host.describe(a);
                if (seen.add(a) || (a == host.top() && !screen.equals(front))) {
                    System.out.print(screen);
                    System.out.println("   saved " + host.snapshot(a, String.format("%02d-%s", ++n, a.getClass().getSimpleName())));
                }
                if (a == host.top()) front = screen;
            }
            if (System.nanoTime() / 1000000 > end) break;
            if (as.equals("user")) user(host, done);
            if (as.equals("activated") && System.nanoTime() / 1000000 > begin + 20000) headspin(host, done);
            Device.location(52.37 + ++fixes * 0.0001, 4.89);
            Device.sense(Sensor.TYPE_PRESSURE, 1000f);
            host.run(500);
        }
        System.out.println(host.exited ? "app exited" : "stopped after the given time");
        Map<String, Integer> received = new TreeMap<>();
        for (JsonNode r : new ObjectMapper().readTree(StandInControl.get("/requests?since=" + since))) {
            received.merge(r.path("stub").asText() + " " + r.path("method").asText() + " " + r.path("host").asText() + " "
                    + r.path("target").asText().replaceAll("\\?.*", "") + " " + r.path("status").asText(), 1, Integer::sum);
        }
        System.out.println("the stand-ins received (stand-in, method, host and path, status: times):");
        received.forEach((request, times) -> System.out.println("  " + request + ": " + times));
    }

    /** The new user's taps: Accept, OK, grant all; then, on the activation screen, a code and Activate. */
    private static void user(AppHost host, Set<String> done) {
        Activity top = host.top();
        if (top instanceof AcceptTermsOfUseActivity && done.add("terms")) {
            host.tap(top.findViewById(R.id.button));
            host.press(DialogInterface.BUTTON_POSITIVE);
            host.answerPermissions(true);
            host.answerPermissions(true);
        } else if (top instanceof edaMainActivity && top.findViewById(R.id.activate_button) != null
                && top.findViewById(R.id.activate_button).isShown() && done.add("activate")) {
            ((TextView) top.findViewById(R.id.activation_code)).setText("USER-CODE-1");
            host.tap(top.findViewById(R.id.activate_button));
        }
    }

    /** The user opens HeadSpin from the drawer and submits the stand-in's token. */
    private static void headspin(AppHost host, Set<String> done) {
        Activity top = host.top();
        if (top instanceof edaMainActivity && !done.contains("headspin")) {
            MenuItem item = ((NavigationView) top.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_headspin);
            if (item.isVisible() && done.add("headspin")) ((edaMainActivity) top).onNavigationItemSelected(item);
        } else if (top instanceof Headspin && done.add("token")) {
            ((TextView) top.findViewById(R.id.api_token)).setText("standinHeadspinToken1");
            ((TextView) top.findViewById(R.id.imei)).setText("350000000000017");
            ((TextView) top.findViewById(R.id.serial)).setText("SER17");
            host.tap(top.findViewById(R.id.ok_button));
        }
    }
}
