/*
 * Downloads a test file over HTTP or HTTPS on several parallel streams, samples each stream's
 * throughput at fixed time steps, and broadcasts the combined result as a DownlinkInfo record to
 * local receivers. The constructor runs init, which sizes the thread pool and lets prepare build
 * the OkHttp client and rewrite the URL scheme. doInBackground submits one speedCall per stream,
 * waits for every future, sums the per-stream samples index by index and stores them in shared
 * lists. All streams write the shared fields total_bytes, start_time, end and measurement_step.
 * onPostExecute or onCancelled then calls shareResult, which builds the record in
 * createDownlinkInfo, and shuts down both executors.
 */
package com.ericsson.android.eda.edalib.action.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.data.model.probe.RadioInfo;
import com.ericsson.android.eda.edalib.data.model.speedtest.DownlinkInfo;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.Converter;
import com.ericsson.android.eda.edalib.util.EDALogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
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

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

/**
 *
 * Http downlink task.
 */
@SuppressLint("LongLogTag")
public class HttpDownlinkTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "HttpDownlinkTask";
    /**
     * Set by each stream when its read loop ends, so it holds the finish time of whichever stream
     * ended last; stays 0 if none ended normally.
     */
    private long end;
    private ExecutorService executor;
    private ScheduledExecutorService clipper;
    private OkHttpClient http_client;
    private final SpeedtestService.Task task;
    /**
     * Bytes read by all streams together, added under a lock on this task.
     */
    private long total_bytes=0;
    /**
     * Taken from task.remaining_time in init; it sets the sample spacing in speedCall and caps how
     * many merged samples doInBackground tries to build.
     */
    public int number_of_samples;
    /**
     * times, speeds and radio_times are parallel lists indexed by merged sample; they are created
     * in doInBackground and stay null until it runs.
     */
    private ArrayList<Long> times;
    private  ArrayList<Float> speeds;
    private  ArrayList<Long> radio_times;
    /**
     * Milliseconds between two samples of one stream; recomputed by each call from the same
     * inputs.
     */
    private long measurement_step;
    private long start_time;
    /**
     * Copies built in createDownlinkInfo that keep only the first sample for each distinct radio
     * time.
     */
    private ArrayList<Long> temp_times;
    private ArrayList<Float> temp_speeds;
    private ArrayList<Long> temp_radio_times;
    /**
     * Non-null sample lists of the finished streams, in submission order.
     */
    private ArrayList<ArrayList<SpeedObject>> future_result;
    private Long lastRadioTime;
    private float tempSpeed;
    /**
     * Index into future_result of the stream with the fewest samples; its timestamps label the
     * merged samples, and -1 means none was picked.
     */
    private int prefered_thread;
    /**
     * Smallest sample count seen, starting from a cap of 1800.
     */
    private int last_valid_step;
    private final String LOGGERTAG = "HttpDownlinkTask";
    /**
     * Static, so each new task replaces the logger used by every instance.
     */
    public static EDALogger logger;
    /**
     * init reads task, so task must be assigned first.
     */
    public HttpDownlinkTask(SpeedtestService.Task task) {
        logger = new EDALogger();
        this.task = task;
        init();
    }

    @SuppressLint("LogConditional")
    private DownlinkInfo createDownlinkInfo() {
        DownlinkInfo downlinkInfo = new DownlinkInfo();
        // bytes_downloaded is an int in the stored and sent record: a larger total is given as its
        // largest value, while the average below uses the whole total.
        downlinkInfo.bytes_downloaded = (int) Math.min(total_bytes, Integer.MAX_VALUE);
        Log.i("EDA_app_HttpDownlinkTask", "bytes_downloaded: " + total_bytes);

        // Average is bytes per millisecond over the span from start_time to end, e.g. 10,000,000
        // bytes over 4,000 ms passes 2,500 to Converter.toMbps. It is 0 when nothing was read or
        // when end is not after start_time, which includes end still being 0.
        if (total_bytes <= 0) {
            downlinkInfo.downlink_average = 0f;
        } else {
            if ((end > start_time)) {
                downlinkInfo.downlink_average = Converter.toMbps((float) total_bytes / (end - start_time));
            } else {
                downlinkInfo.downlink_average = 0f;

            }
        }
        downlinkInfo.measurement_server = task.config.url;
        downlinkInfo.parallel_streams = task.action.value.parallel_streams;
        // The record reports only the first transport entry, the same one prepare switches on.
        downlinkInfo.ud_type = String.valueOf(task.action.value.transport.get(0));
        // Fresh copies on every call, so entries never carry over between calls.
        temp_radio_times = new ArrayList<>();
        temp_times = new ArrayList<>();
        temp_speeds = new ArrayList<>();


        // These checks only log; the code below still reads times and radio_times when speeds is
        // non-null.
        if (times == null) {
            Log.i("EDA_app_HttpDownlinkTask", "times==null");
            logger.sendLog("INFO", LOGGERTAG, "times==null");
        }
        if (radio_times == null) {
            Log.i("EDA_app_HttpDownlinkTask", "radio_times==null");
            logger.sendLog("INFO", LOGGERTAG, "radio_times==null");
        }
        if (speeds != null) {
            // With no merged samples, a single placeholder with time -1 and speed -1 is added,
            // stamped with the last radio reading's time, or the current time when the probe has
            // no radios. Nothing is added when the probe or its radio list is null.
            if (speeds.size() == 0) {
                if (task.probe != null && task.probe.getRadios() != null) {

                    if (task.probe.getRadios().size() > 0 && task.probe.getLastRadio() != null) {

                        radio_times.add(task.probe.getLastRadio().getTime());
                        times.add(-1L);
                        speeds.add(-1.0f);

                    }
                    if (task.probe.getRadios().size()==0){
                        radio_times.add(System.currentTimeMillis());
                        times.add(-1L);
                        speeds.add(-1.0f);

                    }
                }
            }

            try {
                // Keeps the first sample for each radio time: radio times 100, 100, 200 keep the
                // first and third samples. If radio_times is shorter than speeds, the exception
                // ends the copy and logs it, and the copies keep what they have so far.
                for (int i = 0; i < speeds.size(); i++) {
                    lastRadioTime = radio_times.get(i);

                    if (!temp_radio_times.contains(lastRadioTime)) {
                        temp_times.add(times.get(i));
                        temp_speeds.add(speeds.get(i));
                        temp_radio_times.add(radio_times.get(i));
                    }
                }

            }
            catch (Exception ex){
                Log.i("EDA_app_HttpDownlinkTask", "exception_1");
                logger.sendLog("INFO", LOGGERTAG, "exception_1");

            }

        } else {
            Log.i("EDA_app_HttpDownlinkTask", "speeds == null ");
            logger.sendLog("INFO", LOGGERTAG, "speeds == null");
        }

        try {
            downlinkInfo.downlink_speeds_list = new ArrayList<>(temp_speeds);
            downlinkInfo.downlink_times_list = new ArrayList<>(temp_times);
            downlinkInfo.radio_times_list = new ArrayList<>(temp_radio_times);
            // Null elements are dropped from each list, which can leave the lists at different
            // lengths.
            downlinkInfo.downlink_speeds_list.removeAll(Collections.singleton(null));
            downlinkInfo.downlink_times_list.removeAll(Collections.singleton(null));
            downlinkInfo.radio_times_list.removeAll(Collections.singleton(null));

        }catch (Exception e){
            e.printStackTrace();
        }
        // Trims all three lists to a common length. With sizes times 5, speeds 4, radio 3: times
        // is cut to 4, then radio 3 is below speeds 4, so speeds and times are cut to 3. subList
        // returns views over the copies.
        if(downlinkInfo.downlink_times_list!=null&&downlinkInfo.downlink_speeds_list!=null) {
            if (downlinkInfo.downlink_times_list.size() > downlinkInfo.downlink_speeds_list.size())
                downlinkInfo.downlink_times_list = downlinkInfo.downlink_times_list.subList(0, downlinkInfo.downlink_speeds_list.size());
            else {
                if (downlinkInfo.downlink_speeds_list.size() > downlinkInfo.downlink_times_list.size()) {
                    downlinkInfo.downlink_speeds_list = downlinkInfo.downlink_speeds_list.subList(0,downlinkInfo.downlink_times_list.size());
                }

            }
            if (downlinkInfo.radio_times_list != null) {
                if (downlinkInfo.radio_times_list.size() > downlinkInfo.downlink_speeds_list.size())
                    downlinkInfo.radio_times_list = downlinkInfo.radio_times_list.subList(0, downlinkInfo.downlink_speeds_list.size());
                else {
                    if (downlinkInfo.downlink_speeds_list.size() > downlinkInfo.radio_times_list.size()) {
                        downlinkInfo.downlink_speeds_list = downlinkInfo.downlink_speeds_list.subList(0, downlinkInfo.radio_times_list.size());
                        downlinkInfo.downlink_times_list = downlinkInfo.downlink_times_list.subList(0, downlinkInfo.radio_times_list.size());
                    }
                }
            }
        }
        return downlinkInfo;
    }

    private void init() {
        // remaining_time is also used as seconds in setTimeout and in the step formula, so this
        // gives roughly one sample per second of the run.
        number_of_samples=task.remaining_time;
        // Fewer than one stream is raised to one and written back into the task, so the pool size,
        // the submit loop and the record all see the same count.
        if(task.action.value.parallel_streams<1)
            task.action.value.parallel_streams=1;
        executor = Executors.newFixedThreadPool(task.action.value.parallel_streams);
        // Runs last because it rewrites task.config.url, which doInBackground later reads.
        prepare();
    }

    private void prepare() {
        Proxy proxy = null;
        // A proxy is used only when the host is non-empty and the port is positive; the unresolved
        // address leaves name lookup to the proxy connection.
        if (!task.action.value.proxy_host.isEmpty() && task.action.value.proxy_port > 0) {
            proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(task.action.value.proxy_host, task.action.value.proxy_port));
        }
        // Only "HTTP" and "HTTPS" build a client; for any other first transport http_client stays
        // null.
        switch (String.valueOf(task.action.value.transport.get(0))) {
            case "HTTP":
                if (!task.config.url.contains("http"))
                    task.config.url = "http://" + task.config.url;
                task.config.url = task.config.url.replace("https", "http");
                if (proxy != null) {
                    // Automotive runs get 5-second connect and read timeouts; other runs keep
                    // OkHttp's defaults.
                    if (task.action.value.automotive) {
                        http_client = new OkHttpClient.Builder()
                                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                                .readTimeout(5000, TimeUnit.MILLISECONDS)
                                .proxy(proxy)
                                .build();
                    } else {
                        http_client = new OkHttpClient.Builder()
                                .proxy(proxy)
                                .build();
                    }
                } else {
                    if (task.action.value.automotive) {
                        http_client = new OkHttpClient.Builder()
                                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                                .readTimeout(5000, TimeUnit.MILLISECONDS)
                                .build();
                    } else {
                        http_client = new OkHttpClient.Builder()
                                .build();
                    }

                }
                break;

            case "HTTPS":
                // The modern TLS spec restricted to versions 1.2 and 1.3; it is the only spec
                // allowed in the HTTPS clients.
                ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_3)
                        .build();
                // Adds a scheme when the URL lacks one, and turns an "http://" scheme into
                // "https://".
                if (!task.config.url.contains("http"))
                    task.config.url = "https://" + task.config.url;
                task.config.url = task.config.url.replace("http://", "https://");

                if (proxy != null) {
                    if (task.action.value.automotive) {
                        http_client = new OkHttpClient.Builder()
                                .connectionSpecs(Collections.singletonList(spec))
                                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                                .readTimeout(5000, TimeUnit.MILLISECONDS)
                                .proxy(proxy)
                                .build();
                    } else {

                        http_client = new OkHttpClient.Builder()
                                .connectionSpecs(Collections.singletonList(spec))
                                .proxy(proxy)
                                .build();

                    }

                } else {
                    if (task.action.value.automotive) {
                        http_client = new OkHttpClient.Builder()
                                .connectionSpecs(Collections.singletonList(spec))
                                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                                .readTimeout(5000, TimeUnit.MILLISECONDS)
                                .build();
                    } else {

                        http_client = new OkHttpClient.Builder()
                                .connectionSpecs(Collections.singletonList(spec))
                                .build();

                    }

                }

                break;

            default:
                break;
        }
    }

    /**
     * Fires once, after remaining_time seconds: cancel(true) makes isCancelled() true so every
     * stream's read loop stops, and AsyncTask then calls onCancelled instead of onPostExecute. The
     * executor shuts itself down inside the run, so the fixed-rate repeat never fires again.
     */
    private void setTimeout(int remaining_time){
        try {
            clipper = Executors.newSingleThreadScheduledExecutor();
            clipper.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    Log.i("EDA_app_HttpDownlinkTask", "timeout!");
                    logger.sendLog("INFO", LOGGERTAG, "timeout!");
                    cancel(true);
                    clipper.shutdown();
                }
            }, remaining_time, remaining_time, TimeUnit.SECONDS);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Sends nothing when the library context is null; otherwise receivers of the STORE action get
     * the "downlink" label and the record.
     */
    private void shareResult() {
        Log.i("EDA_app_HttpDownlinkTask", "shareResult");
        logger.sendLog("INFO", LOGGERTAG, "shareResult");
        Context context = EDALib.getContext();
        if (context != null) {
            Intent intent = new Intent("com.ericsson.eda.android.edalib.STORE");
            intent.putExtra("task", "downlink");
            intent.putExtra("measurement", createDownlinkInfo());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
    /**
     * One Callable instance is submitted once per parallel stream; locals are per call, but
     * start_time, total_bytes and measurement_step are fields shared by all calls.
     */
    private  Callable<ArrayList<SpeedObject>> speedCall = new Callable<ArrayList<SpeedObject>>() {
        @Override
        public ArrayList<SpeedObject> call() {
            // A stream that starts after cancellation yields null and is dropped by
            // doInBackground.
            if (isCancelled()) {
                return null;
            }
            ArrayList<SpeedObject> speedObjects = new ArrayList<>();
            // Bytes this stream read after its first 500 ms; it is never reset, so each sample is
            // a running average, not a per-step rate.
            int step_average = 0;
           // start_time is a field shared by all streams and each call overwrites it, so the
           // average in createDownlinkInfo runs from the latest stream start to the latest end.
           // The stream's own samples are timed from stream_start.
           long stream_start = System.currentTimeMillis();
           start_time = stream_start;
            // url is the field set in doInBackground before the calls are submitted.
            Request request = new Request.Builder().url(url).build();
            Response response;
            try {
                // Blocks until headers arrive; an IOException here leaves speedObjects empty, so
                // the call returns null.
                response = http_client.newCall(request).execute();
                ResponseBody body = response.body();
                if (body == null) {
                    Log.i("EDA_app_HttpDownlinkTask", "response is null!");
                    logger.sendLog("INFO", LOGGERTAG, "response is null!");
                    return null;
                }


                // Elapsed time, past the 500 ms warm-up, that the next sample waits for.
                long next_step_threshold=0;
                // set once at least one chunk has been processed
                boolean read_once=false;
                RadioInfo radioInfo = null;
                // E.g. remaining_time 10 and number_of_samples 10 give (10000 - 500) / 10 = 950
                // ms. A number_of_samples of 0 makes this division throw, which fails the future.
                measurement_step =   (task.remaining_time*1000-500) / number_of_samples;
                try {
                    InputStream in = new BufferedInputStream(body.byteStream());
                    byte[] buf = new byte[65536];
                    int len = in.read(buf);
                    while ((len != -1 && !isCancelled())) {
                        // Negative during the first 500 ms of the stream, so those bytes are left
                        // out of step_average.
                        long elapsed_time = (System.currentTimeMillis() - stream_start)-500;
                        // Streams run on separate pool threads, so the shared total needs the
                        // lock.
                        synchronized (HttpDownlinkTask.this) {
                            total_bytes += len;
                        }
                        // Keeps the latest radio reading across chunks; it stays null if the probe
                        // never has one.
                        if (task.probe != null && task.probe.getRadios() != null) {
                            if (task.probe.getRadios().size() > 0 && task.probe.getLastRadio() != null) {

                                radioInfo = task.probe.getLastRadio();
                            }
                        }
                        if(elapsed_time>0) {
                            step_average+=len;
                        }
                        // The first crossing, with threshold 0, only moves the threshold to one
                        // step. Later crossings record step_average / elapsed_time as whole bytes
                        // per millisecond, e.g. 3,000,000 bytes after 1,200 ms gives 2,500. The
                        // threshold advances one step per sample, so after a stall there is one
                        // sample per chunk until it catches up.
                        if(elapsed_time>next_step_threshold) {

                           if(next_step_threshold>0){

                               if (radioInfo != null) {
                                   speedObjects.add(new SpeedObject(System.currentTimeMillis(), Converter.toMbps(step_average / elapsed_time), radioInfo.getTime()));
                               } else {
                                   speedObjects.add(new SpeedObject(System.currentTimeMillis(), Converter.toMbps(step_average / elapsed_time), System.currentTimeMillis()));


                               }

                            }
                            next_step_threshold=next_step_threshold+measurement_step;
                        }
                        try {
                            // A read error is treated as end of stream.
                            len = in.read(buf);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i("EDA_app_HttpDownlinkTask", "len_issue");
                            Log.i("EDA_app_HttpDownlinkTask", "EXCEPTION e"+e.toString());
                            len = -1;
                        }
                        read_once=true;
                    }
                    // A stream that read data but ended before its first sample gets one sample
                    // computed as Converter.toBytes(file_size_dl) divided by 500. A stream stopped
                    // by cancellation gets none, because len is not negative.
                    if(speedObjects.isEmpty()&&read_once&&len<0) {
                        Log.i("EDA_app_HttpDownlinkTask", "download_finished_before_next_time");
                        speedObjects.add(new SpeedObject(System.currentTimeMillis(), Converter.toMbps(Converter.toBytes(task.action.value.file_size_dl)/500), radioInfo!=null?radioInfo.getTime():System.currentTimeMillis()));

                    }
                    end = System.currentTimeMillis();
                    in.close();
                    body.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("EDA_app_HttpDownlinkTask", "exception");
                    Log.e("EDA_app_HttpDownlinkTask", e.toString());

                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("EDA_app_HttpDownlinkTask", "exception");
                Log.e("EDA_app_HttpDownlinkTask", e.toString());
            }

            // An empty list is reported as null so doInBackground skips this stream.
            if (speedObjects.size()<=0) {
                return null;
            }


            return speedObjects;
        }
    };

    private String url;
    protected Void doInBackground(Void... voids) {
        ArrayList<Future<ArrayList<SpeedObject>>> futures = new ArrayList<>();
        // Created here on every run, which is what createDownlinkInfo checks for null.
        times=new  ArrayList<>();
        speeds=new  ArrayList<>();
        radio_times=new  ArrayList<>();
        // An action named "Downlink" always downloads the 2048 size.
        if ("Downlink".equals(task.action.name))
            task.action.value.file_size_dl=2048;


        Log.i("EDA_app_HttpDownlinkTask", "action.value.file_size_dl: " + task.action.value.file_size_dl);
        url=task.config.url+task.config.download_file_path+Converter.toFileName(task.action.value.file_size_dl);
        // Download parallel streams
        for (int i=0; i<task.action.value.parallel_streams; i++) {
            futures.add(executor.submit(speedCall));
        }
        // Only automotive runs are cut off by the timer; other runs last until every stream
        // finishes.
        if(task.action.value.automotive)
        {
            setTimeout(task.remaining_time);
            Log.e("EDA_app_HttpDownlinkTask", "duration: " + task.action.value.duration);
            Log.e("EDA_app_HttpDownlinkTask", "remaining_time: " + task.remaining_time);

        }

        // Fetch result
        try {
            future_result = new ArrayList<>();
            //block thread and wait for task to be done
            for (Future<ArrayList<SpeedObject>> future : futures) {
                // Spins until the future completes. A future that threw makes get() throw, which
                // jumps to the catch below and skips the whole merge.
                while (!future.isDone()) {
                }
                if (future.isDone() && !future.isCancelled() && future.get() != null) {
                    future_result.add(future.get());
                    }
            }


                for (int stream=0; stream < future_result.size();stream++)
                    {Log.i("EDA_app_HttpDownlinkTask", "thread("+stream+") samples: " + future_result.get(stream).size()); }

                last_valid_step=1800;
                prefered_thread=-1;

                // Picks the stream with the fewest samples, below 1800; on a tie the earlier
                // stream wins. If every stream has 1800 or more samples, or none returned any,
                // prefered_thread stays -1 and nothing is merged.
                for (int stream=0; stream < future_result.size();stream++)
                {
                    if(last_valid_step>future_result.get(stream).size()){
                        last_valid_step=future_result.get(stream).size();
                        prefered_thread=stream;

                    }
                }
                Log.i("EDA_app_HttpDownlinkTask", "prefered_thread: " + prefered_thread);

                // Each index sums the speeds of the streams that reached it. With streams of 3 and
                // 5 samples, indices 0 to 2 are recorded with the shorter stream's times; indices
                // 3 and 4 are summed but not recorded; at index 5 the sum is 0, so the loop stops.
                // With no stream results, the first index already sums to 0.
                for (int sample=0;sample<number_of_samples;sample++) {
                    tempSpeed=0.0f;

                    for (int stream=0; stream < future_result.size();stream++)
                    { if(sample<future_result.get(stream).size())
                        tempSpeed+=future_result.get(stream).get(sample).speed;}

                    if(tempSpeed==0.0)
                        return null;
                    if (tempSpeed>0.0F&& prefered_thread>-1 && future_result.get(prefered_thread)!=null) {
                        if(sample<future_result.get(prefered_thread).size()) {
                            times.add(future_result.get(prefered_thread).get(sample).time);
                            speeds.add(tempSpeed);
                            radio_times.add(future_result.get(prefered_thread).get(sample).radio_time);
                        }
                    }
                    Log.i("EDA_app_HttpDownlinkTask", "sample("+sample+") result: " + tempSpeed);

            }





        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_HttpDownlinkTask", e.toString());
            logger.sendLog("ERROR", LOGGERTAG, e.toString());

        }
        return null;
    }

    /**
     * Runs on the main thread only when the task was not cancelled. Shutting down the pool lets
     * running streams finish but accepts no new ones.
     */
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        Log.i("EDA_app_HttpDownlinkTask", "onPostExecute");
        logger.sendLog("INFO", LOGGERTAG, "onPostExecute");
        shareResult();
        if(clipper!=null&&!clipper.isShutdown())
            clipper.shutdown();
        if (executor != null && !executor.isShutdown()){
            executor.shutdown();
        }

    }

    /**
     * Runs instead of onPostExecute after a cancel, including the one from the timer, so whatever
     * samples were merged are still broadcast.
     */
    protected void onCancelled() {
        super.onCancelled();
        shareResult();
        if(clipper!=null&&!clipper.isShutdown())
            clipper.shutdown();
        if (executor != null && !executor.isShutdown()){
            executor.shutdown();
        }
    }

}
