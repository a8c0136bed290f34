/*
 * Provides static setters that assign one collaborator each to fields of a NewsScreen, which must
 * be public because the screen is in another package. Each setter overwrites its field without
 * checks. Names do not always match what is stored: setNewsArticle stores a LocationManager,
 * setStatusProvider stores FeatureFlags, and setLocationProvider stores a VtmGroupManager.
 */
package app.news.binding;

import com.zenrenix.taxophone.ui.news.NewsScreen;

import app.order.OrderController;

import app.vtm.VtmGroupManager;

import analytics.AnalyticsTracker;

import newsfeed.NewsFeed;

import location.LocationManager;

import reporting.ErrorReporter;

import features.FeatureFlags;

import newssettings.NewsSettings;

public abstract class NewsFieldBinder {

    public static void setPreferences(NewsScreen instance, AnalyticsTracker preferences) {
        instance.analyticsTracker = preferences;
    }

    public static void setNewsFeed(NewsScreen instance, NewsFeed newsFeed) {
        instance.newsFeed = newsFeed;
    }

    /**
     * Puts the LocationManager into the locationManager field; the parameter name does not
     * describe it.
     */
    public static void setNewsArticle(NewsScreen instance, LocationManager newsArticle) {
        instance.locationManager = newsArticle;
    }

    public static void setErrorReporter(NewsScreen instance, ErrorReporter errorReporter) {
        instance.errorReporter = errorReporter;
    }

    public static void setNewsSettings(NewsScreen instance, NewsSettings newsSettings) {
        instance.newsSettings = newsSettings;
    }

    /**
     * Stores the OrderController in the orderController field.
     */
    public static void setAppController(NewsScreen instance, OrderController appController) {
        instance.orderController = appController;
    }

    public static void setStatusProvider(NewsScreen instance, FeatureFlags remoteConfigManager) {
        instance.featureFlags = remoteConfigManager;
    }

    /**
     * Puts the VtmGroupManager into the vtmGroupManager field.
     */
    public static void setLocationProvider(NewsScreen instance, VtmGroupManager vtmManager) {
        instance.vtmGroupManager = vtmManager;
    }
}
