package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

/**
 * A public transport route the server suggests instead of a taxi, and the way it runs.
 */
public class RouteSuggest {

    @SerializedName("route_id")
    private long routeId;
    @SerializedName("back_way")
    private boolean backWay;

    public RouteSuggest() {
    }

    public RouteSuggest(long routeId, boolean backWay) {
        this.routeId = routeId;
        this.backWay = backWay;
    }

    public long getRouteId() {
        return routeId;
    }

    /**
     * True when the suggested trip runs the route's back way.
     */
    public boolean isBackWay() {
        return backWay;
    }
}
