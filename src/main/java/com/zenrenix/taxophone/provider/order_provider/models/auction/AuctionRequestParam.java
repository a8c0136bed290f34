package com.zenrenix.taxophone.provider.order_provider.models.auction;

import com.google.gson.annotations.SerializedName;

/**
 * The price the client offers drivers for an order in auction mode.
 */
public class AuctionRequestParam {

    @SerializedName("order_id")
    private long orderId;
    @SerializedName("price")
    private int price;

    public AuctionRequestParam(long orderId, int price) {
        this.orderId = orderId;
        this.price = price;
    }

    public long getOrderId() {
        return orderId;
    }

    public int getPrice() {
        return price;
    }

    /**
     * The crew whose offer the bid answers; 0 for a bid on the order's price alone.
     */
    @SerializedName("crew_id")
    private long crewId;

    public long getCrewId() {
        return crewId;
    }

    /**
     * Accepts the crew's offer of the price.
     */
    public AuctionRequestParam(long orderId, int price, long crewId) {
        this(orderId, price);
        this.crewId = crewId;
    }
}
