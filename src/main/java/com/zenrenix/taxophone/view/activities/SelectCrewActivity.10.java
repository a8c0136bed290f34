package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.AnimationStarter;
import com.zenrenix.taxophone.utils.animation_utils.DragHelper;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.CancelOrderPanel;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSearchView;
import com.zenrenix.taxophone.view.view.select_crew.CrewsMapPanel;
import com.zenrenix.taxophone.view.view.select_crew.DriverListView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import alerts.AlertDialogs;
import analytics.Analytics;
import callbacks.OrderFinishCallbacks;
import config.AppConfig;
import device.DeviceUtils;
import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.OrderCostDialog;
import app.dialog.RoadEventCreateDialog;
import dialogs.RoadEventViewDialog;
import disposables.CompositeDisposable;
import disposables.Disposable;
import errors.ErrorReporter;
import flags.FeatureFlags;
import java.util.List;
import mainthread.AndroidSchedulers;
import models.ContainerState;
import models.CrewSelectionState;
import models.MapMarker;
import models.MarkersDisplayingType;
import models.OrderState;
import modes.OrderMode;
import observables.ObservableSource;
import app.order.OrderController;
import requirements.RequirementsManager;
import roadevents.RoadEventsManager;
import schedulers.Schedulers;
import screens.Screens;
import streams.Publisher;

