package preferences;

import config.MapConfig;
import settings.AppSettings;

/**
 * The user's choices kept between launches: whether the departure was typed by hand, and a
 * referral code that came in a link before the user signed in.
 */
public class AppPreferences {

    private static final String KEY_MANUAL_ADDRESS = "manual_address_set";
    private static final String KEY_REFERRAL_CODE = "pending_referral_code";

    private static AppPreferences instance;

    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * True once the user has set the departure by hand, so a location fix must not replace it.
     */
    public boolean isManualAddressSet() {
        return PreferenceStorage.getBoolean(KEY_MANUAL_ADDRESS, false);
    }

    public void setManualAddressSet(boolean manual) {
        PreferenceStorage.putBoolean(KEY_MANUAL_ADDRESS, manual);
    }

    /**
     * The referral code waiting to be applied; empty when there is none.
     */
    public String getReferralCode() {
        return PreferenceStorage.getString(KEY_REFERRAL_CODE);
    }

    public void setReferralCode(String code) {
        PreferenceStorage.putString(KEY_REFERRAL_CODE, code);
    }

    /**
     * Hands the waiting code to the user's settings, so it is applied with the next order, and
     * forgets it here.
     */
    public void processReferralCode() {
        String code = getReferralCode();
        if (code == null || code.isEmpty()) {
            return;
        }
        AppSettings.getInstance().setReferralCode(code);
        MapConfig.getInstance().applyReferral();
        PreferenceStorage.removeString(KEY_REFERRAL_CODE);
    }
}
