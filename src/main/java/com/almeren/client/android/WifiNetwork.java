/*
 * Holds one Wi-Fi network's SSID, BSSID, signal strength and connected flag, and converts it to
 * and from JSON or from an Android ScanResult. fromJson sets only the keys that are present. A
 * value of the wrong type stops reading but keeps the fields already set. toString leaves out
 * strength.
 */
package com.almeren.client.android;

import android.net.wifi.ScanResult;

import org.json.JSONException;
import org.json.JSONObject;

class WifiNetwork {
	private String ssid;
	private String bssid;
	private int strength;
	private boolean connected;
	
	public WifiNetwork(){}

	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public String getBssid() {
		return bssid;
	}
	public void setBssid(String bssid) {
		this.bssid = bssid;
	}
	public void setStrength(int strength) {
		this.strength = strength;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("ssid", this.ssid);
			json.put("bssid", this.bssid);
			// strength and connected are primitives, so they are always written, as 0 and false
			// when never set.
			json.put("strength", this.strength);
			json.put("connected", this.connected);
		} catch (JSONException e) {
			AgentLog.e("DomainWifi", "Error converting domain wifi to json", e);
		}
		
		return json;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("SSID: ").append(this.ssid);
		sb.append(", BSSID: ").append(this.bssid);
		sb.append(", CONNECTED: ").append(this.connected);
		sb.append("}");
		return sb.toString();
	}
	
	public static WifiNetwork fromJson(JSONObject json) {
		WifiNetwork wifi = new WifiNetwork();
		try {
			// A missing key leaves its default: null for the names, 0 for strength and false for
			// connected.
			if(json.has("ssid")) {
				wifi.setSsid(json.getString("ssid"));
			}
			if(json.has("bssid")) {
				wifi.setBssid(json.getString("bssid"));
			}
			if(json.has("strength")) {
				wifi.setStrength(json.getInt("strength"));
			}
			if(json.has("connected")) {
				wifi.setConnected(json.getBoolean("connected"));
			}
		} catch (JSONException e) {
			AgentLog.e("DomainWifi", "Error converting domain wifi from json", e);
		}
	
		return wifi;
	}
	/**
	 * Copies SSID, BSSID and level, which is the signal level in dBm. connected stays false for
	 * scanned networks.
	 */
	public static WifiNetwork fromScanResult(ScanResult scanResult) {
		WifiNetwork wifi = new WifiNetwork();
		wifi.setSsid(scanResult.SSID);
		wifi.setBssid(scanResult.BSSID);
		wifi.setStrength(scanResult.level);
		return wifi;
	}
	
	
}
