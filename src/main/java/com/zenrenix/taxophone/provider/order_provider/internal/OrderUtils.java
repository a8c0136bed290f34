package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import df.MathUtils;
import requirements.RequirementsManager;
import util.DateUtils;

/**
 * Comparisons and checks of orders shared by OrderController.
 */
public abstract class OrderUtils {
    /** A finished order stays on the screens this long after its finish. */
    public static final long FINISHED_ORDER_SHOWN_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * Two coordinates are the same place after rounding to 6 decimals.
     */
    private static boolean samePlace(AddressAfterCreating left, AddressAfterCreating right) {
        return MathUtils.round(left.getLatitude(), 6) == MathUtils.round(right.getLatitude(), 6)
                && MathUtils.round(left.getLongitude(), 6) == MathUtils.round(right.getLongitude(), 6);
    }

    private static List<AddressAfterCreating> addressesOf(CreatedOrder order) {
        List<AddressAfterCreating> result = new ArrayList<>();
        if (order != null && order.getAddresses() != null) {
            for (AddressAfterCreating address : order.getAddresses()) {
                if (address != null) {
                    result.add(address);
                }
            }
        }
        return result;
    }

    /**
     * The address lists differ in length, in a place or in a title.
     */
    public static boolean addressesChanged(CreatedOrder before, CreatedOrder after) {
        List<AddressAfterCreating> first = addressesOf(before);
        List<AddressAfterCreating> second = addressesOf(after);
        if (first.size() != second.size()) {
            return true;
        }
        for (int index = 0; index < first.size(); index++) {
            AddressAfterCreating left = first.get(index);
            AddressAfterCreating right = second.get(index);
            if (!samePlace(left, right) || !Objects.equals(left.getTitle(), right.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The route changed when the addresses with coordinates are other places, or in another
     * order. Addresses without coordinates play no part in the route.
     */
    public static boolean routeChanged(CreatedOrder before, CreatedOrder after) {
        List<AddressAfterCreating> first = new ArrayList<>();
        List<AddressAfterCreating> second = new ArrayList<>();
        for (AddressAfterCreating address : addressesOf(before)) {
            if (address.withCoordinates()) {
                first.add(address);
            }
        }
        for (AddressAfterCreating address : addressesOf(after)) {
            if (address.withCoordinates()) {
                second.add(address);
            }
        }
        if (first.size() != second.size()) {
            return true;
        }
        for (int index = 0; index < first.size(); index++) {
            if (!samePlace(first.get(index), second.get(index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same length and the same points in the same order. Two null tracks are equal.
     */
    public static boolean tracksEqual(MapGeoPosition[] first, MapGeoPosition[] second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first.length != second.length) {
            return false;
        }
        for (int index = 0; index < first.length; index++) {
            MapGeoPosition left = first[index];
            MapGeoPosition right = second[index];
            if (left == null || right == null) {
                if (left != right) {
                    return false;
                }
            } else if (left.getLatitude() != right.getLatitude() || left.getLongitude() != right.getLongitude()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the holder from the server's answer to a creation attempt. Null holder: a new one.
     */
    public static CreationStateHolder createState(OrderForCreatingResponse response, UncreatedOrder order,
            CreationStateHolder holder) {
        CreationStateHolder state = holder != null ? holder : new CreationStateHolder();
        if (response != null) {
            state.setCode(response.code);
            if (response.data != null) {
                state.setMessage(response.data.message);
                state.setCanCreateOrder(response.data.canCreateOrder);
            } else {
                state.setMessage(null);
                state.setCanCreateOrder(false);
            }
        }
        return state;
    }

    /**
     * The offered applications (extra services).
     */
    public static List<Requirement> getApplications() {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : RequirementsManager.getInstance().getRequirements(Boolean.FALSE)) {
            if (requirement.isApplication()) {
                result.add(requirement);
            }
        }
        return result;
    }

    /**
     * The offered requirements that are not applications.
     */
    public static List<Requirement> getRequirements() {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : RequirementsManager.getInstance().getRequirements(Boolean.FALSE)) {
            if (!requirement.isApplication()) {
                result.add(requirement);
            }
        }
        return result;
    }

    /**
     * The finish time (yyyyMMddHHmmss) lies more than FINISHED_ORDER_SHOWN_MS back. No or an
     * unreadable time gives false.
     */
    public static boolean isFinishedLongAgo(String finishTime) {
        if (finishTime == null || finishTime.isEmpty()) {
            return false;
        }
        try {
            Date finish = new SimpleDateFormat(DateUtils.SERVER_FORMAT, Locale.US).parse(finishTime);
            return finish != null && System.currentTimeMillis() - finish.getTime() > FINISHED_ORDER_SHOWN_MS;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * An ended order with addresses can be ordered again.
     */
    public static boolean isRepeatable(CreatedOrder order) {
        return order != null && order.isOrderEnds() && !addressesOf(order).isEmpty();
    }

    /**
     * The order has a departure that is filled in.
     */
    public static boolean isValid(UncreatedOrder order) {
        if (order == null) {
            return false;
        }
        AddressBeforeCreating departure = order.getDepartureAddress();
        return departure != null && !departure.isEmptyAddress();
    }
}
