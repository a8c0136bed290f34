package payment.checkout;

import payment.prefs.PaymentPreferences;
import payment.prefs.SavedCards;

/**
 * The payment data kept on the device between screens: the saved cards (the client's and the
 * family owners') and the stored wallet transaction.
 */
public abstract class PaymentCache {

    /**
     * Forgets every cached card and the stored wallet transaction; per-order payment records stay.
     */
    public static void clear() {
        SavedCards.clear();
        SavedCards.clearOwnerCards();
        PaymentPreferences.setGpayTransactionJson(null);
    }
}
