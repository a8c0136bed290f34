package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.views.MapView;

import app.map.MapSettings;

/**
 * The map of the taxi service's own tile server: the OSM map drawing the primary tile source
 * from the map settings (the stored custom tile address).
 */
public class CustomMapView extends OsmMapView {

    public CustomMapView(Context context) {
        super(context);
    }

    @Override
    protected void configureMapView(MapView mapView) {
        super.configureMapView(mapView);
        mapView.setTileSource(MapSettings.getInstance().getPrimaryTileSource());
    }
}
