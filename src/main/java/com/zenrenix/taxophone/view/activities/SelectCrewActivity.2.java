package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderRequest;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderRequestErrors;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.AnimationObserver;
import com.zenrenix.taxophone.utils.animation_utils.PanelAnimator;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.BalanceView;
import com.zenrenix.taxophone.view.view.select_crew.CancelPanel;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import app.dialog.SelectCrewListener;

import callbacks.OrderFinishCallbacks;

import calls.CallBackState;

import config.FeatureSettings;

import crewtypes.CrewTypeManager;

import app.dialog.AccelerationDialog;
import dialogs.AttributeErrorDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import listeners.CrewListener;

import modes.OrderMode;

import app.order.OrderController;

import payment.checkout.PaymentCoordinator;

import positioning.LocationManager;

import qg.v_2;

import reporting.ErrorReporter;

import requirements.RequirementsManager;

import settings.AppSettings;

import states.ContainerState;
import states.CrewState;

import time.TimeProvider;

import tracking.CrewsTracker;

import utils.DistanceCalculator;
import utils.ScreenUtils;

public class SelectCrewActivity extends OrdersCounterActivity implements
        CrewPanelView.CrewPanelListener,
        OrderContentView.OrderContentListener,
        AbstractOrderMapView.MapListener,
        MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener,
        ChatViewDisplay.ChatViewDisplayListener,
        CancelPanel.CancelPanelListener,
        CancelPanel.CancelPanelCallback,
        CardAuthDialog.CardAuthListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        ChatView.ChatViewListener,
        BalanceView.FundsListener,
        OrderFinishCallbacks,
        SelectCrewListener.SelectCrewCallback,
        AuctionAmountView.AuctionListener,
        AnimationObserver.AnimationListener,
        AccelerationDialog.AccelerationListener,
        CrewInfoView.CrewInfoListener {
    private static boolean bottomSheetLocked;
    private View overlayView;
    private View footerView;
    private CrewListener crewListener;
    private TextView badgeText;
    private PanelAnimator animationHelper;
    private FooterButtonView footerButton;
    private PinView pinView;
    private View findCurrentLocationButton;
    private TabLayout orderTabLayout;
    private ViewGroup bottomContainer;
    private View errorOverlay;
    private TextView errorTitle;
    private TextView penaltyMessage;
    private TextView errorButton;
    private OrderMode orderMode;
    private boolean isSearchActive;
    private tg.b_2 crewsDisposable;
    private boolean isMapShown;
    private tg.b_2 orderCreationDisposable;
    private boolean isPanelLocked;
    private tg.b_2 crewsTrackingDisposable;
    private boolean isMapReady;
    private boolean finishing;
    private float touchStartY;
    private CrewState previousCrewState;
    private CrewState currentCrewState;
    private ConstraintLayout rootLayout;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout bottomSheet;
    private ViewGroup orderContainer;
    private List addressList;
    private OrderContentView orderContentView;
    private View bannerContainer;
    private CrewPanelView crewPanel;
    private ImageView bannerIcon;
    private OrderStatusView crewController;
    private TextView bannerTitle;
    private ChatViewDisplay slidingPanel;
    private TextView bannerSubtitle;
    private CancelPanel cancelPanel;
    private ChatView chatView;
    private boolean isInitialized;
    private AuctionAmountView mainMenuView;
    private AbstractOrderMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private final tg.a_2 disposables = new tg.a_2();
    private boolean canSwipeUp = false;

    /**
     * Errors from the source go to resumeCrewsAfterError with this activity, and the 3000 ms value
     * is passed in the same chain. Crew-list streams use this variant and tracking streams use
     * withErrorTimeoutAndRetry, so each recovers through its own handler.
     */
    private ek.a_2 withErrorTimeout(qg.f_2 source) {
        return source.E(error -> resumeCrewsAfterError(this, (Throwable) error))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Labels, requirements, order data and selection are all cleared before the search starts, so
     * the new search never begins with the previous order's choices.
     */
    private void initCrewSearch() {
        resetLabelsIfVisible();
        RequirementsManager.getInstance().clear();
        clearOrderData();
        clearOrderSelection();

        startCrewSearch(this::restartCrewSearchFromStart, this::handleErrorAlt);
    }

    private void subscribeToCrewUpdates() {
        // The flag is lowered before subscribing, so it is already false even if the finished
        // check has not replied yet.
        isSearchActive = false;

        tg.b_2 disposable = OrderController.getInstance().requestOrderFinished()
                .D(ph.a_2.b())
                .u(sg.a_2.a())
                .B(isFinished -> onOrderFinishedChecked(this, (Boolean) isFinished),
                        error -> logUpdateError((Throwable) error));

        // Kept in the shared disposables container with every other subscription here, not in its
        // own field.
        this.disposables.a(disposable);
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        // Static and set before startActivity, so the instance about to be created already sees
        // the sheet as locked.
        bottomSheetLocked = true;
        context.startActivity(intent);
    }

    public static v_2 requestForText(String value) {
        return createTextRequest(value);
    }

    private void setupDraggableTouchListeners() {
        mainMenuView.setOnTouchListener(this::onBlackBackgroundTouch);
        mainMenuView.getEditView().setOnTouchListener(this::onBlackBackgroundTouch2);
        mainMenuView.getDraggableView().setOnTouchListener(this::onBlackBackgroundTouchRelay);
    }

    /**
     * orderMode must be set before this runs because equals is called on it. Any mode other than
     * these three only hides the overlay and leaves the activity open.
     */
    private void closeOrderFlow() {
        if (overlayView != null) overlayView.setVisibility(View.GONE);

        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            // Only the restoring path drops the created order, the static callback and a crew-type
            // override before returning to MainActivity. The creating modes just finish.
            OrderController.getInstance().setCreatedOrder(null);

            clearStaticCallback();

            // The override flag is cleared before the type is reset, and both happen only if an
            // override was in effect.
            if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
                CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                CrewTypeManager.getInstance().resetCrewType();
            }

            MainActivity.startMainActivityWithFlag(this);
            finish();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
    }

    private void setupCrewListener() {
        crewListener = new CrewListener(this) {
            @Override
            public void onSwipe(CrewListener.CrewListenerCallback swipeDirection) {
                SelectCrewActivity.dispatchCrewEvent(SelectCrewActivity.this, swipeDirection);
            }
        };
    }

    private void showCancelView() {
        if (cancelPanel != null) {
            cancelPanel.setVisibility(View.VISIBLE);
            cancelPanel.setAlpha(1.0f);
        }
    }

    private ek.a_2 withErrorTimeoutAndRetry(qg.f_2 source) {
        return source.E(error -> resumeTrackingAfterError(this, (Throwable) error))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    private void hideOrderContent() {
        showInContainer(bottomSheet, orderContentView);
        hideAuxiliaryViews();

        slidingPanel.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);

        onSlidingPanelHidden();

        canSwipeUp = false;
    }

    private void onCrewsLoaded(List crews) {
        // Marked as loaded even when markers are not redrawn below.
        CrewsTracker.getInstance().setCrewsLoaded(true);

        // Markers are redrawn only when the map and chat view exist, the chat is hidden and the
        // map is shown.
        if (mapView != null && chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN) {
            if (isMapShown) {
                mapView.clearCrewMarkers();
                mapView.refreshCrewMarkers();
            }
        }
    }

    private void handleOrderCreationResponse(OrderForCreatingResponse response) {
        // Loading is hidden and finishing is reset on every outcome, before any branch runs.
        hideLoading();
        finishing = false;

        // The first matching flag wins, so the order of these checks matters. A response that
        // matches none gets the same generic error as an unavailable crew.
        if (response.isOrderSuccessfullyCreated()) {
            startCreatedOrderUpdates();
        } else if (response.isInsufficientFunds()) {
            // Payment state is cleared and the payment views refreshed before the dialog, so the
            // dialog opens over the updated payment views.
            clearPaymentState();
            updatePaymentViews();
            showBalanceDialog(false, canRefillBalance(), false, getFundsDialogMode());
        } else if (response.isCrewUnavailable()) {
            showCreateOrderError();
        } else if (response.isNegativeBalance()) {
            showBalanceDialog(true, canRefillBalance(), false, getFundsDialogMode());
        } else if (response.isAttemptToCreateWithInsufficientData()) {
            showInsufficientDataError();
        } else if (response.isRouteSuggest()) {
            showRouteSuggestion(response);
        } else if (response.isIncorrectAttrValue()) {
            // The incorrect-attribute response is applied before the request is read, so the
            // request reflects it. Retry is offered only if the request exists and canRetry is
            // true.
            OrderController.getInstance().applyIncorrectAttrResponse(response);
            OrderRequest request = OrderController.getInstance().getOrderRequest();
            showIncorrectAttributeDialog(response.getIncorrectAttrMessage(), request != null && request.canRetry(), false,
                    new AttributeErrorDialog.Callback() {
                        @Override
                        public void onClose() {
                            // Same teardown as the restoring path in closeOrderFlow: drop the
                            // created order, clear the static callback, undo any crew-type
                            // override, then return to MainActivity.
                            OrderController.getInstance().setCreatedOrder(null);
                            SelectCrewActivity.clearStaticCallbackOf(SelectCrewActivity.this);
                            if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
                                CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                                CrewTypeManager.getInstance().resetCrewType();
                            }
                            MainActivity.startMainActivityWithFlag(SelectCrewActivity.this);
                            SelectCrewActivity.this.finish();
                        }

                        @Override
                        public void onRetry() {
                            // The attribute check is switched off before resending, and the
                            // request sent is the one captured when the dialog was built.
                            OrderController.getInstance().setAttrCheckEnabled(false);
                            SelectCrewActivity.resendOrder(SelectCrewActivity.this, request);
                        }

                        @Override
                        public void onError(int code) {
                            SelectCrewActivity.this.onShowError(code);
                        }
                    });
        } else {
            showCreateOrderError();
        }
    }

    private void reloadOrders() {
        // The pending timer is cancelled first. An existing crews subscription is still not
        // rebuilt, because loadOrdersIfNeeded returns while crewsDisposable is non-null.
        cancelPendingTimer();
        loadOrdersIfNeeded();
    }

    private void loadOrdersIfNeeded() {
        // While crewsDisposable is non-null, every call does nothing, so at most one crews
        // subscription is created through this path.
        if (crewsDisposable != null) return;

        CreatedOrder createdOrder = OrderController.getInstance().getCreatedOrder();
        AppSettings settings = AppSettings.getInstance();

        qg.f_2 source = null;

        // setupFindLocationButton is called only when crew selection is allowed, because the &&
        // stops early. With selection allowed, an existing created order picks the per-order
        // stream and no created order picks the new-order stream.
        if (isCrewSelectionAllowed() && !setupFindLocationButton()) {
            source = (createdOrder != null) ? settings.observeCrewsForOrder() : settings.observeCrewsForNewOrder();
        } else if (!settings.isCrewsHidden()) {
            source = settings.observeCrews();
        }

        // When crews are hidden and selection does not apply, nothing subscribes and
        // crewsDisposable stays null, so a later call can try again.
        if (source != null) {
            crewsDisposable = source
                    .l0(flow -> repeatCrewsRequest(this, (qg.f_2) flow))
                    .t0(ph.a_2.b())
                    .a0(sg.a_2.a())
                    .p0(
                            crews -> onCrewsReceived(this, (List) crews),
                            error -> logCrewsError((Throwable) error)
                    );

            disposables.a(crewsDisposable);
        }
    }

    public static v_2 requestForFlag(Boolean value) {
        return createFlagRequest(value);
    }

    private void setupBackgroundTouch() {
        overlayView.setOnTouchListener((v, event) -> onMainTouch(v, event));
    }

    /**
     * The created order's crew group is checked first. Group ids of 0 or less are never looked up.
     */
    private AccelerationDialog.AccelerationState getAccelerationState() {
        CrewType crewType = null;
        CreatedOrder order = OrderController.getInstance().getCreatedOrder();

        if (order != null) {
            int crewGroupId = order.getCrewGroupId();
            if (crewGroupId > 0) {
                crewType = CrewTypeManager.getInstance().getCrewType(crewGroupId);
            }
        }

        // A crew type whose service list is empty does not decide the result. It falls through to
        // the selected type, so USED can come from the selected type alone.
        if (crewType != null) {
            List services = RequirementsManager.getInstance().getServices(crewType);
            if (services != null && !services.isEmpty()) {
                return AccelerationDialog.AccelerationState.ACCELERATION_USED;
            }
        }

        // Fall back to the currently selected crew type
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();
        List services = RequirementsManager.getInstance().getServices(selectedType);

        if (services != null && !services.isEmpty()) {
            return AccelerationDialog.AccelerationState.ACCELERATION_USED;
        }
        return AccelerationDialog.AccelerationState.ACCELERATION_NOT_USED;
    }

    private void initViews() {
        rootLayout = findViewById(R.id.select_crew_activity_root_view);
        draggableContainer = findViewById(R.id.draggable_container);
        bottomContainer = findViewById(R.id.select_crew_activity_map_container);
        touchableMapLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
        bottomSheet = findViewById(R.id.select_crew_activity_main_container);
        // Interception is enabled when the sheet is first found, before any touch listener is
        // attached to it.
        bottomSheet.setInterceptable(true);
        orderContainer = findViewById(R.id.select_crew_activity_bottom_container);

        // On the first call, pinView, the footer views and the penalty and banner views are still
        // unassigned at this point.
        updateCrewsChoice();

        pinView = findViewById(R.id.map_position_pin);
        findCurrentLocationButton = findViewById(R.id.find_current_location_button);
        orderTabLayout = findViewById(R.id.indicator);
        footerView = findViewById(R.id.orders_button);
        badgeText = findViewById(R.id.orders_count);
        overlayView = findViewById(R.id.transparent_black_background);

        footerButton = findViewById(R.id.universal_action_button);
        footerButton.setText(R.string.fragment_referral_code_checked_button);

        orderContentView = new OrderContentView(this);
        crewPanel = new CrewPanelView(this);
        crewController = new OrderStatusView(this);

        errorOverlay = findViewById(R.id.penalty_background);
        errorTitle = findViewById(R.id.penalty_header);
        penaltyMessage = findViewById(R.id.penalty_msg);
        errorButton = findViewById(R.id.penalty_action);

        bannerContainer = findViewById(R.id.combined_order_background);
        bannerIcon = findViewById(R.id.combined_order_icon);
        bannerTitle = findViewById(R.id.combined_order_msg);
        bannerSubtitle = findViewById(R.id.combined_order_amnt);
    }

    private void hideOrderViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1.0f);
        }
        if (orderContainer != null) orderContainer.setVisibility(View.GONE);
        if (crewController != null) crewController.setAlpha(1.0f);
    }

    private v_2 waitForCrewAssignment(PaymentCoordinator coordinator, OrderForCreatingResponse response) {
        return coordinator.checkPayment()
                .y(result -> mapPaymentResult(this, (qg.f_2) result))
                .D(ph.a_2.b());
    }

    private static void runCallback(BaseActivity.BaseActivityCallback callback) {
        if (callback != null) callback.run();
    }

    private void expandOrderContent() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        showInContainer(bottomSheet, slidingPanel);
        updateHeader();
    }

    private void onOrderStateChanged() {
        RequirementsManager.getInstance().clear();

        // An updated order is flagged only outside CREW_AVAILABLE, and only when
        // isStateChangeNeeded also agrees.
        boolean displayChangingOrderForStatuses = currentCrewState != CrewState.CREW_AVAILABLE;

        boolean needShowUpdatedOrder = displayChangingOrderForStatuses && isStateChangeNeeded();

        // The panel animates only when the container is neither STATUS nor MAXIMIZED, the chat
        // exists and is not visible, no drag or animation is running, and the cancel panel is not
        // visible. cancelPanel is read only after the chatView null check passes.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            if (chatView != null && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE && !orderContentView.isDragging() && !orderContentView.isAnimating() && cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                animateOrderState(createPanelTransition(null), this::onOrderStateAnimated);
            }
        }

        if (crewController != null) crewController.setOrderChanged(needShowUpdatedOrder);

        updateOrderInfo();
        // previousCrewState must be non-null here. The map-ready flag is reset only on a real
        // state change.
        if (!previousCrewState.equals(currentCrewState)) {
            isMapReady = false;
            updateUiForState();
        }

        if (OrderController.getInstance().hasCreatedOrder()) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderController.getInstance().getCreatedOrder());
            }
        }

        isSearchActive = false;
        // The menu button update runs once per instance, on the first state change.
        if (!isInitialized) {
            isInitialized = true;

            updateMenuButtonVisibility2();
        }
        resetAuctionLabels();
    }

    private void updateOrderAddresses(CreatedOrder order, Location currentLocation) {
        if (order != null) {
            List<AddressAfterCreating> addresses = order.getAddresses();

            // The local list is kept only when it has the same number of points as the server list
            // and every pair matches. A pair with a null on either side counts as matching. For
            // example, three local points next to three identical server points keeps the local
            // list unchanged.
            if (this.addressList != null && !this.addressList.isEmpty() && addresses != null && !addresses.isEmpty() && this.addressList.size() == addresses.size()) {
                // Keep the locally entered addresses while the created order still has the same points
                boolean samePoints = true;
                for (int i = 0; i < this.addressList.size(); i++) {
                    AddressBeforeCreating addressBefore = (AddressBeforeCreating) this.addressList.get(i);
                    AddressAfterCreating addressAfter = addresses.get(i);
                    if (addressBefore != null && addressAfter != null && !DistanceCalculator.isSamePoint(addressBefore.getLatitude(), addressBefore.getLongitude(), addressAfter.getLatitude(), addressAfter.getLongitude())) {
                        samePoints = false;
                        break;
                    }
                }

                if (samePoints) {
                    UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
                    if (uncreatedOrder != null) {
                        uncreatedOrder.setAddresses(this.addressList);
                        OrderController.getInstance().setUncreatedOrder(uncreatedOrder);
                    }
                    OrderController.getInstance().setAddressesChanged(true);
                    if (currentLocation != null) {
                        LocationManager.getInstance().setLastLocation(currentLocation);
                    }

                    // This early return sets the last location itself, because it skips the update
                    // at the end of the method.
                    return;
                }
            }

            // Otherwise the list is rebuilt from server addresses, skipping empty ones. For
            // example, three server points with an empty second point give a list of two. A null
            // or empty server list leaves the uncreated order untouched.
            if (addresses != null && !addresses.isEmpty()) {
                List<AddressBeforeCreating> updatedList = new ArrayList<>();
                for (AddressAfterCreating afterAddress : addresses) {
                    if (!afterAddress.isEmptyAddress()) {
                        updatedList.add(new AddressBeforeCreating(afterAddress));
                    }
                }

                UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    uncreatedOrder.setAddresses(updatedList);
                    OrderController.getInstance().setUncreatedOrder(uncreatedOrder);
                }
                OrderController.getInstance().setAddressesChanged(true);
            }
        }

        // Runs even when order is null, so a null order still updates the last location.
        if (currentLocation != null) {
            LocationManager.getInstance().setLastLocation(currentLocation);
        }
    }

    private void startCreatedOrderUpdates() {
        tg.b_2 currentDisposable = orderCreationDisposable;
        // Returns without building a new chain when a previous one exists and its j() returns
        // false.
        if (currentDisposable != null && !currentDisposable.j()) {
            return;
        }

        // Crew markers are cleared before polling starts, so the map does not keep showing the
        // crew-search markers.
        if (mapView != null && isMapShown) {
            mapView.clearCrewMarkers();
        }

        OrderController controller = OrderController.getInstance();
        TimeProvider timeProvider = TimeProvider.getInstance();
        // Each tick flows through the same stages in order: fetch the created order, handle it,
        // fetch preliminary info, handle it, then fetch and apply the time zone. An error anywhere
        // goes to onOrderUpdatesError.
        orderCreationDisposable = createPollingTimer()
                .H(tick -> requestCreatedOrder(this, controller, (Long) tick))
                .t0(ph.a_2.b())
                .a0(sg.a_2.a())
                .w(createdOrder -> onCreatedOrderReceived(this, controller, (CreatedOrder) createdOrder))
                .H(createdOrder -> requestPreliminaryInfo(this, (CreatedOrder) createdOrder))
                .t0(ph.a_2.b())
                .a0(ph.a_2.b())
                .E(info -> onPreliminaryInfoReceived(this, (OrderPreliminaryInfo) info))
                .O(info -> requestTimeZone(timeProvider, (OrderPreliminaryInfo) info))
                .p0(timeZone -> onTimeZoneReceived((TaxophoneTimeZone) timeZone),
                        error -> onOrderUpdatesError(this, (Throwable) error));
        disposables.a(orderCreationDisposable);
    }

    public static void openBonusSelectFor(SelectCrewActivity activity, UpdatedOrder.UpdateResult result) {
        activity.openBonusSelect(result);
    }

    private void setupDraggableContainerTouch() {
        draggableContainer.setOnTouchListener((v, event) -> onMapTouch(v, event));
    }

    private int getPeekHeight() {
        // 40% of screen height, with the fraction dropped by the cast. For example, 2000 px gives
        // 800 and 1999 px gives 799.
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    private void showOrderProgress() {
        whenLayoutReady(this::onOrderProgressLayoutReady);
    }

    private void handlePhoneCallBackType(PhoneCallBackWaitDialog.Type type) {
        // Call buttons reset only once the callback of the matching type is no longer pending.
        if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
            if (!CallBackState.getInstance().isDriverCallBackPending()) {
                crewController.resetCallButtons();
            }
        } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER && !CallBackState.getInstance().isDispatcherCallBackPending()) {
            crewController.resetCallButtons();
        }
    }

    private static void ignoreResult(Boolean value) {}

    private void hideOrderContentDelayed(final BaseActivity.BaseActivityCallback callback) {
        showInContainer(bottomSheet, orderContentView);
        slidingPanel.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        onSlidingPanelHidden();

        // The callback runs 1000 ms later on the looper of the thread that calls this method. A
        // null callback is allowed because runCallback skips it.
        new Handler().postDelayed(() -> runCallback(callback), 1000L);
    }

    private void expandSearchPanel() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        showInContainer(bottomSheet, slidingPanel);
        updateHeader();
    }

    private void onOrderAccepted() {
        // A restored order goes straight to awaiting arrival. Any other mode shows searching and
        // rechecks the crew after 2000 ms.
        if (orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            if (crewController != null) crewController.showSearching();
            RequirementsManager.getInstance().clear();
            new Handler().postDelayed(this::checkCrewAfterDelay, 2000L);
        } else {
            setCrewSelectionState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            updateCrewsSheet();
        }
        isSearchActive = false;
        resetAuctionLabels();
    }

    private void showBottomPanel() {
        int translationDistance = animationHelper.getHiddenOffset(orderContainer);
        // Runs only when the container is offset out of view by a positive amount. Alpha is forced
        // to 1 before sliding so earlier fades do not leave it invisible.
        if (translationDistance > 0) {
            orderContainer.setAlpha(1.0f);
            crewController.setAlpha(1.0f);
            AnimationHelper.slideIn(orderContainer, translationDistance);
            orderContainer.setVisibility(View.VISIBLE);
            crewController.setVisibility(View.VISIBLE);
        }
    }

    private void subscribeToCrewAvailability() {
        // Tracking needs both the feature setting and an available tracker. When either is
        // missing, nothing subscribes.
        if (!FeatureSettings.getInstance().isCrewsTrackingEnabled()) return;

        CrewsTracker tracker = CrewsTracker.getInstance();
        if (!tracker.isAvailable()) return;

        // Subscribes at most once per instance, and errors go only to the reporter.
        if (this.crewsTrackingDisposable == null) {
            qg.f_2 flow = tracker.getCrewsUpdates()
                    .p()
                    .E(ph.a_2.b())
                    .f(tracker.getFlowMode())
                    .l0(source -> repeatTrackingRequest(this, (qg.f_2) source))
                    .t0(ph.a_2.b())
                    .a0(sg.a_2.a());

            ErrorReporter reporter = ErrorReporter.getInstance();
            this.crewsTrackingDisposable = flow.p0(
                    crews -> onTrackedCrewsReceived(this, (List) crews),
                    error -> reporter.report((Throwable) error)
            );

            disposables.a(crewsTrackingDisposable);
        }
    }

    public static v_2 awaitPaymentFor(SelectCrewActivity activity, PaymentCoordinator coordinator, OrderForCreatingResponse response) {
        return activity.awaitPayment(coordinator, response);
    }

    public static void handlePaymentErrorFor(SelectCrewActivity activity, Throwable error) {
        activity.handlePaymentError(error);
    }

    private void setupMainContainerTouch() {
        bottomSheet.setOnTouchListener((v, event) -> handleMapTouch(v, event));
    }

    private CrewInfo getAssignedCrewInfo() {
        CreatedOrder order = OrderController.getInstance().getCreatedOrder();
        return (order == null) ? null : order.getAssignedCrew();
    }

    private void showCrewWaitingHint() {
        whenLayoutReady(this::onCrewWaitingLayoutReady);
    }

    private void onCancelStateChanged() {
        switch (cancelPanel.getCancelState()) {
            case AUTO_SEARCH_CANCELED -> onAutoSearchCanceled();
            case CHECKING_CREW_AVAILABILITY_CANCELED -> onCrewAvailabilityCheckCanceled();
            // Every state other than the two named cancellations is handled as an ordinary order
            // cancel.
            default -> onOrderCanceled();
        }
    }

    private void handleOrderError2(Throwable throwable) {
        // Other exception types show no message, but loading is still reset and the error is still
        // reported.
        if (throwable instanceof OrderRequestErrors.CreationRejectedException) {
            showCreationRejected();
        } else if (throwable instanceof OrderRequestErrors.CreationFailedException) {
            showCreationFailed();
        }

        hideLoading();
        finishing = false;

        ErrorReporter.getInstance().report(throwable);
    }

    private void setLoadingVisible(boolean visible) {
        updateLoadingState(visible);
    }

    private void showTextInfo() {
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1.0f);
    }
}
