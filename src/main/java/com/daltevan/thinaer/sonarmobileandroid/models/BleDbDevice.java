/*
 * Holds one BLE device reading. The constructor sets all nine fields, and there are no setters, so
 * the getters only read what was given.
 */
package com.daltevan.thinaer.sonarmobileandroid.models;

/**
 * One device as the scan list, the database and the things list hold it. Gson keeps it in
 * preferences.
 */
public class BleDbDevice {

    private String id;
    private String deviceName;
    private String macId;
    /**
     * The tests write epoch milliseconds as a string into timestamp.
     */
    private String timestamp;
    /**
     * Signal strength as a negative dBm value, for example -45 for a near device and -149 for a
     * far one in the tests.
     */
    private int rssi;
    private String location;
    private String range;
    /**
     * An int flag, not a boolean; the tests compare it with AppConstants.REGISTERED and
     * AppConstants.NOT_REGISTERED.
     */
    private int isRegistered;
    private double score;

    public BleDbDevice(String id, String deviceName, String macId, String timestamp, int rssi,
                       String location, String range, int isRegistered, double score) {
        this.id = id;
        this.deviceName = deviceName;
        this.macId = macId;
        this.timestamp = timestamp;
        this.rssi = rssi;
        this.location = location;
        this.range = range;
        this.isRegistered = isRegistered;
        this.score = score;
    }

    public String getId() {
        return id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacId() {
        return macId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getRssi() {
        return rssi;
    }

    public String getLocation() {
        return location;
    }

    public String getRange() {
        return range;
    }

    /**
     * Returns the int flag as stored, not a boolean.
     */
    public int isRegistered() {
        return isRegistered;
    }

    public double getScore() {
        return score;
    }
}
