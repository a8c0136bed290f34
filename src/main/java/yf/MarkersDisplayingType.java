package yf;

/**
 * Which markers the map shows: the set depends on the screen and the order state.
 */
public enum MarkersDisplayingType {
    MAIN_SCREEN_CREWS,
    PRE_SCREEN_CREWS,
    RIPPLE_ANIMATION,
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    ORDER_EDIT,
    ORDERS_HISTORY,
    ORDERS_HISTORY_DETAIL,
    SPECIAL_TRANSPORT_HISTORY,
    STOPS_BUSES_ADDRESSES,
    WORK_ADDRESS_WITH_ASSIGNED_TECH,
    // The client's own location, to be sent to the driver from the chat
    CHAT,
    // A location the driver sent in the chat
    DRIVER_LOCATION
}
