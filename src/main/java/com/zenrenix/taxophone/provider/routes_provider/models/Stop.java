package com.zenrenix.taxophone.provider.routes_provider.models;

/**
 * A stop of a public transport route.
 */
public class Stop {

    private long id;
    private String name;
    private double latitude;
    private double longitude;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * True when the stop has a position: zero stands for a missing coordinate.
     */
    public boolean withCoordinates() {
        return latitude != 0 && longitude != 0;
    }
}
