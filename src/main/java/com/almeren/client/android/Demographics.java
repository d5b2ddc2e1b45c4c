package com.almeren.client.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's demographics as they are sent to the server.
 */
class Demographics {
    private final PlacedTypes.Gender gender;

    Demographics(PlacedTypes.Gender gender) {
        this.gender = gender;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("gender", gender == null ? null : gender.name());
        } catch (JSONException e) {
            AgentLog.e("Demographics", "Error converting demographics to json", e);
        }
        return json.toString();
    }
}
