package com.zenrenix.taxophone.view.activities;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.AnimationSequencer;
import com.zenrenix.taxophone.utils.animation_utils.ComplexAnimationListener;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.BlackBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSelectionView;
import com.zenrenix.taxophone.view.view.select_crew.CrewsMapController;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import dg.ScreenListener;

import df.StringUtils;

import payment.checkout.PaymentCoordinator;

import ef.AnimationState;

import ek.Publisher;

import ff.QueueRunner;

import java.util.List;
import java.util.Queue;

import pb.ErrorReporter;

import pc.ChatNotifications;

import ph.Schedulers;

import qg.Completable;
import qg.Flowable;
import qg.Single;
import qg.SingleSource;

import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.InsufficientFundsDialog;
import app.dialog.RoadEventCreateDialog;

import sf.BaseDialogFragment;
import sf.OrderSheetDialog;

import sg.AndroidSchedulers;

import tg.CompositeDisposable;
import tg.Disposable;

import ua.BalanceRefill;

import va.AudioRouter;

import vc.OrderTracker;

import vf.MapDetection;

import yf.ContainerState;
import yf.CrewState;
import yf.MarkersDisplayingType;

import app.order.OrderController;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewPanelView.CrewPanelListener, OrderContentView.OrderContentListener,
                                                                         AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener, OrderStatusView.Listener,
                                                                         ChatViewDisplay.ChatViewDisplayListener, CrewSelectionView.Listener,
                                                                         CrewSelectionView.Callback, CardAuthDialog.CardAuthListener,
                                                                         RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener,
                                                                         ChatView.ChatViewListener, CrewsMapController.Listener,
                                                                         ScreenListener, BlackBackgroundView.Listener, AuctionAmountView.AuctionListener,
                                                                         ComplexAnimationListener.Listener, AccelerationDialog.AccelerationListener,
                                                                         CrewInfoView.CrewInfoListener {

    /**
     * Static, so the lock is shared by every instance of this activity.
     */
    private static boolean bottomSheetLocked = false;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean canDrag = true;
    private boolean canSwipeUp = false;
    private Handler delayHandler;
    private Runnable pendingRunnable;
    private Disposable crewSubscription;
    private ComplexAnimatorController animatorController;
    private QueueRunner animationQueueRunner;
    private AnimationSequencer animationHelper;
    private ConstraintLayout rootLayout;
    private InterceptableFrameLayout bottomSheet;
    private ViewGroup bottomContainer;
    private FooterButtonView footerButton;
    private CrewPanelView crewPanel;
    private OrderStatusView crewController;
    private ViewGroup orderContainer;
    private FrameLayout imageContainer;
    private ImageView closeIcon;
    private View overlayView;
    private BlackBackgroundView blackBackgroundView;
    private OrderContentView orderContentView;
    private AbstractOrderMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private CrewsMapController crewsMapController;
    private ChatViewDisplay accelerationSensor;
    private ChatView chatView;
    private boolean gestureHandled;
    private boolean isMapShown;
    private boolean crewAutoSelectDone;
    private CrewState currentCrewState;
    private CrewState previousCrewState;
    private boolean crewsRefreshNeeded = true;
    private boolean combineEnabled = true;

    private static final String dialogTag = OrderSheetDialog.Companion.getTag();

    private MapDetection.State detectionState;

    private boolean isSearchActive;

    /**
     * Starts as UNKNOWN, which updateCrewsSheet ignores.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean initialOrderPending;

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    /**
     * The first branch clears the favorite when combining is off, there is no active order, it
     * cannot be combined, or its state is null or "finished". The other branches fire only when
     * the combined flag and the auto-created flag disagree. When they agree, nothing changes.
     */
    private void syncCombinedOrder() {
        OrderController orderController = OrderController.getInstance();
        CreatedOrder activeOrder = orderController.getActiveOrder();
        if (!combineEnabled
                || activeOrder == null
                || !activeOrder.isCanBeCombined()
                || activeOrder.getState() == null
                || activeOrder.getState().equals("finished")) {
            orderController.clearOrderFavorite();
        } else if (activeOrder.isPartOfCombined() && !orderController.isOrderAutoCreated()) {
            // Joining a combined order switches it to cashless before attaching. Detaching below
            // switches cashless off again.
            orderController.setOrderCashless(true);
            attachCombined(activeOrder.getOrderId(), activeOrder.isCanBeCombined(), activeOrder.isPartOfCombined());
        } else if (!activeOrder.isPartOfCombined() && orderController.isOrderAutoCreated()) {
            orderController.setOrderCashless(false);
            detachCombined(activeOrder.getOrderId(), activeOrder.isCanBeCombined(), activeOrder.isPartOfCombined());
        }
    }

    /**
     * Returns null when no crew is assigned.
     */
    private String findDriverPhone() {
        CrewInfo assignedCrewInfo = getAssignedCrewInfo();
        if (assignedCrewInfo != null)
            return assignedCrewInfo.getDriverPhone();
        return null;
    }
    private boolean hasAssignedCrew() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        return activeOrder != null && activeOrder.getAssignedCrew() != null;
    }

    /**
     * selected is unboxed, so it must not be null. The subscription is nulled after disposal, so a
     * repeated true call does not create a second order.
     */
    private void disposeCrewsSubscription(Boolean selected) {
        if (selected && crewSubscription != null) {
            crewSubscription.dispose();
            crewSubscription = null;
            createOrder();
        }
    }

    private static void invokeCallback(OrderStatusView.Callback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Alpha is set along with visibility, so the view is fully opaque whatever its earlier alpha
     * was.
     */
    private void showStatusView() {
        if (accelerationSensor != null) {
            accelerationSensor.setVisibility(View.VISIBLE);
            accelerationSensor.setAlpha(1);
        }
    }

    /**
     * Payment state and content are reset before createOrder runs again.
     */
    private void resetOrderState2() {
        PaymentCoordinator.getInstance().resetPaymentState();
        orderContentView.resetContent();
        orderContentView.setProgressVisible(false);
        orderContentView.setOrderUpdatedNow(false);
        createOrder();
    }

    /**
     * Returns early when there is no content view, or when it is already animating to STATUS, so a
     * second call does not restart the sequence.
     */
    private void animateOrderState(AnimationState targetState, AnimationEndUtils.AnimationEndListener onComplete) {
        if (orderContentView == null) {
            return;
        }
        if (orderContentView.getAnimatingState() == ContainerState.STATUS) {
            return;
        }

        Queue queue;
        // The overlay is hidden first only while it is visible. Otherwise an empty queue is
        // passed, so the runner always gets two queues.
        if (overlayView.getVisibility() != View.GONE) {
            queue = animatorController.buildHideOverlayQueue(
                    targetState,
                    false,
                    this::hideOverlayView
            );
        } else {
            queue = animatorController.buildEmptyQueue();
        }

        Queue queue2 = animatorController.buildAnimationQueue(
                targetState,
                ComplexAnimatorController.Animation.STATUS,
                this::onStatusAnimationEnd
        );

        // Both queues go to the runner together. The caller's onComplete is handed to
        // finishCollapseAnimation in the final lambda, not called directly.
        animationQueueRunner.run(queue2, queue, () -> finishCollapseAnimation(onComplete));
    }

    /**
     * Static entry point that forwards to the instance method on the given activity.
     */
    public static void forwardList(SelectCrewActivity activity, List list) {
        activity.onListUpdated(list);
    }

    /**
     * The Sber GPay transaction is fetched only when Sber payment is available and no transaction
     * is stored yet. Otherwise the Completable finishes at once, so callers can chain it either
     * way.
     */
    private Completable resolveGpayPayment() {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        PaymentOptions paymentOptions = paymentCoordinator.getPaymentOptions();
        GpayTransaction gpayTransaction = paymentOptions != null ? paymentOptions.getGPayTransaction() : null;

        if (paymentCoordinator.isSberPaymentAvailable() && gpayTransaction == null) {
            return paymentCoordinator.getSberGpayTransaction().toCompletable();
        }
        return Completable.complete();
    }

    // Height left for the content between the header and the status or crew panel
    private int getAvailableContentHeight() {
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        // The status view's height is used while it is attached to the window. Otherwise the crew
        // panel's height is used.
        int panelHeight = crewController.isAttachedToWindow() ? crewController.getHeight() : crewPanel.getHeight();
        return rootLayout.getMeasuredHeight() - headerHeight - cornerRadius - panelHeight + (orderContentView.hasTopCorner() ? cornerRadius : 0);
    }

    /**
     * Having no active order is also treated as refused.
     */
    private boolean isDriverRefused() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        return activeOrder == null || (activeOrder.getState() != null && activeOrder.getState().equals("driver_refused"));
    }

    private void collapseAndRefresh() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
        }
        updateOrderPanel();
    }

    private static void notifyCrewError(OrderStatusView.ErrorCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onError(throwable);
        }
    }

    private void hideOrderViews2() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
        }
        if (orderContainer != null) {
            orderContainer.setVisibility(View.GONE);
        }
        if (crewController != null) {
            crewController.setAlpha(1);
            orderContentView.setAlpha(1);
        }
    }

    /**
     * Hiding the progress and clearing the updated flag happen for every error. The code-122 and
     * card-limit cases also report the error and call createOrder again. Any other error stops
     * after the first two lines.
     */
    private void handleCancelError(Throwable throwable) {
        orderContentView.setProgressVisible(false);
        orderContentView.setOrderUpdatedNow(false);

        String message = throwable.getMessage();
        if (message != null && !message.isEmpty()) {
            // The error message is read as a numeric code. Only 122 leads to the funds-filling
            // flow, and the return skips the card-limit check.
            int parseInt = StringUtils.parseInt(message);
            if (parseInt == 122) {
                showFundsFillingViews(false,
                                      canRefillBalance(),
                                      true,
                                      createFundsFillingListener());
                ErrorReporter.get().report(throwable);
                createOrder();
                return;
            }
        }

        if (PaymentCoordinator.getInstance().isCardLimitError(throwable)) {
            showErrorDialog(rootLayout,
                     R.string.dialog_about_unable_to_cancel_order_title,
                     false);
            ErrorReporter.get().report(throwable);
            createOrder();
        }
    }

    /**
     * Order state is marked viewed, delivered, refreshed and completed in this order. Updates stop
     * only after that.
     */
    private void completeOrder() {

        resetLabelsIfVisible();

        OrderController.getInstance().markOrderViewed();

        OrderTracker.getInstance().reset();
        OrderController.getInstance().markOrderDelivered();
        OrderController.getInstance().refreshOrderStatus();
        OrderController.getInstance().markOrderCompleted();

        stopOrderUpdates();

        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }

        PaymentCoordinator.getInstance().clearCardCache();

        FinishOrderActivity.start(this);

        clearStaticCallback();

        // finish() does not end this method, so resetAuctionLabels below still runs.
        finish();

        resetAuctionLabels();
    }

    private void dispatchTouchToContent(MotionEvent event) {
        bottomContainer.dispatchTouchEvent(event);
    }

    public static void forwardString(SelectCrewActivity activity, String string) {
        activity.onTextReceived(string);
    }

    public static void forwardError(SelectCrewActivity activity, Throwable throwable) {
        activity.showCancelError(throwable);
    }

    /**
     * Every card and payment record for the active order is cleared by its id. Nothing happens
     * without an active order.
     */
    private void clearOrderData() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder != null) {
            PaymentCoordinator.getInstance().clearOrderCardStatus(activeOrder.getOrderId());
            PaymentCoordinator.getInstance().clearClientCardById(activeOrder.getOrderId());
            PaymentCoordinator.getInstance().resetOrderPayment(activeOrder.getOrderId());
        }
    }

    /**
     * This listener leaves the screen. Filling funds starts FundsFillingActivity from selection,
     * and cancelling returns to MainActivity. Both paths finish this activity.
     */
    private InsufficientFundsDialog.FundsDialogListener createFundsListener() {
        return new InsufficientFundsDialog.FundsDialogListener() {
            @Override
            public void onFillFunds() {
                closeFundsDialog(SelectCrewActivity.this);
                OrderController.getInstance().setSelectedCrew(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.startFromSelection(activity,
                                             () -> onFundsFilled(activity));
                SelectCrewActivity.this.finish();
            }

            @Override
            public void onCancel() {
                closeFundsDialog(SelectCrewActivity.this);
                OrderController.getInstance().setSelectedCrew(null);
                // Balance refill is switched off and refreshed only when it was on, so a disabled
                // refill is not refreshed again.
                if (BalanceRefill.getInstance().isEnabled()) {
                    BalanceRefill.getInstance().setEnabled(false);
                    BalanceRefill.getInstance().refresh();
                }
                MainActivity.startMainActivityWithFlag(SelectCrewActivity.this);
                SelectCrewActivity.this.finish();
            }
        };
    }

    /**
     * A null detection state counts as not active.
     */
    private boolean isDetectionActive() {
        return detectionState != null && detectionState != MapDetection.State.NOT_DETECTED;
    }

    private void hideBottomSheet() {
        animationHelper.collapse(
                createAnimationState(null),
                this::collapseAndRefresh
        );
    }

    /**
     * The corrected location is stored before the map is updated. The map is then shown with CHAT
     * markers.
     */
    private void applyLocation(Location location) {
        OrderController.getInstance().setCorrectedLocation2(location);

        if (crewsMapController != null) {
            crewsMapController.updateLocation(location);
        }

        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.CHAT);
            mapView.refreshMarkers();
        }
    }

    private void applyOrderState(OrderController orderController) {

        if (crewController != null) {
            crewController.updateState();
            orderContentView.getItemHeightForState();
        }

        CreatedOrder activeOrder = orderController.getActiveOrder();
        // The order id is checked as a string. A checked order hides the order view and sends its
        // id to the driver, and every other case shows the view.
        if (orderController.isOrderCheckEnabled() && activeOrder != null && orderController.isOrderChecked(String.valueOf(activeOrder.getOrderId()))) {
            hideOrderView();
            sendOrderIdToDriver();
        } else {
            showOrderView();
        }

        // Crews are flagged for a refresh every time the order state is applied.
        crewsRefreshNeeded = true;

        if (crewPanel != null) {
            UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();
            // The crew panel is re-enabled only when the uncreated order has a selected crew.
            // Otherwise its state is left as it was.
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                crewPanel.updateSelectedCrew();
                crewPanel.setCrewsEnabled(true);
            }
        }
    }

    private void handleIntentData(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            return;
        }

        // The URI is parsed on the io scheduler and the result is delivered on the main thread.
        // Errors are reported, not thrown.
        Single<String> parseTask = OrderController.getInstance()
                                                  .parseUriAsync(data)
                                                  .subscribeOn(Schedulers.io())
                                                  .observeOn(AndroidSchedulers.mainThread());
        // The subscription is added to disposables, so clearing them also drops this parse.
        disposables.add(parseTask.subscribe(
                feedbackText -> forwardIntentString(this, feedbackText),
                ErrorReporter.get()::report
        ));
    }

    /**
     * The chat opens when the sheet is locked or a chat was requested, chat is available, it is
     * not already visible and canUseChat() allows it. The request is cleared before opening, so it
     * is used once.
     */
    private void updateChatVisibility() {
        boolean chatEligible = bottomSheetLocked || ChatNotifications.getInstance().isChatRequested();

        if (chatEligible && OrderController.getInstance().isChatAvailable()) {
            if (chatView != null && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE && canUseChat()) {
                ChatNotifications.getInstance().setChatRequest(null);
                openChatView();
                // Returning here keeps the hide check below from closing the chat that was just
                // opened.
                return;
            }
        }

        // With the sheet unlocked, a visible chat is hidden whenever the open branch did not run.
        // That includes when a request exists but chat is unavailable.
        if (!bottomSheetLocked && chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideChatView();
        }
    }

    /**
     * initialOrderPending is cleared on first use, so only the first call recalculates the cost of
     * the updated order. Later calls reuse the cached preliminary info.
     */
    private Flowable buildPreliminaryInfo() {
        if (initialOrderPending) {
            initialOrderPending = false;
            OrderController orderController = OrderController.getInstance();
            return orderController.calculateUpdatedCost(orderController.getUpdatedOrder()).toFlow();
        }

        if (OrderController.getInstance().getPreliminaryInfo() != null) {
            return Flowable.just(OrderController.getInstance().getPreliminaryInfo());
        } else {
            // An empty OrderPreliminaryInfo is supplied instead of null when nothing is cached.
            return Flowable.just(new OrderPreliminaryInfo());
        }
    }

    public static boolean forwardCheckCrewError(SelectCrewActivity activity, Throwable throwable) {
        return isCrewError(activity, throwable);
    }

    public static void forwardIgnore(Boolean value) {
        ignoreResult(value);
    }

    private void switchAudioRoute() {
        if (AudioRouter.getInstance().isMuted()) {
            AudioRouter.getInstance().unmute();
        } else {
            AudioRouter.getInstance().mute();
        }
    }

    /**
     * Unlike createFundsListener, neither path finishes this activity or opens MainActivity.
     */
    private InsufficientFundsDialog.FundsDialogListener createFundsFillingListener() {
        return new InsufficientFundsDialog.FundsDialogListener() {
            @Override
            public void onFillFunds() {
                closeFundsDialog(SelectCrewActivity.this);
                OrderController.getInstance().setSelectedCrew(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.start(activity,
                                              () -> onFundsFilled(activity));
            }

            @Override
            public void onCancel() {
                closeFundsDialog(SelectCrewActivity.this);
                OrderController.getInstance().setSelectedCrew(null);
                if (BalanceRefill.getInstance().isEnabled()) {
                    BalanceRefill.getInstance().setEnabled(false);
                    BalanceRefill.getInstance().refresh();
                }
            }
        };
    }

    /**
     * Without a crew type, the order-wide check requirement decides instead.
     */
    private boolean isEstimateFinal(CrewType crewType) {
        if (crewType == null)
            return OrderController.getInstance().isCheckRequired();
        return crewType.isEstimateIsFinal();
    }

    private void expandOrderContent3() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        updateOrderPanel();
    }

    /**
     * The camera moves only when an updated order exists and the location is not null.
     */
    private void centerMapOnLocation(Location location) {
        if (OrderController.getInstance().getUpdatedOrder() != null && location != null) {
            MapGeoPosition geoPosition = new MapGeoPosition();
            geoPosition.setLatitude(location.getLatitude());
            geoPosition.setLongitude(location.getLongitude());
            if (mapView != null)
                mapView.moveCamera(geoPosition, true);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. Each call replaces both fields, so only the latest runnable stays reachable for
     * removal.
     */
    private void scheduleViewUpdate() {
        OrderController orderController = OrderController.getInstance();
        delayHandler = new Handler();
        pendingRunnable = () -> applyOrderState(orderController);
        // The order state is applied 2000 ms later, not at once.
        delayHandler.postDelayed(pendingRunnable, 2000);
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * Driver calls are disabled only for a wait time strictly between 0 and 60. For example, 30
     * disables calls and schedules the call-back, while null, 0 or 60 enable them.
     */
    private void checkCallBackWait() {
        Long orderCallBackWaitTime = getCallBackWaitTime();
        if (orderCallBackWaitTime != null && orderCallBackWaitTime > 0 && orderCallBackWaitTime < 60) {
            crewController.disableDriverCall();
            scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
        } else {
            crewController.enableDriverCall();
        }
    }

    /**
     * gestureHandled is reset so that the next gesture starts unhandled.
     */
    private void lockMapInteraction() {
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            touchableMapLayer.setLongPressable(false);
        }
        gestureHandled = false;
    }

    public static void forwardSheetState(SelectCrewActivity activity, Boolean state) {
        activity.onSheetStateChanged(state);
    }

    public static void forwardCardPayment(CardPayment payment) {
        onCardPaymentSelected(payment);
    }

    public static void forwardBool(SelectCrewActivity activity, boolean value) {
        activity.onCrewAccepted(value);
    }

    public static void forwardPendingError(SelectCrewActivity activity, Throwable throwable) {
        activity.resetPendingState2(throwable);
    }

    private void clearOrderUserData() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder != null) {
            PaymentCoordinator.getInstance().saveCardId(String.valueOf(activeOrder.getOrderId()));
            PaymentCoordinator.getInstance().setSberPayEnabled(null);
        }
    }

    /**
     * In no-edit mode with no active order, the height of the top blocks is used. A driver_refused
     * order with expanded content uses the full measured height. Every other case uses the crew
     * info height.
     */
    private int computeContentHeight() {
        int contentHeight = 0;

        if (orderContentView != null) {
            if (orderContentView.isNoEdit()) {
                CreatedOrder command = OrderController.getInstance().getActiveOrder();

                if (command == null) {
                    contentHeight = getTopBlocksHeight();
                } else {
                    if (command.getState() != null
                            && command.getState().equals("driver_refused")
                            && orderContentView.getAnimatingState() == ContainerState.EXPANDED
                    ) {
                        contentHeight = orderContentView.getMeasuredHeight();
                    } else {
                        contentHeight = orderContentView.getCrewInfoHeight();
                    }
                }
            } else {
                contentHeight = orderContentView.getCrewInfoHeight();
            }
        }

        // The status view's height with margins is added on top. For example, crew info 400 plus
        // 180 gives 580.
        if (crewController != null) {
            contentHeight += AnimationHelper.getHeightWithMargins(crewController);
        }

        return contentHeight;
    }

    /**
     * Crew selection counts as locked once the state has left NEW or a crew has been assigned.
     */
    private boolean isCrewLocked() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        return currentCrewState != CrewState.NEW || (activeOrder != null && activeOrder.getAssignedCrew() != null);
    }

    private void collapseOrderContent2() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
        }
        updateOrderPanel();
    }

    /**
     * The map counts as shown even when mapView is null.
     */
    private void refreshMapMarkers() {
        isMapShown = true;
        if (mapView != null) {
            mapView.resetMarkers();
            mapView.refreshMarkers();
        }
    }

    private void hideCrewsView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void showCrewsView() {
        overlayView.setAlpha(0);
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * The previous state is saved before overwriting, so the last transition can still be
     * compared.
     */
    private void setCrewSelectionState(CrewState state) {
        previousCrewState = currentCrewState;
        currentCrewState = state;
    }

    public static Publisher forwardFeedbackSource(SelectCrewActivity activity, Flowable source) {
        return activity.withErrorTimeout(source);
    }

    public static void forwardLogError(Throwable throwable) {
        logError(throwable);
    }

    private void clearOrderSelection() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder != null) {
            PaymentCoordinator.getInstance().clearOrderCard(activeOrder.getOrderId());
            PaymentCoordinator.getInstance().removeOrderCard(activeOrder.getOrderId());
        }
    }

    private int computeDefaultHeight() {
        return getTopBlocksHeight();
    }

    /**
     * Auto-showing crews needs all of these: no assigned crew, a non-prior order, auto selection
     * enabled, a non-zero timeout, no selection lock, state NEW, auto-show allowed, no earlier
     * auto-select and a permitted flow. Any failed check returns false at once.
     */
    private boolean shouldAutoShowCrews() {
        CreatedOrder commandOrder = OrderController.getInstance().getActiveOrder();

        if (commandOrder != null && commandOrder.getAssignedCrew() != null) {
            return false;
        }
        if (commandOrder != null && commandOrder.isPrior()) {
            return false;
        }
        if (OrderController.getInstance().isAutoSelectionDisabled()) {
            return false;
        }

        int timeoutMinutes = OrderController.getInstance().getOrderTimeout();
        // Minutes become milliseconds, e.g. 3 becomes 180000. The int product stays in range only
        // up to 35791 minutes.
        int orderTimeoutMs = timeoutMinutes * 60 * 1000;

        if (orderTimeoutMs == 0) {
            return false;
        }

        if (isSelectionLocked()) {
            return false;
        }

        // This value is added to milliseconds and compared with System.currentTimeMillis(), so it
        // is used here as a millisecond timestamp. E.g. a value of T with a 2-minute timeout
        // passes from T + 120000 on.
        long orderSeconds = OrderController.getInstance().getOrderSeconds();
        long currentTimeMillis = System.currentTimeMillis();

        return currentCrewState == CrewState.NEW
                && currentTimeMillis >= (orderSeconds + orderTimeoutMs)
                && OrderController.getInstance().isAutoShowAllowed()
                && !crewAutoSelectDone
                && isFlowPermitted();
    }

    /**
     * UNKNOWN, the initial value, changes neither expand nor collapse.
     */
    private void updateCrewsSheet() {
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            animationHelper.expand(
                    createAnimationState(null),
                    this::expandOrderContent3
            );
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            animationHelper.collapse(
                    createAnimationState(null),
                    this::collapseOrderContent2
            );
        }
    }

    private static SingleSource loadOrderInfo(String orderId) {
        return OrderController.getInstance().getOrderInfo(orderId);
    }

    /**
     * The state switches without an animation, so the listener is called synchronously at the end.
     */
    private void applyOrderSelection(AnimationEndUtils.AnimationEndListener listener) {
        if (orderContentView != null) {
            orderContentView.resetSelection();
            orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
        }

        if (OrderController.getInstance().isCrewSelectionAvailable()) {
            if (orderContentView != null) {
                orderContentView.showCrewSelection();
            }
            if (crewPanel != null) {
                UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                    crewPanel.updateSelectedCrew();
                    crewPanel.setCrewsEnabled(true);
                }
            }
        } else {
            // With no crew selection, the crews are disabled and the no-crews state replaces the
            // default views.
            if (crewPanel != null) {
                crewPanel.setCrewsEnabled(false);
            }
            if (orderContentView != null) {
                orderContentView.hideDefaultViewsForState();
                orderContentView.showNoCrewsState();
            }
        }

        // Swiping up is blocked in selection, while map interaction is turned back on.
        canSwipeUp = false;

        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
        }

        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    private void showReferralDiscount(double discount, String priceWithoutDiscount, String priceLabel) {
        String formattedDiscount = priceLabel + formatDiscount(discount);
        footerButton.setText(formattedDiscount, R.string.fragment_referral_code_checked_button, FooterButtonView.TextMode.DOUBLE_WORD);
        footerButton.setWithoutDiscountPrice(priceWithoutDiscount);
    }

    /**
     * A y below 128 uses the image container colour and the photo close icon. A y of 128 or more
     * uses black75 and the sharing close icon.
     */
    private void updateCloseIcon(int y) {
        if (y < 128) {
            imageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.select_crew_image_container_color));
            closeIcon.setImageResource(R.drawable.ic_order_state_photo_close);
        } else {
            imageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.black75));
            closeIcon.setImageResource(R.drawable.ic_sharing_close);
        }

    }

    static ViewGroup getOrderContainer(SelectCrewActivity activity) {
        return activity.orderContainer;
    }

    private void showSheetFragment() {
        BaseDialogFragment.show(getSupportFragmentManager(), dialogTag);
    }

    /**
     * && binds tighter than ||, so this reads as (active and tracking enabled) or hasAnyOrder().
     */
    private boolean isOrderTrackingAvailable() {
        return OrderController.getInstance().isOrderActive() && OrderController.getInstance().isTrackingEnabled() || hasAnyOrder();
    }

    /**
     * Dragging is turned off once the crews panel is maximized.
     */
    private void maximizeCrewsPanel() {
        hideMainPanel();
        showDimBackground(bottomSheet, blackBackgroundView);
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        }
        updateOrderPanel();
        canDrag = false;
        logAuctionDriverListOpen();
    }

    private static SingleSource loadOrderSummary(Boolean refresh) {
        return OrderController.getInstance().getOrderSummary();
    }

}
