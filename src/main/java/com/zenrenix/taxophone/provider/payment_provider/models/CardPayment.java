package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A card payment of an order as the gateway reports it: its id, status, the confirmation the
 * bank asks for ("amount" for a code, "web_form" for a page at confirmation_path) and the
 * commission charged. A fake payment stands for an order paid otherwise and is never stored.
 */
public class CardPayment {

    @SerializedName("payment_id")
    private String paymentId;

    @SerializedName("status")
    private BaseTransaction.Status status;

    @SerializedName("confirmation")
    private String confirmation;

    @SerializedName("confirmation_path")
    private String confirmationPath;

    @SerializedName("commission")
    private String commission;

    @SerializedName("fake")
    private boolean fake;

    public String getPaymentId() {
        return paymentId;
    }

    public BaseTransaction.Status getStatus() {
        return status != null ? status : BaseTransaction.Status.UNKNOWN;
    }

    public boolean isFailed() {
        BaseTransaction.Status s = getStatus();
        return s == BaseTransaction.Status.FAILED || s == BaseTransaction.Status.CANCELLED;
    }

    public boolean isWaitingConfirmation() {
        return getStatus() == BaseTransaction.Status.WAITING_CONFIRM;
    }

    public boolean isFake() {
        return fake;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    /**
     * The commission as the server sends it (a decimal number in a string), or null.
     */
    public String getCommission() {
        return commission;
    }
}
