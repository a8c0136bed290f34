package util;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.Locale;

/**
 * Trip distances: the server gives metres, the screens show kilometres.
 */
public abstract class DistanceUtils {

    /**
     * Metres to kilometres: 12345 gives 12.345.
     */
    public static double convertDistance(double metres) {
        return metres / 1000.0;
    }

    /**
     * Kilometres with one decimal and the unit: 12.345 gives "12.3 km".
     */
    public static String formatDistance(double kilometres) {
        return TaxophoneApplication.instance().getString(R.string.order_distance_km,
                String.format(Locale.US, "%.1f", kilometres));
    }
}
