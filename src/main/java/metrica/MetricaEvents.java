/*
 * Turns each app event into a name and a Bundle of parameters and hands both to
 * MetricaClient.report through the private send method. Every event therefore passes the client's
 * gate: nothing is logged until MetricaClient.activate has run, and a null name is dropped.
 * Parameterless events carry an empty bundle. Single-value events build theirs with the one
 * overloads, and the three payment events share the bundle that payment fills before each adds its
 * own key. The class holds no state; all its methods are static.
 */
package metrica;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's analytics events, one method each: the event's name and its parameters, reported
 * through MetricaClient. Flags and counts go out as numbers, sums in the service's currency.
 */
public abstract class MetricaEvents {

    /**
     * The single exit for every event, so changing how events are reported touches only this line;
     * report is package-private in MetricaClient and reachable here because both classes share the
     * package.
     */
    private static void send(String event, Bundle params) {
        MetricaClient.report(event, params);
    }

    /**
     * Fills the ten keys common to payment_details, payment_summary and bonus_payment_summary;
     * callers add their own key afterwards. Sums go out as doubles and the three use flags as
     * booleans, unlike the 1/0 ints of trackOrderSummary.
     */
    private static Bundle payment(String vtmName, double cardSum, double bonusSum, double cashSum, boolean useCashless,
                                  double cashlessSum, String cityName, boolean useBonus, boolean useCard, String crewTypeName) {
        Bundle params = new Bundle();
        params.putString("vtm", vtmName);
        params.putString("city", cityName);
        params.putString("crew_type", crewTypeName);
        params.putDouble("card_sum", cardSum);
        params.putDouble("bonus_sum", bonusSum);
        params.putDouble("cash_sum", cashSum);
        params.putDouble("cashless_sum", cashlessSum);
        params.putBoolean("use_cashless", useCashless);
        params.putBoolean("use_bonus", useBonus);
        params.putBoolean("use_card", useCard);
        return params;
    }

    /**
     * Starts a bundle with one string value; a null value is stored as a null entry rather than
     * skipped, so the key still appears. Callers such as trackAddressOrigin keep putting more keys
     * into the returned bundle.
     */
    private static Bundle one(String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        return params;
    }

    /**
     * Int counterpart of the string helper, used for counts and scores such as the tip amount, the
     * rating or the chat message length.
     */
    private static Bundle one(String key, int value) {
        Bundle params = new Bundle();
        params.putInt(key, value);
        return params;
    }

    /**
     * This and each parameterless method below send an empty bundle, so only the event name
     * reaches the tracker; the names are literal strings, and changing one changes the name that
     * gets logged.
     */
    public static void trackOrderCreateStart() {
        send("order_create_start", new Bundle());
    }

    public static void trackOrderFormOpened() {
        send("order_form_opened", new Bundle());
    }

    public static void trackAddressPickerOpened() {
        send("address_picker_opened", new Bundle());
    }

    public static void trackTariffScreenOpened() {
        send("tariff_screen_opened", new Bundle());
    }

    public static void trackOrderCancelled() {
        send("order_cancelled", new Bundle());
    }

    public static void trackOrderAccepted() {
        send("order_accepted", new Bundle());
    }

    public static void trackCarFound() {
        send("car_found", new Bundle());
    }

    public static void trackCarArrived() {
        send("car_arrived", new Bundle());
    }

    public static void trackTripStarted() {
        send("trip_started", new Bundle());
    }

    public static void trackTripFinished() {
        send("trip_finished", new Bundle());
    }

    public static void trackOrderRated() {
        send("order_rated", new Bundle());
    }

    public static void trackPaymentStarted() {
        send("payment_started", new Bundle());
    }

    public static void trackOrderPopupShown() {
        send("order_popup_shown", new Bundle());
    }

    public static void trackOrderPopupDismissed() {
        send("order_popup_dismissed", new Bundle());
    }

    /**
     * Like every event here it is dropped while MetricaClient is inactive, so an app start
     * reported before activate is never logged.
     */
    public static void trackAppStart() {
        send("app_start", new Bundle());
    }

    public static void trackCallTaxi() {
        send("call_taxi", new Bundle());
    }

    public static void trackActivityShown() {
        send("activity_shown", new Bundle());
    }

    public static void trackSplashShown() {
        send("splash_shown", new Bundle());
    }

