package com.zenrenix.taxophone.view.activities;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.OverlayAnimations;
import com.zenrenix.taxophone.utils.animation_utils.SheetAnimator;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.MapFragment;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.BlackBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.CancelOrderView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewLocationView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import crewtypes.CrewTypeManager;

import detection.Detector;

import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import display.ScreenUtils;

import drivers.DriverInfoProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;

import launch.LaunchMode;

import location.LocationManager;

import orderfinish.OrderFinishCallbacks;

import app.order.OrderController;

import payment.checkout.PaymentCoordinator;

import settings.AppSettings;

import app.map.presets.ThemeUtils;

import viewstate.AddressType;
import viewstate.ContainerState;
import viewstate.CrewListTab;
import viewstate.MarkersDisplayingType;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewPanelView.Listener,
        OrderContentView.OrderContentListener, MapFragment.MapListener, MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener, ChatViewDisplay.Listener, CancelOrderView.Listener, CancelOrderView.ReasonListener,
        CardAuthDialog.Listener, RoadEventCreateDialog.Listener, BlackListDialog.Listener, ChatView.ChatViewListener,
        CrewLocationView.Listener, OrderFinishCallbacks, BlackBackgroundView.Listener,
        AuctionAmountView.AuctionListener, AnimationCallbacks.Listener, AccelerationDialog.AccelerationListener,
        CrewInfoView.Listener {

    private ViewGroup orderContainer;

    private FrameLayout imageContainer;

    private InterceptableFrameLayout bottomSheet;

    private MapViewTouchableLayer touchableMapLayer;

    private OrderContentView orderContentView;

    private MapFragment mapView;

    private PinView pinView;

    private ImageView bannerIcon;

    private CrewPanelView crewPanel;

    private View overlayView;

    private TouchImageView photoView;

    private OrderStatusView crewController;

    private CreatedOrder createdOrder;

    private Detector.State detectionState;

    private ChatView chatView;

    private CrewLocationView crewsMapController;

    private ChatViewDisplay accelerationSensor;

    private CancelOrderView cancelPanel;

    private BlackBackgroundView blackBackgroundView;

    private AuctionAmountView mainMenuView;

    private ImageView closeIcon;

    private ProgressBar progressBar;

    private SheetAnimator animationHelper;

    private boolean isSearchActive;

    private float bottomSheetOffset;

    private MarkersDisplayingType markersDisplayingType;

    /**
     * Starts true; onContainerExpanded sets it to false.
     */
    private boolean canDrag = true;

    private Runnable hintRunnable;

    private Runnable pendingRunnable;

    private FooterButtonView footerButton;

    private boolean isOrderRequestSent;

    private boolean isExpanding;

    private boolean holdHandled;

    private boolean cornerRadiusApplied;

    private LaunchMode orderMode;

    private int crewCount;

    private boolean isClickHandled;

    private ViewGroup.LayoutParams bottomLayoutParams;

    private String lastOrderState;

    private tg.b_2 crewController2Subscription;

    private TextView penaltyMessage;

    private List addressList;

    private boolean isOrderCreating;

    private boolean isCrewLoaded;

    private final tg.a_2 disposables = new tg.a_2();

    private final tg.a_2 cardPaymentDisposables = new tg.a_2();

    private boolean animationsSuppressed;

    private boolean finishing;

    /**
     * Starts as UNKNOWN.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    private boolean combineEnabled = true;

    @Keep
    private enum CrewsChoice {
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }

    public void submitOrderWithGooglePay() {
        showProgress();

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        // The device id is read once, before the chain, and reused by the authorization step.
        String deviceId = PaymentCoordinator.getInstance().getDeviceId(this);

        // The steps are chained in this order: fetch the transaction, authorize it with the device
        // id, calculate the preliminary cost, report it, create the order, report the response,
        // pay for the order, then report success or error.
        tg.b_2 disposable = paymentCoordinator.getSberGpayTransaction()
                .m(transaction -> authorizeGpayTransaction(deviceId, (GpayTransaction) transaction))
                .m(deviceInfo -> calculatePreliminaryCost(this, (DeviceInfo) deviceInfo))
                .D(ph.a_2.b())
                .i(info -> onPreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info))
                .m(info -> createOrderRequest((OrderPreliminaryInfo) info))
                .f(500L, TimeUnit.MILLISECONDS)
                .u(sg.a_2.a())
                .D(ph.a_2.b())
                .i(response -> onOrderCreatingResponse(this, (OrderForCreatingResponse) response))
                .u(sg.a_2.a())
                .m(response -> payForCreatedOrder(this, paymentCoordinator, (OrderForCreatingResponse) response))
                .D(ph.a_2.b())
                .u(sg.a_2.a())
                .B(
                        success -> onGpayOrderCreated(this, (Boolean) success),
                        throwable -> onGpayOrderError(this, (Throwable) throwable)
                );

        disposables.a(disposable);
    }

    @Override
    public void onContainerExpanded() {
        // Only the first callback after startContainerExpanding does the expansion work, and
        // clearing isExpanding makes later calls skip it. The control refresh and the drag lock at
        // the end run on every call.
        if (isExpanding) {
            combineEnabled = false;
            isExpanding = false;
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
                AnimationHelper.animateHeight(bottomSheet, getExpandedHeight());
                if (!OrderController.getInstance().isOrderInProgress() && isCurrentUserOrderOwner()) {
                    orderContentView.showCrewsPagerAnimated();
                } else {
                    // BOTTOM means startContainerExpanding found the sheet at most three quarters
                    // of the screen tall. Only in that case is the edit view reset to detail
                    // before the detail view itself is reset.
                    boolean restoring = animationHelper.getPosition() == SheetAnimator.Position.BOTTOM;
                    if (restoring) orderContentView.resetEditToDetail();
                    orderContentView.resetDetailView(restoring);
                    logOrderEditOpen();
                }
            }
            if (crewPanel != null) {
                crewPanel.setShown(false);
            }
            // At most one panel is faded in. When both are visible, the crew info panel wins over
            // the cancel panel.
            if (accelerationSensor != null && accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                accelerationSensor.animate().alpha(1f).setDuration(150).start();
            } else if (cancelPanel != null && cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                cancelPanel.animate().alpha(1f).setDuration(150).start();
            }

            if (overlayView != null) {
                overlayView.animate().alpha(1f).setDuration(150).start();
            }
        }
        updateControlsVisibility();
        canDrag = false;
    }

    @Override
    public void onSendOrderClicked() {
        // The request is marked as sent before any animation starts. A container already in STATUS
        // or MAXIMIZED goes straight to the status container with no transition.
        isOrderRequestSent = true;

        if (orderContentView.getAnimatingState() == ContainerState.STATUS ||
                orderContentView.getAnimatingState() == ContainerState.MAXIMIZED) {
            showStatusContainer();
        } else {
            Runnable onComplete = this::onStatusContainerReady;
            animateOrderState(createTransition(null), onComplete);
        }
    }

    @Override
    public void cancelOrder() {
        // With driver info disabled the call does nothing, not even show the error dialog.
        if (!DriverInfoProvider.getInstance().isDriverInfoEnabled()) {
            return;
        }
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null) {
            CrewInfo selectedCrew = createdOrder.getAssignedCrew();
            // An active order with no assigned crew also does nothing.
            if (selectedCrew != null) {
                LinkAnimations.setVisibleAnimated(imageContainer, true, null);
                LinkAnimations.setVisibleAnimated(closeIcon, true, null);
                LinkAnimations.setVisibleAnimated(progressBar, true, null);
                // The field is overwritten on each call, and the same subscription is also added
                // to disposables.
                crewController2Subscription = DriverInfoProvider.getInstance().loadDriverInfo(selectedCrew.getDriverId())
                        .D(ph.a_2.b())
                        .u(sg.a_2.a())
                        .B(
                                result -> onDriverInfoLoaded(this, (String) result),
                                error -> onDriverInfoError(this, (Throwable) error)
                        );

                disposables.a(crewController2Subscription);
            }
        } else {
            showErrorDialog(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlayViews();
        }
    }

    @Override
    public void onOrderCompleted() {
        // These three values are read before the session reset and the static callback clearing
        // below.
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        Location location = LocationManager.getInstance().getLastLocation();
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

        OrderController.cachePendingAddresses();
        OrderController.cachePendingTimezone();

        AppSettings.getInstance().resetSession();

        clearStaticCallback();

        if (createdOrder != null) {
            updateOrderAddresses(createdOrder, location);
        } else if (uncreatedOrder != null) {
            // The uncreated order is read again after the reset, and the addresses from the
            // earlier copy are put on it. If the re-read returns null, nothing is restored.
            UncreatedOrder checkedUncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            if (checkedUncreatedOrder != null) {
                checkedUncreatedOrder.setAddresses(uncreatedOrder.getAddresses());
                OrderController.getInstance().setUncreatedOrder(checkedUncreatedOrder);
            }
        }

        // orderMode must be non-null here. Any mode other than these three leaves the activity
        // open.
        if (orderMode.equals(LaunchMode.CREATING_NEW_ORDER)
                || orderMode.equals(LaunchMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(LaunchMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);
            if (CrewTypeManager.getInstance().isFilterActive()) {
                CrewTypeManager.getInstance().setFilterActive(false);
                CrewTypeManager.getInstance().clearFilter();
            }
            MainActivity.startMainActivityWithFlag(this);
            finish();
        }
    }

    @Override
    public void dispatchTapEvent(MotionEvent originalEvent) {
        // Replays the event as a tap: a press followed by a release.
        originalEvent.setAction(MotionEvent.ACTION_DOWN);
        dispatchTouchToContent(originalEvent);

        // The caller's event is changed in place and still has ACTION_UP when this method returns.
        originalEvent.setAction(MotionEvent.ACTION_UP);
        dispatchTouchToContent(originalEvent);
    }


    public void startOrderSearch() {
        // Both flags are set before the cost request starts.
        isOrderCreating = true;
        isSearchActive = false;
        tg.b_2 disposable = OrderController.getInstance().loadOrderCost()
                .D(ph.a_2.b())
                .u(sg.a_2.a())
                .f(2000L, TimeUnit.MILLISECONDS)
                .B(
                        result -> onOrderCostLoaded(this, (Boolean) result),
                        error -> onOrderCostError(this, (Throwable) error)
                );

        disposables.a(disposable);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Cancelled or failed results are ignored for every request
        // code.
        if (resultCode == -1) {
            if (requestCode == 422) {
                handleIntentData(data);
            } else if (requestCode == 421) {
                if (orderContentView != null) orderContentView.refreshPaymentsView();
            }
        }
    }



    @Override
    public void onBackPressed() {
        OrderController orderController = OrderController.getInstance();
        CreatedOrder createdOrder = orderController.getActiveOrder();

        // Presses are ignored while finishing is set.
        if (finishing) {
            return;
        }

        // Each press closes only the topmost open layer, checked in this order: photo, main menu,
        // crew info, cancel panel, crew location, chat, edit mode, detail edit. Only when none of
        // these is open does the press leave the screen. photoView, accelerationSensor,
        // cancelPanel and orderContentView are used without null checks, so onCreate must have set
        // them up.
        if (photoView.getVisibility() == View.VISIBLE) {
            hideOverlayViews();
        } else if (mainMenuView != null && mainMenuView.isAttachedToWindow()) {
            closeMainMenu();
        } else if (accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideCrewInfo();
        } else if (cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideCancelPanel(false);
        } else if (crewsMapController != null && crewsMapController.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideCrewLocationView();
        } else if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideChatView();
        } else if (orderContentView.isEditing()) {
            isClickHandled = false;
            orderContentView.setDoneButtonClicked(false);
            orderContentView.onEditFinished();
        } else if (orderContentView.isDetailEdit()) {
            // From detail edit, an order with an assigned crew goes back through the status
            // transition; any other order collapses the content.
            if (createdOrder != null && createdOrder.getAssignedCrew() != null) {
                animateOrderState(createTransition(null), null);
            } else {
                collapseOrderContent(null);
            }
        } else if (createdOrder != null) {
            // With an active order, the clearing is handed to backPressAction before the base
            // class handles the press. With no active order, pending addresses are cached before
            // the screen closes.
            backPressAction = () -> orderController.clearOrderState();
            super.onBackPressed();
        } else {
            OrderController.cachePendingAddresses();
            finish();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int nightModeFlags;

        // SYSTEM follows the new night flag in both directions. DARK reacts only to a night
        // configuration and WHITE only to a day one. UI_MODE_NIGHT_UNDEFINED leaves the settings
        // untouched in every mode.
        if (AppSettings.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    AppSettings.getInstance().setDarkThemeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    AppSettings.getInstance().setDarkThemeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.DARK) {
            nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                AppSettings.getInstance().setDarkThemeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.WHITE) {
            nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
                AppSettings.getInstance().setDarkThemeEnabled(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        // This runs on every configuration change, even when no setting changed, so the activity
        // is always recreated here.
        ThemeUtils.invalidate();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Keep
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentScreen(MenuActivity.Screen.SELECT_CREW_ACTIVITY);
        setupWindow();
        setContentLayout(R.layout.activity_select_crew);
        rootLayout = findRootLayout();
        initViews();
        initLayoutAndAnimators();
        loadOrdersIfNeeded();
        loadPreliminaryCost();

        // Without a launch mode, only the window, layout, views and loading above have run. The
        // screen shows an error and sets up none of the panels, map or listeners. onResume checks
        // orderMode for the same reason.
        if (orderMode == null) {
            hideFooter();
            showLaunchTypeError();
            return;
        }

        initAccelerationView();
        initCrewPanel();
        initOrderSheetView();
        initMainMenuView();
        initOrderFinishView();
        initOrderInfoView();
        setupOrdersButton();
        setupMapFragment();
        setupOrderContent();
        setupBottomContainer();
        setupStartMode();
        handleIntent();
        hidePinView();
        setupChatView();
        setupCrewListener();
        setupDraggableContainerTouch();
        setupMainContainerTouch();
        setupBackgroundTouch();
        onStartupSetup();
        setupCancelPanel();
        subscribeToPayments();
        setupListeners();
        updateBadgeVisibility(OrderController.getInstance().getOrdersCount());
        initFundsFilling();
        addKeyboardListener();
        initSelectImageViews();
    }

    @Override
    protected void onDestroy() {
        // This is called before the views below are released and set to null, because the
        // subscriptions' callbacks receive this activity.
        disposables.e();
        cancelSecondTimer();
        cancelFirstTimer();

        if (orderContentView != null) {
            orderContentView.releaseResources();
            orderContentView = null;
        }
        if (crewController != null) {
            crewController.clearListener();
            crewController = null;
        }
        if (mapView != null) {
            mapView.cleanup();
            mapView.setListener(null);
            mapView = null;
        }
        if (chatView != null) {
            chatView.release();
            chatView = null;
        }
        if (crewsMapController != null) {
            crewsMapController = null;
        }
        if (blackBackgroundView != null) {
            blackBackgroundView.release();
            blackBackgroundView = null;
        }
        createdOrder = null;
        Glide.get(this).clearMemory();
        unregisterOrdersCounter();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Glide.get(this).clearMemory();
        // System.gc() is only a hint to the runtime and may collect nothing.
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // recreate() does not end this method: handleIntent and the chat update still run on the
        // current instance.
        if (OrderController.getInstance().isPromoApplied()) {
            recreate();
        }
        handleIntent();
        updateChatVisibility();
    }

    @Override
    protected void onPause() {
        refreshMapCamera();
        hideMap();
        disposeAutoSearchSubscription();
        // holdHandled stays true while the activity is paused; onResume clears it.
        holdHandled = true;
        stopLocationUpdates();
        if (isBlackBackgroundShown()) {
            blackBackgroundView.setActivityPaused(true);
        }
        super.onPause();
    }



    @Override
    protected void onResume() {
        super.onResume();
        if (hasPendingOrder()) {
            createOrder();
        }
        // Crew availability and the orders counter start only when a launch mode exists, which
        // matches the early return in onCreate.
        if (orderMode != null) {
            subscribeToCrewAvailability();
            registerOrdersCounter();
            updateOrdersCounter();
        }

        holdHandled = false;
        startPeriodicRefresh();
        updateMenuBadges();

        if (isCrewLocked()) {
            showHelpDialog();
        }

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        // The refresh needs orderContentView. Without it, both flags stay set until a resume where
        // the view exists.
        if (orderContentView != null
                && (paymentCoordinator.isOrderCreated() || paymentCoordinator.isSberPayEnabled())) {
            orderContentView.refreshPaymentsView();
            // Both flags are cleared right after one refresh, so the payments hint shows once each
            // time a flag is set.
            paymentCoordinator.setOrderCreated(false);
            paymentCoordinator.setSberPayEnabled(false);
            showPaymentsHint();
        }

        if (mapView != null) {
            if (isNoPanelOpen()) {
                mapView.setBottomPadding(getTopBlocksHeight());
            }
            mapView.onVisibilityUpdated();
        }

        if (isBlackBackgroundShown()) {
            blackBackgroundView.setActivityPaused(false);
        }

        if (orderContentView != null) {
            orderContentView.onVisibilityUpdated();
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        setupScreenHeightListener();
        if (mapView != null) {
            mapView.refreshMap();
        }
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.cancelGeocoding();
            mapView.resetMap();
        }
        super.onStop();
    }

    @Override
    public void startContainerExpanding() {
        isExpanding = true;
        // The start position is chosen from the sheet height at this moment, and
        // onContainerExpanded later reads it.
        centerOnCity();
        resetLabelsIfVisible();
        hideHintViews();
        animationHelper.attach(bottomSheet);
        orderContentView.saveCurrentEditView();
        orderContentView.hideCrewsForSelection();
        // The threshold is three quarters of the screen height, truncated to int. On a 2000 px
        // screen the sheet must be taller than 1500 px to start at TOP; a sheet of exactly 1500 px
        // starts at BOTTOM.
        if (bottomSheet.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75)) {
            animationHelper.setPosition(SheetAnimator.Position.TOP);
        } else {
            animationHelper.setPosition(SheetAnimator.Position.BOTTOM);
        }
    }

    public void createOrderWithGooglePay() {
        // Unlike submitOrderWithGooglePay, this marks an order as being created before the chain
        // starts, and it uses the new-order callbacks throughout.
        isOrderCreating = true;
        showProgress();

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        OrderController orderController = OrderController.getInstance();
        String deviceId = PaymentCoordinator.getInstance().getDeviceId(this);

        tg.b_2 disposable = paymentCoordinator.getSberGpayTransaction()
                .m(transaction -> authorizeNewOrderGpayTransaction(deviceId, (GpayTransaction) transaction))
                .m(deviceInfo -> calculateNewOrderPreliminaryCost(this, (DeviceInfo) deviceInfo))
                .D(ph.a_2.b())
                .i(info -> onNewOrderPreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info))
                .m(info -> createNewOrderRequest(orderController, (OrderPreliminaryInfo) info))
                .f(500L, TimeUnit.MILLISECONDS)
                .u(sg.a_2.a())
                .i(response -> onNewOrderCreatingResponse(this, (OrderForCreatingResponse) response))
                .D(ph.a_2.b())
                .m(response -> payForNewOrder(this, paymentCoordinator, (OrderForCreatingResponse) response))
                .u(sg.a_2.a())
                .B(
                        value -> onNewOrderPaid((Boolean) value),
                        error -> onNewOrderPaymentError(this, (Throwable) error)
                );

        disposables.a(disposable);
    }

    public void updateOrderOnServer() {
        // Only the order owner can update. Other users return before any UI changes.
        if (!isCurrentUserOrderOwner()) {
            return;
        }
        closeEditPanels();
        // The detail UI is put into its updating state before the request is sent.
        showUpdateProgress();
        if (orderContentView != null) {
            orderContentView.resetEditToDetail();
            orderContentView.setOrderUpdateVisible(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.refreshDetailViews();
        }

        tg.b_2 disposable = PaymentCoordinator.getInstance().calculateSums(false, false)
                .e(resolveGpayPayment())
                .E(ph.a_2.b())
                .v(sg.a_2.a())
                .C(
                        this::onOrderUpdateCompleted,
                        throwable -> onOrderUpdateError(this, (Throwable) throwable)
                );

        disposables.a(disposable);
    }

    @Override
    public void onDriverLocationModeChanged() {
        // In DRIVER_LOCATION work mode the map switches to driver-location markers. In any other
        // mode, locating is switched off first, and then a fresh position is requested and
        // applied.
        if (crewsMapController.getWorkMode() == CrewLocationView.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION);
                mapView.onVisibilityUpdated();
            }
        } else {
            crewsMapController.setLocating(false);
            requestCurrentLocation(this::applyLocation, true);
        }
    }



    @Override
    public void onMainMenuClosed() {
        removeMainMenuView();
    }

    @Override
    public void onPanelOpened() {

    }

    @Override
    public void openAddressEditor(AddressType addressType, UpdatedOrder order, Runnable onClose) {
        if (mapView != null) {
            // The previous type is kept in markersDisplayingType before ORDER_EDIT replaces it.
            markersDisplayingType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(order);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(addressType);
            mapView.onVisibilityUpdated();
        }
        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
            touchableMapLayer.setLongPressable(true);
        }
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(order);
            updateRoutePoint(addressType, order);
            pinView.refresh();
        }
        animationHelper.animateOut(createTransition(null), makeCollapseCallback(onClose));
    }

    @Override
    public void onInputFocused() {
        Window window = getWindow();
        if (window != null) {
            // ADJUST_PAN pans the window to keep the focused input visible, instead of resizing
            // the layout.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onPanelClosed() {

    }

    @Override
    public void setBackButtonVisible(boolean visible) {
        if (crewController != null) {
            if (visible) {
                crewController.showFlap();
                // The divider is hidden in both cases; only the flap changes.
                crewController.topDivider.setAlpha(0f);
            } else {
                crewController.hideFlap();
                crewController.topDivider.setAlpha(0f);
            }
        }
    }

    @Override
    public void setMainContainerDraggingState(boolean draggable) {
        bottomSheet.setInterceptable(draggable);
    }

    @Override
    public void onChatClicked() {
        if (OrderController.getInstance().isChatAvailable() && chatView != null) {
            chatView.setCrewInfo(OrderController.getInstance().getSelectedCrew());
            showChatView();
        }
    }

    @Override
    public void onGroupSelectionShown() {
        centerOnCity();
        animationHelper.animateIn(createTransition(null), this::onGroupSelectionReady);
    }

    @Override
    public void setCrewTab(CrewListTab tab) {
        if (mapView != null) {
            mapView.setSelectedListTab(tab);
            mapView.onVisibilityUpdated();
        }
    }

    public void requestCurrentPositionGeocoding() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        requestCurrentLocation(this::centerMapOnLocation, true);
    }

    @Override
    public void onContentReset() {

    }

    @Override
    public void onCrewsRefreshRequested() {
        disposeAutoSearchSubscription();
        subscribeToCrewAvailability();
    }

    public void markCrewsNeedUpdate() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {

    }

    @Override
    public void onCodeSubmitted(String cardCode) {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        // Each check below returns silently: card payment is off, the code is empty, there is no
        // active order, or there is no order token.
        if (!paymentCoordinator.getPaymentOptions().useCard()) {
            return;
        }
        if (cardCode == null || TextUtils.isEmpty(cardCode)) {
            return;
        }

        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

        if (createdOrder == null) return;

        String orderId = paymentCoordinator.getOrderToken(createdOrder.getOrderId());

        if (orderId == null || TextUtils.isEmpty(orderId)) {
            return;
        }

        tg.b_2 disposable = paymentCoordinator.getCardPaymentInfo(orderId, cardCode)
                .D(ph.a_2.b())
                .u(sg.a_2.a())
                .B(
                        payment -> onCardPaymentReceived((CardPayment) payment),
                        error -> onCardPaymentError(this, (Throwable) error)
                );

        // This is kept in cardPaymentDisposables, separate from disposables.
        cardPaymentDisposables.a(disposable);
    }


    @Override
    public boolean handleRequestError(Throwable throwable) {
        return processError(throwable);
    }

    @Override
    public void onWaitingClicked() {
        OverlayAnimations.showOverlay(
                mainMenuView,
                blackBackgroundView.getBlackBackground(),
                this::showBlackBackground,
                this::setupBlackBackground
        );
    }

    @Override
    public void disableFooterButton() {
        footerButton.setEnabled(false);
    }

    @Override
    public void onStateReset() {

    }

    /**
     * Because T is erased, the cast is unchecked. This lets any Throwable, checked ones included,
     * be thrown where no throws clause allows it. The method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
