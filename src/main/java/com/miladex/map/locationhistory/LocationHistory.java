package com.miladex.map.locationhistory;

/**
 * The location history recorder's state that the rest of the app feeds: the battery level it
 * notes with the recorded points.
 */
public class LocationHistory {
    private static LocationHistory instance;

    private int batteryPercent = -1;

    public static LocationHistory getInstance() {
        if (instance == null) {
            instance = new LocationHistory();
        }
        return instance;
    }

    public void setBatteryPercent(int percent) {
        batteryPercent = percent;
    }

    /**
     * -1 until the first level is set.
     */
    public int getBatteryPercent() {
        return batteryPercent;
    }
}
