package features;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import preferences.PreferenceStorage;
import android.net.Uri;

/**
 * The taxi service's feature switches and limits for the order screens. Each value is kept in the
 * app's preferences under "feature_" plus its key, and reads as its default until the service's
 * options are applied with apply.
 */
public abstract class FeatureFlags {
    private static final String PREFIX = "feature_";
    private static final String INITIALIZED = "initialized";

    /**
     * Stores the service's options: booleans, numbers and strings by their keys (the names used
     * below, e.g. "chat_allowed" or "stops_limit"). Other values are skipped. Marks the flags as
     * initialized.
     */
    public static void apply(JsonObject options) {
        if (options != null) {
            for (Map.Entry<String, JsonElement> entry : options.entrySet()) {
                JsonElement value = entry.getValue();
                if (value == null || !value.isJsonPrimitive()) {
                    continue;
                }
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                String key = PREFIX + entry.getKey();
                if (primitive.isBoolean()) {
                    PreferenceStorage.putBoolean(key, primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    PreferenceStorage.putLong(key, primitive.getAsLong());
                } else {
                    PreferenceStorage.putString(key, primitive.getAsString());
                }
            }
        }
        PreferenceStorage.putBoolean(PREFIX + INITIALIZED, true);
    }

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

    /** true once the service's options were applied. */
    public static boolean isInitialized() {
        return flag(INITIALIZED, false);
    }

    /* Limits */

    /** Most addresses in one order, departure included. */
    public static int getAddressLimit() {
        return number("address_limit", 5);
    }

    /** Most stops between departure and destination. */
    public static int getStopsLimit() {
        return number("stops_limit", 3);
    }

    /** How many days ahead a pre-order can be placed. */
    public static int getOrderLimit() {
        return number("order_limit", 7);
    }

    /** Minutes from now to the earliest pre-order time. */
    public static int getRequirementsLimit() {
        return number("requirements_limit", 30);
    }

    public static int getOrderMaxCount() {
        return number("order_max_count", 3);
    }

    /** Most orders at once in multi-order mode. */
    public static int getMaxMultiOrders() {
        return number("max_multi_orders", 3);
    }

    /** Seconds the crew search runs before the order is offered to be changed. */
    public static int getOrderTimeout() {
        return number("order_timeout", 300);
    }

    /** 1 turns the auction on, 0 off. */
    public static int getAuctionMode() {
        return number("auction_mode", 0);
    }

    /** Comma separated pre-order minute offsets. */
    public static String getTimeOptions() {
        return text("time_options", "5,10,15,20,30");
    }

    /** Comma separated ids of orders whose chat is open for testing. */
    public static String getChatOrderIds() {
        return text("chat_order_ids", "");
    }

    /** How costs are shown: "exact", "fixed", "minimal", "approximate" or "hidden". */
    public static String getCostDisplayMode() {
        return text("cost_display_mode", "exact");
    }

    /* Order form */

    public static boolean isOrderFeatureDisabled() {
        return flag("order_feature_disabled", false);
    }

    public static boolean isAddressCheckEnabled() {
        return flag("address_check_enabled", true);
    }

    public static boolean isCoordinatesRequired() {
        return flag("coordinates_required", false);
    }

    public static boolean isDestinationRequired() {
        return flag("destination_required", false);
    }

    public static boolean isDestinationOptional() {
        return flag("destination_optional", false);
    }

    public static boolean isEntranceEnabled() {
        return flag("entrance_enabled", true);
    }

    public static boolean isEntranceSettingEnabled() {
        return flag("entrance_setting_enabled", false);
    }

    public static boolean isApartmentEnabled() {
        return flag("apartment_enabled", true);
    }

    public static boolean isCommentEnabled() {
        return flag("comment_enabled", true);
    }

    public static boolean isOrderCommentFlag() {
        return flag("order_comment", true);
    }

    public static boolean isFlightNumberAllowed() {
        return flag("flight_number_allowed", true);
    }

    public static boolean isFlightNumberEnabled() {
        return flag("flight_number_enabled", true);
    }

    public static boolean isPassengerNameEnabled() {
        return flag("passenger_name_enabled", true);
    }

    public static boolean isPhoneEditEnabled() {
        return flag("phone_edit_enabled", true);
    }

    public static boolean isFriendOrderDisabled() {
        return flag("friend_order_disabled", false);
    }

    public static boolean isPreOrderEnabled() {
        return flag("pre_order_enabled", true);
    }

    public static boolean isRequirementsEnabled() {
        return flag("requirements_enabled", true);
    }

    public static boolean isCrewTypeAllowed() {
        return flag("crew_type_allowed", true);
    }

    public static boolean isCrewListEnabled() {
        return flag("crew_list_enabled", true);
    }

    public static boolean isMostRatedCrewsEnabled() {
        return flag("most_rated_crews_enabled", true);
    }

    public static boolean isFavoriteCrewsEnabled() {
        return flag("favorite_crews_enabled", true);
    }

    public static boolean isSuggestedCrewEnabled() {
        return flag("suggested_crew_enabled", false);
    }

    public static boolean isMultiOrderEnabled() {
        return flag("multi_order_enabled", false);
    }

    public static boolean isFavoritesEnabled() {
        return flag("favorites_enabled", true);
    }

    /** App shortcuts to saved addresses on the launcher. */
    public static boolean isShortcutsEnabled() {
        return flag("shortcuts_enabled", true);
    }

    /* Payment and cost */

    public static boolean isBonusEnabled() {
        return flag("bonus_enabled", true);
    }

    public static boolean isBonusPaymentEnabled() {
        return flag("bonus_payment_enabled", true);
    }

    public static boolean isPromoCodeEnabled() {
        return flag("promo_code_enabled", true);
    }

    public static boolean isReferralEnabled() {
        return flag("referral_enabled", true);
    }

    public static boolean isCostEditEnabled() {
        return flag("cost_edit_enabled", false);
    }

    public static boolean isTipsAllowed() {
        return flag("tips_allowed", true);
    }

    public static boolean isPenaltyEnabled() {
        return flag("penalty_enabled", false);
    }

    public static boolean isReceiptEnabled() {
        return flag("receipt_enabled", true);
    }

    /** Payment is taken before the crew is searched for. */
    public static boolean isPaymentRequired() {
        return flag("payment_required", false);
    }

    /** Orders can be placed only with a bound bank card. */
    public static boolean isBankCardRequired() {
        return flag("bank_card_required", false);
    }

    public static boolean isCardPaymentEnabled() {
        return flag("card_payment_enabled", true);
    }

    public static boolean isCardBindingEnabled() {
        return flag("card_binding_enabled", true);
    }

    /** The route and its cost are requested with the estimate. */
    public static boolean isRouteEnabled() {
        return flag("route_enabled", true);
    }

    /* Created orders */

    public static boolean isOrderEditAllowed() {
        return flag("order_edit_allowed", true);
    }

    public static boolean isOrderEditingEnabled() {
        return flag("order_editing_enabled", true);
    }

    public static boolean isStrictCancelEnabled() {
        return flag("strict_cancel_enabled", false);
    }

    public static boolean isChatAllowed() {
        return flag("chat_allowed", true);
    }

    public static boolean isCallDriverEnabled() {
        return flag("call_driver_enabled", true);
    }

    /**
     * Hours after a trip ends during which its driver can be called from the orders history.
     */
    public static int getDriverCallHours() {
        return number("driver_call_hours", 3);
    }

    public static boolean isCallOperatorEnabled() {
        return flag("call_operator_enabled", true);
    }

    public static boolean isTrackingEnabled() {
        return flag("tracking_enabled", true);
    }

    public static boolean isCrewPhotoEnabled() {
        return flag("crew_photo_enabled", true);
    }

    public static boolean isShareOrderEnabled() {
        return flag("share_order_enabled", true);
    }

    public static boolean isRatingEnabled() {
        return flag("rating_enabled", true);
    }

    public static boolean isFeedbackEnabled() {
        return flag("feedback_enabled", true);
    }

    public static boolean isOrderHistoryEnabled() {
        return flag("order_history_enabled", true);
    }

    public static boolean isOrderListEnabled() {
        return flag("order_list_enabled", true);
    }

    /** A changed order cost must be confirmed by the client before the order is sent. */
    public static boolean isCostConfirmationRequired() {
        return flag("cost_confirmation_required", false);
    }

    /** A crew chosen from the list stays chosen when the list tab changes (the order is made with it at once). */
    public static boolean isAutoCreateEnabled() {
        return flag("auto_create_enabled", false);
    }

    /** The order screen shows the order's details (cost, parameters) under the crew. */
    public static boolean isOrderDetailsVisible() {
        return flag("order_details_visible", true);
    }


    /* Special transport order opened from a notification */

    /** Ids as the notification carried them, until the bundle screen takes them; null when none. */
    private static volatile String pendingOrderId;
    private static volatile String pendingBundleId;

    public static String getPendingOrderId() {
        return pendingOrderId;
    }

    public static void setPendingOrderId(String orderId) {
        pendingOrderId = orderId;
    }

    public static String getPendingBundleId() {
        return pendingBundleId;
    }

    public static void setPendingBundleId(String bundleId) {
        pendingBundleId = bundleId;
    }

    public static void clearPendingIds() {
        pendingOrderId = null;
        pendingBundleId = null;
    }

    /** The server keeps road events (traffic reports drivers and clients add on the map). */
    public static boolean isRoadEventsAvailable() {
        return flag("road_events_available", false);
    }

    /** An address with neither text nor coordinates may be kept in the order. */
    public static boolean isEmptyAddressAllowed() {
        return flag("empty_address_allowed", false);
    }

    /** A departure typed by hand (not picked from the search) is taken. */
    public static boolean isManualInputEnabled() {
        return flag("manual_input_enabled", true);
    }

    /** A destination typed by hand (not picked from the search) is taken. */
    public static boolean isManualArrivalInputEnabled() {
        return flag("manual_arrival_input_enabled", true);
    }

    /** The client may empty an address field to drop the address. */
    public static boolean isAddressClearAllowed() {
        return flag("address_clear_allowed", true);
    }

    /** Orders are taken without an operator confirming them (needed for the round-trip shortcut). */
    public static boolean isAutoAcceptEnabled() {
        return flag("auto_accept_enabled", false);
    }

    /** The requirements list of the order being composed has a title. */
    public static boolean isRequirementsTitleShown() {
        return flag("requirements_title_shown", true);
    }


    /** The client may finish a special transport order once inside the car. */
    public static boolean isFinishOrderEnabled() {
        return flag("finish_order_enabled", true);
    }

    /* Bonuses and cashless */

    /** The client's bonus history may be opened. */
    public static boolean isBonusHistoryEnabled() {
        return flag("bonus_history_enabled", true);
    }

    /** Bonuses are spent without the client choosing them. */
    public static boolean isImplicitBonusEnabled() {
        return flag("implicit_bonus_enabled", false);
    }

    /** Cashless is offered first to new orders of any client. */
    public static boolean isCashlessPreferred() {
        return flag("cashless_preferred", false);
    }

    /** Cashless is offered first to new orders of the client: its own setting, else the service's. */
    public static boolean isCashlessPreferred(int clientId) {
        return flag("cashless_preferred_" + clientId, isCashlessPreferred());
    }

    /** The least bonus sum that may be spent on an order. */
    public static double getBonusMinSum() {
        return number("bonus_min_sum", 0);
    }

    /** The most bonus sum that may be spent on an order; 0 means no limit. */
    public static double getBonusMaxSum() {
        return number("bonus_max_sum", 0);
    }

    /** What the service calls its bonuses. */
    public static String getBonusName() {
        return text("bonus_name", "Bonuses");
    }

    /** The bonus earned per unit paid, in percent; 0 when the service grants none. */
    public static double getBonusRate() {
        return number("bonus_rate", 0);
    }

    /** The cashless balance may be topped up by card. */
    public static boolean isCashlessTopUpEnabled() {
        return flag("cashless_top_up_enabled", false);
    }


    /**
     * A deep link and its data waiting for the main screen, and the departure and destination a
     * link or shortcut asked for; all null when none waits.
     */
    private static volatile Uri pendingUri;
    private static volatile String pendingData;
    private static volatile String pendingSource;
    private static volatile String pendingDestination;

    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    public static void setPendingData(String data) {
        pendingData = data;
    }

    public static void setPendingSource(String source) {
        pendingSource = source;
    }

    public static void setPendingDestination(String destination) {
        pendingDestination = destination;
    }

    /**
     * Drops everything a link or shortcut left waiting.
     */
    public static void reset() {
        pendingUri = null;
        pendingData = null;
        pendingSource = null;
        pendingDestination = null;
        pendingOrderId = null;
        pendingBundleId = null;
    }

    /** The bonus a referral code gives, from the service's options; 0 when the service grants none. */
    public static double getReferralBonus() {
        return number("referral_bonus", 0);
    }

    /** The client may attach photos to the trip's feedback. */
    public static boolean isPhotoFeedbackEnabled() {
        return flag("photo_feedback_enabled", true);
    }

    /** A rating of three stars or fewer asks for a comment before it is sent. */
    public static boolean isCommentRequiredForLowRating() {
        return flag("comment_required_for_low_rating", false);
    }

    /** The client may put a driver on the black list after a poor trip. */
    public static boolean isBlackListEnabled() {
        return flag("black_list_enabled", true);
    }

    /**
     * An address without coordinates may go into an order.
     */
    public static boolean isAddressWithoutCoordinatesAllowed() {
        return flag("address_without_coordinates_allowed", false);
    }

    /**
     * A destination or stop without coordinates may go into an order.
     */
    public static boolean isDestinationWithoutCoordinatesAllowed() {
        return flag("destination_without_coordinates_allowed", false);
    }
}
