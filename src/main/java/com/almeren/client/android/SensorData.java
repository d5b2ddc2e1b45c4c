/*
 * Holds one sensor record: a type, a time and a list of Identifier attributes. toJson writes
 * these, and fromCursor reads them from a row whose attribute column holds the identifiers as JSON
 * text. Accuracy, timestamp and values are kept on the object, but toJson never writes them.
 */
package com.almeren.client.android;

import android.database.Cursor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SensorData implements JsonSerializable {
	String type;
	Long time;
	List<Identifier> attributes;

	private int accuracy; 
	private long timestamp;
	private float[] values;
	
	
	public SensorData(){
		
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("time", this.time);
			json.put("type", this.type);
			// The key "attribute" matches the cursor column name that fromCursor reads.
			json.put("attribute", getAttributesArray());
		} catch (JSONException e) {
			AgentLog.e("PlacedAgent", "Failed to create JSON String for Sensor", e);
		}
		return json;
	}
	
	public static SensorData fromCursor(Cursor c) {
		SensorData data = new SensorData();
		data.setType(c.getString(c.getColumnIndexOrThrow("type")));
		data.setAttributesString(c.getString(c.getColumnIndexOrThrow("attribute"))); 
		data.setTime(c.getLong(c.getColumnIndexOrThrow("time")));
		return data;
	}
	
	/**
	 * Writes one JSON object per record, in list order.
	 */
	public static JSONArray toJsonArray(List<SensorData> sensors) {
		JSONArray json = new JSONArray();
		for(SensorData sensor : sensors) {
			json.put(sensor.toJson());
		}
		return json;
	}
	
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}
	public int getAccuracy() {
		return this.accuracy;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Copies the array so later changes by the caller do not reach this object; a null array
	 * throws NullPointerException. getValues hands back the stored copy itself.
	 */
	public void setValues(float[] values) {
		 this.values = values.clone();
	}
	public float[] getValues() {
		return this.values;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public List<Identifier> getAttributes() {
		return attributes;
	}
	public void setAttributes(List<Identifier> attributes) {
		this.attributes = attributes;
	}
	public String getAttributesString() {
		return Identifier.toJsonString(getAttributes());
	}
	public void setAttributesString(String attributesJson) {
		setAttributes(Identifier.fromJsonString(attributesJson));
	}
	public JSONArray getAttributesArray() {
		return Identifier.toJsonArray(getAttributes());
	}
}
