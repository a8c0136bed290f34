package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.order.OrderController;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;
import utils.DateFormatUtils;

/**
 * The order the client is composing. Addresses are kept in route order: the departure first, the
 * arrival last (when there are two or more), the stops in between.
 */
public class UncreatedOrder {

    @SerializedName("addresses")
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    @SerializedName("comment")
    private String comment;
    /**
     * The wall time of the departure's zone; meaningful only for a pre-order.
     */
    @SerializedName("source_time")
    private Date departureTime;
    @SerializedName("source_time_is_now")
    private boolean departureTimeNow = true;
    @SerializedName("departure_timezone")
    private TaxophoneTimeZone departureTimezone;
    @SerializedName("flight_number")
    private String flightNumber;
    @SerializedName("passenger")
    private String passengerName;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("guid")
    private String currentGuid;
    @SerializedName("selected_crew")
    private CrewInfo selectedCrew;
    /** Paid by bank card (or Google Pay), as the order's edit and cost requests say it. */
    @SerializedName("use_bank_card")
    private boolean useBankCard;
    /** Paid from the client's cashless account. */
    @SerializedName("use_cashless")
    private boolean useCashless;
    /** The form's choices, as the order's estimate was asked with them (setChoices). */
    @SerializedName("crew_group_id")
    private int crewGroupId = -1;
    @SerializedName("attribute_ids")
    private List<Integer> attributeIds;
    @SerializedName("promo_code")
    private String promoCode;
    /** The price the client named for an auction; null when none was set. */
    @SerializedName("auction_cost")
    private Double auctionCost;
    /** The chosen class's cost the client saw; the backend refuses the order when its own differs. */
    @SerializedName("expected_cost")
    private Double expectedCost;
    /** A pre-order's time with its zone's offset, for example 2024-05-01T16:25:00-06:00. */
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso;

    private transient List<PreOrderTemplate> preOrderTemplates;
    private transient OrderPreliminaryInfo preliminaryInfo;
    private transient MapGeoPosition[] track;
    private transient AddressIndex addressIndexToCorrect;
    private transient boolean crewUnavailableError;
    private transient boolean preCostRequested;
    private transient boolean needCustomValidate;
    private transient BehaviorSubject<List<AddressBeforeCreating>> addressesChangeSubject;

    /* Addresses */

    /**
     * The live list, never null. Changes made through it are not announced; use the setters.
     */
    public List<AddressBeforeCreating> getAddresses() {
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        return addresses;
    }

    /**
     * The list is copied. Null clears the addresses.
     */
    public void setAddresses(List<AddressBeforeCreating> addresses) {
        this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
        notifyAddressesChanged();
    }

    /**
     * Replaces the address at index; an index past the end appends, filling any gap with empty
     * addresses.
     */
    public void setAddress(int index, AddressBeforeCreating address) {
        if (index < 0) {
            return;
        }
        List<AddressBeforeCreating> list = getAddresses();
        while (list.size() < index) {
            list.add(new AddressBeforeCreating());
        }
        if (index < list.size()) {
            list.set(index, address);
        } else {
            list.add(address);
        }
        notifyAddressesChanged();
    }

    public void clearAllAddresses() {
        getAddresses().clear();
        notifyAddressesChanged();
    }

    /**
     * Null without addresses.
     */
    public AddressBeforeCreating getDepartureAddress() {
        List<AddressBeforeCreating> list = getAddresses();
        return list.isEmpty() ? null : list.get(0);
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        setAddress(0, address);
    }

    /**
     * The last address when there are at least two, else null.
     */
    public AddressBeforeCreating getDestinationAddress() {
        List<AddressBeforeCreating> list = getAddresses();
        return list.size() > 1 ? list.get(list.size() - 1) : null;
    }

