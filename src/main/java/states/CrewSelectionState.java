package states;

/**
 * What the order content shows while crews are chosen or the order goes on.
 */
public enum CrewSelectionState {
    /**
     * The client picks one of the available crews.
     */
    SELECTING_AVAILABLE_CREW,
    /**
     * The service searches a crew on its own.
     */
    ORDER_AUTO_SEARCH,
    /**
     * The order exists on the server and its state is followed.
     */
    UPDATING_CREATED_ORDER_STATE
}
