/*
 * Requests the active order's state from the server through ApiClient and turns the JSON reply
 * into an OrderForStateResponse. The reply is read as an envelope whose "code" must be 0 and whose
 * "data" is parsed. Callers get either a Flowable that repeats the full request every 10 seconds,
 * or Singles that run one request per subscription. Request flags are read from the
 * OrderController and AppSettings singletons, and a full request writes back into OrderController:
 * it records the request's round-trip milliseconds and caches the time of the newest crew key
 * point. The minimal variant sends only the customer, the order and the route refresh flag, and
 * writes nothing back.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import ac.PendingIdsStore;
import utils.DateFormatUtils;
import app.vtm.VtmGroupManager;
import settings.AppSettings;
import api.ApiClient;
import reporting.ErrorReporter;
import io.reactivex.Flowable;
import io.reactivex.Single;
import network.ApiException;
import sa.StatisticsCollector;
import app.order.OrderController;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import retrofit2.Response;

/**
 * Фабрика Полирования серверного состояния заказа
 */
public abstract class OrderStateFetcher {

    /**
     * ГЕТ - полирование статуса заказа
     * @return поток, каждые 10 секунд запрашивающий состояние активного заказа
     */
    public static Flowable<OrderForStateResponse> orderStatePolling() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        // The id is read once, when the stream is built, so a later change of active order isn't
        // picked up; with no active order, "0" is polled.
        String serverOrderId = String.valueOf(activeOrder != null ? activeOrder.getOrderId() : 0L);

