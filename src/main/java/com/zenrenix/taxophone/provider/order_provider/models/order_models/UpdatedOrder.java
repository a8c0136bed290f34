package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import utils.DateFormatUtils;

/**
 * The editable copy of a created order: what the client changes on the order screen before the
 * changes are sent, plus the rating and feedback answers picked after the trip.
 */
public class UpdatedOrder {

    @SerializedName("order_id")
    private final long orderId;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("requirements")
    private List<RequirementState> requirementsStates;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("comment")
    private String comment;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("flight_number")
    private String flightNumber;
    @SerializedName("is_prior")
    private boolean prior;
    /**
     * The departure time with its offset, for example 2024-05-01T12:30:00+03:00.
     */
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso;
    @SerializedName("source_time_is_now")
    private Boolean sourceTimeIsNow;
    @SerializedName("use_bank_card")
    private boolean useBankCard;
    @SerializedName("use_cashless")
    private boolean useCashless;
    @SerializedName("passenger")
    private String passenger;

    private transient TaxophoneTimeZone departureTimezone;
    private transient int currentRating;
    private transient List<FinishOrderAnswer> finishOrderAnswers;
    private transient List<Requirement> finishOrderAnswersAttrs;

    /**
     * The backend's answer to an order change.
     */
    public static class UpdateResult {
        /**
         * 0 on success; 135 when an attribute is not accepted (see message and canCreateOrder).
         */
        public int code;
        public String message;
        public boolean canCreateOrder;

        public UpdateResult() {
        }

        public UpdateResult(int code, String message, boolean canCreateOrder) {
            this.code = code;
            this.message = message;
            this.canCreateOrder = canCreateOrder;
        }

        public boolean isSuccess() {
            return code == 0;
        }
    }

    /**
     * A snapshot of the editable fields, to tell whether two states of the order differ.
     */
    public static class OrderComparator {
        private final List<AddressAfterCreating> addresses;
        private final List<RequirementState> requirementsStates;
        private final int crewGroupId;
        private final String comment;
        private final String phoneToDial;
        private final String flightNumber;
        private final String sourceTimeIso;
        private final boolean useBankCard;
        private final boolean useCashless;
        private final String passenger;

        public OrderComparator(UpdatedOrder order) {
            this.addresses = order.addresses != null ? new ArrayList<>(order.addresses) : new ArrayList<>();
            this.requirementsStates = order.requirementsStates != null
                    ? new ArrayList<>(order.requirementsStates) : new ArrayList<>();
            this.crewGroupId = order.crewGroupId;
            this.comment = order.comment;
            this.phoneToDial = order.phoneToDial;
            this.flightNumber = order.flightNumber;
            this.sourceTimeIso = order.sourceTimeIso;
            this.useBankCard = order.useBankCard;
            this.useCashless = order.useCashless;
            this.passenger = order.passenger;
        }

        /**
         * True when every editable field is the same; null matches nothing. Empty and missing
         * texts count as the same.
         */
        public boolean matches(OrderComparator other) {
            return other != null
                    && addresses.equals(other.addresses)
                    && requirementsStates.equals(other.requirementsStates)
                    && crewGroupId == other.crewGroupId
                    && sameText(comment, other.comment)
                    && sameText(phoneToDial, other.phoneToDial)
                    && sameText(flightNumber, other.flightNumber)
                    && sameText(sourceTimeIso, other.sourceTimeIso)
                    && useBankCard == other.useBankCard
                    && useCashless == other.useCashless
                    && sameText(passenger, other.passenger);
        }

        private static boolean sameText(String first, String second) {
            return TextUtils.equals(first != null ? first : "", second != null ? second : "");
        }
    }

    public UpdatedOrder(long orderId) {
        this.orderId = orderId;
    }

    public long getOrderId() {
        return orderId;
    }

    /**
     * A snapshot of the fields as they are now.
     */
    public OrderComparator getComparator() {
        return new OrderComparator(this);
    }

