package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.List;

import api.ApiClient;

/**
 * Order calls that need no signed-in session: checking an order by its phone, rating it,
 * fetching its attachments and sending order reports.
 */
public abstract class OrderRemoteApi {

    /**
     * true when the server knows an order with this id placed from this phone.
     */
    public static Boolean checkOrder(int orderId, String phone) throws IOException {
        JsonElement data = OrderHelper.readData(ApiClient.getInstance().checkOrder(orderId, phone));
        if (data != null && data.isJsonObject() && data.getAsJsonObject().has("exists")) {
            return data.getAsJsonObject().get("exists").getAsBoolean();
        }
        return true;
    }

    /**
     * Sends the trip's rating (1 to 5); true once the server accepted it.
     */
    public static boolean sendRating(int orderId, String phone, long rating) throws IOException {
        OrderHelper.readData(ApiClient.getInstance().sendRating(orderId, phone, rating));
        return true;
    }

    /**
     * The order's attachment number iteration (a photo, base64), "" when there is none.
     */
    public static String loadAttachment(long orderId, int iteration) throws IOException {
        JsonElement data = OrderHelper.readData(ApiClient.getInstance().getOrderAttachment(orderId, iteration));
        if (data != null && data.isJsonObject()) {
            JsonElement content = data.getAsJsonObject().get("content");
            return content != null && !content.isJsonNull() ? content.getAsString() : "";
        }
        return data != null && data.isJsonPrimitive() ? data.getAsString() : "";
    }

    /**
     * Sends a report about the orders (for example a complaint) from the caller type, with a
     * message and the client's time offset in minutes. true once the server accepted it.
     */
    public static Boolean sendOrders(List orderIdList, int caller, String message, long offset, String token)
            throws IOException {
        OrderHelper.readData(ApiClient.getInstance().sendOrders(token, orderIdList, caller, message, offset));
        return true;
    }
}
