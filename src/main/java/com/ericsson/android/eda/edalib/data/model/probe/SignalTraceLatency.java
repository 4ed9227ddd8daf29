/*
 * Measures round-trip latency to the configured server on a background thread by sending a
 * 500-character line over TCP and timing the first reply. Each kept sample goes into three shared
 * static lists, and ProbeService.getLatencyInfo is called after every attempt, successful or not.
 */
package com.ericsson.android.eda.edalib.data.model.probe;

import android.os.AsyncTask;
import android.util.Log;

import com.ericsson.android.eda.edalib.rest.config.ServerConfig;
import com.ericsson.android.eda.edalib.rest.schedule.Action;
import com.ericsson.android.eda.edalib.service.ProbeService;
import com.ericsson.android.eda.edalib.util.Converter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;

public class SignalTraceLatency extends AsyncTask<Void, Void, Void> {

    private static final String TAG = SignalTraceLatency.class.getSimpleName();

    /**
     * Static, so all tasks append to the same lists; the same index in each list describes one
     * sample.
     */
    public static LinkedList<Long> latency_timestamps = new LinkedList<>();
    public static LinkedList<Float> latency_values = new LinkedList<>();
    public static LinkedList<Integer> file_size = new LinkedList<>();

    private ServerConfig server_config;

    public ProbeService probe;
    public Action action;

    public static String host_ip = "";

    /**
     * Leaves action, server_config and probe null, so doInBackground needs the three-argument
     * constructor.
     */
    public SignalTraceLatency()
    {

    }

    public SignalTraceLatency(Action action, ServerConfig server_config, ProbeService probe) {
        Log.i("EDA_app_" + TAG, "SignalTraceLatency");
        this.action = action;
        this.server_config = server_config;
        this.probe = probe;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.i("EDA_app_" + TAG, "collectLatencyInfo");

        Socket socket = null;
        try {
            // After the scheme is stripped, the url must be a bare host name or address that
            // getByName can resolve.
            String url = server_config.url.replace("http://", "");
            url = url.replace("https://", "");
            InetAddress ipAddress = InetAddress.getByName(url);
            host_ip = ipAddress.getCanonicalHostName();

            socket = new Socket();
            // Connects to port 7788 with a 2000 ms connect timeout; no read timeout is set, so the
            // read below waits until data arrives or the connection closes.
            socket.connect(new InetSocketAddress(host_ip, 7788), 2000);

            OutputStream out = socket.getOutputStream();
            PrintWriter output = new PrintWriter(out, true);
            InputStream input = socket.getInputStream();
            byte[] buffer = new byte[500];

            StringBuilder payload = new StringBuilder();
            for (int i = 0; i < buffer.length; i++)
                payload.append("@");

            // time at the beginning
            long startNanos = System.nanoTime();
            output.println(payload.toString());

            int read = 0;
            // wait for answer
            read = input.read(buffer);

            if (read > 0) {
                // time at the end
                long endNanos = System.nanoTime();

                // save latency
                if (probe.getRadios().size() > 0) {
                    // A sample is kept only when the probe has at least one radio and a non-null
                    // last radio; file_size records the fixed payload length of 500.
                    if (probe.getLastRadio() != null) {
                        latency_values.add(Converter.toMs(endNanos - startNanos));
                        latency_timestamps.add(System.currentTimeMillis());
                        file_size.add(500);
                    }
                }
            }

            socket.close();

            probe.getLatencyInfo();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EDA_app_" + TAG, e.toString());
            if (socket != null) {
                try { socket.close(); } catch (Exception ignored) { }
            }
            probe.getLatencyInfo();
        }

        return null;
    }
}
