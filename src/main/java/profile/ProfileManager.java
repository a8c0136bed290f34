package profile;

import android.text.TextUtils;

import settings.AppSettings;

/**
 * The signed-in client's profile as the order screen needs it: the phone the driver calls by
 * default, and the check of another phone entered for an order.
 */
public class ProfileManager {
    /** Digits of the national part of a valid number. */
    private static final int NATIONAL_DIGITS = 10;

    private static ProfileManager instance;

    public static synchronized ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    /**
     * The client's own phone, ready to dial; empty before sign-in.
     */
    public String getDefaultPhone() {
        String phone = AppSettings.getInstance().getPhone();
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        String formatted = AppSettings.getInstance().formatPhone(phone);
        if (!formatted.startsWith("+") && formatted.length() == NATIONAL_DIGITS) {
            formatted = AppSettings.getInstance().getPhoneCode() + formatted;
        }
        return formatted;
    }

    /**
     * True when the number has exactly ten national digits after its country code or trunk 8 is
     * taken off, for example "+7 912 345-67-89" or "89123456789".
     */
    public boolean isPhoneValid(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        return AppSettings.getInstance().normalizePhone(phone).length() == NATIONAL_DIGITS;
    }
}