    public static void trackSettingsOpened() {
        send("settings_opened", new Bundle());
    }

    public static void trackMenuOpened() {
        send("menu_opened", new Bundle());
    }

    public static void trackLoginStart() {
        send("login_start", new Bundle());
    }

    public static void trackLogout() {
        send("logout", new Bundle());
    }

    public static void trackRegistration() {
        send("registration", new Bundle());
    }

    public static void trackNotificationShown() {
        send("notification_shown", new Bundle());
    }

    public static void trackHelpOpened() {
        send("help_opened", new Bundle());
    }

    public static void trackFeedbackOpened() {
        send("feedback_opened", new Bundle());
    }

    public static void trackOrderDetailsOpened() {
        send("order_details_opened", new Bundle());
    }

    public static void trackChatOpened() {
        send("chat_opened", new Bundle());
    }

    public static void trackMapClosed() {
        send("map_closed", new Bundle());
    }

    public static void trackHistoryOpened() {
        send("history_opened", new Bundle());
    }

    public static void trackSupportCall() {
        send("support_call", new Bundle());
    }

    public static void trackDriverRated() {
        send("driver_rated", new Bundle());
    }

    public static void trackEmergencyShown() {
        send("emergency_shown", new Bundle());
    }

    public static void trackInvoicesOpened() {
        send("invoices_opened", new Bundle());
    }

    public static void trackSharedTrip() {
        send("shared_trip", new Bundle());
    }

    public static void trackPromoApplied() {
        send("promo_applied", new Bundle());
    }

    public static void trackMultiStopOrder() {
        send("multi_stop_order", new Bundle());
    }

    public static void trackLocationSelected() {
        send("location_selected", new Bundle());
    }

    public static void trackAddressEntered() {
        send("address_entered", new Bundle());
    }

    public static void trackOffersShown() {
        send("offers_shown", new Bundle());
    }

    public static void trackCityChanged() {
        send("city_changed", new Bundle());
    }

    public static void trackMultipleAddresses() {
        send("multiple_addresses", new Bundle());
    }

    public static void trackGeoLookup() {
        send("geo_lookup", new Bundle());
    }

    public static void trackPaymentMethodSelected() {
        send("payment_method_selected", new Bundle());
    }

    public static void trackTripCancelled() {
        send("trip_cancelled", new Bundle());
    }

    public static void trackDriverCall() {
        send("driver_call", new Bundle());
    }

    public static void trackOrderCopied() {
        send("order_copied", new Bundle());
    }

    /**
     * The status goes out as given; a null status still sends the event, with a null status entry.
     */
    public static void trackOrderStatus(String status) {
        send("order_status", one("status", status));
    }

    /**
     * A step of the order's way: its state, or "pay_type_defined" and "finished".
     */
    public static void trackOrderProgress(String step) {
        send("order_progress", one("step", step));
    }

    /**
     * The order form at the moment it is sent; the flags are 1 or 0.
     */
    public static void trackOrderSummary(int isPrior, int addressPoints, int requirementsAmount, int anyTariffSelected,
                                         int hasComment, int hasContactlessPayment, int paymentMethods,
                                         int hasCardPayment, int smartService) {
        // Each flag is an int as the caller passes it, for example isPrior 1 and addressPoints 3
        // send is_prior=1 and address_points=3; no value is checked or converted.
        Bundle params = new Bundle();
        params.putInt("is_prior", isPrior);
        params.putInt("address_points", addressPoints);
        params.putInt("requirements", requirementsAmount);
        params.putInt("tariff_selected", anyTariffSelected);
        params.putInt("has_comment", hasComment);
        params.putInt("contactless_payment", hasContactlessPayment);
        params.putInt("payment_methods", paymentMethods);
        params.putInt("card_payment", hasCardPayment);
        params.putInt("smart_service", smartService);
        send("order_summary", params);
    }

    public static void trackPaymentDetails(String vtmName, double cardSum, double bonusSum, double cashSum,
                                           boolean useCashless, double cashlessSum, String cityName, boolean useBonus,
                                           boolean useCard, String crewTypeName, int amount) {
        // Shared payment keys first, then amount; Bundle keeps the last value put under a key, so
        // the order matters if a name ever collides.
        Bundle params = payment(vtmName, cardSum, bonusSum, cashSum, useCashless, cashlessSum, cityName, useBonus,
                useCard, crewTypeName);
        params.putInt("amount", amount);
        send("payment_details", params);
    }

