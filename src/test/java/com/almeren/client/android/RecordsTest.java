package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    @Test
    public void syncRequestIsNullWithoutRecordsAndCarriesThemOtherwise() throws Exception {
        SyncRequest request = new SyncRequest();
        request.setDeviceIdentifier("device-1");
        request.setCredentials(new Credentials());
        request.setEulaVersion("1.0");
        assertNull(request.toJson());

        SensorData sensor = new SensorData();
        sensor.setType("accelerometer");
        sensor.setTime(5L);
        sensor.setAttributes(Collections.singletonList(new Identifier("x", "1")));
        request.addSensor(sensor);
        request.addEvent(new EventData("open", 6L, null));
        request.addLocation(new LocationRecord(1.5, 2.5, 10f, 7L, "gps", "fused"));
        request.addPlaceQuery(new PlaceQuery());
        JSONObject json = new JSONObject(request.toJson());
        assertEquals("device-1", json.getString("deviceIdentifier"));
        assertEquals("x", json.getJSONArray("sensor").getJSONObject(0).getJSONArray("attribute").getJSONObject(0).getString("type"));
        assertEquals("open", json.getJSONArray("event").getJSONObject(0).getString("type"));
        assertEquals("fused", json.getJSONArray("location").getJSONObject(0).getString("providerType"));
        assertEquals(1, json.getJSONArray("placeQuery").length());
    }

    @Test
    public void placeAndPlaceQueryRoundTrips() {
        Place place = new Place();
        place.setName("Cafe");
        place.setLatitude(52.5);
        place.setLongitude(13.25);
        place.setStableId("s1");
        assertNull(Place.toJsonArray(new ArrayList<Place>()));
        Place back = Place.fromJsonArray(Place.toJsonArray(Arrays.asList(place)).toString()).get(0);
        assertEquals("Cafe", back.getName());
        assertEquals(13.25, back.getLongitude(), 0);
        assertNull(back.getCity());
        assertTrue(Place.fromJsonArray(null).isEmpty());

        PlaceQuery query = new PlaceQuery();
        query.setLatitude(1.0);
        query.setTime(9L);
        query.setOfflineCheckin(true);
        query.setCheckins(Arrays.asList(place));
        MatrixCursor cursor = new MatrixCursor(new String[]{"data", "sync"});
        cursor.addRow(new Object[]{query.toJson().toString(), "123"});
        cursor.moveToFirst();
        JSONObject again = PlaceQuery.fromCursor(cursor).toJson();
        cursor.close();
        assertEquals(query.toJson().toString(), again.toString());
    }

    @Test
    public void sensorDataAndWifiNetworkJson() throws Exception {
        MatrixCursor cursor = new MatrixCursor(new String[]{"type", "attribute", "time"});
        cursor.addRow(new Object[]{"light", "[{\"type\":\"lux\",\"value\":\"40\"}]", 77L});
        cursor.moveToFirst();
        SensorData sensor = SensorData.fromCursor(cursor);
        cursor.close();
        assertEquals("40", sensor.getAttributes().get(0).getValue());
        JSONObject json = sensor.toJson();
        assertEquals(77L, json.getLong("time"));
        assertEquals("lux", json.getJSONArray("attribute").getJSONObject(0).getString("type"));

        WifiNetwork wifi = new WifiNetwork();
        wifi.setSsid("home");
        wifi.setStrength(-40);
        wifi.setConnected(true);
        JSONObject wifiJson = wifi.toJson();
        assertFalse(wifiJson.has("bssid"));
        assertEquals(wifiJson.toString(), WifiNetwork.fromJson(wifiJson).toJson().toString());
    }

    @Test
    public void identifiersShaTimedRunnableAndUserConversion() {
        List<Identifier> ids = Identifier.fromJsonString(Identifier.toJsonString(Arrays.asList(new Identifier("a", "1"))));
        assertEquals("a", ids.get(0).getType());
        assertTrue(Identifier.fromJsonString("not json").isEmpty());

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Sha256Hex.sha256Hex("abc"));
        assertEquals("", Sha256Hex.sha256Hex(null));

        final int[] runs = {0};
        new TimedRunnable(new NamedRunnable() {
            @Override
            public String getName() {
                return "count";
            }

            @Override
            public void run() {
                runs[0]++;
            }
        }).run();
        assertEquals(1, runs[0]);

        UserBuilder user = new UserBuilder().setId(7).setEmail("a@b.c").setEmailOptIn(true);
        UserBuilder back = (UserBuilder) new UserDto().fromModel(user).toModel();
        assertEquals(7, back.getId());
        assertEquals("a@b.c", back.getEmail());
        assertTrue(back.isEmailOptIn());
        assertFalse(back.isEmailVerified());
    }
}
