package com.zenrenix.taxophone.provider.geocoding_provider.models;

/**
 * A point to geocode.
 */
public class GeoPosition {
    private Double latitude;
    private Double longitude;

    public double getLatitude() {
        return latitude != null ? latitude : 0.0;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude != null ? longitude : 0.0;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean withCoordinates() {
        return latitude != null && longitude != null;
    }
}
