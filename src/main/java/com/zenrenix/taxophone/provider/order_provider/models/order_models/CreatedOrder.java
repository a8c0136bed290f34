package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * An order that exists on the backend: the last state received for it, plus what the app keeps
 * about it between states (track, refused crews, feedback answers, locations, time zone).
 */
public class CreatedOrder {

    private static final List<String> USER_CAN_CANCEL_ORDER_STATES = Collections.unmodifiableList(Arrays.asList(
            "new", "in_queue", "waiting_confirm", "driver_refused", "crew_assigned",
            "moving_to_source_address", "crew_at_place"));
    private static final List<String> CAN_USER_CANCEL_ORDER_STRICT = Collections.unmodifiableList(Arrays.asList(
            "new", "in_queue", "waiting_confirm", "driver_refused"));
    private static final List<String> CAN_USER_EDIT_CREW_TYPE = Collections.unmodifiableList(Arrays.asList(
            "new", "in_queue", "waiting_confirm", "driver_refused"));
    private static final List<String> CAN_USER_EDIT_ORDER = Collections.unmodifiableList(Arrays.asList(
            "new", "in_queue", "waiting_confirm", "driver_refused", "crew_assigned",
            "moving_to_source_address", "crew_at_place"));
    private static final List<String> CAN_USER_EDIT_ORDER_POINTS = Collections.unmodifiableList(Arrays.asList(
            "new", "in_queue", "waiting_confirm", "driver_refused", "crew_assigned",
            "moving_to_source_address", "crew_at_place", "client_inside"));
    private static final List<String> CAN_USER_EDIT_PAYMENTS = Collections.unmodifiableList(Arrays.asList(
            "new", "in_queue", "waiting_confirm", "driver_refused", "crew_assigned",
            "moving_to_source_address", "crew_at_place", "client_inside"));
    private static final List<String> CAN_USER_OPEN_ORDER_DETAIL = Collections.unmodifiableList(Arrays.asList(
            "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside",
            "calc_completed", "pay_type_defined", "finished"));
    private static final List<String> CREW_REACHED_DEPARTURE_POINT = Collections.unmodifiableList(Arrays.asList(
            "crew_at_place"));
    private static final List<String> ORDER_DRIVER_ASSIGNED = Collections.unmodifiableList(Arrays.asList(
            "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside"));
    private static final List<String> ORDER_ENDS = Collections.unmodifiableList(Arrays.asList(
            "finished", "aborted", "pay_type_defined"));

    private final long orderId;
    private String state;
    private String createTime;
    private String finishTime;
    private String sourceTimeIso;
    private boolean prior;
    private int clientId;
    private String clientName;
    private String customer;
    private Feedback feedback;
    private ClientInfo client;
    private int crewGroupId;
    private List<AddressAfterCreating> addresses;
    private CrewInfo assignedCrew;
    private CrewInfo suggestedCrew;
    private CrewTracksResponse crewTracks;
    private String comment;
    private String phoneToDial;
    private String flightNumber;
    private String passenger;
    private List<RequirementState> requirements;
    private boolean useBankCard;
    private boolean useCashless;
    private double bill;
    private boolean canChat;
    private boolean canBeCombined;
    private boolean partOfCombined;
    private boolean clientInside;
    private boolean orderOwner;
    private boolean prize;
    private boolean usePenalty;
    private double tripDistance;
    private long tripTime;
    private long maxDriverReadMessageId;
    private int unreadMessagesCount;
    /**
     * Set when the order was opened from storage or from a shared link rather than created here.
     */
    private boolean restored;
    private boolean shared;

    private TaxophoneTimeZone departureTimezone;
    private String correctedOrderCreateTime;
    private List<CrewInfo> refusedList;
    private List<FinishOrderAnswer> finishOrderAnswers;
    private List<Requirement> finishOrderAnswersAttrs;
    private Location correctedLocation;
    private Location specifiedLocation;
    private MapGeoPosition[] track;
    private boolean needToGetOrderTrack;
    private boolean addressesChanged;
    private MapGeoPosition[] routeToReleasePoint;
    private MapGeoPosition[] routeToSourceAddress;
    private MapGeoPosition releasePoint;
    private boolean releasePointChanged;

