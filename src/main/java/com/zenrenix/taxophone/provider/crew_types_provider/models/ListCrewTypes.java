package com.zenrenix.taxophone.provider.crew_types_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The crew types offered in the current city, as the backend lists them.
 */
public class ListCrewTypes {

    @SerializedName("crew_groups")
    private List<CrewType> crewTypes;

    public ListCrewTypes() {
    }

    public ListCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }

    /**
     * May be null.
     */
    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }


    /**
     * When the list was made on the server, in milliseconds; 0 when unknown.
     */
    @SerializedName("timestamp")
    private long timestamp;

    public ListCrewTypes(long timestamp, List<CrewType> crewTypes) {
        this.timestamp = timestamp;
        this.crewTypes = crewTypes;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
