package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.Date;

/**
 * JSON model class for one vehicle of a cars for order bundle answer
 */

@Keep
public class TransportItem {
    @SerializedName("crew_type")
    public CrewType crewType;
    @SerializedName("crew")
    public CrewInfo crewInfo;
    @SerializedName("start_time")
    public Date startTime;
    @SerializedName("finish_time")
    public Date finishTime;

    public TransportItem() {
    }

    /**
     * An item the user adds by crew type: no car is chosen yet, so the crew is empty, and the
     * times are left to the server.
     */
    public TransportItem(CrewType crewType) {
        this.crewType = crewType;
        this.crewInfo = new CrewInfo();
    }

    /** The vehicle is free for the asked time. */
    @SerializedName("status")
    public boolean status;
}
