package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

import java.io.IOException;

import api.ApiClient;
import app.order.OrderController;
import retrofit2.Response;
import settings.AppSettings;

/**
 * Tells the server how the order's cost is split between bonuses, cash, cashless and card.
 */
public abstract class PaymentSumSender {

    /**
     * The split is sent for the active order when orderExists, else for the order being composed.
     * vtm marks the taxi service's own (not partner) bonuses.
     */
    public static void send(double bonus, double cash, double cashless, double card, boolean vtm, boolean orderExists)
            throws IOException {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        Long orderId = orderExists && order != null ? order.getOrderId() : null;
        Response<?> response = ApiClient.getInstance().sendPaymentSums(AppSettings.getInstance().getToken(), bonus, cash,
                cashless, card, vtm, orderId);
        if (!response.isSuccessful()) {
            throw new IOException("payment sums not accepted: HTTP " + response.code());
        }
    }
}
