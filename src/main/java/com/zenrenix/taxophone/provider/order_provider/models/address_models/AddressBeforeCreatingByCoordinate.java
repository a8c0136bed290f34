package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.Locale;

/**
 * An address known only by its point on the map, for when the geocoder found nothing there. Its
 * title is the coordinates themselves, so the order still shows where the car should come.
 */
public class AddressBeforeCreatingByCoordinate extends AddressBeforeCreating {

    public AddressBeforeCreatingByCoordinate(MapGeoPosition position) {
        super(String.format(Locale.US, "%.6f, %.6f", position.getLatitude(), position.getLongitude()));
        setLatitude(position.getLatitude());
        setLongitude(position.getLongitude());
        setObtainedFrom("map");
    }
}
