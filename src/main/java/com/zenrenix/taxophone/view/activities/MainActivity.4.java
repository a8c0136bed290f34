package com.zenrenix.taxophone.view.activities;

import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.jaldato.JaldaToController;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import bb.GeocodingService;

import dd.DistanceSettings;

import df.CollectionUtils;
import df.DistanceCalculator;

import payment.checkout.PaymentCoordinator;

import ga.ReferralInfo;

import app.vtm.VtmGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ka.AppSettings;

import ma.UserProfile;

import mc.MapConfig;

import nb.LocationManager;

import pb.ErrorReporter;

import pc.FeatureFlags;

import qg.n_2;
import qg.v_2;

import ra.ClientInfoManager;

import app.dialog.BlackListDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.PositionListener;
import app.dialog.SelectCrewDialog;

import tf.OrderEventsListener;

import ua.CrewTypeManager;

import va.SessionSettings;

import vb.NewsSettings;

import vc.RequirementsManager;

import xa.CustomizationManager;

import xc.RouteManager;

import yf.AddressType;
import yf.DisplayingType;
import yf.MarkersDisplayingType;
import yf.SelectionStep;

import app.order.OrderController;

public class MainActivity extends OrderChecksActivity
        implements MainMenuView.MainMenuListener,
        AbstractOrderMapView.MapListener,
        MapViewTouchableLayer.TouchListener,
        BlackListDialog.BlackListDialogListener,
        ConfirmationDialog.ConfirmationListener,
        OrderEventsListener,
        SelectCrewDialog.SelectCrewListener,
        PositionListener.ResultDialogListener,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.OnCrewTypeSwitchListener {

    private MainMenuView mainMenuView;

    private AbstractOrderMapView mapFragment;

    private FrameLayout mapContainer;
    private float touchDownX;
    private float touchDownY;

    private View currentLocationClickable;
    private ConstraintLayout bonusesLayout;
    private boolean destinationPending;
    private boolean isErrorDialogShown;

    private PinView pinView;
    private Handler centerHandler;
    private Runnable pinRunnable;

    private boolean cityCentered;
    private boolean cityCenterPending;
    private tg.b_2 geoSubscription;
    /**
     * Threshold in MotionEvent coordinates, checked against each axis separately from the
     * touch-down point.
     */
    private float touchSlop = 50.0F;
    private Runnable pendingRunnable;

    /**
     * Every subscription made in this class is added here.
     */
    private final tg.a_2 disposables = new tg.a_2();

    private void subscribeLocationPairs() {
        tg.b_2 d = CrewTypeManager.getInstance().observeCrewTypePairs()
                .W(sg.a_2.a())
                .b0(pair -> dispatchInitialPositions(this, (Pair) pair), ErrorReporter.getInstance()::report);
        disposables.a(d);
    }

    public static void dispatchLoadError(MainActivity activity, Throwable e1) {
        activity.onLoadError(e1);
    }

    public static void dispatchInitialPositions(MainActivity activity, Pair pair) {
        activity.onSetInitialPositions(pair);
    }

    private void startPinDrag() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A 25 ms vibration is skipped silently when the service is missing.
        if (v != null) v.vibrate(25L);
        if (mapFragment != null) mapFragment.setCanGeocodeFromCurrentPosition(true);
        requestLocation(getLocationMode(), true);
        // Loading is started only if the pin is not already busy, so a second drag does not
        // restart it.
        if (pinView != null && !pinView.isBusy()) pinView.startLoading(true);
        // The order button stays disabled for the drag; it is re-enabled elsewhere.
        setOrderButtonEnabled(false);
        if (mainMenuView != null) mainMenuView.setPinDragging(true);
    }

    private void hidePinNow() {
        pinView.reset();
    }

    private void showRouteLoadError(Throwable err) {
        // The UI is returned to its idle route state before the error is reported.
        stopRouteLoading();
        hideProgress();
        showToast(R.string.route_transport_load_error);
        resetRouteState();
        ErrorReporter.getInstance().report(err);
    }

    private void resetPickupFlag() {
        this.isErrorDialogShown = false;
    }

    private void hideMap() {
        if (mapFragment != null) mapFragment.setMapVisible(false);
    }

    private void createInvoice(CreateInvoiceParam param) {
        showProgress();
        tg.b_2 d = PaymentCoordinator.getInstance()
                .createInvoiceSingle(param)
                .D(ph.a_2.b())
                .u(sg.a_2.a())
                .B(created -> onInvoiceCreated(this, (Boolean) created),
                        err -> onInvoiceError(this, (Throwable) err));
        disposables.a(d);
    }

    private void loadStartupData() {
        tg.b_2 d = qg.f_2.g(
                        CustomizationManager.getInstance().observeCustomization(),
                        DistanceSettings.getInstance().observeTaxiCompany(),
                        AppSettings.getInstance().observeReferralEnabled(),
                        (customization, timestamped, referralEnabled) -> buildLinks((Customization) customization,
                                (TaxiCompanyTimestamped) timestamped, (Boolean) referralEnabled)
                ).t0(ph.a_2.b())
                .a0(sg.a_2.a())
                .p0(links -> onGetLinksSetupFinished(this, (HashMap) links), err -> onLinksError((Throwable) err));
        disposables.a(d);
    }

    public static void dispatchBonusesState(MainActivity activity, Boolean b1) {
        activity.updateBonusesState(b1);
    }

    private void applyOrderState(OrderState state) {
        // With no menu view the method returns before markStateApplied, so the state is left
        // unapplied for a later call.
        if (mainMenuView == null) return;
        applyOrderTemplate(state);
        if (state.isSelectingRequirements()) {
            CrewType crewType = CrewTypeManager.getInstance().findCrewType(state.getCrewTypeId());
            List ordered = RequirementsManager.getInstance().getRequirements(crewType);
            // The requirements step is opened only when the crew type has at least one
            // requirement; otherwise the menu's current step is left unchanged.
            if (ordered != null && !ordered.isEmpty() && mainMenuView != null)
                mainMenuView.selectStep(SelectionStep.SELECTING_REQUIREMENTS);
        } else if (state.isSelectingPreOrderTime()) {
            if (OrderController.getInstance().isPreOrderTimeRequired()) {
                if (mainMenuView != null) mainMenuView.selectStep(SelectionStep.SELECTING_PRE_ORDER_TIME);
            } else {
                if (mainMenuView != null) mainMenuView.selectStep(SelectionStep.NOTHING_SELECTED);
            }
        } else if (state.isSelectingAddress()) {
            if (mainMenuView != null) mainMenuView.selectStep(SelectionStep.NOTHING_SELECTED);
        } else if (state.isSelectingCrewType()) {
            if (mainMenuView != null) mainMenuView.selectStep(SelectionStep.NOTHING_SELECTED);
        } else if (state.isSelectingPayment()) {
            if (mainMenuView != null) mainMenuView.selectStep(SelectionStep.NOTHING_SELECTED);
        } else if (state.isSelectingComment()) {
            if (mainMenuView != null) mainMenuView.selectStep(SelectionStep.NOTHING_SELECTED);
        }
        // Runs after every branch, including when the state matches none of them.
        OrderController.getInstance().markStateApplied();
    }

    private void hidePinLater() {
        // The reset runs only after loading has stopped, through the callback.
        pinView.stopLoading(this::hidePinNow);
    }

    private void applyHistoryDestination(HistoryAddress selectedAddress) {
        // No-op when either the address or the uncreated order is missing.
        if (selectedAddress == null) return;
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) return;
        uncreatedOrder.setDestinationAddress(new AddressBeforeCreating(selectedAddress));
        if (mapFragment != null) mapFragment.refresh();
        if (mainMenuView != null) {
            mainMenuView.refresh();
            // The pin animation runs only when the menu view exists, even though the destination
            // was already set.
            LinkAnimations.animateAppearance(pinView, OrderController.getInstance().shouldShowPin(), null);
        }
    }

    private void expandOrderPanel() {
        mainMenuView.expand();
    }

    private void centerOnCity() {
        CityInfo c = VtmGroupManager.getInstance().getCityInfo();
        if (c == null) return;
        CityInfo.CityCircle circle = c.getCityCircle();
        if (circle == null || !circle.centerExists()) return;
        MapGeoPosition pos = new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
        // The camera moves, and cityCentered is set, only when a city centre is pending or the map
        // is already ready; otherwise the call does nothing.
        if (cityCenterPending || isMapReady()) {
            cityCentered = true;
            // Auto-centring is switched off before the camera moves to the city centre.
            LocationManager.getInstance().setAutoCentering(false);
            moveCameraTo(pos);
        }
    }

    private void dispatchMapTouch(MotionEvent ev) {
        mapContainer.dispatchTouchEvent(ev);
    }

    private void refreshCrewState() {
        // Returns when logged out, or when there is neither a session nor any crew types.
        if (!UserProfile.getInstance().isLoggedIn()
                || (!SessionSettings.getInstance().hasSession() && !CrewTypeManager.getInstance().hasCrewTypes()))
            return;
        // With destinations enabled for special transport, badges are left as they are.
        if (JaldaToController.getInstance().isDestinationsEnabled()) return;
        String lastInfo = VtmGroupManager.getInstance().getNewsSourceId();
        // The unread count is narrowed to int for the badge.
        int unread = (int) NewsSettings.getInstance().getUnreadCount(lastInfo);
        setBadgeVisibility(unread);
        if (hasUnreadNews())
            showNewsBadge();
        else
            hideNewsBadge();
    }

    public static v_2 mapBundleResponse(JaldaToController controller, CreateOrderBundleResponse response) {
        return handleBundleResponse(controller, response);
    }

    public static void dispatchCrews(MainActivity activity, List list) {
        activity.showCrews(list);
    }

    public static void dispatchPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    private void refreshOrderState() {
        OrderState state = OrderController.getInstance().getOrderState();
        // A pending route takes priority over any stored order state, and that state is not
        // applied on this path.
        if (hasPendingRoute()) {
            FeatureFlags.getInstance().setPendingSource(null);
            FeatureFlags.getInstance().setPendingDestination(null);
            restorePendingRoute();
        } else if (state == null || state.isEmpty()) {
            showDefaultState();
        } else {
            applyOrderState(state);
        }
    }

    private void showPreOrderAddress(View addressPanel) {
        if (OrderController.getInstance().canShowPreScreen()) {
            if (mainMenuView != null) mainMenuView.showPreScreen();
            if (mapFragment != null) {
                mapFragment.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                mapFragment.refresh();
                AddressBeforeCreating addr = OrderController.getInstance().getSourceAddress();
                // The camera moves only if the source address has coordinates; the pre-screen is
                // still shown without them.
                if (addr != null && addr.withCoordinates()) {
                    MapGeoPosition pos = new MapGeoPosition(addr.getLatitude(), addr.getLongitude());
                    mapFragment.moveCamera(pos, true);
                }
            }
            // hidePinLater is passed as the completion, so the pin stops loading and is then
            // reset.
            LinkAnimations.animateAppearance(pinView, true, this::hidePinLater);
        }
    }

    private void hidePinIfShown() {
        if (pinView != null) pinView.reset();
    }

    private void resetDestinationFlag() {
        destinationPending = false;
    }

    private void updateBonusesLayout(boolean changePosition) {
        ConstraintSet set = new ConstraintSet();
        set.g(bonusesLayout);
        // 7 and 6 are ConstraintSet.END and ConstraintSet.START. When moved, the clickable end
        // sits flush with the button end; otherwise it ends at the barrier start with the smallest
        // margin.
        if (changePosition)
            set.connect(R.id.bonuses_clickable, 7, R.id.bonuses_button, 7, 0);
        else
            set.connect(R.id.bonuses_clickable, 7, R.id.barrier, 6,
                    (int) getResources().getDimension(R.dimen.smallest_margin));
        set.c(bonusesLayout);
        bonusesLayout.requestLayout();
    }

    private void loadReferralCode() {
        if (!UserProfile.getInstance().isLoggedIn()) return;

        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info == null) return;

        String webCode = MapConfig.getInstance().getEnteredCode();
        ReferralInfo referralInfo = UserProfile.getInstance().getReferralInfo();
        boolean codeSent = UserProfile.getInstance().isReferralCodeSent();

        // A null or empty entered code and a null or empty sharing code are treated alike. A code
        // is requested only when all conditions hold, including that it has not been sent yet.
        boolean needsFetch = (webCode == null || webCode.isEmpty())
                && info.isCanUseReferralCodes()
                && !info.isRefCodeFromUsersUsed()
                && (info.getRefCodeForSharing() == null || info.getRefCodeForSharing().isEmpty())
                && referralInfo != null
                && referralInfo.isActive()
                && !codeSent;

        if (needsFetch) {
            tg.b_2 d = MapConfig.getInstance()
                    .requestCode(referralInfo.getCode())
                    .D(ph.a_2.b())
                    .u(sg.a_2.a())
                    .B(response -> onReferralCodeReceived(this, (CodeResponse) response),
                            ErrorReporter.getInstance()::report);
            disposables.a(d);
        }
    }

    private void subscribeHeightMeasure() {
        tg.b_2 d = mainMenuView.getHeightMeasureSubject()
                .p(250L, TimeUnit.MILLISECONDS)
                .W(sg.a_2.a())
                .b0(height -> setTopBarsVisibility(this, (Integer) height), ErrorReporter.getInstance()::report);
        // Kept apart from the composite as well, so this subscription can also be reached on its
        // own.
        geoSubscription = d;
        disposables.a(d);
    }

    public static n_2 mapFlag(Boolean b1) {
        return resolveFlag(b1);
    }

    private void setOrderButtonEnabled(boolean enabled) {
        if (currentLocationClickable != null) {
            currentLocationClickable.setEnabled(enabled);
            currentLocationClickable.setClickable(enabled);
            currentLocationClickable.setFocusable(enabled);

            // The parent always takes the opposite state to this view: when disabled, the child
            // stops taking input and the parent becomes enabled, clickable and focusable at 65%
            // alpha; when enabled, the parent goes back to full alpha and stops taking input.
            View parent = (View) currentLocationClickable.getParent();
            if (parent != null) {
                parent.setAlpha(enabled ? 1.0f : 0.65f);
                parent.setEnabled(!enabled);
                parent.setClickable(!enabled);
                parent.setFocusable(!enabled);
            }
        }
    }

    private void stopPinDrag() {
        // Leaves a pin that is already busy untouched.
        if (pinView != null && !pinView.isBusy()) {
            pinView.startLoading(false);
        }
    }

    private void hidePinOnly() {
        pinView.reset();
    }

    private void onPaymentClick(View v) {
        if (mainMenuView != null)
            mainMenuView.selectStep(SelectionStep.SELECTING_PAYMENT_OPTIONS);
    }

    private void moveMapTo(MapGeoPosition pos) {
        // Ignores a missing map, a null position and a position without coordinates.
        if (mapFragment != null && pos != null && pos.withCoordinates())
            mapFragment.moveCamera(pos, true);
    }

    private void startArrivalSelection() {
        if (mainMenuView != null)
            mainMenuView.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        if (mapFragment != null) {
            mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapFragment.highlightAddressType(AddressType.ARRIVAL);
        }
        if (pinView != null) pinView.setPoint(1);
    }

    private void subscribeMapPositions() {
        tg.b_2 d = OrderController.getInstance().observeMapPositions()
                .p(1500L, TimeUnit.MILLISECONDS)
                .e0(ph.a_2.b())
                .W(sg.a_2.a())
                .b0(positions -> updateMapPositions(this, (MapGeoPosition[]) positions),
                        ErrorReporter.getInstance()::report);
        disposables.a(d);
    }

    public static v_2 requestDeviceOrders(DeviceInfo info) {
        return fetchDeviceOrders(info);
    }

    public static v_2 loadRoute(RouteManager routeManager, List list) {
        return requestRoute(routeManager, list);
    }

    // Keeps suggestions within the configured radius; those without coordinates are always kept.
    private List filterAddressesByDistance(List addresses, GeoPosition current) {
        // With no usable current position, or with a null or empty list, the input list itself is
        // returned unfiltered rather than a copy.
        if (current == null || !current.withCoordinates()) return addresses;
        if (addresses == null || addresses.isEmpty()) return addresses;

        double radius = GeocodingService.getInstance().getSuggestionRadius();

        List filtered = new ArrayList();
        Iterator it = addresses.iterator();
        while (it.hasNext()) {
            SuggestedAddress addr = (SuggestedAddress) it.next();
            // Null entries are dropped, so the result can be shorter than the input even when
            // every suggestion lies inside the radius.
            if (addr == null) continue;
            if (!addr.withCoordinates()) {
                filtered.add(addr);
                continue;
            }
            double distKm = DistanceCalculator.distanceKm(
                    current.getLatitude(), current.getLongitude(),
                    addr.getLatitude(), addr.getLongitude());
            // The radius is compared in metres, so kilometres are scaled first: 1.2 km becomes
            // 1200 m and the suggestion is kept only if the radius is at least 1200.
            double distM = distKm * 1000.0;
            if (distM <= radius) filtered.add(addr);
        }
        return filtered;
    }

    private void onConfirmClick(View v) {
        if (mainMenuView == null || !canConfirm()) return;
        mainMenuView.confirm();
        if (isAddressSelectionActive()) {
            // The pin is stopped 250 ms after the confirm, and only while address selection is
            // active.
            new Handler().postDelayed(this::stopPinDrag, 250L);
        }
    }

    private void resetPinState() {
        pinView.setGeocodeInProgress(false);
        pinView.reset();
        pinView.restoreIdle();
        centerHandler = null;
        pinRunnable = null;
    }

    private static v_2 bindGpayTransaction(String id, GpayTransaction tx) {
        return PaymentCoordinator.getInstance().getDeviceInfoSingle(id);
    }

    private boolean isJaldaToOnly() {
        ListCrewTypes list = CrewTypeManager.getInstance().getAllCrewTypes();
        if (list == null || CollectionUtils.isEmpty(list.getCrewTypes())) return false;
        // True only when there is exactly one crew type, that type is special transport, the
        // service is available and a selected crew type exists.
        if (list.getCrewTypes().size() == 1) {
            CrewType ct = (CrewType) list.getCrewTypes().get(0);
            return ct != null && ct.isJaldaTo() && isServiceAvailable()
                    && CrewTypeManager.getInstance().findSelected(null) != null;
        }
        return false;
    }

    private void updateBonusesVisibility() {
        if (bonusesLayout != null)
            bonusesLayout.setVisibility(UserProfile.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
    }

    private void subscribeVtmInfo() {
        tg.b_2 d = VtmGroupManager.getInstance().observeVtmInfo()
                .e0(ph.a_2.b())
                .W(sg.a_2.a())
                .b0(info -> onVtmInfoChanged(this, (VtmInfo) info), ErrorReporter.getInstance()::report);
        disposables.a(d);
    }

    public static boolean retryErrorPredicate(MainActivity activity, Throwable e1) {
        return handleRetryError(activity, e1);
    }

    private List filterNormalCrews(List crews) {
        // A null or empty list is returned as is. Otherwise null crews, and crews whose group maps
        // to no crew type, are dropped.
        if (CollectionUtils.isEmpty(crews)) return crews;
        List filtered = new ArrayList();
        Iterator it = crews.iterator();
        while (it.hasNext()) {
            CrewInfo crew = (CrewInfo) it.next();
            if (crew != null) {
                CrewType ct = CrewTypeManager.getInstance().getCrewTypeByGroupId(crew.getCrewGroupId());
                if (ct != null && ct.isNormalType()) filtered.add(crew);
            }
        }
        return filtered;
    }

    private void onRefreshClick(View v) {
        refreshCrews();
    }

    private void onPinTouchMove(MotionEvent ev) {
        if (pinView != null && pinView.isBusy()) {
            // Any move while the pin is busy cancels the pending geocode, even one still inside
            // the slop.
            cancelPendingGeocode();
            // A move counts once either axis exceeds touchSlop on its own: down at (100,100) and
            // now at (120,160) gives dy = 60 > 50, so loading stops even though dx is only 20.
            boolean moved = Math.abs(ev.getX() - touchDownX) > touchSlop
                    || Math.abs(ev.getY() - touchDownY) > touchSlop;
            if (moved) pinView.stopLoading(this::resetPinState);
        }
    }

    private static v_2 fetchDeviceOrders(DeviceInfo info) {
        return OrderController.getInstance().createOrderAsync().D(ph.a_2.b());
    }

    private boolean isHiddenCrewType() {
        ListCrewTypes list = CrewTypeManager.getInstance().getAvailableCrewTypes();
        if (list != null) {
            List<CrewType> types = list.getCrewTypes();
            // Only a single available crew type can count as hidden; two or more always give
            // false.
            if (types == null || types.size() != 1) return false;
            CrewType ct = types.get(0);
            return ct != null && ct.isHidden();
        }
        return false;
    }

    private void setBonusesHighlight(boolean highlight) {
        if (bonusesLayout == null) return;
        TextView title = bonusesLayout.findViewById(R.id.bonuses_title);
        // setFirstBaselineToTopHeight exists only from API 28 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            title.setFirstBaselineToTopHeight(0);
        ImageView icon = bonusesLayout.findViewById(R.id.bonus_icon);

        if (highlight) {
            icon.setImageDrawable(BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonus_main, R.color.accent));
            title.setTextColor(ContextCompat.getColor(this, R.color.vtm_info_text_color));
        } else {
            icon.setImageDrawable(BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonus_main,
                    R.color.order_history_header_text_color));
            title.setTextColor(ContextCompat.getColor(this, R.color.order_history_header_text_color));
        }
    }

    private void startTimerUpdates() {
        tg.b_2 d = qg.b_2
                .F(1000L, TimeUnit.MILLISECONDS)
                .E(ph.a_2.b())
                .v(sg.a_2.a())
                .C(
                        this::onTimerTick,
                        ErrorReporter.getInstance()::report
                );
        disposables.a(d);
    }

    public static boolean fallbackErrorPredicate(MainActivity activity, Throwable e1) {
        return handleFallbackError(activity, e1);
    }

    private List filterByCrewType(List crews) {
        CrewType hidden = getHiddenCrewType();
        // Without a hidden crew type, or for a null or empty list, the input is returned
        // unchanged.
        if (crews == null || crews.isEmpty() || hidden == null) return crews;
        List filtered = new ArrayList();
        Iterator it = crews.iterator();
        while (it.hasNext()) {
            CrewInfo crew = (CrewInfo) it.next();
            // Keeps only crews whose group id equals the hidden type's id; the id is unboxed, so
            // it must be non-null here.
            if (crew != null && crew.getCrewGroupId() == hidden.getCrewTypeId().intValue()) filtered.add(crew);
        }
        return filtered;
    }

    private void onOrdersClick(View v) {
        OrderController.getInstance().markOrdersOpened();
        CurrentOrdersActivity.start(this, getLaunchSource());
    }

    private void resetPinStateSilently() {
        pinView.setGeocodeInProgress(false);
        pinView.reset();
        pinView.restoreIdle();
        centerHandler = null;
        pinRunnable = null;
    }
}
