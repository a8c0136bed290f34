package com.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import client.ClientInfoManager;
import config.MapConfig;
import crews.CrewTypeManager;
import debug.DebugSettings;
import app.dialog.BlackListDialog;
import dialogs.CrewSelectionDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import errors.ErrorReporter;
import features.FeatureFlags;
import geocoding.GeocodingService;
import location.LocationManager;
import app.map.MapSettings;
import menu.BaseMenuView;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import references.ReferenceDataProvider;
import requirements.RequirementsManager;
import settings.AppSettings;
import startup.StartupLoader;
import time.TimeProvider;
import app.jaldato.JaldaToController;
import types.AddressType;
import types.DisplayingType;
import utils.CollectionUtils;
import utils.ScreenUtils;
import app.vtm.VtmGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import qg.n_2;
import qg.o_2;
import qg.t_2;
import qg.v_2;

/**
 * Main map screen. It listens to the menu, map, dialogs, GPS state and crew type switch, and keeps
 * each long-lived subscription in a field as well as in disposables, so the null checks in the
 * load methods can tell whether one is already running.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener, AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener, RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener, BaseMenuView, CrewSelectionDialog.SelectCrewListener, PositionListener.ResultDialogListener, GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.OnCrewTypeSelectedListener {
    private AbstractOrderMapView mapFragment;
    private MainMenuView mainMenuView;
    private View bottomBarView;
    private TextView crewCountText;
    private PinView pinView;
    private boolean isErrorDialogShown;
    private CrewSelectionDialog bottomSheet;
    private boolean isBottomPaddingLocked;
    private tg.b_2 addressSubscription;
    private tg.b_2 fetchTariffsSubscription;
    private tg.b_2 crewsSubscription;
    private tg.b_2 dataSubscription;
    private tg.b_2 orderTimer;
    private Handler delayHandler;
    private Runnable delayedRunnable;
    private Handler preliminaryInfoHandler;
    private Runnable preliminaryInfoRunnable;
    private tg.b_2 crewSubscription;
    private final tg.a_2 disposables = new tg.a_2();

    /**
     * Starts true so the first loadCrewsList call subscribes.
     */
    private boolean cityUpdateNeeded = true;

    /**
     * Does nothing while a location request is running or without location permission. Both
     * branches clear the current location first. With GPS off the menu is hidden and no new
     * request is made.
     */
    private void refreshLocationState() {
        if (LocationManager.getInstance().isRequestInProgress()) {
            return;
        }
        if (!isLocationPermissionGranted()) {
            return;
        }
        if (isGpsDisabled()) {
            updateCurrentLocation(null);
            if (mainMenuView != null) {
                mainMenuView.setMenuVisible(false);
            }
        } else {
            updateCurrentLocation(null);
            requestLocationSilently(createQuietLocationListener(), true);
        }
    }

    /**
     * Runs only for an authorized user when the controller allows observing orders. The result is
     * kept in addressSubscription.
     */
    private void subscribeToOrderUpdates() {
        OrderController orderController = OrderController.getInstance();
        if (!AppSettings.getInstance().isAuthorized())
            return;

        if (!orderController.canObserveOrders())
            return;

        Disposable:
        {
        }
        tg.b_2 sub = orderController.observeOrders()
                .t0(ph.a_2.b())
                .l0(flowable -> retryOrderUpdates(this, flowable))
                .w(orders -> onOrdersReceived(this, orders))
                .t0(ph.a_2.b())
                .l0(this::retryOrderDetails)
                .O(orders -> requestOrderDetails(this, orders))
                .w(details -> onOrderDetailsReceived(this, details))
                .a0(sg.a_2.a())
                .p0(details -> applyOrderDetails(this, details),
                        throwable -> onOrderDetailsError(this, throwable));
        addressSubscription = sub;
        disposables.a(sub);
    }

    /**
     * Runs only when both map and menu exist. Departure becomes the address picked by moving the
     * map, and the pin point is reset to 0.
     */
    private void resetAddressSelection() {
        if (mapFragment != null && mainMenuView != null) {
            mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapFragment.moveToSelectedAddress(AddressType.DEPARTURE);
            mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            pinView.setPoint(0);
        }
    }

    private void onTimeZoneUpdated(TaxophoneTimeZone timeZone) {
        if (mainMenuView != null) {
            mainMenuView.refreshTime();
        }
    }

    private void moveToDeparturePosition(MapGeoPosition position) {
        if (mapFragment != null) {
            mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapFragment.moveCamera(position, false);
        }
    }

    /**
     * Subscribes at most once. disposeDataSubscription nulls the field so a later call can
     * subscribe again.
     */
    private void loadAccountInfo() {
        if (!AppSettings.getInstance().isAuthorized())
            return;

        if (dataSubscription == null) {
            tg.b_2 sub = ReferenceDataProvider.getInstance().observeAccountObjects()
                    .l0(flowable -> retryAccountObjects(this, flowable))
                    .t0(ph.a_2.b())
                    .a0(sg.a_2.a())
                    .p0(objects -> onAccountObjectsReceived(this, objects), ErrorReporter.getInstance()::report);
            dataSubscription = sub;
            disposables.a(sub);
        }
    }

    private void loadStoredData() {
        tg.b_2 sub = loadCachedData()
                .e0(ph.a_2.b())
                .W(sg.a_2.a())
                .b0(data -> onStoredDataLoaded(this, data), ErrorReporter.getInstance()::report);
        disposables.a(sub);
    }

    /**
     * Subscribes only for an authorized user with debug settings enabled, and only when no
     * subscription is stored yet.
     */
    private void loadTariffs() {
        if (AppSettings.getInstance().isAuthorized()) {
            DebugSettings debugSettings = DebugSettings.getInstance();

            if (!debugSettings.isEnabled())
                return;

            if (fetchTariffsSubscription == null) {
                tg.b_2 sub = debugSettings.getRepository().observe()
                        .z(this::retryDriversList)
                        .E(ph.a_2.b())
                        .f(debugSettings.getTransformer())
                        .t0(ph.a_2.b())
                        .a0(sg.a_2.a())
                        .p0(this::onDriversListUpdated, ErrorReporter.getInstance()::report);
                fetchTariffsSubscription = sub;
                disposables.a(sub);
            }
        }
    }

    private void initOrdersButton() {
        bottomBarView = findViewById(R.id.orders_button);

        findViewById(R.id.orders_clickable).setOnClickListener(v -> {
            onOrdersClick(v);
        });

        crewCountText = findViewById(R.id.orders_count);

        setupRequirementsBackground();

        TextView ordersTitle = findViewById(R.id.orders_title);
        // Title width is capped at screen width / 2.75, truncated to int. For example, 1080 px
        // gives 392 px.
        ordersTitle.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        ordersTitle.setText(R.string.orders_button_title);
    }

    private boolean isOrdersEnabled() {
        FeatureFlags featureFlags = FeatureFlags.getInstance();
        return featureFlags.isOrdersListEnabled();
    }

    private void refreshMenuAfterUpdate(String value) {
        if (mainMenuView != null) {
            mainMenuView.refreshContent();
        }
    }

    private void moveToDepartureAndHideMenu(MapGeoPosition position) {
        if (mapFragment != null) {
            mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapFragment.moveCamera(position, false);
        }

        if (mainMenuView != null)
            mainMenuView.setMenuVisible(false);
    }

    /**
     * One crew list subscription at a time, and only while cityUpdateNeeded is true.
     */
    private void loadCrewsList() {
        if (crewsSubscription == null && cityUpdateNeeded) {
            tg.b_2 sub = ReferenceDataProvider.getInstance().observeCrews()
                    .l0(this::retryCrewsLoading)
                    .t0(ph.a_2.b())
                    .a0(sg.a_2.a())
                    .p0(crews -> onCrewsLoaded(this, crews), ErrorReporter.getInstance()::report);
            crewsSubscription = sub;
            disposables.a(sub);
        }
    }

    private void loadPreliminaryInfo() {
        tg.b_2 sub = OrderController.getInstance().requestPreliminaryInfo()
                .D(ph.a_2.b())
                .u(sg.a_2.a())
                .B(info -> onDelayedPreliminaryInfoLoaded(this, info), this::onLoadError);

        disposables.a(sub);
    }

    /**
     * Shortcuts are built only with address history on and no active special transport. The list
     * is filled in the callback once favorites load.
     */
    private void setupShortcuts() {
        if (OrderController.getInstance().isAddressHistoryEnabled() && !JaldaToController.getInstance().isActive()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List shortcuts = new ArrayList<>();
            tg.b_2 sub = SavedAddressesProvider.getInstance().loadFavoriteAddresses()
                    .D(ph.a_2.b())
                    .u(sg.a_2.a())
                    .B(addresses -> applyShortcuts(this, shortcuts, shortcutManager, addresses),
                            ErrorReporter.getInstance()::report);
            disposables.a(sub);
        }
    }

    private static v_2 loadRemainingDataStep(StartupLoader loader, List list) {
        return loader.loadRemainingData();
    }

    private void resetPinView() {
        pinView.stopAnimation();
    }

    /**
     * For a prior order the time zone is loaded again. Otherwise the current zone is wrapped as
     * is.
     */
    private qg.j_2 getCurrentOrderSource() {
        if (OrderController.getInstance().getUncreatedOrder().isPrior()) {
            return TimeProvider.getInstance().loadTimeZone().F();
        }
        return t_2.q(TimeProvider.getInstance().getCurrentTimeZone()).F();
    }

    private void loadOrderInfo(long orderId) {
        tg.b_2 sub = OrderController.getInstance().observePreliminaryInfo(orderId)
                .l0(flowable -> retryPreliminaryInfo(this, flowable))
                .e0()
                .t0(ph.a_2.b())
                .a0(sg.a_2.a())
                .p0(info -> onPreliminaryInfoReceived(this, info),
                        throwable -> onPreliminaryInfoError(this, throwable));

        orderTimer = sub;
        disposables.a(sub);
    }

    /**
     * Each call replaces the handler and runnable fields, so only the latest posted load stays
     * referenced. The load starts 500 ms later.
     */
    private void schedulePreliminaryInfoLoading() {
        preliminaryInfoHandler = new Handler();
        preliminaryInfoRunnable = () -> {
            loadPreliminaryInfo();
        };
        preliminaryInfoHandler.postDelayed(preliminaryInfoRunnable, 500L);
    }

    /**
     * Main state is refreshed 150 ms after this call. The fields hold only the latest handler and
     * runnable.
     */
    private void scheduleDelayedStateUpdate() {
        delayHandler = new Handler();
        delayedRunnable = () -> {
            refreshMainState();
        };
        delayHandler.postDelayed(delayedRunnable, 150L);
    }

    private boolean isDoubleGisMap() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.DOUBLE_GIS_VECTOR;
    }

    private static n_2 loadInitialDataStep(StartupLoader loader, Integer integer) {
        return loader.loadInitialData().F().y(ph.a_2.b());
    }

    /**
     * Drops the lifted pin only while bottom padding is locked during departure selection on the
     * pre-screen, and only for a departure with coordinates. The lock is cleared before the drop
     * so a second call does nothing.
     */
    private void centerPinForAddress(AddressBeforeCreating departure) {
        boolean isStartPlanning = isBottomPaddingLocked && OrderController.getInstance().isDepartureSelection();
        if (isStartPlanning && isPreScreenShown()) {
            if (pinView != null && pinView.isLifted() && departure != null && departure.withCoordinates()) {
                isBottomPaddingLocked = false;
                pinView.drop(() -> {
                    resetPinView();
                });
            }
        }
    }

    private void loadTimeZone() {
        tg.b_2 sub = TimeProvider.getInstance().loadTimeZone().F()
                .y(ph.a_2.b())
                .q(sg.a_2.a())
                .v(zone -> onTimeZoneLoaded(this, zone), ErrorReporter.getInstance()::report);
        disposables.a(sub);
    }

    /**
     * Applies a saved order draft at most once. If the current crew group differs from the draft's
     * group, the draft is dropped unapplied. A null current group lets any draft through. The
     * draft is cleared on both exit paths.
     */
    private void applyOrderTemplate(OrderDraft order) {
        if (order != null && !order.isApplied()) {
            String currentCrewGroup = VtmGroupManager.getInstance().getCurrentGroupId();
            if (currentCrewGroup != null && !currentCrewGroup.equals(order.getGroupId())) {
                OrderController.getInstance().clearOrderDraft();
                return;
            }
            UncreatedOrder activeOrder = OrderController.getInstance().getUncreatedOrder();
            PaymentOptions options = PaymentCoordinator.getInstance().getPaymentOptions();
            // Draft fields only overwrite the active order when they are non-null and non-empty,
            // so a blank draft value keeps what the user already has.
            if (order.getAddresses() != null && !order.getAddresses().isEmpty())
                activeOrder.setAddresses(order.getAddresses());

            // A crew type id of 0 means the draft has no crew type. An id with no matching type
            // leaves the current selection as it is.
            if (order.getCrewTypeId() != 0) {
                CrewType type = CrewTypeManager.getInstance().findById(order.getCrewTypeId());
                if (type != null)
                    CrewTypeManager.getInstance().select(type);
            }
            if (order.getComment() != null && !order.getComment().isEmpty())
                activeOrder.setComment(order.getComment());

            if (order.getPhoneToDial() != null && !order.getPhoneToDial().isEmpty())
                activeOrder.setPhoneToDial(order.getPhoneToDial());

            if (order.getFlightNumber() != null && !order.getFlightNumber().isEmpty())
                activeOrder.setFlightNumber(order.getFlightNumber());

            if (order.getRequirements() != null && !order.getRequirements().isEmpty() && order.getCrewTypeId() != 0) {
                CrewType type = CrewTypeManager.getInstance().findById(order.getCrewTypeId());
                RequirementsManager.getInstance().setRequirements(type, order.getRequirements());
            }

            if (order.getDepartureTime() != null)
                activeOrder.setDepartureTime(order.getDepartureTime());

            // Payment priority is cash, then cashless, then card. A card flag without a card id
            // leaves the payment method unchanged, though the bonus flag is still applied.
            options.setUseBonus(order.isUseBonus());
            if (order.isUseCash()) {
                options.setUseCash();
            } else if (order.isUseCashless()) {
                options.setUseCashless();
            } else if (order.isUseCard()) {
                if (order.getCardId() != null && !order.getCardId().isEmpty())
                    options.setUseCard(order.getCardId());
            }
            OrderController.getInstance().clearOrderDraft();
        }
    }

    /**
     * The field is set to null after disposing so loadAccountInfo does not treat the finished
     * subscription as still active.
     */
    private void disposeDataSubscription() {
        tg.b_2 subscription = dataSubscription;
        if (subscription != null) {
            subscription.f();
            dataSubscription = null;
        }
    }

    private void checkPromoOrReferralCode() {
        AppSettings appSettings = AppSettings.getInstance();
        MapConfig mapConfig = MapConfig.getInstance();

        if (!appSettings.isAuthorized())
            return;

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo == null)
            return;

        // A promo code from MapConfig wins over the pending one saved in AppSettings.
        String promoCode = MapConfig.getInstance().getPromoCode();
        if (promoCode == null || promoCode.isEmpty())
            promoCode = appSettings.getPendingPromoCode();

        String referralCode = ClientInfoManager.getInstance().getClientInfo().getRefCodeForSharing();

        // the user's own referral code cannot be applied to themselves
        if (promoCode != null && !promoCode.isEmpty() && referralCode != null && !referralCode.isEmpty() && promoCode.equalsIgnoreCase(referralCode)) {
            appSettings.clearPendingPromoCode();
            return;
        }

        boolean usePromoCode = clientInfo.isCanUsePromoCodes();
        boolean useReferralCode = clientInfo.isCanUseReferralCodes();
        boolean isLoadedFromServer = mapConfig.isLoadedFromServer();
        // The switch counts as on whenever a pending promo code exists, even if the user turned it
        // off.
        boolean isPromoSwitchOn = appSettings.isPromoSwitchOn() || (appSettings.getPendingPromoCode() != null && !appSettings.getPendingPromoCode().isEmpty());

        // && binds tighter than ||, so this is: promo codes allowed, or referral codes allowed
        // while the map config did not come from the server.
        if (isPromoSwitchOn && (usePromoCode || useReferralCode && !isLoadedFromServer)) {
            String codeToApply = appSettings.getCodeToApply() != null && !appSettings.getCodeToApply().isEmpty() ? appSettings.getCodeToApply() : appSettings.getPendingPromoCode();
            String usedInOrderPendingCode = MapConfig.getInstance().getAppliedCode();
            // A code equal to the one already applied in the order is not checked again. Marking
            // it as applying comes before the delayed request.
            if (codeToApply != null && !codeToApply.isEmpty() && !codeToApply.equals(usedInOrderPendingCode)) {
                appSettings.markCodeApplying();
                String finalPromo = codeToApply;
                // the code is checked after a short delay
                tg.b_2 sub = o_2.g0(3000L, TimeUnit.MILLISECONDS)
                        .F(interval -> requestCodeCheck(mapConfig, finalPromo, interval))
                        .e0(ph.a_2.b())
                        .W(sg.a_2.a())
                        .b0(response -> onCodeChecked(this, appSettings, finalPromo, response),
                                ErrorReporter.getInstance()::report);
                disposables.a(sub);
            }
        }
    }

    private boolean isYandexMap() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.YANDEX;
    }

    private static n_2 loadAddressDataStep(StartupLoader loader, List list) {
        return loader.loadAddressData().F().y(ph.a_2.b());
    }

    /**
     * A null position is ignored. The geocode flag is set before the camera moves. Location
     * markers are updated only when a location is given.
     */
    private void moveMapToPosition(MapGeoPosition position, boolean movingByProgramm, Location currentLocation) {
        if (position != null) {
            mapFragment.setCanGeocodeFromCurrentPosition(movingByProgramm);
            mapFragment.moveCamera(position, true);

            if (currentLocation != null) {
                mapFragment.updateLocationMarkers(currentLocation);
            }
        }
    }

    /**
     * Without map access an empty map is emitted, so the caller still receives a value.
     */
    private t_2 loadJaldaToData() {
        if (JaldaToController.getInstance().canRequestMap()) {
            return JaldaToController.getInstance().requestMap();
        }
        return t_2.q(new HashMap<>());
    }

    /**
     * With a city update pending and an active order, the order is shown instead of crew
     * selection. Otherwise any open crew sheet is closed, the route and menu are reset, and the
     * map state is restored 1000 ms after the selection screen starts.
     */
    private void startCrewSelection() {
        hideKeyboard();
        OrderController orderController = OrderController.getInstance();
        if (isCityUpdatePending() && orderController.hasActiveOrder()) {
            showActiveOrder();
        } else {
            CrewSelectionDialog dialog = bottomSheet;
            if (dialog != null) {
                dialog.dismiss();
            }
            if (mapFragment != null) {
                mapFragment.resetRoute(true);
            }
            if (mainMenuView != null) {
                mainMenuView.collapse();
            }
            OrderController.getInstance().prepareCrewSelection();
            onCrewSelectionStarted();
            SelectCrewActivity.start(this, () -> onCrewSelected(), () -> onCrewSelectionCanceled());
            new Handler().postDelayed(() -> restoreMapState(), 1000L);
            trackCrewSelection();
        }
    }

    /**
     * Geocoding from both the current position and the map position is turned off and the service
     * suspended with its requests cancelled. The map blocker resets 1500 ms later. Nothing happens
     * without a map.
     */
    private void resetGeocodingState() {
        if (mapFragment != null) {
            mapFragment.setCanGeocodeFromCurrentPosition(false);
            mapFragment.setCanGeocodeFromMapPosition(false);
            GeocodingService.getInstance().setSuspended(true);
            GeocodingService.getInstance().cancelRequests();
            new Handler().postDelayed(() -> {
                resetMapBlocker();
            }, 1500);
        }
    }

    private static void doNothing() {
    }

    private static n_2 loadOrderDataStep(StartupLoader loader, List list) {
        return loader.loadOrderData().F().y(ph.a_2.b());
    }

    /**
     * The flag is cleared after reloadData returns, so a new error dialog cannot be shown while
     * the reload call is still running.
     */
    private void onErrorDialogRetry() {
        reloadData();
        isErrorDialogShown = false;
    }

    /**
     * An intent without data is ignored.
     */
    private void handleIntentData(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;

        tg.b_2 sub = OrderController.getInstance().handleDeepLink(data)
                .D(ph.a_2.b())
                .u(sg.a_2.a())
                .B(result -> onDeepLinkHandled(this, result),
                        ErrorReporter.getInstance()::report);
        disposables.a(sub);
    }

    private void saveCurrentOrderId() {
        CreatedOrder order = OrderController.getInstance().getCreatedOrder();
        // Ids of 0 or less are not stored. The id is saved as text, so 1234 becomes "1234".
        if (order != null && order.getOrderId() > 0L) {
            OrderController.getInstance().setLastOrderId(String.valueOf(order.getOrderId()));
        }
    }

    private void subscribeToMenuState() {
        tg.b_2 sub = OrderController.getInstance().observeOrderState()
                .e0()
                .m(500L, TimeUnit.MILLISECONDS)
                .t0(ph.a_2.b())
                .a0(sg.a_2.a())
                .p0(this::refreshCrewCount, ErrorReporter.getInstance()::report);

        crewSubscription = sub;
        disposables.a(sub);
    }

    /**
     * Pressing center gives a 25 ms vibration, starts a location request and allows geocoding from
     * the current position. refreshLocationState skips its work while LocationManager reports a
     * request in progress.
     */
    private void onCenterButtonClicked() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        LocationManager.getInstance().startRequest();

        if (vibrator != null) {
            vibrator.vibrate(25);
        }

        if (mapFragment != null)
            mapFragment.setCanGeocodeFromCurrentPosition(true);

        requestCurrentLocation(createLocationListener(), true);

        // A pin that is down is lifted. A pin already lifted has its animation reset and stopped
        // instead.
        if (pinView != null) {
            if (!pinView.isLifted()) {
                pinView.lift(true, () -> {
                    onPinLifted();
                });
            } else {
                pinView.resetAnimation();
                pinView.stopAnimation();
            }
        }

        setOrderButtonEnabled(false);

        if (mainMenuView != null) {
            mainMenuView.setMenuVisible(true);
        }
    }

    private void resetMenuDisplay() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenuView.resetSearchState();
        }
    }

    /**
     * City, menu, crew types and the orders button are updated before the loader completes, and
     * the main screen after it. The messages dot shows only when there are pending messages.
     */
    private void onStartupLoadingFinished(StartupLoader loader, List list) {
        updateCityData();
        updateMenuItems();
        updateCrewTypes();
        updateOrdersButton();
        loader.completeLoading();
        updateMainScreen();
        if (mainMenuView != null) {
            mainMenuView.setMessagesIndicatorVisible(!CollectionUtils.isEmpty(loader.getPendingMessages()));
        }
    }

    private void onErrorDialogClosed() {
        isErrorDialogShown = false;
    }

    /**
     * The temporary address id is read and cleared before any check, so it is consumed once even
     * when history is off or special transport is active. An id of 0 or less means there is
     * nothing to restore.
     */
    private void restoreLastAddress() {
        boolean showLastTemporaryAddress = true;
        long savedAddessId = SavedAddressesProvider.getInstance().getTemporaryAddressId();
        SavedAddressesProvider.getInstance().clearTemporaryAddressId();

        if (!OrderController.getInstance().isAddressHistoryEnabled() || JaldaToController.getInstance().isActive())
            showLastTemporaryAddress = false;

        if (savedAddessId > 0 && showLastTemporaryAddress) {
            tg.b_2 sub = SavedAddressesProvider.getInstance().getAddress(savedAddessId)
                    .D(ph.a_2.b())
                    .u(sg.a_2.a())
                    .f(1000L, TimeUnit.MILLISECONDS)
                    .B(
                            hAddress -> onTemporaryAddressRestored(this, hAddress),
                            ErrorReporter.getInstance()::report
                    );
            disposables.a(sub);
        }
    }
}
