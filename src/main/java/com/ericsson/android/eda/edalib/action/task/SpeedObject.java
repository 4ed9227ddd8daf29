package com.ericsson.android.eda.edalib.action.task;

/**
 * Holds one speed reading in Mbps with its timestamp and the time of the radio sample it belongs to.
 */
public class SpeedObject {
    float speed;
    long radio_time;
    long time;

    public SpeedObject(long timestamp, float speedMbps, long elapsed) {
        this.time = timestamp;
        this.speed = speedMbps;
        this.radio_time = elapsed;
    }

}
