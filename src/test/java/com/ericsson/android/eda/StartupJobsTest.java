package com.ericsson.android.eda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.AcceptTermsOfUseActivity;
import com.ericsson.android.eda.edalib.activities.Privacy_policy;
import com.ericsson.android.eda.edalib.activities.TermsOfUse;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.activities.eda_loading;
import com.ericsson.android.eda.edalib.activities.helpers.eda_alert;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Issue 6: start-up, first run, the loading screen and the drawer's app-wide items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupJobsTest {

    private AppHost host;

    @Before
    public void newProcess() throws Exception {
        AppProcess.fresh();
        Device.reachable();
        Device.sim();
    }

    @After
    public void end() {
        Device.reachable();
        if (host != null) host.close();
    }

    /** A later start: permissions held, terms accepted. */
    private AppHost start() throws Exception {
        Device.grantPermissions();
        Device.pastFirstRun();
        host = new AppHost().launch();
        return host;
    }

    private edaMainActivity main() {
        return host.find(edaMainActivity.class);
    }

    private boolean loadingClosed() {
        return host.find(eda_loading.class) == null;
    }

    private boolean navVisible(int id) {
        return ((NavigationView) main().findViewById(R.id.nav_view)).getMenu().findItem(id).isVisible();
    }

    private void nav(int id) {
        main().onNavigationItemSelected(((NavigationView) main().findViewById(R.id.nav_view)).getMenu().findItem(id));
        host.run(200);
    }

    private AlertDialog dialog() {
        return (AlertDialog) host.dialog();
    }

    private void menu(Activity a, int id) {
        try {
            shadowOf(a).clickMenuItem(id);
        } catch (SecurityException e) {
            if (!host.exited) throw e;
        }
        host.run(300);
    }

    private void installed(String versionName) throws Exception {
        android.app.Application app = Device.app();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }

    private boolean storeOpened() {
        for (Intent i : host.external) {
            if (Intent.ACTION_VIEW.equals(i.getAction()) && "market://details?id=com.ericsson.android.eda".equals(String.valueOf(i.getData()))) return true;
        }
        return false;
    }

    /** J1: MainActivity binds EDALib: log folders, logcat capture, the main screen with its drawer. */
    @Test
    public void launchBindsLibraryAndOpensMainScreen() throws Exception {
        host = new AppHost().launch();
        assertTrue(main() != null);
        File logs = new File(host.app.getFilesDir(), "EDAlogs");
        assertTrue(new File(logs, "customlog/EDAlogs1.txt").isFile());
        assertTrue(new File(logs, "customlog/EDAlogs2.txt").isFile());
        assertTrue(host.runUntil(() -> new File(logs, "log").list().length > 0, 5000));
        assertTrue(main().findViewById(R.id.drawer_layout).isShown());
        // until activation, only the app-wide items are offered
        assertFalse(navVisible(R.id.nav_periodic));
        assertFalse(navVisible(R.id.nav_manual));
        assertFalse(navVisible(R.id.nav_stop));
        assertFalse(navVisible(R.id.nav_headspin));
        assertTrue(navVisible(R.id.nav_activation) && navVisible(R.id.nav_exit));
        host.snapshot("06-01-first-run-terms");
    }

    /** J2: Accept → welcome dialog → the user grants the permissions → the main screen, whose start-up runs. */
    @Test
    public void firstRunAcceptAndGrantOpensMainScreen() throws Exception {
        int since = StandInControl.next();
        host = new AppHost().launch();
        Activity terms = host.top();
        assertTrue(terms instanceof AcceptTermsOfUseActivity);
        host.tap(terms.findViewById(R.id.button));
        dialog();
        assertTrue(host.describe().contains("Welcome to EDA"));
        host.snapshot("06-02-welcome-dialog");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.answerPermissions(true));   // phone, location, logs, Wi-Fi
        assertTrue(host.answerPermissions(true));   // background location, asked apart
        host.run(500);
        assertTrue(terms.isFinishing() || terms.isDestroyed());
        assertTrue(host.top() instanceof edaMainActivity);
        assertFalse(host.app.getSharedPreferences("PREFERENCE", 0).getBoolean("isFirstRun", true));
        assertFalse(host.exited);
        // with app hibernation on, the app's settings are opened to turn it off
        assertTrue(host.external.stream().anyMatch(i -> "android.settings.APPLICATION_DETAILS_SETTINGS".equals(i.getAction())));
        // the loading screen: version check, the SIM's IMSI, then the activation screen
        assertTrue(host.runUntil(() -> loadingClosed() && main().findViewById(R.id.activate_button).isShown(), 10000));
        assertTrue(StandInControl.received("device-api", "getandroidversion", since));
        assertEquals(Device.IMSI, PreferenceManager.getIMSI());
        // J5: the activation goes out with the SIM's IMSI
        ((TextView) main().findViewById(R.id.activation_code)).setText("EDA-7K2M-4Q9T");
        host.tap(main().findViewById(R.id.activate_button));
        assertTrue(host.runUntil(() -> StandInControl.received("device-api",
                "activate?activationcode=EDA-7K2M-4Q9T&password=" + Device.IMSI, since), 10000));
    }

    /** J2: a refusal keeps the terms; refusing again (background location) ends the app. */
    @Test
    public void firstRunRefusingTwiceEndsTheApp() throws Exception {
        host = new AppHost().launch();
        Activity terms = host.top();
        host.tap(terms.findViewById(R.id.button));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.answerPermissions(false));
        assertFalse(host.exited);
        assertTrue(host.top() == terms && !terms.isFinishing());
        host.tap(terms.findViewById(R.id.button));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.answerPermissions(true));
        assertTrue(host.answerPermissions(false));
        assertTrue(host.exited);
    }

    /** J2: "No thanks" ends the app. */
    @Test
    public void firstRunNoThanksEndsTheApp() throws Exception {
        host = new AppHost().launch();
        host.tap(host.top().findViewById(R.id.button2));
        assertTrue(host.exited);
    }

    /** J3: same version → the loading screen closes; getimsi refused → the activation screen. */
    @Test
    public void startupChecksVersionAndShowsActivationWhenNotActivated() throws Exception {
        start();
        assertTrue(host.runUntil(this::loadingClosed, 10000));
        assertTrue(host.runUntil(() -> main().findViewById(R.id.activate_button).isShown(), 10000));
        assertFalse(navVisible(R.id.nav_periodic));
        host.snapshot("06-03-activation-screen");
    }

    /** J3/J26: another minor version → the Update dialog; SKIP closes the loading screen. */
    @Test
    public void olderReleaseOfSameMinorOffersSkippableUpdate() throws Exception {
        installed("1.8.2");
        start();
        AlertDialog update = dialog();
        assertTrue(host.describe().contains("There is NEW version"));
        host.snapshot("06-04-update-dialog");
        assertEquals("SKIP", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(this::loadingClosed, 5000));
        assertFalse(storeOpened());
    }

    /** J26: UPDATE on the Update dialog closes the app's screens and opens the store. */
    @Test
    public void updateDialogOpensStore() throws Exception {
        installed("1.8.2");
        start();
        edaMainActivity main = main();
        dialog();
        host.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(storeOpened());
        assertTrue(main.isFinishing() || main.isDestroyed());
    }

    /** J3/J26: another major line → ForceUpdate, whose only button opens the store. */
    @Test
    public void olderMinorLineForcesUpdate() throws Exception {
        installed("1.7.0");
        start();
        edaMainActivity main = main();
        AlertDialog force = dialog();
        assertTrue(host.describe().contains("outdated"));
        host.snapshot("06-05-force-update");
        assertFalse(force.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        force.onBackPressed();
        host.run(200);
        assertTrue(force.isShowing());
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(storeOpened());
        assertTrue(main.isFinishing() || main.isDestroyed());
    }

    /** J3: a version reply without the update version (left out of the broadcast) → ForceUpdate. */
    @Test
    public void versionReplyWithoutUpdateVersionForcesUpdate() throws Exception {
        installed("1.8.2");
        // the current version stays the one every other run has installed
        StandInControl.call("PUT", "/android-version", "{\"android_current\":\"1.8.4\"}");
        try {
            start();
            dialog();
        } finally {
            StandInControl.call("DELETE", "/android-version", null);
        }
        assertTrue(host.describe().contains("outdated"));
    }

    /** J24: the server cannot be reached → the alert with Retry and Exit; Retry restarts once it is back. */
    @Test
    public void serverUnavailableAlertRetries() throws Exception {
        Device.unreachable();
        start();
        AlertDialog alert = dialog();
        assertTrue(host.describe().contains("could not communicate with the server"));
        host.snapshot("06-06-server-unavailable");
        assertEquals("Exit", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Device.reachable();
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> loadingClosed() && main().findViewById(R.id.activate_button).isShown(), 10000));
    }

    /** J24: the loading screen has closed; an activation that finds no server shows the alert. */
    @Test
    public void serverUnavailableAfterLoadingClosedShowsAlert() throws Exception {
        start();
        assertTrue(host.runUntil(() -> loadingClosed() && main().findViewById(R.id.activate_button).isShown(), 10000));
        ((TextView) main().findViewById(R.id.activation_code)).setText("EDA-7K2M-4Q9T");
        Device.unreachable();
        host.tap(main().findViewById(R.id.activate_button));
        dialog();
        assertTrue(host.describe().contains("could not communicate with the server"));
    }

    /** J25: the policies cannot be fetched → the dialog; Retry fetches them again. */
    @Test
    public void policyFetchFailureOffersRetry() throws Exception {
        Device.activated("CODE-A-POL", "EDA-A-POL");
        Device.unreachable("api.example");
        start();
        AlertDialog failed = dialog();
        assertTrue(host.describe().contains("could not retrieve policies"));
        host.snapshot("06-11-policy-fetch-failed");
        assertEquals("Retry", failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Device.reachable();
        int since = StandInControl.next();
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> StandInControl.received("device-api", "policies?uid=CODE-A-POL&password=" + Device.IMSI + "&eda_id=EDA-A-POL", since), 10000));
    }

    /** J3: the network comes back while the loading screen waits → start-up runs again. */
    @Test
    public void loadingRetriesWhenNetworkComesBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Device.unreachable();
        start();
        dialog();
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(300);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        Device.reachable();
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.runUntil(this::loadingClosed, 10000));
    }

    /** J24: Exit on the alert ends the app. */
    @Test
    public void serverUnavailableExitEndsTheApp() throws Exception {
        Device.unreachable();
        start();
        host.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.exited);
    }

    /** J4: the loading screen's menu: restart, once the server is back. */
    @Test
    public void loadingMenuRestartsStartup() throws Exception {
        Device.unreachable();
        start();
        dialog();
        eda_loading loading = host.find(eda_loading.class);
        Device.reachable();
        menu(loading, R.id.action_restart);
        assertTrue(host.runUntil(this::loadingClosed, 10000));
    }

    /**
     * The Loading and Update alerts over the loading screen (no screen shows them yet): each has
     * its button; Loading's restarts the start-up, Update's closes the loading screen.
     */
    @Test
    public void loadingAndUpdateAlertsCanBeAnswered() throws Exception {
        for (String title : new String[] {"Loading", "Update"}) {
            if (host != null) host.close();
            AppProcess.fresh();
            Device.unreachable();
            start();
            dialog();
            eda_alert.newInstance(title).show(host.find(eda_loading.class).getSupportFragmentManager(), "alert");
            if (title.equals("Loading")) Device.reachable();
            host.press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(title, host.runUntil(this::loadingClosed, 10000));
        }
    }

    /** J4: the loading screen's menu: send logs → the mail to support with the zipped logs attached. */
    @Test
    public void loadingMenuSendsLogs() throws Exception {
        Device.unreachable();
        start();
        dialog();
        int before = host.external.size();
        menu(host.find(eda_loading.class), R.id.action_settings);
        assertEquals(before + 1, host.external.size());
        Intent mail = host.external.get(before);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        java.util.List<android.net.Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.get(0).getPath().endsWith("Logs.zip"));
        // startActivity moved the stream into the ClipData (EXTRA_TEXT, a String, is only warned about)
        assertEquals(files.get(0), mail.getClipData().getItemAt(0).getUri());
    }

    /** J4: the loading screen's menu: exit. */
    @Test
    public void loadingMenuExitEndsTheApp() throws Exception {
        Device.unreachable();
        start();
        dialog();
        menu(host.find(eda_loading.class), R.id.action_exit);
        assertTrue(host.exited);
    }

    /** J17: drawer Reset → dialog → OK: the cache is cleared and the device signs in anew. */
    @Test
    public void drawerResetRerunsStartup() throws Exception {
        Device.activated("CODE-A-RESET", "EDA-A-RESET");
        start();
        assertTrue(host.runUntil(() -> navVisible(R.id.nav_periodic), 10000));
        File cached = new File(host.app.getCacheDir(), "old");
        assertTrue(cached.createNewFile());
        int since = StandInControl.next();
        nav(R.id.nav_refresh);
        dialog();
        assertTrue(host.describe().contains("reset of all the configurations"));
        host.snapshot("06-07-reset-dialog");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cached.exists());
        assertTrue(host.runUntil(() -> StandInControl.received("device-api", "sessionplusiothub?uid=CODE-A-RESET&password=" + Device.IMSI + "&eda_id=EDA-A-RESET", since), 10000));
        assertTrue(host.runUntil(() -> navVisible(R.id.nav_periodic), 10000));
    }

    /** J19: drawer Exit → dialog → OK ends the app. */
    @Test
    public void drawerExitEndsTheApp() throws Exception {
        start();
        assertTrue(host.runUntil(this::loadingClosed, 10000));
        nav(R.id.nav_exit);
        dialog();
        assertTrue(host.describe().contains("stop all services and exit"));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.exited);
    }

    /** J20, J21: the privacy policy and the terms of use. */
    @Test
    public void drawerShowsPrivacyPolicyAndTerms() throws Exception {
        start();
        assertTrue(host.runUntil(this::loadingClosed, 10000));
        nav(R.id.nav_privacy_policy);
        assertTrue(host.top() instanceof Privacy_policy);
        assertTrue(((TextView) host.top().findViewById(R.id.privacy_Text)).getText().length() > 200);
        host.snapshot("06-08-privacy-policy");
        shadowOf(host.top()).clickMenuItem(android.R.id.home);
        host.run(200);
        assertTrue(host.top() instanceof edaMainActivity);
        nav(R.id.nav_terms);
        assertTrue(host.top() instanceof TermsOfUse);
        assertTrue(((TextView) host.top().findViewById(R.id.terms_text)).getText().length() > 200);
        host.snapshot("06-09-terms-of-use");
    }

    /** J23: no network and no location provider → both warning icons, each with its alert. */
    @Test
    public void connectivityWarningsShowTheirAlerts() throws Exception {
        start();
        assertTrue(host.runUntil(this::loadingClosed, 10000));
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        android.location.LocationManager lm = host.app.getSystemService(android.location.LocationManager.class);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(300);
        Toolbar toolbar = main().findViewById(R.id.toolbar);
        MenuItem network = toolbar.getMenu().findItem(R.id.action_network);
        MenuItem gps = toolbar.getMenu().findItem(R.id.action_gps);
        assertTrue(network.isVisible());
        assertTrue(gps.isVisible());
        host.snapshot("06-10-warning-icons");
        toolbar.getMenu().performIdentifierAction(R.id.action_network, 0);
        dialog();
        assertTrue(host.describe().contains("not connected to the Internet"));
        host.press(DialogInterface.BUTTON_POSITIVE);
        toolbar.getMenu().performIdentifierAction(R.id.action_gps, 0);
        dialog();
        assertTrue(host.describe().contains("No GPS signal"));
    }
}
