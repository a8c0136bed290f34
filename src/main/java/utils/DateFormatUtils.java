package utils;

import java.util.Calendar;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

/**
 * Date formats of the backend: plain times as yyyyMMddHHmmss, zoned times as ISO 8601.
 */
public abstract class DateFormatUtils {

    /**
     * The backend's plain time format, read and written in the device's zone.
     */
    public static final String SERVER_PATTERN = "yyyyMMddHHmmss";
    public static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String LOCAL_ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Null gives null.
     */
    public static String formatDate(Date date) {
        if (date == null) return null;
        return new SimpleDateFormat(SERVER_PATTERN, Locale.US).format(date);
    }

    /**
     * Null, empty or unreadable text gives null.
     */
    public static Date parseDate(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            return new SimpleDateFormat(SERVER_PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The date as the device's clock shows it, written as ISO 8601 with the zone's offset, for
     * example 2024-05-01T12:30:00+03:00. Callers pass a date already on that zone's clock. A null
     * date gives an empty string; a null zone means the device's zone.
     */
    public static String formatIso8601(Date date, TaxophoneTimeZone zone) {
        if (date == null) return "";
        String wallTime = new SimpleDateFormat(LOCAL_ISO_PATTERN, Locale.US).format(date);
        if (zone == null) {
            return wallTime + new SimpleDateFormat("XXX", Locale.US).format(date);
        }
        int minutes = Math.abs(zone.getOffset());
        return wallTime + String.format(Locale.US, "%s%02d:%02d",
                zone.getOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    /**
     * Reads what formatIso8601 writes, as a moment. Null, empty or unreadable text gives null.
     */
    public static Date parseIso(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            return new SimpleDateFormat(ISO_PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The moment in the backend's plain format, as the wall clock of the given zone shows it. A
     * null zone means the device's zone.
     */
    public static String formatWithZone(Date date, TaxophoneTimeZone zone) {
        if (date == null) return null;
        SimpleDateFormat format = new SimpleDateFormat(SERVER_PATTERN, Locale.US);
        if (zone != null) {
            format.setTimeZone(zone.toTimeZone());
        }
        return format.format(date);
    }

    /**
     * The order's departure time on its departure zone's clock: "dd.MM.yyyy HH:mm" with the date,
     * "HH:mm" without it. A null order or one without a departure time gives an empty string.
     */
    public static String formatOrderTime(CreatedOrder order, boolean withDate) {
        if (order == null) return "";
        Date date = parseIso(order.getSourceTimeIso());
        if (date == null) return "";
        SimpleDateFormat format = new SimpleDateFormat(withDate ? "dd.MM.yyyy HH:mm" : "HH:mm", Locale.getDefault());
        if (order.getDepartureTimezone() != null) {
            format.setTimeZone(order.getDepartureTimezone().toTimeZone());
        }
        return format.format(date);
    }

    /**
     * Whether the moment lies within [start, end]; a missing start or end leaves that side open.
     * A null moment is never within.
     */
    public static boolean isBetween(Date moment, Date start, Date end) {
        if (moment == null) {
            return false;
        }
        return (start == null || !moment.before(start)) && (end == null || !moment.after(end));
    }

    /**
     * A calendar at the ISO 8601 moment (as parseIso reads it); unreadable text gives the epoch,
     * a moment long past.
     */
    public static java.util.Calendar getCalendarFromIso8601Str(String text) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        Date moment = parseIso(text);
        calendar.setTime(moment != null ? moment : new Date(0));
        return calendar;
    }

    /**
     * A time range for people: the start and the end a duration in hours later, "HH:mm - HH:mm",
     * with the start's date ("dd.MM.yyyy HH:mm - HH:mm") when withDate is set. A null start
     * gives an empty string.
     */
    public static String formatWithDuration(Date start, int durationHours, boolean withDate) {
        if (start == null) return "";
        Calendar end = Calendar.getInstance();
        end.setTime(start);
        end.add(Calendar.HOUR, durationHours);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat first = withDate ? new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) : time;
        return first.format(start) + " - " + time.format(end.getTime());
    }

    /**
     * The text as shown on its own line: its first letter upper case. Null gives an empty string.
     */
    public static String toDisplayText(String text) {
        if (text == null || text.isEmpty()) return "";
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * An ISO 8601 time (as formatIso8601 writes it) as a calendar; unreadable text throws
     * IllegalArgumentException.
     */
    public static Calendar parseCalendar(String iso) {
        Date date = parseIso(iso);
        if (date == null) {
            throw new IllegalArgumentException("not an ISO 8601 time: " + iso);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
