package com.yandex.mapkit;

import android.content.Context;

/**
 * Stand-in for Yandex MapKit's {@code MapKitFactory} (not served by Maven Central). It keeps the
 * one MapKit instance. There is no service to reach, so the API key is ignored.
 */
public final class MapKitFactory {
    private static MapKit instance;

    private MapKitFactory() {
    }

    public static void setApiKey(String key) {
        // No map service here: the key is not needed.
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new MapKit();
        }
    }

    /**
     * The instance made by initialize (made here when initialize was not called first).
     */
    public static synchronized MapKit getInstance() {
        if (instance == null) {
            instance = new MapKit();
        }
        return instance;
    }
}
