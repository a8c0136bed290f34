package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A money transfer the gateway runs for the client (a balance top-up or a tip), followed by its
 * status until it ends. A missing status reads as UNKNOWN.
 */
public abstract class BaseTransaction {

    public enum Status {
        @SerializedName("new")
        NEW,
        @SerializedName("pending")
        PENDING,
        @SerializedName("waiting_confirm")
        WAITING_CONFIRM,
        @SerializedName("success")
        SUCCESS,
        @SerializedName("failed")
        FAILED,
        @SerializedName("cancelled")
        CANCELLED,
        @SerializedName("unknown")
        UNKNOWN
    }

    @SerializedName("status")
    private Status status;

    public Status getStatus() {
        return status != null ? status : Status.UNKNOWN;
    }
}
