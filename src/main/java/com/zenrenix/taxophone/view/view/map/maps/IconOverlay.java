package com.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * The pulsing circle the OSM map draws at the departure while a crew is searched: a marker whose
 * icon is redrawn at a growing radius, in pixels.
 */
public class IconOverlay extends Marker {
    private int radius;

    public IconOverlay(MapView mapView) {
        super(mapView);
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
