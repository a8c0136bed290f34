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
}
