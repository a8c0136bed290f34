/*
 * Hands Dagger the app's existing singletons: each provider method returns what the class's
 * getInstance gives. Injected presenters therefore use the same objects that code outside the
 * graph reaches through getInstance, and Dagger builds none of these itself.
 */
package com.zenrenix.taxophone.di;

import analytics.AnalyticsTracker;
import app.order.OrderController;
import app.vtm.VtmGroupManager;
import client.ClientInfoManager;
import dagger.Module;
import dagger.Provides;
import distance.DistanceSettings;
import payment.checkout.PaymentCoordinator;
import reporting.ErrorReporter;
import settings.AppSettings;

/**
 * The app-wide services the presenters are given: the app's own singletons.
 */
@Module
public class AppModule {

    /**
     * The methods are static, so Dagger calls them without creating an AppModule. No scope is set,
     * so the graph asks getInstance again on each injection.
     */
    @Provides
    static ClientInfoManager clientInfoManager() {
        return ClientInfoManager.getInstance();
    }

    @Provides
    static PaymentCoordinator paymentCoordinator() {
        return PaymentCoordinator.getInstance();
    }

    @Provides
    static ErrorReporter errorReporter() {
        return ErrorReporter.getInstance();
    }

    @Provides
    static AnalyticsTracker analyticsTracker() {
        return AnalyticsTracker.getInstance();
    }

    @Provides
    static OrderController orderController() {
        return OrderController.getInstance();
    }

    @Provides
    static AppSettings appSettings() {
        return AppSettings.getInstance();
    }

    @Provides
    static DistanceSettings distanceSettings() {
        return DistanceSettings.getInstance();
    }

    @Provides
    static VtmGroupManager vtmGroupManager() {
        return VtmGroupManager.getInstance();
    }
}
