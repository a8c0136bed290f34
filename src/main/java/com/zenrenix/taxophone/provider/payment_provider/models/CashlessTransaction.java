package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A top-up of the client's cashless balance. While WAITING_CONFIRM the client confirms it (3-D
 * Secure) on the page at the confirmation path.
 */
public class CashlessTransaction extends BaseTransaction {
    @SerializedName("payment_id")
    private String paymentId;
    @SerializedName("confirmation_path")
    private String confirmationPath;

    public String getPaymentId() {
        return paymentId;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }
}
