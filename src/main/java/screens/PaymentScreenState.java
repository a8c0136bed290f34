package screens;

/**
 * Where the payment options list is shown: the main menu before ordering, the edit of a created
 * order, or the finished-order screen (tips).
 */
public enum PaymentScreenState {
    MAIN_SCREEN,
    ORDER_EDIT,
    FINISH_ORDER_SCREEN
}
