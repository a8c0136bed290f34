package com.yandex.mapkit;

/**
 * Stand-in for Yandex MapKit's {@code ScreenRect} (not served by Maven Central): a rectangle on the
 * map view, in pixels.
 */
public class ScreenRect {
    private final ScreenPoint topLeft;
    private final ScreenPoint bottomRight;

    public ScreenRect(ScreenPoint topLeft, ScreenPoint bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public ScreenPoint getTopLeft() {
        return topLeft;
    }

    public ScreenPoint getBottomRight() {
        return bottomRight;
    }
}
