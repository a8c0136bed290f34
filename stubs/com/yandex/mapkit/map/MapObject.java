package com.yandex.mapkit.map;

/**
 * Stand-in for Yandex MapKit's {@code MapObject} (not served by Maven Central): something placed
 * on the map, kept in memory. An object stays valid until it is removed from its collection, that
 * collection is cleared, or the collection itself becomes invalid.
 */
public class MapObject {
    private final MapObjectCollection parent;
    private boolean removed;
    private float zIndex;
    private boolean visible = true;
    private Object userData;

    MapObject(MapObjectCollection parent) {
        this.parent = parent;
    }

    public boolean isValid() {
        return !removed && (parent == null || parent.isValid());
    }

    public MapObjectCollection getParent() {
        return parent;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public Object getUserData() {
        return userData;
    }

    void markRemoved() {
        removed = true;
    }
}
