/*
 * Measures round-trip latency by making up to four TCP exchanges with port 7788 of a measurement
 * host. Each exchange sends 56 '@' characters and times the first reply. The constructor creates
 * the one-thread executor. doInBackground submits the probe loop, arms a 20-second cancel timer
 * and blocks on the result. The probe samples go into the shared list latency_values, and when the
 * task finishes or is cancelled, shareResult broadcasts their average, maximum and minimum.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Task executed by the Manual Test Service, asynchronously
 * Runs the latency test
 */
@SuppressLint("LongLogTag")
public class ManualLatencyTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "ManualLatencyTask";
    private final ManualTestService.Task task;
    private ArrayList<Float> latency_values;
    /**
     * Set by onCancelled on the main thread and read by the worker, so replies arriving after the
     * result was broadcast are not added.
     */
    private boolean latencyInfoTaskCancelled = false;
    private Float thread_result;
    private String measurementServer, host_ip;
    public static EDALogger logger;
    private final String LOGGERTAG = "ManualLatencyTask";
    private ExecutorService executor;
    ScheduledExecutorService clipper;

    public ManualLatencyTask(@NonNull ManualTestService.Task task)
    {
        logger = new EDALogger();
        this.task = task;
        // Unlike the downlink task, the executor exists from construction, before execute is
        // called.
        init();
    }

    /**
     * Calculation of average latency value
     */
    private float calculateAverage(ArrayList<Float> latency_values_all){
        Log.i("EDA_app_"+TAG, "calculateAvg");
        logger.sendLog("INFO", LOGGERTAG,"calculateAvg");

        if (latency_values_all==null){
            return 0;
        }
        int avg_size = latency_values_all.size();
        if (avg_size==0){
            return 0;
        }
        float avg = 0;
        for (int i=0;i<avg_size;i++){
            avg += latency_values_all.get(i);
        }
        avg = avg/avg_size;

        return avg;
    }

    /**
     * Calculation of maximum latency value
     */
    private float calculateMax(ArrayList<Float> latency_values_all){
        Log.i("EDA_app_"+TAG, "calculateMax");
        logger.sendLog("INFO", LOGGERTAG,"calculateMax");

        if (latency_values_all==null){
            return 0;
        }
        int max_size = latency_values_all.size();
        if (max_size==0){
            return 0;
        }
        // Seeds with the first element, so a list of [12.0, 8.5, 20.1] gives 20.1 here and 8.5
        // from calculateMin; both return 0 when there are no samples.
        float max = latency_values_all.get(0);
        for (int i=0;i<max_size;i++){
            if(max < latency_values_all.get(i)){
                max = latency_values_all.get(i);
            }
        }
        return max;
    }

    /**
     * Calculation of minimum latency value
     */
    private float calculateMin(ArrayList<Float> latency_values_all){
        Log.i("EDA_app_"+TAG, "calculateMin");
        logger.sendLog("INFO", LOGGERTAG,"calculateMin");

        if (latency_values_all==null){
            return 0;
        }
        int min_size = latency_values_all.size();
        if (min_size==0){
            return 0;
        }
        float min = latency_values_all.get(0);
        for (int i=0;i<min_size;i++){
            if(min > latency_values_all.get(i)){
                min = latency_values_all.get(i);
            }
        }
        return min;
    }

    /**
     * Method returning the average latency result
     *
     * @return Float
     */
    @SuppressLint({"LogConditional"})
    private Float createLatencyInfo()
    {
        Log.i("EDA_app_"+TAG, "createLatencyInfo");
        logger.sendLog("INFO", LOGGERTAG,"createLatencyInfo");

        // 0 when no latency was measured, because calculateAverage returns 0 for a null or empty
        // list.
        return calculateAverage(latency_values);
    }

    /**
     * Initialization method
     *
     */
    private void init(){
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Forcing latency test to stop after 20 seconds
     */
    private void setTimeout()
    {
        try
        {
            clipper = Executors.newSingleThreadScheduledExecutor();
            clipper.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    Log.i("EDA_app_"+TAG, "timeout!");
                    logger.sendLog("INFO", LOGGERTAG, "timeout!");

                    ManualLatencyTask.this.cancel(true);
                    clipper.shutdown();
                }
            }, 20, 20, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("EDA_app_"+TAG, e.toString());
            logger.sendLog("ERROR", LOGGERTAG, e.toString());
        }
    }

    /**
     * Share the latency measurement results to the local broadcast manager context
     */
    private void shareResult()
    {
        Log.i("EDA_app_"+TAG, "shareResult");
        logger.sendLog("INFO", LOGGERTAG,"shareResult");

        Context context = EDALib.getContext();
        if (context==null)
        {
            return;
        }
        Intent intent = new Intent("com.ericsson.eda.android.edalib.STORE");
        intent.putExtra("task", "manual_latency");
        float max = calculateMax(latency_values);
        float min = calculateMin(latency_values);
        // The average is a boxed Float and so goes through the Serializable overload of putExtra,
        // while max and min are stored as primitive floats.
        intent.putExtra("avg", createLatencyInfo());
        intent.putExtra("max", max);
        intent.putExtra("min", min);
        Log.i("EDA_app_"+TAG, "min: "+min);
        Log.i("EDA_app_"+TAG, "max: "+max);
        Log.i("EDA_app_"+TAG, "avg: "+calculateAverage(latency_values));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        latency_values =new ArrayList<>();
        Callable<Float> callable = new Callable<Float>()
        {
            Socket socket;

            @SuppressLint("SyntheticAccessor")
            @Override
            public Float call() throws IOException
            {
                try
                {
                    // Six-second pause on the worker thread before the first probe.
                    Thread.sleep(6000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // Four probes at most; a cancel stops new probes. The server is chosen again on
                // each pass.
                for(int i=0;i<4;i++){
                    if (!isCancelled()) {
                        InputStream inputStream = null;
                        try
                        {
                            // "Amsterdam" selects the eu host and any other explicit name the us
                            // host. "Automatic" or null uses the probe's server only when the
                            // probe has a location client and ProbeService has a server; every
                            // other case, including an exception, uses the us host.
                            if (task.server != null && !task.server.contains("Automatic")) {
                                if (task.server.contains("Amsterdam")) {
                                    measurementServer = "eu.measurement.example";
                                } else {
                                    measurementServer = "us.measurement.example";
                                }
                            } else if (task.probe != null) {
                                if (task.probe.getLocationClient() != null && ProbeService.measurementServer != null) {
                                    measurementServer = ProbeService.measurementServer;
                                } else {
                                    measurementServer = "us.measurement.example";
                                }
                            }
                            else {
                                measurementServer = "us.measurement.example";
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.e("EDA_app_" + TAG, e.toString());
                            logger.sendLog("ERROR", LOGGERTAG, e.toString());
                            measurementServer = "us.measurement.example";
                        }

                        // Resolves the name and then takes the canonical host name, and the socket
                        // connects to that result.
                        host_ip = InetAddress.getByName(measurementServer).getCanonicalHostName();
                        socket = new Socket(host_ip, 7788);
                        // A reply slower than 3 seconds throws out of call, ending all remaining
                        // probes; future.get then reports it.
                        socket.setSoTimeout(3000);

                        OutputStream outputstream = socket.getOutputStream();
                        PrintWriter printwriter = new PrintWriter(outputstream, true);

                        inputStream = socket.getInputStream();

                        StringBuilder builder = new StringBuilder();

                        // 56 '@' characters; println adds a line separator, and autoflush sends
                        // the message at once.
                        for (int j = 0; j < 56; j++)
                            builder.append("@");

                        long replyTime = 0;

                        long sendTime = System.nanoTime();
                        String message = builder.toString();
                        printwriter.println(message);

                        byte[] buffer = new byte[56];
                        int read;
                        // One read of up to 56 bytes; any positive count counts as the reply,
                        // whether or not the whole echo arrived.
                        read = inputStream.read(buffer);

                        if (read > 0) {
                            replyTime = System.nanoTime();
                            // Nanosecond difference between send and first reply, converted by
                            // Converter.toMs.
                            final float delta = Converter.toMs(replyTime - sendTime);
                            if(!latencyInfoTaskCancelled){
                                latency_values.add(delta);
                            }
                        }
                    }
                    socket.close();
                }

                return null;
            }
        };
        final Future<Float> future = executor.submit(callable);
        setTimeout();

        try
        {
            // Blocks until the probe loop ends; the callable always returns null, and any failure
            // or interruption from the timeout's cancel(true) is logged here.
            thread_result = future.get();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("EDA_app_"+TAG, e.toString());
            logger.sendLog("ERROR", LOGGERTAG, e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        Log.i("EDA_app_"+TAG, "onPostExecute");
        logger.sendLog("INFO", LOGGERTAG,"onPostExecute");

        shareResult();
        if (clipper != null && !clipper.isShutdown())
            clipper.shutdown();
        if (executor !=null && !executor.isShutdown()){
            executor.shutdown();
        }
    }

    @SuppressLint("LogConditional")
    @Override
    protected void onCancelled() {
        super.onCancelled();

        Log.i("EDA_app_"+TAG, "onCancelled");
        logger.sendLog("INFO", LOGGERTAG,"onCancelled");

        // Set before shareResult so that no late sample is appended to the list being broadcast.
        latencyInfoTaskCancelled = true;
        shareResult();
        if (clipper != null && !clipper.isShutdown())
            clipper.shutdown();
        if (executor !=null && !executor.isShutdown()){
            executor.shutdown();
        }
    }
}
