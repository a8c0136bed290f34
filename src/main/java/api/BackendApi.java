/*
 * Declares the backend's HTTP endpoints as a Retrofit service interface, where each method's
 * annotations fix one request's HTTP method, relative path, query parameters, headers and body.
 * Retrofit generates the implementation, and every method returns a Call that sends nothing until
 * it is executed or enqueued. A single Call can run only once, so a repeat needs clone(). Most
 * endpoints take the caller's token as the Authorization header, and the rest declare no header at
 * all. Responses arrive either as typed models or as a raw JsonObject for callers to read field by
 * field, and because the interface is package-private only code in package api can use it.
 */
package api;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;

/**
 * The backend's HTTP calls, as Retrofit declares them.
 */
interface BackendApi {
    /**
     * The header name that every token-taking method sends its token under. The token string
     * becomes the header value exactly as passed, so any prefix the backend expects must already
     * be part of it.
     */
    String AUTHORIZATION = "Authorization";

    /**
     * Declares neither a token nor parameters. Like every path here, it has no leading slash, so
     * Retrofit resolves it against the base URL's path instead of replacing that path.
     */
    @GET("vtm/group")
    Call<VtmGroupInfo> getVtmGroup();

    /**
     * Declares no token header. The coordinates go out as text formed from the doubles, so 55.75
     * and 37.62 give geocode/reverse?lat=55.75&lon=37.62.
     */
    @GET("geocode/reverse")
    Call<List<SuggestedAddress>> findAddresses(@Query("lat") double latitude, @Query("lon") double longitude);

    /**
     * The photo comes back inside a raw JsonObject rather than as bytes, so callers must pick out
     * the field that holds it.
     */
    @GET("drivers/photo")
    Call<JsonObject> getDriverPhoto(@Header(AUTHORIZATION) String token, @Query("driver_id") long driverId);

    /**
     * Retrofit leaves out a query parameter whose value is null. A null vtmKey therefore sends the
     * request with no vtm_key at all, rather than vtm_key=null, and the same holds for every
     * String or boxed query value in this interface.
     */
    @GET("jaldato/work_types")
    Call<List<WorkType>> getOrderBundleTypes(@Header(AUTHORIZATION) String token, @Query("vtm_key") String vtmKey);

    /**
     * This is a POST so that the CreateOrderBundleRequest can travel as a body. That body is the
     * same type createOrderBundle sends, and the Retrofit instance's converter serializes it.
     */
    @POST("jaldato/cars")
    Call<CarsForOrderBundle> getCarsForOrderBundle(@Header(AUTHORIZATION) String token, @Query("vtm_key") String vtmKey,
                                                   @Body CreateOrderBundleRequest request);

    /**
     * Shares its path with the GET in getOrderBundles, and only the HTTP method tells the two
     * apart. Unlike getCarsForOrderBundle, it sends no vtm_key.
     */
    @POST("jaldato/bundles")
    Call<CreateOrderBundleResponse> createOrderBundle(@Header(AUTHORIZATION) String token, @Body CreateOrderBundleRequest request);

    /**
     * The order id fills {id} in the path, so 42 gives jaldato/orders/42/cancel. A primitive long
     * can never be null, so the path segment is always filled, and the backend answers with a bare
     * JSON boolean.
     */
    @POST("jaldato/orders/{id}/cancel")
    Call<Boolean> cancelJaldaToOrder(@Header(AUTHORIZATION) String token, @Path("id") long orderId);

    /**
     * Call<Void> makes Retrofit discard the response body, so callers learn the outcome only from
     * the response status.
     */
    @POST("jaldato/orders/{id}/driver_call")
    Call<Void> requestJaldaToDriverCall(@Header(AUTHORIZATION) String token, @Path("id") long orderId);

    /**
     * The answer is a bare JSON boolean, which the converter maps straight to Boolean.
     */
    @GET("jaldato/availability")
    Call<Boolean> checkJaldaToAvailability(@Header(AUTHORIZATION) String token, @Query("vtm_key") String vtmKey);

    /**
     * Uses the GET method on the same path that createOrderBundle POSTs to.
     */
    @GET("jaldato/bundles")
    Call<List<OrderBundle>> getOrderBundles(@Header(AUTHORIZATION) String token, @Query("vtm_key") String vtmKey);

    /**
     * Combines a path value with a query value, so bundle 7 with key "k" gives
     * jaldato/bundles/7/orders?vtm_key=k.
     */
    @GET("jaldato/bundles/{id}/orders")
    Call<List<JaldaToOrder>> getOrderBundleOrders(@Header(AUTHORIZATION) String token, @Path("id") long orderBundleId,
                                                 @Query("vtm_key") String vtmKey);

