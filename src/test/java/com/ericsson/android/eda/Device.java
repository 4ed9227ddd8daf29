package com.ericsson.android.eda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.ericsson.android.eda.edalib.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The device the tests run the app on, set up through Robolectric's shadows: a SIM on an LTE
 * network with a neighbour cell, GPS fixes, the user's answers to the permission requests and
 * the first-run screen, and, behind the licence check, an activation stored as an accepted
 * activate reply stores it.
 */
public final class Device {

    public static final String IMSI = "240011234567890";
    public static final String OPERATOR = "24001";
    public static final String OPERATOR_NAME = "Telia";

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user granted every permission the app asks for. */
    public static void grantPermissions() throws Exception {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app()).grantPermissions(info.requestedPermissions);
    }

    /** A SIM of OPERATOR on LTE, registered to cell 0x1234567 (eNB 74565, PCI 101) with one neighbour. */
    public static void sim() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId(IMSI);
        shadowOf(tm).setNetworkOperator(OPERATOR);
        shadowOf(tm).setSimOperator(OPERATOR);
        shadowOf(tm).setNetworkOperatorName(OPERATOR_NAME);
        shadowOf(tm).setSimOperatorName(OPERATOR_NAME);
        shadowOf(tm).setNetworkCountryIso("nl");
        shadowOf(tm).setSimCountryIso("nl");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setAllCellInfo(Arrays.asList(lte(true, 0x1234567, 101, -95), lte(false, 0x1234999, 202, -110)));
    }

    public static CellInfo lte(boolean registered, int ci, int pci, int rsrp) {
        return lte("01", registered, ci, pci, rsrp);
    }

    /** An LTE cell of network 240-mnc. */
    static CellInfo lte(String mnc, boolean registered, int ci, int pci, int rsrp) {
        return CellInfoLteBuilder.newBuilder()
                .setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("240").setMnc(mnc).setCi(ci).setPci(pci).setTac(4711).setEarfcn(6300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder()
                        .setRsrp(rsrp).setRsrq(-10).setRssnr(12).setCqi(9).setRssi(-70).build())
                .build();
    }

    public static final String OPERATOR_NAME_2 = "Tele2";

    /**
     * A second SIM, of network 240-02 (OPERATOR_NAME_2) in slot 2, next to sim() in slot 1: each
     * SIM has its subscription, SIM 2 its own TelephonyManager on the given network type. The
     * device's getAllCellInfo lists the cells of both SIMs, as Android lists those of every SIM:
     * give the cells with SIM 1's serving cell before SIM 2's.
     */
    static void secondSim(int networkType, CellInfo... cells) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf((android.telephony.SubscriptionManager) app().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("240").setMnc("01").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("240").setMnc("02").buildSubscriptionInfo());
        TelephonyManager tm2 = ReflectionHelpers.callConstructor(TelephonyManager.class,
                ReflectionHelpers.ClassParameter.from(Context.class, app()), ReflectionHelpers.ClassParameter.from(int.class, 2));
        shadowOf(tm2).setNetworkOperatorName(OPERATOR_NAME_2);
        shadowOf(tm2).setNetworkOperator("24002");
        shadowOf(tm2).setSubscriberId("240021234567890");
        shadowOf(tm2).setNetworkType(networkType);
        shadowOf(tm2).setDataNetworkType(networkType);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(2, tm2);
        shadowOf(tm).setAllCellInfo(Arrays.asList(cells));
    }

    /** A GPS fix at the given place, as the GPS provider reports it. */
    public static void location(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(5);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
    }

    /** A barometer, light, humidity and ambient temperature sensor. */
    public static void sensors() {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_PRESSURE, Sensor.TYPE_LIGHT, Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_AMBIENT_TEMPERATURE}) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** A reading of the sensor of the given type, as the sensor reports it to its listeners. */
    public static void sense(int type, float value) {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(type);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {value}).setTimestamp(android.os.SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }

    /**
     * The device's data connection becomes ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or none
     * for -1, and the system announces the change.
     */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The user turns the device's location off. */
    public static void locationOff() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** The user accepted the terms on an earlier start. */
    public static void pastFirstRun() {
        app().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit();
    }

    /**
     * Test code only, never the app: stores an activation of this device's IMSI as an accepted
     * activate reply would have, in PreferenceManager's files: the activation code, the EDA ID and
     * the "---edaID---IMSI---code" entry of edaIDs.
     */
    public static void activated(String code, String edaId) {
        put(R.string.current_policy_activation_code, code);
        put(R.string.edaID, edaId);
        put(R.string.edaIDs, "---" + edaId + "---" + IMSI + "---" + code);
    }

    /**
     * The web servers at these hosts (all of them when none is named) cannot be reached from the
     * device, as when they are down, until {@link #reachable()}.
     */
    public static void unreachable(String... hosts) {
        java.net.ProxySelector direct = DIRECT;
        java.util.List<String> names = Arrays.asList(hosts);
        java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
            @Override public java.util.List<java.net.Proxy> select(java.net.URI uri) {
                boolean web = "https".equals(uri.getScheme()) || "http".equals(uri.getScheme());
                // the test's own line to the stand-ins' control interface stays up
                boolean server = !"127.0.0.1".equals(uri.getHost());
                if (web && server && (names.isEmpty() || names.contains(uri.getHost()))) {
                    // a proxy on a port nothing listens on: every connection is refused
                    return java.util.Collections.singletonList(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                            new java.net.InetSocketAddress("127.0.0.1", 9)));
                }
                return direct.select(uri);
            }
            @Override public void connectFailed(java.net.URI uri, java.net.SocketAddress sa, java.io.IOException e) { }
        });
    }

    /** Every server can be reached again. */
    public static void reachable() {
        java.net.ProxySelector.setDefault(DIRECT);
    }

    private static final java.net.ProxySelector DIRECT = java.net.ProxySelector.getDefault();

    private static void put(int key, String value) {
        String name = app().getString(key);
        app().getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(name, value).commit();
    }
}
