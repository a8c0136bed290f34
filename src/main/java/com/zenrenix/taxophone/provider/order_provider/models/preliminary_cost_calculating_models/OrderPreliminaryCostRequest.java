/*
 * Holds a cost-estimate request that Gson writes out under each field's @SerializedName, so
 * renaming a Java field keeps the JSON keys while editing an annotation changes them. Callers fill
 * it through setters, and attributeIds alone is built by setAttributes from a requirement list. No
 * setter checks one field against another: orderTime is kept as given whatever sourceTimeIsNow
 * holds, and crewGroupId is set apart from crewGroupsIds.
 */
package com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import java.util.ArrayList;
import java.util.List;

/**
 * What the backend needs to estimate an order's cost before it is created: the addresses, the
 * time, the crew groups to price and the payment choices.
 */
public class OrderPreliminaryCostRequest {

    /**
     * Gson leaves null fields out of the JSON by default, so an unset list or string is omitted
     * rather than sent as null.
     */
    @SerializedName("addresses")
    private List<AddressBeforeCreating> addresses;
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;
    /**
     * yyyyMMddHHmmss.
     */
    @SerializedName("source_time")
    private String orderTime;
    @SerializedName("comment")
    private String comment;
    /**
     * -1 when no crew group is chosen.
     */
    @SerializedName("crew_group_id")
    private int crewGroupId = -1;
    /**
     * The setter keeps the caller's list object itself, so changes made to that list later still
     * show in the request.
     */
    @SerializedName("crew_groups_ids")
    private List<Integer> crewGroupsIds;
    /**
     * Primitive flags start false and are always written, unlike the reference fields that may be
     * null.
     */
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("cashless")
    private boolean cashless;
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("need_route")
    private boolean needRoute;
    /**
     * Null for a client who has not signed in.
     */
    @SerializedName("client_id")
    private Integer clientId;
    @SerializedName("need_combined_order_cost")
    private boolean needCombinedOrderCost;
    /**
     * The ids of the requirements the client set for the crew group; they may change the cost.
     */
    @SerializedName("attribute_ids")
    private List<Integer> attributeIds;

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        this.addresses = addresses;
    }

    public boolean isSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    /**
     * Passing -1 returns the request to the no-group state that the field starts in.
     */
    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    /**
     * Sends the requirements whose value the client changed from the default.
     */
    public void setAttributes(List<Requirement> requirements) {
        // A fresh list on each call, so calling again replaces the earlier ids instead of adding
        // to them. A null argument throws NullPointerException in the loop.
        attributeIds = new ArrayList<>();
        for (Requirement requirement : requirements) {
            // Requirements with no value or an unchanged value are skipped. For example, of three
            // requirements where only the second's value changed, attributeIds holds just that one
            // id. A requirement id that appears twice is added twice.
            if (requirement.getValue() != null && requirement.getValue().isValueChanged()) {
                attributeIds.add(requirement.getRequirementId());
            }
        }
    }

    /**
     * Null until setAttributes has run, and an empty list when no requirement value changed.
     */
    public List<Integer> getAttributeIds() {
        return attributeIds;
    }

    public List<Integer> getCrewGroupsIds() {
        return crewGroupsIds;
    }

    public void setCrewGroupsIds(List<Integer> crewGroupsIds) {
        this.crewGroupsIds = crewGroupsIds;
    }

    public boolean isClientUseBonus() {
        return clientUseBonus;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public boolean isCashless() {
        return cashless;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public boolean isNeedRoute() {
        return needRoute;
    }

    public void setNeedRoute(boolean needRoute) {
        this.needRoute = needRoute;
    }

    public Integer getClientId() {
        return clientId;
    }

    /**
     * Passing null leaves client_id out of the JSON under Gson's default settings.
     */
    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public boolean isNeedCombinedOrderCost() {
        return needCombinedOrderCost;
    }

    public void setNeedCombinedOrderCost(boolean needCombinedOrderCost) {
        this.needCombinedOrderCost = needCombinedOrderCost;
    }
}
