/*
 * Shows a horizontal, scrollable row of crew types and keeps the selected one centred. The row is
 * rebuilt from getWorkingList, which draws on route mode, the stored crew list or nothing,
 * whenever debounced preliminary order info arrives or a caller asks for a refresh. A tap goes
 * through resolveSuperGroup and setSelectedCrewType, which push the choice into the crew type,
 * route, requirements, JaldaTo, analytics and order singletons before the list is redrawn and
 * scrolled. The flags needToUpdateList and userScrolling and the costItems snapshot are shared by
 * the refresh, change-check and scroll paths. Callers should set the listener and the selectable
 * flags before taps arrive, and call dispose when the view is discarded.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.adapters.CustomLayoutManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import adapters.CrewTypeAdapter2;

import app.order.OrderController;

import app.jaldato.JaldaToController;

import payment.checkout.PaymentCoordinator;

import client.ClientInfoManager;

import crewtypes.CrewTypeManager;

import va.CrewListStorage;

import requirements.RequirementsManager;

import menu.BaseMenuView;

import routes.RouteManager;

import analytics.AnalyticsTracker;

import df.CollectionUtils;

import utils.ScreenUtils;

import reporting.ErrorReporter;

/**
 * Acts as the adapter's CrewTypeListener, so taps, confirmations and clears in the list call back
 * into this view.
 */
public class MenuSelectCrewTypeView extends BaseMenuView implements CrewTypeAdapter2.CrewTypeListener {
    /**
     * Holds the preliminary-info subscription and the loading timers; once dispose() has run,
     * RxJava disposes anything added later straight away.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private CrewTypeAdapter2 adapter;
    private CustomLayoutManager layoutManager;
    /**
     * Makes sure the scroll listener is added to the RecyclerView only once, on the first
     * updateSelectionScroll that finds a non-empty list.
     */
    private boolean scrollListenerAttached;
    private RecyclerView recyclerView;
    private MenuSelectCrewGroupsViewPlaceholder placeholder;
    private Vibrator vibrator;

    private Disposable subscription;
    /**
     * When true, getWorkingList drops bus, delivery and super group entries, and confirmations are
     * not passed to the listener.
     */
    private boolean needToFilterBuses;
    /**
     * True while the list is being dragged or is settling, and cleared 500 ms after it goes idle;
     * programmatic scrolls are skipped while it is set.
     */
    private boolean userScrolling;
    private Listener listener;
    private boolean selectable;
    private boolean partialSelectable;
    /**
     * Forces the next updateAdapter to rebuild even when isListChanged finds no difference; it
     * starts true so the first refresh always fills the adapter, and updateAdapter clears it.
     */
    private boolean needToUpdateList = true;
    /**
     * First height recorded by onSizeChanged; zero until then, and getViewOriginalHeight falls
     * back to a dimension resource in that case.
     */
    private int originalHeight;
    private View topDivider;

    /**
     * Cost items that were current at the last adapter rebuild; isListChanged compares fresh
     * preliminary info against this copy.
     */
    private final List<OrderPreliminaryInfo.CrewGroupCost> costItems = new ArrayList<>();

    public interface Listener {
        void onListReady();
        void setLoading(boolean loading);
        void refreshAfterSelection();
        void onCrewTypeChanged(CrewType crewType);
    }

