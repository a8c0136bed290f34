package com.zenrenix.taxophone;

import android.app.Application;

import analytics.AnalyticsTracker;
import app.binding.AppComponent;
import app.binding.FieldBinder;
import app.order.OrderController;
import reporting.ErrorReporter;

/**
 * The application: keeps its one instance for the code that has no Context at hand.
 */
public class TaxophoneApplication extends Application {
    private static TaxophoneApplication instance;
    private AppComponent appComponent;

    public static TaxophoneApplication instance() {
        return instance;
    }

    /**
     * The app-wide component, made on first use.
     */
    public synchronized AppComponent getAppComponent() {
        if (appComponent == null) {
            appComponent = AppComponent.builder().build();
            FieldBinder.setPreferences(appComponent, AnalyticsTracker.getInstance());
            FieldBinder.setErrorReporter(appComponent, ErrorReporter.getInstance());
            FieldBinder.setAppController(appComponent, OrderController.getInstance());
        }
        return appComponent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
