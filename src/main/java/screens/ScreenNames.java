/*
 * Holds only string constants, one analytics name per screen, each in lower snake case.
 */
package screens;

/**
 * Screen names reported to analytics when a screen is shown.
 */
public final class ScreenNames {
    public static final String MAIN_SCREEN = "main_screen";
    public static final String SELECT_CITY = "select_city";
    public static final String TAXI_COMPANY = "taxi_company";
    public static final String BALANCE = "balance";
    public static final String CURRENT_ORDERS = "current_orders";
    public static final String ORDERS_HISTORY = "orders_history";
    public static final String SPECIAL_TRANSPORT_STATUS = "special_transport_status";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private ScreenNames() {
    }

    public static final String SELECT_CREW = "select_crew";
}