    /**
     * requestNumber is a primitive int, so it is always sent, including a value of 0.
     */
    @GET("jaldato/bundles/history")
    Call<List<BundlesHistoryItem>> getOrderBundlesHistory(@Header(AUTHORIZATION) String token,
                                                          @Query("request_number") int requestNumber,
                                                          @Query("vtm_key") String vtmKey);

    /**
     * The UncreatedOrder is serialized as the request body, and the reply is left as a raw
     * JsonObject.
     */
    @POST("order/create")
    Call<JsonObject> createOrder(@Header(AUTHORIZATION) String token, @Body UncreatedOrder order);

    /**
     * orderId is a boxed Long. A null leaves order_id out of the query, while a value such as 5
     * appends ?order_id=5 after the body is posted.
     */
    @POST("order/preliminary_cost")
    Call<JsonObject> calculatePreliminaryCost(@Header(AUTHORIZATION) String token, @Body OrderPreliminaryCostRequest request, @Query("order_id") Long orderId);

    /**
     * The body is a JsonObject that the caller builds, so nothing here checks which fields it
     * carries.
     */
    @POST("order/update")
    Call<JsonObject> updateOrder(@Header(AUTHORIZATION) String token, @Body JsonObject body);

    /**
     * Takes the same parameter type and header as startAuctionRequest and differs from it only in
     * path.
     */
    @POST("order/auction/check")
    Call<JsonObject> checkAuctionRequest(@Header(AUTHORIZATION) String token, @Body AuctionRequestParam param);

    @POST("order/auction/start")
    Call<JsonObject> startAuctionRequest(@Header(AUTHORIZATION) String token, @Body AuctionRequestParam param);

    /**
     * reasonId is a String, so a null leaves reason_id out, while order_id is always sent.
     */
    @POST("order/cancel")
    Call<JsonObject> abortOrder(@Header(AUTHORIZATION) String token, @Query("order_id") long orderId, @Query("reason_id") String reasonId);

    @GET("order/cancel_reasons")
    Call<JsonObject> getCancelReasons(@Header(AUTHORIZATION) String token);

    @POST("order/cancel_seen")
    Call<JsonObject> notifyOrderCancel(@Header(AUTHORIZATION) String token, @Query("order_id") long orderId);

    /**
     * Deletes a live order. deleteHistoryOrder removes an ended order from the client's history
     * instead.
     */
    @POST("order/delete")
    Call<JsonObject> deleteOrder(@Header(AUTHORIZATION) String token, @Query("order_id") long orderId);

    @GET("order/cost")
    Call<JsonObject> getOrderCost(@Header(AUTHORIZATION) String token, @Query("order_id") long orderId);

    /**
     * Like requestJaldaToDriverCall, returns Call<Void>, and the order id sits in the path rather
     * than the query.
     */
    @POST("orders/{id}/driver_call")
    Call<Void> requestDriverCall(@Header(AUTHORIZATION) String token, @Path("id") long orderId);

    /**
     * Takes the same two query values as assignCrew, so only the path decides which action the
     * backend takes.
     */
    @POST("order/reject_crew")
    Call<JsonObject> rejectCrew(@Header(AUTHORIZATION) String token, @Query("order_id") long orderId, @Query("crew_id") long crewId);

    @POST("order/assign_crew")
    Call<JsonObject> assignCrew(@Header(AUTHORIZATION) String token, @Query("order_id") long orderId, @Query("crew_id") long crewId);

    @GET("order/details")
    Call<JsonObject> getOrderDetails(@Header(AUTHORIZATION) String token, @Query("order_id") long orderId);

    @GET("order/track")
    Call<JsonObject> getOrderTrack(@Header(AUTHORIZATION) String token, @Query("order_id") long orderId);

    /**
     * keys is a single String, so several keys must already be joined into one value. Retrofit
     * URL-encodes that value because encoded is not set.
     */
    @GET("orders")
    Call<JsonObject> getOrdersByKeys(@Header(AUTHORIZATION) String token, @Query("keys") String keys);

    @GET("order/service_state")
    Call<JsonObject> getOrderServiceState(@Header(AUTHORIZATION) String token);

    @GET("chat/history")
    Call<JsonObject> getChatHistory(@Header(AUTHORIZATION) String token, @Query("order_id") long orderId);

