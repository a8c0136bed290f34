/*
 * Keeps one lazily created template for the whole process, reached through getInstance. Its fields
 * stay null, or false for the bonus flag, until set, and destroy resets them all together. Only
 * getInstance takes a lock; the fields are read and written without one, so every caller shares
 * the same mutable state.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.List;

/**
 * The last order composed in this process with its crew type, requirements and payment choices,
 * kept so the next order can start from it. The setters return the template for chaining.
 */
public class UncreatedOrderTemplate {

    /**
     * The one shared template; null until the first getInstance call.
     */
    private static UncreatedOrderTemplate instance;

    /**
     * Held by reference, not copied, so later edits to that order show through getOrder.
     */
    private UncreatedOrder order;
    private CrewType crewType;
    /**
     * Stored as given; the caller's list is not copied.
     */
    private List<Requirement> selectedRequirements;
    private String paymentType;
    private String selectedCardId;
    private boolean useBonus;

    private UncreatedOrderTemplate() {
    }

    /**
     * The lock makes concurrent first calls return one object instead of each building its own.
     */
    public static synchronized UncreatedOrderTemplate getInstance() {
        if (instance == null) {
            instance = new UncreatedOrderTemplate();
        }
        return instance;
    }

    /**
     * Null when no order is kept.
     */
    public UncreatedOrder getOrder() {
        return order;
    }

    public UncreatedOrderTemplate setOrder(UncreatedOrder order) {
        this.order = order;
        return this;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    public UncreatedOrderTemplate setCrewType(CrewType crewType) {
        this.crewType = crewType;
        return this;
    }

    public List<Requirement> getSelectedRequirements() {
        return selectedRequirements;
    }

    public UncreatedOrderTemplate setSelectedRequirements(List<Requirement> selectedRequirements) {
        this.selectedRequirements = selectedRequirements;
        return this;
    }

    /**
     * "cash", "card", "gPay", "cashless" and the like.
     */
    public String getPaymentType() {
        return paymentType;
    }

    public UncreatedOrderTemplate setPaymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public UncreatedOrderTemplate setSelectedCardId(String selectedCardId) {
        this.selectedCardId = selectedCardId;
        return this;
    }

    /**
     * False until set, and again after destroy.
     */
    public boolean useBonus() {
        return useBonus;
    }

    public UncreatedOrderTemplate setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
        return this;
    }

    /**
     * Forgets everything kept.
     */
    public void destroy() {
        // Only the fields are cleared; the instance stays, so getInstance returns this same, now
        // empty object.
        order = null;
        crewType = null;
        selectedRequirements = null;
        paymentType = null;
        selectedCardId = null;
        useBonus = false;
    }
}
