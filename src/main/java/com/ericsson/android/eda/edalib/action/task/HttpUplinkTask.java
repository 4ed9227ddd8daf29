/*
 * Runs an HTTP or HTTPS upload speed test as an AsyncTask: the constructor sizes a thread pool to
 * the stream count and builds an OkHttp client. doInBackground then submits one upload callable
 * per stream, and each one POSTs a repeated in-memory byte array while taking periodic speed
 * samples as the body is written. When every stream ends, samples at the same index are summed
 * across streams and stamped with times from the stream that has the fewest samples. On completion
 * or cancellation, shareResult turns the byte total and the merged series into an UplinkInfo and
 * broadcasts it locally. total_bytes, start_time and end are written by all streams.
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
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.UplinkInfo;
import com.ericsson.android.eda.edalib.rest.schedule.ActionValue;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.Converter;
import com.ericsson.android.eda.edalib.util.EDALogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import okio.BufferedSink;

/**
 * Uploads with HTTP POST, using one connection if parallel_streams is less than 1
 */

@SuppressLint("LongLogTag")
public class HttpUplinkTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "HttpUplinkTask";
    /**
     * Source of the server URL, the action settings, the probe radios and remaining_time, and all
     * of them are read during setup and again while uploading.
     */
    private final SpeedtestService.Task task;
    private ExecutorService executor;
    /**
     * Set from remaining_time in init. It divides the per-stream sampling interval and caps the
     * number of merged samples.
     */
    public int number_of_samples;
    private OkHttpClient http_client;
    /**
     * Overwritten by each stream as it starts writing, so the average in createUplinkInfo is timed
     * from the latest stream start.
     */
    private long start_time;
    /**
     * Written by each stream as it finishes its body; the last writer wins.
     */
    private long end;
    /**
     * Created only in automotive mode; it cancels the task once remaining_time seconds have
     * passed.
     */
    private ScheduledExecutorService clipper;
    /**
     * Milliseconds between speed samples, recomputed by every stream in writeTo.
     */
    private long measurement_step;
    /**
     * Static, so each new task replaces the logger used by all instances.
     */
    public static EDALogger logger;
    /**
     * Summed by every stream under a lock on this task, and counts every byte written, including
     * the first second.
     */
    private long total_bytes = 0;
    /**
     * Allocated once per run and read by all streams at the same time, each through its own input
     * stream.
     */
    private byte[] byte_array;
    private final String LOGGERTAG = "HttpUplinkTask";
    private float tempSpeed;

    /**
     * Holds one sample list per stream that returned non-null samples; an index here is not a
     * stream number.
     */
    private ArrayList<ArrayList<SpeedObject>> future_result;
    private ArrayList<Long> temp_times, temp_radio_times;
    private ArrayList<Float> temp_speeds;
    /**
     * prefered_thread indexes future_result and supplies the merged timestamps; last_valid_step is
     * the size of that list.
     */
    private int prefered_thread, last_valid_step;

    /**
     * times, speeds and radio_times are filled together at the same index during the merge.
     */
    private ArrayList<Long> times;
    private ArrayList<Float> speeds;
    private ArrayList<Long> radio_times;
    private long lastRadioTime;

    /**
     * init runs here, so the pool and the client exist before execute is called.
     */
    public HttpUplinkTask(SpeedtestService.Task task) {
        logger = new EDALogger();
        this.task = task;
        init();
    }

    /**
     * Builds the stored record from total_bytes, start_time, end and the merged series; it is
     * called once, from whichever of onPostExecute or onCancelled runs.
     */
    private UplinkInfo createUplinkInfo() {
        UplinkInfo measurement = new UplinkInfo();
        // bytes_uploaded is an int in the stored and sent record: a larger total is given as its
        // largest value, while the average below uses the whole total.
        measurement.bytes_uploaded = (int) Math.min(total_bytes, Integer.MAX_VALUE);
        Log.i("EDA_app_HttpUplinkTask", "bytes_uploaded" + measurement.bytes_uploaded);
        // A zero total gives an average of 0, and so does an end that is not after start_time,
        // which also avoids a division by zero.
        if (total_bytes <= 0) {
            measurement.uplink_average = 0.0f;
        } else if (end > start_time) {
            long elapsed = end - start_time;
            // Integer division truncates: 50,000,000 bytes over 10,000 ms gives 5000 bytes per ms
            // before conversion to Mbps.
            long bytesPerMs = total_bytes / elapsed;
            measurement.uplink_average = Converter.toMbps(bytesPerMs);
        } else {
            measurement.uplink_average = 0.0f;
        }
        Log.i("EDA_app_HttpUplinkTask", "uplink_average" + measurement.uplink_average);

        measurement.measurement_server = task.config.url;
        measurement.parallel_streams = task.action.value.parallel_streams;
        // Uses the first transport entry, so transport must hold at least one element.
        measurement.ud_type = String.valueOf(task.action.value.transport.get(0));

        // Fresh lists on each call keep a repeated call from carrying over an earlier result.
        temp_radio_times = new ArrayList<>();
        temp_times = new ArrayList<>();
        temp_speeds = new ArrayList<>();

        if (speeds != null) {
            // With no merged samples, one placeholder of time -1 and speed -1 is added. It is
            // stamped with the last radio time, or with the current time when the probe has no
            // radios. With radios present but no last radio, nothing is added.
            if (task.probe != null && task.probe.getRadios() != null && speeds.size() == 0) {
                if (task.probe.getRadios().size() > 0 && task.probe.getLastRadio() != null) {
                    radio_times.add(task.probe.getLastRadio().getTime());
                    times.add(-1L);
                    speeds.add(-1F);
                }
                if (task.probe.getRadios().size() == 0) {
                    radio_times.add(System.currentTimeMillis());
                    times.add(-1L);
                    speeds.add(-1F);
                }
            }
        }

        if (speeds != null) {

            try {
                // Keeps only the first sample for each radio time: radio times [5, 5, 7] keep
                // indices 0 and 2. An exception stops the copy with what was copied so far.
                for (int j = 0; j < speeds.size(); j++) {
                    lastRadioTime = radio_times.get(j);
                    if (!temp_radio_times.contains(lastRadioTime)) {

                        temp_times.add(times.get(j));
                        temp_speeds.add(speeds.get(j));
                        temp_radio_times.add(radio_times.get(j));
                    }
                }
            } catch (Exception e) {
                Log.i("EDA_app_HttpUplinkTask", "exception_1");
                logger.sendLog("INFO", "HttpUplinkTask","exception_1");
            }
        }

        try {
            measurement.uplink_speeds_list = new ArrayList<>(temp_speeds);
            measurement.uplink_times_list = new ArrayList<>(temp_times);
            measurement.radio_times_list = new ArrayList<>(temp_radio_times);
            // Dropping nulls can shorten the lists by different amounts, which the trimming below
            // evens out.
            measurement.uplink_speeds_list.removeAll(Collections.singleton(null));
            measurement.uplink_times_list.removeAll(Collections.singleton(null));
            measurement.radio_times_list.removeAll(Collections.singleton(null));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_HttpUplinkTask",e.toString());
            logger.sendLog("ERROR", "HttpUplinkTask",e.toString());
        }

        //  check equality of arrays size

        if (measurement.uplink_times_list != null && measurement.uplink_speeds_list != null) {
            // Cuts the longer of the time and speed lists down to the shorter, keeping leading
            // entries.
            if (measurement.uplink_times_list.size() > measurement.uplink_speeds_list.size()) {
                measurement.uplink_times_list = measurement.uplink_times_list
                        .subList(0, measurement.uplink_speeds_list.size());
            } else if (measurement.uplink_speeds_list.size() > measurement.uplink_times_list.size())
                measurement.uplink_speeds_list = measurement.uplink_speeds_list
                        .subList(0, measurement.uplink_times_list.size());
        }

        if (measurement.uplink_times_list != null && measurement.uplink_speeds_list != null
                && measurement.radio_times_list != null) {
            // Then matches the radio list: with 3 speeds and 2 radio times, speeds and times are
            // both cut to 2. With more radio times than speeds, only the radio list is cut.
            if (measurement.radio_times_list.size() > measurement.uplink_speeds_list.size()) {
                measurement.radio_times_list = measurement.radio_times_list
                        .subList(0, measurement.uplink_speeds_list.size());
            } else if (measurement.uplink_speeds_list.size() > measurement.radio_times_list.size()) {
                measurement.uplink_speeds_list = measurement.uplink_speeds_list
                        .subList(0, measurement.radio_times_list.size());
                measurement.uplink_times_list = measurement.uplink_times_list
                        .subList(0, measurement.radio_times_list.size());
            }
        }
        return measurement;
    }

    /**
     * A parallel_streams below 1 is raised to 1 in the shared action value, so createUplinkInfo
     * also reports at least 1. The fixed pool has one thread per stream, so all streams run at
     * once.
     */
    private void init() {
        number_of_samples = task.remaining_time;
        ActionValue value = task.action.value;
        if (value.parallel_streams < 1) {
            value.parallel_streams = 1;
        }
        executor = Executors.newFixedThreadPool(value.parallel_streams);
        prepare();
    }

    private void prepare() {

        Proxy proxy = null;

        // A proxy is used only when the host is non-empty and the port is positive; proxy_host
        // must not be null.
        if (!task.action.value.proxy_host.isEmpty() && task.action.value.proxy_port > 0) {
            proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(task.action.value.proxy_host,
                    task.action.value.proxy_port));
        }
        // Only "HTTP" and "HTTPS" build a client; any other transport leaves http_client unset.
        String speedtestType = String.valueOf(task.action.value.transport.get(0));
        if (speedtestType.equals("HTTP")) {

            if (!task.config.url.contains("http")) {
                task.config.url = "http://" + task.config.url;
            }
            if (proxy != null) {
                if (task.action.value.automotive) {
                    // Automotive mode uses 8 s connect and read timeouts and a 5 s write timeout;
                    // other modes keep OkHttp's defaults.
                    http_client = new OkHttpClient.Builder().connectTimeout(8000, TimeUnit.MILLISECONDS).readTimeout(8000, TimeUnit.MILLISECONDS).writeTimeout(5,TimeUnit.SECONDS).proxy(proxy).build();
                } else {
                    http_client = new OkHttpClient.Builder().proxy(proxy).build();
                }
            } else {
                if (task.action.value.automotive) {
                    http_client = new OkHttpClient.Builder().connectTimeout(8000, TimeUnit.MILLISECONDS).readTimeout(8000, TimeUnit.MILLISECONDS).writeTimeout(5,TimeUnit.SECONDS).build();
                } else
                    http_client = new OkHttpClient.Builder().build();
            }

        } else if (speedtestType.equals("HTTPS")) {
            // Limits the handshake to TLS 1.2 and 1.3 with the modern cipher suites.
            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3).build();
            // Adds a scheme when the URL lacks one, and turns an "http://" scheme into "https://".
            if (!task.config.url.contains("http")) {
                task.config.url = "https://" + task.config.url;
            }
            task.config.url = task.config.url.replace("http://", "https://");

            if (proxy != null) {
                // Automotive HTTPS uses 15 s connect and read timeouts through a proxy and 30 s
                // without one, and sets no write timeout.
                if (task.action.value.automotive)
                    http_client = new OkHttpClient.Builder().connectionSpecs(Collections.singletonList(spec)).connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).proxy(proxy).build();
                else
                    http_client = new OkHttpClient.Builder().connectionSpecs(Collections.singletonList(spec)).proxy(proxy).build();

            } else {
                if (task.action.value.automotive)
                    http_client = new OkHttpClient.Builder().connectionSpecs(Collections.singletonList(spec)).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                else
                    http_client = new OkHttpClient.Builder().connectionSpecs((Collections.singletonList(spec))).build();
            }
        }
    }

    /**
     * Fires first after duration seconds, cancels the task with interruption, and then shuts
     * itself down so it never fires a second time. The cancellation is seen through isCancelled in
     * the upload loop.
     */
    private void setTimeout(int duration) {
        try {
            clipper = Executors.newSingleThreadScheduledExecutor();
            clipper.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    Log.i("EDA_app_HttpUplinkTask", "timeout!");
                    logger.sendLog("INFO", "HttpUplinkTask","timeout!");
                    cancel(true);
                    clipper.shutdown();
                }
            }, duration, duration, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_HttpUplinkTask",e.toString());
            logger.sendLog("ERROR", "HttpUplinkTask",e.toString());
        }
    }

    /**
     * Needs the library context: with none, the result is not broadcast.
     */
    private void shareResult() {

        Log.i("EDA_app_HttpUplinkTask", "shareResult");
        logger.sendLog("INFO", "HttpUplinkTask","shareResult");

        Context context = EDALib.getContext();
        if(context != null) {
            Intent store = new Intent("com.ericsson.eda.android.edalib.STORE");
            store.putExtra("task", "uplink");
            store.putExtra("measurement", createUplinkInfo());
            LocalBroadcastManager.getInstance(context).sendBroadcast(store);
        }
    }


    /**
     * Runs on the AsyncTask worker thread and blocks until every stream's future is done, then
     * merges their samples.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        ArrayList<Future<ArrayList<SpeedObject>>> future_list = new ArrayList<>();

        // New lists for each run. The merge below fills them, and createUplinkInfo reads them.
        times = new ArrayList<>();
        speeds = new ArrayList<>();
        radio_times = new ArrayList<>();

        // An action named "Uplink" always uploads 1024 MiB, whatever size was configured.
        if ("Uplink".equals(task.action.name)) {
            task.action.value.file_size_ul = 1024;
        }
        Log.i("EDA_app_HttpUplinkTask", "action.value.file_size_ul: " + task.action.value.file_size_ul);
        Log.i("EDA_app_HttpUplinkTask", "task.action.value.parallel_streams: " + task.action.value.parallel_streams);

        // The server picks the target file from the size-derived name added to the upload path.
        final String UPLOAD_URL = task.config.url + task.config.upload_file_path + Converter.toFileName(task.action.value.file_size_ul);
        int segment_size = 100;
        int file_size = task.action.value.file_size_ul;
        // Example: file_size_ul 1024 is over 100, so each stream sends a 100 MiB array 10 times.
        // The remainder of the integer division is dropped, so 1000 MiB goes out, not 1024. A
        // file of 100 or less is sent whole once by each stream.
        int repeats = 1;
        if(file_size > segment_size){
            repeats = file_size / segment_size;
            file_size = segment_size;
        }
        Log.i("EDA_app_HttpUplinkTask", "segment_size,repeats : " + file_size + "," + repeats);

        // The size is in MiB: a 100-segment gives an array of 104,857,600 zero bytes.
        byte_array = new byte[file_size * 1024 * 1024];
        final int repeatCount = repeats;
        // One callable shared by every stream. Its locals are per call, but it writes the shared
        // fields start_time, end, measurement_step and total_bytes.
        final Callable<ArrayList<SpeedObject>> uploadTask = new Callable<ArrayList<SpeedObject>>() {
            @Override
            public ArrayList<SpeedObject> call() {
                ArrayList<SpeedObject> speedObjects = null;
                try {
                    // A task cancelled before a stream starts makes that stream return null.
                    if (!isCancelled()) {
                        start_time = System.currentTimeMillis();
                        speedObjects = new ArrayList<>();

                        ArrayList<SpeedObject> finalSpeedObjects = speedObjects;
                        // OkHttp calls writeTo while sending, so samples follow the bytes handed
                        // to the connection. With no content type and no length given, OkHttp
                        // sends no Content-Type header and uses chunked encoding.
                        RequestBody requestBody = new RequestBody() {
                            @Nullable
                            @Override
                            public MediaType contentType() {
                                return null;
                            }

                            @Override
                            public void writeTo(@NonNull BufferedSink sink) throws IOException {

                                byte[] buffer = new byte[8192];
                                // Since number_of_samples equals remaining_time, the step is just
                                // under a second: 30 s gives (30000 - 1000) / 30 = 966 ms.
                                measurement_step = (((task.remaining_time * 1000) - 1000L) / number_of_samples);
                                // The stream's own samples are timed from stream_start.
                                long stream_start = System.currentTimeMillis();
                                start_time = stream_start;

                                // The first threshold crossing only advances the threshold, so the
                                // first sample is taken after one full step past the skipped first
                                // second.
                                long next_step_threshold = 0;
                                int len = 0;
                                RadioInfo lastRadio = null;
                                BufferedInputStream bufferedInputStream;
                                ByteArrayInputStream inputStream = null;
                                boolean fileStartRead = false;
                                // Re-reads the same array from its start on each repeat, so a
                                // stream sends file_size MiB repeatCount times.
                                for(int i=0; i<repeatCount; i++) {
                                    inputStream = new ByteArrayInputStream(byte_array);
                                    bufferedInputStream = new BufferedInputStream(inputStream);
                                    len = bufferedInputStream.read(buffer);

                                    int total = 0;
                                    while (len != -1) {
                                        if (isCancelled()) {
                                            // also leave the outer loop
                                            i = repeatCount;
                                            break;
                                        }

                                        sink.write(buffer, 0, len);
                                        synchronized (HttpUplinkTask.this) {
                                            total_bytes += len;
                                        }
                                        // Negative during the first second, so those bytes stay
                                        // out of the sample rate but still count in total_bytes.
                                        long elapsed_time = System.currentTimeMillis() - stream_start - 1000; // the first second is not counted

                                        if (task.probe != null && task.probe.getRadios() != null && task.probe.getRadios().size() > 0 && task.probe.getLastRadio() != null)
                                            lastRadio = task.probe.getLastRadio();

                                        // The rate is total / elapsed_time in bytes per ms:
                                        // 12,000,000 bytes over 2000 ms gives 6000.
                                        if (elapsed_time > 0) total += len;

                                        // At most one sample per 8 KiB write, and the threshold
                                        // moves one step each time: a threshold of 966 crossed at
                                        // 1000 ms moves to 1932.
                                        if (elapsed_time > next_step_threshold) {
                                            if (next_step_threshold > 0) {
                                                if (lastRadio != null) {
                                                    // The sample is stamped with the latest probe radio
                                                    // time, or with the current time when no radio has
                                                    // been seen.
                                                    finalSpeedObjects.add(new SpeedObject(System.currentTimeMillis(), Converter.toMbps(total / elapsed_time), lastRadio.getTime()));
                                                } else {
                                                    finalSpeedObjects.add(new SpeedObject(System.currentTimeMillis(), Converter.toMbps(total / elapsed_time), System.currentTimeMillis()));
                                                }
                                            }
                                            next_step_threshold += measurement_step;
                                        }
                                        len = bufferedInputStream.read(buffer);
                                        fileStartRead = true;
                                    }
                                    bufferedInputStream.close();
                                }


                                // If the whole body went out before a first sample, one sample is
                                // made from the nominal file size as if sent in 1000 ms. A
                                // cancelled loop exits with len still positive, so it never takes
                                // this path.
                                if (finalSpeedObjects.isEmpty()) {
                                    if (fileStartRead && len < 0) {
                                        Log.i("EDA_app_HttpUplinkTask", "upload_finished_before_init");
                                        finalSpeedObjects.add(new SpeedObject(System.currentTimeMillis(),
                                                Converter.toMbps(Converter.toBytes(task.action.value.file_size_ul) / 1000L),
                                                lastRadio != null ? lastRadio.getTime() : System.currentTimeMillis()));
                                    }
                                }
                                // Set after the last buffer is written, so the average in
                                // createUplinkInfo covers the whole body.
                                end = System.currentTimeMillis();
                                sink.close();
                                inputStream.close();
                            }
                        };

                        Request request = new Request.Builder().url(UPLOAD_URL).post(requestBody).build();
                        Call call = http_client.newCall(request);
                        // Blocks until the server responds or a timeout or cancellation raises an
                        // IOException.
                        Response response = call.execute();
                        if (response.body() != null) {
                            Log.i("EDA_app_HttpUplinkTask", "response != null");
                            response.body().close();
                            // A stream with no samples falls through to null, which the merge
                            // leaves out.
                            if (speedObjects.size() > 0) {
                                return speedObjects;
                            }
                        } else {
                            Log.i("EDA_app_HttpUplinkTask", "response is null!");
                            logger.sendLog("INFO", "HttpUplinkTask","response is null!");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("EDA_app_HttpUplinkTask","exception");
                    Log.e("EDA_app_HttpUplinkTask",e.toString());
                    if (speedObjects.size() > 0) {
                        return speedObjects;
                    }
                }
                return null;
            }
        };

        // The same callable is submitted parallel_streams times, and the pool size matches, so no
        // stream waits for another.
        for (int j = 0; j < task.action.value.parallel_streams; j++) {
            Future<ArrayList<SpeedObject>> future = executor.submit(uploadTask);
            future_list.add(future);

        }

        // The automotive timeout is counted in seconds from the moment the streams are submitted.
        if (task.action.value.automotive) {
            setTimeout(task.remaining_time);
            Log.e("EDA_app_HttpUplinkTask","duration: "+task.action.value.duration);
            Log.e("EDA_app_HttpUplinkTask","remaining_time: "+task.remaining_time);
        }


        future_result = new ArrayList<>();
        // Waits on each future in submission order by polling isDone. Cancelled futures and null
        // results are skipped, and an exception from get drops only that stream.
        for (Future<ArrayList<SpeedObject>> f : future_list) {
            try {
                while (true) {
                    if (f.isDone()) {
                        if (!f.isCancelled() && f.get() != null) {
                            future_result.add(f.get());
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("EDA_app_HttpUplinkTask", "future_exception");
                Log.e("EDA_app_HttpUplinkTask",e.toString());
                logger.sendLog("ERROR", "HttpUplinkTask",e.toString());
            }
        }



        for (int i = 0; i < future_result.size(); i++) {
            Log.i("EDA_app_HttpUplinkTask", "thread(" + i + ") samples: " + future_result.get(i).size());
        }


        // Picks the shortest sample list, keeping the earliest on ties: sizes [12, 9, 9] choose
        // index 1. A list of 1800 or more samples is never chosen, and with no list chosen nothing
        // is merged.
        last_valid_step = 1800;
        prefered_thread = -1;
        for (int i = 0; i < future_result.size(); i++) {
            if (last_valid_step > future_result.get(i).size()) {
                last_valid_step = future_result.get(i).size();
                prefered_thread = i;
            }
        }

        Log.i("EDA_app_HttpUplinkTask", "prefered_thread: " + prefered_thread);

        // Sums the speeds at index i over every stream that has that index. It stops at the first
        // index whose sum is zero, and adds a sample only while i is within the preferred list, so
        // the merged length is at most the shortest list.
        for (int i = 0; i < number_of_samples; i++) {
            tempSpeed = 0;
            for (int k = 0; k < future_result.size(); k++) {

                if (i < future_result.get(k).size()) {
                    tempSpeed += future_result.get(k).get(i).speed;
                }
            }
            if (tempSpeed == 0) {
                break;
            }
            if (tempSpeed > 0)
            {
                if(prefered_thread > -1 ) {
                    if(future_result.get(prefered_thread) != null )
                    {
                        if( i < future_result.get(prefered_thread).size()) {
                            times.add(future_result.get(prefered_thread).get(i).time);
                            speeds.add(tempSpeed);
                            radio_times.add(future_result.get(prefered_thread).get(i).radio_time);
                        }
                    }
                }
            }
            Log.i("EDA_app_HttpUplinkTask", "sample(" + i + ") result: " + tempSpeed);
        }


        return null;
    }

    /**
     * Runs on the main thread after doInBackground returns, then releases both executors once the
     * result is sent.
     */
    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        Log.i("EDA_app_HttpUplinkTask", "onPostExecute");
        logger.sendLog("INFO", "HttpUplinkTask","onPostExecute");
        shareResult();
        if (clipper != null && !clipper.isShutdown()) {
            clipper.shutdown();
        }

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    /**
     * AsyncTask calls this in place of onPostExecute after doInBackground returns from a cancelled
     * run, so the partial merged samples are still sent.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.i("EDA_app_HttpUplinkTask", "onCancelled");
        logger.sendLog("INFO", "HttpUplinkTask","onCancelled");
        shareResult();
        if (clipper != null && !clipper.isShutdown()) {
            clipper.shutdown();
        }
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

}
