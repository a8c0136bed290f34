/*
 * Wraps a Retrofit service, BackendApi, built for one base URL with a Gson converter, and exposes
 * each backend call as a blocking method. Every method asks the service for a fresh Call and runs
 * it with execute(), so it waits on the calling thread and returns the whole Response. Callers
 * must check isSuccessful() and read the body or error themselves. getInstance is the only way to
 * get the client, and it rebuilds the client when the configured base URL changes, so callers that
 * fetch it per request follow the setting.
 */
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
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;

/**
 * The app's client of its backend. Calls are synchronous: callers run them off the main thread.
 * The base URL is the "api_base_url" setting, else the string resource of the same name.
 */
public class ApiClient {
    /**
     * Key read through PreferenceStorage; an empty value means the built-in resource URL is used.
     */
    public static final String BASE_URL_SETTING = "api_base_url";

    /**
     * Shared client, replaced by getInstance whenever the base URL it was built for differs from
     * the current one.
     */
    private static ApiClient instance;
    /**
     * Kept only so getInstance can compare it with the configured URL.
     */
    private final String baseUrl;
    /**
     * The proxy Retrofit generated for BackendApi. Each of its methods returns a new Call, and a
     * Call can be executed only once, so every wrapper asks for a fresh one.
     */
    private final BackendApi api;

