package com.yandex.mapkit.map;

/**
 * Stand-in for Yandex MapKit's {@code CameraUpdateReason} (not served by Maven Central). Every move
 * of this stand-in comes from the application (Map.move).
 */
public enum CameraUpdateReason {
    APPLICATION
}
