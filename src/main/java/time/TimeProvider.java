package time;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import api.ApiClient;
import app.order.OrderController;
import io.reactivex.Single;
import retrofit2.Response;
import utils.DateFormatUtils;
import java.text.SimpleDateFormat;

/**
 * The app's clock: the device clock corrected by the backend's time (see requestTime), the
 * device's time zone, and the time zones of order departures, which the backend finds from
 * coordinates.
 */
public class TimeProvider {

    private static final String TAG = "TimeProvider";

    private static TimeProvider instance;

    /**
     * Server time minus device time, in milliseconds; 0 until requestTime succeeds.
     */
    private volatile long serverTimeOffset;
    /**
     * Zones already found, by coordinates rounded to 4 decimals (about 10 m).
     */
    private final Map<String, TaxophoneTimeZone> zonesByPlace = new HashMap<>();

    private TimeProvider() {
    }

    public static synchronized TimeProvider getInstance() {
        if (instance == null) {
            instance = new TimeProvider();
        }
        return instance;
    }

    /* Server clock */

    /**
     * Asks the backend for its time ({"code":0,"data":{"server_time":"yyyyMMddHHmmss"}}) and
     * keeps the difference to the device clock. Emits the server time; fails with IOException
     * when the backend does not answer with it.
     */
    public Single<Date> requestTime() {
        return Single.fromCallable(() -> {
            long sentAt = System.currentTimeMillis();
            Response<JsonObject> response = ApiClient.getInstance().getServerTime();
            long receivedAt = System.currentTimeMillis();
            JsonObject body = response != null && response.isSuccessful() ? response.body() : null;
            if (body == null || body.get("code") == null || body.get("code").getAsInt() != 0
                    || !body.has("data") || !body.get("data").isJsonObject()) {
                throw new IOException("server time is not available");
            }
            JsonElement stamp = body.getAsJsonObject("data").get("server_time");
            Date serverTime = stamp != null && !stamp.isJsonNull() ? DateFormatUtils.parseDate(stamp.getAsString()) : null;
            if (serverTime == null) {
                throw new IOException("server time is not readable");
            }
            // The answer is taken as made halfway through the request.
            serverTimeOffset = serverTime.getTime() - (sentAt + receivedAt) / 2;
            return serverTime;
        });
    }

    /**
     * Server time minus device time, in milliseconds.
     */
    public long getServerTimeOffset() {
        return serverTimeOffset;
    }

    /**
     * The server clock's reading at the given device moment.
     */
    public Date toServerTime(Date deviceTime) {
        Date time = deviceTime != null ? deviceTime : new Date();
        return new Date(time.getTime() + serverTimeOffset);
    }

    /**
     * The device clock's reading at the given server moment. An unknown server time (null) is
     * taken as now.
     */
    public Date correctTime(Date serverTime) {
        if (serverTime == null) {
            return new Date();
        }
        return new Date(serverTime.getTime() - serverTimeOffset);
    }

    /**
     * Moves the calendar to the server clock's reading of its moment, and returns it.
     */
    public Calendar applyTimeZone(Calendar calendar) {
        calendar.setTime(toServerTime(calendar.getTime()));
        return calendar;
    }

    /* Zones */

    /**
     * The offset from UTC in minutes of the calendar's zone at its moment, daylight saving
     * included.
     */
    public int getZoneOffset(Calendar calendar) {
        return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 60000;
    }

