package formatting;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import df.MathUtils;
import locale.CurrencyFormat;

/**
 * The number formats of the app. They use the decimal separator of the currency locale and a
 * space between thousands, the same separators MathUtils reads numbers back with. Each call
 * returns a new format, which the caller may change.
 */
public final class NumberFormats {

    private NumberFormats() {
    }

    private static DecimalFormatSymbols symbols() {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(CurrencyFormat.getInstance().getLocale());
        symbols.setDecimalSeparator(MathUtils.getDecimalSeparator().charAt(0));
        symbols.setGroupingSeparator(MathUtils.getGroupingSeparator().charAt(0));
        return symbols;
    }

    /**
     * Amounts of money: thousands grouped, up to two fraction digits. 1234.5 gives "1 234.5".
     */
    public static DecimalFormat getAmountFormat() {
        return new DecimalFormat("#,##0.##", symbols());
    }

    /**
     * Whole numbers, thousands grouped: 12345 gives "12 345".
     */
    public static DecimalFormat integerFormat() {
        return new DecimalFormat("#,##0", symbols());
    }

    /**
     * Numbers with as many fraction digits as they have (up to ten): 2.25 gives "2.25".
     */
    public static DecimalFormat decimalFormat() {
        return new DecimalFormat("#,##0.##########", symbols());
    }
}
