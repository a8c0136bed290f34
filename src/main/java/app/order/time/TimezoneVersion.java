package app.order.time;

import java.util.TimeZone;

/**
 * Version of the device's time zone: starts at 0 and goes up by one each time the zone (its id or
 * its current offset from UTC) is found to differ from the one seen before, so zone-dependent
 * values computed under an older version can be told apart.
 */
public final class TimezoneVersion {

    private static int version;
    private static String lastZone;

    private TimezoneVersion() {
    }

    /**
     * The current version, after checking the device's zone now.
     */
    public static synchronized int get() {
        TimeZone zone = TimeZone.getDefault();
        String current = zone.getID() + "/" + zone.getOffset(System.currentTimeMillis());
        if (lastZone != null && !lastZone.equals(current)) {
            version++;
        }
        lastZone = current;
        return version;
    }
}
