package state;

/**
 * The stage of the order on the crew screen, from crew search to the end of the trip. It is
 * derived from the order's server state ("new", "in_queue", "crew_assigned", ...) and from the
 * screen's own steps (auto search, availability checks, cancellations).
 */
public enum CrewState {
    NEW,
    RESTORE_EXISTING_ORDER,
    AUTO_SEARCH,
    AUTO_SEARCH_FOR_EXISTING_ORDER,
    AUTO_SEARCH_CANCELED,
    CHECKING_CREW_AVAILABILITY,
    CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER,
    CHECKING_CREW_AVAILABILITY_CANCELED,
    CREW_AVAILABLE,
    CREW_UNAVAILABLE,
    CREW_AVAILABLE_AND_ASSIGNED,
    IN_QUEUE,
    ORDER_STATE_WAITING_HOLD,
    AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS,
    MOVING_TO_SOURCE_ADDRESS,
    CREW_IS_ON_THE_WAY,
    CREW_ARRIVED_TO_DEPARTURE_ADDRESS,
    ORDER_CALCULATION_COMPLETED,
    PAY_TYPE_DEFINED,
    TRIP_COMPLETED,
    ORDER_ABORTED,
    ORDER_CANCELED;

    /**
     * The stage for an order state string sent by the server; null for a state the screen does
     * not show as a stage of its own.
     */
    public static CrewState fromOrderState(String state) {
        if (state == null) {
            return null;
        }
        switch (state) {
            case "new":
                return NEW;
            case "in_queue":
                return IN_QUEUE;
            case "crew_assigned":
                return CREW_AVAILABLE_AND_ASSIGNED;
            case "moving_to_source_address":
                return MOVING_TO_SOURCE_ADDRESS;
            case "crew_at_place":
                return CREW_ARRIVED_TO_DEPARTURE_ADDRESS;
            case "client_inside":
                return CREW_IS_ON_THE_WAY;
            case "waiting_hold":
                return ORDER_STATE_WAITING_HOLD;
            case "calculation_completed":
                return ORDER_CALCULATION_COMPLETED;
            case "pay_type_defined":
                return PAY_TYPE_DEFINED;
            case "finished":
                return TRIP_COMPLETED;
            case "aborted":
                return ORDER_ABORTED;
            case "canceled":
                return ORDER_CANCELED;
            default:
                return null;
        }
    }
}
