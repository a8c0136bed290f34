package com.zenrenix.taxophone.provider.routes_provider.models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * A public transport route: its number, line colour and path, the stops each way, and the trips
 * that run on it.
 */
public class Route {

    @SerializedName("id")
    private long id;
    /** The route number shown on the buses, for example "12A". */
    @SerializedName("name")
    private String name;
    /** The line colour as "#RRGGBB"; null when the route has none. */
    @SerializedName("color")
    private String color;
    @SerializedName("coordinates")
    private MapGeoPosition[] coordinates;
    @SerializedName("direct_way_stops")
    private Stop[] directWayStops;
    @SerializedName("back_way_stops")
    private Stop[] backWayStops;
    @SerializedName("trips")
    private Trip[] trips;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public MapGeoPosition[] getCoordinates() {
        return coordinates;
    }

    public Stop[] getDirectWayStops() {
        return directWayStops;
    }

    public Stop[] getBackWayStops() {
        return backWayStops;
    }

    public Trip[] getTrips() {
        return trips;
    }
}