        // Zero initial delay makes the first request immediate. An exception thrown inside map
        // ends the stream with an error, so polling stops after the first failed request.
        return Flowable
                .interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(s -> getOrderStateForPolling(serverOrderId, (Long) s));
    }

    /**
     * ГЕТ - получение статуса заказа через single по идентификатору заказа
     * @param orderId идентификатор заказа
     * @return single с состоянием заказа
     */
    public static Single<OrderForStateResponse> getOrderStateSingleById(long orderId) {
        // fromCallable defers the request until subscription, and each new subscription sends a
        // fresh request.
        return Single.fromCallable(() -> getOrderStateById(orderId));
    }

    /**
     * ГЕТ - получение статуса заказа через single по номеру заказа
     * @param serverOrderId номер заказа
     * @return single с состоянием заказа
     */
    public static Single<OrderForStateResponse> getOrderStateSingleByKey(String serverOrderId) {
        return Single.fromCallable(() -> getOrderStateByKey(serverOrderId));
    }

    public static Single<OrderForStateResponse> getOrderStateSingleMinimalByKey(String serverOrderId) {
        return Single.fromCallable(() -> getOrderStateMinimalByKey(serverOrderId));
    }

    /* Приватные методы */

    /**
     * get order state from server
     * @param serverOrderId server order ID
     * @param needRefresh polling tick (unused)
     * @return response with server data or exception
     * @throws IOException on request failure
     */
    private static OrderForStateResponse getOrderStateForPolling(
            String serverOrderId,
            Long needRefresh) throws IOException {

        // Polling omits needRefresh but sends the order date, crew-track and pending-id
        // parameters.
        return requestOrderState(serverOrderId, false, true, true);
    }

    /**
     * get order state from server by order id
     * @param orderId server order ID
     * @return response with server data or exception
     * @throws IOException on request failure
     */
    private static OrderForStateResponse getOrderStateById(long orderId) throws IOException {
        // Lookup by id asks for pending ids and, as the polling does, the crew's key points from
        // the last one seen (the order screen polls by id), but sends no needRefresh.
        return requestOrderState(String.valueOf(orderId), false, true, true);
    }

    /**
     * get order state from server by order key
     * @param orderKey server order ID
     * @return response with server data or exception
     * @throws IOException on request failure
     */
    private static OrderForStateResponse getOrderStateByKey(String orderKey) throws IOException {
        // Lookup by key asks for a refresh but sends no order date and no pending ids.
        return requestOrderState(orderKey, true, false, false);
    }

    private static OrderForStateResponse getOrderStateMinimalByKey(String orderKey) throws IOException {
        return requestOrderStateMinimal(orderKey);
    }


    private static OrderForStateResponse requestOrderState(String serverOrderId, boolean needRefresh, boolean needRefreshNeeded, boolean needPending) throws IOException {
        // A non-empty order id without a customer id fails with IOException "-1001" before any
        // request; an empty id skips this check.
        if (!TextUtils.isEmpty(serverOrderId) && AppSettings.getInstance().getCustomerId() == null) {
            ErrorReporter
                    .getInstance()
                    .log(OrderStateFetcher.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException(String.valueOf(-1001));
        }

        // date
        String date = needRefreshNeeded ? OrderController.getInstance().getOrderDate() : null;
        String customerId = AppSettings.getInstance().getCustomerId();
        // Start time for the round-trip measurement stored after the call.
        long pendingOrderId = System.currentTimeMillis();
        boolean needIsRefreshNeeded = OrderController.getInstance().isRouteRefreshNeeded();

        CreatedOrder orderCurrent = OrderController.getInstance().getActiveOrder();
        // Crew tracks are requested while the order is in_queue, crew_assigned or
        // moving_to_source_address, or whenever the controller reports that a crew route is
        // required.
        boolean needCrewTrack = (orderCurrent != null && orderCurrent.getState() != null &&
                (orderCurrent.getState().equals("in_queue") ||
                        orderCurrent.getState().equals("crew_assigned") ||
                        orderCurrent.getState().equals("moving_to_source_address") ||
                        OrderController.getInstance().isCrewRouteRequired()));

        // Inverted, so the flag is true while the order is not yet confirmable.
        boolean needOrderConfirmable = !OrderController.getInstance().isOrderConfirmable();

        // remove symbols
        String pendingOrderIdsStringRaw = PendingIdsStore.getPendingOrderIds().toString().replaceAll("[\\[\\]]", "");
        if(!pendingOrderIdsStringRaw.isEmpty()) {
            // contains only matches a substring, but the regex removes the id only as a whole
            // comma-separated token. For id "34", "12, 34, 56" loses " 34," and becomes "12, 56",
            // while id "3" leaves "34" alone.
            if (pendingOrderIdsStringRaw.contains(serverOrderId)) {
                pendingOrderIdsStringRaw = pendingOrderIdsStringRaw.replaceAll("(?<=^|,)\\s*" + Pattern.quote(serverOrderId) + "\\s*(,|$)", "").trim();
            }
            // Removing the first or last token can leave a stray comma at either end, for example
            // "12," when the id was last; these two checks strip it.
            if (pendingOrderIdsStringRaw.startsWith(",")) {
                pendingOrderIdsStringRaw = pendingOrderIdsStringRaw.substring(1);
            }
            if (pendingOrderIdsStringRaw.endsWith(",")) {
                pendingOrderIdsStringRaw = pendingOrderIdsStringRaw.substring(0, pendingOrderIdsStringRaw.length() - 1);
            }
        }

        // Добавляем текущий код объединения
        String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();

        // Передаем флаг: заказ можно объединить или клиент в заказе
        boolean rfm = orderCurrent != null && (orderCurrent.isCanBeCombined() || orderCurrent.isClientInside());

        // An empty pending list is sent as null rather than as an empty string.
        Response responsedValue = ApiClient.getInstance().getOrderState(
                customerId,
                serverOrderId,
                needRefresh,
                date,
                needIsRefreshNeeded,
                needCrewTrack,
                needPending,
                needOrderConfirmable,
                (!pendingOrderIdsStringRaw.isEmpty()) ? pendingOrderIdsStringRaw : null,
                vtmKey,
                rfm
        );
        long secondTime = System.currentTimeMillis();
        // Stores the elapsed milliseconds of this call, whatever the outcome of the response;
        // CrewTrackMerger reads this value back through getPendingOrderId as the service duration
        // it spreads over key points.
        OrderController.getInstance().setPendingOrderId(secondTime - pendingOrderId);

        if (responsedValue != null && responsedValue.isSuccessful() && responsedValue.body() != null) {
            StatisticsCollector.getInstance().onSuccessfulResponse();
            JsonObject currentAnswer = (JsonObject) responsedValue.body();
            // A code of 0 means success; any other code is logged and turned into an exception
            // below.
            int serverResultCodes = currentAnswer.get("code").getAsInt();

            if (serverResultCodes == 0) {
                JsonObject data = currentAnswer.get("data").getAsJsonObject();
                // Skips final fields as well as static and transient ones when filling
                // OrderForStateResponse.
                Gson gson = (new GsonBuilder())
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();

                OrderForStateResponse orderState = gson.fromJson(data, OrderForStateResponse.class);
                // Caches the time of the newest crew point in OrderController before the state is
                // returned.
                updateLastCrewPoint(orderState);

                return orderState;
            }

            ErrorReporter.getInstance().log(OrderStateFetcher.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", serverResultCodes));

            // Codes that ApiException recognises raise ApiException; all other non-zero codes
            // raise IOException carrying the code as its message.
            if (ApiException.isApiErrorCode(serverResultCodes)) {
                throw new ApiException();
            }

            throw new IOException(String.valueOf(serverResultCodes));
        }

        ErrorReporter.getInstance().log(OrderStateFetcher.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");

        // An unsuccessful HTTP response or an empty body fails with IOException "-1000".
        throw new IOException(String.valueOf(-1000));
    }


    /**
     * Unlike requestOrderState, a missing customer id is only logged and then falls through to the
     * IOException without a message at the end. No round-trip time or crew point date is recorded,
     * and every non-zero code becomes a plain IOException.
     */
    private static OrderForStateResponse requestOrderStateMinimal(String serverOrderId) throws IOException {
        if (!TextUtils.isEmpty(serverOrderId) && AppSettings.getInstance().getCustomerId() == null) {
            ErrorReporter
                    .getInstance()
                    .log(OrderStateFetcher.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
        } else {
            String customerId = AppSettings.getInstance().getCustomerId();

            boolean needIsRefreshNeeded = OrderController.getInstance().isRouteRefreshNeeded();


            // There is only minimal information that we need to update
            boolean needRefresh = false;
            String date = null;
            boolean pendingOrder = false;
            boolean needCrewTrack = false;
            boolean needOrderConfirmable = false;
            String pendingOrderIdsStringRaw = null;
            String currentVtmKey = null;
            boolean rfm = false;

            Response responsedValue = ApiClient.getInstance().getOrderState(
                    customerId,
                    serverOrderId,
                    needRefresh,
                    date,
                    needIsRefreshNeeded,
                    needCrewTrack,
                    pendingOrder,
                    needOrderConfirmable,
                    pendingOrderIdsStringRaw,
                    currentVtmKey,
                    rfm
            );

            if (responsedValue != null && responsedValue.isSuccessful() && responsedValue.body() != null) {
                StatisticsCollector.getInstance().onSuccessfulResponse();
                JsonObject currentAnswer = (JsonObject) responsedValue.body();
                int serverResultCodes = currentAnswer.get("code").getAsInt();

                if (serverResultCodes == 0) {

                    JsonObject data = currentAnswer.get("data").getAsJsonObject();

                    Gson gson = (new GsonBuilder())
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();

                    return gson.fromJson(data, OrderForStateResponse.class);
                }

                ErrorReporter.getInstance().log(OrderStateFetcher.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", serverResultCodes));

                throw new IOException(String.valueOf(serverResultCodes));
            }

            ErrorReporter.getInstance().log(OrderStateFetcher.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
        }

        throw new IOException();
    }

    /**
     * По трекам экипажа из ответа сохраняет время последней ключевой точки.
     *
     * @param data состояние заказа от сервера
     */
    private static OrderForStateResponse updateLastCrewPoint(OrderForStateResponse data) {
        // Reads the last key point's date, formats it with DateFormatUtils and stores it in the
        // controller's cached date. It returns the same response object in every case, so calls
        // can be chained, and returns it early when tracks or points are missing.
        CrewTracksResponse crewTracks = data.getCrewTracks();
        if (crewTracks == null) return data;

        List<KeyPoint> crewKeyPoints = crewTracks.getCrewKeyPoints();
        if (crewKeyPoints == null || crewKeyPoints.isEmpty()) return data;

        KeyPoint lastPoint = crewKeyPoints.get(crewKeyPoints.size() - 1);
        if (lastPoint == null) return data;

        Date lastPointTime = lastPoint.getTimeInDateFormat();
        OrderController.getInstance().setCachedDate(DateFormatUtils.formatDate(lastPointTime));
        return data;
    }
}
