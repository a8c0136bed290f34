/*
 * A lazily created shared instance that passes events and screen views on to AnalyticsTracker
 * unchanged.
 */
package analytics;

import android.os.Bundle;
import android.app.Activity;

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

    /**
     * The tracker copies params before adding the screen name and class, so the caller's Bundle is
     * left as is.
     */
    public void logScreen(Activity activity, String screenName, Class<?> screenClass, Bundle params) {
        AnalyticsTracker.getInstance().trackScreen(activity, screenName, screenClass, params);
    }
}