    /**
     * Calls onListReady at once for any non-null listener, so the host learns the list is ready
     * even if it registers after construction.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onListReady();
        }
    }

    public MenuSelectCrewTypeView(Context context) {
        super(context);
        initViews ();
    }

    private void initViews () {
        // Inflates with attachToRoot true, so the layout's views become children of this view and
        // findViewById below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_view_new, this, true);
        recyclerView = findViewById(R.id.recycler);
        topDivider = findViewById(R.id.departure_address_title_divider);
        placeholder = findViewById(R.id.placeholder);
        // May be null; vibrate() checks for that before use.
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // The adapter and layout manager must exist before the subscription starts, because
        // onOrderInfoLoaded ends in refreshList, which uses both.
        setupAdapter();
        registerGlobalLayoutListener(recyclerView);
        subscribeToOrderInfo();

        if (listener != null) {
            listener.onListReady();
        }
    }

    private void setupAdapter() {
        adapter = new CrewTypeAdapter2();
        adapter.setContext(getContext());
        layoutManager = new CustomLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
    }

    private void subscribeToOrderInfo() {
        // Debounce delivers only the latest info after 1.5 s without a new emission; for example,
        // three emissions 200 ms apart produce one refresh, 1.5 s after the third.
        Disposable disposable = OrderController.getInstance().getPreliminarySubject()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderInfoLoaded, ErrorReporter.getInstance()::report);
        disposables.add(disposable);
    }

    /**
     * A null info is ignored, so the list keeps whatever it last showed.
     */
    private void onOrderInfoLoaded(OrderPreliminaryInfo info) {
        if (info != null) {
            refreshList();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-centres the selection on attach, because the scroll position is not kept reliably
        // while the view is off screen.
        invalidate();
        requestLayout();
        scrollToSelectedCrewType();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Forcing the flag makes updateAdapter reapply the adapter's own list and re-read the cost
        // items, so the row is rebuilt fresh before the next attach.
        needToUpdateList = true;
        updateAdapter(adapter.getCrewTypes());
        hidePlaceholder();
        super.onDetachedFromWindow();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first recorded size is kept; later resizes, such as those adjustHeight causes,
        // do not overwrite it.
        if (originalHeight == 0) {
            originalHeight = getHeight();
        }
    }

    /**
     * Sets the root height to the larger of the measured height and getViewOriginalHeight; for
     * example, a measured 300 px and an original 420 px give 420 px.
     */
    public void adjustHeight() {
        ConstraintLayout root = findViewById(R.id.root);
        ViewGroup.LayoutParams params = root.getLayoutParams();
        int minHeight = Math.max(
                AnimationHelper.getViewHeight(this),
                getViewOriginalHeight()
        );

        params.height = minHeight;

        root.setLayoutParams(params);
        root.requestLayout();
    }

    /**
     * Maps a super group, or a member of one, to the crew type that is displayed for it, so the
     * scroll targets an item that is actually in the row; JaldaTo selections stay as they are.
     */
    private void applyCurrentCrewType() {

        CrewType selected = adapter.getSelectedCrewType();

        if (selected != null && !selected.isJaldaTo()) {
            if (selected.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP) {
                selected = CrewTypeManager.getInstance().getDisplayedCrewType(selected);
            } else if (selected.isInSuperGroup()) {
                selected = CrewTypeManager.getInstance().getDisplayedCrewType(selected);
            }
        }

        // Nothing is selected yet, or there is no displayed type, so there is nothing to scroll
        // to.
        if (selected == null) {
            return;
        }

        updateSelectionScroll(selected);
    }

    public void showPlaceholder() {
        if (placeholder != null) {
            placeholder.setVisibility(View.VISIBLE);
            placeholder.onShown();
        }
    }

    public void hidePlaceholder() {
        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
            placeholder.onHidden();
        }
    }

    /**
     * Runs 300 ms after setSelectedCrewType sets loading to false, so the host sees loading go off
     * and then back on.
     */
    private void resetPendingState () {
        listener.setLoading(true);
    }

    /**
     * The managers are updated first so the redraw and scroll reflect the new choice; analytics
     * logging comes last.
     */
    private void applySelection(CrewType crewType) {
        setSelectedCrewType(crewType);
        updateAdapter(adapter.getCrewTypes());
        updateSelectionScroll(crewType);
        saveCrewGroupClick(crewType);
    }

    /**
     * In applySelection this runs after updateAdapter has cleared needToUpdateList, so there the
     * scroll depends on isListChanged or on a flag set again in between.
     */
    private void updateSelectionScroll(CrewType crewType) {
        List<CrewType> list = getWorkingList();

        // Returns before the scroll listener is attached, so an empty list leaves user scrolling
        // untracked until a later call.
        if (list == null || list.isEmpty()) {
            return;
        }

        int newSelectedPos = list.size();

        for (int i = 0; i < newSelectedPos; i++) {
            CrewType crewType1 = list.get(i);

            if (crewType1 == null) {
                continue;
            }

            if (crewType1.getName().equals(crewType.getName()) && crewType1.getCrewTypeId().equals(crewType.getCrewTypeId())) {
                break;
            }
        }

        if (!scrollListenerAttached) {
            scrollListenerAttached = true;
            recyclerView.addOnScrollListener(getOnScrollListener());
        }


        // Skips programmatic scrolling while the user is scrolling, so the list does not jump
        // under their finger.
        if (!userScrolling && (needToUpdateList || isListChanged(list))) {
            recyclerView.requestLayout();
            scrollToSelectedCrewType();
        }

    }

