package com.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * Details of a finished order from the orders history, as the backend returns them.
 */
public class OrderDetails {

    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("client_id")
    private int clientId;
    /** What the trip cost, its metres and seconds. */
    @SerializedName("bill")
    private double bill;
    @SerializedName("trip_distance")
    private long tripDistance;
    @SerializedName("trip_time")
    private long tripTime;
    @SerializedName("crew_info")
    private com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo crewInfo;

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

    public int getClientId() {
        return clientId;
    }

    public double getBill() {
        return bill;
    }

    public long getTripDistance() {
        return tripDistance;
    }

    public long getTripTime() {
        return tripTime;
    }

    /** The driver's phone can be called: the server gave it with the crew. */
    public boolean phoneExists() {
        return crewInfo != null && crewInfo.getDriverPhone() != null && !crewInfo.getDriverPhone().isEmpty();
    }
}