    public static void trackPaymentSummary(String vtmName, double cardSum, double bonusSum, double cashSum,
                                           boolean useCashless, double cashlessSum, String cityName, boolean useBonus,
                                           boolean useCard, String crewTypeName, String paymentType) {
        Bundle params = payment(vtmName, cardSum, bonusSum, cashSum, useCashless, cashlessSum, cityName, useBonus,
                useCard, crewTypeName);
        // The payment type is the one string key added on top of the shared ones.
        params.putString("payment_type", paymentType);
        send("payment_summary", params);
    }

    public static void trackBonusPaymentSummary(String vtmName, double cardSum, double bonusSum, double cashSum,
                                                boolean useCashless, double cashlessSum, String cityName,
                                                boolean useBonus, boolean useCard, String crewTypeName) {
        // Only the shared keys; the event name alone tells this apart from payment_summary.
        send("bonus_payment_summary", payment(vtmName, cardSum, bonusSum, cashSum, useCashless, cashlessSum, cityName,
                useBonus, useCard, crewTypeName));
    }

    public static void trackTipSelected(int tipAmount) {
        send("tip_selected", one("amount", tipAmount));
    }

    public static void trackRatingSelected(int rating) {
        send("rating_selected", one("rating", rating));
    }

    public static void trackDiscountSelected(int discount) {
        send("discount_selected", one("discount", discount));
    }

    /**
     * hasHistory: the client has made orders before.
     */
    public static void trackCashlessToggled(boolean enabled, boolean hasHistory) {
        // Booleans here rather than 1/0 ints, so the tracker receives true or false for both keys.
        Bundle params = new Bundle();
        params.putBoolean("enabled", enabled);
        params.putBoolean("has_history", hasHistory);
        send("cashless_toggled", params);
    }

    public static void trackSearchQuery(String query) {
        send("search_query", one("query", query));
    }

    public static void trackProfileUpdate(String field) {
        send("profile_update", one("field", field));
    }

    /**
     * The screen by its activity's class.
     */
    public static void trackScreenVisible(Activity screen) {
        // Simple class name without the package, e.g. an activity of class MainActivity sends
        // screen=MainActivity; a null activity still sends the event, with a null screen entry.
        send("screen_visible", one("screen", screen != null ? screen.getClass().getSimpleName() : null));
    }

    /**
     * Where the destination came from: the geocoder and how it was picked.
     */
    public static void trackAddressOrigin(String geoService, String obtainedFrom) {
        // The bundle from one is reused, so both keys travel in the same event.
        Bundle params = one("geo_service", geoService);
        params.putString("obtained_from", obtainedFrom);
        send("address_origin", params);
    }

    public static void trackDepartureAddress(String geoService, String obtainedFrom, boolean enteredByUser) {
        Bundle params = one("geo_service", geoService);
        params.putString("obtained_from", obtainedFrom);
        params.putBoolean("entered_by_user", enteredByUser);
        send("departure_address", params);
    }

    /**
     * A message sent in the order's chat: only its length goes out, not its text.
     */
    public static void trackChatMessage(String message) {
        // Only the length leaves the app: "hello" sends length=5, and a null message sends
        // length=0.
        send("chat_message", one("length", message != null ? message.length() : 0));
    }

    public static void trackFavoriteToggled(boolean enabled, String crewTypeName) {
        Bundle params = one("crew_type", crewTypeName);
        params.putBoolean("enabled", enabled);
        send("favorite_toggled", params);
    }

    public static void trackVtmSelected(String vtmName, String cityName) {
        Bundle params = one("vtm", vtmName);
        params.putString("city", cityName);
        send("vtm_selected", params);
    }

    /**
     * A caught error: its class and message.
     */
    public static void trackError(Throwable error) {
        // A null error sends nothing at all, unlike the other methods, which send even when their
        // values are null.
        if (error == null) {
            return;
        }
        // Simple class name, e.g. an IllegalStateException sends error=IllegalStateException;
        // getMessage may return null, which goes out as a null message entry.
        Bundle params = one("error", error.getClass().getSimpleName());
        params.putString("message", error.getMessage());
        send("error", params);
    }
}
