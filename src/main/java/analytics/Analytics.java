package analytics;

import android.os.Bundle;

/**
 * The order screens' access to analytics; events go to AnalyticsTracker.
 */
public class Analytics {
    private static Analytics instance;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logEvent(String event, Bundle params) {
        AnalyticsTracker.getInstance().logEvent(event, params);
    }
}
