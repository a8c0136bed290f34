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

    /**
     * The addresses as given; the address editor hands them in the form of the order being
     * composed (AddressBeforeCreating), which is taken over with its details.
     */
    public void setAddresses(List<?> addresses) {
        if (addresses == null) {
            this.addresses = null;
            return;
        }
        List<AddressAfterCreating> converted = new ArrayList<>();
        for (Object address : addresses) {
            converted.add(address instanceof AddressBeforeCreating
                    ? toAfterCreating((AddressBeforeCreating) address) : (AddressAfterCreating) address);
        }
        this.addresses = converted;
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

    /**
     * Which part of the order a change check looks at.
     */
    public enum ChangeType {
        ALL,
        ADDRESSES
    }

    /**
     * The destination being edited, as an index among the destinations (the addresses after the
     * departure); -1 when none is.
     */
    private transient int selectedArrivalIndex = -1;

    /**
     * A copy to edit on its own: the lists are copied, the addresses one by one.
     */
    public UpdatedOrder(UpdatedOrder other) {
        this.orderId = other.orderId;
        if (other.addresses != null) {
            List<AddressAfterCreating> copies = new ArrayList<>();
            for (AddressAfterCreating address : other.addresses) {
                copies.add(address != null ? AddressAfterCreating.copyFrom(address) : null);
            }
            this.addresses = copies;
        }
        this.requirementsStates = other.requirementsStates != null ? new ArrayList<>(other.requirementsStates) : null;
        this.crewGroupId = other.crewGroupId;
        this.comment = other.comment;
        this.phoneToDial = other.phoneToDial;
        this.flightNumber = other.flightNumber;
        this.prior = other.prior;
        this.sourceTimeIso = other.sourceTimeIso;
        this.sourceTimeIsNow = other.sourceTimeIsNow;
        this.useBankCard = other.useBankCard;
        this.useCashless = other.useCashless;
        this.passenger = other.passenger;
        this.departureTimezone = other.departureTimezone;
        this.currentRating = other.currentRating;
        this.finishOrderAnswers = other.finishOrderAnswers != null ? new ArrayList<>(other.finishOrderAnswers) : null;
        this.finishOrderAnswersAttrs = other.finishOrderAnswersAttrs != null ? new ArrayList<>(other.finishOrderAnswersAttrs) : null;
        this.selectedArrivalIndex = other.selectedArrivalIndex;
        this.needCustomValidate = other.needCustomValidate;
    }

    public int getSelectedArrivalIndex() {
        return selectedArrivalIndex;
    }

    public void setSelectedArrivalIndex(int selectedArrivalIndex) {
        this.selectedArrivalIndex = selectedArrivalIndex;
    }

    /**
     * The number of destinations: the addresses after the departure.
     */
    public int getDestinationAddressesCount() {
        return addresses != null ? Math.max(0, addresses.size() - 1) : 0;
    }

    /**
     * Appends a destination; null appends an empty one, to be filled in later.
     */
    public void addDestinationAddress(AddressAfterCreating address) {
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        addresses.add(address != null ? address : new AddressAfterCreating());
    }

    /**
     * The selected destination, or the last one when none is selected; null without
     * destinations.
     */
    public AddressBeforeCreating getDestinationAddress() {
        int count = getDestinationAddressesCount();
        if (count == 0) {
            return null;
        }
        int index = selectedArrivalIndex >= 0 && selectedArrivalIndex < count ? selectedArrivalIndex : count - 1;
        AddressAfterCreating address = addresses.get(index + 1);
        return address != null ? new AddressBeforeCreating(address) : null;
    }

    /**
     * Removes the destination at the index among the destinations; an index out of range changes
     * nothing. The selection is cleared.
     */
    public void removeDestinationAddressAtIndex(int index) {
        if (index >= 0 && index < getDestinationAddressesCount()) {
            addresses.remove(index + 1);
            selectedArrivalIndex = -1;
        }
    }

    /**
     * Requirement states changed from their defaults, and those put back to their defaults, while
     * the order is edited.
     */
    private transient List<RequirementState> addedTempAttrs;
    private transient List<RequirementState> removedTempAttrs;

    private static AddressAfterCreating toAfterCreating(AddressBeforeCreating address) {
        return new AddressAfterCreating(address != null ? address : new AddressBeforeCreating(), true);
    }

    /**
     * Replaces the departure (with its entrance, apartment and comment); null leaves an empty
     * departure in its place.
     */
    public void setDepartureAddress(AddressBeforeCreating address) {
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        if (addresses.isEmpty()) {
            addresses.add(toAfterCreating(address));
        } else {
            addresses.set(0, toAfterCreating(address));
        }
    }

    /**
     * The destination at the index among the destinations, details included; null when there is
     * none there.
     */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        if (index < 0 || index >= getDestinationAddressesCount()) {
            return null;
        }
        List<AddressBeforeCreating> list = getUncreatedAddresses();
        return index + 1 < list.size() ? list.get(index + 1) : null;
    }

    /**
     * Puts the address at the index among the destinations; an index past the end appends it and
     * null leaves an empty destination in its place.
     */
    public void setDestinationAddressAtIndex(AddressBeforeCreating address, int index) {
        if (index < 0) {
            return;
        }
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        if (addresses.isEmpty()) {
            addresses.add(new AddressAfterCreating());
        }
        if (index + 1 < addresses.size()) {
            addresses.set(index + 1, toAfterCreating(address));
        } else {
            addresses.add(toAfterCreating(address));
        }
    }

    /**
     * Replaces all the addresses, details included.
     */
    public void setOrderAddresses(List<AddressBeforeCreating> orderAddresses) {
        List<AddressAfterCreating> converted = new ArrayList<>();
        if (orderAddresses != null) {
            for (AddressBeforeCreating address : orderAddresses) {
                converted.add(toAfterCreating(address));
            }
        }
        addresses = converted;
    }

    /**
     * More than one destination.
     */
    public boolean isStopsExists() {
        return addresses != null && addresses.size() > 2;
    }

    /**
     * Records a requirement changed from its default; the order's states take its value.
     */
    public void addAddedTempAttr(RequirementState state) {
        if (addedTempAttrs == null) {
            addedTempAttrs = new ArrayList<>();
        }
        replaceState(addedTempAttrs, state);
        if (removedTempAttrs != null) {
            removeState(removedTempAttrs, state);
        }
        if (requirementsStates == null) {
            requirementsStates = new ArrayList<>();
        }
        replaceState(requirementsStates, state);
    }

    /**
     * Records a requirement put back to its default; the order's states no longer hold it.
     */
    public void addRemovedTempAttr(RequirementState state) {
        if (removedTempAttrs == null) {
            removedTempAttrs = new ArrayList<>();
        }
        replaceState(removedTempAttrs, state);
        if (requirementsStates != null) {
            removeState(requirementsStates, state);
        }
    }

    public void removeAddedTempAttr(RequirementState state) {
        if (addedTempAttrs != null) {
            removeState(addedTempAttrs, state);
        }
    }

    private static void replaceState(List<RequirementState> states, RequirementState state) {
        removeState(states, state);
        states.add(state);
    }

    private static void removeState(List<RequirementState> states, RequirementState state) {
        for (int i = states.size() - 1; i >= 0; i--) {
            if (states.get(i) != null && states.get(i).getId() == state.getId()) {
                states.remove(i);
            }
        }
    }

    /**
     * UpdateResult codes: the update was accepted, or an attribute was refused.
     */
    public static final int SUCCESS = 0;
    public static final int ATTR_ERROR = 135;

    /**
     * The server is to check the order's attributes with its own (custom) rules.
     */
    private boolean needCustomValidate;

    public boolean isNeedCustomValidate() {
        return needCustomValidate;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }
}
