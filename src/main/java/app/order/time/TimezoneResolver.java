/*
 * Finds a departure time zone for each kind of order model by taking the first relevant address's
 * coordinates, requesting the zone from the API and parsing the JSON into a TaxophoneTimeZone. The
 * fallbacks are fixed. A missing model or address gives the device zone from TimeProvider, except
 * for updated orders, which fall back to CURRENT. An address without coordinates gives CURRENT,
 * and a failed request gives the device zone. The Single wrappers run these blocking network
 * lookups at subscription time rather than when they are built. fetchServerTime separately reads
 * the server clock and throws TimeSyncException on any failure.
 */
package app.order.time;

import api.ApiClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.order.OrderController;

import io.reactivex.Single;

import reporting.ErrorReporter;

import retrofit2.Response;

import app.jaldato.JaldaToController;

import time.TimeProvider;

/**
 * Определение часовых поясов по адресам заказов
 */
public abstract class TimezoneResolver {

    /**
     * Returns a departure only when it carries coordinates. A null result makes
     * getOrderStartTimezone use the device zone.
     */
    private static AddressBeforeCreating getCoordinatedDepartureAddress() {
        UncreatedOrder uncreated = OrderController.getInstance().getUncreatedOrder();
        if (uncreated == null) return null;
        AddressBeforeCreating departure = uncreated.getDepartureAddress();
        if (departure != null && departure.withCoordinates()) return departure;
        return null;
    }

    /**
     * Отложенная выгрузка часовых поясов для истории
     */
    public static Single<TaxophoneTimeZone> lazyItemTimezone(final BundlesHistoryItem item) {
        // The lookup runs on subscription. A null result from parseTimezone reaches subscribers as
        // an error, because Single.fromCallable rejects null values.
        return Single.fromCallable(() -> resolveItemTimezone(item));
    }

    public static int getTimezoneVersion() {
        return TimezoneVersion.get();
    }


    private static TaxophoneTimeZone getOrderStartTimezone() {
        AddressBeforeCreating departure = getCoordinatedDepartureAddress();
        if (departure == null) return TimeProvider.getInstance().getCurrentTimeZone();
        if (departure.withCoordinates()) {
            return parseTimezone(requestTimezoneByCoordinates(departure.getLatitude(), departure.getLongitude()));
        } else {
            return TaxophoneTimeZone.CURRENT;
        }
    }

    /**
     * Only the first address of the bundle decides the zone.
     */
    public static TaxophoneTimeZone getBundleTimezone(OrderBundle bundle) {
        if (bundle == null) return TimeProvider.getInstance().getCurrentTimeZone();
        List<AddressAfterCreating> addresses = bundle.getAddresses();
        if (addresses == null || addresses.isEmpty())
            return TimeProvider.getInstance().getCurrentTimeZone();
        AddressAfterCreating address = addresses.get(0);
        if (address == null) return TimeProvider.getInstance().getCurrentTimeZone();
        if (address.withCoordinates()) {
            return parseTimezone(requestTimezoneByCoordinates(address.getLatitude(), address.getLongitude()));
        } else {
            return TaxophoneTimeZone.CURRENT;
        }
    }

    public static TaxophoneTimeZone getCreatedOrderTimezone(CreatedOrder created) {
        if (created == null) return TimeProvider.getInstance().getCurrentTimeZone();
        AddressAfterCreating address = created.getDepartureAddress();
        if (address == null) return TimeProvider.getInstance().getCurrentTimeZone();
        if (address.withCoordinates()) {
            return parseTimezone(requestTimezoneByCoordinates(address.getLatitude(), address.getLongitude()));
        } else {
            return TaxophoneTimeZone.CURRENT;
        }
    }

    public static TaxophoneTimeZone getStateResponseTimezone(OrderForStateResponse response) {
        if (response == null) return TimeProvider.getInstance().getCurrentTimeZone();
        AddressAfterCreating address = response.getDepartureAddress();
        if (address == null) return TimeProvider.getInstance().getCurrentTimeZone();
        if (address.withCoordinates()) {
            return parseTimezone(requestTimezoneByCoordinates(address.getLatitude(), address.getLongitude()));
        } else {
            return TaxophoneTimeZone.CURRENT;
        }
    }

    private static TaxophoneTimeZone getHistoryItemTimezone(BundlesHistoryItem item) {
        if (item == null) return TimeProvider.getInstance().getCurrentTimeZone();
        AddressAfterCreating address = item.getAddress();
        if (address == null) return TimeProvider.getInstance().getCurrentTimeZone();
        if (address.withCoordinates()) {
            return parseTimezone(requestTimezoneByCoordinates(address.getLatitude(), address.getLongitude()));
        } else {
            return TaxophoneTimeZone.CURRENT;
        }
    }

