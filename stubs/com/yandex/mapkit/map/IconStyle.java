package com.yandex.mapkit.map;

import android.graphics.PointF;

/**
 * Stand-in for Yandex MapKit's {@code IconStyle} (not served by Maven Central): where the icon sits
 * on its point, as fractions of the icon's width and height.
 */
public class IconStyle {
    private PointF anchor;

    public IconStyle() {
    }

    public IconStyle setAnchor(PointF anchor) {
        this.anchor = anchor;
        return this;
    }

    public PointF getAnchor() {
        return anchor;
    }
}
