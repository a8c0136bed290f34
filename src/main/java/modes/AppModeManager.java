package modes;

import preferences.PreferenceStorage;

/**
 * The app's ordering mode: taxi orders, or route transport (buses on fixed routes). The mode is
 * kept between launches.
 */
public class AppModeManager {

    private static final String KEY_ROUTE_TRANSPORT_MODE = "route_transport_mode";

    private static AppModeManager instance;

    public static synchronized AppModeManager getInstance() {
        if (instance == null) {
            instance = new AppModeManager();
        }
        return instance;
    }

    public boolean isRouteTransportMode() {
        return PreferenceStorage.getBoolean(KEY_ROUTE_TRANSPORT_MODE, false);
    }

    public void setRouteTransportMode(boolean enabled) {
        PreferenceStorage.putBoolean(KEY_ROUTE_TRANSPORT_MODE, enabled);
    }
}