public class SelectCrewActivity extends OrdersCounterActivity implements
        CrewSearchView.Listener,
        OrderContentView.OrderContentListener,
        AbstractOrderMapView.MapListener,
        MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener,
        ChatViewDisplay.DisplayListener,
        CancelOrderPanel.Listener,
        CancelOrderPanel.StateListener,
        CardAuthDialog.CardAuthListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        ChatView.ChatViewListener,
        CrewsMapPanel.Listener,
        OrderFinishCallbacks,
        DriverListView.Listener,
        AuctionAmountView.AuctionListener,
        AnimationStarter.Listener,
        AccelerationDialog.AccelerationListener,
        CrewInfoView.Listener {

    private ConstraintLayout rootLayout;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout bottomSheet;
    private ViewGroup orderContainer;
    private OrderContentView orderContentView;
    private OrderStatusView crewController;
    private ChatViewDisplay accelerationSensor;
    private CancelOrderPanel cancelPanel;
    private ChatView chatView;
    private DriverListView blackBackgroundView;
    private CrewsMapPanel crewsMapController;
    private AbstractOrderMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;

    private View overlayView;
    private PinView pinView;
    private View findCurrentLocationButton;

    private DragHelper animationHelper;

    private AnimationStarter animationStarter;
    private ComplexAnimatorController animatorController;

    private View errorOverlay;
    private TextView errorTitle;
    private TextView penaltyMessage;
    private TextView errorButton;

    private boolean isMapLocked;
    private boolean isCrewAvailable;
    private boolean isSearchActive;
    private boolean isExpanding;
    private boolean isRedirectPending;

    private boolean isOrderRequestSent;
    private boolean isActionInProgress;
    private boolean isMapReady;

    private boolean movingToSourceLogged;
    private boolean paymentOptionsResetPending;
    private boolean crewSelectedOnMap;
    private boolean finishing;
    private boolean animationsSuppressed;

    private int crewCount;

    private OrderMode orderMode;

    private CrewSelectionState previousCrewState;
    private CrewSelectionState currentCrewState;

    private final CompositeDisposable disposables = new CompositeDisposable();

    private MarkersDisplayingType markersDisplayingType;

    private boolean isFirstStart = true;
    private boolean canSwipeUp = false;

    private void logScreenOpen() {
        Analytics.getInstance().logScreen(this, Screens.SELECT_CREW, getClass(), new Bundle());
    }

    /**
     * Only a positive suggested price opens the crew status dialog. Zero or less shows
     * confirmation when it is enabled, and cancellation otherwise.
     */
    private void showOrderStateDialog(double suggestOrderPrice) {
        boolean iSuggestOrder = suggestOrderPrice > 0;
        if (iSuggestOrder) {
            showCrewStatusDialog(getCrewSelectionState());
        } else if (AppConfig.getInstance().isConfirmationEnabled()) {
            showConfirmationDialog(getCrewSelectionState());
        } else {
            showCancelOrderDialog(getCrewSelectionState());
        }
    }

    private void showReferralLinkWarning() {
        if (isReferralLinkPending()) {
            showWarningMessage(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    public static void handleFlagLoaded(SelectCrewActivity selectCrewActivity, Boolean flag) {
        selectCrewActivity.onFlagLoaded(flag);
    }

    static void startOrderCreation(SelectCrewActivity selectCrewActivity) {
        selectCrewActivity.createOrder();
    }

    private void showAutoSearch() {
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.requestFinishEdit();
            orderContentView.updateContent();
        }

        if (crewController != null) {
            showInContainer(R.id.select_crew_activity_bottom_container, crewController);
            CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
            // A missing active order counts as id 0, which selects the search state for an order
            // not yet created.
            long orderId = createdOrder != null ? createdOrder.getOrderId() : 0;

            if (orderId != 0) {
                setCrewSelectionState(CrewSelectionState.AUTO_SEARCH_FOR_EXISTING_ORDER);
            } else {
                setCrewSelectionState(CrewSelectionState.AUTO_SEARCH);
            }
            updateUiForState();
        }

        // Checks previousCrewState, which the state change above has just replaced. So a repeat
        // call made while already in AUTO_SEARCH does not subscribe to crew updates a second time.
        if (OrderController.getInstance().getActiveOrder() != null && previousCrewState != CrewSelectionState.AUTO_SEARCH) {
            subscribeToCrewUpdates();
        }

        if (mapView != null) {
            // The ripple markers and the locked map apply at once only when the chat is hidden and
            // nothing was suggested. Otherwise the type is stored in markersDisplayingType and the
            // map is left interactive.
            if (chatView != null &&
                    chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN &&
                    !orderContentView.isSuggestedRequested()
            ) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.onVisibilityUpdated();
            } else {
                markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
            }
        }
    }

    private void initAnimationStarter() {
        animationStarter = new AnimationStarter(this);
    }

    /**
     * Ignored while the chat is visible. The static callback is cleared before this activity
     * finishes.
     */
    private void onCurrentOrdersClick(View view) {
        if (chatView != null && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
            clearStaticCallback();
            CurrentOrdersActivity.start(this, getStartMode());
            finish();
        }
    }

    private void onCancelSucceeded(Boolean result) {
        cancelPendingTimer();
        switchAudioRoute();
        finishing = false;
    }

    /**
     * The crew subscription is dropped before cancelling, so no crew updates are handled for the
     * order being cancelled.
     */
    private void resetOrder() {
        disposeCrewSubscription();
        cancelCurrentOrder();
        resetOrderState();
    }

    /**
     * A non-empty message is read as an integer code. Every code except 104 is retryable. With no
     * message, only non-connection errors are retried.
     */
    private boolean isRetryableError(Throwable throwable) {
        if (throwable.getMessage() == null || throwable.getMessage().isEmpty()) {
            return !isConnectionError(throwable);
        }

        return Integer.parseInt(throwable.getMessage()) != 104;
    }

    private void onMarkerClick(MapMarker didClickMarker) {
        // Markers with event id -1 are ignored, as is an empty event list.
        if (didClickMarker == null || didClickMarker.getEventId() == -1) {
            return;
        }

        List<RoadEvent> roadEvents = RoadEventsManager.getInstance().getEvents();
        if (roadEvents.isEmpty()) {
            return;
        }

        // The loop does not stop at the first match, so each event with the clicked id opens its
        // own dialog.
        for (RoadEvent roadEvent : roadEvents) {
            if (roadEvent != null && roadEvent.getId() == didClickMarker.getEventId()) {
                RoadEventViewDialog roadEventDialog = new RoadEventViewDialog();
                roadEventDialog.setRoadEvent(roadEvent);
                roadEventDialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }
    }

    private void logCrewSelectOnMap() {
        Analytics.getInstance().logEvent("on_crew_select_on_map", new Bundle());
    }

    /**
     * The dialog cannot be cancelled, so it closes through accept, reject, or the dismiss action.
     * Both choices stop the cost timer first so it cannot fire after the user has answered.
     */
    private void showOrderCostChangedDialog() {
        DialogFragment dialog = new OrderCostDialog(getOrderSettings(), new OrderCostDialog.OrderCostListener() {
            @Override
            public void onAccepted() {
                if (costTimer != null) {
                    costTimer.cancel();
                    costTimer = null;
                }
                // Settings are re-read and the pre-cost flag is set before resubmitting, so the
                // new request carries the accepted cost.
                orderSettings = getOrderSettings();
                OrderController.getInstance().setPreCostRequested(true);
                submitOrder();
            }

            @Override
            public void onRejected() {
                if (costTimer != null) {
                    costTimer.cancel();
                    costTimer = null;
                }
                onOrderCompleted();
            }
        });

        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");

        setDialogDismissAction(dialog, this::onOrderCompleted);
    }

    public static void handleCrewsLoaded(SelectCrewActivity selectCrewActivity, List crews) {
        selectCrewActivity.onCrewsLoaded(crews);
    }

    private void requestAuction(AuctionRequestParam auctionRequestParam) {
        // Runs on the io scheduler and delivers on the main thread. It is held in disposables so
        // it is released with the screen's other subscriptions.
        Disposable disposable = OrderController.getInstance().requestAuction(auctionRequestParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given0 -> onAuctionRequestResult(this, (Boolean) given0),
                        given0 -> onAuctionRequestError(this, (Throwable) given0));
        disposables.add(disposable);
    }

    /**
     * Display-only counterpart of startCrewAvailabilityCheck. It never submits or searches; it
     * only starts status updates.
     */
    private void showCrewAvailabilityCheck() {
        if (crewSelectedOnMap) {
            crewSelectedOnMap = false;
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.updateContent();
        }

        if (crewController != null) {
            boolean isPrecalculated = OrderController.getInstance().isOrderDriverFound();
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            long orderId = order != null ? order.getOrderId() : 0;
            if (orderId != 0) {
                setCrewSelectionState(CrewSelectionState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                // For an existing order, the driver call state is shown only when its state is
                // known and is none of the four listed. A null state skips it.
                if (order.getState() != null
                        && !(order.getState().equals("crew_assigned") |
                        order.getState().equals("moving_to_source_address") |
                        order.getState().equals("crew_at_place") |
                        order.getState().equals("in_queue"))) {
                    crewController.showDriverCallState(isStateChangeNeeded(), isPrecalculated);
                }

                if (OrderController.getInstance().getUncreatedOrder() != null) {
                    OrderController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }

                startOrderStatusUpdates();
            } else {
                setCrewSelectionState(CrewSelectionState.CHECKING_CREW_AVAILABILITY);
                crewController.showDriverCallState(isStateChangeNeeded(), isPrecalculated);
                if (OrderController.getInstance().getUncreatedOrder() != null) {
                    OrderController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }

                startOrderStatusUpdates();
            }

            showInContainer(R.id.select_crew_activity_bottom_container, crewController);
        }

        if (mapView != null) {
            // Bottom padding is set only when no panel covers the map, so an open panel's height
            // is not reserved twice.
            if (isNoPanelOpen()) {
                mapView.setBottomPadding(getBottomPanelHeight());
            }
            mapView.onVisibilityUpdated();
        }
    }

    private void initChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    /**
     * The wait dialog needs an active screen, but the callback is scheduled either way.
     */
    private void requestDispatcherCallBack() {
        if (isScreenActive()) {
            showCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, createCallBackWaitListener());
        }
        scheduleCallBack(PhoneCallBackWaitDialog.Type.DISPATCHER);
    }

    /**
     * Whatever the error type, the request is marked finished, the error is reported and finishing
     * is cleared.
     */
    private void onCreateOrderError(Throwable throwable) {
        if (throwable instanceof com.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.CostChangedException) {
            showOrderCostChangedDialog();
        } else if (throwable instanceof com.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions.RejectedException) {
            registerDialogCallbacks();
        } else {
            showCreateOrderError();
        }

        onOrderRequestFinished();
        ErrorReporter.getInstance().report(throwable);
        finishing = false;
    }

    private void onFinishOrderError(Throwable throwable) {
        ErrorReporter.getInstance().report(throwable);
        if (isScreenActive()) {
            showSnackbar(rootLayout, R.string.finish_order_error_msg, false);
        }
    }

    private Publisher loadOrderState(OrderController orderController, Long id) {
        // Errors are replaced by the source that onOrderStateError returns, so subscribers get
        // that fallback instead of an error. The work is scheduled on the io scheduler.
        return orderController.loadOrderState().onErrorResumeNext(
                given0 -> onOrderStateError(this, (Throwable) given0)
        ).subscribeOn(Schedulers.io());
    }

    private void logSelectCrewScreenOpen() {
        Analytics.getInstance().logEvent("on_select_crew_screen_open", new Bundle());
    }

    private void showOrderInQueueMessage() {
        // isCrewAvailable doubles as a shown flag. Once the queue message has been animated in,
        // later calls return here.
        if (isExpanding || isCrewAvailable || OrderController.getInstance().isOrderReviewed()) {
            return;
        }

        errorTitle.setText(R.string.dialog_alert_title);
        penaltyMessage.setText(R.string.order_in_queue_snackbar_msg);
        errorButton.setText(R.string.app_error_dialog_btn);
        errorButton.setOnClickListener(this::onRetryClick);
        errorButton.setTextColor(ContextCompat.getColor(this, R.color.accent));

        if (!isCrewAvailable) {
            isCrewAvailable = true;
            LinkAnimations.animateVisibility(errorOverlay, true, null);
            LinkAnimations.animateVisibility(errorTitle, true, null);
            LinkAnimations.animateVisibility(penaltyMessage, true, null);
            LinkAnimations.animateVisibility(errorButton, true, null);
            OrderController.getInstance().clearOrderSelection();
        }
    }

    public static Publisher createOrderSource(SelectCrewActivity selectCrewActivity, CreatedOrder createdOrder) {
        return selectCrewActivity.createOrderObservable(createdOrder);
    }

    public static ObservableSource handleDeviceInfo(SelectCrewActivity selectCrewActivity, DeviceInfo deviceInfo) {
        return selectCrewActivity.getCurrentTransactionResult(deviceInfo);
    }

    /**
     * Unlike showCrewAvailabilityCheck, this also sends the request. It restarts the search for an
     * existing order and submits a new one otherwise. finishing stays true until the create error
     * handler or the cancel success handler clears it.
     */
    private void startCrewAvailabilityCheck() {
        finishing = true;
        if (crewSelectedOnMap) {
            Analytics.getInstance().flush();
            logCrewSelectOnMap();
            crewSelectedOnMap = false;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.updateContent();
        }

        if (crewController != null) {
            boolean isPrecalculated = OrderController.getInstance().isOrderDriverFound();
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            long orderId = order != null ? order.getOrderId() : 0;
            if (orderId != 0) {
                setCrewSelectionState(CrewSelectionState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getState() != null
                        && !(order.getState().equals("crew_assigned") |
                        order.getState().equals("moving_to_source_address") |
                        order.getState().equals("crew_at_place") |
                        order.getState().equals("in_queue"))) {
                    crewController.showDriverCallState(isStateChangeNeeded(), isPrecalculated);
                }

                if (OrderController.getInstance().getUncreatedOrder() != null) {
                    OrderController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }

                // The search is started before status polling, so the first status poll follows a
                // search request.
                startOrderSearch();
                startOrderStatusUpdates();
            } else {
                setCrewSelectionState(CrewSelectionState.CHECKING_CREW_AVAILABILITY);
                crewController.showDriverCallState(isStateChangeNeeded(), isPrecalculated);
                if (OrderController.getInstance().getUncreatedOrder() != null) {
                    OrderController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }

                submitOrder();
                startOrderStatusUpdates();
            }

            showInContainer(R.id.select_crew_activity_bottom_container, crewController);
        }

        if (mapView != null) {
            mapView.onVisibilityUpdated();
        }
    }

    private void subscribeToFeatureFlag() {
        Disposable disposable = FeatureFlags.getInstance().observeFlag()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given0 -> handleFlagLoaded(this, (Boolean) given0),
                        ErrorReporter.getInstance()::report);
        disposables.add(disposable);
    }

    private void onCancelOrderError(Throwable throwable) {
        if (isScreenActive()) {
            showSnackbar(rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
        ErrorReporter.getInstance().report(throwable);
    }

    private void clearMainMenu() {
        removeMainMenuView();
        clearTouchListener();
    }

    private void refreshOrderContent() {
        orderContentView.updateContent();
    }

    private void onOrderUpdated(OrderController orderController, CreatedOrder order) {
        if (crewController != null) {
            crewController.setWaitForUpdateComplete(false);
        }

        // The map lock follows the route-required flag. On the switch from unlocked to locked, the
        // crew subscription is dropped and the order is created again. While locked with no
        // suggested crew, the order subscriptions are cleared and the lock is kept.
        if (!isMapLocked && orderController.isCrewRouteRequired()) {
            isMapLocked = orderController.isCrewRouteRequired();
            disposeCrewSubscription();
            createOrder();
        } else if (isMapLocked && order.getSuggestedCrew() == null) {
            orderController.clearOrderSubscriptions();
        } else {
            isMapLocked = orderController.isCrewRouteRequired();
        }

        CreatedOrder activeOrder = orderController.getActiveOrder();
        if (activeOrder != null) {
            applyOrderState(activeOrder);
        }

        if (accelerationSensor != null && accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            accelerationSensor.refresh();
            accelerationSensor.setCanAccelerate(true);
        }

        if (orderContentView != null) {
            // A pending payment-options reset is consumed by the first order update that finds the
            // content view.
            if (paymentOptionsResetPending) {
                paymentOptionsResetPending = false;
                orderContentView.resetPaymentOptions();
            }
            orderContentView.updateContent();
            if (orderContentView.isInfoVisible()) {
                orderContentView.setOrderUpdateVisible(false);
            }
        }

        if (blackBackgroundView != null && blackBackgroundView.isDisplayed()) {
            blackBackgroundView.refresh();
        }

        // order is dereferenced unconditionally here and at 533, so callers must pass a non-null
        // order.
        updateBadgeVisibility(order.getOrdersCount());
    }

    private void logShareTrip() {
        Analytics.getInstance().logEvent("on_share_trip", new Bundle());
    }

    private void showUpdateOrderError() {
        AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.update_order_error_message)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(false);
        builder.show(AlertDialogs.AlertDialogBuilder.defaultParams());
    }

    public static ObservableSource handleTimeZone(OrderController orderController, TaxophoneTimeZone timeZone) {
        return loadTimeZone(orderController, timeZone);
    }

    public static void handleStatusError(OrderStatusView.ErrorCallback errorCallback, Throwable throwable) {
        onStatusError(errorCallback, throwable);
    }

    /**
     * Does nothing until the bottom sheet and drag helper exist. An instant hide skips resetting
     * the cancel panel and ends by calling the cancel listener directly instead of animating.
     */
    private void hidePanels(boolean instantly) {
        if (bottomSheet == null || animationHelper == null) {
            return;
        }

        if (!instantly && cancelPanel != null) {
            cancelPanel.resetState();
        }

        // The driver list takes the sheet if it is displayed. Otherwise the order content goes
        // back in.
        if (blackBackgroundView != null && blackBackgroundView.isDisplayed()) {
            detachOrderContent();
            replaceContent(bottomSheet, blackBackgroundView);
            logAuctionDriverListOpen();
        } else if (orderContentView != null) {
            replaceContent(bottomSheet, orderContentView);
        }

        // Without an assigned crew, hiding the panels returns the screen to auto search.
        if (!hasAssignedCrew()) {
            showAutoSearch();
        }

        if (accelerationSensor != null) {
            accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        }
        if (cancelPanel != null) {
            cancelPanel.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        }

        onPanelsHidden();
        canSwipeUp = false;

        if (instantly) {
            ChatViewDisplay.CancelListener cancelListener = createCancelListener();
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        } else if (animationsSuppressed) {
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
                AnimationHelper.animateHeight(bottomSheet, computeSheetHeight());

                // The crews pager is shown only to the order owner when order details cannot be
                // opened. Every other case resets to the detail view, going fullscreen when the
                // drag anchor is BOTTOM.
                if (!OrderController.getInstance().canOpenOrderDetail() && isCurrentUserOrderOwner()) {
                    orderContentView.showCrewsPagerAnimated();
                } else {
                    boolean isFullscreen = animationHelper != null && animationHelper.getAnchor() == DragHelper.Anchor.BOTTOM;
                    if (isFullscreen) {
                        orderContentView.resetEditToDetail();
                    }
                    orderContentView.resetDetailView(isFullscreen);
                    logOrderEditOpen();
                }

                orderContentView.applyContainerState();
            }
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1f);
            }
            animationsSuppressed = false;
        } else if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            orderContentView.setVisibility(View.VISIBLE);
            orderContentView.setAlpha(1f);
            AnimationHelper.animateIn(orderContentView);
            orderContentView.applyContainerState();
        }
    }

    private void initCurrentLocationButton() {
        findCurrentLocationButton.findViewById(R.id.current_location_button_clickable).setOnClickListener(this::onCurrentLocationClick);

        // The tint follows the theme: the dark map button color in dark theme, the regular one
        // otherwise.
        @ColorRes
        int mapButtonColor = DeviceUtils.isDarkTheme(this)
                ? R.color.map_buttons_color_dark
                : R.color.map_buttons_color;

        @DrawableRes
        int currentLocationDrawable = R.drawable.icon_pointer_active;
        Drawable drawableImage = BitmapUtils.getTintedDrawable(this, currentLocationDrawable, mapButtonColor);

        ImageView currentLocationButtonImage = findViewById(R.id.current_location_button_image);
        currentLocationButtonImage.setImageDrawable(drawableImage);
    }

    private void requestDriverCallBack() {
        if (isScreenActive()) {
            showCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DRIVER, createCallBackWaitListener());
        }
        scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
    }

    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * The container is set to MAXIMIZED before the order content is detached and the driver list
     * is swapped in.
     */
    private void showDriverList() {
        resetLabelsIfVisible();
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        }
        detachOrderContent();
        replaceContent(bottomSheet, blackBackgroundView);
        logAuctionDriverListOpen();
        if (crewController != null) {
            crewController.showWaitingState(isStateChangeNeeded());
        }
    }

    private static boolean checkConnectionError(SelectCrewActivity selectCrewActivity, Throwable e) {
        return selectCrewActivity.isConnectionError(e);
    }

    private void applyCrewAssignedState() {
        cancelPendingTimer();
        RequirementsManager.getInstance().clear();

        // Latched once the active order reports an assigned crew. Later calls then skip the lookup
        // and do not mark the finish as pending again.
        if (!isRedirectPending) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if (order != null) {
                isRedirectPending = order.isCrewAssigned();
                if (isRedirectPending) {
                    orderContentView.markFinishPending();
                }
            }
        }

        // Compares against the state as it was on entry. The same test at 735 runs after the state
        // may have been set to MOVING_TO_SOURCE_ADDRESS, so the two checks can disagree.
        if (!currentCrewState.equals(previousCrewState)) {
            markCrewsNeedUpdate();
        }

        if (crewController != null) {
            crewController.showActiveOrderButtons();
        }

        // isOrderRequestSent makes onStatusReady run once per screen instance, however many status
        // updates arrive.
        if (!isOrderRequestSent) {
            isOrderRequestSent = true;
            onStatusReady();
        }

        updateCrewInfo();

        // Moves to MOVING_TO_SOURCE_ADDRESS once, and only when no bonus is in use.
        // isActionInProgress stays set, so later updates do not repeat it.
        if (!isActionInProgress && !OrderController.getInstance().isBonusUsed()) {
            isActionInProgress = true;
            setCrewSelectionState(CrewSelectionState.MOVING_TO_SOURCE_ADDRESS);
            updateUiForState();
        }

        if (!currentCrewState.equals(previousCrewState)) {
            isMapReady = false;
            setupLayoutListeners();
        }

        if (OrderController.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderController.getInstance().getActiveOrder());
            }
        }

        isSearchActive = false;
        if (!movingToSourceLogged) {
            movingToSourceLogged = true;
            logMovingToSourceEvent();
        }

        if (cancelPanel != null && cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideCancelPanel(false);
        }

        // The availability animation runs only while every panel is closed, nothing is being
        // edited, and the container is neither STATUS nor MAXIMIZED.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE
                && (chatView != null && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE)
                && (crewsMapController != null && crewsMapController.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE)
                && !orderContentView.isDetailEdit()
                && !orderContentView.isEditing()
                && orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            animateOrderState(getAnimationTarget(null), this::showCrewAvailabilityCheck);
        }

        resetAuctionLabels();
    }

    // Detaches both containers from the top of the root layout
    private void removeTopConstraints() {
        // clone copies the layout's current constraints, so only the two TOP links change when the
        // set is applied back.
        ConstraintSet constraintSet22 = new ConstraintSet();
        constraintSet22.clone(rootLayout);
        constraintSet22.clear(R.id.select_crew_activity_main_container, ConstraintSet.TOP);
        constraintSet22.clear(R.id.draggable_container, ConstraintSet.TOP);
        constraintSet22.applyTo(rootLayout);

        // The top margin is zeroed along with the constraint, so no leftover offset carries into
        // the new layout.
        ViewGroup.MarginLayoutParams draggableParams = (ViewGroup.MarginLayoutParams) draggableContainer.getLayoutParams();
        draggableParams.topMargin = 0;
        draggableContainer.setLayoutParams(draggableParams);
        draggableContainer.requestLayout();

        bottomSheet.requestLayout();
        orderContainer.requestLayout();

        // An existing order is restored only after the new layout has been requested.
        if (orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
            if (orderContentView != null) {
                orderContentView.restoreExistingOrder();
            }
        }
    }
}
