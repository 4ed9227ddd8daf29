/*
 * Measures how web pages load inside a WebView and stores each result together with the radio and
 * handover data held by a bound ProbeService. The constructor binds the service, and onPageStarted
 * and onPageFinished record the URL and the wall-clock bounds of the page. When EDALib reports
 * customer lock, onPageFinished checks the hosting context's class for the EDA annotation to
 * decide whether to measure the view. If the view qualifies, JavaScript is switched on and a
 * script reads the page's Navigation and Resource Timing data. The callback parses that data into
 * model objects, builds a WebPerformanceMeasurement and hands it to StoreTask for a background
 * database insert, so start_time, end_time, initial_url and js_enabled are shared across these
 * callbacks.
 */
package com.ericsson.android.eda.edalib.webclient;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.anno.EDA;
import com.ericsson.android.eda.edalib.anno.EDAView;
import com.ericsson.android.eda.edalib.data.db.EDALibDB;
import com.ericsson.android.eda.edalib.data.model.WebPerformanceMeasurement;
import com.ericsson.android.eda.edalib.data.model.probe.HandoverInfo;
import com.ericsson.android.eda.edalib.data.model.web.PerformanceResourceTiming;
import com.ericsson.android.eda.edalib.data.model.web.PerformanceTiming;
import com.ericsson.android.eda.edalib.service.ProbeService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedList;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class EDAWebClient extends WebViewClient {

    private static final String TAG = EDAWebClient.class.getSimpleName();

    /**
     * Set when the service connection arrives; until then it is null, and it also stays null when
     * no context was available for binding.
     */
    private ProbeService probe;
    /**
     * Follows the connection state reported by the ServiceConnection callbacks; binding is
     * asynchronous, so it is still false right after construction.
     */
    private boolean is_bound;

    private long start_time;
    private long end_time;
    /**
     * Holds the view's JavaScript setting as it was before measuring, so restoreSettings can put
     * it back.
     */
    private boolean js_enabled;
    private String initial_url;

    /**
     * Script run in the page: it copies the page's navigation timing fields into perf and each
     * resource timing entry into res, using capitalised keys that map onto PerformanceTiming and
     * PerformanceResourceTiming. Its last expression is the returned object, which
     * evaluateJavascript hands back as a JSON string.
     */
    private static final String SCRIPT_PERFORMANCE =
    "function GetPerformance() {\n" +
    "	var performance = {};\n" +
    "	var perf = window.performance.timing;\n" +
    "	var item = {};\n" +
    "\n" +
    "	item.ConnectEnd = perf.connectEnd;\n" +
    "	item.ConnectStart = perf.connectStart;\n" +
    "	item.DomainLookupEnd = perf.domainLookupEnd;\n" +
    "	item.DomainLookupStart = perf.domainLookupStart;\n" +
    "	item.FetchStart = perf.fetchStart;\n" +
    "	item.RedirectEnd = perf.redirectEnd;\n" +
    "	item.RedirectStart = perf.redirectStart;\n" +
    "	item.RequestStart = perf.requestStart;\n" +
    "	item.ResponseEnd = perf.responseEnd;\n" +
    "	item.ResponseStart = perf.responseStart;\n" +
    "	item.SecureConnectionStart = perf.secureConnectionStart;\n" +
    "	item.NavigationStart = perf.navigationStart;\n" +
    "	item.UnloadEventStart = perf.unloadEventStart;\n" +
    "	item.UnloadEventEnd = perf.unloadEventEnd;\n" +
    "	item.DomLoading = perf.domLoading;\n" +
    "	item.DomInteractive = perf.domInteractive;\n" +
    "	item.DomContentLoadedEventStart = perf.domContentLoadedEventStart;\n" +
    "	item.DomContentLoadedEventEnd = perf.domContentLoadedEventEnd;\n" +
    "	item.DomComplete = perf.domComplete;\n" +
    "	item.LoadEventStart = perf.loadEventStart;\n" +
    "	item.LoadEventEnd = perf.loadEventEnd;\n" +
    "\n" +
    "	performance.perf = item;\n" +
    "\n" +
    "	var list = [];\n" +
    "	var entries = window.performance.getEntriesByType('resource');\n" +
    "	var length = entries.length;\n" +
    "\n" +
    "	for (var i=0; i<length; i++) {\n" +
    "		item = {};\n" +
    "		item.ConnectEnd = entries[i].connectEnd;\n" +
    "		item.ConnectStart = entries[i].connectStart;\n" +
    "		item.DomainLookupEnd = entries[i].domainLookupEnd;\n" +
    "		item.DomainLookupStart = entries[i].domainLookupStart;\n" +
    "		item.Duration = entries[i].duration;\n" +
    "		item.EntryType = entries[i].entryType;\n" +
    "		item.FetchStart = entries[i].fetchStart;\n" +
    "		item.InitiatorType = entries[i].initiatorType;\n" +
    "		item.Name = entries[i].name;\n" +
    "		item.RedirectEnd = entries[i].redirectEnd;\n" +
    "		item.RedirectStart = entries[i].redirectStart;\n" +
    "		item.RequestStart = entries[i].requestStart;\n" +
    "		item.ResponseEnd = entries[i].responseEnd;\n" +
    "		item.ResponseStart = entries[i].responseStart;\n" +
    "		item.SecureConnectionStart = entries[i].secureConnectionStart;\n" +
    "		item.StartTime = entries[i].startTime;\n" +
    "		item.NextHopProtocol = entries[i].nextHopProtocol;\n" +
    "		item.WorkerStart = entries[i].workerStart;\n" +
    "		item.TransferSize = entries[i].transferSize;\n" +
    "		item.EncodedBodySize = entries[i].encodedBodySize;\n" +
    "		item.DecodedBodySize = entries[i].decodedBodySize;\n" +
    "\n" +
    "		list.push(item);\n" +
    "	}\n" +
    "\n" +
    "	performance.res = list;\n" +
    "\n" +
    "	return performance;\n" +
    "}\n" +
    "\n" +
    "GetPerformance();";

    /**
     * Starts binding to ProbeService with BIND_AUTO_CREATE, so the service is created if it is not
     * running; when EDALib has no context, no binding is made and probe stays null.
     */
    public EDAWebClient() {
        super();
        Log.i("EDA_app_" + TAG, "EDAWebClient");

        if (!is_bound) {
            Context context = EDALib.getContext();
            if (context != null) {
                Intent intent = new Intent(context, ProbeService.class);
                context.bindService(intent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder binder) {
                        Log.i("EDA_app_" + TAG, "onServiceConnected");
                        // The binder is cast to the service's own binder type, which gives direct
                        // access to the service object in this process.
                        ProbeService.ProbeBinder probeBinder = (ProbeService.ProbeBinder)binder;
                        probe = probeBinder.getService();
                        is_bound = true;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        Log.i("EDA_app_" + TAG, "onServiceDisconnected");
                        is_bound = false;
                    }
                }, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Records the current JavaScript setting before enabling it, since the timing script needs
     * JavaScript; restoreSettings must then be called with the same view to write the saved flag
     * back.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void changeSettingsIfNeeded(final WebView view) {
        js_enabled = view.getSettings().getJavaScriptEnabled();
        if (!js_enabled) {
            view.getSettings().setJavaScriptEnabled(true);
        }
    }

    /**
     * Runs the timing script and turns its JSON result into a stored measurement inside the
     * callback; the callback arrives later, so it reads initial_url, start_time and end_time as
     * they are at that moment.
     */
    private void measurePerformance(final WebView view) {
        Log.i("EDA_app_" + TAG, "measurePerformance");
        view.evaluateJavascript(SCRIPT_PERFORMANCE, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                // The string "null" comes back when the script produced no value, and nothing is
                // stored in that case.
                if (!result.equals("null")) {
                    try {
                        JSONObject performance = new JSONObject(result);
                        String json = performance.getJSONObject("perf").toString();
                        PerformanceTiming timing = new ObjectMapper().readValue(json, PerformanceTiming.class);
                        // A FetchStart of 0 means the page's timing was not filled in, so the
                        // whole page is skipped; a result whose perf.FetchStart is 0 stores
                        // nothing and leaves the probe's radios and handovers in place.
                        if (timing.FetchStart > 0) {
                            try {
                                JSONArray resources = performance.getJSONArray("res");
                                LinkedList<PerformanceResourceTiming> resourceTimings = new LinkedList<>();
                                for (int i=0; i<resources.length(); i++) {
                                    // Each entry is read back as a JSON string and mapped on its
                                    // own, and entries with FetchStart 0 are dropped; for example,
                                    // three entries where one has FetchStart 0 yield a list of
                                    // two.
                                    String resourceJson = resources.optString(i);
                                    PerformanceResourceTiming resourceTiming = new ObjectMapper().readValue(resourceJson, PerformanceResourceTiming.class);
                                    if (resourceTiming.FetchStart > 0) {
                                        resourceTimings.add(resourceTiming);
                                    }
                                }
                                // Holds at most one cell, the probe's last radio reading, if there
                                // is one.
                                LinkedList cells = new LinkedList<>();
                                if (probe.getLastRadio() != null) {
                                    cells.add(probe.getLastRadio());
                                }
                                LinkedList<HandoverInfo> handovers = probe.getHandovers();
                                WebPerformanceMeasurement measurement = new WebPerformanceMeasurement(
                                        initial_url, start_time, end_time, timing, resourceTimings, cells, handovers);
                                // The database insert runs off the main thread; the probe's radio
                                // and handover lists are then cleared so the next measurement
                                // collects only readings taken after this one.
                                new StoreTask(measurement).execute();
                                probe.clearRadios();
                                probe.clearHandovers();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("EDA_app_" + TAG, e.toString());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("EDA_app_" + TAG, e.toString());
                    }
                }
            }
        });
    }

    private void restoreSettings(final WebView view) {
        view.getSettings().setJavaScriptEnabled(js_enabled);
    }

    /**
     * Decides by reflection over the hosting context's class whether this view is measured. The
     * class must carry EDA, and then either views set to ALL with any declared WebView field, or
     * an EDAView-annotated WebView field, triggers one measurement.
     */
    private void measureAllMarked(final WebView view) {
        Log.i("EDA_app_" + TAG, "measureAllMarked");

        Class<?> contextClass = view.getContext().getClass();
        if (contextClass.isAnnotationPresent(EDA.class)) {
            EDA eda = contextClass.getAnnotation(EDA.class);

            Field[] fields = contextClass.getDeclaredFields();
            for (Field field : fields) {
                // Matching is by simple type name, so a field declared as a WebView subclass under
                // another name does not count.
                if (field.getType().getSimpleName().equals("WebView")) {
                    // The page's view is measured once, however many fields match.
                    if (eda.views() == EDA.ViewTarget.ALL) {
                        changeSettingsIfNeeded(view);
                        measurePerformance(view);
                        restoreSettings(view);
                        return;
                    } else {
                        if (field.isAnnotationPresent(EDAView.class)) {
                            changeSettingsIfNeeded(view);
                            measurePerformance(view);
                            restoreSettings(view);
                            return;
                        }
                    }
                }
            }

            // A view whose id is Integer.MIN_VALUE is measured when no field matched.
            if (view.getId() == Integer.MIN_VALUE) {
                changeSettingsIfNeeded(view);
                measurePerformance(view);
                restoreSettings(view);
            }
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.i("EDA_app_" + TAG, "onPageStarted url: " + url);

        // The start time and URL are kept for the measurement built when this page finishes; a
        // later onPageStarted overwrites them.
        start_time = System.currentTimeMillis();
        initial_url = url;
    }

    @Override
    public void onPageFinished(
            final WebView view,
            final String url) {
        super.onPageFinished(view, url);
        Log.i("EDA_app_" + TAG, "onPageFinished url: " + url);

        // The end time is recorded for every page, but measurement happens only while EDALib
        // reports customer lock.
        end_time = System.currentTimeMillis();
        if (EDALib.isCustomerLocked()) {
            measureAllMarked(view);
        }
    }

    /**
     * Stores one measurement on a background thread; when the database is missing or closed the
     * measurement is dropped, and an insert failure is only logged.
     */
    private static class StoreTask extends AsyncTask<Void, Void, Void> {

        private final WebPerformanceMeasurement measurement;

        @Override
        protected Void doInBackground(Void... voids) {
            EDALibDB db = EDALib.getDatabase();
            if (db != null && db.isOpen()) {
                try {
                    db.webMeasurements().insertMeasurement(measurement);
            } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("EDA_app_" + TAG, e.toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        private StoreTask(WebPerformanceMeasurement measurement) {
            this.measurement = measurement;
        }
    }

    /**
     * Logs every stored measurement as JSON on a background thread; a serialization failure for
     * one measurement is logged and the loop moves on to the next.
     */
    private static class PrintTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            EDALibDB db = EDALib.getDatabase();
            if (db != null && db.isOpen()) {
                for (WebPerformanceMeasurement measurement : db.webMeasurements().getAllMeasurements()) {
                    try {
                        String jsonString = new ObjectMapper().writeValueAsString(measurement);
                        Log.i("EDA_app_" + TAG, jsonString);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("EDA_app_" + TAG, e.toString());
                    }
                }
            }
            return null;
        }
    }
}
