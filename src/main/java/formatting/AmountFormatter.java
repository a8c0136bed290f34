package formatting;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Writes an amount with a given number of fraction digits at most, in the shape of the given
 * format (its separators, grouping and minimum fraction digits). The format itself is not changed.
 * For example, with fractionDigits 2, "12.5" gives "12.5" and "3.14159" gives "3.14".
 */
public class AmountFormatter {
    private final DecimalFormat format;

    public AmountFormatter(DecimalFormat format, int fractionDigits) {
        this.format = (DecimalFormat) format.clone();
        int digits = Math.max(0, fractionDigits);
        this.format.setMaximumFractionDigits(digits);
        if (this.format.getMinimumFractionDigits() > digits) {
            this.format.setMinimumFractionDigits(digits);
        }
    }

    /**
     * The text, when it holds a plain number, is formatted exactly as written, which keeps a float
     * written as "0.1" from turning into 0.10000000149. Otherwise the value is formatted.
     */
    public String format(String text, double value) {
        if (text != null) {
            try {
                return format.format(new BigDecimal(text.trim()));
            } catch (NumberFormatException ignored) {
                // Not a plain number: the value below is used.
            }
        }
        return format.format(value);
    }
}
