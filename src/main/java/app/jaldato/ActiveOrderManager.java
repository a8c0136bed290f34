package app.jaldato;

import app.order.OrderController;

/**
 * Whether the client has an order under way: a taxi order that is not finished, or a special
 * transport bundle in progress.
 */
public class ActiveOrderManager {

    private static ActiveOrderManager instance;

    public static synchronized ActiveOrderManager getInstance() {
        if (instance == null) {
            instance = new ActiveOrderManager();
        }
        return instance;
    }

    public boolean hasActiveOrder() {
        return OrderController.getInstance().hasActiveOrder()
                || JaldaToController.getInstance().getCurrentBundle() != null;
    }
}
