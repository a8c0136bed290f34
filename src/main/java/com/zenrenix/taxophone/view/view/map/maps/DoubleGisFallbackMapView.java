package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

/**
 * The 2GIS provider's map when custom providers are not allowed: it draws the fallback tile
 * source, as OsmFallbackMapView does.
 */
public class DoubleGisFallbackMapView extends OsmFallbackMapView {

    public DoubleGisFallbackMapView(Context context) {
        super(context);
    }
}
