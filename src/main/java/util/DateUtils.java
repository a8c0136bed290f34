package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates in the server's text form, yyyyMMddHHmmss.
 */
public abstract class DateUtils {
    public static final String SERVER_FORMAT = "yyyyMMddHHmmss";

    /**
     * For example 2024-03-05 14:07:09 gives "20240305140709". Null gives "".
     */
    public static String format(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(date);
    }
}
