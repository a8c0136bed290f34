package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Route transport the server offers with a refused order: the suggested routes and the stops to
 * get on and off.
 */
public class RouteInfo {

    @SerializedName("route_suggests")
    private List<RouteSuggest> routeSuggests;
    @SerializedName("source_stop_id")
    private Long sourceStopId;
    @SerializedName("dest_stop_id")
    private Long destStopId;

    public RouteInfo() {
    }

    public RouteInfo(List<RouteSuggest> routeSuggests, Long sourceStopId, Long destStopId) {
        this.routeSuggests = routeSuggests;
        this.sourceStopId = sourceStopId;
        this.destStopId = destStopId;
    }

    public List<RouteSuggest> getRouteSuggests() {
        return routeSuggests;
    }

    /**
     * The stop to get on at; null or 0 when none is suggested.
     */
    public Long getSourceStopId() {
        return sourceStopId;
    }

    /**
     * The stop to get off at; null or 0 when none is suggested.
     */
    public Long getDestStopId() {
        return destStopId;
    }
}
