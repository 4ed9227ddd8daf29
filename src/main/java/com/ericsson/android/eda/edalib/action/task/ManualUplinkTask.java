/*
 * Measures upload speed by streaming an in-memory byte array as an HTTPS POST body and reporting
 * the throughput as local broadcasts. doInBackground runs init and prepare to choose the server
 * and build the OkHttp client, then runs the upload on a one-thread executor and arms a 20-second
 * timeout that cancels the task. Inside the request body's writeTo, the first phase sends data for
 * up to one second, and the second phase sends the rest while sampling the running throughput
 * every 200 ms. Fields such as startTime, endTime, total_bytes and uplinkSamples are written by
 * the upload thread and read later by the task thread. Both onPostExecute and onCancelled combine
 * the results in shareResult and shut down the executors.
 */
package com.ericsson.android.eda.edalib.action.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.service.ManualTestService;
import com.ericsson.android.eda.edalib.service.ProbeService;
import com.ericsson.android.eda.edalib.util.Converter;
import com.ericsson.android.eda.edalib.util.EDALogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import okio.BufferedSink;

@SuppressLint({"LongLogTag"})
public class ManualUplinkTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "ManualUplinkTask";
    private final ManualTestService.Task task;
    protected long startTime;
    protected long endTime;
    protected long elapsedNanos;
    // Upload size, passed to Converter.toBytes to size the byte array and to Converter.toFileName
    // to build the upload path.
    private final int file_size_ul = 100;
    private long end2;
    private String measurementServer;
    OkHttpClient http_client;
    // Counts the bytes of both upload phases and feeds the whole-transfer average in
    // createUplinkInfo.
    int total_bytes = 0;
    private final String LOGGERTAG = "ManualUplinkTask";
    public static EDALogger logger;
    private ExecutorService executor;
    private ScheduledExecutorService clipper;
    // Minimum gap between two throughput samples; it is multiplied by 1,000,000 for comparison
    // with System.nanoTime values.
    private final long SAMPLE_INTERVAL = 200;// milliseconds
    byte[] byte_array;
    ArrayList<Float> uplinkSamples;
    private ArrayList<Float> speeds; // uplink speeds
    public static final String MANUALTEST_UL_INTENT = "MANUALTEST_UL_INTENT";
    public ManualUplinkTask(ManualTestService.Task task) {
        logger = new EDALogger();
        this.task = task;
    }

    // Returns 0 for a null or empty list, so when no samples were taken the sample mean counts as
    // 0.
    private float calculateAverage(ArrayList<Float> list) {
        Log.i("EDA_app_" + TAG, "calculateAvg");
        logger.sendLog("INFO", "ManualUplinkTask", "calculateAvg");
        if (list == null) return 0.0f;
        int arraySize = list.size();
        if (arraySize == 0) return 0.0f;
        float sum = 0;
        for (int i = 0; i < arraySize; i++) {
            sum += list.get(i);
        }
        return sum / arraySize;
    }
    // Returns -1 for a null or empty list; otherwise it returns the largest element.
    private static float calculateMax(List<Float> list) {
        if (list == null) return -1;
        int arraySize = list.size();
        if (arraySize == 0) return -1;
        float max = list.get(0);
        for (int i = 0; i < arraySize; i++) {
            if (max < list.get(i)) max = list.get(i);
        }
        return max;
    }
    @SuppressLint({"LogConditional", "LongLogTag"})
    private Float createUplinkInfo() {
        float uplink_average = 0.0f;
        float calculated_average = 0.0f;
        // The whole-transfer rate is bytes per millisecond between startTime and endTime; end2,
        // taken after the future finishes, is used only when endTime is not later than startTime.
        if (total_bytes > 0 && endTime > startTime) {
            Log.i("EDA_app_" + TAG, "end " + endTime);
            uplink_average = Converter.toMbps((float) total_bytes / (endTime - startTime));
        } else if (total_bytes > 0 && end2 > startTime) {
            Log.i("EDA_app_" + TAG, "end2 " + end2);
            uplink_average = Converter.toMbps((float) total_bytes / (end2 - startTime));
        }

        calculated_average = calculateAverage(speeds);
        Log.i("EDA_app_" + TAG, "ul " + calculated_average);
        Log.i("EDA_app_" + TAG, "uplink_average " + uplink_average);

        // When the whole-transfer rate exceeds the sample mean by at least 20% of that mean, the
        // sample mean is kept; otherwise the larger of the two is taken. For example, with a rate
        // of 11 and a mean of 10 the ratio is 0.1, so 11 is returned. With a mean of 0 and a
        // positive rate the ratio is infinite, so 0 is kept.
        if (uplink_average > calculated_average) {
            if ((uplink_average - calculated_average) / calculated_average >= 0.2)
                calculated_average = calculated_average;
            else calculated_average = Math.max(uplink_average, calculated_average);
        } else {
            calculated_average = Math.max(uplink_average, calculated_average);
        }
        return calculated_average;
    }

    private void init() {
        executor = Executors.newFixedThreadPool(1);
        prepare();
    }

    @SuppressLint("LongLogTag")
    private void prepare() {
        // Waits three seconds before the client is built.
        try {
            // An interrupt here is only printed, and preparation carries on.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                .build();
        // update measurement server with the selected server
        try {
            // A null server or one containing "Automatic" falls through to the probe branch. If
            // there is no probe either, measurementServer stays null and doInBackground uses the
            // US host.
            if (task.server != null && !task.server.contains("Automatic")) {
                if (task.server.contains("Amsterdam"))
                    measurementServer = "mseu1.measurement.example";
                else measurementServer = "msusa1.measurement.example";
            } else if (task.probe != null) { // coming from probe service
                measurementServer = ProbeService.measurementServer;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_" + TAG, e.toString());
            logger.sendLog("ERROR", "ManualUplinkTask", e.toString());
        }
        // The client is limited to TLS 1.2 and 1.3 and uses 30-second connect and read timeouts.
        http_client = new OkHttpClient.Builder().connectionSpecs(Collections.singletonList(spec))
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();

    }

    @SuppressLint("LongLogTag")
    final void sendResult(String message) {
        Context context = EDALib.getContext();
        if (context != null) {
            // The message is the extra under the same key as the action. doInBackground sends
            // progress messages such as "u12.5".
            Intent intent = new Intent(MANUALTEST_UL_INTENT);
            intent.putExtra(MANUALTEST_UL_INTENT, message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
    @SuppressLint("LongLogTag")
    private void setTimeout() {
        Log.i("EDA_app_" + TAG, "setTimeout");
        try {
            // The Runnable shuts down its own scheduler, so despite the fixed rate it fires once,
            // 20 seconds after scheduling.
            clipper = Executors.newSingleThreadScheduledExecutor();
            clipper.scheduleAtFixedRate(new Runnable() {
                @SuppressLint("LongLogTag")
                @Override
                public void run() {
                    Log.i("EDA_app_" + TAG, "timeout!");
                    logger.sendLog("INFO", "ManualUplinkTask", "timeout!");
                    // Cancelling makes isCancelled() true, which ends the loops in writeTo.
                    // AsyncTask then calls onCancelled instead of onPostExecute.
                    cancel(true);
                    clipper.shutdown();
                }
            }, 20, 20, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_" + TAG, e.toString());
            logger.sendLog("ERROR", "ManualUplinkTask", e.toString());
        }
    }
    @SuppressLint("LongLogTag")
    private void shareResult() {
        Log.i("EDA_app_" + TAG, "shareResult");
        logger.sendLog("INFO", "ManualUplinkTask", "shareResult");
        Context context = EDALib.getContext();
        if (context != null) {
            Intent intent = new Intent("com.ericsson.eda.android.edalib.STORE");
            intent.putExtra("task", "manual_uplink");
            // The value is the combined figure from createUplinkInfo, computed when the broadcast
            // is built.
            final Float average = createUplinkInfo();
            intent.putExtra("measurement", average); // averaged speed

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @SuppressLint({"LogConditional", "LongLogTag"})
    @Override
    protected Void doInBackground(Void... voids) {
        // init() runs prepare(), which waits three seconds: here, off the main thread.
        init();
        speeds = new ArrayList<>();
        // If no measurement server was set, the US host is used as the default.
        String baseUrl = measurementServer != null && !measurementServer.isEmpty() ? "https://" + measurementServer : "https://" + "msusa1.measurement.example";
        Future<ArrayList<Float>> future = null;
        ArrayList<Float> samples;

        // Both upload phases read from this one array, so the second phase sends only what the
        // first one left unread.
        byte_array = new byte[Converter.toBytes(file_size_ul)];
        future = executor.submit(new Callable<ArrayList<Float>>() { // upload
            @Override
            public ArrayList<Float> call() throws IOException {
                // The task may already have been cancelled by the time the executor runs this.
                if (isCancelled()) return null;
                uplinkSamples = new ArrayList<>();
                String url = baseUrl + "/home/si/upload/" +
                        Converter.toFileName(file_size_ul);

                ResponseBody body = http_client.newCall(new Request.Builder().url(url).post(new RequestBody() {
                    @SuppressLint("SyntheticAccessor")
                    @Override
                    public void writeTo(@NonNull BufferedSink bufferedSink) throws IOException {
                        byte[] bytes = new byte[8192];
                        ByteArrayInputStream is = new ByteArrayInputStream(byte_array);
                        BufferedInputStream bs = new BufferedInputStream(is);

                        int readBytes = 0;
                        // startTime is the base for the whole-transfer average. Bytes sent in this
                        // first phase count in total_bytes but not in the per-sample count.
                        startTime = System.currentTimeMillis();
                        while (System.currentTimeMillis() < startTime + 1000 && !isCancelled() && readBytes != -1) {
                            readBytes = bs.read(bytes);
                            if (readBytes != -1) bufferedSink.write(bytes, 0, readBytes);
                            total_bytes = readBytes != -1 ? total_bytes + readBytes : total_bytes;
                        }

                        long start = System.nanoTime();
                        long nanoTime = 0;
                        long lastSampleTimestamp = start;
                        readBytes = 0;
                        boolean is_finished_once = false;
                        int count = 0;
                        DecimalFormat decimalFormat = new DecimalFormat();
                        decimalFormat.setMaximumFractionDigits(2);
                        decimalFormat.setGroupingUsed(false);
                        // The first pass writes zero bytes, because readBytes starts at 0.
                        // elapsedNanos comes from the previous pass's nanoTime, and the first pass
                        // cannot sample because nanoTime is still 0.
                        while (!isCancelled() && readBytes != -1) {
                            bufferedSink.write(bytes, 0, readBytes);
                            total_bytes += readBytes;
                            count += readBytes;
                            elapsedNanos = nanoTime - start;
                            if (nanoTime - lastSampleTimestamp > SAMPLE_INTERVAL * 1000000) { // ensures that time interval between last and this item > SAMPLE_INTERVAL milliseconds
                                // Each sample is the cumulative second-phase bytes divided by
                                // whole elapsed milliseconds. For example, 2,500,000 bytes after
                                // 250 ms gives 10,000 bytes per ms before Converter.toMbps.
                                uplinkSamples.add(Converter.toMbps((float) count / (elapsedNanos / 1000000)));
                                Log.i("EDA_app_" + TAG, "uplink " + Converter.toMbps((float) count / (elapsedNanos / 1000000)));
                                float speed = Converter.toMbps((float) count / (elapsedNanos / 1000000));
                                // The formatter keeps at most two fraction digits with no
                                // grouping, so 1234.567 is sent as "u1234.57".
                                String formattedSpeed = decimalFormat.format(speed);
                                sendResult('u' + formattedSpeed);
                                lastSampleTimestamp = nanoTime;
                            }
                            readBytes = bs.read(bytes);
                            nanoTime = System.nanoTime();
                            is_finished_once = true;
                        }
                        bs.close();
                        // If the second phase ran out of data before any 200 ms sample, one sample
                        // is added that treats the whole file as sent in 1000 ms.
                        if (uplinkSamples.isEmpty() && is_finished_once && readBytes < 0) {
                            Log.i("EDA_app_" + TAG, "upload_finished_before_init");
                            uplinkSamples.add(Converter.toMbps((float) Converter.toBytes(file_size_ul) / 1000));
                        }
                        // endTime is set only when writeTo reaches this point; otherwise
                        // createUplinkInfo falls back to end2.
                        endTime = System.currentTimeMillis();
                        bufferedSink.close();
                        is.close();
                    }
                    @Nullable
                    @Override
                    public MediaType contentType() {
                        return null;
                    }
                }).build()).execute().body();

                // An empty sample list makes the callable return null, and the caller then uses
                // the uplinkSamples field instead.
                if (body != null) {
                    if (uplinkSamples.size() > 0) {
                        body.close();
                        return uplinkSamples;
                    }
                    else return null;
                }
                // response is null
                Log.i("EDA_app_" + TAG, "response is null!");
                logger.sendLog("INFO", "ManualUplinkTask", "response is null!");
                return null;
            }


        });
        // set the timeout of the operation
        setTimeout();
        samples = new ArrayList<>();
        try {
            // This spins on the task thread until the upload callable finishes, fails or is
            // cancelled.
            while (!future.isDone()) { }
            if (future.isDone() && !future.isCancelled()) {
                // When the callable returned null, the shared uplinkSamples field is used, which
                // may hold samples or be null.
                samples = future.get() != null ? future.get() : uplinkSamples;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_" + TAG, e.toString());
            logger.sendLog("ERROR", "ManualUplinkTask", e.toString());
        }
        end2 = System.currentTimeMillis();

        // add samples to the local speeds list
        for (int i = 0; i < samples.size(); i++) {
            // Samples are copied into speeds only when the list's first entry is not null.
            if (samples.get(0) != null) speeds.add(samples.get(i));
        }

        return null;
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);

        Log.i("EDA_app_" + TAG, "onPostExecute");
        logger.sendLog("INFO", "ManualUplinkTask", "onPostExecute");
        shareResult();
        // This is the same cleanup as in onCancelled: each executor is shut down only if it exists
        // and is still running.
        if (clipper != null && !clipper.isShutdown()) clipper.shutdown();
        if (executor != null && !executor.isShutdown()) executor.shutdown();
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.i("EDA_app_" + TAG, "onCancelled");
        // A timed-out or cancelled run still broadcasts a result, built from whatever the fields
        // hold at this point.
        shareResult();
        if (clipper != null && !clipper.isShutdown()) clipper.shutdown();
        if (executor != null && !executor.isShutdown()) executor.shutdown();
    }
}
