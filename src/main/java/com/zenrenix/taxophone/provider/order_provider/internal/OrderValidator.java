package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import app.order.OrderController;

/**
 * Checks of an order under edit before it is sent.
 */
public class OrderValidator {

    /**
     * The updated order asks for the server's extra (custom) validation of its attributes.
     */
    public boolean needsCustomValidation() {
        UpdatedOrder order = OrderController.getInstance().getUpdatedOrder();
        return order != null && order.isNeedCustomValidate();
    }
}
