package com.zenrenix.taxophone.view.view.models;

import com.google.gson.annotations.SerializedName;

/**
 * A point on the map: latitude and longitude in degrees. A coordinate of exactly 0 counts as
 * unset.
 */
public class MapGeoPosition {
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    public MapGeoPosition() {
    }

    public MapGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * true when both coordinates are set, that is neither is exactly 0.
     */
    public boolean withCoordinates() {
        return latitude != 0.0 && longitude != 0.0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MapGeoPosition)) {
            return false;
        }
        MapGeoPosition position = (MapGeoPosition) other;
        return Double.compare(position.latitude, latitude) == 0
                && Double.compare(position.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
