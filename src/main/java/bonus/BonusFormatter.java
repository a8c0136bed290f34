package bonus;

import android.content.res.Resources;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import payment.checkout.PaymentCoordinator;

/**
 * Bonus amounts and the texts that name them.
 */
public abstract class BonusFormatter {

    /**
     * The bonuses the client can spend on the order being composed: the sum chosen, else all the
     * bonuses held, at most those held and the order's total (kept as the corrected bonus sum).
     */
    public static double getBonusAmount() {
        PaymentCoordinator coordinator = PaymentCoordinator.getInstance();
        coordinator.setCorrectedBonus(coordinator.getPaymentOptions().getBonusPart());
        return coordinator.getBonusSumLimited();
    }

    /**
     * The message with the bonus word in the plural form that fits the amount, and the amount's
     * own place left as "%s" for the caller to fill. The message takes the amount as its first
     * argument and the word as its second: "You have %1$s %2$s" with 1.0 gives "You have %s bonus"
     * and with 5.0 "You have %s bonuses".
     */
    public static String getPluralString(int messageRes, double amount) {
        Resources resources = TaxophoneApplication.instance().getResources();
        String word = resources.getQuantityString(R.plurals.bonus_word, (int) Math.floor(amount));
        return resources.getString(messageRes, "%s", word);
    }
}
