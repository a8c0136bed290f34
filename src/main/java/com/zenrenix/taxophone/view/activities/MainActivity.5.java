package com.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import clientinfo.ClientInfoManager;
import collections.CollectionUtils;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import config.MapConfig;
import crewtypes.CrewTypeManager;
import app.dialog.BlackListDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import app.dialog.SelectCrewDialog;
import errors.ErrorReporter;
import menu.BaseMenuView;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import settings.AppSettings;
import app.jaldato.JaldaToController;
import state.AddressType;
import state.DisplayingType;
import app.vtm.VtmGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import qg.n_2;
import qg.v_2;

public class MainActivity extends OrderChecksActivity implements
        MainMenuView.MainMenuListener, AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
        RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener,
        BaseMenuView, SelectCrewDialog.SelectCrewListener,
        PositionListener.ResultDialogListener, GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.CrewTypesListener {

    /**
     * Static, so the flag is shared by every MainActivity instance and outlives a recreated
     * activity within the same process.
     */
    private static boolean orderInProgress;

    /**
     * Compared against raw MotionEvent coordinates, so the slop is in pixels, not dp.
     */
    private static final float TOUCH_SLOP_DEFAULT = 50.0f;

    private static final String ERROR_ATTR_MESSAGE_PREFIX = "attr error";
    private static final String ERROR_SPECIAL_TRANSPORT_MESSAGE = "special transport unavailable";
    private float mTouchSlop = TOUCH_SLOP_DEFAULT;
    private AbstractOrderMapView mMapFragment;
    private View mBadgeView;
    private ConstraintLayout mBonusesLayout;
    private boolean mIsDrawerOpening;

    private GpsStateChangeReceiver mGpsStateReceiver;

    private MainMenuView mMainMenuView;

    private TextView mLoadingSubtitleText;
    private CrewTypesSwitch mCrewTypesSwitch;
    private boolean mCrewTypesSelectionShown;

    private PinView pinView;

    private final tg.a_2 disposables = new tg.a_2();

    private tg.b_2 _crewsSubscription;
    private tg.b_2 _addressSubscription;
    private tg.b_2 _destinationSubscription;
    private tg.b_2 addressDisposable;
    private boolean mIsDialogShown;
    private boolean mRefreshPending;

    private Runnable mReturnRunnable;
    private Runnable afterRunnable;
    private Handler centerHandler;
    private Runnable pinRunnable;

    private float touchDownX;
    private float touchDownY;

    private void checkCreateOrderResponse(OrderForCreatingResponse response) throws OrderForCreatingResponse.DriverBusyException,
            OrderForCreatingResponse.IncorrectAttrException, OrderForCreatingResponse.InsufficientFundsException {
        // Result codes returned by the server for a rejected order
        if (response.code.intValue() == 135) {
            OrderController.getInstance().applyAttrError(response);
            AbstractOrderMapView fragment = mMapFragment;
            if (fragment != null) {
                fragment.clearRoute();
            }
            OrderForCreatingResponse.Data data = response.data;
            // Route info, when present, travels with the exception so the caller can use it;
            // without it only the message is passed.
            if (data != null && data.getRouteInfo() != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(data.message, data);
            }
            if (response.data != null) {
                throw new OrderForCreatingResponse.IncorrectAttrException(response.data.message);
            }
        } else {
            if (response.code.intValue() == 140) {
                // The dialog is shown before throwing, so the user sees it even though the caller
                // only gets the exception. Codes 140 and 122 differ only in the first dialog
                // argument.
                showPaymentProblemDialog(true, isCardPaymentAvailable(), false, getPaymentDialogType());
                throw new OrderForCreatingResponse.InsufficientFundsException();
            }
            if (response.code.intValue() == 122) {
                showPaymentProblemDialog(false, isCardPaymentAvailable(), false, getPaymentDialogType());
                throw new OrderForCreatingResponse.InsufficientFundsException();
            }
            if (response.code.intValue() == 112) {
                showDriverBusyDialog();
                throw new OrderForCreatingResponse.DriverBusyException();
            }
        }
    }

    private boolean hasRequiredPermissions() {
        boolean hasPermissions;
        int sdkInt = Build.VERSION.SDK_INT;

        boolean locationDeniedBase = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        boolean locationDeniedExtended = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        // Storage permissions are checked only below Android 13 (TIRAMISU).
        boolean noStorage = sdkInt < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        boolean readStorage = sdkInt < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        boolean readMediaImages = sdkInt >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        hasPermissions = needsAuthorization() && (locationDeniedBase || locationDeniedExtended || noStorage || readStorage);
        hasPermissions = hasPermissions || readMediaImages;
        return hasPermissions;
    }

    private void showBusSelection() {
        if (mMainMenuView != null) {
            mMainMenuView.setDisplayingType(DisplayingType.BUS_SELECTED);
        }

        AbstractOrderMapView fragment = mMapFragment;
        if (fragment != null) {
            fragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mMapFragment.focusAddress(AddressType.DEPARTURE);
        }

        // Unlike the departure and nothing-selected modes, bus mode hides the pin as well as
        // resetting its point.
        if (pinView != null) {
            pinView.setPoint(0);
            pinView.setVisibility(View.GONE);
        }
    }

    private void unregisterGpsReceiver() {
        if (mGpsStateReceiver != null) {
            unregisterReceiver(mGpsStateReceiver);
        }
    }

    /**
     * This and the other static helpers ending in Of forward to private members. The activity
     * argument must be non-null.
     */
    public static ek.a_2 pollingRetryOf(MainActivity activity, qg.f_2 flowable) {
        return activity.pollingRetry(flowable);
    }

    public static void onCountReceivedOf(MainActivity activity, Integer count) {
        activity.onCountReceived(count);
    }

    public static HashMap combineCompanyDataOf(Customization customization, TaxiCompanyTimestamped timestamped, Boolean flag) {
        return combineCompanyData(customization, timestamped, flag);
    }

    public static void updateShortcutsOf(MainActivity activity, List list, ShortcutManager manager, List list1) {
        activity.updateShortcuts(list, manager, list1);
    }

    private void finishWithResult() {
        // Order state is cleared before the activity finishes with result code 1.
        clearOrderState();
        setResult(1);
        finish();
    }

    private static v_2 loadBundlesAfterCreate(JaldaToController controller, CreateOrderBundleResponse response) {
        return controller.loadBundles().D(ph.a_2.b());
    }

    private void onPinTouchMoved(MotionEvent motionEvent) {
        if (pinView == null || !pinView.isLifted()) {
            return;
        }
        // This runs on every move while the pin is lifted, including moves still inside the slop.
        onScreenReturned();
        // The pin is lowered once the finger leaves a square of mTouchSlop around the down point
        // on either axis. With a down at (100, 200) and the default slop of 50, a move to (160,
        // 210) lowers it, because dx is 60.
        if (Math.abs(motionEvent.getX() - touchDownX) > mTouchSlop
                || Math.abs(motionEvent.getY() - touchDownY) > mTouchSlop) {
            pinView.lower(this::resetPinStateSilently);
        }
    }

    private static boolean canRetryFor(MainActivity activity, Throwable error) {
        return activity.canRetry(error);
    }

    private boolean isOrderAllowed() {
        // True only when an entrance is required and either a selection is pending or an order is
        // in progress.
        return OrderController.getInstance().isEntranceRequired()
                && (isSelectionPending() || orderInProgress);
    }

    private void setCrewsButtonMargin(int margin) {
        if (isOrderAvailable()) {
            ConstraintSet constraintSet = new ConstraintSet();
            // The current constraints are cloned so that only the bottom margin of the crews
            // button changes. Nothing happens when ordering is unavailable.
            constraintSet.clone(rootLayout);
            constraintSet.setMargin(R.id.show_available_crews_button, ConstraintSet.BOTTOM, margin);
            constraintSet.applyTo(rootLayout);
        }
    }

    /**
     * Only the crews and address-preview requests are dropped here. The address and destination
     * subscriptions have their own dispose methods. Nulling each field makes a repeated call a
     * no-op.
     */
    private void disposePreliminaryRequests() {
        if (_crewsSubscription != null) {
            _crewsSubscription.f();
            _crewsSubscription = null;
        }

        if (addressDisposable != null) {
            addressDisposable.f();
            addressDisposable = null;
        }
    }

    public static void onLoadErrorOf(MainActivity activity, Throwable error) {
        activity.onLoadError(error);
    }

    public static void onRequestErrorOf(MainActivity activity, Throwable error) {
        activity.onRequestError(error);
    }

    public static qg.p_2 requestByConfigOf(MapConfig config, String key, Long time) {
        return requestByConfig(config, key, time);
    }

    private static v_2 loadCityBundles(JaldaToController controller, Map map) {
        return controller.loadBundlesFor(controller.getBundleIds()).D(ph.a_2.b());
    }

    private void refreshIfNeeded() {
        // The pending flag is cleared before the refresh, so one pending request causes exactly
        // one onScreenReturned.
        if (OrderController.getInstance().isDestinationEmpty() || mRefreshPending) {
            mRefreshPending = false;
            onScreenReturned();
        }
    }

    private ek.a_2 retryWithDelay(qg.f_2 flowable) {
        return flowable.E(error -> canRetryPreliminary(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
    }

    private boolean hasActiveOrder() {
        OrderController orderController = OrderController.getInstance();
        return (orderController.isAirportOrder() && orderController.hasOrdersList())
                || hasJaldaTo();
    }

    private void resetMapSelection() {
        if (mMainMenuView != null) {
            mMainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
        AbstractOrderMapView fragment = mMapFragment;
        if (fragment != null) {
            fragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mMapFragment.focusAddress(AddressType.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    private void disposeAddressRequest() {
        if (_addressSubscription != null) {
            _addressSubscription.f();
            _addressSubscription = null;
        }
    }

    public static boolean isRetryableErrorOf(MainActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }

    public static n_2 mapCrewListOf(MainActivity activity, List list) {
        return activity.mapCrewList(list);
    }

    /**
     * Returns the instance held by the VTM lists that equals the given city, falling back to the
     * argument itself. It never returns null unless the argument was null.
     */
    private CityInfo findMatchingCity(CityInfo city) {
        VtmInfo vtm = VtmGroupManager.getInstance().findCurrentVtm();
        if (vtm == null) {
            return city;
        }

        List<CityInfo> cities = vtm.getCities();
        if (cities == null || cities.isEmpty()) {
            return city;
        }

        for (CityInfo candidate : cities) {
            if (candidate != null && candidate.equals(city)) {
                return candidate;
            }
        }

        // Visible cities are searched only when a current VTM with a non-empty city list exists.
        // Otherwise the argument comes back unchanged.
        for (CityInfo visible : (List<CityInfo>) VtmGroupManager.getInstance().getVisibleCities(false)) {
            if (visible != null && visible.equals(city)) {
                return visible;
            }
        }

        return city;
    }

    private void resetMainMenu() {
        mMainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        mMainMenuView.refresh();
        mMainMenuView.setMenuEnabled(true);
    }

    /**
     * Used as the callback once a lifted pin has been lowered; see resetPinIfVisible.
     */
    private void resetPinViewState() {
        pinView.setGeocodeInProgress(false);
        pinView.hide();
        pinView.resetState();
        centerHandler = null;
        pinRunnable = null;
    }

    private v_2 loadPaymentAfterOrder(PaymentCoordinator coordinator, OrderForCreatingResponse response) {
        return coordinator.loadPaymentMethods().y(flowable -> paymentRetry(this, (qg.f_2) flowable)).D(ph.a_2.b());
    }

    private boolean hasUsualCrewTypes() {
        ListCrewTypes crewTypesList = getCrewTypesList();
        if (crewTypesList == null) {
            return false;
        }
        List<CrewType> crewTypes = crewTypesList.getCrewTypes();
        if (CollectionUtils.isEmpty(crewTypes)) {
            return false;
        }
        // False only for a null or empty list, or for exactly one type that is special transport.
        // [special] gives false, [special, car] gives true, and a single null entry gives true.
        return crewTypes.size() != 1 || crewTypes.get(0) == null || !crewTypes.get(0).isJaldaTo();
    }

    private void showDepartureSelection() {
        if (mMainMenuView != null) {
            mMainMenuView.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        }
        AbstractOrderMapView fragment = mMapFragment;
        if (fragment != null) {
            fragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mMapFragment.focusAddress(AddressType.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    private void disposeDestinationRequest() {
        if (_destinationSubscription != null) {
            _destinationSubscription.f();
            _destinationSubscription = null;
        }
    }

    public static List collectAddressesOf(MainActivity activity, GeoPosition position, ArrayList list) {
        return activity.collectAddresses(position, list);
    }

    public static AddressBeforeCreating toDepartureAddressOf(GeoPosition position, List list) {
        return toDepartureAddress(position, list);
    }

    public static void onGeocodeErrorOf(Throwable error) {
        onGeocodeError(error);
    }

    public static void onPreliminaryInfoLoadedOf(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    private AnimationEndUtils.AnimationEndListener wrapAnimation(View exitingView, View enteringView, AnimationEndUtils.AnimationEndListener originalListener) {
        // The wrapped listener receives the entering view before the exiting view, the reverse of
        // this method's parameter order.
        return () -> applyTransitionResult(originalListener, enteringView, exitingView);
    }

    private void onCitiesLoaded(List cities) {
        if (mMainMenuView != null) {
            // The menu reset is posted 1000 ms later, so it runs after finishOrderSetup and
            // onOrderCreated have already run.
            new Handler().postDelayed(this::resetMainMenu, 1000L);
        }
        finishOrderSetup();
        mMainMenuView.onOrderCreated();
    }

    private void resetPinIfVisible() {
        if (pinView == null || !pinView.isLifted()) {
            return;
        }
        pinView.lower(this::resetPinViewState);
    }

    private void showMainMenuLoading() {
        if (mMainMenuView != null) {
            mMainMenuView.setMenuEnabled(true);
        }
    }

    private void applyMaxBonus() {
        if (mMainMenuView == null || PaymentCoordinator.getInstance().getPaymentOptions() == null) {
            return;
        }
        // The computed maximum is written back as the current bonus and then recalculated. Nothing
        // happens without a menu or payment options.
        double maxBonus = mMainMenuView.getComputedBonusMaxValue();
        mMainMenuView.setBonusCurrent(maxBonus);
        mMainMenuView.updateBonus();
        mMainMenuView.onMaxBonusApplied();
        mMainMenuView.refresh();
    }

    private void updateMainMode() {
        // Bus selection takes precedence over every other mode. The pre-screen is shown only when
        // none of the listed settings rule it out.
        if (CrewTypeManager.getInstance().isBusSelected()) {
            showBusSelection();
        } else if (!orderInProgress && !MapConfig.getInstance().isStartScreenDisabled()
                && !MapConfig.getInstance().isDeparturePreset()
                && OrderController.getInstance().isEntranceRequired()
                && !MapConfig.getInstance().isStartScreenDisabled()
                && !CrewTypeManager.getInstance().hasFixedCrewType()
                && !CrewTypeManager.getInstance().hasPendingSelection()
                && !JaldaToController.getInstance().isDestinationsEnabled()) {
            resetToPreScreen();
        } else {
            resetDisplayingState();
        }
    }

    private void updateBonusesView() {
        if (mBonusesLayout == null) {
            return;
        }

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (!isBonusAllowed()) {
            LinkAnimations.animateVisibility(mBonusesLayout, false, null);
            return;
        }

        LinkAnimations.animateVisibility(mBonusesLayout, true, null);
        View settingsCell = mBonusesLayout.findViewById(R.id.bonuses_clickable);
        TaxophoneSwitchView toggle = (TaxophoneSwitchView) mBonusesLayout.findViewById(R.id.taxophone_checkbox_switch);
        View infoButton = mBonusesLayout.findViewById(R.id.bonuses_back);
        // Without client info the shown bonus value is 0.0.
        double bonusValue = clientInfo != null ? clientInfo.getBonusValue() : 0.0;
        TextView titleView = (TextView) mBonusesLayout.findViewById(R.id.bonuses_title);
        // setFirstBaselineToTopHeight exists only from API 28 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            titleView.setFirstBaselineToTopHeight(0);
        }
        settingsCell.setOnClickListener(this::openBonusSelect);

        PaymentCoordinator coordinator = PaymentCoordinator.getInstance();
        // && binds tighter than ||, so the bonus controls are disabled when the client uses the
        // remaining bonus and bonusLeft exceeds bonusValue, or whenever bonusValue is 0 or less.
        // With bonusValue 0 the toggle is disabled whatever useBonusLeft says.
        if (clientInfo != null && clientInfo.useBonusLeft() && (clientInfo.getBonusLeft() > clientInfo.getBonusValue())
                || (clientInfo != null && clientInfo.getBonusValue() <= 0.0)) {
            toggle.setEnabled(false);
            toggle.setClickable(false);
            infoButton.setEnabled(false);
            infoButton.setClickable(false);
            setBonusesHighlight(false);
            // The listener is removed, so a disabled toggle no longer forwards check changes to
            // the payment setting.
            toggle.setOnCheckedChangeListener(null);
            // clientInfo is non-null here, because both halves of the condition above require it.
            if (clientInfo.isTaxophoneCanViewBalance()) {
                titleView.setText(String.format(coordinator.getPaymentSystem(), bonusValue));
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setText(null);
                titleView.setVisibility(View.GONE);
            }
            updateBonusesLayout(true);
        } else {
            toggle.setEnabled(true);
            toggle.setClickable(true);
            infoButton.setEnabled(true);
            infoButton.setClickable(true);
            setBonusesHighlight(true);
            if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
                titleView.setText(String.format(coordinator.getPaymentSystem(), bonusValue));
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setText(null);
                titleView.setVisibility(View.GONE);
            }
            toggle.setChecked(hasBonusPayment());
            toggle.setOnCheckedChangeListener(isChecked -> setGpayPaymentEnabled(coordinator, isChecked));
            updateBonusesLayout(false);
        }
    }

    public static void onBackgroundErrorOf(Throwable error) {
        onBackgroundError(error);
    }

    public static qg.d_2 applyPaymentListOf(PaymentCoordinator coordinator, List list) {
        return applyPaymentList(coordinator, list);
    }

    public static ek.a_2 statusRetryOf(MainActivity activity, qg.f_2 flowable) {
        return activity.statusRetry(flowable);
    }

    private AnimationEndUtils.AnimationEndListener wrapReverseAnimation(View exitingView, View enteringView, AnimationEndUtils.AnimationEndListener originalListener) {
        return () -> applyTransitionSimple(originalListener, enteringView, exitingView);
    }

    private void handleOrderError(Throwable throwable) {
        // The special-transport message must match exactly and resets the special transport
        // choice. Messages starting with the attr prefix are shown verbatim. Anything else,
        // including a null message, gets the generic create-order error.
        if (throwable.getMessage() != null && throwable.getMessage().equals(ERROR_SPECIAL_TRANSPORT_MESSAGE)) {
            showTransportUnavailableDialog();
            mMainMenuView.resetJaldaTo();
            mMainMenuView.setMenuEnabled(true);
            return;
        }
        if (throwable.getMessage() != null && throwable.getMessage().startsWith(ERROR_ATTR_MESSAGE_PREFIX)) {
            showErrorDialog(throwable.getMessage());
        } else {
            showCreateOrderError();
        }
    }

    private void updateCrewType() {
        onCrewTypeChanged(CrewTypeManager.getInstance().getSelectedCrewType());
    }

    private void hideMainMenu() {
        if (mMainMenuView != null) {
            mMainMenuView.hideMenu();
        }
    }

    private void resetBonusUsage() {
        PaymentOptions options = PaymentCoordinator.getInstance().getPaymentOptions();
        if (options == null || mMainMenuView == null) {
            return;
        }
        options.setUseBonus(true);
        mMainMenuView.setBonusCurrent(0.0);
        options.setUseBonus(false);
        options.setUseBonusMax(false);
        options.setBonusSum(0.0);
        mMainMenuView.updateBonus();
        mMainMenuView.refresh();
    }

    private void setBadgeVisibility(int unreadCount) {
        // Zero or a negative count hides the badge.
        if (unreadCount > 0) {
            mBadgeView.setVisibility(View.VISIBLE);
        } else {
            mBadgeView.setVisibility(View.GONE);
        }
    }

    private void updateCrewTypesSwitch() {
        if (!AppSettings.getInstance().isCrewTypesSwitchEnabled()) {
            mCrewTypesSwitch.setVisibility(View.GONE);
            return;
        }
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        boolean showSpecial = crewTypeManager.hasSpecialCrewTypes() && hasJaldaTo();
        boolean showBus = clientInfo != null && clientInfo.isUseRouteTransport();
        boolean showUsual = hasUsualCrewTypes();
        // At least the usual option is counted, so a client with neither special nor usual types
        // still gets one option.
        if (!showSpecial && !showUsual) {
            showUsual = true;
        }
        int availableOptions = (showSpecial ? 1 : 0) + (showBus ? 1 : 0) + (showUsual ? 1 : 0);
        // The switch is shown only when there are two or more options. Usual plus bus makes it
        // visible, while usual alone hides it.
        if (availableOptions < 2) {
            mCrewTypesSwitch.setVisibility(View.GONE);
            return;
        }
        // The mode is read before mCrewTypesSelectionShown is set below, so the first display with
        // bus selected yields AUTO and later displays yield BUS.
        mCrewTypesSwitch.setSelection(getCrewTypesSwitchMode());
        mCrewTypesSwitch.setShowSpec(showSpecial);
        mCrewTypesSwitch.setShowBus(showBus);
        mCrewTypesSwitch.setShowUsual(showUsual);
        mCrewTypesSwitch.setVisibility(View.VISIBLE);
        mCrewTypesSwitch.refresh();
        mCrewTypesSelectionShown = true;
    }

    public static v_2 loadCrewsForOf(MainActivity activity, List list) {
        return activity.loadCrewsFor(list);
    }

    public static boolean isRecoverableErrorOf(MainActivity activity, Throwable error) {
        return isRecoverableError(activity, error);
    }

    static Runnable getAfterRunnable(MainActivity activity) {
        return activity.afterRunnable;
    }

    private CrewTypesSwitch.Mode getCrewTypesSwitchMode() {
        // Bus mode is checked before special transport, so it wins when both are enabled.
        if (CrewTypeManager.getInstance().isBusModeEnabled()) {
            if (!mCrewTypesSelectionShown && CrewTypeManager.getInstance().isBusSelected()) {
                return CrewTypesSwitch.Mode.AUTO;
            }
            return CrewTypesSwitch.Mode.BUS;
        }
        if (JaldaToController.getInstance().isDestinationsEnabled()) {
            return CrewTypesSwitch.Mode.SPECIAL;
        }
        return CrewTypesSwitch.Mode.AUTO;
    }

    private void loadOrderBundle(boolean createReferredOrder) {
        // Does nothing unless a referred order is requested. The chain is kept in disposables
        // together with the other long-running subscriptions.
        if (!createReferredOrder) {
            return;
        }
        JaldaToController controller = JaldaToController.getInstance();
        tg.b_2 subscription = controller.createOrder()
                .D(ph.a_2.b())
                .m(response -> createBundleStep(controller, (CreateOrderBundleResponse) response))
                .m(bundles -> fetchCityBundlesStep(controller, (Map) bundles))
                .u(sg.a_2.a())
                .B(crews -> onBundlesLoadedStep(this, (List) crews),
                   error -> onBundleErrorStep(this, (Throwable) error));
        disposables.a(subscription);
    }

    private void hidePinView() {
        pinView.hide();
    }

    private void refreshMainMenu() {
        if (mMainMenuView != null) {
            mMainMenuView.refreshMenu();
        }
    }

    private void finishOrderSetup() {
        OrderController orderController = OrderController.getInstance();
        orderController.setStopsExist(true);
        resetAddressSelection();
        logCreateOrderClick();
        JaldaToController.getInstance().setDestinationsEnabled(true);
        BundlesStatusActivity.open(this);
        JaldaToController.getInstance().setCancelled(false);
        if (mMapFragment != null) {
            mMapFragment.setOrderCreated(true);
        }
    }

    private void scheduleGeocode(MapGeoPosition position) {
        // Without a map nothing is scheduled. Otherwise geocoding from the current position is
        // enabled before the timed moves run.
        if (mMapFragment == null) {
            return;
        }
        mMapFragment.setCanGeocodeFromCurrentPosition(true);
        ErrorReporter reporter = ErrorReporter.getInstance();
        tg.b_2 timer = qg.b_2.F(300L, TimeUnit.MILLISECONDS)
                .E(ph.a_2.b())
                .v(sg.a_2.a())
                .m(() -> moveToDeparturePosition(position))
                .j(300L, TimeUnit.MILLISECONDS)
                .v(sg.a_2.a())
                .C(() -> moveToDepartureAndHideMenu(position),
                        error -> reporter.report((Throwable) error));
        disposables.a(timer);
    }
}
