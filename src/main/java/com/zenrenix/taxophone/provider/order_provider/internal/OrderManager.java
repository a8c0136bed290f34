package com.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import ac.PendingIdsStore;
import api.ApiClient;
import app.order.OrderController;
import crewtypes.CrewTypeManager;
import features.FeatureFlags;
import payments.PaymentsController;
import preferences.PreferenceStorage;
import retrofit2.Response;
import settings.AppSettings;

/**
 * The backend calls about one order (create, update, cancel, delete, track, auction, crew) and
 * what the device keeps about an order for a user (read mark, saved requirements). Calls run on
 * the caller's thread; failures of calls declared without IOException come as
 * UncheckedIOException, so the Rx chain that runs them ends with the error.
 */
public class OrderManager {
    private static final String PREFIX = "order_manager_";

    private static String token() {
        return AppSettings.getInstance().getToken();
    }

    /* Create and update */

    /**
     * The server's answer, success or refusal (code 112, 122, 135, 140, ...), as it came. Only a
     * failed request throws.
     */
    public OrderForCreatingResponse createOrder(String token, UncreatedOrder order) {
        // The order goes out paid the way the client chose on the payment list.
        PaymentOptions payment = PaymentsController.getInstance().getPaymentOptions();
        order.setPayment(payment.useCard() || payment.useGooglePay(), payment.useCashless());
        try {
            Response<JsonObject> response = ApiClient.getInstance().createOrder(token, order);
            if (response == null || !response.isSuccessful() || response.body() == null) {
                throw new IOException(String.valueOf(-1000));
            }
            OrderForCreatingResponse answer = new Gson().fromJson(response.body(), OrderForCreatingResponse.class);
            if (answer.code != 0) {
                OrderHelper.checkState(response.body().toString());
            }
            return answer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JsonParseException e) {
            throw new UncheckedIOException(new IOException(e));
        }
    }

    /**
     * The update body of the order: the client's editable copy of it (addresses, requirements,
     * comment, phone, time, payment) under the order's id, with the order's crew group unless the
     * copy names another.
     */
    public JsonObject buildCrewTypeUpdate(long orderId, int crewGroupId) {
        UpdatedOrder edited = OrderController.getInstance().getUpdatedOrder();
        JsonObject body = edited != null ? new Gson().toJsonTree(edited).getAsJsonObject() : new JsonObject();
        body.addProperty("order_id", orderId);
        if (edited == null || edited.getUsedCrewType() == 0) {
            body.addProperty("crew_group_id", crewGroupId);
        }
        return body;
    }

    /**
     * The update body that offers the order another cost.
     */
    public JsonObject buildCostUpdate(long orderId, double newCost) {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("cost", newCost);
        return body;
    }

    /**
     * Sends the update body and reads the server's result: its code, message and whether the
     * order may be created with it. A failed request gives code -1000 and its message.
     */
    public UpdatedOrder.UpdateResult parseUpdateResult(JsonObject body) {
        UpdatedOrder.UpdateResult result = new UpdatedOrder.UpdateResult();
        try {
            Response<JsonObject> response = ApiClient.getInstance().updateOrder(token(), body);
            if (response == null || !response.isSuccessful() || response.body() == null) {
                result.code = -1000;
                result.message = response != null ? response.message() : null;
                return result;
            }
            JsonObject answer = response.body();
            JsonElement code = answer.get("code");
            result.code = code != null && code.isJsonPrimitive() ? code.getAsInt() : -1000;
            JsonElement data = answer.get("data");
            if (data != null && data.isJsonObject()) {
                JsonObject fields = data.getAsJsonObject();
                JsonElement message = fields.get("message");
                JsonElement canCreate = fields.get("can_create_order");
                result.message = message != null && !message.isJsonNull() ? message.getAsString() : null;
                result.canCreateOrder = canCreate != null && !canCreate.isJsonNull() && canCreate.getAsBoolean();
            }
            if (result.message == null) {
                JsonElement message = answer.get("message");
                result.message = message != null && !message.isJsonNull() ? message.getAsString() : null;
            }
        } catch (IOException e) {
            result.code = -1000;
            result.message = e.getMessage();
        }
        return result;
    }

    /**
     * A finished order's finish time is handed to the controller, which keeps finished orders on
     * the screens for a while. The payment options take the order's bill, as the controller's
     * applyOrderState has every state do (the status view's Change price shows it).
     */
    public OrderForStateResponse applyState(OrderForStateResponse state) {
        if (state != null) {
            PaymentsController.getInstance().getPaymentOptions()
                    .updateFromNewState(state.getBill(), state.getAutoPayment(), state.getClientName());
        }
        if (state != null && "finished".equals(state.getState()) && state.getFinishTime() != null) {
            OrderController.getInstance().setOrderFinishTime(state.getFinishTime());
        }
        return state;
    }

    /* Cancel, delete, crew */

    /**
     * Cancels the order on the server, with the reason the client chose (OrderController's cancel
     * reason, none when it is null).
     */
    public void finishOrderRemote(CreatedOrder order) throws IOException {
        if (order == null) {
            throw new IOException("no order");
        }
        OrderHelper.readData(ApiClient.getInstance().abortOrder(token(), order.getOrderId(),
                OrderController.getInstance().getCancelReason()));
    }

    /**
     * The reasons the server offers for cancelling an order, none chosen.
     */
    public List<OrderCancelReason> getCancelReasons() throws IOException {
        JsonElement data = OrderHelper.readData(ApiClient.getInstance().getCancelReasons(token()));
        List<OrderCancelReason> reasons = new ArrayList<>();
        JsonElement list = data.isJsonObject() ? data.getAsJsonObject().get("reasons") : null;
        if (list != null && list.isJsonArray()) {
            for (JsonElement item : list.getAsJsonArray()) {
                reasons.add(new Gson().fromJson(item, OrderCancelReason.class));
            }
        }
        return reasons;
    }

