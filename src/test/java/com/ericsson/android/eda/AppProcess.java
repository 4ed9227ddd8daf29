package com.ericsson.android.eda;

import java.lang.reflect.Field;

/**
 * The app's process. Robolectric keeps the app's classes, and so their statics, for every test
 * that shares a sandbox, where a device would start each run in a new process: {@link #fresh()}
 * clears the statics that carry a run's state (contexts, singletons, screens, alert flags).
 */
final class AppProcess {

    private static final String[][] STATICS = {
            {"edalib.EDALib", "instance", "ctx", "db"},
            {"edalib.data.db.EDALibDB", "instance"},
            {"edalib.action.Scheduler", "instance"},
            {"edalib.data.stream.AzurePublisher", "instance", "ctx", "signature", "database"},
            {"edalib.activities.eda_loading", "instance"},
            {"edalib.activities.edaMainActivity", "currentInstance", "fm"},
            {"edalib.service.MqttService", "isMqttAlertShown"},
            {"edalib.util.Constants", "TEMP_RESULT"},
    };

    private AppProcess() {
    }

    /** A new process: the statics above as the class loader leaves them. */
    static void fresh() throws Exception {
        for (String[] names : STATICS) {
            Class<?> type = Class.forName("com.ericsson.android.eda." + names[0]);
            for (int i = 1; i < names.length; i++) {
                Field field = type.getDeclaredField(names[i]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
    }

    /**
     * A new process also has a new LocalBroadcastManager: the class keeps its instance, with the
     * receivers of the screens and services of earlier tests, in a static.
     */
    static void localBroadcasts() throws Exception {
        set(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
