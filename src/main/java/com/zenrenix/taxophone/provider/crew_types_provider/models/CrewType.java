package com.zenrenix.taxophone.provider.crew_types_provider.models;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import java.util.HashMap;
import java.util.Map;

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

    /** Auction price bounds of the crew type; 0 or less leaves that side open. */
    @SerializedName("min_auction_cost")
    private double minAuctionCost;
    @SerializedName("max_auction_cost")
    private double maxAuctionCost;
    /** The client must accept the crew type's offer (agreement) before ordering it. */
    @SerializedName("use_client_agreement")
    private boolean useClientAgreement;
    @SerializedName("agreement_offer_url")
    private String agreementOfferUrl;
    @SerializedName("offer_text")
    private String offerText;
    /** Only addresses picked from the search (with coordinates) are taken. */
    @SerializedName("strict_addresses")
    private boolean strictAddresses;
    /** Both the departure and the destination must be given. */
    @SerializedName("addresses_required")
    private boolean addressesRequired;

    public double getMinAuctionCost() {
        return minAuctionCost;
    }

    public double getMaxAuctionCost() {
        return maxAuctionCost;
    }

    public boolean isUseClientAgreement() {
        return useClientAgreement;
    }

    /** The full text of the offer, an http(s) address; null when there is none. */
    public String getAgreementOfferUrl() {
        return agreementOfferUrl;
    }

    /** The short offer text shown in the agreement dialog. */
    public String getOfferText() {
        return offerText;
    }

    public boolean isStrictAddresses() {
        return strictAddresses;
    }

    public boolean isAddressesRequired() {
        return addressesRequired;
    }

    /**
     * Whether the cost shown for this crew type before ordering is the final price (false: an
     * estimate, shown with "~").
     */
    @SerializedName("estimate_is_final")
    private boolean estimateIsFinal;

    public boolean isEstimateIsFinal() {
        return estimateIsFinal;
    }

    /** The step of the auction price's plus and minus buttons; 0 or less: no buttons. */
    @SerializedName("auction_cost_step")
    private double auctionCostStep;
    /** Requirements the crew type includes at no cost on a trip without stops. */
    @SerializedName("free_requirement_ids")
    private List<Integer> freeRequirementIds;

    public double getAuctionCostStep() {
        return auctionCostStep;
    }

    /**
     * Never null.
     */
    public List<Integer> getFreeRequirementIds() {
        return freeRequirementIds != null ? freeRequirementIds : new ArrayList<>();
    }

    /** The icon set entry the map draws crews of this type with; 0 or less when none is set. */
    @SerializedName("map_icon_id")
    private int crewMapIconId;

    public int getCrewMapIconId() {
        return crewMapIconId;
    }

    /** Marker colours by map icon id, so car classes differ on the map; ids past the end wrap. */
    private static final int[] MARKER_COLORS = {
            0xFF212121, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFFE53935, 0xFF00897B, 0xFF6D4C41
    };
    private static final Map<Integer, Bitmap> MARKER_IMAGES = new HashMap<>();

    /**
     * The crew marker image for a map icon id: the crew marker art in the id's colour, made once
     * per id. Null when the art can't be loaded.
     */
    public static synchronized Bitmap getMarkerImage(int iconId) {
        Bitmap image = MARKER_IMAGES.get(iconId);
        if (image == null) {
            Bitmap art = BitmapFactory.decodeResource(TaxophoneApplication.instance().getResources(),
                    R.drawable.ic_crew_marker);
            if (art == null) {
                return null;
            }
            image = Bitmap.createBitmap(art.getWidth(), art.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int color = MARKER_COLORS[Math.floorMod(iconId, MARKER_COLORS.length)];
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            new Canvas(image).drawBitmap(art, 0, 0, paint);
            MARKER_IMAGES.put(iconId, image);
        }
        return image;
    }

    /**
     * A hidden crew type is not offered on its own; it stands behind another (special transport).
     */
    @SerializedName("hidden")
    private boolean hidden;
    /**
     * The group of crew types this one is shown in; null for a crew type on its own.
     */
    @SerializedName("super_group_id")
    private Integer superGroupId;

    public boolean isHidden() {
        return hidden;
    }

    public boolean isInSuperGroup() {
        return superGroupId != null;
    }

    /**
     * A usual taxi class: not a bus, delivery, partner or special transport type.
     */
    public boolean isNormalType() {
        return KIND_NORMAL.equals(getKind());
    }
}
