package com.yandex.mapkit.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Yandex MapKit's {@code LinearRing} (not served by Maven Central): the closed outline
 * of a polygon.
 */
public class LinearRing {
    private final List<Point> points;

    public LinearRing(List<Point> points) {
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
    }

    public List<Point> getPoints() {
        return points;
    }
}
