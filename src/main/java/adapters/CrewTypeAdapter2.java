/*
 * Shows the available crew types as a RecyclerView list: each row gets a name, an icon, a hint
 * icon, price texts and a selection highlight. Selection state is kept in two places: the
 * adapter's own selectedCrewType field, and the CrewTypeManager singleton that the row-binding
 * code reads through getSelectedCrewType. Taps go through selectCrewType, which tells the listener
 * either that a new type was chosen or that the current one was tapped again and confirmed.
 * Binding runs header, prices, selector fade and dimming in that order. A placeholder mode can
 * stand in for the prices.
 */
package adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;

import base.AdapterBase;
import client.ClientInfoManager;
import crewtypes.CrewTypeManager;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import routes.RouteManager;
import settings.AppSettings;
import app.jaldato.JaldaToController;
import df.CollectionUtils;
import df.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The row holders are inner instances and write several adapter fields (selectedCrewType,
 * costItems, lastCost, costLimit, placeholderShown), so those fields hold whatever the most
 * recently bound row left there, not one value per row.
 */
public class CrewTypeAdapter2 extends AdapterBase {

    /**
     * Raw list of CrewType items, cast at each use. setCrewTypes swaps a null argument for an
     * empty list, so this field stays non-null unless replaced by other means.
     */
    @NonNull
    private List crewTypes = new ArrayList();
    /**
     * The last type chosen through selectCrewType, or by toggleViews when a selected row is bound.
     * selectCrewType compares a tap against it to tell a confirming second tap from a new choice.
     * It is cleared after a confirmation and by reset.
     */
    private CrewType selectedCrewType;
    /**
     * When true, every full run of bindPrices ends by showing the grey placeholders instead of the
     * price texts.
     */
    private boolean hideEstimates;
    /**
     * Either set by setContext or taken from the parent in onCreateViewHolder. The margin and
     * colour code null-checks it, but the drawable lookups pass it to BitmapUtils as is.
     */
    private Context context;
    /**
     * Refilled from the preliminary info's cost items each time bindPrices reads that info. It is
     * cleared first, so it holds only the latest list.
     */
    private final List costItems = new ArrayList<>();
    /**
     * Reset to 0 whenever bindPrices reads preliminary info, together with costLimit.
     */
    private double lastCost;
    /**
     * Set to PaymentCoordinator's auction cost whenever bindPrices reads preliminary info.
     */
    private double costLimit;
    /**
     * Written by the holders' showPlaceholders and hidePlaceholders, so it reflects the last
     * holder that changed its placeholders.
     */
    private boolean placeholderShown;
    private CrewTypeListener listener;
    /**
     * Resolved once when the class loads, so the application instance must already exist then. It
     * is used with String.format and one argument, the formatted amount.
     */
    private static final String minimalCostFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);
    /**
     * When true, getItemViewType never returns the combined view types and canUseCombinedOrders is
     * false.
     */
    private boolean combinedDisabled;
    /**
     * Whether the last selection came from the combined tap area. selectCrewType compares it so
     * that switching between plain and combined on the same type counts as a change.
     */
    private boolean combinedSelected;
    /**
     * Only stored and returned by this class.
     */
    private boolean highlighted;

    @NonNull
    public List getCrewTypes() {
        return crewTypes;
    }

    public double getLastCost() {
        return lastCost;
    }

    public double getCostLimit() {
        return costLimit;
    }

    /**
     * Priority order: a selected route wins and is turned into a fresh synthetic crew type on
     * every call. Failing that, when destinations are enabled, the manager's destinations crew
     * type for the current client is used. Otherwise the manager's selected type is returned. If a
     * route is flagged as selected but the route object is null, the code falls through to the
     * manager's selection.
     */
    public CrewType getSelectedCrewType() {
        // If there is a selected route we want to return a crew type which represents it
        if (RouteManager.getInstance().isRouteSelected()) {
            Route route = RouteManager.getInstance().getSelectedRoute();
            if (route != null) {
                return createCrewTypeFromRoute(route);
            }
        } else if (JaldaToController.getInstance().isDestinationsEnabled()) {
            ClientInfo currentClientInfo = ClientInfoManager.getInstance().getClientInfo();
            return CrewTypeManager.getInstance().getJaldaToCrewType(currentClientInfo);
        }

        return CrewTypeManager.getInstance().getSelectedCrewType();
    }

    public boolean isHideEstimates() {
        return hideEstimates;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isPlaceholderShown() {
        return placeholderShown;
    }

    /**
     * A null type is ignored. Tapping the same normal, bus or delivery type twice with the same
     * combined choice confirms it. For example, first tap (field null) goes to the change branch
     * and stores the type; second tap matches by id and flag, so onCrewTypeConfirmed fires and the
     * field is cleared, and a third tap counts as a new change. A repeated tap on another kind of
     * type that is equal and not a super group does nothing.
     */
    public void selectCrewType(@Nullable CrewType crewType, boolean hasSelectedCombined) {

        if (crewType == null) {
            return;
        }

        // Written to the manager before any branch runs, even when the tap ends up confirming or
        // doing nothing. Combined is only on when it was both requested and supported by the type.
        CrewTypeManager.getInstance().setUseCombinedOrders(hasSelectedCombined && crewType.isUseCombinedOrders());

        CrewType currentCrewType = this.selectedCrewType;

        if (currentCrewType != null &&
                currentCrewType.getCrewTypeId().equals(crewType.getCrewTypeId()) &&
                (crewType.isNormalOrBusType() || crewType.isDeliveryType()) &&
                this.combinedSelected == hasSelectedCombined) {

            // Without a listener the confirm branch changes nothing, so the stored selection and
            // combined flag stay as they were.
            if (listener != null) {
                listener.onCrewTypeConfirmed(crewType);
                selectedCrewType = null;
                this.combinedSelected = hasSelectedCombined;
            }

        } else if (currentCrewType == null ||
                !currentCrewType.equals(crewType) ||
                crewType.isSuperGroup() ||
                currentCrewType.equals(crewType) && this.combinedSelected != hasSelectedCombined) {

            selectedCrewType = crewType;
            this.combinedSelected = hasSelectedCombined;

            // The listener always gets onSelectionCleared before onCrewTypeChanged.
            if (listener != null) {
                listener.onSelectionCleared();
                listener.onCrewTypeChanged(crewType);
            }
        }
    }

    /**
     * Clears only this adapter's record. The manager's selection and combined flag are left
     * untouched.
     */
    public void reset() {
        this.selectedCrewType = null;
        this.combinedSelected = false;
    }

    public void setHideEstimates(boolean hideEstimates) {
        this.hideEstimates = hideEstimates;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Stores the given reference. No change notification is sent here, so the RecyclerView redraws
     * only when notified elsewhere.
     */
    public void setCrewTypes(List crewTypes) {
        this.crewTypes = (crewTypes == null)
                ? new ArrayList() : crewTypes;
    }

    public void setListener(CrewTypeListener listener) {
        this.listener = listener;
    }

    public void setCombinedDisabled(boolean combinedDisabled) {
        this.combinedDisabled = combinedDisabled;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public int getItemCount() {
        return (crewTypes != null)
                ? crewTypes.size()
                : 0;
    }

    /**
     * Reads the selection from the manager rather than this adapter's field. The returned ordinal
     * values 0, 1 and 2 are turned back into layouts by ViewType.fromCode. For example, if the
     * client allows combined orders and this type supports them, and the type's id matches the
     * manager's selection while the manager reports combined selected, the result is
     * COMBINED_SELECTED (1); with a different id it is COMBINED_UNSELECTED (2).
     */
    @Override
    public int getItemViewType(int position) {

        if (!CollectionUtils.isEmpty(crewTypes)) {
            CrewType crewType = (CrewType) crewTypes.get(position);
            CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            boolean selectCombined = CrewTypeManager.getInstance().isCombinedSelected();

            // The client-level check comes before any per-type check. With no client info, or
            // combinedDisabled set, every row is ORDINAL.
            if (!canUseCombinedOrders()) {
                return ViewType.ORDINAL.ordinal();
            }

            if (crewType != null &&
                    crewType.isUseCombinedOrders() &&
                    !combinedDisabled) {

                if (selectedCrewType != null &&
                        crewType.getCrewTypeId().equals(selectedCrewType.getCrewTypeId()) &&
                        selectCombined) {

                    return ViewType.COMBINED_SELECTED.ordinal();

                } else {
                    return ViewType.COMBINED_UNSELECTED.ordinal();
                }
            }
        }

        return ViewType.ORDINAL.ordinal();
    }

    /**
     * The adapter's context is filled from the parent only when none was set, so a context set
     * earlier takes precedence.
     */
    @Override
    public CrewTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (context == null) {
            this.context = parent.getContext();
        }

        // Default layout, used for ORDINAL and for any code that fromCode does not map to a
        // combined type.
        int layoutId = R.layout.list_item_crew_type_new;

        ViewType type = ViewType.fromCode(viewType);

        if (type != null) {
            switch (type) {
                case COMBINED_SELECTED:
                    layoutId = R.layout.list_item_crew_type_combined_selected;
                    break;
                case COMBINED_UNSELECTED:
                    layoutId = R.layout.list_item_crew_type_combined_unselected;
                    break;
            }
        }

        // Inflated with attachToRoot false so that the RecyclerView itself adds the row.
        @SuppressLint("InflateParams")
        final View item = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        return new CrewTypeViewHolder(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CrewTypeViewHolder) holder, position);
    }

    /**
     * Every bind marks the holder as not recyclable, so rows leaving the screen are not put back
     * into the reuse pool. The position is used without a range check and must be valid for
     * crewTypes.
     */
    public void bindItem(CrewTypeViewHolder holder, int position) {
        holder.setIsRecyclable(false);
        final CrewType crewType = (CrewType) crewTypes.get(position);
        holder.bind(crewType);
    }

    /**
     * The ordinal values are the view-type codes, and fromCode maps 1 and 2 back by hand.
     * Reordering or inserting constants would break that mapping.
     */
    private enum ViewType {
        ORDINAL,
        COMBINED_SELECTED,
        COMBINED_UNSELECTED;

        /**
         * Any code other than 1 or 2 maps to ORDINAL, so this never returns null.
         */
        public static ViewType fromCode(int code) {
            switch (code) {
                case 1:
                    return COMBINED_SELECTED;
                case 2:
                    return COMBINED_UNSELECTED;
                default:
                    return ORDINAL;
            }
        }
    }

    /**
     * Holds the views of one row. The combined-* views exist only in the combined layouts and are
     * null in the plain layout, which is why the code null-checks them. The placeholder views are
     * used without null checks.
     */
    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {

        /**
         * One interpolator shared by all fade animations of this row.
         */
        private final AccelerateInterpolator interpolator = new AccelerateInterpolator();

        private final ImageView crewImage;
        private final ImageView incImage;
        private final TextView typeName;
        private final TextView minPrice;
        private final View borderView;
        private final TextView priceWithDiscount;
        private final TextView superTypeName;
        private final View selectorView;
        private final View clickable;

        private final ImageView combinedIncImage;
        private final TextView combinedTypeName;
        private final TextView combinedMinPrice;
        private final TextView combinedPriceWithDiscount;
        private final View combinedBorderView;
        private final View combinedClickable;
        private final View combinedSelectorView;

        private final View minPricePlaceholder;
        private final View priceWithDiscountPlaceholder;
        private final View crewImagePlaceholder;

        /**
         * Colour animators created by showPlaceholders. hidePlaceholders cancels them and only
         * acts when this list is not empty.
         */
        private final List animators = new ArrayList<>();

        public CrewTypeViewHolder(View itemView) {
            super(itemView);

            crewImage = itemView.findViewById(R.id.crew_image);
            incImage = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            borderView = itemView.findViewById(R.id.border_view);
            priceWithDiscount = itemView.findViewById(R.id.price_with_discount);
            superTypeName = itemView.findViewById(R.id.super_type_name);
            selectorView = itemView.findViewById(R.id.selector_view);
            clickable = itemView.findViewById(R.id.clickable);

            combinedIncImage = itemView.findViewById(R.id.combined_inc_image_view);
            combinedTypeName = itemView.findViewById(R.id.combined_type_name);
            combinedMinPrice = itemView.findViewById(R.id.combined_min_price);
            combinedPriceWithDiscount = itemView.findViewById(R.id.combined_price_with_discount);
            combinedBorderView = itemView.findViewById(R.id.combined_border_view);
            combinedClickable = itemView.findViewById(R.id.combined_clickable);
            combinedSelectorView = itemView.findViewById(R.id.combined_selector_view);

            minPricePlaceholder = itemView.findViewById(R.id.min_price_placeholder);
            priceWithDiscountPlaceholder = itemView.findViewById(R.id.price_with_discount_placeholder);
            crewImagePlaceholder = itemView.findViewById(R.id.crew_image_placeholder);
        }

        /**
         * Only a visible view is faded, over 200 ms. The hide listener sets it to GONE and
         * restores alpha to 1 when the fade ends, so a later fadeIn starts from a clean state. A
         * null view is ignored.
         */
        private void fadeOut(View view) {

            if (view != null &&
                    view.getVisibility() == View.VISIBLE) {

                view.clearAnimation();

                view.animate()
                        .alpha(0)
                        .setInterpolator(interpolator)
                        .setListener(createHideListener(view))
                        .setDuration(200).start();
            }
        }

        /**
         * Alpha is set to 0 before the view becomes VISIBLE so that it does not flash at full
         * opacity before the 200 ms fade starts. Views that are already visible, and null views,
         * are left alone.
         */
        private void fadeIn(View view) {

            if (view != null &&
                    view.getVisibility() != View.VISIBLE) {

                view.setAlpha(0);
                view.setVisibility(View.VISIBLE);
                view.clearAnimation();
                view.animate()
                        .alpha(1)
                        .setInterpolator(interpolator)
                        .setDuration(200)
                        .start();
            }
        }

        /**
         * Only onAnimationEnd acts. A cancelled fade leaves the view visible at whatever alpha it
         * reached.
         */
        private Animator.AnimatorListener createHideListener(final View view) {
            return new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            };
        }

        /**
         * ORs the strike-through flag into the existing paint flags, keeping the others. The
         * discount line shows the original price next to the reduced one.
         */
        private void strikeThroughPrice() {
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        /**
         * True only when both the crew type and the current client allow auction orders. Missing
         * client info gives false.
         */
        private boolean canUseAuctionOrders(CrewType crewType) {
            final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
            return crewType != null &&
                    crewType.canUseAuctionOrders() &&
                    clientInfo != null &&
                    clientInfo.canUseAuctionOrders();
        }

        /**
         * Every condition must hold: cost estimates enabled in settings, order details visible, a
         * destination required, the type neither partner nor delivery, a destination with a
         * non-empty title, the order not a selectable pre-cost one, and estimates not hidden. The
         * crew type is dereferenced without a null check. For example, an auction with no
         * destination gets the placeholder address, passes the title check, and has
         * selectableOrder false, so the estimate shows unless hideEstimates is set.
         */
        private boolean shouldShowEstimate(CrewType crewType) {

            boolean should = false;

            if (AppSettings.getInstance().isCostEstimateEnabled()) {

                OrderController orderController = OrderController.getInstance();

                if (orderController.isOrderDetailsVisible()) {

                    if (orderController.isDestinationRequired()) {

                        boolean partnerType = crewType.isPartnerType();

                        if (!partnerType && !crewType.isDeliveryType()) {

                            PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();

                            boolean isAuction = paymentCoordinator.isAuction() || orderController.isAuctionEnabled();
                            // A selectable order is one that allows a pre-cost request and is not
                            // an auction. Such an order suppresses the estimate.
                            boolean selectableOrder = !isAuction && orderController.isPreCostRequestedAllowed();

                            AddressBeforeCreating destination = orderController.getUncreatedOrder().getDestinationAddress();

                            // An auction needs no real destination, a placeholder title lets the estimate show
                            if (isAuction && destination == null) {

                                destination = new AddressBeforeCreating();
                                destination.setTitle("not empty");
                            }

                            if (destination != null &&
                                    !destination.isEmptyTitle() &&
                                    !selectableOrder &&
                                    !hideEstimates) {

                                should = true;
                            }
                        }
                    }
                }
            }

            return should;
        }

        /**
         * The result is never negative; negative costs clamp to 0. For example, a minimum cost of
         * -5 gives 0. With crew selection or auction use available, the cost comes from the
         * preliminary info, and it is 0 when that info is missing. Otherwise it is the type's own
         * minimum cost. A null type gives 0.
         */
        private double getCostFor(CrewType crewType) {

            double cost = 0;

            if (crewType != null) {

                if (OrderController.getInstance().isCrewSelectionAvailable() || canUseAuctionOrders(crewType)) {

                    OrderPreliminaryInfo orderPreliminaryInfo = OrderController.getInstance().getPreliminaryInfo();

                    if (orderPreliminaryInfo != null) {
                        OrderPreliminaryInfo.CrewGroupCost c = orderPreliminaryInfo.getCostForCrewGroup(crewType);
                        cost = Math.max(c.getCost(), 0);
                    }

                } else {
                    cost = Math.max(crewType.getMinCost(), 0);
                }
            }

            return cost;
        }

        /**
         * Returns 0 when nothing is selected. The selection is resolved through the adapter's
         * getSelectedCrewType, so a selected route's id is used when a route is active.
         */
        private int getCurrentCrewTypeId() {

            int id = 0;
            CrewType crewType = getSelectedCrewType();

            if (crewType != null) {
                id = crewType.getCrewTypeId();
            }

            return id;
        }

        /**
         * An empty or null text hides the line with INVISIBLE rather than GONE, so the row keeps
         * its layout space.
         */
        private void setPriceWithDiscountText(String text) {

            if (text != null && !text.isEmpty()) {

                priceWithDiscount.setText(text);
                priceWithDiscount.setVisibility(View.VISIBLE);

            } else {

                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Does nothing in layouts without the combined price view. The flags are built from
         * priceWithDiscount's current flags, with strike-through added when there is text and
         * removed when there is not.
         */
        private void setCombinedPriceText(String text) {

            if (combinedPriceWithDiscount != null) {

                if (text != null && !text.isEmpty()) {

                    combinedPriceWithDiscount.setText(text);
                    combinedPriceWithDiscount.setVisibility(View.VISIBLE);
                    combinedPriceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                } else {

                    combinedPriceWithDiscount.setText(null);
                    combinedPriceWithDiscount.setVisibility(View.INVISIBLE);
                    combinedPriceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
            }
        }

        /**
         * Picks the row's 3D image. With combined orders or notifications enabled: a bus type gets
         * the fixed bus image. A group row whose members include the selection shows the selected
         * member's image. Otherwise the row shows its first member's image. Each of these returns
         * early, so the margin below is not touched. All other cases set the margin and then the
         * type's own image.
         */
        private void bindIcon(CrewType crewType) {

            if (crewType == null) {
                return;
            }

            CrewType selectedCrewType = getSelectedCrewType();

            if (OrderController.getInstance().isCombinedEnabled() ||
                    OrderController.getInstance().isNotificationsEnabled()) {

                // Raw list of group members, cast to CrewType where read.
                List crewTypes = CrewTypeManager.getInstance().getGroupMembers(crewType);

                if (crewType.isBusType()) {
                    crewImage.setImageBitmap(CrewType.get3DImage(12));
                    return;
                }

                // Only non-normal rows, which are groups, borrow the selected member's image. A
                // normal row always falls to the first-member branch or further.
                if (selectedCrewType != null &&
                        !crewType.isNormalOrBusType() &&
                        !crewTypes.isEmpty() &&
                        crewTypes.contains(selectedCrewType)) {

                    crewImage.setImageBitmap(CrewType.get3DImage(selectedCrewType.getCrewMapIconId()));
                    return;

                } else if (!crewTypes.isEmpty() && crewTypes.get(0) != null) {

                    if (((CrewType) crewTypes.get(0)).isBusType()) {
                        crewImage.setImageBitmap(CrewType.get3DImage(12));

                    } else {
                        crewImage.setImageBitmap(CrewType.get3DImage(((CrewType) crewTypes.get(0)).getCrewMapIconId()));
                    }
                    return;
                }
            }

            // SET SPECIAL ICON MARGIN
            ViewGroup.MarginLayoutParams crewImageLayoutParams = (ViewGroup.MarginLayoutParams) crewImage.getLayoutParams();

            // The bottom margin is set on every bind, so a reused view does not keep the margin of
            // a previous type. The dimension is truncated to int, and a null context gives 0.
            if (crewType.isJaldaTo()) {
                crewImageLayoutParams.bottomMargin = (int) (context != null ?
                        context.getResources().getDimension(R.dimen.small_margin) : 0);

            } else {

                crewImageLayoutParams.bottomMargin = (int) (context != null ?
                        context.getResources().getDimension(R.dimen.crew_type_icon_margin) : 0);
            }

            crewImage.setLayoutParams(crewImageLayoutParams);

            // Reached with notifications on only when the group lookup gave no usable first
            // member. The bus check repeats the rule from the group block.
            if (OrderController.getInstance().isNotificationsEnabled()) {

                if (crewType.isBusType()) {
                    crewImage.setImageBitmap(CrewType.get3DImage(12));

                } else {
                    crewImage.setImageBitmap(CrewType.get3DImage(crewType.getCrewMapIconId()));
                }
                return;
            }

            crewImage.setImageBitmap(CrewType.get3DImage(crewType.getCrewMapIconId()));
        }

        /**
         * Sets the title, icon, hint icon and combined label. A super group row shows the selected
         * member's name when the selection belongs to that super group, and "---" otherwise. For
         * example, a super group whose name matches the selection's super group, with a member
         * selected, shows that member's name. selectedType is only filled in that case and then
         * drives the auction check.
         */
        private void bindHeader(CrewType crewType) {

            if (crewType == null) {
                return;
            }

            CrewType selectedType = null;
            OrderController orderController = OrderController.getInstance();

            // Applied on every bind before any price text is set, so the discount line is always
            // struck through.
            strikeThroughPrice();

            if (crewType.isSuperGroup()) {
                CrewType superType = getSuperGroupType();

                if (superType != null) {

                    if (superType.getName().equals(crewType.getName())) {

                        selectedType = getSelectedCrewType();
                        if (selectedType != null) {
                            typeName.setText(selectedType.getName());
                        } else {
                            typeName.setText(crewType.getName());
                        }
                    } else {
                        typeName.setText("---");
                    }

                } else {
                    typeName.setText("---");
                }

            } else {
                typeName.setText(crewType.getName());
            }

            bindIcon(crewType);

            boolean isPrize = isPrize(crewType);
            // When the super group row resolved a selected member, auction support is judged for
            // that member instead of the group.
            boolean isAuction = (selectedType != null)
                    ? orderController.isCrewTypeSupported(selectedType)
                    : orderController.isCrewTypeSupported(crewType);
            boolean increasedTarif = isIncreasedTariff(crewType);
            boolean decreasedTarif = isReducedTariff(crewType);
            boolean isRouteOrder = RouteManager.getInstance().isRouteSelected();

            // Only one hint icon is shown, chosen in this order of precedence: auction, prize,
            // increased tariff, reduced tariff, route order. Without any of them the image is
            // cleared.
            if (isAuction) {
                Drawable auctionImage = BitmapUtils.getDrawable(context, R.drawable.ic_auction);
                incImage.setImageDrawable(auctionImage);

            } else if (isPrize) {
                Drawable prizeImage = BitmapUtils.getDrawable(context, R.drawable.ic_tariff_prize);
                incImage.setImageDrawable(prizeImage);

            } else if (increasedTarif) {
                Drawable image = BitmapUtils.getDrawable(context, R.drawable.icon_tariff_increased);
                incImage.setImageDrawable(image);

            } else if (decreasedTarif) {
                Drawable image = BitmapUtils.getDrawable(context, R.drawable.icon_tariff_decreased);
                incImage.setImageDrawable(image);

            } else if (isRouteOrder) {
                Drawable image = BitmapUtils.getDrawable(context, R.drawable.ic_route_transport);
                incImage.setImageDrawable(image);

            } else {
                incImage.setImageDrawable(null);
            }

            // SET image visibility
            boolean noHintsNeeded = !increasedTarif && !decreasedTarif && !isAuction && !isPrize && !isRouteOrder;
            // INVISIBLE keeps the icon slot so the title does not shift between rows.
            incImage.setVisibility(noHintsNeeded ? View.INVISIBLE : View.VISIBLE);

            // Only the combined layouts have this image. Its label and icon follow whether the
            // type supports combined orders, and GONE removes them from the layout when it does
            // not.
            if (combinedIncImage != null) {

                if (crewType.isUseCombinedOrders()) {

                    if (combinedTypeName != null) {
                        combinedTypeName.setText(R.string.combined_crew_type_name);
                    }

                    Drawable image = BitmapUtils.getDrawable(context, R.drawable.ic_combined);
                    combinedIncImage.setImageDrawable(image);
                    combinedIncImage.setVisibility(View.VISIBLE);

                } else {

                    if (combinedTypeName != null) {
                        combinedTypeName.setText(null);
                    }

                    combinedIncImage.setImageDrawable(null);
                    combinedIncImage.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Fills the price texts. Exits in order: bus types and rows that need no estimate clear
         * everything; the id -100 and partner types clear everything; the pre-cost path may show a
         * minimum cost; otherwise preliminary info drives either the estimate branch or the
         * minimum-cost branch. Each early return skips the text colour and the placeholder toggle
         * at the end, so those keep their previous state.
         */
        private void bindPrices(CrewType crewType) {

            if (crewType != null && crewType.isBusType()) {
                minPrice.setText(null);

                if (combinedMinPrice != null) {
                    combinedMinPrice.setText(null);
                }

                setPriceWithDiscountText(null);
                return;
            }

            // superTypeName is hidden first and shown again only for a super group row while
            // something is selected, so a reused row does not keep an old label.
            if (crewType != null && crewType.needToShowEstimate()) {

                if (superTypeName != null) {
                    superTypeName.setVisibility(View.GONE);
                }

                CrewType selectedType = getSelectedCrewType();

                if (selectedType != null && crewType.isSuperGroup() && superTypeName != null) {
                    superTypeName.setVisibility(View.VISIBLE);
                    superTypeName.setText(crewType.getName());
                }

                OrderController orderController = OrderController.getInstance();

                // A crew type with this id gets no price texts at all, the same as partner types.
                if (crewType.getCrewTypeId() == -100) {
                    minPrice.setText(null);

                    if (combinedMinPrice != null) {
                        combinedMinPrice.setText(null);
                    }

                    setPriceWithDiscountText(null);
                    return;
                }

                if (crewType.isPartnerType()) {
                    minPrice.setText(null);

                    if (combinedMinPrice != null) {
                        combinedMinPrice.setText(null);
                    }

                    setPriceWithDiscountText(null);
                    return;
                }

                PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
                OrderPreliminaryInfo preliminaryInfo = orderController.getPreliminaryInfo();

                // Pre-cost path: entered when there is no preliminary info, the order details are
                // hidden, or pre-cost requests are allowed. It shows a price and returns only for
                // types without a fixed cost that are either not allowed or not in an auction.
                // Other types fall through to the code below.
                if (preliminaryInfo == null ||
                        !orderController.isOrderDetailsVisible() ||
                        orderController.isPreCostRequestedAllowed()) {

                    // Refreshes the shared cost state only when the info and its item list are
                    // both present.
                    if (preliminaryInfo != null && preliminaryInfo.getCostItem() != null) {
                        costItems.clear();
                        costItems.addAll(preliminaryInfo.getCostItem());
                        lastCost = 0;
                        costLimit = PaymentCoordinator.getInstance().getAuctionCost();
                    }

                    if (!orderController.isFixedCost(crewType) &&
                            (!orderController.isCrewTypeAllowed(crewType) || !paymentCoordinator.isAuction())) {

                        // For example, a cost of 350 with the timer on shows formatMoney(350) with
                        // no prefix text. With the timer off it shows minimalCostFormat filled
                        // with formatSum(350). A cost of 0 clears the main price and the combined
                        // price.
                        double c = getCostFor(crewType);

                        if (c > 0) {
                            if (orderController.isTimerEnabled()) {
                                String costText = paymentCoordinator
                                        .formatMoney(c);
                                minPrice.setText(costText);

                            } else {
                                String costText = String.format(minimalCostFormat,
                                        paymentCoordinator.formatSum(c));
                                minPrice.setText(costText);
                            }

                        } else {
                            minPrice.setText(null);

                            if (combinedMinPrice != null) {
                                combinedMinPrice.setText(null);
                            }
                        }

                        // The discount line is always cleared on this path.
                        setPriceWithDiscountText(null);
                        return;
                    }
                }

                // For a FakeCrewType the item itself is updated, so later reads of
                // isEstimateIsFinal, including the tilde prefix below, see whether cost
                // confirmation is needed.
                if (crewType instanceof FakeCrewType) {
                    boolean isFinal = orderController.needsCostConfirmation();
                    crewType.setEstimateIsFinal(isFinal);
                }

                if (preliminaryInfo != null) {

                    // Shared cost state is refreshed on every bind that reaches this point.
                    costItems.clear();
                    costItems.addAll(preliminaryInfo.getCostItem());
                    lastCost = 0;
                    costLimit = PaymentCoordinator.getInstance().getAuctionCost();

                    // A super group row is priced as its selected member when the selection
                    // belongs to that group. A selection that needs no estimate gives an empty
                    // price, and a selection from another group clears both prices. With nothing
                    // selected, the group itself is priced. The reassigned local also drives the
                    // colour checks at the end.
                    if (crewType.isSuperGroup()) {

                        CrewType selected = CrewTypeManager.getInstance().getSelectedCrewType();

                        if (selected != null) {

                            if (!selected.needToShowEstimate()) {
                                minPrice.setText(null);
                                return;
                            }

                            CrewType superType = CrewTypeManager.getInstance().getSuperGroup(selected);

                            if (superType != null && crewType.getName().equals(superType.getName())) {
                                crewType = selected;

                            } else {

                                minPrice.setText(null);

                                if (combinedMinPrice != null) {
                                    combinedMinPrice.setText(null);
                                }

                                return;
                            }
                        }
                    }

                    // Auction cost for the type. It is used only when the auction is active for
                    // the type, the type and client allow auctions, and the cost is above 0.
                    double cost = paymentCoordinator.getAuctionCost(crewType);
                    boolean isCostVisible = paymentCoordinator.isAuction(crewType) &&
                            canUseAuction(crewType);

                    OrderPreliminaryInfo.CrewGroupCost preliminaryCost = preliminaryInfo.getCostForCrewGroup(crewType);

                    // GETTING COMBINED ORDER COST
                    double combinedCost = crewType.isUseCombinedOrders()
                            ? preliminaryCost.getCombinedOrderCost() : 0;

                    // Estimate branch, taken when shouldShowEstimate holds for the (possibly
                    // substituted) type.
                    if (shouldShowEstimate(crewType)) {

                        // In an auction the controller recalculates the crew cost from the
                        // preliminary one. Otherwise the preliminary cost is used directly.
                        double c = (orderController.isCrewTypeSupported(crewType) && paymentCoordinator.isAuction())
                                ? orderController.calculateCrewCost(preliminaryCost.getCost(), crewType)
                                : preliminaryCost.getCost();

                        // The "~" prefix marks an approximate price. It is dropped when the
                        // estimate is final, the type is editable, an auction applies, or the cost
                        // is 0 or less. For example, a cost of 500 that is not final, not editable
                        // and outside an auction shows "~" followed by the formatted 500.
                        boolean estimateIsInformative = crewType.isEstimateIsFinal() ||
                                orderController.isCrewTypeEditable(crewType) ||
                                (orderController.isCrewTypeSupported(crewType) && paymentCoordinator.isAuction()) ||
                                c <= 0;

                        final String estimatePrefix = estimateIsInformative ? "" : "~";

                        // With the timer on, money formatting is used and no discount comparison
                        // is made.
                        if (orderController.isTimerEnabled()) {

                            minPrice.setText(String.format("%1$s%2$s", estimatePrefix, paymentCoordinator.formatMoney(c)));

                            if (combinedMinPrice != null) {
                                combinedMinPrice.setText(String.format("%1$s%2$s", estimatePrefix, paymentCoordinator.formatMoney
                                        (combinedCost)));
                            }

                        } else {

                            // A discount exists when the final price differs from c. For example,
                            // c 400 with a final price of 360 shows "~360" as the price and "~400"
                            // on the struck-through line, if discounts may be shown.
                            double finalCost = paymentCoordinator.getFinalPriceForCrew(c, c);

                            if (finalCost != c && paymentCoordinator.canShowDiscount()) {

                                minPrice.setText(String.format("%1$s%2$s", estimatePrefix, paymentCoordinator.formatSum(finalCost)));
                                setPriceWithDiscountText(String.format("%1$s%2$s", estimatePrefix, paymentCoordinator.formatSum(c)));

                                // COMBINED ORDERS TEXTS
                                if (combinedMinPrice != null) {

                                    finalCost = paymentCoordinator.getFinalPriceForCrew(combinedCost, combinedCost);

                                    combinedMinPrice.setText(String.format("%1$s%2$s", estimatePrefix, paymentCoordinator.formatSum
                                            (finalCost)));
                                    setCombinedPriceText(String.format("%1$s%2$s", estimatePrefix, paymentCoordinator.formatSum(combinedCost)));
                                }

                            } else {
                                // Without a visible discount, a positive visible auction cost
                                // replaces the estimate, and the discount lines are cleared.
                                if (isCostVisible && cost > 0) {
                                    minPrice.setText(String.format("%1$s%2$s", estimatePrefix, paymentCoordinator.formatSum(cost)));
                                } else {
                                    minPrice.setText(String.format("%1$s%2$s", estimatePrefix, paymentCoordinator.formatSum(c)));
                                }

                                setPriceWithDiscountText(null);

                                // COMBINED ORDERS TEXTS
                                if (combinedMinPrice != null) {
                                    combinedMinPrice.setText(String.format("%1$s%2$s", estimatePrefix, paymentCoordinator.formatSum
                                            (combinedCost)));
                                    setCombinedPriceText(null);
                                }
                            }
                        }

                    } else {

                        // Minimum-cost branch, used when the estimate is not to be shown.
                        int crewTypeId = getCurrentCrewTypeId();

                        double c = getCostFor(crewType);
                        // && binds tighter than ||, so the cost is recalculated in four cases:
                        // this row is the current selection while combined orders are available;
                        // the type has a fixed cost; the type is supported in an active auction;
                        // or the type is allowed in an active auction.
                        if (orderController.isCombinedAvailable() && crewType.getCrewTypeId() == crewTypeId ||
                                orderController.isFixedCost(crewType) ||
                                orderController.isCrewTypeSupported(crewType) && paymentCoordinator.isAuction() ||
                                orderController.isCrewTypeAllowed(crewType) && paymentCoordinator.isAuction()) {

                            c = orderController.calculateCrewCost(c, crewType);
                        }

                        boolean crew_visible = OrderController.getInstance().isCrewSelectionAvailable();
                        boolean auction_visible = crewType.canUseAuctionOrders();
                        boolean hasMultipleDestinations = OrderController.getInstance().hasMultipleAddresses();
                        double preliminaryInfoCost = preliminaryCost.getCost();

                        // Nothing is shown when c is 0 or less, the preliminary cost is also 0 or
                        // less or there is a single destination, and the type is not in an
                        // auction. For example, c 0 with a preliminary cost of 700 and several
                        // destinations does not enter here and is shown below using 700.
                        if ((c <= 0 &&
                                (preliminaryInfoCost <= 0 || !hasMultipleDestinations)) &&
                                !paymentCoordinator.isAuction(crewType) &&
                                !paymentCoordinator.isAuction(crewType)) {


                            // Even with no main price, a combined row can still show its combined
                            // cost.
                            if (crewType.isUseCombinedOrders() && combinedMinPrice != null) {

                                // The tilde is dropped for a final estimate or a non-positive
                                // combined cost.
                                final String estimatePrefix = crewType.isEstimateIsFinal() || combinedCost <= 0 ? "" : "~";

                                if (shouldShowEstimate(crewType)) {

                                    if (orderController.isTimerEnabled()) {
                                        combinedMinPrice.setText(String.format("%1$s%2$s",
                                                estimatePrefix,
                                                paymentCoordinator.formatMoney(combinedCost)));

                                    } else {
                                        combinedMinPrice.setText(String.format("%1$s%2$s",
                                                estimatePrefix,
                                                paymentCoordinator.formatSum(combinedCost)));
                                    }

                                } else {

                                    if (orderController.isTimerEnabled()) {
                                        combinedMinPrice.setText(String.format(minimalCostFormat,
                                                paymentCoordinator.formatMoney(combinedCost)));

                                    } else {
                                        combinedMinPrice.setText(String.format(minimalCostFormat,
                                                paymentCoordinator.formatSum(combinedCost)));
                                    }
                                }

                            } else {

                                minPrice.setText(null);

                                if (combinedMinPrice != null) {
                                    combinedMinPrice.setText(null);
                                }
                            }

                        } else {

                            // With the timer on and several destinations, the preliminary cost
                            // replaces c. The combined price gets its own tilde rule.
                            if (orderController.isTimerEnabled()) {

                                if (hasMultipleDestinations) {
                                    c = preliminaryInfoCost;
                                }

                                minPrice.setText(String.format(minimalCostFormat, paymentCoordinator.formatMoney(c)));

                                if (combinedMinPrice != null) {

                                    final String estimatePrefix = crewType.isEstimateIsFinal() || combinedCost <= 0 ? "" : "~";

                                    combinedMinPrice.setText(String.format("%1$s%2$s",
                                            estimatePrefix,
                                            paymentCoordinator.formatMoney(combinedCost)));
                                }

                            } else {

                                // Without the timer there are three cases: selection and auctions
                                // both unavailable, combined orders available, or a fixed cost; a
                                // positive visible auction cost; and everything else.
                                if (!crew_visible && !auction_visible ||
                                        orderController.isCombinedAvailable() ||
                                        orderController.isFixedCost(crewType)) {

                                    // Editable or fixed-cost types show a bare amount. Others get
                                    // the minimal-cost format text.
                                    if (!orderController.isCrewTypeEditable(crewType) && !orderController.isFixedCost(crewType)) {

                                        minPrice.setText(String.format(minimalCostFormat, paymentCoordinator.formatSum(c)));

                                        if (combinedMinPrice != null) {
                                            combinedMinPrice.setText(String.format(minimalCostFormat, paymentCoordinator.formatSum
                                                    (combinedCost)));
                                        }

                                    } else {

                                        minPrice.setText(paymentCoordinator.formatSum(c));

                                        if (combinedMinPrice != null) {
                                            combinedMinPrice.setText(paymentCoordinator.formatSum(combinedCost));
                                        }
                                    }

                                } else if (isCostVisible && cost > 0) {

                                    minPrice.setText(paymentCoordinator.formatSum(cost));

                                    if (combinedMinPrice != null) {
                                        combinedMinPrice.setText(paymentCoordinator.formatSum(combinedCost));
                                    }

                                } else {

                                    // When crew selection is available or there are several
                                    // destinations, the preliminary cost is shown instead of c.
                                    minPrice.setText(String.format(minimalCostFormat, paymentCoordinator.formatSum(crew_visible || hasMultipleDestinations
                                            ? preliminaryInfoCost : c)));

                                    if (combinedMinPrice != null) {
                                        combinedMinPrice.setText(String.format(minimalCostFormat, paymentCoordinator.formatSum(combinedCost)));
                                    }
                                }
                            }
                        }
                    }

                } else {

                    // Without preliminary info both prices are cleared. The discount line is left
                    // as it was.
                    minPrice.setText(null);

                    if (combinedMinPrice != null) {
                        combinedMinPrice.setText(null);
                    }
                }

                // Accent colour marks non-editable types with a changed tariff or a prize only.
                // The other types get black on a light background or the info colour otherwise.
                // With no context the colour is left unchanged.
                if (!orderController.isCrewTypeEditable(crewType) &&
                        context != null &&
                        (isIncreasedTariff(crewType) ||
                                isReducedTariff(crewType) ||
                                isPrizeOnly(crewType))) {

                    minPrice.setTextColor(ContextCompat.getColor(context, R.color.accent));

                } else if (context != null) {

                    if (DeviceUtils.hasLightBackground()) {
                        minPrice.setTextColor(ContextCompat.getColor(context, R.color.black));

                    } else {
                        minPrice.setTextColor(ContextCompat.getColor(context, R.color.vtm_info_text_color));
                    }
                }

            } else {
                // The type needs no estimate, so all price texts are cleared.
                minPrice.setText(null);
                if (combinedMinPrice != null) {
                    combinedMinPrice.setText(null);
                }

                setPriceWithDiscountText(null);
            }

            // Runs only after a pass through bindPrices with no early return.
            if (hideEstimates) {
                showPlaceholders();

            } else {
                hidePlaceholders();
            }
        }

        /**
         * Each call adds three new colour animators without clearing the list. Only the views are
         * switched here; the animators themselves are whatever AnimationHelper returns. The texts
         * and the hint icon become INVISIBLE so that the placeholders take their place.
         */
        private void showPlaceholders() {

            animators.add(AnimationHelper.createColorAnimator(context, AnimationHelper.getBackgroundDrawable(minPricePlaceholder),
                    R.color.placeholder_color));
            animators.add(AnimationHelper.createColorAnimator(context, AnimationHelper.getBackgroundDrawable(priceWithDiscountPlaceholder),
                    R.color.placeholder_color));
            animators.add(AnimationHelper.createColorAnimator(context, AnimationHelper.getBackgroundDrawable(crewImagePlaceholder),
                    R.color.placeholder_color));

            minPricePlaceholder.setVisibility(View.VISIBLE);
            priceWithDiscountPlaceholder.setVisibility(View.VISIBLE);
            crewImagePlaceholder.setVisibility(View.VISIBLE);

            minPrice.setVisibility(View.INVISIBLE);
            priceWithDiscount.setVisibility(View.INVISIBLE);
            incImage.setVisibility(View.INVISIBLE);

            placeholderShown = true;
        }

        /**
         * Does nothing when no animators are stored, so a row that never showed placeholders keeps
         * the visibilities bindPrices gave it. When it does act, it makes the discount line and
         * the hint icon VISIBLE again regardless of their content.
         */
        private void hidePlaceholders() {

            if (!animators.isEmpty()) {

                // The raw list is cast here; it only ever receives the results of
                // createColorAnimator.
                for (ValueAnimator animator : (List<ValueAnimator>) animators) {
                    if (animator != null) {
                        animator.cancel();
                    }
                }

                animators.clear();

                minPricePlaceholder.setVisibility(View.GONE);
                priceWithDiscountPlaceholder.setVisibility(View.GONE);
                crewImagePlaceholder.setVisibility(View.GONE);

                minPrice.setVisibility(View.VISIBLE);
                priceWithDiscount.setVisibility(View.VISIBLE);
                incImage.setVisibility(View.VISIBLE);

                placeholderShown = false;
            }
        }

        /**
         * Listeners are set again on every bind. The main area selects the type without combined
         * orders and the combined area selects it with them. Layouts without a combined area get
         * only the first listener.
         */
        private void setClickListeners() {

            clickable.setOnClickListener(this::onClick);

            if (combinedClickable != null) {
                combinedClickable.setOnClickListener(this::onSelectClick);
            }
        }

        /**
         * getAdapterPosition can be -1 while the list is changing, and the range check drops such
         * taps.
         */
        private void onClick(View view) {

            final int position = getAdapterPosition();

            if (position >= 0 && position < crewTypes.size()) {
                selectCrewType((CrewType) crewTypes.get(position), false);
            }
        }

        /**
         * Same guard as onClick, but asks for combined orders.
         */
        private void onSelectClick(View view) {

            final int position = getAdapterPosition();

            if (position >= 0 && position < crewTypes.size()) {
                selectCrewType((CrewType) crewTypes.get(position), true);
            }
        }

        /**
         * A member of a super group counts as listed when its super group is listed, which is
         * checked by recursion on the group. Null gives false.
         */
        private boolean isInList(CrewType crewType) {

            if (crewType != null) {

                if (crewType.isInSuperGroup()) {
                    CrewType selected = CrewTypeManager.getInstance().getSuperGroup(crewType);
                    return isInList(selected);

                } else {
                    return crewTypes != null && crewTypes.contains(crewType);
                }
            }

            return false;
        }

        /**
         * Returns null for an empty list.
         */
        private CrewType getFirstCrewType() {
            return (crewTypes != null && !crewTypes.isEmpty())
                    ? (CrewType) crewTypes.get(0) : null;
        }

        /**
         * Super group of the resolved selection, or null when nothing is selected.
         */
        private CrewType getSuperGroupType() {

            CrewType crewType = getSelectedCrewType();

            return (crewType != null)
                    ? CrewTypeManager.getInstance().getSuperGroup(crewType) : null;
        }

        /**
         * True only when client info exists and both the type and the client allow auction orders.
         */
        private boolean canUseAuction(CrewType crewType) {

            ClientInfo clientInfo = ClientInfoManager.getInstance()
                    .getClientInfo();
            return clientInfo != null &&
                    crewType != null &&
                    crewType.canUseAuctionOrders() &&
                    clientInfo.canUseAuctionOrders();
        }

        /**
         * Also requires that the layout has a combined selector, so plain layouts never report
         * combined as visible.
         */
        private boolean isCombinedVisible(CrewType crewType) {

            return isSelected(crewType) &&
                    crewType != null &&
                    crewType.isUseCombinedOrders() &&
                    CrewTypeManager.getInstance().isCombinedSelected() &&
                    combinedSelectorView != null;
        }

        /**
         * Side effect: when the resolved selection is not in the list, the first item stands in
         * for it. It is also written to the manager, but only when it matches the route state: a
         * fake first item while a route is selected, a real one otherwise. A super group row
         * matches by its name against the selection's super group name, or by equality when the
         * selection has no super group. Other rows match by id. This is called several times per
         * bind, and crewType must not be null.
         */
        private boolean isSelected(CrewType crewType) {

            CrewType selectedCrewType = getSelectedCrewType();

            if (!isInList(selectedCrewType)) {

                CrewType firstCrewType = getFirstCrewType();

                if (firstCrewType != null) {

                    if (RouteManager.getInstance().isRouteSelected() && firstCrewType.isFake()) {

                        CrewTypeManager.getInstance().setSelectedCrewType(firstCrewType);

                    } else if (!RouteManager.getInstance().isRouteSelected() && !firstCrewType.isFake()) {

                        CrewTypeManager.getInstance().setSelectedCrewType(firstCrewType);
                    }

                    // Local only: the first item is used for matching even when it was not written
                    // to the manager.
                    selectedCrewType = firstCrewType;
                }
            }

            if (crewType.isSuperGroup()) {
                CrewType selected = CrewTypeManager.getInstance().getSuperGroup(selectedCrewType);
                return selected != null && crewType.getName()
                        .equals(selected.getName()) ||
                        selected == null && selectedCrewType != null &&
                                selectedCrewType.equals(crewType);

            } else {
                return selectedCrewType != null &&
                        crewType.getCrewTypeId().equals(selectedCrewType.getCrewTypeId());
            }
        }

        /**
         * Null when the row is not selected; fadeIn ignores null.
         */
        private View getActiveView(CrewType crewType) {

            View active = null;

            if (isSelected(crewType)) {
                active = (isCombinedVisible(crewType)
                        ? combinedSelectorView : selectorView);
            }

            return active;
        }

        /**
         * For an unselected row, both selectors are collected, but only in combined layouts; a
         * plain layout gets an empty list. For a selected row, the selector that is not active is
         * collected, which can be a null combinedSelectorView that fadeOut skips.
         */
        private List getViews(CrewType crewType) {

            List views = new ArrayList<>();

            if (!isSelected(crewType)) {

                if (combinedSelectorView != null) {
                    views.add(selectorView);
                    views.add(combinedSelectorView);
                }

            } else {

                if (isCombinedVisible(crewType)) {
                    views.add(selectorView);

                } else {
                    views.add(combinedSelectorView);
                }
            }

            return views;
        }

        /**
         * A selected row also stores itself in the adapter's selectedCrewType, so the next tap on
         * it matches in selectCrewType and confirms. Only the active selector is faded in for a
         * selected row. An unselected row fades out its collected selectors.
         */
        private void toggleViews(CrewType crewType) {

            if (isSelected(crewType)) {

                selectedCrewType = crewType;
                fadeIn(getActiveView(crewType));

            } else {

                List views = getViews(crewType);

                if (!CollectionUtils.isEmpty(views)) {

                    if (views.size() >= 2) {

                        View v0 = (View) views.get(0);
                        View v1 = (View) views.get(1);
                        fadeOut(v0);
                        fadeOut(v1);

                    } else if (views.size() == 1) {
                        fadeOut((View) views.get(0));
                    }
                }
            }
        }

        /**
         * Unselected rows are dimmed to 35% opacity. The discount line and the super type label
         * are not in this set and keep their alpha.
         */
        private void applyAlpha(CrewType crewType) {

            float alpha = isSelected(crewType) ? 1F : 0.35F;

            crewImage.setAlpha(alpha);
            incImage.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            borderView.setAlpha(alpha);

            if (combinedIncImage != null) {
                combinedIncImage.setAlpha(alpha);
            }

            if (combinedTypeName != null) {
                combinedTypeName.setAlpha(alpha);
            }

            if (combinedMinPrice != null) {
                combinedMinPrice.setAlpha(alpha);
            }

            if (combinedPriceWithDiscount != null) {
                combinedPriceWithDiscount.setAlpha(alpha);
            }

            if (combinedBorderView != null) {
                combinedBorderView.setAlpha(alpha);
            }
        }

        /**
         * Only NORMAL and SUPER_GROUP rows can be flagged, and only when preliminary info exists.
         * A super group row with a selection takes its tariff kind from the selected member, and
         * only when that member's super group is this row. Without a selection it falls back to
         * the row's own cost entry. Auction-supported types are never flagged.
         */
        private boolean isIncreasedTariff(CrewType crewType) {

            if (crewType == null) {
                return false;
            }

            if (crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                    crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) {
                return false;
            }

            OrderPreliminaryInfo orderPreliminaryInfo = OrderController.getInstance().getPreliminaryInfo();

            if (orderPreliminaryInfo == null) {
                return false;
            }

            if (crewType.isSuperGroup()) {

                CrewType current = getSelectedCrewType();

                if (current != null) {

                    if (current.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                            current.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) {
                        return false;
                    }

                    CrewType superType = CrewTypeManager.getInstance().getSuperGroup(current);

                    if (superType != null) {
                        OrderPreliminaryInfo.CrewGroupCost cost = orderPreliminaryInfo.getCostForCrewGroup(current);
                        return (superType.equals(crewType) && cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED);
                    }

                    return false;
                }
            }

            if (OrderController.getInstance().isCrewTypeSupported(crewType)) {
                return false;
            }

            OrderPreliminaryInfo.CrewGroupCost orderPreliminaryInfoCost = orderPreliminaryInfo.getCostForCrewGroup(crewType);

            if (orderPreliminaryInfoCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED) {
                return true;
            }

            return false;
        }

        /**
         * Same rules as isIncreasedTariff, checking for the REDUCED tariff kind.
         */
        private boolean isReducedTariff(CrewType crewType) {

            if (crewType == null) {
                return false;
            }

            if (crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                    crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) {
                return false;
            }

            OrderPreliminaryInfo orderPreliminaryInfo = OrderController.getInstance().getPreliminaryInfo();

            if (orderPreliminaryInfo == null) {
                return false;
            }

            if (crewType.isSuperGroup()) {

                CrewType current = getSelectedCrewType();

                if (current != null) {

                    if (current.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                            current.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) {
                        return false;
                    }

                    CrewType superType = CrewTypeManager.getInstance().getSuperGroup(current);

                    if (superType != null) {
                        OrderPreliminaryInfo.CrewGroupCost cost = orderPreliminaryInfo.getCostForCrewGroup(current);
                        return (superType.equals(crewType) && cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED);
                    }
                    return false;
                }
            }

            if (OrderController.getInstance().isCrewTypeSupported(crewType)) {
                return false;
            }

            OrderPreliminaryInfo.CrewGroupCost orderPreliminaryInfoCost = orderPreliminaryInfo.getCostForCrewGroup(crewType);

            if (orderPreliminaryInfoCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED) {
                return true;
            }

            return false;
        }

        /**
         * The prize flag comes from order-wide preliminary info, not from a per-type cost entry,
         * so every eligible row reports the same value. Buses and non-NORMAL, non-SUPER_GROUP rows
         * are excluded. A super group row with a selection answers only if the selection is in a
         * permitted group and belongs to this super group.
         */
        private boolean isPrize(CrewType crewType) {

            if (crewType == null) {
                return false;
            }

            if (crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.NORMAL &&
                    crewType.getCrewGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) {
                return false;
            }

            if (crewType.isBusType()) {
                return false;
            }

            OrderPreliminaryInfo orderPreliminaryInfo = OrderController.getInstance().getPreliminaryInfo();

            if (crewType.isSuperGroup()) {

                CrewType current = getSelectedCrewType();

                if (current != null) {

                    if (current.getCrewGroupProperties() == CrewType.CrewGroupProperties.BUSES ||
                            current.getCrewGroupProperties() == CrewType.CrewGroupProperties.DELIVERY ||
                            current.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER ||
                            current.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                        return false;
                    }

                    CrewType superType = CrewTypeManager.getInstance().getSuperGroup(current);

                    if (superType != null && superType.equals(crewType)) {
                        return orderPreliminaryInfo != null && orderPreliminaryInfo.isPrize();
                    }

                    return false;
                }
            }

            if (orderPreliminaryInfo == null) {
                return false;
            }

            return orderPreliminaryInfo.isPrize();
        }

        /**
         * Prize without a tariff change. It is used only for the accent price colour.
         */
        private boolean isPrizeOnly(CrewType crewType) {

            return isPrize(crewType) &&
                    !isIncreasedTariff(crewType) &&
                    !isReducedTariff(crewType);
        }


        /**
         * The header runs first, so the strike-through flag is already on the discount line when
         * the prices are written. toggleViews and applyAlpha both rely on isSelected. A null type
         * only gets the click listeners.
         */
        void bind(CrewType crewType) {

            setClickListeners();

            if (crewType != null) {

                bindHeader(crewType);
                bindPrices(crewType);
                toggleViews(crewType);
                applyAlpha(crewType);
            }
        }
    }

    /**
     * A null route gives an empty FakeCrewType. Otherwise the route's id (cast to int) and name
     * are copied onto a new type marked BUSES and fake, so the binding code takes its bus paths:
     * the fixed bus image and no prices.
     */
    public CrewType createCrewTypeFromRoute(@Nullable Route route) {
        if (route == null) {
            return new FakeCrewType();
        }
        CrewType crewType = new CrewType();
        crewType.setCrewTypeId((int) route.getId());
        crewType.setName(route.getName());
        crewType.setCrewGroupProperties(CrewType.CrewGroupProperties.BUSES);
        crewType.setFake(true);
        return crewType;
    }

    /**
     * Client-level gate for the combined view types. Missing client info or combinedDisabled turns
     * it off.
     */
    private boolean canUseCombinedOrders() {

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null &&
                clientInfo.isUseCombinedOrders() &&
                !combinedDisabled;
    }

    /**
     * Callbacks from selectCrewType: a change is reported as onSelectionCleared followed by
     * onCrewTypeChanged, and a repeated tap as onCrewTypeConfirmed alone.
     */
    public interface CrewTypeListener {
        void onCrewTypeChanged(CrewType crewType);

        void onCrewTypeConfirmed(CrewType crewType);

        void onSelectionCleared();
    }
}
