package com.almeren.client.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognizerTest {

    /** Readings at 50 Hz over 4 s of a vertical swing of the given frequency and amplitude. */
    private static List<SensorData> readings(int count, long stepMs, double hz, double amplitude, int accuracy) {
        List<SensorData> readings = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            SensorData data = new SensorData();
            long time = i * stepMs;
            data.setTime(time);
            data.setAccuracy(accuracy);
            float z = (float) (9.81 + amplitude * Math.sin(2 * Math.PI * hz * time / 1000.0));
            data.setValues(new float[]{0, 0, z});
            readings.add(data);
        }
        return readings;
    }

    @Test
    public void walkingStationaryAndUnknown() {
        assertEquals(0, ActivityRecognizer.classify(readings(200, 20, 1.5, 3, 1)));
        assertEquals(1, ActivityRecognizer.classify(readings(200, 20, 1.5, 0, 1)));
        assertEquals("too few readings", 2, ActivityRecognizer.classify(readings(1, 20, 1.5, 3, 1)));
        assertEquals("readings of another accuracy are dropped", 2, ActivityRecognizer.classify(readings(200, 20, 1.5, 3, 3)));
        assertEquals("too sparse: 2 Hz", 2, ActivityRecognizer.classify(readings(9, 500, 1.5, 3, 1)));
        assertEquals("a fast shake is no walk", 2, ActivityRecognizer.classify(readings(200, 20, 5, 3, 1)));
    }
}
