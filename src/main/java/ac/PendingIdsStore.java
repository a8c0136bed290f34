package ac;

import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import preferences.PreferenceStorage;

/**
 * Kept on the device between launches: the ids of the client's orders, the keys the orders are
 * looked up by, the ids removed on the device that the server still has to drop (pending), and
 * per-order marks of one user (rated, paid, shared, ...). Id sets are stored as comma separated
 * text and come back in the order they were added.
 */
public abstract class PendingIdsStore {
    private static final String ORDER_IDS = "pending_ids_order_ids";
    private static final String ORDER_KEYS = "pending_ids_order_keys";
    private static final String PENDING_IDS = "pending_ids_pending";
    private static final String FAVORITES = "pending_ids_favorites";
    private static final String PREFS = "pending_ids_prefs";
    private static final String ORDER_PREFIX = "pending_ids_order_";

    /* Id sets */

    private static Set<String> readSet(String key) {
        Set<String> set = new LinkedHashSet<>();
        String text = PreferenceStorage.getString(key);
        if (!text.isEmpty()) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    set.add(item.trim());
                }
            }
        }
        return set;
    }

    private static void writeSet(String key, Set<String> set) {
        PreferenceStorage.putString(key, TextUtils.join(",", set));
    }

    private static void addTo(String key, String value) {
        Set<String> set = readSet(key);
        if (set.add(value)) {
            writeSet(key, set);
        }
    }

    private static void removeFrom(String key, String value) {
        Set<String> set = readSet(key);
        if (set.remove(value)) {
            writeSet(key, set);
        }
    }

    /** Ids of the client's orders on this device. */
    public static Set<String> getOrderIds() {
        return Collections.unmodifiableSet(readSet(ORDER_IDS));
    }

    /** Keys the stored orders are loaded by. */
    public static Set<String> getOrderKeys() {
        return Collections.unmodifiableSet(readSet(ORDER_KEYS));
    }

    /** Ids removed on the device whose removal the server has not confirmed yet. */
    public static Set<String> getPendingOrderIds() {
        return Collections.unmodifiableSet(readSet(PENDING_IDS));
    }

    /** Stores the id both as an order id and as a lookup key. */
    public static void addOrderId(long orderId) {
        String id = String.valueOf(orderId);
        addTo(ORDER_IDS, id);
        addTo(ORDER_KEYS, id);
    }

    /** Removes the id from the device's orders and keeps it as pending until restored or deleted. */
    public static void removeOrderId(long orderId) {
        String id = String.valueOf(orderId);
        removeFrom(ORDER_IDS, id);
        removeFrom(ORDER_KEYS, id);
        addTo(PENDING_IDS, id);
    }

    /** Undoes removeOrderId. */
    public static void restoreOrderId(long orderId) {
        String id = String.valueOf(orderId);
        removeFrom(PENDING_IDS, id);
        addTo(ORDER_IDS, id);
        addTo(ORDER_KEYS, id);
    }

    /** Forgets the id everywhere, pending included. */
    public static void deleteOrderId(long orderId) {
        String id = String.valueOf(orderId);
        removeFrom(ORDER_IDS, id);
        removeFrom(ORDER_KEYS, id);
        removeFrom(PENDING_IDS, id);
    }

    public static boolean isOrderKeyStored(String key) {
        return key != null && readSet(ORDER_KEYS).contains(key);
    }

    public static void removeOrderKey(String key) {
        if (key != null) {
            removeFrom(ORDER_KEYS, key);
        }
    }

    /** Forgets all ids, keys and pending ids. */
    public static void clear() {
        PreferenceStorage.remove(ORDER_IDS);
        PreferenceStorage.remove(ORDER_KEYS);
        PreferenceStorage.remove(PENDING_IDS);
    }

    public static void setFavorite(String orderId) {
        if (!TextUtils.isEmpty(orderId)) {
            addTo(FAVORITES, orderId);
        }
    }

    public static boolean isOrderFavorite(String orderId) {
        return orderId != null && readSet(FAVORITES).contains(orderId);
    }

    public static void setPrefs(String text) {
        PreferenceStorage.putString(PREFS, text != null ? text : "");
    }

    /* Values of one order */

    private static String orderKey(String name, String orderId) {
        return ORDER_PREFIX + name + "_" + orderId;
    }

    private static String orderKey(String name, String orderId, String userKey) {
        return ORDER_PREFIX + name + "_" + userKey + "_" + orderId;
    }

    public static void saveOrderCost(String orderId, double cost) {
        PreferenceStorage.putString(orderKey("cost", orderId), String.valueOf(cost));
    }

    /** The cost saved for the order; the user key is not part of it. 0 when none is saved. */
    public static double getOrderCost(String orderId, String userKey) {
        String text = PreferenceStorage.getString(orderKey("cost", orderId));
        try {
            return text.isEmpty() ? 0.0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public static void setFlightNumber(String orderId, String text) {
        PreferenceStorage.putString(orderKey("flight_number", orderId), text != null ? text : "");
    }

    /** Marks that the order's code was shown to the user. */
    public static void notifyOrderCode(String orderId) {
        PreferenceStorage.putBoolean(orderKey("code_notified", orderId), true);
    }

    public static void clearPromo(String code) {
        PreferenceStorage.remove(ORDER_PREFIX + "promo_" + code);
    }

    public static void saveOrderCreateTime(String orderId, String userKey, String time) {
        PreferenceStorage.putString(orderKey("create_time", orderId, userKey), time != null ? time : "");
    }

    /** "" when none is saved. */
    public static String getOrderCreateTime(String orderId, String userKey) {
        return PreferenceStorage.getString(orderKey("create_time", orderId, userKey));
    }

    public static void saveOrderTime(String orderId, String userKey, long time) {
        PreferenceStorage.putLong(orderKey("time", orderId, userKey), time);
    }

    /** 0 when none is saved. */
    public static long getOrderTimestamp(String orderId, String userKey) {
        return PreferenceStorage.getLong(orderKey("time", orderId, userKey), 0L);
    }

    /** The user's note on the order. */
    public static void saveOrderValue(String value, String orderId, String userKey) {
        PreferenceStorage.putString(orderKey("note", orderId, userKey), value != null ? value : "");
    }

    public static String getOrderNote(String orderId, String userKey) {
        return PreferenceStorage.getString(orderKey("note", orderId, userKey));
    }

    public static boolean hasOrderTemplate(String orderId, String userKey) {
        return PreferenceStorage.getBoolean(orderKey("template", orderId, userKey), false);
    }

    public static void setNotificationsEnabled(String orderId, String userKey, boolean enabled) {
        PreferenceStorage.putBoolean(orderKey("notifications", orderId, userKey), enabled);
    }

    public static void clearNotifications(String orderId, String userKey) {
        PreferenceStorage.remove(orderKey("notifications", orderId, userKey));
    }

    public static void setOrderNotified(String orderId, String userKey, boolean notified) {
        PreferenceStorage.putBoolean(orderKey("notified", orderId, userKey), notified);
    }

    public static boolean isOrderNotified(String orderId, String userKey) {
        return PreferenceStorage.getBoolean(orderKey("notified", orderId, userKey), false);
    }

    public static void clearEmail(String orderId, String userKey) {
        PreferenceStorage.remove(orderKey("email", orderId, userKey));
    }

    private static void mark(String name, String orderId, String userKey) {
        PreferenceStorage.putBoolean(orderKey(name, orderId, userKey), true);
    }

    private static boolean isMarked(String name, String orderId, String userKey) {
        return PreferenceStorage.getBoolean(orderKey(name, orderId, userKey), false);
    }

    private static void unmark(String name, String orderId, String userKey) {
        PreferenceStorage.remove(orderKey(name, orderId, userKey));
    }

    public static void markOrderArrived(String orderId, String userKey) {
        mark("arrived", orderId, userKey);
    }

    public static boolean isOrderArrivedShown(String orderId, String userKey) {
        return isMarked("arrived", orderId, userKey);
    }

    public static void markOrderCompleted(String orderId, String userKey) {
        mark("completed", orderId, userKey);
    }

    public static void markOrderConfirmed(String orderId, String userKey) {
        mark("confirmed", orderId, userKey);
    }

    /** The user accepted the suggested crew: the order was confirmed. */
    public static boolean isSuggestionAccepted(String orderId, String userKey) {
        return isMarked("confirmed", orderId, userKey);
    }

    public static void markOrderPaid(String orderId, String userKey) {
        mark("paid", orderId, userKey);
    }

    public static void clearOrderPayment(String orderId, String userKey) {
        unmark("paid", orderId, userKey);
    }

    public static void markOrderRated(String orderId, String userKey) {
        mark("rated", orderId, userKey);
    }

    public static void clearOrderRating(String orderId, String userKey) {
        unmark("rated", orderId, userKey);
    }

    public static void markOrderReviewed(String orderId, String userKey) {
        mark("reviewed", orderId, userKey);
    }

    public static boolean isOrderReviewed(String orderId, String userKey) {
        return isMarked("reviewed", orderId, userKey);
    }

    public static void clearOrderReview(String orderId, String userKey) {
        unmark("reviewed", orderId, userKey);
    }

    public static void markOrderShared(String orderId, String userKey) {
        mark("shared", orderId, userKey);
    }

    public static boolean isOrderShared(String orderId, String userKey) {
        return isMarked("shared", orderId, userKey);
    }

    public static void markOrderTipped(String orderId, String userKey) {
        mark("tipped", orderId, userKey);
    }

    public static void clearOrderTip(String orderId, String userKey) {
        unmark("tipped", orderId, userKey);
    }

    /**
     * The client's choice of status notifications for the order; on unless turned off.
     */
    public static boolean isNotificationsEnabled(String orderId, String userKey) {
        return PreferenceStorage.getBoolean(orderKey("notifications", orderId, userKey), true);
    }
}
