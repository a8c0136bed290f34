package yf;

/**
 * A step of the order form the menu can open on its own: the lists of requirements, pre-order
 * time and payment options, the phone entry, the become-a-driver page and the stops list.
 */
public enum SelectionStep {
    NOTHING_SELECTED,
    SELECTING_REQUIREMENTS,
    SELECTING_PRE_ORDER_TIME,
    SELECTING_PAYMENT_OPTIONS,
    ADDING_PHONE,
    BECOME_DRIVER,
    SHOW_STOPS_LIST,
    /** The work time of one special transport vehicle. */
    SELECTING_WORK_TIME,
    /** The special transport request: its work type and vehicles. */
    SELECTING_SPECIAL_TRANSPORT_REQUEST
}