    /**
     * Rebuilds only when forced or when isListChanged reports a difference, and refreshes the
     * costItems snapshot at the same time so later checks compare against what is shown.
     */
    private void updateAdapter(List<CrewType> list) {
        if (needToUpdateList || isListChanged(list)) {
            try {
                // The flag is cleared before the rebuild, so if the rebuild throws, the next call
                // is not forced again.
                needToUpdateList = false;
                adapter.setCrewTypes(list);

                List<OrderPreliminaryInfo.CrewGroupCost> costs;
                OrderPreliminaryInfo orderPreliminaryInfo = OrderController.getInstance().getPreliminaryInfo();

                if (orderPreliminaryInfo != null) {
                    costs = orderPreliminaryInfo.getCostItem();
                }
                else {
                    // With no preliminary info, the snapshot becomes empty, which isListChanged
                    // also treats as empty next time.
                    costs = new ArrayList<>();
                }

                costItems.clear();
                if (costs != null) {
                    costItems.addAll(costs);
                }

                // RecyclerView throws IllegalStateException if it is notified while it is
                // computing a layout, so the notification is skipped in that state.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                }

            }
            catch (Exception e) {
                // Errors are reported and swallowed, so a failed rebuild does not crash the view.
                ErrorReporter.getInstance().report(e);
            }
        }

        // Runs after every call, rebuilt or not, so the view re-measures once the adapter has
        // settled.
        postDelayed(this::requestLayout, 200);
    }

