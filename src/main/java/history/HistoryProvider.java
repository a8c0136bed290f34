package history;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import api.ApiClient;
import app.order.OrderController;
import df.DistanceCalculator;
import io.reactivex.Completable;
import io.reactivex.Single;
import settings.AppSettings;
import time.TimeProvider;
import utils.DateFormatUtils;

/**
 * Keeps the order history state that the history screens and the map share.
 */
public class HistoryProvider {

    private static HistoryProvider instance;

    // The last location the driver sent in the chat, shown on the map
    private Location driverLocation;

    public static synchronized HistoryProvider getInstance() {
        if (instance == null) {
            instance = new HistoryProvider();
        }
        return instance;
    }

    /**
     * Keeps a copy of the driver's location for the map to show.
     */
    public void saveDriverLocation(Location location) {
        driverLocation = location != null ? new Location(location) : null;
    }

    public Location getDriverLocation() {
        return driverLocation;
    }


    // The history order the client opened; the map shows its addresses and track
    private OrdersHistoryItem selectedItem;

    /**
     * Keeps the history order the client opened, for the map and the detail screens.
     */
    public void saveItem(OrdersHistoryItem item) {
        selectedItem = item;
    }

    public OrdersHistoryItem getSelectedItem() {
        return selectedItem;
    }


    /**
     * Forgets the kept driver position and the history item picked; runs when subscribed.
     */
    public Completable clearHistory() {
        return Completable.fromAction(() -> {
            driverLocation = null;
            selectedItem = null;
        });
    }

    private final Gson gson = new Gson();
    /** The details the server last gave for each order, by id: route, crew and feedback come from them. */
    private final Map<Long, JsonObject> details = new HashMap<>();

    /**
     * The client's ended orders in the state ("finished" or "canceled"), newest first; runs the
     * request on subscription.
     */
    public Single<List<OrdersHistoryItem>> loadOrders(String state) {
        return Single.fromCallable(() -> {
            JsonElement data = OrderHelper.readData(ApiClient.getInstance().getOrdersHistory(token(), state));
            List<OrdersHistoryItem> items = gson.fromJson(data.getAsJsonObject().get("orders"),
                    new TypeToken<List<OrdersHistoryItem>>() { }.getType());
            return items != null ? items : new ArrayList<>();
        });
    }

    /**
     * Deletes the order from the client's history on the server; runs on subscription.
     */
    public Completable deleteOrder(OrdersHistoryItem item) {
        return Completable.fromAction(() -> {
            OrderHelper.readData(ApiClient.getInstance().deleteHistoryOrder(token(), item.getOrderId()));
            details.remove(item.getOrderId());
        });
    }

    /**
     * Asks the server for the order's details (cost, distance, time, crew) unless they were
     * loaded before and no update is forced. Blocks: call it off the main thread.
     */
    public void loadOrderDetails(OrdersHistoryItem item, boolean force) {
        if (item.getHistoryItemDetails() != null && !force && details.containsKey(item.getOrderId())) {
            return;
        }
        try {
            JsonObject data = OrderHelper.readData(ApiClient.getInstance().getOrderDetails(token(), item.getOrderId()))
                    .getAsJsonObject();
            details.put(item.getOrderId(), data);
            item.setHistoryItemDetails(gson.fromJson(data, OrderDetails.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Takes the order's addresses from its loaded details.
     */
    public void loadOrderRoute(OrdersHistoryItem item) {
        JsonObject data = details.get(item.getOrderId());
        if (data != null && data.has("addresses")) {
            item.setAddresses(gson.fromJson(data.get("addresses"),
                    new TypeToken<List<AddressAfterCreating>>() { }.getType()));
        }
    }

    /**
     * Asks the server for the path the crew drove. Blocks: call it off the main thread.
     */
    public void loadOrderTrack(OrdersHistoryItem item) {
        String json = OrderController.getInstance().loadOrderTrack(item.getOrderId()).blockingGet();
        JsonElement track = gson.fromJson(json, JsonObject.class).get("track");
        ArrayList<MapGeoPosition> points = gson.fromJson(track, new TypeToken<ArrayList<MapGeoPosition>>() { }.getType());
        item.setOrderTrack(points);
    }

    /**
     * Takes the order's crew from its loaded details.
     */
    public void loadOrderCrew(OrdersHistoryItem item) {
        JsonObject data = details.get(item.getOrderId());
        if (data != null && data.has("crew_info")) {
            item.setCrewInfo(gson.fromJson(data.get("crew_info"), CrewInfo.class));
        }
    }

    /**
     * Loads the photo of the order's driver into its crew, when photos are on and the server has
     * one; a failed request leaves the crew without.
     */
    public void loadOrderPhotos(OrdersHistoryItem item) {
        CrewInfo crew = item.getCrewInfo();
        if (crew == null || !AppSettings.getInstance().isDriverPhotoEnabled()) {
            return;
        }
        try {
            AppSettings.getInstance().loadCrewInfoPhoto(crew).blockingGet();
        } catch (RuntimeException e) {
            crew.setDriverPhoto(AppSettings.NO_PHOTO);
        }
    }

    /**
     * Takes the client's rating of the order from its loaded details.
     */
    public void loadOrderFeedback(OrdersHistoryItem item) {
        JsonObject data = details.get(item.getOrderId());
        if (data != null) {
            item.setFeedback(data.has("feedback")
                    ? gson.fromJson(data.get("feedback"), OrdersHistoryItem.Feedback.class) : null);
        }
    }

    /**
     * Asks the server for the order's chat. Blocks: call it off the main thread.
     */
    public void loadOrderChat(OrdersHistoryItem item) {
        item.setChatMessages(OrderController.getInstance().getOrderHistory(item.getOrderId()));
    }

    /**
     * The date part of a history title, in the device's medium style; null for no date.
     */
    public String formatDate(Date date) {
        return date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date) : null;
    }

    /**
     * The ISO 8601 time an order was made; null when it has none.
     */
    public Date parseCreateTime(String createTime) {
        return TextUtils.isEmpty(createTime) ? null : DateFormatUtils.getCalendarFromIso8601Str(createTime).getTime();
    }

    /**
     * History titles show the hour of the order, not just its day.
     */
    public boolean shouldShowOrderTime() {
        return true;
    }

    /**
     * The local hour the order was made, "HH:mm"; null when it has no time.
     */
    public String getOrderTime(OrdersHistoryItem item) {
        Date created = parseCreateTime(item.getCreateTime());
        return created != null
                ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(TimeProvider.getInstance().correctTime(created))
                : null;
    }

    /**
     * A past order's departure may go into the order form while the form holds an order being
     * made; its arrival only when the form also has a destination field.
     */
    public boolean isDepartureChangeAllowed() {
        return OrderController.getInstance().getUncreatedOrder() != null;
    }

    public boolean isArrivalChangeAllowed() {
        return isDepartureChangeAllowed() && OrderController.getInstance().isArrivalEnabled();
    }

    /**
     * The track of the order opened; null when none was loaded.
     */
    public ArrayList<MapGeoPosition> getTrack() {
        return selectedItem != null ? selectedItem.getOrderTrack() : null;
    }

    /**
     * The middle of the opened order's track, where its map starts; null without a track.
     */
    public MapGeoPosition getTrackCenter() {
        ArrayList<MapGeoPosition> track = getTrack();
        if (track == null || track.isEmpty()) {
            return null;
        }
        LatLng center = DistanceCalculator.getCenter(track.toArray(new MapGeoPosition[0]));
        return new MapGeoPosition(center.latitude, center.longitude);
    }

    private static String token() {
        return AppSettings.getInstance().getToken();
    }
}
