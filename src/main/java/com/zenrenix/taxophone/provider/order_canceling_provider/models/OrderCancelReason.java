package com.zenrenix.taxophone.provider.order_canceling_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A reason the server offers for cancelling an order, and whether the client chose it in the
 * cancel panel.
 */
public class OrderCancelReason {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    private transient boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
