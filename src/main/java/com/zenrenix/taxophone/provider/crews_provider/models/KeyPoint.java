package com.zenrenix.taxophone.provider.crews_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import utils.DateFormatUtils;
import com.google.android.gms.maps.model.LatLng;
import java.util.Calendar;

/**
 * One point of a crew's track: where the crew was, when (server time, yyyyMMddHHmmss), and how
 * long the move to this point took in milliseconds.
 */
public class KeyPoint {

    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("time")
    private String time;
    @SerializedName("duration")
    private long duration;

    public KeyPoint() {
    }

    public KeyPoint(double latitude, double longitude, String time, long duration) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.duration = duration;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTime() {
        return time;
    }

    /**
     * Null when the time is missing or unreadable.
     */
    public Date getTimeInDateFormat() {
        return DateFormatUtils.parseDate(time);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The same place at the same time is the same point, whatever its duration, so a point sent
     * again by a later poll is recognised.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof KeyPoint)) return false;
        KeyPoint point = (KeyPoint) other;
        return Double.compare(latitude, point.latitude) == 0
                && Double.compare(longitude, point.longitude) == 0
                && (time != null ? time.equals(point.time) : point.time == null);
    }

    @Override
    public int hashCode() {
        int result = Double.valueOf(latitude).hashCode();
        result = 31 * result + Double.valueOf(longitude).hashCode();
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }

    /**
     * The crew's heading at this point in degrees clockwise from north, when the backend sends
     * one; -1 when unknown.
     */
    @SerializedName("direction")
    private float direction = -1;
    /**
     * When the animation of the move from this point started (ms since the epoch), and the time
     * left of that move when it was interrupted (0 when it ran to the end). Kept on the app side.
     */
    private transient long startTimestamp;
    private transient long actualDuration;

    /**
     * A latitude or longitude of exactly 0 counts as no position.
     */
    public boolean withCoordinates() {
        return latitude != 0.0 && longitude != 0.0;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Moves the point; the map does this while a marker animates from it, so an interrupted move
     * resumes from where the marker stopped.
     */
    public void setLatLng(LatLng latLng) {
        if (latLng != null) {
            this.latitude = latLng.latitude;
            this.longitude = latLng.longitude;
        }
    }

    public boolean sameCoordinates(KeyPoint other) {
        return other != null && Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    /**
     * The heading for the move from this point to the next one: the next point's heading when it
     * is known, else this point's, else -1 (the caller then works it out from the positions).
     */
    public float getValidRotation(KeyPoint next) {
        if (next != null && next.direction >= 0 && next.direction < 360) {
            return next.direction;
        }
        if (direction >= 0 && direction < 360) {
            return direction;
        }
        return -1;
    }

    /**
     * The point's time as a Calendar; the current time when the time is missing or unreadable.
     */
    public Calendar getTimeInCalendarFormat() {
        Calendar calendar = Calendar.getInstance();
        Date date = getTimeInDateFormat();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getActualDuration() {
        return actualDuration;
    }

    public void setActualDuration(long actualDuration) {
        this.actualDuration = actualDuration;
    }
}
