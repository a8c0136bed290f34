package ma;

import features.FeatureFlags;

/**
 * What the taxi service's server supports beyond the basic order calls, as its options say.
 */
public class ServerFeatures {
    private static ServerFeatures instance;

    public static synchronized ServerFeatures getInstance() {
        if (instance == null) {
            instance = new ServerFeatures();
        }
        return instance;
    }

    /**
     * The server keeps road events, so they can be loaded and shown on the map.
     */
    public boolean isRoadEventsAvailable() {
        return FeatureFlags.isRoadEventsAvailable();
    }
}
