package com.zenrenix.taxophone.provider.special_transport_provider.models;

import utils.DateFormatUtils;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import java.util.Calendar;
import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON model class for the cars the server offers for an order bundle
 */

@Keep
public class CarsForOrderBundle {
    @SerializedName("success")
    private boolean success;
    @SerializedName("vehicles")
    private List<TransportItem> transportItems;
    @SerializedName("priority")
    private int priority;
    @SerializedName("duration")
    private int duration;
    @SerializedName("start_time_from_tm")
    private String startTimeFromTM;
    @SerializedName("incorrect_data")
    private boolean incorrectData;
    @SerializedName("incorrect_data_msg")
    private String incorrectDataMsg;

    public boolean isSuccess() {
        return success;
    }

    /**
     * Never null: a missing list is replaced by an empty one, so callers can add to and clear it.
     */
    public List<TransportItem> getTransportItems() {
        if (transportItems == null) {
            transportItems = new ArrayList<>();
        }
        return transportItems;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * The duration in minutes the server proposes, 0 when it proposes none.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * The ISO 8601 start time the server proposes, null when it proposes none.
     */
    public String getStartTimeFromTM() {
        return startTimeFromTM;
    }

    public boolean isIncorrectData() {
        return incorrectData;
    }

    public String getIncorrectDataMsg() {
        return incorrectDataMsg;
    }

    /**
     * When the cars asked for are not free at the order's time: the nearest time (ISO 8601) they
     * are, on the clock of nearestTimezone; null otherwise.
     */
    @SerializedName("nearest_available_time")
    private String nearestAvailableTime;
    @SerializedName("nearest_timezone")
    private TaxophoneTimeZone nearestTimezone;
    /** The client may pick the cars and their times himself (remove a car, set its time). */
    @SerializedName("can_use_manual_select_mode")
    private boolean canUseManualSelectMode;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTransportItems(List<TransportItem> transportItems) {
        this.transportItems = transportItems;
    }

    public String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public void clearNearestAvailableTime() {
        nearestAvailableTime = null;
    }

    /**
     * The nearest available time as a calendar; throws IllegalArgumentException when there is
     * none or it is unreadable.
     */
    public Calendar getNearestAvailableCalendar() {
        return DateFormatUtils.parseCalendar(nearestAvailableTime);
    }

    /**
     * The zone of the nearest available time; the device's zone when the server named none.
     */
    public TaxophoneTimeZone getTaxophoneTimeZone() {
        return nearestTimezone != null ? nearestTimezone : TaxophoneTimeZone.CURRENT;
    }

    public boolean isCanUseManualSelectMode() {
        return canUseManualSelectMode;
    }
}
