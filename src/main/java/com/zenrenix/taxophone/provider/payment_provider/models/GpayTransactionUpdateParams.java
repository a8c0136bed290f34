package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * What the server needs to update or confirm an open wallet transaction: the transaction as it
 * was stored when created, the order it now belongs to and the sum to charge.
 */
public class GpayTransactionUpdateParams {
    @SerializedName("transaction")
    private final JsonElement transaction;
    @SerializedName("order_id")
    private final long orderId;
    @SerializedName("sum")
    private final double sum;

    public GpayTransactionUpdateParams(JsonElement transaction, long orderId, double sum) {
        this.transaction = transaction;
        this.orderId = orderId;
        this.sum = sum;
    }
}
