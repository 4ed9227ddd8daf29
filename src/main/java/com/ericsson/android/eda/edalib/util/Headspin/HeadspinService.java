package com.ericsson.android.eda.edalib.util.Headspin;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class HeadspinService extends Service {

    /**
     * Read directly by the Headspin screen to choose which status text to show.
     */
    public static boolean isHeadspinSessionActive = false;

    public static String headspinSessionId;

    public static final long DEFAULT_SYNC_INTERVAL = 10000;

    private Handler handler;

    private final Runnable runnableService = new Runnable() {
        @Override
        public void run() {
            // The next run is queued before the task starts, so runs stay DEFAULT_SYNC_INTERVAL
            // (10000 ms, 10 s) apart regardless of how long the task takes.
            handler.postDelayed(runnableService, DEFAULT_SYNC_INTERVAL);
            new HeadspinTask().execute();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (runnableService != null) {
            // Removing the pending callback stops the repeating loop.
            handler.removeCallbacks(runnableService);
        }
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handler() binds to the calling thread's looper, here the main thread, so every run is
        // posted there. START_STICKY asks the system to recreate the service after it is killed.
        // A start while running drops the run already queued, so one loop goes on.
        if (handler != null) handler.removeCallbacks(runnableService);
        handler = new Handler();
        handler.post(runnableService);
        return START_STICKY;
    }
}
