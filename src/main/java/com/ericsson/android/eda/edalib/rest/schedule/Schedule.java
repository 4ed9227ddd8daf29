package com.ericsson.android.eda.edalib.rest.schedule;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Wrapper object for retrofit mapping of schedule policies
 */

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule {
    public List<Action> policies;
}
