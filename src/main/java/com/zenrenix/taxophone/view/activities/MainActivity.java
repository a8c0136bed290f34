package com.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import adapters.RouteStopsPagerAdapter;
import alerts.AlertDialogFragment;
import alerts.AlertDialogs;
import analytics.Analytics;
import analytics.AnalyticsTracker;
import app.dialog.OrderCostErrorDialog;
import app.dialog.BlackListDialog;
import app.dialog.InsufficientFundsDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import app.dialog.RoadEventViewDialog;
import app.dialog.SelectCrewDialog;
import app.invoice.InvoiceSender;
import app.jaldato.ActiveOrderManager;
import app.jaldato.JaldaToController;
import app.map.MapSettings;
import app.map.presets.ThemeUtils;
import app.markers.AddressType;
import app.markers.StopMarker;
import app.order.OrderController;
import app.order.time.TimezoneResolver;
import app.vtm.VtmGroupManager;
import cache.CrewCache;
import cache.OrderCache;
import client.ClientInfoManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthManager;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderCreator;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderRequest;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.ui.guides.GuidesActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimator;
import com.zenrenix.taxophone.view.activities.base.LocationActivity;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuButtonsView;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectCrewTypeView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import common.Messages;
import config.AppConfig;
import config.ConfigManager;
import config.MapConfig;
import crewtypes.CrewTypeManager;
import crews.CrewsManager;
import debug.DebugSettings;
import df.CollectionUtils;
import df.DeviceUtils;
import df.DistanceCalculator;
import df.MathUtils;
import dialogs.OrderErrorDialog;
import display.DisplayType;
import distance.DistanceSettings;
import eg.UiEvent;
import features.FeatureFlags;
import geo.GeoUtils;
import geocoding.GeocodingService;
import helpers.ExternalLinkOpener;
import history.HistoryProvider;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import location.LocationManager;
import ma.OrderCostSettings;
import ma.PromotionManager;
import ma.UserProfile;
import mapfactory.MapViewFactory;
import modes.AppModeManager;
import newsfeed.NewsFeed;
import newssettings.NewsSettings;
import network.ApiException;
import org.reactivestreams.Publisher;
import payment.checkout.PaymentCoordinator;
import payments.PaymentsController;
import permissions.PermissionResult;
import preferences.AppPreferences;
import preferences.PreferenceStorage;
import references.ReferenceDataProvider;
import referral.ReferralInfo;
import reporting.ErrorReporter;
import requirements.RequirementsManager;
import roadevents.RoadEventsManager;
import routes.RouteManager;
import routes.RouteTransportProvider;
import screens.ScreenNames;
import search.AddressSearchState;
import settings.AppSettings;
import startup.StartupGuard;
import startup.StartupLoader;
import tf.MenuActionListener;
import time.TimeProvider;
import types.DisplayingType;
import utils.PhoneDialer;
import utils.ScreenUtils;
import va.CrewListStorage;
import va.RefreshController;
import va.SessionSettings;
import xa.CustomizationManager;
import yf.MapMarker;
import yf.MarkersDisplayingType;
import yf.SelectionStep;

