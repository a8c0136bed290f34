package com.zenrenix.taxophone.provider.orders_history_provider.models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import java.util.ArrayList;
import java.util.List;

/**
 * One finished order of the client's order history.
 */
public class OrdersHistoryItem {

    private long orderId;

    public long getOrderId() {
        return orderId;
    }


    /**
     * The order's addresses: the departure, the stops on the way, the destination.
     */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("track")
    private ArrayList<MapGeoPosition> orderTrack;

    @SerializedName("details")
    private OrderDetails details;

    public AddressAfterCreating getDepartureAddress() {
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    /**
     * The destination: the last address of an order with two or more.
     */
    public AddressAfterCreating getArrivalAddress() {
        return addresses != null && addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /**
     * The stops between the departure and the destination; never null.
     */
    public List<AddressAfterCreating> getStopsAddress() {
        if (addresses == null || addresses.size() < 3) {
            return new ArrayList<>();
        }
        return new ArrayList<>(addresses.subList(1, addresses.size() - 1));
    }

    /**
     * The path the crew drove; null when none was recorded.
     */
    public ArrayList<MapGeoPosition> getOrderTrack() {
        return orderTrack;
    }

    public OrderDetails getHistoryItemDetails() {
        return details;
    }

    /**
     * How an order was paid.
     */
    public enum PaySystem {
        @SerializedName("cash")
        CASH,
        @SerializedName("card")
        CARD,
        @SerializedName("cashless")
        CASHLESS
    }
}
