package app.map.presets;

import android.content.Context;

import app.map.MapSettings;
import app.markers.AddressType;
import app.order.OrderController;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * Builds the map of the screens that follow a created order (the order's progress, special
 * transport). Moving the map there changes an address of the order's work copy, so geocoding is
 * on, and the map starts at the order's departure, else at the saved map position.
 */
public class MapFragmentFactory extends MapPreset {

    /**
     * Null when no map is configured (provider NONE); callers then go without a map.
     */
    public AbstractOrderMapView create(Context context, AbstractOrderMapView.MapListener listener) {
        return createMap(context, listener);
    }

    @Override
    protected void configureMap(AbstractOrderMapView.MapListener listener) {
        if (mapView == null) {
            return;
        }
        mapView.setListener(listener);
        mapView.setDisplayType(AbstractOrderMapView.DisplayType.UPDATE_ORDER);
        mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);
        mapView.setMapInitialPosition(getInitialPosition());
        mapView.markMapVisible();
    }

    private static MapGeoPosition getInitialPosition() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        AddressAfterCreating departure = order != null ? order.getDepartureAddress() : null;
        if (departure != null && departure.withCoordinates()) {
            return new MapGeoPosition(departure.getLatitude(), departure.getLongitude());
        }
        return MapSettings.getInstance().getPosition();
    }
}
