package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCreationValidator;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.AnimationStarter;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.BlackBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.CancelPanelView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.CrewsMapController;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import alerts.AlertDialogs;

import animation.AnimationQueueRunner;

import callbacks.OrderFinishCallbacks;

import detection.CrewDetector;

import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import features.FeatureFlags;

import geometry.AnimationOrigin;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import modes.OrderMode;

import app.order.OrderController;

import payments.PaymentManager;

import qg.v_2;

import reporting.ErrorReporter;

import requirements.RequirementsManager;

import settings.AppSettings;

import state.AnimatingState;
import state.CrewState;
import state.OrderUpdate;

import time.TimeProvider;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewPanelView.Listener,
        OrderContentView.OrderContentListener, AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener, ChatViewDisplay.DisplayListener, CancelPanelView.Listener,
        CancelPanelView.ClickListener, CardAuthDialog.CardAuthListener, RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener, ChatView.ChatViewListener, CrewsMapController.Listener,
        OrderFinishCallbacks, BlackBackgroundView.Listener, AuctionAmountView.AuctionListener,
        AnimationStarter.Listener, AccelerationDialog.AccelerationListener, CrewInfoView.Listener {

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }
    private static boolean bottomSheetLocked;
    private static WeakReference baseCallbackRef;
    private static WeakReference activityCallbackRef;
    private static final String dialogTag = AlertDialogs.AlertDialogBuilder.getTag();
    private View overlayView;
    private CrewDetector.State detectionState;
    private View errorOverlay;
    private CrewDetector crewListener;
    private TextView errorTitle;
    private boolean isCrewAvailable;
    private Vibrator vibrator;
    private AnimationHelper animationHelper;
    private FooterButtonView footerButton;
    private ComplexAnimatorController animatorController;
    private PinView pinView;
    private AnimationQueueRunner animationQueueRunner;
    private View footerView;
    private float downX;
    private TabLayout tabLayout;
    private float downY;
    private ViewGroup bottomContainer;
    private boolean touchStarted;
    private View findCurrentLocationButton;
    private boolean gestureHandled;
    private TextView bannerTitle;
    private TextView bannerSubtitle;
    private TextView penaltyMessage;
    private boolean holdHandled;
    private FrameLayout imageContainer;
    private TouchImageView photoView;
    private boolean isOrderRequestSent;
    private ImageView closeIcon;
    private ProgressBar progressBar;
    private OrderMode orderMode;
    private ViewGroup.LayoutParams bottomLayoutParams;
    private boolean isCloseRequestedFlag;
    private boolean isCrewNotified;
    private boolean initialOrderPending;
    private Snackbar crewSnackbar;
    private boolean isSearchActive;
    private Snackbar auctionSnackbar;
    private int pollCount;
    private boolean isFirstResumeDone;
    private int pollLimit;
    private boolean isCrewListVisible;
    private tg.b_2 autoSearchSubscription;
    private boolean cornerRadiusApplied;
    private tg.b_2 pollingDisposable;
    private boolean holdWaitNotified;
    private tg.b_2 delayedUpdateDisposable;
    private boolean crewAutoSelectDone;
    private tg.b_2 preliminarySubscription;
    private boolean isCloseRequested;
    private boolean isMarkerRetryDone;
    private tg.b_2 paymentSubscription;
    private int crewCount;
    private boolean isClickHandled;
    private int crewPosition;
    private int retryCount;
    private boolean isPendingSelection;
    private boolean animationsSuppressed;
    private boolean holdFailNotified;
    private boolean isAnimating;
    private boolean isCrewLoaded;
    private tg.b_2 countdownSubscription;
    private boolean isActionInProgress;
    private float bottomSheetOffset;
    private boolean isMapLocked;
    private CrewState currentCrewState;
    private View crewInfoView;
    private CrewState previousCrewState;
    private ProgressBar fundsFillingProgress;
    private ConstraintLayout rootLayout;
    private boolean isRedirectPending;
    private TextView fundsFillingMessage;
    private ViewGroup contentRoot;
    private OrderUpdate lastOrderUpdate;
    private AnimationStarter animationStarter;
    private InterceptableFrameLayout bottomSheet;
    private boolean isMapShown;
    private CreatedOrder createdOrder;
    private ViewGroup orderContainer;
    private boolean isMapReady;
    private List addressList;
    private OrderContentView orderContentView;
    private Handler delayHandler;
    private View bannerContainer;
    private CrewPanelView crewPanel;
    private Runnable pendingRunnable;
    private ImageView bannerIcon;
    private OrderStatusView crewController;
    private Handler hintHandler;
    private TextView badgeText;
    private ChatViewDisplay accelerationSensor;
    private Runnable hintRunnable;
    private TextView errorButton;
    private CancelPanelView cancelPanel;
    private boolean needsAutoSearch;
    private boolean tutorialShown;
    private tg.b_2 chatSubscription;
    private BlackBackgroundView blackBackgroundView;
    private boolean needsCrewReset;
    private AuctionAmountView mainMenuView;
    private boolean isInitialized;
    private CrewsMapController crewsMapController;
    private boolean finishing;
    private AbstractOrderMapView mapView;
    private String lastOrderState;
    private MapViewTouchableLayer touchableMapLayer;
    private final tg.a_2 disposables = new tg.a_2();
    private final tg.a_2 cardPaymentDisposables = new tg.a_2();
    private boolean isRestoringFirstTime = true;
    private boolean isLoaded = false;
    private boolean hasPendingCrewStatus = false;
    private boolean canDrag = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean isCrewRequested = true;
    private boolean combineEnabled = true;
    private boolean isFirstLaunch = true;

    // Invokes the launch callback once and drops it
    private void consumeBaseCallback() {
        // Nothing runs if no callback was registered or it has already been collected. The
        // reference is cleared only after onCallback returns, so a second call does nothing. If
        // onCallback throws, the reference stays set.
        Reference callbackRef = SelectCrewActivity.baseCallbackRef;
        if (callbackRef != null) {
            BaseActivity.BaseActivityCallback callback = (BaseActivity.BaseActivityCallback) callbackRef.get();
            if (callback != null) {
                callback.onCallback();
                SelectCrewActivity.baseCallbackRef.clear();
            }
        }
    }

    private void initSelectImageViews() {
        imageContainer = (FrameLayout) findViewById(R.id.select_crew_image_container);
        photoView = (TouchImageView) findViewById(R.id.select_crew_image);
        closeIcon = (ImageView) findViewById(R.id.select_crew_image_close);
        progressBar = (ProgressBar) findViewById(R.id.select_crew_image_progress);
        closeIcon.setOnClickListener(v -> onImageCloseClick(v));
        // orderContentView must already be initialized; this activity becomes its image click
        // handler.
        orderContentView.setImagesClickHandler(this);
    }

    private void showOverlayView() {
        if (accelerationSensor != null) {
            accelerationSensor.setVisibility(View.VISIBLE);
            // Alpha is forced to 1 so the view shows fully opaque, whatever alpha an earlier
            // animation left.
            accelerationSensor.setAlpha(1);
        }
    }

    private static v_2 getGpayPaymentRequest(String merchantId, GpayTransaction transaction) {
        return PaymentManager.getInstance().payByGpay(merchantId);
    }

    private void handleCancelOrderError(Throwable throwable) {
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorReporter.getInstance().report(throwable);
        if (crewController != null) {
            // Posted on crewController 500 ms after the error is shown and reported. With no
            // crewController, the crew action is not resumed.
            crewController.postDelayed(() -> resumeCrewAction(), 500);
        }
    }

    private static v_2 getPreliminaryCostRequest(TimeProvider timeProvider, OrderPreliminaryInfo ignored) {
        return timeProvider.requestTime();
    }

    private void refreshOrderState() {
        cancelPendingTimer();
        CreatedOrder activeOrder;
        RequirementsManager.getInstance().refresh();
        // Despite its name, this is just !isRedirectPending. Once an active order with an assigned
        // crew has set isRedirectPending, later calls skip the active-order lookup, and
        // markFinishPending is not repeated.
        boolean isTutorialEnabled = !isRedirectPending;
        if (isTutorialEnabled) {
            activeOrder = OrderController.getInstance().getActiveOrder();
            if (activeOrder != null) {
                boolean isCrewAssigned = activeOrder.isCrewAssigned();
                isRedirectPending = isCrewAssigned;
                if (isCrewAssigned) {
                    if (orderContentView != null) {
                        orderContentView.markFinishPending();
                    }
                }
            }
        }
        if (orderContentView != null) {
            if (orderContentView.getAnimatingState() != AnimatingState.STATUS) {
                // The state animation runs only when none of the cancel panel, chat view or crews
                // map is visible. The order content must also be neither editing nor in STATUS or
                // MAXIMIZED. cancelPanel is read without a null check, so it must already exist. A
                // null chatView or crewsMapController skips the animation.
                if (cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                    if (chatView != null) {
                        if (chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                            if (crewsMapController != null) {
                                if (crewsMapController.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                                    if (!orderContentView.isDetailEdit()
                                            && !orderContentView.isEditing()
                                            && orderContentView.getAnimatingState() != AnimatingState.STATUS
                                            && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
                                        animateOrderState(createAnimationOrigin(null), () -> onOrderStateAnimated());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // currentCrewState must be non-null here. The same comparison is repeated below because
        // setCrewSelectionState, called in between, can change currentCrewState.
        if (!currentCrewState.equals(previousCrewState)) {
            clearOrderSelection();
        }
        if (crewController != null) {
            crewController.showAcceptedState(isStateChangeNeeded());
        }
        // While isCrewLoaded stays true, onStatusReady is not called again.
        if (!isCrewLoaded) {
            isCrewLoaded = true;
            onStatusReady();
        }
        updateBottomPanel();
        // While isActionInProgress stays set, later refreshes skip this block. The flag is set
        // before the state change. When a bonus is used, the block is skipped and the flag is left
        // unchanged.
        if (!isActionInProgress && !OrderController.getInstance().isBonusUsed()) {
            isActionInProgress = true;
            setCrewSelectionState(CrewState.CREW_AVAILABLE_AND_ASSIGNED);
            updateUiForState();
        }
        // Compared again after the possible setCrewSelectionState call above. A state change made
        // in this method therefore also clears isPendingSelection and rebuilds the layout
        // listeners.
        if (!currentCrewState.equals(previousCrewState)) {
            isPendingSelection = false;
            setupLayoutListeners();
        }
        boolean isChatAvailable = OrderController.getInstance().isChatAvailable();
        if (isChatAvailable) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderController.getInstance().getActiveOrder());
            }
        }
        isCloseRequestedFlag = false;
        // While tutorialShown stays true, the crew-assigned event is not logged again.
        if (!tutorialShown) {
            tutorialShown = true;
            logCrewAssignedEvent();
        }
        resetAuctionLabels();
    }

    private void cancelFirstTimer() {
        // Both handler and runnable must be set. If either is null, nothing is removed and both
        // fields are left as they are. Nulling them afterwards makes a repeated call do nothing.
        if (hintHandler == null) return;
        if (hintRunnable == null) return;
        hintHandler.removeCallbacks(hintRunnable);
        this.hintHandler = null;
        this.hintRunnable = null;
    }

    private void showFundsFillingViews() {
        // crewInfoView holds the funds_filling_shadow view, so initFundsFilling must have run
        // first.
        crewInfoView.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        fundsFillingMessage.setVisibility(View.VISIBLE);
    }

    public static void dispatchFeatureStateChanged(SelectCrewActivity activity, Boolean enabled) {
        activity.onFeatureStateChanged(enabled);
    }

    public static boolean checkPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        return activity.isPreliminaryInfoValid(info);
    }

    private void animateShowOrderState(AnimationOrigin animationType, AnimationEndUtils.AnimationEndListener listener) {
        accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
        showCrewsView();
        Queue hideAnimator = animatorController.buildHideQueue(animationType, true, null);
        Queue showAnimator = animatorController.buildShowQueue(animationType,
                ComplexAnimatorController.Animation.ACCELERATE_EXPAND,
                () -> showOverlayView(),
                () -> resetViewAlpha());
        animationQueueRunner.run(showAnimator, hideAnimator, listener);
    }

    private void hidePinView() {
        if (pinView != null) {
            // Display type and active flag are reset before hiding, so the pin returns in
            // UPDATE_ORDER mode and inactive.
            pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.setActive(false);
            pinView.setVisibility(View.GONE);
        }
    }

    private void resetViewAlpha() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            // Alpha goes back to 1 while the view is hidden, so the next time it is made visible
            // it is not transparent.
            orderContentView.setAlpha(1);
        }
        if (orderContainer != null) {
            orderContainer.setVisibility(View.GONE);
        }
        if (crewController != null) {
            crewController.setAlpha(1);
        }
    }

    private v_2 buildDeviceRequest(DeviceInfo deviceInfo) {
        return loadPreliminaryInfo();
    }

    private void showBlackBackground() {
        // Alpha is set to 0 before the view becomes visible, so it never appears at full opacity
        // in between.
        blackBackgroundView.getBlackBackground().setAlpha(0f);
        blackBackgroundView.getBlackBackground().setVisibility(View.VISIBLE);
        attachToContainer(bottomSheet, mainMenuView);
        crewController.showFlap();
        footerButton.setVisibility(View.VISIBLE);
        bottomSheet.setInterceptable(false);
    }

    private static void applyTimeZone(TaxophoneTimeZone timeZone) {
    }

    private void resetOrderState() {
        resetLabelsIfVisible();
        if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideChatView();
        }
        OrderController.getInstance().markOrderViewed();
        RequirementsManager.getInstance().refresh();

        // Same marking order as in resetOnOrderDone. No reset*Data calls are made here, and the
        // crew panel is closed instead of restarting the search.
        OrderController.getInstance().markOrderDelivered();
        OrderController.getInstance().refreshOrderStatus();
        OrderController.getInstance().markOrderCompleted();

        crewController.onOrderClosed();

        updateBlocksVisibility();
        clearTransientUi();
    }

    private void removeCurrentCrew() {
        CrewInfo currentCrew = OrderController.getInstance().getSelectedCrew();

        List<CrewInfo> crewList = AppSettings.getInstance().getCrews();

        if (crewList != null && !crewList.isEmpty() && currentCrew != null) {
            // Removal uses CrewInfo equality. The selection is cleared even when the list is null
            // or empty or no crew was selected.
            crewList.remove(currentCrew);
        }

        OrderController.getInstance().setSelectedCrew(null);
    }

    public static void startWithCallback(Context context, BaseActivity.BaseActivityCallback callback) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        // Every launch resets bottomSheetLocked before the activity starts, since the static value
        // outlives any earlier instance.
        bottomSheetLocked = false;
        // The callback is held weakly in a static field that the new instance reads later. The
        // caller must keep its own strong reference until the activity runs it. This overload
        // leaves activityCallbackRef as an earlier launch set it.
        baseCallbackRef = new WeakReference<>(callback);

        context.startActivity(intent);
    }

    private void animateExpandBottomBlock(AnimationOrigin animationType, AnimationEndUtils.AnimationEndListener listener) {
        // When orderContainer is already visible, nothing runs and the listener is never called.
        // Callers must not rely on it to continue.
        if (orderContainer.getVisibility() != View.VISIBLE) {
            Queue hideAnimator = animatorController.buildEmptyQueue();
            Queue showAnimator = animatorController.buildShowQueue(animationType,
                    ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK,
                    () -> clearBottomContainer(),
                    () -> hideBottomBlock());
            animationQueueRunner.run(showAnimator, hideAnimator, listener);
        }
    }

    private void updatePlaceHolders() {
        OrderController controller = OrderController.getInstance();
        UncreatedOrder uncreated = controller.getUncreatedOrder();
        CreatedOrder active = controller.getActiveOrder();
        // Восстановление существующего заказа
        if (orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
            // With no active order, no placeholder is shown. An order with no crew that is neither
            // prior nor in state "new" also leaves the placeholder unchanged.
            if (active != null) {
                if (active.getAssignedCrew() != null) {
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.ORDER_STATE);
                } else if (active.isPrior()) {
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
                } else if (active.getState() != null && active.getState().equals("new")) {
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
                }
            }
        }
        // Создание обычного заказа
        else if (orderMode == OrderMode.CREATING_NEW_ORDER) {
            // uncreated must be non-null in both creating modes, which choose placeholders the
            // same way. Any other mode leaves the placeholder unchanged.
            if (uncreated.isPrior()) {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        }
        // Создание авто-поиска
        else if (orderMode == OrderMode.CREATING_AUTO_SEARCH_ORDER) {
            if (uncreated.isPrior()) {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        }
    }

    private void clearBottomContainer() {
        if (orderContainer != null) {
            orderContainer.removeAllViews();
            orderContainer.setVisibility(View.VISIBLE);
        }
    }

    private void checkOrderCanBeCreated(OrderPreliminaryInfo preliminaryInfo) throws OrderCreationValidator.ValidationException {
        // Any positive bonus amount blocks creation with ValidationException. Zero passes.
        boolean hasBonuses = getBonusAmount() > 0;
        if (hasBonuses) {
            throw new OrderCreationValidator.ValidationException();
        }
    }

    private void onDoneButtonClick(View v) {
        if (crewController != null) {
            // Waiting is switched on before submitPriceUpdate, so the panel is already waiting
            // when the update is sent.
            crewController.setWaitForUpdateComplete(true);
            crewController.setPriceEditing(false);
        }
        submitPriceUpdate();
        logMyPriceEditStart();
    }

    private void handleOrderError(Throwable throwable) {
        String message = throwable.getMessage();
        boolean hasMessage = message != null && !message.isEmpty();
        if (hasMessage) {
            try {
                // Only a message that parses to exactly 104 clears payment, views and user data. A
                // non-numeric message makes the NumberFormatException be reported as well, so two
                // reports are sent. A null or empty message skips parsing. The original throwable
                // is reported in every case.
                if (Integer.parseInt(throwable.getMessage()) == 104) {
                    clearPaymentState();
                    resetOrderViews();
                    clearOrderUserData();
                }
            } catch (NumberFormatException ignored) {
                ErrorReporter.getInstance().report(ignored);
            }
        }
        ErrorReporter.getInstance().report(throwable);
    }

    private void resetOrderAndReload() {
        resetLabelsIfVisible();
        OrderController.getInstance().markOrderViewed();
        RequirementsManager.getInstance().refresh();

        // Resets crew, cost, options, payment and address data. Unlike resetOnOrderDone, comment
        // and tariff data are not reset.
        OrderController.getInstance().resetCrewData();
        OrderController.getInstance().resetCostData();
        OrderController.getInstance().resetOptionsData();
        OrderController.getInstance().resetPaymentData();
        OrderController.getInstance().resetAddressData();

        clearOrderData();
        resetCrewsData();
        executeOrderAction(() -> finishCrewSelection(),
                error -> onAuctionError(error));
    }

    private void cancelSecondTimer() {
        // Same contract as cancelFirstTimer, for delayHandler and pendingRunnable.
        if (delayHandler == null) return;
        if (pendingRunnable == null) return;
        delayHandler.removeCallbacks(pendingRunnable);
        this.delayHandler = null;
        this.pendingRunnable = null;
    }

    public static void startWithCallbacks(Context context, BaseActivity.BaseActivityCallback primaryCallback, BaseActivity.BaseActivityCallback secondaryCallback) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        bottomSheetLocked = false;
        // Both callbacks are held weakly, so the caller has to keep them alive until they are
        // used.
        baseCallbackRef = new WeakReference<>(primaryCallback);
        activityCallbackRef = new WeakReference<>(secondaryCallback);
        context.startActivity(intent);
    }

    public static void dispatchSearchError(SelectCrewActivity activity, Throwable t) {
        activity.handleSearchError(t);
    }

    public static void dispatchOrderMessage(SelectCrewActivity activity, String msg) {
        activity.showOrderMessage(msg);
    }

    public static void dispatchPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.updateOrderContentPrice(info);
    }

    public static void dispatchPreliminaryInfoError(SelectCrewActivity activity, Throwable throwable) {
        activity.handlePreliminaryInfoError(throwable);
    }

    private void cancelCurrentOrder() {
        CreatedOrder active = OrderController.getInstance().getActiveOrder();

        // With no active order, nothing is removed.
        if (active != null) {
            OrderController.getInstance().removeOrder(active.getOrderId());
        }
    }

    private void animateCancelExpand(AnimationOrigin animationType,
                                     AnimationEndUtils.AnimationEndListener listener) {
        // Reset to full opacity first, so the bottom sheet starts the expand fully opaque whatever
        // alpha it had.
        bottomSheet.setAlpha(1);
        prepareCancelPanel();
        cancelPanel.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
        boolean isOrderVisible = orderContentView.getVisibility() == View.VISIBLE;
        // Captured before the animation changes any visibility. It is true only when the order
        // content is visible and in detail edit.
        animationsSuppressed = isOrderVisible && orderContentView.isDetailEdit();

        showCrewsView();
        Queue hideAnimator = animatorController.buildHideQueue(animationType, true, () -> showAnimatingView());
        Queue showAnimator = animatorController.buildShowQueue(animationType,
                ComplexAnimatorController.Animation.CANCEL_EXPAND,
                () -> showCancelView(),
                () -> hideOrderViews());
        animationQueueRunner.run(showAnimator, hideAnimator, listener);
    }

    private void subscribeToPayments() {
        qg.o_2 paymentSource = FeatureFlags.getInstance().observeChanges()
                .e0(ph.a_2.b())
                .W(sg.a_2.a());
        wg.e_2 onChanged = given -> dispatchFeatureStateChanged(this, (Boolean) given);
        ErrorReporter reporter = ErrorReporter.getInstance();
        // Changes go through dispatchFeatureStateChanged. The second handler passes any error it
        // receives to ErrorReporter.
        tg.b_2 pauseReason = paymentSource.b0(onChanged, throwable -> reporter.report((Throwable) throwable));

        disposables.a(pauseReason);
    }

    private void hideBottomBlock() {
        attachToContainer(orderContainer, crewController);
    }

    private static v_2 buildOrderRequest(OrderController orderController, OrderPreliminaryInfo preliminaryInfo) {
        return orderController.createOrderAsync().D(ph.a_2.b());
    }

    private void setupBlackBackground() {
        setupDraggableTouchListeners();
        // Unlike showBlackBackground, which starts it at alpha 0, this makes the background fully
        // opaque.
        blackBackgroundView.getBlackBackground().setAlpha(1);
        footerButton.setOnClickListener(v -> onDoneButtonClick(v));
        updateHeader();
    }

    private static boolean isCrewError(SelectCrewActivity activity, Throwable throwable) {
        return activity.isHandledError(throwable);
    }

    private void resetOnOrderDone() {
        resetLabelsIfVisible();
        // скрываем, если была показана
        if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideChatView();
        }

        OrderController controller = OrderController.getInstance();
        controller.markOrderViewed();
        RequirementsManager.getInstance().refresh();
        controller.markOrderDelivered();
        controller.refreshOrderStatus();
        controller.markOrderCompleted();
        // Every per-order section is reset here, comment and tariff included, before the search
        // restarts.
        controller.resetCrewData();
        controller.resetCostData();
        controller.resetOptionsData();
        controller.resetCommentData();
        controller.resetTariffData();
        controller.resetPaymentData();
        controller.resetAddressData();

        executeOrderAction(() -> restartCrewSearch(),
                error -> handleError(error));
        resetAuctionLabels();
    }

    private void subscribeToPreliminaryInfo() {
        tg.b_2 preliminarySub = OrderController.getInstance()
                .calculatePreliminaryInfoDefault()
                .D(ph.a_2.b())
                .u(sg.a_2.a())
                .B(info -> applyPreliminaryInfo(this, (OrderPreliminaryInfo) info),
                        error -> reportPreliminaryInfoError(this, (Throwable) error));

        disposables.a(preliminarySub);
    }

    private void startCountdownTimer() {
        // At most one countdown: while countdownSubscription holds a value, this method returns
        // without creating another.
        if (countdownSubscription != null) return;
        qg.f_2 ticker = qg.f_2.W(1L, TimeUnit.SECONDS)
                .t0(ph.a_2.b())
                .a0(sg.a_2.a())
                .Y(tick -> shouldContinueCountdown(this, (Long) tick));
        wg.e_2 onTick = tick -> onCountdownTick((Long) tick);
        ErrorReporter reporter = ErrorReporter.getInstance();
        countdownSubscription = ticker.p0(onTick, error -> reporter.report((Throwable) error));

        disposables.a(countdownSubscription);
    }

    public static boolean checkErrorHandled(SelectCrewActivity activity, Throwable throwable) {
        return isErrorHandled(activity, throwable);
    }

    public static void dispatchStaticError(Throwable throwable) {
        logErrorStatic(throwable);
    }

    private void animateExpandOrder(AnimationOrigin animationType,
                                    AnimationEndUtils.AnimationEndListener listener) {
        // Skipped, listener included, when orderContentView is null or already EXPANDED. Map
        // interaction is disabled only when the animation actually starts.
        if (orderContentView != null &&
                orderContentView.getAnimatingState() != AnimatingState.EXPANDED) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            showCrewsView();
            Queue hideAnimator = animatorController.buildHideQueue(animationType, true, null);
            Queue showAnimator = animatorController.buildShowQueue(animationType,
                    ComplexAnimatorController.Animation.EXPAND);
            animationQueueRunner.run(showAnimator, hideAnimator, listener);
        }
    }

    private void initFundsFilling() {
        crewInfoView = findViewById(R.id.funds_filling_shadow);
        crewInfoView.setBackgroundColor(ContextCompat.getColor(this, R.color.black65));

        fundsFillingProgress = (ProgressBar) findViewById(R.id.funds_filling_transfer_progress);
        fundsFillingMessage = (TextView) findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsFillingMessage.setText(R.string.auction_wait_msg);
        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX; passing it
        // as sp would scale it twice. The int cast drops the fraction, e.g. 22.75 px becomes 22.
        int textSizePx = (int) getResources().getDimension(R.dimen.semi_extra_large_text_size);
        fundsFillingMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }

    private void showAnimatingView() {
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setAlpha(1);
    }

    private static boolean isCrewErrorHandler(SelectCrewActivity activity, Throwable throwable) {
        return activity.isHandledError(throwable);
    }

    private void runDoneAction(Runnable action, View v) {
        // Both flags are set before the action runs, so the action already sees the click as
        // handled.
        isClickHandled = true;
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
        action.run();
    }
}
