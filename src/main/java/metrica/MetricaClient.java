package metrica;

import android.os.Bundle;

import analytics.AnalyticsTracker;

/**
 * The client of the app's analytics events (the reporting a taxi-service group may turn on). No
 * analytics SDK is served: once activated, each event goes to AnalyticsTracker, which writes it to
 * android.util.Log. Events reported before activate are dropped.
 */
public final class MetricaClient {
    private static volatile boolean active;

    private MetricaClient() {
    }

    public static void activate() {
        active = true;
    }

    /**
     * An event with one text value (such as a JSON object), sent as its "value" parameter.
     */
    public static void reportEvent(String eventName, String value) {
        Bundle params = new Bundle();
        if (value != null) {
            params.putString("value", value);
        }
        report(eventName, params);
    }

    static void report(String eventName, Bundle params) {
        if (active && eventName != null) {
            AnalyticsTracker.getInstance().logEvent(eventName, params);
        }
    }
}
