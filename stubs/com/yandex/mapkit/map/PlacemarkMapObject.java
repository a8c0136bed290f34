package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Yandex MapKit's {@code PlacemarkMapObject} (not served by Maven Central): an icon
 * at a point, with its anchor style, opacity and tap listeners.
 */
public class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private ImageProvider icon;
    private IconStyle iconStyle = new IconStyle();
    private float opacity = 1.0F;
    private final List<MapObjectTapListener> tapListeners = new CopyOnWriteArrayList<>();

    PlacemarkMapObject(MapObjectCollection parent, Point geometry, ImageProvider icon) {
        super(parent);
        this.geometry = geometry;
        this.icon = icon;
    }

    public void setGeometry(Point geometry) {
        this.geometry = geometry;
    }

    public Point getGeometry() {
        return geometry;
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
    }

    public ImageProvider getIcon() {
        return icon;
    }

    public void setIconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
    }

    public IconStyle getIconStyle() {
        return iconStyle;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public float getOpacity() {
        return opacity;
    }

    public void addTapListener(MapObjectTapListener tapListener) {
        tapListeners.add(tapListener);
    }

    /**
     * What MapKit does when the user taps this placemark: the listeners are asked, last added
     * first, until one handles the tap. Nothing happens for an invalid or hidden placemark.
     *
     * @return whether a listener handled the tap
     */
    public boolean tap() {
        if (!isValid() || !isVisible()) {
            return false;
        }
        for (int i = tapListeners.size() - 1; i >= 0; i--) {
            if (tapListeners.get(i).onMapObjectTap(this, geometry)) {
                return true;
            }
        }
        return false;
    }
}
