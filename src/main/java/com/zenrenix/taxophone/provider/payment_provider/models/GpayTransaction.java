package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A Google Pay or SberPay wallet transaction the server opened for an order: its id, the
 * merchant that takes the payment and the sum. EMPTY_TRAN stands for "no transaction needed".
 */
public class GpayTransaction {

    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction();

    @SerializedName("transaction_id")
    private String transactionId;

    @SerializedName("merchant_id")
    private String merchantId;

    @SerializedName("sum")
    private double sum;

    public String getTransactionId() {
        return transactionId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public double getSum() {
        return sum;
    }

    /**
     * True for EMPTY_TRAN and any transaction the server gave no id.
     */
    public boolean isEmpty() {
        return transactionId == null || transactionId.isEmpty();
    }
}
