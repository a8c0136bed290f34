package pe;

/**
 * The screens of the orders history: the list, one order's detail and its sub-screens.
 */
public enum OrdersHistoryScreen {
    ORDERS_LIST,
    ORDER_DETAIL,
    ORDER_TRACK,
    ORDER_CHAT,
    ORDER_CHAT_MAP,
    ORDER_FEEDBACK,
    ORDER_COMMENT
}
