package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * Stand-in for Google Pay's {@code PaymentData} (play-services-wallet is not on Maven Central):
 * the payment result JSON carried in the result intent. Without Google Pay no result intent
 * carries it, so getFromIntent answers null.
 */
public final class PaymentData {
    static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData fromJson(String json) {
        return new PaymentData(json);
    }

    /**
     * Null when the intent carries no payment data.
     */
    public static PaymentData getFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String json = intent.getStringExtra(EXTRA_PAYMENT_DATA);
        return json != null ? new PaymentData(json) : null;
    }

    public void putIntoIntent(Intent intent) {
        intent.putExtra(EXTRA_PAYMENT_DATA, json);
    }

    public String toJson() {
        return json;
    }
}
