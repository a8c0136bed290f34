package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.jaldato.JaldaToController;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuButtonsView;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.MapFragment;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.order.OrderController;
import app.dialog.BlackListDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import app.dialog.SelectCrewDialog;
import geocoding.GeocodingService;
import history.HistoryProvider;
import analytics.AnalyticsTracker;
import settings.DistanceSettings;
import intents.ExternalLinkOpener;
import intents.PhoneDialer;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import location.LocationManager;
import mainscreen.AddressType;
import mainscreen.DisplayingType;
import mainscreen.MapMarker;
import mainscreen.MarkersDisplayingType;
import mainscreen.SelectionStep;
import errors.ErrorReporter;
import client.ClientInfoManager;
import crewtypes.CrewTypeManager;
import preferences.AppSettings;
import routes.RouteTransportProvider;
import menu.BaseMenuView;
import debug.DebugSettings;
import routing.RouteManager;

/**
 * Main map screen. It receives callbacks from the menu, map, touch layer, dialogs, GPS receiver
 * and crew type switch, and keeps the pin, panels and map markers in step with OrderController,
 * RouteManager and CrewTypeManager.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener, MapFragment.MapListener, MapViewTouchableLayer.TouchListener, RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener, BaseMenuView, SelectCrewDialog.SelectCrewListener, PositionListener.ResultDialogListener, GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.CrewTypesSwitchListener {

    private MainMenuView mainMenuView;

    private MapFragment mapFragment;
    private MapViewTouchableLayer touchableLayer;

    private Button orderButton;
    private ConstraintLayout departurePanel;
    private ConstraintLayout arrivalPanel;
    private View confirmView;
    private PinView pinView;
    private TextView crewCountText;
    private TextView loadingSubtitleText;
    private View backToPreScreenClickable;
    private ImageView centerMarkerImage;

    /**
     * Set once the map has been centred on the first known location, so later location updates
     * never move the map again.
     */
    private boolean cityCentered;
    private boolean destinationPending;
    private boolean cityCenterPending;

    private Handler uiHandler;
    private Runnable pendingRunnable;

    private SelectCrewDialog bottomSheet;

    /**
     * Holds the subscriptions made in subscribeToCrewUpdates and loadRouteTransport, so they can
     * be released together.
     */
    private final tg.a_2 disposables = new tg.a_2();

    private boolean addressMissing;
    private boolean addressChanged;

    @Override
    public void refreshMainScreen() {
        // The whole refresh is skipped until both the menu and the map fragment exist.
        if (mainMenuView != null && mapFragment != null) {
            if (mainMenuView.getPreviousDisplayingType() == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED) mainMenuView.setNeedToLoadRouteTransport(false);
            if (mainMenuView != null) {
                int addressesCount = OrderController.getInstance().getUncreatedOrder().getAddressesCount();
                boolean hasSearchInfo = OrderController.getInstance().hasSearchInfo();
                boolean hasCoordinates = OrderController.getInstance().hasCoordinates();
                // Cost is shown as indeterminate only once coordinates are known and there is at
                // least one address or search info. With 0 addresses and no search info it stays
                // false.
                mainMenuView.setIndeterminateCostState(hasCoordinates && (addressesCount >= 1 || hasSearchInfo));
                mainMenuView.updateCostView();
            }
            if (mapFragment != null && mainMenuView != null) {
                mapFragment.setBottomPadding(mainMenuView.getChildViewsHeight());
            }
            if (OrderController.getInstance().isMapSelectionEnabled()) {
                // These three display types move the map to the departure. Every other type,
                // including arrival selection, moves it to the arrival.
                if (mainMenuView.getDisplayingType() == DisplayingType.SELECTING_DEPARTURE_ADDRESS ||
                        mainMenuView.getDisplayingType() == DisplayingType.NOTHING_SELECTED ||
                        mainMenuView.getDisplayingType() == DisplayingType.PRE_SCREEN) {
                    if (mapFragment != null) {
                        mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
                        mapFragment.moveToSelectedAddress(AddressType.DEPARTURE);
                    }
                } else {
                    if (mapFragment != null) {
                        mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
                        mapFragment.moveToSelectedAddress(AddressType.ARRIVAL);
                    }
                }
            }
            if (mapFragment != null) {
                // Route mode or any loaded routes switch the map to stops, buses and addresses
                // instead of crews.
                if (RouteManager.getInstance().isRouteMode() || RouteManager.getInstance().hasRoutes()) {
                    mapFragment.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
                } else {
                    mapFragment.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                }
                mapFragment.enableRouteUpdates();
                mapFragment.onVisibilityUpdated();
                touchableLayer.setMapUserInteractionEnabled(true);
            }
            // Panels are animated only when geocoding is available and map controls are not
            // hidden. The arrival panel appears only if arrival is neither disabled nor optional,
            // special transport is off and the pre-screen is not shown.
            if (departurePanel != null && GeocodingService.getInstance().isAvailable() && !CrewTypeManager.getInstance().isMapControlsHidden()) {
                LinkAnimations.animateVisibility(departurePanel, true, null);
                LinkAnimations.animateVisibility(arrivalPanel, !CrewTypeManager.getInstance().isArrivalDisabled() && !JaldaToController.getInstance().isJaldaToMode() && !CrewTypeManager.getInstance().isArrivalOptional() && !isPreScreenShown(), null);
            }
            if (confirmView != null && canCreateOrderNow()) confirmView.setVisibility(View.VISIBLE);
            if (pinView != null) {
                if (isLocationValid()) {
                    pinView.setPoint(0);
                    if (JaldaToController.getInstance().isPinHighlighted()) pinView.highlight();
                } else pinView.setPoint(4);
                pinView.refresh();
            }
            updatePinVisibility();
            // Requirements are filled only while the crew count text is still empty.
            if (crewCountText != null && TextUtils.isEmpty(crewCountText.getText())) updateRequirementsView();
            updateBottomLayoutVisibility();
            // In special transport mode both request sets are dropped and no crew refresh or
            // account load is started.
            if (JaldaToController.getInstance().isJaldaToMode()) {
                disposePreliminaryRequests();
                disposeDataSubscription();
            } else {
                refreshCrewState();
                if (isOrderAvailable()) {
                    disposeDataSubscription();
                    loadAccountInfo();
                }
            }
            if (OrderController.getInstance().isMapSelectionEnabled() || isPreScreenShown()) {
                if (pinView.getVisibility() != View.VISIBLE && !CrewTypeManager.getInstance().isMapControlsHidden()) LinkAnimations.animateVisibility(pinView, true, null);
            } else {
                if (pinView.getVisibility() == View.VISIBLE) LinkAnimations.animateVisibility(pinView, false, null);
            }
            // Runs after the marker type set above so the pre-screen crew markers take precedence,
            // then redraws.
            if (isPreScreenShown()) {
                mapFragment.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                mapFragment.onVisibilityUpdated();
            }
            updateBonusesView();
        }
    }

    @Override
    protected void checkAgreementDeclinedHook() {
        if (mainMenuView != null) mainMenuView.setControlsEnabled(true);
    }

    @Override
    public void refreshOnResume() {
        if (mainMenuView != null) {
            mainMenuView.setNeedToLoadRouteTransport(false);
            mainMenuView.setRouteTransportLoading(false);
        }
        if (pinView != null) {
            pinView.setSimpleMode(!AppSettings.getInstance().isRouteTransportEnabled());
            pinView.setGeocodeInProgress(false);
        }
        // A raised pin that may move is dropped, with the pencil shown only on the pre-screen.
        // Otherwise the pin is hidden after 200 ms.
        if (pinView != null && (isPreScreenShown() || isOrderDisplayed())) {
            if (pinView.isRaised() && isPinMovable()) {
                pinView.setShowPencil(isPreScreenShown());
                pinView.drop(this::hidePinIfShown);
            } else
                new Handler().postDelayed(this::hidePinOnly, 200);
        }
        // The time zone is reloaded only when the departure is the selected address.
        if (SavedAddressesProvider.getInstance().getSelectedAddressType() == AddressType.DEPARTURE) loadTimeZone();
        disposePreliminaryRequests();
        disposeDataSubscription();
        startAddressWatcher();
        updatePinVisibility();
        updateBottomLayoutVisibility();
        if (mapFragment != null)
            mapFragment.setCanGeocodeFromCurrentPosition(false);
        // The order button is always re-enabled here. The extra enabling call below runs only
        // while the departure panel is visible.
        orderButton.setEnabled(true);
        if (departurePanel.getVisibility() == View.VISIBLE) setOrderButtonEnabled(true);
    }

    @Override
    public void onCancelAddressSelection() {
        mainMenuView.setControlsEnabled(false);
        checkEntranceAddress(this::loadOrderBundle);
    }

    @Override
    public void onDepartureSelection() {
        if (mapFragment != null) {
            resetGeocodingState();
            mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapFragment.onVisibilityUpdated();
            AddressBeforeCreating departure = OrderController.getInstance().getDepartureAddress();
            if (departure != null && departure.withCoordinates()) {
                mapFragment.moveToSelectedAddress(AddressType.DEPARTURE);
            }
        }
        if (departurePanel != null) departurePanel.setVisibility(View.GONE);
        if (arrivalPanel != null) arrivalPanel.setVisibility(View.GONE);
        if (confirmView != null) confirmView.setVisibility(View.GONE);
        if (pinView != null) pinView.setPoint(0);
        prepareDepartureSelection();
        // Posted on a new Handler rather than uiHandler, 500 ms after the departure panels are
        // hidden.
        new Handler().postDelayed(this::showPinIfIdle, 500);
    }

    @Override
    public void onChecksDismissed() {
        mainMenuView.setControlsEnabled(true);
    }

    @Override
    public void onRefreshRequested() {
        closeWithResult();
    }

    protected void subscribeToCrewUpdates() {
        // Clears history and then the tile cache. Success is ignored, errors go to the error
        // reporter. The subscription is kept in disposables.
        tg.b_2 subscribeToCrewStates = HistoryProvider.getInstance().clearHistory().E(ph.a_2.b()).e(CacheableTileProvider.clearCache()).E(ph.a_2.b()).v(ph.a_2.b()).C(MainActivity::doNothing, ErrorReporter.getInstance()::report);
        disposables.a(subscribeToCrewStates);
    }

    @Override
    public void hidePinProgress() {
        LinkAnimations.animateVisibility(pinView, false, null);
    }

    @Override
    public void onMapMarkerClicked(MapMarker marker) {
        if (marker != null && mainMenuView != null) {
            Integer i = marker.getId();
            if (i != null) {
                // Positive ids belong to crews, negative ids to the special markers below.
                if (i > 0 && isOrderAvailable() && !OrderController.getInstance().isCrewSelectionLocked()) {
                    cancelPendingTimeout();
                    showSelectCrewDialog(i);
                    AnalyticsTracker.getInstance().logEvent("on_main_crew_select_on_map", new Bundle());
                    return;
                }
                switch (i) {
                    case -103:
                        // Stop, departure and arrival marker clicks are ignored in route mode.
                        if (!RouteManager.getInstance().isRouteMode()) {
                            removeMatchingAddress(marker);
                            mainMenuView.showStopSelection();
                            AnalyticsTracker.getInstance().trackStopMarkerClick();
                            AnalyticsTracker.getInstance().logEvent("on_stop_marker_click", new Bundle());
                        }
                        break;
                    case -108:
                        selectRouteStop(marker);
                        break;
                    case -105:
                        if (DebugSettings.getInstance().isRoadEventsEnabled()) showRoadEventDialog(marker);
                        break;
                    case -100:
                        if (!RouteManager.getInstance().isRouteMode()) {
                            onDepartureSelection();
                            mainMenuView.showDepartureSelection();
                            AnalyticsTracker.getInstance().trackDepartureMarkerClick();
                            AnalyticsTracker.getInstance().logEvent("on_departure_marker_click", new Bundle());
                        }
                        break;
                    case -101:
                        if (!RouteManager.getInstance().isRouteMode()) {
                            // The index must be stored before the arrival selection is shown, so
                            // the menu works on the clicked address.
                            int addressIndex = calculateSelectedAddressIndex(marker);
                            OrderController.getInstance().setSelectedAddressIndex(addressIndex);
                            onDeparturePinShown();
                            mainMenuView.showArrivalSelection();
                            AnalyticsTracker.getInstance().trackArrivalMarkerClick();
                            AnalyticsTracker.getInstance().logEvent("on_arrival_marker_click", new Bundle());
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onMapLongPress(MotionEvent e) {
        // Road event creation needs the debug flag, route transport and at least one road event
        // type. A null or empty type list disables it.
        if (DebugSettings.getInstance().isRoadEventsEnabled() && AppSettings.getInstance().isRouteTransportEnabled() && DebugSettings.getInstance().getRoadEventTypes() != null && DebugSettings.getInstance().getRoadEventTypes().size() > 0) {
            MapGeoPosition eventPosition = mapFragment.toMapPosition(e.getX(), e.getY());
            RoadEventCreateDialog dialog = new RoadEventCreateDialog();
            dialog.setListener(this);
            dialog.setPosition(eventPosition);
            dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onAddressIndexRequired(AddressIndex addressIndex) {
        if (mainMenuView != null) mainMenuView.showAddressIndex(addressIndex);
    }

    public boolean isPinMovable() {
        // With no menu yet, the pin counts as movable.
        return (mainMenuView == null || !mainMenuView.isPinLocked());
    }

    @Override
    public void onTripStarted() {
        loadCurrentOrder();
    }

    @Override
    protected void onPauseMainMenu() {
        if (mainMenuView != null) mainMenuView.pauseUpdates();
    }

    @Override
    protected void onAuctionPriceOutOfRange() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.AUCTION);
            mainMenuView.refresh();
        }
    }

    public boolean isOrderCreationInProgress() {
        return (mainMenuView != null && mainMenuView.isOrderCreationInProgress());
    }

    @Override
    public void onOrdersChanged() {
        updateBonusesView();
    }

    @Override
    public void animateCrewTypeSwitch(MainMenuButtonsView crewTypeButtonsView) {
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            // Skipped for bus crew types. The arrival panel joins the animation only when the
            // order has one.
            AnimationHelper.playCrewTypeSwitch(crewTypeButtonsView, departurePanel, OrderController.getInstance().hasArrivalPanel() ? arrivalPanel : null, AnimationHelper.withTranslation(AnimationHelper.fadeIn(crewTypeButtonsView.getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0));
        }
    }

    @Override
    protected void onEntranceConfirmedHook() {
        if (mainMenuView != null) {
            mainMenuView.hideEntranceInput();
            mainMenuView.refreshAddresses();
        }
    }

    public boolean isPreScreenShown() {
        return (mainMenuView != null && mainMenuView.isPreScreenShown());
    }

    @Override
    public void onOrderConfirmed() {
        // Resets to a fresh "now" order. The uncreated order is read after clearOrderState, and
        // its departure time is set to the current moment.
        addressChanged = true;
        OrderController.getInstance().clearOrderState();
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            uncreatedOrder.setDepartureTimeNow(true);
            uncreatedOrder.setDepartureTime(new Date());
            OrderController.getInstance().setUncreatedOrder(uncreatedOrder);
        }
        // Route selection is cleared before route mode is switched off and the manager is cleared.
        RouteManager.getInstance().setSelectedRoute(null);
        RouteManager.getInstance().setRouteMode(false);
        RouteManager.getInstance().clear();
        OrderController.getInstance().setNeedsRefresh(true);
        OrderController.getInstance().getUncreatedOrder().setDepartureTimeNow(true);
        OrderController.getInstance().getUncreatedOrder().setDepartureTime(new Date());
        ListCrewTypes response = getCrewTypesList();
        List<CrewType> crewTypes = response != null ? response.getCrewTypes() : null;
        // The first crew type becomes current only when the list is non-empty, its first entry is
        // not null and the menu exists. Otherwise the current type is kept.
        if (crewTypes != null && !crewTypes.isEmpty()) {
            CrewType firstType = crewTypes.get(0);
            if (firstType != null && mainMenuView != null) {
                mainMenuView.setSwitchClicked(true);
                CrewTypeManager.getInstance().setCurrentCrewType(firstType);
                refreshCrewTypes();
                JaldaToController.getInstance().setActive(false);
                mainMenuView.selectCrewType(firstType);
            }
        }
        if (mapFragment != null) {
            // Map moves select the departure only when there is no order or it has at most one
            // address.
            if (uncreatedOrder == null || uncreatedOrder.getAddresses().size() <= 1) {
                mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            }
            mapFragment.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            mapFragment.setTouchedByUser(false);
            mapFragment.onVisibilityUpdated();
        }
        if (pinView != null) {
            // The pin is raised while an order is being created and dropped on the pre-screen. In
            // any other state it is left as is.
            if (isOrderCreationInProgress()) {
                if (!pinView.isRaised()) pinView.raise(false);
            } else if (isPreScreenShown()) {
                if (pinView.isRaised()) pinView.drop(null);
            }
        }
        if (OrderController.getInstance().isMapSelectionEnabled() && !CrewTypeManager.getInstance().isMapControlsHidden()) LinkAnimations.animateVisibility(pinView, true, null);
        updateBonusesView();
    }

    @Override
    protected void onBecomeDriverClick() {
        if (mainMenuView != null) mainMenuView.showSelectionStep(SelectionStep.BECOME_DRIVER);
    }

    @Override
    protected void onEntranceRequired() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenuView.setNeedToUseAnimation(true);
            mainMenuView.refresh();
        }
    }

    @Override
    public void openCurrentOrders() {
        OrderController.getInstance().markOrdersViewed();
        CurrentOrdersActivity.start(this, getOrdersSource());
    }

    @Override
    protected void onStartPinDelayed() {
        if (OrderController.getInstance().hasArrivalPanel() && isPreScreenShown()) {
            AddressBeforeCreating address = OrderController.getInstance().getDepartureAddress();
            // The pin is dropped only if the departure already has coordinates.
            if (pinView.isRaised() && address != null && address.withCoordinates()) {
                pinView.drop(this::resetPin);
            }
        }
        // pendingRunnable is posted only while the menu waits for start.
        if (mainMenuView != null && mainMenuView.isWaitingForStart()) uiHandler.postDelayed(pendingRunnable, 500);
    }

    @Override
    protected void onAgreementAcceptedHook() {
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        // The agreement opens only for crew types that use a client agreement and have a non-empty
        // offer URL.
        if (mainMenuView != null && crewType != null && crewType.isUseClientAgreement() && crewType.getAgreementOfferUrl() != null && !crewType.getAgreementOfferUrl().isEmpty()) {
            String agreementUrl = crewType.getAgreementOfferUrl();
            if (agreementUrl != null && !agreementUrl.isEmpty())
                ExternalLinkOpener.open(this, agreementUrl, ErrorReporter.getInstance());
            else showToast(R.string.download_agreement_error);
        }
    }

    public boolean isSelectionPending() {
        return (mainMenuView != null && mainMenuView.isSelectionPending());
    }

    @Override
    public void onCallClick() {
        String phone = DistanceSettings.getInstance().getDispatcherPhone();
        // With no dispatcher phone nothing is dialled and the screen stays open.
        if (!TextUtils.isEmpty(phone)) {
            PhoneDialer.dial(this, phone);
            closeWithResult();
        }
    }

    @Override
    protected void onPinAlignment() {
        // Raising is skipped when the pin is already up, so repeated alignment does not re-animate
        // it.
        if (pinView.isRaised()) {
            return;
        }
        pinView.raise(false);
    }

    @Override
    public void onPaymentsAddRequested() {
        super.onPaymentsAddRequested();
    }

    public void onDataRefreshed() {
        if (mainMenuView != null) {
            mainMenuView.reloadData();
        }
    }

    @Override
    public void onAddressTypeChanged(AddressType type, String address) {
        // Only a non-departure address with empty text counts as missing. The departure never
        // does.
        addressMissing = type != AddressType.DEPARTURE && TextUtils.isEmpty(address);
    }

    @Override
    public void onCancelOrder() {
        cancelOrder();
    }

    @Override
    public void onLocationChanged() {
        // Set on every location update, even when no centring happens.
        destinationPending = true;
        // Centring happens at most once: only before the first centring, only if the user has not
        // set the departure, and only while a location is awaited.
        if (!cityCentered && !OrderController.getInstance().isDepartureSetByUser()) {
            LocationManager locationManager = LocationManager.getInstance();
            if (locationManager.isWaitingForLocation()) {
                // The wait flag is cleared even if no last location exists, so a missing location
                // ends the wait without centring.
                locationManager.setWaitingForLocation(false);
                Location location = locationManager.getLastLocation();
                if (location != null) {
                    MapGeoPosition locationPosition = new MapGeoPosition(location.getLatitude(), location.getLongitude());
                    cityCentered = true;
                    locationManager.setWaitingForLocation(false);
                    // One map type moves the camera after 500 ms. The other geocodes the position
                    // directly.
                    if (isYandexMap()) new Handler().postDelayed(() -> moveToPosition(locationPosition), 500);
                    else scheduleGeocode(locationPosition);
                }
            }
        }
    }
    @Override
    public void hideOrderButton() {
        orderButton.setVisibility(View.GONE);
    }

    @Override
    public void onPaymentMethodsOpen() {
        super.onPaymentMethodsOpen();
        if (mainMenuView != null) {
            mainMenuView.showSelectionStep(SelectionStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    public boolean isOrderDisplayed() {
        return (mainMenuView != null && mainMenuView.isOrderDisplayed());
    }

    @Override
    public void onAddressCleared() {
        // Addresses are cleared only when the menu exists. The map fragment is then used without
        // its own check.
        if (mainMenuView != null) {
            OrderController.getInstance().clearAddresses();
            mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapFragment.onVisibilityUpdated();
        }
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenuView.refresh();
        }
        if (pinView != null) pinView.setPoint(0);
        // After clearing, everything is reset to departure selection: display type, pin point, map
        // and bottom layout.
        updateMapForAddressType(AddressType.DEPARTURE);
        updatePinVisibility();
        updateBottomLayoutVisibility();
        resetSelectionState();
    }

    @Override
    public void onPhoneDialCancelled() {
        if (rootLayout != null) hideMessage(rootLayout);
        if (mainMenuView != null) mainMenuView.hidePhoneInput();
    }

    public void refreshCrewTypes() {
        if (mainMenuView != null) {
            mainMenuView.reloadCrewTypes();
        }
    }

    @Override
    public void onBottomPaddingChanged() {
        if (mapFragment != null && mainMenuView != null) {
            mapFragment.setBottomPadding(mainMenuView.getChildViewsHeight());
            mapFragment.onVisibilityUpdated();
        }
    }


    @Override
    public void onPhoneDialConfirmed() {
        if (rootLayout != null) hideMessage(rootLayout);
        if (mainMenuView != null) mainMenuView.showSelectionStep(SelectionStep.ADDING_PHONE);
    }

    @Override
    public void loadRouteTransport() {
        // Loads only when route transport is enabled in settings and the client info allows it.
        if (AppSettings.getInstance().isRouteTransportEnabled()) {
            ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
            if (info != null && info.isUseRouteTransport()) {
                RouteManager routeManager = RouteManager.getInstance();
                // The loading state is shown first, earlier preliminary requests are dropped and
                // the provider is reset before the new subscription starts.
                showRouteTransportLoading();
                disposePreliminaryRequests();
                RouteTransportProvider.getInstance().reset();
                // Results go to onRouteTransportLoaded and failures to onRouteTransportError, both
                // with this activity.
                tg.b_2 routesSub = RouteTransportProvider.getInstance().observeRouteTransport().m(routes -> toRouteCount(routeManager, (List) routes)).D(ph.a_2.b()).f(500, TimeUnit.MILLISECONDS).u(sg.a_2.a())
                        .l(count -> shouldLoadRoutes(this, (Integer) count))
                        .y(ph.a_2.b()).i(count -> requestRoutes(routeManager, (Integer) count)).i(routes -> requestStops(routeManager, (List) routes)).i(routes -> requestTransport(routeManager, (List) routes)).q(sg.a_2.a())
                        .v(routes -> onRouteTransportLoaded(this, routeManager, (List) routes),
                                throwable -> onRouteTransportError(this, (Throwable) throwable));
                // Kept so the route loading subscription is released with the others.
                disposables.a(routesSub);
            }
        }
    }

    public void animateViewScale(View view, boolean visible) {
        // Scales between 0 and 1 over 250 ms. The animator starts on its own without an explicit
        // start call.
        if (visible) view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250);
        else view.animate().scaleX(0f).scaleY(0f).setDuration(250);
    }

    @Override
    public void onDismissed() {
        if (mapFragment != null) mapFragment.onVisibilityUpdated();
    }

    @Override
    protected OrdersHistoryActivity.FinishCallback createBackCallback() {
        // When the history screen finishes, the map state is refreshed.
        return () -> refreshMapState();
    }

    @Override
    public void onScreenReturned() {
        // The panel translation and the crews button margin both use the same crew type height, so
        // they stay aligned.
        LinkAnimations.animateTranslation(departurePanel, computeCrewTypeHeight());
        setCrewsButtonMargin(computeCrewTypeHeight());
        setPanelsVisibility(true);
    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void onShowError(int message) {
        showMessage(rootLayout, message, false);
    }

}
