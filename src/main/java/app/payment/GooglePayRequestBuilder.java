package app.payment;

import android.text.TextUtils;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;

import df.MathUtils;

import payment.checkout.PaymentCoordinator;

/**
 * Builds Google Pay API JSON requests. setConfig must be called before any request is built,
 * because the tokenization parameters read the gateway config.
 */
public class GooglePayRequestBuilder {

    private GatewayConfig config;

    private JsonArray cardAuthMethods() {
        final JsonArray allowedAuthMethods = new JsonArray();
        // PAN_ONLY is not listed, so only credentials carrying a 3-D Secure cryptogram qualify.
        allowedAuthMethods.add("CRYPTOGRAM_3DS");
        return allowedAuthMethods;
    }

    private JsonArray cardNetworks() {
        final JsonArray allowedCardNetworks = new JsonArray();
        allowedCardNetworks.add("VISA");
        allowedCardNetworks.add("MASTERCARD");
        return allowedCardNetworks;
    }

    private JsonObject baseRequest() {
        final JsonObject request = new JsonObject();
        // Both requests start from this base, so they always declare API version 2.0.
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        return request;
    }

    /**
     * Describe your app's support for the CARD payment method.
     * <p>
     * The provided properties are applicable to both an IsReadyToPayRequest and a PaymentDataRequest.
     * </p>
     *
     * @return a CARD PaymentMethod describing accepted cards and optional fields.
     */
    private JsonObject cardPaymentMethod() {
        final JsonObject cardPaymentMethod = new JsonObject();
        cardPaymentMethod.addProperty("type", "CARD");

        final JsonObject parameters = new JsonObject();
        parameters.add("allowedAuthMethods", cardAuthMethods());
        parameters.add("allowedCardNetworks", cardNetworks());
        parameters.addProperty("billingAddressRequired", false);

        cardPaymentMethod.add("parameters", parameters);
        cardPaymentMethod.add("tokenizationSpecification", tokenizationSpecification());

        return cardPaymentMethod;
    }

    /**
     * A tokenization specification describes how a payment method should be tokenized.
     *
     * @return a tokenization specification for your processor
     */
    private JsonObject tokenizationSpecification() {
        final JsonObject tokenizationSpec = new JsonObject();
        tokenizationSpec.addProperty("type", "PAYMENT_GATEWAY");


        final JsonObject parameters = gatewayParameters();
        tokenizationSpec.add("parameters", parameters);

        return tokenizationSpec;
    }

    /**
     * Information about the merchant requesting payments.
     *
     * @return information which identifies this merchant before the user.
     */
    private JsonObject merchantInfo() {
        final JsonObject merchantInfo = new JsonObject();
        merchantInfo.addProperty("merchantName", "Example Merchant");
        return merchantInfo;
    }

    /**
     * Gateway parameters taken from the configured gateway.
     * @return a JSONObject representing the gateway tokenization specification.
     */
    private JsonObject gatewayParameters() {
        final JsonObject parameters = new JsonObject();
        // Throws NullPointerException if setConfig was never called. Values are read at build
        // time, so a later setConfig affects only requests built afterwards.
        parameters.addProperty("gateway", config.getGateway());
        parameters.addProperty("gatewayMerchantId", config.getGatewayMerchantId());
        return parameters;
    }

    /**
     * The price status attribute conveys whether the price included in the request represents an
     * estimated or final price.
     *
     * @return the priceStatus string, always ESTIMATED.
     */
    private String priceStatus() {
        return "ESTIMATED";
    }

    private JsonObject transactionInfo(double sumToOperation) {
        // Currency comes from the upper-cased merchant key and country from the upper-cased
        // merchant name, so both must be non-null. An empty country is left out of the object.
        String currencyCode = PaymentCoordinator.getInstance().getMerchantKey().toUpperCase();
        String countryCode = PaymentCoordinator.getInstance().getMerchantName().toUpperCase();
        String sumToOperationReadable = PaymentCoordinator.getInstance().formatSum(sumToOperation);

        final JsonObject transactionInfo = new JsonObject();
        // totalPrice is the plain text of the double: 12.5 is sent as "12.5" and 100.0 as "100.0".
        transactionInfo.addProperty("totalPrice", String.valueOf(sumToOperation));
        transactionInfo.addProperty("totalPriceStatus", priceStatus());
        transactionInfo.addProperty("currencyCode", currencyCode);
        transactionInfo.addProperty("totalPriceLabel", sumToOperationReadable);
        if (!TextUtils.isEmpty(countryCode)) {
            transactionInfo.addProperty("countryCode", countryCode);
        }
        return transactionInfo;
    }

    /**
     * An object describing accepted forms of payment by your app, used to determine a viewer's
     * readiness to pay.
     *
     * @return payment data expected by your app.
     */
    public JsonObject isReadyToPayRequest() {
        final JsonObject isReadyToPayRequest = baseRequest();
        final JsonArray allowedPaymentMethods = new JsonArray();

        // The readiness check uses the same card method as the payment request, so it is tested
        // against exactly the cards later requested.
        allowedPaymentMethods.add(cardPaymentMethod());

        isReadyToPayRequest.add("allowedPaymentMethods", allowedPaymentMethods);

        return isReadyToPayRequest;
    }

    /**
     * Information about the merchant and transaction is provided in the {@code PaymentDataRequest}.
     * @param sumToOperation the total price of the transaction.
     * @return information about the requested payment.
     */
    public JsonObject paymentDataRequest(double sumToOperation) {
        final JsonObject paymentDataRequest = baseRequest();
        final JsonArray allowedPaymentMethods = new JsonArray();

        allowedPaymentMethods.add(cardPaymentMethod());
        paymentDataRequest.add("allowedPaymentMethods", allowedPaymentMethods);

        // The sum is rounded to two decimals before use, so 123.456 is sent as 123.46 in both
        // totalPrice and the formatted label.
        sumToOperation = MathUtils.round(sumToOperation, 2);
        paymentDataRequest.add("transactionInfo", transactionInfo(sumToOperation));
        paymentDataRequest.add("merchantInfo", merchantInfo());

        paymentDataRequest.addProperty("emailRequired", false);

        return paymentDataRequest;
    }

    /**
     * Creates a {@link PaymentsClient} instance with the specified options.
     *
     * @return a client for interacting with the Google Pay API.
     */
    public PaymentsClient createPaymentsClient() {
        // environment 1 and theme 1 as raw values
        final Wallet.WalletOptions walletOptions =
                new Wallet.WalletOptions.Builder().setEnvironment(1)
                        .setTheme(1).build();
        // Built on the application context, so the client is not tied to an activity.
        return Wallet.getPaymentsClient(TaxophoneApplication.instance(), walletOptions);
    }

    public void setConfig(GatewayConfig config) {
        this.config = config;
    }
}
