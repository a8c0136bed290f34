package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

/**
 * Stand-in for Yandex MapKit's {@code PolylineMapObject} (not served by Maven Central): a line on
 * the map with its colour, width (pixels) and turn radius.
 */
public class PolylineMapObject extends MapObject {
    private final Polyline geometry;
    private int strokeColor;
    private float strokeWidth;
    private float turnRadius;

    PolylineMapObject(MapObjectCollection parent, Polyline geometry) {
        super(parent);
        this.geometry = geometry;
    }

    public Polyline getGeometry() {
        return geometry;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setTurnRadius(float turnRadius) {
        this.turnRadius = turnRadius;
    }

    public float getTurnRadius() {
        return turnRadius;
    }
}
