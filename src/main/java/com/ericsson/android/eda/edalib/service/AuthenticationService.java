/*
 * Runs as a foreground service that checks the app version and then authenticates the device by
 * its IMSI, either reusing a stored activation or requesting a remote one with the encrypted IMSI.
 * Once activated, it opens an IoT session whose response gives the publisher its signature and
 * sets PMM options, and may start MqttService. Results reach listeners only through local
 * broadcasts: version strings, the activation code or "not activated", and
 * SERVER_UNAVAILABLE_INTENT on HTTP or network failure. State is shared through PreferenceManager
 * and the static logger. onCreate must run before any other method, because every method logs
 * through the logger and the send methods use the broadcaster it sets.
 */
package com.ericsson.android.eda.edalib.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;
import com.ericsson.android.eda.edalib.activities.eda_loading;
import com.ericsson.android.eda.edalib.data.stream.AzurePublisher;
import com.ericsson.android.eda.edalib.rest.RestClient;
import com.ericsson.android.eda.edalib.rest.auth.AppVersion;
import com.ericsson.android.eda.edalib.rest.auth.AuthenticationEndpoints;
import com.ericsson.android.eda.edalib.rest.auth.AutoActivation;
import com.ericsson.android.eda.edalib.util.Constants;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.Encryption;
import com.ericsson.android.eda.edalib.util.PermissionHandler;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.ericsson.android.eda.edalib.util.TelephonyApi;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lets Log calls use tags longer than the platform's 23-character limit without a lint error; the
 * same annotation is repeated on startMyOwnForeground.
 */
@SuppressLint("LongLogTag")
public class AuthenticationService extends Service {

    /**
     * Used only as the tag for logger.sendLog; the Log calls pass a literal tag string instead.
     */
    private static final String TAG = AuthenticationService.class.getSimpleName();

    /**
     * Action of the version broadcast sent by sendAndroidVersion; its extras are keyed by
     * AUTHENTICATION_SERVICE_ANDROID_CURRENT and AUTHENTICATION_SERVICE_ANDROID_UPDATE.
     */
    public static final String AUTHENTICATION_SERVICE_INTENT2 =
            "AUTHENTICATION_SERVICE_INTENT2";
    /**
     * Action of the activation broadcast sent by sendActivationCode; its single extra is keyed by
     * AUTHENTICATION_SERVICE_ACTIVATION_CODE.
     */
    public static final String AUTHENTICATION_SERVICE_INTENT3 =
            "AUTHENTICATION_SERVICE_INTENT3";
    public static final String AUTHENTICATION_SERVICE_ACTIVATION_CODE =
            "AUTHENTICATION_SERVICE_ACTIVATION_CODE";
    public static final String AUTHENTICATION_SERVICE_ANDROID_CURRENT =
            "AUTHENTICATION_SERVICE_ANDROID_CURRENT";
    public static final String AUTHENTICATION_SERVICE_ANDROID_UPDATE =
            "AUTHENTICATION_SERVICE_ANDROID_UPDATE";

    /**
     * Static, so one logger is shared by all instances; each onCreate replaces it, and any call
     * made before onCreate would throw a NullPointerException.
     */
    public static EDALogger logger;
    /**
     * Set in onCreate and used by sendActivationCode and sendAndroidVersion, so those two may only
     * be called after onCreate.
     */
    public LocalBroadcastManager broadcaster;

    public AuthenticationService() {}

    /**
     * Does nothing, and sends no broadcast, unless both phone-state and fine-location permissions
     * are granted. The remote branch returns as soon as its request is queued, so the broadcasts
     * and session it triggers come later. The declared crypto exceptions reach onStartCommand,
     * which catches them.
     */
    private void checkAuthentication() throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Log.i("EDA_app_AuthenticationService", "checkAuthentication");
        logger.sendLog("INFO", TAG, "checkAuthentication");

