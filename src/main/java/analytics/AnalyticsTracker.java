package analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's analytics. No analytics SDK is served, so events are written to android.util.Log
 * under the tag "Analytics": the event name and its parameters. The order funnel events
 * (created, accepted, ...) are sent once per order until resetOrderEvents.
 */
public class AnalyticsTracker {
    private static final String TAG = "Analytics";

    private static AnalyticsTracker instance;

    /** Order funnel events already sent for the current order. */
    private final Set<String> sentOrderEvents = new HashSet<>();

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void logEvent(String event, Bundle params) {
        StringBuilder text = new StringBuilder(event);
        if (params != null && !params.isEmpty()) {
            text.append(' ').append('{');
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) {
                    text.append(", ");
                }
                text.append(key).append('=').append(params.get(key));
                first = false;
            }
            text.append('}');
        }
        Log.i(TAG, text.toString());
    }

    /**
     * Logs the screen the activity shows, with the activity's class as screen class.
     */
    public void trackScreen(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        Bundle screenParams = params != null ? new Bundle(params) : new Bundle();
        screenParams.putString("screen_name", screenName);
        screenParams.putString("screen_class", screenClass != null ? screenClass.getSimpleName()
                : activity != null ? activity.getClass().getSimpleName() : null);
        logEvent("screen_view", screenParams);
    }

    /**
     * A new order starts: the order funnel events may be sent again.
     */
    public synchronized void resetOrderEvents() {
        sentOrderEvents.clear();
    }

    public void logCreateSuccess() {
        logOrderEvent("on_create_order_success");
    }

    public void logCreateFinished() {
        logOrderEvent("on_create_order_finished");
    }

    public void logOrderAccepted() {
        logOrderEvent("on_order_accepted");
    }

    public void logAddressAdded() {
        logOrderEvent("on_address_added");
    }

    public void logGpayPayment() {
        logOrderEvent("on_gpay_payment");
    }

    public void logPromoUsed() {
        logOrderEvent("on_promo_used");
    }

    private void logOrderEvent(String event) {
        boolean first;
        synchronized (this) {
            first = sentOrderEvents.add(event);
        }
        if (first) {
            logEvent(event, new Bundle());
        }
    }

    /**
     * Events are written as they are logged, so there is nothing held back to send.
     */
    public void flush() {
        Log.d(TAG, "flush");
    }

    public void onMapSearchOpened() {
        logEvent("on_map_search_opened", new Bundle());
    }

    public void trackAcceleration() {
        logOrderEvent("on_order_acceleration");
    }

    public void trackClientComing() {
        logOrderEvent("on_order_client_coming");
    }

    public void trackOrderCompleted() {
        logOrderEvent("on_order_completed");
    }

    /** A stop of the route was dragged to another place. */
    public void logStopMoved() {
        logEvent("on_stop_moved", null);
    }

    /** A stop was taken off the route. */
    public void logStopRemoved() {
        logEvent("on_stop_removed", null);
    }

    /** An address was picked from the favourites. */
    public void onFavoriteAddressSelected() {
        logEvent("on_favorite_selected", null);
    }

    public void logGooglePaySelected() {
        logEvent("on_google_pay_selected", new Bundle());
    }

    public void logPaymentOptionsOpened() {
        logEvent("on_payment_options_opened", new Bundle());
    }

    public void logCardAdded() {
        logEvent("on_card_added", new Bundle());
    }

    /**
     * Records how many cards the client has, as a user property.
     */
    public void setCardCount(int count) {
        Bundle params = new Bundle();
        params.putInt("card_count", count);
        logEvent("user_property", params);
    }


    public void logBonusOpened() {
        logEvent("bonus_opened", new Bundle());
    }

    public void logGuidesShown() {
        logEvent("guides_shown", new Bundle());
    }

    public void logPromoApplied() {
        logEvent("promo_code_applied", new Bundle());
    }

    public void logReferralApplied() {
        logEvent("referral_code_applied", new Bundle());
    }

    public void trackArrivalMarkerClick() {
        logEvent("map_arrival_marker_click", new Bundle());
    }

    public void trackDepartureMarkerClick() {
        logEvent("map_departure_marker_click", new Bundle());
    }

    public void trackStopMarkerClick() {
        logEvent("map_stop_marker_click", new Bundle());
    }

    /**
     * The client picked another crew type for the order: logged once per order.
     */
    public void setCrewTypeChanged(boolean changed) {
        if (changed) {
            logOrderEvent("on_crew_type_changed");
        }
    }


    /** The pre-order time tab of the requirements panel was chosen. */
    public void onPreOrderTabSelected() {
        logEvent("on_pre_order_tab_select", null);
    }

    /** The requirements tab of the requirements panel was chosen. */
    public void onRequirementsTabSelected() {
        logEvent("on_requirements_tab_select", null);
    }

    public void logSubmit() {
        logEvent("on_finish_order_submit", new Bundle());
    }

    public void logAddToBlackList() {
        logEvent("on_add_to_black_list", new Bundle());
    }

    public void logAddToFavorites() {
        logEvent("on_add_to_favorites", new Bundle());
    }

    /** The stars the client gave the trip. */
    public void logRating(int rating) {
        Bundle params = new Bundle();
        params.putInt("rating", rating);
        logEvent("on_rating", params);
    }

    /** The trip's total when the finish screen's button is pressed. */
    public void logTotalSum(double sum) {
        Bundle params = new Bundle();
        params.putDouble("sum", sum);
        logEvent("on_total_sum", params);
    }
}
