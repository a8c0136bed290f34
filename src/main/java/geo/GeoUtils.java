/*
 * Plane and sphere geometry on latitude and longitude in degrees, with the Earth taken as a sphere
 * of radius 6371 km. distance is the haversine core that containsPoint, isSameLocation and the
 * LatLng overload build on, and isInCity passes an Android Location and a city's polygon and
 * circle into containsPoint. computeOffset and midpointLocation compute new points on the sphere.
 * The class keeps no state beyond its constants.
 */
package geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import java.util.List;

public abstract class GeoUtils {
    private static final double EARTH_RADIUS_METERS = 6371000.0;
    /** Points closer than this count as the same location. */
    private static final double SAME_LOCATION_METERS = 1.0;

    /**
     * Great-circle distance in metres.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // a is the haversine of the central angle, between 0 and 1 for valid coordinates.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The central angle times the radius gives the arc length: one degree of latitude apart
        // gives 6371000 × π/180 ≈ 111195 m.
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Inside the polygon when it has at least three points, else inside the circle.
     */
    public static boolean containsPoint(double latitude, double longitude, List<double[]> polygon, CityInfo.CityCircle circle) {
        if (polygon != null && polygon.size() >= 3) {
            boolean inside = false;
            // Ray casting over polygon points stored as [latitude, longitude]. j trails i, so each
            // edge (j, i) is tested once, including the closing edge from the last point to the
            // first.
            for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
                double[] a = polygon.get(i);
                double[] b = polygon.get(j);
                // The edge must straddle the point's longitude. The strict comparison counts a
                // vertex on that longitude for only one of its two edges, and it ensures b[1]
                // differs from a[1] before dividing. Each edge whose latitude at that longitude
                // lies above the point flips the parity.
                if ((a[1] > longitude) != (b[1] > longitude)
                        && latitude < (b[0] - a[0]) * (longitude - a[1]) / (b[1] - a[1]) + a[0]) {
                    inside = !inside;
                }
            }
            return inside;
        }
        // A null polygon or one with fewer than three points falls back to the circle. A null
        // circle or a circle without a centre gives false, and the radius is compared in metres.
        return circle != null && circle.centerExists()
                && distance(latitude, longitude, circle.getLatitude(), circle.getLongitude()) <= circle.getRadius();
    }

    /**
     * With onlyCircle the polygon is not looked at.
     */
    public static boolean isInCity(Location location, CityInfo city, boolean onlyCircle) {
        if (location == null || city == null) {
            return false;
        }
        return containsPoint(location.getLatitude(), location.getLongitude(),
                onlyCircle ? null : city.getPolygon(), city.getCityCircle());
    }

    /**
     * Two nulls are the same location; one null is not.
     */
    public static boolean isSameLocation(LatLng first, LatLng second) {
        if (first == null || second == null) {
            return first == second;
        }
        // Strictly under one metre, so points exactly one metre apart are different locations.
        return distance(first.latitude, first.longitude, second.latitude, second.longitude) < SAME_LOCATION_METERS;
    }

    /**
     * The point distanceMeters away from the start along the great circle leaving it at
     * headingDegrees (0 north, 90 east).
     */
    public static LatLng computeOffset(LatLng from, double distanceMeters, double headingDegrees) {
        // Metres become an angle in radians: 1000 m gives about 0.000157.
        double angularDistance = distanceMeters / EARTH_RADIUS_METERS;
        double heading = Math.toRadians(headingDegrees);
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);
        double lat = Math.asin(Math.sin(fromLat) * Math.cos(angularDistance)
                + Math.cos(fromLat) * Math.sin(angularDistance) * Math.cos(heading));
        double lng = fromLng + Math.atan2(Math.sin(heading) * Math.sin(angularDistance) * Math.cos(fromLat),
                Math.cos(angularDistance) - Math.sin(fromLat) * Math.sin(lat));
        return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
    }

    /**
     * The point halfway along the great circle between the two points, as a Location.
     */
    public static Location midpointLocation(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaLambda = Math.toRadians(lon2 - lon1);
        double bx = Math.cos(phi2) * Math.cos(deltaLambda);
        double by = Math.cos(phi2) * Math.sin(deltaLambda);
        // Latitude of the midpoint, from the sum of the two points' unit vectors, with bx and by
        // the second point's components in the first point's meridian frame.
        double phi = Math.atan2(Math.sin(phi1) + Math.sin(phi2),
                Math.sqrt((Math.cos(phi1) + bx) * (Math.cos(phi1) + bx) + by * by));
        double lambda = Math.toRadians(lon1) + Math.atan2(by, Math.cos(phi1) + bx);
        Location location = new Location("");
        location.setLatitude(Math.toDegrees(phi));
        location.setLongitude(Math.toDegrees(lambda));
        return location;
    }

    /**
     * Great-circle distance in metres between two points.
     */
    public static double distance(LatLng from, LatLng to) {
        return distance(from.latitude, from.longitude, to.latitude, to.longitude);
    }
}
