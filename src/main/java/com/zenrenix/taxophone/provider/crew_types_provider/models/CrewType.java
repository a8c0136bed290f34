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
import crewtypes.CrewTypeManager;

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
    public static Bitmap getMarkerImage(int iconId) {
        return tintedArt(MARKER_IMAGES, R.drawable.ic_crew_marker, iconId);
    }

    /**
     * The art in the colour of the map icon id, made once per id and kept in the cache. Null when
     * the art can't be loaded.
     */
    private static synchronized Bitmap tintedArt(Map<Integer, Bitmap> cache, int artId, int iconId) {
        Bitmap image = cache.get(iconId);
        if (image == null) {
            Bitmap art = BitmapFactory.decodeResource(TaxophoneApplication.instance().getResources(), artId);
            if (art == null) {
                return null;
            }
            image = Bitmap.createBitmap(art.getWidth(), art.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int color = MARKER_COLORS[Math.floorMod(iconId, MARKER_COLORS.length)];
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            new Canvas(image).drawBitmap(art, 0, 0, paint);
            cache.put(iconId, image);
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

    /** A group of crew types shown as one entry of the list; its members name it as super group. */
    public static final String KIND_SUPER_GROUP = "super_group";
    /** A partner whose offer is shown in the partner's own frame. */
    public static final String KIND_FRAME_PARTNER = "frame_partner";

    /**
     * The kind of crew group, as the crew type list and the tariff badges tell them apart.
     */
    public enum CrewGroupProperties {
        NORMAL,
        SUPER_GROUP,
        BUSES,
        DELIVERY,
        PARTNER,
        FRAME_PARTNER
    }

    /** The lowest price of a trip in this class (its "from" price); 0 or less when not given. */
    @SerializedName("min_cost")
    private double minCost;
    /** The class offers combined orders: sharing the crew with another order on the way. */
    @SerializedName("use_combined_orders")
    private boolean useCombinedOrders;
    /** Whether the list shows a price for this class at all. */
    @SerializedName("show_estimate")
    private boolean showEstimate = true;
    /** The partner's picture (an http(s) address); null when there is none. */
    @SerializedName("img_path")
    private String imgPath;
    /** Made on the device (a transport route shown as a crew type), not sent by the service. */
    private transient boolean fake;

    /**
     * The group the crew type's kind belongs to; special transport counts as normal.
     */
    public CrewGroupProperties getCrewGroupProperties() {
        switch (getKind()) {
            case KIND_SUPER_GROUP:
                return CrewGroupProperties.SUPER_GROUP;
            case KIND_BUS:
                return CrewGroupProperties.BUSES;
            case KIND_DELIVERY:
                return CrewGroupProperties.DELIVERY;
            case KIND_PARTNER:
                return CrewGroupProperties.PARTNER;
            case KIND_FRAME_PARTNER:
                return CrewGroupProperties.FRAME_PARTNER;
            default:
                return CrewGroupProperties.NORMAL;
        }
    }

    /**
     * Sets the kind that belongs to the group; NORMAL makes a usual taxi class.
     */
    public void setCrewGroupProperties(CrewGroupProperties properties) {
        if (properties == null) {
            properties = CrewGroupProperties.NORMAL;
        }
        switch (properties) {
            case SUPER_GROUP:
                kind = KIND_SUPER_GROUP;
                break;
            case BUSES:
                kind = KIND_BUS;
                break;
            case DELIVERY:
                kind = KIND_DELIVERY;
                break;
            case PARTNER:
                kind = KIND_PARTNER;
                break;
            case FRAME_PARTNER:
                kind = KIND_FRAME_PARTNER;
                break;
            default:
                kind = KIND_NORMAL;
                break;
        }
    }

    public boolean isSuperGroup() {
        return KIND_SUPER_GROUP.equals(kind);
    }

    public boolean isNormalOrBusType() {
        return isNormalType() || isBusType();
    }

    /**
     * Delivery and partner classes take no destination from the client: the order's
     * destinations are dropped when one is chosen.
     */
    public boolean isNoDestinationType() {
        return isDeliveryType() || isPartnerType();
    }

    /**
     * The name of the super group the crew type is shown in: its own name for a super group, the
     * group's name for a member, null for a crew type on its own or a group that is not offered.
     */
    public String getSuperGroupName() {
        if (isSuperGroup()) {
            return name;
        }
        if (superGroupId == null) {
            return null;
        }
        CrewType group = CrewTypeManager.getInstance().getCrewType(superGroupId);
        return group != null ? group.getName() : null;
    }

    /**
     * The super group's id; null for a crew type on its own.
     */
    public Integer getSuperGroupId() {
        return superGroupId;
    }

    public double getMinCost() {
        return minCost;
    }

    public boolean isUseCombinedOrders() {
        return useCombinedOrders;
    }

    public boolean needToShowEstimate() {
        return showEstimate;
    }

    public String getImgPath() {
        return imgPath;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    public void setCrewTypeId(Integer crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEstimateIsFinal(boolean estimateIsFinal) {
        this.estimateIsFinal = estimateIsFinal;
    }

    private static final Map<Integer, Bitmap> IMAGES_3D = new HashMap<>();

    /**
     * The car picture the crew type list shows for a map icon id: the car art in the id's colour
     * (the colours of the map markers), made once per id. Null when the art can't be loaded.
     */
    public static Bitmap get3DImage(int iconId) {
        return tintedArt(IMAGES_3D, R.drawable.ic_crew_type_car, iconId);
    }
}