    /**
     * The device's zone now.
     */
    public TaxophoneTimeZone getCurrentTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        return new TaxophoneTimeZone(zone.getID(), zone.getOffset(System.currentTimeMillis()) / 60000);
    }

    /**
     * The zone orders are placed in now: the composed order's departure zone once it is known,
     * else the device's zone.
     */
    public TaxophoneTimeZone getTimeZone() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null && order.getDepartureTimezone() != null) {
            return order.getDepartureTimezone();
        }
        return getCurrentTimeZone();
    }

    /**
     * The order's departure time as yyyyMMddHHmmss on the departure zone's clock: the chosen time
     * of a pre-order, else the server clock's now. With useCurrentZone the time is moved to the
     * device's clock instead.
     */
    public String getOrderTimeString(UncreatedOrder order, boolean useCurrentZone) {
        TaxophoneTimeZone orderZone = order != null ? order.getDepartureTimezone() : null;
        TaxophoneTimeZone deviceZone = getCurrentTimeZone();
        Calendar calendar = Calendar.getInstance();
        Date chosen = order != null ? order.getDepartureTimeInDateFormat() : null;
        if (order != null && !order.isDepartureTimeNow() && chosen != null) {
            calendar.setTime(chosen);
        } else {
            applyTimeZone(calendar);
            if (orderZone != null) {
                calendar.add(Calendar.MINUTE, orderZone.getOffset() - deviceZone.getOffset());
            }
        }
        if (useCurrentZone && orderZone != null) {
            calendar.add(Calendar.MINUTE, deviceZone.getOffset() - orderZone.getOffset());
        }
        return DateFormatUtils.formatDate(calendar.getTime());
    }

    /**
     * Now, on the clock of the departure's zone of the order being edited (createdOrderMode) or
     * composed, to the whole minute. While that zone is unknown, the device's clock is used.
     */
    public Calendar getBaseTime(boolean createdOrderMode) {
        OrderController controller = OrderController.getInstance();
        TaxophoneTimeZone zone = null;
        if (createdOrderMode) {
            UpdatedOrder updated = controller.getUpdatedOrder();
            CreatedOrder active = controller.getActiveOrder();
            if (updated != null && updated.getDepartureTimezone() != null) {
                zone = updated.getDepartureTimezone();
            } else if (active != null) {
                zone = active.getDepartureTimezone();
            }
        } else {
            UncreatedOrder uncreated = controller.getUncreatedOrder();
            if (uncreated != null) {
                zone = uncreated.getDepartureTimezone();
            }
        }
        Calendar calendar = Calendar.getInstance();
        if (zone != null) {
            calendar.add(Calendar.MINUTE, zone.getOffset() - getZoneOffset(calendar));
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * The zone of the order's departure. An order without a departure gets the device's zone, a
     * departure without coordinates gets TaxophoneTimeZone.CURRENT. Asks the backend: call it off
     * the main thread.
     */
    public TaxophoneTimeZone getDepartureTimezone(OrderForStateResponse order) {
        AddressAfterCreating departure = order != null ? order.getDepartureAddress() : null;
        if (departure == null) {
            return getCurrentTimeZone();
        }
        if (!departure.withCoordinates()) {
            return TaxophoneTimeZone.CURRENT;
        }
        return findTimeZone(departure.getLatitude(), departure.getLongitude());
    }

    /**
     * Finds the zone of the composed order's departure and stores it on that order.
     */
    public Single<TaxophoneTimeZone> loadUncreatedTimezone() {
        return Single.fromCallable(() -> {
            UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
            TaxophoneTimeZone zone = zoneOf(order != null ? order.getDepartureAddress() : null);
            if (order != null) {
                order.setDepartureTimezone(zone);
            }
            return zone;
        });
    }

    /**
     * Finds the zone of the edited order's departure and stores it on the editable copy.
     */
    public Single<TaxophoneTimeZone> loadCreatedTimezone() {
        return Single.fromCallable(() -> {
            UpdatedOrder order = OrderController.getInstance().getUpdatedOrder();
            TaxophoneTimeZone zone = zoneOf(order != null ? order.getDepartureAddress() : null);
            if (order != null) {
                order.setDepartureTimezone(zone);
            }
            return zone;
        });
    }

    /**
     * The device's zone without a departure, TaxophoneTimeZone.CURRENT without coordinates.
     */
    private TaxophoneTimeZone zoneOf(AddressBeforeCreating departure) {
        if (departure == null) {
            return getCurrentTimeZone();
        }
        if (!departure.withCoordinates()) {
            return TaxophoneTimeZone.CURRENT;
        }
        return findTimeZone(departure.getLatitude(), departure.getLongitude());
    }

    /**
     * Asks the backend for the zone at the point: {"timezone":"Europe/Moscow","utc_offset":180},
     * possibly inside {"code":0,"data":{...}}. Falls back to the device's zone when the backend
     * does not answer; that fallback is not remembered.
     */
    private TaxophoneTimeZone findTimeZone(double latitude, double longitude) {
        String key = String.format(Locale.US, "%.4f,%.4f", latitude, longitude);
        synchronized (zonesByPlace) {
            TaxophoneTimeZone known = zonesByPlace.get(key);
            if (known != null) {
                return known;
            }
        }
        try {
            Response<JsonObject> response = ApiClient.getInstance().getTimeZone(latitude, longitude);
            JsonObject body = response != null && response.isSuccessful() ? response.body() : null;
            if (body != null && body.has("data") && body.get("data").isJsonObject()) {
                body = body.getAsJsonObject("data");
            }
            if (body != null && body.has("utc_offset")) {
                JsonElement name = body.get("timezone");
                TaxophoneTimeZone zone = new TaxophoneTimeZone(
                        name != null && !name.isJsonNull() ? name.getAsString() : "",
                        body.get("utc_offset").getAsInt());
                synchronized (zonesByPlace) {
                    zonesByPlace.put(key, zone);
                }
                return zone;
            }
            Log.w(TAG, "No time zone for " + key);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Time zone request failed for " + key, e);
        }
        return getCurrentTimeZone();
    }

    /* Checks and texts */

    /**
     * The composed order is a pre-order whose chosen time has already passed on its departure
     * zone's clock (to the minute).
     */
    public boolean isOrderTimeInPast() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order == null || order.isDepartureTimeNow() || order.getDepartureTimeInDateFormat() == null) {
            return false;
        }
        return order.getDepartureTimeInDateFormat().before(getBaseTime(false).getTime());
    }

    /**
     * The time as "dd.MM.yyyy HH:mm", or only "HH:mm" without withDate. Null gives "".
     */
    public String formatDateTime(Date date, boolean withDate) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(withDate ? "dd.MM.yyyy HH:mm" : "HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * The zone for people: "UTC+03:00", followed by its name when it has one
     * ("UTC+03:00 Europe/Moscow"). Null gives "".
     */
    public String formatTimezone(TaxophoneTimeZone zone) {
        if (zone == null) {
            return "";
        }
        int minutes = Math.abs(zone.getOffset());
        String offset = String.format(Locale.US, "UTC%s%02d:%02d", zone.getOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60);
        String name = zone.getName();
        return name == null || name.isEmpty() ? offset : offset + " " + name;
    }

    /**
     * Emits the zone orders are placed in (see getTimeZone), read when subscribed.
     */
    public Single<TaxophoneTimeZone> observeTimeZone() {
        return Single.fromCallable(this::getTimeZone);
    }

    /**
     * The time written with the pattern (SimpleDateFormat), in the device's zone. Null gives "".
     */
    public String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The server's time could not be had: no answer, an error code or an unreadable time.
     */
    public static class TimeSyncException extends RuntimeException {
        public TimeSyncException() {
            super("server time is not available");
        }
    }

    /**
     * The moment as the clock of the given zone shows it, on a device calendar (the device's
     * offset is taken off, the zone's put on). A null zone leaves the moment as it is.
     */
    public Calendar toTimeZone(Date time, TaxophoneTimeZone zone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        if (zone != null) {
            calendar.add(Calendar.MINUTE, zone.getOffset() - getZoneOffset(calendar));
        }
        return calendar;
    }
}
