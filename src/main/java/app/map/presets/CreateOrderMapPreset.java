/*
 * Configures a map view for creating an order: moving the map selects the departure address, and
 * coordinate correction and geocoding are on. When MapConfig asks for the address to be restored,
 * the start position is the second saved address from OrderController, if it has coordinates.
 * Otherwise the start position is the departure address, then the last device location, then the
 * location manager's default position.
 */
package app.map.presets;

import android.location.Location;

import config.MapConfig;
import location.LocationManager;
import app.markers.AddressType;
import app.order.OrderController;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

public class CreateOrderMapPreset extends MapPreset {

    /**
     * Falls through in order: departure address with coordinates, then last known location, then
     * the default; e.g. with no departure address and a null last location it returns
     * LocationManager's default position.
     */
    private MapGeoPosition getInitialPosition() {
        AddressBeforeCreating departureAddress = OrderController.getInstance().getDepartureAddress();
        Location location = LocationManager.getInstance().getLastLocation();

        if (departureAddress != null && departureAddress.withCoordinates()) {
            return new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());
        } else if (location != null) {
            return new MapGeoPosition(location.getLatitude(), location.getLongitude());
        } else {
            return LocationManager.getInstance().getDefaultPosition();
        }
    }

    @Override
    protected void configureMap(AbstractOrderMapView.MapListener listener) {
        if (mapView != null) {
            mapView.setListener(listener);
            mapView.setDisplayType(AbstractOrderMapView.DisplayType.CREATE_ORDER);
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setShouldUseGeocoding(true);

            mapView.markMapVisible();

            if (!MapConfig.getInstance().shouldRestoreAddress()) {
                mapView.setMapInitialPosition(this.getInitialPosition());
            } else {
                // When restoring, only a saved address with coordinates sets a start position;
                // otherwise no initial position is set here at all.
                AddressBeforeCreating secondSavedAddress = OrderController.getInstance().getSecondSavedAddress();
                if(secondSavedAddress != null && secondSavedAddress.withCoordinates()) {
                    mapView.setMapInitialPosition(new MapGeoPosition(secondSavedAddress.getLatitude(), secondSavedAddress.getLongitude()));
                }
            }
        }
    }
}
