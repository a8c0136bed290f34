package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.jaldato.JaldaToController;
import com.google.gson.Gson;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimator;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import java.util.Date;
import java.util.List;

import ib.NewsFeed;

import ma.AppSettings;

import nb.LocationManager;

import pc.FeatureFlags;

import qg.n_2;

import qh.b_2;

import ra.ClientInfoManager;

import app.dialog.BlackListDialog;
import app.dialog.CrewSelectionDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;

import tf.BaseMenuView;

import ua.CrewTypeManager;

import va.CrewListStorage;

import vb.NewsSettings;

import xc.RouteManager;

import yf.AddressType;
import yf.DisplayingType;
import yf.MarkersDisplayingType;
import yf.SelectionStep;

import app.order.OrderController;

public class MainActivity extends OrderChecksActivity
        implements MainMenuView.MainMenuListener, AbstractOrderMapView.MapListener,
        MapViewTouchableLayer.TouchListener, RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener, BaseMenuView, CrewSelectionDialog.SelectCrewListener, PositionListener.ResultDialogListener, GpsStateChangeReceiver.StateChangeListener, CrewTypesSwitch.Listener {

    private final tg.a_2 disposables = new tg.a_2();
    private AbstractOrderMapView mapFragment;
    private ImageView centerMarkerImage;
    private ConstraintLayout arrivalPanel;
    private CrewTypesSwitch crewTypesSwitch;
    private ConstraintLayout bonusesLayout;

    private PinView pinView;

    private GpsStateChangeReceiver gpsStateReceiver;
    private boolean addressChanged;

    private MainMenuView mainMenuView;

    private Button orderButton;
    private ConstraintLayout departurePanel;

    private boolean addressSelecting;

    private CityInfo pendingCity;
    private View bottomBarView;

    private boolean isLoadingCrews;

    private int crewCount;
    private int extraCrewCount;

    private Handler uiHandler;
    private Runnable pendingRunnable;
    private Runnable afterRunnable;
    private Runnable pinRunnable;
    private Runnable cancelRunnable;

    private tg.b_2 crewSubscription;

    private boolean firstLoad = false;
    private Handler pinHandler;
    private Handler clearHandler;
    private Runnable clearRunnable;
    private final b_2 crewTypeRelay = b_2.n0();
    private View confirmView;

    @Override
    protected void onStart() {
        super.onStart();
        subscribeToMenuState();

        scheduleDelayedRestore();

        // Stored data is loaded only with the required permissions. The last address is restored
        // regardless.
        if (hasRequiredPermissions()) {
            loadStoredData();
        }

        restoreLastAddress();
        updateShortcuts();

        refreshOrderState();

        registerGlobalLayoutListener();
        registerGpsReceiver();

        setupMainScreen();

        if (mapFragment != null) {
            mapFragment.refreshMap();
            mapFragment.subscribeOrderChanges();

            // Marker mode is chosen only outside route mode. A pending selection takes precedence
            // over the pre-screen.
            if (!RouteManager.getInstance().isEnabled()) {
                if (isSelectionPending()) {
                    mapFragment.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                } else if (isPreScreenShown()) {
                    mapFragment.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                }

                // Route updates start only once a destination exists.
                if (!OrderController.getInstance().isDestinationEmpty()) {
                    mapFragment.enableRouteUpdates();
                }

                mapFragment.onVisibilityUpdated();
            }
        }

        // The arrival panel is shown only when ordering is allowed, crew types are neither loaded
        // nor busy, and special transport destinations are off.
        if (isOrderAllowed() && !CrewTypeManager.getInstance().isLoaded() && !JaldaToController.getInstance().isDestinationsEnabled() && !CrewTypeManager.getInstance().isBusy()) {
            arrivalPanel.setVisibility(View.VISIBLE);
        } else {
            arrivalPanel.setVisibility(View.GONE);
        }

        // The news screen opens only when all three settings allow it, checked against the current
        // time.
        if (NewsSettings.getInstance().isEnabled() && NewsFeed.getInstance().isAvailable(new Date()) && AppSettings.getInstance().isNewsAllowed()) {
            NewsActivity.start(this, true, 1, -1, true);
        }

        logMainScreenMode();
        loadReferralCode();

        if (mainMenuView != null) {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

            if (crewType != null) {
                // Destinations mode follows the selected crew type's special transport flag. With
                // no crew type selected, the mode is left unchanged.
                JaldaToController sod = JaldaToController.getInstance();
                sod.setDestinationsEnabled(crewType.isJaldaTo());
            }

            // The bus display falls back to NOTHING_SELECTED only outside route mode, and only
            // when the selected type is neither bus nor special transport. With no selected type,
            // the display is kept.
            if (mainMenuView.getDisplayingType() == DisplayingType.BUS_SELECTED && !RouteManager.getInstance().isEnabled()) {
                if (crewType != null && !crewType.isBusType() && !crewType.isJaldaTo())
                    mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            }

            mainMenuView.refreshView();
        }

        // This runs after the flag is applied above, so the pin reflects the crew type just
        // selected.
        if (JaldaToController.getInstance().isDestinationsEnabled()) {
            pinView.setVisible(false);
        }

        finishStart();
    }

    @Override
    public void onStateChanged(boolean newState) {
        // The UI reacts only when the reported state differs from the receiver's current one, so
        // repeated broadcasts with the same state are ignored. The no-GPS banner is the inverse of
        // the GPS state.
        if (gpsStateReceiver != null && newState != gpsStateReceiver.isEnabled()) {
            setNoGpsVisible(!newState);
            updatePointerIcons(newState);
        }
    }

    @Override
    protected void onStop() {
        // This mirrors registerGpsReceiver in onStart.
        unregisterGpsReceiver();

        if (mapFragment != null) {
            mapFragment.cancelOrderSubscription();
            mapFragment.cancelGeocoding();
            mapFragment.resetMap();
        }

        if (crewSubscription != null && !crewSubscription.j()) {
            crewSubscription.f();
            crewSubscription = null;
        }

        // The base class stops last, after the receiver, map work and crew subscription are
        // released.
        super.onStop();
    }

    @Override
    public boolean checkPaymentAvailable() {
        // Without an auth token, the NO_MAIL_ERROR dialog is shown and false is returned. The
        // caller must not continue with payment.
        if (hasAuthToken()) {
            return true;
        }

        PositionListener dialog = new PositionListener(PositionListener.ResultType.NO_MAIL_ERROR);
        dialog.setListener(MainActivity.this);
        dialog.show(getSupportFragmentManager(), null, this);
        return false;
    }

    @Override
    public void setDeparturePanelVisible(boolean needVisible) {
        OrderController orderController = OrderController.getInstance();

        // Both operands are always evaluated. The panel is visible only when requested and no
        // destination has been entered yet.
        departurePanel.setVisibility((needVisible & orderController.isDestinationEmpty()) ? View.VISIBLE : View.GONE);
    }

    public void setPanelsVisibility(boolean visible) {
        // Only currently visible views are animated. The arrival panel is included only when an
        // entrance is required.
        if (departurePanel.getVisibility() == View.VISIBLE) {
            animateViewScale(departurePanel, visible);
        }

        if (routePanel.getVisibility() == View.VISIBLE) {
            animateViewScale(routePanel, visible);
        }

        if (bottomBarView.getVisibility() == View.VISIBLE) {
            animateViewScale(bottomBarView, visible);
        }

        if (confirmView.getVisibility() == View.VISIBLE) {
            animateViewScale(confirmView, visible);
        }

        if (OrderController.getInstance().isEntranceRequired() && arrivalPanel.getVisibility() == View.VISIBLE) {
            animateViewScale(arrivalPanel, visible);
        }

        if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
            animateViewScale(crewTypesSwitch, visible);
        }

        if (bonusesLayout.getVisibility() == View.VISIBLE) {
            animateViewScale(bonusesLayout, visible);
        }
    }

    public void updatePinPosition() {
        if (isSelectionPending()) {
            // The pending runnable is dropped before the pin is shown again, so it cannot fire
            // during the selection.
            uiHandler.removeCallbacks(pendingRunnable);

            if (pinView != null && !pinView.isIdle()) {
                pinView.setPinVisible(true, this::hidePinIfNeeded);
            }
        } else if (isPreScreenShown()) {
            // Each call posts another independent callback after 1750 ms, and none of them is
            // cancelled here.
            new Handler().postDelayed(this::waitForPinIdle, 1750);
        }
    }

    @Override
    public void onPaymentOptionSelected(boolean isInvoiceType, boolean authorizationRequired) {
        // An authorization requirement takes precedence over the invoice and payment option paths.
        if (authorizationRequired) {
            if (mainMenuView != null) {
                AuthActivity.open(this, false);
                mainMenuView.setSelectionStep(SelectionStep.NOTHING_SELECTED);
            }
        } else if (isInvoiceType) {
            if (mapFragment != null) {
                double sum = mainMenuView.getInvoiceRequestValue();

                ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
                if (clientInfo != null) {
                    // An invoice is requested only for a positive sum and a known client. A sum of
                    // 0 or a negative sum does nothing.
                    if (sum > 0) {
                        createInvoice(new CreateInvoiceParam(clientInfo.getId(), sum));
                    }
                }
            }
        } else {
            if (mainMenuView != null) {
                mainMenuView.clearPaymentOptions();
                mainMenuView.setSelectionStep(SelectionStep.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    public void setRouteChanged(boolean changed) {
        this.addressChanged = changed;
    }

    @Override
    public void onOrderCreated() {
        addressChanged = true;

        // Route mode is fully reset so the next order starts from the first address without a
        // selected route.
        OrderController.getInstance().restoreFirstAddress();

        RouteManager.getInstance().setSelectedRoute(null);
        RouteManager.getInstance().setEnabled(false);
        RouteManager.getInstance().clearRoute();

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        CrewType crewType = CrewTypeManager.getInstance().findCrewTypeFor(clientInfo);

        // Destinations mode is enabled and the crew type applied only when a type matches the
        // client and the menu exists.
        if (crewType != null && mainMenuView != null) {
            refreshCrewTypes();

            JaldaToController.getInstance().setDestinationsEnabled(true);
            mainMenuView.applyCrewType(crewType);
        }

        if (mapFragment != null) {
            mapFragment.setTouchedByUser(false);
        }

        if (pinView != null && !pinView.isIdle()) {
            pinView.setPinVisible(true, null);
        }

        updateBonusesView();
    }

    @Override
    protected void onResumeChecks() {
        if (canResumeChecks()) {
            setOrderButtonEnabled(true);

            // A pending crew type change is pushed to crewTypeRelay only after the resume checks
            // pass.
            if (CrewTypeManager.getInstance().hasPendingChange()) {
                crewTypeRelay.b(Boolean.TRUE);
            }
        }
    }

    @Override
    public void subscribeOrderPreliminary() {
        preliminarySubscription = createPreliminarySubscription();

        // Address editing stays disabled while the preliminary subscription runs.
        mainMenuView.setAddressEnabled(false);

        tg.b_2 subscription = AppSettings.getInstance().getNewsFlow().D(ph.a_2.b()).u(sg.a_2.a()).l(it -> checkAuthorized(MainActivity.this, (Boolean) it)).q(ph.a_2.b()).i(flag -> handleFlag((Boolean) flag)).i(news -> handleNews((Boolean) news)).i(crewTypes -> handleCrewList(this, (List) crewTypes)).i(timezone -> applyTimezone(this, (TaxophoneTimeZone) timezone)).q(sg.a_2.a()).v(preliminaryInfo -> onPreliminaryInfo(this, (OrderPreliminaryInfo) preliminaryInfo), throwable -> handleError(this, (Throwable) throwable));

        disposables.a(subscription);
    }

    @Override
    public void setStopEditedFlag(boolean stopEdited) {
        if (mapFragment != null) {
            mapFragment.setStopEditedNow(stopEdited);
        }
    }

    @Override
    public void updateBottomPanel() {
        disposeDataSubscription();
        disposePreliminaryRequests();
        refreshCrewState();

        int crewCountTotal = crewCount + extraCrewCount;
        boolean specialAvailable = JaldaToController.getInstance().isJaldaToAvailable();
        // The bottom bar always shows when special transport is available. Otherwise it hides only
        // when the combined count is zero or below. For example, 0 + 0 hides it, while 0 + 2 shows
        // it.
        bottomBarView.setVisibility(specialAvailable ? View.VISIBLE : (crewCountTotal <= 0 ? View.GONE : View.VISIBLE));

        onCrewTypeChanged(CrewTypeManager.getInstance().getSelectedCrewType());
        updateCrewTypesSwitch();
        updateBonusesView();
    }

    @Override
    public void onCrewTypeSelected(CrewTypesSwitch.Selection selection) {
        if (crewTypesSwitch != null && selection != null) {
            crewTypesSwitch.setSelection(selection);
            crewTypesSwitch.refresh();
        }
    }

    @Override
    public void onInvoiceValueEntered(double value) {
        // Without an auth token, nothing is created and the dialog explains why.
        if (!hasAuthToken()) {
            PositionListener dialog = new PositionListener(PositionListener.ResultType.NO_MAIL_ERROR);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), null, this);
            return;
        }

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        if (clientInfo != null) {
            // Same rule as the menu path: a positive value and a known client are both required.
            if (value > 0) {
                createInvoice(new CreateInvoiceParam(clientInfo.getId(), value));
            }
        }
    }

    @Override
    public void moveToCurrentLocation() {
        Location lastLocation = LocationManager.getInstance().getLastLocation();

        // A fix with latitude or longitude exactly 0 is treated like having no fix at all. A fresh
        // location is then requested, but only outside route mode. In route mode the camera stays
        // where it is.
        if (lastLocation == null || lastLocation.getLongitude() == 0 || lastLocation.getLatitude() == 0) {
            if (!RouteManager.getInstance().isEnabled()) {
                LocationActivity.LocationListener listener = createLocationListener();
                requestLocationUpdate(listener, true);
            }
        } else if (mapFragment != null) {
            MapGeoPosition geoPosition = new MapGeoPosition(lastLocation.getLatitude(), lastLocation.getLongitude());
            mapFragment.moveCamera(geoPosition, true);
        }
    }

    public void refreshRouteState() {
        List crewTypes = CrewListStorage.getInstance().getCrewTypeList();

        // The pin position is reset only when a non-empty crew type list is stored.
        if (crewTypes != null && !crewTypes.isEmpty()) {
            pinView.resetPosition();
        }

        if (isSelectionPending() || isPreScreenShown()) {
            // The selection is cleared and panels hidden only on the first pass. firstLoad is
            // never set back to false in this class.
            if (!firstLoad) {
                mainMenuView.clearCrewSelection();
                setPanelsVisibility(false);
            }

            firstLoad = true;
            uiHandler.removeCallbacks(pendingRunnable);
        }

        if (!pinView.isIdle()) {
            pinView.setVisible(true);
        }
    }

    @Override
    public void onClosed() {
        // The destination request is dropped before tariffs reload.
        disposeDestinationRequest();
        loadTariffs();
    }

    public void showJaldaToOptions() {
        mainMenuView.setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        mainMenuView.refresh();
    }

    @Override
    public void onCitySelected(CityInfo cityInfo) {
        // While an order is displayed, the city is only kept in pendingCity. No cache, selection
        // or city info is touched.
        if (isOrderDisplayed()) {
            if (!isOrderDisplayed()) {
                if (!isLocationValid()) {
                    if (pinView != null) {
                        pinView.setPoint(4);
                        pinView.refresh();
                    }
                } else {
                    if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.refresh();
                    }
                }
            }

            pendingCity = cityInfo;
        } else {
            if (isCityValid(cityInfo)) {
                cityInfo = findMatchingCity(cityInfo);
                CrewTypeManager.getInstance().clearCache();

                CityInfo existingCity = findCityInfo(cityInfo);

                if (existingCity != null) {
                    CrewTypeManager.getInstance().clearSelection();

                    // A valid name shows the change dialog. Otherwise the existing city info is
                    // saved directly.
                    if (isCityNameValid(existingCity.getName())) {
                        showCityChangeDialog(cityInfo);
                    } else {
                        saveCityInfo(existingCity);
                    }

                    if (mainMenuView != null) {
                        mainMenuView.refresh();
                    }

                    if (!isOrderDisplayed()) {
                        if (!isLocationValid()) {
                            if (pinView != null) {
                                pinView.setPoint(4);
                                pinView.refresh();
                            }
                        } else {
                            if (pinView != null) {
                                pinView.setPoint(0);
                                pinView.refresh();
                            }
                        }
                    }
                } else if (isCityAvailable(cityInfo)) {
                    if (!isOrderDisplayed()) {
                        if (!isLocationValid()) {
                            if (pinView != null) {
                                pinView.setPoint(4);
                                pinView.refresh();
                            }
                        } else {
                            if (pinView != null) {
                                pinView.setPoint(0);
                                pinView.refresh();
                            }
                        }
                    }

                    if (mainMenuView != null) {
                        mainMenuView.refresh();
                    }
                }
            } else {
                if (!isOrderDisplayed()) {
                    if (!isLocationValid()) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.refresh();
                        }
                    }
                }

                pendingCity = cityInfo;
            }
        }

        ListCrewTypes crewTypes = CrewTypeManager.getInstance().getCrewTypes();

        if (crewTypes != null) {
            List<CrewType> list = crewTypes.getCrewTypes();

            // A lone crew type that is hidden is removed, so it is not left as the only option.
            if (list != null && list.size() == 1) {
                CrewType crewType = list.get(0);

                if (crewType != null && crewType.isHidden()) {
                    CrewTypeManager.getInstance().removeHiddenCrewType();
                }
            }
        }

        // Any update still queued from an earlier city selection is cancelled first. Only the last
        // selection within 150 ms reaches updateCrewType.
        if (clearHandler != null) {
            if (clearRunnable != null) {
                clearHandler.removeCallbacks(clearRunnable);
                clearHandler = null;
                clearRunnable = null;
            }
        }

        // Debounce the crew type update after a city change
        clearHandler = new Handler();
        clearRunnable = this::updateCrewType;
        clearHandler.postDelayed(clearRunnable, 150);
    }

    @Override
    public void onOrderTypeChanged(boolean isFirst) {
        // The non-short-circuit & evaluates every getter on each call. The panel shows only if all
        // six conditions hold, which is stricter than the check in onStart: it also needs isFirst
        // and an order creation in progress.
        boolean allowed = isFirst & isOrderAllowed() & isOrderCreationInProgress() & !CrewTypeManager.getInstance().isBusy() & !CrewTypeManager.getInstance().isLoaded() & !JaldaToController.getInstance().isDestinationsEnabled();

        arrivalPanel.setVisibility(allowed ? View.VISIBLE : View.GONE);

        if (mapFragment != null) {
            mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    @Override
    public void animateToCrewTypes(View menuTabsLayout, View menuOrderButton, View menuView, View[] additionalViews, View bonuses, View invite, int viewCount, int duration, ViewAnimator.AnimationEndListener endListener) {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

        // Nothing is animated for bus types or when no crew type is selected, and endListener is
        // not called then.
        if (crewType != null && !crewType.isBusType()) {
            AnimationHelper.animateCrewTypes(menuTabsLayout, menuOrderButton, menuView, additionalViews, hasBonusesView() ? bonuses : null, hasBonusesView() ? invite : null, departurePanel, OrderController.getInstance().isEntranceRequired() ? arrivalPanel : null, viewCount, duration, AnimationHelper.computeHeightOffset(AnimationHelper.wrapGroup(mainMenuView.getTabsAndButtonView().getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0), wrapAnimation(hasBonusesView() ? bonuses : null, hasBonusesView() ? invite : null, endListener));
        }
    }

    public void resetCrewTypeView() {
        if (mainMenuView != null) {
            mainMenuView.resetCrewTypeView();
        }
    }

    @Override
    public void onShown() {
        if (mapFragment != null) {
            mapFragment.onVisibilityUpdated();
        }
    }

    public void resetAddressFlag() {
        addressSelecting = false;
    }

    @Override
    public void onRouteTransportEnabled() {
        addressChanged = true;

        if (mapFragment != null) {
            mapFragment.setTouchedByUser(false);
        }

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        // Route transport is enabled only for clients using it. Without a client, nothing here
        // changes.
        if (clientInfo != null && clientInfo.isUseRouteTransport()) {
            RouteManager.getInstance().setEnabled(true);

            refreshMap();

            if (mainMenuView != null) {
                mainMenuView.clearRouteTransport();

                // This is checked after clearRouteTransport. Both branches request route data for
                // the selected crew type, but only this one also loads route transport.
                if (mainMenuView.hasRouteTransport()) {
                    mainMenuView.setNeedToLoadRouteTransport(true);

                    CrewTypeManager sod = CrewTypeManager.getInstance();
                    mainMenuView.loadRouteData(sod.getSelectedCrewTypeId());

                    loadRouteTransport();
                } else {
                    mainMenuView.setNeedToLoadRouteTransport(true);

                    CrewTypeManager sod = CrewTypeManager.getInstance();
                    mainMenuView.loadRouteData(sod.getSelectedCrewTypeId());
                }
            }

            updateBonusesView();
        }
    }

    @Override
    public void onDestinationSelecting() {
        if (mapFragment != null) {
            resetGeocodingState();
            mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapFragment.onVisibilityUpdated();

            int index = OrderController.getInstance().getSelectedIndex();
            AddressBeforeCreating address = OrderController.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(index);

            // The camera moves only if the address at the selected index exists and has
            // coordinates.
            if (address != null && address.withCoordinates()) {
                mapFragment.moveToSelectedAddress(AddressType.ARRIVAL);
            }
        }

        if (departurePanel != null) {
            departurePanel.setVisibility(android.view.View.GONE);
        }

        if (arrivalPanel != null) {
            arrivalPanel.setVisibility(android.view.View.GONE);
        }

        if (confirmView != null) {
            confirmView.setVisibility(android.view.View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(2);
        }

        refreshMapIfVisible();
    }

    public void saveAddressBeforeCreating() {
        // Flags are reset even when there is no departure address. addressSelecting is cleared in
        // both cases.
        FeatureFlags.getInstance().reset();

        AddressBeforeCreating address = OrderController.getInstance().getDepartureAddress();

        if (address != null) {
            Gson gson = new Gson();

            // The departure address is stored as JSON through Gson.
            String json = gson.toJson(address);

            saveAddressJson(json);
        }

        addressSelecting = false;
    }

    @Override
    public void onLoadingStarted() {
        mainMenuView.setLoadingState(true);
        // onLoadingFinished does not re-enable the order button.
        orderButton.setEnabled(false);
    }

    @Override
    public void onLoadingFinished() {
        if (mainMenuView != null) {
            mainMenuView.setLoadingState(false);
            // A new handler is created on every call and the fields are overwritten. Only the
            // latest runnable remains reachable for removal.
            pinHandler = new Handler();
            pinRunnable = this::resetPinIfNeeded;
            pinHandler.postDelayed(pinRunnable, 2000);
        }
    }

    @Override
    public void animateHidePanels(View menuTabsLayout, View menuOrderButton, View menuView, View[] additionalViews, View bonuses, View invite, int viewCount, ViewAnimator.AnimationEndListener endListener) {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

        // Same rule as animateToCrewTypes: bus types and a missing selection skip the animation
        // and the listener.
        if (crewType != null && !crewType.isBusType()) {
            AnimationHelper.hidePanels(menuTabsLayout, menuOrderButton, menuView, additionalViews, hasBonusesView() ? bonuses : null, hasBonusesView() ? invite : null, departurePanel, OrderController.getInstance().isEntranceRequired() ? arrivalPanel : null, mainMenuView.getMenuTabsAndButtonView(), viewCount, AnimationHelper.computeHeightOffset(AnimationHelper.wrapGroup(mainMenuView.getTabsAndButtonView().getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0), wrapReverseAnimation(hasBonusesView() ? bonuses : null, hasBonusesView() ? invite : null, endListener));
        }
    }
}