    /**
     * An order known only by its id until its first state arrives.
     */
    public CreatedOrder(long orderId, int clientId, List<AddressAfterCreating> addresses) {
        this.orderId = orderId;
        this.clientId = clientId;
        this.addresses = addresses;
    }

    /**
     * The order as the state describes it. The crew in the state becomes the assigned crew.
     */
    public CreatedOrder(OrderForStateResponse state) {
        this.orderId = state.getOrderId();
        this.state = state.getState();
        this.createTime = state.getCreateTime();
        this.finishTime = state.getFinishTime();
        this.sourceTimeIso = state.getSourceTimeIso();
        this.prior = state.isPrior();
        this.clientId = state.getClientId();
        this.clientName = state.getClientName();
        this.customer = state.getCustomer();
        this.feedback = state.getFeedback();
        this.client = state.getClient();
        this.crewGroupId = state.getCrewGroup();
        this.addresses = state.getAddresses();
        this.assignedCrew = state.getCrewInfo();
        this.suggestedCrew = state.getSuggestedCrew();
        this.crewTracks = state.getCrewTracks();
        this.comment = state.getComment();
        this.phoneToDial = state.getPhoneToDial();
        this.flightNumber = state.getFlightNumber();
        this.passenger = state.getPassenger();
        this.requirements = state.getRequirements();
        this.useBankCard = state.isUseBankCard();
        this.useCashless = state.isUseCashless();
        this.bill = state.getBill();
        this.canChat = state.isCanChat();
        this.canBeCombined = state.isCanBeCombined();
        this.partOfCombined = state.isPartOfCombined();
        this.clientInside = state.isClientInside();
        this.orderOwner = state.isOrderOwner();
        this.prize = state.isPrize();
        this.usePenalty = state.isUsePenalty();
        this.tripDistance = state.getTripDistance();
        this.tripTime = state.getTripTime();
        this.maxDriverReadMessageId = state.getMaxDriverReadMessageId();
        this.unreadMessagesCount = state.getUnreadMessagesCount();
        this.departureTimezone = state.getDepartureTimezone();
        this.routeToReleasePoint = state.getRouteToReleasePoint();
        this.routeToSourceAddress = state.getRouteToSourceAddress();
        this.releasePoint = state.getReleasePoint();
        this.auctionOffers = state.getAuctionOffers();
    }

    /* States in which the client may act */

    public static List<String> userCanCancelOrderStates() {
        return USER_CAN_CANCEL_ORDER_STATES;
    }

    /**
     * The states a strict cancel rule allows: before a crew is assigned.
     */
    public static List<String> canUserCancelOrderStrict() {
        return CAN_USER_CANCEL_ORDER_STRICT;
    }

    public static List<String> canUserEditCrewType() {
        return CAN_USER_EDIT_CREW_TYPE;
    }

    public static List<String> canUserEditOrder() {
        return CAN_USER_EDIT_ORDER;
    }

    /**
     * Addresses may still change during the trip.
     */
    public static List<String> canUserEditOrderPoints() {
        return CAN_USER_EDIT_ORDER_POINTS;
    }

    public static List<String> canUserEditPayments() {
        return CAN_USER_EDIT_PAYMENTS;
    }

    public static List<String> canUserOpenOrderDetail() {
        return CAN_USER_OPEN_ORDER_DETAIL;
    }

    public static List<String> isCrewReachedDeparturePoint() {
        return CREW_REACHED_DEPARTURE_POINT;
    }

    public static List<String> isOrderDriverAssigned() {
        return ORDER_DRIVER_ASSIGNED;
    }

    /* Fields of the state */

    public long getOrderId() {
        return orderId;
    }

    /**
     * Null until the first state arrives.
     */
    public String getState() {
        return state;
    }

