/*
 * Gathers one upload batch: device identity, batch key, an agreement version, a battery model, and
 * lists of location, sensor, event and place-query records. The add methods create each list on
 * first use, so a getter returns null until something is added. toJson writes everything into one
 * JSON object and returns its text, or null when every record list is missing or empty.
 */
package com.almeren.client.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SyncRequest implements JsonSerializable {
	private String deviceIdentifier;
	private Credentials device;
	private String eulaVersion;
	private String batchKey;
	private String batteryModel;
	private List<LocationRecord> locations;
	private List<SensorData> sensors;
	private List<EventData> events;
	private List<PlaceQuery> placeQueries;
	
	
	public SyncRequest() {}
	
	// Returns null when there is nothing to sync.
	@Override
	public String toJson() {
		// Only a non-empty record list clears this flag, and device fields alone do not. So a
		// request with just a device identifier and a batch key yields null.
		boolean isEmpty = true;
		JSONObject json = new JSONObject();
		try {
			json.put("deviceIdentifier", deviceIdentifier);
			json.put("batchKey", batchKey);
			// A null value removes the key, so absent credentials leave no device field.
			json.put("device", (device == null) ? null : device.toJson());
            json.put("eulaVersion", eulaVersion);
            json.put("batteryModel", batteryModel);
			if(getLocations() != null) {
				if(getLocations().size() > 0) {
					isEmpty = false;
					json.put("location", LocationRecord.toJsonArray(getLocations()));
				}
			}
			if(getSensors() != null) {
				if(getSensors().size() > 0) {
					isEmpty = false;
					json.put("sensor", SensorData.toJsonArray(getSensors()));
				}
				
			}
			if(getEvents() != null) {
				if(getEvents().size() > 0) {
					isEmpty = false;
					json.put("event", EventData.toJsonArray(getEvents()));
				}
				
			}
			if(getPlaceQueries() != null) {
				if(getPlaceQueries().size() > 0) {
					isEmpty = false;
					json.put("placeQuery", PlaceQuery.toJsonArray(getPlaceQueries()));
				}
				
			}
		} catch (JSONException e) {
			AgentLog.e("PlacedAgent", "Failed to create JSON String for Sync", e);
		}
		// If put throws midway after a list has cleared the flag, the fields written so far are
		// still returned.
		if(isEmpty) {
			return null;
		}else {
			return json.toString();
		}
			
	}
	
	
	public void setDeviceIdentifier(String deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}
	public void setCredentials(Credentials device) 
	{
		this.device = device;
	}
    public void setEulaVersion(String eulaVersion) {
        this.eulaVersion = eulaVersion;
    }
	public List<LocationRecord> getLocations() {
		return locations;
	}
	/**
	 * Creates the list on first add, so getLocations stays null for a batch with no locations, and
	 * toJson checks for that.
	 */
	public void addLocation(LocationRecord location) {
		if(this.locations == null) {
			this.locations = new ArrayList<LocationRecord>();
		}
		this.locations.add(location);
	}
	public List<SensorData> getSensors() {
		return sensors;
	}
	public void addSensor(SensorData sensor) {
		if(this.sensors == null) {
			this.sensors = new ArrayList<SensorData>();
		}
		this.sensors.add(sensor);
	}
	public List<EventData> getEvents() {
		return events;
	}
	
	public void addEvent(EventData event) {
		if(this.events == null) {
			this.events = new ArrayList<EventData>();
		}
		this.events.add(event);
	}
	public List<PlaceQuery> getPlaceQueries() {
		return placeQueries;
	}
	public void addPlaceQuery(PlaceQuery placeQuery) {
		if(this.placeQueries == null) {
			this.placeQueries = new ArrayList<PlaceQuery>();
		}
		this.placeQueries.add(placeQuery);
	}
	public void setBatchKey(String batchKey) {
		this.batchKey = batchKey;
	}
	public void setBatteryModel(String batteryModel) {
		this.batteryModel = batteryModel;
	}
}
