package com.daltevan.thinaer.sonarmobileandroid.models;

/**
 * A place of the selected application, keyed by its deviceId. Gson keeps it in preferences.
 */
public class PlacesDevice {

    private String id;
    private String name;
    /**
     * deviceId has no getter. Gson still stores it with the others.
     */
    private String deviceId;
    private String location;
    private String lastSeen;

    public PlacesDevice(String id, String name, String deviceId, String location, String lastSeen) {
        this.id = id;
        this.name = name;
        this.deviceId = deviceId;
        this.location = location;
        this.lastSeen = lastSeen;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    /**
     * The places reply carries no distance.
     */
    public String getDistance() {
        // An empty string rather than null, so callers can show it without a null check.
        return "";
    }
}
