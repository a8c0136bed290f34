package com.zenrenix.taxophone.provider.crews_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "crew_tracks" part of an order state: the assigned crew's key points since the date the
 * state request asked from, oldest first.
 */
public class CrewTracksResponse {

    @SerializedName("crew_id")
    private long crewId;
    @SerializedName("key_points")
    private List<KeyPoint> crewKeyPoints;

    public long getCrewId() {
        return crewId;
    }

    /**
     * May be null.
     */
    public List<KeyPoint> getCrewKeyPoints() {
        return crewKeyPoints;
    }

    public void setCrewKeyPoints(List<KeyPoint> crewKeyPoints) {
        this.crewKeyPoints = crewKeyPoints;
    }
}
