package com.zenrenix.taxophone.provider.customization_provider.models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/**
 * The taxi service's look and state as its server sends it: whether the service takes orders now,
 * the message shown when it does not, and the brand colour.
 */
public class Customization extends CacheableData {

    /**
     * Whether the service works: Ok takes orders, the others show the unavailable screen.
     */
    public enum WorkStatus {
        @SerializedName("ok")
        Ok,
        @SerializedName("stopped")
        Stopped,
        @SerializedName("maintenance")
        Maintenance
    }

    @SerializedName("work_status")
    private WorkStatus workStatus;
    @SerializedName("unavailable_message")
    private String unavailableMessage;
    @SerializedName("accent_color")
    private String accentColor;

    public Customization() {
    }

    public Customization(WorkStatus workStatus, String unavailableMessage, String accentColor) {
        this.workStatus = workStatus;
        this.unavailableMessage = unavailableMessage;
        this.accentColor = accentColor;
    }

    /**
     * A missing status counts as Ok.
     */
    public WorkStatus getWorkStatus() {
        return workStatus != null ? workStatus : WorkStatus.Ok;
    }

    public String getUnavailableMessage() {
        return unavailableMessage;
    }

    public String getAccentColor() {
        return accentColor;
    }
}