        if(PermissionHandler.phoneStatePermissionGranted() &&
                PermissionHandler.fineLocationPermissionGranted()) {

            // Read before the IMSI lookup but used only in the branch taken when no IMSI is
            // available.
            String edaID = PreferenceManager.getedaID();

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                TelephonyApi telephonyApi = new TelephonyApi(telephonyManager);

                // The IMSI is written to preferences before the null check, so the lookups below
                // read it back from there.
                String imsi = telephonyApi.getImsi(true);
                PreferenceManager.setIMSI(imsi);

                if (imsi != null) {

                    Log.i("EDA_app_AuthenticationService", "device IMSI available");
                    logger.sendLog("INFO", TAG, "device IMSI available");

                    // Look up a stored activation for this IMSI ("activationCode---edaID" or "")
                    String activation_code_edaID = checkIfDeviceIsAuthenticated(PreferenceManager.getIMSI(), PreferenceManager.getedaIDs());
                    // An empty result means no stored triple matches this IMSI.
                    if (!(activation_code_edaID.equals(""))) {
                        Log.i("EDA_app_AuthenticationService", "100720 authentication 1 device has IMSI");
                        // The result is "activationCode---edaID", so "A2---E2" gives parts[0] "A2"
                        // and parts[1] "E2".
                        String[] parts = activation_code_edaID.split("---");
                        String saved_activation_code = parts[0];
                        String saved_edaID = parts[1];


                        Log.i("EDA_app_AuthenticationService", "device activated : " +
                                "edaID " + saved_edaID);

                        logger.sendLog("INFO", TAG,  "device activated : " +
                                "edaID " + saved_edaID);

                        // Both values must be stored first, because openSession reads the
                        // activation code and edaID from preferences, not from these locals.
                        PreferenceManager.setActivationCode(saved_activation_code);
                        PreferenceManager.setedaID(saved_edaID);

                        sendActivationCode(saved_activation_code);
                        openSession(telephonyManager);

                        /**
                         * No stored activation for this IMSI: request a remote activation
                         * with the encrypted IMSI
                         */
                    } else {
                            Log.i("EDA_app_AuthenticationService", "start remote activation");
                            logger.sendLog("INFO", TAG, "start remote activation");


                        // The endpoint interface is rebuilt on each call; the same base address is
                        // used in checkForUpdates and openSession.
                        AuthenticationEndpoints authenticationEndpoints = new RestClient().newClient("https://analytics.example/device-api/").create(AuthenticationEndpoints.class);
                        String tbeIMSI = PreferenceManager.getIMSI();
                        // The encrypted bytes are sent as a text/plain request body.
                        byte[] encyptedIMSI = Encryption.encryptImsi(tbeIMSI);

                        retrofit2.Call<AutoActivation> callRemoteActivation = authenticationEndpoints.remoteActivation(
                                RequestBody.create(
                                        MediaType.parse("text/plain"),
                                        encyptedIMSI));
                        // The callbacks run after checkAuthentication has returned, so exceptions
                        // thrown inside them are not caught by the try block in onStartCommand.
                        callRemoteActivation.enqueue(new Callback<AutoActivation>() {
                            @Override
                            public void onResponse(@NonNull Call<AutoActivation> call, @NonNull Response<AutoActivation> response) {
                                // A 404 is also not successful, so it reaches the else branch
                                // below as well.
                                if (response.code() == 404) {
                                    Log.i("EDA_app_AuthenticationService", "response.code()3 == 404");

                                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(EDALib.getContext());
                                        Intent serverNotAvailableIntent = new Intent("SERVER_UNAVAILABLE_INTENT");
                                        broadcastManager.sendBroadcast(serverNotAvailableIntent);
                                  }
                                if (response.isSuccessful()) {

                                    AutoActivation autoActivation = response.body();

                                    // An actCode of "-1" is treated the same as a missing body:
                                    // the device is reported as not activated.
                                    if ((autoActivation != null) &&
                                            !(autoActivation.actCode.equals("-1"))) {

                                        Log.i("EDA_app_AuthenticationService", "device activated : " +
                                                "edaID " + autoActivation.eda_id);

                                        logger.sendLog("INFO", TAG,  "device activated : " +
                                                "edaID " + autoActivation.eda_id);

                                        PreferenceManager.setActivationCode(autoActivation.actCode);
                                        // Records the edaID, IMSI and code triple, which lets a
                                        // later start match this IMSI through
                                        // checkIfDeviceIsAuthenticated without a network call.
                                        PreferenceManager.addEdaID(autoActivation.eda_id, PreferenceManager.getIMSI(),autoActivation.actCode);
                                        PreferenceManager.setedaID(autoActivation.eda_id);

                                        // Missing subscription fields or parse errors are caught
                                        // here, so activation still goes on to broadcast the code
                                        // and open the session.
                                        try {
                                            Boolean pmm_status = Boolean.valueOf(autoActivation.subscriptions.pmm.status);
                                            if (pmm_status) {

                                                PreferenceManager.setPmmEnabled(true);

                                                // The six flags are added in a fixed order: black
                                                // hole, ping-pong, MNO swap, MNO aggregation, video
                                                // quality, smart SOTA. This matches the order
                                                // savePmmInfo uses, so both writers give the stored
                                                // list the same layout.
                                                ArrayList<Boolean> pmmEvents = new ArrayList<>();
                                                pmmEvents.add(Boolean.valueOf(autoActivation.subscriptions.pmm.black_hole));
                                                pmmEvents.add(Boolean.valueOf(autoActivation.subscriptions.pmm.ping_pong));
                                                pmmEvents.add(Boolean.valueOf(autoActivation.subscriptions.pmm.mno_swap));
                                                pmmEvents.add(Boolean.valueOf(autoActivation.subscriptions.pmm.mno_aggregation));
                                                pmmEvents.add(Boolean.valueOf(autoActivation.subscriptions.pmm.video_quality));
                                                pmmEvents.add(Boolean.valueOf(autoActivation.subscriptions.pmm.smart_sota));
                                                Log.i("EDA_app_AuthenticationService", "140420 authentication pmm events: " + pmmEvents);

                                                PreferenceManager.setPmmEvents(pmmEvents);

                                            } else {

                                                PreferenceManager.setPmmEnabled(false);
                                                PreferenceManager.setPmmEvents(null);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e("EDA_app_AuthenticationService", e.toString());
                                        }

                                        // Fetched again through the library context for the
                                        // openSession call below.
                                        TelephonyManager telephonyManager = (TelephonyManager) EDALib.getContext().getSystemService(TELEPHONY_SERVICE);

                                        // Broadcasts the code that was just stored, which is the
                                        // same as autoActivation.actCode.
                                        sendActivationCode(PreferenceManager.getActivationCode());
                                        openSession(telephonyManager);
                                    } else {
                                        Log.i("EDA_app_AuthenticationService", "device not activated");
                                        logger.sendLog("INFO", TAG, "device not activated");
                                        // Listeners receive the literal "not activated" in place
                                        // of a code.
                                        sendActivationCode("not activated");
                                       }
                                } else {
                                    Log.i("EDA_app_AuthenticationService", "response is not successful");
                                    logger.sendLog("INFO", TAG, "response is not successful");

                                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(EDALib.getContext());
                                    Intent serverNotAvailableIntent = new Intent("SERVER_UNAVAILABLE_INTENT");
                                    broadcastManager.sendBroadcast(serverNotAvailableIntent);
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<AutoActivation> call, @NonNull Throwable t) {

                                Log.i("EDA_app_AuthenticationService", "onFailure");

                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(EDALib.getContext());
                                Intent serverNotAvailableIntent = new Intent("SERVER_UNAVAILABLE_INTENT");
                                broadcastManager.sendBroadcast(serverNotAvailableIntent);
                            }
                        });
                    }
                    /**
                     * IMSI not available: fall back to the stored edaID and activation code
                     */
                } else if (!(edaID.equals(""))) {

                    // With no IMSI, the stored edaID and activation code are reused without
                    // checking them against any SIM.
                    Log.i("EDA_app_AuthenticationService", "device cannot get IMSI");
                    logger.sendLog("INFO", TAG, "device cannot get IMSI");

                        String saved_activation_code = PreferenceManager.getActivationCode();

                        Log.i("EDA_app_AuthenticationService", "device activated : " +
                                "edaID " + edaID);

                        logger.sendLog("INFO", TAG, "device activated : " +
                                "edaID " + edaID);

                        // openSession gives up silently if the stored activation code is empty,
                        // even though this broadcast has already gone out.
                        sendActivationCode(PreferenceManager.getActivationCode());
                        openSession(telephonyManager);

                } else {

                    // Reached when there is neither an IMSI nor a stored edaID.
                    Log.i("EDA_app_AuthenticationService", "device not activated");
                    logger.sendLog("INFO", TAG, "device not activated");
                    sendActivationCode("not activated");
                }
            }
        }
    }

