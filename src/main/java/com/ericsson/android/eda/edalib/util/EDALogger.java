package com.ericsson.android.eda.edalib.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends one log line to android.util.Log and, as a LOGGER_INTENT local broadcast, to EDALib's
 * receiver, which buffers it and writes it to files/EDAlogs/customlog. A line reads
 * "MM-dd HH:mm:ss.SSS LEVEL TAG: message", so the custom logs sort by time like logcat lines.
 */
public class EDALogger {

    private static final String LOGGER_INTENT = "LOGGER_INTENT";
    private static final String LOGGER_MESSAGE = "LOGGER_MESSAGE";

    public EDALogger() {
    }

    /**
     * level is "INFO", "WARNING", "ERROR" (case-insensitive) or any other text, which logs as
     * debug.
     */
    public void sendLog(String level, String tag, String message) {
        String upper = level == null ? "DEBUG" : level.toUpperCase(Locale.US);
        switch (upper) {
            case "ERROR":
                Log.e(tag, String.valueOf(message));
                break;
            case "WARNING":
                Log.w(tag, String.valueOf(message));
                break;
            case "INFO":
                Log.i(tag, String.valueOf(message));
                break;
            default:
                Log.d(tag, String.valueOf(message));
                break;
        }

        // Without a context (EDALib not bound yet) the line only goes to logcat.
        Context context = EDALib.getContext();
        if (context != null) {
            String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + upper + " " + tag + ": " + message;
            Intent intent = new Intent(LOGGER_INTENT);
            intent.putExtra(LOGGER_MESSAGE, line);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Logs at debug level.
     */
    public void sendLog(String tag, String message) {
        sendLog("DEBUG", tag, message);
    }
}
