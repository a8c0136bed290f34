package com.zenrenix.taxophone.provider.routes_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * One point of a trip of a public transport route. A point may have no stop.
 */
public class RoutePoint {

    @SerializedName("stop")
    private Stop stop;

    public RoutePoint() {
    }

    public RoutePoint(Stop stop) {
        this.stop = stop;
    }

    public Stop getStop() {
        return stop;
    }
}
