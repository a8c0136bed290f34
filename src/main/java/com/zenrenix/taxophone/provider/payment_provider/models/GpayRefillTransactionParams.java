package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A balance top-up paid with a wallet (Google Pay, or SberPay once the payment system is set):
 * the wallet token and card, the saved card id when one is used, the sum, and the crew and order
 * when the top-up is for a running order (0 otherwise).
 */
public class GpayRefillTransactionParams {
    @SerializedName("token")
    private final String token;
    @SerializedName("card_network")
    private final String cardNetwork;
    @SerializedName("card_details")
    private final String cardDetails;
    @SerializedName("card_id")
    private final String cardId;
    @SerializedName("sum")
    private final double sum;
    @SerializedName("crew_id")
    private final long crewId;
    @SerializedName("order_id")
    private final long orderId;
    @SerializedName("payment_system")
    private String paymentSystem = "googlepay";

    public GpayRefillTransactionParams(String token, String cardNetwork, String cardDetails, String cardId, double sum,
                                       long crewId, long orderId) {
        this.token = token;
        this.cardNetwork = cardNetwork;
        this.cardDetails = cardDetails;
        this.cardId = cardId;
        this.sum = sum;
        this.crewId = crewId;
        this.orderId = orderId;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }
}
