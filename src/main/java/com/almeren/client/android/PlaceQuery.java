/*
 * Models one location query: coordinates, candidate places, check-ins, times and an offline flag.
 * It is written as a JSON object and rebuilt from JSON text or from a database row. A row's data
 * column holds the JSON, and its sync column is copied in separately; toJson never writes sync.
 * Nested place lists are written as real arrays but read back as their JSON text, which
 * Place.fromJsonArray parses again.
 */
package com.almeren.client.android;

import android.database.Cursor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlaceQuery implements JsonSerializable {
	private Double latitude;
    private Double longitude;
    private List<Place> place;
    private List<Place> checkins;
    private Long time;
    private Long checkinTime;
    private Boolean offlineCheckin;
    private String sync;
    
    
    @Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("place", Place.toJsonArray(place));
			// Written under "checkin", the same key fromJson reads.
			json.put("checkin", Place.toJsonArray(checkins));
			json.put("time", time);
			json.put("checkinTime", checkinTime);
			json.put("offlineCheckin", offlineCheckin);
		} catch (JSONException e) {
			AgentLog.e("PlacedAgent", "Failed to create JSON String for Place Query", e);
		}
		return json;
	}
    
    public static PlaceQuery fromJson(String json){
    	PlaceQuery placeQuery = new PlaceQuery();
    	try {
			JSONObject o = new JSONObject(json);
			JSONArray keys = o.names();
			for(int j = 0; j < keys.length(); j++) {
				String key = keys.getString(j);
				// getString returns a nested array as its JSON text, which Place.fromJsonArray
				// parses again. Boolean.valueOf gives true only for "true" in any letter case and
				// false for anything else.
				String value = o.getString(keys.getString(j));
				if(key.equals("latitude")) {
					placeQuery.setLatitude(Double.valueOf(value));
				}
				if(key.equals("longitude")) {
					placeQuery.setLongitude(Double.valueOf(value));
				}
				if(key.equals("place")) {
					placeQuery.setPlace(Place.fromJsonArray(value));
				}
				if(key.equals("checkin")) {
					placeQuery.setCheckins(Place.fromJsonArray(value));
				}
				if(key.equals("time")) {
					placeQuery.setTime(Long.valueOf(value));
				}
				if(key.equals("checkinTime")) {
					placeQuery.setCheckinTime(Long.valueOf(value));
				}
				if(key.equals("offlineCheckin")) {
					placeQuery.setOfflineCheckin(Boolean.valueOf(value));
				}
			}

		} catch (JSONException e) {
			AgentLog.e("PlacedAgent", "Failed to create Place Query model from JSON", e);
		}
    	return  placeQuery;
    }
    
    /**
     * Keeps the list order in the array, one object per query.
     */
    public static JSONArray toJsonArray(List<PlaceQuery> placeQueries){
    	JSONArray jsonArray = new JSONArray();
		for(PlaceQuery placeQuery : placeQueries) {
			jsonArray.put(placeQuery.toJson());
		}
    	return  jsonArray;
    }
    
    /**
     * Throws IllegalArgumentException if the row has no data or sync column.
     */
    public static PlaceQuery fromCursor(Cursor c) {
		String data = c.getString(c.getColumnIndexOrThrow("data"));
		PlaceQuery placeQuery = PlaceQuery.fromJson(data);
		placeQuery.setSync(c.getString(c.getColumnIndexOrThrow("sync")));
		return placeQuery;
	}
    
    
	public void setSync(String sync) {
		this.sync = sync;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setPlace(List<Place> place) {
		this.place = place;
	}

	public void setCheckins(List<Place> checkins) {
		this.checkins = checkins;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public void setCheckinTime(Long checkinTime) {
		this.checkinTime = checkinTime;
	}

	public void setOfflineCheckin(Boolean offlineCheckin) {
		this.offlineCheckin = offlineCheckin;
	}  
}
