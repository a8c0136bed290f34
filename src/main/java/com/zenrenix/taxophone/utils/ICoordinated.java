package com.zenrenix.taxophone.utils;

/**
 * Something placed on the map by a latitude and a longitude, both in degrees.
 */
public interface ICoordinated {
    double getLatitude();

    double getLongitude();

    /**
     * A latitude or longitude of exactly 0 counts as unset.
     */
    default boolean withCoordinates() {
        return getLatitude() != 0.0 && getLongitude() != 0.0;
    }
}
