package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.w0_2;

import bb.GeocodingService;
import ca.AnalyticsTracker;
import app.jaldato.ActiveOrderManager;
import com.google.android.gms.wallet.PaymentData;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import dd.DistanceSettings;

import df.CollectionUtils;
import df.DeviceUtils;

import payment.checkout.PaymentCoordinator;

import eg.UiEvent;

import ek.Publisher;

import fa.ScreenNames;

import app.vtm.VtmGroupManager;

import ic.InvoiceSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ma.PromotionManager;

import pb.ErrorReporter;

import ph.Schedulers;

import qg.Completable;
import qg.Flowable;
import qg.Single;
import qg.n_2;

import ra.ClientInfoManager;

import app.map.MapSettings;

import app.dialog.BlackListDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import app.dialog.SelectCrewDialog;

import sg.AndroidSchedulers;

import tf.BaseMenuView;

import tg.CompositeDisposable;
import tg.Disposable;

import ua.CrewTypeManager;

import va.AppSettings;

import wc.DebugSettings;

import xc.RouteManager;

import yf.DisplayingType;

import app.order.OrderController;

/**
 * Main screen activity: the map, the order menu and the order creation flow.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        BaseMenuView, SelectCrewDialog.SelectCrewListener, PositionListener.ResultDialogListener, GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.CrewTypesListener {

    /**
     * Subscriptions started in this class are added here so they can be released together.
     * geoSubscription and the Handler callbacks are kept separately and are not part of it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Static so the start methods can set it before startActivity and the new instance can read
     * it. Each start method overwrites it: false for start, true for the other two.
     */
    private static boolean orderInProgress = false;

    /**
     * Only startWithRoute assigns this. start and startWithOrderInProgress leave any earlier value
     * in place.
     */
    private static RouteInfo pendingRouteInfo = null;

    private AbstractOrderMapView mapFragment;

    private MapViewTouchableLayer touchableLayer;
    private Disposable geoSubscription;

    private PinView pinView;
    private ConstraintLayout departurePanel;
    private ConstraintLayout arrivalPanel;
    private Button orderButton;
    private View crewsButton;
    private TextView crewCountText2;
    private ImageView currentLocationHoverImage;
    private ImageView centerMarkerImage;
    private boolean isAutoMoveEnabled = false;
    private View currentLocationClickable;
    private View backToPreScreenClickable;
    private GpsStateChangeReceiver gpsStateReceiver;

    private View loadingShadowView;
    private ProgressBar loadingProgressBar;
    private TextView loadingTitleText;
    private TextView loadingMessageText;

    private boolean isDialogShown = false;

    private MainMenuView mainMenuView;

    private Disposable promotionSyncDisposable;

    private Handler delayHandler2;
    private Runnable delayedRunnable3;
    private boolean pendingMenuRefresh;

    private View badgeView;
    private boolean isNoGpsDismissed = false;

    /**
     * Acts only when the stored order state equals 1. Markers are cleared first if the map exists.
     * Then the state is cleared and crew types are flagged for reload.
     */
    private void resetOrderState() {
        if (AppSettings.getInstance().getOrderState() == 1) {
            if (mapFragment != null)
                mapFragment.clearMarkers();

            AppSettings.getInstance().clearOrderState();
            CrewTypeManager.getInstance().setNeedsReload(true);
        }
    }

    /**
     * Progress is hidden before the dialog is shown so it does not stay behind it.
     */
    private void showRequestSuccessDialog(Boolean serverTimeCheckSucceed) {
        hideWorkInProgress();

        PositionListener dialog = new PositionListener(PositionListener.ResultType.REQUEST_SUCCESS);
        dialog.setResultListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Must run before setupFindLocationButton and setupBackToPreScreenButton, which attach
     * listeners to currentLocationClickable and backToPreScreenClickable found here. It also
     * assigns the inherited rootLayout.
     */
    private void findCurrentLocationViews() {
        currentLocationClickable = (View) findViewById(R.id.current_location_button_clickable);

        backToPreScreenClickable = (View) findViewById(R.id.back_to_pre_screen_clickable);
        centerMarkerImage = (ImageView) findViewById(R.id.current_location_button_image);
        currentLocationHoverImage = (ImageView) findViewById(R.id.current_location_button_image_hover);
        rootLayout = (ConstraintLayout) findViewById(R.id.main_activity_view_group);

        touchableLayer = (MapViewTouchableLayer) findViewById(R.id.main_activity_map_touchable_layer);
        pinView = (PinView) findViewById(R.id.pre_screen_position_pin);

        orderButton = (Button) findViewById(R.id.geocoding_finish);
        badgeView = (View) findViewById(R.id.taxi_company_news_available_icon);
    }

    /**
     * Same shape as withLocationTimeout and withOrdersTimeout: the error goes to a filter bound to
     * this activity, then 3000 ms is passed to p. Only the filter differs between the three.
     */
    private Publisher withPaymentTimeout(Flowable stream) {
        return stream.E(error -> paymentErrorFilter(this, (Throwable) error))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Static bridge that takes the activity explicitly, for use from stream lambdas.
     */
    public static boolean subscribeErrorFilter(MainActivity activity, Throwable error) {
        return handleSubscribeError(activity, error);
    }

    /**
     * The timeout is configured in seconds and converted to milliseconds. For example, 15 becomes
     * 15000.
     */
    private boolean isLocationValid() {
        return DistanceSettings.getInstance().isWithinAllowedDistance(
                OrderController.getInstance().getDeparturePosition(),
                VtmGroupManager.getInstance().getCurrentPosition(),
                MapSettings.getInstance().getAllowedDistance(),
                MapSettings.getInstance().getLocationTimeoutSeconds() * 1000
        );
    }

    /**
     * The button starts disabled. INVISIBLE rather than GONE keeps its space in the layout. Taps
     * are handled on crews_clickable, not on the button view itself.
     */
    private void setupCrewsButton() {
        crewsButton = findViewById(R.id.show_available_crews_button);
        crewsButton.setEnabled(false);
        crewsButton.setVisibility(!isCrewsButtonEnabled() ? View.INVISIBLE : View.VISIBLE);

        crewCountText2 = (TextView) findViewById(R.id.crews_count);

        View crewsClickable = findViewById(R.id.crews_clickable);
        crewsClickable.setOnClickListener(v -> onConfirmClick(v));

        // Despite the name, this holds a color resource used to tint the icon. The color depends
        // on the dark theme.
        int iconResId = DeviceUtils.isDarkTheme(this)
                ? R.color.map_buttons_color_dark : R.color.map_buttons_color;
        Drawable crewIcon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_crews, iconResId);
        ImageView crewIconView = (ImageView) findViewById(R.id.crews_img);
        crewIconView.setImageDrawable(crewIcon);
    }

    /**
     * Only InvoiceSender.NoMailException gets the NO_MAIL_ERROR dialog; any other throwable gets
     * REQUEST_ERROR. The error is reported in both cases.
     */
    private void showRequestErrorDialog(Throwable throwable) {
        hideWorkInProgress();

        PositionListener dialog = new PositionListener(throwable instanceof InvoiceSender.NoMailException ?
                PositionListener.ResultType.NO_MAIL_ERROR : PositionListener.ResultType.REQUEST_ERROR);
        dialog.setResultListener(this);
        dialog.show(getSupportFragmentManager(), null, this);

        ErrorReporter.getInstance().report(throwable);
    }

    /**
     * Needs mainMenuView and backToPreScreenClickable already set. When the pre-screen is
     * disabled, the panel is hidden with GONE and no click listener is attached.
     */
    private void setupBackToPreScreenButton() {
        arrivalPanel = (ConstraintLayout) findViewById(R.id.back_to_pre_screen_button);
        if (OrderController.getInstance().isPreScreenEnabled()) {
            mainMenuView.setBackToPreScreenButton(arrivalPanel);
            backToPreScreenClickable.setOnClickListener(v -> showPreOrderAddress(v));
            Drawable backIcon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_arrow_back, R.color.map_buttons_color);
            ImageView iconView = (ImageView) arrivalPanel.findViewById(R.id.back_to_pre_screen_image);
            iconView.setImageDrawable(backIcon);
        } else {
            arrivalPanel.setVisibility(View.GONE);
        }

    }

    /**
     * Needs mainMenuView and currentLocationClickable already set. Pointer icons assume GPS is off
     * while gpsStateReceiver is still null.
     */
    private void setupFindLocationButton() {
        departurePanel = (ConstraintLayout) findViewById(R.id.find_current_location_button);
        mainMenuView.setFindLocationButton(departurePanel);
        departurePanel.setVisibility(View.VISIBLE);
        currentLocationClickable.setOnClickListener(v -> onRefreshClick(v));
        updatePointerIcons(gpsStateReceiver != null && gpsStateReceiver.isGpsEnabled());
    }

    /**
     * The flag makes the next onLocationUpdated call onDataReloaded once.
     */
    private void onCrewsUpdated(List crewList) {
        resetCrewsView();
        loadCrewsList();
        pendingMenuRefresh = true;
    }

    /**
     * The field is nulled after dispose so the null check reflects whether a request is still
     * held.
     */
    private void disposePreliminaryRequests() {
        if (geoSubscription != null) {
            geoSubscription.dispose();
            geoSubscription = null;
        }
    }

    private void showMap() {
        if (mapFragment != null) {
            mapFragment.setMapVisible(true);
        }
    }

    /**
     * A view that still has a parent cannot be added to another ViewGroup, so it is detached
     * first.
     */
    private void detachMapFragment() {
        if (mapFragment != null && mapFragment.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapFragment.getParent()).removeView(mapFragment);
        }
    }

    private void refreshOrderView() {
        if (mainMenuView != null) mainMenuView.refreshOrder();
    }

    /**
     * initBaseLayout runs first. The later setup calls depend on views it and
     * findCurrentLocationViews provide, and the last two also need mainMenuView.
     */
    private void setupMainScreen() {
        initBaseLayout();

        // With a departure address on the pre-screen, the pin's address text is cleared; otherwise
        // the pin state is reset.
        if (OrderController.getInstance().getCurrentOrder().getDepartureAddress() != null && isPreScreenShown()) {
            if (OrderController.getInstance().getCurrentOrder().getDepartureAddress() != null && isPreScreenShown()) pinView.setAddressText(null);
        }
        else
            pinView.setPinState(false, null);

        if (!w0_2.R(mainMenuView)) addViewToContainer(R.id.main_activity_view_container, mainMenuView);

        initOrdersButton();
        setupCrewsButton();
        updateRequirementsView();
        setupFindLocationButton();
        setupBackToPreScreenButton();
    }

    /**
     * Remembers that the no-GPS notice was closed by opening the pre-screen. Going back clears
     * this flag.
     */
    private void onPreScreenOpenClick(View view) {
        setNoGpsVisible(false);
        isNoGpsDismissed = true;
    }

    /**
     * In pin drag mode, going back restarts the drag; otherwise the map is recentred.
     */
    private void onPreScreenBackClick(View view) {
        setNoGpsVisible(false);
        if (OrderController.getInstance().isPinDragMode()) {
            startPinDrag();
        }
        else {
            onCenterButtonClicked();
        }
        isNoGpsDismissed = false;
    }

    /**
     * onDataReloaded runs at most once per crews update. Later calls only refresh the UI.
     */
    private void onLocationUpdated(List list) {
        if (mainMenuView != null && pendingMenuRefresh) {
            pendingMenuRefresh = false;
            mainMenuView.onDataReloaded();
        }
        refreshUi();
    }

    /**
     * Skipped while no selection is pending or while the menu is animating.
     */
    private void onMapPositionsChanged(MapGeoPosition[] positions) {
        if (isSelectionPending() && mainMenuView != null && !mainMenuView.isAnimating()) {
            refreshUi();
        }
    }

    /**
     * Both the loading and the indeterminate state are cleared so the cost view leaves its loading
     * look after a failure.
     */
    private void onPreliminaryCostError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        if (mainMenuView != null) {
            mainMenuView.setCostLoading(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.refreshCost();
        }
    }

    /**
     * A null result leaves the cost view unchanged.
     */
    private void onPreliminaryInfoReceived2(OrderPreliminaryInfo info) {
        if (info != null) {
            if (mainMenuView != null) {
                mainMenuView.setIndeterminateCostState(false);
                mainMenuView.refreshCost();
            }
        }
    }

    /**
     * Only the kinds "referral" and "promo" are acted on. The code is marked applied before the
     * snackbar and analytics.
     */
    private void onPromoCodeResponse(CodeResponse response) {
        if (response != null && (response.getKind().equals("referral") || response.getKind().equals("promo"))) {
            PromotionManager.getInstance().onCodeApplied();
            showCodeAppliedSnackbar();
            openReferralOrPromo(response.getKind());
        }
    }

    /**
     * A null or empty kind logs nothing, and any other kind is ignored.
     */
    private void openReferralOrPromo(String kind) {
        if (kind != null && !kind.isEmpty()) {
            if (kind.equals("referral")) {
                AnalyticsTracker.getInstance().logReferralApplied();
            } else if (kind.equals("promo")) {
                AnalyticsTracker.getInstance().logPromoApplied();
            }
        }
    }

    private void onDriversListUpdated(List updatedDrivers) {
        DebugSettings.getInstance().setDriversLoaded(true);
        if (mapFragment != null) mapFragment.refreshCamera();
    }

    /**
     * Any earlier pending runnable is removed first, so only the latest selectCityForDeparture
     * call fires. The new Handler uses the calling thread's looper.
     */
    private void scheduleDelayedAction(long delayMillis) {
        if (delayHandler2 != null && delayedRunnable3 != null) {
            delayHandler2.removeCallbacks(delayedRunnable3);
        }

        delayHandler2 = new Handler();
        delayedRunnable3 = () -> selectCityForDeparture();
        delayHandler2.postDelayed(delayedRunnable3, delayMillis);
    }

    /**
     * The keys must match those read in restoreCheckState, which casts each value back to its
     * type.
     */
    private static HashMap createCheckParams(Customization customization, TaxiCompanyTimestamped taxiCompanyTimestamped, Boolean serverTimeCheckSucceed) {
        HashMap state = new HashMap();
        state.put("customization", customization);
        state.put("taxiCompanyTimestamped", taxiCompanyTimestamped);
        state.put("serverTimeCheckSucceed", serverTimeCheckSucceed);
        return state;
    }

    private void restoreCheckState(HashMap state) {
        checkCachedDataAndStart(
                (Customization) state.get("customization"),
                (TaxiCompanyTimestamped) state.get("taxiCompanyTimestamped"),
                (Boolean) state.get("serverTimeCheckSucceed")
        );
    }

    private void logPreScreenOpened() {
        if (OrderController.getInstance().isPreScreenEnabled())
            AnalyticsTracker.getInstance().logEvent("on_pre_screen_open", new Bundle());
    }

    /**
     * A null or empty token both count as no token.
     */
    private boolean hasAuthToken() {
        return !TextUtils.isEmpty(ClientInfoManager.getInstance().getAuthToken());
    }

    /**
     * A missing client info counts as not registered.
     */
    private boolean isRegisteredUser() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && !clientInfo.isUncreatedUser();
    }

    private void openSavedOrdersScreen() {
        AnalyticsTracker.getInstance().logScreenView(this, ScreenNames.MAIN_SCREEN, getClass(), new Bundle());
    }

    private void resetMenuDisplay() {
        if (mainMenuView != null) mainMenuView.resetDisplay();
    }

    /**
     * The pending flag is cleared immediately, before the 1000 ms timer fires.
     */
    private void scheduleDelayedRefresh() {
        Disposable refreshDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRefreshDelayElapsed, ErrorReporter.getInstance()::report);
        disposables.add(refreshDisposable);

        GeocodingService.getInstance().setRefreshPending(false);
    }

    private Publisher withLocationTimeout(Flowable stream) {
        return stream.E(error -> locationErrorFilter(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
    }

    private void logMainScreenMode() {
        Bundle bundle = new Bundle();
        // Logged as "fast" in fast mode and "full" otherwise.
        bundle.putString("mode", OrderController.getInstance().isFastMode() ? "fast" : "full");
        AnalyticsTracker.getInstance().logEvent("main_screen_mode", bundle);
    }

    private void showOrderProgress() {
        if(mainMenuView != null) mainMenuView.setProgressVisible(true);
    }

    /**
     * Progress and the in-progress flag are set before the result is read. Card info is stored
     * before the token check, so it is set even when no token came back.
     */
    private void handleGooglePayResult(Intent result) {
        mainMenuView.setProgressVisible(true);
        OrderController.getInstance().setGpayInProgress(true);

        PaymentData paymentData = PaymentData.getFromIntent(result);
        String token = getGpayToken(paymentData);
        PaymentCoordinator.getInstance().getPaymentOptions().setgPayCardInfo(getGpayCardInfo(paymentData));

        // Crew selection continues only with payment data and a non-empty token; only then is the
        // Google Pay requirement cleared.
        if (paymentData != null && !TextUtils.isEmpty(token)) {
            PaymentCoordinator.getInstance().getPaymentOptions().setgPayToken(token);

            OrderController.getInstance().setGpayRequired(false);

            proceedWithCrewSelection();
        }
    }

    /**
     * Enabling turns bonuses on and applies the maximum. Disabling clears the max-bonus choice,
     * turns bonuses off and resets usage.
     */
    private void setGpayPaymentEnabled(PaymentCoordinator paymentCoordinator, boolean isEnabled) {
        if(isEnabled) {
            paymentCoordinator.setBonusEnabled(true);
            applyMaxBonus();
        } else {
            paymentCoordinator.setMaxBonusSelected(false);
            paymentCoordinator.setBonusEnabled(false);
            resetBonusUsage();
        }
    }

    private void onPreliminaryButtonClick(View view) {
        if (isPreScreenShown()) {
            resetToDepartureMode();
        } else if (isPreScreenShown() && mainMenuView != null) {
            onMainScreenShown();
        }
    }

    /**
     * The intent carries no extras; the mode travels through the static fields.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        orderInProgress = false;
        context.startActivity(intent);
    }

    public static void startWithOrderInProgress(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        orderInProgress = true;
        context.startActivity(intent);
    }

    public static void startWithRoute(Context context, RouteInfo routeInfo) {
        MainActivity.pendingRouteInfo = routeInfo;
        orderInProgress = true;
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * Returns true when the city differs, and does nothing else in that case. For the same city,
     * the pending route info is applied after reloadRoute. A route is created if the reload left
     * none.
     */
    private boolean reloadIfCityMatches(int cityId) {
        RouteManager routeManager = RouteManager.getInstance();
        boolean sameCity = cityId == routeManager.getCityId();
        if (sameCity) {
            loadCrewsList();
            routeManager.reloadRoute();
            applyPendingRouteInfo();
            if (routeManager.getCurrentRoute() == null) {
                routeManager.createRoute();
            }
            hideWorkInProgress();
            checkRouteTransportData();
            refreshCrewTypes();
            updateCrewActionVisibility();
            if (mainMenuView != null) {
                // The route counts as available only when the route has at least one point.
                mainMenuView.setRouteAvailable(!CollectionUtils.isEmpty(routeManager.getRoutePoints()));
            }
        }
        return !sameCity;
    }

    private void findWaitProgressViews() {
        loadingShadowView = findViewById(R.id.wait_progress_shadow);
        loadingProgressBar = (ProgressBar) findViewById(R.id.wait_progress_transfer_progress);
        loadingTitleText = (TextView) findViewById(R.id.wait_progress_transfer_progress_title);
        loadingMessageText = (TextView) findViewById(R.id.wait_progress_transfer_progress_msg);
    }

    private void logCreateOrderClick() {
        AnalyticsTracker.getInstance().logEvent("on_create_order_btn_click", new Bundle());
    }

    /**
     * Counts as used when the bonus flag is set or the sum is above 0.0. Null options count as
     * unused.
     */
    private boolean isBonusUsed() {
        PaymentOptions options = PaymentCoordinator.getInstance().getPaymentOptions();
        return options != null && (options.useBonus() || options.getBonusSum() > 0.0);
    }

    /**
     * Steps run in order: transaction, device info, then order creation. The device name is read
     * on the calling thread before the chain starts.
     */
    private void createOrderWithGpay() {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        String deviceName = PaymentCoordinator.getInstance().getDeviceName(this);
        Disposable orderDisposable = paymentCoordinator.createGpayTransaction()
                .flatMap(transaction -> createDeviceInfoRequest(deviceName, (GpayTransaction) transaction))
                .flatMap(deviceInfo -> sendOrderForCreating((DeviceInfo) deviceInfo))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(response -> checkOrderResponse(this, (OrderForCreatingResponse) response))
                .flatMap(response -> loadPreliminaryInfoFor(this, paymentCoordinator, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onGpayOrderCreated(this, (Boolean) result),
                        error -> onGpayOrderFailed(this, (Throwable) error));
        disposables.add(orderDisposable);
    }

    private static boolean canRetry(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean canRetryAfterError(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private void showPreliminaryProgress() {
        if (mainMenuView != null) {
            mainMenuView.setProgressVisible(true);
        }
    }

    private static void logError(Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    /**
     * The map moves and the loading state shows before the request, so the UI reacts at once.
     * Result filtering runs before observeOn, and the later maps run on the main thread.
     */
    private void resolveAddressAt(GeoPosition position) {
        GeocodingService.getInstance().setLocating(true);
        showAddressLoading();
        moveMapTo(new MapGeoPosition(position.getLatitude(), position.getLongitude()));
        Disposable addressDisposable = GeocodingService.getInstance().geocode(position)
                .map(results -> filterGeocodingResults(this, position, (ArrayList) results))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(results -> toAddressBeforeCreating(position, (List) results))
                .map(address -> withGeoPosition(this, position, (AddressBeforeCreating) address))
                .subscribe(address -> onCurrentAddressResolved(this, (AddressBeforeCreating) address),
                        error -> logGeocodingError((Throwable) error));
        disposables.add(addressDisposable);
    }

    public static n_2 ordersStreamFor(RouteManager routeManager, List list) {
        return getOrdersStream(routeManager, list);
    }

    private Publisher withOrdersTimeout(Flowable stream) {
        return stream.E(error -> ordersErrorFilter(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * A null padding throws here, and zero or negative padding is ignored.
     */
    private void onBottomPaddingChanged(Integer padding) {
        if (mapFragment != null && padding.intValue() > 0) {
            mapFragment.setBottomPadding(padding);
            if (isMapScreenShown()) {
                mapFragment.moveToPin();
            }
            mapFragment.refreshCamera();
            // The margin is added to the padding. It is the extra-large margin in simplified mode
            // with no active order and crew types loaded. It is 0 when not in fast mode, while
            // loading, or when the map screen or bottom panel is hidden. Otherwise it is
            // location_button_margin. getDimension returns float pixels and the cast truncates:
            // padding 300 with a 16.5 px margin gives 316.
            int margin;
            if (OrderController.getInstance().isSimplifiedMode()
                    && !ActiveOrderManager.getInstance().hasActiveOrder()
                    && !CrewTypeManager.getInstance().isLoading()) {
                margin = (int) getResources().getDimension(R.dimen.extra_extra_extra_extra_large_margin);
            } else if (!OrderController.getInstance().isFastMode() || CrewTypeManager.getInstance().isLoading()
                    || !isMapScreenShown() || !isBottomPanelShown()) {
                margin = 0;
            } else {
                margin = (int) getResources().getDimension(R.dimen.location_button_margin);
            }
            animateBottomMargin(padding.intValue() + margin);
            if (isMapScreenShown() && OrderController.getInstance().isPreScreenEnabled()) {
                setPinVisible(true);
            }
        }
    }

    public static n_2 nearbyStreamFor(RouteManager routeManager, Integer integer) {
        return getNearbyStream(routeManager, integer);
    }

    public static void checkOrderResponse(MainActivity activity, OrderForCreatingResponse response)
            throws OrderForCreatingResponse.DriverBusyException, OrderForCreatingResponse.IncorrectAttrException,
            OrderForCreatingResponse.InsufficientFundsException {
        activity.checkOrderResponseCode(response);
    }

    public static void onCitiesLoadedCallback(MainActivity activity, List list) {
        activity.onCitiesLoaded(list);
    }

    /**
     * Methods are saved before onPaymentMethodsSynced runs.
     */
    private void syncPaymentMethods() {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        Disposable syncDisposable = ClientInfoManager.getInstance().loadPaymentMethods()
                .flatMapCompletable(methods -> savePaymentMethods(paymentCoordinator, (List) methods))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentMethodsSynced, ErrorReporter.getInstance()::report);
        disposables.add(syncDisposable);
    }

    private void scheduleDelayedCheck() {
        // Posted on the main looper whatever the calling thread, after 1000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> onDelayedCheck(), 1000L);
    }

    public static void onOrderError(MainActivity activity, Throwable error) {
        activity.handleOrderError(error);
    }

    /**
     * The type, animation and origin flags are set before applyDisplayingType reads them.
     */
    private void onBonusButtonClick(View view) {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.BONUS_SELECT);
            mainMenuView.setNeedToUseAnimation(true);
            mainMenuView.setOpenedFromMainScreenButton(true);
            mainMenuView.applyDisplayingType();
            AnalyticsTracker.getInstance().logEvent("on_open_bonus_main", new Bundle());
            AnalyticsTracker.getInstance().logBonusOpened();
        }
    }

    private void subscribeToUiEvents() {
        Disposable eventsDisposable = observeUiEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> onUiEvent(this, (UiEvent) event), ErrorReporter.getInstance()::report);
        disposables.add(eventsDisposable);
    }

    /**
     * Skipped when promotions are disabled, during an active order, or when a sync is already
     * held. It is also skipped when there are no promotions and crew types are not loading.
     */
    private void syncPromotionsIfNeeded() {
        if (!PromotionManager.getInstance().isEnabled()) {
            return;
        }
        if (!AppSettings.getInstance().hasPromotions() && !CrewTypeManager.getInstance().isLoading()) {
            return;
        }
        if (ActiveOrderManager.getInstance().hasActiveOrder()) {
            return;
        }
        // only one sync at a time
        if (promotionSyncDisposable != null) {
            return;
        }
        promotionSyncDisposable = PromotionManager.getInstance().getRepository().syncPromotions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onPromotionsSynced(), error -> onPromotionSyncError((Throwable) error));
        disposables.add(promotionSyncDisposable);
    }

    public static void onPromotionSyncError(Throwable error) {
        logError2(error);
    }

    public static Single loadPreliminaryInfoFor(MainActivity activity, PaymentCoordinator paymentCoordinator, OrderForCreatingResponse response) {
        return activity.loadPreliminaryInfo(paymentCoordinator, response);
    }

    public static boolean locationErrorFilter(MainActivity activity, Throwable error) {
        return isCrewLoadRetryable(activity, error);
    }

}
