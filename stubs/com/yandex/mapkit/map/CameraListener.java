package com.yandex.mapkit.map;

/**
 * Stand-in for Yandex MapKit's {@code CameraListener} (not served by Maven Central): told of every
 * camera move; finished is true once the move has ended.
 */
public interface CameraListener {
    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason reason, boolean finished);
}
