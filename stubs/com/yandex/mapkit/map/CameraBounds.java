package com.yandex.mapkit.map;

/**
 * Stand-in for Yandex MapKit's {@code CameraBounds} (not served by Maven Central): the zoom range
 * the camera keeps to (0 to 21, the Yandex tile range).
 */
public class CameraBounds {
    private static final float MIN_ZOOM = 0.0F;
    private static final float MAX_ZOOM = 21.0F;

    CameraBounds() {
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
