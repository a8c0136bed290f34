package com.zenrenix.taxophone.provider.crew_types_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A car class (crew group) the client can order.
 */
public class CrewType {

    public static final String KIND_NORMAL = "normal";
    public static final String KIND_BUS = "bus";
    public static final String KIND_DELIVERY = "delivery";
    public static final String KIND_PARTNER = "partner";
    /**
     * Special transport ordered in bundles (JaldaTo).
     */
    public static final String KIND_JALDA_TO = "jalda_to";

    @SerializedName("id")
    private Integer crewTypeId;
    @SerializedName("name")
    private String name;
    /**
     * One of the KIND_ values; a missing kind is normal.
     */
    @SerializedName("kind")
    private String kind;
    @SerializedName("can_use_auction_orders")
    private boolean canUseAuctionOrders;

    public CrewType() {
    }

    public CrewType(Integer crewTypeId, String name, String kind) {
        this.crewTypeId = crewTypeId;
        this.name = name;
        this.kind = kind;
    }

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind != null ? kind : KIND_NORMAL;
    }

    public boolean isBusType() {
        return KIND_BUS.equals(kind);
    }

    public boolean isDeliveryType() {
        return KIND_DELIVERY.equals(kind);
    }

    public boolean isPartnerType() {
        return KIND_PARTNER.equals(kind);
    }

    public boolean isJaldaTo() {
        return KIND_JALDA_TO.equals(kind);
    }

    public boolean canUseAuctionOrders() {
        return canUseAuctionOrders;
    }

    /**
     * Crew types are the same when their ids are.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CrewType)) return false;
        Integer otherId = ((CrewType) other).crewTypeId;
        return crewTypeId != null ? crewTypeId.equals(otherId) : otherId == null;
    }

    @Override
    public int hashCode() {
        return crewTypeId != null ? crewTypeId : 0;
    }
}
