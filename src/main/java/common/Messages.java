package common;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Texts built from several parts.
 */
public class Messages {

    /**
     * "You are in {to}. Change the city from {from}?"
     */
    public static String cityChange(String fromCity, String toCity) {
        return TaxophoneApplication.instance().getString(R.string.city_change_message, toCity, fromCity);
    }
}
