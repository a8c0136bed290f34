package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.CrewSheetAnimator;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.PanelAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimation;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.BottomChatView;
import com.zenrenix.taxophone.view.view.select_crew.ChatBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusPanel;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import analytics.AnalyticsTracker;

import callbacks.OrderFinishCallbacks;

import core.AppComponent;

import crewtypes.CrewTypeManager;

import debug.DebugSettings;

import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import dialogs.OrderAbortedDialog;
import app.dialog.RoadEventCreateDialog;

import features.FeatureFlags;

import java.util.List;

import location.LocationManager;

import models.AnimatingState;
import models.CrewState;
import models.MapMarker;
import models.MarkersDisplayingType;
import models.OrderState;

import ordermodes.OrderMode;

import app.order.OrderController;

import payment.checkout.PaymentCoordinator;

import sessions.OrderSessionManager;

import settings.AppSettings;

import timezones.TimeProvider;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewPanelView.CrewPanelListener,
        OrderContentView.OrderContentListener, AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener, ChatViewDisplay.ChatViewDisplayListener, OrderStatusPanel.Listener,
        OrderStatusPanel.Callback, CardAuthDialog.CardAuthListener, RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener, ChatView.ChatViewListener, BottomChatView.BottomChatListener,
        OrderFinishCallbacks, ChatBackgroundView.ChatBackgroundListener, AuctionAmountView.AuctionListener,
        ViewAnimation.ViewAnimationListener, AccelerationDialog.AccelerationListener, CrewInfoView.CrewInfoListener {

    /**
     * Static, so the value is shared by every instance and outlives activity recreation; while it
     * is set, showChatPanel opens the chat without the open animation.
     */
    private static boolean isLooperShown;
    private View overlayView;
    private View bottomButton;
    private CrewSheetAnimator animationHelper;
    private FooterButtonView buttonLayout;
    private PinView pinView;
    private View findCurrentLocationButton;
    private TabLayout tabLayout;
    private TextView errorTitle;
    private TextView penaltyMessage;
    private boolean isExpanding;
    private TouchImageView geoplanView;
    private boolean isOrderUpdating;
    private OrderMode orderMode;
    private boolean looperHandled;
    private Snackbar looperSnackbar;
    private boolean initialPinShown;
    private Snackbar autoSearchSnackbar;
    private int orderContainerHeight;
    private int bottomSheetHeight;
    private boolean looperWarned;
    private boolean crewAssignPending;
    private boolean scaleEnabled;
    private float bottomY;
    private boolean abortDialogShown;
    private CrewState currentCrewState;
    private ViewGroup draggableContainer;
    private MarkersDisplayingType markersDisplayingType;
    private InterceptableFrameLayout bottomSheet;
    private CreatedOrder createdOrder;
    private ViewGroup orderContainer;
    private List addressList;
    private OrderContentView orderContentView;
    private CrewPanelView crewPanel;
    private OrderStatusView statusView;
    private ChatViewDisplay accelerationSensor;
    private OrderStatusPanel statusPanel;
    private ChatView chatView;
    private ChatBackgroundView blackBackgroundView;
    private AuctionAmountView mainMenuView;
    private BottomChatView crewsMapController;
    private AbstractOrderMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    /**
     * Every subscription started in this class is added here: order status, share link, order
     * update and finishOrder.
     */
    private final tg.a_2 disposables = new tg.a_2();
    /**
     * Stays true until the first onPanelShown call has finished, and is cleared at its end.
     */
    private boolean isRestoringFirstTime = true;
    private boolean animationsSuppressed = false;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean canSwipeUp = true;
    private boolean combineEnabled = true;

    @Override
    public void requestOrderStatus(OrderStatusView.Callback callback, OrderStatusView.ErrorCallback errorCallback) {
        tg.b_2 disposable = AppComponent.getInstance().refreshOrderStatus()
                .E(ph.a_2.b())
                .v(sg.a_2.a())
                .C(() -> invokeCallback(callback),
                        throwable -> onOrderStatusError(errorCallback, (Throwable) throwable));
        this.disposables.a(disposable);
    }

    /**
     * Map changes apply at once only while the chat is hidden and the order content is not
     * expanded. Otherwise the marker type is only recorded in markersDisplayingType.
     */
    public void showAutoSearchState() {
        AppSettings settings = AppSettings.getInstance();
        if (mapView != null) {
            View chatView = this.chatView;
            // A null chatView also takes the recording branch. isExpanded is evaluated only when
            // chatView is non-null and hidden.
            if (chatView != null && this.chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN && !orderContentView.isExpanded()) {
                if (blackBackgroundView.isBackgroundVisible()) {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                } else {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                }
                // In auto search the map cannot be panned or long-pressed.
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                // Padding is reset to the default height only when no panel is open.
                if (isNoPanelOpen()) {
                    mapView.setBottomPadding(computeDefaultHeight());
                }
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
            }
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.refresh();
        }
        // Search progress is never shown over a collapsed content view, or while the user is
        // editing or changing an address.
        if (orderContentView != null && orderContentView.getAnimatingState() != AnimatingState.COLLAPSED && !orderContentView.isEditing() && !orderContentView.isChangingAddress()) {
            ChatViewDisplay.DisplayState visible = ChatViewDisplay.DisplayState.VISIBLE;
            // Also requires both bottom panels not visible and no dimmed background. Either crew
            // selection must be disallowed or auto search must be off.
            if (accelerationSensor.getDisplayState() != visible && statusPanel.getDisplayState() != visible && (!isCrewSelectionAllowed() || !settings.isAutoSearchEnabled()) && !blackBackgroundView.isBackgroundVisible()) {
                showSearchProgress();
            }
        }
    }

    @Override
    public void onGeocodeFinished() {
        pinView.setGeocodeInProgress(false);
        buttonLayout.setEnabled(true);
        if (pinView.isLifted()) {
            pinView.lower(this::showPin);
        }
    }

    /**
     * If the controller has no created order, the one already held here is kept, and the address
     * update below falls back to it.
     */
    public void onOrderCreated() {
        CreatedOrder createdOrder = OrderController.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            this.createdOrder = createdOrder;
        }
        Location location = LocationManager.getInstance().getLastLocation();
        sendOrderIdToDriver();
        OrderController.stopStatusUpdates();
        OrderController.stopCrewUpdates();
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            addressList = uncreatedOrder.getAddresses();
        }
        OrderSessionManager.getInstance().reset();
        PaymentCoordinator.getInstance().setPaymentCheckEnabled(true);
        // The local value is null here only when the controller returned none, so
        // this.createdOrder is used instead.
        updateOrderAddresses(createdOrder == null ? this.createdOrder : createdOrder, location);
        subscribeToPreliminaryInfo();
        crewAssignPending = false;
    }

    @Override
    public void openChatWithMessages() {
        restoreMapState();
        if (chatView != null) {
            chatView.setMessages(OrderController.getInstance().getChatMessages());
        }
    }

    /**
     * Any pending timer is cancelled first. Map interaction is enabled, and long press is enabled
     * only when road events are turned on in debug settings.
     */
    public void showOrderedCrewMarkers() {
        cancelPendingTimer();
        if (mapView != null) {
            if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN && !orderContentView.isExpanded()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                touchableMapLayer.setLongPressable(DebugSettings.getInstance().isRoadEventsEnabled());
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (orderContentView != null) {
            orderContentView.refresh();
            // expandToSelection is skipped when the content is already in SELECTION state.
            if (orderContentView.getAnimatingState() != AnimatingState.SELECTION) {
                orderContentView.expandToSelection();
            }
        }
    }

    /**
     * Locks the map, stops all geocoding, puts the chat over the order container, and finally
     * clears the chat draft.
     */
    @Override
    public void restoreMapState() {
        updateFooterVisibility(true);
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.cancelGeocoding();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.refresh();
            // The zoom is set from bottomY.
            mapView.setZoom(bottomY);
        }
        orderContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        overlayView.setVisibility(View.VISIBLE);

        if (chatView != null) {
            transitionTo(orderContainer, chatView);
            chatView.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
            if (crewsMapController != null) {
                crewsMapController.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
            }
        }
        OrderController.getInstance().setChatDraft(null);
    }

    /**
     * Selecting a crew by marker applies only after a driver refusal and with a non-empty crew
     * list. Marker ids of zero or below are ignored.
     */
    @Override
    public void onMapMarkerClicked(MapMarker mapMarker) {
        List crewList = AppSettings.getInstance().getCrews();
        if (isDriverRefused() && crewList != null && !crewList.isEmpty() && mapMarker != null) {
            Integer crewId = mapMarker.getId();
            if (crewId != null && mapMarker.getId().intValue() > 0) {
                for (CrewInfo crewInfo : (List<CrewInfo>) crewList) {
                    if (crewInfo != null && crewInfo.getId() == crewId.intValue()) {
                        orderContentView.setListItemSelected(true);
                        OrderController.getInstance().setSelectedCrew(crewInfo);
                        crewPanel.resetPanel();
                        orderContentView.collapseList();
                        orderContentView.refresh();
                        mapView.refresh();
                        // Set before the state animation starts, so the pending assignment is
                        // already flagged during it.
                        crewAssignPending = true;
                        animateOrderState(findOrderSheet(null), null);
                        AnalyticsTracker.getInstance().logCrewSelectedOnMap();
                        showCrewAssigned();
                    }
                }
            }
        }
        if (!DebugSettings.getInstance().getRoadEvents().isEmpty() && mapMarker != null && mapMarker.getId().intValue() == -105 && DebugSettings.getInstance().isRoadEventsEnabled()) {
            onCrewMarkerSelected(mapMarker);
        }
    }

    /**
     * Order state is cleared before cleanUp. Payment and feature flags are cleared before
     * FinishOrderActivity is launched.
     */
    public void onOrderFinished() {
        cancelPendingTimer();
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        cleanUp();
        PaymentCoordinator.getInstance().clearPayment();
        FeatureFlags.getInstance().clear();
        FinishOrderActivity.launchReady(this);
        finish();
    }

    @Override
    public void onMapLongPress(MotionEvent motionEvent) {
        // Road event creation is available only with the debug road-events setting. The touch
        // point is converted from screen to map coordinates.
        if (DebugSettings.getInstance().isRoadEventsEnabled()) {
            MapGeoPosition geoPosition = mapView.toMapPosition(motionEvent.getX(), motionEvent.getY());
            RoadEventCreateDialog dialog = new RoadEventCreateDialog();
            dialog.setListener(this);
            dialog.setPosition(geoPosition);
            dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    /**
     * The map is locked while available crews are shown; a deferred marker type is recorded in the
     * same way as in showAutoSearchState.
     */
    public void showAvailableCrews() {
        if (mapView != null) {
            if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN && !orderContentView.isExpanded()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * finish() only schedules the activity's end. cleanUp and the flag reset below still run on
     * every path.
     */
    public void onOrderCreationEnded() {
        CreatedOrder order = OrderController.getInstance().getCreatedOrder();
        Location location = LocationManager.getInstance().getLastLocation();
        OrderController.stopStatusUpdates();
        OrderController.stopCrewUpdates();
        sendOrderIdToDriver();
        OrderSessionManager.getInstance().reset();
        updateOrderAddresses(order, location);
        // Both creating modes just close the screen. Restoring clears the selected crew and
        // deactivates the crew type before returning to the main screen.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER) || orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);
            if (CrewTypeManager.getInstance().isActive()) {
                CrewTypeManager.getInstance().setActive(false);
                CrewTypeManager.getInstance().reset();
            }
            MainActivity.startMainActivityWithFlag(this);
            finish();
        }
        cleanUp();
        crewAssignPending = false;
    }

    @Override
    public void onPanelOpenRequested() {
        ChatViewDisplay accelerationSensor = this.accelerationSensor;
        // The panel opens only when the acceleration panel is not visible and canOpenPanel allows
        // it.
        if (accelerationSensor != null && orderContentView != null && accelerationSensor.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE && canOpenPanel()) {
            // Saved so onPanelShown can restore the container height if a bottom panel was
            // visible.
            orderContainerHeight = orderContainer.getHeight();
            // While the order is being edited, the earlier sheet height is kept.
            if (!orderContentView.isInEditMode() && !orderContentView.isEditing()) {
                bottomSheetHeight = bottomSheet.getHeight();
            }
            if (this.accelerationSensor.hasContent()) {
                animateAccelerationOpen(findOrderSheet(null), this::onAccelerationPanelShown);
            } else {
                animatePanelOpen(findOrderSheet(null), this::onBottomPanelShown);
            }
        }
    }

    /**
     * true scales to full size and false to zero over 250 ms. The view stays in the layout,
     * because scale does not change visibility.
     */
    public void animateScale(View view, boolean scaleMode) {
        if (scaleMode) {
            view.animate().scaleX(1).scaleY(1).setDuration(250);
        } else {
            view.animate().scaleX(0).scaleY(0).setDuration(250);
        }
    }

    public void enableBottomButton() {
        bottomButton.setEnabled(true);
    }

    @Override
    public void onPanelShown() {
        // The layout work runs only once per expansion, because isExpanding is cleared at once.
        if (orderContentView != null && isExpanding) {
            combineEnabled = true;
            isExpanding = false;
            orderContentView.resetContainer();
            // The state follows the content. With content it is selection or status, depending on
            // selection mode; with none it is collapsed.
            if (orderContentView.hasContentToShow()) {
                if (orderContentView.isSelectionMode()) {
                    orderContentView.setAnimatingContainerState(AnimatingState.SELECTION);
                    orderContentView.showSelectionState();
                } else {
                    orderContentView.setAnimatingContainerState(AnimatingState.STATUS);
                    orderContentView.showStatusState();
                }
            } else {
                orderContentView.setAnimatingContainerState(AnimatingState.COLLAPSED);
                orderContentView.showCollapsedState();
            }
            orderContentView.updateLayout();
            orderContentView.refresh();
            int orderHeight = getOrderInfoHeight();
            // A height of zero or less leaves the sheet height unchanged.
            if (orderHeight > 0) {
                AnimationHelper.setHeight(bottomSheet, orderHeight);
            }
            View contentView = findOrderSheet(null).content;
            if (contentView != null) {
                contentView.animate().alpha(1f).setDuration(150).start();
            }
            // If either panel is still visible, the order container gets back the height saved in
            // onPanelOpenRequested, and both panels are hidden.
            if (accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE || statusPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                AnimationHelper.setHeight(orderContainer, orderContainerHeight);
                orderContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);
                transitionTo(bottomSheet, orderContentView);
                this.accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
                this.statusPanel.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
            }
            crewPanel.setCrewPanelVisible(hasSelectedCrew());
            animationsSuppressed = false;
            overlayView.animate().alpha(0f).setDuration(150).withEndAction(this::onOverlayAnimationEnd).start();
            buttonLayout.setVisibility(View.GONE);
            statusView.collapse();
            tabLayout.setVisibility(View.GONE);
            if (draggableContainer.getVisibility() == View.GONE) {
                // A hidden draggable container is shown with a height equal to the default corner
                // radius dimension.
                int radius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                AnimationHelper.setHeight(draggableContainer, radius);
                draggableContainer.setAlpha(1f);
                draggableContainer.setVisibility(View.VISIBLE);
            }
            if (orderContainer.getVisibility() == View.GONE) {
                showBottomPanel();
            }
        }
        if (crewPanel != null) {
            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                crewPanel.refresh();
                crewPanel.setCrewPanelVisible(true);
            }
        }
        if (mapView != null) {
            mapView.refresh();
        }
        // restoreLayout runs on every call, even when isExpanding was false.
        restoreLayout();
        isRestoringFirstTime = false;
    }

    @Override
    public void onEditCancelled() {
        hideKeyboard(mainMenuView.getEditView());
        // The keyboard is hidden before the panel starts its hide animation.
        PanelAnimator.hide(mainMenuView, blackBackgroundView.getBlackBackground(), this::hidePanelAfterAnimation);
    }

    public void disableBottomButton() {
        bottomButton.setEnabled(false);
    }

    @Override
    public void onOrderCodeRequested() {
        // Sharing is disabled before the request. resetOrderView runs right away, not after the
        // link arrives.
        if (statusView != null) {
            statusView.setShareTripEnabled(false);
        }
        tg.b_2 disposable = OrderController.getInstance().requestShareTripLink().D(ph.a_2.b()).u(sg.a_2.a())
                .B(link -> onShareLinkReceived(this, (String) link),
                        throwable -> onShareLinkError(this, (Throwable) throwable));
        disposables.a(disposable);
        resetOrderView();
    }

    @Override
    public void adjustSoftInput() {
        Window window = getWindow();
        if (window != null) {
            // With ADJUST_RESIZE the window is resized when the keyboard appears, instead of being
            // panned.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void showAbortedOrderPanel() {}

    public void showUpdatingOrderState() {
        cancelPendingTimer();
        if (mapView != null) {
            if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN && !orderContentView.isExpanded()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                touchableMapLayer.setLongPressable(DebugSettings.getInstance().isRoadEventsEnabled());
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.refresh();
            } else {
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        // The status panel is closed once the order is no longer active.
        if (statusPanel != null && statusPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE && !OrderController.getInstance().isOrderActive()) {
            setStatusPanelShown(false);
        }
        CreatedOrder order = OrderController.getInstance().getCreatedOrder();
        // The updating state is set only for an order with an assigned crew.
        if (order != null && order.getAssignedCrew() != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refresh();
            }
        }
    }

    /**
     * The flag lets repeated abort events show only one dialog. Tracking is stopped before the
     * dialog appears.
     */
    @Override
    public void onOrderAborted() {
        if (!abortDialogShown) {
            abortDialogShown = true;
            stopOrderTracking();
            CreatedOrder order = OrderController.getInstance().getCreatedOrder();
            // When no order is available, the dialog gets an empty reason rather than null.
            String abortReason = order != null ? order.getAbortReason() : "";
            OrderAbortedDialog dialog = new OrderAbortedDialog();
            // Not cancelable, so the dialog only closes through onAbortedDialogConfirmed.
            dialog.setCancelable(false);
            dialog.setReason(abortReason);
            dialog.setOnConfirmListener(this::onAbortedDialogConfirmed);
            dialog.show(getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
        }
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {
        // INVISIBLE keeps the tabs' layout space, unlike GONE.
        tabLayout.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void applyCrewState(CrewState crewState) {
        // When offline, only the crew status is updated.
        if (AppComponent.getInstance().isOnline()) {
            applyCrewStateOnline(crewState);
        } else {
            updateCrewStatus(crewState);
        }
    }

    public void onOrderRestoredCancel() {
        cleanUp();
        OrderSessionManager.getInstance().reset();
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);
            if (CrewTypeManager.getInstance().isActive()) {
                CrewTypeManager.getInstance().setActive(false);
                CrewTypeManager.getInstance().reset();
            }
            MainActivity.startMainActivityWithFlag(this);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onViewReady() {
        // The no-argument Handler posts to the calling thread's looper. onLayoutSettled runs 100
        // ms later.
        new Handler().postDelayed(this::onLayoutSettled, 100);
    }

    /**
     * An order list holding exactly one "aborted" order counts as empty. Example: [aborted] gives
     * 0 and the user goes to the main screen; [aborted, active] gives 2 and opens the current
     * orders list.
     */
    public void onCurrentOrdersOpened() {
        List orders = OrderController.getInstance().getCreatedOrders();
        int currentOrderCount = orders == null ? 0 : orders.size();
        if (orders != null && orders.size() == 1) {
            CreatedOrder order = (CreatedOrder) orders.get(0);
            if (order != null && order.getState() != null && order.getState().equals("aborted")) {
                currentOrderCount = 0;
            }
        }
        cleanUp();
        // The payment-check flag is saved before cleanUp and the session reset and written back
        // afterwards. Whatever value those steps leave is overwritten.
        boolean paymentCheckEnabled = PaymentCoordinator.getInstance().isPaymentCheckEnabled();
        OrderSessionManager.getInstance().reset();
        sendOrderIdToDriver();
        if (orderMode != null && orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);
            if (CrewTypeManager.getInstance().isActive()) {
                CrewTypeManager.getInstance().setActive(false);
                CrewTypeManager.getInstance().reset();
            }
            if (currentOrderCount > 0) {
                CurrentOrdersActivity.start(this, getOrdersFilter());
            } else {
                MainActivity.startMainActivityWithFlag(this);
            }
        }
        PaymentCoordinator.getInstance().setPaymentCheckEnabled(paymentCheckEnabled);
        if (currentOrderCount > 0) {
            CurrentOrdersActivity.start(this, getOrdersFilter());
        }
        finish();
    }

    @Override
    public void setBackAction(Runnable runnable) {
        if (mapView != null) {
            mapView.cancelGeocoding();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }
        LinkAnimations.animateVisibility(pinView, false, null);
        LinkAnimations.animateVisibility(findCurrentLocationButton, false, null);
        // Geocoding stops and the pin and location button hide before the sheet animation. The
        // runnable is wrapped by wrapCallback before it is handed on.
        animationHelper.animateFrom(this.findOrderSheet(null), wrapCallback(runnable));
    }

    /**
     * Update runs when (changes exist AND canUpdate) OR isOrderChanged(), because && binds tighter
     * than ||. Example: hasChanges=true, canUpdate=false, isOrderChanged=false gives no update.
     */
    @Override
    public void applyOrderChanges() {
        if (!canUpdateOrder()) {
            return;
        }
        OrderController orderController = OrderController.getInstance();
        if (orderController.hasChanges(UpdatedOrder.ChangeType.ALL) && orderController.canUpdate() || isOrderChanged()) {
            isOrderUpdating = true;
            // Read before resetOrderChanges and before the asynchronous request, so the result
            // handler gets the value as it was when the update started.
            boolean addressesChanged = orderController.hasChanges(UpdatedOrder.ChangeType.ADDRESSES);
            orderContentView.setUpdating(true);
            orderContentView.setOrderUpdatedNow(true);
            showUpdateProgress();
            if (isOrderChanged()) {
                resetOrderChanges();
            }
            disableOrderEditing();
            // handleTimeZone and requestOrderUpdate both receive the time zone returned by
            // TimeProvider. Editing is already disabled and progress already shown at this point.
            tg.b_2 disposable = TimeProvider.getInstance().getTimeZone()
                    .r(timeZone -> handleTimeZone(orderController, (TaxophoneTimeZone) timeZone))
                    .m(timeZone -> requestOrderUpdate(orderController, (TaxophoneTimeZone) timeZone))
                    .D(ph.a_2.b())
                    .u(sg.a_2.a())
                    .B(result -> onOrderUpdated(this, orderController, addressesChanged, (UpdatedOrder.UpdateResult) result),
                            throwable -> onOrderUpdateError(this, (Throwable) throwable));
            disposables.a(disposable);
        }
    }

    public void showChatPanel() {
        View chatView = this.chatView;
        // The chat opens only when it is not already attached. Heights are saved only when the
        // bottom chat is detached as well.
        if (chatView != null && !chatView.isAttachedToWindow()) {
            View crewsMapController = this.crewsMapController;
            if (crewsMapController != null && !crewsMapController.isAttachedToWindow()) {
                orderContainerHeight = statusView.getHeight();
                bottomSheetHeight = bottomSheet.getHeight();
            }
            if (isLooperShown) {
                hideOrderPanels();
                onChatOpened();
            } else {
                animateChatOpen(findOrderSheet(null), this::onChatOpened);
            }
        }
    }

    public void onOrderDismissed() {
        CreatedOrder createdOrder = OrderController.getInstance().getCreatedOrder();
        // Order and location are read before cleanUp and the session reset, then passed to the
        // address update.
        Location location = LocationManager.getInstance().getLastLocation();
        cleanUp();
        sendOrderIdToDriver();
        cancelPendingTimer();
        OrderController.stopStatusUpdates();
        OrderController.stopCrewUpdates();
        OrderSessionManager.getInstance().reset();
        updateOrderAddresses(createdOrder, location);
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (this.orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);
            if (CrewTypeManager.getInstance().isActive()) {
                CrewTypeManager.getInstance().setActive(false);
                CrewTypeManager.getInstance().reset();
            }
            MainActivity.startMainActivityWithFlag(this);
            finish();
        } else {
            finish();
        }
        crewAssignPending = false;
    }

    @Override
    public void onChatClicked() {
        // Tapping the chat sends finishOrder. Success goes to onFinishOrderSent and failure to
        // onFinishOrderError.
        tg.b_2 disposable = OrderController.getInstance().finishOrder()
                .E(ph.a_2.b())
                .v(sg.a_2.a())
                .C(this::onFinishOrderSent, throwable -> onFinishOrderError((Throwable) throwable));
        this.disposables.a(disposable);
    }

    @Override
    public void resetCrewList() {
        if (mapView != null) {
            // Only turns off the all-points visibility check and refreshes the map. The crew list
            // itself is not touched here.
            mapView.setNeedCheckAllPointVisible(false);
            mapView.refresh();
        }
    }

    @Override
    public void onCrewDetailsRequested() {
        showCrewDetails();
    }
}
