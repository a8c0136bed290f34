package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.views.MapView;

import app.map.MapSettings;

/**
 * The OSM map used when the taxi service does not allow custom map providers: it draws the
 * fallback (secondary) tile source from the map settings instead of the primary one.
 */
public class OsmFallbackMapView extends OsmMapView {

    public OsmFallbackMapView(Context context) {
        super(context);
    }

    @Override
    protected void configureMapView(MapView mapView) {
        super.configureMapView(mapView);
        mapView.setTileSource(MapSettings.getInstance().getSecondaryTileSource());
    }
}
