package com.zenrenix.taxophone.provider.geocoding_provider.models;

import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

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


    /**
     * When the geocoding of this point was asked for (ms since the epoch); copied to the address
     * it gives, so an overtaken answer can be dropped.
     */
    private long geocodeStartTime;

    public GeoPosition() {
    }

    /**
     * The map point to geocode, with the time its geocoding was asked for.
     */
    public GeoPosition(MapGeoPosition position) {
        this.latitude = position.getLatitude();
        this.longitude = position.getLongitude();
        this.geocodeStartTime = position.getGeocodeStartTime();
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }
}
