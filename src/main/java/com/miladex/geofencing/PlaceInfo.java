package com.miladex.geofencing;

/**
 * A watched place, stored as JSON by Gson. Two places are equal when their ids are.
 */
public class PlaceInfo {

    private String id;
    private String name;
    private double lat;
    private double lng;
    private float radius;
    private boolean arrive;
    private boolean leave;
    /** When the place was added, in milliseconds. */
    private long time;

    public PlaceInfo(String id, String name, double lat, double lng, float radius,
                     boolean arrive, boolean leave, long time) {
        this.id = id;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.arrive = arrive;
        this.leave = leave;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public float getRadius() {
        return radius;
    }

    public boolean isArrive() {
        return arrive;
    }

    public void setArrive(boolean arrive) {
        this.arrive = arrive;
    }

    public boolean isLeave() {
        return leave;
    }

    public void setLeave(boolean leave) {
        this.leave = leave;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlaceInfo)) return false;
        PlaceInfo other = (PlaceInfo) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
