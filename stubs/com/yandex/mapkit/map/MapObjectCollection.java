package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Yandex MapKit's {@code MapObjectCollection} (not served by Maven Central): a group
 * of map objects, itself a map object. The children are kept in the order they were added.
 */
public class MapObjectCollection extends MapObject {
    private final List<MapObject> children = new ArrayList<>();

    MapObjectCollection(MapObjectCollection parent) {
        super(parent);
    }

    public MapObjectCollection addCollection() {
        return add(new MapObjectCollection(this));
    }

    /**
     * A placemark at (0, 0) without an icon.
     */
    public PlacemarkMapObject addPlacemark() {
        return add(new PlacemarkMapObject(this, new Point(0.0, 0.0), null));
    }

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image) {
        return add(new PlacemarkMapObject(this, point, image));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(this, polyline));
    }

    public PolygonMapObject addPolygon(Polygon polygon) {
        return add(new PolygonMapObject(this, polygon));
    }

    public CircleMapObject addCircle(Circle circle) {
        return add(new CircleMapObject(this, circle));
    }

    /**
     * Takes a child off the map; it (and, for a collection, everything in it) becomes invalid.
     *
     * @throws IllegalArgumentException when the object is not a child of this collection
     */
    public void remove(MapObject mapObject) {
        synchronized (children) {
            if (!children.remove(mapObject)) {
                throw new IllegalArgumentException("The map object is not in this collection");
            }
        }
        mapObject.markRemoved();
    }

    /**
     * Takes every child off the map.
     */
    public void clear() {
        List<MapObject> removed;
        synchronized (children) {
            removed = new ArrayList<>(children);
            children.clear();
        }
        for (MapObject child : removed) {
            child.markRemoved();
        }
    }

    /**
     * The children now on the map, in the order they were added (a copy).
     */
    public List<MapObject> getChildren() {
        synchronized (children) {
            return Collections.unmodifiableList(new ArrayList<>(children));
        }
    }

    private <T extends MapObject> T add(T mapObject) {
        synchronized (children) {
            children.add(mapObject);
        }
        return mapObject;
    }
}
