package com.yandex.mapkit.map;

/**
 * Stand-in for Yandex MapKit's {@code GestureFocusPointMode} (not served by Maven Central): which
 * gestures pivot on the gesture focus point.
 */
public enum GestureFocusPointMode {
    AFFECTS_ALL_GESTURES
}
