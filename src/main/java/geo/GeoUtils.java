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
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Inside the polygon when it has at least three points, else inside the circle.
     */
    public static boolean containsPoint(double latitude, double longitude, List<double[]> polygon, CityInfo.CityCircle circle) {
        if (polygon != null && polygon.size() >= 3) {
            boolean inside = false;
            for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
                double[] a = polygon.get(i);
                double[] b = polygon.get(j);
                if ((a[1] > longitude) != (b[1] > longitude)
                        && latitude < (b[0] - a[0]) * (longitude - a[1]) / (b[1] - a[1]) + a[0]) {
                    inside = !inside;
                }
            }
            return inside;
        }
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
        return distance(first.latitude, first.longitude, second.latitude, second.longitude) < SAME_LOCATION_METERS;
    }
}
