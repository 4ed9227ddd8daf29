package com.ericsson.android.eda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android host for the app under Robolectric, as the launcher and the system would:
 * launches MainActivity, creates the activities and services the app starts or binds, stops and
 * destroys them, fires due alarms, and runs the main looper with the clock in step with real time.
 * Intents for other apps (store, mail, camera, settings) are kept in {@link #external}.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /** Live activities, the one in front last. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public final List<Intent> external = new ArrayList<>();
    /** Set when the app called System.exit. */
    public boolean exited;

    /** The app's service starts (true) and stops (false) with their intents, in order (see followServices). */
    private final java.util.ArrayDeque<Object[]> serviceCalls = new java.util.ArrayDeque<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private int startId;
    private long lastReal = now();

    public AppHost() {
        // A service the app binds is created and bound by Robolectric itself, so the connection
        // gets its binder on the first bind (the binder is taken when bindService is called).
        System.setProperty("robolectric.bindRealServices", "true");
        followServices();
        // The app ends itself with System.exit; here that ends the app, not the test's JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int status) {
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    if (e.getClassName().startsWith("com.ericsson.android.eda.edalib")) {
                        exited = true;
                        throw new SecurityException("app exited");
                    }
                }
            }
        });
    }

    /**
     * On the device Retrofit hands its callbacks to the main thread, where the app's callbacks
     * touch views and show toasts; it does so when it finds itself on Android's VM, which it reads
     * once, when its Platform class is first used.
     */
    static {
        mainThreadCallbacks();
    }

    private static void mainThreadCallbacks() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Launches the app as the home screen does, and lets it settle. */
    public AppHost launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.ericsson.android.eda.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent, null);
        run(300);
        return this;
    }

    /** Runs the app for the given real time. */
    public void run(long millis) {
        long end = now() + millis;
        do {
            step();
            sleep(5);
        } while (now() < end && !exited);
    }

    /** Runs until the condition holds or the time is up; returns whether it held. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = now() + millis;
        while (now() < end) {
            step();
            if (condition.getAsBoolean()) return true;
            sleep(5);
        }
        return condition.getAsBoolean();
    }

    /**
     * The user answers the permission request the screen in front made last: grants or refuses
     * every permission it asks for. Returns whether there was a request left to answer.
     */
    public boolean answerPermissions(boolean grant) {
        Activity a = top();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request == null || request == answered) return false;
        answered = request;
        String[] permissions = request.requestedPermissions;
        if (grant) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        try {
            // as the system's answer does, the request is over before the activity hears of it
            java.lang.reflect.Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            pending.setAccessible(true);
            pending.setBoolean(a, false);
            a.onRequestPermissionsResult(request.requestCode, permissions, results);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (SecurityException e) {
            if (!exited) throw e;
        }
        if (!exited) step();
        return true;
    }

    private Object answered;

    /** The user taps the view; the app may end itself in the tap. */
    public void tap(View view) {
        try {
            view.performClick();
        } catch (SecurityException e) {
            if (!exited) throw e;
        }
        if (!exited) step();
    }

    /** The dialog in front, once one shows (waiting up to 10 s for it), or null. */
    public Dialog dialog() {
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The user presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog in front. */
    public void press(int which) {
        int id = which == android.content.DialogInterface.BUTTON_POSITIVE ? android.R.id.button1
                : which == android.content.DialogInterface.BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3;
        View button = dialog().findViewById(id);
        if (button == null || !button.isShown()) throw new AssertionError("no such button in " + describe());
        tap(button);
        run(300);
    }

    /** One turn: runs the due main-looper tasks, handling what each starts, then the alarms. */
    public void step() {
        long real = now();
        long target = SystemClock.uptimeMillis() + Math.max(0, real - lastReal);
        lastReal = real;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            components();
            Duration next = looper.getNextScheduledTaskTime();
            if (!looper.isIdle() || (!next.isZero() && next.toMillis() <= target)) {
                try {
                    looper.runOneTask();
                } catch (SecurityException e) {
                    if (!exited) throw e;
                }
                if (exited) return;
            } else {
                break;
            }
        }
        long left = target - SystemClock.uptimeMillis();
        if (left > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(left));
        fireAlarms();
        components();
    }

    /** Ends the app as Android does when its process goes: its services and activities are destroyed. */
    public void close() {
        for (Class<?> type : new ArrayList<>(services.keySet())) stop(type);
        while (!activities.isEmpty()) {
            ActivityController<? extends Activity> c = activities.remove(activities.size() - 1);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /** The activity in front. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i).get())) return (T) activities.get(i).get();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type);
        return c == null ? null : (T) c.get();
    }

    private void components() {
        activities();
        services();
    }

    private void activities() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Robolectric keeps the started-for-result list for the whole app, not per activity:
            // the one asking is the activity in front
            Activity caller = top();
            org.robolectric.shadows.ShadowActivity.IntentForResult r =
                    caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
            if (r != null && r.intent == intent) {
                shadowOf(caller).getNextStartedActivityForResult();
                Activity started = startActivity(intent, caller);
                if (started != null) requestCodes.put(started, r.requestCode);
            } else startActivity(intent, null);
        }
        // As on Android, a finishing activity is destroyed after what its main thread already has
        // queued has run (a result listener posted before finish() still finds it alive).
        boolean queued = !shadowOf(Looper.getMainLooper()).isIdle();
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Activity a = c.get();
            if ((a.isFinishing() && !queued) || a.isDestroyed()) {
                boolean wasTop = a == top();
                activities.remove(c);
                if (!a.isDestroyed()) c.pause().stop().destroy();
                Activity caller = callers.remove(a);
                Integer code = requestCodes.remove(a);
                if (caller != null && code != null && !caller.isDestroyed()) {
                    shadowOf(caller).callOnActivityResult(code, shadowOf(a).getResultCode(),
                            shadowOf(a).getResultIntent());
                }
                if (wasTop && top() != null && !top().isFinishing()) {
                    activities.get(activities.size() - 1).resume();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Activity startActivity(Intent intent, Activity caller) {
        Class<? extends Activity> type = (Class<? extends Activity>) ours(intent);
        if (type == null) {
            external.add(intent);
            return null;
        }
        int flags = intent.getFlags();
        boolean singleTask = isSingleTask(type);
        for (int i = activities.size() - 1; i >= 0 && (singleTask || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0); i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().getClass() != type || c.get().isFinishing()) continue;
            // singleTask or CLEAR_TOP: the activities above the running instance finish (and are
            // destroyed as every finishing one is); singleTask or SINGLE_TOP: it takes the new
            // intent, else it is replaced
            for (ActivityController<? extends Activity> above : activities.subList(i + 1, activities.size())) {
                above.get().finish();
            }
            if (!singleTask && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                c.get().finish();
                break;
            }
            activities.remove(c);
            activities.add(c);
            c.newIntent(intent).resume();
            return c.get();
        }
        if (top() != null) activities.get(activities.size() - 1).pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        activities.add(c);
        if (caller != null) callers.put(c.get(), caller);
        c.setup();
        return c.get();
    }

    private boolean isSingleTask(Class<?> type) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void services() {
        Object[] call;
        while ((call = serviceCalls.poll()) != null) {
            Intent intent = ((Intent.FilterComparison) call[1]).getIntent();
            Class<? extends Service> type = (Class<? extends Service>) ours(intent);
            if (type == null || boundByRobolectric(type)) continue;
            if (!(Boolean) call[0]) {
                stop(type);
                continue;
            }
            intent = delivered(intent, type);
            ServiceController<? extends Service> c = services.get(type);
            if (c == null) {
                c = Robolectric.buildService(type, intent);
                // As on Android, onStartCommand follows onCreate before what onCreate posted runs
                // (ServiceController.create would run the main looper in between).
                c.get().onCreate();
                services.put(type, c);
                runningServices();
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
        // followed through serviceCalls, in the order the app made them
        while (shadowOf(app).getNextStartedService() != null) { }
        while (shadowOf(app).getNextStoppedService() != null) { }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) stop(e.getKey());
        }
    }

    /**
     * Follows the app's service calls as a device does. Robolectric keeps starts and stops in two
     * lists; they are noted in {@link #serviceCalls} in the order made, so that a start followed
     * by a stop, or a stop followed by a start, ends as the app asked.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void followServices() {
        try {
            Class<?> si = org.robolectric.shadows.ShadowInstrumentation.class;
            Object instrumentation = org.robolectric.shadow.api.Shadow.extract(
                    org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
            for (String name : new String[] {"startedServices", "stoppedServices"}) {
                boolean start = name.equals("startedServices");
                java.lang.reflect.Field list = si.getDeclaredField(name);
                list.setAccessible(true);
                list.set(instrumentation, new ArrayList((List) list.get(instrumentation)) {
                    @Override public boolean add(Object intent) {
                        serviceCalls.add(new Object[] {start, intent});
                        return super.add(intent);
                    }
                });
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The intent as a service gets it on Android, where it crosses to the system and back: a copy
     * made through a Parcel, so its extras are rebuilt by their own writeToParcel and CREATOR.
     */
    private static Intent delivered(Intent intent, Class<?> type) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(type.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Whether Robolectric runs this service for the app's bindService (see the constructor). */
    private static boolean boundByRobolectric(Class<?> type) {
        try {
            Object instrumentation = org.robolectric.shadow.api.Shadow.extract(
                    org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
            java.lang.reflect.Field real = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("realBoundServices");
            real.setAccessible(true);
            Object bound = real.get(instrumentation);
            java.lang.reflect.Field records = bound.getClass().getDeclaredField("records");
            records.setAccessible(true);
            synchronized (bound) {
                return ((Map<?, ?>) records.get(bound)).containsKey(new ComponentName(RuntimeEnvironment.getApplication(), type));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void stop(Class<?> type) {
        ServiceController<? extends Service> c = type == null ? null : services.remove(type);
        if (c != null) {
            c.destroy();
            runningServices();
        }
    }

    /** What ActivityManager.getRunningServices answers. */
    private void runningServices() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> type : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, type);
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    private void fireAlarms() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(am).getScheduledAlarms())) {
            boolean wall = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            long now = wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now && alarm.operation != null) {
                am.cancel(alarm.operation);
                try {
                    alarm.operation.send();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private Class<?> ours(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) return null;
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Title and visible texts of the screen in front and of the dialogs shown over it. */
    public String describe() {
        return describe(top());
    }

    /** Title and visible texts of the given screen, and of the dialogs over it when it is in front. */
    public String describe(Activity a) {
        StringBuilder out = new StringBuilder();
        if (a != null) {
            out.append("== ").append(a.getClass().getSimpleName()).append(" \"").append(a.getTitle()).append("\"\n");
            texts(a.getWindow().getDecorView(), out);
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && a == top()) {
                out.append("-- dialog\n");
                texts(d.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.append("  ").append(t.toString().trim()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    /** Draws the screen in front, and the dialogs over it, to target/screens/NAME.png. */
    public File snapshot(String name) throws Exception {
        return snapshot(top(), name);
    }

    /** Draws the given screen (with the dialogs over it when it is in front) to target/screens/NAME.png. */
    public File snapshot(Activity a, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && a == top()) {
                View dv = d.getWindow().getDecorView();
                canvas.save();
                canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return file;
    }

    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
