package routes;

import features.FeatureFlags;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import java.util.ArrayList;
import java.util.List;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import app.order.OrderController;
import app.vtm.VtmGroupManager;

/**
 * The route of the order being composed on the map.
 */
public class RouteManager {
    private static RouteManager instance;

    public static synchronized RouteManager getInstance() {
        if (instance == null) {
            instance = new RouteManager();
        }
        return instance;
    }

    /**
     * The taxi service shows no route (and so no trip duration) when routes are off.
     */
    public boolean isRouteHidden() {
        return !FeatureFlags.isRouteEnabled();
    }


    private Route selectedRoute;
    private boolean routeMode;
    private Stop fromStop;
    private Stop toStop;
    private List suggests = new ArrayList<>();

    /**
     * The transport route the client picked; null while none is.
     */
    public Route getSelectedRoute() {
        return selectedRoute;
    }

    public void setSelectedRoute(Route route) {
        selectedRoute = route;
    }

    public boolean isRouteSelected() {
        return selectedRoute != null;
    }

    /**
     * The client is searching a transport route between two stops, rather than ordering a taxi.
     */
    public boolean isRouteMode() {
        return routeMode;
    }

    public void setRouteMode(boolean routeMode) {
        this.routeMode = routeMode;
    }

    /**
     * The stop the searched route starts from; null until picked.
     */
    public Stop getFromStop() {
        return fromStop;
    }

    /**
     * The stop the searched route goes to; null until picked.
     */
    public Stop getToStop() {
        return toStop;
    }

    /**
     * The first stop picked is where the route starts, the second where it goes; a third pick
     * starts a new pair.
     */
    public void selectStop(Stop stop) {
        if (fromStop == null || toStop != null) {
            fromStop = stop;
            toStop = null;
        } else {
            toStop = stop;
        }
    }

    /**
     * The transport routes found between the two stops (RouteTransportSuggest), best first; empty
     * until a search answers.
     */
    public List getSuggests() {
        return suggests;
    }

    public void setSuggests(List suggests) {
        this.suggests = suggests != null ? suggests : new ArrayList<>();
    }


    /**
     * The route transport of the city: its routes and their stops, loaded for the city cityId.
     */
    private List<Route> routes = new ArrayList<>();
    private List<Stop> stops = new ArrayList<>();
    private long cityId;
    /**
     * The order's route as points on the map: its addresses with coordinates, in order; null
     * until created.
     */
    private List<MapGeoPosition> currentRoute;
    private boolean enabled;

    public void setSourceStop(Stop stop) {
        fromStop = stop;
    }

    public void setDestinationStop(Stop stop) {
        toStop = stop;
    }

    public synchronized List<Route> getRoutes() {
        return new ArrayList<>(routes);
    }

    /**
     * The routes of the current city.
     */
    public synchronized void setRoutes(List<Route> loaded) {
        routes = loaded != null ? new ArrayList<>(loaded) : new ArrayList<>();
        CityInfo city = VtmGroupManager.getInstance().findSelectedCity();
        cityId = city != null ? city.getGeoObjectId() : 0;
    }

    public synchronized List<Stop> getStops() {
        return new ArrayList<>(stops);
    }

    public synchronized void setStops(List<Stop> loaded) {
        stops = loaded != null ? new ArrayList<>(loaded) : new ArrayList<>();
    }

    /**
     * The city the routes were loaded for; 0 before any were.
     */
    public synchronized long getCityId() {
        return cityId;
    }

    /**
     * Null when no route has the id.
     */
    public synchronized Route getRoute(long routeId) {
        for (Route route : routes) {
            if (route != null && route.getId() == routeId) {
                return route;
            }
        }
        return null;
    }

    /**
     * Null for a null id or when no stop has it.
     */
    public synchronized Stop getStop(Long stopId) {
        if (stopId == null) {
            return null;
        }
        for (Stop stop : stops) {
            if (stop != null && stop.getId() == stopId) {
                return stop;
            }
        }
        return null;
    }

    public synchronized boolean hasRoutes() {
        return !routes.isEmpty();
    }

    /**
     * Route transport is switched on for the client.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Route transport is on and a route is picked.
     */
    public boolean isRouteTransportActive() {
        return enabled && selectedRoute != null;
    }

    /**
     * The map follows the picked route of a route search.
     */
    public boolean isFollowingRoute() {
        return routeMode && selectedRoute != null;
    }

    /**
     * Builds the order's route from its addresses with coordinates.
     */
    public synchronized void createRoute() {
        List<MapGeoPosition> points = new ArrayList<>();
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null) {
            for (AddressBeforeCreating address : order.getAddresses()) {
                if (address != null && address.withCoordinates()) {
                    points.add(new MapGeoPosition(address.getLatitude(), address.getLongitude()));
                }
            }
        }
        currentRoute = points;
    }

    /**
     * The order's route; null before it is created.
     */
    public synchronized List<MapGeoPosition> getCurrentRoute() {
        return currentRoute != null ? new ArrayList<>(currentRoute) : null;
    }

    /**
     * The order's route points; empty before the route is created.
     */
    public synchronized List<MapGeoPosition> getRoutePoints() {
        return currentRoute != null ? new ArrayList<>(currentRoute) : new ArrayList<>();
    }

    /**
     * Builds the route again when there is one; a route not yet created stays absent.
     */
    public synchronized void reloadRoute() {
        if (currentRoute != null) {
            createRoute();
        }
    }

    public synchronized void clearRoute() {
        currentRoute = null;
    }

    public synchronized boolean hasRoute() {
        return currentRoute != null && !currentRoute.isEmpty();
    }

    /**
     * A route needs two points at least.
     */
    public synchronized boolean isRouteBuilt() {
        return currentRoute != null && currentRoute.size() >= 2;
    }

    /**
     * The order's route is on the map: it is built and routes are not hidden.
     */
    public boolean isRouteDisplayed() {
        return isRouteBuilt() && !isRouteHidden();
    }

    /**
     * Forgets the route transport and the order's route, as when the taxi service changes.
     */
    public synchronized void clear() {
        routes = new ArrayList<>();
        stops = new ArrayList<>();
        cityId = 0;
        currentRoute = null;
        selectedRoute = null;
        fromStop = null;
        toStop = null;
        suggests = new ArrayList<>();
    }

    /**
     * The picked transport route changed: the order's track and estimate routes no longer fit,
     * so they are dropped and the order's route is built again.
     */
    public void notifyRouteChanged() {
        OrderController.getInstance().clearTrackInfo();
        reloadRoute();
    }
}
