package com.zenrenix.taxophone.provider.routes_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * One trip of a public transport route: the points there ("direct way") and back. Either way
 * may be missing.
 */
public class Trip {

    @SerializedName("direct_way")
    private RoutePoint[] directWay;

    @SerializedName("back_way")
    private RoutePoint[] backWay;

    public Trip() {
    }

    public Trip(RoutePoint[] directWay, RoutePoint[] backWay) {
        this.directWay = directWay;
        this.backWay = backWay;
    }

    public RoutePoint[] getDirectWay() {
        return directWay;
    }

    public RoutePoint[] getBackWay() {
        return backWay;
    }
}
