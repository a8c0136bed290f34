package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import android.content.Context;

import com.zenrenix.taxophone.R;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.concurrent.atomic.AtomicInteger;

import locale.CurrencyFormat;
import payment.prefs.PaymentConfig;

/**
 * Money and payment-system texts for the payment screens, and a counter that numbers payment
 * requests one after another.
 */
public class PaymentFormatter {
    private final AtomicInteger counter = new AtomicInteger();

    /**
     * 1 on the first call, then one more on each call.
     */
    public int getNumber() {
        return counter.incrementAndGet();
    }

    /**
     * A sum as money in the service's currency, such as "1 250,00 RUB" (the symbol and grouping
     * follow the currency locale).
     */
    public static String format(double value) {
        NumberFormat format = NumberFormat.getCurrencyInstance(CurrencyFormat.getInstance().getLocale());
        try {
            format.setCurrency(Currency.getInstance(PaymentConfig.getMerchantKey().toUpperCase()));
        } catch (IllegalArgumentException e) {
            // An unknown currency code keeps the locale's currency.
        }
        return format.format(value);
    }

    /**
     * The name of the payment system cards are paid through.
     */
    public static String getPaymentLabel(Context context) {
        String system = PaymentConfig.getPaymentSystem().toLowerCase();
        switch (system) {
            case "sberpay":
                return context.getString(R.string.payment_label_sberpay);
            case "sbp":
                return context.getString(R.string.payment_label_sbp);
            case "googlepay":
                return "Google Pay";
            default:
                return context.getString(R.string.payment_label_card);
        }
    }

    /**
     * The icon of a payment system or card brand; a plain card for anything else.
     */
    public static int getIconRes(String paymentSystem) {
        String system = paymentSystem != null ? paymentSystem.toLowerCase() : "";
        switch (system) {
            case "sberpay":
                return R.drawable.ic_sberpay_logo_04;
            case "sbp":
                return R.drawable.ic_sbp;
            case "googlepay":
                return R.drawable.ic_google_pay_mark_800_gray;
            case "visa":
                return R.drawable.ic_visa;
            case "mastercard":
                return R.drawable.ic_mastercard;
            default:
                return R.drawable.ic_bank_card;
        }
    }
}
