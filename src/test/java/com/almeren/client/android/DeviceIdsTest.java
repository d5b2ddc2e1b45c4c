package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void primaryIdNewUserFlagAndPersistence() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        Credentials first = DeviceIds.buildDevice(app, false);
        assertEquals("android_id", first.getPrimaryIdType());
        assertEquals("android-1", first.getPrimaryId());
        assertTrue(first.isNewUser());
        assertTrue(first.toJson().contains("\"primaryId\":\"android-1\""));

        DeviceIds.applyIdentifiers(app, first);
        assertFalse(first.isNewUser());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        Credentials again = DeviceIds.buildDevice(app, false);
        assertEquals("a stored identifier wins over a missing one", "android-1", again.getPrimaryId());
        assertFalse("no advertising id now or before is no new user", again.isNewUser());
        assertEquals(randomId(first), randomId(again));

        Credentials spoofed = DeviceIds.buildDevice(app, true);
        assertEquals("random_id", spoofed.getPrimaryIdType());
        assertEquals(randomId(first), spoofed.getPrimaryId());
    }

    private static String randomId(Credentials credentials) {
        for (Identifier identifier : credentials.getIdentifiers()) {
            if (identifier.getType().equals("random_id")) {
                return identifier.getValue();
            }
        }
        return null;
    }

    @Test
    public void noAdvertisingIdWithoutPlayServices() throws Exception {
        assertNull(AdvertisingIds.getAdvertisingId(app));
        assertNull(Executors.newSingleThreadExecutor().submit(() -> AdvertisingIds.getAdvertisingId(app)).get());
    }
}
