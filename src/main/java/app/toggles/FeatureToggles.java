package app.toggles;

import features.FeatureFlags;
import preferences.PreferenceStorage;

/**
 * The after-trip features the taxi service switches on: feedback, receipts, tips, donations and
 * paying once the cost is calculated. Values come from the service's options, as
 * {@link FeatureFlags#apply} stores them.
 */
public abstract class FeatureToggles {
    private static final String PREFIX = "feature_";

    public static boolean isFeedbackEnabled() {
        return FeatureFlags.isFeedbackEnabled();
    }

    public static boolean isReceiptEnabled() {
        return FeatureFlags.isReceiptEnabled();
    }

    public static boolean isTipsEnabled() {
        return FeatureFlags.isTipsAllowed();
    }

    /**
     * Paying for the trip after its cost is calculated ("calc_completed"); off unless the service
     * turns it on.
     */
    public static boolean isPostPaymentEnabled() {
        return PreferenceStorage.getBoolean(PREFIX + "post_payment_enabled", false);
    }

    public static boolean isDonationEnabled() {
        return PreferenceStorage.getBoolean(PREFIX + "donation_enabled", false);
    }
}
