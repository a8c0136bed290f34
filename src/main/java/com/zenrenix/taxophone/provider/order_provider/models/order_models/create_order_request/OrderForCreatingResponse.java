package com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;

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
        @SerializedName("route_info")
        public RouteInfo routeInfo;
        /** The order's cost now, when it changed since the client saw it (code 134). */
        @SerializedName("cost")
        public double cost;

        public RouteInfo getRouteInfo() {
            return routeInfo;
        }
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

    /**
     * Codes of a refused order creation.
     */
    public static final int CODE_INSUFFICIENT_FUNDS = 122;
    public static final int CODE_NEGATIVE_BALANCE = 123;
    public static final int CODE_CREW_UNAVAILABLE = 130;
    public static final int CODE_CREW_WITH_ID_NOT_FOUND = 131;
    public static final int CODE_INSUFFICIENT_DATA = 132;
    public static final int CODE_ROUTE_SUGGEST = 133;
    public static final int CODE_COST_CHANGED = 134;
    public static final int CODE_INCORRECT_ATTR_VALUE = 135;
    public static final int CODE_CLIENT_IN_BLACK_LIST = 120;

    public boolean isInsufficientFunds() {
        return code == CODE_INSUFFICIENT_FUNDS;
    }

    public boolean isNegativeBalance() {
        return code == CODE_NEGATIVE_BALANCE;
    }

    public boolean isCrewUnavailable() {
        return code == CODE_CREW_UNAVAILABLE;
    }

    /**
     * The crew the client chose is no longer known to the server.
     */
    public boolean isCrewWithIdNotFound() {
        return code == CODE_CREW_WITH_ID_NOT_FOUND;
    }

    public boolean isAttemptToCreateWithInsufficientData() {
        return code == CODE_INSUFFICIENT_DATA;
    }

    /**
     * The server suggests another route for the order.
     */
    public boolean isRouteSuggest() {
        return code == CODE_ROUTE_SUGGEST;
    }

    /**
     * The order's cost changed since the client saw it; the order waits for the client's word.
     */
    public boolean isCostChanged() {
        return code == CODE_COST_CHANGED;
    }

    public boolean isIncorrectAttrValue() {
        return code == CODE_INCORRECT_ATTR_VALUE;
    }

    /**
     * The taxi service has the client on its black list and takes no orders from them.
     */
    public boolean isClientInBlackList() {
        return code == CODE_CLIENT_IN_BLACK_LIST;
    }


    /**
     * Code 112: the chosen driver is busy.
     */
    public static class DriverBusyException extends Exception {
        public DriverBusyException() {
            super("driver busy");
        }
    }

    /**
     * Codes 140 and 122: the client's balance does not cover the order.
     */
    public static class InsufficientFundsException extends Exception {
        public InsufficientFundsException() {
            super("insufficient funds");
        }
    }

    /**
     * Code 135: an attribute of the order has a wrong value. The answer's data, when it came,
     * travels with the exception.
     */
    public static class IncorrectAttrException extends Exception {
        private final Data data;

        public IncorrectAttrException(String message) {
            this(message, null);
        }

        public IncorrectAttrException(String message, Data data) {
            super(message);
            this.data = data;
        }

        public Data getData() {
            return data;
        }
    }
}
