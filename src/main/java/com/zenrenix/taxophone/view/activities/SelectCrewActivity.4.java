package com.zenrenix.taxophone.view.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderAttributes;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.AnimationStateCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AutoSearchView;
import com.zenrenix.taxophone.view.view.select_crew.BlackBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSelectionView;
import com.zenrenix.taxophone.view.view.select_crew.CrewsMapView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import df.ScreenUtils;

import dg.OrderFinishCallbacks;

import payment.checkout.PaymentCoordinator;

import ef.AnimationParams;

import ff.AnimationQueueRunner;

import java.util.Queue;

import pb.ErrorReporter;

import qg.v_2;

import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import tb.PhotoFileStorage;

import va.AppSettings;

import vc.RequirementsManager;

import vf.SwipeDetector;

import yf.AnimatingState;
import yf.CrewState;
import yf.MarkersDisplayingType;

import app.order.OrderController;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewSelectionView.CrewSelectionListener,
        OrderContentView.OrderContentListener, AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener, ChatViewDisplay.ChatViewDisplayListener, AutoSearchView.AutoSearchListener,
        AutoSearchView.AutoSearchCallback, CardAuthDialog.CardAuthListener,
        RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener,
        ChatView.ChatViewListener, CrewsMapView.CrewsMapListener, OrderFinishCallbacks,
        BlackBackgroundView.BlackBackgroundListener, AuctionAmountView.AuctionListener,
        AnimationStateCallbacks.Callback, AccelerationDialog.AccelerationListener, CrewInfoView.CrewInfoListener {

    /**
     * Static, so the value outlives this activity instance and is shared by every instance.
     */
    private static boolean panelsHidden;
    private View overlayView;
    private SwipeDetector.DetectionState detectionState;
    private FooterButtonView footerButton;
    private ComplexAnimatorController animatorController;
    private AnimationQueueRunner animationQueueRunner;
    /**
     * Set to -1 to mean no touch-down is recorded; isNearTouchDown relies on that value.
     */
    private float touchDownY;
    private float touchDownX;
    private TouchImageView photoView;
    private boolean isOrderUpdating;
    private ProgressBar progressBar;
    private int measuredHeight;
    private int measuredWidth;
    private boolean isMapShown;
    private tg.b_2 delayedUpdateDisposable;
    /**
     * Zero marks "not computed"; buildAnimationParams fills it on first use.
     */
    private int usableScreenHeight;
    private boolean isMapReady;
    private boolean finishing;
    private boolean orderChanged;
    private boolean ignoreOrderState;
    private float collapsedHeight;
    private boolean initialOrderPending;
    private CrewState currentCrewState;
    private ConstraintLayout rootLayout;
    private ViewGroup draggableContainer;
    private MarkersDisplayingType markersDisplayingType;
    private InterceptableFrameLayout bottomSheet;
    private boolean hasPendingCrewStatus;
    private ViewGroup orderContainer;
    private boolean needsCrewReset;
    private OrderContentView orderContentView;
    private OrderStatusView crewController;
    private ChatViewDisplay accelerationSensor;
    private AutoSearchView cancelPanel;
    private ChatView chatView;
    private tg.b_2 chatSubscription;//подписка на загрузку фото перевозчика
    private BlackBackgroundView blackBackgroundView;
    private AuctionAmountView mainMenuView;
    private CrewsMapView crewsMapController;
    private AbstractOrderMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private final tg.a_2 disposables = new tg.a_2();
    private boolean canSwipeDown = false;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean autoSearchEnabled = true;

    private String formatMinimalCost(double minimalCost) {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        OrderController orderController = OrderController.getInstance();

        // With several destinations, the bare "%s" is used, so the text has no "from" wording.
        String minimalCostFormat = orderController.hasMultipleDestinations() ? "%s" : getString(R.string.available_crew_minimal_cost_format_from);

        // With the timer on, formatMoney is used and the format chosen above is not applied.
        // Negative costs become 0 on both paths, e.g. -5.0 is shown as 0.
        if (orderController.isTimerEnabled()) {
            return PaymentCoordinator.getInstance().formatMoney(Math.max(minimalCost, 0.0));
        }

        return
                String.format
                        (
                                minimalCostFormat,
                                paymentCoordinator.formatSum
                                        (
                                                Math.max(minimalCost, 0.0)
                                        )
                        );
    }

    /**
     * A missing background view counts as not attached.
     */
    private boolean isOverlayAttached() {
        return blackBackgroundView != null && blackBackgroundView.isAttachedToWindow();
    }

    private void setupFooterButton(Runnable runnable) {
        footerButton.setOnClickListener(view -> handleSecondaryClick(runnable, view));
        MarkersDisplayingType displayingType = markersDisplayingType;
        if (displayingType != null && mapView != null) {
            // The ripple and departure-with-crews modes block map gestures and long press. Every
            // other mode allows them. Nothing on the map changes unless both the type and the map
            // exist.
            if (displayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                    && displayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                touchableMapLayer.setLongPressable(true);
            } else {
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
            }
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.onVisibilityUpdated();
        }
    }

    private void resetPanelBackgrounds()
    {
        if (draggableContainer != null)
            draggableContainer.setVisibility(View.GONE);
        if (orderContentView != null)
            orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        if (bottomSheet != null)
            bottomSheet.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        // A Handler created without a looper posts to the calling thread's looper. The insets are
        // updated 500 ms later, not immediately.
        new Handler().postDelayed(this::updateLayoutInsets, 500L);
    }

    private static void emptyAction(){}

    /**
     * A delayed update is scheduled on both outcomes, so a failed update does not stop later
     * updates. A failing code is shown as "error code N".
     */
    private void handleUpdateResult(UpdatedOrder.UpdateResult result) {
        if (result.code == UpdatedOrder.SUCCESS) {
            if (isMainMenuVisible())
                mainMenuView.refreshViews();

            onOrderUpdateSucceeded();

            scheduleDelayedUpdate();

        } else {
            showAuctionError(new Exception("error code " + result.code));
            scheduleDelayedUpdate();
        }
    }

    /**
     * When a driver is found, the state animation runs only if no other panel is busy: no status
     * or maximized content, no cancel panel, chat or crews map, and no editing. Otherwise
     * onDriverFoundAnimated is called directly, so it runs on every path.
     */
    private void updateOrderState() {
        if (OrderController.getInstance().isOrderDriverFound()) {
            if (orderContentView != null) {
                if (orderContentView.getAnimatingState() != AnimatingState.STATUS
                        && cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE
                        && !isChatOrDialogVisible()
                        && !orderContentView.isDetailEdit()
                        && !orderContentView.isEditing()
                        && orderContentView.getAnimatingState() != AnimatingState.STATUS
                        && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
                    animateOrderState(buildAnimationParams(null), () -> onDriverFoundAnimated());
                } else {
                    onDriverFoundAnimated();
                }
            } else {
                onDriverFoundAnimated();
            }
        } else {
            // With no driver, content that is not collapsed is collapsed first. Under a shown
            // black background, content that is not maximized is expanded for the auction instead.
            // resetAuctionLabels runs on every path.
            if (orderContentView != null && isNoPanelOpen()) {
                if (orderContentView.getAnimatingState() != AnimatingState.COLLAPSED && !blackBackgroundView.isDisplayed()) {
                    collapseOrderContent(() -> refreshAllPanels());
                } else {
                    if (blackBackgroundView != null && blackBackgroundView.isDisplayed()) {
                        if (orderContentView != null && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
                            if (crewController != null)
                                crewController.setMinHeightDefault();
                            expandAuctionAnimated(buildAnimationParams(null), () -> onAuctionExpanded());
                        } else {
                            refreshAllPanels();
                        }
                    } else
                        refreshAllPanels();
                }
            }
            // This can run right after a refresh in the branch above, so the panels may be
            // refreshed twice.
            if (isMainMenuVisible())
                refreshAllPanels();
        }
        resetAuctionLabels();
    }

    public static void onOrderErrorCallback(SelectCrewActivity activity, Throwable error) {
        activity.onOrderError(error);
    }

    public static void onOrderCreateResponseCallback(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleOrderCreateResponse(response);
    }

    public static ek.a_2 feedbackSourceCallback(SelectCrewActivity activity, OrderController controller, Long orderId) {
        return activity.scheduleOrderStateCheck(controller, orderId);
    }

    /**
     * The subscription is added to disposables together with the activity's other requests.
     */
    private void requestAuction(AuctionRequestParam request) {
        tg.b_2 auctionRequest = OrderController.getInstance().sendAuctionRequest(request)
                .D(ph.a_2.b())
                .u(sg.a_2.a())
                .B(result -> auctionResultCallback(this, request, result),
                        error -> auctionErrorCallback(this, error));
        disposables.a(auctionRequest);
    }

    // The kind of cancellation depends on whether a crew was chosen and on the order's state
    private CrewState determineCrewState() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        CrewInfo selectedCrew = OrderController.getInstance().getSelectedCrew();

        // A missing selected crew wins over the "waiting_confirm" state. That state only counts
        // when a crew is selected. No active order at all yields ORDER_CANCELED.
        if (activeOrder != null && selectedCrew == null) {
            return CrewState.AUTO_SEARCH_CANCELED;
        } else if (activeOrder != null && activeOrder.getState() != null && activeOrder.getState().equals("waiting_confirm")) {
            return CrewState.CHECKING_CREW_AVAILABILITY_CANCELED;
        } else {
            return CrewState.ORDER_CANCELED;
        }
    }

    /**
     * With no tracked crew state, the order state must be exactly "new". With tracked state NEW,
     * any non-null order state passes. Both cases require no assigned crew.
     */
    private boolean isNewOrderWithoutCrew() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return currentCrewState == null
                ? (order != null && order.getAssignedCrew() == null && order.getState() != null && order.getState().equals("new"))
                : (currentCrewState.equals(CrewState.NEW) && order != null && order.getAssignedCrew() == null && order.getState() != null);
    }

    /**
     * chatSubscription is always null after this. Zoom is reset before the max zoom of 5 is set
     * and the image is cleared.
     */
    private void resetPhotoView() {
        if (chatSubscription != null) {
            chatSubscription.f();
            chatSubscription = null;
        }
        photoView.resetZoom();
        photoView.setMaxZoom(5f);
        photoView.setImageBitmap(null);
    }

    private void showCrewPhoto(String path) {
        // A null or empty path shows the message and closes the overlays without loading anything.
        if (path == null || path.isEmpty()) {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlayViews();
        } else {
            if (path.equals("No photo")) {
                showMessage(R.string.crew_state_image_no_photo_msg);
                hideOverlayViews();
            }

            LinkAnimations.animateVisibility(progressBar, false, null);
            Bitmap bitmap = PhotoFileStorage.getInstance().loadBitmap(path);
            updateCloseIcon(BitmapUtils.scaleBitmap(bitmap, 1));
            showMapPhoto(bitmap);
        }
    }

    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) {
        closeOrderFlow();
    }

    /**
     * Returns the given zone unchanged, so it can sit inside a chain. The zone is written back to
     * the controller only when an updated order exists.
     */
    private static TaxophoneTimeZone applyDepartureTimezone(OrderController controller, TaxophoneTimeZone timeZone) {
        UpdatedOrder updatedOrder = controller.getUpdatedOrder();
        if (updatedOrder != null) {
            updatedOrder.setDepartureTimezone(timeZone);
            controller.setUpdatedOrder(updatedOrder);
        }
        return timeZone;
    }

    private void resetOrderState() {
        resetLabelsIfVisible();
        if (chatView != null
                && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE)
            hideChatView();
        OrderController.getInstance().markOrderViewed();
        RequirementsManager.getInstance().clear();
        OrderController.getInstance().markOrderDelivered();
        OrderController.getInstance().refreshOrderStatus();
        OrderController.getInstance().markOrderCompleted();
        crewController.onOrderDone();
        clearOrderViews();
        clearTransientUi();
        resetAuctionLabels();
    }

    /**
     * Nothing is refreshed while finishing. Content refresh is also skipped when animations are
     * disabled in settings. Layout listeners are set up again until the map is ready.
     */
    private void refreshPanelsIfVisible() {
        if (orderContentView != null && !finishing && !AppSettings.getInstance().isAnimationDisabled())
            orderContentView.refreshContent();

        if (mapView != null && !finishing && isMapShown) {
            mapView.markMapVisible();
            mapView.onVisibilityUpdated();
        }

        if (!isMapReady)
            setupLayoutListeners();
    }

    public static ek.a_2 withErrorTimeoutCallback(SelectCrewActivity activity, qg.f_2 flowable) {
        return activity.withErrorTimeoutAlt(flowable);
    }

    /**
     * The field is nulled after the call, so a second call does nothing.
     */
    private void disposeDelayedUpdate() {
        if (delayedUpdateDisposable != null) {
            delayedUpdateDisposable.f();
            delayedUpdateDisposable = null;
        }
    }

    /**
     * Returns an empty string unless the active order has a non-empty customer.
     */
    private String buildFamilyOrderInfo() {
        String familyOrderInfo = getResources().getString(R.string.family_member_order_info_msg);
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null && order.getCustomer() != null && !order.getCustomer().isEmpty()) {
            return String.format(familyOrderInfo, order.getEmployeeName());
        }
        return "";
    }

    /**
     * The reference height is the item height when a crew is selected, otherwise the info text
     * height. The result is true only for a detected downward swipe while the sheet is taller than
     * that reference, and only when forced or when swipe-down is not allowed. Example: reference
     * 200, sheet 350, state DOWN, canSwipeDown false gives true.
     */
    private boolean isPanelExpandable(boolean forceExpand) {
        int defaultHeight = OrderController.getInstance().getSelectedCrew() != null
                ? orderContentView.getItemHeight()
                : orderContentView.getInfoTextHeight();

        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();

        return
                (
                        forceExpand
                                || !canSwipeDown
                )
                        && detectionState == SwipeDetector.DetectionState.DOWN
                        && params.height > defaultHeight;
    }

    /**
     * Acts only when forceRefresh is true and the status view exists.
     */
    private void onCrewSelectedRefresh(Boolean forceRefresh) {
        if (crewController != null && forceRefresh) {
            crewController.hideClientComingButton(false);
            crewController.sendOrderUpdate();
        }
    }

    private void onCancelOrderError(Throwable error) {
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        hideOverlayViews();
        ErrorReporter.getInstance().report(error);
    }

    private void onCloseError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        closeOrderFlow();
    }

    private static v_2 loadOrderUpdateObservable(OrderController controller, TaxophoneTimeZone timeZone) {
        return controller.loadOrderUpdate();
    }

    private void animateSemiExpand(AnimationParams params, AnimationEndUtils.AnimationEndListener listener) {
        accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
        prepareUpdateView();
        Queue preparationQueue = animatorController.buildPreparationQueue(params, true, null);
        Queue animationQueue = animatorController.buildCallbackAnimationQueue(params,
                ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND, () -> showStatusView(),
                () -> onSemiExpandAnimationEnd());
        animationQueueRunner.run(animationQueue, preparationQueue, listener);
    }

    public static ek.a_2 observeWithTimeoutCallback(SelectCrewActivity activity, qg.f_2 flowable) {
        return activity.observeWithTimeout(flowable);
    }

    public static OrderForStateResponse orderStateCallback(OrderForStateResponse response) {
        return passOrderState(response);
    }

    public static void handleOrderErrorCallback(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderError(error);
    }

    public static v_2 buildOrderRequestCallback(OrderController controller, OrderPreliminaryInfo info) {
        return buildOrderRequest(controller, info);
    }

    /**
     * Pending edits are applied before the view is hidden. When the update view is not visible, a
     * non-null listener completes at once, so callers are not left waiting.
     */
    private void dismissOrderUpdateView(BaseActivity.CompletionListener listener) {
        if (OrderController.getInstance().isEditingOrder()) {
            applyOrderChanges();
        }
        if (accelerationSensor != null && accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideOrderUpdateView(listener);
        } else if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Success does nothing, and failures only go to the error reporter.
     */
    private void refreshPaymentData() {
        qg.b_2 completable = PaymentCoordinator.getInstance().syncPaymentData().E(ph.a_2.b()).v(sg.a_2.a());
        wg.a_2 onComplete = () -> doNothing();
        ErrorReporter reporter = ErrorReporter.getInstance();
        tg.b_2 disposable = completable.C(onComplete, reporter::report);
        disposables.a(disposable);
    }

    /**
     * Null views count as hidden. The result is true if either the chat view or the crews map is
     * visible.
     */
    private boolean isChatOrDialogVisible() {
        if (chatView == null || chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
            if (crewsMapController == null || crewsMapController.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private void onCloseButtonClick(View view) {
        closeCurrentPanel();
    }

    /**
     * The MAXIMIZED state is set before the insets are updated and the background is attached to
     * the sheet.
     */
    private void maximizeOrderContent() {
        overlayView.setVisibility(View.GONE);
        resetLabelsIfVisible();
        orderContentView.setAnimatingContainerState(AnimatingState.MAXIMIZED);
        updateLayoutInsets();
        attachToContainer(bottomSheet, blackBackgroundView);
        applyMaximizedLayout();
        if (crewController != null) {
            crewController.setStatusMode(getCrewStatusMode());
        }
    }

    /**
     * Null means loading failed, false means nothing to do, and true refreshes the crew, cost,
     * order and markers.
     */
    private void onCrewStatusLoaded(Boolean loaded) {
        if (loaded == null) {
            showCrewLoadingError();
        } else if (loaded) {
            updateCrewView();
            updateOrderCost();
            createOrder();
            refreshCrewMarkers();
        }
    }

    /**
     * An attribute error returns before the shared tail below, so no order re-creation, reload or
     * delayed update is scheduled here, and isOrderUpdating keeps its current value. The dialog's
     * listener receives the controller and attributes instead.
     */
    private void onOrderUpdateResult(OrderController controller, boolean resetPendingChanges, UpdatedOrder.UpdateResult result) {
        controller.setOrderUpdating(false);
        int code = result.code;
        if (code == UpdatedOrder.SUCCESS) {
            PaymentCoordinator.getInstance().resetCache();
            orderChanged = true;
            AppSettings.getInstance().resetOrderTimer();
            // Pending changes are dropped only when the caller asks for it. Otherwise they stay on
            // the controller after a successful update.
            if (resetPendingChanges) {
                controller.setPendingChanges(null);
            }
            hasPendingCrewStatus = true;
            needsCrewReset = true;
            accelerationSensor.resetState();
            accelerationSensor.setListenOrderStateUpdate(true);
            accelerationSensor.hideProgress();
            accelerationSensor.showSuccess();
            orderContentView.onOrderUpdated();
            // The route flag is reset before the map refresh, so a later result without a new
            // route change does not redraw the map again.
            if (mapView != null && controller.hasRouteChanged()) {
                controller.resetRouteChanged();
                mapView.onVisibilityUpdated();
            }
        } else {
            if (code == UpdatedOrder.ATTR_ERROR) {
                OrderAttributes attributes = controller.getOrderAttributes();
                showErrorDialog(result.message, attributes != null && attributes.isEditable(), true,
                        new AttributesErrorListener(this, controller, attributes));
                return;
            }
            restoreOrderState();
        }
        // The shared tail runs after success and after every non-attribute error. Success marks
        // the order as not updated now, while onOrderUpdateError sets it to true.
        createOrder();
        reloadOrders();
        orderContentView.setOrderUpdatedNow(false);
        scheduleDelayedUpdate();
        isOrderUpdating = false;
    }

    private AnimationEndUtils.AnimationEndListener createSelectionEndListener() {
        return () -> onAnimationFinished();
    }

    public static void minimalCostCallback(SelectCrewActivity activity, Double minimalCost) {
        activity.onMinimalCostLoaded(minimalCost);
    }

    public static void updateResultCallback(SelectCrewActivity activity, OrderController controller, boolean resetPendingChanges,
            UpdatedOrder.UpdateResult result) {
        activity.onOrderUpdateResult(controller, resetPendingChanges, result);
    }

    public static void updateErrorCallback(SelectCrewActivity activity, Throwable error) {
        activity.onOrderUpdateError(error);
    }

    private void updateAutoSearchVisibility() {
        if (autoSearchEnabled && isAutoSearchShown()) {
            showAutoSearchViews();
        } else {
            hideAutoSearchViews();
        }
    }

    /**
     * If any step throws, the error is reported and the partly filled params are still returned.
     * Callers must tolerate fields left at their defaults.
     */
    private AnimationParams buildAnimationParams(MotionEvent motionEvent) {
        OrderController controller = OrderController.getInstance();
        CreatedOrder order = controller.getActiveOrder();
        UncreatedOrder uncreatedOrder = controller.getUncreatedOrder();
        AnimationParams params = new AnimationParams();
        try {
            params.rootLayout = rootLayout;
            params.draggableContainer = draggableContainer;
            params.bottomSheet = bottomSheet;
            params.orderContainer = orderContainer;
            params.overlayView = overlayView;
            params.motionEvent = motionEvent;
            params.orderContentView = orderContentView;
            params.statusView = crewController;
            params.hasActiveOrder = order != null;
            // While crew info is shown, the animation acts as if no crew is selected and the order
            // is "new", whatever the controller holds.
            if (isCrewInfoShown()) {
                params.crewSelected = false;
            } else {
                params.crewSelected = controller.isCrewSelected()
                        || uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null;
            }
            // The view that fades is picked by priority: the update view, then the cancel panel,
            // then the black background, then the content view's own target.
            if (accelerationSensor != null && accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                params.alphaAnimationView = accelerationSensor;
            } else if (cancelPanel != null && cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                params.alphaAnimationView = cancelPanel;
            } else if (blackBackgroundView != null && blackBackgroundView.isDisplayed()) {
                params.alphaAnimationView = blackBackgroundView;
            } else if (orderContentView != null) {
                params.alphaAnimationView = orderContentView.getViewToAlphaAnimation();
            }
            if (isCrewInfoShown()) {
                params.orderState = "new";
            } else {
                // With ignoreOrderState set, the state is passed as null even when an order
                // exists.
                params.orderState = !ignoreOrderState && order != null ? order.getState() : null;
            }
            params.measuredWidth = measuredWidth;
            params.measuredHeight = measuredHeight;
            params.containerOffset = AnimationHelper.getViewOffset(orderContainer);
            params.orderMode = controller.getOrderMode();
            params.contentExpanded = orderContentView != null && orderContentView.isExpanded();
            params.extendedMode = isExtendedMode();
            params.auctionEnabled = controller.isAuctionEnabled();
            params.isPrior = order != null && order.isPrior();
            params.screenHeight = ScreenUtils.getScreenHeight();
            // Zero means not yet computed. The value is computed once and then reused for the life
            // of the activity. Example: screen 2340 px with an 80 px status bar gives 2260.
            if (usableScreenHeight == 0) {
                usableScreenHeight = ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(this);
            }
            params.usableScreenHeight = usableScreenHeight;
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
        return params;
    }

    // Whether the point lies within 30 px of the recorded touch-down point
    private boolean isNearTouchDown(float x, float y) {
        float downY = touchDownY;
        boolean near = false;
        if (downY != -1.0F && touchDownX != -1.0F) {
            float deltaY = Math.abs(downY - y);
            float deltaX = Math.abs(touchDownX - x);
            if (deltaY < 30.0F && deltaX < 30.0F) {
                near = true;
            }
        }
        return near;
    }

    private void onOverlayClick(View view) {
        hideOverlayViews();
    }

    private void restorePanels() {
        if (crewController != null) {
            crewController.setAlpha(1.0F);
        }
        if (orderContentView != null) {
            orderContentView.setAlpha(1.0F);
        }
        if (orderContainer != null && crewController != null) {
            attachToContainer(orderContainer, crewController);
        }
        // Unlocking the drawer and clearing panelsHidden undo the hidden-panels mode for the whole
        // screen.
        DrawerLayout drawer = drawerLayout;
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (crewController != null) {
            crewController.setVisibility(View.VISIBLE);
        }
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }
        drawerEnabled = true;
        panelsHidden = false;
        // The status state is not forced while the content is being edited, so an open edit keeps
        // its layout.
        if (orderContentView != null && !orderContentView.isDetailEdit() && !orderContentView.isEditing()) {
            orderContentView.setAnimatingContainerState(AnimatingState.STATUS);
        }
        if (mapView != null) {
            if (isNoPanelOpen()) {
                int panelHeight = getBottomPanelHeight();
                // A panel shorter than 100 px is replaced by the peek height for map padding.
                // Example: 60 gives the peek height, and 250 stays 250.
                int bottomPadding = panelHeight < 100 ? getPeekHeight() : panelHeight;
                mapView.setBottomPadding(bottomPadding);
            }
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.onVisibilityUpdated();
        }
        updateAutoSearchVisibility();
    }

    private static void reportError(Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    /**
     * Unlike success, this marks the order as updated now. It still restores the state, re-creates
     * the order and schedules the next delayed update.
     */
    private void onOrderUpdateError(Throwable error) {
        OrderController.getInstance().setOrderUpdating(false);
        orderContentView.showUpdateProgress(false);
        accelerationSensor.hideProgress();
        accelerationSensor.showError(error);
        orderContentView.setOrderUpdatedNow(true);
        restoreOrderState();
        createOrder();
        ErrorReporter.getInstance().report(error);
        scheduleDelayedUpdate();
        isOrderUpdating = false;
    }

    private void onOrderUpdateCanceled() {
        clearOrderUpdate();
        createOrder();
        resetAuctionLabels();
    }

    /**
     * This does nothing when the content is missing or already in SELECTION, and the listener is
     * then never called. Map gestures are blocked before the queue starts.
     */
    private void animateSelection(AnimationParams params, AnimationEndUtils.AnimationEndListener listener) {
        if (orderContentView != null && orderContentView.getAnimatingState() != AnimatingState.SELECTION) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            Queue preparationQueue = animatorController.buildPreparationQueue(params, false, () -> onSelectAnimationStart());
            Queue animationQueue = animatorController.buildAnimationQueue(params, ComplexAnimatorController.Animation.SELECT);
            animationQueueRunner.run(animationQueue, preparationQueue, () -> onSelectAnimationEnd(listener));
        }
    }

    public static v_2 buildDeviceRequestCallback(SelectCrewActivity activity, DeviceInfo info) {
        return activity.buildDeviceRequest(info);
    }

    public static void auctionErrorCallback(SelectCrewActivity activity, Throwable error) {
        activity.showAuctionError(error);
    }
}
