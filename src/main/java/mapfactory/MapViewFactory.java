package mapfactory;

import android.content.Context;

import app.map.presets.CreateOrderMapPreset;

import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;

/**
 * Builds the main screen's map: the view for the map provider set in MapSettings, set up for
 * creating an order (moving the map picks the departure, which is geocoded) and started.
 */
public class MapViewFactory {

    /**
     * Null when no map is configured (provider NONE); callers then go without a map.
     */
    public AbstractOrderMapView create(Context context, AbstractOrderMapView.MapListener listener) {
        return new CreateOrderMapPreset().createMap(context, listener);
    }
}
