package com.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import java.util.ArrayList;
import java.util.List;

import crewtypes.CrewTypeManager;

/**
 * One finished order of the client's order history.
 */
public class OrdersHistoryItem {

    @SerializedName("order_id")
    private long orderId;

    /** "finished", or how the order ended before its trip ("canceled", "aborted"). */
    @SerializedName("state")
    private String state;
    /** When the order was made and when its trip ended, ISO 8601. */
    @SerializedName("create_time")
    private String createTime;
    @SerializedName("finish_time")
    private String finishTimeIso;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("crew_info")
    private CrewInfo crewInfo;
    /** The client's rating of the trip; null while none was given. */
    @SerializedName("feedback")
    private Feedback feedback;
    /** "owner" for a family member's order the owner sees, "member" for the member's own; null otherwise. */
    @SerializedName("family_role")
    private String familyRole;
    /** Links to the order's receipts. */
    @SerializedName("fiscal_operations")
    private List<String> fiscalOperations;
    @SerializedName("payment")
    private PaymentChoice paymentOptions;
    /** The requirements the order was made with. */
    @SerializedName("requirements")
    private List<com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState> requirements;
    /** The order's chat, loaded with the order's details. */
    private transient List<ChatMessage> chatMessages;

    public long getOrderId() {
        return orderId;
    }


    /**
     * The order's addresses: the departure, the stops on the way, the destination.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("track")
    private ArrayList<MapGeoPosition> orderTrack;

    @SerializedName("details")
    private OrderDetails details;

    public AddressAfterCreating getDepartureAddress() {
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    /**
     * The destination: the last address of an order with two or more.
     */
    public AddressAfterCreating getArrivalAddress() {
        return addresses != null && addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /**
     * The stops between the departure and the destination; never null.
     */
    public List<AddressAfterCreating> getStopsAddress() {
        if (addresses == null || addresses.size() < 3) {
            return new ArrayList<>();
        }
        return new ArrayList<>(addresses.subList(1, addresses.size() - 1));
    }

    /**
     * The path the crew drove; null when none was recorded.
     */
    public ArrayList<MapGeoPosition> getOrderTrack() {
        return orderTrack;
    }

    public OrderDetails getHistoryItemDetails() {
        return details;
    }

    public void setHistoryItemDetails(OrderDetails details) {
        this.details = details;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setOrderTrack(ArrayList<MapGeoPosition> orderTrack) {
        this.orderTrack = orderTrack;
    }

    public String getState() {
        return state;
    }

    public boolean isFinished() {
        return "finished".equals(state);
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFinishTimeIso() {
        return finishTimeIso;
    }

    /** The car class of the order, as the city's list has it; null when the list lacks it. */
    public CrewType getCrewGroup() {
        return CrewTypeManager.getInstance().getCrewType(crewGroupId);
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public boolean isNormalOrder() {
        return familyRole == null;
    }

    public boolean isFamilyOwnerOrder() {
        return "owner".equals(familyRole);
    }

    public boolean isFamilyMemberOrder() {
        return "member".equals(familyRole);
    }

    public boolean isFiscalOperationsExists() {
        return fiscalOperations != null && !fiscalOperations.isEmpty();
    }

    public List<String> getFiscalOperations() {
        return fiscalOperations;
    }

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    public void setChatMessages(List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    /** How the order was paid; null when the server did not say. */
    public PaymentChoice getPaymentOptions() {
        return paymentOptions;
    }

    public boolean isGooglePayUsed() {
        return paymentOptions != null && paymentOptions.googlePay;
    }

    public boolean isApplePayUsed() {
        return paymentOptions != null && paymentOptions.applePay;
    }

    public List<com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState> getRequirements() {
        return requirements;
    }

    /**
     * How an order was paid: the kind ("cash", "card", "cashless", "cashless_n_cash", "qr"), the
     * card, the bonuses spent, and whether a wallet paid the card.
     */
    public static class PaymentChoice {
        @SerializedName("type")
        private String paymentType;
        @SerializedName("card_id")
        private String selectedCardId;
        @SerializedName("bonus_sum")
        private double bonusSum;
        @SerializedName("google_pay")
        private boolean googlePay;
        @SerializedName("apple_pay")
        private boolean applePay;

        public String getPaymentType() {
            return paymentType != null ? paymentType : "";
        }

        public String getSelectedCardId() {
            return selectedCardId;
        }

        public double getBonusSum() {
            return bonusSum;
        }
    }

    /**
     * The client's rating of a trip: stars and comment.
     */
    public static class Feedback {
        @SerializedName("rating")
        private int rating;
        @SerializedName("comment")
        private String comment;

        public int getRating() {
            return rating;
        }

        public String getComment() {
            return comment;
        }
    }

    /**
     * How an order was paid.
     */
    public enum PaySystem {
        @SerializedName("cash")
        CASH,
        @SerializedName("card")
        CARD,
        @SerializedName("cashless")
        CASHLESS
    }
}
