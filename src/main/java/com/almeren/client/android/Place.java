/*
 * Holds one place's provider, identifier, coordinates, name, category, address parts and stable
 * id, and converts lists of places to and from JSON arrays with one object per place. Writing
 * skips any place whose object cannot be built and returns null for a null or empty list. Reading
 * takes JSON text, reads every value as a string and converts coordinates with Double.valueOf. On
 * a JSON error it stops and returns the places read so far.
 */
package com.almeren.client.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Place {
	private String provider;
	private String identifier; 
	private Double latitude;    
	private Double longitude;   
	private String name;        
	private String category;    
	private String street;      
	private String city;        
	private String state;       
	private String zip;         
	private String stableId; 
	
	
	static final Place instance = new Place();
	
	
	public Place(){}
	
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}
	public String getStableId() {
		return stableId;
	}
	public void setStableId(String stableId) {
		this.stableId = stableId;
	}
	
	
	/**
	 * Returns null rather than an empty array for a null or empty list. A JSONObject given null
	 * for a key drops that key, so PlaceQuery output then has no place field.
	 */
	public static JSONArray toJsonArray(List<Place> places) {
		JSONArray jsonArray = null;
		if(places != null && places.size() > 0) {
			jsonArray = new JSONArray();
			for(Place place : places) {
				try {
					JSONObject json = new JSONObject();
					json.put("provider", place.getProvider());
					json.put("identifier", place.getIdentifier());
					// A null coordinate leaves the key out. NaN or infinity makes put throw, so
					// that place is logged and skipped while the rest continue.
					json.put("latitude", place.getLatitude());
					json.put("longitude", place.getLongitude());
					json.put("name", place.getName());
					json.put("category", place.getCategory());
					json.put("street", place.getStreet());
					json.put("city", place.getCity());
					json.put("state", place.getState());
					json.put("zip", place.getZip());
					json.put("stableId", place.getStableId());
					
					jsonArray.put(json);
				}
				catch(JSONException e) {
					AgentLog.e("PlacedAgent", "Error creating Places JSON.", e);
				}
			}
		}
		return jsonArray;
	}
	/**
	 * Never returns null: a null or empty string gives an empty list.
	 */
	public static List<Place> fromJsonArray(String json) {
		List<Place> places = new ArrayList<Place>();
		if(!TextUtils.isEmpty(json)) {
			try {
				JSONArray array = new JSONArray(json);
				for(int i = 0; i < array.length(); i++) {
					// An element that is not an object throws, which ends the whole parse with
					// only the earlier places in the list.
					JSONObject o = array.getJSONObject(i);
					JSONArray keys = o.names();
					
					Place place = new Place();
					
					// An empty object has no names, so keys is null.
					for(int j = 0; keys != null && j < keys.length(); j++) {
						String key = keys.getString(j);
						// getString turns numbers into text, so latitude 40.5 arrives as "40.5"
						// and Double.valueOf turns it back into 40.5.
						String value = o.getString(keys.getString(j));
						
						// Each known key is checked on its own. Keys not listed are ignored, and
						// the fields they would set stay null.
						if(key.equals("provider")) {
							place.setProvider(value);
						}
						if(key.equals("identifier")) {
							place.setIdentifier(value);
						}
						if(key.equals("latitude")) {
							place.setLatitude(Double.valueOf(value));
						}
						if(key.equals("longitude")) {
							place.setLongitude(Double.valueOf(value));
						}
						if(key.equals("name")) {
							place.setName(value);
						}
						if(key.equals("category")) {
							place.setCategory(value);
						}
						if(key.equals("street")) {
							place.setStreet(value);
						}
						if(key.equals("city")) {
							place.setCity(value);
						}
						if(key.equals("state")) {
							place.setState(value);
						}
						if(key.equals("zip")) {
							place.setZip(value);
						}
						if(key.equals("stableId")) {
							place.setStableId(value);
						}
					}
					
					places.add(place);
				}
			} catch (JSONException e) {
				AgentLog.e("PlacedAgent", "Error Parsing JSON to Places.", e);
			}
		}
		return places;
	}
}
