package com.yandex.mapkit.geometry;

import java.util.List;

/**
 * Stand-in for Yandex MapKit's {@code BoundingBoxHelper} (not served by Maven Central): the
 * smallest box holding a line's points (longitudes are not wrapped across 180°).
 */
public final class BoundingBoxHelper {
    private BoundingBoxHelper() {
    }

    /**
     * A line without points has no bounds.
     *
     * @throws IllegalArgumentException when the polyline has no points
     */
    public static BoundingBox getBounds(Polyline polyline) {
        List<Point> points = polyline.getPoints();
        if (points.isEmpty()) {
            throw new IllegalArgumentException("A polyline without points has no bounding box");
        }
        double south = Double.MAX_VALUE;
        double west = Double.MAX_VALUE;
        double north = -Double.MAX_VALUE;
        double east = -Double.MAX_VALUE;
        for (Point point : points) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
        }
        return new BoundingBox(new Point(south, west), new Point(north, east));
    }
}
