package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * What the server needs to open a Google Pay or SberPay transaction: the wallet token, the sum,
 * the payment system and, for a created order, its id (0 before the order exists).
 */
public class GpayTransactionCreationParams {
    @SerializedName("token")
    private final String token;
    @SerializedName("sum")
    private final double sum;
    @SerializedName("payment_system")
    private final String paymentSystem;
    @SerializedName("order_id")
    private final long orderId;

    public GpayTransactionCreationParams(String token, double sum, String paymentSystem, long orderId) {
        this.token = token;
        this.sum = sum;
        this.paymentSystem = paymentSystem;
        this.orderId = orderId;
    }
}
