package com.ericsson.android.eda.edalib.util;

/**
 * Values shared between services and screens.
 */
public class Constants {

    /**
     * The latest session signature ("SharedAccessSignature ..."), set when a session opens.
     */
    public static String TEMP_RESULT;

    private Constants() {
    }
}
