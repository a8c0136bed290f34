/*
 * Plain holder of eight public service references used by the news screen, with no logic of its
 * own. Each field stays null until something assigns it.
 */
package com.zenrenix.taxophone.ui.news;

import analytics.AnalyticsTracker;
import app.order.OrderController;
import app.vtm.VtmGroupManager;
import features.FeatureFlags;
import location.LocationManager;
import newsfeed.NewsFeed;
import newssettings.NewsSettings;
import reporting.ErrorReporter;

/**
 * What the news screen works with. The fields are filled by NewsFieldBinder.
 */
public class NewsScreen {
    public AnalyticsTracker analyticsTracker;
    public NewsFeed newsFeed;
    public LocationManager locationManager;
    public ErrorReporter errorReporter;
    public NewsSettings newsSettings;
    public OrderController orderController;
    public FeatureFlags featureFlags;
    public VtmGroupManager vtmGroupManager;
}