    /**
     * lastId and orderId are primitives and always sent, so a caller with no previous message must
     * still pass some number.
     */
    @GET("chat/messages")
    Call<JsonObject> getChatMessages(@Header(AUTHORIZATION) String token, @Query("user_key") String userKey, @Query("order_id") long orderId, @Query("last_id") long lastId);

    /**
     * Mixes query parameters for the chat's addressing with a ChatMessage body serialized by the
     * converter.
     */
    @POST("chat/send")
    Call<JsonObject> sendChatMessage(@Header(AUTHORIZATION) String token, @Query("user_key") String userKey, @Query("order_id") long orderId, @Body ChatMessage message);

    /**
     * For a List query value, Retrofit repeats the name once per element, so [1, 2] gives
     * order_ids=1&order_ids=2. An empty list adds no order_ids at all, and null elements are
     * skipped.
     */
    @POST("orders/report")
    Call<JsonObject> sendOrders(@Header(AUTHORIZATION) String token, @Query("order_ids") List<Long> orderIds, @Query("caller") int caller, @Query("message") String message, @Query("offset") long offset);

    @GET("crews")
    Call<JsonObject> getCrews(@Header(AUTHORIZATION) String token, @Query("lat") double latitude, @Query("lon") double longitude);

    /**
     * Width and height are always sent because they are primitives.
     */
    @GET("crew/photo")
    Call<JsonObject> getCrewPhoto(@Header(AUTHORIZATION) String token, @Query("crew_id") long crewId, @Query("width") int width, @Query("height") int height);

    /**
     * Declares no token, so the order is looked up by its id together with a phone number. This id
     * is an int, whereas most order ids in this interface are long.
     */
    @GET("order/check")
    Call<JsonObject> checkOrder(@Query("order_id") int orderId, @Query("phone") String phone);

    /**
     * Has no token, and the rating goes as a query value, not a body.
     */
    @POST("order/rating")
    Call<JsonObject> sendRating(@Query("order_id") int orderId, @Query("phone") String phone, @Query("rating") long rating);

    @GET("order/attachment")
    Call<JsonObject> getOrderAttachment(@Query("order_id") long orderId, @Query("iteration") int iteration);

    /**
     * Takes eleven query values. The six booleans are always sent as true or false, while any of
     * the five Strings that is null is left out.
     */
    @GET("order/state")
    Call<JsonObject> getOrderState(@Query("customer_id") String customerId, @Query("order_id") String orderId,
                                   @Query("need_refresh") boolean needRefresh, @Query("date") String date,
                                   @Query("is_refresh_needed") boolean isRefreshNeeded,
                                   @Query("need_crew_track") boolean needCrewTrack,
                                   @Query("need_pending") boolean needPending,
                                   @Query("need_order_confirmable") boolean needOrderConfirmable,
                                   @Query("pending_order_ids") String pendingOrderIds,
                                   @Query("vtm_key") String vtmKey, @Query("rfm") boolean rfm);

    /**
     * Declares no token and no parameters.
     */
    @GET("common/server_time")
    Call<JsonObject> getServerTime();

    /**
     * Declares no token, and the coordinates go out as in findAddresses.
     */
    @GET("common/timezone")
    Call<JsonObject> getTimeZone(@Query("lat") double latitude, @Query("lon") double longitude);


    /**
     * Answers a bare JSON boolean, like cancelJaldaToOrder.
     */
    @POST("jaldato/orders/{id}/finish")
    Call<Boolean> finishJaldaToOrder(@Header(AUTHORIZATION) String token, @Path("id") long orderId);

    /**
     * Addresses matching the typed text, or, with a street given, the houses of that street.
     * Parameters left null are not sent.
     */
    @GET("geocode/search")
    Call<List<SuggestedAddress>> searchAddresses(@Query("q") String query, @Query("city") String city,
            @Query("street") String street, @Query("house") String house, @Query("place_id") String placeId,
            @Query("type") String addressType);

    /**
     * Declares the same pair of token and vtm_key as getTaxiCompany.
     */
    @GET("service/customization")
    Call<JsonObject> getCustomization(@Header(AUTHORIZATION) String token, @Query("vtm_key") String vtmKey);

    @GET("service/taxi_company")
    Call<JsonObject> getTaxiCompany(@Header(AUTHORIZATION) String token, @Query("vtm_key") String vtmKey);

    @POST("payments/invoice")
    Call<JsonObject> createInvoice(@Header(AUTHORIZATION) String token, @Body CreateInvoiceParam param);

    @GET("road_events/types")
    Call<JsonObject> getRoadEventTypes(@Header(AUTHORIZATION) String token);