    /* Addresses */

    /**
     * Copies of the order's addresses, so editing them leaves the order alone.
     */
    public void initAddresses(CreatedOrder order) {
        List<AddressAfterCreating> copies = new ArrayList<>();
        if (order != null && order.getAddresses() != null) {
            for (AddressAfterCreating address : order.getAddresses()) {
                if (address != null) {
                    copies.add(AddressAfterCreating.copyFrom(address));
                }
            }
        }
        addresses = copies;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    /**
     * The addresses in the form of the order being composed, details included; never null.
     */
    public List<AddressBeforeCreating> getUncreatedAddresses() {
        List<AddressBeforeCreating> result = new ArrayList<>();
        if (addresses != null) {
            for (AddressAfterCreating address : addresses) {
                if (address != null) {
                    AddressBeforeCreating converted = new AddressBeforeCreating(address);
                    converted.setEntranceNumber(address.getEntranceNumber());
                    converted.setApartmentNumber(address.getApartmentNumber());
                    converted.setComment(address.getComment());
                    result.add(converted);
                }
            }
        }
        return result;
    }

    /**
     * The first address with its details, null without addresses.
     */
    public AddressBeforeCreating getDepartureAddress() {
        List<AddressBeforeCreating> list = getUncreatedAddresses();
        return list.isEmpty() ? null : list.get(0);
    }

    /* Time */

    public boolean isPrior() {
        return prior;
    }

    public void setPrior(boolean prior) {
        this.prior = prior;
    }

    /**
     * Null when unknown.
     */
    public Boolean getSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public String getSourceTimeIso() {
        return sourceTimeIso;
    }

    public void setSourceTimeIso(String sourceTimeIso) {
        this.sourceTimeIso = sourceTimeIso;
    }

    /**
     * The departure moment, null when there is no readable time.
     */
    public Date getDepartureTimeInDateFormat() {
        return DateFormatUtils.parseIso(sourceTimeIso);
    }

    /**
     * yyyyMMddHHmmss on the departure zone's clock (the device's zone while it is unknown), null
     * when there is no readable time.
     */
    public String getDepartureTimeInStringFormat() {
        return DateFormatUtils.formatWithZone(getDepartureTimeInDateFormat(), departureTimezone);
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    /* Other fields */

    public List<RequirementState> getRequirementsStates() {
        return requirementsStates;
    }

    public void setRequirementsStates(List<RequirementState> requirementsStates) {
        this.requirementsStates = requirementsStates;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    /**
     * The crew group id chosen for the order.
     */
    public int getSelectedCrewType() {
        return crewGroupId;
    }

    /**
     * The crew group id the order runs with; the same as getSelectedCrewType.
     */
    public int getUsedCrewType() {
        return crewGroupId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public boolean isUseBankCard() {
        return useBankCard;
    }

    public void setUseBankCard(boolean useBankCard) {
        this.useBankCard = useBankCard;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public void setUseCashless(boolean useCashless) {
        this.useCashless = useCashless;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    /* After the trip */

    /**
     * 0 until the client rates the trip.
     */
    public int getCurrentRating() {
        return currentRating;
    }

    public void setCurrentRating(int currentRating) {
        this.currentRating = currentRating;
    }

    public List<FinishOrderAnswer> getFinishOrderAnswers() {
        return finishOrderAnswers;
    }

    public void setFinishOrderAnswers(List<FinishOrderAnswer> finishOrderAnswers) {
        this.finishOrderAnswers = finishOrderAnswers;
    }

    public List<Requirement> getFinishOrderAnswersAttrs() {
        return finishOrderAnswersAttrs;
    }

    public void setFinishOrderAnswersAttrs(List<Requirement> finishOrderAnswersAttrs) {
        this.finishOrderAnswersAttrs = finishOrderAnswersAttrs;
    }
}
