/*
 * Acts as a short-lived entry point. On creation it records itself as the current instance and
 * binds the library with itself as the context. It then finishes at once and clears one
 * notification, and its other callbacks only log.
 */
package com.ericsson.android.eda;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.ericsson.android.eda.edalib.EDALib;

public class MainActivity extends Activity {

    static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("EDA_app_MainActivity","OnCreate");
        // Keeps the last created activity until it is destroyed, so getInstance can return an
        // activity that is finishing.
        instance = this;

        // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds pass to the windows
        // behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // The first bind starts the library, whose setup opens edaMainActivity; a later bind opens
        // that activity directly, so this activity need not stay.
        EDALib.bind(this);

        // finish only schedules the close, so the statements below still run in this call.
        finish();

        /*
         * Cancel the notification with id 12
         */
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.cancel(12);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("EDA_app_MainActivity","OnDestroy");
        // The check stops an older instance, destroyed late, from clearing a newer one set by a
        // later onCreate.
        if (instance == this) instance = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("EDA_app_MainActivity","OnStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("EDA_app_MainActivity","OnStop");
    }
}
