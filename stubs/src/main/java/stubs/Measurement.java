/*
 * Stands in for the measurement servers of the speed tests: eu./us./mseu1./msusa1.measurement.example (manual test),
 * server-eu./server-us.example and every server the policies name (HttpDownlinkTask, HttpUplinkTask, Manual*Task,
 * LatencyTask, SignalTraceLatency), over https (443) and http (80):
 *   GET  <download path><N>MB.bin   sends N MiB (the name Converter.toFileName(N) gives);
 *   POST <upload path><N>MB.bin     reads the upload to its end and counts it;
 * download/upload paths: /home/si/download/, /home/si/upload/ and the policies' download_file_path/upload_file_path.
 * TCP port 7788 is the latency probe: each line received ('@' characters and a newline) is sent straight back.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Measurement implements StandIns.StandIn {

    static final Set<String> HOSTS = Set.of("eu.measurement.example", "us.measurement.example",
            "mseu1.measurement.example", "msusa1.measurement.example", "server-eu.example", "server-us.example");
    private static final Pattern FILE = Pattern.compile("(\\d+)MB\\.bin");
    private static final byte[] CHUNK = new byte[64 * 1024];

    static {
        new Random(7788).nextBytes(CHUNK);
    }

    private final DeviceApi deviceApi;

    Measurement(DeviceApi deviceApi) {
        this.deviceApi = deviceApi;
    }

    @Override
    public String name() {
        return "measurement";
    }

    @Override
    public boolean serves(String host) {
        return HOSTS.contains(host) || deviceApi.policyHosts().contains(host);
    }

    private Set<String> paths(String field, String fixed) {
        Set<String> paths = new HashSet<>();
        paths.add(fixed);
        for (JsonNode server : deviceApi.policyServers()) {
            paths.add(server.path(field).asText());
        }
        return paths;
    }

    @Override
    public void handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        String folder = path.substring(0, path.lastIndexOf('/') + 1);
        Matcher file = FILE.matcher(path.substring(folder.length()));
        boolean isFile = file.matches();
        if (ex.getRequestMethod().equals("GET") && isFile && paths("download_file_path", "/home/si/download/").contains(folder)) {
            long size = Long.parseLong(file.group(1)) * 1024 * 1024;
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, size);
            long sent = 0;
            try (OutputStream out = ex.getResponseBody()) {
                while (sent < size) {
                    int n = (int) Math.min(CHUNK.length, size - sent);
                    out.write(CHUNK, 0, n);
                    sent += n;
                }
            } catch (IOException e) {
                // the client stopped reading (its test time was up)
            }
            StandIns.record(name(), ex, host, 200, "sent " + sent + " of " + size + " bytes");
        } else if (ex.getRequestMethod().equals("POST") && isFile && paths("upload_file_path", "/home/si/upload/").contains(folder)) {
            long received = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = ex.getRequestBody()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    received += n;
                }
            } catch (IOException e) {
                StandIns.record(name(), ex, host, 0, "upload broken off after " + received + " bytes");
                return;
            }
            StandIns.record(name(), ex, host, 200, "received " + received + " bytes");
            StandIns.reply(ex, 200, "text/plain", "received " + received + " bytes");
        } else {
            StandIns.record(name(), ex, host, 404, null);
            StandIns.reply(ex, 404, "text/plain", "no such test file");
        }
    }

    /** The TCP latency probe: every line that comes in goes straight back. */
    void startProbe(InetSocketAddress address) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(address, 100);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread echo = new Thread(() -> echo(socket), "latency-echo");
                    echo.setDaemon(true);
                    echo.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "latency-probe");
        acceptor.start();
    }

    private void echo(Socket socket) {
        int lines = 0;
        String local = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            byte[] line = new byte[8192];
            int length = 0;
            for (int b; (b = in.read()) >= 0; ) {
                if (length < line.length) {
                    line[length++] = (byte) b;
                }
                if (b == '\n') {
                    out.write(line, 0, length);
                    out.flush();
                    length = 0;
                    lines++;
                }
            }
        } catch (IOException e) {
            // the prober closed its end
        }
        if (lines > 0) {
            StandIns.record(name(), "TCP", local, "", 0, lines + " probe(s) answered");
        }
    }
}
