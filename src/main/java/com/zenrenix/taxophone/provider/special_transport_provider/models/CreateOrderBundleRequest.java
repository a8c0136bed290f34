/*
 * Builds the request body Gson sends to create an order bundle, from an uncreated order and the
 * chosen cars. The constructor copies the order's comment and its non-null addresses. It takes
 * duration and bundle type id from the controller's current work type and priority from the cars.
 * It converts the order time to an ISO 8601 string in the provider's time zone and turns each
 * usable transport item into a vehicle group. Fields are written under their SerializedName keys.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import app.jaldato.JaldaToController;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import utils.DateFormatUtils;

import time.TimeProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSON model class for create order bundle requests
 */

@Keep
public class CreateOrderBundleRequest {
    public static final String ID_FIELD = "id";
    public static final String BOOL_FIELD = "bool_value";
    public static final String STR_FIELD = "str_value";
    public static final String NUM_FIELD = "num_value";
    public static final String NULL_VALUE = null;

    @SerializedName("order_bundle_type_id")
    private int workTypeId;
    @SerializedName("comment")
    private String comment;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("vehicles")
    private List<RequestedGroupForCreateBundle> vehicles;
    @SerializedName("priority")
    private int priority;
    @SerializedName("duration")
    private int duration;

    public CreateOrderBundleRequest(UncreatedOrder order, CarsForOrderBundle carsForOrderBundle) {
        this.comment = order.getComment();

        // With no current work type, duration and workTypeId keep the int default of 0.
        WorkType workType = JaldaToController.getInstance().getWorkType();
        if (workType != null) {
            this.duration = workType.getDuration();
            this.workTypeId = workType.getId();
        }

        this.priority = carsForOrderBundle.getPriority();
        this.startTime = convertTimeToIso8601(order);

        // This is null when the cars carry no transport items. Gson leaves null fields out of the
        // JSON unless it is configured to serialize nulls.
        this.vehicles = initTransportItemGroups(carsForOrderBundle);

        this.addresses = new ArrayList<>();
        for (AddressBeforeCreating currentAddress : order.getAddresses()) {
            if (currentAddress != null) {
                // Clears the POI on the order's own address object before converting it, so the
                // order's address is changed as well.
                currentAddress.setPoi(null);
                this.addresses.add(new AddressAfterCreating(currentAddress, true));
            }
        }
    }

    /**
     * Parses the 14-digit yyyyMMddHHmmss order time into a Calendar and formats it as ISO 8601 in
     * the provider time zone. If the string does not match, the Calendar keeps the current time,
     * so the start time becomes now. Milliseconds are never reset, and the fields are set in the
     * device's default zone.
     */
    private String convertTimeToIso8601(UncreatedOrder order) {
        String timeAsString = TimeProvider.getInstance().getOrderTimeString(order, false);
        Pattern pattern = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$");
        Matcher matcher = pattern.matcher(timeAsString);
        Calendar calendar = Calendar.getInstance();
        TaxophoneTimeZone timeZone = TimeProvider.getInstance().getTimeZone();
        if (matcher.matches() && matcher.groupCount() == 6) {
            calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
            // Calendar months count from zero, so a parsed month of 03 is stored as 2.
            calendar.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(3)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
            calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
        }
        return DateFormatUtils.formatIso8601(calendar.getTime(), timeZone);
    }

    /**
     * Returns null rather than an empty list when there are no items, so the time zone is checked
     * only when at least one item exists. Items that are null or have no crew type are skipped. A
     * missing start or finish time stays null; otherwise it is shifted into the provider time zone
     * and formatted.
     */
    private List<RequestedGroupForCreateBundle> initTransportItemGroups(CarsForOrderBundle carsForOrderBundle) {
        List<RequestedGroupForCreateBundle> result = new ArrayList<>();
        List<TransportItem> transportItems = carsForOrderBundle.getTransportItems();
        if (transportItems.isEmpty()) {
            return null;
        }
        TaxophoneTimeZone timeZone = TimeProvider.getInstance().getTimeZone();
        String startTimeAsString;
        String finishTimeAsString;
        if (timeZone == null) {
            throw new IllegalStateException("required parameter not exists");
        }
        for (TransportItem transportItem: transportItems) {
            if (transportItem == null || transportItem.crewType == null) {
                continue;
            }
            startTimeAsString = transportItem.startTime != null
                    ? DateFormatUtils.formatIso8601(TimeProvider.getInstance().toTimeZone(transportItem.startTime, timeZone).getTime(), timeZone)
                    : null;
            finishTimeAsString = transportItem.finishTime != null
                    ? DateFormatUtils.formatIso8601(TimeProvider.getInstance().toTimeZone(transportItem.finishTime, timeZone).getTime(), timeZone)
                    : null;
            result.add(new RequestedGroupForCreateBundle(transportItem.crewType.getCrewTypeId(),
                    startTimeAsString, finishTimeAsString, transportItem.crewInfo.getCarId(),
                    transportItem.crewInfo.getDriverId(), transportItem.crewInfo.getId()));
        }
        return result;
    }
}