    /**
     * Shares its path with createRoadEvent, and the GET reads events near the given point.
     */
    @GET("road_events")
    Call<JsonObject> getRoadEvents(@Header(AUTHORIZATION) String token, @Query("lat") double latitude, @Query("lon") double longitude);

    /**
     * The POST sends a RoadEventCreateRequest body to the same path that getRoadEvents reads.
     */
    @POST("road_events")
    Call<JsonObject> createRoadEvent(@Header(AUTHORIZATION) String token, @Body RoadEventCreateRequest request);

    @GET("routes")
    Call<JsonObject> getRoutes(@Header(AUTHORIZATION) String token, @Query("lat") double latitude, @Query("lon") double longitude);

    @GET("promotions")
    Call<JsonObject> getPromotions(@Header(AUTHORIZATION) String token);

    /**
     * familyOnly is a boxed Boolean, so a null leaves family_only out while true or false is sent.
     * ownerId follows the same rule, and fromWeb and own are always present.
     */
    @GET("payments/cards")
    Call<List<CardForStorage>> getCards(@Header(AUTHORIZATION) String token, @Query("from_web") boolean fromWeb,
                                        @Query("own") boolean ownCards, @Query("family_only") Boolean familyOnly,
                                        @Query("owner_id") String ownerId);

    /**
     * The card travels as the body, and the two flags and the deeplink travel as query values,
     * with a null deeplink left out.
     */
    @POST("payments/cards/register")
    Call<CardForGate> registerCard(@Header(AUTHORIZATION) String token, @Body CardForGate card,
                                   @Query("family") boolean family, @Query("simple_user") boolean simpleUser,
                                   @Query("deeplink") String deeplink);

    /**
     * Takes a code as a query value alongside the card body and answers the stored card.
     */
    @POST("payments/cards/bind")
    Call<CardForStorage> bindCard(@Header(AUTHORIZATION) String token, @Body CardForGate card, @Query("code") String code);

    @POST("payments/cards/delete")
    Call<Boolean> deleteCard(@Header(AUTHORIZATION) String token, @Query("card_id") String cardId);

    /**
     * allowed is a primitive, so it is always sent.
     */
    @POST("payments/cards/family")
    Call<Boolean> setCardFamilyAvailable(@Header(AUTHORIZATION) String token, @Query("card_id") String cardId,
                                         @Query("allowed") boolean allowed);

    /**
     * sum is sent as Double.toString gives it, so 150 becomes 150.0 and 10000000 becomes 1.0E7.
     * The same applies to every double sum in this interface.
     */
    @POST("payments/card_payment")
    Call<JsonObject> createCardPayment(@Header(AUTHORIZATION) String token, @Query("card_id") String cardId,
                                       @Query("sum") double sum, @Query("promo") String promoName);

    @POST("payments/online")
    Call<JsonObject> createOnlinePayment(@Header(AUTHORIZATION) String token, @Query("id") String id,
                                         @Query("second_id") String secondId, @Query("sum") double sum,
                                         @Query("promo") String promoName);

    /**
     * Unlike createCardPayment, identifies the order and card rather than a bare sum.
     */
    @POST("payments/order")
    Call<JsonObject> createOrderCardPayment(@Header(AUTHORIZATION) String token, @Query("order_id") long orderId,
                                            @Query("from_ui") boolean fromUI, @Query("gate_owner_id") String gateOwnerId,
                                            @Query("card_id") String cardId);

    /**
     * Shares its path with the POST in createCardPayment, and here orderId is a String, so a null
     * leaves it out.
     */
    @GET("payments/card_payment")
    Call<JsonObject> getCardPayment(@Header(AUTHORIZATION) String token, @Query("payment_id") String paymentId,
                                    @Query("order_id") String orderId);

    @GET("payments/status")
    Call<JsonObject> getPaymentStatus(@Header(AUTHORIZATION) String token, @Query("payment_id") String paymentId);

    /**
     * The POST creates a transaction, and the GET on the same path in getCashlessTransaction reads
     * it back by id.
     */
    @POST("payments/cashless")
    Call<JsonObject> createCashlessTransaction(@Header(AUTHORIZATION) String token, @Query("order_guid") String orderGuid,
                                               @Query("sum") double sum);

    @GET("payments/cashless")
    Call<JsonObject> getCashlessTransaction(@Header(AUTHORIZATION) String token, @Query("transaction_id") String transactionId);

