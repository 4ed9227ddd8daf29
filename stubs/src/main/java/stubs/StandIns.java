/*
 * Stands in for every outside server the app calls, in one process (none of them can be reached from here):
 *   - HTTPS on port 443 and HTTP on port 80 for the host names in stubs/hosts, routed by the Host header to
 *     DeviceApi, Publisher, Measurement, Headspin and Weather;
 *   - the TCP latency probe on port 7788 (Measurement) and the IoT hub's MQTT over TLS on port 8883 (IotHub);
 *   - a control interface for tests and runs on http://127.0.0.1:8099 (endpoints in stubs/README.md).
 * Usage: java stubs.StandIns <stubs folder>; bash stubs/up.sh builds it, makes the certificate and starts it.
 */
package stubs;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {

    /** One stand-in behind the HTTP(S) ports. */
    interface StandIn {
        String name();

        boolean serves(String host);

        void handle(HttpExchange ex, String host) throws IOException;
    }

    static final ObjectMapper JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS).build();
    static final String STORE_PASSWORD = "changeit";
    static final int CONTROL_PORT = 8099;

    static Path dir;
    private static final List<ObjectNode> requests = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args.length > 0 ? args[0] : "stubs").toAbsolutePath();
        Path serverStore = dir.resolve("target/tls/server.p12");
        InetAddress loopback = InetAddress.getLoopbackAddress();

        IotHub iotHub = new IotHub();
        Publisher publisher = new Publisher();
        DeviceApi deviceApi = new DeviceApi(publisher, iotHub);
        Measurement measurement = new Measurement(deviceApi);
        Headspin headspin = new Headspin();
        Weather weather = new Weather();
        List<StandIn> standIns = List.of(deviceApi, publisher, measurement, headspin, weather);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 100);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext(serverStore)));
        https.createContext("/", ex -> route(standIns, ex));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 100);
        http.createContext("/", ex -> route(standIns, ex));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        measurement.startProbe(new InetSocketAddress(loopback, 7788));
        iotHub.start(8883, serverStore);

        HttpServer control = HttpServer.create(new InetSocketAddress(loopback, CONTROL_PORT), 20);
        control.createContext("/", ex -> control(ex, deviceApi, publisher, iotHub, headspin));
        control.setExecutor(Executors.newCachedThreadPool());
        control.start();

        System.out.println("stand-ins up: https 443, http 80, latency probe 7788, mqtt+tls 8883, control 127.0.0.1:" + CONTROL_PORT);
    }

    private static SSLContext serverContext(Path store) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void route(List<StandIn> standIns, HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            for (StandIn standIn : standIns) {
                if (standIn.serves(host)) {
                    standIn.handle(ex, host);
                    return;
                }
            }
            record("none", ex, host, 421, "no stand-in serves this host");
            reply(ex, 421, "text/plain", "no stand-in serves " + host);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
                // the answer had already started
            }
        } finally {
            ex.close();
        }
    }

    // ---- shared helpers ----

    static synchronized void record(String stub, HttpExchange ex, String host, int status, String note) {
        String target = ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
        record(stub, ex.getRequestMethod(), host, target, status, note);
    }

    static synchronized void record(String stub, String method, String host, String target, int status, String note) {
        ObjectNode entry = JSON.createObjectNode();
        entry.put("seq", requests.size());
        entry.put("time", Instant.now().toString());
        entry.put("stub", stub);
        entry.put("method", method);
        entry.put("host", host);
        entry.put("target", target);
        entry.put("status", status);
        if (note != null) {
            entry.put("note", note);
        }
        requests.add(entry);
        System.out.println("[" + stub + "] " + method + " " + host + (target.startsWith("/") ? "" : " ") + target + " -> " + status + (note != null ? " (" + note + ")" : ""));
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> result = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static void replyJson(HttpExchange ex, int status, JsonNode body) throws IOException {
        reply(ex, status, "application/json", JSON.writeValueAsString(body));
    }

    /** A data file under stubs/data/, without its "_about" note. */
    static JsonNode data(String name) throws IOException {
        JsonNode node = JSON.readTree(dir.resolve("data").resolve(name).toFile());
        if (node instanceof ObjectNode) {
            ((ObjectNode) node).remove("_about");
        }
        return node;
    }

    // ---- control interface (127.0.0.1:8099) ----

    private static void control(HttpExchange ex, DeviceApi deviceApi, Publisher publisher, IotHub iotHub, Headspin headspin)
            throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            String[] parts = path.substring(1).split("/");
            if (method.equals("GET") && path.equals("/health")) {
                reply(ex, 200, "text/plain", "ok");
            } else if (method.equals("GET") && path.equals("/requests")) {
                int since = Integer.parseInt(q.getOrDefault("since", "0"));
                ArrayNode list = JSON.createArrayNode();
                synchronized (StandIns.class) {
                    for (ObjectNode entry : requests.subList(Math.min(since, requests.size()), requests.size())) {
                        if (!q.containsKey("stub") || q.get("stub").equals(entry.get("stub").asText())) {
                            list.add(entry);
                        }
                    }
                }
                replyJson(ex, 200, list);
            } else if (method.equals("GET") && path.equals("/uploads")) {
                replyJson(ex, 200, publisher.records());
            } else if (method.equals("POST") && path.equals("/signatures/revoke")) {
                publisher.revoke();
                reply(ex, 200, "text/plain", "signatures issued so far are no longer accepted");
            } else if (path.equals("/policies") && method.equals("GET")) {
                replyJson(ex, 200, deviceApi.policies());
            } else if (path.equals("/policies") && method.equals("PUT")) {
                deviceApi.setPolicies(JSON.readTree(body(ex)));
                reply(ex, 200, "text/plain", "policies replaced until DELETE /policies or a restart");
            } else if (path.equals("/policies") && method.equals("DELETE")) {
                deviceApi.setPolicies(null);
                reply(ex, 200, "text/plain", "policies read from data/policies.json again");
            } else if (path.equals("/android-version") && method.equals("GET")) {
                replyJson(ex, 200, deviceApi.version());
            } else if (path.equals("/android-version") && method.equals("PUT")) {
                deviceApi.setVersion(JSON.readTree(body(ex)));
                reply(ex, 200, "text/plain", "versions replaced until DELETE /android-version or a restart");
            } else if (path.equals("/android-version") && method.equals("DELETE")) {
                deviceApi.setVersion(null);
                reply(ex, 200, "text/plain", "versions read from data/android-version.json again");
            } else if (method.equals("GET") && path.equals("/iot/devices")) {
                replyJson(ex, 200, iotHub.devices());
            } else if (method.equals("POST") && parts.length == 3 && parts[0].equals("iot") && parts[1].equals("methods")) {
                String payload = new String(body(ex), StandardCharsets.UTF_8);
                ObjectNode result = iotHub.callMethod(q.get("device"), parts[2], payload.isEmpty() ? "null" : payload,
                        Integer.parseInt(q.getOrDefault("timeout", "30")));
                replyJson(ex, result.has("error") ? 504 : 200, result);
            } else if (method.equals("POST") && path.equals("/iot/messages")) {
                ObjectNode result = iotHub.sendMessage(q.get("device"), body(ex), Integer.parseInt(q.getOrDefault("timeout", "30")));
                replyJson(ex, result.has("error") ? 504 : 200, result);
            } else if (method.equals("GET") && path.equals("/headspin/sessions")) {
                replyJson(ex, 200, headspin.list(Integer.MAX_VALUE, true));
            } else if (method.equals("POST") && path.equals("/headspin/sessions")) {
                replyJson(ex, 200, headspin.start(q.get("device_id")));
            } else if (method.equals("POST") && parts.length == 4 && parts[0].equals("headspin") && parts[3].equals("end")) {
                JsonNode session = headspin.end(parts[2]);
                if (session == null) {
                    reply(ex, 404, "text/plain", "no such session");
                } else {
                    replyJson(ex, 200, session);
                }
            } else {
                reply(ex, 404, "text/plain", "unknown control endpoint; see stubs/README.md");
            }
        } catch (IllegalArgumentException e) {
            reply(ex, 400, "text/plain", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }
}
