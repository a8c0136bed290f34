/*
 * Configures the map for a special transport history item: markers use the history displaying type
 * and the create-order display type, and geocoding from the map position, the current position or
 * map movement is off. The start position is the history item's address when it has coordinates;
 * otherwise it is the position stored in MapSettings. Nothing is configured when there is no map
 * view.
 */
package app.map.presets;

import app.map.MapSettings;
import yf.MarkersDisplayingType;
import app.jaldato.JaldaToController;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

public class JaldaToMapPreset extends MapPreset {

    @Override
    protected void configureMap(AbstractOrderMapView.MapListener listener) {
        if (mapView == null) {
            return;
        }

        mapView.setMarkersDisplayingType(MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY);
        mapView.setListener(listener);
        mapView.setCanGeocodeFromMapPosition(false);
        mapView.setCanGeocodeFromCurrentPosition(false);
        mapView.setDisplayType(AbstractOrderMapView.DisplayType.CREATE_ORDER);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(false);

        // A missing history item and an address without coordinates both fall back to the
        // MapSettings position.
        BundlesHistoryItem historyItem = JaldaToController.getInstance().getHistoryItem();
        if(historyItem != null) {
            AddressAfterCreating address = historyItem.getAddress();
            if(address != null && address.withCoordinates()) {
                mapView.setMapInitialPosition(new MapGeoPosition(address.getLatitude(), address.getLongitude()));
            } else {
                mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
            }
        } else {
            mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
        }

        this.mapView.markMapVisible();
    }
}
