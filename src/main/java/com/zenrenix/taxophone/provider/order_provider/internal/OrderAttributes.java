package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.annotations.SerializedName;

/**
 * The order attributes the server found wrong in an update: its message, and whether the client
 * may edit them and try again.
 */
public class OrderAttributes {

    @SerializedName("message")
    private String message;

    @SerializedName("editable")
    private boolean editable;

    public OrderAttributes(String message, boolean editable) {
        this.message = message;
        this.editable = editable;
    }

    public String getMessage() {
        return message;
    }

    public boolean isEditable() {
        return editable;
    }
}
