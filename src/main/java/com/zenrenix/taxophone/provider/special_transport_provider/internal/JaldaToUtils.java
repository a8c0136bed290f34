package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import crewtypes.CrewTypeManager;
import reporting.ErrorReporter;
import retrofit2.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the special transport controller: the bundle map, work types, crew types and the
 * server's answers
 */
public final class JaldaToUtils {
    private static final String[] ISO_8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    };

    private JaldaToUtils() {
    }

    /**
     * Every work type gets back the server's duration, dropping the one chosen for the last order.
     */
    public static void resetWorkTypes(List<WorkType> workTypes) {
        if (workTypes == null) {
            return;
        }
        for (WorkType workType : workTypes) {
            if (workType != null) {
                workType.resetDuration();
            }
        }
    }

    public static CrewType findCrewType(int crewTypeId) {
        return CrewTypeManager.getInstance().getCrewType(crewTypeId);
    }

    /**
     * The new map holds exactly the given bundles. A bundle already in the old map keeps its
     * orders (bundles are matched by id), a new one starts with an empty list.
     */
    public static ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> toBundleMap(
            List<OrderBundle> bundles, Map<OrderBundle, List<JaldaToOrder>> oldMap) {
        ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> result = new ConcurrentHashMap<>();
        if (bundles == null) {
            return result;
        }
        for (OrderBundle bundle : bundles) {
            if (bundle == null) {
                continue;
            }
            List<JaldaToOrder> orders = oldMap != null ? oldMap.get(bundle) : null;
            result.put(bundle, orders != null ? orders : new ArrayList<>());
        }
        return result;
    }

    /**
     * @return the bundle of the map with the given id, or null when there is none
     */
    public static OrderBundle findCurrentBundle(long orderBundleId, Map<OrderBundle, List<JaldaToOrder>> bundleMap) {
        if (bundleMap == null || orderBundleId <= 0) {
            return null;
        }
        for (OrderBundle bundle : bundleMap.keySet()) {
            if (bundle.getId() == orderBundleId) {
                return bundle;
            }
        }
        return null;
    }

    /**
     * The orders replace those of the bundle with the given id. Orders of a bundle the map does
     * not hold are not kept, since the next bundle load would drop them anyway.
     */
    public static ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> mergeBundles(
            List<JaldaToOrder> orders, ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> bundleMap, long orderBundleId) {
        ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> result =
                bundleMap != null ? bundleMap : new ConcurrentHashMap<>();
        OrderBundle bundle = findCurrentBundle(orderBundleId, result);
        if (bundle != null) {
            result.put(bundle, orders != null ? new ArrayList<>(orders) : new ArrayList<>());
        }
        return result;
    }

    /**
     * The previous order is looked up by id among the current bundle's orders, so the fresh copy
     * replaces it. When it is gone, or there was none, the bundle's first order becomes current,
     * and an empty bundle has none. Without a current bundle or its orders the previous order
     * is kept.
     */
    public static JaldaToOrder findCurrentOrder(Map<OrderBundle, List<JaldaToOrder>> bundleMap,
                                                OrderBundle currentBundle, JaldaToOrder previousOrder) {
        if (bundleMap == null || currentBundle == null) {
            return previousOrder;
        }
        List<JaldaToOrder> orders = bundleMap.get(currentBundle);
        if (orders == null) {
            return previousOrder;
        }
        if (previousOrder != null) {
            for (JaldaToOrder order : orders) {
                if (order != null && order.getId() == previousOrder.getId()) {
                    return order;
                }
            }
        }
        for (JaldaToOrder order : orders) {
            if (order != null) {
                return order;
            }
        }
        return null;
    }

    /**
     * True when a successfully loaded bundle proposes other params than the order has: a start
     * time in another minute than the departure time, or a duration other than the work type's.
     * Such a bundle needs the user to accept the new params.
     */
    public static boolean validateCars(CarsForOrderBundle cars, UncreatedOrder order, WorkType workType) {
        if (cars == null || !cars.isSuccess() || order == null) {
            return false;
        }

        boolean durationChanged = workType != null && cars.getDuration() != 0
                && cars.getDuration() != workType.getDuration();

        Date proposedStart = parseIso8601(cars.getStartTimeFromTM());
        Date departure = order.getDepartureTimeInDateFormat();
        boolean startChanged = proposedStart != null && (departure == null
                || TimeUnit.MILLISECONDS.toMinutes(proposedStart.getTime())
                != TimeUnit.MILLISECONDS.toMinutes(departure.getTime()));

        return durationChanged || startChanged;
    }

    /**
     * A failed response or a missing body is logged and ends in an IOException carrying the HTTP
     * code.
     *
     * @return the response's body
     */
    static <T> T bodyOf(Response<T> response, String request) throws IOException {
        checkSuccessful(response, request);
        T body = response.body();
        if (body == null) {
            ErrorReporter.getInstance().logError(JaldaToUtils.class,
                    String.format(Locale.US, "Не удается выполнить запрос %s, response.body = null", request));
            throw new IOException(request + " answered with no body");
        }
        return body;
    }

    /**
     * A failed response is logged and ends in an IOException carrying the HTTP code.
     */
    static void checkSuccessful(Response<?> response, String request) throws IOException {
        if (!response.isSuccessful()) {
            ErrorReporter.getInstance().logError(JaldaToUtils.class,
                    String.format(Locale.US, "Не удается выполнить запрос %s, код ошибки %d", request, response.code()));
            throw new IOException(request + " answered " + response.code());
        }
    }

    /**
     * @return the date, or null for an empty or unreadable text
     */
    private static Date parseIso8601(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (String pattern : ISO_8601_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException ignored) {
                // the next pattern is tried
            }
        }
        return null;
    }
}
