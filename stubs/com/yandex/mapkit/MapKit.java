package com.yandex.mapkit;

/**
 * Stand-in for Yandex MapKit's {@code MapKit} (not served by Maven Central): the SDK instance whose
 * onStart/onStop follow the host's lifecycle. Here it only records whether it is started.
 */
public class MapKit {
    private boolean started;

    MapKit() {
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}
