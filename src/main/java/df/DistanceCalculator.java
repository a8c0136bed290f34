package df;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.Random;

/**
 * Distances, bearings and centres of points on the earth, on a sphere of the mean earth radius.
 * Positions without coordinates (see MapGeoPosition.withCoordinates) and nulls are skipped.
 */
public class DistanceCalculator {
    private static final double EARTH_RADIUS_KM = 6371.0088;
    /** Two coordinates closer than this, in degrees (about 1 m), are the same place. */
    private static final double SAME_LOCATION_DEGREES = 0.00001;
    private static final Random RANDOM = new Random();

    /**
     * The side of a set of points that findExtreme looks for.
     */
    public enum Direction {
        NORTH,
        SOUTH,
        EAST,
        WEST
    }

    /**
     * Moves a marker between two points: the position at a fraction of the straight line from
     * start to end, for ValueAnimator.ofObject.
     */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {
        @Override
        public LatLng evaluate(float fraction, LatLng start, LatLng end) {
            double latitude = start.latitude + (end.latitude - start.latitude) * fraction;
            double longitude = start.longitude + (end.longitude - start.longitude) * fraction;
            return new LatLng(latitude, longitude);
        }
    }

    /**
     * The initial bearing from one point to another, in degrees clockwise from north, from 0 up
     * to 360. Two equal points give 0.
     */
    public float bearing(LatLng from, LatLng to) {
        double fromLatitude = Math.toRadians(from.latitude);
        double toLatitude = Math.toRadians(to.latitude);
        double deltaLongitude = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(deltaLongitude) * Math.cos(toLatitude);
        double x = Math.cos(fromLatitude) * Math.sin(toLatitude)
                - Math.sin(fromLatitude) * Math.cos(toLatitude) * Math.cos(deltaLongitude);
        double degrees = Math.toDegrees(Math.atan2(y, x));
        return (float) ((degrees + 360.0) % 360.0);
    }

    /**
     * Great-circle distance in kilometres (haversine).
     */
    public static double distanceKm(double latitude1, double longitude1, double latitude2, double longitude2) {
        double deltaLatitude = Math.toRadians(latitude2 - latitude1);
        double deltaLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
                * Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The point halfway along the great circle between two points.
     */
    public static MapGeoPosition midpoint(double latitude1, double longitude1, double latitude2, double longitude2) {
        double lat1 = Math.toRadians(latitude1);
        double lat2 = Math.toRadians(latitude2);
        double lon1 = Math.toRadians(longitude1);
        double deltaLongitude = Math.toRadians(longitude2 - longitude1);
        double bx = Math.cos(lat2) * Math.cos(deltaLongitude);
        double by = Math.cos(lat2) * Math.sin(deltaLongitude);
        double latitude = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
                Math.sqrt((Math.cos(lat1) + bx) * (Math.cos(lat1) + bx) + by * by));
        double longitude = lon1 + Math.atan2(by, Math.cos(lat1) + bx);
        return new MapGeoPosition(Math.toDegrees(latitude), (Math.toDegrees(longitude) + 540.0) % 360.0 - 180.0);
    }

    /**
     * The centre of the box around the positions, or null when none has coordinates.
     */
    public static LatLng getCenter(MapGeoPosition[] positions) {
        LatLng north = findExtreme(positions, Direction.NORTH);
        if (north == null) {
            return null;
        }
        LatLng south = findExtreme(positions, Direction.SOUTH);
        LatLng east = findExtreme(positions, Direction.EAST);
        LatLng west = findExtreme(positions, Direction.WEST);
        return new LatLng((north.latitude + south.latitude) / 2, (east.longitude + west.longitude) / 2);
    }

    /**
     * The northernmost, southernmost, easternmost or westernmost position; the first one wins a
     * tie. Null when no position has coordinates.
     */
    public static LatLng findExtreme(MapGeoPosition[] positions, Direction direction) {
        MapGeoPosition extreme = null;
        if (positions != null) {
            for (MapGeoPosition position : positions) {
                if (position == null || !position.withCoordinates()) {
                    continue;
                }
                if (extreme == null || isBeyond(position, extreme, direction)) {
                    extreme = position;
                }
            }
        }
        return extreme != null ? new LatLng(extreme.getLatitude(), extreme.getLongitude()) : null;
    }

    private static boolean isBeyond(MapGeoPosition position, MapGeoPosition extreme, Direction direction) {
        switch (direction) {
            case NORTH:
                return position.getLatitude() > extreme.getLatitude();
            case SOUTH:
                return position.getLatitude() < extreme.getLatitude();
            case EAST:
                return position.getLongitude() > extreme.getLongitude();
            default:
                return position.getLongitude() < extreme.getLongitude();
        }
    }

    /**
     * Both null counts as the same place, one null as different ones.
     */
    public static boolean isSameLocation(LatLng first, LatLng second) {
        if (first == null || second == null) {
            return first == second;
        }
        return isSameLocation(first.latitude, first.longitude, second.latitude, second.longitude);
    }

    /**
     * True when both coordinates differ by less than about a metre.
     */
    public static boolean isSameLocation(double latitude1, double longitude1, double latitude2, double longitude2) {
        return Math.abs(latitude1 - latitude2) < SAME_LOCATION_DEGREES
                && Math.abs(longitude1 - longitude2) < SAME_LOCATION_DEGREES;
    }

    /**
     * A point the given number of metres away from the location, in a random direction. Null for
     * a null location.
     */
    public static Location randomOffset(Location location, double distanceMeters) {
        if (location == null) {
            return null;
        }
        double angularDistance = distanceMeters / (EARTH_RADIUS_KM * 1000.0);
        double bearing = RANDOM.nextDouble() * 2 * Math.PI;
        double latitude = Math.toRadians(location.getLatitude());
        double longitude = Math.toRadians(location.getLongitude());
        double newLatitude = Math.asin(Math.sin(latitude) * Math.cos(angularDistance)
                + Math.cos(latitude) * Math.sin(angularDistance) * Math.cos(bearing));
        double newLongitude = longitude + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(latitude),
                Math.cos(angularDistance) - Math.sin(latitude) * Math.sin(newLatitude));
        Location result = new Location(location);
        result.setLatitude(Math.toDegrees(newLatitude));
        result.setLongitude((Math.toDegrees(newLongitude) + 540.0) % 360.0 - 180.0);
        return result;
    }
}
