/*
 * Persists the library's settings, policy details, device identifiers, session data and a
 * measurement log in Android shared preferences, through static getters and setters that each
 * obtain the context from EDALib.getContext(). Every value sits in its own preferences file whose
 * name equals its key, both taken from one string resource, and is stored as a string, so longs
 * and booleans are converted on the way in and parsed on the way out. When no context is available
 * the preference write is skipped and getters fall back to null, 0, false or an empty string. A
 * change of the dual-measurement flag, and each entry added through addMeasurementLog, is
 * announced by a local broadcast with action PREFERENCE_MANAGER_INTENT whose
 * PREFERENCE_MANAGER_MESSAGE extra says what changed. The measurement log is one string of entries
 * each wrapped in "---", kept newest first and capped at NUMBER_OF_LOGS.
 */
package com.ericsson.android.eda.edalib.util;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// This class stores data into shared preferences by accessing them via API calls
public class PreferenceManager {

    /**
     * Held only in memory, not in shared preferences, so it starts at 0 whenever the class is
     * loaded and is read and written only through setPolicies_fetched and arePoliciesFetched.
     */
    private static int policies_fetched = 0;
    /**
     * Values of the PREFERENCE_MANAGER_MESSAGE extra that setDual_measurements sends when the
     * stored flag changes to exactly "true" or to anything else.
     */
    public static final String START_DUAL_MEASUREMENTS = "START_DUAL_MEASUREMENTS";
    public static final String STOP_DUAL_MEASUREMENTS = "STOP_DUAL_MEASUREMENTS";
    /**
     * PREFERENCE_MANAGER_INTENT is the broadcast action; PREFERENCE_MANAGER_MESSAGE is the extra
     * key and, from addMeasurementLog, also the extra value that announces a new log entry.
     */
    public static final String PREFERENCE_MANAGER_INTENT = "PREFERENCE_MANAGER_INTENT";
    public static final String PREFERENCE_MANAGER_MESSAGE = "PREFERENCE_MANAGER_MESSAGE";

    /**
     * Cap on entries kept in the measurement log; the two add paths drop the oldest entry once
     * this many are present.
     */
    private static final int NUMBER_OF_LOGS = 100;


