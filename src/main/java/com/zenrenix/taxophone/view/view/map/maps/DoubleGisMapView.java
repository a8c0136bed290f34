/*
 * Draws 2GIS raster tiles on the OSM map. configureMapView keeps the parent's setup and then
 * replaces the tile source with one shared static source, which builds each tile address from the
 * tile's index.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;

/**
 * The 2GIS map: the OSM map drawing 2GIS raster tiles.
 */
public class DoubleGisMapView extends OsmMapView {
    /** 2GIS serves raster tiles up to zoom 18 from four mirror hosts. */
    static final ITileSource DOUBLE_GIS_TILES = new OnlineTileSourceBase("2GIS", 0, 18, 256, ".png",
            new String[]{
                    "https://tile0.maps.2gis.com/tiles?",
                    "https://tile1.maps.2gis.com/tiles?",
                    "https://tile2.maps.2gis.com/tiles?",
                    "https://tile3.maps.2gis.com/tiles?"
            }) {
        @Override
        public String getTileURLString(long mapTileIndex) {
            return getBaseUrl() + "x=" + MapTileIndex.getX(mapTileIndex)
                    + "&y=" + MapTileIndex.getY(mapTileIndex)
                    + "&z=" + MapTileIndex.getZoom(mapTileIndex) + "&v=1";
        }
    };

    public DoubleGisMapView(Context context) {
        super(context);
    }

    @Override
    protected void configureMapView(MapView mapView) {
        super.configureMapView(mapView);
        // Set after super, so it replaces any tile source the parent configured.
        mapView.setTileSource(DOUBLE_GIS_TILES);
    }
}
