package modes;

/**
 * Why the crew screen was opened, derived from the order controller's state.
 */
public enum OrderMode {
    /**
     * An order already exists on the server and is shown again.
     */
    RESTORING_EXISTING_ORDER,
    /**
     * A new order is made with a crew the client picks.
     */
    CREATING_NEW_ORDER,
    /**
     * A new order is made and the service searches a crew itself.
     */
    CREATING_AUTO_SEARCH_ORDER
}
