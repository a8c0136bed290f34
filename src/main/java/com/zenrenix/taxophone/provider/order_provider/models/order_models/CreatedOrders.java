package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide store of created orders, one of which may be the active order (the one the
 * order screen follows). Orders are kept by id: storing an order whose id is known replaces it.
 */
public class CreatedOrders {

    private static CreatedOrders instance;

    private final List<CreatedOrder> orders = new ArrayList<>();
    /**
     * 0 means no active order.
     */
    private long activeOrderId;

    private CreatedOrders() {
    }

    public static synchronized CreatedOrders getInstance() {
        if (instance == null) {
            instance = new CreatedOrders();
        }
        return instance;
    }

    /**
     * Null when no order is active or the active id is not stored.
     */
    public synchronized CreatedOrder getActive() {
        if (activeOrderId == 0L) {
            return null;
        }
        return find(activeOrderId);
    }

    /**
     * Stores the order (replacing the one with its id) and makes it the active order. Null does
     * nothing.
     */
    public synchronized void set(CreatedOrder order) {
        if (order == null) {
            return;
        }
        put(order);
        activeOrderId = order.getOrderId();
    }

    /**
     * Replaces the stored orders with ones built from these states. The active id is kept, so the
     * active order becomes the new one with that id, or none when the list lacks it. The app's
     * own data on an order that stays (track, time zone, refusals, answers) is carried over.
     */
    public synchronized void set(List<OrderForStateResponse> states) {
        List<CreatedOrder> previous = new ArrayList<>(orders);
        orders.clear();
        if (states == null) {
            return;
        }
        for (OrderForStateResponse state : states) {
            if (state == null) {
                continue;
            }
            CreatedOrder order = new CreatedOrder(state);
            for (CreatedOrder old : previous) {
                if (old.getOrderId() == order.getOrderId()) {
                    carryOver(old, order);
                    break;
                }
            }
            put(order);
        }
    }

    /**
     * Makes the order with this id active, creating it from the given data when it is not stored
     * yet (a new order whose first state has not arrived).
     */
    public synchronized void setActive(long orderId, int clientId, List<AddressAfterCreating> addresses,
                                       boolean restored, boolean shared) {
        CreatedOrder order = find(orderId);
        if (order == null) {
            order = new CreatedOrder(orderId, clientId, addresses);
            orders.add(order);
        }
        order.setRestored(restored);
        order.setShared(shared);
        activeOrderId = orderId;
    }

    /**
     * No order is active afterwards; the stored orders stay.
     */
    public synchronized void clearActive() {
        activeOrderId = 0L;
    }

    /**
     * Removes the order with the same id. Removing the active order leaves none active.
     */
    public synchronized void remove(CreatedOrder order) {
        if (order == null) {
            return;
        }
        CreatedOrder stored = find(order.getOrderId());
        if (stored != null) {
            orders.remove(stored);
        }
        if (activeOrderId == order.getOrderId()) {
            activeOrderId = 0L;
        }
    }

    /**
     * A copy of the stored orders, in the order they were stored.
     */
    public synchronized List<CreatedOrder> getOrders() {
        return new ArrayList<>(orders);
    }

    /**
     * The orders created from this app, that is neither opened from a link shared by someone else
     * nor restored from storage.
     */
    public synchronized List<CreatedOrder> getTaxophoneOrders() {
        List<CreatedOrder> own = new ArrayList<>();
        for (CreatedOrder order : orders) {
            if (!order.isShared() && !order.isRestored()) {
                own.add(order);
            }
        }
        return own;
    }

    private CreatedOrder find(long orderId) {
        for (CreatedOrder order : orders) {
            if (order.getOrderId() == orderId) {
                return order;
            }
        }
        return null;
    }

    private void put(CreatedOrder order) {
        for (int index = 0; index < orders.size(); index++) {
            if (orders.get(index).getOrderId() == order.getOrderId()) {
                orders.set(index, order);
                return;
            }
        }
        orders.add(order);
    }

    private static void carryOver(CreatedOrder from, CreatedOrder to) {
        to.setRestored(from.isRestored());
        to.setShared(from.isShared());
        if (to.getDepartureTimezone() == null) {
            to.setDepartureTimezone(from.getDepartureTimezone());
        }
        to.setTrack(from.getTrack());
        to.setRefusedList(from.getRefusedList());
        to.setFinishOrderAnswers(from.getFinishOrderAnswers());
        to.setFinishOrderAnswersAttrs(from.getFinishOrderAnswersAttrs());
        to.setCorrectedOrderCreateTime(from.getCorrectedOrderCreateTime());
        to.setCorrectedLocation(from.getCorrectedLocation());
        to.setSpecifiedLocation(from.getSpecifiedLocation());
    }
}