    /**
     * Resolves the tapped type, pushes it to the managers, and adjusts order state depending on
     * which kind of type is left and which is entered, then asks the host to refresh.
     */
    private void setSelectedCrewType(CrewType crewType) {
        CrewType currentCrewType = adapter.getSelectedCrewType();
        CrewType newCrewType = resolveSuperGroup(crewType);

        // Requirements are reset only when a previous selection exists and differs by equals; the
        // first selection does not reset them.
        if (currentCrewType != null && newCrewType != null && !currentCrewType.equals(newCrewType)) {
            RequirementsManager.getInstance().reset();
            RequirementsManager.getInstance().onCrewTypeChanged(currentCrewType, newCrewType);
        }

        if (currentCrewType != null && newCrewType != null) {
            // All three branches store the new type; the route branch also selects the route whose
            // ID matches the crew type ID, which works because in route mode the row is built from
            // routes.
            if (newCrewType.isSuperGroup()
                    && newCrewType.getSuperGroupName() != null && !newCrewType.getSuperGroupName().isEmpty()
                    && currentCrewType.isSuperGroup()
                    && currentCrewType.getSuperGroupName() != null && !currentCrewType.getSuperGroupName().isEmpty()
                    && !newCrewType.getSuperGroupName().equals(currentCrewType.getSuperGroupName())) {
                CrewTypeManager.getInstance().setSelectedCrewType(newCrewType);
            }
            else if (RouteManager.getInstance().isRouteMode()) {
                CrewTypeManager.getInstance().setSelectedCrewType(newCrewType);
                Route selectedRoute = RouteManager.getInstance().getRoute(newCrewType.getCrewTypeId());
                RouteManager.getInstance().setSelectedRoute(selectedRoute);
                RouteManager.getInstance().notifyRouteChanged();
            }
            else {
                CrewTypeManager.getInstance().setSelectedCrewType(newCrewType);
            }
        }

        // Compares IDs rather than equals, so two objects with the same ID count as unchanged;
        // false when either side is null.
        boolean crewTypeChanged = currentCrewType != null && newCrewType != null && !currentCrewType.getCrewTypeId().equals(newCrewType.getCrewTypeId());
        AnalyticsTracker.getInstance().setCrewTypeChanged(crewTypeChanged);

        boolean isNewTypeJaldaTo = newCrewType != null && newCrewType.isJaldaTo();
        // This flag also drives filterJaldaTo, so once a JaldaTo type is chosen the next working
        // list holds only the JaldaTo entry.
        JaldaToController.getInstance().setDestinationsEnabled(isNewTypeJaldaTo);

        if (currentCrewType != null && newCrewType != null) {
            // Crossing between JaldaTo and any other type resets the departure time to now and
            // marks requirements as updated.
            if (currentCrewType.isJaldaTo() && !newCrewType.isJaldaTo()
                    || !currentCrewType.isJaldaTo() && newCrewType.isJaldaTo()) {

                OrderController.getInstance().setRequirementsUpdated(true);
                OrderController.getInstance().getUncreatedOrder().setDepartureTimeNow(true);
                OrderController.getInstance().getUncreatedOrder().setDepartureTime(new Date());
                // Set only when the switch is between JaldaTo and a no-destination type, in either
                // direction.
                if (currentCrewType.isJaldaTo() && newCrewType.isNoDestinationType()
                        || currentCrewType.isNoDestinationType() && newCrewType.isJaldaTo()) {
                    OrderController.getInstance().setSmsSent(true);
                }

                // Turns loading off now and schedules resetPendingState to turn it back on 300 ms
                // later, on the main thread.
                if (isOrderInProgress()) {
                    if (listener != null) {
                        listener.setLoading(false);

                        Disposable disposable = Completable.timer(300, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::resetPendingState, ErrorReporter.getInstance()::report);

                        disposables.add(disposable);
                    }
                }
            }
            else if (currentCrewType.isNormalOrBusType() && !newCrewType.isNormalOrBusType()
                        || !currentCrewType.isNormalOrBusType() && newCrewType.isNormalOrBusType()) {
                OrderController.getInstance().setRequirementsUpdated(true);
            }
        }

        // Only delivery types ask for preliminary info; delivery and partner types both clear the
        // track info and every destination address.
        boolean needToLoadPreliminaryInfo = newCrewType != null && newCrewType.isDeliveryType();
        OrderController.getInstance().setPreliminaryFlag(needToLoadPreliminaryInfo);

        if (needToLoadPreliminaryInfo || (newCrewType != null && newCrewType.isPartnerType())) {
            OrderController.getInstance().clearTrackInfo();
            OrderController.getInstance().getUncreatedOrder().removeAllDestinationAddress();
        }

        if (listener != null) {
            listener.refreshAfterSelection();
        }
    }

    /**
     * Returns JaldaTo and standalone normal or bus types as they are. If the current selection
     * belongs to the group named by the tapped item, it is kept, so tapping the group again keeps
     * the member already chosen; otherwise the first group member is returned, or the tapped type
     * when there are no members or the first one is null.
     */
    private CrewType resolveSuperGroup(CrewType crewType) {
        if (crewType.isJaldaTo()) {
            return crewType;
        }

        if (!crewType.isInSuperGroup() && crewType.isNormalOrBusType()) {
            return crewType;
        }

        CrewType selectedCrewType = adapter.getSelectedCrewType();

        if (selectedCrewType != null && (selectedCrewType.isSuperGroup() || selectedCrewType.isInSuperGroup())) {
            if (selectedCrewType.getSuperGroupName() != null && selectedCrewType.getSuperGroupName().equals(crewType.getName())) {
                return selectedCrewType;
            }
        }

        List<CrewType> crewTypes = CrewTypeManager.getInstance().getGroupMembers(crewType);

        if (!crewTypes.isEmpty()) {
            CrewType selectedCrewTypeChild = crewTypes.get(0);
            if (selectedCrewTypeChild != null) {
                return selectedCrewTypeChild;
            }
            else {
                return crewType;
            }
        }

        return crewType;
    }


