package com.zenrenix.taxophone.view.activities;

import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import alerts.AlertDialogFragment;
import analytics.Analytics;
import clients.ClientInfoManager;
import collections.CollectionUtils;
import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import common.Messages;
import common.ScreenListener;
import crewtypes.CrewTypesManager;
import geo.CityBounds;
import geocoding.GeocodingService;
import locating.LocationManager;
import logging.ErrorReporter;
import mapfactory.MapViewFactory;
import mapsettings.MapSettings;
import modes.AppModeManager;
import payment.checkout.PaymentCoordinator;
import permissions.PermissionResult;
import preferences.AppPreferences;
import app.jaldato.JaldaToController;
import types.AddressType;
import types.DisplayingType;

import app.vtm.VtmGroupManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import startup.StartupGuard;

import qg.n_2;
import qg.v_2;

import qh.b_2;

import app.dialog.BlackListDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import app.dialog.SelectCrewDialog;

import routes.RouteManager;

import app.order.OrderController;

/**
 * Главное окно
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener, AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
        RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener, ScreenListener, SelectCrewDialog.SelectCrewListener, PositionListener.ResultDialogListener, GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.CrewTypesSwitchListener {
    /**
     * Static, so the value outlives this activity instance and is shared by every MainActivity.
     */
    private static boolean sRestoredState;
    /**
     * Static and consumed once. applyPendingRouteInfo clears it on every call, whether or not
     * anything from it was applied.
     */
    private static RouteInfo pendingRouteInfo;
    private int mapBadgeCount;
    private boolean isFirstStart;
    private boolean isMapReady;
    private CityInfo detectedCity;
    private View overlayView;
    private AbstractOrderMapView mapView;
    private boolean cityChangeDialogShown;
    private MapViewTouchableLayer touchableLayer;
    private View routeTransportShadow;
    private MainMenuView mainMenuView;
    private ProgressBar routeTransportProgress;
    private FrameLayout mapContainer;
    private TextView routeTransportTitle;
    private View badgeContainer;
    private TextView routeTransportMessage;
    private TextView badgeCountText;
    private CrewTypesSwitch crewTypesSwitch;
    private View menuButton;
    private ConstraintLayout bottomPanel;
    private TextView titleText;
    private CrewType currentCrewType;
    private ConstraintLayout topPanel;
    private Handler routeHandler;
    private ConstraintLayout headerPanel;
    private Runnable routeRunnable;
    private PinView pinView;
    private boolean routeTransportMode;
    private Button referralButton;
    private boolean isVisible;
    private SelectCrewDialog selectCrewDialog;
    private boolean locationRequestStarted;
    private View bottomShadow;
    private GpsStateChangeReceiver gpsReceiver;
    private View topShadow;
    private ConstraintLayout noGpsContainer;
    private ImageView logoImage;
    private boolean noGpsHidden;
    private ImageView backgroundImage;
    private Handler pinHandler;
    private boolean orderRestored;
    private Runnable pinRunnable;
    private tg.b_2 timeZoneDisposable;
    private boolean isTouching;
    private boolean menuOpened;
    private float touchStartX;
    private boolean costRequested;
    private float touchStartY;
    private boolean crewTypesLoaded;
    private tg.b_2 crewTypesDisposable;
    private tg.b_2 routesDisposable;
    private tg.b_2 vtmDisposable;
    private tg.b_2 costDisposable;
    private Handler addressHandler;
    private Runnable addressRunnable;
    private tg.b_2 costRefreshDisposable;
    private boolean addressLoading;
    private boolean locationFound;
    private Handler delayedActionHandler;
    private Runnable delayedAction;
    private Handler crewHandler;
    private Runnable crewRunnable;
    private Runnable followRunnable;
    private Handler statusHandler;
    private Runnable statusRunnable;
    private boolean returnedFromOrder;
    private tg.b_2 badgeDisposable;
    private tg.b_2 customizationDisposable;
    private Handler gpsHandler;
    private Runnable gpsRunnable;
    private int listBadgeCount;
    private final tg.a_2 disposables = new tg.a_2();
    private boolean orderFormChanged = false;
    private boolean autoPositioning = true;
    private final b_2 updatesSubject = b_2.n0();
    private boolean gpsDialogShown = false;
    /**
     * Touch travel at or above this distance counts as a swipe.
     */
    private float swipeThreshold = 50.0F;

    public static n_2 routesFor(RouteManager manager, List list) {
        return loadRoutes(manager, list);
    }

    public static void applyTimeZone(MainActivity activity, TaxophoneTimeZone zone) {
        activity.onTimeZoneChanged(zone);
    }

    // Picks the city whose bounds contain the departure address
    private void selectDepartureCity() {
        // Nothing happens without an uncreated order or its departure address, so the current city
        // stays as it is.
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order == null) {
            return;
        }
        AddressBeforeCreating departureAddress = order.getDepartureAddress();
        if (departureAddress == null) {
            return;
        }
        Location location = new Location("");
        location.setLatitude(departureAddress.getLatitude());
        location.setLongitude(departureAddress.getLongitude());
        CityInfo info = null;
        // There is no break, so when city bounds overlap, the last matching city in iteration
        // order wins. If no city contains the point, onCitySelected is not called.
        for (VtmInfo vtmInfo : (List<VtmInfo>) VtmGroupManager.getInstance().getVtmInfos()) {
            if (vtmInfo != null && vtmInfo.getCities() != null) {
                for (CityInfo city : vtmInfo.getCities()) {
                    if (city != null && CityBounds.contains(location, city, true)) {
                        info = city;
                    }
                }
            }
        }
        if (info != null) {
            onCitySelected(info);
        }
    }

    private void setupReferralButton() {
        referralButton.setText(R.string.fragment_referral_code_checked_button);
        // 8 is View.GONE, so the button starts hidden.
        referralButton.setVisibility(8);
        MainActivity activity = this;
        referralButton.setOnClickListener(view -> activity.onReferralButtonClick(view));
    }

    /**
     * Undoes what onLocationPicked and onLocationPickedForGeocoding paused. Called from the 2000
     * ms delayed runnable posted by onLocationPicked.
     */
    private void enableAutoPositioning() {
        autoPositioning = true;
        resumeTrackingUpdates();
        resumeAddressUpdates();
    }

    private static qg.d_2 preliminaryCostRequest(PaymentCoordinator coordinator, List list) {
        return coordinator.costCalculator(true).calculate();
    }

    private static boolean shouldRetryAfterError(MainActivity activity, Throwable error) {
        return activity.shouldRetry(error);
    }

    private void cancelDelayedAction() {
        // Fields are cleared only when both handler and runnable are set. A handler with no
        // runnable is left in place.
        Handler handler = this.delayedActionHandler;
        if (handler != null) {
            Runnable action = this.delayedAction;
            if (action != null) {
                handler.removeCallbacks(action);
                this.delayedActionHandler = null;
                this.delayedAction = null;
            }
        }
    }

    private void setNoGpsViewVisible(boolean visible) {
        // Once noGpsHidden is true, the panel is never toggled again, in either direction.
        if (!noGpsHidden) {
            LinkAnimations.toggleVisibility(noGpsContainer, visible, null);
        }
    }

    public static ek.a_2 retryHandlerOf(MainActivity activity, qg.f_2 errors) {
        return activity.retryWithDelay(errors);
    }

    public static void applyMapBadgeCount(MainActivity activity, Map map) {
        activity.updateMapBadgeCount(map);
    }

    public static n_2 timeZoneObservableOf(MainActivity activity, TaxophoneTimeZone zone) {
        return activity.timeZoneObservable(zone);
    }

    private void onCrewTypeChanged(CrewType type) {
        // The swap animation plays only outside route transport and special transport, and only
        // when switching between two different crew type ids.
        if (type != null && !RouteManager.getInstance().isRouteTransportActive() && !JaldaToController.getInstance().isActive()) {
            CrewType previousType = currentCrewType;
            if (previousType != null && !previousType.getCrewTypeId().equals(type.getCrewTypeId())) {
                playCrewChangeAnimation(rootLayout);
            }
        }
        // Always taken from CrewTypesManager rather than the argument, and refreshed even when the
        // argument is null or no animation played.
        currentCrewType = CrewTypesManager.getInstance().getSelectedCrewType();
    }

    private void registerGpsReceiver() {
        // Created once and reused across registrations; the listener is set only at creation.
        if (gpsReceiver == null) {
            (gpsReceiver = new GpsStateChangeReceiver()).setListener(this);
        }
        // The flags overload of registerReceiver exists from API 33. 2 is
        // Context.RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"), 2);
        } else {
            registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        }
        // The receiver reports changes only, so the panel is set from the current GPS state right
        // away.
        setNoGpsViewVisible(!gpsReceiver.isGpsEnabled());
    }

    private void onLocationPicked(Location location) {
        // Auto-positioning and tracking stop before the camera moves, so incoming location updates
        // cannot pull the camera back to the user.
        autoPositioning = false;
        pauseTrackingUpdates();
        pauseAddressUpdates();
        GeocodingService.getInstance().cancelRequests();
        GeocodingService.getInstance().setLocationPending(true);
        PinView view = pinView;
        if (view != null) {
            view.resetAnimation();
        }
        AbstractOrderMapView map = mapView;
        if (map != null) {
            map.stopFollowingUser();
            mapView.showUserLocation(location);
        }
        // Clearing the pending address and last location makes the next geocoding result belong to
        // the picked point, not an earlier one.
        OrderController.getInstance().setPendingAddress(null);
        LocationManager.getInstance().resetLocation();
        MapGeoPosition position = new MapGeoPosition();
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        AbstractOrderMapView map1 = mapView;
        if (map1 != null) {
            // Animation after geocoding is turned off and any running geocode is cancelled before
            // the camera jumps to the picked point.
            map1.setNeedToAnimateAfterGeocoding(false);
            cancelGeocoding();
            mapView.moveCameraTo(position);
        }
        setAddressLoading(true);
        MainActivity activity = this;
        // Automatic positioning comes back after a short delay
        new Handler().postDelayed(() -> activity.enableAutoPositioning(), 2000L);
    }

    private void onClientInfoUpdated() {
        refreshClientInfo();
        checkReferralCode();
    }

    private ek.a_2 retryRoutesWithDelay(qg.f_2 errors) {
        // Each error goes through shouldRetryRoutes; 3000 is the delay value, in milliseconds.
        return errors.E(error -> shouldRetryRoutes(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
    }

    private void showRouteTransportLoading() {
        // 17 is Gravity.CENTER; the title keeps two lines while loading.
        routeTransportTitle.setLines(2);
        routeTransportTitle.setGravity(17);
        routeTransportTitle.setText(R.string.route_transport_load_msg);
        routeTransportMessage.setText(null);
        routeTransportShadow.setBackgroundResource(R.color.route_transport_shadow_color);
        routeTransportShadow.setVisibility(0);
        routeTransportProgress.setVisibility(0);
        routeTransportTitle.setVisibility(0);
        routeTransportMessage.setVisibility(0);
    }

    public static boolean errorFilter(MainActivity activity, Throwable error) {
        return isErrorRetryable(activity, error);
    }

    public static void textReceived(MainActivity activity, String text) {
        activity.onTextReceived(text);
    }

    private void checkCustomization(Customization customization, TaxiCompanyTimestamped timestamped, Boolean available) {
        boolean cachedDataValid = CacheableData.isCachedDataValid(customization);
        boolean cachedDataValid1 = CacheableData.isCachedDataValid(timestamped);
        // A null or false availability flag shows the unavailable screen. If either cached item is
        // invalid while the service is available, nothing happens here.
        if (available != null && available) {
            if (cachedDataValid && cachedDataValid1) {
                if (customization.getWorkStatus() == Customization.WorkStatus.Ok) {
                    // Startup continues only when StartupGuard.check returns false.
                    if (!StartupGuard.getInstance().check(getApplicationContext())) {
                        continueStartup();
                    }
                } else {
                    showServiceUnavailable(this);
                }
            }
        } else {
            showServiceUnavailable(this);
        }
    }

    private void initMapView() {
        if ((mapView = new MapViewFactory().create(this, this)) != null) {
            if (hasLastLocation()) {
                Location location = LocationManager.getInstance().getLastLocation();
                // A coordinate of exactly 0.0 on either axis counts as no location, and the map
                // keeps its default start position.
                if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
                    mapView.setMapInitialPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
                }
            }
            ((FrameLayout) findViewById(R.id.main_activity_map_view_container)).removeAllViews();
            replaceFragment(R.id.main_activity_map_view_container, mapView);
            mapView.refreshMap();
        }
    }

    private void onLocationReceived(Location location) {
        // Geocoding runs only while a location is pending and the user has not set an address by
        // hand.
        if (GeocodingService.getInstance().isLocationPending()) {
            MainMenuView menu = mainMenuView;
            if (menu != null) {
                menu.setLocationAvailable(true);
            }
            if (!AppPreferences.getInstance().isManualAddressSet()) {
                cancelGeocoding();
                geocodeLocation(location);
            }
        }
        // Reset on every received location, so onPermissionResult may start detection again later.
        locationRequestStarted = false;
    }

    private void onLocationPermissionChecked(PermissionResult result) {
        // Only location permissions are forwarded; other results are ignored here.
        if (result.permission.equals("android.permission.ACCESS_FINE_LOCATION")
                || result.permission.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            onLocationPermissionResult(result);
        }
    }

    private v_2 loadCrewTypes(List list) {
        return crewTypesSource().D(ph.a_2.b()).y(errors -> crewTypesRetryHandler(this, (qg.f_2) errors));
    }

    private void handleBackPressed() {
        DrawerLayout drawer = drawerLayout;
        // 8388611 is Gravity.START, the side the drawer is attached to.
        if (drawer != null && drawer.A(8388611)) {
            closeDrawer();
        } else {
            MainMenuView menu = mainMenuView;
            if (menu != null && menu.isExpanded()) {
                closeMenuPanel();
            } else {
                // The drawer closes first, then an expanded menu. Only when neither applies is the
                // back target cleared and default back handling run.
                backPressTarget = null;
                super.onBackPressed();
            }
        }
    }

    public static ek.a_2 retryHandlerWith(MainActivity activity, qg.f_2 errors) {
        return activity.retryOnError(errors);
    }

    private boolean hasLastLocation() {
        return LocationManager.getInstance().getLastLocation() != null;
    }

    private void initTouchableLayer() {
        mapContainer = (FrameLayout) findViewById(R.id.main_activity_map_view_container);
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);
        boolean longPressEnabled = MapSettings.getInstance().isLongPressEnabled();
        touchableLayer.setLongPressable(longPressEnabled);
    }

    private void onLocationPickedForGeocoding(Location location) {
        // Same preparation as onLocationPicked, but the camera is not moved and auto-positioning
        // is not restored on a timer.
        autoPositioning = false;
        pauseTrackingUpdates();
        pauseAddressUpdates();
        GeocodingService.getInstance().cancelRequests();
        GeocodingService.getInstance().setLocationPending(true);
        AbstractOrderMapView map = mapView;
        if (map != null) {
            map.stopFollowingUser();
            mapView.showUserLocation(location);
        }
        OrderController.getInstance().setPendingAddress(null);
        LocationManager.getInstance().resetLocation();
        GeoPosition position = new GeoPosition(location.getLatitude(), location.getLongitude());
        // Departure is selected before geocoding, so the resolved address fills the departure
        // field.
        SavedAddressesProvider.getInstance().selectAddressType(AddressType.DEPARTURE);
        AbstractOrderMapView map1 = mapView;
        if (map1 != null) {
            map1.setNeedToAnimateAfterGeocoding(false);
            cancelGeocoding();
            geocodePosition(position);
        }
    }

    private void onPermissionResult(PermissionResult result) {
        if (!result.permission.equals("android.permission.ACCESS_FINE_LOCATION")
                && !result.permission.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            // Storage permission results are handled only below API 33.
            if (Build.VERSION.SDK_INT < 33 && (result.permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                    || result.permission.equals("android.permission.READ_EXTERNAL_STORAGE"))) {
                onStoragePermissionResult(result);
            }
        } else {
            onLocationPermissionResult(result);
            // locationRequestStarted keeps repeated grants from starting detection twice while a
            // request is in flight.
            if (result.granted && !locationRequestStarted && !LocationManager.getInstance().isLocationReceived()) {
                locationRequestStarted = true;
                startLocationDetection();
            }
        }
    }

    private void updateMapBadgeCount(Map map) {
        // Counts map entries; a null or empty map gives 0.
        if (map != null && !map.isEmpty()) {
            mapBadgeCount = map.size();
        } else {
            mapBadgeCount = 0;
        }
    }

    private void checkGps() {
        MainActivity activity = this;
        requestGpsState(enabled -> activity.onGpsCheckResult(enabled));
    }

    public static void vtmInfoChanged(MainActivity activity, VtmInfo info) {
        activity.applyVtmInfo(info);
    }

    private void updateListBadgeCount(List list) {
        // Counts list items; a null or empty list gives 0.
        if (list != null && !list.isEmpty()) {
            listBadgeCount = list.size();
        } else {
            listBadgeCount = 0;
        }
    }

    private void initMainMenu() {
        (mainMenuView = new MainMenuView(this)).setNeedToMeasureView(true);
        mainMenuView.setListener(this);
    }

    private void resetMainMenu() {
        if (mainMenuView != null) {
            if (CrewTypesManager.getInstance().isBusSelected()) {
                mainMenuView.setDisplayingType(DisplayingType.BUS_SELECTED);
            } else {
                mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            }
            mainMenuView.refreshMenu();
        }
        PinView view = pinView;
        if (view != null && !view.isInOrderMode()) {
            pinView.updateAppearance(false);
        }
        // Pin update is deferred by 500 ms.
        schedulePinUpdate(500L);
        updateControlsVisibility();
    }

    private void onPreliminaryInfoReceived(OrderPreliminaryInfo info) {
        MainMenuView menu = mainMenuView;
        if (menu != null) {
            if (info != null) {
                AbstractOrderMapView map = mapView;
                if (map != null) {
                    map.setNeedCheckAllPointVisible(true);
                    mapView.refreshMap();
                }
                mainMenuView.setIndeterminateCostState(false);
                PaymentCoordinator.getInstance().onCostCalculated();
                mainMenuView.setCostLoading(false);
                mainMenuView.updateCostView();
                // The periodic refresh starts only once; later results reuse the running one.
                if (costRefreshDisposable == null) {
                    startCostRefresh(60L);
                }
                // The pin is marked route-ready only when OrderController also reports the route
                // as ready.
                if (pinView != null && OrderController.getInstance().isRouteReady()) {
                    pinView.setRouteReady(true);
                }
            } else {
                // Without info only the loading state is cleared; the previous cost view is
                // redrawn as it was.
                menu.setCostLoading(false);
                mainMenuView.setIndeterminateCostState(false);
                mainMenuView.updateCostView();
            }
        }
    }

    private void updateBadge(Map map) {
        // Example: 2 list items and 1 map entry show a badge of 3.
        int count = listBadgeCount + mapBadgeCount;
        boolean forced = JaldaToController.getInstance().hasPendingNotice();
        int visible = 0;
        // A pending special transport notice keeps the badge visible even when the count is 0.
        // Otherwise a count of 0 or less hides it (8 is View.GONE, 0 is View.VISIBLE).
        if (forced) {
            badgeContainer.setVisibility(0);
        } else {
            badgeContainer.setVisibility(count <= 0 ? 8 : visible);
        }
        showBadgeCount(count, badgeCountText);
    }

    private void onCreateOrderUnavailable() {
        mainMenuView.setCreateOrderError(true);
        // The error flag is always set on the menu; the snackbar is shown only while the screen is
        // active.
        if (isScreenActive()) {
            showSnackbarMessage(rootLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    private void showCodeAppliedMessage() {
        // -1 is Snackbar.LENGTH_SHORT.
        Snackbar snackbar = Snackbar.make(rootLayout, R.string.code_applied_success_msg, -1);
        MainActivity activity = this;
        snackbar.setAction(R.string.code_applied_action_msg, view -> activity.onCodeAppliedActionClick(view));
        snackbar.show();
    }

    private void checkReferralCode() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info != null) {
            String code = AppPreferences.getInstance().getReferralCode();
            String refCodeFromUsers = info.getRefCodeFromUsers();
            // A stored code is processed only when the server reports no code from other users for
            // this client.
            if ((refCodeFromUsers == null || refCodeFromUsers.isEmpty()) && code != null && !code.isEmpty()) {
                AppPreferences.getInstance().processReferralCode();
            }
        }
    }

    private void initNoGpsView() {
        noGpsContainer = (ConstraintLayout) findViewById(R.id.no_gps_container);
        TextView titleView = (TextView) findViewById(R.id.no_gps_title);
        TextView messageView = (TextView) findViewById(R.id.no_gps_msg);
        TextView dismissView = (TextView) findViewById(R.id.no_gps_dismiss);
        TextView enableView = (TextView) findViewById(R.id.no_gps_enable);
        titleView.setText(R.string.no_gps_title);
        messageView.setText(R.string.no_gps_msg);
        dismissView.setText(R.string.app_error_dialog_btn);
        enableView.setText(R.string.no_gps_enable);
        dismissView.setBackground(BitmapUtils.makeStateBackground(this, R.drawable.background_gps_dismiss,
                R.color.auth_view_toolbar_action_color, R.color.track_to_release_color));
        enableView.setBackground(BitmapUtils.makeStateBackground(this, R.drawable.background_gps_enable, R.color.accent, R.color.accent_darken));
        MainActivity activity = this;
        dismissView.setOnClickListener(view -> activity.onNoGpsDismissClick(view));
        enableView.setOnClickListener(view -> activity.onNoGpsEnableClick(view));
    }

    private void onOrderFormReset() {
        mainMenuView.clearOrderForm();
        showOrderControls(true);
        orderFormChanged = false;
    }

    private void onPreliminaryInfoError(Throwable error) {
        // Failures are reported, and the loading state is cleared so the cost view does not stay
        // in progress.
        ErrorReporter.getInstance().report(error);
        MainMenuView menu = mainMenuView;
        if (menu != null) {
            menu.setCostLoading(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCostView();
        }
    }

    private static boolean shouldRetryRequest(MainActivity activity, Throwable error) {
        return activity.shouldRetry(error);
    }

    private void applyPendingRouteInfo() {
        if (pendingRouteInfo != null) {
            RouteManager manager = RouteManager.getInstance();
            List<RouteSuggest> routeSuggests = pendingRouteInfo.getRouteSuggests();
            // Suggests whose route id is unknown to RouteManager are dropped. The suggest list is
            // replaced only when the incoming list is non-empty, though the result may still be
            // empty.
            if (!CollectionUtils.isEmpty(routeSuggests)) {
                List list = new ArrayList<>();
                for (RouteSuggest suggest : routeSuggests) {
                    long routeId = suggest.getRouteId();
                    boolean backWay = suggest.isBackWay();
                    Route route = manager.getRoute(routeId);
                    if (route != null) {
                        // The second argument is the negation of isBackWay.
                        list.add(new RouteTransportSuggest(route, !backWay));
                    }
                }
                manager.setTransportSuggests(list);
                if (!CollectionUtils.isEmpty(list)) {
                    // The first surviving suggest becomes the selected route.
                    manager.setSelectedRoute(((RouteTransportSuggest) list.get(0)).getRoute());
                    MainMenuView menu = mainMenuView;
                    if (menu != null) {
                        menu.updateRouteTransportView();
                    }
                }
            }
            Long sourceStopId = pendingRouteInfo.getSourceStopId();
            // A stop id of 0 is treated like null and leaves the stop unchanged.
            if (sourceStopId != null && sourceStopId.longValue() != 0L) {
                Stop stop = manager.getStop(sourceStopId);
                if (stop != null) {
                    manager.setSourceStop(stop);
                }
            }
            Long destStopId = pendingRouteInfo.getDestStopId();
            if (destStopId != null && destStopId.longValue() != 0L) {
                Stop stop = manager.getStop(destStopId);
                if (stop != null) {
                    manager.setDestinationStop(stop);
                }
            }
        }
        pendingRouteInfo = null;
    }

    private void showCityChangeDialog(CityInfo info) {
        if (!cityChangeDialogShown) {
            // Set before the city checks, so the dialog is offered at most once per activity
            // instance, even when it was not shown.
            cityChangeDialogShown = true;
            CityInfo currentCity = VtmGroupManager.getInstance().getCurrentCity();
            if (info != null && currentCity != null) {
                // Not cancelable, so the user must choose yes or no.
                new AlertDialogFragment.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(Messages.cityChange(currentCity.getName(), info.getName()))
                        .setPositiveButton(android.R.string.yes, this::onCityChangeAccepted).setNegativeButton(android.R.string.no, this::onCityChangeDeclined).setCancelable(false).show(AlertDialogFragment.Builder.defaultTag());
            }
        }
    }

    public static void permissionResult(MainActivity activity, PermissionResult result) {
        activity.onPermissionResult(result);
    }

    public static void availabilityChanged(MainActivity activity, Boolean available) {
        activity.onAvailabilityChanged(available);
    }

    private void checkRouteTransportAvailable() {
        // Route transport needs the client's route transport flag and at least one loaded route or
        // stop. The two checks run independently.
        if (AppModeManager.getInstance().isRouteTransportMode()) {
            ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
            if (info == null || !info.isUseRouteTransport()) {
                exitRouteTransportMode();
                showError(R.string.route_transport_load_error);
            }
            RouteManager manager = RouteManager.getInstance();
            List routes = manager.getRoutes();
            List stops = manager.getStops();
            if ((routes == null || routes.isEmpty()) && (stops == null || stops.isEmpty())) {
                exitRouteTransportMode();
                showError(R.string.route_transport_load_error);
            }
        }
    }

    private void initPinView() {
        // Reset to point 0 before the click listener is attached.
        pinView.setPoint(0);
        MainActivity activity = this;
        pinView.setOnClickListener(view -> activity.onPinClick(view));
    }

    private void onReferralButtonClick(View view) {
        closeMenuPanel();
    }

    private static boolean shouldRetryLoading(MainActivity activity, Throwable error) {
        return activity.shouldRetry(error);
    }

    private ek.a_2 retryCostWithDelay(qg.f_2 errors) {
        // Each error goes through shouldRetryCost; 3000 is the delay value, in milliseconds.
        return errors.E(error -> shouldRetryCost(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
    }

    private void logAuctionCrewGroupSelect() {
        // The event is sent with an empty bundle.
        Analytics.getInstance().logEvent("on_auction_crewgroup_select", new Bundle());
    }
}
