package payment.prefs;

import features.FeatureFlags;
import preferences.PreferenceStorage;

/**
 * The taxi service's payment setup: which ways of paying it offers, its payment gateway and the
 * merchant data Google Pay needs. Values come from the service's options, as
 * {@link FeatureFlags#apply} stores them (key "card_required" is read from "feature_card_required").
 * Until the service sends them, the defaults offer cash and card binding, no online payment nor
 * bonuses, and nothing counts as paid.
 */
public abstract class PaymentConfig {
    private static final String PREFIX = "feature_";

    private static boolean flag(String key, boolean defaultValue) {
        return PreferenceStorage.getBoolean(PREFIX + key, defaultValue);
    }

    private static int number(String key, int defaultValue) {
        return (int) PreferenceStorage.getLong(PREFIX + key, defaultValue);
    }

    private static String text(String key, String defaultValue) {
        String value = PreferenceStorage.getString(PREFIX + key);
        return value.isEmpty() ? defaultValue : value;
    }

    /* Gateway and merchant */

    /**
     * The gateway's name for Google Pay tokenization, such as "stripe".
     */
    public static String getAppId() {
        return text("gateway_app_id", "");
    }

    /**
     * The service's two-letter country code; Google Pay also takes it as the gateway merchant id.
     */
    public static String getMerchantName() {
        return text("merchant_name", "RU");
    }

    /**
     * The three-letter currency code of the service's prices.
     */
    public static String getMerchantKey() {
        return text("merchant_key", "RUB");
    }

    public static String getMerchantId() {
        return text("merchant_id", "");
    }

    public static String getTerminalId() {
        return text("terminal_id", "");
    }

    /**
     * "stripe_pg", "bisys" or empty.
     */
    public static String getGatewayType() {
        return text("gateway_type", "");
    }

    public static String getGatewayName() {
        return text("gateway_name", "");
    }

    /**
     * How card binding is confirmed: "deeplink" (bank app link), "push" (bank app push) or empty.
     */
    public static String getPaymentType() {
        return text("payment_type", "");
    }

    /**
     * Where the card form is shown: "application" or "webform".
     */
    public static String getPaymentFormType() {
        return text("payment_form_type", "webform");
    }

    /**
     * The payment system cards are paid through, such as "card", "sberpay" or "sbp".
     */
    public static String getPaymentSystem() {
        return text("payment_system", "");
    }

    /**
     * A String.format pattern for one sum, such as "%.2f".
     */
    public static String getSumFormat() {
        return text("sum_format", "%.2f");
    }

    /**
     * Most cards a client may bind; 0 means no limit.
     */
    public static int getCardLimit() {
        return number("card_limit", 0);
    }

    /* Ways of paying */

    public static boolean isCashAvailable() {
        return flag("cash_available", true);
    }

    /**
     * Bank cards are offered (the card rows and card binding).
     */
    public static boolean isCardRequired() {
        return flag("card_required", true);
    }

    /**
     * Cash may be combined with card payment; when off, cash is offered as its own way of paying.
     */
    public static boolean isCardCash() {
        return flag("card_cash", false);
    }

    /**
     * Paying from the cashless balance takes the place of card binding.
     */
    public static boolean isCashlessEnabled() {
        return flag("cashless_enabled", false);
    }

    public static boolean isCashlessRefillEnabled() {
        return flag("cashless_refill_enabled", false);
    }

    /**
     * Cards are paid online through the gateway.
     */
    public static boolean isOnlinePayment() {
        return flag("online_payment", false);
    }

    /**
     * Cards are paid in the car, by terminal.
     */
    public static boolean isOfflineCardPayment() {
        return flag("offline_card_payment", false);
    }

    /**
     * Card payment through the gateway is available (also SBP).
     */
    public static boolean isCardPayAvailable() {
        return flag("card_pay_available", false);
    }

    /**
     * The gateway reported the card payment completed. Never true until it says so.
     */
    public static boolean isCardPaymentCompleted() {
        return flag("card_payment_completed", false);
    }

    public static boolean isSberPayMode() {
        return flag("sber_pay_mode", false);
    }

    public static boolean isGooglePayDisabled() {
        return flag("google_pay_disabled", false);
    }

    public static boolean isPrepaymentEnabled() {
        return flag("prepayment_enabled", false);
    }

    public static boolean isPaymentLinkEnabled() {
        return flag("payment_link_enabled", false);
    }

    /* Bonuses */

    public static boolean isBonusAllowed() {
        return flag("bonus_allowed", false);
    }

    public static boolean isBonusPartial() {
        return flag("bonus_partial", true);
    }

    public static boolean isBonusHidden() {
        return flag("bonus_hidden", false);
    }

    /**
     * Bonuses are applied without the client choosing them.
     */
    public static boolean isImplicitBonusMode() {
        return flag("implicit_bonus_mode", false);
    }

    /** A card bound for a tip is confirmed by the gateway's authorization id rather than a page. */
    public static boolean isAuthorizationIdRequired() {
        return flag("authorization_id_required", false);
    }
}
