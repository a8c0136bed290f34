package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import java.io.IOException;

import api.ApiClient;
import settings.AppSettings;

/**
 * Asks the server for the estimate (cost per crew type, duration, route) of an order being
 * composed, or of a created order being edited.
 */
public abstract class PreliminaryCostCalculator {

    /**
     * The estimate could not be had: the request failed or the server refused it.
     */
    public static class CalcException extends Exception {
        public CalcException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * With an edited order, the server prices the change of that order (its id is sent along).
     */
    public static OrderPreliminaryInfo calculate(OrderPreliminaryCostRequest request, UpdatedOrder order)
            throws CalcException {
        Long orderId = order != null ? order.getOrderId() : null;
        try {
            JsonElement data = OrderHelper.readData(ApiClient.getInstance()
                    .calculatePreliminaryCost(AppSettings.getInstance().getToken(), request, orderId));
            OrderPreliminaryInfo info = data != null && data.isJsonObject()
                    ? new Gson().fromJson(data, OrderPreliminaryInfo.class) : null;
            if (info == null) {
                throw new CalcException("no estimate in the answer", null);
            }
            return info;
        } catch (IOException | JsonParseException e) {
            throw new CalcException(e.getMessage(), e);
        }
    }
}
