package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

/**
 * The 2GIS vector map, chosen only when the 2GIS SDK key is in the assets. The 2GIS vector SDK is
 * not served to this build, so the map draws 2GIS raster tiles as DoubleGisMapView does.
 */
public class DoubleGisVectorMapView extends DoubleGisMapView {

    public DoubleGisVectorMapView(Context context) {
        super(context);
    }
}
