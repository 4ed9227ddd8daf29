/*
 * Not a server itself: the shared access signatures of the stand-ins. The device API's sign-in issues them for the
 * event hub (Publisher checks them on every upload), and the IoT hub stand-in checks the ones the device client
 * makes from the SharedAccessKey in its connection string. Form: "SharedAccessSignature sr=<resource, url-encoded in
 * ours, plain in the device client's>&sig=<url-encoded base64 HMAC-SHA256 of sr as written + "\n" + se>
 * &se=<expiry, epoch s>[&skn=<key name>]" (the fields in any order).
 */
package stubs;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Sas {

    private static final String PREFIX = "SharedAccessSignature ";

    private Sas() {
    }

    static byte[] newKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }

    static byte[] hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sign(String resource, byte[] key, long expiry, String keyName) {
        String sr = URLEncoder.encode(resource, StandardCharsets.UTF_8);
        String sig = Base64.getEncoder().encodeToString(hmac(key, sr + "\n" + expiry));
        return PREFIX + "sr=" + sr + "&sig=" + URLEncoder.encode(sig, StandardCharsets.UTF_8) + "&se=" + expiry
                + (keyName != null ? "&skn=" + keyName : "");
    }

    /** Null when the token is valid for the resource, else why not. */
    static String check(String token, String resource, byte[] key, String keyName) {
        if (token == null || !token.startsWith(PREFIX)) {
            return "no SharedAccessSignature";
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : token.substring(PREFIX.length()).trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String sr = fields.get("sr");
        String sig = fields.get("sig");
        String se = fields.get("se");
        if (sr == null || sig == null || se == null) {
            return "sr, sig or se missing";
        }
        if (keyName != null && !keyName.equals(fields.get("skn"))) {
            return "unknown key name " + fields.get("skn");
        }
        String decodedResource = URLDecoder.decode(sr, StandardCharsets.UTF_8);
        if (!decodedResource.equalsIgnoreCase(resource)) {
            return "signed for " + decodedResource + ", not " + resource;
        }
        long expiry;
        try {
            expiry = Long.parseLong(se);
        } catch (NumberFormatException e) {
            return "bad se";
        }
        if (expiry * 1000 < System.currentTimeMillis()) {
            return "expired";
        }
        // signed is sr as it stands in the token (url-encoded in ours, plain in the device client's)
        byte[] expected = hmac(key, sr + "\n" + se);
        byte[] given;
        try {
            given = Base64.getDecoder().decode(URLDecoder.decode(sig, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return "bad sig";
        }
        return MessageDigest.isEqual(expected, given) ? null : "signature does not match";
    }
}
