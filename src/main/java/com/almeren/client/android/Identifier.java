package com.almeren.client.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A typed value, such as a device identifier or a record's attribute. Lists are written as
 * [{"type":…,"value":…}].
 */
class Identifier {
    private final String type;
    private final String value;

    public Identifier(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null list gives an empty array.
     */
    public static JSONArray toJsonArray(List<Identifier> identifiers) {
        JSONArray array = new JSONArray();
        if (identifiers != null) {
            for (Identifier identifier : identifiers) {
                JSONObject json = new JSONObject();
                try {
                    json.put("type", identifier.getType());
                    json.put("value", identifier.getValue());
                } catch (JSONException e) {
                    AgentLog.e("Identifier", "Error converting identifier to json", e);
                }
                array.put(json);
            }
        }
        return array;
    }

    public static String toJsonString(List<Identifier> identifiers) {
        return toJsonArray(identifiers).toString();
    }

    /**
     * Null, empty or malformed text gives an empty list.
     */
    public static List<Identifier> fromJsonString(String json) {
        List<Identifier> identifiers = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    identifiers.add(new Identifier(o.optString("type", null), o.optString("value", null)));
                }
            } catch (JSONException e) {
                AgentLog.e("Identifier", "Error parsing identifiers", e);
            }
        }
        return identifiers;
    }
}
