package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import analytics.AnalyticsTracker;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderValidator;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.ContainerAnimations;
import com.zenrenix.taxophone.utils.animation_utils.CornerAnimations;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewDetailsPanel;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewOffersView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSearchView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPanel;

import appsettings.AppSettings;
import background.IoScheduler;
import callbacks.OrderFinishCallbacks;
import crewtypes.CrewTypeManager;
import distance.DistanceSettings;
import java.util.List;

import alerts.AlertDialogs;
import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import gestures.SwipeDirectionDetector;
import launch.OrderMode;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import reactive.CompletableTask;
import reactive.SingleTask;
import reporting.ErrorReporter;
import states.ContainerState;
import states.OrderState;
import subscriptions.Subscription;
import subscriptions.SubscriptionBag;
import ui.MainScheduler;

public class SelectCrewActivity extends OrdersCounterActivity implements
        SelectCrewPanel.Listener,
        OrderContentView.OrderContentListener,
        AbstractOrderMapView.MapListener,
        MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener,
        ChatViewDisplay.Listener,
        CrewSearchView.SearchListener,
        CrewSearchView.StateListener,
        CardAuthDialog.CardAuthListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        ChatView.ChatViewListener,
        CrewDetailsPanel.Listener,
        OrderFinishCallbacks,
        CrewOffersView.Listener,
        AuctionAmountView.AuctionListener,
        ContainerAnimations.Listener,
        AccelerationDialog.AccelerationListener,
        CrewInfoView.Listener {

    /**
     * Holds the general subscriptions. Card payment requests go into cardPaymentDisposables
     * instead.
     */
    private final SubscriptionBag disposables = new SubscriptionBag();
    private final SubscriptionBag cardPaymentDisposables = new SubscriptionBag();

    private OrderMode orderMode;
    private AbstractOrderMapView mapView;
    private AuctionAmountView mainMenuView;
    private CrewOffersView blackBackgroundView;
    private OrderContentView orderContentView;
    private OrderStatusView crewController;
    private ChatViewDisplay accelerationSensor;
    private ChatView chatView;
    private SwipeDirectionDetector crewListener;
    private ViewGroup draggableContainer;
    private ViewGroup bottomContainer;
    private ViewGroup orderContainer;
    private InterceptableFrameLayout bottomSheet;
    private View footerView;
    private FooterButtonView footerButton;
    private float collapsedHeight, downX;
    private SwipeDirectionDetector.Direction detectionState;
    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN,
    }

    private Runnable counterRunnable;
    private Runnable pendingRunnable;

    private Handler hintHandler;

    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    private boolean isMapReady;

    private TextView penaltyMessage;
    private TextView errorTitle;
    private TextView errorButton;
    private View errorOverlay;

    // Previous and current crew states
    private OrderState previousCrewState;
    private OrderState currentCrewState;

    private boolean errorShown;

    private boolean isCrewListVisible;
    private ImageView closeIcon;
    private FrameLayout imageContainer;
    private TouchImageView photoView;
    private ProgressBar progressBar;

    private View overlayView;
    private String lastOrderState;

    private boolean isMapLocked;
    private boolean layoutListenersAdded;

    private View fundsFillingContainer;
    private ProgressBar fundsFillingProgress;
    private TextView fundsFillingMessage;

    private boolean isRedirectPending;

    private boolean canSwipeUp = false, canSwipeDown = false;

    private boolean whiteCountStyle = true;
    private int bottomContainerHeight, crewCount;
    private boolean gestureHandled, cornerRadiusApplied;

    /**
     * Routes one touch event between the main layer and the child views, and always returns false
     * so this listener never consumes the event. When chat cannot be shown, every non-null event
     * goes straight to the children and no gesture state is kept.
     */
    private boolean handleMapTouch(View v, MotionEvent event) {
        if (canShowChat() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The start point is saved here for isSwipeGesture, which checks it again when
                    // the finger is lifted.
                    collapsedHeight = event.getRawY();
                    downX = event.getRawX();
                    dispatchTouchToMainLayer(event);
                    dispatchTouchToChildren(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dispatchTouchToMainLayer(event);
                    // The main layer always gets the release, but the children get it only if they
                    // were already receiving this gesture's moves or the whole gesture counts as a
                    // swipe.
                    if (isCrewListVisible || isSwipeGesture(event.getRawY(), event.getRawX())) {
                        dispatchTouchToChildren(event);
                    }
                    detectionState = SwipeDirectionDetector.Direction.NOT_DETECTED;
                    isCrewListVisible = false;
                    // -1 marks that no gesture is in progress. The start coordinates are raw
                    // screen values taken on ACTION_DOWN.
                    collapsedHeight = -1;
                    downX = -1;
                    gestureHandled = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isDetectionActive()) {
                        if (isSheetMoving()) {
                            if (isSheetExpandable(false) || isAutoSearchActive(false)) {
                                if (!gestureHandled) {
                                    dispatchTouchToMainLayer(event);
                                }
                            } else if ((detectionState == SwipeDirectionDetector.Direction.UP && canSwipeUp) || (detectionState == SwipeDirectionDetector.Direction.DOWN && canSwipeDown)) {
                                // Once the children take a move, gestureHandled stays true until
                                // the gesture ends, so the main layer gets no further moves from
                                // this gesture.
                                gestureHandled = true;
                                dispatchTouchToChildren(event);
                                isCrewListVisible = true;
                            }
                        } else {
                            dispatchTouchToChildren(event);
                            isCrewListVisible = true;
                        }
                    }
                    break;
            }
            // The direction detector sees each event only after it has been routed, so anything it
            // updates affects routing from the next event on.
            crewListener.onTouchEvent(event);
        } else {
            if (event != null) {
                dispatchTouchToChildren(event);
            }
        }
        return false;
    }

    private void resetOrderViews() {
        // The offers view is brought back fully opaque in case an earlier fade left it partly
        // transparent.
        if (blackBackgroundView != null) {
            blackBackgroundView.setVisibility(View.VISIBLE);
            blackBackgroundView.setAlpha(1f);
        }
        if (orderContentView != null) {
            orderContentView.resetState();
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            orderContentView.showStatus();
            orderContentView.refreshViews();
        }
    }

    // Throws when the state is not accepted by the order controller
    private static boolean isOrderStateValid(OrderForStateResponse response) {
        // A caller gets true or an exception, never false.
        try {
            if (!OrderController.getInstance().isValidState(response.getState())) {
                throw new Exception();
            }
            return true;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private void onHideDetailsClick(View view) {
        hideCrewInfo();
    }

    private void logCallEvent() {
        AnalyticsTracker.getInstance().logEvent("on_call", new Bundle());
    }

    private void showCrewDeclinedDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.order_state_crew_declined)
                .setPositiveButton(R.string.app_ok, () -> updateSheetState())
                .setCancelable(true)
                .setOnDismissListener(() -> updateSheetState())
                .show(AlertDialogs.AlertDialogBuilder.defaultOptions());
    }

    /**
     * The chat view opens by itself only when the badge goes from empty to a positive count, that
     * is, on the first unread message. Later increases only change the number. With chat disabled,
     * the badge is cleared as if the count were zero.
     */
    private void updateMessageCount(boolean autoReset) {
        if (crewController != null) {
            if (OrderController.getInstance().isChatEnabled()) {
                int unreadMsgCount = getUnreadMessageCount(autoReset);
                if (unreadMsgCount > 0) {
                    if (crewController.getMsgCount().getText() == null || crewController.getMsgCount().getText().toString().isEmpty()) {
                        if (chatView != null && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                            this.showChatView();
                        }
                    }
                    crewController.getMsgCount().setText(String.valueOf(unreadMsgCount));
                    crewController.getMsgCount().setVisibility(View.VISIBLE);
                    startCountdownTimer();
                } else {
                    crewController.getMsgCount().setText(null);
                    // INVISIBLE rather than GONE keeps the badge's space, so the layout does not
                    // shift when messages arrive.
                    crewController.getMsgCount().setVisibility(View.INVISIBLE);
                    resetProgressBadge();
                }
            } else {
                crewController.getMsgCount().setText(null);
                crewController.getMsgCount().setVisibility(View.INVISIBLE);
                resetProgressBadge();
            }
        }
    }

    /**
     * Passes the value through unchanged while toggling the badge style as a side effect.
     */
    public static Long toggleCounterStyle(SelectCrewActivity activity, Long value) {
        return activity.updateMessageCountStyle(value);
    }

    public static CompletableTask reloadOrderStateFor(OrderForStateResponse response) {
        return reloadOrderState(response);
    }

    public static void deliverCrews(SelectCrewActivity activity, List list) {
        activity.onCrewsLoaded(list);
    }

    static void setDetectionState(SelectCrewActivity selectCrewActivity, SwipeDirectionDetector.Direction direction) {
        selectCrewActivity.detectionState = direction;
    }

    private void setupOrderMode() {
        crewController.setListener(this);
        // Only the restore and auto-search modes start any work. In every mode, the views are set
        // up after the bottom view and selection state and before the process starts. Any other
        // mode only registers the listener.
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            showBottomView(R.id.select_crew_activity_bottom_container, crewController);
            setCrewSelectionState(OrderState.RESTORE_EXISTING_ORDER);
            setupOrderViews();
            restoreExistingOrder();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            showBottomView(R.id.select_crew_activity_bottom_container, crewController);
            setCrewSelectionState(OrderState.AUTO_SEARCH);
            setupOrderViews();
            startAutoSearch();
        }
    }

    private void hidePhoto() {
        AnimationHelper.animateVisibility(imageContainer, false, null);
        AnimationHelper.animateVisibility(closeIcon, false, null);
        AnimationHelper.animateVisibility(progressBar, false, null);
        AnimationHelper.animateVisibility(photoView, false, () -> onPhotoHidden());
    }

    private void onAuctionResult(AuctionRequestParam auctionRequestParam, Boolean isSuccess) {
        // The offers view is reset for the auctioned crew only on success, but onAuctionFinished
        // runs either way.
        if (isSuccess) {
            blackBackgroundView.resetView(auctionRequestParam.crewId);
        }
        onAuctionFinished(isSuccess);
    }

    private void applyCornerRadius() {
        int radius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        CornerAnimations.animateCornerRadius(draggableContainer, radius);
        // The flag records that the rounded corners have been requested, even while the animation
        // is still running.
        cornerRadiusApplied = true;
    }

    private static OrderForStateResponse logOrderStateResponse(OrderForStateResponse response) {
        AnalyticsTracker.getInstance().trackOrderState();
        return response;
    }

    private void notifyOrderState(OrderState orderState) {
        onOrderStateUpdated(orderState);
    }

    private void removeMainMenuView() {
        bottomSheet.removeView(mainMenuView);
        blackBackgroundView.getBlackBackground().setVisibility(View.GONE);
        bottomSheet.setInterceptable(true);
        footerButton.setVisibility(View.GONE);
        crewController.restoreState();
        // The release is posted to the view's queue, so it runs after this method has removed the
        // view and restored the crew panel.
        mainMenuView.post(() -> onMainMenuPosted());
    }

    private void logCrewAssignedEvent() {
        AnalyticsTracker.getInstance().logEvent("on_status_crew_assigned", new Bundle());
    }

    private void showCancelUnavailableDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.dialog_about_unable_to_cancel_order_msg)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultOptions());
    }

    private void updateChatIcon(boolean autoReset) {
        // With chat disabled, the icon is left as it is rather than reset.
        if (!OrderController.getInstance().isChatEnabled()) {
            return;
        }

        Drawable drawableWithoutCounter = BitmapUtils.getDrawable(this, R.drawable.ic_chat_without_counter);
        Drawable drawableWithCounter = BitmapUtils.getDrawable(this, R.drawable.ic_chat_with_counter);

        if (getUnreadMessageCount(autoReset) > 0) {
            if (crewController != null) {
                crewController.setChatButtonIcon(drawableWithCounter);
            }
        } else {
            if (crewController != null) {
                crewController.setChatButtonIcon(drawableWithoutCounter);
            }
        }
    }

    public static void validateOrder(SelectCrewActivity activity, OrderPreliminaryInfo info)
            throws OrderValidator.ValidationException {
        activity.checkOrderCanBeCreated(info);
    }

    public static void deliverPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.applyPreliminaryInfo(info);
    }

    static void setCrewCount(SelectCrewActivity selectCrewActivity, int count) {
        selectCrewActivity.crewCount = count;
    }

    /**
     * Does nothing unless the payment method uses a card and an order is active. The work runs on
     * the IO scheduler and the result comes back on the main thread.
     */
    private void loadCardPayment() {
        PaymentCoordinator paymentInterface = PaymentCoordinator.getInstance();
        if (!paymentInterface.getPaymentMethod().useCard()) {
            return;
        }
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder == null)
            return;

        Subscription disposable = paymentInterface.getCardPaymentSingle(activeOrder, true)
                .subscribeOn(IoScheduler.getScheduler())
                .observeOn(MainScheduler.getScheduler())
                .subscribe(payment -> onCardPaymentReceived(this, (CardPayment) payment),
                        error -> onCardPaymentError(this, (Throwable) error));

        // This goes into its own bag so card payment requests can be disposed of without touching
        // the other subscriptions.
        cardPaymentDisposables.add(disposable);
    }

    private void hideFooter() {
        footerDivider.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
    }

    private void hidePlaceholder() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void onMainMenuPosted() {
        mainMenuView.release();
    }

    private static CompletableTask reloadOrderState(OrderForStateResponse response) {
        return OrderController.getInstance().refreshOrderState();
    }

    private void onRetryClick(View view) {
        collapseOrderContent();
    }

    private void showAuctionError(Throwable error) {
        showMessage(R.string.auction_request_error);
        // A null error shows the message but sends nothing to the error reporter.
        if (error != null) {
            ErrorReporter.getInstance().report(error);
        }
        scheduleDelayedUpdate();
    }

    private void logCrewAtPlaceEvent() {
        AnalyticsTracker.getInstance().logEvent("on_status_crew_at_place", new Bundle());
    }

    private void showCreateOrderError() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_error_message)
                .setPositiveButton(R.string.app_ok, this::onCreateErrorDismissed)
                .setOnDismissListener(this::onCreateErrorDismissed)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultOptions());
    }

    /**
     * The choice is worked out only while it is UNKNOWN, so later calls reuse the first answer
     * even if the settings change. The unavailable view is shown again on every call while the
     * choice is UNAVAILABLE.
     */
    private void updateCrewsChoice() {
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            AppSettings settings = AppSettings.getInstance();
            boolean isCrewsAvailable = isCrewSelectionAllowed() && settings.isCrewsEnabled();
            crewsChoice = isCrewsAvailable ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }

        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            showCrewsUnavailable();
        }
    }

    public static SingleTask requestGpayPayment(String s, GpayTransaction transaction) {
        return loadGpayPayment(s, transaction);
    }

    static void setBottomContainerHeight(SelectCrewActivity selectCrewActivity, int height) {
        selectCrewActivity.bottomContainerHeight = height;
    }

    private void loadClientInfo(ClientInfo clientInfo) {
        Subscription disposable = DistanceSettings.getInstance().loadDistance(clientInfo.getId())
                .subscribeOn(IoScheduler.getScheduler())
                .observeOn(MainScheduler.getScheduler())
                .subscribe(() -> onClientInfoLoaded(), error -> onClientInfoError(this, (Throwable) error));

        disposables.add(disposable);
    }

    private void showPlaceholder() {
        orderContainer.setVisibility(View.GONE);
        bottomSheet.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        draggableContainer.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
    }

    private void showOrderViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }
        if (crewController != null) {
            // The panel becomes visible but stays fully transparent until something raises its
            // alpha.
            crewController.setAlpha(0f);
            crewController.setVisibility(View.VISIBLE);
        }
        if (orderContainer != null) {
            orderContainer.setVisibility(View.VISIBLE);
        }
        applyMapPadding();
    }

    private static SingleTask getDeviceInfoSingle(String orderId, GpayTransaction transaction) {
        return PaymentCoordinator.getInstance().getGpayStatus(orderId);
    }

    /**
     * Nothing happens when the callback is null. Delivery and bus crew types are marked available
     * again once the order is completed.
     */
    private void onOrderCompleted(OrderStatusView.Callback callback, long cardId) {
        if (callback != null) {
            callback.onSuccess();
            disposeCrewSubscription();
            CrewType type = CrewTypeManager.getInstance().getCurrentType();
            if (type != null) {
                if (type.isDeliveryType() || type.isBusType()) {
                    CrewTypeManager.getInstance().setCrewTypeAvailable(true);
                }
            }
            if (orderContentView != null) {
                orderContentView.stopUpdates();
                orderContentView.setVisibility(View.INVISIBLE);
                orderContentView.hideDetails();
            }
            if (crewController != null)
                crewController.setVisibility(View.INVISIBLE);

            callback.onSuccess();
            logOrderCancel();
            // Only a positive card id refers to a stored card. A value of 0 or a negative value
            // clears nothing.
            if (cardId > 0) {
                PaymentCoordinator.getInstance().clearCardById(String.valueOf(cardId));
            }
            PaymentCoordinator.getInstance().updateDeviceInfo(null);
            // Clearing the remembered state means the next state that arrives is treated as new.
            lastOrderState = null;
        }
    }

    private void onOrderStateChanged(OrderState orderState) {
        applyOrderState(orderState);
    }

    private void logCrewOnTheWayEvent() {
        AnalyticsTracker.getInstance().logEvent("on_status_crew_on_the_way", new Bundle());
    }

    private void showCreateOrderDataError() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_data_error_message)
                .setPositiveButton(R.string.app_ok, this::onCreateErrorDismissed)
                .setOnDismissListener(this::onCreateErrorDismissed)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultOptions());
    }

    /**
     * The flag is set before the null checks, so it records an attempt even when no listener gets
     * registered.
     */
    private void setupLayoutListeners() {
        layoutListenersAdded = true;
        if (mapView != null && crewController != null && orderContentView != null) {
            // Высота нижней шторки
            ViewTreeObserver treeObserver = bottomSheet.getViewTreeObserver();
            if (treeObserver.isAlive()) {
                treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Each listener removes itself on the first layout pass, so it runs only
                        // once per registration.
                        getBottomSheet(SelectCrewActivity.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (getBottomSheet(SelectCrewActivity.this).getMeasuredHeight() != 0) {
                            // The bottom sheet height is stored through setCrewCount. Map padding
                            // is set only when that value and the crew position are both positive,
                            // the map exists and no panel is open.
                            setCrewCount(SelectCrewActivity.this, getBottomSheet(SelectCrewActivity.this).getMeasuredHeight());
                        } else {
                            // If the sheet has not been laid out yet, measure(0, 0) measures it
                            // with UNSPECIFIED specs so it reports its natural height instead of
                            // zero.
                            getBottomSheet(SelectCrewActivity.this).measure(0, 0);
                            setCrewCount(SelectCrewActivity.this, getBottomSheet(SelectCrewActivity.this).getMeasuredHeight());
                        }

                        if (getCrewCount(SelectCrewActivity.this) > 0
                                && getCrewPosition(SelectCrewActivity.this) > 0
                                && getMapView(SelectCrewActivity.this) != null
                                && noPanelOpen(SelectCrewActivity.this)) {
                            getMapView(SelectCrewActivity.this).setBottomPadding(getMapBottomPadding(SelectCrewActivity.this));
                        }
                    }
                });
            }

            // Высота контента по заказу
            ViewTreeObserver treeObserver1 = orderContainer.getViewTreeObserver();
            if (treeObserver1.isAlive()) {
                treeObserver1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getOrderContainer(SelectCrewActivity.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Unlike the sheet listener, this one does not force a measure. A zero
                        // height leaves the stored value and the map padding unchanged.
                        if (getOrderContainer(SelectCrewActivity.this).getMeasuredHeight() != 0) {
                            setPendingIndex(SelectCrewActivity.this, getOrderContainer(SelectCrewActivity.this).getMeasuredHeight());

                            if (getCrewCount(SelectCrewActivity.this) > 0
                                    && getCrewPosition(SelectCrewActivity.this) > 0
                                    && getMapView(SelectCrewActivity.this) != null
                                    && noPanelOpen(SelectCrewActivity.this)) {
                                getMapView(SelectCrewActivity.this).setBottomPadding(getMapBottomPadding(SelectCrewActivity.this));
                            }
                        }
                    }
                });
            }
        }
    }

    static boolean noPanelOpen(SelectCrewActivity selectCrewActivity) {
        return selectCrewActivity.isNoPanelOpen();
    }

    private void loadOrderState() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        // With no active order, -1 is still passed on as the order id.
        long orderId = activeOrder != null ? activeOrder.getOrderId() : -1;

        Subscription rejectDisposable = OrderController.getInstance().rejectOrderAsync(orderId)
                .subscribeOn(IoScheduler.getScheduler())
                .observeOn(MainScheduler.getScheduler())
                .subscribe(() -> onOrderStateLoaded(), error -> onOrderStateFailed(this, (Throwable) error));
        disposables.add(rejectDisposable);
    }

    private void hideFundsFilling() {
        fundsFillingContainer.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingMessage.setVisibility(View.GONE);
    }

    private void hideAccelerationSensor() {
        accelerationSensor.setVisibility(View.GONE);
    }

    private SingleTask getCurrentTransactionResult(DeviceInfo deviceInfo) {
        return loadPreliminaryInfo();
    }

    /**
     * A CancelOrderException shows the unable-to-cancel dialog and is not passed to the callback.
     * Every other error goes to the callback. The error is reported in both cases.
     */
    private void onCancelOrderError(OrderStatusView.ErrorCallback callback, Throwable error) {
        lastOrderState = null;
        ErrorReporter.getInstance().report(error);
        if (error instanceof CancelOrderException) {
            showCancelOrderDialog();
            return;
        }
        if (callback != null) {
            callback.onError(error);
        }
    }

    /**
     * Each call applies the current style and then flips the flag. whiteCountStyle starts true, so
     * the first call shows the white background and the styles alternate after that. The argument
     * is returned unchanged.
     */
    private Long updateMessageCountStyle(Long aLong) {
        if (whiteCountStyle) {
            int color = ContextCompat.getColor(this, R.color.accent);
            crewController.getMsgCount().setTextColor(color);
            crewController.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background_white);
        } else {
            int color = ContextCompat.getColor(this, R.color.white);
            crewController.getMsgCount().setTextColor(color);
            crewController.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
        whiteCountStyle = !whiteCountStyle;
        return aLong;
    }

    private void onAuctionFinished(boolean wasSuccess) {
        if (!wasSuccess) {
            showAuctionError(null);
        }
        scheduleDelayedUpdate();
    }

    private void logDriverCallEvent() {
        AnalyticsTracker.getInstance().logEvent("on_driver_call", new Bundle());
    }

    // Shows the error overlay and hides it again after 10 seconds
    private void showOrderStateError() {
        // The overlay is considered only when the crew state has changed, no cancel or close is
        // running, and the new state is neither aborted nor canceled.
        if (!shouldSkipErrorOverlay() && currentCrewState != previousCrewState
                && !orderContentView.isCancelling() && !orderContentView.isClosing()
                && !currentCrewState.equals(OrderState.ORDER_ABORTED)
                && !currentCrewState.equals(OrderState.ORDER_CANCELED)) {
            errorTitle.setText(R.string.dialog_alert_title);
            penaltyMessage.setText(getErrorMessage());
            errorButton.setText(R.string.app_error_dialog_btn);
            errorButton.setOnClickListener(view -> onErrorButtonClick(view));
            // The texts are refreshed on every qualifying call, but the animation, stopping state
            // updates and the timer happen only once while errorShown is set. Without this guard,
            // each call would stack another delayed collapse.
            if (!errorShown) {
                errorShown = true;
                AnimationHelper.animateVisibility(errorOverlay, true, null);
                AnimationHelper.animateVisibility(errorTitle, true, null);
                AnimationHelper.animateVisibility(penaltyMessage, true, null);
                AnimationHelper.animateVisibility(errorButton, true, null);
                OrderController.getInstance().stopStateUpdates();
                // A no-argument Handler binds to the looper of the calling thread, so this must
                // run on the main thread.
                hintHandler = new Handler();
                // The runnable is also kept in pendingRunnable so the delayed collapse can be
                // found again. 10000L is in milliseconds, so 10 s.
                Runnable runnable = pendingRunnable = () -> collapseOrderContent();
                hintHandler.postDelayed(runnable, 10000L);
            }
        }
    }
}