    /**
     * Tells the server the client saw that the order was cancelled.
     */
    public void notifyCancel(CreatedOrder order) throws IOException {
        if (order == null) {
            throw new IOException("no order");
        }
        OrderHelper.readData(ApiClient.getInstance().notifyOrderCancel(token(), order.getOrderId()));
    }

    /**
     * Closes the order for the client: the server lists it no more, and the app forgets it (its
     * stored id and the order, which leaves no active order when it was the active one).
     */
    public void deleteOrderById(long orderId) throws IOException {
        OrderHelper.readData(ApiClient.getInstance().deleteOrder(token(), orderId));
        PendingIdsStore.deleteOrderId(orderId);
        for (CreatedOrder order : CreatedOrders.getInstance().getOrders()) {
            if (order.getOrderId() == orderId) {
                CreatedOrders.getInstance().remove(order);
            }
        }
    }

    /**
     * Refuses the crew offered for the active order.
     */
    public void rejectCrew(long crewId) throws IOException {
        CreatedOrder order = CreatedOrders.getInstance().getActive();
        if (order == null) {
            throw new IOException("no order");
        }
        OrderHelper.readData(ApiClient.getInstance().rejectCrew(token(), order.getOrderId(), crewId));
    }

    /**
     * The crew search runs while the active order is new or queued.
     */
    public boolean isCrewSearchActive() {
        CreatedOrder order = CreatedOrders.getInstance().getActive();
        return order != null && ("new".equals(order.getState()) || "in_queue".equals(order.getState()));
    }

    /* Details and track */

    /**
     * The order's details as the server's JSON text.
     */
    public String fetchOrderDetailsById(long orderId) throws IOException {
        return String.valueOf(OrderHelper.readData(ApiClient.getInstance().getOrderDetails(token(), orderId)));
    }

    /**
     * The order's route as the server's JSON text.
     */
    public String fetchTrack(String token, long orderId) throws IOException {
        return String.valueOf(OrderHelper.readData(ApiClient.getInstance().getOrderTrack(token, orderId)));
    }

    /**
     * The chat messages of a finished order.
     */
    public ArrayList<ChatMessage> getOrderHistory(long orderId) {
        try {
            JsonElement data = OrderHelper.readData(ApiClient.getInstance().getChatHistory(token(), orderId));
            JsonElement list = data != null && data.isJsonObject() ? data.getAsJsonObject().get("messages") : data;
            ArrayList<ChatMessage> messages = new ArrayList<>();
            if (list != null && list.isJsonArray()) {
                Gson gson = new Gson();
                for (JsonElement item : list.getAsJsonArray()) {
                    if (item != null && item.isJsonObject()) {
                        messages.add(gson.fromJson(item, ChatMessage.class));
                    }
                }
            }
            return messages;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /* Auction */

    public Boolean checkAuctionRequest(String token, AuctionRequestParam param) {
        try {
            OrderHelper.readData(ApiClient.getInstance().checkAuctionRequest(token, param));
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Boolean startAuctionRequest(String token, AuctionRequestParam param) {
        try {
            OrderHelper.readData(ApiClient.getInstance().startAuctionRequest(token, param));
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /* Payment */

    public List<CardForStorage> getBoundCards() {
        return PaymentsController.getInstance().getSavedCards();
    }

    public boolean containsCard(String cardId, List<CardForStorage> cards) {
        if (cardId == null || cards == null) {
            return false;
        }
        for (CardForStorage card : cards) {
            if (card != null && cardId.equals(card.getCardId())) {
                return true;
            }
        }
        return false;
    }

    public boolean isPaymentRequired() {
        return FeatureFlags.isPaymentRequired();
    }

    public boolean isBankCardRequired() {
        return FeatureFlags.isBankCardRequired();
    }

    public boolean isCardBindingAvailable() {
        return FeatureFlags.isCardBindingEnabled();
    }

    public boolean isCardPaymentAvailable() {
        return FeatureFlags.isCardPaymentEnabled() && !PaymentsController.getInstance().isCashlessOnly();
    }

    /**
     * Cash is refused when only bank transfer is allowed or a bound card is required.
     */
    public boolean isCashAvailable() {
        return !PaymentsController.getInstance().isCashlessOnly() && !FeatureFlags.isBankCardRequired();
    }

    /**
     * Special-transport crew types are not paid in cash.
     */
    public boolean isCashAvailableFor(int crewTypeId) {
        CrewType type = CrewTypeManager.getInstance().getCrewType(crewTypeId);
        return isCashAvailable() && (type == null || !type.isJaldaTo());
    }

    /**
     * The estimate asks for the route when the taxi service shows routes.
     */
    public boolean needsRoute() {
        return FeatureFlags.isRouteEnabled();
    }

    /* Kept on the device */

    private static String key(String name, String orderId, String userKey) {
        return PREFIX + name + "_" + userKey + "_" + orderId;
    }

    public void markOrderRead(String orderId, String userKey) {
        PreferenceStorage.putBoolean(key("read", orderId, userKey), true);
    }

    /**
     * Keeps the requirements (JSON array text) chosen for the order.
     */
    public void saveRequirements(String json, String orderId, String userKey) {
        PreferenceStorage.putString(key("requirements", orderId, userKey), json != null ? json : "");
    }

    /**
     * The requirements text saved for the order, null when none.
     */
    public String getStoredText(String orderId, String userKey) {
        String text = PreferenceStorage.getString(key("requirements", orderId, userKey));
        return text.isEmpty() ? null : text;
    }
}