    /**
     * The addresses between departure and arrival; never null.
     */
    public List<AddressBeforeCreating> getStopsAddress() {
        List<AddressBeforeCreating> list = getAddresses();
        if (list.size() <= 2) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(1, list.size() - 1));
    }

    public boolean isStopsExists() {
        return getAddresses().size() > 2;
    }

    /**
     * Stops and arrival together.
     */
    public int getDestinationAddressesCount() {
        return Math.max(0, getAddresses().size() - 1);
    }

    /**
     * Keeps the departure only.
     */
    public void removeAllDestinationAddress() {
        List<AddressBeforeCreating> list = getAddresses();
        if (list.size() > 1) {
            list.subList(1, list.size()).clear();
            notifyAddressesChanged();
        }
    }

    /**
     * True when there are addresses and every one has coordinates.
     */
    public boolean isAllAddressesRecognized() {
        List<AddressBeforeCreating> list = getAddresses();
        if (list.isEmpty()) {
            return false;
        }
        for (AddressBeforeCreating address : list) {
            if (address == null || !address.withCoordinates()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Emits a copy of the addresses after each change made through this class, starting with the
     * current ones.
     */
    public synchronized BehaviorSubject<List<AddressBeforeCreating>> getAddressesChangeSubject() {
        if (addressesChangeSubject == null) {
            addressesChangeSubject = BehaviorSubject.createDefault(snapshot());
        }
        return addressesChangeSubject;
    }

    private void notifyAddressesChanged() {
        BehaviorSubject<List<AddressBeforeCreating>> subject;
        synchronized (this) {
            subject = addressesChangeSubject;
        }
        if (subject != null) {
            subject.onNext(snapshot());
        }
    }

    private List<AddressBeforeCreating> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(getAddresses()));
    }

    /**
     * The address the checks asked the client to correct, null when none.
     */
    public AddressIndex getAddressIndexToCorrect() {
        return addressIndexToCorrect;
    }

    public void setAddressIndexToCorrect(AddressIndex addressIndexToCorrect) {
        this.addressIndexToCorrect = addressIndexToCorrect;
    }

    /* Time */

    public boolean isDepartureTimeNow() {
        return departureTimeNow;
    }

    public void setDepartureTimeNow(boolean departureTimeNow) {
        this.departureTimeNow = departureTimeNow;
    }

    /**
     * A pre-order is one not departing now.
     */
    public boolean isPrior() {
        return !departureTimeNow;
    }

    /**
     * Null until a time is set.
     */
    public Date getDepartureTimeInDateFormat() {
        return departureTime;
    }

    /**
     * yyyyMMddHHmmss, null until a time is set.
     */
    public String getDepartureTimeInStringFormat() {
        return DateFormatUtils.formatDate(departureTime);
    }

    public void setDepartureTime(Date departureTime) {
        this.departureTime = departureTime;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    /**
     * The quick pre-order choices. When none were set, they are made from the configured time
     * options, none selected.
     */
    public List<PreOrderTemplate> getPreOrderTemplates() {
        if (preOrderTemplates == null) {
            List<PreOrderTemplate> templates = new ArrayList<>();
            List options = OrderController.getInstance().getTimeOptions();
            if (options != null) {
                for (Object option : options) {
                    if (option instanceof Number) {
                        templates.add(new PreOrderTemplate(((Number) option).intValue()));
                    }
                }
            }
            preOrderTemplates = templates;
        }
        return preOrderTemplates;
    }

    public void setPreOrderTemplates(List<PreOrderTemplate> preOrderTemplates) {
        this.preOrderTemplates = preOrderTemplates;
    }

    /**
     * Unselects every template; the templates stay.
     */
    public void resetPreOrderTemplates() {
        if (preOrderTemplates != null) {
            for (PreOrderTemplate template : preOrderTemplates) {
                if (template != null) {
                    template.setSelected(false);
                }
            }
        }
    }

    /* Other fields */

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    /**
     * The id that makes a repeated creation request for the same order harmless. Null when
     * reset.
     */
    public String getCurrentGuid() {
        return currentGuid;
    }

    public void setCurrentGuid(UUID guid) {
        this.currentGuid = guid != null ? guid.toString() : null;
    }

    /**
     * The crew the client picked, null to let the backend choose.
     */
    /**
     * How the order is paid: by bank card, from the cashless account, or (neither) in cash.
     */
    public void setPayment(boolean useBankCard, boolean useCashless) {
        this.useBankCard = useBankCard;
        this.useCashless = useCashless;
    }

    /**
     * Takes the choices the estimate was asked with (car class, requirements, promo code), the
     * auction price and the cost the client saw (0 for none), and a pre-order's time.
     */
    public void setChoices(OrderPreliminaryCostRequest estimate, double auctionCost, double expectedCost) {
        crewGroupId = estimate.getCrewGroupId();
        attributeIds = estimate.getAttributeIds();
        promoCode = estimate.getPromoCode();
        this.auctionCost = auctionCost > 0 ? auctionCost : null;
        this.expectedCost = expectedCost > 0 ? expectedCost : null;
        sourceTimeIso = isPrior() ? DateFormatUtils.formatIso8601(departureTime, departureTimezone) : null;
    }

    public CrewInfo getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(CrewInfo selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    /* Estimate */

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    /**
     * The estimate's route becomes the track.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) {
        this.preliminaryInfo = preliminaryInfo;
        this.track = preliminaryInfo != null ? preliminaryInfo.getRoute() : null;
    }

    /**
     * Stores the estimate, then passes it to both subjects. A null estimate is stored but not
     * passed on, since subjects take no null.
     */
    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo,
                                   Subject<? super OrderPreliminaryInfo> preliminarySubject,
                                   Subject<? super OrderPreliminaryInfo> costSubject) {
        setPreliminaryInfo(preliminaryInfo);
        if (preliminaryInfo != null) {
            if (preliminarySubject != null) {
                preliminarySubject.onNext(preliminaryInfo);
            }
            if (costSubject != null) {
                costSubject.onNext(preliminaryInfo);
            }
        }
    }

    /**
     * The route of the estimate, null when there is none.
     */
    public MapGeoPosition[] getTrack() {
        return track;
    }

    /**
     * Drops the track and the estimate's routes; the costs stay.
     */
    public void clearTrackInfo() {
        track = null;
        if (preliminaryInfo != null) {
            preliminaryInfo.clearRoute();
        }
    }

    public boolean isPreCostRequested() {
        return preCostRequested;
    }

    public void setPreCostRequested(boolean preCostRequested) {
        this.preCostRequested = preCostRequested;
    }

    public boolean isCrewUnavailableError() {
        return crewUnavailableError;
    }

    public void setCrewUnavailableError(boolean crewUnavailableError) {
        this.crewUnavailableError = crewUnavailableError;
    }

    /**
     * Whether the order's fields need the crew type's own checks before creation.
     */
    public boolean isNeedCustomValidate() {
        return needCustomValidate;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    /**
     * The destination at the index among the destinations (0 is the first after the departure);
     * null when there is none there.
     */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        List<AddressBeforeCreating> list = getAddresses();
        if (index < 0 || index + 1 >= list.size()) {
            return null;
        }
        return list.get(index + 1);
    }

    /**
     * Puts the address at the index among the destinations; an index past the end appends it.
     */
    public void setDestinationAddressAtIndex(AddressBeforeCreating address, int index) {
        if (index < 0) {
            return;
        }
        if (getAddresses().isEmpty()) {
            // A destination needs a departure before it, even an empty one.
            getAddresses().add(new AddressBeforeCreating());
        }
        setAddress(index + 1, address);
    }

    /**
     * Removes the destination at the index among the destinations; an index out of range changes
     * nothing.
     */
    public void removeDestinationAddressAtIndex(int index) {
        List<AddressBeforeCreating> list = getAddresses();
        if (index >= 0 && index + 1 < list.size()) {
            list.remove(index + 1);
            notifyAddressesChanged();
        }
    }

    /**
     * Replaces the final destination, or adds one after the departure. Null removes the final
     * destination.
     */
    public void setDestinationAddress(AddressBeforeCreating address) {
        List<AddressBeforeCreating> list = getAddresses();
        if (address == null) {
            if (list.size() > 1) {
                list.remove(list.size() - 1);
                notifyAddressesChanged();
            }
            return;
        }
        if (list.size() > 1) {
            setAddress(list.size() - 1, address);
        } else {
            setDestinationAddressAtIndex(address, 0);
        }
    }

    /**
     * Set when an address of the form changed since the screen last looked.
     */
    private transient boolean addressChanged;

    /**
     * The addresses of the form that are not empty.
     */
    public int getAddressesCount() {
        int count = 0;
        for (AddressBeforeCreating address : getAddresses()) {
            if (address != null && !address.isEmptyAddress()) {
                count++;
            }
        }
        return count;
    }

    public boolean isAddressChanged() {
        return addressChanged;
    }

    public void setAddressChanged(boolean addressChanged) {
        this.addressChanged = addressChanged;
    }
}
