package payment.prefs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

import client.ClientInfoManager;
import preferences.PreferenceStorage;

/**
 * Payment choices and payment records kept on the device. Per client: the chosen payment type
 * and card. Per order: its token, the card it is paid with, the payment id and status, whether
 * the card was charged, the confirmation and the bonus usage. Nothing counts as paid, confirmed
 * or completed until it was recorded here. Each set is stored as one JSON object.
 */
public abstract class PaymentPreferences {
    private static final String CLIENTS = "payment_clients";
    private static final String ORDERS = "payment_orders";
    private static final String GPAY_TRANSACTION = "payment_gpay_transaction";
    private static final String SESSION_TOKEN = "payment_session_token";
    private static final String LAST_TRANSACTION_ID = "payment_last_transaction_id";
    private static final String PAYMENT_PENDING = "payment_pending";

    private static final String CARD = "card";
    private static final String TYPE = "type";
    private static final String TOKEN = "token";
    private static final String CARD_USED = "card_used";
    private static final String CARD_PAID = "card_paid";
    private static final String PAYMENT_ID = "payment_id";
    private static final String STATUS = "status";
    private static final String CONFIRMED = "confirmed";
    private static final String COMPLETED = "completed";
    private static final String BONUS_USAGE = "bonus_usage";
    private static final String PAYMENT_TYPE = "payment_type";

    private static final String STATUS_REQUESTED = "requested";
    private static final String STATUS_SUCCEEDED = "succeeded";
    private static final String STATUS_FAILED = "failed";
    private static final String STATUS_CANCELED = "canceled";

    /* Storage */