    /**
     * Queues an asynchronous version request. The version broadcast is sent only for a successful
     * response with a body; a field that is null is left out of the intent as an extra.
     */
    private void checkForUpdates() {

        Log.i("EDA_app_AuthenticationService", "checkForUpdates");
        logger.sendLog("INFO", TAG, "checkForUpdates");

        AuthenticationEndpoints authenticationEndpoints = new RestClient().newClient("https://analytics.example/device-api/").create(AuthenticationEndpoints.class);
        retrofit2.Call<AppVersion> call = authenticationEndpoints.checkForUpdates();
        call.enqueue(new Callback<AppVersion>() {
            @Override
            public void onResponse(@NonNull Call<AppVersion> call, @NonNull Response<AppVersion> response) {
                if (response.code() == 404) {
                    Log.i("EDA_app_AuthenticationService", "response.code()2 == 404");

                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(EDALib.getContext());
                    Intent serverNotAvailableIntent = new Intent("SERVER_UNAVAILABLE_INTENT");
                    broadcastManager.sendBroadcast(serverNotAvailableIntent);
                }
                if (response.isSuccessful()) {
                    AppVersion appVersion = response.body();
                    if (appVersion != null) {
                        String android_current = appVersion.android_current;
                        String android_update = appVersion.android_update;
                        sendAndroidVersion(android_current, android_update);
                    }
                } else {
                    Log.i("EDA_app_AuthenticationService", "response is not successful 2");
                    logger.sendLog("INFO", TAG, "response is not successful");

                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(EDALib.getContext());
                    Intent serverNotAvailableIntent = new Intent("SERVER_UNAVAILABLE_INTENT");
                    broadcastManager.sendBroadcast(serverNotAvailableIntent);
                }
            }

            @Override
            public void onFailure(@NonNull Call<AppVersion> call, @NonNull Throwable t) {
                Log.i("EDA_app_AuthenticationService", "onFailure 2");

                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(EDALib.getContext());
                Intent serverNotAvailableIntent = new Intent("SERVER_UNAVAILABLE_INTENT");
                broadcastManager.sendBroadcast(serverNotAvailableIntent);
            }
        });
    }

