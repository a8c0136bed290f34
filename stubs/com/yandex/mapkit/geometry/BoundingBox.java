package com.yandex.mapkit.geometry;

/**
 * Stand-in for Yandex MapKit's {@code BoundingBox} (not served by Maven Central): the south-west
 * and north-east corners of an area.
 */
public class BoundingBox {
    private final Point southWest;
    private final Point northEast;

    public BoundingBox(Point southWest, Point northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public Point getSouthWest() {
        return southWest;
    }

    public Point getNorthEast() {
        return northEast;
    }
}
