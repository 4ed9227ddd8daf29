package com.ericsson.android.eda.edalib.util;

import java.util.regex.Pattern;

/**
 * Input checks.
 */
public class Validator {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private Validator() {
    }

    /**
     * True for a dotted IPv4 address such as "10.0.0.1"; host names and null give false.
     */
    public static boolean isValidIp(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
