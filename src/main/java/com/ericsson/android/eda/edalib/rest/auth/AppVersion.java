/*
 * Holds the current and update Android version strings returned by the version check, ignoring
 * unknown JSON fields.
 */
package com.ericsson.android.eda.edalib.rest.auth;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppVersion {
    public String android_current;
    public String android_update;
}
