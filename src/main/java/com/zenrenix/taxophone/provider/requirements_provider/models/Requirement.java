package com.zenrenix.taxophone.provider.requirements_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An order requirement (child seat, pet, ...) or an application (an extra service) as the server
 * lists them. One the client picked is selected; one that can rate a finished trip can also be
 * chosen in the feedback.
 */
public class Requirement {
    @SerializedName("id")
    private int requirementId;
    @SerializedName("name")
    private String name;
    @SerializedName("is_application")
    private boolean application;
    /** Crew type ids the requirement applies to; empty means every crew type. */
    @SerializedName("crew_group_ids")
    private List<Integer> crewGroupIds;
    @SerializedName("selected")
    private boolean selected;
    @SerializedName("can_use_for_feedback")
    private boolean canUseForFeedback;
    @SerializedName("selected_feedback")
    private boolean selectedFeedback;

    public Requirement() {
    }

    public Requirement(int requirementId, String name) {
        this.requirementId = requirementId;
        this.name = name;
    }

    public int getRequirementId() {
        return requirementId;
    }

    public String getName() {
        return name;
    }

    public boolean isApplication() {
        return application;
    }

    public void setApplication(boolean application) {
        this.application = application;
    }

    public List<Integer> getCrewGroupIds() {
        return crewGroupIds != null ? crewGroupIds : new ArrayList<>();
    }

    public void setCrewGroupIds(List<Integer> crewGroupIds) {
        this.crewGroupIds = crewGroupIds;
    }

    /**
     * true when the list of crew types is empty or holds the id.
     */
    public boolean isForCrewType(int crewTypeId) {
        return crewGroupIds == null || crewGroupIds.isEmpty() || crewGroupIds.contains(crewTypeId);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isCanUseForFeedback() {
        return canUseForFeedback;
    }

    public void setCanUseForFeedback(boolean canUseForFeedback) {
        this.canUseForFeedback = canUseForFeedback;
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }
}
