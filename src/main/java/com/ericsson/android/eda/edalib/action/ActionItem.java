/*
 * Maps each measurement action to the canonical name of the service class that runs it, where four
 * speed actions share one service.
 */
package com.ericsson.android.eda.edalib.action;

import com.ericsson.android.eda.edalib.service.SignalTraceService;
import com.ericsson.android.eda.edalib.service.SpeedtestService;

public enum ActionItem {
    SIGNAL_TRACE(SignalTraceService.class.getCanonicalName()),
    DOWNLINK(SpeedtestService.class.getCanonicalName()),
    UPLINK(SpeedtestService.class.getCanonicalName()),
    LATENCY(SpeedtestService.class.getCanonicalName()),
    SPEEDTEST(SpeedtestService.class.getCanonicalName()),
    /**
     * Carries no service, so getService returns null here.
     */
    WEB_MEASUREMENT(null);

    private final String service;
    ActionItem(String service) {
        this.service = service;
    }

    String getService() {
        return service;
    }
}
