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

    private static int known;

    /** The sequence number the next request will get, for received(stub, text, since). */
    static int next() throws Exception {
        String recent = get("/requests?since=" + known);
        int at = recent.lastIndexOf("\"seq\":");
        if (at >= 0) known = Integer.parseInt(recent.substring(at + 6, recent.indexOf(',', at))) + 1;
        return known;
    }

    /** Whether a request of the stand-in since the given sequence number holds the text. */
    static boolean received(String stub, String text, int since) {
        try {
            return get("/requests?stub=" + stub + "&since=" + since).contains(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