    /**
     * Overwrites any earlier value; SharedPreferences treats a null argument as removing the key,
     * after which the getter returns null again.
     */
    public static void setMqttConnectionString(String mqttConnectionString) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.connection_string), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.connection_string), mqttConnectionString)
                    .apply();
        }
    }

    public static String getMqttConnectionString() {
        Context context = EDALib.getContext();
        if (context != null) {
            // Returns null when no connection string has been stored
            return context.getSharedPreferences(context.getString(R.string.connection_string), MODE_PRIVATE)
                    .getString(context.getString(R.string.connection_string), null);
        }
        return null;
    }

    /**
     * Stores the time as its decimal string, for example 1700 becomes "1700", which
     * getRouteStartTime parses back.
     */
    public static void setRouteStartTime(long time) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.route_start_time), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.route_start_time), String.valueOf(time))
                    .apply();
        }
    }

    /**
     * An absent key yields the default "0" and thus 0. There is no try/catch here, unlike the
     * Headspin time getters, so a non-numeric stored string throws NumberFormatException to the
     * caller.
     */
    public static long getRouteStartTime() {
        Context context = EDALib.getContext();
        if (context != null) {
            return Long.parseLong(context.getSharedPreferences(context.getString(R.string.route_start_time), MODE_PRIVATE)
                    .getString(context.getString(R.string.route_start_time), "0"));
        }
        return 0;
    }

    /**
     * Any int is accepted and returned unchanged by arePoliciesFetched; nothing in this class
     * gives meaning to particular values.
     */
    public static void setPolicies_fetched(int policies_fetched) {
        PreferenceManager.policies_fetched = policies_fetched;
    }

    public static int arePoliciesFetched() {
        return PreferenceManager.policies_fetched;
    }

    public static void setCurrent_policy_ID(String current_policy_ID) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.current_policy_ID), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.current_policy_ID), current_policy_ID)
                    .apply();
        }
    }

    /**
     * Like most string getters here, this separates two cases: an absent key gives the default ""
     * while a missing context gives null, so callers must handle both.
     */
    public static String getCurrent_policy_ID() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.current_policy_ID), MODE_PRIVATE)
                    .getString(context.getString(R.string.current_policy_ID), "");
        }
        return null;
    }

    public static void setCurrent_policy_start_time(String current_policy_start_time) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.current_policy_start_time), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.current_policy_start_time), current_policy_start_time)
                    .apply();
        }
    }

    public static String getCurrent_policy_start_time() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.current_policy_start_time), MODE_PRIVATE)
                    .getString(context.getString(R.string.current_policy_start_time), "");
        }
        return null;
    }

    public static void setCurrent_policy_end_time(String current_policy_end_time) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.current_policy_end_time), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.current_policy_end_time), current_policy_end_time)
                    .apply();
        }
    }

    public static String getCurrent_policy_end_time() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.current_policy_end_time), MODE_PRIVATE)
                    .getString(context.getString(R.string.current_policy_end_time), "");

        }
        return null;
    }

    public static void setCurrent_policy_type(String current_policy_type) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.current_policy_type), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.current_policy_type), current_policy_type)
                    .apply();
        }
    }

    public static String getCurrent_policy_type() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.current_policy_type), MODE_PRIVATE)
                    .getString(context.getString(R.string.current_policy_type), "");

        }
        return null;
    }

    public static void setCurrent_policies_list(String current_policies_list) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.current_policies_list), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.current_policies_list), current_policies_list)
                    .apply();
        }
    }

    public static String getCurrent_policies_list() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.current_policies_list), MODE_PRIVATE)
                    .getString(context.getString(R.string.current_policies_list), "");
        }
        return null;
    }

    public static void setedaID(String edaID) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.edaID), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.edaID), edaID)
                    .apply();
        }
    }
    public static String getedaID() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.edaID), MODE_PRIVATE)
                    .getString(context.getString(R.string.edaID), "");
        }
        return null;
    }

    public static void setedaIDs(String edaIDs) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.edaIDs), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.edaIDs), edaIDs)
                    .apply();
        }
    }
    public static String getedaIDs() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.edaIDs), MODE_PRIVATE)
                    .getString(context.getString(R.string.edaIDs), "");
        }
        return null;
    }

    /**
     * Appends three fields, each preceded by "---", to the stored edaIDs string; with nothing
     * stored and tag "a", serial "b", id "c" the result is "---a---b---c", and a second call with
     * "d", "e", "f" gives "---a---b---c---d---e---f", with no separator between records other than
     * the same marker.
     */
    public static void addEdaID(String tag, String serial, String id) {
        String edaIDs = PreferenceManager.getedaIDs() + "---" + tag + "---" + serial + "---" + id;
        PreferenceManager.setedaIDs(edaIDs);
    }

    /**
     * Stores the list's toString form, such as "[true, false]"; a null list is stored as the text
     * "null", which getPmmEvents treats as no list.
     */
    public static void setPmmEvents(ArrayList events) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.pmm_events), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.pmm_events), String.valueOf(events))
                    .apply();
        }
    }

    /**
     * Rebuilds a Boolean list from the stored toString text; returns null when there is no
     * context, no stored value or the stored text is "null".
     */
    public static ArrayList<Boolean> getPmmEvents() {
        Context context = EDALib.getContext();
        ArrayList<Boolean> returnList = null;
        if (context != null) {
            String listValues = context.getSharedPreferences(context.getString(R.string.pmm_events), MODE_PRIVATE)
                    .getString(context.getString(R.string.pmm_events), null);

            if (listValues != null && !listValues.equals("null")) {
                // Splitting "[true, false, true]" on commas gives "[true", " false" and " true]",
                // so each piece keeps a bracket or a space, which is why the test below uses
                // contains rather than equals.
                String[] pieces = listValues.split(",");
                // The 6 is only an initial capacity; the list grows to as many pieces as the
                // stored text holds.
                returnList = new ArrayList<>(6);
                for (String piece : pieces) {
                    // Any piece not containing "false" counts as true, so the example above yields
                    // [true, false, true].
                    if (piece.contains("false")) {
                        returnList.add(false);
                    } else {
                        returnList.add(true);
                    }
                }

                return returnList;
            } else {
                return null;
            }
        }
        return returnList;
    }

    public static void setHeadspinSessionId(String sessionId)
    {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.headspin_session_id), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.headspin_session_id), sessionId)
                    .apply();
        }
    }

    public static @Nullable String getHeadspinSessionId()
    {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.headspin_session_id), MODE_PRIVATE)
                    .getString(context.getString(R.string.headspin_session_id), null);
        }
        return null;
    }

    public static void setHeadspinIMEI(String IMEI) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.headspin_imei), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.headspin_imei), IMEI)
                    .apply();
        }
    }

    public static String getHeadspinIMEI() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.headspin_imei), MODE_PRIVATE)
                    .getString(context.getString(R.string.headspin_imei), "");
        }
        return null;
    }

    public static void setHeadspinToken(String token) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.headspin_token), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.headspin_token), token)
                    .apply();
        }
    }

    public static String getHeadspinToken() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.headspin_token), MODE_PRIVATE)
                    .getString(context.getString(R.string.headspin_token), "");
        }
        return null;
    }

    public static void setHeadspinSerial(String serial) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.headspin_serial), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.headspin_serial), serial)
                    .apply();
        }
    }

    public static String getHeadspinSerial() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.headspin_serial), MODE_PRIVATE)
                    .getString(context.getString(R.string.headspin_serial), "");
        }
        return null;
    }

    /**
     * Parses the stored decimal string, giving 0 for an absent key. If setHeadspinStartTime was
     * called with null, the stored text is "null", parseLong throws and the catch returns null, so
     * callers must handle a null Long.
     */
    public static Long getHeadspinStartTime() {
        Context context = EDALib.getContext();
        if (context != null) {
            try {
                return Long.parseLong(context.getSharedPreferences(context.getString(R.string.headspin_start_time), MODE_PRIVATE)
                        .getString(context.getString(R.string.headspin_start_time), "0"));
            } catch(Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * String.valueOf on a null Long stores the text "null", which getHeadspinStartTime turns into
     * a null result.
     */
    public static void setHeadspinStartTime(Long startTime) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.headspin_start_time), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.headspin_start_time), String.valueOf(startTime))
                    .apply();
        }
    }

    /**
     * Same parsing and fallbacks as getHeadspinStartTime: 0 when absent, null when the text cannot
     * be parsed or there is no context.
     */
    public static Long getHeadspinEndTime() {
        Context context = EDALib.getContext();
        if (context != null) {
            try {
                return Long.parseLong(context.getSharedPreferences(context.getString(R.string.headspin_end_time), MODE_PRIVATE)
                        .getString(context.getString(R.string.headspin_end_time), "0"));
            } catch(Exception e) {
                return null;
            }
        }
        return null;
    }

    public static void setHeadspinEndTime(Long endTime) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.headspin_end_time), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.headspin_end_time), String.valueOf(endTime))
                    .apply();
        }
    }

    /**
     * The flag is stored as the string form of a boolean; contains("true") makes "true" yield
     * true, while the default "false" and a missing context both yield false.
     */
    public static Boolean getPmmEnabled() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.pmm_enabled), MODE_PRIVATE)
                    .getString(context.getString(R.string.pmm_enabled), "false").contains("true");
        }
        return false;
    }

    public static void setPmmEnabled(boolean enable) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.pmm_enabled), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.pmm_enabled), String.valueOf(enable))
                    .apply();
        }
    }

    /**
     * Defaults to the text "false" when nothing is stored; setDual_measurements compares against
     * this value to decide whether to broadcast.
     */
    public static String getDual_measurements() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.dual_measurements), MODE_PRIVATE)
                    .getString(context.getString(R.string.dual_measurements), "false");
        }
        return null;
    }

    public static void setDual_measurements(String dual_measurement) {
        // The old value is read before the write below, so the broadcast fires only on an actual
        // change: with "false" stored, setting "true" sends START_DUAL_MEASUREMENTS, setting
        // "true" again sends nothing, and setting "false" when nothing was ever stored sends
        // nothing either, because the getter's default is "false".
        if (!Objects.equals(getDual_measurements(), dual_measurement)) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(EDALib.getContext());
            Intent intent = new Intent(PREFERENCE_MANAGER_INTENT);
            // dual_measurement must be non-null whenever it differs from the stored value, or this
            // throws NullPointerException. The comparison is case-sensitive, so "TRUE" takes the
            // STOP branch.
            if (dual_measurement.equals("true")) {
                intent.putExtra(PREFERENCE_MANAGER_MESSAGE, START_DUAL_MEASUREMENTS);
            } else {
                intent.putExtra(PREFERENCE_MANAGER_MESSAGE, STOP_DUAL_MEASUREMENTS);
            }
            localBroadcastManager.sendBroadcast(intent);
        }

        // The value is stored whether or not a broadcast was sent.
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.dual_measurements), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.dual_measurements), dual_measurement)
                    .apply();
        }
    }

    public static String getActivationCode() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.current_policy_activation_code), MODE_PRIVATE)
                    .getString(context.getString(R.string.current_policy_activation_code), "");
        }
        return null;
    }

    public static void setActivationCode(String code) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.current_policy_activation_code), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.current_policy_activation_code), code)
                    .apply();
        }
    }

    /**
     * Prepends a measurement to the log without broadcasting; addMeasurementLog performs the same
     * steps and then notifies listeners.
     */
    public static void storeMeasurement(String measurement) {
            // Add new measurement to the log
            Context context = EDALib.getContext();
            if (context != null) {
                String previousLogs = context
                        .getSharedPreferences(context.getString(R.string.eda_preference_key_measurement_logs), MODE_PRIVATE)
                        .getString(context.getString(R.string.eda_preference_key_measurement_logs), "");
                // Each stored entry is wrapped as "---entry---", so neighbours are joined by
                // "------"; splitting "---a------b---" gives "", "a", "" and "b", and the empty
                // pieces are dropped below. An entry that itself contains "---" would therefore
                // come back as several entries.
                String[] thisPreviousLogSet = previousLogs.split("---");
                List<String> finalLogList = new ArrayList<>();
                for (String log : thisPreviousLogSet) {
                    if (!log.equals("")) {
                        finalLogList.add(log);
                    }
                }
                // Delete old logs if we stored more logs then defined max
                // At 100 entries the last, oldest one is dropped before the new entry goes in
                // front, so this path keeps the log at most 100 long. Only one entry is dropped
                // per call.
                if (finalLogList.size() >= NUMBER_OF_LOGS){
                    finalLogList.remove(finalLogList.size() - 1);
                }
                // Add new log at the front of the list
                finalLogList.add(0, measurement);

                // After this loop 'logString' should contain a list of logs separated with '---' delimiter
                StringBuilder logString = new StringBuilder();
                for (String entry : finalLogList) {
                    // Wrapping every entry on both sides turns ["m", "a"] into "---m------a---",
                    // the form the parsing above expects.
                    logString.append("---").append(entry).append("---");
                }

                // Save final logString into the Shared Preferences
                context.getSharedPreferences(context.getString(R.string.eda_preference_key_measurement_logs), MODE_PRIVATE)
                        .edit()
                        .putString(context.getString(R.string.eda_preference_key_measurement_logs), logString.toString())
                        .apply();
            }
    }

    /**
     * Same read, trim, prepend and write as storeMeasurement, followed by a broadcast whose
     * PREFERENCE_MANAGER_MESSAGE extra equals the key name itself, which tells receivers it apart
     * from the dual-measurement messages.
     */
    public static void addMeasurementLog(String measurement) {
        // Add new measurement to the log
        Context context = EDALib.getContext();
        if (context != null) {
            String previousLogs = context
                    .getSharedPreferences(context.getString(R.string.eda_preference_key_measurement_logs), MODE_PRIVATE)
                    .getString(context.getString(R.string.eda_preference_key_measurement_logs), "");
            String[] thisPreviousLogSet = previousLogs.split("---");
            List<String> finalLogList = new ArrayList<>();
            for (String log : thisPreviousLogSet) {
                if (!log.equals("")) {
                    finalLogList.add(log);
                }
            }
            // Delete old logs if we have more then defined max
            if (finalLogList.size() >= NUMBER_OF_LOGS){
                finalLogList.remove(finalLogList.size() - 1);
            }
            // Add new log at the front of the list
            finalLogList.add(0, measurement);

            // After this loop 'logString' should contain a list of logs separated with '---' delimiter
            StringBuilder logString = new StringBuilder();
            for (String entry : finalLogList) {
                logString.append("---").append(entry).append("---");
            }

            // Save final logString into the Shared Preferences
            context.getSharedPreferences(context.getString(R.string.eda_preference_key_measurement_logs), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.eda_preference_key_measurement_logs), logString.toString())
                    .apply();
        }

        // Notify listeners that the measurement log has changed
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(EDALib.getContext());
        Intent intent = new Intent(PREFERENCE_MANAGER_INTENT);
        intent.putExtra(PREFERENCE_MANAGER_MESSAGE, PREFERENCE_MANAGER_MESSAGE);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks the newest log entry for the given measurement id as synced and writes the whole log
     * string back; all other entries keep their text and order.
     */
    public static void setMeasurementSynced(int id) {
        Context context = EDALib.getContext();
        if (context != null) {
            String previousLogs = context
                    .getSharedPreferences(context.getString(R.string.eda_preference_key_measurement_logs), MODE_PRIVATE)
                    .getString(context.getString(R.string.eda_preference_key_measurement_logs), "");
            String[] thisPreviousLogSet = previousLogs.split("---");
            List<String> finalLogList = new ArrayList<>();
            for (String log : thisPreviousLogSet) {
                if (!log.equals("")) {
                    finalLogList.add(log);
                }
            }
            // Delete old logs if we have more then defined max
            if (finalLogList.size() > NUMBER_OF_LOGS){
                finalLogList.remove(finalLogList.size() - 1);
            }

            for (int i = 0; i < finalLogList.size(); i++) {
                String log = finalLogList.get(i);
                // Matches "#" + id + " ", so id 7 finds an entry containing "#7 " but not "#17 "
                // or "#70 ". Entries are newest first and the break stops at the first match, so
                // only the newest entry for that id changes; if none matches, the log is written
                // back unchanged.
                if (log.contains("#" + id + " ")) {
                    // An entry marked "NOT SYNCED" holds no "STORED", so it needs its own
                    // replacement; otherwise "STORED" becomes "SYNCED", and an entry already
                    // "SYNCED" is left as it is by both branches.
                    if (log.contains("NOT SYNCED")) {
                        finalLogList.set(i, log.replace("NOT SYNCED", "SYNCED"));
                    } else {
                        finalLogList.set(i, log.replace("STORED", "SYNCED"));
                    }
                    break;
                }
            }

            // After this loop 'logString' should contain a list of logs separated with '---' delimiter
            StringBuilder logString = new StringBuilder();
            for (String entry : finalLogList) {
                logString.append("---").append(entry).append("---");
            }

            // Save final logString into the Shared Preferences
            context.getSharedPreferences(context.getString(R.string.eda_preference_key_measurement_logs), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.eda_preference_key_measurement_logs), logString.toString())
                    .apply();
        }
    }

    /**
     * Marks the newest entry for the id as not synced by replacing "STORED" with "NOT SYNCED"; id
     * matching, trimming and rewriting work as in setMeasurementSynced, and an entry already
     * "SYNCED" holds no "STORED" and stays unchanged.
     */
    public static void setMeasurementUnsynced(int id) {
        Context context = EDALib.getContext();
        if (context != null) {
            String previousLogs = context
                    .getSharedPreferences(context.getString(R.string.eda_preference_key_measurement_logs), MODE_PRIVATE)
                    .getString(context.getString(R.string.eda_preference_key_measurement_logs), "");
            String[] thisPreviousLogSet = previousLogs.split("---");
            List<String> finalLogList = new ArrayList<>();
            for (String log : thisPreviousLogSet) {
                if (!log.equals("")) {
                    finalLogList.add(log);
                }
            }
            // Delete old logs if we have more then defined max
            if (finalLogList.size() > NUMBER_OF_LOGS){
                finalLogList.remove(finalLogList.size() - 1);
            }

            for (int i = 0; i < finalLogList.size(); i++) {
                String log = finalLogList.get(i);
                if (log.contains("#" + id + " ")) {
                    finalLogList.set(i, log.replace("STORED", "NOT SYNCED"));
                    break;
                }
            }

            // After this loop 'logString' should contain a list of logs separated with '---' delimiter
            StringBuilder logString = new StringBuilder();
            for (String entry : finalLogList) {
                logString.append("---").append(entry).append("---");
            }

            // Save final logString into the Shared Preferences
            context.getSharedPreferences(context.getString(R.string.eda_preference_key_measurement_logs), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.eda_preference_key_measurement_logs), logString.toString())
                    .apply();
        }
    }

    // Appends the stored logs to the given list
    public static List<String> getMeasurementLog(List<String> logList) {
        // Adds entries in stored order, newest first, after whatever the caller's list already
        // holds, and returns that same list; with no context the list is untouched and null is
        // returned.
        Context context = EDALib.getContext();
        if (context != null) {
            String previousLogs = context
                    .getSharedPreferences(context.getString(R.string.eda_preference_key_measurement_logs), MODE_PRIVATE)
                    .getString(context.getString(R.string.eda_preference_key_measurement_logs), "");
            String[] thisPreviousLogSet = previousLogs.split("---");
            for (String log : thisPreviousLogSet) {
                if (!log.equals("")) {
                    logList.add(log);
                }
            }

            return logList;
        }
        return null;
    }

    /**
     * Defaults to the text "0" when nothing was stored, and gives null without a context.
     */
    public static String getLastSyncedMeasurement() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context
                    .getSharedPreferences(context.getString(R.string.eda_preference_key_last_sync), MODE_PRIVATE)
                    .getString(context.getString(R.string.eda_preference_key_last_sync), "0");
        }
        return null;
    }

    public static void setLastSyncedMeasurement(String last) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.eda_preference_key_last_sync), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.eda_preference_key_last_sync), last)
                    .apply();
        }
    }

    public static void setIMSI(String IMSI) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.IMSI), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.IMSI), IMSI)
                    .apply();
        }
    }

    public static String getIMSI() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.IMSI), MODE_PRIVATE)
                    .getString(context.getString(R.string.IMSI), "");
        }
        // Unlike the other string getters, a missing context also gives the empty string here
        // rather than null.
        return "";
    }

    public static void setFileToBeWritten(String fileToBeWritten) {
        Context context = EDALib.getContext();
        if (context != null) {
            context.getSharedPreferences(context.getString(R.string.fileToBeWritten), MODE_PRIVATE)
                    .edit()
                    .putString(context.getString(R.string.fileToBeWritten), fileToBeWritten)
                    .apply();
        }
    }

    public static String getFileToBeWritten() {
        Context context = EDALib.getContext();
        if (context != null) {
            return context.getSharedPreferences(context.getString(R.string.fileToBeWritten), MODE_PRIVATE)
                    .getString(context.getString(R.string.fileToBeWritten), "");
        }
        return null;
    }
}
