package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AgentDataManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AgentDataManager agent;

    @Before
    public void freshAgent() {
        ReflectionHelpers.setStaticField(AgentDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EulaManager.class, "instance", null);
        agent = AgentDataManager.getInstance(app);
    }

    @After
    public void closeDatabase() {
        agent.closeDatabase();
    }

    private static Uri table(String name) {
        return Uri.parse("content://placed/" + name);
    }

    private int count(String tableName, String selection) {
        Cursor c = agent.query(table(tableName), null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void ready() {
        EulaManager.getInstance(app).confirm("1.0");
        agent.setRegistered(true);
    }

    private static EventData event() {
        return new EventData("open", 1000L, Collections.singletonList(new Identifier("screen", "main")));
    }

    private static SensorData sensor(long time) {
        SensorData data = new SensorData();
        data.setType("accelerometer");
        data.setTime(time);
        return data;
    }

    @Test
    public void insertsWaitForTheEulaAndTheRegistrationThenStoreAndDispatch() {
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        agent.insertEvent(event());
        agent.insertLocation(location, "fused");
        EulaManager.getInstance(app).confirm("1.0");
        agent.insertEvent(event());
        assertEquals(0, count("event", null));
        assertEquals(0, count("location", null));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        agent.setRegistered(true);
        agent.insertEvent(event());
        agent.insertSensorReading(sensor(1));
        agent.insertSensorReadings(Arrays.asList(sensor(2), sensor(3)));
        agent.insertLocation(location, "fused");
        assertEquals(1, count("event", null));
        assertEquals(3, count("sensor", null));
        assertEquals(1, count("location", "provider_type = 'fused' AND latitude = 52.5"));

        Intent dispatched = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(app.getPackageName(), dispatched.getPackage());
        assertEquals(13.4, ((Location) dispatched.getParcelableExtra("location")).getLongitude(), 0);

        Cursor c = agent.query(table("sensor"), null, null, null, "_id");
        c.moveToFirst();
        SensorData stored = SensorData.fromCursor(c);
        c.close();
        assertEquals(Long.valueOf(1), stored.getTime());
        assertEquals("accelerometer", stored.getType());
    }

    @Test
    public void markSyncedByRangesDeleteOlderThanAndClearAll() {
        ready();
        for (int i = 0; i < 5; i++) {
            agent.insertEvent(event());
        }
        agent.insertSensorReading(sensor(1));
        agent.markSynced(Collections.singletonMap(table("event"), new ArrayList<>(Arrays.asList(5L, 1L, 2L, 4L))));
        assertEquals(4, count("event", "sync IS NOT NULL"));
        assertEquals(1, count("event", "_id = 3 AND sync IS NULL"));

        agent.deleteOlderThan(-60000);
        assertEquals("rows never synced stay", 1, count("event", null));
        assertEquals(1, count("sensor", null));

        agent.clearAll();
        for (String name : new String[]{"event", "sensor", "location", "query"}) {
            assertEquals(0, count(name, null));
        }
    }

    @Test
    public void buildRangesJoinsRunsAndRejectsUnsortedOrRepeatedIds() {
        List<long[]> ranges = AgentDataManager.buildRanges(Arrays.asList(1L, 2L, 3L, 53L, 54L, 67L, 68L, 69L, 70L, 127L));
        assertEquals(4, ranges.size());
        long[][] expected = {{1, 3}, {53, 54}, {67, 70}, {127, 127}};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(Arrays.equals(expected[i], ranges.get(i)));
        }
        assertTrue(AgentDataManager.buildRanges(null).isEmpty());
        for (List<Long> bad : Arrays.asList(Arrays.asList(3L, 1L), Arrays.asList(1L, 1L))) {
            try {
                AgentDataManager.buildRanges(bad);
                fail();
            } catch (IllegalArgumentException expectedError) {
                // rejected
            }
        }
    }

    @Test
    public void preferenceState() {
        assertFalse(agent.isRegistered());
        agent.setRegistered(true);
        assertTrue(agent.isRegistered());

        agent.setLastCachedSubjectKey("subject");
        assertEquals(Sha256Hex.sha256Hex("subject"), agent.getLastCachedSubjectPassword());
        agent.setLastCachedSubjectPassword("secret");
        assertEquals("secret", agent.getLastCachedSubjectPassword());

        agent.setAppKey("app-key");
        assertEquals("placed-agent-android/4.0.3/app-key/1_1.0", agent.getUserAgent());
    }
}
