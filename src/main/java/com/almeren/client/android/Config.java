package com.almeren.client.android;

/**
 * Thresholds of the activity recognition.
 */
final class Config {
    /** Fewest accelerometer readings per second for a classification. */
    static final int minAccelerometerHz = 5;

    /**
     * Peak magnitude below which a phone counts as stationary: above a still phone's spectrum,
     * below walking's 5.
     */
    static final float stationaryMagnitudeThreshold = 2.5f;

    private Config() {
    }
}