    /**
     * Follows the same POST-then-GET pairing as the cashless endpoints, with getTipsTransaction
     * reading by order_guid.
     */
    @POST("payments/tips")
    Call<JsonObject> createTipsTransaction(@Header(AUTHORIZATION) String token, @Query("order_guid") String orderGuid,
                                           @Query("sum") double sum);

    @GET("payments/tips")
    Call<JsonObject> getTipsTransaction(@Header(AUTHORIZATION) String token, @Query("order_guid") String orderGuid);

    @GET("payments/device_info")
    Call<JsonObject> getDeviceInfo(@Header(AUTHORIZATION) String token, @Query("order_guid") String orderGuid);

    /**
     * The four doubles and vtm are always sent, but orderId is a boxed Long whose null leaves
     * order_id out.
     */
    @POST("payments/sums")
    Call<JsonObject> sendPaymentSums(@Header(AUTHORIZATION) String token, @Query("bonus") double bonus,
                                     @Query("cash") double cash, @Query("cashless") double cashless,
                                     @Query("card") double card, @Query("vtm") boolean vtm,
                                     @Query("order_id") Long orderId);

    /**
     * check is always sent as true or false alongside the serialized creation parameters.
     */
    @POST("payments/wallet/create")
    Call<JsonObject> createWalletTransaction(@Header(AUTHORIZATION) String token, @Body GpayTransactionCreationParams params,
                                             @Query("check") boolean check);

    /**
     * Has the same body type as confirmWalletTransaction, and each answers a bare JSON boolean.
     */
    @POST("payments/wallet/update")
    Call<Boolean> updateWalletTransaction(@Header(AUTHORIZATION) String token, @Body GpayTransactionUpdateParams params);

    @POST("payments/wallet/confirm")
    Call<Boolean> confirmWalletTransaction(@Header(AUTHORIZATION) String token, @Body GpayTransactionUpdateParams params);

    /**
     * The refill parameters go as the body, and a null ownerId is left out of the query.
     */
    @POST("payments/wallet/refill")
    Call<JsonObject> refillByWallet(@Header(AUTHORIZATION) String token, @Body GpayRefillTransactionParams params,
                                    @Query("owner_id") String ownerId);

    /**
     * clientId is a primitive int and always sent.
     */
    @POST("client/call_back")
    Call<JsonObject> requestCallBack(@Header(AUTHORIZATION) String token, @Query("client_id") int clientId);

    @GET("client/info")
    Call<JsonObject> getClientInfo(@Header(AUTHORIZATION) String token);

    /**
     * Shares its parameters with getPromoCodes and differs from it only in path.
     */
    @GET("payments/promo/status")
    Call<JsonObject> getPromoStatus(@Header(AUTHORIZATION) String token, @Query("client_id") int clientId);

    @GET("payments/promo/codes")
    Call<JsonObject> getPromoCodes(@Header(AUTHORIZATION) String token, @Query("client_id") int clientId);

    /**
     * The code goes as a query value, so Retrofit URL-encodes it.
     */
    @POST("promo/check")
    Call<JsonObject> checkPromoCode(@Header(AUTHORIZATION) String token, @Query("code") String code);

    /** Asks the backend to send a sign-in code by SMS; body {"phone"}. */
    @POST("auth/send_code")
    Call<JsonObject> sendAuthCode(@Body JsonObject body);

    /** Checks the SMS code; body {"phone", "code"}; answers the token and the client's profile. */
    @POST("auth/check_code")
    Call<JsonObject> checkAuthCode(@Body JsonObject body);

    /**
     * Declares the same token and vtm_key pair as getCustomization.
     */
    @GET("crew_groups")
    Call<JsonObject> getCrewGroups(@Header(AUTHORIZATION) String token, @Query("vtm_key") String vtmKey);

    /** The trip's feedback; body {"order_id", "rating", "comment", "favorite_kind", "attributes"}. */
    @POST("order/feedback")
    Call<JsonObject> sendFeedback(@Header(AUTHORIZATION) String token, @Body JsonObject body);

    /** One feedback photo; body {"order_id", "number", "photo" (base64)}. */
    @POST("order/feedback/photo")
    Call<JsonObject> uploadFeedbackPhoto(@Header(AUTHORIZATION) String token, @Body JsonObject body);

    /** The client's ended orders, "finished" or "canceled", newest first. */
    @GET("orders/history")
    Call<JsonObject> getOrdersHistory(@Header(AUTHORIZATION) String token, @Query("state") String state);

    /** Deletes an ended order from the client's history. */
    @POST("orders/history/delete")
    Call<JsonObject> deleteHistoryOrder(@Header(AUTHORIZATION) String token, @Query("order_id") long orderId);
}
