/*
 * Stands in for the event hub that AzurePublisher sends measurements to: POST https://publisher.example/dct_eh_stream1/messages
 * with "Authorization: SharedAccessSignature ..." and a body that is the gzip of an Avro object container file.
 * The signature must be one that the device API's sign-in issued (401 otherwise); the body is un-gzipped and read with a
 * generic reader (the container carries its schema); every record is kept and printed, and the answer is 201.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

class Publisher implements StandIns.StandIn {

    static final String HOST = "publisher.example";
    static final String HUB = "dct_eh_stream1";
    static final String KEY_NAME = "device-send";
    static final long TOKEN_LIFETIME_S = 24 * 3600;

    private volatile byte[] key = Sas.newKey();
    private final List<JsonNode> records = new ArrayList<>();

    @Override
    public String name() {
        return "publisher";
    }

    @Override
    public boolean serves(String host) {
        return HOST.equals(host);
    }

    /** A signature for sending to the hub, as the sign-in hands it out. */
    String issue() {
        long expiry = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_S;
        String token = Sas.sign(resource(), key, expiry, KEY_NAME);
        // the app wipes its activation when a sign-in answer contains "FAIL" anywhere
        while (token.contains("FAIL")) {
            token = Sas.sign(resource(), key, ++expiry, KEY_NAME);
        }
        return token;
    }

    /** Every signature issued so far stops being accepted. */
    void revoke() {
        key = Sas.newKey();
    }

    synchronized ArrayNode records() {
        ArrayNode list = StandIns.JSON.createArrayNode();
        list.addAll(records);
        return list;
    }

    private static String resource() {
        return "https://" + HOST + "/" + HUB;
    }

    @Override
    public void handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!ex.getRequestMethod().equals("POST") || !path.equals("/" + HUB + "/messages")) {
            StandIns.record(name(), ex, host, 404, null);
            StandIns.reply(ex, 404, "text/plain", "no such event hub endpoint");
            return;
        }
        String refused = Sas.check(ex.getRequestHeaders().getFirst("Authorization"), resource(), key, KEY_NAME);
        byte[] body = StandIns.body(ex);
        if (refused != null) {
            StandIns.record(name(), ex, host, 401, refused);
            StandIns.reply(ex, 401, "text/plain", "Unauthorized: " + refused);
            return;
        }
        List<JsonNode> got = new ArrayList<>();
        try (DataFileStream<GenericRecord> container = new DataFileStream<>(
                new GZIPInputStream(new ByteArrayInputStream(body)), new GenericDatumReader<>())) {
            for (GenericRecord record : container) {
                String text = GenericData.get().toString(record);
                try {
                    got.add(StandIns.JSON.readTree(text));
                } catch (IOException notJson) {
                    got.add(new TextNode(text));
                }
            }
        } catch (IOException e) {
            StandIns.record(name(), ex, host, 400, "not a gzipped Avro container: " + e);
            StandIns.reply(ex, 400, "text/plain", "body is not a gzipped Avro container");
            return;
        }
        synchronized (this) {
            records.addAll(got);
        }
        for (JsonNode record : got) {
            System.out.println("[publisher] record: " + record);
        }
        StandIns.record(name(), ex, host, 201, got.size() + " record(s)");
        StandIns.reply(ex, 201, null, "");
    }
}