    /**
     * Trims the name before logging; the name must be non-null here.
     */
    private void saveCrewGroupClick(CrewType crewType) {
        Bundle bundle = new Bundle();
        bundle.putString("crew_group", crewType.getName().trim());
        AnalyticsTracker.getInstance().logEvent("on_crew_group_click", bundle);
    }

    /**
     * Checks run in order and the first difference returns true; while estimates are hidden or the
     * placeholder is shown, the list always counts as changed.
     */
    private boolean isListChanged(List<CrewType> list) {
        if (adapter.isHideEstimates() || adapter.isPlaceholderShown()) {
            return true;
        }

        if (list == null) {
            list = new ArrayList<>();
        }

        List<CrewType> currentList = adapter.getCrewTypes();

        if (currentList == null) {
            currentList = new ArrayList<>();
        }

        if (currentList.size() != list.size()) {
            return true;
        }

        // Compares the string forms case-insensitively, so the result depends on what
        // CrewType.toString includes.
        String currentListString = currentList.toString();
        String listString = list.toString();

        if (!currentListString.equalsIgnoreCase(listString)) {
            return true;
        }

        double discount = PaymentCoordinator.getInstance().getPaymentOptions().getDiscount();
        if (adapter.getLastCost() != discount) {
            return true;
        }

        OrderPreliminaryInfo orderPreliminaryInfo = OrderController.getInstance().getPreliminaryInfo();

        boolean newHighlighted = orderPreliminaryInfo != null && orderPreliminaryInfo.isPrize();
        boolean highlighted = adapter.isHighlighted();
        boolean routeActive = RouteManager.getInstance().isRouteMode();

        // Highlight changes are ignored in route mode. Outside it, the adapter is updated as a
        // side effect here, so an immediate second check no longer sees this difference.
        if (newHighlighted != highlighted && !routeActive) {
            adapter.setHighlighted(newHighlighted);
            return true;
        }

        List<OrderPreliminaryInfo.CrewGroupCost> newCostItems;

        if (orderPreliminaryInfo != null) {
            newCostItems = orderPreliminaryInfo.getCostItem();
        }
        else {
            newCostItems = new ArrayList<>();
        }

        List<OrderPreliminaryInfo.CrewGroupCost> currentCostItems = costItems;

        if (currentCostItems == null) {
            currentCostItems = new ArrayList<>();
        }

        // A different number of cost items counts as a change before any element comparison.
        if (newCostItems != null && currentCostItems != null && newCostItems.size() != currentCostItems.size()) {
            return true;
        }

        int costItemsSize = newCostItems != null ? newCostItems.size() : 0;

        // Pairs items by index, and compares cost and tariff kind only when both are non-null and
        // share a crew group ID.
        for (int i = 0; i < costItemsSize; i++) {
            OrderPreliminaryInfo.CrewGroupCost cost = newCostItems.get(i);
            OrderPreliminaryInfo.CrewGroupCost oldCost = currentCostItems.get(i);

            if (cost == null || oldCost == null) {
                continue;
            }

            if (cost.getCrewGroupId() == oldCost.getCrewGroupId()) {
                if (cost.getCost() != oldCost.getCost() || cost.getTariffKind() != oldCost.getTariffKind()) {
                    return true;
                }
            }
        }

        // Zero means "not set" on both sides, so it is mapped to -1 before comparing
        double auctionCost = PaymentCoordinator.getInstance().getAuctionCost();

        if (auctionCost == 0) {
            auctionCost = -1;
        }

        double costLimit = adapter.getCostLimit();

        if (costLimit == 0) {
            costLimit = -1;
        }

        // For example, auction cost 0 and limit 0 both become -1 and match, while auction cost 0
        // and limit 250 give -1 against 250 and count as a change.
        if (auctionCost != costLimit) {
            return true;
        }

        return false;
    }

    /**
     * A null working list, meaning outside route mode with both combined and notifications
     * disabled, empties the adapter directly and skips the change check; in either case the
     * current selection is then re-centred.
     */
    private void refreshList() {
        List<CrewType> list = getWorkingList();

        if (list != null) {
            updateAdapter(list);
        }
        else {
            adapter.setCrewTypes(new ArrayList<>());
            adapter.notifyDataSetChanged();
        }

        applyCurrentCrewType();
        recyclerView.requestLayout();
    }

