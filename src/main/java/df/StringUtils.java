package df;

/**
 * Text helpers.
 */
public abstract class StringUtils {

    /**
     * The text as an int, or -1 when it is null or no whole number (the server's error codes are
     * never negative).
     */
    public static int parseInt(String text) {
        if (text == null) {
            return -1;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
