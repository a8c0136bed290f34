package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import io.reactivex.Flowable;
import settings.AppSettings;

/**
 * The states of the client's orders stored on this device, looked up by their keys.
 */
public class ExistingOrderProvider {
    /** Milliseconds between two lookups while observing. */
    public static final long POLL_PERIOD = 10000L;

    /**
     * One lookup of the orders whose keys are listed, comma separated ("1, 2"). An empty list of
     * keys gives an empty list without a request.
     */
    public List<OrderForStateResponse> loadOrders(String keys) throws IOException {
        List<OrderForStateResponse> orders = new ArrayList<>();
        if (keys == null || keys.trim().isEmpty()) {
            return orders;
        }
        JsonElement data = OrderHelper.readData(
                ApiClient.getInstance().getOrdersByKeys(AppSettings.getInstance().getToken(), keys.replace(" ", "")));
        JsonElement list = data != null && data.isJsonObject() ? data.getAsJsonObject().get("orders") : data;
        if (list != null && list.isJsonArray()) {
            Gson gson = new Gson();
            for (JsonElement item : list.getAsJsonArray()) {
                if (item != null && item.isJsonObject()) {
                    orders.add(gson.fromJson(item, OrderForStateResponse.class));
                }
            }
        }
        return orders;
    }

    /**
     * Looks the orders with these keys up at once and then every POLL_PERIOD ms.
     */
    public Flowable<List<OrderForStateResponse>> observeOrders(String keys) {
        return observeOrders(() -> keys);
    }

    /**
     * Looks the orders up at once and then every POLL_PERIOD ms, by the keys known at each lookup.
     */
    public Flowable<List<OrderForStateResponse>> observeOrders(Callable<String> keys) {
        return Flowable.interval(0L, POLL_PERIOD, TimeUnit.MILLISECONDS).map(tick -> loadOrders(keys.call()));
    }
}