    private RecyclerView.OnScrollListener getOnScrollListener() {
        // Any non-idle state marks the user as scrolling at once, and idle clears the flag 500 ms
        // later; the Handler uses the main looper because RecyclerView calls scroll listeners on
        // the main thread.
        return new RecyclerView.OnScrollListener() {
            private void resetScrolling() {
                userScrolling = false;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> resetScrolling(), 500L);
                } else {
                    userScrolling = true;
                }
            }
        };
    }

    public View getTopDivider() {
        return topDivider;
    }


    /**
     * Counts an order as in progress when a destination is required or the taxi is already paid.
     */
    private boolean isOrderInProgress() {
        return OrderController.getInstance().isDestinationRequired() || OrderController.getInstance().isTaxiPaid();
    }


    @Override
    public void onCrewTypeChanged(CrewType crewType) {
        // Marks the route as changed for delivery types before the selectable check, so this
        // happens even when selection is turned off.
        if (crewType != null && (crewType.isDeliveryType()) && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).setRouteChanged(true);
        }

        if (!selectable || crewType == null) {
            return;
        }

        // When partialSelectable is set, only super-group members, or types that are none of
        // JaldaTo, partner or delivery, can be selected; the three negated checks group together
        // by operator precedence.
        if (!partialSelectable || (crewType.isInSuperGroup() || !crewType.isJaldaTo() && !crewType.isPartnerType() && !crewType.isDeliveryType())) {
            // Forces the rebuild so the new selection is redrawn even if the list contents are the
            // same.
            needToUpdateList = true;
            applySelection(crewType);

            // Feedback and smooth scrolling happen only while the view is on screen.
            if (isAttachedToWindow()) {
                vibrate();
                scrollToCurrentCrewType();
            }
        }
    }

    @Override
    public void onCrewTypeConfirmed(CrewType crewType) {

        // Confirmations are passed on only when selection is fully on and buses are not being
        // filtered; each one is also logged as a double click.
        if (selectable && listener != null && !partialSelectable && !needToFilterBuses) {
            listener.onCrewTypeChanged(crewType);
            notifyDoubleClick();
        }
    }

    private void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            //noinspection deprecation
            vibrator.vibrate(15);
        }
    }

    @Override
    public void onSelectionCleared() {
        disposeSubscription();
    }

    public void refreshOnResume() {
        // Refreshes first, so the scroll uses the current working list.
        refreshList();
        scrollToSelectedCrewType();
    }

    private void disposeSubscription() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    public void dispose() {
        // Stops the debounced info subscription and any pending loading timers.
        disposables.dispose();
    }

    public void resetAdapter() {
        adapter.reset();
    }

    public int getViewOriginalHeight() {
        // For example, before the first layout originalHeight is 0, so the resource dimension is
        // returned.
        int minHeight = (int)getContext().getResources().getDimension(R.dimen.crew_types_container_approximate_height);
        return Math.max(originalHeight, minHeight);
    }

    /**
     * Chooses the source list first, then, when needToFilterBuses is set, removes bus, delivery
     * and super group entries and nulls from any non-empty result.
     */
    public List<CrewType> getWorkingList() {
        List<CrewType> list;

        if (RouteManager.getInstance().isRouteMode()) {
            List<Route> routes = RouteManager.getInstance().getRoutes();
            list = toRouteCrewTypes(routes);
        }
        else if (!OrderController.getInstance().isCombinedEnabled() && !OrderController.getInstance().isNotificationsEnabled()) {
            // Null here is distinct from an empty list: refreshList clears the adapter for null.
            list = null;
        }
        else {
            list = filterJaldaTo(CrewListStorage.getInstance().getCrewTypeList());
            list = filterHidden(list);
        }

        if (list == null || list.isEmpty()) {
            return list;
        }

        if (needToFilterBuses) {
            List<CrewType> filteredList = new ArrayList<>();

            for (CrewType crewType: list) {
                if (crewType == null) {
                    continue;
                }

                if (!crewType.isBusType() && !crewType.isDeliveryType() &&!crewType.isSuperGroup()) {
                    filteredList.add(crewType);
                }
            }
            return filteredList;
        }

        return list;
    }

    private List<CrewType> toRouteCrewTypes(List<Route> list) {
        // Builds one crew type per non-null route through the adapter, keeping route order, so
        // list positions match route positions.
        List<CrewType> routeCrewTypes = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return routeCrewTypes;
        }

        for (Route route: list) {
            if (route == null) {
                continue;
            }

            CrewType crewType = adapter.createCrewTypeFromRoute(route);
            routeCrewTypes.add(crewType);
        }

        return routeCrewTypes;
    }

    /**
     * Returns a new list without hidden and null entries; an empty input gives an empty list.
     */
    private List<CrewType> filterHidden(List<CrewType> list) {
        List<CrewType> filteredList = new ArrayList<>();

        if (CollectionUtils.isEmpty(list)) {
            return filteredList;
        }

        for (CrewType crewType: list) {
            if (crewType == null) {
                continue;
            }

            if (!crewType.isHidden()) {
                filteredList.add(crewType);
            }
        }
        return filteredList;
    }

    /**
     * When JaldaTo destinations are enabled, the input is ignored and the result is either the
     * single JaldaTo entry or empty; otherwise JaldaTo entries and nulls are removed.
     */
    private List<CrewType> filterJaldaTo(List<CrewType> list) {
        List<CrewType> filteredList = new ArrayList<>();

        if (JaldaToController.getInstance().isDestinationsEnabled()) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

            if (clientInfo != null && clientInfo.isCanUseJaldaTo()) {
                CrewType jaldaToCrewType = CrewTypeManager.getInstance().getJaldaToCrewType(clientInfo);
                filteredList.add(jaldaToCrewType);
            }
            else {
                return new ArrayList<>();
            }
        }
        else {
            if (CollectionUtils.isEmpty(list)) {
                return filteredList;
            }

            for (CrewType crewType: list) {
                if (crewType == null) {
                    continue;
                }

                if (!crewType.isJaldaTo()) {
                    filteredList.add(crewType);
                }
            }
        }

        return filteredList;
    }

    public void setCrewType(CrewType crewType) {
        // Refreshes before selecting so the selection scroll searches the current list.
        refreshList();
        applySelection(crewType);
    }

    public void setPartialSelectable(boolean partialSelectable) {
        this.partialSelectable = partialSelectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setNeedToFilterBuses(boolean needToFilterBuses) {
        this.needToFilterBuses = needToFilterBuses;
        // The adapter is told as well, so its combined option matches the filtered list.
        adapter.setCombinedDisabled(needToFilterBuses);
    }

    public void notifyDoubleClick() {
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEvent("on_crew_group_double_click", bundle);
    }

    public void setNeedToUpdateList(boolean needToUpdateList) {
        this.needToUpdateList = needToUpdateList;
    }

    public void reloadCrewTypes() {
        refreshList();
    }

    public void setIndeterminateCostState(boolean state) {
        // While hidden, isListChanged always returns true, so every refresh rebuilds the row.
        adapter.setHideEstimates(state);
    }

    /**
     * Finds the selection by both name and ID, after mapping a super-group member to its displayed
     * type, and jumps to it without animation.
     */
    public void scrollToSelectedCrewType() {
        List<CrewType> list = getWorkingList();
        CrewType selectedCrewType = adapter.getSelectedCrewType();
        String selectedCrewTypeName = selectedCrewType != null ? selectedCrewType.getName() : "";
        int selectedCrewTypeId = selectedCrewType != null ? selectedCrewType.getCrewTypeId() : -1;

        if (selectedCrewType != null && selectedCrewType.isInSuperGroup()) {
            CrewType crewType = CrewTypeManager.getInstance().getDisplayedCrewType(selectedCrewType);

            if (crewType != null) {
                selectedCrewTypeName = crewType.getName();
                selectedCrewTypeId = crewType.getCrewTypeId();
            }
        }

        if (list == null || list.isEmpty() || selectedCrewType == null) {
            return;
        }

        int size = list.size();
        int newSelectedPos;

        // If nothing matches, the loop ends with the position equal to the list size.
        for (newSelectedPos = 0; newSelectedPos < size; newSelectedPos++) {
            CrewType crewType = list.get(newSelectedPos);

            if (crewType == null) {
                continue;
            }

            if (crewType.getName().equals(selectedCrewTypeName) && crewType.getCrewTypeId() == selectedCrewTypeId) {
                break;
            }
        }

        if (layoutManager != null) {
            // Offset that puts the selected item in the middle of the screen
            float itemWidth = ScreenUtils.dpToPx(152.5F);
            // For example, if dpToPx returns 305 and the screen is 1080 px wide, the offset is 540
            // minus 152.5, truncated to 387.
            float screenCenter = ScreenUtils.getScreenWidth() / 2.0F - itemWidth / 2.0F;

            layoutManager.scrollToPositionWithOffset(newSelectedPos, (int) screenCenter);
            recyclerView.requestLayout();
        }
    }

    /**
     * Clears the adapter's state, selects the JaldaTo type directly and then rebuilds; nothing
     * happens when the client cannot use JaldaTo.
     */
    public void selectJaldaTo() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        if (clientInfo != null && clientInfo.isCanUseJaldaTo()) {
            CrewType jaldaToCrewType = CrewTypeManager.getInstance().getJaldaToCrewType(clientInfo);
            adapter.reset();
            adapter.selectCrewType(jaldaToCrewType, false);
            refreshList();
        }
    }

    /**
     * Uses the manager's selection rather than the adapter's, and re-centres only while the view
     * is shown and the user is not scrolling.
     */
    public void refreshIfShown() {
        List<CrewType> list = getWorkingList();
        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        if (selectedCrewType != null && selectedCrewType.isInSuperGroup()) {
            selectedCrewType = CrewTypeManager.getInstance().getDisplayedCrewType(selectedCrewType);
        }

        if (list == null || list.isEmpty() || selectedCrewType == null) {
            return;
        }

        int newSelectedPos = list.size();

        for (int i = 0; i < newSelectedPos; i++) {
            CrewType crewType = list.get(i);

            if (crewType == null) {
                continue;
            }

            if (crewType.getName().equals(selectedCrewType.getName())) {
                break;
            }
        }

        if (!userScrolling && isShown()) {
            recyclerView.requestLayout();
            scrollToSelectedCrewType();
        }
    }

    /**
     * Matches by name only, using the manager's selection, and scrolls with animation unless the
     * user is scrolling.
     */
    public void scrollToCurrentCrewType() {
        List<CrewType> list = getWorkingList();
        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        if (selectedCrewType != null && selectedCrewType.isInSuperGroup()) {
            selectedCrewType = CrewTypeManager.getInstance().getDisplayedCrewType(selectedCrewType);
        }

        if (list == null || list.isEmpty() || selectedCrewType == null) {
            return;
        }

        int size = list.size();
        int newSelectedPos;

        for (newSelectedPos = 0; newSelectedPos < size; newSelectedPos++) {
            CrewType crewType = list.get(newSelectedPos);

            if (crewType == null) {
                continue;
            }

            if (crewType.getName().equals(selectedCrewType.getName())) {
                break;
            }
        }

        if (!userScrolling) {
            recyclerView.smoothScrollToPosition(newSelectedPos);
        }
    }

    /**
     * Works only in route mode with a selected route, and matches the route's name against the
     * crew types built from the routes.
     */
    public void scrollToRoute() {
        List<CrewType> list = getWorkingList();
        Route selectedRoute = RouteManager.getInstance().getSelectedRoute();

        if (selectedRoute == null || !RouteManager.getInstance().isRouteMode() || list == null || list.isEmpty()) {
            return;
        }

        int size = list.size();
        int newSelectedPos;

        for (newSelectedPos = 0; newSelectedPos < size; newSelectedPos++) {
            CrewType crewType = list.get(newSelectedPos);

            if (crewType == null) {
                continue;
            }

            if (crewType.getName().equals(selectedRoute.getName())) {
                break;
            }
        }

        if (!userScrolling) {
            recyclerView.smoothScrollToPosition(newSelectedPos);
        }
    }
}
