package ua;

import app.order.OrderController;

/**
 * Whether the client was offered to top up the balance for the current order. Refreshing drops
 * the offer once no order needs it.
 */
public class BalanceRefill {

    private static BalanceRefill instance;
    private boolean enabled;

    public static synchronized BalanceRefill getInstance() {
        if (instance == null) {
            instance = new BalanceRefill();
        }
        return instance;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Keeps the offer only while there is an order it is for.
     */
    public synchronized void refresh() {
        if (OrderController.getInstance().getActiveOrder() == null && OrderController.getInstance().getUncreatedOrder() == null) {
            enabled = false;
        }
    }
}
