package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

import java.io.IOException;
import java.io.UncheckedIOException;

import api.ApiClient;
import io.reactivex.Single;
import payment.checkout.PaymentCoordinator;
import retrofit2.Response;
import settings.AppSettings;

/**
 * Card payments through the gateway: paying an order by card (also from a family owner's
 * account), online payments, cashless balance top-ups, tips and the payment device data. Calls
 * are synchronous, for background threads; a failed call ends in an IOException. The server
 * decides every status: nothing here reports a payment as made.
 */
public abstract class CardPaymentManager {
    private static final Gson GSON = new Gson();

    private static <T> T body(Response<T> response) throws IOException {
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("payment request failed: HTTP " + response.code());
        }
        return response.body();
    }

    private static <T> T parse(Response<JsonObject> response, Class<T> type) throws IOException {
        return GSON.fromJson(body(response), type);
    }

    private static String token() {
        return AppSettings.getInstance().getToken();
    }

    /**
     * Pays a sum with a saved card. A failed call is thrown unchecked, as UncheckedIOException.
     */
    public static CardPayment createPayment(String cardId, double sum, String promoName) {
        try {
            return parse(ApiClient.getInstance().createCardPayment(token(), cardId, sum, promoName), CardPayment.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CardPayment createOnlinePayment(String id, double sum, String promoName) throws IOException {
        return createOnlinePayment(id, null, sum, promoName);
    }

    /**
     * secondId names a second order paid together with the first; null when there is none.
     */
    public static CardPayment createOnlinePayment(String id, String secondId, double sum, String promoName) throws IOException {
        return parse(ApiClient.getInstance().createOnlinePayment(token(), id, secondId, sum, promoName), CardPayment.class);
    }

    /**
     * Pays the order with the client's card chosen among the ways of paying.
     */
    public static CardPayment createCardPayment(CreatedOrder order, boolean fromUI) throws IOException {
        return parse(ApiClient.getInstance().createOrderCardPayment(token(), order.getOrderId(), fromUI, null, chosenCard()),
                CardPayment.class);
    }

    /** The id of the card chosen to pay with; null when none is. */
    private static String chosenCard() {
        return PaymentCoordinator.getInstance().getPaymentOptions().getUseCard();
    }

    /**
     * Pays a family member's order with the card of the family owner's gate account.
     */
    public static CardPayment createFamilyCardPayment(String gateOwnerId, CreatedOrder order, boolean fromUI) throws IOException {
        return parse(ApiClient.getInstance().createOrderCardPayment(token(), order.getOrderId(), fromUI, gateOwnerId,
                chosenCard()), CardPayment.class);
    }

    public static CardPayment getCardPayment(String paymentId, String orderId) throws IOException {
        return parse(ApiClient.getInstance().getCardPayment(token(), paymentId, orderId), CardPayment.class);
    }

    public static CardPayment getPaymentStatus(String paymentId) throws IOException {
        return parse(ApiClient.getInstance().getPaymentStatus(token(), paymentId), CardPayment.class);
    }

    /**
     * A failed payment becomes an error; any other payment (also one still waiting for the
     * client's confirmation) is passed on.
     */
    public static Single<CardPayment> verifyPayment(CardPayment payment) {
        if (payment == null) {
            return Single.error(new IOException("no payment"));
        }
        if (payment.isFailed()) {
            return Single.error(new IOException("payment failed"));
        }
        return Single.just(payment);
    }

    public static CashlessTransaction createCashlessTransaction(String orderGuid, double sum) throws IOException {
        return parse(ApiClient.getInstance().createCashlessTransaction(token(), orderGuid, sum), CashlessTransaction.class);
    }

    public static CashlessTransaction getCashlessTransaction(String transactionId) throws IOException {
        return parse(ApiClient.getInstance().getCashlessTransaction(token(), transactionId), CashlessTransaction.class);
    }

    public static TipsTransaction createTipsTransaction(String orderGuid, double sum) throws IOException {
        return parse(ApiClient.getInstance().createTipsTransaction(token(), orderGuid, sum), TipsTransaction.class);
    }

    public static TipsTransaction getTipsTransaction(String orderGuid) throws IOException {
        return parse(ApiClient.getInstance().getTipsTransaction(token(), orderGuid), TipsTransaction.class);
    }

    /**
     * The payment device of the order, for gateways that need it. A failed call is thrown
     * unchecked, as UncheckedIOException.
     */
    public static DeviceInfo getDeviceInfo(String orderGuid) {
        try {
            return parse(ApiClient.getInstance().getDeviceInfo(token(), orderGuid), DeviceInfo.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
