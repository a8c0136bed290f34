/*
 * Only stores the geometry, fill colour and stroke width; unlike in MapKit, setting them draws
 * nothing.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

/**
 * Stand-in for Yandex MapKit's {@code CircleMapObject} (not served by Maven Central): a filled
 * circle on the map.
 */
public class CircleMapObject extends MapObject {
    private Circle geometry;
    private int fillColor;
    private float strokeWidth;

    CircleMapObject(MapObjectCollection parent, Circle geometry) {
        super(parent);
        this.geometry = geometry;
    }

    public void setGeometry(Circle geometry) {
        this.geometry = geometry;
    }

    public Circle getGeometry() {
        return geometry;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