    /**
     * Private: instances come only from getInstance, which passes the URL it has just compared.
     */
    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        // Retrofit.baseUrl throws IllegalArgumentException for a malformed URL, or for one whose
        // path does not end in "/", so a bad setting fails here. With no client given, Retrofit
        // builds its own OkHttpClient, so each rebuild starts with new connections.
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
        // An empty setting falls back to the app's string resource.
        if (baseUrl.isEmpty()) {
            baseUrl = TaxophoneApplication.instance().getString(R.string.api_base_url);
        }
        // Example: with the setting empty and the resource giving URL A, the first call builds a
        // client for A and later calls reuse it. Once the setting changes to B, the next call
        // builds a client for B. Callers still holding the old instance keep sending to A.
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            // The method is synchronized on the class, so concurrent first calls build a single
            // client between them.
            instance = new ApiClient(baseUrl);
        }
        return instance;
    }

    /**
     * Like every method below, this blocks until the reply arrives. A failed connection raises
     * IOException, while an HTTP error status comes back as a Response with isSuccessful() false
     * and a null body.
     */
    public Response<VtmGroupInfo> getVtmGroup() throws IOException {
        return api.getVtmGroup().execute();
    }

    /**
     * Results arrive already converted by Gson into SuggestedAddress objects, unlike the
     * JsonObject replies most other calls return.
     */
    public Response<List<SuggestedAddress>> findAddresses(double latitude, double longitude) throws IOException {
        return api.findAddresses(latitude, longitude).execute();
    }

    /**
     * Replies typed JsonObject stay a parsed JSON tree for the caller to read. Typed replies such
     * as List<WorkType> are mapped by Gson instead.
     */
    public Response<JsonObject> getDriverPhoto(String token, long driverId) throws IOException {
        return api.getDriverPhoto(token, driverId).execute();
    }

    /**
     * vtmKey goes alongside the token on many calls here; both are passed through untouched.
     */
    public Response<List<WorkType>> getOrderBundleTypes(String token, String vtmKey) throws IOException {
        return api.getOrderBundleTypes(token, vtmKey).execute();
    }

    /**
     * The same CreateOrderBundleRequest type is sent to createOrderBundle, which takes no vtmKey.
     */
    public Response<CarsForOrderBundle> getCarsForOrderBundle(String token, String vtmKey,
                                                              CreateOrderBundleRequest request) throws IOException {
        return api.getCarsForOrderBundle(token, vtmKey, request).execute();
    }

    public Response<CreateOrderBundleResponse> createOrderBundle(String token, CreateOrderBundleRequest request)
            throws IOException {
        return api.createOrderBundle(token, request).execute();
    }

    /**
     * With Response<Boolean> the reply body is parsed as a JSON boolean, and it is null when the
     * call failed.
     */
    public Response<Boolean> cancelJaldaToOrder(String token, long orderId) throws IOException {
        return api.cancelJaldaToOrder(token, orderId).execute();
    }

    /**
     * With Response<Void> Retrofit discards the body, so only the status code tells whether the
     * call succeeded.
     */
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

    /**
     * orderId is boxed, so null may be passed.
     */
    public Response<JsonObject> calculatePreliminaryCost(String token, OrderPreliminaryCostRequest request, Long orderId) throws IOException {
        return api.calculatePreliminaryCost(token, request, orderId).execute();
    }

    /**
     * The caller builds the whole JSON body; nothing is added here.
     */
    public Response<JsonObject> updateOrder(String token, JsonObject body) throws IOException {
        return api.updateOrder(token, body).execute();
    }

    /**
     * Takes the same parameter object as startAuctionRequest.
     */
    public Response<JsonObject> checkAuctionRequest(String token, AuctionRequestParam param) throws IOException {
        return api.checkAuctionRequest(token, param).execute();
    }

    public Response<JsonObject> startAuctionRequest(String token, AuctionRequestParam param) throws IOException {
        return api.startAuctionRequest(token, param).execute();
    }

    public Response<JsonObject> abortOrder(String token, long orderId, String reasonId) throws IOException {
        return api.abortOrder(token, orderId, reasonId).execute();
    }

    public Response<JsonObject> getCancelReasons(String token) throws IOException {
        return api.getCancelReasons(token).execute();
    }

    /**
     * notifyOrderCancel, abortOrder and deleteOrder are separate calls. This class does not chain
     * them, so any order between them is up to the caller.
     */
    public Response<JsonObject> notifyOrderCancel(String token, long orderId) throws IOException {
        return api.notifyOrderCancel(token, orderId).execute();
    }

    public Response<JsonObject> deleteOrder(String token, long orderId) throws IOException {
        return api.deleteOrder(token, orderId).execute();
    }

    public Response<JsonObject> getOrderCost(String token, long orderId) throws IOException {
        return api.getOrderCost(token, orderId).execute();
    }

    public Response<Void> requestDriverCall(String token, long orderId) throws IOException {
        return api.requestDriverCall(token, orderId).execute();
    }

    /**
     * rejectCrew and assignCrew take the same order and crew ids and differ only in the endpoint
     * they call.
     */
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

    /**
     * All keys go in one String; no joining or encoding is done here.
     */
    public Response<JsonObject> getOrdersByKeys(String token, String keys) throws IOException {
        return api.getOrdersByKeys(token, keys).execute();
    }

    /**
     * Takes only the token, with no order id.
     */
    public Response<JsonObject> getOrderServiceState(String token) throws IOException {
        return api.getOrderServiceState(token).execute();
    }

    public Response<JsonObject> getChatHistory(String token, long orderId) throws IOException {
        return api.getChatHistory(token, orderId).execute();
    }

    public Response<JsonObject> getChatMessages(String token, String userKey, long orderId, long lastId) throws IOException {
        return api.getChatMessages(token, userKey, orderId, lastId).execute();
    }

    /**
     * userKey and orderId are passed as for getChatMessages; the ChatMessage object goes as given.
     */
    public Response<JsonObject> sendChatMessage(String token, String userKey, long orderId, ChatMessage message) throws IOException {
        return api.sendChatMessage(token, userKey, orderId, message).execute();
    }

    /**
     * The id list, caller code, message and offset are forwarded unchanged and in this order.
     */
    public Response<JsonObject> sendOrders(String token, List<Long> orderIds, int caller, String message, long offset) throws IOException {
        return api.sendOrders(token, orderIds, caller, message, offset).execute();
    }

    public Response<JsonObject> getCrews(String token, double latitude, double longitude) throws IOException {
        return api.getCrews(token, latitude, longitude).execute();
    }

    /**
     * width and height are forwarded as ints; no scaling happens here.
     */
    public Response<JsonObject> getCrewPhoto(String token, long crewId, int width, int height) throws IOException {
        return api.getCrewPhoto(token, crewId, width, height).execute();
    }

    /**
     * Unlike most calls, no token is passed; only the order id and the phone are sent.
     */
    public Response<JsonObject> checkOrder(int orderId, String phone) throws IOException {
        return api.checkOrder(orderId, phone).execute();
    }

    /**
     * No token here either, and the rating is sent as a long.
     */
    public Response<JsonObject> sendRating(int orderId, String phone, long rating) throws IOException {
        return api.sendRating(orderId, phone, rating).execute();
    }

    public Response<JsonObject> getOrderAttachment(long orderId, int iteration) throws IOException {
        return api.getOrderAttachment(orderId, iteration).execute();
    }

    /**
     * All eleven arguments go in the same order to BackendApi.getOrderState. Keep the two lists
     * aligned when adding one, because several are adjacent booleans the compiler cannot tell
     * apart.
     */
    public Response<JsonObject> getOrderState(String customerId, String orderId, boolean needRefresh, String date,
                                              boolean isRefreshNeeded, boolean needCrewTrack, boolean needPending,
                                              boolean needOrderConfirmable, String pendingOrderIds, String vtmKey,
                                              boolean rfm) throws IOException {
        return api.getOrderState(customerId, orderId, needRefresh, date, isRefreshNeeded, needCrewTrack, needPending,
                needOrderConfirmable, pendingOrderIds, vtmKey, rfm).execute();
    }

    /**
     * No token or arguments are passed.
     */
    public Response<JsonObject> getServerTime() throws IOException {
        return api.getServerTime().execute();
    }

    /**
     * Takes coordinates but no token.
     */
    public Response<JsonObject> getTimeZone(double latitude, double longitude) throws IOException {
        return api.getTimeZone(latitude, longitude).execute();
    }

    public Response<Boolean> finishJaldaToOrder(String token, long orderId) throws IOException {
        return api.finishJaldaToOrder(token, orderId).execute();
    }

    /**
     * All six strings are passed unchanged and in this order.
     */
    public Response<List<SuggestedAddress>> searchAddresses(String query, String city, String street, String house,
            String placeId, String addressType) throws IOException {
        return api.searchAddresses(query, city, street, house, placeId, addressType).execute();
    }

    /**
     * getCustomization and getTaxiCompany both take the token and vtmKey and return the raw JSON.
     */
    public Response<JsonObject> getCustomization(String token, String vtmKey) throws IOException {
        return api.getCustomization(token, vtmKey).execute();
    }

    public Response<JsonObject> getTaxiCompany(String token, String vtmKey) throws IOException {
        return api.getTaxiCompany(token, vtmKey).execute();
    }

    public Response<JsonObject> createInvoice(String token, CreateInvoiceParam param) throws IOException {
        return api.createInvoice(token, param).execute();
    }

    public Response<JsonObject> getRoadEventTypes(String token) throws IOException {
        return api.getRoadEventTypes(token).execute();
    }

    /**
     * Like getCrews and getRoutes, this takes the token and a latitude/longitude pair of doubles.
     */
    public Response<JsonObject> getRoadEvents(String token, double latitude, double longitude) throws IOException {
        return api.getRoadEvents(token, latitude, longitude).execute();
    }

    public Response<JsonObject> createRoadEvent(String token, RoadEventCreateRequest request) throws IOException {
        return api.createRoadEvent(token, request).execute();
    }

    public Response<JsonObject> getRoutes(String token, double latitude, double longitude) throws IOException {
        return api.getRoutes(token, latitude, longitude).execute();
    }

    public Response<JsonObject> getPromotions(String token) throws IOException {
        return api.getPromotions(token).execute();
    }

    /**
     * The client's own cards (ownCards) or a family owner's cards (ownerId); familyOnly null
     * means every card.
     */
    public Response<List<CardForStorage>> getCards(String token, boolean fromWeb, boolean ownCards, Boolean familyOnly,
                                                   String ownerId) throws IOException {
        return api.getCards(token, fromWeb, ownCards, familyOnly, ownerId).execute();
    }

    public Response<CardForGate> registerCard(String token, CardForGate card, boolean family, boolean simpleUser,
                                              String deeplink) throws IOException {
        // bindCard takes the same CardForGate type together with a code, and it returns a
        // CardForStorage, the type getCards lists.
        return api.registerCard(token, card, family, simpleUser, deeplink).execute();
    }

    public Response<CardForStorage> bindCard(String token, CardForGate card, String code) throws IOException {
        return api.bindCard(token, card, code).execute();
    }

    public Response<Boolean> deleteCard(String token, String cardId) throws IOException {
        return api.deleteCard(token, cardId).execute();
    }

    public Response<Boolean> setCardFamilyAvailable(String token, String cardId, boolean allowed) throws IOException {
        return api.setCardFamilyAvailable(token, cardId, allowed).execute();
    }

    /**
     * sum is a double, sent as given with no rounding here.
     */
    public Response<JsonObject> createCardPayment(String token, String cardId, double sum, String promoName) throws IOException {
        return api.createCardPayment(token, cardId, sum, promoName).execute();
    }

    /**
     * id and secondId are both Strings, so they are easy to swap; promoName is forwarded as given.
     */
    public Response<JsonObject> createOnlinePayment(String token, String id, String secondId, double sum, String promoName)
            throws IOException {
        return api.createOnlinePayment(token, id, secondId, sum, promoName).execute();
    }

    /**
     * Pays the order with the client's card (cardId), or a family owner's (gateOwnerId).
     */
    public Response<JsonObject> createOrderCardPayment(String token, long orderId, boolean fromUI, String gateOwnerId,
                                                       String cardId) throws IOException {
        return api.createOrderCardPayment(token, orderId, fromUI, gateOwnerId, cardId).execute();
    }

    public Response<JsonObject> getCardPayment(String token, String paymentId, String orderId) throws IOException {
        // paymentId and orderId are both Strings here, unlike the long order ids elsewhere.
        return api.getCardPayment(token, paymentId, orderId).execute();
    }

    public Response<JsonObject> getPaymentStatus(String token, String paymentId) throws IOException {
        return api.getPaymentStatus(token, paymentId).execute();
    }

    public Response<JsonObject> createCashlessTransaction(String token, String orderGuid, double sum) throws IOException {
        // orderGuid is a String id, unlike the long orderId of most order calls.
        return api.createCashlessTransaction(token, orderGuid, sum).execute();
    }

    public Response<JsonObject> getCashlessTransaction(String token, String transactionId) throws IOException {
        return api.getCashlessTransaction(token, transactionId).execute();
    }

    public Response<JsonObject> createTipsTransaction(String token, String orderGuid, double sum) throws IOException {
        return api.createTipsTransaction(token, orderGuid, sum).execute();
    }

    public Response<JsonObject> getTipsTransaction(String token, String orderGuid) throws IOException {
        // Looked up by orderGuid rather than by a transaction id, unlike getCashlessTransaction.
        return api.getTipsTransaction(token, orderGuid).execute();
    }

    public Response<JsonObject> getDeviceInfo(String token, String orderGuid) throws IOException {
        return api.getDeviceInfo(token, orderGuid).execute();
    }

    /**
     * orderId is null before the order exists.
     */
    public Response<JsonObject> sendPaymentSums(String token, double bonus, double cash, double cashless, double card,
                                                boolean vtm, Long orderId) throws IOException {
        // The four sums are doubles side by side, so swapping two of them still compiles.
        return api.sendPaymentSums(token, bonus, cash, cashless, card, vtm, orderId).execute();
    }

    public Response<JsonObject> createWalletTransaction(String token, GpayTransactionCreationParams params, boolean check)
            throws IOException {
        // check is forwarded as given, and the reply comes back as raw JSON.
        return api.createWalletTransaction(token, params, check).execute();
    }

    public Response<Boolean> updateWalletTransaction(String token, GpayTransactionUpdateParams params) throws IOException {
        // updateWalletTransaction and confirmWalletTransaction take the same
        // GpayTransactionUpdateParams and both return a Boolean.
        return api.updateWalletTransaction(token, params).execute();
    }

    public Response<Boolean> confirmWalletTransaction(String token, GpayTransactionUpdateParams params) throws IOException {
        return api.confirmWalletTransaction(token, params).execute();
    }

    public Response<JsonObject> refillByWallet(String token, GpayRefillTransactionParams params, String ownerId)
            throws IOException {
        return api.refillByWallet(token, params, ownerId).execute();
    }

    public Response<JsonObject> requestCallBack(String token, int clientId) throws IOException {
        // clientId is an int here, as in getPromoStatus and getPromoCodes.
        return api.requestCallBack(token, clientId).execute();
    }

    public Response<JsonObject> getClientInfo(String token) throws IOException {
        return api.getClientInfo(token).execute();
    }

    /**
     * The client's promo and referral state: codes, titles and whether the referral is completed.
     */
    public Response<JsonObject> getPromoStatus(String token, int clientId) throws IOException {
        return api.getPromoStatus(token, clientId).execute();
    }

    /**
     * The promo code the client has in use, if any.
     */
    public Response<JsonObject> getPromoCodes(String token, int clientId) throws IOException {
        return api.getPromoCodes(token, clientId).execute();
    }

    public Response<JsonObject> checkPromoCode(String token, String code) throws IOException {
        // The code is sent as a String, without the client id that the two calls above take.
        return api.checkPromoCode(token, code).execute();
    }

    /** Asks the backend to send the sign-in code to the phone by SMS. */
    public Response<JsonObject> sendAuthCode(String phone) throws IOException {
        // The body is built here as JSON with a single "phone" field, rather than from a model
        // class.
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        // Neither sign-in call takes a token, unlike most calls here.
        return api.sendAuthCode(body).execute();
    }

    /** Checks the SMS code sent to the phone; a right one answers the token and the client's profile. */
    public Response<JsonObject> checkAuthCode(String phone, String code) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("code", code);
        // The same body as sendAuthCode, with a "code" field added.
        return api.checkAuthCode(body).execute();
    }

    /**
     * The car classes (crew groups) the service offers and the requirements that can be asked of
     * them.
     */
    public Response<JsonObject> getCrewGroups(String token, String vtmKey) throws IOException {
        return api.getCrewGroups(token, vtmKey).execute();
    }

    /** Sends the trip's feedback (stars, comment, the driver's favourite kind, chosen attributes). */
    public Response<JsonObject> sendFeedback(String token, JsonObject body) throws IOException {
        // The caller supplies the whole JSON body; no fields are added here.
        return api.sendFeedback(token, body).execute();
    }

    /** Sends one photo of the trip's feedback, numbered from 1. */
    public Response<JsonObject> uploadFeedbackPhoto(String token, long orderId, int number, String photo) throws IOException {
        // The body is built here with the keys order_id, number and photo. orderId and number go
        // as JSON numbers, and the photo string goes as given.
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("number", number);
        body.addProperty("photo", photo);
        return api.uploadFeedbackPhoto(token, body).execute();
    }

    /** The client's ended orders in the state ("finished" or "canceled"), newest first. */
    public Response<JsonObject> getOrdersHistory(String token, String state) throws IOException {
        // state is forwarded as given, with no check of its value here.
        return api.getOrdersHistory(token, state).execute();
    }

    /** Deletes the ended order from the client's history. */
    public Response<JsonObject> deleteHistoryOrder(String token, long orderId) throws IOException {
        // Uses its own endpoint method, separate from deleteOrder, though both take a long order
        // id.
        return api.deleteHistoryOrder(token, orderId).execute();
    }
}
