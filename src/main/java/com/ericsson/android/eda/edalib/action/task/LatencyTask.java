/*
 * Measures TCP round-trip latency in an Android AsyncTask and broadcasts the collected samples.
 * doInBackground hands a looping Callable to a one-thread executor and blocks on its Future. Each
 * pass of the loop resolves the target host, opens a socket to port 7788, times one write-and-read
 * exchange and appends a sample to four parallel lists keyed to the probe's last radio time. An
 * optional scheduled timeout cancels the task, and the loop ends only on cancellation or an
 * exception. Whichever of onPostExecute or the version-specific onCancelled handlers runs then
 * builds a LatencyInfo from the lists, sends it with min and max over a local broadcast and shuts
 * down both executors.
 */
package com.ericsson.android.eda.edalib.action.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ericsson.android.eda.edalib.EDALib;
import com.ericsson.android.eda.edalib.data.model.speedtest.LatencyInfo;
import com.ericsson.android.eda.edalib.service.SpeedtestService;
import com.ericsson.android.eda.edalib.util.Converter;
import com.ericsson.android.eda.edalib.util.EDALogger;
import com.ericsson.android.eda.edalib.util.Validator;
import com.ericsson.android.eda.edalib.util.min_of;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("LongLogTag")
public class LatencyTask
        extends AsyncTask<Void, Void, Void> {

    /**
     * Set by the timeout and by the cancel handlers. The loop checks it before storing a sample,
     * so a reply that arrives after cancellation is dropped.
     */
    private boolean latencyInfoTaskCancelled = false;
    private final SpeedtestService.Task task;
    /**
     * One-thread pool created in the constructor. It runs the measurement Callable and is shut
     * down by whichever completion handler runs.
     */
    private ExecutorService executor;
    /**
     * Last resolved target address, reported as measurement_server. It stays null if the loop
     * never reached host resolution.
     */
    private String host_ip;
    private static final String TAG = "LatencyTask";
    private final String LOGGERTAG = TAG;
    /**
     * Static, so each new LatencyTask replaces the logger used by every instance.
     */
    public static EDALogger logger;
    /**
     * Timeout scheduler, created only when the action is automotive.
     */
    private ScheduledExecutorService clipper;
    /**
     * These four lists are parallel: index i in each describes one sample as radio time,
     * wall-clock time, latency and payload size. They are recreated at the start of every
     * doInBackground.
     */
    private ArrayList<Long> latency_radio_times;
    private ArrayList<Long> latency_timestamps;
    private ArrayList<Float> latency_values;
    private ArrayList<Integer> file_size;
    private long lastRadioTime;
    /**
     * Receives the Callable's return value, which is null on its only normal exit, so the logged
     * thread result is null.
     */
    private Float thread_result;



    public LatencyTask( final SpeedtestService.Task task ) {
        logger = new EDALogger();
        this.task = task;
        init();
    }

    /**
     * Arithmetic mean that returns 0.0 for a null or empty list. For example [10, 20, 30] gives
     * 20.
     */
    private float calculateAverage( ArrayList<Float> values ) {
        Log.i("EDA_app_LatencyTask", "calculateAvg");
        logger.sendLog("INFO", LOGGERTAG, "calculateAvg");
        if( values == null ) { return 0.0f; }
        int length = values.size();
        if( length == 0 ) { return 0.0f; }
        float avg = 0.0f;
        for( int i = 0; i < length; i++ ) {
            avg += values.get( i );
        }
        avg = avg / length;
        return avg;
    }

    /**
     * Returns 0.0 when there are no values, whereas calculateMin returns -1.0, so an empty run
     * reports max 0 and min -1.
     */
    private float calculateMax( ArrayList<Float> values ) {
        Log.i("EDA_app_LatencyTask", "calculateMax");
        logger.sendLog("INFO", LOGGERTAG, "calculateMax");
        if( values == null ) { return 0.0f; }
        int length = values.size();
        if( length == 0 ) { return 0.0f; }
        float max = values.get( 0 );
        for( int i = 0; i < length; i++ ) {
            if( max < values.get( i ) ) {
                max = values.get( i );
            }
        }
        return max;
    }

    private float calculateMin( ArrayList<Float> values ) {
        Log.i("EDA_app_LatencyTask", "calculateMin");
        logger.sendLog("INFO", LOGGERTAG, "calculateMin");
        if( values == null ) { return -1.0f; }
        int length = values.size();
        if( length == 0 ) { return -1.0f; }
        float min = values.get( 0 );
        for( int i = 0; i < length; i++ ) {
            if( min > values.get( i ) ) {
                min = values.get( i );
            }
        }
        return min;
    }

    /**
     * Builds the result from the shared lists. If doInBackground has not created them, the lists
     * are null and the trimming step is skipped.
     */
    private LatencyInfo createLatencyInfo() {
        Log.i("EDA_app_LatencyTask", "createLatencyInfo");
        logger.sendLog("INFO", LOGGERTAG, "createLatencyInfo");
        LatencyInfo latencyInfoResult = new LatencyInfo();
        latencyInfoResult.measurement_server = host_ip;
        // Only the first configured protocol is reported, the same element doInBackground compares
        // with TCP.
        latencyInfoResult.ud_type = String.valueOf( task.action.value.pingProtocol.get(0) );
        if ( latency_values != null && task.probe != null ) {
            // No samples collected: add a placeholder entry so the result is never empty
            if ( latency_values.size() == 0 ) {
                // The placeholder takes its radio time from the last radio when radios exist, or
                // from the wall clock when the radio list is empty. If radios exist but
                // getLastRadio is null, nothing is added and the lists stay empty.
                if ( task.probe.getRadios() != null ) {
                    if ( task.probe.getRadios().size() > 0 && task.probe.getLastRadio() != null ) {
                        latency_radio_times.add(task.probe.getLastRadio().getTime());
                        latency_timestamps.add(-1L);
                        latency_values.add(-1.0f);
                        file_size.add(56);
                    }
                    if ( task.probe.getRadios().size() == 0 ) {
                        latency_radio_times.add( System.currentTimeMillis() );
                        latency_timestamps.add( -1L );
                        latency_values.add( -1.0f );
                        file_size.add( 56 );
                    }
                }
            }
            // Computed after the placeholder is added, so a run with no real samples reports an
            // average of -1.
            latencyInfoResult.latency_average = calculateAverage( latency_values );
            Log.i("EDA_app_LatencyTask", "latency_average " + latencyInfoResult.latency_average);
        }
        latencyInfoResult.latency_list = latency_values;
        latencyInfoResult.latency_file_size = file_size;
        latencyInfoResult.latency_times_list = latency_timestamps;
        latencyInfoResult.radio_times_list = latency_radio_times;
        if( latencyInfoResult.latency_list != null ) {
            // Trim all lists to the same length
            int min = min_of.min_of_four( latencyInfoResult.radio_times_list.size(),
                    latencyInfoResult.latency_list.size(),
                    latencyInfoResult.latency_file_size.size(),
                    latencyInfoResult.latency_times_list.size() );
            latencyInfoResult.radio_times_list = latencyInfoResult.radio_times_list.subList( 0, min );
            latencyInfoResult.latency_list = latencyInfoResult.latency_list.subList( 0, min );
            latencyInfoResult.latency_file_size = latencyInfoResult.latency_file_size.subList( 0, min );
            latencyInfoResult.latency_times_list = latencyInfoResult.latency_times_list.subList( 0, min );
        }
        return latencyInfoResult;
    }

    private void init() {
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Schedules a one-shot cancellation. The first run, after secondsTimeout seconds, cancels the
     * task and shuts down its own scheduler, which stops later periodic runs, so 30 fires once
     * after 30 s. A zero or negative value makes scheduleAtFixedRate throw, which is caught here,
     * and no timeout is set.
     */
    private void setTimeout(int secondsTimeout) {
        try {
            clipper = Executors.newSingleThreadScheduledExecutor();
            Runnable runnableMethod = new Runnable() {
                @Override
                public void run() {
                    Log.i("EDA_app_LatencyTask", "timeout!");
                    logger.sendLog("INFO", LOGGERTAG, "timeout!");
                    // cancel(true) interrupts the thread blocked in latencyFuture.get, not the
                    // executor thread running the loop. That loop exits at its next isCancelled
                    // check.
                    cancel(true);
                    latencyInfoTaskCancelled = true;
                    clipper.shutdown();
                }
            };
            clipper.scheduleAtFixedRate( runnableMethod, secondsTimeout, secondsTimeout, TimeUnit.SECONDS );
        } catch ( Exception exe ) {
            exe.printStackTrace();
            Log.e("EDA_app_LatencyTask", exe.toString());
            logger.sendLog("ERROR", LOGGERTAG, exe.toString());
        }
    }

    /**
     * Min and max are taken before createLatencyInfo may add the -1 placeholder, so they cover
     * only real samples, while the average logged afterwards includes it. Nothing is sent when
     * EDALib has no context.
     */
    private void shareResult() {
        Log.i("EDA_app_LatencyTask", "shareResult");
        logger.sendLog("INFO", LOGGERTAG, "shareResult");
        Context context = EDALib.getContext();
        if( context != null ) {
            Intent local_intent = new Intent( "com.ericsson.eda.android.edalib.STORE" );
            float max = calculateMax( latency_values );
            float min = calculateMin( latency_values );
            local_intent.putExtra("task", "latency");
            local_intent.putExtra("measurement", createLatencyInfo());
            local_intent.putExtra("max", max);
            local_intent.putExtra("min", min);
            Log.i("EDA_app_LatencyTask", "min: " + min);
            Log.i("EDA_app_LatencyTask", "max: " + max);
            Log.i("EDA_app_LatencyTask", "avg: " + calculateAverage( latency_values ));
            LocalBroadcastManager.getInstance(context).sendBroadcast(local_intent);
        }
    }

    @Override
    protected Void doInBackground( Void... params ) {
        try {
            // Fresh lists for each run, shared by the Callable and the completion handlers.
            latency_radio_times = new ArrayList<>();
            latency_timestamps = new ArrayList<>();
            file_size = new ArrayList<>();
            latency_values = new ArrayList<>();
            Callable<Float> latencyTaskUDPTCP = new Callable<Float>() {
                Socket socket;
                @SuppressLint("SyntheticAccessor")
                @Override
                public Float call() throws IOException, InterruptedException {
                    // One-second delay before the first measurement.
                    Thread.sleep(1000);
                    // No iteration limit: the loop runs until the task is cancelled or an
                    // exception escapes. An exception ends call and makes latencyFuture.get throw
                    // ExecutionException.
                    while ( !isCancelled()  ) {
                        if ( !task.action.value.ping_host.isEmpty() && Validator.isValidIp( task.action.value.ping_host ) ) {
                            host_ip = InetAddress.getByName( task.action.value.ping_host ).getCanonicalHostName();
                        } else {
                            String host = task.config.url.replace("http://", "").replace("https://", "");
                            host_ip = InetAddress.getByName(host).getCanonicalHostName();
                        }
                        // Round trip: send a 56-byte payload and wait for the reply
                        socket = new Socket();
                        // Connect is bounded to 3000 ms. No read timeout is set, so the read below
                        // blocks until data or a stream error arrives, and isCancelled is
                        // rechecked only afterwards.
                        socket.connect( new InetSocketAddress( host_ip, 7788 ), 3000 );
                        OutputStream writeStream = socket.getOutputStream();
                        PrintWriter printWriter = new PrintWriter( writeStream, true );
                        InputStream readStream = socket.getInputStream();
                        StringBuilder data = new StringBuilder();
                        int i = 0;
                        while (i < 56) {
                            data.append("@");
                            i++;
                        }
                        byte[] byteArray = new byte[56];
                        long latencyStartTime = System.nanoTime();
                        // Timing starts just before the write. println appends a line separator
                        // and flushes through autoflush, so the bytes sent are the 56 characters
                        // plus that separator.
                        printWriter.println( data.toString() );
                        // A single read of up to 56 bytes, so the first bytes to arrive stop the
                        // clock even if the reply is partial. A return of -1 at end of stream
                        // records nothing.
                        int incoming = readStream.read( byteArray );
                        if ( incoming > 0 ) {
                            long latencyDiffTime = System.nanoTime() - latencyStartTime;
                            if ( !latencyInfoTaskCancelled ) {
                                if ( task.probe != null ) {
                                    if ( task.probe.getRadios() != null ) {
                                        if ( task.probe.getRadios().size() > 0 && task.probe.getLastRadio() != null ) {
                                            lastRadioTime = task.probe.getLastRadio().getTime();
                                            // At most one sample per distinct radio time. If the
                                            // last radio's time already appears in the list, this
                                            // reply is discarded.
                                            if ( !latency_radio_times.contains( lastRadioTime ) ) {
                                                latency_values.add( Converter.toMs( latencyDiffTime ) );
                                                latency_radio_times.add( task.probe.getLastRadio().getTime() );
                                                latency_timestamps.add( System.currentTimeMillis() );
                                                file_size.add( 56 );
                                            }
                                        } else {
                                            // With no radios or no last radio, the probe is asked
                                            // for a location result first. The sample is then kept
                                            // if a last radio exists, without the duplicate check
                                            // above.
                                            task.probe.edaLocationResult( null );
                                            if ( task.probe.getLastRadio() != null ) {
                                                latency_values.add( Converter.toMs( latencyDiffTime ) );
                                                latency_radio_times.add( task.probe.getLastRadio().getTime() );
                                                latency_timestamps.add( System.currentTimeMillis() );
                                                file_size.add( 56 );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only on the normal path. An exception from resolution, connect
                        // or read leaves call before the socket is closed here.
                        socket.close();
                    }
                    Log.i("EDA_app_LatencyTask", "here5");
                    logger.sendLog("ERROR", LOGGERTAG, "here5");
                    // On SDK 24 and lower the framework's onCancelled(Void) does nothing beyond
                    // logging, so the result is shared by calling the no-arg handler directly.
                    // That call runs on this executor thread, not the main thread.
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                        onCancelled();
                    }
                    return null;
                }
            };
            Future<Float> latencyFuture = null;
            // Only TCP starts the measurement. Any other first protocol leaves the future null, so
            // doInBackground returns at once and a result holding only the placeholder is shared.
            if ( task.action.value.pingProtocol.get(0).equals( "TCP" ) ) {
                latencyFuture = executor.submit( latencyTaskUDPTCP );
            }
            // The timeout is armed after submission, with task.remaining_time taken as seconds.
            if (task.action.value.automotive) {
                setTimeout(task.remaining_time);
            }
            if ( latencyFuture != null ) {
                Log.i("EDA_app_LatencyTask", "future != null");
                // Blocks this AsyncTask thread until the loop ends. A timeout's cancel(true)
                // interrupts this wait with InterruptedException, which is caught below.
                thread_result = latencyFuture.get();
            }
        } catch( Exception exe ) {
            exe.printStackTrace();
            Log.e("EDA_app_LatencyTask", exe.toString());
            Log.i("EDA_app_LatencyTask", "isCancelled() 2:" + isCancelled());
            Log.e("EDA_app_LatencyTask", String.valueOf(exe.getCause()));
            logger.sendLog("ERROR", LOGGERTAG, exe.toString());
        }
        return null;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel. It acts from SDK 25 on.
     * Versions at or below 24 are handled in the no-arg onCancelled.
     */
    @Override
    protected void onCancelled( Void result ) {
        Log.i("EDA_app_LatencyTask", "onCancelled(void)");
        logger.sendLog("INFO", LOGGERTAG, "onCancelled(void)");
        // This override does not call super, so the framework never reaches the no-arg onCancelled
        // from here. The version split keeps the two handlers from both sharing a result.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ) {
            latencyInfoTaskCancelled = true;
            Log.i("EDA_app_LatencyTask", "thread result: " + thread_result);
            logger.sendLog("INFO", LOGGERTAG, "thread result: " + thread_result);
            shareResult();
            if( clipper != null ) {
                if( !clipper.isShutdown() ) {
                    clipper.shutdown();
                }
            }
            if( executor != null ) {
                if( !executor.isShutdown() ) {
                    executor.shutdown();
                }
            }
        }
    }

    /**
     * Reached only when the task was not cancelled: with no TCP protocol, or after the loop ended
     * through an exception.
     */
    @Override
    protected void onPostExecute( Void result ) {
        super.onPostExecute( result );
        Log.i("EDA_app_LatencyTask", "onPostExecute");
        logger.sendLog("INFO", LOGGERTAG, "onPostExecute");
        shareResult();
        if( clipper != null ) {
            if( !clipper.isShutdown() ) {
                clipper.shutdown();
            }
        }
        if( executor != null ) {
            if( !executor.isShutdown() ) {
                executor.shutdown();
            }
        }
    }

    @SuppressLint("LogConditional")
    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.i("EDA_app_LatencyTask", "onCancelled");
        logger.sendLog("INFO", LOGGERTAG, "onCancelled");
        // Acts only on SDK 24 and lower, where the Callable calls it after its loop exits.
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.N ) {
            latencyInfoTaskCancelled = true;
            Log.i("EDA_app_LatencyTask", "thread result: " + thread_result);
            logger.sendLog("INFO", LOGGERTAG, "thread result: " + thread_result);
            shareResult();
            if( clipper != null ) {
                if( !clipper.isShutdown() ) {
                    clipper.shutdown();
                }
            }
            if( executor != null ) {
                if( !executor.isShutdown() ) {
                    executor.shutdown();
                }
            }
        }
    }
}
