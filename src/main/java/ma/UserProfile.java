package ma;

import preferences.PreferenceStorage;
import referral.ReferralInfo;
import settings.AppSettings;

/**
 * The signed-in user: whether there is one, the referral programme the user is in, and whether
 * the user's own referral code has already been asked for.
 */
public class UserProfile {

    private static final String KEY_REFERRAL_CODE_SENT = "referral_code_sent";

    private static UserProfile instance;

    public static synchronized UserProfile getInstance() {
        if (instance == null) {
            instance = new UserProfile();
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return AppSettings.getInstance().isAuthorized();
    }

    public ReferralInfo getReferralInfo() {
        return AppSettings.getInstance().getReferralInfo();
    }

    public boolean isReferralCodeSent() {
        return PreferenceStorage.getBoolean(KEY_REFERRAL_CODE_SENT, false);
    }

    public void setReferralCodeSent(boolean sent) {
        PreferenceStorage.putBoolean(KEY_REFERRAL_CODE_SENT, sent);
    }
}
