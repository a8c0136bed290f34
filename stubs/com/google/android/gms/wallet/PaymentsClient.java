package com.google.android.gms.wallet;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Pay's {@code PaymentsClient} (play-services-wallet is not on Maven Central).
 * There is no Google Pay here: the client answers that the user is not ready to pay, and a
 * payment request ends cancelled, so nothing is ever paid. Only a test may hand it a payment
 * result through {@link #setTestPaymentData}.
 */
public class PaymentsClient {
    private static PaymentData testPaymentData;

    PaymentsClient(Context context, Wallet.WalletOptions options) {
        // Nothing to connect to: the answers below do not depend on the context or options.
    }

    /**
     * For tests only: with data set, the client reports ready and a payment request returns it;
     * null restores the default (not ready, cancelled).
     */
    public static synchronized void setTestPaymentData(PaymentData data) {
        testPaymentData = data;
    }

    private static synchronized PaymentData getTestPaymentData() {
        return testPaymentData;
    }

    /**
     * False unless a test set a payment result.
     */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(getTestPaymentData() != null);
    }

    /**
     * Fails with a cancelled status unless a test set a payment result.
     */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        PaymentData data = getTestPaymentData();
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Google Pay is not available")));
        }
        return Tasks.forResult(data);
    }
}
