package tf;

/**
 * Actions of the main menu that leave the order form: screens to open and the dispatcher to call.
 */
public interface MenuActionListener {

    void openAddCardScreen(String cardId);

    void openFundsFilling();

    void openFamily();

    /**
     * The app's page in the store, for a rating.
     */
    void openMarketRating();

    void openCurrentOrders();

    void onCallClick();
}
