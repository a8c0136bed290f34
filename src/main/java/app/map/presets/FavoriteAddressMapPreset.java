/*
 * Configures the map for choosing a favourite address: moving the map selects a departure-type
 * address with coordinate correction and geocoding on, starting from the position stored in
 * MapSettings. A null map view leaves everything unconfigured.
 */
package app.map.presets;

import app.map.MapSettings;
import app.markers.AddressType;

import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;

public class FavoriteAddressMapPreset extends MapPreset {

    @Override
    protected void configureMap(AbstractOrderMapView.MapListener listener) {
        if (mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setDisplayType(AbstractOrderMapView.DisplayType.FAVORITE_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);
        mapView.setMapVisible(true);
        mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
        this.mapView.markMapVisible();
    }
}
