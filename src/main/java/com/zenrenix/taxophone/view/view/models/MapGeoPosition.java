package com.zenrenix.taxophone.view.view.models;

import com.google.gson.annotations.SerializedName;
import org.osmdroid.util.GeoPoint;
import android.location.Location;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.ICoordinated;
import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.geometry.Point;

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

    /**
     * When geocoding of this position was asked for (ms since the epoch), so an answer that
     * arrives after a newer request can be dropped; 0 when none. Not part of the JSON.
     */
    private transient long geocodeStartTime;

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }

    /**
     * The same point for the OSM (osmdroid) map.
     */
    public GeoPoint getOmsGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

    /**
     * True when both coordinates differ by less than 0.00001 degrees (about a metre).
     */
    public boolean approximatelyEquals(MapGeoPosition other) {
        return other != null
                && Math.abs(latitude - other.latitude) < 0.00001
                && Math.abs(longitude - other.longitude) < 0.00001;
    }


    /**
     * The place of an address (or anything else placed by coordinates).
     */
    public MapGeoPosition(ICoordinated point) {
        this(point.getLatitude(), point.getLongitude());
    }

    /**
     * Where the crew is.
     */
    public MapGeoPosition(CrewInfo crew) {
        this(crew.getLatitude(), crew.getLongitude());
    }

    public MapGeoPosition(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    /**
     * A copy of the point (its geocoding time is not copied).
     */
    public MapGeoPosition(MapGeoPosition position) {
        this(position.getLatitude(), position.getLongitude());
    }

    /**
     * The same point as a Google Maps LatLng.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * The position as a Yandex MapKit point.
     */
    public Point getPoint() {
        return new Point(latitude, longitude);
    }
}
