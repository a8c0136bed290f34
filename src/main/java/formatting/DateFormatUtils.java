package formatting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as people read them, such as the times a special vehicle is booked for.
 */
public final class DateFormatUtils {

    private DateFormatUtils() {
    }

    /**
     * The date and time as "dd.MM.yyyy HH:mm", as the order's other times show: 16.12.2026 23:57.
     * Null gives an empty string.
     */
    public static String formatDate(Date date) {
        if (date == null) return "";
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
    }
}
