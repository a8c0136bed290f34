/*
 * Holds one order's state as Gson builds it from the backend's JSON, matching each field to its
 * @SerializedName key. After deserialization callers only read it through getters. The one
 * exception is departureTimezone, which the app sets later through its setter. A missing key
 * leaves an object field null and a primitive at zero or false, so an absent bill reads as 0.0 and
 * an absent is_prior as false, the same as real values. Only getDepartureAddress derives anything,
 * picking the departure from the address list.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;

/**
 * The "data" of the backend's order state answer. Times are yyyyMMddHHmmss unless named iso.
 */
public class OrderForStateResponse {

    /**
     * Primitive, so an answer without order_id gives 0 rather than null; the same holds for every
     * int, long, double and boolean field below.
     */
    @SerializedName("order_id")
    private long orderId;
    /**
     * new, in_queue, waiting_confirm, crew_assigned, driver_refused, moving_to_source_address,
     * crew_at_place, client_inside, calc_completed, pay_type_defined, finished or aborted.
     */
    @SerializedName("state")
    private String state;
    /**
     * Both this and finish_time stay raw yyyyMMddHHmmss text with no zone attached; nothing here
     * parses them, so callers must.
     */
    @SerializedName("create_time")
    private String createTime;
    @SerializedName("finish_time")
    private String finishTime;
    /**
     * The departure time with the departure's offset, for example 2024-05-01T12:30:00+03:00.
     */
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso;
    /**
     * The Java name drops the key's is_ prefix; orderOwner and prize do the same, and crewGroup
     * drops the _id suffix of its key.
     */
    @SerializedName("is_prior")
    private boolean prior;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("client_name")
    private String clientName;
    @SerializedName("client")
    private ClientInfo client;
    /** The family member the order was made for; empty for the account holder's own order. */
    @SerializedName("customer")
    private String customer;
    /** The feedback left on the order; null until the client leaves one. */
    @SerializedName("feedback")
    private Feedback feedback;
    @SerializedName("crew_group_id")
    private int crewGroup;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    /**
     * Separate from suggested_crew below, though both use CrewInfo; either stays null when its key
     * is absent.
     */
    @SerializedName("crew_info")
    private CrewInfo crewInfo;
    @SerializedName("suggested_crew")
    private CrewInfo suggestedCrew;
    @SerializedName("crew_tracks")
    private CrewTracksResponse crewTracks;
    /**
     * The three route arrays are independent point lists, and each is null rather than empty when
     * its key is missing, so check before iterating.
     */
    @SerializedName("route")
    private MapGeoPosition[] route;
    @SerializedName("route_to_release_point")
    private MapGeoPosition[] routeToReleasePoint;
    @SerializedName("route_to_source_address")
    private MapGeoPosition[] routeToSourceAddress;
    @SerializedName("release_point")
    private MapGeoPosition releasePoint;
    @SerializedName("comment")
    private String comment;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("flight_number")
    private String flightNumber;
    @SerializedName("passenger")
    private String passenger;
    @SerializedName("requirements")
    private List<RequirementState> requirements;
    @SerializedName("use_bank_card")
    private boolean useBankCard;
    @SerializedName("use_cashless")
    private boolean useCashless;
    /**
     * The sum to pay.
     */
    @SerializedName("bill")
    private double bill;
    @SerializedName("auto_payment")
    private boolean autoPayment;
    @SerializedName("can_chat")
    private boolean canChat;
    @SerializedName("can_be_combined")
    private boolean canBeCombined;
    @SerializedName("part_of_combined")
    private boolean partOfCombined;
    @SerializedName("client_inside")
    private boolean clientInside;
    @SerializedName("is_order_owner")
    private boolean orderOwner;
    @SerializedName("is_prize")
    private boolean prize;
    @SerializedName("use_penalty")
    private boolean usePenalty;
    /**
     * Metres.
     */
    @SerializedName("trip_distance")
    private double tripDistance;
    /**
     * Seconds.
     */
    @SerializedName("trip_time")
    private long tripTime;
    @SerializedName("max_driver_read_message_id")
    private long maxDriverReadMessageId;
    @SerializedName("unread_messages_count")
    private int unreadMessagesCount;
    /**
     * Resolved by the app from the departure's coordinates, not sent by the backend.
     */
    private TaxophoneTimeZone departureTimezone;

    public long getOrderId() {
        return orderId;
    }

    /**
     * Returns the raw string with no enum behind it, so an unknown state passes through unchanged;
     * compare against the values listed on the field.
     */
    public String getState() {
        return state;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getSourceTimeIso() {
        return sourceTimeIso;
    }

    public boolean isPrior() {
        return prior;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getCustomer() {
        return customer;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public ClientInfo getClient() {
        return client;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    /**
     * The first address, null without addresses.
     */
    public AddressAfterCreating getDepartureAddress() {
        // The isEmpty check keeps get(0) from throwing IndexOutOfBoundsException; with [A, B] this
        // returns A, and with an empty or missing list it returns null.
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public CrewInfo getSuggestedCrew() {
        return suggestedCrew;
    }

    public CrewTracksResponse getCrewTracks() {
        return crewTracks;
    }

    public MapGeoPosition[] getRoute() {
        return route;
    }

    public MapGeoPosition[] getRouteToReleasePoint() {
        return routeToReleasePoint;
    }

    public MapGeoPosition[] getRouteToSourceAddress() {
        return routeToSourceAddress;
    }

    public MapGeoPosition getReleasePoint() {
        return releasePoint;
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

    public String getPassenger() {
        return passenger;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public double getBill() {
        return bill;
    }

    /**
     * Named with get rather than is, unlike the other boolean getters here.
     */
    public boolean getAutoPayment() {
        return autoPayment;
    }

    public boolean isCanChat() {
        return canChat;
    }

    public boolean isCanBeCombined() {
        return canBeCombined;
    }

    public boolean isPartOfCombined() {
        return partOfCombined;
    }

    public boolean isClientInside() {
        return clientInside;
    }

    public boolean isOrderOwner() {
        return orderOwner;
    }

    public boolean isPrize() {
        return prize;
    }

    public boolean isUsePenalty() {
        return usePenalty;
    }

    /**
     * Metres, so 12500 means 12.5 km; convert before showing it in other units.
     */
    public double getTripDistance() {
        return tripDistance;
    }

    /**
     * Seconds, so 1500 means 25 minutes.
     */
    public long getTripTime() {
        return tripTime;
    }

    public long getMaxDriverReadMessageId() {
        return maxDriverReadMessageId;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    /** An auction order's standing offers: the crews with their prices, while no crew is assigned. */
    @SerializedName("auction_offers")
    private List<CrewInfo> auctionOffers;

    /**
     * Null when the answer has no auction_offers key; the field sits after the getters, but Gson
     * reads fields regardless of where they are declared.
     */
    public List<CrewInfo> getAuctionOffers() {
        return auctionOffers;
    }

    /**
     * Stays null until setDepartureTimezone is called with the zone resolved from the departure's
     * coordinates.
     */
    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    /**
     * The only setter in the class; every other value comes from deserialization and is not
     * changed afterwards.
     */
    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }
}
