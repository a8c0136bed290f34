package cache;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Order details seen by order id during this launch. Cleared when the taxi service changes, since
 * another service's orders are not the user's here.
 */
public class OrderCache {

    private static final Map<Long, JsonObject> ORDERS = new HashMap<>();

    public static synchronized void put(long orderId, JsonObject details) {
        ORDERS.put(orderId, details);
    }

    public static synchronized JsonObject get(long orderId) {
        return ORDERS.get(orderId);
    }

    public static synchronized void clear() {
        ORDERS.clear();
    }
}
