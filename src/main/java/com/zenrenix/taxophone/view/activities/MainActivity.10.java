package com.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuButtonsView;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import bb.GeocodingService;

import app.jaldato.JaldaToController;

import payment.checkout.PaymentCoordinator;

import app.vtm.VtmGroupManager;

import ka.AppSettings;

import ma.OrderCostSettings;

import mc.MapConfig;

import nb.LocationManager;

import pb.ErrorReporter;

import pc.FeatureFlags;

import app.dialog.BlackListDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import app.dialog.SelectCrewDialog;

import tf.MenuActionListener;

import tg.Subscription;
import tg.SubscriptionGroup;

import ua.CrewTypeManager;

import va.RefreshController;

import app.map.presets.ThemeUtils;

import xc.RouteManager;

import yf.DisplayingType;
import yf.MarkersDisplayingType;
import yf.SelectionStep;

import app.order.OrderController;

/**
 * Main screen that hosts the order map, the address pin and the bottom menu, and receives
 * callbacks from the menu, map, dialogs, GPS receiver and crew type switch. Most callbacks check
 * views for null because onDestroy releases them.
 */
public class MainActivity extends OrderChecksActivity
        implements
        MainMenuView.MainMenuListener,
        AbstractOrderMapView.MapListener,
        MapViewTouchableLayer.TouchListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        MenuActionListener,
        SelectCrewDialog.SelectCrewListener,
        PositionListener.ResultDialogListener,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.CrewTypesSwitchListener {

    private AbstractOrderMapView mapFragment;

    private ConstraintLayout bonusesLayout;

    private View confirmView;
    private MainMenuView mainMenuView;
    /**
     * Static, so the value is shared by every instance of this activity and outlives a recreate().
     */
    private static boolean orderInProgress = false;
    private CrewType lastCrewType;
    private Subscription orderTimer;
    private final SubscriptionGroup subscriptions = new SubscriptionGroup();

    private ConstraintLayout departurePanel;
    private ConstraintLayout arrivalPanel;
    private PinView pinView;

    private Handler centerHandler;
    private Runnable pinRunnable;

    private Handler delayHandler;
    private Runnable afterRunnable;
    private Subscription costTimer;
    private boolean isDialogShown;
    private boolean initialLoadDone;
    private boolean addressChanged;
    private boolean addressMissing;
    private boolean cityCenterPending;
    private boolean cityCentered;
    private boolean isBottomPaddingLocked;
    private boolean isErrorDialogShown;
    /**
     * Static like orderInProgress. In onResume, a non-null value makes the crew types switch
     * refresh.
     */
    @Nullable
    private static RouteInfo pendingRouteInfo;
    private float touchDownY;
    private CrewTypesSwitch crewTypesSwitch;

    private Handler uiHandler;
    private Runnable pendingRunnable;

    private Handler delayedHandler;
    private Runnable delayedRunnable;

    private Handler clearHandler;
    private Runnable clearRunnable;

    @Override
    protected void refreshBottomPanel() {
        if (mainMenuView != null) {
            mainMenuView.reloadItems();
        }
    }

    @Override
    public void showCrewMarkers() {
        if (mapFragment != null) {
            mapFragment.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            mapFragment.onVisibilityUpdated();
        }
    }

    @Override
    public void openAddCardScreen(String cardId) {
        AddCardActivity.start(this, cardId);
    }

    @Override
    public void onCrewConfirmed() {
        subscribeOrderPreliminary();
    }

    @Override
    public void updateMenuButtonVisibility(boolean needToShowMenuButton) {
        // The confirm view is visible only when an order is available, destinations are off, the
        // caller asks for the button and canCreateOrderNow() holds. In every other case it is
        // GONE.
        boolean orderAvailable = isOrderAvailable();
        if (orderAvailable && !JaldaToController.getInstance().isDestinationsEnabled()) {
            if (confirmView != null) {
                confirmView.setVisibility(needToShowMenuButton && canCreateOrderNow() ? View.VISIBLE : View.GONE);
            }
        } else {
            if (confirmView != null)
                confirmView.setVisibility(View.GONE);
        }
    }

    public boolean isBottomPanelShown() {
        return mainMenuView != null && mainMenuView.isPanelShown();
    }

    @Override
    public void onOrderStateChanged() {
        // The pin is disabled while the order cost is visible.
        if (pinView != null) pinView.setPinEnabled(!OrderCostSettings.getInstance().isOrderCostVisible());
        if (mainMenuView != null) mainMenuView.refreshMenu();
        if (mapFragment != null) {
            mapFragment.onVisibilityUpdated();
            // Clears the user-touch flag while a route is being followed.
            if (RouteManager.getInstance().isFollowingRoute()) {
                mapFragment.setTouchedByUser(false);
            }
        }

        CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
        CrewType pendingType = CrewTypeManager.getInstance().getPendingType();
        boolean isMyDeliveryOnDispatch = pendingType != null && pendingType.isDeliveryType();

        if (selectedType != null && !selectedType.isInSuperGroup()
                && (selectedType.isDeliveryType() || selectedType.isPartnerType())) {

            if (pinView != null) {
                // When the address has changed and the pending type is not a delivery type, the
                // pin is shown with the map selection reset. Otherwise the pin is reconfigured for
                // the selected type.
                if (addressChanged && !isMyDeliveryOnDispatch) {
                    LinkAnimations.animate(pinView, true, this::resetMapSelection);
                } else {
                    LinkAnimations.animate(pinView, true, () -> updateForCrewType(selectedType));
                }
            }

            if (departurePanel != null) LinkAnimations.animate(departurePanel, true, null);
            OrderController.getInstance().clearTrackInfo();
            if (mapFragment != null) mapFragment.onVisibilityUpdated();
        }

        // Cleared on every state change, so only the next change after an address edit sees it.
        addressChanged = false;

        // Bus types start the address watcher and hide bonuses. All other types drop preliminary
        // requests, and bonuses are shown only when allowed.
        if (selectedType != null && selectedType.isBusType()) {
            startAddressWatcher();
            LinkAnimations.animate(bonusesLayout, false, null);
        } else {
            disposePreliminaryRequests();
            if (isBonusAllowed()) {
                LinkAnimations.animate(bonusesLayout, true, null);
            }
        }
        if (mapFragment != null)
            mapFragment.onVisibilityUpdated();

        // With destinations enabled, the confirm button is hidden, the track and preliminary data
        // are dropped, and the auction is turned off with its cost reset to 0.
        if (JaldaToController.getInstance().isDestinationsEnabled()) {
            LinkAnimations.animate(confirmView, false, null);
            OrderController.getInstance().clearTrackInfo();
            if (pinView != null) LinkAnimations.animate(pinView, true, this::resetMapSelection);
            if (departurePanel != null) LinkAnimations.animate(departurePanel, true, null);
            disposePreliminaryRequests();
            disposeDataSubscription();
            if (mapFragment != null) mapFragment.onVisibilityUpdated();
            PaymentCoordinator.getInstance().updateAuction(false);
            PaymentCoordinator.getInstance().updateAuctionCost(0);

            if (mainMenuView != null) mainMenuView.resetAuctionView();
        } else {
            // Delivery and partner types always hide the confirm button. Other types show it only
            // when an order is available, no auction applies, and the type is not a bus.
            if (selectedType != null && (selectedType.isDeliveryType() || selectedType.isPartnerType())) {
                LinkAnimations.animate(confirmView, false, null);
            } else if (isOrderAvailable() && !isAuctionBidAvailable() && !isAuctionAllowedForCrew()
                    && selectedType != null && !selectedType.isBusType()) {
                LinkAnimations.animate(confirmView, true, null);
            } else {
                LinkAnimations.animate(confirmView, false, null);
            }

            disposePreliminaryRequests();
            disposeDataSubscription();
            resetActiveOrderState();
            refreshCrewState();

            // The auction is reset when no type is selected or the type cannot use auction orders.
            if (selectedType == null || !selectedType.canUseAuctionOrders()) {
                PaymentCoordinator.getInstance().updateAuction(false);
                PaymentCoordinator.getInstance().updateAuctionCost(0);

                if (mainMenuView != null)
                    mainMenuView.resetAuctionView();
            }
        }


        updateShortcuts();
        // Read after the updates above but before the write-back below, so it holds whatever the
        // manager reports at this point.
        lastCrewType = CrewTypeManager.getInstance().getSelectedType();

        if (mainMenuView != null && mainMenuView.isCrewGroupSelectable()) {
            logCrewGroupSelect();
        }

        if (crewTypesSwitch != null
                && selectedType != null
                && !selectedType.isBusType()
                && crewTypesSwitch.getVisibility() == View.VISIBLE) {
            updateCrewTypesSwitch();
        }

        // Writes back the type read at the top of this method, so any selection change made by the
        // calls in between is replaced by that earlier value.
        CrewTypeManager.getInstance().setSelectedType(selectedType);
    }

    @Override
    public void refreshCrewList() {
        mainMenuView.refreshView();
    }

    @Override
    public void selectCashPayment() {
        super.selectCashPayment();
        if (OrderController.getInstance().getUncreatedOrder() != null) {
            OrderController.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }
        if (PaymentCoordinator.getInstance().isNotCardsExcluded()) {
            if (mainMenuView != null) mainMenuView.setSelectionStep(SelectionStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    public void updateCrewActionVisibility() {
        if (confirmView != null && !isOrderDisplayed()) {
            confirmView.setVisibility(canCreateOrderNow() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDisplayingTypeChanged(DisplayingType displayingType) {
        // A null type changes nothing. The drawer is unlocked only for NOTHING_SELECTED and locked
        // for every other type.
        if (displayingType != null)
            switch (displayingType) {
                case SELECTING_DEPARTURE_ADDRESS:
                case SELECTING_ARRIVAL_ADDRESS:
                    // This local reads the order's own flag. The field of the same name is not
                    // touched here.
                    boolean addressChanged = OrderController.getInstance().getUncreatedOrder().isAddressChanged();
                    if (pinView != null && addressChanged) {
                        // The order flag is cleared only when the pin exists. The pin and crew
                        // state are reset only when the order has no stops.
                        OrderController.getInstance().getUncreatedOrder().setAddressChanged(false);
                        if (!OrderController.getInstance().isStopsExist()) {
                            pinView.resetPin();
                            disposePreliminaryRequests();
                            disposeDataSubscription();
                            refreshCrewState();
                        }
                    }
                    lockDrawerMenu();
                    break;
                case NOTHING_SELECTED:
                    unlockDrawerMenu();
                    break;
                default:
                    lockDrawerMenu();
                    break;
            }
    }

    @Override
    public void onOk() {
        mainMenuView.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        mainMenuView.refreshView();
    }

    @Override
    protected void onStartCheck() {
        if (!isChecking()) {
            runChecks();
        }
    }

    @Override
    public void openFundsFilling() {
        FundsFillingActivity.start(this, this::resetMainPanel);
    }

    @Override
    protected void onFinishCheck() {
        if (isChecking()) {
            finishChecks();
        }
    }

    @Override
    public void onOrderCostUpdate() {
        // Both early exits leave the cost in a determinate state and only redraw it, without
        // scheduling a load.
        if (JaldaToController.getInstance().isDestinationsEnabled()){
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.refreshCost();
            return;
        }

        if (OrderController.getInstance().getDepartureAddress() == null && !OrderController.getInstance().isCrewSelectionEnabled()) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.refreshCost();
            return;
        }
        // The order timer and the secondary timer are cancelled before scheduling, so only one
        // preliminary load is pending at a time.
        if (orderTimer != null) {
            orderTimer.cancel();
            orderTimer = null;
        }
        if (OrderCostSettings.getInstance().isOrderCostVisible()) {
            if (mainMenuView != null) {
                mainMenuView.showCostHint(true);
            }
        }

        cancelSecondaryTimer();
        schedulePreliminaryLoad();
    }

    @Override
    public void onCrewListReset() {
        onEntranceConfirmedHook();
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition mapGeoPosition) {
        // While the departure panel is shown, moving the map disables the order button until the
        // new position is handled.
        if (departurePanel.getVisibility() == View.VISIBLE) {
            setOrderButtonEnabled(false);
        }
        if (mainMenuView != null) {
            mainMenuView.setCrewPanelVisible(false);
        }
    }

    @Override
    public void onMenuRefresh() {
        refreshMenuData();
    }

    @Override
    public void animateAdditionalGroup(MainMenuButtonsView mainMenuButtonsView) {
        CrewType selectType = CrewTypeManager.getInstance().getSelectedType();
        if (selectType != null && !selectType.isBusType()){
            int defMargin = (int) getResources().getDimension(R.dimen.normal_margin);

            // The arrival panel is animated only when an entrance is required. Bus types skip the
            // group animation entirely.
            AnimationHelper.animateGroup(mainMenuButtonsView, departurePanel,
                    OrderController.getInstance().isEntranceRequired() ? arrivalPanel : null,
                    JaldaToController.getInstance().isDestinationsEnabled(),
                    AnimationHelper.buildOffset(
                            AnimationHelper.getGroupHeight(mainMenuButtonsView.getAdditionalGroup()),
                            mainMenuView.getCrewTypeViewHeight(), defMargin));
        }
    }

    @Override
    public void openFamily() {
        FamilyActivity.start(this, this::refreshBottomPanel);
    }

    @Override
    public void simulateTouch(MotionEvent motionEvent) {
        // The same event object is sent twice, first as DOWN and then as UP, so the map receives a
        // full tap. The caller's event is left with ACTION_UP.
        motionEvent.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(motionEvent);
        motionEvent.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(motionEvent);
    }

    @Override
    public void openMarketRating() {
        PackageManager packageManager = getApplicationContext().getPackageManager();

        Uri uri = Uri.parse(String.format("market://details?id=%s", getPackageName()));

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);

            // Posted to the main looper so the close runs after this call returns and the store
            // screen has been started.
            new Handler(Looper.getMainLooper()).post(this::closeWithResult);
        } else if (isMarketAvailable()) {
            showSnackbar(rootView, R.string.play_market_not_exists_error_msg, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. Any other result code is ignored for every request.
        if (resultCode == RESULT_OK) {
            if (requestCode == 421) {
                if (mainMenuView != null) {
                    mainMenuView.refreshOrderState();
                }
            } else if (requestCode == 422) {
                handleIntentData(data);
            } else if (requestCode == 42) {
                handleGooglePayResult(data);
            }
            // This is a separate if, outside the else-if chain above. It reads the "change" flag
            // from the result's extras.
            if (requestCode == 457) {
                Bundle extras = data.getExtras();
                if (extras != null && extras.getBoolean("change")) {
                    if (mainMenuView != null) {
                        mainMenuView.onChangeConfirmed();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mainMenuView == null || !mainMenuView.handleBack()) {
            handleBackPress();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        // In SYSTEM mode night mode follows the system both ways. DARK only re-applies night mode
        // when the system switches to night. WHITE only re-applies day mode when the system
        // switches to day. Other changes leave the setting as it is.
        if (AppSettings.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    AppSettings.getInstance().setNightModeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    AppSettings.getInstance().setNightModeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                AppSettings.getInstance().setNightModeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                AppSettings.getInstance().setNightModeEnabled(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        // Set before recreate() so the menu list is rebuilt with the new theme.
        if (mainMenuView != null) {
            mainMenuView.setNeedToUpdateList(true);
        }
        ThemeUtils.applyTheme();
        super.onConfigurationChanged(configuration);
        // The activity is recreated after every configuration change, so the night mode and theme
        // set above take effect on the new instance.
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupMenu(MenuActivity.ScreenType.MAIN_ACTIVITY);
        inflateLayout(R.layout.activity_main);
        if (MapConfig.getInstance().isMapEnabled()) {
            resetSession();
            // The map update runs 2 seconds (2 * 1000 ms) after creation, on the looper of the
            // creating thread.
            new Handler().postDelayed(this::scheduleMapUpdate, 2 * 1000);
        }
        GeocodingService.getInstance().setActive(true);
        initMapView();
        findCurrentLocationViews();
        setupBonusButton();
        initPinView();
        initMapListeners();
        initMainMenu();
        setupReferralCodeButton();

        initLongPressHandler();

        loadStartupData();
        refreshDisplayingState();
        subscribeToCrewUpdates();
        subscribeHeightMeasure();
        subscribeVtmInfo();
        initToolbar();
        logPreScreenOpened();
        subscribeMapMoveDebounce();
        subscribeToPeriodicUpdates();
        findWaitProgressViews();
        initNoGpsViews();
        registerGpsReceiver();
        setupCrewTypesSwitch();
        // Called after setupCrewTypesSwitch() so the switch exists before it is updated.
        updateCrewTypesSwitch();
        updateBonusesView();
        updateBonusesVisibility();
    }

    @Override
    protected void onDestroy() {
        ErrorReporter.getInstance().logEvent(MainActivity.class, "onDestroy");

        subscriptions.clear();
        // Set to null so onResume and onOrderCostUpdate see no running order timer.
        orderTimer = null;

        cancelSecondaryTimer();
        cancelPendingTimeout();
        cancelDelayedAction();

        MainMenuView view = mainMenuView;
        if (view != null) view.releaseViews();

        // Nulled after cleanup so later callbacks skip the map through their null checks.
        if (mapFragment != null) {
            mapFragment.cleanup();
            mapFragment = null;
        }

        if (delayedHandler != null && delayedRunnable != null) {
            delayedHandler.removeCallbacks(delayedRunnable);
            delayedHandler = null;
            delayedRunnable = null;
        }

        if (clearHandler != null && clearRunnable != null) {
            clearHandler.removeCallbacks(clearRunnable);
            clearHandler = null;
            clearRunnable = null;
        }

        LocationManager.getInstance().stopUpdates();
        com.bumptech.glide.b_2.d(this).c();
        // Called last, after timers, handlers, views and location updates are released.
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // With an order in progress or destinations enabled, a new intent returns the menu to
        // NOTHING_SELECTED.
        if (orderInProgress) {
            if (mainMenuView != null) {
                mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
                mainMenuView.refreshView();
            }
        }

        if (JaldaToController.getInstance().isDestinationsEnabled()) {
            if (mainMenuView != null) {
                mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
                mainMenuView.refreshView();
            }
        }

        GeocodingService.getInstance().setActive(true);
        clearPendingState();
        if (MapConfig.getInstance().isMapEnabled()) {
            resetSession();
            if (pinView != null)
                pinView.refresh();
        }

        // The map view is rebuilt when it is missing or its map type is no longer the current one.
        if (mapFragment == null || !mapFragment.isMapTypeCurrent()) {
            detachMapFragment();
            initMapView();
        }

        ensureDisplayingType();
        updateAddressTypeToSelect();
        scheduleDelayedRestore();

        // The pending URI and data are cleared before the orders list is loaded, so they are not
        // handled twice.
        if (isOrdersEnabled()) {
            FeatureFlags.getInstance().setPendingUri(null);
            FeatureFlags.getInstance().setPendingData(null);

            loadOrdersList();
        }
    }

    @Override
    protected void onPause() {
        hideMap();

        // The handler and runnable are dropped after removing callbacks, so the pin task cannot
        // run after pause.
        if (centerHandler != null && pinRunnable != null) {
            centerHandler.removeCallbacks(pinRunnable);
            centerHandler = null;
            pinRunnable = null;
        }

        if (mapFragment != null) {
            mapFragment.clearMarkers();
            mapFragment.setCanGeocodeFromCurrentPosition(false);
            mapFragment.setCanGeocodeFromMapPosition(false);
            // Set false only when a map exists. onResume sets it back to true.
            isDialogShown = false;
        }

        uiHandler.removeCallbacks(pendingRunnable);

        if (mainMenuView != null) {
            mainMenuView.pauseMenu();
        }

        disposePreliminaryRequests();
        disposeDataSubscription();
        disposeDestinationRequest();
        disposeAddressRequest();

        RefreshController.getInstance().stopRefresh();

        // Locked while paused. onResume locks it again when the order already has a departure
        // address.
        isBottomPaddingLocked = true;
        stopLocationUpdates();
        if (mainMenuView != null) bindView(mainMenuView);

        if (orderTimer != null) {
            orderTimer.cancel();
            orderTimer = null;
        }

        // Called last, after every request, timer and location update of this screen has stopped.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTracking();
        isDialogShown = true;

        MainMenuView view = mainMenuView;
        if (view != null) {
            view.notifyResumed();
            view.refreshView();
        }


        if (mapFragment != null) {
            mapFragment.setDragEnabled(true);
        }

        if (mapFragment != null) {
            // While a route is being followed, the marker type and the map position subscription
            // are left unchanged.
            if (!RouteManager.getInstance().isFollowingRoute()) {
                // If neither condition holds, the marker type stays as it was.
                if (isPreScreenShown()) {
                    mapFragment.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                } else if (isSelectionPending()) {
                    mapFragment.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                }

                subscribeMapPositions();
                mapFragment.onVisibilityUpdated();
            }
            RefreshController.getInstance().startRefresh();
            startAddressWatcher();

            loadTariffs();
            loadActiveOrderData();
            refreshUi();
        }
        updatePinVisibility();
        updateBottomLayoutVisibility();

        if (OrderController.getInstance().getUncreatedOrder().getDepartureAddress() != null) {
            isBottomPaddingLocked = true;
        }

        updateSessionState();
        updateRequirementsView();

        // Runs only when the map is disabled, the order has no addresses and no order is loading.
        if (!MapConfig.getInstance().isMapEnabled()
                && !OrderController.getInstance().hasAddresses()
                && !OrderController.getInstance().isOrderLoading()) {
            LocationManager locationManager = LocationManager.getInstance();

            // The first-load branch runs at most once per instance because initialLoadDone is set
            // here.
            if ((!hasLastLocation() && hasCoordinates()) && !initialLoadDone) {
                initialLoadDone = true;
                checkDepartureAddress();
                updateLocationState();
            } else {
                ErrorReporter.getInstance().logMessage(getClass(), "Initial_load",
                        "coords exists");
                if (locationManager.hasCityCenter()) {
                    // The city center is geocoded only when one of these two flags holds. Location
                    // following is turned off first so the map stays on the chosen point.
                    if (cityCenterPending || isDoubleGisVector()) {
                        CityInfo selectedCity = VtmGroupManager.getInstance().findSelectedCity();
                        if (selectedCity != null) {
                            CityInfo.CityCircle cityCircle = selectedCity.getCityCircle();
                            if (cityCircle != null && cityCircle.centerExists()) {
                                MapGeoPosition position =
                                        new MapGeoPosition(
                                                cityCircle.getLatitude(),
                                                cityCircle.getLongitude());

                                cityCentered = true;
                                locationManager.setFollowLocation(false);
                                scheduleGeocode(position);
                            }
                        }
                    }
                } else if (locationManager.hasLocation()) {
                    Location location = locationManager.getLastLocation();
                    if (location != null) {
                        MapGeoPosition position =
                                new MapGeoPosition(
                                        location.getLatitude(),
                                        location.getLongitude());

                        // The last known location is geocoded under the same two flags. Without a
                        // location, the map centers on the city.
                        if (cityCenterPending || isDoubleGisVector()) {
                            cityCentered = true;
                            locationManager.setFollowLocation(false);
                            scheduleGeocode(position);
                        }
                    } else {
                        centerOnCity();
                    }
                } else {
                    centerOnCity();
                }
            }
        }

        startTimerUpdates();
        openSavedOrdersScreen();

        // A load is started only when no order timer exists, so a running timer is not duplicated.
        if (orderTimer == null) loadOrderInfo(0);

        bindView(rootView);

        lastCrewType = CrewTypeManager.getInstance().getSelectedType();

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        // Each payment flag is consumed once: the menu refreshes its order state, then both flags
        // are cleared.
        if (mainMenuView != null && (paymentCoordinator.isOrderCreated() || paymentCoordinator.isSberPayEnabled())) {
            mainMenuView.refreshOrderState();
            paymentCoordinator.setOrderCreated(false);
            paymentCoordinator.setSberPayEnabled(false);
        }

        if (mapFragment != null && mainMenuView != null) {
            // The map's bottom padding matches the current height of the menu's child views.
            mapFragment.setBottomPadding(mainMenuView.getChildViewsHeight());
        }

        if (pendingRouteInfo != null) {
            crewTypesSwitch.refreshSwitch();
        }

        if (mapFragment != null) {
            mapFragment.onVisibilityUpdated();
        }

        if (mainMenuView != null) {
            mainMenuView.prepareMenu();
            mainMenuView.refreshView();
            mainMenuView.applySelection();
        }

        updateBonusesView();
    }

}
