/*
 * Holds the server's answer to creating an order bundle, filled by Gson from the result_success
 * and order_bundle_id fields.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * JSON model class for create order bundle responses
 */

@Keep
public class CreateOrderBundleResponse {
    @SerializedName("result_success")
    private boolean resultSuccess;
    /**
     * Stays 0 when the JSON has no order_bundle_id, since a primitive field keeps its default.
     */
    @SerializedName("order_bundle_id")
    private long orderBundleId;

    public boolean isResultSuccess() {
        return resultSuccess;
    }

    public long getOrderBundleId() {
        return orderBundleId;
    }
}