import java.util.ArrayList;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Главное окно
 *
 * Main screen that hosts the order map, the address pin and the bottom menu, and receives
 * callbacks from the menu, map, dialogs, GPS receiver and crew type switch. Most callbacks check
 * views for null because onDestroy releases them.
 *
 * Main screen activity: the map, the order menu and the order creation flow.
 *
 * Main map screen. It listens to the menu, map, dialogs, GPS state and crew type switch, and keeps
 * each long-lived subscription in a field as well as in disposables, so the null checks in the
 * load methods can tell whether one is already running.
 *
 * Main map screen. Map touches, the pin, the bottom menu and order dialogs all act on the shared
 * OrderController, GeocodingService and RouteManager singletons, so the order of calls across
 * callbacks matters.
 *
 * Main map screen. It receives callbacks from the menu, map, touch layer, dialogs, GPS receiver
 * and crew type switch, and keeps the pin, panels and map markers in step with OrderController,
 * RouteManager and CrewTypeManager.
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
    private Disposable orderTimer;

    /**
     * Subscriptions started in this class are added here so they can be released together.
     * geoSubscription and the Handler callbacks are kept separately and are not part of it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private ConstraintLayout departurePanel;
    private ConstraintLayout arrivalPanel;
    private PinView pinView;

    private Handler centerHandler;
    private Runnable pinRunnable;

    private Handler delayHandler;
    private Runnable afterRunnable;
    private Disposable costTimer;

    private boolean isDialogShown = false;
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
    /**
     * Static, so the value outlives this activity instance and is shared by every MainActivity.
     */
    private static boolean sRestoredState;
    private int mapBadgeCount;
    private boolean isFirstStart;
    private boolean isMapReady;
    private CityInfo detectedCity;
    private View overlayView;
    private boolean cityChangeDialogShown;
    private MapViewTouchableLayer touchableLayer;
    private View routeTransportShadow;
    private ProgressBar routeTransportProgress;
    private FrameLayout mapContainer;
    private TextView routeTransportTitle;
    private View badgeContainer;
    private TextView routeTransportMessage;
    private TextView badgeCountText;
    private View menuButton;
    private ConstraintLayout bottomPanel;
    private TextView titleText;
    private CrewType currentCrewType;
    private ConstraintLayout topPanel;
    private Handler routeHandler;
    private ConstraintLayout headerPanel;
    private Runnable routeRunnable;
    private boolean routeTransportMode;
    private Button referralButton;
    private boolean isVisible;
    private SelectCrewDialog selectCrewDialog;
    private boolean locationRequestStarted;
    private View bottomShadow;
    private GpsStateChangeReceiver gpsStateReceiver;
    private View topShadow;
    private ConstraintLayout noGpsContainer;
    private ImageView logoImage;
    private boolean noGpsHidden;
    private ImageView backgroundImage;
    private Handler pinHandler;
    private boolean orderRestored;
    private Disposable timeZoneDisposable;
    private boolean isTouching;
    private boolean menuOpened;
    private float touchStartX;
    private boolean costRequested;
    private float touchStartY;
    private boolean crewTypesLoaded;
    private Disposable crewTypesDisposable;
    private Disposable routesDisposable;
    private Disposable vtmDisposable;
    private Disposable costDisposable;
    private Handler addressHandler;
    private Runnable addressRunnable;
    private Disposable costRefreshDisposable;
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
    private Disposable badgeDisposable;
    private Disposable customizationDisposable;
    private Handler gpsHandler;
    private Runnable gpsRunnable;
    private int listBadgeCount;
    private boolean orderFormChanged = false;
    private boolean autoPositioning = true;
    private final PublishSubject<Object> updatesSubject = PublishSubject.create();
    private boolean gpsDialogShown = false;
    /**
     * Touch travel at or above this distance counts as a swipe.
     */
    private float swipeThreshold = 50.0F;
    private Disposable geoSubscription;
    private Button orderButton;
    private View crewsButton;
    private TextView crewCountText2;
    private ImageView currentLocationHoverImage;
    private ImageView centerMarkerImage;
    private boolean isAutoMoveEnabled = false;
    private View currentLocationClickable;
    private View backToPreScreenClickable;

    private View loadingShadowView;
    private ProgressBar loadingProgressBar;
    private TextView loadingTitleText;
    private TextView loadingMessageText;

    private Disposable promotionSyncDisposable;

    private Handler departureCityHandler;
    private Runnable departureCityRunnable;
    private boolean pendingMenuRefresh;

    private View badgeView;
    private boolean isNoGpsDismissed = false;
    private View bottomBarView;
    private TextView crewCountText;
    private SelectCrewDialog bottomSheet;
    private Disposable addressSubscription;
    private Disposable fetchTariffsSubscription;
    private Disposable crewsSubscription;
    private Disposable dataSubscription;
    private Handler preliminaryInfoHandler;
    private Runnable preliminaryInfoRunnable;
    private Disposable crewSubscription;

    /**
     * Starts true so the first loadCrewsList call subscribes.
     */
    private boolean cityUpdateNeeded = true;
    private float touchDownX;
    private boolean destinationPending;
    /**
     * Threshold in MotionEvent coordinates, checked against each axis separately from the
     * touch-down point.
     */
    private float touchSlop = 50.0F;

    /**
     * Compared against raw MotionEvent coordinates, so the slop is in pixels, not dp.
     */
    private static final float TOUCH_SLOP_DEFAULT = 50.0f;

    private static final String ERROR_ATTR_MESSAGE_PREFIX = "attr error";
    private static final String ERROR_SPECIAL_TRANSPORT_MESSAGE = "special transport unavailable";
    private float mTouchSlop = TOUCH_SLOP_DEFAULT;
    private boolean mIsDrawerOpening;

    private TextView loadingSubtitleText;
    private boolean mCrewTypesSelectionShown;

    private Disposable _crewsSubscription;
    private Disposable _addressSubscription;
    private Disposable _destinationSubscription;
    private Disposable addressDisposable;
    private boolean mRefreshPending;

    private Runnable mReturnRunnable;
    private CityInfo pendingCity;
    private boolean addressSelecting;
    private Runnable pendingAction;
    private Disposable subscription;
    private Handler handler;
    private boolean isLoadingCrews;
    private int crewCount = 0;

	/**
	 * Upper bound on dynamic address shortcuts published at once.
	 */
	private static final int MAX_SHORTCUTS = 5;
	private boolean isRouteShown;
	private boolean isLayoutReady;

	private final PublishSubject<Boolean> crewTypeRelay = PublishSubject.create();
    private boolean firstLoad = false;
    private Handler cancelHandler;
    private Runnable delayedRunnable2;
    private Runnable cancelRunnable;
    private boolean isDrawerOpening;
    private int extraCrewCount;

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
        if (pinView != null) pinView.setActive(!OrderCostSettings.getInstance().isOrderCostVisible());
        if (mainMenuView != null) mainMenuView.refreshMenu();
        if (mapFragment != null) {
            mapFragment.onVisibilityUpdated();
            // Clears the user-touch flag while a route is being followed.
            if (RouteManager.getInstance().isFollowingRoute()) {
                mapFragment.setTouchedByUser(false);
            }
        }

        CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();
        CrewType pendingType = CrewTypeManager.getInstance().getPendingType();
        boolean isMyDeliveryOnDispatch = pendingType != null && pendingType.isDeliveryType();

        if (selectedType != null && !selectedType.isInSuperGroup()
                && (selectedType.isDeliveryType() || selectedType.isPartnerType())) {

            if (pinView != null) {
                // When the address has changed and the pending type is not a delivery type, the
                // pin is shown with the map selection reset. Otherwise the pin is reconfigured for
                // the selected type.
                if (addressChanged && !isMyDeliveryOnDispatch) {
                    LinkAnimations.animateVisibility(pinView, true, this::resetMapSelection);
                } else {
                    LinkAnimations.animateVisibility(pinView, true, () -> updateForCrewType(selectedType));
                }
            }

            if (departurePanel != null) LinkAnimations.animateVisibility(departurePanel, true, null);
            OrderController.getInstance().clearTrackInfo();
            if (mapFragment != null) mapFragment.onVisibilityUpdated();
        }

        // Cleared on every state change, so only the next change after an address edit sees it.
        addressChanged = false;

        // Bus types start the address watcher and hide bonuses. All other types drop preliminary
        // requests, and bonuses are shown only when allowed.
        if (selectedType != null && selectedType.isBusType()) {
            startAddressWatcher();
            LinkAnimations.animateVisibility(bonusesLayout, false, null);
        } else {
            disposePreliminaryRequests();
            if (isBonusAllowed()) {
                LinkAnimations.animateVisibility(bonusesLayout, true, null);
            }
        }
        if (mapFragment != null)
            mapFragment.onVisibilityUpdated();

        // With destinations enabled, the confirm button is hidden, the track and preliminary data
        // are dropped, and the auction is turned off with its cost reset to 0.
        if (JaldaToController.getInstance().isDestinationsEnabled()) {
            LinkAnimations.animateVisibility(confirmView, false, null);
            OrderController.getInstance().clearTrackInfo();
            if (pinView != null) LinkAnimations.animateVisibility(pinView, true, this::resetMapSelection);
            if (departurePanel != null) LinkAnimations.animateVisibility(departurePanel, true, null);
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
                LinkAnimations.animateVisibility(confirmView, false, null);
            } else if (isOrderAvailable() && !isAuctionBidAvailable() && !isAuctionAllowedForCrew()
                    && selectedType != null && !selectedType.isBusType()) {
                LinkAnimations.animateVisibility(confirmView, true, null);
            } else {
                LinkAnimations.animateVisibility(confirmView, false, null);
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
        lastCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        if (mainMenuView != null && mainMenuView.isCrewGroupSelectable()) {
            logAuctionCrewGroupSelect();
        }

        if (crewTypesSwitch != null
                && selectedType != null
                && !selectedType.isBusType()
                && crewTypesSwitch.getVisibility() == View.VISIBLE) {
            updateCrewTypesSwitch();
        }

        // Writes back the type read at the top of this method, so any selection change made by the
        // calls in between is replaced by that earlier value.
        CrewTypeManager.getInstance().setSelectedCrewType(selectedType);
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
                            pinView.reset();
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
    public void onStartCheck() {
        if (!isChecking()) {
            runChecks();
        }
    }

    @Override
    public void openFundsFilling() {
        FundsFillingActivity.start(this, this::resetMainPanel);
    }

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

        if (!OrderController.getInstance().hasDepartureAddress() && !OrderController.getInstance().isCrewSelectionAvailable()) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.refreshCost();
            return;
        }
        // The order timer and the secondary timer are cancelled before scheduling, so only one
        // preliminary load is pending at a time.
        if (orderTimer != null) {
            orderTimer.dispose();
            orderTimer = null;
        }
        if (OrderCostSettings.getInstance().isOrderCostVisible()) {
            if (mainMenuView != null) {
                mainMenuView.showCostHint(true);
            }
        }

        cancelSecondaryTimer();
        schedulePreliminaryInfoLoading();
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
        CrewType selectType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (selectType != null && !selectType.isBusType()){
            int defMargin = (int) getResources().getDimension(R.dimen.normal_margin);

            // The arrival panel is animated only when an entrance is required. Bus types skip the
            // group animation entirely.
            AnimationHelper.animateGroup(mainMenuButtonsView, departurePanel,
                    OrderController.getInstance().isEntranceRequired() ? arrivalPanel : null,
                    JaldaToController.getInstance().isDestinationsEnabled(),
                    AnimationHelper.buildOffset(
                            AnimationHelper.getViewHeight(mainMenuButtonsView.getAdditionalGroup()),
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
        } else if (!isMarketAvailable()) {
            showSnackbar(rootLayout, R.string.play_market_not_exists_error_msg, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. Any other result code is ignored for every request.
        if (resultCode == RESULT_OK) {
            if (requestCode == AddCardActivity.REQUEST_ADD_CARD) {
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
            // The city chosen from the menu: its address becomes the departure, the map goes there.
            if (requestCode == SelectCityActivity.REQUEST_CITY) {
                applyDepartureAddress(new Gson().fromJson(data.getStringExtra(EXTRA_ADDRESS), AddressBeforeCreating.class));
                refreshDepartureCity(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mainMenuView == null || !mainMenuView.handleBack()) {
            handleBackPressed();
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
                    AppSettings.getInstance().setDarkThemeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    AppSettings.getInstance().setDarkThemeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                AppSettings.getInstance().setDarkThemeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                AppSettings.getInstance().setDarkThemeEnabled(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        // Set before recreate() so the menu list is rebuilt with the new theme.
        if (mainMenuView != null) {
            mainMenuView.setNeedToUpdateList(true);
        }
        ThemeUtils.refresh();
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
        if (MapSettings.getInstance().isEnabled()) {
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
        runStartupLoader();
        refreshDisplayingState();
        subscribeToCrewUpdates();
        subscribeHeightMeasure();
        subscribeVtmInfo();
        initToolbar();
        logPreScreenOpened();
        subscribeMapMoveDebounce();
        subscribeToPeriodicUpdates();
        findWaitProgressViews();
        initNoGpsView();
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

        disposables.clear();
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
        com.bumptech.glide.Glide.get(this).clearMemory();
        // Called last, after timers, handlers, views and location updates are released.
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The order screen left by its menu gives the main screen back as its Back does: the order
        // goes on among the current orders, and a new one is made here.
        if (crewSelectionRunning) {
            OrderController.getInstance().resetOrders();
            // The order-state stream onStart built polls the order just cleared: it is built
            // again for the fresh form, so no answer of the old order makes it active again.
            // While the screen is stopped there is none: onStart builds it after this.
            if (crewSubscription != null) {
                crewSubscription.dispose();
                subscribeToMenuState();
            }
            onCrewSelectionCanceled();
            // The car classes show the fresh form's prices: none until it has a route.
            refreshCrewTypes();
        }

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
        if (MapSettings.getInstance().isEnabled()) {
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
            FeatureFlags.setPendingUri(null);
            FeatureFlags.setPendingData(null);

            subscribeToOrderUpdates();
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
            orderTimer.dispose();
            orderTimer = null;
        }

        // Called last, after every request, timer and location update of this screen has stopped.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTrackingUpdates();
        isDialogShown = true;

        MainMenuView view = mainMenuView;
        if (view != null) {
            view.notifyResumed();
            view.refreshView();
        }

        if (mapFragment != null) {
            mapFragment.onResumeMap();
            mapFragment.releaseMap(true);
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
        if (!MapSettings.getInstance().isEnabled()
                && !OrderController.getInstance().hasAddresses()
                && !OrderController.getInstance().isOrderLoading()) {
            LocationManager locationManager = LocationManager.getInstance();

            // The first-load branch runs at most once per instance because initialLoadDone is set
            // here.
            if ((!hasLastLocation() && hasCoordinates()) && !initialLoadDone) {
                initialLoadDone = true;
                checkDepartureAddress();
                refreshLocationState();
            } else {
                ErrorReporter.getInstance().logMessage(getClass(), "Initial_load",
                        "coords exists");
                if (locationManager.hasCityCenter()) {
                    // The city center is geocoded only when one of these two flags holds. Location
                    // following is turned off first so the map stays on the chosen point.
                    if (cityCenterPending || isDoubleGisMap()) {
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
                        if (cityCenterPending || isDoubleGisMap()) {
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

        bindView(rootLayout);

        lastCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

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

    public static Maybe routesFor(RouteManager manager, List list) {
        return loadRoutes(manager, list);
    }

    public static void applyTimeZone(MainActivity activity, TaxophoneTimeZone zone) {
        activity.onTimeZoneUpdated(zone);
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
        for (VtmInfo vtmInfo : (List<VtmInfo>) VtmGroupManager.getInstance().getVisibleVtms()) {
            if (vtmInfo != null && vtmInfo.getCities() != null) {
                for (CityInfo city : vtmInfo.getCities()) {
                    if (city != null && GeoUtils.isInCity(location, city, true)) {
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
        // The button starts hidden.
        referralButton.setVisibility(View.GONE);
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

    private static CompletableSource preliminaryCostRequest(PaymentCoordinator coordinator, List list) {
        return coordinator.updatePaymentSums(true, false);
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
            LinkAnimations.animateVisibility(noGpsContainer, visible, null);
        }
    }

    public static Publisher retryHandlerOf(MainActivity activity, Flowable errors) {
        return activity.retryWithDelay(errors);
    }

    public static void applyMapBadgeCount(MainActivity activity, Map map) {
        activity.updateMapBadgeCount(map);
    }

    public static Maybe timeZoneObservableOf(MainActivity activity, TaxophoneTimeZone zone) {
        return activity.onTimeZoneLoaded(zone);
    }

    private void onCrewTypeChanged(CrewType type) {
        // The swap animation plays only outside route transport and special transport, and only
        // when switching between two different crew type ids.
        if (type != null && !RouteManager.getInstance().isRouteTransportActive() && !JaldaToController.getInstance().isDestinationsEnabled()) {
            CrewType previousType = currentCrewType;
            if (previousType != null && !previousType.getCrewTypeId().equals(type.getCrewTypeId())) {
                playCrewChangeAnimation(rootLayout);
            }
        }
        // Always taken from CrewTypesManager rather than the argument, and refreshed even when the
        // argument is null or no animation played.
        currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
    }

    private void registerGpsReceiver() {
        // Created once and reused across registrations; the listener is set only at creation.
        if (gpsStateReceiver == null) {
            (gpsStateReceiver = new GpsStateChangeReceiver()).setListener(this);
        }
        // The flags overload of registerReceiver exists from API 33. 2 is
        // Context.RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"), 2);
        } else {
            registerReceiver(gpsStateReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        }
        // The receiver reports changes only, so the panel is set from the current GPS state right
        // away.
        setNoGpsViewVisible(!gpsStateReceiver.isGpsEnabled());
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
            view.stopAnimation();
        }
        AbstractOrderMapView map = mapFragment;
        if (map != null) {
            map.stopAnimation();
            mapFragment.updateLocationMarkers(location);
        }
        // Clearing the pending address and last location makes the next geocoding result belong to
        // the picked point, not an earlier one.
        OrderController.getInstance().setPendingAddress(null);
        LocationManager.getInstance().resetLocation();
        MapGeoPosition position = new MapGeoPosition();
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        AbstractOrderMapView map1 = mapFragment;
        if (map1 != null) {
            // Animation after geocoding is turned off and any running geocode is cancelled before
            // the camera jumps to the picked point.
            map1.setNeedToAnimateAfterGeocoding(false);
            cancelGeocoding();
            mapFragment.moveCamera(position, false);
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

    private Publisher retryRoutesWithDelay(Flowable errors) {
        // Each error goes through shouldRetryRoutes; 3000 is the delay value, in milliseconds.
        return errors.takeWhile(error -> shouldRetryRoutes(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void showRouteTransportLoading() {
        // The title keeps two lines while loading.
        routeTransportTitle.setLines(2);
        routeTransportTitle.setGravity(Gravity.CENTER);
        routeTransportTitle.setText(R.string.route_transport_load_msg);
        routeTransportMessage.setText(null);
        routeTransportShadow.setBackgroundResource(R.color.route_transport_shadow_color);
        routeTransportShadow.setVisibility(View.VISIBLE);
        routeTransportProgress.setVisibility(View.VISIBLE);
        routeTransportTitle.setVisibility(View.VISIBLE);
        routeTransportMessage.setVisibility(View.VISIBLE);
    }

    public static boolean errorFilter(MainActivity activity, Throwable error) {
        return isErrorRetryable(activity, error);
    }

    public static void textReceived(MainActivity activity, String text) {
        activity.refreshMenuAfterUpdate(text);
    }

    private void checkCustomization(Customization customization, TaxiCompanyTimestamped timestamped, Boolean available) {
        boolean customizationDataValid = CacheableData.isCachedDataValid(customization);
        boolean companyDataValid = CacheableData.isCachedDataValid(timestamped);
        // A null or false availability flag shows the unavailable screen. If either cached item is
        // invalid while the service is available, nothing happens here.
        if (available != null && available) {
            if (customizationDataValid && companyDataValid) {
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
        if ((mapFragment = new MapViewFactory().create(this, this)) != null) {
            if (hasLastLocation()) {
                Location location = LocationManager.getInstance().getLastLocation();
                // A coordinate of exactly 0.0 on either axis counts as no location, and the map
                // keeps its default start position.
                if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
                    mapFragment.setMapInitialPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
                }
            }
            ((FrameLayout) findViewById(R.id.main_activity_map_view_container)).removeAllViews();
            replaceFragment(R.id.main_activity_map_view_container, mapFragment);
            mapFragment.refreshMap();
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

    private SingleSource loadCrewTypes(List list) {
        return crewTypesSource().subscribeOn(Schedulers.io()).retryWhen(errors -> crewTypesRetryHandler(this, (Flowable) errors));
    }

    private void handleBackPressed() {
        DrawerLayout drawer = drawerLayout;
        // Gravity.START is the side the drawer is attached to.
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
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

    public static Publisher retryHandlerWith(MainActivity activity, Flowable errors) {
        return activity.retryOnError(errors);
    }

    private boolean hasLastLocation() {
        return LocationManager.getInstance().getLastLocation() != null;
    }

    private void initTouchableLayer() {
        mapContainer = findViewById(R.id.main_activity_map_view_container);
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);
        boolean longPressEnabled = DebugSettings.getInstance().isLongPressEnabled();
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
        AbstractOrderMapView map = mapFragment;
        if (map != null) {
            map.stopAnimation();
            mapFragment.updateLocationMarkers(location);
        }
        OrderController.getInstance().setPendingAddress(null);
        LocationManager.getInstance().resetLocation();
        GeoPosition position = new GeoPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
        // Departure is selected before geocoding, so the resolved address fills the departure
        // field.
        SavedAddressesProvider.getInstance().setActiveAddressType(AddressType.DEPARTURE);
        AbstractOrderMapView map1 = mapFragment;
        if (map1 != null) {
            map1.setNeedToAnimateAfterGeocoding(false);
            cancelGeocoding();
            resolveAddressAt(position);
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
            if (result.granted && !locationRequestStarted && !LocationManager.getInstance().hasLocation()) {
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
        activity.onVtmInfoLoaded(info);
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
        mainMenuView.findViewById(R.id.main_menu_open_payment).setOnClickListener(view -> showPaymentOptions());
    }

    private void resetMainMenu() {
        if (mainMenuView != null) {
            if (CrewTypeManager.getInstance().isGroupSelected()) {
                mainMenuView.setDisplayingType(DisplayingType.BUS_SELECTED);
            } else {
                mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            }
            mainMenuView.refreshMenu();
        }
        PinView view = pinView;
        if (view != null && !view.isUpdatingAddress()) {
            pinView.refresh();
        }
        // Pin update is deferred by 500 ms.
        schedulePinUpdate(500L);
        updateControlsVisibility();
    }

    private void onPreliminaryInfoReceived(OrderPreliminaryInfo info) {
        MainMenuView menu = mainMenuView;
        if (menu != null) {
            if (info != null) {
                AbstractOrderMapView map = mapFragment;
                if (map != null) {
                    map.setNeedCheckAllPointVisible(true);
                    mapFragment.refreshMap();
                }
                mainMenuView.setIndeterminateCostState(false);
                applyEstimateAsTotal(info);
                PaymentCoordinator.getInstance().clampBonusSum();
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
        // A pending special transport notice keeps the badge visible even when the count is 0.
        // Otherwise a count of 0 or less hides it.
        if (forced) {
            badgeContainer.setVisibility(View.VISIBLE);
        } else {
            badgeContainer.setVisibility(count <= 0 ? View.GONE : View.VISIBLE);
        }
        updateCountText(count, badgeCountText);
    }

    private void onCreateOrderUnavailable() {
        mainMenuView.setCreateOrderError(true);
        // The error flag is always set on the menu; the snackbar is shown only while the screen is
        // active.
        if (isScreenActive()) {
            showSnackbar(rootLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    private void showCodeAppliedMessage() {
        Snackbar snackbar = Snackbar.make(rootLayout, R.string.code_applied_success_msg, Snackbar.LENGTH_SHORT);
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
        noGpsContainer = findViewById(R.id.no_gps_container);
        TextView titleView = findViewById(R.id.no_gps_title);
        TextView messageView = findViewById(R.id.no_gps_msg);
        TextView dismissView = findViewById(R.id.no_gps_dismiss);
        TextView enableView = findViewById(R.id.no_gps_enable);
        titleView.setText(R.string.no_gps_title);
        messageView.setText(R.string.no_gps_msg);
        dismissView.setText(R.string.app_error_dialog_btn);
        enableView.setText(R.string.no_gps_enable);
        dismissView.setBackground(BitmapUtils.getDrawableWithTwoColors(this, R.drawable.background_gps_dismiss,
                R.color.auth_view_toolbar_action_color, R.color.track_to_release_color));
        enableView.setBackground(BitmapUtils.getDrawableWithTwoColors(this, R.drawable.background_gps_enable, R.color.accent, R.color.accent_darken));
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
        // in progress. The order does not go on; the client may ask the cost again.
        ErrorReporter.getInstance().report(error);
        MainMenuView menu = mainMenuView;
        if (menu != null) {
            menu.setCostLoading(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCostView();
        }
        new OrderCostErrorDialog(new OrderCostErrorDialog.OrderCostErrorListener() {
            @Override
            public void onRepeat() {
                subscribeOrderPreliminary();
            }

            @Override
            public void onCancel() {
            }
        }).showSafely(getSupportFragmentManager(), ORDER_COST_ERROR_DIALOG_TAG);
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
                manager.setSuggests(list);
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
            CityInfo currentCity = VtmGroupManager.getInstance().findSelectedCity();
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
        // Reset to the departure point before the click listener is attached.
        pinView.setPoint(PinView.POINT_DEPARTURE);
        MainActivity activity = this;
        pinView.setOnClickListener(view -> activity.onPinClick(view));
        // The pin's tip is its bottom edge: the map geocodes the point under it, wherever the
        // layout puts the pin.
        pinView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (mapFragment != null && pinView.isPinVisible()) mapFragment.setPinTopMargin(pinView.getBottom());
        });
    }

    private void onReferralButtonClick(View view) {
        closeMenuPanel();
    }

    private static boolean shouldRetryLoading(MainActivity activity, Throwable error) {
        return activity.shouldRetry(error);
    }

    private Publisher retryCostWithDelay(Flowable errors) {
        // Each error goes through shouldRetryCost; 3000 is the delay value, in milliseconds.
        return errors.takeWhile(error -> shouldRetryCost(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void logAuctionCrewGroupSelect() {
        // The event is sent with an empty bundle.
        Analytics.getInstance().logEvent("on_auction_crewgroup_select", new Bundle());
    }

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
        dialog.setListener(this);
        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    /**
     * Must run before setupFindLocationButton and setupBackToPreScreenButton, which attach
     * listeners to currentLocationClickable and backToPreScreenClickable found here. It also
     * assigns the inherited rootLayout.
     */
    private void findCurrentLocationViews() {
        currentLocationClickable = findViewById(R.id.current_location_button_clickable);

        backToPreScreenClickable = findViewById(R.id.back_to_pre_screen_clickable);
        centerMarkerImage = findViewById(R.id.current_location_button_image);
        currentLocationHoverImage = findViewById(R.id.current_location_button_image_hover);
        rootLayout = findViewById(R.id.main_activity_view_group);

        touchableLayer = findViewById(R.id.main_activity_map_touchable_layer);
        pinView = findViewById(R.id.pre_screen_position_pin);

        orderButton = findViewById(R.id.geocoding_finish);
        badgeView = findViewById(R.id.taxi_company_news_available_icon);
    }

    /**
     * Same shape as withLocationTimeout and withOrdersTimeout: the error goes to a filter bound to
     * this activity, then 3000 ms is passed to p. Only the filter differs between the three.
     */
    private Publisher withPaymentTimeout(Flowable stream) {
        return stream.takeWhile(error -> paymentErrorFilter(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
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
                LocationManager.getInstance().getLastPosition(),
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

        crewCountText2 = findViewById(R.id.crews_count);

        View crewsClickable = findViewById(R.id.crews_clickable);
        crewsClickable.setOnClickListener(v -> onConfirmClick(v));

        // Despite the name, this holds a color resource used to tint the icon. The color depends
        // on the dark theme.
        int iconResId = DeviceUtils.isDarkTheme(this)
                ? R.color.map_buttons_color_dark : R.color.map_buttons_color;
        Drawable crewIcon = BitmapUtils.getDrawableWithColor(this, R.drawable.ic_crews, iconResId);
        ImageView crewIconView = findViewById(R.id.crews_img);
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
        dialog.setListener(this);
        dialog.showDialog(getSupportFragmentManager(), null, this);

        ErrorReporter.getInstance().report(throwable);
    }

    /**
     * Needs mainMenuView and backToPreScreenClickable already set. When the pre-screen is
     * disabled, the panel is hidden with GONE and no click listener is attached.
     */
    private void setupBackToPreScreenButton() {
        arrivalPanel = findViewById(R.id.back_to_pre_screen_button);
        if (OrderController.getInstance().isPreScreenEnabled()) {
            mainMenuView.setBackToPreScreenButton(arrivalPanel);
            backToPreScreenClickable.setOnClickListener(v -> showPreOrderAddress(v));
            Drawable backIcon = BitmapUtils.getDrawableWithColor(this, R.drawable.ic_arrow_back, R.color.map_buttons_color);
            ImageView iconView = arrivalPanel.findViewById(R.id.back_to_pre_screen_image);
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
        departurePanel = findViewById(R.id.find_current_location_button);
        mainMenuView.setFindLocationButton(departurePanel);
        departurePanel.setVisibility(View.VISIBLE);
        currentLocationClickable.setOnClickListener(v -> onRefreshClick(v));
        updatePointerIcons(gpsStateReceiver != null && gpsStateReceiver.isGpsEnabled());
    }

    /**
     * The flag makes the next onLocationUpdated call onDataReloaded once.
     */
    private void onCrewsUpdated(List crewList) {
        resetCrewTypeView();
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
        if (OrderController.getInstance().getUncreatedOrder().getDepartureAddress() != null && isPreScreenShown()) {
            if (OrderController.getInstance().getUncreatedOrder().getDepartureAddress() != null && isPreScreenShown()) pinView.setAddressText(null);
        }
        else
            pinView.setActive(false);
            pinView.setAddressText(null);

        if (!ViewCompat.isAttachedToWindow(mainMenuView)) replaceFragment(R.id.main_activity_view_container, mainMenuView);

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
        setNoGpsViewVisible(false);
        isNoGpsDismissed = true;
    }

    /**
     * In pin drag mode, going back restarts the drag; otherwise the map is recentred.
     */
    private void onPreScreenBackClick(View view) {
        setNoGpsViewVisible(false);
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
            // Kept on the order: the car classes' prices and the cost line read it from there.
            OrderController.getInstance().setPreliminaryInfo(info);
            applyEstimateAsTotal(info);
            if (mainMenuView != null) {
                mainMenuView.setIndeterminateCostState(false);
                mainMenuView.refreshCost();
            }
            // The map draws the estimate's route, the order's track.
            refreshMapIfVisible();
        }
    }

    /**
     * Only the kinds "referral" and "promo" are acted on. The code is marked applied before the
     * snackbar and analytics.
     */
    private void onPromoCodeResponse(CodeResponse response) {
        if (response != null && (response.getKind().equals("referral") || response.getKind().equals("promo"))) {
            PromotionManager.getInstance().onCodeApplied();
            showCodeAppliedMessage();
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
        if (mapFragment != null) mapFragment.refreshMap();
    }

    /**
     * Any earlier pending runnable is removed first, so only the latest selectCityForDeparture
     * call fires. The new Handler uses the calling thread's looper.
     */
    private void scheduleDelayedAction(long delayMillis) {
        if (departureCityHandler != null && departureCityRunnable != null) {
            departureCityHandler.removeCallbacks(departureCityRunnable);
        }

        departureCityHandler = new Handler();
        departureCityRunnable = () -> selectDepartureCity();
        departureCityHandler.postDelayed(departureCityRunnable, delayMillis);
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
        return !TextUtils.isEmpty(AppSettings.getInstance().getToken());
    }

    /**
     * A missing client info counts as not registered.
     */
    private boolean isRegisteredUser() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && !clientInfo.isUncreatedUser();
    }

    private void openSavedOrdersScreen() {
        AnalyticsTracker.getInstance().trackScreen(this, ScreenNames.MAIN_SCREEN, getClass(), new Bundle());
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
        return stream.takeWhile(error -> locationErrorFilter(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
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
            paymentCoordinator.setUseBonus(true);
            applyMaxBonus();
        } else {
            paymentCoordinator.getPaymentOptions().setUseBonusMax(false);
            paymentCoordinator.setUseBonus(false);
            resetBonusUsage();
        }
    }

    private void onPreliminaryButtonClick(View view) {
        if (isPreScreenShown()) {
            resetToDepartureMode();
        } else if (isPreScreenShown() && mainMenuView != null) {
            showMainScreen();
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
        // The main screen already open takes the intent (onNewIntent), as the menu brings it back.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
            checkRouteTransportAvailable();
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
        loadingProgressBar = findViewById(R.id.wait_progress_transfer_progress);
        loadingTitleText = findViewById(R.id.wait_progress_transfer_progress_title);
        loadingMessageText = findViewById(R.id.wait_progress_transfer_progress_msg);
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
        String deviceName = PaymentsController.getInstance().getCurrentDeviceInfo().getDeviceName();
        Disposable orderDisposable = paymentCoordinator.getGpayTransactionRequest()
                .flatMap(transaction -> createDeviceInfoRequest(deviceName, (GpayTransaction) transaction))
                .flatMap(deviceInfo -> fetchDeviceOrders((DeviceInfo) deviceInfo))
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
        GeocodingService.getInstance().setLocationPending(true);
        setAddressLoading(true);
        moveMapTo(new MapGeoPosition(position.getLatitude(), position.getLongitude()));
        Disposable addressDisposable = GeocodingService.getInstance().findAddresses(position)
                .map(results -> filterGeocodingResults(this, position, (ArrayList) results))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(results -> createAddressFromSuggestions(position, (List) results))
                .map(address -> withGeoPosition(this, position, (AddressBeforeCreating) address))
                .subscribe(address -> onCurrentAddressResolved(this, (AddressBeforeCreating) address),
                        error -> logGeocodingError((Throwable) error));
        disposables.add(addressDisposable);
    }

    public static Maybe ordersStreamFor(RouteManager routeManager, List list) {
        return getOrdersStream(routeManager, list);
    }

    private Publisher withOrdersTimeout(Flowable stream) {
        return stream.takeWhile(error -> ordersErrorFilter(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    public static Maybe nearbyStreamFor(RouteManager routeManager, Integer integer) {
        return getNearbyStream(routeManager, integer);
    }

    public static void checkOrderResponse(MainActivity activity, OrderForCreatingResponse response)
            throws OrderForCreatingResponse.DriverBusyException, OrderForCreatingResponse.IncorrectAttrException,
            OrderForCreatingResponse.InsufficientFundsException {
        activity.checkCreateOrderResponse(response);
    }

    public static void onCitiesLoadedCallback(MainActivity activity, List list) {
        activity.onCitiesLoaded(list);
    }

    /**
     * Methods are saved before onPaymentMethodsSynced runs.
     */
    private void syncPaymentMethods() {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        Disposable syncDisposable = PaymentCoordinator.getInstance().loadAllCards(false)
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
        return Single.wrap(activity.loadPaymentAfterOrder(paymentCoordinator, response));
    }

    public static boolean locationErrorFilter(MainActivity activity, Throwable error) {
        return isCrewLoadRetryable(activity, error);
    }

    /**
     * Does nothing while a location request is running or without location permission. Both
     * branches clear the current location first. With GPS off the menu is hidden and no new
     * request is made.
     */
    private void refreshLocationState() {
        if (LocationManager.getInstance().isRequestInProgress()) {
            return;
        }
        if (!hasLocationPermission()) {
            return;
        }
        if (!isGpsEnabled()) {
            updateCurrentLocation(null);
            if (mainMenuView != null) {
                mainMenuView.setMenuVisible(false);
            }
        } else {
            updateCurrentLocation(null);
            requestCurrentLocation(createQuietLocationListener(), true);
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
        Disposable sub = orderController.observeOrders()
                .subscribeOn(Schedulers.io())
                .retryWhen(flowable -> retryOrderUpdates(this, flowable))
                .doOnNext(orders -> onOrdersReceived(this, orders))
                .subscribeOn(Schedulers.io())
                .retryWhen(this::retryOrderDetails)
                .concatMap(orders -> requestOrderDetails(this, orders))
                .doOnNext(details -> onOrderDetailsReceived(this, details))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(details -> applyOrderDetails(this, details),
                        throwable -> onOrderDetailsError(this, throwable));
        addressSubscription = sub;
        disposables.add(sub);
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
            pinView.setPoint(PinView.POINT_DEPARTURE);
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
            Disposable sub = ReferenceDataProvider.getInstance().observeAccountObjects()
                    .retryWhen(flowable -> retryAccountObjects(this, flowable))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(objects -> onAccountObjectsReceived(this, objects), ErrorReporter.getInstance()::report);
            dataSubscription = sub;
            disposables.add(sub);
        }
    }

    private void loadStoredData() {
        Disposable sub = loadCachedData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onStoredDataLoaded(this, data), ErrorReporter.getInstance()::report);
        disposables.add(sub);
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
                Disposable sub = debugSettings.getRepository().observe()
                        .retryWhen(this::retryDriversList)
                        .subscribeOn(Schedulers.io())
                        .compose(debugSettings.getTransformer())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onDriversListUpdated, ErrorReporter.getInstance()::report);
                fetchTariffsSubscription = sub;
                disposables.add(sub);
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
        return FeatureFlags.isOrderListEnabled();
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
            Disposable sub = ReferenceDataProvider.getInstance().observeCrews()
                    .retryWhen(this::retryCrewsLoading)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(crews -> onCrewsLoaded(this, crews), ErrorReporter.getInstance()::report);
            crewsSubscription = sub;
            disposables.add(sub);
        }
    }

    private void loadPreliminaryInfo() {
        Disposable sub = OrderController.getInstance().requestPreliminaryCost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onDelayedPreliminaryInfoLoaded(this, info), this::onLoadError);

        disposables.add(sub);
    }

    /**
     * Shortcuts are built only with address history on and no active special transport. The list
     * is filled in the callback once favorites load.
     */
    private void setupShortcuts() {
        if (OrderController.getInstance().isAddressHistoryEnabled() && !JaldaToController.getInstance().isDestinationsEnabled()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List shortcuts = new ArrayList<>();
            Disposable sub = SavedAddressesProvider.getInstance().loadFavoriteAddresses()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(addresses -> applyShortcuts(this, shortcuts, shortcutManager, addresses),
                            ErrorReporter.getInstance()::report);
            disposables.add(sub);
        }
    }

    private static SingleSource loadRemainingDataStep(StartupLoader loader, List list) {
        return loader.loadRemainingData();
    }

    private void resetPinView() {
        pinView.stopAnimation();
    }

    /**
     * For a prior order the time zone is loaded again. Otherwise the current zone is wrapped as
     * is.
     */
    private MaybeSource getCurrentOrderSource() {
        if (OrderController.getInstance().getUncreatedOrder().isPrior()) {
            return TimeProvider.getInstance().loadUncreatedTimezone().toMaybe();
        }
        return Single.just(TimeProvider.getInstance().getCurrentTimeZone()).toMaybe();
    }

    private void loadOrderInfo(long orderId) {
        Disposable sub = OrderController.getInstance().observePreliminaryCost(orderId)
                .retryWhen(flowable -> retryPreliminaryInfo(this, flowable))
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onPreliminaryInfoReceived(this, info),
                        throwable -> onPreliminaryInfoError(this, throwable));

        orderTimer = sub;
        disposables.add(sub);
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
            refreshRouteState();
        };
        delayHandler.postDelayed(delayedRunnable, 150L);
    }

    private boolean isDoubleGisMap() {
        return MapSettings.getInstance().getMapProvider() == MapSettings.MapProvider.DOUBLE_GIS_VECTOR;
    }

    private static Maybe loadInitialDataStep(StartupLoader loader, Integer integer) {
        return loader.loadInitialData().toMaybe().subscribeOn(Schedulers.io());
    }

    /**
     * Drops the lifted pin only while bottom padding is locked during departure selection on the
     * pre-screen, and only for a departure with coordinates. The lock is cleared before the drop
     * so a second call does nothing.
     */
    private void centerPinForAddress(AddressBeforeCreating departure) {
        boolean isStartPlanning = isBottomPaddingLocked && OrderController.getInstance().isDepartureSelection();
        if (isStartPlanning && isPreScreenShown()) {
            if (pinView != null && pinView.isRaised() && departure != null && departure.withCoordinates()) {
                isBottomPaddingLocked = false;
                pinView.drop(() -> {
                    resetPinView();
                });
            }
        }
    }

    private void loadTimeZone() {
        Disposable sub = TimeProvider.getInstance().loadUncreatedTimezone().toMaybe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(zone -> onTimeZoneLoaded(this, zone), ErrorReporter.getInstance()::report);
        disposables.add(sub);
    }

    /**
     * Applies a saved order draft at most once. If the current crew group differs from the draft's
     * group, the draft is dropped unapplied. A null current group lets any draft through. The
     * draft is cleared on both exit paths.
     */
    private void applyOrderTemplate(OrderDraft order) {
        if (order != null && !order.isApplied()) {
            String currentCrewGroup = VtmGroupManager.getInstance().getCurrentVtmKey();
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
                CrewType type = CrewTypeManager.getInstance().getCrewType(order.getCrewTypeId());
                if (type != null)
                    CrewTypeManager.getInstance().setSelectedCrewType(type);
            }
            if (order.getComment() != null && !order.getComment().isEmpty())
                activeOrder.setComment(order.getComment());

            if (order.getPhoneToDial() != null && !order.getPhoneToDial().isEmpty())
                activeOrder.setPhoneToDial(order.getPhoneToDial());

            if (order.getFlightNumber() != null && !order.getFlightNumber().isEmpty())
                activeOrder.setFlightNumber(order.getFlightNumber());

            if (order.getRequirements() != null && !order.getRequirements().isEmpty() && order.getCrewTypeId() != 0) {
                CrewType type = CrewTypeManager.getInstance().getCrewType(order.getCrewTypeId());
                RequirementsManager.getInstance().saveRequirements(type, order.getRequirements());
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
        Disposable subscription = dataSubscription;
        if (subscription != null) {
            subscription.dispose();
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
            String usedInOrderPendingCode = MapConfig.getInstance().getSessionReferral();
            // A code equal to the one already applied in the order is not checked again. Marking
            // it as applying comes before the delayed request.
            if (codeToApply != null && !codeToApply.isEmpty() && !codeToApply.equals(usedInOrderPendingCode)) {
                appSettings.markCodeApplying();
                String finalPromo = codeToApply;
                // the code is checked after a short delay
                Disposable sub = Observable.timer(3000L, TimeUnit.MILLISECONDS)
                        .flatMap(interval -> requestByKey(mapConfig, finalPromo, interval))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> onCodeChecked(this, appSettings, finalPromo, response),
                                error -> ErrorReporter.getInstance().report((Throwable) error));
                disposables.add(sub);
            }
        }
    }

    private boolean isYandexMap() {
        return MapSettings.getInstance().getMapProvider() == MapSettings.MapProvider.YANDEX;
    }

    private static Maybe loadAddressDataStep(StartupLoader loader, List list) {
        return loader.loadAddressData().toMaybe().subscribeOn(Schedulers.io());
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
    private Single loadJaldaToData() {
        if (JaldaToController.getInstance().canRequestMap()) {
            return JaldaToController.getInstance().loadOrderBundlesForPipeline();
        }
        return Single.just(new HashMap<>());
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
            SelectCrewDialog dialog = bottomSheet;
            if (dialog != null) {
                dialog.dismiss();
            }
            if (mapFragment != null) {
                mapFragment.clearRoute();
            }
            if (mainMenuView != null) {
                mainMenuView.collapse();
            }
            OrderController.getInstance().resetCurrentGuid();
            onCrewSelectionStarted();
            SelectCrewActivity.startWithCallbacks(this, crewSelectedCallback, crewSelectionCanceledCallback);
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

    private static Maybe loadOrderDataStep(StartupLoader loader, List list) {
        return loader.loadOrderData().toMaybe().subscribeOn(Schedulers.io());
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

        Disposable sub = OrderController.getInstance().parseDeepLink(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onDeepLinkHandled(this, result),
                        ErrorReporter.getInstance()::report);
        disposables.add(sub);
    }

    private void saveCurrentOrderId() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Ids of 0 or less are not stored. The id is saved as text, so 1234 becomes "1234".
        if (order != null && order.getOrderId() > 0L) {
            OrderController.getInstance().setLastOrderId(String.valueOf(order.getOrderId()));
        }
    }

    private void subscribeToMenuState() {
        Disposable sub = OrderController.getInstance().observeOrderStates()
                .distinctUntilChanged()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshCrewCount, ErrorReporter.getInstance()::report);

        crewSubscription = sub;
        disposables.add(sub);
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
            if (!pinView.isRaised()) {
                pinView.raise(true, () -> {
                    onPinLifted();
                });
            } else {
                pinView.stopAnimation();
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
        refreshCrewTypes();
        updateRequirementsView();
        loader.completeLoading();
        refreshMainScreen();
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

        if (!OrderController.getInstance().isAddressHistoryEnabled() || JaldaToController.getInstance().isDestinationsEnabled())
            showLastTemporaryAddress = false;

        if (savedAddessId > 0 && showLastTemporaryAddress) {
            Disposable sub = SavedAddressesProvider.getInstance().getAddress(savedAddessId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .delay(1000L, TimeUnit.MILLISECONDS)
                    .subscribe(
                            hAddress -> onTemporaryAddressRestored(this, hAddress),
                            ErrorReporter.getInstance()::report
                    );
            disposables.add(sub);
        }
    }

    private void subscribeLocationPairs() {
        Disposable d = CrewTypeManager.getInstance().observeCrewTypePairs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> dispatchInitialPositions(this, (Pair) pair), ErrorReporter.getInstance()::report);
        disposables.add(d);
    }

    public static void dispatchLoadError(MainActivity activity, Throwable error) {
        activity.onLoadError(error);
    }

    public static void dispatchInitialPositions(MainActivity activity, Pair pair) {
        activity.onCrewTypesChanged(pair);
    }

    private void startPinDrag() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A 25 ms vibration is skipped silently when the service is missing.
        if (v != null) v.vibrate(25L);
        if (mapFragment != null) mapFragment.setCanGeocodeFromCurrentPosition(true);
        requestCurrentLocation(getLocationMode(), true);
        // Loading is started only if the pin is not already busy, so a second drag does not
        // restart it.
        if (pinView != null && !pinView.isBusy()) pinView.showProgress();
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
        Disposable d = PaymentCoordinator.getInstance()
                .createInvoiceSingle(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(created -> onInvoiceCreated(this, (Boolean) created),
                        err -> onInvoiceError(this, (Throwable) err));
        disposables.add(d);
    }

    /**
     * The screen's data step by step (StartupLoader): cities, address history, the client's
     * orders, then the crew types, taken as the current service's from the start; the screen is
     * brought up to date once all are in.
     */
    @SuppressWarnings("unchecked")
    private void runStartupLoader() {
        CrewTypeManager.getInstance().cacheFor(VtmGroupManager.getInstance().getCurrentVtmKey());
        StartupLoader loader = new StartupLoader();
        Disposable d = Maybe.just(0)
                .flatMap(start -> loadInitialDataStep(loader, start))
                .flatMap(cities -> loadAddressDataStep(loader, (List) cities))
                .flatMap(history -> loadOrderDataStep(loader, (List) history))
                .flatMapSingleElement(orders -> loadRemainingDataStep(loader, (List) orders))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crewTypes -> onStartupLoadingFinished(loader, (List) crewTypes),
                        error -> ErrorReporter.getInstance().report((Throwable) error));
        disposables.add(d);
    }

    private void loadStartupData() {
        Disposable d = Flowable.combineLatest(
                        CustomizationManager.getInstance().observeCustomization(),
                        DistanceSettings.getInstance().observeTaxiCompany(),
                        Flowable.fromCallable(() -> TimezoneResolver.fetchServerTime() != null),
                        (customization, timestamped, serverTimeCheckSucceed) -> buildLinks((Customization) customization,
                                (TaxiCompanyTimestamped) timestamped, (Boolean) serverTimeCheckSucceed)
                ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(links -> onGetLinksSetupFinished(this, (HashMap) links), err -> onLinksError((Throwable) err));
        disposables.add(d);
    }

    public static void dispatchBonusesState(MainActivity activity, Boolean b1) {
        activity.updateBonusesView();
    }

    private void applyOrderState(OrderState state) {
        // With no menu view the method returns before markStateApplied, so the state is left
        // unapplied for a later call.
        if (mainMenuView == null) return;
        applyOrderTemplate(state);
        if (state.isSelectingRequirements()) {
            CrewType crewType = CrewTypeManager.getInstance().getCrewType(state.getCrewTypeId());
            List ordered = RequirementsManager.getInstance().getRequirementsForType(crewType, false, true);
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
        if (mapFragment != null) mapFragment.refreshMap();
        if (mainMenuView != null) {
            mainMenuView.refresh();
            // The pin animation runs only when the menu view exists, even though the destination
            // was already set.
            LinkAnimations.animateVisibility(pinView, OrderController.getInstance().shouldShowPin(), null);
        }
    }

    private void expandOrderPanel() {
        mainMenuView.expand();
    }

    private void centerOnCity() {
        CityInfo c = VtmGroupManager.getInstance().findSelectedCity();
        if (c == null) return;
        CityInfo.CityCircle circle = c.getCityCircle();
        if (circle == null || !circle.centerExists()) return;
        MapGeoPosition pos = new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
        // The camera moves, and cityCentered is set, only when a city centre is pending or the map
        // is already ready; otherwise the call does nothing.
        if (cityCenterPending || isMapReady) {
            cityCentered = true;
            // Auto-centring is switched off before the camera moves to the city centre.
            LocationManager.getInstance().setFollowLocation(false);
            moveMapTo(pos);
        }
    }

    private void dispatchMapTouch(MotionEvent ev) {
        mapContainer.dispatchTouchEvent(ev);
    }

    private void refreshCrewState() {
        // Returns when logged out, or when there is neither a session nor any crew types.
        if (!UserProfile.getInstance().isLoggedIn()
                || (!SessionSettings.getInstance().hasSession() && !!CrewTypeManager.getInstance().isEmpty()))
            return;
        // With destinations enabled for special transport, badges are left as they are.
        if (JaldaToController.getInstance().isDestinationsEnabled()) return;
        String lastInfo = VtmGroupManager.getInstance().getCurrentVtmKey();
        // The unread count is narrowed to int for the badge.
        int unread = (int) NewsSettings.getInstance().getUnreadCount(lastInfo);
        setBadgeVisibility(unread);
        if (hasUnreadNews())
            showNewsBadge();
        else
            hideNewsBadge();
    }

    public static SingleSource mapBundleResponse(JaldaToController controller, CreateOrderBundleResponse response) {
        return loadBundlesAfterCreate(controller, response);
    }

    public static void dispatchCrews(MainActivity activity, List list) {
        activity.onCrewsUpdated(list);
    }

    public static void dispatchPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    private void refreshOrderState() {
        OrderState state = OrderController.getInstance().getOrderState();
        // A pending route takes priority over any stored order state, and that state is not
        // applied on this path.
        if (hasPendingRoute()) {
            FeatureFlags.setPendingSource(null);
            FeatureFlags.setPendingDestination(null);
            applyPendingRouteInfo();
        } else if (state == null || state.isEmpty()) {
            resetDisplayingState();
        } else {
            applyOrderState(state);
        }
    }

    private void showPreOrderAddress(View addressPanel) {
        if (OrderController.getInstance().canShowPreScreen()) {
            if (mainMenuView != null) mainMenuView.showPreScreen();
            if (mapFragment != null) {
                mapFragment.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
                mapFragment.refreshMap();
                AddressBeforeCreating addr = OrderController.getInstance().getDepartureAddress();
                // The camera moves only if the source address has coordinates; the pre-screen is
                // still shown without them.
                if (addr != null && addr.withCoordinates()) {
                    MapGeoPosition pos = new MapGeoPosition(addr.getLatitude(), addr.getLongitude());
                    mapFragment.moveCamera(pos, true);
                }
            }
            // hidePinLater is passed as the completion, so the pin stops loading and is then
            // reset.
            LinkAnimations.animateVisibility(pinView, true, this::hidePinLater);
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
        set.clone(bonusesLayout);
        // 7 and 6 are ConstraintSet.END and ConstraintSet.START. When moved, the clickable end
        // sits flush with the button end; otherwise it ends at the barrier start with the smallest
        // margin.
        if (changePosition)
            set.connect(R.id.bonuses_clickable, 7, R.id.bonuses_button, 7, 0);
        else
            set.connect(R.id.bonuses_clickable, 7, R.id.barrier, 6,
                    (int) getResources().getDimension(R.dimen.smallest_margin));
        set.applyTo(bonusesLayout);
        bonusesLayout.requestLayout();
    }

    private void loadReferralCode() {
        if (!UserProfile.getInstance().isLoggedIn()) return;

        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        if (info == null) return;

        String webCode = MapConfig.getInstance().getPromoCode();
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
            Disposable d = MapConfig.getInstance()
                    .requestCode(referralInfo.getCode())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onReferralCodeReceived(this, (CodeResponse) response),
                            ErrorReporter.getInstance()::report);
            disposables.add(d);
        }
    }

    private void subscribeHeightMeasure() {
        Disposable d = mainMenuView.getHeightMeasureSubject()
                .debounce(250L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(height -> setTopBarsVisibility(this, (Integer) height), ErrorReporter.getInstance()::report);
        disposables.add(d);
    }

    public static Maybe mapFlag(Boolean b1) {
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
            pinView.showProgress();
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
            mapFragment.moveToSelectedAddress(AddressType.ARRIVAL);
        }
        if (pinView != null) pinView.setPoint(PinView.POINT_ARRIVAL);
    }

    private void subscribeMapPositions() {
        Disposable d = OrderController.getInstance().observeMapPositions()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(positions -> updateMapPositions(this, (MapGeoPosition[]) positions),
                        ErrorReporter.getInstance()::report);
        disposables.add(d);
    }

    public static SingleSource requestDeviceOrders(DeviceInfo info) {
        return fetchDeviceOrders(info);
    }

    public static SingleSource loadRoute(RouteManager routeManager, List list) {
        return requestRoute(routeManager, list);
    }

    // Keeps suggestions within the configured radius; those without coordinates are always kept.
    private List filterAddressesByDistance(List addresses, GeoPosition current) {
        // With no usable current position, or with a null or empty list, the input list itself is
        // returned unfiltered rather than a copy.
        if (current == null || !current.withCoordinates()) return addresses;
        if (addresses == null || addresses.isEmpty()) return addresses;

        double radius = GeocodingService.getInstance().getMaxDistance();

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
        if (isSelectionPending()) {
            // The pin is stopped 250 ms after the confirm, and only while address selection is
            // active.
            new Handler().postDelayed(this::stopPinDrag, 250L);
        }
    }

    private void resetPinState() {
        pinView.setGeocodeInProgress(false);
        pinView.reset();
        pinView.stopLoading(null);
        centerHandler = null;
        pinRunnable = null;
    }

    private static SingleSource bindGpayTransaction(String id, GpayTransaction tx) {
        return PaymentCoordinator.getInstance().loadDeviceInfo(id);
    }

    private boolean isJaldaToOnly() {
        ListCrewTypes list = CrewTypeManager.getInstance().getCrewTypes();
        if (list == null || CollectionUtils.isEmpty(list.getCrewTypes())) return false;
        // True only when there is exactly one crew type, that type is special transport, the
        // service is available and a selected crew type exists.
        if (list.getCrewTypes().size() == 1) {
            CrewType ct = (CrewType) list.getCrewTypes().get(0);
            return ct != null && ct.isJaldaTo() && isServiceAvailable()
                    && CrewTypeManager.getInstance().getSelectedCrewType() != null;
        }
        return false;
    }

    private void updateBonusesVisibility() {
        if (bonusesLayout != null)
            bonusesLayout.setVisibility(UserProfile.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
    }

    private void subscribeVtmInfo() {
        Disposable d = VtmGroupManager.getInstance().observeVtmInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onVtmInfoChanged(this, (VtmInfo) info), ErrorReporter.getInstance()::report);
        disposables.add(d);
    }

    public static boolean retryErrorPredicate(MainActivity activity, Throwable error) {
        return handleRetryError(activity, error);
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
                CrewType ct = CrewTypeManager.getInstance().getCrewType(crew.getCrewGroupId());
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

    private static SingleSource fetchDeviceOrders(DeviceInfo info) {
        return OrderController.getInstance().createOrder().subscribeOn(Schedulers.io());
    }

    private boolean isHiddenCrewType() {
        ListCrewTypes list = CrewTypeManager.getInstance().getCrewTypes();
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
            icon.setImageDrawable(BitmapUtils.getDrawableWithColor(this, R.drawable.ic_bonus_main, R.color.accent));
            title.setTextColor(ContextCompat.getColor(this, R.color.vtm_info_text_color));
        } else {
            icon.setImageDrawable(BitmapUtils.getDrawableWithColor(this, R.drawable.ic_bonus_main,
                    R.color.order_history_header_text_color));
            title.setTextColor(ContextCompat.getColor(this, R.color.order_history_header_text_color));
        }
    }

    private void startTimerUpdates() {
        Disposable d = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onTimerTick,
                        ErrorReporter.getInstance()::report
                );
        disposables.add(d);
    }

    public static boolean fallbackErrorPredicate(MainActivity activity, Throwable error) {
        return handleFallbackError(activity, error);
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
        OrderController.getInstance().markOrderViewed();
        CurrentOrdersActivity.start(this, getOrdersSource());
    }

    private void resetPinStateSilently() {
        pinView.setGeocodeInProgress(false);
        pinView.reset();
        pinView.stopLoading(null);
        centerHandler = null;
        pinRunnable = null;
    }

    private void checkCreateOrderResponse(OrderForCreatingResponse response) throws OrderForCreatingResponse.DriverBusyException,
            OrderForCreatingResponse.IncorrectAttrException, OrderForCreatingResponse.InsufficientFundsException {
        // Result codes returned by the server for a rejected order
        if (response.code == OrderForCreatingResponse.CODE_INCORRECT_ATTR_VALUE) {
            OrderController.getInstance().setOrderCreatedFromResponse(response);
            AbstractOrderMapView fragment = mapFragment;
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
            if (response.code == 140) {
                // The dialog is shown before throwing, so the user sees it even though the caller
                // only gets the exception. Codes 140 and 122 differ only in the first dialog
                // argument.
                showPaymentProblemDialog(true, canRefillBalanceByCard(), false, getPaymentDialogType());
                throw new OrderForCreatingResponse.InsufficientFundsException();
            }
            if (response.code == OrderForCreatingResponse.CODE_INSUFFICIENT_FUNDS) {
                showPaymentProblemDialog(false, canRefillBalanceByCard(), false, getPaymentDialogType());
                throw new OrderForCreatingResponse.InsufficientFundsException();
            }
            if (response.code == 112) {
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
        boolean readMediaImages = sdkInt >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED;

        hasPermissions = needsAuthorization() && (locationDeniedBase || locationDeniedExtended || noStorage || readStorage);
        hasPermissions = hasPermissions || readMediaImages;
        return !hasPermissions;
    }

    private void showBusSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.BUS_SELECTED);
        }

        AbstractOrderMapView fragment = mapFragment;
        if (fragment != null) {
            fragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapFragment.moveToSelectedAddress(AddressType.DEPARTURE);
        }

        // Unlike the departure and nothing-selected modes, bus mode hides the pin as well as
        // resetting its point.
        if (pinView != null) {
            pinView.setPoint(PinView.POINT_DEPARTURE);
            pinView.setVisibility(View.GONE);
        }
    }

    private void unregisterGpsReceiver() {
        if (gpsStateReceiver != null) {
            unregisterReceiver(gpsStateReceiver);
        }
    }

    /**
     * This and the other static helpers ending in Of forward to private members. The activity
     * argument must be non-null.
     */
    public static Publisher pollingRetryOf(MainActivity activity, Flowable flowable) {
        return activity.pollingRetry(flowable);
    }

    public static void onCountReceivedOf(MainActivity activity, Integer count) {
        activity.onCountReceived(count);
    }

    public static HashMap combineCompanyDataOf(Customization customization, TaxiCompanyTimestamped timestamped, Boolean flag) {
        return combineCompanyData(customization, timestamped, flag);
    }

    public static void updateShortcutsOf(MainActivity activity, List list, ShortcutManager manager, List list1) {
        activity.applyShortcuts(list, manager, list1);
    }

    private void finishWithResult() {
        // Order state is cleared before the activity finishes with result code 1.
        clearOrderState();
        setResult(1);
        finish();
    }

    private static SingleSource loadBundlesAfterCreate(JaldaToController controller, CreateOrderBundleResponse response) {
        return controller.loadOrderBundlesForPipeline().subscribeOn(Schedulers.io());
    }

    private void onPinTouchMoved(MotionEvent motionEvent) {
        if (pinView == null || !pinView.isRaised()) {
            return;
        }
        // This runs on every move while the pin is lifted, including moves still inside the slop.
        onScreenReturned();
        // The pin is lowered once the finger leaves a square of mTouchSlop around the down point
        // on either axis. With a down at (100, 200) and the default slop of 50, a move to (160,
        // 210) lowers it, because dx is 60.
        if (Math.abs(motionEvent.getX() - touchDownX) > mTouchSlop
                || Math.abs(motionEvent.getY() - touchDownY) > mTouchSlop) {
            pinView.drop(this::resetPinStateSilently);
        }
    }

    private static boolean canRetryFor(MainActivity activity, Throwable error) {
        return canRetry(activity, error);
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

    public static void onLoadErrorOf(MainActivity activity, Throwable error) {
        activity.onLoadError(error);
    }

    public static void onRequestErrorOf(MainActivity activity, Throwable error) {
        activity.onRequestError(error);
    }

    public static ObservableSource requestByConfigOf(MapConfig config, String key, Long time) {
        return requestByKey(config, key, time);
    }

    private static SingleSource loadCityBundles(JaldaToController controller, Map map) {
        return controller.loadOrderBundlesForPipeline().subscribeOn(Schedulers.io());
    }

    private void refreshIfNeeded() {
        // The pending flag is cleared before the refresh, so one pending request causes exactly
        // one onScreenReturned.
        if (OrderController.getInstance().isDestinationEmpty() || mRefreshPending) {
            mRefreshPending = false;
            onScreenReturned();
        }
    }

    private Publisher retryWithDelay(Flowable flowable) {
        return flowable.flatMap(error -> canRetryPreliminary(this, (Throwable) error)
                ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.error((Throwable) error));
    }

    private boolean hasActiveOrder() {
        OrderController orderController = OrderController.getInstance();
        return (orderController.isAirportOrder() && orderController.hasOrdersList())
                || hasJaldaTo();
    }

    private void resetMapSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
        AbstractOrderMapView fragment = mapFragment;
        if (fragment != null) {
            fragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapFragment.moveToSelectedAddress(AddressType.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(PinView.POINT_DEPARTURE);
        }
    }

    private void disposeAddressRequest() {
        if (_addressSubscription != null) {
            _addressSubscription.dispose();
            _addressSubscription = null;
        }
    }

    public static boolean isRetryableErrorOf(MainActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }

    public static Maybe mapCrewListOf(MainActivity activity, List list) {
        return activity.switchToCrewsRequest(list);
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

    /**
     * Used as the callback once a lifted pin has been lowered; see resetPinIfVisible.
     */
    private void resetPinViewState() {
        pinView.setGeocodeInProgress(false);
        pinView.hide();
        pinView.reset();
        centerHandler = null;
        pinRunnable = null;
    }

    private SingleSource loadPaymentAfterOrder(PaymentCoordinator coordinator, OrderForCreatingResponse response) {
        return coordinator.loadAllCards(false).retryWhen(flowable -> paymentRetry(this, (Flowable) flowable)).subscribeOn(Schedulers.io());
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
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        }
        AbstractOrderMapView fragment = mapFragment;
        if (fragment != null) {
            fragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapFragment.moveToSelectedAddress(AddressType.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(PinView.POINT_DEPARTURE);
        }
    }

    private void disposeDestinationRequest() {
        if (_destinationSubscription != null) {
            _destinationSubscription.dispose();
            _destinationSubscription = null;
        }
    }

    public static List collectAddressesOf(MainActivity activity, GeoPosition position, ArrayList list) {
        return activity.filterAddresses(position, list);
    }

    public static AddressBeforeCreating toDepartureAddressOf(GeoPosition position, List list) {
        return createAddressFromSuggestions(position, list);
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
        if (mainMenuView != null) {
            // The menu reset is posted 1000 ms later, so it runs after finishOrderSetup and
            // onOrderCreated have already run.
            new Handler().postDelayed(this::resetMainMenu, 1000L);
        }
        finishOrderSetup();
        mainMenuView.onOrderCreated();
    }

    private void resetPinIfVisible() {
        if (pinView == null || !pinView.isRaised()) {
            return;
        }
        pinView.drop(this::resetPinViewState);
    }

    private void showMainMenuLoading() {
        if (mainMenuView != null) {
            mainMenuView.setMenuEnabled(true);
        }
    }

    private void applyMaxBonus() {
        if (mainMenuView == null || PaymentCoordinator.getInstance().getPaymentOptions() == null) {
            return;
        }
        // The computed maximum is written back as the current bonus and then recalculated. Nothing
        // happens without a menu or payment options.
        double maxBonus = mainMenuView.getComputedBonusMaxValue();
        mainMenuView.setBonusCurrent(maxBonus);
        mainMenuView.updateBonus();
        mainMenuView.onMaxBonusApplied();
        mainMenuView.refresh();
    }

    private void updateMainMode() {
        // Bus selection takes precedence over every other mode. The pre-screen is shown only when
        // none of the listed settings rule it out.
        if (CrewTypeManager.getInstance().isGroupSelected()) {
            showBusSelection();
        } else if (!orderInProgress && !!OrderController.getInstance().isPreScreenEnabled()
                && !MapConfig.getInstance().shouldRestoreAddress()
                && OrderController.getInstance().isEntranceRequired()
                && !!OrderController.getInstance().isPreScreenEnabled()
                && !CrewTypeManager.getInstance().isCrewTypeLocked()
                && !CrewTypeManager.getInstance().hasPendingSelection()
                && !JaldaToController.getInstance().isDestinationsEnabled()) {
            showPreScreen();
        } else {
            resetDisplayingState();
        }
    }

    private void updateBonusesView() {
        if (bonusesLayout == null) {
            return;
        }

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (!isBonusAllowed()) {
            LinkAnimations.animateVisibility(bonusesLayout, false, null);
            return;
        }

        LinkAnimations.animateVisibility(bonusesLayout, true, null);
        View settingsCell = bonusesLayout.findViewById(R.id.bonuses_clickable);
        TaxophoneSwitchView toggle = bonusesLayout.findViewById(R.id.taxophone_checkbox_switch);
        View infoButton = bonusesLayout.findViewById(R.id.bonuses_back);
        // Without client info the shown bonus value is 0.0.
        double bonusValue = clientInfo != null ? clientInfo.getBonusValue() : 0.0;
        TextView titleView = bonusesLayout.findViewById(R.id.bonuses_title);
        // setFirstBaselineToTopHeight exists only from API 28 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            titleView.setFirstBaselineToTopHeight(0);
        }
        settingsCell.setOnClickListener(this::onBonusButtonClick);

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
            toggle.setChecked(isBonusUsed());
            toggle.setOnCheckedChangeListener(isChecked -> setGpayPaymentEnabled(coordinator, isChecked));
            updateBonusesLayout(false);
        }
    }

    public static void onBackgroundErrorOf(Throwable error) {
        onBackgroundError(error);
    }

    public static CompletableSource applyPaymentListOf(PaymentCoordinator coordinator, List list) {
        return savePaymentMethods(coordinator, list);
    }

    public static Publisher statusRetryOf(MainActivity activity, Flowable flowable) {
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
            mainMenuView.resetJaldaTo();
            mainMenuView.setMenuEnabled(true);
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
        if (mainMenuView != null) {
            mainMenuView.hideMenu();
        }
    }

    private void resetBonusUsage() {
        PaymentOptions options = PaymentCoordinator.getInstance().getPaymentOptions();
        if (options == null || mainMenuView == null) {
            return;
        }
        options.setUseBonus(true);
        mainMenuView.setBonusCurrent(0.0);
        options.setUseBonus(false);
        options.setUseBonusMax(false);
        options.setBonusSum(0.0);
        mainMenuView.updateBonus();
        mainMenuView.refresh();
    }

    private void setBadgeVisibility(int unreadCount) {
        // Zero or a negative count hides the badge.
        if (unreadCount > 0) {
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    private void updateCrewTypesSwitch() {
        if (!AppSettings.getInstance().isCrewTypesSwitchEnabled()) {
            crewTypesSwitch.setVisibility(View.GONE);
            return;
        }
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        boolean showSpecial = crewTypeManager.isJaldaToEnabled() && hasJaldaTo();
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
            crewTypesSwitch.setVisibility(View.GONE);
            return;
        }
        // The mode is read before mCrewTypesSelectionShown is set below, so the first display with
        // bus selected yields AUTO and later displays yield BUS.
        crewTypesSwitch.setSelection(getCrewTypesSwitchMode());
        crewTypesSwitch.setShowSpec(showSpecial);
        crewTypesSwitch.setShowBus(showBus);
        crewTypesSwitch.setShowUsual(showUsual);
        crewTypesSwitch.setVisibility(View.VISIBLE);
        crewTypesSwitch.refresh();
        mCrewTypesSelectionShown = true;
    }

    public static SingleSource loadCrewsForOf(MainActivity activity, List list) {
        return activity.loadCrewTypes(list);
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
            if (!mCrewTypesSelectionShown && CrewTypeManager.getInstance().isGroupSelected()) {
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
        Disposable subscription = controller.createOrder()
                .subscribeOn(Schedulers.io())
                .flatMap(response -> createBundleStep(controller, (CreateOrderBundleResponse) response))
                .flatMap(bundles -> fetchCityBundlesStep(controller, (Map) bundles))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crews -> onBundlesLoadedStep(this, (List) crews),
                   error -> onBundleErrorStep(this, (Throwable) error));
        disposables.add(subscription);
    }

    private void hidePinView() {
        pinView.hide();
    }

    private void refreshMainMenu() {
        if (mainMenuView != null) {
            mainMenuView.refreshMenu();
        }
    }

    private void finishOrderSetup() {
        OrderController orderController = OrderController.getInstance();
        orderController.setStopsExist(true);
        resetAddressSelection();
        logCreateOrderClick();
        JaldaToController.getInstance().setDestinationsEnabled(true);
        BundlesStatusActivity.start(this);
        JaldaToController.getInstance().setCancelled(false);
    }

    private void scheduleGeocode(MapGeoPosition position) {
        // Without a map nothing is scheduled. Otherwise geocoding from the current position is
        // enabled before the timed moves run.
        if (mapFragment == null) {
            return;
        }
        mapFragment.setCanGeocodeFromCurrentPosition(true);
        ErrorReporter reporter = ErrorReporter.getInstance();
        Disposable timer = Completable.timer(300L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> moveToDeparturePosition(position))
                .delay(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> moveToDepartureAndHideMenu(position),
                        error -> reporter.report((Throwable) error));
        disposables.add(timer);
    }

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
        ListCrewTypes types = CrewTypeManager.getInstance().getCrewTypes();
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
                    if(type != null && type.isJaldaTo() && hasJaldaTo()) {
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
    private static Maybe createCrewTypesObservable(Boolean aBoolean){
        return AppSettings.getInstance().getCrewTypesSubject()
                .firstElement();
    }

    private void showPinHintIfNeeded() {
        if (isPreScreenShown() && OrderController.getInstance().isEntranceRequired()
                && OrderController.getInstance().getDepartureAddress() != null) {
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

        saveCurrentOrderId();
        OrderController.getInstance().clearOrderTemplate();
        logCreateOrderClick();

        AppSettings.getInstance().setCrewsRefreshNeeded(true);
        if (mapFragment != null) {
            mapFragment.releaseMap(true);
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
    private InsufficientFundsDialog.FundsDialogListener createInsufficientFundsListener() {
        return new InsufficientFundsDialog.FundsDialogListener() {
            @Override
            public void onAddFunds() {
                // The request is cleared before the funds filling screen is started.
                OrderController.getInstance().setFundsRequest(null);
                FundsFillingActivity.start(MainActivity.this, null);
            }

            @Override
            public void onDismissed() {
                OrderController.getInstance().setFundsRequest(null);
            }
        };
    }

    private Maybe switchToCrewsRequest(List list) {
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
                newType = CrewTypeManager.getInstance().getDefaultCrewType(CrewListStorage.getInstance().getCrewTypeList());
            } else {
                newType = CrewTypeManager.getInstance().getCrewType(pair.second);
            }
            // Addresses are restored only on a switch from a bus type to a non-bus type, and only
            // while no route is set.
            if (oldType != null && newType != null && oldType.isBusType() && !newType.isBusType()) {
                OrderController.getInstance().restoreSavedAddresses();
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
            final Drawable questionmark = BitmapUtils.getDrawableWithColor(this, R.drawable.ic_question, whiteBackgroundColor);
            Drawable active = BitmapUtils.getDrawableWithColor(this, R.drawable.icon_pointer_active, color);

            currentLocationHoverImage.setImageDrawable(questionmark);
            centerMarkerImage.setImageDrawable(active);
            currentLocationHoverImage.setVisibility(View.VISIBLE);
        } else {
            currentLocationHoverImage.setImageDrawable(null);
            currentLocationHoverImage.setVisibility(View.GONE);
            final Drawable active = BitmapUtils.getDrawableWithColor(this, R.drawable.icon_pointer_active, color);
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

    private Maybe onTimeZoneLoaded(TaxophoneTimeZone zone) {
        return createTimeRequest().toMaybe();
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
            bottomSheet = new SelectCrewDialog();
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
            pinView.setPoint(PinView.POINT_DEPARTURE);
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
        return AnimationHelper.buildOffset(AnimationHelper.getViewHeight(mainMenuView.getTabsAndButtonView()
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
        if (bottomSheet != null && bottomSheet.isDialogShown()) {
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

        final List<RoadEvent> roadEvents = RoadEventsManager.getInstance().getEvents();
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
            LocationManager.getInstance().stopUpdates();
            useLocation = true;
        } else {
            useLocation = false;
        }

        AddressBeforeCreating finalDepartureAddress = departureAddress;

        MapGeoPosition finalPos = pos;
        // The address and position are copied into effectively final locals because the lambdas
        // below can only capture effectively final variables. The loc parameter is never
        // reassigned, so it can be captured directly.
        Disposable disposable = Completable.timer(300L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> MainActivity.this.centerPinForAddress(finalDepartureAddress))
                .delay(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> MainActivity.this.moveMapToPosition(finalPos, useLocation, loc),
                        given -> ErrorReporter.getInstance().report((Throwable) given)
                );
        disposables.add(disposable);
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
                pinView.setPoint(PinView.POINT_NO_LOCATION);
            } else if (mapFragment.getAddressSelectionType() == AddressType.DEPARTURE) {
                pinView.setPoint(PinView.POINT_DEPARTURE);
            } else if (mapFragment.getAddressSelectionType() == AddressType.ARRIVAL) {
                if (mapFragment.isStopEdited()) {
                    pinView.setPoint(PinView.POINT_STOP);
                } else {
                    pinView.setPoint(PinView.POINT_ARRIVAL);
                }
            }
            pinView.refresh();
            pinView.show();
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
        return filterAddressesByDistance(list, position);
    }

    private void showMainScreen() {
        if (mapFragment != null) {
            OrderController.getInstance().resetEditedStops();
            mapFragment.setStopEditedNow(false);
            // Geocoding from the map position is turned off on the main screen.
            mapFragment.setCanGeocodeFromMapPosition(false);
            mapFragment.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            mapFragment.setStopEditedNow(false);
            refreshMapIfVisible();
            int addressesCount = OrderController.getInstance().getUncreatedOrder().getAddressesCount();
            boolean hasCostParameters = OrderController.getInstance().hasCostParameters();
            boolean costCalculationEnabled = !OrderController.getInstance().isCostHidden();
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
                pinView.setPoint(PinView.POINT_NO_LOCATION);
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
        updateControlsVisibility();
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
            boolean showArrivalPanel = !(CrewTypeManager.getInstance().isCrewTypeLocked()
                    || AppConfig.getInstance().isRestrictedMode()
                    || CrewTypeManager.getInstance().isCrewTypeLocked());
            LinkAnimations.animateVisibility(arrivalPanel, showArrivalPanel, () -> MainActivity.this.onArrivalPanelShown());
        }
    }

	/**
	 * Map movement selects the departure only on the empty or pre-screen menu states. Any other
	 * state, including a missing menu, selects the arrival.
	 */
	private void updateAddressTypeToSelect() {
		if (mainMenuView != null && (mainMenuView.getDisplayingType() == DisplayingType.NOTHING_SELECTED
				|| mainMenuView.getDisplayingType() == DisplayingType.PRE_SCREEN)) {
			if (mapFragment != null) {
				mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
			}
		} else {
			if (mapFragment != null) {
				mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
			}
		}
	}

	private void refreshMapIfReady() {
		if (mapFragment != null && isMapReady) {
			mapFragment.onVisibilityUpdated();
			mapFragment.refreshMap();
		}
	}

	private LocationActivity.LocationListener createCityLocationListener() {
		return this::onLocationUpdate;
	}

	/**
	 * When authorization is required, the auth screen opens if the user is logged out or
	 * registration is incomplete, and true is returned only if neither holds. Otherwise only the
	 * login state is returned and nothing is opened.
	 */
	private boolean checkAuthorized(Boolean value) {
		boolean loggedIn = AppSettings.getInstance().isAuthorized();
		if (isAuthRequired()) {
			boolean registrationIncomplete = AppSettings.getInstance().isRegistrationIncomplete();
			if (!loggedIn || registrationIncomplete) {
				AuthActivity.start(this, true);
			}
			return loggedIn && !registrationIncomplete;
		}
		return loggedIn;
	}

	private void updateDeparturePanelOffset() {
		LinkAnimations.animateTranslation(departurePanel, computeCrewTypeHeight());
	}

	/**
	 * Only the first suggestion is used. An empty list or a null first entry yields a
	 * coordinate-only address from the geocoded position. Elements must be SuggestedAddress or the
	 * casts throw.
	 */
	private static AddressBeforeCreating createAddressFromSuggestions(GeoPosition position, List list) {
		if (!list.isEmpty() && list.get(0) != null) {
			SuggestedAddress address = (SuggestedAddress) list.get(0);
			// A suggestion without its own coordinates takes the geocoded position, so the created
			// address always carries a point.
			if (address != null && !address.withCoordinates()) {
				address.setLatitude(position.getLatitude());
				address.setLongitude(position.getLongitude());
			}
		}
		if (!list.isEmpty() && list.get(0) != null) {
			SuggestedAddress address = (SuggestedAddress) list.get(0);
			if (address != null && !address.withCoordinates()) {
				address.setLatitude(position.getLatitude());
				address.setLongitude(position.getLongitude());
			}
		}
		AddressBeforeCreating addressBeforeCreating;
		if (!list.isEmpty() && list.get(0) != null) {
			addressBeforeCreating = new AddressBeforeCreating((SuggestedAddress) list.get(0), "map");
		} else {
			addressBeforeCreating = new AddressBeforeCreatingByCoordinate(new MapGeoPosition(position.getLatitude(),
					position.getLongitude()));
		}
		// The geocode start time is copied in both branches. The city is set only when a
		// suggestion exists.
		addressBeforeCreating.setGeocodeStartTime(position.getGeocodeStartTime());
		if (!list.isEmpty() && list.get(0) != null) {
			addressBeforeCreating.setCity(((SuggestedAddress) list.get(0)).getCity());
		}
		return addressBeforeCreating;
	}

	private void ensureDisplayingType() {
		if (mainMenuView != null && mainMenuView.getDisplayingType() == null && !isOrdersEnabled()) {
			mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
		}
	}

	private void updateRequirementsView() {
		bottomBarView.setVisibility(hasActiveOrder() ? View.VISIBLE : View.GONE);
		int orderList = calculateBottomOffset();
		updateCountText(orderList, crewCountText);
	}

	private void updateMapForAddressType(AddressType addressType) {
		MapGeoPosition[] pos = OrderController.getInstance().getTrack();
		if (mapFragment != null) {
			if (pos != null && pos.length > 0)
				mapFragment.showPreliminaryRoute();
			else
				mapFragment.moveToSelectedAddress(addressType);
		}
	}

	private LocationActivity.LocationListener createDepartureLocationListener() {
		return this::onDepartureLocationFound;
	}

	private static Maybe createTrueObservable(Boolean isNowOrder) {
		return OrderController.getInstance()
				.observeOrders().firstOrError().ignoreElement()
				.toSingleDefault(Boolean.TRUE)
				.toMaybe();
	}

	private void updateMainMenuState() {
		if (mainMenuView != null) {
			mainMenuView.updateState();
		}
	}

	private AddressBeforeCreating finalizeCreatingPosition(GeoPosition position, AddressBeforeCreating addressBeforeCreating) {
		// Addresses obtained from the map take the exact geocoded position. getObtainedFrom must
		// not be null here.
		if (addressBeforeCreating.getObtainedFrom().equals("map")) {
			addressBeforeCreating.setLatitude(position.getLatitude());
			addressBeforeCreating.setLongitude(position.getLongitude());
		}
		// Geocoding from the current and map positions is switched off once a position is final,
		// and loading is ended before the address is returned.
		OrderController.getInstance().setMultiOrder(false);
		if (mapFragment != null) {
			mapFragment.setCanGeocodeFromCurrentPosition(false);
			mapFragment.setCanGeocodeFromMapPosition(false);
		}
		onLoadingFinished();
		return addressBeforeCreating;
	}

	/**
	 * The current city's circle centre takes priority. The last known location is the fallback,
	 * and the map stays put when neither exists.
	 */
	private void moveToCityCenter(boolean value) {
		CityInfo cityInfo = VtmGroupManager.getInstance().findSelectedCity();
		if (cityInfo != null && cityInfo.getCityCircle() != null && cityInfo.getCityCircle().centerExists()) {
			moveMapTo(new MapGeoPosition(cityInfo.getCityCircle().getLatitude(), cityInfo.getCityCircle().getLongitude()));
			return;
		}
		MapGeoPosition position = LocationManager.getInstance().getLastPosition();
		if (position != null) {
			moveMapTo(position);
		}
	}

	private void updatePinVisibility() {
		// With no crew types the pin is always hidden.
		if (CrewTypeManager.getInstance().isEmpty()) {
			pinView.setVisibility(View.GONE);
			return;
		}
		if (pinView != null) {
			pinView.setGuestMode(!AppSettings.getInstance().isAuthorized());
			// Special transport always shows the pin. In address pin mode it is shown only once a
			// departure exists, geocoding is enabled and crew types are present, and it is hidden
			// while no departure is set.
			if (JaldaToController.getInstance().isDestinationsEnabled()) {
				LinkAnimations.animateVisibility(pinView, true, null);
			} else if (isAddressPinMode()) {
				if (OrderController.getInstance().hasDepartureAddress()) {
					if (pinView.getVisibility() != View.VISIBLE && GeocodingService.getInstance().isEnabled()
							&& !CrewTypeManager.getInstance().isEmpty()) {
						LinkAnimations.animateVisibility(pinView, true, null);
					}
				} else if (pinView.getVisibility() == View.VISIBLE) {
					LinkAnimations.animateVisibility(pinView, false, null);
				}
			} else {
				LinkAnimations.animateVisibility(pinView, true, null);
			}
		}
	}

	private void subscribeMapMoveDebounce() {
		Disposable disposable = crewTypeRelay
				.debounce(750L, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(showPin -> moveToCityCenter((Boolean) showPin));
		disposables.add(disposable);
	}

	/**
	 * Special-transport selections are counted only when special transport is selected. For
	 * example, 2 requirements plus 3 selections gives 5.
	 */
	private int calculateBottomOffset() {
		return OrderController.getInstance().getRequirementsCount()
				+ (isJaldaToSelected() ? JaldaToController.getInstance().getSelectedCount() : 0);
	}

	private void applyShortcuts(List shortcuts, ShortcutManager manager, List addresses) {
		if (addresses != null && !addresses.isEmpty()) {
			CityInfo cityInfo = VtmGroupManager.getInstance().findSelectedCity();
			List sortedAddresses = SavedAddressesProvider.getInstance().getSortedAddresses(addresses, cityInfo);
			Collections.sort(sortedAddresses, new HistoryAddress.HistoryAddressComparator());
			// Shortcuts already in the supplied list count toward MAX_SHORTCUTS. Addresses without
			// a name are skipped, and each id must be non-null because it is unboxed for the
			// intent.
			for (HistoryAddress address : (List<HistoryAddress>) sortedAddresses) {
				String name = address.getName();
				if (name != null && !name.isEmpty() && shortcuts.size() < MAX_SHORTCUTS) {
					shortcuts.add(new ShortcutInfo.Builder(this, "" + address.getId()).setShortLabel(name)
							.setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
							.setIntent(createShortcutIntent(address.getId().intValue())).build());
				}
			}
			// All dynamic shortcuts are replaced as a set. A null or empty address list only
			// clears them.
			manager.removeAllDynamicShortcuts();
			manager.setDynamicShortcuts(shortcuts);
		} else {
			manager.removeAllDynamicShortcuts();
		}
	}

	private void hidePinIfNeeded() {
		if (!OrderController.getInstance().hasDepartureAddress()) {
			LinkAnimations.animateVisibility(pinView, false, null);
		}
		updatePinVisibility();
	}

	private void applyDepartureAddress(AddressBeforeCreating addressBeforeCreating) {
		CityInfo cityInfo = LocationManager.getInstance().findCityInfo(addressBeforeCreating, true);
		if (cityInfo != null) {
			onCityChanged(cityInfo);
		}
		OrderController.getInstance().cancelGeocoding();
		OrderController.getInstance().setPendingAddress(null);
		OrderController.getInstance().setDepartureAddress(addressBeforeCreating);
		GeocodingService.getInstance().setGeocoding(false);
		refreshRoute();
		onOrderCostUpdate();
		if (mainMenuView != null) {
			mainMenuView.refresh();
		}
		if (mapFragment != null) {
			mapFragment.refreshMap();
		}
		// Set again after each new departure, so the city is updated on the next pass.
		cityUpdateNeeded = true;
		refreshCrewTypes();
		updateCrewActionVisibility();
	}

	private void refreshDepartureCity(boolean value) {
		DisplayingType displayingType = mainMenuView != null ? mainMenuView.getDisplayingType() : DisplayingType.NOTHING_SELECTED;
		OrderController.getInstance().cancelGeocoding();
		CityInfo currentCity = VtmGroupManager.getInstance().findSelectedCity();
		AddressBeforeCreating departure = OrderController.getInstance().getDepartureAddress();
		// The map is not moved back to the departure while an arrival is being picked from
		// suggestions, or when the departure is missing or empty.
		if (departure != null && !departure.isEmptyAddress() && displayingType != DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED) {
			CityInfo departureCity = LocationManager.getInstance().findCityInfo(departure, true);
			if (departureCity != null) {
				onCityChanged(departureCity);
			}
			if (mapFragment != null) {
				// cityChanged is false whenever either city is unknown, so the map is then moved
				// as within the same city.
				boolean cityChanged = departureCity != null && currentCity != null
						&& departureCity.getGeoObjectId() != currentCity.getGeoObjectId();
				mapFragment.moveToSelectedAddress(AddressType.DEPARTURE);
				mapFragment.onVisibilityUpdated();
				mapFragment.refreshMap();
			}
		}
	}

	private void saveCityInfo(CityInfo cityInfo) {
		if (cityInfo != null) {
			VtmGroupManager.getInstance().setActiveCity(cityInfo);
			VtmGroupManager.getInstance().saveSelection();
			VtmGroupManager.getInstance().setDetectedCity(null);
			AppSettings.getInstance().onCityChanged();
		}
	}

	private void onVtmInfoLoaded(VtmInfo vtmInfo) {
		// Null info is ignored. Otherwise route, order and crew caches are cleared every time new
		// info arrives.
		if (vtmInfo != null) {
			reloadSettings();
			reloadCities();
			updateMenuItems();
			RouteManager.getInstance().clear();
			OrderCache.clear();
			CrewCache.clear();
			if (mainMenuView != null) {
				setupMainMenuListeners();
				mainMenuView.resetCrewTypes();
				updateMainMenuHeader();
				mainMenuView.setNeedToMeasureView(true);
				mainMenuView.refresh();
			}
			if (confirmView != null) {
				if (isConfirmViewVisible()) {
					confirmView.setVisibility(View.VISIBLE);
				} else {
					confirmView.setVisibility(View.GONE);
				}
			}
			if (departurePanel != null) {
				LinkAnimations.animateVisibility(departurePanel, true, null);
			}
			updateToolbar();
		}
	}

	// Runs the deferred action and passes the screen height to the menu once the first layout is done
	private void registerGlobalLayoutListener() {
		View content = findViewById(android.R.id.content);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so the deferred action and the screen height
				// are applied only once, on the first global layout.
				content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int height = content.getHeight();
				// The flag is set before the deferred action is posted. Any code that checks
				// isLayoutReady afterwards acts directly instead of deferring again.
				isLayoutReady = true;
				if (pendingAction != null) {
					// Posting runs the action after this layout pass rather than inside the
					// callback. The field is cleared so the same action is never posted twice.
					new Handler(Looper.getMainLooper()).post(pendingAction);
					pendingAction = null;
				}
				if (mainMenuView != null) {
					mainMenuView.setScreenHeight(height);
				}
			}
		});
	}

	private void resetScreenState() {
		closeDialogs();
		hideProgress();
	}

	private static void onGeocodeError(Throwable throwable) {
		OrderController.getInstance().setPendingAddress(null);
		GeocodingService.getInstance().setGeocoding(false);
		ErrorReporter.getInstance().report(throwable);
		GeocodingService.getInstance().setGeocoding(false);
	}

	private void showPaymentOptions() {
		if (isLayoutReady) {
			if (mainMenuView != null) {
				// Acts as a toggle: it closes the payment options when they are already shown and
				// opens them otherwise.
				if (mainMenuView.getDisplayingType() == DisplayingType.SELECTING_PAYMENT_OPTIONS) {
					mainMenuView.closePaymentOptions();
				} else {
					mainMenuView.openStep(SelectionStep.SELECTING_PAYMENT_OPTIONS);
				}
			}
		} else {
			// Only one deferred action is held, so a later call made before the first layout
			// replaces an earlier one.
			pendingAction = this::openPaymentOptions;
		}
	}

	private void subscribeBadgeCount() {
		// Guests get no unread badge and no subscription.
		if (AppSettings.getInstance().isAuthorized()) {
			Observable counts = NewsSettings.getInstance().observeUnreadCount().debounce(500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread());
			Consumer onCount = count -> onCountChanged(this, (Integer) count);
			ErrorReporter errorReporter = ErrorReporter.getInstance();
			Disposable disposable = counts.subscribe(onCount, error -> errorReporter.report((Throwable) error));
			disposables.add(disposable);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

	private void updateShortcuts() {
		ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
		// Address shortcuts are offered only while ordering is allowed and special transport is
		// inactive; otherwise existing ones are removed.
		if (OrderController.isOrderFeatureEnabled() && !JaldaToController.getInstance().isDestinationsEnabled()) {
			if (shortcutManager != null) {
				setupShortcuts();
			}
		} else if (shortcutManager != null) {
			shortcutManager.removeAllDynamicShortcuts();
		}
	}

	private boolean isConfirmViewVisible() {
		return OrderController.getInstance().isConfirmViewEnabled() && !isOrderInProgress()
				&& !CrewTypeManager.getInstance().isLoading();
	}

	// Index of the destination point that a route marker stands for
	private int getRoutePointIndex(MapMarker marker) {
		// Maps a route marker to a destination index and falls back to 0 when the marker, its tag
		// or a match is missing, or when the tag is any other value.
		int index = 0;
		if (marker != null) {
			Integer tag = marker.getId();
			if (tag != null) {
				OrderController orderController = OrderController.getInstance();
				// Tag -101 resolves to the last destination when there are at least two. With 3
				// destination addresses this gives index 2; with 0 or 1 it stays 0.
				if (tag.intValue() == MapMarker.ID_DESTINATION) {
					int destinationAddressesCount = orderController.getUncreatedOrder().getDestinationAddressesCount();
					if (destinationAddressesCount >= 2) {
						index = destinationAddressesCount - 1;
					}
				} else if (tag.intValue() == MapMarker.ID_STOP) {
					// Tag -103 is matched by position against the intermediate addresses only,
					// skipping the first and last entries. The result is shifted down by one, so
					// for [departure, A, B, arrival] a marker at B gives i = 2 and returns 1.
					List<AddressBeforeCreating> addresses = orderController.getUncreatedOrder().getAddresses();
					if (addresses != null && addresses.size() > 2) {
						int last = addresses.size() - 1;
						for (int i = 1; i < last; i++) {
							AddressBeforeCreating address = addresses.get(i);
							if (address != null
									&& GeoUtils.isSameLocation(new LatLng(address.getLatitude(), address.getLongitude()), marker.getPosition())) {
								return i - 1;
							}
						}
						return index;
					}
				}
			}
		}
		return index;
	}

	private void raisePin() {
		if (pinView != null && !pinView.isRaised()) {
			pinView.raise(false);
		}
	}

	private void lowerPin() {
		if (pinView != null && pinView.isRaised()) {
			// The pin itself is refreshed when the lowering finishes, while the map is refreshed
			// right away.
			pinView.drop(this::refreshPin);
			refreshMapIfReady();
		}
	}

	private void showGuidesIfNeeded() {
		if (NewsFeed.getInstance().hasGuides() && NewsFeed.getInstance().canShowGuides()) {
			// The lock is on the class, so launches of the guides screen are serialized across all
			// instances of this activity.
			synchronized (MainActivity.class) {
				if (mapFragment != null) {
					mapFragment.cancelOrderSubscription();
				}
				boolean finishCurrent = true;
				boolean useDrawerBehaviour = false;
				GuidesActivity.launch(this, finishCurrent, useDrawerBehaviour);
				AnalyticsTracker.getInstance().logGuidesShown();
			}
		}
	}

	private void reportError(Throwable throwable) {
		ErrorReporter.getInstance().report(throwable);
	}

	private void setupRequirementsBackground() {
		GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(this,
				R.drawable.requirements_count_background);
		if (background != null) {
			background.setColor(ContextCompat.getColor(this, R.color.accent));
			crewCountText.setBackground(background);
			crewCountText.postInvalidate();
		}
	}

	private boolean canUseGooglePay() {
		// Google Pay needs every one of these conditions; having bonus payment enabled rules it
		// out.
		return PaymentCoordinator.getInstance().getPaymentOptions().useGooglePay()
				&& !PaymentCoordinator.getInstance().getPaymentOptions().useBonus()
				&& !PaymentCoordinator.getInstance().isGooglePayDisabled()
				&& OrderController.isOrderFeatureEnabled()
				&& OrderController.getInstance().isOnlinePaymentAllowed();
	}

	private CrewType getHiddenCrewType() {
		if (mainMenuView != null) {
			return mainMenuView.getSingleHiddenCrewType();
		}
		return null;
	}

	private static ObservableSource requestByKey(MapConfig config, String key, Long ignored) {
		return config.requestCode(key).toObservable();
	}

	private void setupMainMenuChecks() {
		if (mainMenuView != null) {
			attachOrderChecks(mainMenuView);
		}
	}

	private void onRouteUpdated() {
		refreshCrewTypes();
		if (!RouteManager.getInstance().isRouteBuilt()) {
			isRouteShown = false;
			updateRoute();
		}
		updateRoute();
		updateRouteInfo();
	}

	private void showPreScreen() {
		if (mainMenuView != null) {
			mainMenuView.setDisplayingType(DisplayingType.PRE_SCREEN);
		}
		if (mapFragment != null) {
			AddressType addressType = AddressType.DEPARTURE;
			mapFragment.setAddressTypeToSelectByMoving(addressType);
			mapFragment.moveToSelectedAddress(addressType);
		}
		if (pinView != null) {
			pinView.setPoint(PinView.POINT_DEPARTURE);
		}
	}

	private boolean isPromoDialogAllowed() {
		// Guides take precedence over the promo dialog, and so does today's news for a logged-in
		// user with news enabled. After that, guests always qualify and logged-in users only until
		// the promo has been shown.
		if (NewsFeed.getInstance().hasGuides() && NewsFeed.getInstance().canShowGuides()) {
			return false;
		}
		if (NewsSettings.getInstance().isEnabled() && NewsFeed.getInstance().hasNewsFor(new Date())
				&& AppSettings.getInstance().isAuthorized()) {
			return false;
		}
		return !AppSettings.getInstance().isAuthorized() || !AppSettings.getInstance().isPromoShown();
	}

	private void hideProgress() {
		setProgressVisible(false);
	}

	private void applyReferralCode(AppSettings settings, String code, CodeResponse response) {
		// Any stored referral code is cleared before the new one is saved.
		settings.clearReferralCode();
		settings.setReferralCode(code);
		onReferralCodeApplied();
		AnalyticsTracker.getInstance().logEvent("on_open_link_referral_code", new Bundle());
		showPromoCodeResult(response.getKind());
	}

	private void handleMapPosition(MapGeoPosition position) {
		scheduleGeocode(position);
	}

	private static void logError2(Throwable throwable) {
		ErrorReporter.getInstance().report(throwable);
	}

	private void showRequirementsSelection() {
		if (mainMenuView != null) {
			mainMenuView.setDisplayingType(DisplayingType.SELECTING_CREW_TYPE);
			mainMenuView.setDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
		}
		if (mapFragment != null) {
			AddressType addressType = AddressType.DEPARTURE;
			mapFragment.setAddressTypeToSelectByMoving(addressType);
			mapFragment.moveToSelectedAddress(addressType);
		}
		if (pinView != null) {
			pinView.setPoint(PinView.POINT_DEPARTURE);
		}
	}

    /**
     * A family-account simple user who may not spend bonuses is refused first. Everyone else needs
     * client info, bonus use, authorization, no special-transport destinations, no displayed route
     * and no special crew type.
     */
    private boolean isBonusAllowed() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBonus()) {
            return false;
        }

        return (clientInfo != null)
                && clientInfo.useBonus()
                && AppSettings.getInstance().isAuthorized()
                && !JaldaToController.getInstance().isDestinationsEnabled()
                && !RouteManager.getInstance().isRouteDisplayed()
                && !isJaldaToSelected();
    }

    private void hideWorkInProgress() {
        loadingShadowView.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
        loadingMessageText.setVisibility(View.GONE);
        loadingSubtitleText.setVisibility(View.GONE);
    }

    private static void resetMapBlocker() {
        GeocodingService.getInstance().setMapBlocked(false);
    }

    private static boolean handleLoadError(MainActivity activity, Throwable throwable) {
        return activity.handleError(throwable);
    }

    /**
     * Selects the order address whose coordinates match the marker. A marker at exactly 0 latitude
     * or 0 longitude, or an empty address list, changes nothing.
     */
    private void removeMatchingAddress(MapMarker marker) {
        if (marker == null || marker.getPosition() == null || marker.getPosition().latitude == 0 || marker.getPosition().longitude == 0)
            return;

        // Coordinates are compared after rounding to 6 decimal places
        LatLng latLng = new LatLng(
                MathUtils.round(marker.getPosition().latitude, 6),
                MathUtils.round(marker.getPosition().longitude, 6)
        );

        List<AddressBeforeCreating> addresses = OrderController.getInstance().getUncreatedOrder().getAddresses();
        if (addresses == null || addresses.isEmpty()) return;

        for (int i = 0, size = addresses.size(); i < size; i++) {
            AddressBeforeCreating address = addresses.get(i);
            if (address == null) continue;

            // Rounding is done on a copy, so the stored addresses keep their full precision.
            AddressBeforeCreating copy = new AddressBeforeCreating(address);
            copy.setLatitude(MathUtils.round(copy.getLatitude(), 6));
            copy.setLongitude(MathUtils.round(copy.getLongitude(), 6));

            if (latLng.longitude == copy.getLongitude() && latLng.latitude == copy.getLatitude()) {
                // The stored index is one less than the list position: a match at position 2
                // stores 1. Only the first match counts.
                OrderController.getInstance().setSelectedPosition(i - 1);
                break;
            }
        }
    }

    public static void forwardHistoryAddress(MainActivity activity, HistoryAddress address) {
        activity.applyHistoryDestination(address);
    }

    public static void forwardMapPositions(MainActivity activity, MapGeoPosition[] positions) {
        activity.onMapPositionsChanged(positions);
    }

    /**
     * An immediate order needs all of the following: authorization, availability, departure time
     * "now", no special-transport destinations, a selected crew type that is neither partner nor
     * delivery, and no order check running or waiting.
     */
    private boolean canCreateOrderNow() {
        CrewType selectedCrew = CrewTypeManager.getInstance().getSelectedCrewType();

        return AppSettings.getInstance().isAuthorized()
                && (isOrderAvailable()
                && OrderController.getInstance().getUncreatedOrder().isDepartureTimeNow()
                && !JaldaToController.getInstance().isDestinationsEnabled()
                && (selectedCrew != null
                && !selectedCrew.isPartnerType()
                && !selectedCrew.isDeliveryType()
                && !isOrderCheckActive()
                && !isOrderCheckPending())
        );
    }

    /**
     * The handler is created on the thread that calls this, so the menu reset posted from touch
     * callbacks runs on that thread.
     */
    private void initLongPressHandler() {
        uiHandler = new Handler();
        pendingRunnable = () -> resetMainMenu();
    }

    /**
     * The progress state must be set before refresh so the pin draws it.
     */
    private void resetPinView3() {
        pinView.showProgress();
        pinView.refresh();
    }

    /**
     * Clearing the geocode flag before reset lets the final refresh draw the idle pin. Dropping
     * centerHandler and pinRunnable marks that no pin update is scheduled.
     */
    private void resetPinState2() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.reset();
        centerHandler = null;
        pinRunnable = null;
        pinView.refresh();
    }

    private Publisher subscribeAndHandleErrors(Flowable factory) {
        return factory
                .takeWhile(t -> isRecoverableError(this, (Throwable) t))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Each part is skipped while its view is null.
     */
    private void showArrivalSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }

        if (mapFragment != null) {
            AddressType arrivalType = AddressType.ARRIVAL;
            mapFragment.setAddressTypeToSelectByMoving(arrivalType);
            mapFragment.moveToSelectedAddress(arrivalType);
        }

        if (pinView != null) {
            pinView.setPoint(PinView.POINT_STOP);
        }
    }

    public static void forwardRequestError(MainActivity activity, Throwable throwable) {
        activity.showRequestErrorDialog(throwable);
    }

    private boolean canRefillBalanceByCard() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isCanRefillBalanceByBankCard();
    }

    private void setupBonusButton() {
        bonusesLayout = findViewById(R.id.bonuses_button);
        ImageView icon = bonusesLayout.findViewById(R.id.bonus_icon);
        icon.setImageDrawable(BitmapUtils.getDrawable(this, R.drawable.ic_bonus_main));

        TextView title = bonusesLayout.findViewById(R.id.bonuses_sup_title);

        // setFirstBaselineToTopHeight exists only from API 28 (Android P); older devices keep the
        // default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setFirstBaselineToTopHeight(0);
        }

        title.setText(R.string.select_payment_options_bonus);
    }

    /**
     * The listener runs first, then child views update before their height is read for the map
     * padding, so the padding reflects the new layout.
     */
    private void applyTransitionResult(AnimationEndUtils.AnimationEndListener listener, View existing, View newView) {
        if (listener != null) {
            listener.onAnimationEnd();
        }

        if (mainMenuView != null) {
            mainMenuView.updateChildViews();
        }

        if (mapFragment != null && mainMenuView != null) {
            mapFragment.setBottomPadding(mainMenuView.getChildViewsHeight());
        }

        if (isOrderCreationInProgress() && OrderController.getInstance().isEntranceRequired()) {
            onOrderTypeChanged(true);
        }

        if (existing != null && newView != null) {
            // existing must be a ViewGroup and newView a MenuSelectCrewTypeView; other types make these
            // casts throw.
            ViewGroup container = (ViewGroup) existing;
            container.removeAllViews();
            container.addView(newView);
            ((MenuSelectCrewTypeView) newView).refreshOnResume();
        }
    }

    /**
     * Only a pin that is animating on the pre-screen or the order screen is reset. The reset waits
     * until the animation finishes.
     */
    private void resetPinIfNeeded() {
        if (pinView != null && pinView.isAnimating() && (isPreScreenShown() || isOrderDisplayed())) {
            onScreenReturned();
            pinView.refresh();
            pinView.runAfterAnimation(this::resetPinState2);
        }
    }

    private static boolean handleSubscribeError(MainActivity activity, Throwable throwable) {
        return activity.handleError(throwable);
    }

    private void showErrorDialog(String rawMessage) {
        // While the flag is set, further errors show no dialog, so dialogs do not stack.
        if (!isErrorDialogShown) {
            isErrorDialogShown = true;
            // The message text is enclosed between "^^^" markers
            String message = rawMessage.substring(rawMessage.indexOf("^^^") + 3, rawMessage.lastIndexOf("^^^"));

            AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.sp_transport_attr_error_pos_btn, () -> resetPendingState())
                    .setNegativeButton(R.string.app_error_dialog_btn, () -> resetPickupFlag())
                    .setOnDismiss(this::resetPickupFlag)
                    .setCancelable(false);

            builder.show(AlertDialogs.AlertDialogBuilder.defaultParams());
        }
    }

    public static void forwardPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfo(info);
    }

    /**
     * Works only when both the handler and runnable are set. Clearing them afterwards makes a
     * repeated call do nothing.
     */
    private void cancelSecondaryTimer() {
        if (delayedHandler != null && delayedRunnable2 != null) {
            delayedHandler.removeCallbacks(delayedRunnable2);
            delayedHandler = null;
            delayedRunnable2 = null;
        }
    }

    private void setupCrewTypesSwitch() {
        crewTypesSwitch = findViewById(R.id.crew_types_switch);
        crewTypesSwitch.setListener(this);
    }

    /**
     * Same steps as applyTransitionResult, except the container is only emptied and no new view is
     * added.
     */
    private void applyTransitionSimple(AnimationEndUtils.AnimationEndListener listener, View existing, View newView) {
        if (listener != null) {
            listener.onAnimationEnd();
        }

        if (mainMenuView != null) {
            mainMenuView.updateChildViews();
        }

        if (mapFragment != null && mainMenuView != null) {
            mapFragment.setBottomPadding(mainMenuView.getChildViewsHeight());
        }

        if (isOrderCreationInProgress() && OrderController.getInstance().isEntranceRequired()) {
            onOrderTypeChanged(true);
        }

        // This cast to ViewGroup still requires existing to be a container.
        if (existing != null && newView != null) {
            ViewGroup container = (ViewGroup) existing;
            container.removeAllViews();
        }
    }

    private void onLocationSelectionToggled(boolean selectionEnabled) {
        if (selectionEnabled) {
            resetAddressSelection();

            if (canUseGooglePay()) {
                clearRoute();
                if (mainMenuView != null) {
                    mainMenuView.setMenuVisible(false);
                    if (mainMenuView.getDisplayingType() != DisplayingType.NOTHING_SELECTED) {
                        scheduleDelayedRefresh();
                    }
                }
            } else {
                OrderController.getInstance().setStopsExist(true);
                OrderController.getInstance().setBonusUsed(false);
                dismissAllCheckDialogs();
                proceedWithCrewSelection();
            }

            if (mapFragment != null) {
                mapFragment.releaseMap(true);
            }
        } else {
            if (bottomSheet != null) {
                bottomSheet.dismiss();
            }
            mainMenuView.setMenuVisible(true);
        }
    }

    private Publisher subscribeWithTimeoutHandler(Flowable factory) {
        return factory
                .takeWhile(t -> subscribeErrorIsRecoverable(this, (Throwable) t))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void resetToDepartureMode() {
        showDepartureSelection();
        if (mainMenuView != null) {
            mainMenuView.hideMenu();
        }
    }

    private void showWorkInProgress() {
        // Text, line count and gravity are set before the views become visible, so the overlay
        // never shows old content.
        loadingMessageText.setLines(1);
        loadingMessageText.setGravity(Gravity.START);
        loadingMessageText.setText(R.string.work_in_progress_title);
        loadingSubtitleText.setText(R.string.work_in_progress_msg);
        loadingShadowView.setBackgroundResource(R.color.funds_filling_shadow_color);
        loadingShadowView.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        loadingMessageText.setVisibility(View.VISIBLE);
        loadingSubtitleText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onOrderReset() {
        resetGeocodingState();
    }

    /**
     * With no destination, the pin lift starts only if no animation is running, and visibility is
     * updated when the lift ends. Otherwise visibility is updated at once.
     */
    @Override
    public void onCrewsButtonClicked() {
        if (OrderController.getInstance().isDestinationEmpty()) {
            if (pinView != null && !pinView.isAnimating()) {
                setMarkersType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                pinView.raise(true, this::updatePinVisibility);
            }
        } else {
            updatePinVisibility();
        }
    }

    @Override
    public void onDeparturePinShown() {
        if (mapFragment != null) {
            resetGeocodingState();
            mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapFragment.refreshMap();

            AddressBeforeCreating destination = OrderController.getInstance().getDestinationAddress();
            if (destination != null && destination.withCoordinates()) {
                mapFragment.moveToSelectedAddress(AddressType.ARRIVAL);
            }
        }

        if (departurePanel != null) {
            departurePanel.setVisibility(View.GONE);
        }
        if (arrivalPanel != null) {
            arrivalPanel.setVisibility(View.GONE);
        }
        if (confirmView != null) {
            confirmView.setVisibility(View.GONE);
        }
        if (pinView != null) {
            pinView.setPoint(PinView.POINT_ARRIVAL);
        }

        refreshMapIfVisible();
    }

    @Override
    public void onSavedAddressTypeSelected() {
        AddressType selectedType = SavedAddressesProvider.getInstance().getSelectedAddressType();
        OrderController orderController = OrderController.getInstance();

        if (selectedType != null) {
            switch (selectedType) {
                case DEPARTURE:
                    showDepartureSelection();
                    break;
                case ARRIVAL:
                    // -1 means no destination is selected, so the last destination is used. With 3
                    // destinations and no selection the index is 2. That is not below 2, so a new
                    // arrival selection starts instead of editing an existing one.
                    int index = (orderController.getSelectedPosition() != -1)
                            ? orderController.getSelectedPosition()
                            : (orderController.getUncreatedOrder().getDestinationAddressesCount() - 1);

                    if (index < orderController.getUncreatedOrder().getDestinationAddressesCount() - 1) {
                        showArrivalSelection();
                    } else {
                        startArrivalSelection();
                    }
                    break;
            }
        }

        LinkAnimations.animateVisibility(orderButton, true, null);

        if (mapFragment != null) {
            // The flag is set before the marker type and refresh, so the map draws pre-screen
            // crews with it already on.
            CrewTypeManager.getInstance().setPreScreenCrewsShown(true);
            mapFragment.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
            mapFragment.refreshMap();
        }

        resetPendingState2();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.setActive(false);
            LinkAnimations.animateVisibility(pinView, true, null);
        }

        AnimationHelper.resetAnimation(departurePanel);
        LinkAnimations.animateVisibility(departurePanel, true, null);

        // The confirm view is hidden only if it is currently visible and an order can be placed.
        if (isOrderAvailable() && confirmView.getVisibility() == View.VISIBLE) {
            LinkAnimations.animateVisibility(confirmView, false, null);
        }
    }

    @Override
    public void onAddressReset() {
        OrderController.getInstance().clearTrackInfo();

        if (mapFragment != null) {
            mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapFragment.refreshMap();
        }

        if (pinView != null) {
            pinView.setPoint(PinView.POINT_ARRIVAL);
        }

        if (mainMenuView != null) {
            mainMenuView.resetMenu();
        }
    }

    @Override
    public void onCall() {
        onCallClick();
    }

    public void showStopsBusesMarkers() {
        // The panel expands 100 ms later and only while mainMenuView exists. The markers change
        // right away.
        if (mainMenuView != null) {
            mainMenuView.postDelayed(this::expandOrderPanel, 100);
        }

        if (mapFragment != null) {
            mapFragment.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
            mapFragment.enableRouteUpdates();
            mapFragment.refreshMap();
        }
    }

    @Override
    public void onDeferredUpdate() {
        // Posting runs the refresh after the current message, not inside this callback.
        new Handler().post(this::refreshRouteState);
    }

    protected void showTransportUnavailableDialog() {
        // Same single-dialog guard as the error dialog, using destinationPending.
        if (!destinationPending) {
            destinationPending = true;

            AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessageResource(R.string.sp_trans_unavailable_msg)
                    .setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, this::resetCrewTypeView)
                    .setCancelable(false)
                    .setOnDismiss(this::resetDestinationFlag);

            builder.show(AlertDialogs.AlertDialogBuilder.defaultParams());
        }
    }

    @Override
    public void setMarkersType(MarkersDisplayingType type) {
        if (mapFragment != null) {
            // A null type keeps the current markers but still refreshes the map.
            if (type != null) {
                mapFragment.setMarkersDisplayingType(type);
            }
            mapFragment.refreshMap();
        }
    }

    @Override
    public void onDepartureClicked() {
        if (SavedAddressesProvider.getInstance().getSelectedAddressType() == AddressType.DEPARTURE) {
            loadTimeZone();
        }
    }

    @Override
    public void refreshMap() {
        if (mapFragment != null) {
            mapFragment.refreshMap();
        }
    }

    /**
     * Touch order: DOWN cancels any pending pin and menu callbacks and starts geocoding mode. UP
     * without a drag schedules the pin update 1750 ms later. CANCEL drops that update. Every event
     * except CANCEL is then passed on to the map.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        if (touchableLayer == null || mapFragment == null || pinView == null) return;

        // A touch outside the layer acts like the back key and goes no further, so the map never
        // receives it.
        if (touchableLayer.isOutsideTouch(event)) {
            onBackPressed();
            return;
        }

        if (touchableLayer.isInsideTouch(event)) return;

        // A locked layer ignores new presses, but UP and CANCEL are still handled so callbacks
        // already scheduled get cleared.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !touchableLayer.isLocked()) {
            touchDownX = event.getX();
            touchDownY = event.getY();

            // A new press cancels the menu reset and pin update from the previous release, so only
            // the last release acts.
            if (uiHandler != null && pendingRunnable != null) {
                uiHandler.removeCallbacks(pendingRunnable);
            }
            if (centerHandler != null && pinRunnable != null) {
                centerHandler.removeCallbacks(pinRunnable);
            }
            if (mapFragment != null) {
                if (RouteManager.getInstance().isRouteDisplayed()) {
                    mapFragment.setTouchedByUser(true);
                }
                mapFragment.markGeocodeStartTime();
            }

            GeocodingService.getInstance().setMapReleased(false);
            GeocodingService.getInstance().setAddressConfirmed(false);

            if (pinView != null) pinView.setGeocodeInProgress(true);

            // Any delayed cancel action from a previous gesture would otherwise fire during this
            // new drag.
            cancelDelayedAction();

            if (isSelectionPending()) {
                if (GeocodingService.getInstance().isGeocodingAllowed() && GeocodingService.getInstance().hasLocation()) {
                    isDrawerOpening = true;
                    if (mapFragment != null) mapFragment.setCanGeocodeFromMapPosition(true);
                    scheduleDelayedStateUpdate();
                } else {
                    if (mapFragment != null) mapFragment.setCanGeocodeFromMapPosition(false);
                }
                if (pinView != null) pinView.showProgress();
            } else if (isPreScreenShown()) {
                if (mapFragment != null) {
                    isDrawerOpening = true;
                    mapFragment.setCanGeocodeFromMapPosition(true);
                }
                if (pinView != null) pinView.showProgress();
                scheduleDelayedStateUpdate();
            } else if (isOrderDisplayed()) {
                if (mapFragment != null) {
                    mapFragment.setCanGeocodeFromMapPosition(true);
                    if (pinView != null) pinView.showProgress();
                    refreshRoute();
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP && !touchableLayer.isMoving()) {
            GeocodingService.getInstance().setMapReleased(true);
            cancelPendingTimeout();

            // Drop the previous pin callback first so two releases in a row cannot leave two
            // updates queued.
            if (centerHandler != null && pinRunnable != null) {
                centerHandler.removeCallbacks(pinRunnable);
                centerHandler = null;
                pinRunnable = null;
            }

            if (isOrderDisplayed()) {
                centerHandler = new Handler();
                pinRunnable = () -> onPinTouchMove(event);
                // 1750 ms matches the other pin delays in this method; a new DOWN within that
                // window cancels it.
                centerHandler.postDelayed(pinRunnable, 1750L);
            } else if (isPreScreenShown()) {
                if (mainMenuView != null && firstLoad) {
                    // Removing before posting keeps only one menu reset queued, 500 ms after the
                    // last release. It needs firstLoad set; otherwise the menu is left as it is.
                    uiHandler.removeCallbacks(pendingRunnable);
                    uiHandler.postDelayed(pendingRunnable, 500L);
                }
                centerHandler = new Handler();
                pinRunnable = () -> onPinTouchMoved(event);
                centerHandler.postDelayed(pinRunnable, 1750L);
            } else if (isSelectionPending()) {
                if (mainMenuView != null && firstLoad) {
                    uiHandler.removeCallbacks(pendingRunnable);
                    uiHandler.postDelayed(pendingRunnable, 500L);
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (centerHandler != null && pinRunnable != null) {
                centerHandler.removeCallbacks(pinRunnable);
                centerHandler = null;
                pinRunnable = null;
            }

            if (isSelectionPending()) {
                if (mainMenuView != null && firstLoad) {
                    uiHandler.removeCallbacks(pendingRunnable);
                    uiHandler.postDelayed(pendingRunnable, 500L);
                }
                new Handler().postDelayed(this::refreshIfNeeded, 1750L);
            } else if (isPreScreenShown()) {
                centerHandler = new Handler();
                pinRunnable = this::resetPinIfVisible;
                centerHandler.postDelayed(pinRunnable, 1750L);

                // Leaving the drawer-opening state here keeps isDrawerOpening from carrying over
                // into the next gesture.
                if (OrderController.getInstance().isDestinationEmpty() || isDrawerOpening) {
                    isDrawerOpening = false;
                    onScreenReturned();
                }
            }
        }

        // A cancelled gesture is not forwarded, so the map sees no half-finished touch.
        if (event.getAction() != MotionEvent.ACTION_CANCEL) {
            dispatchMapTouch(event);
        }
    }

    @Override
    public void refreshMainScreen() {
        // The whole refresh is skipped until both the menu and the map fragment exist.
        if (mainMenuView != null && mapFragment != null) {
            if (mainMenuView.getPreviousDisplayingType() == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED) mainMenuView.setNeedToLoadRouteTransport(false);
            if (mainMenuView != null) {
                int addressesCount = OrderController.getInstance().getUncreatedOrder().getAddressesCount();
                boolean hasSearchInfo = OrderController.getInstance().hasAddresses();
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
            if (OrderController.getInstance().isAddressSelectionEnabled()) {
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
            if (departurePanel != null && GeocodingService.getInstance().isEnabled() && !CrewTypeManager.getInstance().areAddressesHidden()) {
                LinkAnimations.animateVisibility(departurePanel, true, null);
                LinkAnimations.animateVisibility(arrivalPanel, !CrewTypeManager.getInstance().isSingleAddressType() && !JaldaToController.getInstance().isDestinationsEnabled() && CrewTypeManager.getInstance().isAddressesRequired() && !isPreScreenShown(), null);
            }
            if (confirmView != null && canCreateOrderNow()) confirmView.setVisibility(View.VISIBLE);
            if (pinView != null) {
                if (isLocationValid()) {
                    pinView.setPoint(PinView.POINT_DEPARTURE);
                    if (JaldaToController.getInstance().isPinHighlighted()) pinView.highlight();
                } else pinView.setPoint(PinView.POINT_NO_LOCATION);
                pinView.refresh();
            }
            updatePinVisibility();
            // Requirements are filled only while the crew count text is still empty.
            if (crewCountText != null && TextUtils.isEmpty(crewCountText.getText())) updateRequirementsView();
            updateBottomLayoutVisibility();
            // In special transport mode both request sets are dropped and no crew refresh or
            // account load is started.
            if (JaldaToController.getInstance().isDestinationsEnabled()) {
                disposePreliminaryRequests();
                disposeDataSubscription();
            } else {
                refreshCrewState();
                if (isOrderAvailable()) {
                    disposeDataSubscription();
                    loadAccountInfo();
                }
            }
            if (OrderController.getInstance().isAddressSelectionEnabled() || isPreScreenShown()) {
                if (pinView.getVisibility() != View.VISIBLE && !CrewTypeManager.getInstance().areAddressesHidden()) LinkAnimations.animateVisibility(pinView, true, null);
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
    protected void onAgreementDeclinedHook() {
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
        if (pinView != null) pinView.setPoint(PinView.POINT_DEPARTURE);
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
        Disposable subscribeToCrewStates = HistoryProvider.getInstance().clearHistory().subscribeOn(Schedulers.io()).andThen(CacheableTileProvider.clearCache()).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(MainActivity::doNothing, ErrorReporter.getInstance()::report);
        disposables.add(subscribeToCrewStates);
    }

    @Override
    public void hidePinProgress() {
        LinkAnimations.animateVisibility(pinView, false, null);
    }

    @Override
    public void onMapMarkerClicked(MapMarker marker) {
        if (marker != null && mainMenuView != null) {
            Integer id = marker.getId();
            if (id != null) {
                // Positive ids belong to crews, negative ids to the special markers below.
                if (id > 0 && isOrderAvailable() && !OrderController.getInstance().isCrewSelectionLocked()) {
                    cancelPendingTimeout();
                    showSelectCrewDialog(id);
                    AnalyticsTracker.getInstance().logEvent("on_main_crew_select_on_map", new Bundle());
                    return;
                }
                switch (id) {
                    case MapMarker.ID_STOP:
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
                    case MapMarker.ID_DEPARTURE:
                        if (!RouteManager.getInstance().isRouteMode()) {
                            onDepartureSelection();
                            mainMenuView.showDepartureSelection();
                            AnalyticsTracker.getInstance().trackDepartureMarkerClick();
                            AnalyticsTracker.getInstance().logEvent("on_departure_marker_click", new Bundle());
                        }
                        break;
                    case MapMarker.ID_DESTINATION:
                        if (!RouteManager.getInstance().isRouteMode()) {
                            // The index must be stored before the arrival selection is shown, so
                            // the menu works on the clicked address.
                            int addressIndex = getRoutePointIndex(marker);
                            OrderController.getInstance().setSelectedPosition(addressIndex);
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
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            // Skipped for bus crew types. The arrival panel joins the animation only when the
            // order has one.
            AnimationHelper.animateGroup(crewTypeButtonsView, departurePanel, OrderController.getInstance().hasArrivalPanel() ? arrivalPanel : null, false, AnimationHelper.buildOffset(AnimationHelper.fadeIn(crewTypeButtonsView.getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0));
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
                CrewTypeManager.getInstance().setSelectedCrewType(firstType);
                refreshCrewTypes();
                JaldaToController.getInstance().setDestinationsEnabled(false);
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
        if (OrderController.getInstance().isAddressSelectionEnabled() && !CrewTypeManager.getInstance().areAddressesHidden()) LinkAnimations.animateVisibility(pinView, true, null);
        updateBonusesView();
    }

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
        OrderController.getInstance().markOrderViewed();
        CurrentOrdersActivity.start(this, getOrdersSource());
    }

    protected void onStartPinDelayed() {
        if (OrderController.getInstance().hasArrivalPanel() && isPreScreenShown()) {
            AddressBeforeCreating address = OrderController.getInstance().getDepartureAddress();
            // The pin is dropped only if the departure already has coordinates.
            if (pinView.isRaised() && address != null && address.withCoordinates()) {
                pinView.drop(this::hidePinNow);
            }
        }
        // pendingRunnable is posted only while the menu waits for start.
        if (mainMenuView != null && mainMenuView.isWaitingForStart()) uiHandler.postDelayed(pendingRunnable, 500);
    }

    @Override
    protected void onAgreementAcceptedHook() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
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
        String phone = DistanceSettings.getInstance().getDispatcherPhone(VtmGroupManager.getInstance().findCurrentVtm());
        // With no dispatcher phone nothing is dialled and the screen stays open.
        if (!TextUtils.isEmpty(phone)) {
            PhoneDialer.dial(this, phone);
            closeWithResult();
        }
    }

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
        locationFound = true;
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
                    if (isYandexMap()) new Handler().postDelayed(() -> moveMapTo(locationPosition), 500);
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
        if (pinView != null) pinView.setPoint(PinView.POINT_DEPARTURE);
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
                Disposable routesSub = RouteTransportProvider.getInstance().observeRouteTransport().flatMap(routes -> toRouteCount(routeManager, (List) routes)).subscribeOn(Schedulers.io()).delay(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                        .filter(count -> shouldLoadRoutes(this, (Integer) count))
                        .subscribeOn(Schedulers.io()).flatMap(count -> requestRoutes(routeManager, (Integer) count)).flatMap(routes -> requestStops(routeManager, (List) routes)).flatMap(routes -> requestTransport(routeManager, (List) routes)).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(routes -> onRouteTransportLoaded(this, routeManager, (List) routes),
                                throwable -> onRouteTransportError(this, (Throwable) throwable));
                // Kept so the route loading subscription is released with the others.
                disposables.add(routesSub);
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
        showSnackbar(rootLayout, message, false);
    }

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
            mapFragment.startMap();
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
        if (isOrderAllowed() && !CrewTypeManager.getInstance().isLoaded() && !JaldaToController.getInstance().isDestinationsEnabled() && !CrewTypeManager.getInstance().isLoading()) {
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
            pinView.hide();
        }

        finishStart();
    }

    @Override
    public void onStateChanged(boolean newState) {
        // The UI reacts only when the reported state differs from the receiver's current one, so
        // repeated broadcasts with the same state are ignored. The no-GPS banner is the inverse of
        // the GPS state.
        if (gpsStateReceiver != null && newState != gpsStateReceiver.isEnabled()) {
            setNoGpsViewVisible(!newState);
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
            mapFragment.stopMap();
        }

        if (crewSubscription != null && !crewSubscription.isDisposed()) {
            crewSubscription.dispose();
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
        dialog.showDialog(getSupportFragmentManager(), null, this);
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

        if (routePanel != null && routePanel.getVisibility() == View.VISIBLE) {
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

            if (pinView != null && pinView.isBusy()) {
                pinView.show(true, this::hidePinIfNeeded);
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
                AuthActivity.start(this, false);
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
        OrderController.getInstance().restoreFirstSavedAddress();

        RouteManager.getInstance().setSelectedRoute(null);
        RouteManager.getInstance().setEnabled(false);
        RouteManager.getInstance().clearRoute();

        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        CrewType crewType = CrewTypeManager.getInstance().getDefaultCrewType(CrewListStorage.getInstance().getCrewTypeList());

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

        if (pinView != null && pinView.isBusy()) {
            pinView.show(true, null);
        }

        updateBonusesView();
    }

    protected void onResumeChecks() {
        if (canResumeChecks()) {
            setOrderButtonEnabled(true);

            // A pending crew type change is pushed to crewTypeRelay only after the resume checks
            // pass.
            if (CrewTypeManager.getInstance().hasPendingChange()) {
                crewTypeRelay.onNext(Boolean.TRUE);
            }
        }
    }

    private static final String ORDER_COST_ERROR_DIALOG_TAG = "ORDER_COST_ERROR_DIALOG_TAG";

    @Override
    public void subscribeOrderPreliminary() {
        preliminarySubscription = createPreliminarySubscription();

        // Address editing stays disabled while the preliminary subscription runs.
        mainMenuView.setAddressEnabled(false);

        Disposable subscription = AppSettings.getInstance().getNewsFlow().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).filter(it -> checkAuthorized(MainActivity.this, (Boolean) it)).observeOn(Schedulers.io()).flatMap(flag -> handleFlag((Boolean) flag)).flatMap(news -> handleNews((Boolean) news)).flatMap(crewTypes -> handleCrewList(this, (List) crewTypes)).flatMap(timezone -> applyTimezone(this, (TaxophoneTimeZone) timezone)).observeOn(AndroidSchedulers.mainThread()).subscribe(preliminaryInfo -> onPreliminaryInfo(this, (OrderPreliminaryInfo) preliminaryInfo), throwable -> handleError(this, (Throwable) throwable));

        disposables.add(subscription);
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
        // Special transport: its crew type is the one ordered, and its options open.
        CrewType special = CrewTypeManager.getInstance().getJaldaToCrewType(ClientInfoManager.getInstance().getClientInfo());
        if (selection == CrewTypesSwitch.Selection.SPECIAL && special != null && mainMenuView != null) {
            JaldaToController.getInstance().setDestinationsEnabled(true);
            mainMenuView.applyCrewType(special);
            showJaldaToOptions();
        } else if (selection != CrewTypesSwitch.Selection.SPECIAL && JaldaToController.getInstance().isDestinationsEnabled()) {
            JaldaToController.getInstance().setDestinationsEnabled(false);
            mainMenuView.resetJaldaTo();
            mainMenuView.applyCrewType(CrewTypeManager.getInstance().getBaseCrewType(null));
        }
        // Buses: the routes around with their stops; leaving them drops the routes (loaded
        // routes keep the map in bus mode) and brings the crews back.
        if (selection == CrewTypesSwitch.Selection.BUS) {
            AppModeManager.getInstance().setRouteTransportMode(true);
            onRouteTransportEnabled();
        } else if (RouteManager.getInstance().isEnabled()) {
            RouteManager.getInstance().setEnabled(false);
            RouteManager.getInstance().clear();
            findViewById(R.id.route_stops_pager).setVisibility(View.GONE);
            if (mapFragment != null) mapFragment.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            exitRouteTransportMode();
        }
    }

    @Override
    public void onInvoiceValueEntered(double value) {
        // Without an auth token, nothing is created and the dialog explains why.
        if (!hasAuthToken()) {
            PositionListener dialog = new PositionListener(PositionListener.ResultType.NO_MAIL_ERROR);
            dialog.setListener(this);
            dialog.showDialog(getSupportFragmentManager(), null, this);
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
                requestCurrentLocation(listener, true);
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
            pinView.reset();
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

        if (pinView.isBusy()) {
            pinView.show();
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
                        pinView.setPoint(PinView.POINT_NO_LOCATION);
                        pinView.refresh();
                    }
                } else {
                    if (pinView != null) {
                        pinView.setPoint(PinView.POINT_DEPARTURE);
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
                    CrewTypeManager.getInstance().reset();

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
                                pinView.setPoint(PinView.POINT_NO_LOCATION);
                                pinView.refresh();
                            }
                        } else {
                            if (pinView != null) {
                                pinView.setPoint(PinView.POINT_DEPARTURE);
                                pinView.refresh();
                            }
                        }
                    }
                } else if (isCityAvailable(cityInfo)) {
                    if (!isOrderDisplayed()) {
                        if (!isLocationValid()) {
                            if (pinView != null) {
                                pinView.setPoint(PinView.POINT_NO_LOCATION);
                                pinView.refresh();
                            }
                        } else {
                            if (pinView != null) {
                                pinView.setPoint(PinView.POINT_DEPARTURE);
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
                            pinView.setPoint(PinView.POINT_NO_LOCATION);
                            pinView.refresh();
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(PinView.POINT_DEPARTURE);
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
        boolean allowed = isFirst & isOrderAllowed() & isOrderCreationInProgress() & !CrewTypeManager.getInstance().isLoading() & !CrewTypeManager.getInstance().isLoaded() & !JaldaToController.getInstance().isDestinationsEnabled();

        arrivalPanel.setVisibility(allowed ? View.VISIBLE : View.GONE);

        if (mapFragment != null) {
            mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(PinView.POINT_DEPARTURE);
        }
    }

    @Override
    public void animateToCrewTypes(View menuTabsLayout, View menuOrderButton, View menuView, View[] additionalViews, View bonuses, View invite, int viewCount, int duration, ViewAnimator.AnimationEndListener endListener) {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

        // Nothing is animated for bus types or when no crew type is selected, and endListener is
        // not called then.
        if (crewType != null && !crewType.isBusType()) {
            AnimationHelper.animateCrewTypes(menuTabsLayout, menuOrderButton, menuView, additionalViews, hasBonusesView() ? bonuses : null, hasBonusesView() ? invite : null, departurePanel, OrderController.getInstance().isEntranceRequired() ? arrivalPanel : null, viewCount, duration, AnimationHelper.buildOffset(AnimationHelper.getViewHeight(mainMenuView.getTabsAndButtonView().getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0), wrapAnimation(hasBonusesView() ? bonuses : null, hasBonusesView() ? invite : null, endListener));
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

            int index = OrderController.getInstance().getSelectedPosition();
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
            pinView.setPoint(PinView.POINT_STOP);
        }

        refreshMapIfVisible();
    }

    public void saveAddressBeforeCreating() {
        // Flags are reset even when there is no departure address. addressSelecting is cleared in
        // both cases.
        FeatureFlags.reset();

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
            AnimationHelper.hidePanels(menuTabsLayout, menuOrderButton, menuView, additionalViews, hasBonusesView() ? bonuses : null, hasBonusesView() ? invite : null, departurePanel, OrderController.getInstance().isEntranceRequired() ? arrivalPanel : null, mainMenuView.getMenuTabsAndButtonView(), viewCount, AnimationHelper.buildOffset(AnimationHelper.getViewHeight(mainMenuView.getTabsAndButtonView().getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0), wrapReverseAnimation(hasBonusesView() ? bonuses : null, hasBonusesView() ? invite : null, endListener));
        }
    }

    // region Members the slices call but no slice declares

    /**
     * Set by handleBackPressed's callers to run instead of the default back action; cleared when
     * the default back handling runs.
     */
    private Runnable backPressTarget;
    /**
     * The order checks started by onStartCheck and not yet finished.
     */
    private boolean checksRunning;
    /**
     * The preliminary info request started when the user confirms a crew in the crew dialog.
     */
    private Disposable preliminarySubscription;
    /**
     * The route transport panel over the map; null in layouts without route transport.
     */
    private View routePanel;
    /**
     * Set while the crew selection screen is open, cleared when it reports back.
     */
    private boolean crewSelectionRunning;
    /**
     * The crew selection screen's callbacks. It holds them weakly, so they are kept here.
     */
    private final BaseActivityCallback crewSelectedCallback = () -> onCrewSelected();
    private final BaseActivityCallback crewSelectionCanceledCallback = () -> onCrewSelectionCanceled();
    /**
     * The cost refresh period started after the first preliminary info, in seconds.
     */
    private long costRefreshPeriodSeconds;

    /**
     * Opens the main screen in its normal mode.
     */
    public static void startMainActivity(Context context) {
        start(context);
    }

    /**
     * Opens the main screen with an order in progress, as the crew search returns to it.
     */
    public static void startMainActivityWithFlag(Context context) {
        startWithOrderInProgress(context);
    }

    // Checks

    private boolean isChecking() {
        return checksRunning;
    }

    /**
     * Runs the order checks; when they all pass, the order's preliminary info is requested and the
     * order goes on as after a crew confirmation.
     */
    private void runChecks() {
        checksRunning = true;
        runOrderChecks(allChecksOK -> {
            checksRunning = false;
            if (allChecksOK && JaldaToController.getInstance().isDestinationsEnabled()) {
                loadOrderBundle(true);
            } else if (allChecksOK) {
                subscribeOrderPreliminary();
            } else if (mainMenuView != null) {
                mainMenuView.setControlsEnabled(true);
            }
        });
    }

    private void finishChecks() {
        checksRunning = false;
        dismissAllCheckDialogs();
    }

    private boolean isOrderCheckActive() {
        return checksRunning && isScreenActive();
    }

    /**
     * The checks were started while the screen was not shown, so they wait for it.
     */
    private boolean isOrderCheckPending() {
        return checksRunning && !isScreenActive();
    }

    /**
     * The checks may resume when none is running and the screen is shown.
     */
    private boolean canResumeChecks() {
        return !checksRunning && isScreenActive();
    }

    // Errors and retries

    /**
     * A failure worth retrying: the request did not reach the backend or got no answer, and the
     * screen is still there. Refusals with the backend's own codes are not retried.
     */
    private boolean isRetryableError(Throwable error) {
        if (isFinishing() || !(error instanceof IOException)) {
            return false;
        }
        return !(error instanceof ApiException) || !ApiException.isApiErrorCode(((ApiException) error).getCode());
    }

    private static boolean isRetryableError(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    /**
     * Reports the failure; true when it is worth retrying.
     */
    private boolean handleError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        return isRetryableError(error);
    }

    private static boolean handleError(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    private static boolean shouldRetryRoutes(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean shouldRetryCost(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean isErrorRetryable(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean paymentErrorFilter(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean ordersErrorFilter(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean isCrewLoadRetryable(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean canRetryPreliminary(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean isRecoverableError(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private static boolean subscribeErrorIsRecoverable(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    /**
     * Reports the failure; true when it is worth retrying.
     */
    private static boolean handleFallbackError(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    private static boolean handleRetryError(MainActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    /**
     * For retryWhen: retries 3 s after each retryable failure; another failure ends the stream.
     */
    private Publisher retryCrewsLoading(Flowable<Throwable> errors) {
        return retryWithDelay(errors);
    }

    private Publisher retryDriversList(Flowable<Throwable> errors) {
        return retryWithDelay(errors);
    }

    private Publisher retryOrderDetails(Flowable<Throwable> errors) {
        return retryWithDelay(errors);
    }

    private Publisher pollingRetry(Flowable errors) {
        return retryWithDelay(errors);
    }

    private Publisher statusRetry(Flowable errors) {
        return retryWithDelay(errors);
    }

    private Publisher retryOnError(Flowable errors) {
        return retryWithDelay(errors);
    }

    private static Publisher retryOrderUpdates(MainActivity activity, Flowable<Throwable> errors) {
        return activity.retryWithDelay(errors);
    }

    private static Publisher retryAccountObjects(MainActivity activity, Flowable<Throwable> errors) {
        return activity.retryWithDelay(errors);
    }

    private static Publisher paymentRetry(MainActivity activity, Flowable errors) {
        return activity.retryWithDelay(errors);
    }

    private static Publisher crewTypesRetryHandler(MainActivity activity, Flowable errors) {
        return activity.retryWithDelay(errors);
    }

    private void onLoadError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        if (mainMenuView != null) {
            mainMenuView.setCostLoading(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCostView();
        }
    }

    private void onRequestError(Throwable error) {
        showRequestErrorDialog(error);
    }

    private static void onBackgroundError(Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    private void logGeocodingError(Throwable error) {
        onGeocodeError(error);
    }

    /**
     * The service's state could not be loaded: a failed request does not mean the service stopped,
     * so the start goes on with what is known.
     */
    private void onLinksError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        continueStartup();
    }

    private void onAuthError() {
        AuthActivity.start(this, true);
    }

    private void showCommonError() {
        showSnackbar(rootLayout, R.string.available_crews_status_create_order_error_message, true);
    }

    private void showCreateOrderError() {
        onCreateOrderUnavailable();
    }

    // endregion

    // Start-up gate

    private static HashMap buildLinks(Customization customization, TaxiCompanyTimestamped timestamped, Boolean serverTimeCheckSucceed) {
        return createCheckParams(customization, timestamped, serverTimeCheckSucceed);
    }

    private static HashMap combineCompanyData(Customization customization, TaxiCompanyTimestamped timestamped, Boolean flag) {
        return createCheckParams(customization, timestamped, flag);
    }

    private static void onGetLinksSetupFinished(MainActivity activity, HashMap links) {
        activity.restoreCheckState(links);
    }

    private void checkCachedDataAndStart(Customization customization, TaxiCompanyTimestamped timestamped, Boolean available) {
        checkCustomization(customization, timestamped, available);
    }

    /**
     * The service works and the device may start: the account, crews, payment methods,
     * promotions and codes are loaded, and the guides shown when they are due.
     */
    private void continueStartup() {
        loadAccountInfo();
        loadCrewsList();
        syncPaymentMethods();
        syncPromotionsIfNeeded();
        checkPromoOrReferralCode();
        showGuidesIfNeeded();
    }

    /**
     * The service does not take orders now: the service's own message (or the general one) is
     * shown, and closing it closes the screen.
     */
    private static void showServiceUnavailable(MainActivity activity) {
        Customization customization = CustomizationManager.getInstance().getCachedCustomization();
        String message = customization != null && !TextUtils.isEmpty(customization.getUnavailableMessage())
                ? customization.getUnavailableMessage() : activity.getString(R.string.service_unavailable_msg);
        new AlertDialogFragment.Builder(activity).setTitle(R.string.dialog_alert_title).setMessage(message)
                .setPositiveButton(R.string.dialog_button_ok, activity::finish).setCancelable(false)
                .show(SERVICE_UNAVAILABLE_DIALOG_TAG);
    }

    private static final String SERVICE_UNAVAILABLE_DIALOG_TAG = "SERVICE_UNAVAILABLE_DIALOG_TAG";

    private void onAvailabilityChanged(Boolean available) {
        if (available == null || !available) {
            showServiceUnavailable(this);
        }
    }

    /**
     * The cached start-up data as a map for restoreCheckState: the kept customization and taxi
     * company, with the service counted as available.
     */
    private Observable<HashMap> loadCachedData() {
        return Observable.fromCallable(() -> createCheckParams(CustomizationManager.getInstance().getCachedCustomization(),
                DistanceSettings.getInstance().getTaxiCompany(VtmGroupManager.getInstance().getCurrentVtmKey()), Boolean.TRUE));
    }

    private static void onStoredDataLoaded(MainActivity activity, HashMap data) {
        activity.restoreCheckState(data);
    }

    private boolean startFinished;

    /**
     * The end of onStart: the subscriptions kept for the screen's life start once.
     */
    private void finishStart() {
        if (!startFinished) {
            startFinished = true;
            subscribeBadgeCount();
            subscribeToUiEvents();
            subscribeToOrderUpdates();
        }
    }

    /**
     * A new session of the screen: the map has to be set up again and the city centred when no
     * position is known.
     */
    private void resetSession() {
        isMapReady = false;
        cityCentered = false;
        cityCenterPending = true;
        initialLoadDone = false;
    }

    private void scheduleMapUpdate() {
        if (mapFragment != null) {
            isMapReady = true;
            mapFragment.refreshMap();
            refreshMapIfReady();
        }
    }

    private void initMapListeners() {
        initTouchableLayer();
        subscribeMapPositions();
        subscribeLocationPairs();
    }

    private void setupReferralCodeButton() {
        referralButton = findViewById(R.id.referral_button);
        if (referralButton != null) {
            setupReferralButton();
        }
    }

    /**
     * The menu button opens the app menu; the title shows the taxi service.
     */
    private void initToolbar() {
        menuButton = findViewById(R.id.main_menu_button);
        titleText = findViewById(R.id.main_title_text);
        if (menuButton != null) {
            menuButton.setOnClickListener(view -> {
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(Gravity.START);
                }
            });
        }
        updateToolbar();
    }

    /**
     * The menu's clock and times are redrawn every minute.
     */
    private void subscribeToPeriodicUpdates() {
        disposables.add(Flowable.interval(60L, 60L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> onTimerTick(), ErrorReporter.getInstance()::report));
    }

    private void onTimerTick() {
        if (mainMenuView != null) {
            mainMenuView.refreshTime();
        }
    }

    /**
     * Views the screen's slices use that no other setup finds.
     */
    private void initBaseLayout() {
        confirmView = findViewById(R.id.main_activity_confirm_button);
        badgeContainer = findViewById(R.id.orders_badge_container);
        badgeCountText = findViewById(R.id.orders_badge_count);
        routePanel = findViewById(R.id.route_transport_panel);
        routeTransportShadow = findViewById(R.id.route_transport_shadow);
        routeTransportProgress = findViewById(R.id.route_transport_progress);
        routeTransportTitle = findViewById(R.id.route_transport_title);
        routeTransportMessage = findViewById(R.id.route_transport_message);
        loadingSubtitleText = findViewById(R.id.wait_progress_transfer_progress_subtitle);
        if (confirmView != null) {
            confirmView.setOnClickListener(this::onConfirmClick);
        }
    }

    // Location and map

    private boolean hasCoordinates() {
        AddressBeforeCreating departure = OrderController.getInstance().getDepartureAddress();
        return departure != null && departure.withCoordinates();
    }

    /**
     * The first resume: a departure with coordinates is shown with its city, otherwise the map
     * goes to the last known position.
     */
    private void checkDepartureAddress() {
        if (hasCoordinates()) {
            refreshDepartureCity(false);
        } else {
            moveToLastPositionIfNeeded();
        }
    }

    private void pauseTrackingUpdates() {
        LocationManager.getInstance().setFollowLocation(false);
    }

    private void resumeTrackingUpdates() {
        LocationManager.getInstance().setFollowLocation(true);
    }

    private void pauseAddressUpdates() {
        GeocodingService.getInstance().setSuspended(true);
    }

    private void resumeAddressUpdates() {
        GeocodingService.getInstance().setSuspended(false);
    }

    private void stopLocationUpdates() {
        LocationManager.getInstance().stopUpdates();
    }

    private void startLocationDetection() {
        requestCurrentLocation(createLocationListener(), true);
    }

    /**
     * On the start screen a fix sets the departure; elsewhere it only moves the user's marker.
     */
    private LocationActivity.LocationListener getLocationMode() {
        return isPreScreenShown() ? createDepartureLocationListener() : createLocationListener();
    }

    /**
     * Fixes that only keep the map's user marker and a departure without address in step.
     */
    private LocationActivity.LocationListener createQuietLocationListener() {
        return this::updateRouteFromLocation;
    }

    private void updateCurrentLocation(Location location) {
        LocationManager.getInstance().setLastLocation(location);
        if (mapFragment != null && location != null) {
            mapFragment.updateLocationMarkers(location);
        }
    }

    /**
     * A fix while the city is being found: the city that contains it is chosen.
     */
    private void onLocationUpdate(Location location) {
        LocationManager.getInstance().setLastLocation(location);
        for (VtmInfo vtmInfo : VtmGroupManager.getInstance().getVisibleVtms()) {
            if (vtmInfo != null && vtmInfo.getCities() != null) {
                for (CityInfo city : vtmInfo.getCities()) {
                    if (city != null && GeoUtils.isInCity(location, city, false)) {
                        onCitySelected(city);
                        return;
                    }
                }
            }
        }
    }

    private void onDepartureLocationFound(Location location) {
        onLocationPickedForGeocoding(location);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isGpsEnabled() {
        if (gpsStateReceiver != null) {
            return gpsStateReceiver.isGpsEnabled();
        }
        android.location.LocationManager locationManager = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    /**
     * Granted: the GPS state is checked so the no-GPS panel is right. Denied: the user is told.
     */
    private void onLocationPermissionResult(PermissionResult result) {
        if (result.granted) {
            checkGps();
        } else {
            showSnackbar(rootLayout, R.string.location_permission_denied, false);
        }
    }

    private void onStoragePermissionResult(PermissionResult result) {
        if (!result.granted) {
            showSnackbar(rootLayout, R.string.storage_permission_denied, false);
        }
    }

    private void onGpsCheckResult(boolean enabled) {
        setNoGpsViewVisible(!enabled);
        updatePointerIcons(enabled);
    }

    /**
     * The user closed the no-GPS panel: it does not come back while the screen lives.
     */
    private void onNoGpsDismissClick(View view) {
        setNoGpsViewVisible(false);
        noGpsHidden = true;
    }

    private void onNoGpsEnableClick(View view) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * A tap on the pin: on the start screen it starts the departure choice, elsewhere it confirms
     * the address under it.
     */
    private void onPinClick(View view) {
        if (isPreScreenShown()) {
            onDepartureSelection();
        } else {
            onConfirmClick(view);
        }
    }

    private void onPinLifted() {
        if (mainMenuView != null) {
            mainMenuView.setPinDragging(true);
        }
    }

    private void showPinIfIdle() {
        if (pinView != null && !pinView.isBusy()) {
            LinkAnimations.animateVisibility(pinView, true, null);
        }
    }

    /**
     * Waits until the pin stops, then lowers it.
     */
    private void waitForPinIdle() {
        if (pinView != null && pinView.isBusy()) {
            new Handler().postDelayed(this::waitForPinIdle, 1750);
        } else {
            resetPinIfVisible();
        }
    }

    /**
     * The pin is redrawn after the delay; an update already waiting is dropped.
     */
    private void schedulePinUpdate(long delayMillis) {
        if (pinHandler != null && pinRunnable != null) {
            pinHandler.removeCallbacks(pinRunnable);
        }
        pinHandler = new Handler();
        pinRunnable = this::refreshPin;
        pinHandler.postDelayed(pinRunnable, delayMillis);
    }

    private void updateControlsVisibility() {
        updateBottomLayoutVisibility();
        updateCrewActionVisibility();
    }

    private void updateMapButtons() {
        updatePointerIcons(gpsStateReceiver != null && gpsStateReceiver.isGpsEnabled());
        setOrderButtonEnabled(true);
    }

    private void setMapBottomPadding(int padding) {
        if (mapFragment != null) {
            mapFragment.setBottomPadding(padding);
        }
    }

    private void refreshMapIfVisible() {
        if (mapFragment != null && mapFragment.getVisibility() == View.VISIBLE) {
            mapFragment.refreshMap();
        }
    }

    /**
     * Back from the history: the map and the order's state are read again.
     */
    private void refreshMapState() {
        refreshMapIfVisible();
        refreshOrderState();
    }

    /**
     * After the crew search opened: the map may be moved again.
     */
    private void restoreMapState() {
        if (mapFragment != null) {
            mapFragment.releaseMap(true);
            mapFragment.onVisibilityUpdated();
        }
    }

    private boolean isOrderDisplayedForMap() {
        return mapFragment != null && isOrderDisplayed();
    }

    private boolean isMainScreenShown() {
        return mainMenuView != null && mainMenuView.getDisplayingType() == DisplayingType.NOTHING_SELECTED;
    }

    private int computeCrewTypeHeight() {
        return mainMenuView != null ? mainMenuView.getCrewTypeViewHeight() : 0;
    }

    /**
     * A short fade of the whole screen when the crew type changes.
     */
    private void playCrewChangeAnimation(ConstraintLayout root) {
        if (root != null) {
            root.setAlpha(0.6f);
            root.animate().alpha(1f).setDuration(250);
        }
    }

    private void cancelGeocoding() {
        GeocodingService.getInstance().cancelRequests();
        GeocodingService.getInstance().setGeocoding(false);
    }

    private void cancelPendingGeocode() {
        if (addressDisposable != null) {
            addressDisposable.dispose();
            addressDisposable = null;
        }
        GeocodingService.getInstance().setGeocoding(false);
    }

    /**
     * Drops the preliminary info load still waiting to start.
     */
    private void cancelPendingTimeout() {
        if (preliminaryInfoHandler != null && preliminaryInfoRunnable != null) {
            preliminaryInfoHandler.removeCallbacks(preliminaryInfoRunnable);
            preliminaryInfoHandler = null;
            preliminaryInfoRunnable = null;
        }
    }

    private void geocodeLocation(Location location) {
        resolveAddressAt(new GeoPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude())));
    }

    private void setAddressLoading(boolean loading) {
        addressLoading = loading;
        if (pinView != null) {
            pinView.setGeocodeInProgress(loading);
        }
        if (mainMenuView != null) {
            mainMenuView.setLoadingState(loading);
        }
    }

    /**
     * Keeps the menu's displayed addresses in step with the order's addresses while the screen is
     * shown.
     */
    private void startAddressWatcher() {
        if (_addressSubscription == null || _addressSubscription.isDisposed()) {
            _addressSubscription = OrderController.getInstance().getAddressesSubject()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(addresses -> refreshMapIfVisible(), ErrorReporter.getInstance()::report);
            disposables.add(_addressSubscription);
        }
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (focus != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    private static void updateMapPositions(MainActivity activity, MapGeoPosition[] positions) {
        activity.onMapPositionsChanged(positions);
    }

    private static void onCurrentAddressResolved(MainActivity activity, AddressBeforeCreating address) {
        activity.applyDepartureAddress(address);
    }

    private static AddressBeforeCreating withGeoPosition(MainActivity activity, GeoPosition position, AddressBeforeCreating address) {
        return activity.finalizeCreatingPosition(position, address);
    }

    private static List filterGeocodingResults(MainActivity activity, GeoPosition position, ArrayList results) {
        return activity.filterAddresses(position, results);
    }

    /**
     * The map's menu height: the map keeps the space under the menu free.
     */
    private static void setTopBarsVisibility(MainActivity activity, Integer height) {
        if (height != null) {
            activity.setMapBottomPadding(height);
            activity.onBottomPaddingChanged();
        }
    }

    /**
     * A city the map found the departure in (after geocoding): it is offered like a city chosen
     * by the user. The city already chosen, found again, changes nothing: no question, and the
     * class stays.
     */
    @Override
    public void onCityChanged(CityInfo city) {
        if (city != null && !city.equals(VtmGroupManager.getInstance().findSelectedCity())) {
            detectedCity = city;
            onCitySelected(city);
        }
    }

    // Cities

    private boolean isCityUpdatePending() {
        return pendingCity != null;
    }

    /**
     * A city kept while the order was shown is applied after the delay.
     */
    private void scheduleCityUpdate(long delayMillis) {
        new Handler().postDelayed(() -> {
            CityInfo city = pendingCity;
            pendingCity = null;
            if (city != null) {
                onCitySelected(city);
            }
        }, delayMillis);
    }

    private void updateCityData() {
        CityInfo city = VtmGroupManager.getInstance().findSelectedCity();
        if (city != null && mainMenuView != null) {
            mainMenuView.refresh();
        }
        updateToolbar();
    }

    /**
     * The taxi service changed: its map settings and theme are read again.
     */
    private void reloadSettings() {
        MapSettings.getInstance().refresh(true);
        ThemeUtils.refresh();
    }

    /**
     * The services' group again. A service whose crew types are not held (another one, or the
     * cache cleared) has its customization and its start data loaded, as a fresh start with it.
     */
    private void reloadCities() {
        disposables.add(VtmGroupManager.getInstance().loadVtmGroup(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateCityData, ErrorReporter.getInstance()::report));
        if (!CrewTypeManager.getInstance().cacheFor(VtmGroupManager.getInstance().getCurrentVtmKey())) {
            loadStartupData();
            runStartupLoader();
        }
    }

    /**
     * The title shows the current taxi service.
     */
    private void updateToolbar() {
        if (titleText != null) {
            VtmInfo vtmInfo = VtmGroupManager.getInstance().findCurrentVtm();
            titleText.setText(vtmInfo != null ? vtmInfo.getCompanyName() : null);
        }
    }

    private void updateMainMenuHeader() {
        if (mainMenuView != null) {
            mainMenuView.refreshView();
        }
        updateToolbar();
    }

    /**
     * The same city among the current service's cities; null when the service has no such city.
     */
    private CityInfo findCityInfo(CityInfo city) {
        if (city == null) {
            return null;
        }
        for (CityInfo candidate : VtmGroupManager.getInstance().getVisibleCities(false)) {
            if (candidate != null && candidate.equals(city)) {
                return candidate;
            }
        }
        return null;
    }

    private boolean isCityValid(CityInfo city) {
        return city != null && !TextUtils.isEmpty(city.getName());
    }

    private boolean isCityNameValid(String name) {
        return !TextUtils.isEmpty(name);
    }

    /**
     * Some taxi service of the group works in the city.
     */
    private boolean isCityAvailable(CityInfo city) {
        return city != null && !VtmGroupManager.getInstance().getVtmsForCity(city).isEmpty();
    }

    private void onCityChangeAccepted() {
        CityInfo city = detectedCity;
        detectedCity = null;
        if (city != null) {
            saveCityInfo(city);
        }
    }

    private void onCityChangeDeclined() {
        detectedCity = null;
    }

    // endregion

    // Orders and cost

    /**
     * An order can be made now: ordering is allowed and the city has crew types.
     */
    private boolean isOrderAvailable() {
        return OrderController.isOrderFeatureEnabled() && !CrewTypeManager.getInstance().isEmpty();
    }

    private boolean isOrderInProgress() {
        return orderInProgress;
    }

    private void updatePreliminaryCost() {
        if (mainMenuView != null) {
            mainMenuView.setCostLoading(false);
            mainMenuView.updateCostView();
        }
    }

    /**
     * The route of the order is drawn again for its addresses.
     */
    private void refreshRoute() {
        OrderController.getInstance().clearTrackInfo();
        if (mapFragment != null) {
            mapFragment.refreshMap();
        }
    }

    /**
     * The cost is worked out again every periodSeconds while the screen lives.
     */
    private void startCostRefresh(long periodSeconds) {
        costRefreshPeriodSeconds = periodSeconds;
        costRefreshDisposable = Flowable.interval(periodSeconds, periodSeconds, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> onOrderCostUpdate(), ErrorReporter.getInstance()::report);
        disposables.add(costRefreshDisposable);
    }

    /**
     * The crew was confirmed: the order's preliminary info is asked for, and the order goes on to
     * the crew search when it comes.
     */
    private Disposable createPreliminarySubscription() {
        if (preliminarySubscription != null) {
            preliminarySubscription.dispose();
        }
        Disposable subscription = OrderController.getInstance().requestPreliminaryCost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onPreliminaryInfo((OrderPreliminaryInfo) info), this::onPreliminaryInfoError);
        disposables.add(subscription);
        return subscription;
    }

    /**
     * The order's cost is known: it is shown and the crew search starts.
     */
    private void onPreliminaryInfo(OrderPreliminaryInfo info) {
        onPreliminaryInfoReceived(info);
        if (info != null && !crewSelectionRunning) {
            startCrewSelection();
        }
    }

    private static void onPreliminaryInfo(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfo(info);
    }

    private static void onPreliminaryInfoReceived(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoReceived(info);
    }

    private static void onPreliminaryInfoError(MainActivity activity, Throwable error) {
        activity.onPreliminaryInfoError(error);
    }

    /**
     * The order being composed costs the form's estimate: the selected car class's cost, split
     * between the bonuses that can pay it and the way of paying.
     */
    private static void applyEstimateAsTotal(OrderPreliminaryInfo info) {
        PaymentOptions options = PaymentCoordinator.getInstance().getPaymentOptions();
        if (options != null) {
            double cost = info.getCostForCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType()).getCost();
            options.updateFromNewState(cost, options.isAutoPayment(), options.getClientName());
            options.splitTotal();
        }
    }

    private static void onDelayedPreliminaryInfoLoaded(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoReceived2(info);
    }

    private static boolean checkAuthorized(MainActivity activity, Boolean value) {
        return activity.checkAuthorized(value);
    }

    /**
     * The news setting, passed on when the user may order.
     */
    private static MaybeSource<Boolean> handleFlag(Boolean newsEnabled) {
        return Maybe.just(newsEnabled != null && newsEnabled);
    }

    /**
     * The crew types of the city, whatever the news setting.
     */
    private static MaybeSource<List<CrewType>> handleNews(Boolean newsEnabled) {
        return Maybe.just(CrewListStorage.getInstance().getCrewTypeList());
    }

    /**
     * Without crew types there is nothing to order; otherwise the order's payment split, as the
     * checks left it, is sent (for the order about to be made) and the order's time zone is loaded.
     */
    private static MaybeSource<TaxophoneTimeZone> handleCrewList(MainActivity activity, List crewTypes) {
        if (crewTypes == null || crewTypes.isEmpty()) {
            return Maybe.empty();
        }
        PaymentCoordinator.getInstance().getPaymentOptions().splitTotal();
        return Completable.wrap(preliminaryCostRequest(PaymentCoordinator.getInstance(), crewTypes))
                .andThen(TimeProvider.getInstance().loadUncreatedTimezone().toMaybe());
    }

    /**
     * With the time zone known, the order's preliminary info is requested.
     */
    private static MaybeSource<OrderPreliminaryInfo> applyTimezone(MainActivity activity, TaxophoneTimeZone timeZone) {
        return OrderController.getInstance().requestPreliminaryCost().toMaybe();
    }

    /**
     * The user cancelled making the order.
     */
    private void cancelOrder() {
        OrderController.getInstance().cancelOrderCreation();
        hideProgress();
        resetMainMenu();
    }

    /**
     * Sends the order; when it is created the crew search opens, and a refusal is shown.
     */
    private void createOrder() {
        logCreateOrderClick();
        showOrderProgress();
        disposables.add(OrderController.getInstance().createOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> checkCreateOrderResponse((OrderForCreatingResponse) response))
                .subscribe(response -> onCrewSelectionDone(Boolean.TRUE), error -> {
                    hideProgress();
                    onCreateOrderError((Throwable) error);
                }));
    }

    private void resendOrder(OrderRequest request) {
        createOrder();
    }

    private void clearOrderState() {
        OrderController.getInstance().clearOrderState();
        orderInProgress = false;
    }

    /**
     * The payment is ready: the order goes on through the order checks.
     */
    private void proceedWithCrewSelection() {
        onStartCheck();
    }

    /**
     * 1 when the balance can be topped up by card from the dialog, 0 otherwise.
     */
    private int getPaymentDialogType() {
        return canRefillBalanceByCard() ? 1 : 0;
    }

    private static final String INSUFFICIENT_FUNDS_DIALOG_TAG = "INSUFFICIENT_FUNDS_DIALOG_TAG";

    /**
     * The order was refused for lack of funds: the dialog offers topping up the balance.
     */
    private void showPaymentProblemDialog(boolean negativeBalance, boolean canRefill, boolean forEdit, int dialogType) {
        InsufficientFundsDialog dialog = new InsufficientFundsDialog();
        dialog.setNegativeBalance(negativeBalance);
        dialog.setCanRefill(canRefill && dialogType == 1);
        dialog.setForEdit(forEdit);
        dialog.setListener(createInsufficientFundsListener());
        dialog.showDialog(getSupportFragmentManager(), INSUFFICIENT_FUNDS_DIALOG_TAG, this);
    }

    private void showDriverBusyDialog() {
        new AlertDialogFragment.Builder(this).setTitle(R.string.dialog_alert_title)
                .setMessage(getString(R.string.driver_busy_msg))
                .setPositiveButton(R.string.dialog_button_ok, this::resetMainMenu)
                .show("DRIVER_BUSY_DIALOG_TAG");
    }

    private static final String ORDER_ERROR_DIALOG_TAG = "ORDER_ERROR_DIALOG_TAG";

    private void showOrderError(String message, boolean canRetry, boolean canCreateAnyway, OrderErrorDialog.Listener listener) {
        OrderErrorDialog dialog = OrderErrorDialog.newInstance(message, canRetry, canCreateAnyway);
        dialog.setListener(listener);
        dialog.showDialog(getSupportFragmentManager(), ORDER_ERROR_DIALOG_TAG, this);
    }

    private void onAction(int action) {
        if (action == OrderErrorDialog.ACTION_CLOSE) {
            onErrorDialogClosed();
        }
    }

    /**
     * The order could not be sent: the dialog offers to send it again.
     */
    private void showRetryDialog(RetryListener listener) {
        showOrderError(getString(R.string.order_send_failed_msg), true, false, listener);
    }

    /**
     * Retries sending the order from the retry dialog.
     */
    private static class RetryListener implements OrderErrorDialog.Listener {

        private final MainActivity activity;

        RetryListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRetry() {
            activity.createOrder();
        }

        @Override
        public void onCreateAnyway() {
            activity.createOrderAsIs();
        }

        @Override
        public void onAction(int action) {
            activity.onAction(action);
        }
    }

    /**
     * The server offers route transport instead of the order: accepting takes the route, declining
     * creates the order as it is.
     */
    private void showRouteSuggestsDialog(OrderForCreatingResponse.Data data, Runnable onAccept, Runnable onDecline, Runnable onDismiss) {
        String message = data != null && !TextUtils.isEmpty(data.message) ? data.message : getString(R.string.route_suggest_msg);
        new AlertDialogFragment.Builder(this).setTitle(R.string.route_suggest_title).setMessage(message)
                .setPositiveButton(R.string.route_suggest_accept, onAccept)
                .setNegativeButton(R.string.route_suggest_decline, onDecline)
                .setCancelable(false)
                .show("ROUTE_SUGGESTS_DIALOG_TAG");
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    /**
     * The progress overlay with the given message.
     */
    private void showProgress(boolean visible, String message) {
        setProgressVisible(visible);
        if (visible && loadingMessageText != null && message != null) {
            loadingMessageText.setText(message);
        }
    }

    private void showProgress() {
        setProgressVisible(true);
    }

    private void setProgressVisible(boolean visible) {
        if (loadingShadowView == null || loadingSubtitleText == null) {
            return;
        }
        if (visible) {
            showWorkInProgress();
        } else {
            hideWorkInProgress();
        }
    }

    private void onCrewSelected() {
        onOrderConfirmed();
        crewSelectionRunning = false;
        mainMenuView.setAddressEnabled(true);
        refreshOrderState();
        updateBonusesView();
    }

    private void onCrewSelectionCanceled() {
        // Left with no order made (onCrewSelected has not run), the form comes back with its classes.
        if (crewSelectionRunning) {
            expandOrderPanel();
        }
        crewSelectionRunning = false;
        mainMenuView.setAddressEnabled(true);
        resetMainMenu();
        updatePinVisibility();
    }

    private void onCrewSelectionStarted() {
        crewSelectionRunning = true;
        hideProgress();
    }

    private void trackCrewSelection() {
        AnalyticsTracker.getInstance().logEvent("on_crew_selection_open", new Bundle());
    }

    /**
     * The order under way is shown in the crew search screen.
     */
    private void showActiveOrder() {
        crewSelectionRunning = true;
        SelectCrewActivity.startWithCallbacks(this, crewSelectedCallback, crewSelectionCanceledCallback);
    }

    private void loadCurrentOrder() {
        showActiveOrder();
    }

    private void loadActiveOrderData() {
        if (ActiveOrderManager.getInstance().hasActiveOrder()) {
            refreshOrderState();
        }
    }

    private void resetActiveOrderState() {
        orderFormChanged = false;
        costRequested = false;
    }

    private static void onGpayOrderCreated(MainActivity activity, Boolean created) {
        activity.onCrewSelectionDone(created);
    }

    private static void onGpayOrderFailed(MainActivity activity, Throwable error) {
        activity.onCreateOrderError(error);
    }

    private static SingleSource createDeviceInfoRequest(String deviceName, GpayTransaction transaction) {
        return bindGpayTransaction(deviceName, transaction);
    }

    /**
     * The token Google Pay gave for the payment; null without one.
     */
    private String getGpayToken(PaymentData paymentData) {
        JsonObject method = readGpayPaymentMethod(paymentData);
        JsonObject tokenization = method != null && method.has("tokenizationData") ? method.getAsJsonObject("tokenizationData") : null;
        return tokenization != null && tokenization.has("token") ? tokenization.get("token").getAsString() : null;
    }

    /**
     * The card Google Pay paid with; null without payment data.
     */
    private PaymentOptions.GpayCardInfo getGpayCardInfo(PaymentData paymentData) {
        JsonObject method = readGpayPaymentMethod(paymentData);
        JsonObject info = method != null && method.has("info") ? method.getAsJsonObject("info") : null;
        if (info == null) {
            return null;
        }
        return new PaymentOptions.GpayCardInfo(info.has("cardNetwork") ? info.get("cardNetwork").getAsString() : null,
                info.has("cardDetails") ? info.get("cardDetails").getAsString() : null);
    }

    private static JsonObject readGpayPaymentMethod(PaymentData paymentData) {
        if (paymentData == null || paymentData.toJson() == null) {
            return null;
        }
        JsonObject data = JsonParser.parseString(paymentData.toJson()).getAsJsonObject();
        return data.has("paymentMethodData") ? data.getAsJsonObject("paymentMethodData") : null;
    }

    /**
     * The client's payment methods are given to the coordinator.
     */
    private static CompletableSource savePaymentMethods(PaymentCoordinator coordinator, List methods) {
        return Completable.fromAction(() -> PaymentsController.getInstance().setSavedCards(methods));
    }

    private static void onInvoiceCreated(MainActivity activity, Boolean created) {
        if (created != null && created) {
            activity.showRequestSuccessDialog(true);
        } else {
            activity.showRequestErrorDialog(new IOException("invoice refused"));
        }
    }

    private static void onInvoiceError(MainActivity activity, Throwable error) {
        activity.showRequestErrorDialog(error);
    }

    /**
     * The invoice result dialog was closed: the menu leaves the payment step.
     */
    @Override
    public void onInvoiceDismissed() {
        if (mainMenuView != null) {
            mainMenuView.setSelectionStep(SelectionStep.NOTHING_SELECTED);
        }
    }

    private void onPaymentMethodsSynced() {
        updateBonusesView();
        if (mainMenuView != null) {
            mainMenuView.refreshCost();
        }
    }

    private void onPromotionsSynced() {
        promotionSyncDisposable = null;
        updateBonusesView();
    }

    private void openPaymentOptions() {
        if (mainMenuView != null) {
            mainMenuView.openStep(SelectionStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    private boolean hasBonusesView() {
        return bonusesLayout != null && bonusesLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * After topping up: the bottom panel and the bonuses show the new balance.
     */
    private void resetMainPanel() {
        refreshBottomPanel();
        updateBonusesView();
    }

    // Account, crews and order updates

    private static void onAccountObjectsReceived(MainActivity activity, ClientInfo clientInfo) {
        activity.onClientInfoUpdated();
        activity.refreshMenu();
        activity.updateBonusesView();
    }

    private void refreshClientInfo() {
        updateBonusesVisibility();
        updateCrewTypesSwitch();
    }

    /**
     * The crews around came: the crew count and the map are drawn again.
     */
    private static void onCrewsLoaded(MainActivity activity, List<CrewInfo> crews) {
        CrewsManager.getInstance().setCrews(crews);
        activity.updateCrewCount();
        if (activity.mapFragment != null) {
            activity.mapFragment.refreshMap();
        }
    }

    private void refreshCrewCount(Object orderState) {
        updateCrewCount();
        updateRequirementsView();
    }

    private void refreshCrews() {
        // The crews are loaded again at once, then every period as before.
        if (crewsSubscription != null) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }
        loadCrewsList();
    }

    private static void onOrdersReceived(MainActivity activity, List orders) {
        activity.updateListBadgeCount(orders);
    }

    /**
     * The orders list is passed on as it came, for the badge and the bottom bar.
     */
    private static Publisher requestOrderDetails(MainActivity activity, List orders) {
        return Flowable.just(orders != null ? orders : new ArrayList());
    }

    private static void onOrderDetailsReceived(MainActivity activity, Object details) {
        activity.updateBadge(null);
    }

    private static void applyOrderDetails(MainActivity activity, Object details) {
        activity.updateRequirementsView();
    }

    private static void onOrderDetailsError(MainActivity activity, Object error) {
        ErrorReporter.getInstance().report((Throwable) error);
    }

    private static void onDeepLinkHandled(MainActivity activity, Object result) {
        activity.refreshOrderState();
        activity.refreshMainScreen();
    }

    /**
     * The address kept from the last session becomes the departure.
     */
    private static void onTemporaryAddressRestored(MainActivity activity, HistoryAddress address) {
        if (address != null) {
            activity.applyDepartureAddress(new AddressBeforeCreating(address));
        }
    }

    private Observable<UiEvent> observeUiEvents() {
        return UiEvent.observe();
    }

    private static void onUiEvent(MainActivity activity, UiEvent event) {
        switch (event.getType()) {
            case REFRESH:
                activity.refreshMainScreen();
                break;
            case OPEN_CURRENT_ORDER:
                activity.openCurrentOrders();
                break;
            case SHOW_MESSAGE:
                if (activity.rootLayout != null && event.getMessage() != null) {
                    Snackbar.make(activity.rootLayout, event.getMessage(), Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    private static void onVtmInfoChanged(MainActivity activity, VtmInfo info) {
        activity.onVtmInfoLoaded(info);
    }

    private void onRefreshDelayElapsed() {
        refreshMainScreen();
    }

    private void onDelayedCheck() {
        checkGps();
    }

    private void reloadData() {
        refreshCrews();
        loadAccountInfo();
        loadTariffs();
    }

    // Menu

    private void closeMenuPanel() {
        if (mainMenuView != null) {
            mainMenuView.collapse();
        }
        closeDrawer();
    }

    /**
     * The menu's controls follow the order checks: locked while the checks run.
     */
    private void attachOrderChecks(MainMenuView menu) {
        menu.setControlsEnabled(!checksRunning);
    }

    private void setupMainMenuListeners() {
        mainMenuView.setListener(this);
    }

    private void updateMenuItems() {
        if (mainMenuView != null) {
            mainMenuView.reloadItems();
        }
    }

    private void refreshMenuData() {
        if (mainMenuView != null) {
            mainMenuView.reloadData();
        }
        refreshCrewState();
    }

    private void switchToCrewTypeSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.SELECTING_CREW_TYPE);
            mainMenuView.applyDisplayingType();
        }
    }

    private void prepareDepartureSelection() {
        SavedAddressesProvider.getInstance().setActiveAddressType(AddressType.DEPARTURE);
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        }
    }

    /**
     * After the addresses were cleared the departure is picked next, with no address selected.
     */
    private void resetSelectionState() {
        SavedAddressesProvider.getInstance().setActiveAddressType(AddressType.DEPARTURE);
        OrderController.getInstance().setSelectedPosition(-1);
    }

    private void closeDialogs() {
        dismissAllCheckDialogs();
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }
    }

    /**
     * The special transport attribute was refused: its options open again.
     */
    private void resetPendingState() {
        isErrorDialogShown = false;
        showJaldaToOptions();
    }

    private void resetPendingState2() {
        mRefreshPending = false;
        destinationPending = false;
    }

    private void clearPendingState() {
        pendingCity = null;
        mRefreshPending = false;
        destinationPending = false;
    }

    /**
     * A route suggested before the screen was shown is applied once the screen is set up.
     */
    private void scheduleDelayedRestore() {
        new Handler().postDelayed(this::applyPendingRouteInfo, 500L);
    }

    private void updateSessionState() {
        if (!VtmGroupManager.getInstance().isSessionStarted()) {
            VtmGroupManager.getInstance().setSessionStarted(true);
        }
    }

    private void saveAddressJson(String json) {
        PreferenceStorage.putString(KEY_LAST_DEPARTURE, json);
    }

    private static final String KEY_LAST_DEPARTURE = "last_departure_address";

    // Special transport and route transport

    private boolean hasJaldaTo() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isCanUseJaldaTo() && JaldaToController.getInstance().isJaldaToAvailable();
    }

    private boolean isJaldaToSelected() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        return crewType != null && crewType.isJaldaTo();
    }

    private boolean isServiceAvailable() {
        return JaldaToController.getInstance().isJaldaToAvailable();
    }

    /**
     * The pin marks an address of the order rather than where the user is.
     */
    private boolean isAddressPinMode() {
        return mainMenuView != null && mainMenuView.isOrderDisplayed();
    }

    /**
     * The created bundle's orders, loaded for the bundle screen.
     */
    private static SingleSource createBundleStep(JaldaToController controller, CreateOrderBundleResponse response) {
        return controller.loadOrderBundlesForPipeline();
    }

    private static SingleSource fetchCityBundlesStep(JaldaToController controller, Map bundles) {
        return Single.just(new ArrayList<>(controller.getCurrentBundles()));
    }

    private static void onBundlesLoadedStep(MainActivity activity, List bundles) {
        activity.onCitiesLoaded(bundles);
    }

    private static void onBundleErrorStep(MainActivity activity, Throwable error) {
        activity.handleOrderError(error);
    }

    /**
     * Keeps the routes in RouteManager and gives their count.
     */
    private static SingleSource<Integer> toRouteCount(RouteManager routeManager, List routes) {
        routeManager.setRoutes(routes);
        return Single.just(routes != null ? routes.size() : 0);
    }

    private static boolean shouldLoadRoutes(MainActivity activity, Integer count) {
        return count != null && count > 0 && !activity.isFinishing();
    }

    private static MaybeSource<List> requestRoutes(RouteManager routeManager, Integer count) {
        return Maybe.just((List) routeManager.getRoutes());
    }

    /**
     * The stops of both ways of every route are kept in RouteManager.
     */
    private static MaybeSource<List> requestStops(RouteManager routeManager, List routes) {
        List<Stop> stops = new ArrayList<>();
        for (Object item : routes) {
            Route route = (Route) item;
            if (route.getDirectWayStops() != null) {
                Collections.addAll(stops, route.getDirectWayStops());
            }
            if (route.getBackWayStops() != null) {
                Collections.addAll(stops, route.getBackWayStops());
            }
        }
        routeManager.setStops(stops);
        return Maybe.just(routes);
    }

    /**
     * Each route is offered both ways.
     */
    private static MaybeSource<List> requestTransport(RouteManager routeManager, List routes) {
        List<RouteTransportSuggest> suggests = new ArrayList<>();
        for (Object item : routes) {
            suggests.add(new RouteTransportSuggest((Route) item, true));
        }
        routeManager.setSuggests(suggests);
        return Maybe.just(routes);
    }

    private static void onRouteTransportLoaded(MainActivity activity, RouteManager routeManager, List routes) {
        activity.stopRouteLoading();
        activity.checkRouteTransportAvailable();
        activity.showStopsBusesMarkers();
        if (activity.mainMenuView != null) {
            activity.mainMenuView.updateRouteTransportView();
        }
        activity.showRouteStops(routes);
    }

    /**
     * The routes' stops, a page a route: the route paged to is the one picked, which the map
     * draws with its stops, and a stop tapped is brought under the pin.
     */
    private void showRouteStops(List<Route> routes) {
        ViewPager pager = findViewById(R.id.route_stops_pager);
        RouteStopsPagerAdapter adapter = new RouteStopsPagerAdapter(getSupportFragmentManager());
        adapter.setRoutes(routes);
        adapter.setListener((route, stopId) -> {
            Stop stop = RouteManager.getInstance().getStop(stopId);
            if (stop != null && mapFragment != null) {
                mapFragment.moveCamera(new MapGeoPosition(stop.getLatitude(), stop.getLongitude()), true);
            }
        });
        pager.setAdapter(adapter);
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                RouteManager.getInstance().setSelectedRoute(routes.get(position));
                // The stops of the route left are dropped: the map keeps stop markers it is given again.
                if (mapFragment != null) mapFragment.releaseMap(true);
                refreshMap();
            }
        });
        pager.setVisibility(View.VISIBLE);
        RouteManager.getInstance().setSelectedRoute(routes.get(0));
        refreshMap();
    }

    private static void onRouteTransportError(MainActivity activity, Throwable error) {
        activity.showRouteLoadError(error);
    }

    private void stopRouteLoading() {
        for (View view : new View[]{routeTransportShadow, routeTransportProgress, routeTransportTitle, routeTransportMessage}) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        if (mainMenuView != null) {
            mainMenuView.setRouteTransportLoading(false);
        }
    }

    private void resetRouteState() {
        RouteManager.getInstance().setRouteMode(false);
        if (mainMenuView != null) {
            mainMenuView.clearRouteTransport();
        }
    }

    private void exitRouteTransportMode() {
        AppModeManager.getInstance().setRouteTransportMode(false);
        resetRouteState();
        refreshMap();
    }

    /**
     * The routes known now.
     */
    private static Maybe loadRoutes(RouteManager manager, List list) {
        return Maybe.just(manager.getRoutes());
    }

    /**
     * The routes of the list that RouteManager knows.
     */
    private static Maybe getOrdersStream(RouteManager routeManager, List routes) {
        List known = new ArrayList();
        for (Object item : routes) {
            if (item instanceof Route && routeManager.getRoute(((Route) item).getId()) != null) {
                known.add(item);
            }
        }
        return Maybe.just(known);
    }

    /**
     * The first count stops RouteManager knows.
     */
    private static Maybe getNearbyStream(RouteManager routeManager, Integer count) {
        List stops = routeManager.getStops();
        int size = stops != null ? Math.min(stops.size(), count != null ? Math.max(count, 0) : 0) : 0;
        return Maybe.just(stops != null ? new ArrayList(stops.subList(0, size)) : new ArrayList());
    }

    /**
     * The route transport suggests are set in RouteManager.
     */
    private static SingleSource requestRoute(RouteManager routeManager, List suggests) {
        return Single.fromCallable(() -> {
            routeManager.setSuggests(suggests);
            return suggests;
        });
    }

    /**
     * Passes a true flag on; a false one ends the chain.
     */
    private static Maybe resolveFlag(Boolean flag) {
        return flag != null && flag ? Maybe.just(Boolean.TRUE) : Maybe.empty();
    }

    // Crews and crew types

    private Single<List<CrewType>> crewTypesSource() {
        return Single.fromCallable(() -> CrewListStorage.getInstance().getCrewTypeList());
    }

    /**
     * The crew types, or nothing while there are none.
     */
    private Maybe createCrewsRequest() {
        return crewTypesSource().filter(list -> !list.isEmpty());
    }

    private Single<TaxophoneTimeZone> createTimeRequest() {
        return TimeProvider.getInstance().loadUncreatedTimezone();
    }

    private static void onTimeZoneLoaded(MainActivity activity, TaxophoneTimeZone zone) {
        activity.onTimeZoneUpdated(zone);
    }

    // Promo and referral codes

    private static void onCodeChecked(MainActivity activity, AppSettings settings, String code, Object response) {
        CodeResponse codeResponse = (CodeResponse) response;
        if (codeResponse != null && codeResponse.getKind() != null) {
            activity.applyReferralCode(settings, code, codeResponse);
        } else {
            settings.clearPendingPromoCode();
        }
    }

    private static void onReferralCodeReceived(MainActivity activity, CodeResponse response) {
        UserProfile.getInstance().setReferralCodeSent(true);
        activity.onPromoCodeResponse(response);
    }

    private void onReferralCodeApplied() {
        AppSettings.getInstance().clearPendingPromoCode();
        PromotionManager.getInstance().onCodeApplied();
    }

    private void showPromoCodeResult(String kind) {
        if (kind != null) {
            showCodeAppliedMessage();
        }
        openReferralOrPromo(kind);
    }

    /**
     * The snackbar's action opens the bonuses.
     */
    private void onCodeAppliedActionClick(View view) {
        onBonusButtonClick(view);
    }

    // News and badges

    private boolean hasUnreadNews() {
        return NewsSettings.getInstance().getUnreadCount(VtmGroupManager.getInstance().getCurrentVtmKey()) > 0;
    }

    private void showNewsBadge() {
        if (badgeView != null) {
            badgeView.setVisibility(View.VISIBLE);
        }
    }

    private void hideNewsBadge() {
        if (badgeView != null) {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * The count in the view, "99+" above 99; hidden at 0.
     */
    private void updateCountText(int count, TextView view) {
        if (view == null) {
            return;
        }
        view.setText(count > 99 ? "99+" : String.valueOf(count));
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void onCountReceived(Integer count) {
        setBadgeVisibility(count != null ? count : 0);
    }

    private static void onCountChanged(MainActivity activity, Integer count) {
        activity.onCountReceived(count);
    }

    private DisplayType getOrdersSource() {
        return DisplayType.ORDERS;
    }

    // Settings and permissions

    private boolean isAuthRequired() {
        return ConfigManager.getInstance().getBoolean(AUTH_REQUIRED);
    }

    private static final String AUTH_REQUIRED = "auth_required";

    private boolean needsAuthorization() {
        return !AppSettings.getInstance().isAuthorized();
    }

    private boolean isCrewsButtonEnabled() {
        return FeatureFlags.isCrewListEnabled();
    }

    /**
     * The store app is on the device.
     */
    private boolean isMarketAvailable() {
        return getPackageManager().getLaunchIntentForPackage(MARKET_PACKAGE) != null;
    }

    private static final String MARKET_PACKAGE = "com.android.vending";

    private boolean hasPendingRoute() {
        return pendingRouteInfo != null;
    }

    /**
     * The message area follows the view: a message still shown over it is hidden.
     */
    private void bindView(View view) {
        boundView = view;
        hideMessage(view);
    }

    /**
     * The view screen messages were last bound to.
     */
    private View boundView;

    /**
     * The address under the pin can be confirmed: it is known and no geocoding is running.
     */
    private boolean canConfirm() {
        return !addressLoading && !GeocodingService.getInstance().isGeocoding();
    }

    private void clearRoute() {
        OrderController.getInstance().clearTrackInfo();
        if (mapFragment != null) {
            mapFragment.clearRoute();
        }
    }

    private void showOrderControls(boolean show) {
        if (confirmView != null) {
            confirmView.setVisibility(show && canCreateOrderNow() ? View.VISIBLE : View.GONE);
        }
        if (mainMenuView != null) {
            mainMenuView.setControlsEnabled(show);
        }
    }

    /**
     * The route of the selected crew group is drawn; it counts as shown once RouteManager has
     * built it.
     */
    private void updateRoute() {
        if (mapFragment != null) {
            mapFragment.showPreliminaryRoute();
        }
        isRouteShown = RouteManager.getInstance().isRouteBuilt();
    }

    private void updateRouteInfo() {
        if (mainMenuView != null) {
            mainMenuView.updateRouteTransportView();
        }
    }

    private void onDeparturePanelShown() {
        setOrderButtonEnabled(true);
    }

    private void onArrivalPanelShown() {
        updateCrewActionVisibility();
    }

    private void showPinHint() {
        showSnackbar(rootLayout, R.string.pin_hint_msg, false);
    }

    private static Publisher retryPreliminaryInfo(MainActivity activity, Flowable<Throwable> errors) {
        return activity.retryWithDelay(errors);
    }

    private static void applyShortcuts(MainActivity activity, List shortcuts, ShortcutManager manager, List addresses) {
        activity.applyShortcuts(shortcuts, manager, addresses);
    }

    /**
     * The address under the pin was geocoded: the pin's label and the menu show it.
     */
    @Override
    public void onAddressUpdated() {
        boolean arrival = mapFragment != null && mapFragment.getAddressSelectionType() == AddressType.ARRIVAL;
        AddressBeforeCreating address = arrival ? OrderController.getInstance().getDestinationAddress()
                : OrderController.getInstance().getDepartureAddress();
        if (pinView != null) {
            pinView.setAddressText(address != null ? address.getTitle() : null);
        }
        if (mainMenuView != null) {
            mainMenuView.refreshAddresses();
        }
        updatePinVisibility();
    }
}
