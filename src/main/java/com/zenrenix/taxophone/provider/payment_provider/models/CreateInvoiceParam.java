package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A request for an invoice to top up the client's balance: the client and the sum.
 */
public class CreateInvoiceParam {

    @SerializedName("client_id")
    private final int clientId;
    @SerializedName("sum")
    private final double sum;

    public CreateInvoiceParam(int clientId, double sum) {
        this.clientId = clientId;
        this.sum = sum;
    }

    public int getClientId() {
        return clientId;
    }

    public double getSum() {
        return sum;
    }
}
