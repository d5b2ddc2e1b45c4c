package com.almeren.client.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device description sent to the server: its properties, its primary id and every identifier
 * gathered for it.
 */
public class Credentials {
    private String carrier;
    private String os;
    private String make;
    private String model;
    private String osVersion;
    private String primaryIdType;
    private String primaryId;
    private boolean newUser;
    private final List<Identifier> identifiers = new ArrayList<>();

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getPrimaryIdType() {
        return primaryIdType;
    }

    public void setPrimaryIdType(String primaryIdType) {
        this.primaryIdType = primaryIdType;
    }

    public String getPrimaryId() {
        return primaryId;
    }

    public void setPrimaryId(String primaryId) {
        this.primaryId = primaryId;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public void addIdentifier(Identifier identifier) {
        identifiers.add(identifier);
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("carrier", carrier);
            json.put("os", os);
            json.put("make", make);
            json.put("model", model);
            json.put("osVersion", osVersion);
            json.put("primaryIdType", primaryIdType);
            json.put("primaryId", primaryId);
            json.put("newUser", newUser);
            json.put("identifiers", Identifier.toJsonArray(identifiers));
        } catch (JSONException e) {
            AgentLog.e("Credentials", "Error converting credentials to json", e);
        }
        return json.toString();
    }
}
