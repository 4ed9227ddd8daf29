/*
 * Stands in for the IoT hub that MqttService's DeviceClient (iot-device-client, IotHubClientProtocol.MQTT) connects to:
 * a Moquette MQTT broker with TLS on port 8883 for the host name iothub.example. The sign-in hands each device the
 * connection string "HostName=iothub.example;DeviceId=<EDA id>;SharedAccessKey=<key>"; the broker lets a device in only
 * when its MQTT password is a SharedAccessSignature made with that key for iothub.example/devices/<id>.
 * Through the control interface it calls a direct method on a device ($iothub/methods/POST/<name>/?$rid=<n>) and returns
 * the device's reply ($iothub/methods/res/<status>/?$rid=<n>), and sends cloud-to-device messages such as the PMM events
 * and PMM settings (devices/<id>/messages/devicebound/...).
 */
package stubs;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.moquette.BrokerConstants;
import io.moquette.broker.RoutingResults;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class IotHub {

    static final String HOST = "iothub.example";
    private static final Pattern METHOD_REPLY = Pattern.compile("\\$iothub/methods/res/(\\d+)/\\?\\$rid=(\\d+)");

    private final byte[] hubKey = Sas.newKey();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<ObjectNode>> methodReplies = new ConcurrentHashMap<>();
    private final AtomicInteger requestId = new AtomicInteger();
    private Server broker;

    String deviceKey(String deviceId) {
        return Base64.getEncoder().encodeToString(Sas.hmac(hubKey, deviceId));
    }

    String connectionString(String deviceId) {
        return "HostName=" + HOST + ";DeviceId=" + deviceId + ";SharedAccessKey=" + deviceKey(deviceId);
    }

    void start(int sslPort, Path keyStore) throws IOException {
        Properties config = new Properties();
        config.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        config.setProperty(BrokerConstants.PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        config.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        config.setProperty(BrokerConstants.SSL_PORT_PROPERTY_NAME, String.valueOf(sslPort));
        config.setProperty(BrokerConstants.JKS_PATH_PROPERTY_NAME, keyStore.toString());
        config.setProperty(BrokerConstants.KEY_STORE_TYPE, "pkcs12");
        config.setProperty(BrokerConstants.KEY_STORE_PASSWORD_PROPERTY_NAME, StandIns.STORE_PASSWORD);
        config.setProperty(BrokerConstants.KEY_MANAGER_PASSWORD_PROPERTY_NAME, StandIns.STORE_PASSWORD);
        config.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        config.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        config.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(config), List.of(new Listener()), null, this::authenticate, new IAuthorizatorPolicy() {
            // Any client may publish to and subscribe to any topic here, unlike Azure IoT Hub,
            // which limits a device to its own devices/<id>/... and $iothub/... topics.
            @Override
            public boolean canWrite(Topic topic, String user, String client) {
                return true;
            }

            @Override
            public boolean canRead(Topic topic, String user, String client) {
                return true;
            }
        });
    }

    private boolean authenticate(String clientId, String username, byte[] password) {
        String refused;
        if (username == null || !username.startsWith(HOST + "/" + clientId + "/")) {
            refused = "user name is not " + HOST + "/" + clientId + "/...";
        } else {
            refused = Sas.check(password == null ? null : new String(password, StandardCharsets.UTF_8),
                    HOST + "/devices/" + clientId, Base64.getDecoder().decode(deviceKey(clientId)), null);
        }
        StandIns.record("iothub", "CONNECT", HOST, "/devices/" + clientId, refused == null ? 0 : 401,
                refused == null ? "device signed in" : "refused: " + refused);
        return refused == null;
    }

    ArrayNode devices() {
        ArrayNode list = StandIns.JSON.createArrayNode();
        devices.forEach((id, since) -> list.addObject().put("device", id).put("connected_since", since));
        return list;
    }

    private String pick(String device) {
        if (device == null || device.isEmpty()) {
            if (devices.size() != 1) {
                throw new IllegalArgumentException("name the device (?device=<id>); connected: " + devices.keySet());
            }
            return devices.keySet().iterator().next();
        }
        return device;
    }

    private RoutingResults publish(String topic, byte[] payload) {
        return broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(payload))
                .build(), "iothub-standin");
    }

    /** Calls a direct method on the device and waits for its reply. */
    ObjectNode callMethod(String device, String method, String payload, int timeoutSeconds) throws Exception {
        String deviceId = pick(device);
        String rid = String.valueOf(requestId.incrementAndGet());
        CompletableFuture<ObjectNode> reply = new CompletableFuture<>();
        methodReplies.put(rid, reply);
        String topic = "$iothub/methods/POST/" + method + "/?$rid=" + rid;
        StandIns.record("iothub", "METHOD", HOST, "/devices/" + deviceId + "/" + method, 0, "payload " + payload);
        publish(topic, payload.getBytes(StandardCharsets.UTF_8));
        ObjectNode result;
        try {
            result = reply.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            result = StandIns.JSON.createObjectNode().put("error", "no reply within " + timeoutSeconds + " s");
        } finally {
            methodReplies.remove(rid);
        }
        result.put("method", method);
        System.out.println("[iothub] direct method " + method + " on " + deviceId + " -> " + result);
        return result;
    }

    /** Sends a cloud-to-device message (e.g. a PMM event) to the device. */
    ObjectNode sendMessage(String device, byte[] payload, int timeoutSeconds) throws Exception {
        String deviceId = pick(device);
        String id = URLEncoder.encode(deviceId, StandardCharsets.UTF_8);
        String topic = "devices/" + id + "/messages/devicebound/%24.mid=" + UUID.randomUUID()
                + "&%24.to=%2Fdevices%2F" + id + "%2Fmessages%2FdeviceBound";
        StandIns.record("iothub", "MESSAGE", HOST, "/devices/" + deviceId + "/messages/devicebound", 0,
                new String(payload, StandardCharsets.UTF_8));
        RoutingResults routing = publish(topic, payload);
        ObjectNode result = StandIns.JSON.createObjectNode().put("device", deviceId).put("topic", topic);
        try {
            routing.completableFuture().get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            result.put("error", "not handed to the device within " + timeoutSeconds + " s");
        }
        // Nothing is queued here: a device that is not connected gets this error and the message
        // is dropped. Azure IoT Hub instead keeps cloud-to-device messages queued for the device
        // until it connects or they expire.
        if (routing.isAllFailed() || !devices.containsKey(deviceId)) {
            result.put("error", "device " + deviceId + " is not connected");
        }
        System.out.println("[iothub] cloud-to-device message to " + deviceId + " -> " + result);
        return result;
    }

    private class Listener extends AbstractInterceptHandler {

        @Override
        public String getID() {
            return "iothub-standin";
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            devices.put(msg.getClientID(), java.time.Instant.now().toString());
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            devices.remove(msg.getClientID());
            StandIns.record("iothub", "DISCONNECT", HOST, "/devices/" + msg.getClientID(), 0, null);
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            devices.remove(msg.getClientID());
            StandIns.record("iothub", "DISCONNECT", HOST, "/devices/" + msg.getClientID(), 0, "connection lost");
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            StandIns.record("iothub", "SUBSCRIBE", HOST, msg.getTopicFilter(), 0, "by " + msg.getClientID());
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            try {
                String topic = msg.getTopicName();
                byte[] bytes = new byte[msg.getPayload().readableBytes()];
                msg.getPayload().getBytes(msg.getPayload().readerIndex(), bytes);
                String payload = new String(bytes, StandardCharsets.UTF_8);
                Matcher reply = METHOD_REPLY.matcher(topic);
                if (reply.matches()) {
                    CompletableFuture<ObjectNode> waiting = methodReplies.get(reply.group(2));
                    if (waiting != null) {
                        waiting.complete(StandIns.JSON.createObjectNode()
                                .put("device", msg.getClientID())
                                .put("rid", reply.group(2))
                                .put("status", Integer.parseInt(reply.group(1)))
                                .put("payload", payload));
                    }
                }
                if (!"iothub-standin".equals(msg.getClientID())) {
                    StandIns.record("iothub", "PUBLISH", HOST, topic, 0, "by " + msg.getClientID() + ": " + payload);
                }
            } finally {
                super.onPublish(msg);
            }
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }

        @Override
        public Class<?>[] getInterceptedMessageTypes() {
            return ALL_MESSAGE_TYPES;
        }
    }
}
