package types;

/**
 * What the main screen's bottom menu shows: nothing chosen yet, the start screen, an address
 * being picked, or one of the order's option lists.
 */
public enum DisplayingType {
    NOTHING_SELECTED,
    /**
     * The start screen with only the departure pin and the "where to" button.
     */
    PRE_SCREEN,
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_DEPARTURE_FROM_SUGGESTED,
    SELECTING_ARRIVAL_ADDRESS,
    SELECTING_ARRIVAL_FROM_SUGGESTED,
    SELECTING_CREW_TYPE,
    SELECTING_REQUIREMENTS,
    SELECTING_PAYMENT_OPTIONS,
    SELECTING_SPECIAL_TRANSPORT_OPTIONS,
    BONUS_SELECT,
    BUS_SELECTED,
    AUCTION
}
