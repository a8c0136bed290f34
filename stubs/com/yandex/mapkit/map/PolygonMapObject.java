package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polygon;

/**
 * Stand-in for Yandex MapKit's {@code PolygonMapObject} (not served by Maven Central): a filled
 * area on the map.
 */
public class PolygonMapObject extends MapObject {
    private final Polygon geometry;
    private float strokeWidth;
    private int fillColor;

    PolygonMapObject(MapObjectCollection parent, Polygon geometry) {
        super(parent);
        this.geometry = geometry;
    }

    public Polygon getGeometry() {
        return geometry;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
