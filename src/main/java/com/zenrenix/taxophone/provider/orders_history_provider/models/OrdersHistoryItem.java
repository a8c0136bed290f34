package com.zenrenix.taxophone.provider.orders_history_provider.models;

/**
 * One finished order of the client's order history.
 */
public class OrdersHistoryItem {

    private long orderId;

    public long getOrderId() {
        return orderId;
    }
}
