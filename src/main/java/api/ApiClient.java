package api;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

import java.io.IOException;
import java.util.List;

import preferences.PreferenceStorage;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's client of its backend. Calls are synchronous: callers run them off the main thread.
 * The base URL is the "api_base_url" setting, else the string resource of the same name.
 */
public class ApiClient {
    public static final String BASE_URL_SETTING = "api_base_url";

    private static ApiClient instance;
    private final String baseUrl;
    private final BackendApi api;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(BackendApi.class);
    }

    /**
     * A changed base URL setting takes effect on the next call.
     */
    public static synchronized ApiClient getInstance() {
        String baseUrl = PreferenceStorage.getString(BASE_URL_SETTING);
        if (baseUrl.isEmpty()) {
            baseUrl = TaxophoneApplication.instance().getString(R.string.api_base_url);
        }
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new ApiClient(baseUrl);
        }
        return instance;
    }

    public Response<VtmGroupInfo> getVtmGroup() throws IOException {
        return api.getVtmGroup().execute();
    }

    public Response<List<SuggestedAddress>> findAddresses(double latitude, double longitude) throws IOException {
        return api.findAddresses(latitude, longitude).execute();
    }

    public Response<JsonObject> getDriverPhoto(String token, long driverId) throws IOException {
        return api.getDriverPhoto(token, driverId).execute();
    }

    public Response<List<WorkType>> getOrderBundleTypes(String token, String vtmKey) throws IOException {
        return api.getOrderBundleTypes(token, vtmKey).execute();
    }

    public Response<CarsForOrderBundle> getCarsForOrderBundle(String token, String vtmKey,
                                                              CreateOrderBundleRequest request) throws IOException {
        return api.getCarsForOrderBundle(token, vtmKey, request).execute();
    }

    public Response<CreateOrderBundleResponse> createOrderBundle(String token, CreateOrderBundleRequest request)
            throws IOException {
        return api.createOrderBundle(token, request).execute();
    }

    public Response<Boolean> cancelJaldaToOrder(String token, long orderId) throws IOException {
        return api.cancelJaldaToOrder(token, orderId).execute();
    }

    public Response<Void> requestJaldaToDriverCall(String token, long orderId) throws IOException {
        return api.requestJaldaToDriverCall(token, orderId).execute();
    }

    public Response<Boolean> checkJaldaToAvailability(String token, String vtmKey) throws IOException {
        return api.checkJaldaToAvailability(token, vtmKey).execute();
    }

    public Response<List<OrderBundle>> getOrderBundles(String token, String vtmKey) throws IOException {
        return api.getOrderBundles(token, vtmKey).execute();
    }

    public Response<List<JaldaToOrder>> getOrderBundleOrders(String token, long orderBundleId, String vtmKey)
            throws IOException {
        return api.getOrderBundleOrders(token, orderBundleId, vtmKey).execute();
    }

    public Response<List<BundlesHistoryItem>> getOrderBundlesHistory(String token, int requestNumber, String vtmKey)
            throws IOException {
        return api.getOrderBundlesHistory(token, requestNumber, vtmKey).execute();
    }

    public Response<JsonObject> createOrder(String token, UncreatedOrder order) throws IOException {
        return api.createOrder(token, order).execute();
    }

    public Response<JsonObject> calculatePreliminaryCost(String token, OrderPreliminaryCostRequest request, Long orderId) throws IOException {
        return api.calculatePreliminaryCost(token, request, orderId).execute();
    }

    public Response<JsonObject> updateOrder(String token, JsonObject body) throws IOException {
        return api.updateOrder(token, body).execute();
    }

    public Response<JsonObject> checkAuctionRequest(String token, AuctionRequestParam param) throws IOException {
        return api.checkAuctionRequest(token, param).execute();
    }

    public Response<JsonObject> startAuctionRequest(String token, AuctionRequestParam param) throws IOException {
        return api.startAuctionRequest(token, param).execute();
    }

    public Response<JsonObject> abortOrder(String token, long orderId) throws IOException {
        return api.abortOrder(token, orderId).execute();
    }

    public Response<JsonObject> notifyOrderCancel(String token, long orderId) throws IOException {
        return api.notifyOrderCancel(token, orderId).execute();
    }

    public Response<JsonObject> deleteOrder(String token, long orderId) throws IOException {
        return api.deleteOrder(token, orderId).execute();
    }

    public Response<JsonObject> rejectCrew(String token, long orderId, long crewId) throws IOException {
        return api.rejectCrew(token, orderId, crewId).execute();
    }

    public Response<JsonObject> assignCrew(String token, long orderId, long crewId) throws IOException {
        return api.assignCrew(token, orderId, crewId).execute();
    }

    public Response<JsonObject> getOrderDetails(String token, long orderId) throws IOException {
        return api.getOrderDetails(token, orderId).execute();
    }

    public Response<JsonObject> getOrderTrack(String token, long orderId) throws IOException {
        return api.getOrderTrack(token, orderId).execute();
    }

    public Response<JsonObject> getOrdersByKeys(String token, String keys) throws IOException {
        return api.getOrdersByKeys(token, keys).execute();
    }

    public Response<JsonObject> getOrderServiceState(String token) throws IOException {
        return api.getOrderServiceState(token).execute();
    }

    public Response<JsonObject> getChatHistory(String token, long orderId) throws IOException {
        return api.getChatHistory(token, orderId).execute();
    }

    public Response<JsonObject> getChatMessages(String token, String userKey, long orderId, long lastId) throws IOException {
        return api.getChatMessages(token, userKey, orderId, lastId).execute();
    }

    public Response<JsonObject> sendChatMessage(String token, String userKey, long orderId, ChatMessage message) throws IOException {
        return api.sendChatMessage(token, userKey, orderId, message).execute();
    }

    public Response<JsonObject> sendOrders(String token, List<Long> orderIds, int caller, String message, long offset) throws IOException {
        return api.sendOrders(token, orderIds, caller, message, offset).execute();
    }

    public Response<JsonObject> getCrews(String token, double latitude, double longitude) throws IOException {
        return api.getCrews(token, latitude, longitude).execute();
    }

    public Response<JsonObject> getCrewPhoto(String token, long crewId, int width, int height) throws IOException {
        return api.getCrewPhoto(token, crewId, width, height).execute();
    }

    public Response<JsonObject> checkOrder(int orderId, String phone) throws IOException {
        return api.checkOrder(orderId, phone).execute();
    }

    public Response<JsonObject> sendRating(int orderId, String phone, long rating) throws IOException {
        return api.sendRating(orderId, phone, rating).execute();
    }

    public Response<JsonObject> getOrderAttachment(long orderId, int iteration) throws IOException {
        return api.getOrderAttachment(orderId, iteration).execute();
    }

    public Response<JsonObject> getOrderState(String customerId, String orderId, boolean needRefresh, String date,
                                              boolean isRefreshNeeded, boolean needCrewTrack, boolean needPending,
                                              boolean needOrderConfirmable, String pendingOrderIds, String vtmKey,
                                              boolean rfm) throws IOException {
        return api.getOrderState(customerId, orderId, needRefresh, date, isRefreshNeeded, needCrewTrack, needPending,
                needOrderConfirmable, pendingOrderIds, vtmKey, rfm).execute();
    }

    public Response<JsonObject> getServerTime() throws IOException {
        return api.getServerTime().execute();
    }

    public Response<JsonObject> getTimeZone(double latitude, double longitude) throws IOException {
        return api.getTimeZone(latitude, longitude).execute();
    }
}
