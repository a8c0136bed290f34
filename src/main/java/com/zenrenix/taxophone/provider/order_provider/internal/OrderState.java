package com.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * A kept order draft together with the step of the order form the user was on when leaving it,
 * so the main screen can reopen the form at that step.
 */
public class OrderState extends OrderDraft {

    /**
     * The order form's step being filled in.
     */
    public enum Step {
        NONE,
        ADDRESS,
        CREW_TYPE,
        REQUIREMENTS,
        PRE_ORDER_TIME,
        PAYMENT,
        COMMENT
    }

    @SerializedName("step")
    private Step step = Step.NONE;

    public Step getStep() {
        return step != null ? step : Step.NONE;
    }

    public void setStep(Step step) {
        this.step = step;
    }

    public boolean isSelectingAddress() {
        return getStep() == Step.ADDRESS;
    }

    public boolean isSelectingCrewType() {
        return getStep() == Step.CREW_TYPE;
    }

    public boolean isSelectingRequirements() {
        return getStep() == Step.REQUIREMENTS;
    }

    public boolean isSelectingPreOrderTime() {
        return getStep() == Step.PRE_ORDER_TIME;
    }

    public boolean isSelectingPayment() {
        return getStep() == Step.PAYMENT;
    }

    public boolean isSelectingComment() {
        return getStep() == Step.COMMENT;
    }

    /**
     * True when there is nothing to restore: no addresses, crew type, comment or phone, and no step.
     */
    public boolean isEmpty() {
        return (getAddresses() == null || getAddresses().isEmpty())
                && getCrewTypeId() == 0
                && TextUtils.isEmpty(getComment())
                && TextUtils.isEmpty(getPhoneToDial())
                && getStep() == Step.NONE;
    }
}
