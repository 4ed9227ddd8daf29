/*
 * Stands in for the device API at https://{device-api,service,analytics,api}.example/device-api/ (AuthenticationEndpoints,
 * ScheduleEndpoints):
 *   GET  session, sessionplusiothub   the sign-in: "OK" with an event-hub SharedAccessSignature that Publisher accepts; the
 *                                     second also names the subscriptions (data/subscriptions.json) and the connection
 *                                     string of the IoT hub stand-in for this device;
 *   POST activate, getimsi            the licence check (a code buys a seat): no seat is ever left here, so both ALWAYS
 *                                     refuse: "FAIL ... Maximum ..." for a sold code
 *                                     with no seat left (data/licences.json), "FAIL" for any other, actCode "-1";
 *   GET  getandroidversion            current and update versions from data/android-version.json (or as set through the control interface);
 *   GET  policies                     the policies from data/policies.json (or as replaced through the control interface).
 * Query names as the app sends them: uid = activation code, password = IMSI, eda_id = EDA id.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class DeviceApi implements StandIns.StandIn {

    static final Set<String> HOSTS = Set.of("device-api.example", "service.example", "analytics.example", "api.example");
    private static final String BASE = "/device-api/";

    private final Publisher publisher;
    private final IotHub iotHub;
    private volatile JsonNode policiesOverride;
    private volatile JsonNode versionOverride;

    DeviceApi(Publisher publisher, IotHub iotHub) {
        this.publisher = publisher;
        this.iotHub = iotHub;
    }

    @Override
    public String name() {
        return "device-api";
    }

    @Override
    public boolean serves(String host) {
        return HOSTS.contains(host);
    }

    JsonNode policies() throws IOException {
        JsonNode override = policiesOverride;
        return override != null ? override : StandIns.data("policies.json");
    }

    JsonNode version() throws IOException {
        JsonNode override = versionOverride;
        return override != null ? override : StandIns.data("android-version.json");
    }

    /** A newer release of the app (the store's side): replaces the versions until null is set. */
    void setVersion(JsonNode version) {
        versionOverride = version;
    }

    void setPolicies(JsonNode policies) {
        if (policies != null && !policies.path("policies").isArray()) {
            throw new IllegalArgumentException("expected {\"policies\":[...]}");
        }
        policiesOverride = policies;
    }

    /** The server blocks ({url, download_file_path, upload_file_path}) that the policies name. */
    Set<JsonNode> policyServers() {
        Set<JsonNode> servers = new LinkedHashSet<>();
        try {
            for (JsonNode policy : policies().path("policies")) {
                for (JsonNode field : policy.path("value")) {
                    if (field.isObject() && field.has("url")) {
                        servers.add(field);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return servers;
    }

    /** Host names of the measurement servers the policies name (server urls and measurement_server). */
    Set<String> policyHosts() {
        Set<String> hosts = new LinkedHashSet<>();
        for (JsonNode server : policyServers()) {
            hosts.add(hostOf(server.path("url").asText()));
        }
        try {
            for (JsonNode policy : policies().path("policies")) {
                String custom = policy.path("value").path("measurement_server").asText("");
                if (!custom.isEmpty()) {
                    hosts.add(hostOf(custom));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hosts;
    }

    private static String hostOf(String url) {
        return url.replaceFirst("^[a-z]+://", "").replaceFirst("[:/].*$", "").toLowerCase();
    }

    @Override
    public void handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        String call = path.startsWith(BASE) ? ex.getRequestMethod() + " " + path.substring(BASE.length()) : "";
        Map<String, String> q = StandIns.query(ex);
        String uid = q.getOrDefault("uid", "");
        String edaId = q.getOrDefault("eda_id", "");
        int status = 200;
        String note = null;
        switch (call) {
            case "GET session":
            case "GET sessionplusiothub": {
                if (uid.isEmpty() || edaId.isEmpty()) {
                    note = "refused: activation code or EDA id missing";
                    StandIns.reply(ex, 200, "text/plain", "FAIL: activation code and EDA id are needed");
                } else if (call.equals("GET session")) {
                    note = "signed in " + edaId;
                    StandIns.reply(ex, 200, "text/plain", "OK " + publisher.issue());
                } else {
                    ObjectNode answer = StandIns.JSON.createObjectNode();
                    answer.put("result", "OK");
                    answer.put("eda_id", edaId);
                    answer.put("session_token", publisher.issue());
                    ObjectNode subscriptions = (ObjectNode) StandIns.data("subscriptions.json");
                    subscriptions.withObject("/pmm").put("connection_string", iotHub.connectionString(edaId));
                    answer.set("subscriptions", subscriptions);
                    note = "signed in " + edaId;
                    StandIns.replyJson(ex, 200, answer);
                }
                break;
            }
            case "POST activate": {
                String code = q.getOrDefault("activationcode", "");
                note = "licence check refused";
                boolean sold = StandIns.data("licences.json").path("codes").has(code);
                StandIns.reply(ex, 200, "text/plain", sold
                        ? "FAIL: Maximum number of activations reached for this code, no seat is left"
                        : "FAIL: unknown activation code");
                break;
            }
            case "POST getimsi": {
                StandIns.body(ex);
                ObjectNode answer = StandIns.JSON.createObjectNode();
                answer.put("code", "FAIL");
                answer.putNull("eda_id");
                answer.put("actCode", "-1");
                answer.put("response_message", "FAIL: Maximum number of activations reached, no seat is left for this device");
                note = "licence check refused";
                StandIns.replyJson(ex, 200, answer);
                break;
            }
            case "GET getandroidversion":
                StandIns.replyJson(ex, 200, version());
                break;
            case "GET policies":
                if (uid.isEmpty() || edaId.isEmpty()) {
                    status = 400;
                    StandIns.reply(ex, status, "text/plain", "uid and eda_id are needed");
                } else {
                    StandIns.replyJson(ex, 200, policies());
                }
                break;
            default:
                status = 404;
                StandIns.reply(ex, status, "text/plain", "no such device API call");
        }
        StandIns.record(name(), ex, host, status, note);
    }
}
