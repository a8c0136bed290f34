package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

/**
 * The custom provider's map when custom providers are not allowed: it draws the fallback tile
 * source, as OsmFallbackMapView does.
 */
public class CustomFallbackMapView extends OsmFallbackMapView {

    public CustomFallbackMapView(Context context) {
        super(context);
    }
}
