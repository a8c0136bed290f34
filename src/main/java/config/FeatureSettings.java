package config;

import settings.AppSettings;

/**
 * Switches of optional features, derived from the app's settings.
 */
public class FeatureSettings {

    private static FeatureSettings instance;

    public static synchronized FeatureSettings getInstance() {
        if (instance == null) {
            instance = new FeatureSettings();
        }
        return instance;
    }

    /**
     * Crews around the client are followed on the map for signed-in clients.
     */
    public boolean isCrewsTrackingEnabled() {
        return AppSettings.getInstance().isAuthorized();
    }
}
