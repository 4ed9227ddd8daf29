/*
 * Reply of the remote activation call, carrying the code, eda_id, activation code, response
 * message, version strings and a nested Subscriptions object.
 */
package com.ericsson.android.eda.edalib.rest.auth;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Retrofit data model for auto activation functionality
 */

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoActivation {
    public String code;
    public String eda_id;
    public String actCode;
    public String response_message;
    public String android_current;
    public String android_update;
    public Subscriptions subscriptions;
}
