/*
 * Stands in for the HeadSpin API that HeadspinTask polls (https://api-dev.headspin.io/v0/, "Authorization: Bearer <token>"):
 *   GET /v0/sessions?include_all=&num_sessions=   the newest sessions (only active ones unless include_all=true);
 *   GET /v0/sessions/{id}                         one session;
 *   GET /v0/sessions/{id}/timestamps              its capture-started / capture-ended times (epoch seconds).
 * Tokens it accepts are listed in data/headspin-tokens.txt (401 for others). Sessions are its own state: the control
 * interface starts one for a device id (the phone's IMEI or serial) and ends it.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Headspin implements StandIns.StandIn {

    static final String HOST = "api-dev.headspin.io";

    private final List<ObjectNode> sessions = new ArrayList<>();

    @Override
    public String name() {
        return "headspin";
    }

    @Override
    public boolean serves(String host) {
        return HOST.equals(host);
    }

    synchronized ObjectNode start(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            throw new IllegalArgumentException("device_id is needed");
        }
        ObjectNode session = StandIns.JSON.createObjectNode();
        long now = System.currentTimeMillis() / 1000;
        session.put("device_address", deviceId + "@" + HOST);
        session.put("companion_id", "");
        session.put("session_type", "capture");
        session.put("start_time", String.valueOf(now));
        session.put("state", "active");
        session.put("session_id", UUID.randomUUID().toString().replace("-", ""));
        session.put("device_id", deviceId);
        session.put("capture-started", now);
        sessions.add(session);
        System.out.println("[headspin] session started: " + session);
        return session;
    }

    synchronized ObjectNode end(String sessionId) {
        ObjectNode session = find(sessionId);
        if (session != null && session.get("state").asText().equals("active")) {
            session.put("state", "ended");
            session.put("capture-ended", System.currentTimeMillis() / 1000);
            System.out.println("[headspin] session ended: " + session);
        }
        return session;
    }

    synchronized ArrayNode list(int count, boolean includeAll) {
        ArrayNode list = StandIns.JSON.createArrayNode();
        for (int i = sessions.size() - 1; i >= 0 && list.size() < count; i--) {
            ObjectNode session = sessions.get(i);
            if (includeAll || session.get("state").asText().equals("active")) {
                list.add(view(session));
            }
        }
        return list;
    }

    private ObjectNode find(String sessionId) {
        for (ObjectNode session : sessions) {
            if (session.get("session_id").asText().equals(sessionId)) {
                return session;
            }
        }
        return null;
    }

    private static ObjectNode view(ObjectNode session) {
        ObjectNode view = session.deepCopy();
        view.remove("capture-started");
        view.remove("capture-ended");
        return view;
    }

    private static boolean tokenKnown(String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String token = authorization.substring("Bearer ".length()).trim();
        for (String line : Files.readAllLines(StandIns.dir.resolve("data/headspin-tokens.txt"))) {
            if (!line.startsWith("#") && line.trim().equals(token) && !token.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handle(HttpExchange ex, String host) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(1).split("/");
        int status = 200;
        JsonNode answer;
        if (!tokenKnown(ex.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = StandIns.JSON.createObjectNode().put("status", 401).put("message", "Unauthorized");
        } else if (!ex.getRequestMethod().equals("GET") || parts.length < 2 || !parts[0].equals("v0") || !parts[1].equals("sessions")) {
            status = 404;
            answer = StandIns.JSON.createObjectNode().put("status", 404).put("message", "Not found");
        } else if (parts.length == 2) {
            Map<String, String> q = StandIns.query(ex);
            int count = Integer.parseInt(q.getOrDefault("num_sessions", "10"));
            answer = StandIns.JSON.createObjectNode().set("sessions", list(count, "true".equals(q.get("include_all"))));
        } else {
            synchronized (this) {
                ObjectNode session = find(parts[2]);
                if (session == null || parts.length > 4 || (parts.length == 4 && !parts[3].equals("timestamps"))) {
                    status = 404;
                    answer = StandIns.JSON.createObjectNode().put("status", 404).put("message", "Not found");
                } else if (parts.length == 3) {
                    answer = view(session);
                } else {
                    ObjectNode times = StandIns.JSON.createObjectNode();
                    times.set("capture-started", session.get("capture-started"));
                    if (session.has("capture-ended")) {
                        times.set("capture-ended", session.get("capture-ended"));
                    }
                    answer = times;
                }
            }
        }
        StandIns.record(name(), ex, host, status, null);
        StandIns.replyJson(ex, status, answer);
    }
}
