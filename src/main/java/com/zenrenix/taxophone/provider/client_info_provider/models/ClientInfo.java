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

    @SerializedName("name")
    private String name;
    @SerializedName("family_account_for_super_user")
    private boolean familyAccountForSuperUser;
    /** Members of the family account the client heads. */
    @SerializedName("employees_count")
    private int employeesCount;
    /** Bonuses pay as much of an order as bonusMaxValue allows, without asking for a sum. */
    @SerializedName("use_bonus_max")
    private boolean useBonusMax;

    public String getName() {
        return name;
    }

    /** The client heads a family account. */
    public boolean isFamilyAccountForSuperUser() {
        return familyAccountForSuperUser;
    }

    public boolean hasEmployees() {
        return employeesCount > 0;
    }

    public boolean useBonusMax() {
        return useBonusMax;
    }

    /**
     * The taxi service's phone for this client; empty when the server gave none.
     */
    @SerializedName("dispatcher_phone")
    private String dispatcherPhone;

    public String getDispatcherPhone() {
        return dispatcherPhone != null ? dispatcherPhone : "";
    }


    /** The client sees only the crew groups (map icons) of crewGroupsFilter. */
    @SerializedName("use_crew_groups_filter")
    private boolean useCrewGroupsFilter;
    @SerializedName("crew_groups_filter")
    private List<Integer> crewGroupsFilter;

    public boolean isUseCrewGroupsFilter() {
        return useCrewGroupsFilter;
    }

    /**
     * May be null.
     */
    public List<Integer> getCrewGroupsFilter() {
        return crewGroupsFilter;
    }

    @SerializedName("email")
    private String email;
    @SerializedName("use_cashless_account")
    private boolean useCashlessAccount;
    @SerializedName("use_cashless_by_default")
    private boolean useCashlessByDefault;
    @SerializedName("cash_denied")
    private boolean cashDenied;
    @SerializedName("payment_gate_owner_id")
    private String paymentGateOwnerId;
    @SerializedName("taxophone_can_view_balance")
    private boolean taxophoneCanViewBalance;
    @SerializedName("cashless_value")
    private double cashlessValue;
    @SerializedName("cashless_left")
    private double cashlessLeft;
    @SerializedName("cashless_min_limit")
    private double cashlessMinLimit;
    @SerializedName("use_cashless_min_limit")
    private boolean useCashlessMinLimit;
    @SerializedName("use_cashless_left")
    private boolean useCashlessLeft;
    @SerializedName("family_account_use_bank_card")
    private boolean familyAccountUseBankCard;
    @SerializedName("family_account_use_cashless")
    private boolean familyAccountUseCashless;
    @SerializedName("family_account_use_bonus")
    private boolean familyAccountUseBonus;
    @SerializedName("can_use_promo_codes")
    private boolean canUsePromoCodes;
    /** The client may tip the driver after the trip. */
    @SerializedName("can_use_tips")
    private boolean canUseTips;
    @SerializedName("can_refill_balance_by_bank_card")
    private boolean canRefillBalanceByBankCard;
    @SerializedName("bonus_value")
    private double bonusValue;
    @SerializedName("ref_code_from_users")
    private String refCodeFromUsers;

    /** The e-mail invoices and receipts are sent to; null when none is set. */
    public String getEmail() {
        return email;
    }

    /** The client pays from its cashless account (company or personal balance). */
    public boolean isUseCashlessAccount() {
        return useCashlessAccount;
    }

    public boolean useCashlessByDefault() {
        return useCashlessByDefault;
    }

    /** The service does not let this client pay cash. */
    public boolean isCashDenied() {
        return cashDenied;
    }

    /** The gate account whose cards a family member pays with; null for everyone else. */
    public String getPaymentGateOwnerId() {
        return paymentGateOwnerId;
    }

    /** The app may show this client's balance. */
    public boolean isTaxophoneCanViewBalance() {
        return taxophoneCanViewBalance;
    }

    /** The cashless balance. */
    public double getCashlessValue() {
        return cashlessValue;
    }

    /** What is left of the cashless spending limit. */
    public double getCashlessLeft() {
        return cashlessLeft;
    }

    /** The balance that must stay on the account. */
    public double getCashlessMinLimit() {
        return cashlessMinLimit;
    }

    public boolean useCashlessMinLimit() {
        return useCashlessMinLimit;
    }

    public boolean useCashlessLeft() {
        return useCashlessLeft;
    }

    /** A family member may pay with the owner's bank cards. */
    public boolean isFamilyAccountUseBankCard() {
        return familyAccountUseBankCard;
    }

    /** A family member may pay from the family's cashless balance. */
    public boolean isFamilyAccountUseCashless() {
        return familyAccountUseCashless;
    }

    /** A family member may spend bonuses. */
    public boolean isFamilyAccountUseBonus() {
        return familyAccountUseBonus;
    }

    public boolean isCanUsePromoCodes() {
        return canUsePromoCodes;
    }

    public boolean isCanUseTips() {
        return canUseTips;
    }

    public boolean isCanRefillBalanceByBankCard() {
        return canRefillBalanceByBankCard;
    }

    /** The bonuses on the client's account. */
    public double getBonusValue() {
        return bonusValue;
    }

    /** The referral code the client joined with; null or empty when none. */
    public String getRefCodeFromUsers() {
        return refCodeFromUsers;
    }


    @SerializedName("bonus_left")
    private double bonusLeft;
    @SerializedName("use_bonus_left")
    private boolean useBonusLeft;
    @SerializedName("use_bonus")
    private boolean useBonus;
    @SerializedName("ref_code_for_sharing")
    private String refCodeForSharing;
    @SerializedName("can_use_referral_codes")
    private boolean canUseReferralCodes;
    /**
     * The client signed in but has no account with the service yet.
     */
    @SerializedName("uncreated_user")
    private boolean uncreatedUser;
    @SerializedName("use_route_transport")
    private boolean useRouteTransport;

    /**
     * The bonus the client still may spend this period.
     */
    public double getBonusLeft() {
        return bonusLeft;
    }

    /**
     * The spendable bonus is limited by getBonusLeft.
     */
    public boolean useBonusLeft() {
        return useBonusLeft;
    }

    /**
     * The client pays with bonuses at all.
     */
    public boolean useBonus() {
        return useBonus;
    }

    /**
     * The client's own referral code, to share with friends; null when none.
     */
    public String getRefCodeForSharing() {
        return refCodeForSharing;
    }

    public boolean isCanUseReferralCodes() {
        return canUseReferralCodes;
    }

    public boolean isUncreatedUser() {
        return uncreatedUser;
    }

    public boolean isUseRouteTransport() {
        return useRouteTransport;
    }
}