    /**
     * Unlike the other resolvers, every fallback here is CURRENT, including a null result after a
     * parse failure, so this method never returns null.
     */
    public static TaxophoneTimeZone getUpdatedOrderTimezone(UpdatedOrder order) {
        if (order == null) return TaxophoneTimeZone.CURRENT;
        AddressBeforeCreating departure = order.getDepartureAddress();
        if (departure == null) return TaxophoneTimeZone.CURRENT;
        if (departure.withCoordinates()) {
            TaxophoneTimeZone result = parseTimezone(requestTimezoneByCoordinates(departure.getLatitude(), departure.getLongitude()));
            if (result != null) return result;
        }
        return TaxophoneTimeZone.CURRENT;
    }

    private static TaxophoneTimeZone resolveItemTimezone(BundlesHistoryItem item) {
        return getHistoryItemTimezone(item);
    }

    private static TaxophoneTimeZone resolveBundleTimezone(OrderBundle bundle) {
        return getBundleTimezone(bundle);
    }

    private static TaxophoneTimeZone resolveCreatedOrderTimezone(CreatedOrder order) {
        return getCreatedOrderTimezone(order);
    }

    /**
     * Отложенная выгрузка часовых поясов
     */
    public static Single<TaxophoneTimeZone> getDepartureTimezoneLazy() {
        // The uncreated order is read when the Single is subscribed, not when it is created.
        return Single.fromCallable(TimezoneResolver::getOrderStartTimezone);
    }

    /**
     * Отложенная выгрузка часовых поясов для бандла
     */
    public static Single<TaxophoneTimeZone> getBundleTimezoneLazy() {
        // The bundle is captured now, so a later subscription still resolves the bundle that was
        // current at this call.
        OrderBundle bundle = JaldaToController.getInstance().getCurrentBundle();
        return Single.fromCallable(() -> resolveBundleTimezone(bundle));
    }

    /**
     * Отложенная выгрузка часовых поясов для созданного заказа
     */
    public static Single<TaxophoneTimeZone> getCreatedOrderTimezoneLazy() {
        // The active order is captured at call time, in the same way as the bundle above.
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return Single.fromCallable(() -> resolveCreatedOrderTimezone(order));
    }

    public static Date fetchServerTime() {
        Response<JsonObject> response;
        try {
            response = ApiClient.getInstance().getServerTime();
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e);
            response = null;
        }
        // An IOException, a non-successful response, a null body, a code other than 0, or a
        // timestamp that cannot be parsed all end in TimeSyncException. Only a code of 0 with a
        // parsable server_time in yyyyMMddHHmmss returns a date.
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject scrap = response.body();
                if (scrap == null) throw new TimeProvider.TimeSyncException();
                if (scrap.get("code").getAsInt() == 0) {
                    scrap = scrap.get("data").getAsJsonObject();
                    String stamp = scrap.get("server_time").getAsString();
                    Date result = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(stamp);
                    if (result != null) return result;
                    return new Date();
                }
            } catch (JsonParseException | IllegalStateException | ParseException e) {
                ErrorReporter.getInstance().report(e);
            }
        }
        throw new TimeProvider.TimeSyncException();
    }

    private static JsonObject requestTimezoneByCoordinates(double latitude, double longitude) {
        Response<JsonObject> response;
        try {
            response = ApiClient.getInstance().getTimeZone(latitude, longitude);
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e);
            response = null;
        }
        // isSuccessful is not checked here. Any non-null body is returned, and the parser decides
        // what it holds.
        if (response == null || response.body() == null) {
            ErrorReporter.getInstance().log(TimezoneResolver.class, "geocoder_api", "response или response.body = null");
            return null;
        }
        return response.body();
    }

    private static TaxophoneTimeZone parseTimezone(final JsonObject response) {
        try {
            // A null response, meaning the request failed, maps to the device zone rather than
            // null. Missing keys default to an empty name and a zero offset. A malformed value is
            // reported and yields null.
            if (response == null) return TimeProvider.getInstance().getCurrentTimeZone();

            String timeZone = response.get("timezone") != null
                    ? response.get("timezone").getAsString() : "";

            int utcOffset = response.get("utc_offset") != null
                    ? response.get("utc_offset").getAsInt() : 0;

            return new TaxophoneTimeZone(timeZone, utcOffset);

        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
        return null;
    }


}
