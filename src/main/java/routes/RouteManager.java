package routes;

import features.FeatureFlags;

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
}
