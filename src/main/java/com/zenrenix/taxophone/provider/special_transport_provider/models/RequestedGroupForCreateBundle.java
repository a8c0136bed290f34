/*
 * Holds six final fields that are set once in the constructor and have no getters. Gson serializes
 * them under the names in the annotations.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One vehicle of a bundle request: its crew type, the times it is wanted, and the crew chosen.
 */
@Keep
public class RequestedGroupForCreateBundle {
    /**
     * Boxed, so it may be null. By default Gson leaves null fields out when writing, so a null
     * crew type, like a null start or finish time, drops that key from the JSON.
     */
    @SerializedName("crew_type_id")
    private final Integer crewTypeId;
    @SerializedName("start_time")
    private final String startTime;
    @SerializedName("finish_time")
    private final String finishTime;
    /**
     * The three ids are primitives, so they are always written, as 0 when 0 is passed.
     */
    @SerializedName("car_id")
    private final long carId;
    @SerializedName("driver_id")
    private final long driverId;
    @SerializedName("crew_id")
    private final long crewId;

    public RequestedGroupForCreateBundle(Integer crewTypeId, String startTime, String finishTime,
                                         long carId, long driverId, long crewId) {
        this.crewTypeId = crewTypeId;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.carId = carId;
        this.driverId = driverId;
        this.crewId = crewId;
    }
}
