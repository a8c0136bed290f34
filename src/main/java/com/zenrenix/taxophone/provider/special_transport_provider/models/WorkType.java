package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * JSON model class for a special transport work type (the kind of job a bundle is ordered for)
 */

@Keep
public class WorkType {
    @SerializedName("id")
    private int id;
    @SerializedName("duration")
    private int duration;

    /**
     * The duration chosen for the order being built, or null while the server's duration applies.
     */
    private transient Integer selectedDuration;

    public int getId() {
        return id;
    }

    /**
     * The duration chosen for the order when there is one, else the server's duration.
     */
    public int getDuration() {
        return selectedDuration != null ? selectedDuration : duration;
    }

    public void setDuration(int duration) {
        this.selectedDuration = duration;
    }

    /**
     * Drops the chosen duration, so getDuration returns the server's duration again.
     */
    public void resetDuration() {
        this.selectedDuration = null;
    }

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
