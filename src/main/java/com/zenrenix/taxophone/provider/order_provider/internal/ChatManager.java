package com.zenrenix.taxophone.provider.order_provider.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import features.FeatureFlags;
import network.ApiException;
import preferences.PreferenceStorage;

/**
 * The chat between the client and the driver of an order. Per order and user it keeps on the
 * device the id of the newest message seen, the id of the last message read and whether the chat
 * is open, closed or delivered. In history mode (a finished order) the stored ids stay as they are.
 */
public class ChatManager {
    /** Delay and period of the chat polling, ms. */
    public static final long POLL_DELAY = 0L;
    public static final long POLL_PERIOD = 5000L;
    /** Messages one history request brings. */
    public static final int HISTORY_PAGE_SIZE = 20;
    public static final int MAX_MESSAGE_LENGTH = 500;

    private static final String PREFIX = "chat_";

    private ChatView.MessagesListener listener;
    private ChatView.WorkMode workMode = ChatView.WorkMode.STATE;

    public void setListener(ChatView.MessagesListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(ChatView.WorkMode workMode) {
        this.workMode = workMode != null ? workMode : ChatView.WorkMode.STATE;
    }

    private boolean isHistory() {
        return workMode == ChatView.WorkMode.HISTORY;
    }

    public boolean isChatEnabled() {
        return FeatureFlags.isChatAllowed();
    }

    public int getMaxMessageLength() {
        return MAX_MESSAGE_LENGTH;
    }

    /* Network */

    /**
     * true once the server took the message.
     */
    public Boolean sendMessage(String token, String userKey, ChatMessage message, long orderId) throws IOException {
        OrderHelper.readData(ApiClient.getInstance().sendChatMessage(token, userKey, orderId, message));
        return true;
    }

    /**
     * The order's messages newer than lastId (all with 0).
     */
    private List<ChatMessage> requestMessages(String token, String userKey, long orderId, long lastId)
            throws IOException {
        JsonElement data = OrderHelper.readData(
                ApiClient.getInstance().getChatMessages(token, userKey, orderId, lastId));
        JsonElement list = data != null && data.isJsonObject() ? data.getAsJsonObject().get("messages") : data;
        List<ChatMessage> messages = new ArrayList<>();
        if (list != null && list.isJsonArray()) {
            Gson gson = new Gson();
            for (JsonElement item : list.getAsJsonArray()) {
                if (item != null && item.isJsonObject()) {
                    messages.add(gson.fromJson(item, ChatMessage.class));
                }
            }
        }
        return messages;
    }

    /**
     * A newer message than the stored newest one is stored (not in history mode) and told to the
     * listener on the main thread.
     */
    private long onMessages(List<ChatMessage> messages, long orderId, String userKey, long lastId) {
        long newest = lastId;
        for (ChatMessage message : messages) {
            if (message != null && message.getId() > newest) {
                newest = message.getId();
            }
        }
        if (newest > getLastMessageId(orderId, userKey) && !isHistory()) {
            PreferenceStorage.putLong(key("last_message", orderId, userKey), newest);
            ChatView.MessagesListener current = listener;
            if (current != null) {
                new Handler(Looper.getMainLooper()).post(current::onNewMessages);
            }
        }
        return newest;
    }

    /**
     * Polls for messages newer than lastId; gives the id of the newest message (lastId when there
     * is none). Transport failures come as ApiException with code -1000.
     */
    public Long fetchMessages(String token, String userKey, long orderId, long lastId) throws ApiException {
        try {
            return onMessages(requestMessages(token, userKey, orderId, lastId), orderId, userKey, lastId);
        } catch (ApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ApiException(-1000, e.getMessage());
        }
    }

    /**
     * All messages of the order.
     */
    public List<ChatMessage> fetchChats(String token, String userKey, long orderId) throws IOException {
        List<ChatMessage> messages = requestMessages(token, userKey, orderId, 0L);
        onMessages(messages, orderId, userKey, 0L);
        return messages;
    }

    /* Stored state */

    private static String key(String name, long orderId, String userKey) {
        return PREFIX + name + "_" + userKey + "_" + orderId;
    }

    public long getLastMessageId(long orderId, String userKey) {
        return PreferenceStorage.getLong(key("last_message", orderId, userKey), 0L);
    }

    public void setLastMessageId(long messageId, long orderId, String userKey) {
        if (!isHistory()) {
            PreferenceStorage.putLong(key("last_message", orderId, userKey), messageId);
        }
    }

    public long getLastReadId(long orderId, String userKey) {
        return PreferenceStorage.getLong(key("last_read", orderId, userKey), 0L);
    }

    public void setLastReadId(long messageId, long orderId, String userKey) {
        if (!isHistory()) {
            PreferenceStorage.putLong(key("last_read", orderId, userKey), messageId);
        }
    }

    /**
     * A message newer than the last one read is stored.
     */
    public boolean hasNewMessages(long orderId, String userKey) {
        return getLastMessageId(orderId, userKey) > getLastReadId(orderId, userKey);
    }

    /**
     * Everything stored counts as read.
     */
    public void markChatRead(long orderId, String userKey) {
        setLastReadId(getLastMessageId(orderId, userKey), orderId, userKey);
    }

    /**
     * The newest stored message reached the client.
     */
    public void markChatDelivered(long orderId, String userKey) {
        PreferenceStorage.putLong(key("delivered", orderId, userKey), getLastMessageId(orderId, userKey));
    }

    public void markChatClosed(long orderId, String userKey) {
        PreferenceStorage.putBoolean(key("opened", orderId, userKey), false);
        PreferenceStorage.putBoolean(key("closed", orderId, userKey), true);
    }

    public void setChatOpened(long orderId, String userKey, boolean opened) {
        PreferenceStorage.putBoolean(key("opened", orderId, userKey), opened);
        if (opened) {
            PreferenceStorage.remove(key("closed", orderId, userKey));
        }
    }
}
