/*
 * Loads the route transport routes for the map's current position from the backend, parses them
 * with Gson and keeps them in memory. Subscribing to observeRouteTransport runs getOrLoadRoutes,
 * which returns a copy of the kept list or loads one; reset and getOrLoadRoutes share the instance
 * lock, so a reset cannot interleave with a load.
 */
package routes;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import app.map.MapSettings;
import io.reactivex.Single;
import settings.AppSettings;

/**
 * Route transport (buses on fixed routes) around the map's position. The routes are loaded once
 * and kept until reset.
 */
public class RouteTransportProvider {

    private static RouteTransportProvider instance;
    private final Gson gson = new Gson();
    private List<Route> routes;

    public static synchronized RouteTransportProvider getInstance() {
        if (instance == null) {
            instance = new RouteTransportProvider();
        }
        return instance;
    }

    /**
     * The kept routes, or the routes loaded now when none are kept.
     */
    public Single<List<Route>> observeRouteTransport() {
        // fromCallable defers the load until subscription, and an exception thrown while loading
        // reaches the subscriber as onError.
        return Single.fromCallable(this::getOrLoadRoutes);
    }

    /**
     * Forgets the kept routes, so the next observe loads them again.
     */
    public synchronized void reset() {
        routes = null;
    }

    private synchronized List<Route> getOrLoadRoutes() throws Exception {
        if (routes != null) {
            return new ArrayList<>(routes);
        }
        MapGeoPosition position = MapSettings.getInstance().getPosition();
        // With no map position yet, the request is made for latitude 0 and longitude 0.
        double latitude = position != null ? position.getLatitude() : 0.0;
        double longitude = position != null ? position.getLongitude() : 0.0;
        JsonElement data = OrderHelper.readData(
                ApiClient.getInstance().getRoutes(AppSettings.getInstance().getToken(), latitude, longitude));
        List<Route> loaded = new ArrayList<>();
        // The answer may be an object holding a routes array, or the array itself; any other shape
        // yields an empty list.
        JsonElement list = data != null && data.isJsonObject() ? data.getAsJsonObject().get("routes") : data;
        if (list != null && list.isJsonArray()) {
            for (JsonElement item : (JsonArray) list) {
                if (item != null && item.isJsonObject()) {
                    loaded.add(gson.fromJson(item, Route.class));
                }
            }
        }
        // An exception at any earlier step leaves routes null, so the next subscription loads
        // again.
        routes = loaded;
        return new ArrayList<>(loaded);
    }
}
