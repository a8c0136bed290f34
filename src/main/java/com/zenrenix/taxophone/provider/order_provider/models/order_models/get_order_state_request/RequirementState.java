package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import java.util.List;
import time.TimeProvider;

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

    /**
     * The state of the requirement's current value, as an order keeps it: yes/no as a boolean,
     * numbers as a number, texts as a text, an ENUM choice as its position in the choices, and a
     * date as server-clock seconds.
     */
    public RequirementState(Requirement requirement) {
        this.id = requirement.getRequirementId();
        Requirement.Value value = requirement.getValue();
        if (value == null || value.getValueType() == null) {
            return;
        }
        switch (value.getValueType()) {
            case BOOL:
                this.booleanValue = value.getBooleanValue();
                break;
            case NUM:
            case NUM_LIST:
                this.numberValue = value.getDecimalValue();
                break;
            case STR:
                this.stringValue = value.getStringValue();
                break;
            case ENUM:
                List<String> names = value.getTypeStrListValues();
                int position = names != null ? names.indexOf(value.getStringValue()) : -1;
                this.numberValue = (double) Math.max(position, 0);
                break;
            case DATE:
            case DATE_TIME:
                long seconds = value.getNumberValue() / 1000L;
                this.numberValue = (double) (seconds + TimeProvider.getInstance().getServerTimeOffset() / 1000L);
                break;
        }
    }

    /**
     * The state is of that requirement (whatever the values).
     */
    public boolean isTheSameRequirement(Requirement requirement) {
        return requirement != null && requirement.getRequirementId() == id;
    }
}
