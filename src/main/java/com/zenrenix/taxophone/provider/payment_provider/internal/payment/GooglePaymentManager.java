package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import java.io.IOException;

import api.ApiClient;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import payment.prefs.PaymentPreferences;
import retrofit2.Response;
import settings.AppSettings;

/**
 * Wallet payments (Google Pay and SberPay) through the server: opening a transaction for the
 * order, updating and confirming it once the order exists, and topping up the balance. The
 * parameters are taken from the coordinator's payment options and the active order. Calls are
 * synchronous, for background threads; a failed call ends in IOException.
 */
public abstract class GooglePaymentManager {
    private static final String GOOGLE_PAY = "googlepay";
    private static final String SBER_PAY = "sberpay";

    private static <T> T body(Response<T> response) throws IOException {
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("wallet request failed: HTTP " + response.code());
        }
        return response.body();
    }

    private static String token() {
        return AppSettings.getInstance().getToken();
    }

    private static PaymentOptions options() {
        return PaymentCoordinator.getInstance().getPaymentOptions();
    }

    private static long activeOrderId() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null ? order.getOrderId() : 0L;
    }

    /**
     * The card part of the cost when the split is known, else the whole cost.
     */
    private static double sum() {
        PaymentOptions options = options();
        if (options == null) {
            return 0.0;
        }
        return options.getCardSum() > 0.0 ? options.getCardSum() : options.getTotalSum();
    }

    private static String walletToken() {
        PaymentOptions options = options();
        return options != null ? options.getgPayToken() : null;
    }

    /* Parameters */

    public static GpayTransactionCreationParams getCreationParams() {
        return new GpayTransactionCreationParams(walletToken(), sum(), GOOGLE_PAY, 0L);
    }

    public static GpayTransactionCreationParams getOrderCreationParams() {
        return new GpayTransactionCreationParams(walletToken(), sum(), GOOGLE_PAY, activeOrderId());
    }

    /**
     * SberPay needs no wallet token: the client pays in the bank app.
     */
    public static GpayTransactionCreationParams getSberPayCreationParams() {
        return new GpayTransactionCreationParams(null, sum(), SBER_PAY, 0L);
    }

    public static GpayTransactionCreationParams getSberPayOrderCreationParams() {
        return new GpayTransactionCreationParams(null, sum(), SBER_PAY, activeOrderId());
    }

    /**
     * The stored transaction (as saved when it was opened) moved to the active order and its sum.
     */
    public static GpayTransactionUpdateParams getTransactionUpdateParams() {
        return new GpayTransactionUpdateParams(storedTransaction(), activeOrderId(), sum());
    }

    public static GpayTransactionUpdateParams getTransactionConfirmParams() {
        return new GpayTransactionUpdateParams(storedTransaction(), activeOrderId(), sum());
    }

    private static JsonElement storedTransaction() {
        String json = PaymentPreferences.getGpayTransactionJson();
        if (json != null) {
            try {
                return JsonParser.parseString(json);
            } catch (JsonSyntaxException e) {
                // A damaged record is sent as no transaction, which the server refuses.
            }
        }
        return JsonNull.INSTANCE;
    }

    public static GpayRefillTransactionParams createRefillParams(PaymentOptions.GpayCardInfo cardInfo, String cardId, double sum) {
        return createRefillParams(cardInfo, cardId, sum, null, 0L);
    }

    /**
     * crew and orderId name the running order the top-up is for; null and 0 when there is none.
     */
    public static GpayRefillTransactionParams createRefillParams(PaymentOptions.GpayCardInfo cardInfo, String cardId, double sum,
                                                                 CrewInfo crew, long orderId) {
        return new GpayRefillTransactionParams(walletToken(),
                cardInfo != null ? cardInfo.getCardNetwork() : null,
                cardInfo != null ? cardInfo.getCardDetails() : null,
                cardId, sum, crew != null ? crew.getId() : 0L, orderId);
    }

    /* Calls */

    /**
     * check asks the server to verify the wallet token before opening the transaction.
     */
    public static GpayTransaction createTransaction(GpayTransactionCreationParams params, boolean check) throws IOException {
        return new Gson().fromJson(body(ApiClient.getInstance().createWalletTransaction(token(), params, check)),
                GpayTransaction.class);
    }

    public static Boolean updateTransaction(GpayTransactionUpdateParams params) throws IOException {
        return body(ApiClient.getInstance().updateWalletTransaction(token(), params));
    }

    public static Boolean confirmTransaction(GpayTransactionUpdateParams params) throws IOException {
        return body(ApiClient.getInstance().confirmWalletTransaction(token(), params));
    }

    public static CashlessTransaction refill(GpayRefillTransactionParams params) throws IOException {
        return refill(params, null);
    }

    /**
     * ownerId is the family owner whose balance is topped up; null tops up the client's own.
     */
    public static CashlessTransaction refill(GpayRefillTransactionParams params, String ownerId) throws IOException {
        return new Gson().fromJson(body(ApiClient.getInstance().refillByWallet(token(), params, ownerId)),
                CashlessTransaction.class);
    }
}
