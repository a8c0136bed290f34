package com.zenrenix.taxophone.provider.routes_provider.models;

/**
 * A route offered to the user, with the way it is taken: forward (direct way) or back.
 */
public class RouteTransportSuggest {

    private final Route route;
    private final boolean forward;

    public RouteTransportSuggest(Route route, boolean forward) {
        this.route = route;
        this.forward = forward;
    }

    public Route getRoute() {
        return route;
    }

    public boolean isForward() {
        return forward;
    }
}