    /**
     * Returns "activationCode---edaID" for the stored triple whose IMSI equals imsi, or "" when
     * none matches. As a side effect it stores the matched edaID. Example:
     * "E1---I1---A1---E2---I2---A2" with imsi "I2" gives six tokens and two triples; triple 1
     * matches at index 4, so edaID becomes "E2" and the result is "A2---E2".
     */
    private String checkIfDeviceIsAuthenticated(String imsi, String edaID) {

        List<String> activation_code_edaID_imsi = new ArrayList<>();

        // Stored entries are "edaID---imsi---activationCode" triples
        String[] savedIMSIedaID = edaID.split("---");
        // Empty tokens, such as the one produced by a leading "---", are dropped so the remaining
        // tokens stay aligned in groups of three.
        for (String imsi_save: savedIMSIedaID) {
            if (!(imsi_save.equals("")))
                activation_code_edaID_imsi.add(imsi_save);
        }

        String result = "";
        // Integer division ignores a trailing incomplete group; seven tokens give two triples, and
        // the seventh token is never checked.
        for (int i = 0; i < activation_code_edaID_imsi.size()/3; i++) {
            // The loop does not break, so when several triples share this IMSI the last one wins,
            // and setedaID is called once for each match.
            if (activation_code_edaID_imsi.get(i * 3 + 1).equals(imsi)) {
                PreferenceManager.setedaID(activation_code_edaID_imsi.get(i * 3));
                result = activation_code_edaID_imsi.get(i * 3 + 2) + "---" +
                        activation_code_edaID_imsi.get((i * 3));
            }
        }
        return result;

    }

