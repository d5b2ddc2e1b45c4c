package com.almeren.client.android;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event record: its type, its time and its attributes.
 */
class EventData implements JsonSerializable {
    private String type;
    private Long time;
    private List<Identifier> attributes;

    public EventData(String type, Long time, List<Identifier> attributes) {
        this.type = type;
        this.time = time;
        this.attributes = attributes;
    }

    public String getType() {
        return type;
    }

    public Long getTime() {
        return time;
    }

    public List<Identifier> getAttributes() {
        return attributes;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("time", time);
            json.put("attribute", Identifier.toJsonArray(attributes));
        } catch (JSONException e) {
            AgentLog.e("PlacedAgent", "Failed to create JSON String for Event", e);
        }
        return json;
    }

    public static JSONArray toJsonArray(List<EventData> events) {
        JSONArray json = new JSONArray();
        for (EventData event : events) {
            json.put(event.toJson());
        }
        return json;
    }
}
