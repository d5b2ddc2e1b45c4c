/*
 * Classifies a window of accelerometer samples as walking (0), stationary (1) or unknown (2).
 * classify keeps samples whose accuracy is 1 and checks there are enough of them at a high enough
 * rate. It then turns each x, y, z reading into one magnitude and passes that series to
 * computeMagnitudeSpectrum for a real FFT. The strongest non-DC bin gives a frequency and a
 * height, which classifyByFrequency maps to a code. Each outcome of classify is logged and
 * recorded through Analytics under "activity", with the name taken from activityName.
 */
package com.almeren.client.android;

import org.jtransforms.fft.FloatFFT_1D;

import java.util.ArrayList;
import java.util.List;

class ActivityRecognizer {

    private static final String tag = "ActivityRecognizer";

    public static int classify(List<SensorData> accelData) {
        int activity;

        // keep only readings with accuracy 1
        List<SensorData> filter = new ArrayList<>();
        if (accelData != null && !accelData.isEmpty()) {
            for (SensorData a : accelData) {
                if (a.getAccuracy() == 1)
                    filter.add(a);
            }
        }
        // With fewer than two samples the duration below would be zero, so the method returns
        // unknown (2) before anything divides by it.
        if (filter.size() < 2) {
            AgentLog.debug(tag, "Activity: unknown less than 2 data points");
            Analytics.record("activity", "unknown");
            return 2;
        }

        // Times are divided by 1000 to give seconds, so they are taken as milliseconds. Only the
        // first and last kept samples set the window length.
        float duration = (filter.get(filter.size() - 1).getTime() - filter.get(0).getTime()) / 1000f;
        AgentLog.debug(tag, "# total accelerometer readings: ", filter.size());

        // require at least Config.minAccelerometerHz readings per second
        if (filter.size() < Config.minAccelerometerHz * duration) {
            // Example: if Config.minAccelerometerHz were 20, a 2.5 s window needs at least 50
            // samples, and 49 ends here as unknown.
            AgentLog.debug(tag, "Activity: unknown, frequency less than ", Config.minAccelerometerHz + "Hz in " + filter.size() + " readings");
            Analytics.record("activity", "unknown");
            return 2;
        }

        AgentLog.debug(tag, "duration (sec): ", duration);

        // compute force magnitude
        float[] acceleration = new float[filter.size()];
        for (int i = 0; i < acceleration.length; i++) {
            // Euclidean length of the three axis values. A steady reading gives a near-constant
            // series whose energy falls into the DC bin at index 0.
            acceleration[i] = (float) Math.sqrt(
                    filter.get(i).getValues()[0] * filter.get(i).getValues()[0]
                            + filter.get(i).getValues()[1] * filter.get(i).getValues()[1]
                            + filter.get(i).getValues()[2] * filter.get(i).getValues()[2]);
        }
        float[] fftOut = computeMagnitudeSpectrum(acceleration);
        // find the peak, skipping the DC component at index 0
        int outMaxIdx = 0;
        float max = 0;
        // max starts at 0 and only indices above 0 may replace it, so the DC term is never chosen.
        // If no later bin is above 0, the index stays 0 and both frequency and magnitude are 0.
        for (int i = 0; i < fftOut.length; i++) {
            if (fftOut[i] > max) {
                if (i > 0) {
                    max = fftOut[i];
                    outMaxIdx = i;
                }
            }
        }
        // Bin k over a window of T seconds is taken as k/T Hz. Example: bin 3 in a 2.5 s window
        // gives 1.2 Hz.
        float fundamentalFreq = outMaxIdx / duration;
        activity = classifyByFrequency(fundamentalFreq, max);

        AgentLog.debug(tag, "Activity: ", activity);
        Analytics.record("activity", activityName(activity));
        return activity;
    }

    // 0 = walking, 1 = stationary, 2 = unknown
    private static int classifyByFrequency(float fundamentalFreq, float maxMagnitude) {
        AgentLog.debug(tag, "fundamental freq: ", fundamentalFreq);
        AgentLog.debug(tag, "magnitude: ", maxMagnitude);

        int activity;
        // Walking needs a peak above 5 at a frequency strictly between 0.8 and 2.0 Hz. Example:
        // 1.2 Hz at magnitude 8 gives 0. Otherwise a peak below
        // Config.stationaryMagnitudeThreshold gives 1, and anything else gives 2.
        if (maxMagnitude > 5 && fundamentalFreq < 2.0 && fundamentalFreq > 0.8)
            activity = 0;

        else if (maxMagnitude < Config.stationaryMagnitudeThreshold)
            activity = 1;

        else
            activity = 2;

        return activity;
    }

    private static float[] computeMagnitudeSpectrum(float[] realSamples) {

        // realForward overwrites its array in place, so the clone below keeps the caller's
        // magnitudes intact.
        FloatFFT_1D transformer = new FloatFFT_1D(realSamples.length);
        float[] toTransform = realSamples.clone();
        transformer.realForward(toTransform);

        // In the packed output, index 0 holds the DC real part and index 1 another real term.
        // After that, bin k keeps its real and imaginary parts at 2k and 2k+1. Keeping n/2 bins,
        // for example 50 from 100 samples, never reads past the array.
        float[] magnitudeSpectrum = new float[realSamples.length / 2];

        for (int i = 0; i < magnitudeSpectrum.length; i++) {
            if (i == 0) {
                // Note the fourier transform on real-only data contains a fully real first frequency
                // magnitude (dc), followed by a frequency magnitude composed of pure real and imaginary
                // parts.
                // To facilitate easier processing of this data (i.e. we don't need to special case the
                // first index) we compute a 'magnitude' from the first real value of the result.
                magnitudeSpectrum[i] = toTransform[0];
            } else {
                magnitudeSpectrum[i] = (float) Math.sqrt(
                        toTransform[i * 2] * toTransform[i * 2]
                                + toTransform[i * 2 + 1] * toTransform[i * 2 + 1]);
            }
        }

        return magnitudeSpectrum;
    }

    /**
     * Codes outside 0 to 2 match no case and return null.
     */
    private static String activityName(int activity) {
        String act = null;
        switch (activity) {
            case 0: {
                act = "walking";
                break;
            }
            case 1: {
                act = "stationary";
                break;
            }
            case 2: {
                act = "unknown";
                break;
            }
        }
        return act;
    }
}