    /**
     * Runs only when a non-empty activation code is stored. It sends that code with the stored
     * IMSI and edaID, and the service stops itself only after a session whose body contains both
     * "OK" and "SharedAccessSignature" has been parsed without a JSON error.
     */
    private void openSession(TelephonyManager telephonyManager) {

        Log.i("EDA_app_AuthenticationService", "openSession");
        logger.sendLog("INFO", TAG, "openSession");

        String activationCode = PreferenceManager.getActivationCode();
        PreferenceManager.getMqttConnectionString();

        if ((activationCode != null) && (!activationCode.isEmpty())) {

            Log.i("EDA_app_AuthenticationService", "opensession 2 new");

            AuthenticationEndpoints authenticationEndpoints = new RestClient().newClient("https://analytics.example/device-api/").create(AuthenticationEndpoints.class);

            Log.i("EDA_app_AuthenticationService", "NEW iotsession edaID " + PreferenceManager.getedaID());
            logger.sendLog("INFO", TAG, "NEW iotsession edaID " + PreferenceManager.getedaID());
            retrofit2.Call<String> call = authenticationEndpoints.iotsession(activationCode, PreferenceManager.getIMSI(), PreferenceManager.getedaID());
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    Log.i("EDA_app_AuthenticationService", "100720 response new iotsession response code: " + response.code());
                    if (response.code() == 404) {
                        Log.i("EDA_app_AuthenticationService", "response.code() == 404");

                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(EDALib.getContext());
                        Intent serverNotAvailableIntent = new Intent("SERVER_UNAVAILABLE_INTENT");
                        broadcastManager.sendBroadcast(serverNotAvailableIntent);
                    }

                    if (response.isSuccessful()) {
                        String iotsession = response.body();
                        Log.i("EDA_app_AuthenticationService", "100720 new iotsession response body received");
                        if ((iotsession != null) && (!iotsession.isEmpty())) {
                            // A "FAIL" body clears the stored code and edaID, so a later start
                            // with no IMSI takes the not-activated branch; the triples saved by
                            // addEdaID are left in place.
                            if (iotsession.contains("FAIL")) {
                                PreferenceManager.setActivationCode("");
                                PreferenceManager.setedaID("");

                                Log.i("EDA_app_AuthenticationService", "new iotsession not activated");
                                logger.sendLog("INFO", TAG, "new iotsession not activated");
                            } else if (iotsession.contains("OK") && iotsession.contains("SharedAccessSignature")){

                                // Bodies that contain neither "FAIL" nor both markers are ignored,
                                // which leaves the service running.
                                try {
                                    JSONObject json = new JSONObject(iotsession);
                                    String session_token;

                                    // getString throws JSONException when a key is missing, which
                                    // skips the signature, the PMM save and stopSelf.
                                    session_token = json.getString("session_token");

                                    // The "null" text check affects only logging.
                                    if (json.getString("eda_id").equals("null")) {
                                        Log.i("EDA_app_AuthenticationService", "opensession activated session token received");
                                    }

                                    logger.sendLog("INFO", TAG, "opensession activated");

                                    // Keeps everything from the first "SharedAccessSignature" to
                                    // the end, trimmed; a session_token of "abc
                                    // SharedAccessSignature q " yields "SharedAccessSignature q".
                                    String token = session_token.substring(session_token.indexOf("SharedAccessSignature")).trim();
                                    // The same token is kept in a static field and also handed to
                                    // the publisher below.
                                    Constants.TEMP_RESULT = token;
                                    AzurePublisher.getInstance(AuthenticationService.this).setSignature(
                                            session_token.substring(session_token.indexOf("SharedAccessSignature")).trim());

                                    // Must run before stopSelf, because it may start MqttService
                                    // from this service's context.
                                    savePmmInfo(iotsession);

                                    // This is the only place the service stops itself; every other
                                    // outcome leaves it running under START_STICKY.
                                    stopSelf();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("EDA_app_AuthenticationService", "100720 new iotsession response json exception");
                                }
                            }
                        }
                    } else {
                        Log.i("EDA_app_AuthenticationService", "response is not successful 3");
                        logger.sendLog("INFO", TAG, "response is not successful");

                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(EDALib.getContext());
                        Intent serverNotAvailableIntent = new Intent("SERVER_UNAVAILABLE_INTENT");
                        broadcastManager.sendBroadcast(serverNotAvailableIntent);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    Log.i("EDA_app_AuthenticationService", "SERVER_UNAVAILABLE_INTENT x");
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(EDALib.getContext());
                    Intent serverNotAvailableIntent = new Intent("SERVER_UNAVAILABLE_INTENT");
                    broadcastManager.sendBroadcast(serverNotAvailableIntent);
                }
            });
        }
    }

    /**
     * Parses subscriptions.pmm from the session body and stores the PMM flag, the events and the
     * connection string. A missing key throws a JSONException partway through, so writes already
     * made, such as setPmmEnabled(true), stay in place. The MQTT check at the end runs whether or
     * not parsing succeeded.
     */
    private void savePmmInfo (String iotsession) {

        JSONObject jsonObject, sub, pmm;

        try {
            jsonObject = new JSONObject(iotsession);
            sub        = jsonObject.getJSONObject   ("subscriptions");
            pmm        = sub.getJSONObject   ("pmm");

            // Sized for the six event flags added below.
            ArrayList<Boolean> pmmEvents = new ArrayList<>(6);

            // set pmm_status
            Boolean pmm_status = pmm.getBoolean("status");
            if (pmm_status!=null && pmm_status) {

                    PreferenceManager.setPmmEnabled(true);

                    // set pmm_events
                    pmmEvents.add(pmm.getBoolean("black_hole"));
                    pmmEvents.add(pmm.getBoolean("ping_pong"));
                    pmmEvents.add(pmm.getBoolean("mno_swap"));
                    pmmEvents.add(pmm.getBoolean("mno_aggregation"));
                    pmmEvents.add(pmm.getBoolean("video_quality"));
                    pmmEvents.add(pmm.getBoolean("smart_sota"));

                    PreferenceManager.setPmmEvents(pmmEvents);
                    // set connection_string
                    PreferenceManager.setMqttConnectionString(pmm.getString("connection_string"));

                } else {

                    PreferenceManager.setPmmEnabled(false);
                    PreferenceManager.setPmmEvents(null);
                }

                    // The connection string is logged only as present or absent, not by value.
                    Log.i("EDA_app_AuthenticationService", "140420 new iotsession saved pmm_status : "
                            + PreferenceManager.getPmmEnabled());
                    Log.i("EDA_app_AuthenticationService", "140420 new iotsession saved pmm_events : "
                            + PreferenceManager.getPmmEvents());
                    Log.i("EDA_app_AuthenticationService", "140420 new iotsession saved connection_string : "
                            + (PreferenceManager.getMqttConnectionString() != null));

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("EDA_app_AuthenticationService", "140420 new iotsession response json exception");
        }

        // MqttService is started whenever the stored string is neither null nor the text "null",
        // even if it was stored on an earlier run.
        if (PreferenceManager.getMqttConnectionString()!=null && !PreferenceManager.getMqttConnectionString().equals("null")) {
            startService(new Intent(this, MqttService.class));
        }
    }

    /**
     * Shows an ongoing notification that opens eda_loading and puts the service in the foreground;
     * onCreate calls it so the service is in the foreground before any work starts.
     */
    @SuppressLint("LongLogTag")
    private void startMyOwnForeground(){

        Log.i("EDA_app_AuthenticationService", "startAuthenticationForeground");

        String channelId = "com.ericsson.android.eda.edalib";
        String channelName = "Authentication Service";
        NotificationManager mNotificationManager = null;

        Intent notificationIntent = new Intent(this, eda_loading.class);

        // SINGLE_TOP with CLEAR_TOP reuses an eda_loading that is already on top of the task
        // instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, and
        // FLAG_IMMUTABLE is required for pending intents on recent Android versions.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        // Notification channels exist only from API 26, so older versions build the notification
        // without a channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);



            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists with this id does not create a second one, so
            // calling this on every start is harmless.
            mNotificationManager.createNotificationChannel(chan);

            notification = new NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notice)
                    .setContentTitle("EDA is initializing")
                    .setPriority(4)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent)
                    .build();

        }else{

            notification = new NotificationCompat.Builder(this)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notice)
                    .setContentTitle("EDA is initializing")
                    .setPriority(4)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent)
                    .build();
        }

        // The id identifies this ongoing notification for as long as the service stays in the
        // foreground.
        startForeground(121, notification);
    }

    /**
     * The logger must be created first, because every other step logs through it. The route start
     * time is reset each time the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        logger = new EDALogger();

        Log.i("EDA_app_AuthenticationService", "onCreate");
        logger.sendLog("INFO", TAG, "OnCreate");

        long startRouteTime = System.currentTimeMillis();
        Log.i("EDA_app_", "route_start_time1: " + startRouteTime);
        PreferenceManager.setRouteStartTime(startRouteTime);

        startMyOwnForeground();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("EDA_app_AuthenticationService", "onDestroy");
        logger.sendLog("INFO", TAG, "onDestroy");
    }

    /**
     * Queues the version check and then the authentication; both return once their requests are
     * queued. Only exceptions thrown before that point are caught here. The intent is never read,
     * so the null intent that comes with a START_STICKY restart is harmless.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("EDA_app_AuthenticationService", "onStartCommand");

        logger.sendLog("INFO", TAG, "onStartCommand");
        try {
            checkForUpdates();
            checkAuthentication();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_AuthenticationService", e.toString());
            logger.sendLog("ERROR", TAG, e.toString());
        }

        return START_STICKY;
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * An empty code is replaced with "not activated", so listeners never receive an empty value.
     */
    public void sendActivationCode(String activationCode) {

        Intent intent = new Intent(AUTHENTICATION_SERVICE_INTENT3);

        if (activationCode.equals(""))
            activationCode = "not activated";

        intent.putExtra(AUTHENTICATION_SERVICE_ACTIVATION_CODE, activationCode);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null version is left out of the intent, so listeners must handle either extra being
     * missing.
     */
    public void sendAndroidVersion(String android_current, String android_update) {

        Intent intent = new Intent(AUTHENTICATION_SERVICE_INTENT2);
        if(android_current != null)
            intent.putExtra(AUTHENTICATION_SERVICE_ANDROID_CURRENT, android_current);
        if(android_update != null)
            intent.putExtra(AUTHENTICATION_SERVICE_ANDROID_UPDATE, android_update);
        broadcaster.sendBroadcast(intent);

    }
}
