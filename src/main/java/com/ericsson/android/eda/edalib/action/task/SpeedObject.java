package com.ericsson.android.eda.edalib.action.task;

/**
 * Holds one speed reading in Mbps with its elapsed time and timestamp.
 */
public class SpeedObject {
    float speedMbps;
    long elapsed;
    long timestamp;

    public SpeedObject(long timestamp, float speedMbps, long elapsed) {
        this.timestamp = timestamp;
        this.speedMbps = speedMbps;
        this.elapsed = elapsed;
    }

}
