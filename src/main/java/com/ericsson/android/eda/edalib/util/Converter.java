package com.ericsson.android.eda.edalib.util;

import java.io.File;
import java.io.IOException;

import okio.BufferedSource;
import okio.Okio;

/**
 * Unit conversions for the speed and latency tests. Test file sizes are whole MiB, as the uplink
 * buffers are sized (size * 1024 * 1024).
 */
public class Converter {

    private Converter() {
    }

    /** Size in MiB to bytes; sizes past the int range (2048 MiB and up) give Integer.MAX_VALUE. */
    public static int toBytes(int sizeMB) {
        return (int) Math.min((long) sizeMB * 1024 * 1024, Integer.MAX_VALUE);
    }

    /** The whole content of a file, as bytes. */
    public static byte[] toBytes(File file) throws IOException {
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readByteArray();
        }
    }

    /** Size in MiB to the name of the test file served for it, e.g. 100 gives "100MB.bin". */
    public static String toFileName(int sizeMB) {
        return sizeMB + "MB.bin";
    }

    /** Bytes per millisecond to megabits (10^6 bits) per second. */
    public static float toMbps(long bytesPerMs) {
        return toMbps((float) bytesPerMs);
    }

    /** Bytes per millisecond to megabits (10^6 bits) per second. */
    public static float toMbps(float bytesPerMs) {
        return bytesPerMs * 8 * 1000 / 1000000f;
    }

    /** Nanoseconds to milliseconds. */
    public static float toMs(long nanos) {
        return nanos / 1000000f;
    }
}
