package com.zenrenix.taxophone.provider.crews_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import utils.DateFormatUtils;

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
}
