/*
 * Keeps an MQTT connection to an IoT Hub and turns the cloud-to-device messages it receives into
 * app state. onCreate starts a worker thread that builds the DeviceClient from the stored
 * connection string, opens it and registers callbacks for connection status, incoming messages and
 * direct methods. onDestroy closes that client on another thread. Each message is routed by
 * whether its text contains "event_type": event messages fill the public static fields the UI
 * reads and may show one dialog, while settings messages store PMM flags through PreferenceManager
 * and broadcast PMM_EVENTS_CHANGED_INTENT.
 */
package com.ericsson.android.eda.edalib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.activities.LogsActivity;
import com.ericsson.android.eda.edalib.activities.PoliciesActivity;
import com.ericsson.android.eda.edalib.activities.edaMainActivity;
import com.ericsson.android.eda.edalib.activities.helpers.eda_dialog;
import com.ericsson.android.eda.edalib.util.PreferenceManager;
import com.microsoft.azure.sdk.iot.device.DeviceClient;
import com.microsoft.azure.sdk.iot.device.DeviceTwin.DeviceMethodCallback;
import com.microsoft.azure.sdk.iot.device.DeviceTwin.DeviceMethodData;
import com.microsoft.azure.sdk.iot.device.IotHubClientProtocol;
import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeCallback;
import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeReason;
import com.microsoft.azure.sdk.iot.device.IotHubEventCallback;
import com.microsoft.azure.sdk.iot.device.IotHubMessageResult;
import com.microsoft.azure.sdk.iot.device.IotHubStatusCode;
import com.microsoft.azure.sdk.iot.device.Message;
import com.microsoft.azure.sdk.iot.device.transport.IotHubConnectionStatus;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttService extends Service {
    /**
     * Transport passed to the DeviceClient constructor in initClient.
     */
    IotHubClientProtocol protocol = IotHubClientProtocol.MQTT;
    /**
     * Set to true after the first event dialog is shown; while it stays true, readReceivedEvent
     * stores new event data but shows no further dialog, and nothing in this class sets it back to
     * false.
     */
    public static boolean isMqttAlertShown;
    /**
     * Assigned in onCreate only when EDALib.getContext() is non-null; updatePmmTable sends its
     * broadcast through it.
     */
    public LocalBroadcastManager broadcaster;

    /*EVENT VARIABLES*/
    public static Boolean trigger;
    /**
     * Only predicted_dl (type 5) and predicted_sota_speed (type 6) are assigned here, and
     * readReceivedEvent does not reset them, so they keep values from earlier events.
     */
    public static Double predicted_dl, predicted_sota_speed, predicted_signal_strength, predicted_mcc, predicted_mnc;
    public static String predicted_video_quality;

    public static Double aggregated_dl, aggregated_ul;


    /**
     * Reset to 0.0 at the start of every event and then read again from the message for every
     * event type, including types with no branch of their own.
     */
    public static Double prob_of_success;
    /**
     * Start and end times are not reset, so an event of type 2 or an unknown type leaves the times
     * of the previous event in place.
     */
    public static Long event_start_time;
    public static Long event_end_time;
    /**
     * Readable label derived from event_type; it is null for any type outside 1 to 6.
     */
    public static String event;
    //Variables which take discretise values depending on Score (EXCELLENT,GOOD,FAIR,POOR,WEAK)
    public static String adas,urgent_cits,sota,mass_data;
    public static String prognostics,photo_dl,video_dl;
    public static String chat,voip,gaming;

    /**
     * Action of the local broadcast sent after PMM settings are stored; receivers must register
     * for this same string with LocalBroadcastManager.
     */
    public static final String PMM_EVENTS_CHANGED_INTENT = "PMM_EVENTS_CHANGED_INTENT";
    /**
     * Status codes returned to IoT Hub inside DeviceMethodData by SampleDeviceMethodCallback.
     */
    public final static int METHOD_THROWS = 403;
    private final static int METHOD_SUCCESS = 200;
    private final static int METHOD_NOT_DEFINED = 404;
    private eda_dialog mqttEventDialog;
    /**
     * Volatile because it is written by the worker thread in initClient and read on the main
     * thread in onDestroy.
     */
    private volatile DeviceClient client;

    public MqttService() {
    }

    /**
     * Exceptions from reading the connection string or constructing the client propagate to the
     * catch in onCreate's thread; failures after construction are caught here and close the client
     * at once.
     */
    private void initClient() throws IOException, URISyntaxException {
        String connectionString = PreferenceManager.getMqttConnectionString();
        // Logs only whether a connection string exists, so its content never reaches the log.
        Log.i("MQTT", "getMqttCnnectionString() connection String loaded: " + (connectionString != null));
        client = new DeviceClient(connectionString,protocol);

        try {
            // Registered before open so the status changes made while opening are logged too; the
            // Object passed as context is not read by the logger.
            client.registerConnectionStatusChangeCallback(new IotHubConnectionStatusChangeCallbackLogger(), new Object());
            client.open();
            Log.i("MQTT", "Client initiated!");
            client.setMessageCallback(new MessageCallback(),null);
            client.subscribeToDeviceMethod(new SampleDeviceMethodCallback(), getApplicationContext(), new DeviceMethodStatusCallBack(), null);

        }
        catch (Exception e){
            System.err.println("InitClient-Exception while opening IoTHub connection: " + e);
            Log.i("MQTT", "InitClient-Exception while opening IoTHub connection: " + e );
            client.closeNow();
            System.out.println("InitClient-Shutting down...");
        }

    }

    /**
     * Static because it uses no service state; it writes status, reason and throwable message to
     * both standard output and Logcat.
     */
    protected static class IotHubConnectionStatusChangeCallbackLogger implements IotHubConnectionStatusChangeCallback
    {
        @Override
        public void execute(IotHubConnectionStatus status, IotHubConnectionStatusChangeReason statusChangeReason, Throwable throwable, Object callbackContext)
        {
            System.out.println();
            System.out.println("CONNECTION STATUS UPDATE: " + status);
            System.out.println("CONNECTION STATUS REASON: " + statusChangeReason);
            System.out.println("CONNECTION STATUS THROWABLE: " + (throwable == null ? "null" : throwable.getMessage()));
            System.out.println();
            Log.i("MQTT", "\n\nCONNECTION STATUS UPDATE: " + status +
                    "\nCONNECTION STATUS REASON: " + statusChangeReason +
                    "\nCONNECTION STATUS THROWABLE: " + (throwable == null ? "null" : throwable.getMessage()));
            if (throwable != null)
            {
                throwable.printStackTrace();
            }
        }
    }



    //Callback to handle direct method invocations from IoT Hub
    protected class SampleDeviceMethodCallback implements DeviceMethodCallback
    {

        /**
         * Returns 200 only for "setSendMessagesInterval" and 404 for any other name, for example
         * "reboot" gives 404 with payload "executed reboot"; methodData is not read, and an
         * exception inside the switch yields 403.
         */
        @Override
        public DeviceMethodData call(String methodName, Object methodData, Object context)
        {
            DeviceMethodData deviceMethodData;
            try {
                switch (methodName) {
                    case "setSendMessagesInterval": {
                        deviceMethodData = new DeviceMethodData(METHOD_SUCCESS, "executed " + methodName);
                        break;
                    }
                    default:
                        {
                            System.out.println("invoking default method for this device");
                            // Insert device specific method implementation here
                            deviceMethodData = new DeviceMethodData(METHOD_NOT_DEFINED, "executed " + methodName);

                            break;
                        }
                }
            }

            catch (Exception e){
                deviceMethodData = new DeviceMethodData(METHOD_THROWS, "Method Throws " + methodName);
            }
            return deviceMethodData;
        }

    }

    /**
     * Only logs the status IoT Hub reports for a direct method response.
     */
    protected class DeviceMethodStatusCallBack implements IotHubEventCallback {

        @Override
        public void execute(IotHubStatusCode status, Object context) {

            System.out.println("IoT Hub responded to device method operation with status " + status.name());
        }
    }

    //Callback to receive message from MQTT Server to Client
    class MessageCallback implements com.microsoft.azure.sdk.iot.device.MessageCallback
    {
        /**
         * Decodes the payload with the SDK's default charset and routes by a plain substring test,
         * so any text containing "event_type", even inside a value, is treated as an event; it
         * returns COMPLETE either way, and JSON parse errors are caught inside both readers.
         */
        @Override
        public IotHubMessageResult execute(Message msg, Object context)
        {
            String messageText = new String(msg.getBytes(), Message.DEFAULT_IOTHUB_MESSAGE_CHARSET);
            System.out.println("Received message with content: " + messageText);
            Log.i("MQTT", "Received message with content: " + messageText);

            if (messageText.contains("event_type")) { //If we receive an event
                readReceivedEvent(messageText);
            } else { //If we receive JSON file with PMM settings
                readReceivedJsonFile(messageText);
            }
            return IotHubMessageResult.COMPLETE;
        }
    }

    //This method is used during PMM event, for parsing JSON file which we get from MQTT Server
    public void readReceivedEvent(String messageText) {
        // Resets the shared fields, fills those that belong to the event type, sets the label and
        // shows a dialog on whichever activity is active; a missing key throws JSONException,
        // which is logged and ends processing, leaving fields already written in place and showing
        // no dialog.
        try {
            // Parse JSON String to JSON
            JSONObject jsonObject = new JSONObject(messageText);
            // If event_type is missing or not a number, this throws before any field is reset.
            int event_type = jsonObject.getInt("event_type");

            // reset params
            prob_of_success = 0.0;
            // Ratings are reset to "-" before branching, so only types 1 and 3 show real ratings
            // and all other types display "-".
            adas = "-";
            urgent_cits = "-";
            sota = "-";
            mass_data = "-";
            prognostics = "-";
            photo_dl = "-";
            video_dl = "-";
            chat = "-";
            voip = "-";
            gaming = "-";

            // Types 1 and 3 read the same keys; each of the ten scores is turned into a label by
            // doubleToChar.
            if (event_type == 1) {
                prob_of_success = jsonObject.getDouble("prob_of_success");
                event_start_time = jsonObject.getLong("start_time");
                event_end_time = jsonObject.getLong("end_time");

                // convert parameters
                adas = doubleToChar(jsonObject.getDouble("adas"));
                urgent_cits = doubleToChar(jsonObject.getDouble("urgent_cits"));
                sota = doubleToChar(jsonObject.getDouble("sota"));
                mass_data = doubleToChar(jsonObject.getDouble("mass_data"));
                prognostics = doubleToChar(jsonObject.getDouble("prognostics"));
                photo_dl = doubleToChar(jsonObject.getDouble("photo_dl"));
                video_dl = doubleToChar(jsonObject.getDouble("video_dl"));
                chat = doubleToChar(jsonObject.getDouble("chat"));
                voip = doubleToChar(jsonObject.getDouble("voip"));
                gaming = doubleToChar(jsonObject.getDouble("gaming"));
            }
            else if (event_type==5 ) {
                prob_of_success = jsonObject.getDouble("prob_of_success");
                event_start_time = jsonObject.getLong("start_time");
                event_end_time = jsonObject.getLong("end_time");
                predicted_dl = jsonObject.getDouble("predicted_dl");
                predicted_video_quality = jsonObject.getString("predicted_video_quality");
                trigger = jsonObject.getBoolean("trigger");
            }
            else if (event_type == 4) {
                prob_of_success = jsonObject.getDouble("prob_of_success");
                event_start_time = jsonObject.getLong("start_time");
                event_end_time = jsonObject.getLong("end_time");
                trigger = jsonObject.getBoolean("trigger");
            }
            else if (event_type == 6) {
                prob_of_success = jsonObject.getDouble("prob_of_success");
                event_start_time = jsonObject.getLong("start_time");
                event_end_time = jsonObject.getLong("end_time");
                predicted_sota_speed = jsonObject.getDouble("predicted_sota_speed");
                trigger = jsonObject.getBoolean("trigger");
            }
            else if (event_type == 3) {
                prob_of_success = jsonObject.getDouble("prob_of_success");
                event_start_time = jsonObject.getLong("start_time");
                event_end_time = jsonObject.getLong("end_time");

                adas = doubleToChar(jsonObject.getDouble("adas"));
                urgent_cits = doubleToChar(jsonObject.getDouble("urgent_cits"));
                sota = doubleToChar(jsonObject.getDouble("sota"));
                mass_data = doubleToChar(jsonObject.getDouble("mass_data"));
                prognostics = doubleToChar(jsonObject.getDouble("prognostics"));
                photo_dl = doubleToChar(jsonObject.getDouble("photo_dl"));
                video_dl = doubleToChar(jsonObject.getDouble("video_dl"));
                chat = doubleToChar(jsonObject.getDouble("chat"));
                voip = doubleToChar(jsonObject.getDouble("voip"));
                gaming = doubleToChar(jsonObject.getDouble("gaming"));
            }
            else prob_of_success = jsonObject.getDouble("prob_of_success");


            // Type 2 has no branch above and reaches the final else, which reads only
            // prob_of_success before its label is set here.
            event = null;
            if (event_type==1) event= "BLACK HOLE";
            if (event_type==2) event = "PING PONG";
            if (event_type==3) event = "MNO SWITCH";
            if (event_type==4) event = "AGGREGATE MNO";

            if (event_type==5) event = "VIDEO QUALITY";

            if (event_type==6) event = "SMART SOTA";
            Log.i("MQTT", "Event received! Type: " + event);

            // Chooses the FragmentManager from the activities' static active flags, checking
            // LogsActivity first, then PoliciesActivity, and otherwise edaMainActivity.
            FragmentManager fm;
            if (LogsActivity.active) {
                fm = LogsActivity.fm;
            } else if (PoliciesActivity.active) {
                fm = PoliciesActivity.fm;
            } else {
                fm = edaMainActivity.fm;
            }


            try {
                // Exceptions from creating or showing the dialog are caught here so the event data
                // already stored is kept.
                if (!isMqttAlertShown) {
                    mqttEventDialog = eda_dialog.newInstance("Event Received");
                    mqttEventDialog.show(fm, "dialog");
                    isMqttAlertShown = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            Log.e("MQTT", "JSON file exception: " + e);
        }
    }

    /**
     * Expects eda_id plus subscriptions.pmm holding status and six booleans; every key is read
     * before anything is stored, so a missing key leaves the stored preferences unchanged.
     */
    public void readReceivedJsonFile(String messageText) {
        try {
            // Parse JSON String to JSON
            JSONObject jsonObject = new JSONObject(messageText);
            String edaId = jsonObject.getString("eda_id");
            boolean status = false;
            boolean bh = false;
            boolean pp = false;
            boolean ms = false;
            boolean ma = false;
            boolean vq = false;
            boolean ss = false;
            // List order is fixed and matches event types 1 to 6 in readReceivedEvent, so index i
            // holds the flag for event type i + 1.
            ArrayList<Boolean> events = new ArrayList<>(6);

            JSONObject subscriptions = jsonObject.getJSONObject("subscriptions");
            JSONObject pmm = subscriptions.getJSONObject("pmm");
            status = pmm.getBoolean("status");
            bh = pmm.getBoolean("black_hole");
            pp = pmm.getBoolean("ping_pong");
            ms = pmm.getBoolean("mno_swap");
            ma = pmm.getBoolean("mno_aggregation");
            vq = pmm.getBoolean("video_quality");
            ss = pmm.getBoolean("smart_sota");

            Log.i("MQTT", "Message received:\nEDA id in JSON file: " + edaId
                    + "\n pmm Status : " + status
                    + "\n Black Hole: " + bh
                    + "\nPing pong: " + pp
                    + "\n MNO Swap: " + ms
                    + "\nMNO Aggregation: " + ma
                    + "\n Video quality: " + vq
                    + "\nSmart sota: " + ss);

            // When status is false, all six flags are stored as false whatever the individual
            // values, for example status false with black_hole true still stores six false
            // entries.
            if (status==false) {
                PreferenceManager.setPmmEnabled(false);

                events.add(false); //Black Hole
                events.add(false); //Ping Pong
                events.add(false); //MNO Swap
                events.add(false); //MNO Aggregation
                events.add(false); //Video Quality
                events.add(false); //Smart Sota

                PreferenceManager.setPmmEvents(events);
                updatePmmTable();
            }
            else {
                PreferenceManager.setPmmEnabled(true);

                events.add(bh); //Black Hole
                events.add(pp); //Ping Pong
                events.add(ms); //MNO Swap
                events.add(ma); //MNO Aggregation
                events.add(vq); //Video Quality
                events.add(ss); //Smart Sota

                PreferenceManager.setPmmEvents(events);
                updatePmmTable();
            }
            Log.i("MQTT", "Get PMM events from Preference Manager: " + PreferenceManager.getPmmEvents());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MQTT", "JSON file exception: " + e);
        }
    }

    /**
     * Notifies listeners after PMM preferences change; it relies on broadcaster having been set in
     * onCreate.
     */
    private void updatePmmTable() {
        Log.i("MQTT", "040520 updatePmmTable 1: " + PreferenceManager.getPmmEvents());

        Intent pmm_event_changed = new Intent(PMM_EVENTS_CHANGED_INTENT);
        broadcaster.sendBroadcast(pmm_event_changed);
    }

    /**
     * Buckets a score with upper-inclusive bounds: 0.2 gives WEAK, 0.5 gives FAIR, 0.8 gives GOOD
     * and 0.81 gives EXCELLENT; negative values give WEAK, while null or NaN fails every test and
     * returns " - " with spaces.
     */
    private String doubleToChar(Double d) {
        String charValue = " - ";

        if (d!=null) {
            if (d <= 0.2) charValue = "WEAK";
            else if (d > 0.2 && d <= 0.4) charValue = "POOR";
            else if (d > 0.4 && d <= 0.6) charValue = "FAIR";
            else if (d > 0.6 && d <= 0.8) charValue = "GOOD";
            else if (d > 0.8) charValue = "EXCELLENT";
        }
        return charValue;
    }

    /**
     * Opening the connection is network work, which Android rejects on the main thread, so
     * initClient runs on a new thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    initClient();
                } catch (Exception e) {
                    System.out.println("Thread-Exception while opening IoTHub connection: " + e);
                    Log.i("MQTT", "Thread-Exception while opening IoTHub connection: " + e);
                }
            }
        });

        // The broadcaster is assigned before the thread starts, so message callbacks registered by
        // that thread already find it set when EDALib.getContext() is non-null.
        if (EDALib.getContext() != null) {
            broadcaster = LocalBroadcastManager.getInstance(EDALib.getContext());
        }
        thread.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client opened in onCreate is closed here, off the main thread as it was opened.
        final DeviceClient opened = client;
        // The volatile field is copied into a local so the closing thread works on a fixed
        // reference; if initClient has not assigned the client yet, nothing is closed.
        if (opened != null) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        opened.closeNow();
                    } catch (Exception e) {
                        Log.i("MQTT", "Exception while closing IoTHub connection: " + e);
                    }
                }
            }).start();
        }
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
