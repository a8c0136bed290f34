package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Yandex MapKit's {@code PolylineBuilder} (not served by Maven Central): collects
 * points into a Polyline.
 */
public class PolylineBuilder {
    private final List<Point> points = new ArrayList<>();

    public void append(Point point) {
        points.add(point);
    }

    public Polyline build() {
        return new Polyline(points);
    }
}
