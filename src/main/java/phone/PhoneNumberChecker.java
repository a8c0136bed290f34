package phone;

import settings.AppSettings;

/**
 * Checks phone numbers before the app hands them to the dialer or the order.
 */
public class PhoneNumberChecker {
    /** Digits of a national number without the country code. */
    private static final int NATIONAL_DIGITS = 10;

    private static PhoneNumberChecker instance;

    public static synchronized PhoneNumberChecker getInstance() {
        if (instance == null) {
            instance = new PhoneNumberChecker();
        }
        return instance;
    }

    /**
     * True when the number can be dialled: it holds only digits and the usual separators
     * (spaces, dashes, brackets, a leading '+') and its national part has ten digits.
     * "+7 (912) 345-67-89" passes; "912-34" and "call me" do not.
     */
    public boolean canDial(String phone) {
        if (phone == null || !phone.trim().matches("\\+?[0-9()\\-\\s]+")) {
            return false;
        }
        return AppSettings.getInstance().normalizePhone(phone).length() == NATIONAL_DIGITS;
    }
}
