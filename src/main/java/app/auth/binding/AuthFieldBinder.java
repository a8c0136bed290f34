/*
 * Provides static setters, each assigning one collaborator to a field of an AuthScreen, with no
 * checks, overwriting any earlier value. The fields sit in another package, so the language
 * requires them to be public. Several parameter and method names differ from what they store. For
 * example, setPromoCodeManager stores a MapConfig, setAuthController stores a PaymentCoordinator,
 * and setLocationProvider stores a VtmGroupManager, so the field assignment is the reliable guide.
 * The class is abstract and has only static members.
 */
package app.auth.binding;

import com.zenrenix.taxophone.ui.auth.AuthScreen;

import analytics.AnalyticsTracker;

import distance.DistanceSettings;

import settings.AppSettings;

import locale.CurrencyFormat;

import authstate.AuthState;

import config.MapConfig;

import payment.checkout.PaymentCoordinator;

import reporting.ErrorReporter;

import features.FeatureFlags;

import client.ClientInfoManager;

import app.vtm.VtmGroupManager;

public abstract class AuthFieldBinder {

    public static void setPreferences(AuthScreen instance, AnalyticsTracker preferences) {
        instance.analyticsTracker = preferences;
    }

    public static void setAccountSettings(AuthScreen instance, AppSettings accountSettings) {
        instance.accountSettings = accountSettings;
    }

    public static void setAuthState(AuthScreen instance, AuthState authState) {
        instance.authState = authState;
    }

    /**
     * Stores the ClientInfoManager in the clientInfoManager field.
     */
    public static void setSessionTokens(AuthScreen instance, ClientInfoManager clientInfoManager) {
        instance.clientInfoManager = clientInfoManager;
    }

    public static void setPaymentInfo(AuthScreen instance, CurrencyFormat paymentInfo) {
        instance.currencyFormat = paymentInfo;
    }

    public static void setErrorReporter(AuthScreen instance, ErrorReporter errorReporter) {
        instance.errorReporter = errorReporter;
    }

    public static void setAuthController(AuthScreen instance, PaymentCoordinator authController) {
        instance.paymentCoordinator = authController;
    }

    /**
     * Puts the MapConfig into the promoCodeManager field.
     */
    public static void setPromoCodeManager(AuthScreen instance, MapConfig mapViewAnimator) {
        instance.promoCodeManager = mapViewAnimator;
    }

    /**
     * Stores the FeatureFlags in the featureFlags field.
     */
    public static void setStatusProvider(AuthScreen instance, FeatureFlags remoteConfigManager) {
        instance.featureFlags = remoteConfigManager;
    }

    /**
     * Stores the DistanceSettings in the distanceSettings field.
     */
    public static void setTaxiCallsSource(AuthScreen instance, DistanceSettings taxiCallsSource) {
        instance.distanceSettings = taxiCallsSource;
    }

    public static void setLocationProvider(AuthScreen instance, VtmGroupManager vtmManager) {
        instance.vtmGroupManager = vtmManager;
    }
}
