package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.Date;
import java.util.List;

/**
 * An order the user began and left, kept so the main screen can fill the form with it again: the
 * addresses, crew type, comment, phone, flight, requirements, time and the way to pay. It belongs
 * to the taxi service (crew group) it was made in, and is applied once.
 */
public class OrderDraft {

    @SerializedName("group_id")
    private String groupId;
    @SerializedName("order_id")
    private long orderId;
    @SerializedName("addresses")
    private List<AddressBeforeCreating> addresses;
    @SerializedName("crew_type_id")
    private int crewTypeId;
    @SerializedName("comment")
    private String comment;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("flight_number")
    private String flightNumber;
    @SerializedName("requirements")
    private List<Requirement> requirements;
    @SerializedName("departure_time")
    private Date departureTime;
    @SerializedName("use_bonus")
    private boolean useBonus;
    @SerializedName("use_cash")
    private boolean useCash;
    @SerializedName("use_cashless")
    private boolean useCashless;
    @SerializedName("use_card")
    private boolean useCard;
    @SerializedName("card_id")
    private String cardId;
    private transient boolean applied;

    public String getGroupId() {
        return groupId;
    }

    public long getOrderId() {
        return orderId;
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    /**
     * The first address, the departure; null for a draft without addresses.
     */
    public AddressBeforeCreating getDepartureAddress() {
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    /**
     * 0 when the draft has no crew type.
     */
    public int getCrewTypeId() {
        return crewTypeId;
    }

    public String getComment() {
        return comment;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public boolean isUseCash() {
        return useCash;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public boolean isUseCard() {
        return useCard;
    }

    public String getCardId() {
        return cardId;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }
}
