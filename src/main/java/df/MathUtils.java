package df;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import locale.CurrencyFormat;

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

    /**
     * The decimal separator of the currency locale, e.g. "," for ru and "." for en.
     */
    public static String getDecimalSeparator() {
        return String.valueOf(DecimalFormatSymbols.getInstance(CurrencyFormat.getInstance().getLocale()).getDecimalSeparator());
    }

    /**
     * Thousands are written apart with a plain space, in every locale, so grouped numbers read
     * back the same way whatever the locale's own grouping character is.
     */
    public static String getGroupingSeparator() {
        return " ";
    }

    /**
     * The digit characters a number field accepts: the ASCII digits, followed by the currency
     * locale's own digits when it writes them differently.
     */
    public static String getOutputSeparator() {
        StringBuilder digits = new StringBuilder("0123456789");
        char zero = localeZeroDigit();
        if (zero != '0') {
            for (int i = 0; i < 10; i++) {
                digits.append((char) (zero + i));
            }
        }
        return digits.toString();
    }

    /**
     * How many fraction digits the value has as a float is written: 2.25f gives 2, 3.0f gives 0.
     */
    public static int getPrecision(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0;
        }
        return Math.max(0, new BigDecimal(Float.toString(value)).stripTrailingZeros().scale());
    }

    /**
     * The text with its ASCII digits written in the currency locale's digits. Other characters
     * stay as they are; null stays null.
     */
    public static String prepareDisplayText(String text) {
        if (text == null) {
            return null;
        }
        char zero = localeZeroDigit();
        if (zero == '0') {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            result.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
        }
        return result.toString();
    }

    /**
     * Groups the thousands of the whole part with the grouping separator: "1234567" gives
     * "1 234 567", "-12345,5" gives "-12 345,5". The fraction part and any sign are kept.
     */
    public static String prepareRawText(String text) {
        if (text == null) {
            return null;
        }
        int start = text.startsWith("-") ? 1 : 0;
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        String whole = text.substring(start, end);
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                grouped.append(getGroupingSeparator());
            }
            grouped.append(whole.charAt(i));
        }
        return text.substring(0, start) + grouped + text.substring(end);
    }

    /**
     * The text with every digit, in whatever script, written as an ASCII digit; the reverse of
     * prepareDisplayText.
     */
    public static String normalizeDigits(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            result.append(Character.isDigit(c) ? (char) ('0' + Character.digit(c, 10)) : c);
        }
        return result.toString();
    }

    /**
     * A number typed with a dot or a comma and digits of any script; 0 when the text holds none.
     */
    public static double parseDecimal(String text) {
        return parseDoubleOrZero(normalizeDigits(text));
    }

    /**
     * A whole number typed with digits of any script. A fraction is cut off; 0 when the text
     * holds no number.
     */
    public static long parseInteger(String text) {
        String normalized = normalizeDigits(text);
        if (normalized == null) {
            return 0L;
        }
        try {
            return Long.parseLong(normalized.trim());
        } catch (NumberFormatException e) {
            return (long) parseDoubleOrZero(normalized);
        }
    }

    /**
     * Reads the whole text as a number written with the given separators, e.g. "1 234,5" with
     * ',' and ' ' gives 1234.5. Text that is not entirely such a number throws.
     */
    public static Number parseNumber(String text, char decimalSeparator, char groupingSeparator) throws ParseException {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(CurrencyFormat.getInstance().getLocale());
        symbols.setDecimalSeparator(decimalSeparator);
        symbols.setGroupingSeparator(groupingSeparator);
        DecimalFormat format = new DecimalFormat("#,##0.###", symbols);
        String source = normalizeDigits(text).trim();
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(source, position);
        if (number == null || position.getIndex() != source.length()) {
            throw new ParseException("not a number: " + text, position.getErrorIndex() >= 0 ? position.getErrorIndex() : position.getIndex());
        }
        return number;
    }

    /**
     * The index of the first digit of the text, -1 when there is none or the text is null.
     */
    public static int indexOfDigit(String text) {
        if (text == null) {
            return -1;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static char localeZeroDigit() {
        return DecimalFormatSymbols.getInstance(CurrencyFormat.getInstance().getLocale()).getZeroDigit();
    }

    /**
     * The text as a whole number of plain digits; -1 when it is not one (null, empty, signs,
     * other characters).
     */
    public static int parseInt(String text) {
        if (!isNumber(text)) {
            return -1;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The text is a whole number of plain digits.
     */
    public static boolean isNumber(String text) {
        return text != null && text.trim().matches("\\d+");
    }
}
