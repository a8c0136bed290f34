package com.zenrenix.taxophone.provider.special_transport_provider.models;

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
}
