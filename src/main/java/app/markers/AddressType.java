package app.markers;

/**
 * Which address of the order a map pin, marker or address field stands for.
 */
public enum AddressType {
    DEPARTURE,
    /**
     * The departure, with the map focused on its entrance.
     */
    DEPARTURE_ENTRANCE_IN_FOCUS,
    ARRIVAL,
    /**
     * An intermediate stop between departure and arrival.
     */
    STOP,
    NONE
}
