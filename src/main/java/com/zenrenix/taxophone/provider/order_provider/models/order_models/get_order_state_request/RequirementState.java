package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

/**
 * The value one requirement (order option) has in an order, as the order's state reports it.
 * Which of the three values is set depends on the requirement's kind.
 */
public class RequirementState {

    @SerializedName("id")
    private int id;
    @SerializedName("bool_value")
    private Boolean booleanValue;
    @SerializedName("str_value")
    private String stringValue;
    @SerializedName("num_value")
    private Double numberValue;

    public RequirementState() {
    }

    public RequirementState(int id, Boolean booleanValue, String stringValue, Double numberValue) {
        this.id = id;
        this.booleanValue = booleanValue;
        this.stringValue = stringValue;
        this.numberValue = numberValue;
    }

    public int getId() {
        return id;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Double getNumberValue() {
        return numberValue;
    }

    /**
     * The same requirement with the same value.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RequirementState)) return false;
        RequirementState state = (RequirementState) other;
        return id == state.id
                && (booleanValue != null ? booleanValue.equals(state.booleanValue) : state.booleanValue == null)
                && (stringValue != null ? stringValue.equals(state.stringValue) : state.stringValue == null)
                && (numberValue != null ? numberValue.equals(state.numberValue) : state.numberValue == null);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
