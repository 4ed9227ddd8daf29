/*
 * Measures download throughput by fetching one file over HTTPS, writing each chunk to /dev/null
 * and counting the bytes. doInBackground first calls init and prepare, which pause, pick the
 * server and build the HTTP client. It then hands the transfer to a one-thread executor, and
 * setTimeout arms a 20-second cancel. The worker skips a 500 ms warm-up, then samples speed and
 * broadcasts each value as it goes. When the task finishes or is cancelled, shareResult builds one
 * final value from the fields total_bytes, start_time, end, end2 and speeds and broadcasts it; the
 * worker thread writes these fields and the main thread reads them.
 */
package com.ericsson.android.eda.edalib.action.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.service.ManualTestService;
import com.ericsson.android.eda.edalib.service.ProbeService;
import com.ericsson.android.eda.edalib.util.Converter;
import com.ericsson.android.eda.edalib.util.EDALogger;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Task executed by the Manual Test Service, asynchronously
 * Runs the downlink test
 */
@SuppressLint("LongLogTag")
public class ManualDownlinkTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "ManualDownlinkTask";
    private final ManualTestService.Task task;
    /**
     * Static, and replaced each time a new task is built, so every instance logs through the most
     * recently created logger.
     */
    public static EDALogger logger;
    private final String LOGGERTAG = "ManualDownlinkTask";

    public final static String MANUALTEST_DL_INTENT = "MANUALTEST_DL_INTENT";
    /**
     * start_time is wall-clock milliseconds taken when reading begins; elapsed_time is in
     * nanoseconds, measured inside the sampling loop.
     */
    private long start_time, elapsed_time;
    /**
     * end is set by the worker after the stream is drained, and end2 by doInBackground after it
     * stops waiting; createDownlinkInfo uses end and falls back to end2 while end is still 0, for
     * example after a cancel.
     */
    private long end = 0;
    private long end2 = 0;
    /**
     * Counts bytes from both the warm-up and the sampling phase, so the overall average covers the
     * whole transfer since start_time.
     */
    private int total_bytes = 0;
    private final int filesize = 300;
    /**
     * Milliseconds: the length of the warm-up window and the minimum gap between samples,
     * multiplied by 1,000,000 where it is compared with nanoTime values.
     */
    private final long SAMPLE_INTERVAL = 500;
    private ArrayList<Float> speeds;
    private OkHttpClient http_client;
    private String measurementServer;
    private ExecutorService executor;
    private ScheduledExecutorService clipper;

    public ManualDownlinkTask(@NonNull ManualTestService.Task task)
    {
        logger = new EDALogger();
        this.task = task;
    }

    /**
     * Calculation of average download speed
     */
    private float calculateAverage(ArrayList<Float> speeds)
    {
        Log.i("EDA_app_" + TAG, "calculateAvg");
        logger.sendLog("INFO", LOGGERTAG, "calculateAvg");

        if (speeds == null)
        {
            return 0;
        }
        int avg_size = speeds.size();
        if (avg_size == 0)
        {
            return 0;
        }
        float avg = 0;
        for (int i = 0; i < avg_size; i++)
        {
            avg += speeds.get(i);
        }
        avg = avg / avg_size;

        return avg;
    }

    /**
     * Calculation of maximum download speed
     */
    private static float calculateMax(List<Float> speeds)
    {
        if (speeds == null)
        {
            return -1;
        }
        int max_size = speeds.size();
        if (max_size == 0)
        {
            return -1;
        }
        float max = speeds.get(0);
        for (int i = 0; i < max_size; i++)
        {
            if (max < speeds.get(i))
            {
                max = speeds.get(i);
            }
        }
        return max;
    }

    /**
     * Builds the downlink result from the measured values
     *
     * @return float
     */
    @SuppressLint({"LongLogTag", "LogConditional"})
    private Float createDownlinkInfo()
    {
        // downlink_average is the overall rate from total bytes and wall time; dl becomes the mean
        // of the sampled speeds, and the two are then reconciled.
        float downlink_average=0;
        float dl = 0;

        if (total_bytes > 0 && end > start_time)
        {
            Log.i("EDA_app_"+TAG,"end "+end);
            // Bytes divided by elapsed milliseconds is passed to toMbps; for example, 3,000,000
            // bytes over 1,500 ms gives 2,000 bytes per ms.
            dl = Converter.toMbps((float) (total_bytes) / ((end - start_time) / 1));
            downlink_average = dl;
        }
        else if (total_bytes > 0 && end2 > start_time)
        {
            Log.i("EDA_app_"+TAG,"end2 "+end2);
            dl = Converter.toMbps((float) (total_bytes) / ((end2 - start_time) / 1));
            downlink_average = dl;
        }

        dl = calculateAverage(speeds);
        Log.i("EDA_app_"+TAG,"dl"+dl);
        Log.i("EDA_app_"+TAG,"downlink_average"+downlink_average);

        // If the overall rate exceeds the sample mean by 20% or more, the sample mean wins.
        // Overall 12 against mean 10 gives (12-10)/10 = 0.2, so the result is 10; 11 against 10
        // gives 0.1, so the result is 11. With no samples, dl is 0, the ratio is Infinity, and the
        // result is 0.
        if (downlink_average > dl && ((downlink_average - dl)/dl) >= 0.2){
            return dl;
        }
        else {
            return Math.max(downlink_average, dl);
        }
    }

    /**
     * Initialization method
     */
    private void init() {
        // One thread, because only the single download callable is ever submitted.
        executor = Executors.newFixedThreadPool(1);
        prepare();
    }

    /**
     * Preparing download measurement
     */
    private void prepare()
    {
        try
        {
            // Five-second pause before measuring; it runs on the AsyncTask background thread, not
            // the UI thread.
            Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // use modern TLS 1.2 & TLS 1.3
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2,TlsVersion.TLS_1_3)
                .build();

        try {
            // A server name containing "Amsterdam" selects the eu host and any other explicit name
            // selects the us host. "Automatic" or null uses the probe's server when a probe
            // exists; otherwise measurementServer stays null and doInBackground falls back to the
            // us host.
            if (task.server != null && !task.server.contains("Automatic")) {
                if (task.server.contains("Amsterdam")) {
                    measurementServer = "eu.measurement.example";
                } else {
                    measurementServer = "us.measurement.example";
                }
            } else if (task.probe != null) {
                measurementServer = ProbeService.measurementServer;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_"+TAG, e.toString());
            logger.sendLog("ERROR", LOGGERTAG, e.toString());
        }

        // Only TLS 1.2 and 1.3 connections are allowed, and both the connect and the read timeout
        // are 30 seconds.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(spec))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
        http_client =httpClientBuilder.build();
    }

    /**
     * Broadcasts an intermediate speed message to the UI
     *
     * @param message
     */
    @SuppressLint("LongLogTag")
    private void sendResult(String message)
    {
        Context context = EDALib.getContext();
        if (context==null)
        {
            return;
        }
        // The message is "d" followed by the speed, such as "d12.5", under the same action name as
        // the extra key.
        Intent intent = new Intent(MANUALTEST_DL_INTENT);
        intent.putExtra(MANUALTEST_DL_INTENT, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Forcing download test to stop after 20 seconds
     */
    private void setTimeout(){
        Log.i("EDA_app_"+TAG, "setTimeout");
        try
        {
            clipper = Executors.newSingleThreadScheduledExecutor();
            // The first run comes after 20 seconds and shuts the scheduler down, so despite the
            // fixed rate it fires only once.
            clipper.scheduleAtFixedRate(new Runnable() {
                @SuppressLint({"LongLogTag", "SyntheticAccessor"})
                @Override
                public void run()
                {
                    Log.i("EDA_app_"+TAG, "timeout!");
                    logger.sendLog("INFO", LOGGERTAG, "timeout!");
                    // cancel(true) makes isCancelled true, which ends the worker's read loops, and
                    // makes AsyncTask call onCancelled instead of onPostExecute.
                    ManualDownlinkTask.this.cancel(true);
                    clipper.shutdown();
                }
            }, 20, 20, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Share the download measurement results to the local broadcast manager context
     */
    @SuppressLint("LongLogTag")
    private void shareResult(){
        Log.i("EDA_app_"+TAG, "shareResult");
        logger.sendLog("INFO", LOGGERTAG, "shareResult");

        Context context = EDALib.getContext();
        if (context==null)
        {
            return;
        }
        Intent intent = new Intent("com.ericsson.eda.android.edalib.STORE");
        intent.putExtra("task", "manual_downlink");
        // createDownlinkInfo returns a boxed Float, so Java picks the Serializable overload of
        // putExtra here, not the float one.
        intent.putExtra("measurement", createDownlinkInfo());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @SuppressLint({"LongLogTag", "LogConditional"})
    @Override
    protected Void doInBackground(Void... params) {
        // init() runs prepare(), which waits about 5 seconds: here, off the main thread.
        init();
        final String protocol = "https://";
        final String downloadPath = "/home/si/download/";
        speeds = new ArrayList<>();

        String url = protocol;
        // An empty or null server falls back to the us host.
        if (measurementServer!=null && !measurementServer.isEmpty()) {
            url = protocol + measurementServer;
        }
        else {
            url = protocol + "us.measurement.example";
        }

        url = url + downloadPath + Converter.toFileName(filesize);

        final String finalUrl = url;

        Callable<ArrayList<Float>> callable = new Callable<ArrayList<Float>>() {

            @SuppressLint("SyntheticAccessor")
            @Override
            public ArrayList<Float> call() throws IOException {

                // If the task was cancelled before the worker started, nothing is fetched and null
                // leaves speeds empty.
                if (!isCancelled()) {

                    ArrayList<Float> values = new ArrayList<>();

                    Request request = new Request.Builder().url(finalUrl).build();

                    Response response = http_client.newCall(request).execute();

                    ResponseBody responseBody = response.body();

                    BufferedInputStream in = null;
                    int bytesRead = 0;
                    long start_p = 0;
                    long end_p = 0;
                    int start_flag = 0;
                    int bytesReadSkipTime = 0;
                    Source source = null;
                    BufferedSink sink = null;
                    Buffer buffer = null;

                    if (responseBody != null) {
                        source = responseBody.source();
                        // Each read is drained into /dev/null; only the byte count matters.
                        sink = Okio.buffer(Okio.sink(new FileOutputStream("/dev/null")));
                        buffer = sink.buffer();
                        in = new BufferedInputStream(responseBody.byteStream());

                        start_time = System.currentTimeMillis();
                        while (true) {
                            // Warm-up phase: for the first SAMPLE_INTERVAL ms, bytes are counted
                            // into total_bytes but no speed sample is taken; it stops early at end
                            // of stream (-1) or on cancel.
                            if ((System.currentTimeMillis() < (start_time + SAMPLE_INTERVAL)) && !isCancelled() && bytesReadSkipTime != -1) {
                                // Reads up to 16384 bytes into the sink's buffer;
                                // emitCompleteSegments then pushes full segments to /dev/null so
                                // the buffer does not grow.
                                bytesReadSkipTime = (int) source.read(buffer, 16384);
                                sink.emitCompleteSegments();
                                total_bytes = (bytesReadSkipTime != -1) ? total_bytes + bytesReadSkipTime : total_bytes;
                            } else {
                                break;
                            }
                        }

                        DecimalFormat df = new DecimalFormat();
                        df.setMaximumFractionDigits(2);
                        df.setGroupingUsed(false);
                        start_p = System.nanoTime();
                        int bytesRead_p = 0;
                        long start_time_p = start_p;
                        // Sampling phase: the loop body counts the previous read and then reads
                        // again, so its first pass adds 0 bytes; it ends on end of stream or
                        // cancel.
                        while (!isCancelled()) {
                            if (bytesRead != -1) {
                                start_flag = 1;
                                total_bytes = total_bytes + bytesRead;
                                bytesRead_p = bytesRead_p + bytesRead;
                                elapsed_time = end_p - start_p;
                                if (((end_p - start_time_p) > (SAMPLE_INTERVAL * 1000000))) {
                                    // bytesRead_p and start_p are never reset, so each sample is
                                    // the running average since sampling began. For example,
                                    // 5,000,000 bytes after 1,000 ms gives 5,000 bytes per ms
                                    // passed to toMbps, and ms is whole, from integer division of
                                    // nanoseconds.
                                    values.add(Converter.toMbps((float) (bytesRead_p) / ((elapsed_time / 1000000))));
                                    final float dl = Converter.toMbps((float) (bytesRead_p) / ((elapsed_time / 1000000)));
                                    sendResult("d" + df.format(dl));
                                    start_time_p = end_p;
                                }
                                bytesRead = (int) source.read(buffer, 16384);
                                sink.emitCompleteSegments();
                                end_p = System.nanoTime();
                            }
                            else {
                                break;
                            }
                        }
                        sink.close();
                        source.close();

                        // No sample was taken, the sampling loop ran, and the stream ended,
                        // meaning the file arrived within the warm-up. The recorded speed is then
                        // the full file size over the 500 ms window, not the measured time.
                        if (values.isEmpty() && start_flag!=0 && bytesRead<0) {
                            Log.i("EDA_app_"+TAG, "download_finished_during_skip_time");
                            values.add(Converter.toMbps(Converter.toBytes(filesize) / (float) SAMPLE_INTERVAL));
                            final float dl = Converter.toMbps((Converter.toBytes(filesize)) / (float) SAMPLE_INTERVAL);
                            sendResult("d" + df.format(dl));
                        }

                        end = System.currentTimeMillis();
                        in.close();
                        responseBody.close();

                        // null signals that no sample exists; doInBackground then keeps an empty
                        // result.
                        if(values.size()>0 ){
                            Log.i("EDA_app_"+TAG, "test");
                            return values;
                        }
                        else {
                            return null;
                        }

                    } else {
                        Log.i("EDA_app_" + TAG, "response is null!");
                        logger.sendLog("INFO", LOGGERTAG, "response is null!");
                        return null;
                    }

                } else {
                    return null;
                }
            }
        };
        Future<ArrayList<Float>> future = executor.submit(callable);
        setTimeout();
        ArrayList<Float> result = new ArrayList<>();
        try {
            // Spins until the worker finishes, either by end of stream or after the timeout sets
            // isCancelled.
            while (!future.isDone()) {
            }
            // An IOException from the worker reaches here wrapped by future.get() and is logged
            // below, leaving result empty.
            if (future.isDone() && !future.isCancelled() && future.get() != null) {
                result = future.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_"+TAG, e.toString());
            logger.sendLog("ERROR", LOGGERTAG, e.toString());
        }
        // Fallback end time for createDownlinkInfo when the worker never set end.
        end2 = System.currentTimeMillis();

        // Copies every value into speeds as long as the first element is non-null; an empty result
        // leaves speeds empty, so its average is 0.
        for (int i = 0; i < result.size(); i++) {
            if (result.get(0) != null) {
                speeds.add(result.get(i));
            }
        }

        return null;
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onPostExecute(@NonNull Void aVoid) {
        super.onPostExecute(aVoid);
        Log.i("EDA_app_"+TAG,"onPostExecute");
        logger.sendLog("INFO", LOGGERTAG,"onPostExecute");

        // The result is broadcast before both executors are shut down; onCancelled does the same
        // on the cancel path, so each run broadcasts once.
        shareResult();
        if (clipper != null && !clipper.isShutdown())
            clipper.shutdown();
        if (executor !=null && !executor.isShutdown()){
            executor.shutdown();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        Log.i("EDA_app_"+TAG,"onCancelled");
        shareResult();
        if (clipper != null && !clipper.isShutdown())
            clipper.shutdown();
        if (executor !=null && !executor.isShutdown()){
            executor.shutdown();
        }
    }
}
