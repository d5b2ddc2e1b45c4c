package com.almeren.client.android;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored location as it is uploaded.
 */
class LocationRecord implements JsonSerializable {
    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;
    private String provider;
    private String providerType;

    public LocationRecord(double latitude, double longitude, float accuracy, long time,
                          String provider, String providerType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
        this.provider = provider;
        this.providerType = providerType;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("accuracy", accuracy);
            json.put("time", time);
            json.put("provider", provider);
            json.put("providerType", providerType);
        } catch (JSONException e) {
            AgentLog.e("PlacedAgent", "Failed to create JSON String for Location", e);
        }
        return json;
    }

    public static JSONArray toJsonArray(List<LocationRecord> locations) {
        JSONArray json = new JSONArray();
        for (LocationRecord location : locations) {
            json.put(location.toJson());
        }
        return json;
    }
}
