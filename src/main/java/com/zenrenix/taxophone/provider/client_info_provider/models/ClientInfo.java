package com.zenrenix.taxophone.provider.client_info_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in client as the server describes it: an individual or an entity (company) client,
 * its bonus limit and what it may order.
 */
public class ClientInfo {
    public static final String TYPE_INDIVIDUAL = "individual";
    public static final String TYPE_ENTITY = "entity";

    @SerializedName("id")
    private int id;
    @SerializedName("client_type")
    private String clientType;
    @SerializedName("bonus_max_value")
    private double bonusMaxValue;
    @SerializedName("can_use_jalda_to")
    private boolean canUseJaldaTo;
    /** Special-transport work types the client may order; empty means no restriction. */
    @SerializedName("crew_order_bundle_type_filter")
    private List<Integer> crewOrderBundleTypeFilter;
    @SerializedName("family_account_for_simple_user")
    private boolean familyAccountForSimpleUser;
    @SerializedName("ref_code_from_users_used")
    private boolean refCodeFromUsersUsed;
    @SerializedName("use_combined_orders")
    private boolean useCombinedOrders;
    @SerializedName("can_use_auction_orders")
    private boolean canUseAuctionOrders;
    @SerializedName("cashless_only")
    private boolean cashlessOnly;

    public ClientInfo() {
    }

    public ClientInfo(int id, String clientType) {
        this.id = id;
        this.clientType = clientType;
    }

    public int getId() {
        return id;
    }

    public String getClientType() {
        return clientType;
    }

    public boolean isIndividualClientType() {
        return TYPE_INDIVIDUAL.equals(clientType);
    }

    public boolean isEntityClientType() {
        return TYPE_ENTITY.equals(clientType);
    }

    public double getBonusMaxValue() {
        return bonusMaxValue;
    }

    public void setBonusMaxValue(double bonusMaxValue) {
        this.bonusMaxValue = bonusMaxValue;
    }

    public boolean isCanUseJaldaTo() {
        return canUseJaldaTo;
    }

    /**
     * Never null: an empty list when the server sent none.
     */
    public List<Integer> getCrewOrderBundleTypeFilter() {
        return crewOrderBundleTypeFilter != null ? crewOrderBundleTypeFilter : new ArrayList<>();
    }

    public boolean isFamilyAccountForSimpleUser() {
        return familyAccountForSimpleUser;
    }

    public boolean isRefCodeFromUsersUsed() {
        return refCodeFromUsersUsed;
    }

    public boolean isUseCombinedOrders() {
        return useCombinedOrders;
    }

    public boolean canUseAuctionOrders() {
        return canUseAuctionOrders;
    }

    /**
     * An entity client that pays only by bank transfer.
     */
    public boolean isCashlessOnly() {
        return cashlessOnly;
    }
}
