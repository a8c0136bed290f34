package com.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * Details of a finished order from the orders history, as the backend returns them.
 */
public class OrderDetails {

    @SerializedName("crew_group_id")
    private int crewGroupId;

    public OrderDetails() {
    }

    public OrderDetails(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    /**
     * The crew type (group) that served the order; 0 when unknown.
     */
    public int getCrewGroupId() {
        return crewGroupId;
    }
}
