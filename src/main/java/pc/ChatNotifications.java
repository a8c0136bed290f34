package pc;

/**
 * A chat message notification the client tapped: the crew screen opens the chat of that order
 * the next time it shows, once.
 */
public class ChatNotifications {

    private static ChatNotifications instance;
    private String chatRequest;

    public static synchronized ChatNotifications getInstance() {
        if (instance == null) {
            instance = new ChatNotifications();
        }
        return instance;
    }

    public synchronized boolean isChatRequested() {
        return chatRequest != null;
    }

    /**
     * The order id whose chat is to be opened; null clears the request.
     */
    public synchronized void setChatRequest(String orderId) {
        this.chatRequest = orderId;
    }
}
