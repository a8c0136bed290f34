package com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to an order creation: {"code":0,"descr":"OK","data":{"order_id":123}}.
 * A refused order carries a non-zero code, and data may explain why (for example code 135, an
 * incorrect attribute, with a message and whether the order can still be created).
 */
public class OrderForCreatingResponse {

    @SerializedName("code")
    public int code;
    @SerializedName("descr")
    public String descr;
    @SerializedName("data")
    public Data data;

    public static class Data {
        @SerializedName("order_id")
        public Long orderId;
        @SerializedName("message")
        public String message;
        @SerializedName("can_create_order")
        public boolean canCreateOrder;
    }

    /**
     * Code 0 with an order id.
     */
    public boolean isOrderSuccessfullyCreated() {
        return code == 0 && getOrderId() != null;
    }

    /**
     * Null when the answer has no order id.
     */
    public Long getOrderId() {
        return data != null ? data.orderId : null;
    }

    /**
     * The data's message, else the description.
     */
    public String getMessage() {
        return data != null && data.message != null ? data.message : descr;
    }
}