    /**
     * finished, aborted or pay_type_defined.
     */
    public boolean isOrderEnds() {
        return state != null && ORDER_ENDS.contains(state);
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

    /** The family member the order was made for; null or empty for the holder's own order. */
    public String getCustomer() {
        return customer;
    }

    /** The feedback already left on the order; null while there is none. */
    public Feedback getFeedback() {
        return feedback;
    }

    /** An order of the account holder for themself, not for a family member. */
    public boolean isNormalOrder() {
        return customer == null || customer.isEmpty();
    }

    /** A family order this client made for a member. */
    public boolean isFamilyOwnerOrder() {
        return !isNormalOrder() && orderOwner;
    }

    /** A family order made for this client by the family's owner. */
    public boolean isFamilyMemberOrder() {
        return !isNormalOrder() && !orderOwner;
    }

    /**
     * The client the backend names in the order, null when it names none.
     */
    public ClientInfo getClientFromOrder() {
        return client;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    /**
     * The first address, null without addresses.
     */
    public AddressAfterCreating getDepartureAddress() {
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    /**
     * True when every address has coordinates; false without addresses.
     */
    public boolean isAllAddressesRecognized() {
        if (addresses == null || addresses.isEmpty()) {
            return false;
        }
        for (AddressAfterCreating address : addresses) {
            if (address == null || !address.withCoordinates()) {
                return false;
            }
        }
        return true;
    }

    public CrewInfo getAssignedCrew() {
        return assignedCrew;
    }

    public void setAssignedCrew(CrewInfo assignedCrew) {
        this.assignedCrew = assignedCrew;
    }

    public CrewInfo getSuggestedCrew() {
        return suggestedCrew;
    }

    public CrewTracksResponse getCrewTracks() {
        return crewTracks;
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
     * Metres.
     */
    public double getTripDistance() {
        return tripDistance;
    }

    /**
     * Seconds.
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

    /** An auction order's standing offers (crews with their prices); null for other orders. */
    private List<CrewInfo> auctionOffers;

    public List<CrewInfo> getAuctionOffers() {
        return auctionOffers;
    }

    public boolean isRestored() {
        return restored;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    /* What the app keeps between states */

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    public String getCorrectedOrderCreateTime() {
        return correctedOrderCreateTime;
    }

    public void setCorrectedOrderCreateTime(String correctedOrderCreateTime) {
        this.correctedOrderCreateTime = correctedOrderCreateTime;
    }

    /**
     * The crews that refused this order, or that the client refused.
     */
    public List<CrewInfo> getRefusedList() {
        return refusedList;
    }

    public void setRefusedList(List<CrewInfo> refusedList) {
        this.refusedList = refusedList;
    }

    /**
     * Crews are matched by id.
     */
    public boolean isCrewRefused(CrewInfo crew) {
        if (crew == null || refusedList == null) {
            return false;
        }
        for (CrewInfo refused : refusedList) {
            if (refused != null && refused.getId() == crew.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A crew already in the list is not added again.
     */
    public void saveRefusedCrew(CrewInfo crew) {
        if (crew == null || isCrewRefused(crew)) {
            return;
        }
        if (refusedList == null) {
            refusedList = new ArrayList<>();
        }
        refusedList.add(crew);
    }

    public List<FinishOrderAnswer> getFinishOrderAnswers() {
        return finishOrderAnswers;
    }

    public void setFinishOrderAnswers(List<FinishOrderAnswer> finishOrderAnswers) {
        this.finishOrderAnswers = finishOrderAnswers;
    }

    /**
     * The requirements the client can rate in the feedback.
     */
    public List<Requirement> getFinishOrderAnswersAttrs() {
        return finishOrderAnswersAttrs;
    }

    public void setFinishOrderAnswersAttrs(List<Requirement> finishOrderAnswersAttrs) {
        this.finishOrderAnswersAttrs = finishOrderAnswersAttrs;
    }

    public Location getCorrectedLocation() {
        return correctedLocation;
    }

    public void setCorrectedLocation(Location correctedLocation) {
        this.correctedLocation = correctedLocation;
    }

    public Location getSpecifiedLocation() {
        return specifiedLocation;
    }

    public void setSpecifiedLocation(Location specifiedLocation) {
        this.specifiedLocation = specifiedLocation;
    }

    /**
     * The route drawn for the order, from departure to arrival.
     */
    public MapGeoPosition[] getTrack() {
        return track;
    }

    public void setTrack(MapGeoPosition[] track) {
        this.track = track;
    }

    public boolean isNeedToGetOrderTrack() {
        return needToGetOrderTrack;
    }

    public void setNeedToGetOrderTrack(boolean needToGetOrderTrack) {
        this.needToGetOrderTrack = needToGetOrderTrack;
    }

    public boolean isAddressesChanged() {
        return addressesChanged;
    }

    public void setAddressesChanged(boolean addressesChanged) {
        this.addressesChanged = addressesChanged;
    }

    public MapGeoPosition[] getRouteToReleasePoint() {
        return routeToReleasePoint;
    }

    public void setRouteToReleasePoint(MapGeoPosition[] routeToReleasePoint) {
        this.routeToReleasePoint = routeToReleasePoint;
    }

    public MapGeoPosition[] getRouteToSourceAddress() {
        return routeToSourceAddress;
    }

    public void setRouteToSourceAddress(MapGeoPosition[] routeToSourceAddress) {
        this.routeToSourceAddress = routeToSourceAddress;
    }

    public MapGeoPosition getReleasePoint() {
        return releasePoint;
    }

    public void setReleasePoint(MapGeoPosition releasePoint) {
        this.releasePoint = releasePoint;
    }

    public boolean isReleasePointChanged() {
        return releasePointChanged;
    }

    public void setReleasePointChanged(boolean releasePointChanged) {
        this.releasePointChanged = releasePointChanged;
    }

    /**
     * The order states in which the client can chat with the driver.
     */
    public static List<String> userCanUseChatStates() {
        return Arrays.asList("crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside");
    }


    /**
     * The other combined orders' departures and destinations; the order's state does not list them
     * yet, so they stay empty.
     */
    private final List<MapGeoPosition> combinedOrderSourceAddressesPoints = new ArrayList<>();
    private final List<MapGeoPosition> combinedOrderDestAddressesPoints = new ArrayList<>();

    /**
     * The last address of an order with two or more; null otherwise.
     */
    public AddressAfterCreating getDestinationAddress() {
        return addresses != null && addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /**
     * The addresses that have coordinates, in order; empty without addresses.
     */
    public List<AddressAfterCreating> getNonEmptyAddresses() {
        List<AddressAfterCreating> result = new ArrayList<>();
        if (addresses != null) {
            for (AddressAfterCreating address : addresses) {
                if (address != null && address.withCoordinates()) {
                    result.add(address);
                }
            }
        }
        return result;
    }

    public boolean isCrewAssigned() {
        return assignedCrew != null;
    }

    /**
     * The rest of the order's route, from the track point nearest the assigned crew to the end:
     * the way to the destination. The whole track while the crew's position is unknown; null
     * without a track.
     */
    public MapGeoPosition[] getRouteToDestAddress() {
        if (track == null || track.length == 0) {
            return track;
        }
        if (assignedCrew == null || !assignedCrew.withCoordinates()) {
            return track;
        }
        int nearest = 0;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < track.length; i++) {
            MapGeoPosition point = track[i];
            if (point == null) {
                continue;
            }
            double dLat = point.getLatitude() - assignedCrew.getLatitude();
            double dLon = point.getLongitude() - assignedCrew.getLongitude();
            double distance = dLat * dLat + dLon * dLon;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        return Arrays.copyOfRange(track, nearest, track.length);
    }

    /**
     * For an order that is part of a combined order, its track is the combined trip's route;
     * null for other orders.
     */
    public MapGeoPosition[] getRouteToCombinedComboTrack() {
        return partOfCombined ? track : null;
    }

    /**
     * The departures of the other orders combined with this one; empty for other orders.
     */
    public List<MapGeoPosition> getCombinedOrderSourceAddressesPoints() {
        return combinedOrderSourceAddressesPoints;
    }

    /**
     * The destinations of the other orders combined with this one; empty for other orders.
     */
    public List<MapGeoPosition> getCombinedOrderDestAddressesPoints() {
        return combinedOrderDestAddressesPoints;
    }

    /**
     * How the order is paid: by bank card, from the cashless account, else cash.
     */
    public OrdersHistoryItem.PaySystem getPaySystem() {
        if (isUseBankCard()) {
            return OrdersHistoryItem.PaySystem.CARD;
        }
        return isUseCashless() ? OrdersHistoryItem.PaySystem.CASHLESS : OrdersHistoryItem.PaySystem.CASH;
    }
}
