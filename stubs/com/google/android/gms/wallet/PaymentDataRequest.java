package com.google.android.gms.wallet;

/**
 * Stand-in for Google Pay's {@code PaymentDataRequest} (play-services-wallet is not on Maven
 * Central): the request JSON, as the app builds it.
 */
public final class PaymentDataRequest {
    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }

    public String toJson() {
        return json;
    }
}
