package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthManager;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCreator;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderRequest;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import com.zenrenix.taxophone.view.activities.base.LocationActivity;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import clients.ClientInfoManager;

import common.CollectionUtils;
import common.DeviceUtils;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import app.dialog.BlackListDialog;
import dialogs.CrewSelectionDialog;
import app.dialog.InsufficientFundsDialog;
import dialogs.OrderErrorDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import dialogs.RoadEventViewDialog;

import errors.ErrorReporter;

import location.LocationManager;

import mapmodels.AddressType;
import mapmodels.DisplayingType;
import mapmodels.MapMarker;
import mapmodels.MarkersDisplayingType;
import mapmodels.SelectionStep;
import mapmodels.StopMarker;

import menu.BaseMenuView;

import app.order.OrderController;

import roadevents.RoadEventsManager;

import routes.RouteManager;

import search.AddressSearchState;

import settings.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import qg.n_2;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
        RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener,
        BaseMenuView, CrewSelectionDialog.SelectCrewListener, PositionListener.ResultDialogListener,
        GpsStateChangeReceiver.Listener, CrewTypesSwitch.CrewTypesListener {

    /**
     * These two fields are static, so they outlive this activity instance and are shared with any
     * later instance.
     */
    private static boolean orderInProgress = false;
    private static RouteInfo pendingRouteInfo;
    private CityInfo pendingCity;
    private AbstractOrderMapView mapFragment;
    private boolean addressSelecting;
    private MainMenuView mainMenuView;
    private FrameLayout mapContainer;
    private CrewTypesSwitch crewTypesSwitch;
    private View confirmView;
    private TextView crewCountText2;
    private ConstraintLayout departurePanel;
    private ConstraintLayout arrivalPanel;
    private PinView pinView;
    private Button orderButton;
    private CrewSelectionDialog bottomSheet;
    private ImageView centerMarkerImage;
    private ImageView currentLocationHoverImage;
    private Runnable pendingAction;
    private tg.b_2 subscription;
    private Runnable delayedAction;
    private Handler handler;
    private boolean isLoadingCrews;
    private int crewCount = 0;
    private final tg.a_2 disposables = new tg.a_2();

    private void updateCrewCount() {
        // Nothing is updated while ordering is unavailable. A null crew list shows "0" and leaves
        // the padding unchanged.
        if (!isOrderAvailable()) {
            return;
        }

        List normalCrews = filterNormalCrews(AppSettings.getInstance().getCrews());

        if (normalCrews == null) {
            crewCountText2.setText("0");
            return;
        }

        // For a hidden crew type only crews matching it are counted.
        if (isHiddenCrewType()) {
            List filteredCrews = filterByCrewType(normalCrews);
            crewCountText2.setText(String.valueOf(filteredCrews.size()));
        } else {
            crewCountText2.setText(String.valueOf(normalCrews.size()));
        }

        // Padding is chosen from the unfiltered count, not the number displayed: 12 normal crews
        // filtered down to 3 show "3" but get micro_margin padding. Below 10 means a one-digit
        // count.
        if (normalCrews.size() < 10) {
            int padding = (int)this.getResources().getDimension(R.dimen.smallest_margin);
            crewCountText2.setPadding(padding, 0, padding, 0);
        } else {
            int padding = (int)this.getResources().getDimension(R.dimen.micro_margin);
            crewCountText2.setPadding(padding, 0, padding, 0);
        }
    }

    @Nullable
    private ListCrewTypes getCrewTypesList(){
        ListCrewTypes types = CrewTypeManager.getInstance().getListCrewTypes();
        if (types != null) {
            // An empty list is replaced by a single placeholder type
            if (CollectionUtils.isEmpty(types.getCrewTypes())) {
                ArrayList<CrewType> newCrews = new ArrayList<>();
                newCrews.add(new FakeCrewType());
                types = new ListCrewTypes(types.getTimestamp(), newCrews);
            } else {
                // A list holding only a special transport type gets the hidden base type prepended
                // when special transport is allowed. The result has exactly two entries, base
                // first, and keeps the original timestamp. In every other case the manager's list
                // is returned unchanged, or null when it has none.
                if(types.getCrewTypes().size() == 1) {
                    CrewType type = (CrewType) types.getCrewTypes().get(0);
                    if(type != null && type.isJaldaTo() && isJaldaToAllowed()) {
                        CrewType crewType = CrewTypeManager.getInstance().getBaseCrewType(null);
                        if(crewType != null && crewType.isHidden()) {
                            ArrayList<CrewType> newCrews = new ArrayList<>();
                            newCrews.add(crewType);
                            newCrews.add(type);
                            return new ListCrewTypes(types.getTimestamp(), newCrews);
                        }
                    }
                }
            }
        }
        return types;
    }

    /**
     * The argument is ignored; the result depends only on the crew types subject.
     */
    private static n_2 createCrewTypesObservable(Boolean aBoolean){
        return AppSettings.getInstance().getCrewTypesSubject()
                .F();
    }

    private void showPinHintIfNeeded() {
        if (isPreScreenShown() && OrderController.getInstance().isEntranceRequired()
                && OrderController.getInstance().getPreScreenAddress() != null) {
            // The hint waits until the pin is shown. It requires the pre-screen, a required
            // entrance and a pre-screen address.
            pinView.runWhenShown(() -> MainActivity.this.showPinHint());
        }
    }

    private void onCrewSelectionDone(Boolean aBoolean) {
        OrderController.getInstance().setStopsExist(true);
        mainMenuView.setCrewSelectionEnabled(true);
        OrderController.getInstance().setBonusUsed(false);

        // The open crew dialog is dismissed before the order state is saved and reset.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }

        saveCreatedOrderId();
        OrderController.getInstance().resetTemplate();
        logCreateOrderClick();

        AppSettings.getInstance().setCrewsRefreshNeeded(true);
        if (mapFragment != null) {
            mapFragment.setDragEnabled(true);
        }

        if (mainMenuView != null) {
            mainMenuView.resetMainMenu();
        }

        SelectCrewActivity.startWithCallbacks(
                MainActivity.this,
                () -> MainActivity.this.showMainMenuLoading(),
                () -> MainActivity.this.hideMainMenu()
        );

        // The menu refresh runs one second later on the looper of the calling thread. It is posted
        // on a new Handler, not the handler field.
        new Handler().postDelayed(() -> MainActivity.this.refreshMainMenu(), 1000L);
    }

    private void selectRouteStop(MapMarker mapMarker) {
        if (mapMarker == null) {
            return;
        }
        // A marker that is not a StopMarker raises ClassCastException, which is reported instead
        // of propagated.
        try {
            StopMarker stopMarker = (StopMarker) mapMarker;
            Stop stop = RouteManager.getInstance().getStop(stopMarker.getStopId());
            if (stop != null) {
                RouteManager.getInstance().selectStop(stop);
                if (mainMenuView != null) {
                    mainMenuView.setSelectionStep(SelectionStep.SHOW_STOPS_LIST);
                }
            }

        } catch (ClassCastException ex) {
            ErrorReporter.getInstance().report(ex);
        }
    }

    private void refreshDisplayingState() {
        if (isOrderDisplayedForMap()) {
            if (mapFragment != null) {
                if (OrderController.getInstance().isEntranceRequired()) {
                    mainMenuView.setDisplayingType(DisplayingType.PRE_SCREEN);
                } else {
                    mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
                }
                mapFragment.onVisibilityUpdated();
            }

        } else {
            updateMainMode();
        }
    }

    /**
     * Both panels animate over 100 ms to the same bottom margin, starting from their current
     * margins. The arrival panel moves only on the main screen when an entrance is required.
     * Nothing animates when the departure panel has no layout params.
     */
    private void animateBottomPanels(int bottomMargin) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) departurePanel.getLayoutParams();
        if (layoutParams != null) {
            AnimationHelper.Property property = AnimationHelper.Property.MARGIN_BOTTOM;
            PropertyAnimation animation = AnimationHelper.animateProperty(departurePanel, property,
                    layoutParams.bottomMargin, bottomMargin, 100);
            if (isMainScreenShown() && OrderController.getInstance().isEntranceRequired()) {
                ViewGroup.MarginLayoutParams arrivalParams = (ViewGroup.MarginLayoutParams) arrivalPanel.getLayoutParams();
                AnimationHelper.animateProperty(arrivalPanel, property, arrivalParams.bottomMargin, bottomMargin, 100).start();
            }
            animation.start();
        }
    }

    /**
     * Both choices clear the stored funds request, so a later dialog does not reuse it.
     */
    private InsufficientFundsDialog.Listener createInsufficientFundsListener() {
        return new InsufficientFundsDialog.Listener() {
            @Override
            public void onFillFunds() {
                // The request is cleared before the funds filling screen is started.
                OrderController.getInstance().setFundsRequest(null);
                FundsFillingActivity.start(MainActivity.this, null);
            }

            @Override
            public void onCancel() {
                OrderController.getInstance().setFundsRequest(null);
            }
        };
    }

    private n_2 switchToCrewsRequest(List list) {
        return createCrewsRequest();
    }

    private void updateForCrewType(CrewType crewType) {
        if (crewType.isDeliveryType()) {
            switchToCrewTypeSelection();
        } else {
            resetMapSelection();
        }
    }

    private void applySuggestedRoute(OrderForCreatingResponse.IncorrectAttrException exception) {
        pendingRouteInfo = exception.getData().getRouteInfo();
        crewTypesSwitch.refresh();
    }

    private void onCrewTypesChanged(Pair<Integer, Integer> pair) {
        if(pair != null && !RouteManager.getInstance().hasRoute()) {
            ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
            CrewType oldType = CrewTypeManager.getInstance().getCrewType(pair.first);
            CrewType newType;
            // -100 means the client's default crew type
            if (pair.second == -100) {
                newType = CrewTypeManager.getInstance().getDefaultCrewType(info);
            } else {
                newType = CrewTypeManager.getInstance().getCrewType(pair.second);
            }
            // Addresses are restored only on a switch from a bus type to a non-bus type, and only
            // while no route is set.
            if (oldType != null && newType != null && oldType.isBusType() && !newType.isBusType()) {
                OrderController.getInstance().restoreAddresses();
                updatePinVisibility();
                MainMenuView mainMenuView = this.mainMenuView;
                if (mainMenuView != null) {
                    mainMenuView.resetCrewTypes();
                }
            }
        }
    }

    private void updatePointerIcons(boolean shouldHideQuestionMark) {
        boolean isDark = DeviceUtils.isDarkMode(this);
        @ColorRes int color = isDark ? R.color.map_buttons_color_dark : R.color.map_buttons_color;
        @ColorRes int whiteBackgroundColor = DeviceUtils.hasLightBackground() ? R.color.black : R.color.primary_text_color;

        // The question mark overlay is shown only when not hidden. Its tint follows the
        // background, and the pointer tint follows dark mode.
        if (!shouldHideQuestionMark) {
            final Drawable questionmark = BitmapUtils.tint(this, R.drawable.ic_question, whiteBackgroundColor);
            Drawable active = BitmapUtils.tint(this, R.drawable.icon_pointer_active, color);

            currentLocationHoverImage.setImageDrawable(questionmark);
            centerMarkerImage.setImageDrawable(active);
            currentLocationHoverImage.setVisibility(View.VISIBLE);
        } else {
            currentLocationHoverImage.setImageDrawable(null);
            currentLocationHoverImage.setVisibility(View.GONE);
            final Drawable active = BitmapUtils.tint(this, R.drawable.icon_pointer_active, color);
            centerMarkerImage.setImageDrawable(active);
        }
    }

    private void updateBottomLayoutVisibility() {
        if (departurePanel == null) {
            return;
        }

        boolean shouldShow = isPreScreenShown()
                || isOrderDisplayed()
                || OrderController.getInstance().isAddressSelectionEnabled();

        // INVISIBLE keeps the panel's layout space when an order can be created now; GONE releases
        // it.
        departurePanel.setVisibility(shouldShow ? View.VISIBLE
                : canCreateOrderNow() ? View.INVISIBLE : View.GONE);
    }

    private OrderErrorDialog.Listener createOrderErrorListener() {
        return new OrderErrorDialog.Listener() {
            @Override
            public void onRetry() {
                OrderRequest request = OrderController.getInstance().getOrderRequest();
                // Retry resends only a request that exists and has not been sent yet.
                if (request != null && !request.isSent()) {
                    resendOrder(request);
                }
            }

            @Override
            public void onCreateAnyway() {
                // Creation state is cleared before createOrder runs again. This matches
                // createOrderAsIs except that no progress dialog is shown.
                OrderController.getInstance().resetOrderCreation();
                OrderController.getInstance().setCreatingOrder(false);
                createOrder();
            }

            @Override
            public void onAction(int action) {
                MainActivity.this.onAction(action);
            }
        };
    }

    private n_2 onTimeZoneLoaded(TaxophoneTimeZone zone) {
        return createTimeRequest().F();
    }

    private void refreshPin() {
        pinView.refresh();
    }

    private void createOrderAsIs() {
        showProgress(true, getString(R.string.progress_dialog_create_order));
        OrderController.getInstance().resetOrderCreation();
        OrderController.getInstance().setCreatingOrder(false);
        createOrder();
    }

    private void showSelectCrewDialog(int crewId) {
        // Nothing happens for a crew id of zero or less. The dialog is created and stored in
        // bottomSheet before the crew lookup, but it is shown only when the crew is found.
        if (crewId > 0) {
            bottomSheet = new CrewSelectionDialog();
            bottomSheet.setListener(this);

            CrewInfo crew = AppSettings.getInstance().getCrew(crewId);
            if (crew != null) {
                bottomSheet.setCrew(crew);
                bottomSheet.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            }
        }
    }

    // Returns the menu and the map selection to the departure address
    private void resetDisplayingState() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }

        if (mapFragment != null) {
            mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapFragment.moveToSelectedAddress(AddressType.DEPARTURE);
        }

        if (pinView != null) {
            // 0 is the departure pin code, as in refreshUi.
            pinView.setPoint(0);
        }
    }

    // Falls back to the last known position while no departure address is set and location is unavailable
    private void moveToLastPositionIfNeeded() {
        if (mapFragment == null) {
            return;
        }
        MapGeoPosition position = LocationManager.getInstance().getLastPosition();
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        // With no uncreated order the map always moves to the last position.
        if (order == null) {
            moveMapTo(position);
            return;
        }
        AddressBeforeCreating departureAddress = order.getDepartureAddress();
        // With an order, the map moves only if the departure is unset or empty, location is
        // unusable, and no address search is active.
        if ((departureAddress == null || departureAddress.isEmptyAddress())
                && (!hasLocationPermission() || !isGpsEnabled())
                && !AddressSearchState.getInstance().isSearchActive()) {
            moveMapTo(position);
        }
    }

    private int getBottomPanelOffset() {
        return AnimationHelper.sumHeights(AnimationHelper.measureHeight(mainMenuView.getTabsAndButtonView()
                .getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0);
    }

    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) {
        updatePreliminaryCost();
    }

    private void updateMainMenuContent() {
        if (mainMenuView != null) {
            mainMenuView.updateContent();
        }
    }

    private void onCreateOrderError(Throwable error) {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }
        // Only IncorrectAttrException leads to a dialog. It is the route suggestion dialog when
        // suggestions exist, otherwise the order error dialog. Every error, including other types,
        // is still reported below.
        if (error instanceof OrderForCreatingResponse.IncorrectAttrException) {
            OrderForCreatingResponse.IncorrectAttrException exception = (OrderForCreatingResponse.IncorrectAttrException) error;
            if (exception.getData() != null && exception.getData().getRouteInfo() != null
                    && !CollectionUtils.isEmpty(exception.getData().getRouteInfo().getRouteSuggests())) {
                // Accepting a suggestion stores its route info in the static pendingRouteInfo and
                // refreshes the crew type switch. Declining creates the order as it is.
                showRouteSuggestsDialog(exception.getData(), () -> MainActivity.this.applySuggestedRoute(exception),
                        () -> MainActivity.this.createOrderAsIs(), null);
            } else {
                OrderRequest request = OrderController.getInstance().getOrderRequest();
                showOrderError(error.getMessage(), request != null && request.canRetry(), false, createOrderErrorListener());
            }
        }
        ErrorReporter.getInstance().report(error);
    }

    private void showRoadEventDialog(MapMarker mapMarker) {
        // Markers with id -1 are ignored. The loop does not stop at the first match, so every road
        // event with the marker's id opens its own dialog.
        if (mapMarker == null || mapMarker.getId() == -1L) {
            return;
        }

        final List<RoadEvent> roadEvents = RoadEventsManager.getInstance().getRoadEvents();
        if (!roadEvents.isEmpty()) {
            for (RoadEvent roadEvent : roadEvents) {
                if (roadEvent != null && roadEvent.getId() == mapMarker.getId()) {
                    RoadEventViewDialog viewDialog = new RoadEventViewDialog();
                    viewDialog.setRoadEvent(roadEvent);
                    viewDialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                }
            }
        }
    }

    private void updateRouteFromLocation(Location loc) {
        if (!OrderController.getInstance().isAddressSelectionEnabled()) {
            return;
        }
        if (mapFragment == null || mainMenuView == null) {
            return;
        }
        // Outside the departure, nothing-selected and pre-screen states, a location update moves
        // nothing and only clears the selected saved address.
        if (mainMenuView.getDisplayingType() != DisplayingType.SELECTING_DEPARTURE_ADDRESS
                && mainMenuView.getDisplayingType() != DisplayingType.NOTHING_SELECTED
                && mainMenuView.getDisplayingType() != DisplayingType.PRE_SCREEN) {
            SavedAddressesProvider.getInstance().setSelectedAddress(null);
            return;
        }

        // The uncreated order is dereferenced without a null check, so this method requires one to
        // exist.
        AddressBeforeCreating departureAddress = OrderController.getInstance().getUncreatedOrder().getDepartureAddress();

        final boolean useLocation;
        MapGeoPosition pos = null;
        // A departure address of an order already shown on the map takes priority over the fresh
        // location. The location is used only when that is missing, and then single location
        // updates are switched off. With neither, pos stays null and useLocation is false.
        if (departureAddress != null && isOrderDisplayedForMap()) {
            pos = new MapGeoPosition(departureAddress);
            useLocation = false;
        } else if (loc != null) {
            pos = new MapGeoPosition(loc);
            LocationManager.getInstance().disableLocationSingle();
            useLocation = true;
        } else {
            useLocation = false;
        }

        AddressBeforeCreating finalDepartureAddress = departureAddress;

        MapGeoPosition finalPos = pos;
        // The address and position are copied into effectively final locals because the lambdas
        // below can only capture effectively final variables. The loc parameter is never
        // reassigned, so it can be captured directly.
        tg.b_2 disposable = qg.b_2.F(300L, TimeUnit.MILLISECONDS)
                .E(ph.a_2.b())
                .v(sg.a_2.a())
                .m(() -> MainActivity.this.centerPinForAddress(finalDepartureAddress))
                .j(300L, TimeUnit.MILLISECONDS)
                .v(sg.a_2.a())
                .C(
                        () -> MainActivity.this.moveMapToPosition(finalPos, useLocation, loc),
                        given -> ErrorReporter.getInstance().report((Throwable) given)
                );
        disposables.a(disposable);
    }

    private void refreshUi() {
        refreshMapIfVisible();
        updateCrewCount();

        if (!confirmView.isEnabled()) {
            confirmView.setEnabled(true);
        }

        // Pin codes used here: 4 for an invalid location, 0 for departure, 2 for an edited stop,
        // otherwise 1 for arrival. A valid location dereferences mapFragment without a null check.
        if (pinView != null) {
            if (!isLocationValid()) {
                pinView.setPoint(4);
            } else if (mapFragment.getAddressSelectionType() == AddressType.DEPARTURE) {
                pinView.setPoint(0);
            } else if (mapFragment.getAddressSelectionType() == AddressType.ARRIVAL) {
                if (mapFragment.isStopEdited()) {
                    pinView.setPoint(2);
                } else {
                    pinView.setPoint(1);
                }
            }
            pinView.refresh();
            pinView.setVisible(true);
        }
    }

    private LocationActivity.LocationListener createLocationListener() {
        return location -> MainActivity.this.onLocationReceived(location);
    }

    /**
     * Order creation is cancelled first; the dialog shown then depends on the error type.
     */
    private void onOrderCheckError(Throwable error) {
        OrderController.getInstance().cancelOrderCreation();
        if (error instanceof OrderCreator.CreationException) {
            showRetryDialog(new RetryListener(this));
        } else if (error instanceof AuthManager.UnauthorizedException) {
            onAuthError();
        } else {
            showCommonError();
        }
    }

    private void showMainMenuContent() {
        mainMenuView.showContent();
    }

    private List filterAddresses(GeoPosition position, ArrayList list) {
        return filterByPosition(list, position);
    }

    private void showMainScreen() {
        if (mapFragment != null) {
            OrderController.getInstance().resetEditedStops();
            mapFragment.resetSelection();
            // Geocoding from the map position is turned off on the main screen.
            mapFragment.setCanGeocodeFromMapPosition(false);
            mapFragment.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            mapFragment.setStopEditedNow(false);
            refreshMapIfVisible();
            int addressesCount = OrderController.getInstance().getUncreatedOrder().getAddressesCount();
            boolean hasCostParameters = OrderController.getInstance().hasCostParameters();
            boolean costCalculationEnabled = OrderController.getInstance().isCostCalculationEnabled();
            // Cost shows an indeterminate state while calculation is enabled and there is at least
            // one address or a cost parameter. For example, one address with calculation enabled
            // gives true.
            mainMenuView.setIndeterminateCostState(costCalculationEnabled && (addressesCount >= 1 || hasCostParameters));
            mainMenuView.updateCostView();
        }
        // Pending menu content is revealed only after the pin finishes showing if the pin was
        // hidden, or at once if it was already visible.
        if (mainMenuView != null && mainMenuView.isContentPending()) {
            if (!pinView.isPinVisible()) {
                pinView.show(true, () -> MainActivity.this.showMainMenuContent());
            } else {
                mainMenuView.showContent();
            }
        }
        if (pinView != null) {
            if (!isLocationValid()) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.refresh();
        }
        updateMapButtons();
        LinkAnimations.animateVisibility(orderButton, false, null);
        // The pin is hidden only when address selection is disabled.
        if (!OrderController.getInstance().isAddressSelectionEnabled()) {
            LinkAnimations.animateVisibility(pinView, false, null);
        }
        // With address selection, the departure panel fades in. Otherwise it slides down by the
        // bottom offset and stays INVISIBLE, keeping its space.
        if (OrderController.getInstance().isAddressSelectionEnabled()) {
            LinkAnimations.animateVisibility(departurePanel, true, () -> MainActivity.this.onDeparturePanelShown());
        } else {
            LinkAnimations.slideDown(departurePanel, getBottomPanelOffset());
            departurePanel.setVisibility(View.INVISIBLE);
        }
        // The same offset used for the slide becomes the map's bottom padding.
        setMapBottomPadding(getBottomPanelOffset());
        updateControls();
        AddressSearchState.getInstance().setSearchActive(false);
        if (isOrderAvailable() && !AppConfig.getInstance().isRestrictedMode()) {
            LinkAnimations.animateVisibility(confirmView, true, null);
        }
        // A pending city change is applied one second after the main screen is shown.
        if (pendingCity != null) {
            scheduleCityUpdate(1000L);
        }
        if (arrivalPanel != null && OrderController.getInstance().isEntranceRequired()) {
            // The arrival panel is hidden when only one crew type exists, in restricted mode, or
            // while crew type selection is locked.
            boolean showArrivalPanel = !(CrewTypeManager.getInstance().hasSingleCrewType()
                    || AppConfig.getInstance().isRestrictedMode()
                    || CrewTypeManager.getInstance().isSelectionLocked());
            LinkAnimations.animateVisibility(arrivalPanel, showArrivalPanel, () -> MainActivity.this.onArrivalPanelShown());
        }
    }
}
