package com.ericsson.android.eda;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The stand-ins' control interface (stubs/README.md): what they received, and what they send. */
final class StandInControl {

    private StandInControl() {
    }

    static String get(String path) throws Exception {
        return call("GET", path, null);
    }

    static String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        in.transferTo(text);
        return text.toString(StandardCharsets.UTF_8);
    }

    /** The sequence number the next request will get, for requests(stub, since). */
    static int next() throws Exception {
        String all = get("/requests");
        int at = all.lastIndexOf("\"seq\":");
        return at < 0 ? 0 : Integer.parseInt(all.substring(at + 6, all.indexOf(',', at))) + 1;
    }

    /** The requests a stand-in received since the given sequence number, as JSON. */
    static String requests(String stub, int since) throws Exception {
        return get("/requests?stub=" + stub + "&since=" + since);
    }
}
