/*
 * Subscription block nested in Subscriptions, holding a connection string and a set of boolean
 * feature flags. Unknown JSON fields are ignored during mapping.
 */
package com.ericsson.android.eda.edalib.rest.auth;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pmm {
    public String connection_string;
    public boolean status;
    public boolean black_hole;
    public boolean mno_aggregation;
    public boolean mno_swap;
    public boolean ping_pong;
    public boolean smart_sota;
    public boolean video_quality;
}