    private static JsonObject read(String key) {
        String json = PreferenceStorage.getString(key);
        if (!json.isEmpty()) {
            try {
                JsonElement element = JsonParser.parseString(json);
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (JsonSyntaxException e) {
                // A damaged record starts over empty.
            }
        }
        return new JsonObject();
    }

    private static JsonObject entry(JsonObject all, String id) {
        JsonElement element = all.get(id);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String getText(String key, String id, String field) {
        JsonElement value = entry(read(key), id).get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static boolean getFlag(String key, String id, String field) {
        JsonElement value = entry(read(key), id).get(field);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private static synchronized void put(String key, String id, String field, Object value) {
        JsonObject all = read(key);
        JsonObject item = entry(all, id);
        if (value == null) {
            item.remove(field);
        } else if (value instanceof Boolean) {
            item.addProperty(field, (Boolean) value);
        } else {
            item.addProperty(field, value.toString());
        }
        if (item.size() == 0) {
            all.remove(id);
        } else {
            all.add(id, item);
        }
        PreferenceStorage.putString(key, all.toString());
    }

    private static synchronized void removeEntry(String key, String id) {
        JsonObject all = read(key);
        all.remove(id);
        PreferenceStorage.putString(key, all.toString());
    }

    private static void putOrder(long orderId, String field, Object value) {
        put(ORDERS, String.valueOf(orderId), field, value);
    }

    private static String getOrderText(long orderId, String field) {
        return getText(ORDERS, String.valueOf(orderId), field);
    }

    /* Clients */

    /**
     * The card chosen by the client, "" when none.
     */
    public static String getCardId(String clientId) {
        String cardId = getText(CLIENTS, clientId, CARD);
        return cardId != null ? cardId : "";
    }

    public static void setCardId(String cardId, int clientId) {
        put(CLIENTS, String.valueOf(clientId), CARD, cardId);
    }

    public static void removeCardId(String clientId) {
        put(CLIENTS, clientId, CARD, null);
    }

    /**
     * The payment type the client chose ("cash", "card", ...), "" when none.
     */
    public static String getPaymentType(int clientId) {
        String type = getText(CLIENTS, String.valueOf(clientId), TYPE);
        return type != null ? type : "";
    }

    /**
     * The type an order of this client is paid with unless chosen otherwise: the saved choice, ""
     * when none.
     */
    public static String getDefaultPaymentType(int clientId) {
        return getPaymentType(clientId);
    }

    /**
     * The saved choice of the active client, "" when no client is active.
     */
    public static String getActivePaymentType() {
        int clientId = ClientInfoManager.getInstance().getActiveClientId();
        return clientId > 0 ? getPaymentType(clientId) : "";
    }

    public static void setPaymentType(String paymentType, int clientId) {
        put(CLIENTS, String.valueOf(clientId), TYPE, paymentType);
    }

    public static void resetPaymentType(int clientId) {
        put(CLIENTS, String.valueOf(clientId), TYPE, null);
    }

    /**
     * Forgets a deleted card wherever it was chosen: by clients and for orders.
     */
    public static synchronized void removeCardData(String cardId) {
        if (cardId == null) {
            return;
        }
        for (String key : new String[]{CLIENTS, ORDERS}) {
            JsonObject all = read(key);
            for (Map.Entry<String, JsonElement> item : all.entrySet()) {
                if (item.getValue().isJsonObject()) {
                    JsonObject value = item.getValue().getAsJsonObject();
                    JsonElement card = value.get(CARD);
                    if (card != null && card.isJsonPrimitive() && cardId.equalsIgnoreCase(card.getAsString())) {
                        value.remove(CARD);
                        value.remove(CARD_USED);
                    }
                }
            }
            PreferenceStorage.putString(key, all.toString());
        }
    }

    /* Orders */

    /**
     * The order's token: the taxi service group (or payment session) it was created under.
     */
    public static void saveOrderToken(String orderId, String token) {
        put(ORDERS, orderId, TOKEN, token);
    }

    /**
     * Removes the order's token only when it is the given one.
     */
    public static void removeOrderToken(String orderId, String token) {
        String saved = getText(ORDERS, orderId, TOKEN);
        if (saved != null && saved.equals(token)) {
            put(ORDERS, orderId, TOKEN, null);
        }
    }

    /**
     * Paid once the card was charged or the payment succeeded for the order under this token.
     */
    public static boolean isOrderPaid(String orderId, String token) {
        String saved = getText(ORDERS, orderId, TOKEN);
        boolean sameSession = saved == null || token == null || saved.equals(token);
        return sameSession && (getFlag(ORDERS, orderId, CARD_PAID)
                || STATUS_SUCCEEDED.equals(getText(ORDERS, orderId, STATUS)));
    }

    public static boolean isOrderConfirmed(String orderId, String token) {
        return getFlag(ORDERS, orderId, CONFIRMED);
    }

    public static void setOrderConfirmed(String orderId, String token, boolean confirmed) {
        put(ORDERS, orderId, CONFIRMED, confirmed ? Boolean.TRUE : null);
    }

    public static boolean isOrderCompleted(String orderId) {
        return getFlag(ORDERS, orderId, COMPLETED);
    }

    /**
     * Marks whether the order's card is in use; the card itself is set with setOrderCardId.
     */
    public static void setOrderCardUsed(boolean used, String orderId, String token) {
        put(ORDERS, orderId, CARD_USED, used ? Boolean.TRUE : null);
    }

    /**
     * The card the order is paid with while it is in use, null otherwise.
     */
    public static String getCardIdForOrder(String orderId, String token) {
        return getFlag(ORDERS, orderId, CARD_USED) ? getText(ORDERS, orderId, CARD) : null;
    }

    /**
     * "" when the order has no card.
     */
    public static String getOrderCardId(long orderId) {
        String cardId = getOrderText(orderId, CARD);
        return cardId != null ? cardId : "";
    }

    public static void setOrderCardId(long orderId, String cardId) {
        putOrder(orderId, CARD, cardId);
    }

    public static void removeOrderCard(long orderId) {
        putOrder(orderId, CARD, null);
    }

    public static void clearOrderCard(long orderId) {
        putOrder(orderId, CARD, null);
        putOrder(orderId, CARD_USED, null);
    }

    /**
     * The card, its use and its charge are forgotten.
     */
    public static void clearOrderCardDetails(long orderId) {
        clearOrderCard(orderId);
        putOrder(orderId, CARD_PAID, null);
    }

    public static boolean isCardPaid(long orderId) {
        return getFlag(ORDERS, String.valueOf(orderId), CARD_PAID);
    }

    public static void setCardPaid(long orderId, boolean paid) {
        putOrder(orderId, CARD_PAID, paid ? Boolean.TRUE : null);
    }

    public static void clearOrderCardStatus(long orderId) {
        putOrder(orderId, CARD_PAID, null);
        putOrder(orderId, STATUS, null);
    }

    public static String getOrderPaymentId(long orderId) {
        return getOrderText(orderId, PAYMENT_ID);
    }

    public static void setOrderPaymentId(long orderId, String paymentId) {
        putOrder(orderId, PAYMENT_ID, paymentId);
    }

    public static void removePaymentId(long orderId) {
        putOrder(orderId, PAYMENT_ID, null);
    }

    public static void removePaymentStatus(long orderId) {
        putOrder(orderId, STATUS, null);
    }

    public static boolean isPaymentRequested(long orderId) {
        return STATUS_REQUESTED.equals(getOrderText(orderId, STATUS));
    }

    public static boolean isPaymentSucceeded(long orderId) {
        return STATUS_SUCCEEDED.equals(getOrderText(orderId, STATUS));
    }

    public static boolean isPaymentFailed(long orderId) {
        return STATUS_FAILED.equals(getOrderText(orderId, STATUS));
    }

    public static boolean isPaymentCanceled(long orderId) {
        return STATUS_CANCELED.equals(getOrderText(orderId, STATUS));
    }

    /**
     * The payment id, its status and the card charge are forgotten, so the order is unpaid again.
     */
    public static void resetOrderPayment(long orderId) {
        putOrder(orderId, PAYMENT_ID, null);
        putOrder(orderId, STATUS, null);
        putOrder(orderId, CARD_PAID, null);
    }

    public static void setBonusUsage(long orderId, boolean maxBonusUsed) {
        putOrder(orderId, BONUS_USAGE, maxBonusUsed);
    }

    public static void clearOrderBonus(long orderId) {
        putOrder(orderId, BONUS_USAGE, null);
    }

    public static void clearOrderPaymentType(long orderId) {
        putOrder(orderId, PAYMENT_TYPE, null);
    }

    public static void clearOrderData(long orderId) {
        removeEntry(ORDERS, String.valueOf(orderId));
    }

    public static void removeOrder(String orderId) {
        removeEntry(ORDERS, orderId);
    }

    /* Wallet and session */

    /**
     * The wallet transaction last opened, as JSON; null when none.
     */
    public static String getGpayTransactionJson() {
        String json = PreferenceStorage.getString(GPAY_TRANSACTION);
        return json.isEmpty() ? null : json;
    }

    /**
     * Null forgets it.
     */
    public static void setGpayTransactionJson(String json) {
        if (json == null) {
            PreferenceStorage.remove(GPAY_TRANSACTION);
        } else {
            PreferenceStorage.putString(GPAY_TRANSACTION, json);
        }
    }

    /**
     * The order's wallet transaction is done with: the stored transaction is forgotten.
     */
    public static void clearGpayTransaction(String orderId) {
        setGpayTransactionJson(null);
    }

    public static void saveSessionToken(String token) {
        PreferenceStorage.putString(SESSION_TOKEN, token != null ? token : "");
    }

    public static void saveLastTransactionId(String transactionId) {
        PreferenceStorage.putString(LAST_TRANSACTION_ID, transactionId != null ? transactionId : "");
    }

    public static void setPaymentPending(boolean pending) {
        PreferenceStorage.putBoolean(PAYMENT_PENDING, pending);
    }
}
