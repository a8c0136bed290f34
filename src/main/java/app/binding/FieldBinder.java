/*
 * Provides static setters that assign the analytics tracker, error reporter and order controller
 * to fields of an AppComponent in the same package, overwriting earlier values without checks.
 */
package app.binding;

import app.order.OrderController;

import analytics.AnalyticsTracker;

import reporting.ErrorReporter;

public abstract class FieldBinder {

    public static void setPreferences(AppComponent instance, AnalyticsTracker preferences) {
        instance.analyticsTracker = preferences;
    }
    public static void setErrorReporter(AppComponent instance, ErrorReporter reporter) {
        instance.errorReporter = reporter;
    }
    public static void setAppController(AppComponent instance, OrderController appController) {
        instance.orderController = appController;
    }
}
