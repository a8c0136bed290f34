package com.zenrenix.taxophone.provider.time_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A time zone as the backend gives it: a name and the offset from UTC in minutes (180 for UTC+3).
 */
public class TaxophoneTimeZone {

    /**
     * The device's zone when the app started.
     */
    public static final TaxophoneTimeZone CURRENT = new TaxophoneTimeZone(
            TimeZone.getDefault().getID(),
            TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);

    @SerializedName("timezone")
    private String name;
    @SerializedName("utc_offset")
    private int offset;

    public TaxophoneTimeZone(String name, int offset) {
        this.name = name;
        this.offset = offset;
    }

    /**
     * A zone known only by its offset.
     */
    public TaxophoneTimeZone(int offset) {
        this("", offset);
    }

    public String getName() {
        return name;
    }

    /**
     * Minutes from UTC.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * A fixed-offset java zone, such as GMT+03:00. Daylight saving is not followed.
     */
    public TimeZone toTimeZone() {
        int minutes = Math.abs(offset);
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", minutes / 60, minutes % 60));
    }

    /**
     * Two zones are equal when their offsets are, whatever their names.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TaxophoneTimeZone)) return false;
        return offset == ((TaxophoneTimeZone) other).offset;
    }

    @Override
    public int hashCode() {
        return offset;
    }

    @Override
    public String toString() {
        return name + " (" + offset + " min)";
    }

    /**
     * Orders zones by their offsets: negative when this zone is west of (behind) the other one.
     */
    public int compareTo(TaxophoneTimeZone other) {
        return Integer.compare(offset, other.offset);
    }
}
