package com.yandex.mapkit.geometry;

/**
 * Stand-in for Yandex MapKit's {@code Geometry} (not served by Maven Central). Only the
 * bounding-box form is made here.
 */
public class Geometry {
    private final BoundingBox boundingBox;

    private Geometry(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public static Geometry fromBoundingBox(BoundingBox boundingBox) {
        return new Geometry(boundingBox);
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
