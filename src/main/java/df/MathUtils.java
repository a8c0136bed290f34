package df;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

/**
 * Small number helpers.
 */
public abstract class MathUtils {
    private static final Random RANDOM = new Random();

    /**
     * Rounds half up to the given decimals: round(55.7558261, 6) gives 55.755826.
     */
    public static double round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The number in the text, 0 when there is none or it can't be read. "55,75" reads as 55.75.
     */
    public static double parseDoubleOrZero(String text) {
        if (text == null) {
            return 0.0;
        }
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (int) (RANDOM.nextDouble() * ((long) max - min + 1));
    }
}
