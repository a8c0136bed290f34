/*
 * Shows one special transport bundle: it polls the bundles and their orders through
 * JaldaToController and redraws the screen on each update. The screen has an orders list in the
 * top container, a bundle card in the middle container and an order panel at the bottom. Each
 * update also checks whether all orders of the bundle are canceled or finished, and shows a final
 * dialog once. Touches on the containers go to a swipe detector, to a DragHelper that expands or
 * collapses the middle container, and to the child views; onExpanded and onCollapsed then set
 * displayMode, which in turn gates touch handling and refreshes. Other paths call the driver or
 * dispatcher with a timed wait, show crew photos, finish or cancel the bundle, and handle road
 * event markers behind a debug setting. The road events and cancel reload subscriptions live in
 * their own fields; the other subscriptions share one CompositeDisposable.
 */
package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import app.jaldato.JaldaToController;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.DragHelper;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.map.maps.MapFragment;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.special_transport_state.JaldaToBottomView;
import com.zenrenix.taxophone.view.view.special_transport_state.JaldaToStateView;

import distance.DistanceSettings;

import utils.PhoneDialer;
import utils.ScreenUtils;

import dg.BundlesView;
import dg.OrderAttrsView;
import callbacks.OrderFinishCallbacks;
import dg.OrdersListView;

import analytics.AnalyticsTracker;

import ef.TouchParams;
import ef.TouchParamsFactory;

import screens.ScreenNames;

import time.TimeProvider;

import ff.TransitionQueue;

import app.vtm.VtmGroupManager;

import hf.TransitionHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import display.DisplayType;

import settings.AppSettings;

import ma.ServerFeatures;

import routes.RouteManager;

import adapters.RequirementAdapter;

import reporting.ErrorReporter;

import features.FeatureFlags;

import client.ClientInfoManager;

import app.dialog.RoadEventCreateDialog;
import app.dialog.RoadEventViewDialog;

import alerts.AlertDialogs;

import tb.PhotoFileStorage;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.MaybeSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import crewtypes.CrewTypeManager;

import va.CrewPhotoManager;

import vf.SwipeDetector;

import debug.DebugSettings;

import app.map.presets.MapFragmentFactory;
import app.map.presets.ThemeUtils;

import yf.MapMarker;
import yf.SelectionStep;

import menu.special_transport.JaldaToAttrsView;

import org.reactivestreams.Publisher;

import app.order.OrderController;

/**
 * Shows the status of a special transport order bundle: its orders, the map and the crew.
 */
public class BundlesStatusActivity extends OrdersCounterActivity implements MapViewTouchableLayer.TouchListener, MapFragment.MapListener, OrdersListView.Listener, JaldaToBottomView.Listener, BundlesView.Listener, RoadEventCreateDialog.RoadEventDialogListener, JaldaToAttrsView.Listener, OrderFinishCallbacks, CrewInfoView.Listener, DragHelper.Listener {

    @Keep
    public enum DisplayMode {
        STATE,
        ATTRS,
        NONE
    }

    // All controls and helper classes
    private InterceptableFrameLayout topContainer;
    /**
     * The top and middle containers are made interceptable in findViews, and both get their touch
     * listener from setupContainerTouch.
     */
    private InterceptableFrameLayout middleContainer;
    private ViewGroup bottomContainer;
    private View transparentBackground;
    private MapViewTouchableLayer mapTouchableLayer;
    private View ordersButton;
    private TextView ordersCountView;
    /**
     * The bottom panel, orders list and bundle card are created lazily by ensureViews on the first
     * orders update, so they stay null until then.
     */
    private JaldaToBottomView jaldaToBottomView;
    /**
     * The state view and the attributes view are built in initStateViews and put into the bottom
     * and top containers by showBottomAndTop, at startup and when the bundle ends.
     */
    private JaldaToStateView jaldaToStateView;
    private OrderAttrsView orderAttrsView;
    private BundlesView bundlesView;
    private OrdersListView ordersListView;
    private View bundleLoadInProgressBack;
    private ProgressBar bundleLoadInProgress;
    private ViewGroup allContainer;
    private ViewGroup draggableContainer;
    private MapFragment mapFragment;
    /**
     * Created in code, not inflated; showMiddleCrew puts it in the middle container at the end of
     * the ATTRS transition.
     */
    private JaldaToAttrsView selectCrewView;
    private ImageView selectCrewImageClose;
    private FrameLayout selectCrewImageContainer;
    private ProgressBar selectCrewImageProgress;
    private TouchImageView selectCrewImage;

    /**
     * Shared by most subscriptions. It is cleared in onDestroy, in resetAndReload and when
     * checkBundleCompletion or updateCurrentOrder ends the bundle, which also stops the orders
     * polling.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Also added to subscriptions; it is kept separately so handleIntentOrder, onBundleFinished
     * and onCancelOrdersResult can dispose and restart only the polling pipeline.
     */
    private Disposable ordersDisposable;
    /**
     * Road events subscription. It is not part of subscriptions: onPause and onRoadEventsChanged
     * dispose it, and subscribeToBundleUpdates creates it only while the field is null.
     */
    private Disposable bundleDisposable;
    /**
     * Reload started by loadCancelledOrders; both of its callbacks dispose it.
     */
    private Disposable cancelDisposable;
    /**
     * Latest crew photo load; hideCrewImage disposes it so a load still running cannot show an
     * image after the viewer was closed.
     */
    private Disposable crewImageDisposable;
    /**
     * Five second timer started on each map touch UP; the next DOWN disposes it before it can
     * clear the user interaction flag.
     */
    private Disposable touchIdleDisposable;

    private SwipeDetector swipeDetector;
    /**
     * Null until the detector reports its first swipe. It is reset to NOT_DETECTED on each UP or
     * CANCEL. While it is null or NOT_DETECTED, both touch handlers keep feeding events to the
     * detector.
     */
    private SwipeDetector.SwipeDirection swipeDirection;
    /**
     * Created in setupLayout. It receives container touches in onContainerTouch and reports back
     * through onDragStarted, onExpanded and onCollapsed.
     */
    private DragHelper animationHelper;
    private TransitionHelper transitionHelper;
    private TransitionQueue transitionQueue;

    // State flags and pending actions
    private DisplayMode displayMode = DisplayMode.NONE;
    /**
     * Guard so the canceled dialog appears once; onCancelOrdersResult also sets it so its own
     * refresh does not raise that dialog.
     */
    private boolean bundleCanceled;
    /**
     * Guard so the finished dialog and its cleanup run once. Both checkBundleCompletion and the
     * no-bundle branch of updateCurrentOrder test it.
     */
    private boolean bundleFinished;
    /**
     * Set by onDragStarted and consumed by onExpanded or onCollapsed. Those callbacks change views
     * only when a drag started this transition.
     */
    private boolean transitionPending;
    /**
     * Set when the bundle finishes while the screen is not active; onResume then shows the
     * finished dialog and clears it.
     */
    private boolean finishPending;
    /**
     * Set on DOWN or UP in onContainerTouch and cleared in onExpanded and onCollapsed. MOVE events
     * reach the drag helper only while it is set.
     */
    private boolean touchInProgress;
    /**
     * Set by handleIntentOrder when it switches bundles. The next refreshUi consumes it and runs
     * showOrderBundle instead of ensureViews.
     */
    private boolean pendingOrderSwitch;
    /**
     * Order to select after a bundle switch; 0 means none. showOrderBundle clears it back to 0
     * once the order is found.
     */
    private long pendingOrderId;

    /**
     * Launches the bundle status screen from another activity.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, BundlesStatusActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the controller reports the feature unavailable, onCreate stops before the layout is
        // inflated and only the error dialog shows. That dialog's button reloads the bundles and,
        // on success, opens the main screen.
        if (!isJaldaToAvailable()) {
            showCancelErrorDialog();
            return;
        }

        setupMenu(MenuActivity.ScreenType.SPECIAL_TRANSPORT);
        inflateLayout(R.layout.activity_special_transport_status);

        // Bind container and control references first, then initialize UI behavior
        findViews();
        // findViews must run first, because every setup step below dereferences the fields it
        // binds. setupMap needs mapTouchableLayer, and the touch setups need the containers.
        setupMap();
        setupOrdersTitle();
        subscribeToOrders();
        setupSelectCrewView();
        setupBackgroundClick();
        setupDraggableTouch();
        setupContainerTouch(topContainer);
        setupContainerTouch(middleContainer);
        initSwipeDetector();
        // The state views must exist before showBottomAndTop puts them into the bottom and top
        // containers.
        initStateViews();
        showBottomAndTop();
        // Creates transitionHelper, transitionQueue and animationHelper, which the touch listeners
        // and refreshUi use once events start arriving.
        setupLayout();
        setupCrewImageViews();

        // The loading overlay starts hidden; onFinishOrderClick shows it again while a finish
        // request runs.
        VtmGroupManager.getInstance().restoreCallWaitState();
        setProgressVisible(false);
    }

    /**
     * Error dialog whose positive button runs loadCancelledOrders. On success that leaves for the
     * main screen; on failure onCancelError reports the error and shows this dialog again, so the
     * user can retry.
     */
    private void showCancelErrorDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.special_transport_not_available_dialog_msg)
                .setPositiveButton(R.string.app_error_dialog_btn, this::loadCancelledOrders)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A reused activity checks availability again. The pending order and bundle ids come from
        // FeatureFlags inside handleIntentOrder, not from the new intent.
        if (!isJaldaToAvailable()) {
            showCancelErrorDialog();
            return;
        }

        handleIntentOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The road events subscription and the map reveal are created here because onPause tears
        // down or hides both.
        startConnectionMonitoring();
        updateOrdersCounter();
        subscribeToBundleUpdates();
        subscribePeriodicRefresh();
        logScreen();

        // Shows a finished dialog that was held back while the screen was not active; the flag is
        // cleared first so it shows once.
        if (finishPending) {
            finishPending = false;
            showBundleFinished();
        }
    }

    @Override
    protected void onPause() {
        // The orders pipeline is not stopped here and keeps updating while paused. That is why the
        // final dialogs check isScreenActive and may defer through finishPending.
        pauseMap();
        hideMap();
        cancelBundleSubscription();
        stopConnectionMonitoring();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Disposes every subscription in the composite, detaches this activity from the map
        // fragment and drops the lazily built views before Glide's memory cache is cleared.
        subscriptions.clear();
        if (mapFragment != null) {
            mapFragment.cleanup();
            mapFragment.setListener(null);
        }
        mapFragment = null;
        jaldaToBottomView = null;
        bundlesView = null;
        ordersListView = null;
        bundleCanceled = false;
        bundleFinished = false;
        com.bumptech.glide.Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onInternetLost() {
        // Each guard makes the no-connection view show or hide only when its visibility actually
        // changes.
        if (isNoConnectionShown()) return;
        showNoConnection();
    }

    @Override
    protected void onInternetRestored() {
        if (!isNoConnectionShown()) return;
        hideNoConnection();
    }

    // region Root widgets & UI
    private void pauseMap() {
        if (mapFragment != null) {
            mapFragment.stopAnimation();
            mapFragment.cancelPositionWatcher();
        }
    }

    private void logScreen() {
        AnalyticsTracker.getInstance().trackScreen(this, ScreenNames.SPECIAL_TRANSPORT_STATUS, getClass(), new Bundle());
    }

    private void findViews() {
        allContainer = findViewById(R.id.all_container);
        topContainer = findViewById(R.id.top_container);
        // Only the top and middle containers are interceptable; the draggable container gets its
        // own listener in setupDraggableTouch.
        topContainer.setInterceptable(true);
        middleContainer = findViewById(R.id.middle_container);
        middleContainer.setInterceptable(true);
        draggableContainer = findViewById(R.id.draggable_container);
        bottomContainer = findViewById(R.id.bottom_container);
        ordersCountView = findViewById(R.id.orders_count);
        ordersButton = findViewById(R.id.orders_button);
        mapTouchableLayer = findViewById(R.id.map_touchable_layer);
        transparentBackground = findViewById(R.id.transparent_black_background);
        bundleLoadInProgressBack = findViewById(R.id.bundle_load_in_progress_back);
        bundleLoadInProgress = findViewById(R.id.bundle_load_in_progress);
    }

    /**
     * Runs last in onCreate. Until it runs the crew image fields are null, which is why handleBack
     * checks selectCrewImageContainer for null.
     */
    private void setupCrewImageViews() {
        selectCrewImageContainer = findViewById(R.id.select_crew_image_container);
        selectCrewImage = findViewById(R.id.select_crew_image);
        selectCrewImageClose = findViewById(R.id.select_crew_image_close);
        selectCrewImageProgress = findViewById(R.id.select_crew_image_progress);
        selectCrewImageClose.setOnClickListener(v -> onCrewImageCloseClick(v));
    }

    private void setupMap() {
        // The factory may return null, and the container is replaced only when a fragment exists.
        // Long press is enabled only with the debug road events setting, the same flag that
        // onMapLongPress checks.
        mapFragment = new MapFragmentFactory().create(this, this);
        if (mapFragment != null) {
            replaceContainerView(R.id.map_container, mapFragment);
        }
        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);
        boolean debugRoadEvents = DebugSettings.getInstance().isRoadEventsEnabled();
        mapTouchableLayer.setLongPressable(debugRoadEvents);
        mapFragment.setShouldUseCoordinatesCorrection(true);
    }

    private void setupOrdersTitle() {
        TextView ordersTitle = findViewById(R.id.orders_title);
        // Caps the title at the screen width divided by 2.75, truncated to int. For example, a
        // 1080 px wide screen gives 1080 / 2.75 = 392.7, so a limit of 392 px.
        ordersTitle.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        ordersTitle.setText(R.string.orders_button_title);

        findViewById(R.id.orders_clickable).setOnClickListener(this::onOrdersButtonClick);
    }

    private void setupSelectCrewView() {
        // STATUS mode is set on the attributes view; this activity receives its callbacks as
        // listener.
        selectCrewView = new JaldaToAttrsView(this);
        selectCrewView.setDisplayMode(RequirementAdapter.Mode.STATUS);
        selectCrewView.setListener(this);
    }

    private void setupBackgroundClick() {
        transparentBackground.setOnClickListener(this::onBackgroundClick);
    }

    private void setupCallDriverClick() {
        // Runs only from ensureViews, right after initBottomView, so the handler is attached once
        // the bottom view exists.
        if (jaldaToBottomView != null) {
            jaldaToBottomView.setCallDriverClickHandler(this::onCallDriverClick);
        }
    }

    /**
     * Top and middle container touches go to onDraggableTouch. That method forwards them both to
     * draggableContainer and to the container's first child, so dragging and the child's own
     * scrolling or clicks both see the gesture.
     */
    private void setupContainerTouch(ViewGroup container) {
        container.setOnTouchListener((v, event) -> onDraggableTouch(container, v, event));
    }

    private void setupDraggableTouch() {
        // The draggable container's touches drive the DragHelper through onContainerTouch, which
        // consumes them.
        draggableContainer.setOnTouchListener(this::onContainerTouch);
    }

    private void setupLayout() {
        // The listener removes itself on its first call, so transitionHelper.init runs once, after
        // allContainer has been laid out and measured. transitionHelper is assigned below, before
        // any layout pass can fire this callback.
        allContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                allContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                transitionHelper.init(allContainer);
            }
        });

        transitionHelper = new TransitionHelper(allContainer, this);
        transitionQueue = new TransitionQueue();
        animationHelper = new DragHelper(this);
    }

    private void onBackgroundClick(View view) {
        // The background only becomes visible when the middle container is expanded, so a click
        // while it is hidden is ignored.
        if (transparentBackground.getVisibility() != View.VISIBLE) {
            return;
        }

        handleBack();
    }

    private void onOrdersButtonClick(View view) {
        // Opens the current orders screen in its bundles view and closes this one.
        CurrentOrdersActivity.start(this, DisplayType.BUNDLES);
        finish();
    }

    /**
     * The three views are hidden without an end action. hideCrewImage is passed as the end action
     * of the image's own hide animation, so the bitmap is cleared and the zoom reset after it
     * fades.
     */
    private void hideCrewPhoto() {
        LinkAnimations.animateVisibility(selectCrewImageContainer, false, null);
        LinkAnimations.animateVisibility(selectCrewImageClose, false, null);
        LinkAnimations.animateVisibility(selectCrewImageProgress, false, null);
        LinkAnimations.animateVisibility(selectCrewImage, false, this::hideCrewImage);
    }

    private void hideCrewImage() {
        if (crewImageDisposable != null) {
            crewImageDisposable.dispose();
            crewImageDisposable = null;
        }
        // The zoom is reset and the cap set back to 5x here and again in showCrewImage, so each
        // opened photo starts unzoomed.
        selectCrewImage.resetZoom();
        selectCrewImage.setMaxZoom(5.0F);
        selectCrewImage.setImageBitmap(null);
    }

    private void showCrewImage(Bitmap bitmap) {
        selectCrewImage.resetZoom();
        selectCrewImage.setMaxZoom(5.0F);
        selectCrewImage.setImageBitmap(bitmap);
        LinkAnimations.animateVisibility(selectCrewImageContainer, true, null);
        LinkAnimations.animateVisibility(selectCrewImageClose, true, null);
        LinkAnimations.animateVisibility(selectCrewImage, true, null);
    }

    /**
     * The car photo value is checked first. Empty shows the generic error, and the literal "No
     * photo" shows the no-photo message; both then close the viewer. Any other value is used as
     * the key for PhotoFileStorage.loadBitmap.
     */
    private void showCrewPhoto(CrewInfo crewInfo) {
        String carPhoto = crewInfo.getCarPhoto();

        if (TextUtils.isEmpty(carPhoto)) {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewPhoto();
            return;
        } else if (carPhoto.equals("No photo")) {
            showMessage(R.string.crew_state_image_no_photo_msg);
            hideCrewPhoto();
            return;
        }

        // The progress indicator is hidden once the value is known, before the bitmap is read.
        LinkAnimations.animateVisibility(selectCrewImageProgress, false, null);

        Bitmap bitmap = PhotoFileStorage.getInstance().loadBitmap(carPhoto);

        setCrewImageBackground(BitmapUtils.countTransparentPixels(bitmap, 1));

        showCrewImage(bitmap);
    }

    /**
     * Fewer than 168 transparent pixels uses the order-state container color and close icon; 168
     * or more uses the black75 color and the sharing close icon. For example, a count of 100 takes
     * the first branch, and 168 takes the second.
     */
    private void setCrewImageBackground(int numberOfTransparentPixels) {
        if (numberOfTransparentPixels < 168) {
            selectCrewImageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.select_crew_image_container_color));
            selectCrewImageClose.setImageResource(R.drawable.ic_order_state_photo_close);
        } else {
            selectCrewImageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.black75));
            selectCrewImageClose.setImageResource(R.drawable.ic_sharing_close);
        }
    }

    /**
     * Receives the value emitted by loadDriverPhoto and treats it like showCrewPhoto does: empty
     * and "No photo" close the viewer with a message, and any other value is the PhotoFileStorage
     * key.
     */
    private void showCrewPhotoByUrl(String driverId) {
        if (TextUtils.isEmpty(driverId)) {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewPhoto();
            return;
        } else if (driverId.equals("No photo")) {
            showMessage(R.string.crew_state_image_no_photo_msg);
            hideCrewPhoto();
            return;
        }

        LinkAnimations.animateVisibility(selectCrewImageProgress, false, null);

        Bitmap driverIdBitmap = PhotoFileStorage.getInstance().loadBitmap(driverId);

        setCrewImageBackground(BitmapUtils.countTransparentPixels(driverIdBitmap, 1));

        showCrewImage(driverIdBitmap);
    }

    /**
     * Error path of the driver photo load: it shows a message, closes the viewer and reports the
     * error.
     */
    private void onOrderLoadError(Throwable error) {
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        hideCrewPhoto();
        ErrorReporter.getInstance().report(error);
    }

    /**
     * Reads only the controller's departure time zone; the map argument is not used. As the
     * pipeline filter, it lets an update through to the time zone lookup only while that time zone
     * is null.
     */
    private static boolean hasNoTimeZone(JaldaToController controller, Map<?, ?> bundleListMap) {
        return controller.getDepartureTimezone() == null;
    }

    private void onCrewImageCloseClick(View view) {
        hideCrewPhoto();
    }
    // endregion

    // region Data loading & refresh

    /**
     * Loads the bundles and their orders, refreshes the screen on every update and then subscribes to time zone
     * updates.
     */
    private void subscribeToOrders() {
        JaldaToController controller = JaldaToController.getInstance();
        // pollForBundles keeps only its latest item under backpressure, and each item switches to
        // pollOrderBundles, dropping the previous inner poll. retryWhen resubscribes only the
        // stages above it. Each polled list then switches to one fresh load of the bundle map,
        // which goes to onOrdersUpdated on the main thread. Updates that pass hasNoTimeZone ask
        // TimeProvider for the time zone on the io scheduler, and the result reaches
        // onTimeZoneChanged. An error after retryWhen is reported and ends the pipeline.
        Disposable disposable = controller.pollForBundles()
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .switchMap(orders -> loadOrdersSource(controller, orders))
                .subscribeOn(Schedulers.io())
                .retryWhen(this::applyTimeout)
                .switchMap(orders -> loadOrderBundlesStream(controller, orders))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onOrdersUpdated)
                .filter(orders -> hasNoTimeZone(controller, orders))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMapSingle(orders -> currentTimeStream(orders))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTimeZoneChanged, ErrorReporter.getInstance()::report);
        // Stored in both places, so either cancelOrdersSubscription or clearing the composite
        // stops this pipeline.
        ordersDisposable = disposable;
        subscriptions.add(disposable);
    }

    /**
     * The bundle map is not read; each item that passes the filter fetches the current time zone.
     */
    private static SingleSource<TaxophoneTimeZone> currentTimeStream(Map<?, ?> bundleListMap) {
        return TimeProvider.getInstance().observeTimeZone();
    }

    /**
     * Each upstream error is emitted here. If shouldRetry accepts it, resubscription follows 3000
     * ms later. The first error it rejects ends takeWhile, and the completed handler makes
     * retryWhen complete the pipeline without an error.
     */
    private Publisher<?> applyTimeout(Flowable<Throwable> flow) {
        return flow.takeWhile(this::shouldRetry)
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void cancelOrdersSubscription() {
        if (ordersDisposable == null) return;
        ordersDisposable.dispose();
        ordersDisposable = null;
    }

    /**
     * Shows the map one second after the screen is resumed.
     */
    private void subscribePeriodicRefresh() {
        // A single timer fires once per onResume, 1000 ms later; it pairs with hideMap in onPause.
        // Because it is in the composite, clearing the composite first cancels it.
        Disposable disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMap, ErrorReporter.getInstance()::report);

        subscriptions.add(disposable);
    }

    private void onTimeZoneChanged(TaxophoneTimeZone tz) {
        // A null time zone, or a time zone that arrives before ensureViews has built the bundle
        // card, is ignored.
        if (tz != null && bundlesView != null) {
            bundlesView.refresh();
        }
    }

    /**
     * The map itself is not read; refreshUi takes all state from JaldaToController.
     */
    private void onOrdersUpdated(Map<?, ?> orderBundleListMap) {
        refreshUi();
    }

    /**
     * The polled list is not read; each one triggers a fresh loadOrderBundlesForPipeline as a
     * single-item Flowable.
     */
    private static Publisher<Map<OrderBundle, List<JaldaToOrder>>> loadOrderBundlesStream(JaldaToController controller, List<?> items) {
        return controller.loadOrderBundlesForPipeline().toFlowable().subscribeOn(Schedulers.io());
    }

    /**
     * The bundle list is not read; each poll restarts pollOrderBundles.
     */
    private static Publisher<List<JaldaToOrder>> loadOrdersSource(JaldaToController controller, List<?> items) {
        return controller.pollOrderBundles();
    }

    private void subscribeToBundleUpdates() {
        // Road events load only when the server feature and the debug setting are both on. The
        // null check keeps repeated onResume calls from stacking subscriptions.
        if (!ServerFeatures.getInstance().isRoadEventsAvailable()) {
            return;
        }

        DebugSettings debugSettings = DebugSettings.getInstance();
        boolean demoModeEnabled = debugSettings.isRoadEventsEnabled();
        if (!demoModeEnabled) {
            return;
        }

        if (bundleDisposable == null) {
            // repeatWhen resubscribes the load on the schedule that DebugSettings supplies, so
            // markers keep refreshing until the subscription is disposed.
            Disposable disposable = debugSettings.loadRoadEvents().toFlowable()
                    .subscribeOn(Schedulers.io())
                    .repeatWhen(debugSettings.getRefreshSchedule())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onBundleLoaded, ErrorReporter.getInstance()::report);

            bundleDisposable = disposable;
        }
    }

    /**
     * The event list is not read; marking events shown and updating map visibility lets the map
     * fragment pick them up.
     */
    private void onBundleLoaded(List<?> roadEvents) {
        DebugSettings.getInstance().setRoadEventsShown(true);
        if (mapFragment != null) {
            mapFragment.onVisibilityUpdated();
        }
    }

    private void cancelBundleSubscription() {
        if (bundleDisposable == null) {
            return;
        }
        bundleDisposable.dispose();
        bundleDisposable = null;
    }
    // endregion

    // region Interaction & transitions
    private void handleBack() {
        // Back first closes an open crew photo. In STATE it collapses the middle container through
        // runTransition, and in ATTRS it returns to STATE. In NONE it stores finishBundleClose in
        // the base class's backPressedAction and then runs the default back handling.
        if (selectCrewImageContainer != null && selectCrewImageContainer.getVisibility() == View.VISIBLE) {
            hideCrewPhoto();
            return;
        }

        // Run the reverse transition based on display state
        DisplayMode currentDisplayMode = displayMode;

        if (currentDisplayMode == DisplayMode.STATE) {
            runTransition(null);
        } else if (currentDisplayMode == DisplayMode.ATTRS) {
            showStateMode();
        } else {
            backPressedAction = BundlesStatusActivity::finishBundleClose;
            super.onBackPressed();
        }
    }

    /**
     * The count adds regular and special transport orders, for example 2 + 1 = 3, which
     * showOrdersCount displays. At 0 the button is hidden and the text cleared. The null checks
     * matter because onResume still runs when onCreate returned before findViews.
     */
    private void updateOrdersCounter() {
        if (getOrdersCount() > 0) {
            if (ordersButton != null) {
                ordersButton.setVisibility(View.VISIBLE);
            }
            if (ordersCountView != null) {
                showOrdersCount(getOrdersCount(), ordersCountView);
            }
        } else {
            if (ordersButton != null) {
                ordersButton.setVisibility(View.GONE);
            }
            if (ordersCountView != null) {
                ordersCountView.setText(null);
            }
        }
    }

    private int getOrdersCount() {
        return OrderController.getInstance().getOrdersCount() + JaldaToController.getInstance().getOrdersCount();
    }

    private void handleIntentOrder() {
        JaldaToController controller = JaldaToController.getInstance();

        // Both ids must be present; otherwise the method does nothing and leaves them stored.
        String orderIdString = FeatureFlags.getPendingOrderId();
        String bundleIdString = FeatureFlags.getPendingBundleId();
        if (TextUtils.isEmpty(bundleIdString) || TextUtils.isEmpty(orderIdString)) {
            return;
        }

        // Both ids are cleared before parsing, so a request is consumed once even when it fails to
        // parse.
        FeatureFlags.setPendingOrderId(null);
        FeatureFlags.setPendingBundleId(null);

        // -1 marks an id that did not parse; pendingOrderId is assigned only after both parse.
        long orderId = -1;
        long bundleId = -1;

        try {
            // Parse the pending order and bundle identifiers
            orderId = Long.parseLong(orderIdString);
            bundleId = Long.parseLong(bundleIdString);
            pendingOrderId = orderId;
        } catch (NumberFormatException exception) {
            ErrorReporter.getInstance().report(exception);
        }

        if (orderId == -1 || bundleId == -1) {
            return;
        }

        // A different bundle is searched for by id in the controller's map; if none matches,
        // nothing changes.
        if (controller.getOrderBundleId() != bundleId) {
            Map<OrderBundle, List<JaldaToOrder>> bundleListMap = controller.getBundleMap();
            if (bundleListMap == null || bundleListMap.isEmpty()) {
                return;
            }

            Iterator<OrderBundle> it = bundleListMap.keySet().iterator();
            while (it.hasNext()) {
                OrderBundle bundle = it.next();
                if (bundle == null) {
                    continue;
                }

                if (bundle.getId() == bundleId) {
                    // The running pipeline is stopped before the bundle changes, and
                    // pendingOrderSwitch makes the next refreshUi run showOrderBundle. That method
                    // selects pendingOrderId in the newly loaded bundle.
                    cancelOrdersSubscription();
                    pendingOrderSwitch = true;
                    controller.setOrderBundleId(bundle.getId());

                    // Switch to the requested bundle and reload its orders
                    controller.setCurrentBundle(bundle);
                    subscribeToOrders();

                    return;
                }
            }
        } else {
            // Within the current bundle, the list selects the requested order unless it is already
            // the current one.
            JaldaToOrder order = controller.getCurrentOrder();
            if (order == null) {
                return;
            }

            if (order.getId() != orderId) {
                ordersListView.selectOrder(orderId);
            }
        }
    }

    /**
     * Tried in order: an in-app driver call when the call feature is on and the current order has
     * a crew; a direct dial of the driver's phone; then, with a dispatcher phone, a call-back
     * request if available, otherwise a dial. When none apply, the tap does nothing. The button is
     * disabled only for the in-app call and the call-back request.
     */
    private void onCallDriverClick(View view) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        boolean isDriverCallAvailable = DriverCallState.isDriverCallAvailable();
        if (isDriverCallAvailable) {
            jaldaToBottomView.setDriverCallEnableState(false);
            callDriver();
            return;
        }

        boolean hasDriverPhone = DriverCallState.hasDriverPhone();
        if (hasDriverPhone) {
            // Launch external call to the driver
            String driverPhoneNumber = DriverCallState.getDriverPhoneNumber();
            PhoneDialer.call(this, driverPhoneNumber);
            return;
        }

        boolean hasDispatcherPhone = DriverCallState.hasDispatcherPhone();
        if (hasDispatcherPhone) {
            // Request a call back from the dispatcher when available, otherwise dial the dispatcher
            if (isCallBackAvailable() && clientInfo != null) {
                jaldaToBottomView.setDriverCallEnableState(false);
                requestDispatcherCall(clientInfo);
            } else {
                VtmInfo vtmInfo = VtmGroupManager.getInstance().findCurrentVtm();
                String dispatcherPhone = DistanceSettings.getInstance().getDispatcherPhone(vtmInfo);
                PhoneDialer.call(this, dispatcherPhone);
            }
        }
    }

    /**
     * Success goes to onDispatcherCallTimeout, which shows the wait dialog and starts the wait
     * timer. Failure goes to onCallError, which enables the button again.
     */
    private void requestDispatcherCall(ClientInfo clientInfo) {
        Disposable disposable = DistanceSettings.getInstance().requestCallBack(clientInfo.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDispatcherCallTimeout, this::onCallError);

        subscriptions.add(disposable);
    }

    private void callDriver() {
        // Success goes to onDriverCallTimeout, which starts the driver wait; an error shows a
        // message only while the screen is active and is reported.
        Disposable disposable = JaldaToController.getInstance().createSyncCompletable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDriverCallTimeout, this::onCallTimeoutError);

        subscriptions.add(disposable);
    }

    /**
     * Enables the button again first, then shows the message only while the screen is active; the
     * error is reported either way.
     */
    private void onCallError(Throwable error) {
        jaldaToBottomView.setDriverCallEnableState(true);
        if (isScreenActive()) {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        }

        ErrorReporter.getInstance().report(error);
    }

    /**
     * The dialog needs an active screen, but the wait is scheduled either way.
     */
    private void onDispatcherCallTimeout() {
        if (isScreenActive()) {
            showCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, createCallListener());
        }

        scheduleCallBack(PhoneCallBackWaitDialog.Type.DISPATCHER);
    }

    private void onCallTimeoutError(Throwable error) {
        if (isScreenActive()) {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        }

        ErrorReporter.getInstance().report(error);
    }

    private void onDriverCallTimeout() {
        if (isScreenActive()) {
            showCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DRIVER, createCallListener());
        }

        scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
    }

    /**
     * The wait from getCallBackWaitSeconds is used only when it is 1 to 60 seconds. With 30, a
     * timer calls doCall after 30 s, which ends that type's wait and enables the button. With
     * null, 0 or 75, the wait ends at once and the button is enabled.
     */
    private void scheduleCallBack(PhoneCallBackWaitDialog.Type type) {
        Long timerValue = getCallBackWaitSeconds();

        boolean waitNeedMs = timerValue != null && timerValue > 0 && timerValue <= 60;
        if (!waitNeedMs) {
            if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
                VtmGroupManager.getInstance().finishDriverCallWait();
            } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER) {
                VtmGroupManager.getInstance().finishDispatcherCallWait();
            }

            jaldaToBottomView.setDriverCallEnableState(true);
            return;
        }

        Disposable disposable = Completable.timer(timerValue, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> doCall(type));

        subscriptions.add(disposable);
    }

    /**
     * Same ending as the out-of-range branch of scheduleCallBack, run once the timer fires on the
     * main thread.
     */
    private void doCall(PhoneCallBackWaitDialog.Type type) {
        // Trigger the corresponding callback to the driver or dispatcher after the countdown
        if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
            VtmGroupManager.getInstance().finishDriverCallWait();
        } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER) {
            VtmGroupManager.getInstance().finishDispatcherCallWait();
        }

        jaldaToBottomView.setDriverCallEnableState(true);
    }

    /**
     * Called by the wait dialog. The button is enabled only when VtmGroupManager no longer reports
     * a wait of that type; otherwise it stays disabled until doCall.
     */
    private void onCallResult(PhoneCallBackWaitDialog.Type type) {
        if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
            if (!VtmGroupManager.getInstance().isDriverCallWaiting()) {
                jaldaToBottomView.setDriverCallEnableState(true);
            }
        } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER) {
            if (!VtmGroupManager.getInstance().isDispatcherCallWaiting()) {
                jaldaToBottomView.setDriverCallEnableState(true);
            }
        }
    }

    private PhoneCallBackWaitDialog.Listener createCallListener() {
        return BundlesStatusActivity.this::onCallResult;
    }

    /**
     * Runs at the end of each updateCurrentOrder that reaches its end. Each call with a wait in
     * range disables the button and starts one more driver wait timer.
     */
    private void updateDriverCallState() {
        Long waitSeconds = getCallBackWaitSeconds();
        // This check accepts 1 to 60 seconds, as scheduleCallBack does.
        if (waitSeconds != null && waitSeconds > 0 && waitSeconds <= 60) {
            jaldaToBottomView.setDriverCallEnableState(false);
            scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
        } else {
            jaldaToBottomView.setDriverCallEnableState(true);
        }
    }
    // endregion

    // region Bundles & cancel flow
    private void onBundleFinished(boolean ordersUnblocked) {
        setProgressVisible(false);

        if (ordersUnblocked) {
            cancelOrdersSubscription();
            subscribeToOrders();
        } else {
            showSnackbar(allContainer, R.string.finish_bundle_order_error_msg, false);
        }
    }

    /**
     * Hides the overlay and reports the error; the snackbar shows only while the screen is active.
     */
    private void onUnblockError(Throwable error) {
        setProgressVisible(false);

        ErrorReporter.getInstance().report(error);

        if (isScreenActive()) {
            showSnackbar(allContainer, R.string.finish_bundle_order_error_msg, false);
        }
    }

    private static boolean isTrue(Boolean blockingInProgress) {
        return blockingInProgress;
    }

    /**
     * An empty list counts as completed, and null entries are skipped. For example, [completed,
     * null, active] gives false, and [completed, null] gives true. allOrdersCanceled and
     * allOrdersFinished follow the same pattern with their own test.
     */
    private boolean allOrdersCompleted() {
        List<JaldaToOrder> orders = JaldaToController.getInstance().getCurrentBundles();
        if (orders.isEmpty()) {
            return true;
        }
        for (JaldaToOrder item : orders) {
            if (item == null) continue;
            if (!item.isOrderCompleted()) return false;
        }
        return true;
    }

    private void loadCancelledOrders() {
        // Reloads the bundle map. On success onCancelSuccess clears the pending ids, opens the
        // main screen and finishes; on failure onCancelError shows the retry dialog.
        cancelDisposable = JaldaToController.getInstance().loadOrderBundlesForPipeline()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCancelSuccess, this::onCancelError);
    }

    /**
     * On error the screen stays open, the error is reported and the dialog is shown again so the
     * reload can be retried.
     */
    private void onCancelError(Throwable e) {
        cancelDisposable.dispose();
        ErrorReporter.getInstance().report(e);
        showCancelErrorDialog();
    }

    /**
     * The reloaded map is not read; the reload only has to succeed before the screen hands over to
     * the main activity.
     */
    private void onCancelSuccess(Map<?, ?> orderBundleListMap) {
        cancelDisposable.dispose();
        FeatureFlags.clearPendingIds();
        MainActivity.startMainActivity(this);
        finish();
    }

    /**
     * The canceled check comes first. It needs every order canceled, a bundle that is not new and
     * no earlier canceled dialog. An empty order list counts as all canceled, so a non-new bundle
     * with no orders shows the canceled dialog. The finished check also needs the bottom view not
     * closing, and defers the dialog through finishPending while the screen is inactive. Either
     * branch clears the composite, which stops polling. Callers reach this only with a current
     * bundle.
     */
    private void checkBundleCompletion() {
        JaldaToController controller = JaldaToController.getInstance();
        boolean ordersCancelled = allOrdersCanceled();
        if (ordersCancelled && !controller.getCurrentBundle().isNew() && !bundleCanceled) {
            showBottomAndTop();
            showBundleCanceled();
            subscriptions.clear();
        } else {
            boolean ordersCompleted = allOrdersFinished();
            if (ordersCompleted && !controller.getCurrentBundle().isNew() && !jaldaToBottomView.isClosing() && !bundleFinished) {
                showBottomAndTop();
                if (!isScreenActive()) {
                    finishPending = true;
                } else {
                    showBundleFinished();
                }
                subscriptions.clear();
            }
        }
    }

    private void showBundleFinished() {
        // The flag is set before the dialog opens. The dialog cannot be dismissed without OK,
        // which runs resetAndReload.
        bundleFinished = true;

        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_bundle_finished)
                .setPositiveButton(android.R.string.ok, this::resetAndReload)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    private void showBundleCanceled() {
        // Same flow as showBundleFinished, guarded by bundleCanceled instead.
        bundleCanceled = true;

        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_bundle_canceled)
                .setPositiveButton(android.R.string.ok, this::resetAndReload)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    /**
     * Stops every subscription in the composite, then clears the special transport state, resets
     * crew types, flags the controller for reload, refreshes regular orders and clears the route.
     * loadCancelledOrders then reloads and, on success, leaves for the main screen.
     */
    private void resetAndReload() {
        subscriptions.clear();
        JaldaToController.getInstance().clearAll();
        CrewTypeManager.getInstance().reset();
        JaldaToController.getInstance().setNeedsReload(true);
        OrderController.getInstance().refreshOrders();
        RouteManager.getInstance().clearRoute();
        loadCancelledOrders();
    }

    /**
     * Stored as the back action when back is pressed in NONE mode; it clears the special transport
     * state and refreshes the regular orders.
     */
    private static void finishBundleClose() {
        JaldaToController.getInstance().clearAll();
        OrderController.getInstance().refreshOrders();
    }

    private boolean allOrdersCanceled() {
        List<JaldaToOrder> orders = JaldaToController.getInstance().getCurrentBundles();
        if (orders.isEmpty()) {
            return true;
        }

        for (JaldaToOrder item : orders) {
            if (item == null) continue;
            if (!item.isOrderCanceled()) {
                return false;
            }
        }

        return true;
    }

    private boolean allOrdersFinished() {
        List<JaldaToOrder> orders = JaldaToController.getInstance().getCurrentBundles();
        if (orders.isEmpty()) {
            return true;
        }

        for (JaldaToOrder item : orders) {
            if (item == null) continue;
            if (!item.isOrderFinished()) {
                return false;
            }
        }

        return true;
    }
    // endregion

    // region View initialization & visibility (top, middle, bottom)
    private void initStateViews() {
        jaldaToStateView = new JaldaToStateView(this);
        orderAttrsView = new OrderAttrsView(this);
    }

    /**
     * The three views are built on the first orders update. The bottom and top containers are
     * rebound when their first child is another view, as after showBottomAndTop placed the state
     * and attributes views there. The top container is left alone in ATTRS mode, because showAttrs
     * emptied it.
     */
    private void ensureViews() {
        // Initialize missing views and rebind them to the containers
        if (jaldaToBottomView == null) {
            initBottomView();
            setupCallDriverClick();
        }
        if (bottomContainer != null && !(bottomContainer.getChildAt(0) instanceof JaldaToBottomView)) {
            replaceContainerView(R.id.bottom_container, jaldaToBottomView);
        }

        if (ordersListView == null) {
            initOrdersList();
            ordersListView.setImagesClickHandler(this);
        }
        if (topContainer != null && displayMode != DisplayMode.ATTRS && !(topContainer.getChildAt(0) instanceof OrdersListView)) {
            replaceContainerView(R.id.top_container, ordersListView);
        }

        if (bundlesView == null) {
            initBundlesView();
        }
    }

    private void initBottomView() {
        jaldaToBottomView = new JaldaToBottomView(this);
        jaldaToBottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        // The state view is switched to ORDER together with the bottom view.
        jaldaToStateView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        jaldaToBottomView.setListener(this);
        jaldaToBottomView.refresh();
    }

    /**
     * The list is seeded with the current bundle's orders at creation; later updates go through
     * setOrders in updateCurrentOrder.
     */
    private void initOrdersList() {
        ordersListView = new OrdersListView(this);
        ordersListView.setListener(this);

        JaldaToController controller = JaldaToController.getInstance();
        List<JaldaToOrder> orders = controller.getCurrentBundles();
        ordersListView.setOrders(orders);
        ordersListView.updateList();
    }

    private void initBundlesView() {
        bundlesView = new BundlesView(this);
        bundlesView.setListener(this);
    }

    /**
     * Runs as the last step of the ATTRS show queue. It empties the top container, switches the
     * bottom view to ATTRS and restores the attributes view's alpha, which the transition may have
     * changed.
     */
    private void showAttrs() {
        // Reveal the attributes panel and update bottom view
        clearContainer(topContainer);
        jaldaToBottomView.setDisplayType(JaldaToBottomView.DisplayType.ATTRS);
        jaldaToBottomView.refresh();

        selectCrewView.setAlpha(1);
    }

    /**
     * Last step of the STATE show queue: the orders list returns to the top container at full
     * alpha and both cards refresh before the top appears.
     */
    private void showStateTransition() {
        // Return to state layout and refresh all cards
        showInContainer(topContainer, ordersListView);

        bundlesView.setAlpha(1);
        ordersListView.setAlpha(1);

        jaldaToBottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        jaldaToBottomView.refresh();

        bundlesView.refresh();
        ordersListView.refresh();

        AnimationHelper.animateAppearance(topContainer);
    }

    private void showMap() {
        if (mapFragment != null) {
            mapFragment.setMapVisible(true);
        }
    }

    private void hideMap() {
        if (mapFragment != null) {
            mapFragment.setMapVisible(false);
        }
    }

    /**
     * The overlay and the spinner always change together; GONE frees their layout space.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            bundleLoadInProgressBack.setVisibility(View.VISIBLE);
            bundleLoadInProgress.setVisibility(View.VISIBLE);
        } else {
            bundleLoadInProgressBack.setVisibility(View.GONE);
            bundleLoadInProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the state view into the bottom container and the attributes view into the top. This
     * runs at startup and again when the bundle ends.
     */
    private void showBottomAndTop() {
        showInContainer(bottomContainer, jaldaToStateView);
        showInContainer(topContainer, orderAttrsView);
    }

    private void hideBottomView() {
        // Used as the first step of the ATTRS show queue.
        LinkAnimations.animateVisibility(jaldaToBottomView, false, null);
    }

    private void hideMiddle() {
        clearContainer(middleContainer);
    }

    private void showMiddleCrew() {
        showInContainer(middleContainer, selectCrewView);
    }

    private void moveMiddleToBundles() {
        showInContainer(middleContainer, bundlesView);
    }

    private void hideBackground() {
        transparentBackground.setVisibility(View.GONE);
    }

    private void showOrderBundle() {
        // Show the bundle that was switched to and select the pending order in it
        JaldaToController controller = JaldaToController.getInstance();
        jaldaToBottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        jaldaToStateView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
        jaldaToBottomView.refresh();

        ordersListView.setOrders(controller.getCurrentBundles());
        ordersListView.updateList();

        Map<OrderBundle, List<JaldaToOrder>> orders = controller.getBundleMap();
        List<JaldaToOrder> jaldaToOrders = orders.get(controller.getCurrentBundle());
        if (jaldaToOrders != null && !jaldaToOrders.isEmpty()) {
            // With a pending order, only a matching order becomes current, and pendingOrderId then
            // resets to 0; if none matches, it stays set. Without one, the first order becomes
            // current. For example, with orders [11, 12] and pending 12, order 12 is selected.
            if (pendingOrderId != 0) {
                for (JaldaToOrder item : jaldaToOrders) {
                    if (item == null) continue;

                    if (item.getId() == pendingOrderId) {
                        controller.setCurrentOrder(item);
                        ordersListView.setSingleLine(true);
                        ordersListView.setStatusText(JaldaToOrder.getStatusString(item.getState()));
                        ordersListView.selectOrder(pendingOrderId);
                        pendingOrderId = 0L;
                        break;
                    }
                }
            } else {
                controller.setCurrentOrder(jaldaToOrders.get(0));
                ordersListView.setSingleLine(true);
                ordersListView.setStatusText(JaldaToOrder.getStatusString(jaldaToOrders.get(0).getState()));
            }
        }
        bundlesView.setCurrentBundle(controller.getCurrentBundle());
        bundlesView.refresh();
    }


    /**
     * In ATTRS mode nothing is rebuilt and only updateCurrentOrder runs. pendingOrderSwitch is
     * consumed on the first update after handleIntentOrder restarts the pipeline.
     */
    private void refreshUi() {
        // Refresh depending on the current display mode
        DisplayMode currentDisplayMode = displayMode;

        if (currentDisplayMode == DisplayMode.STATE || currentDisplayMode == DisplayMode.NONE) {
            if (pendingOrderSwitch) {
                pendingOrderSwitch = false;
                showOrderBundle();
            } else {
                ensureViews();
            }
        }
        updateCurrentOrder();
    }

    private void updateCurrentOrder() {
        JaldaToController controller = JaldaToController.getInstance();
        JaldaToOrder currentJaldaToOrder = controller.getCurrentOrder();

        // With no current order, the first order of the current bundle is picked and stored in the
        // controller.
        if (currentJaldaToOrder == null) {
            OrderBundle bundle = controller.getCurrentBundle();
            Map<OrderBundle, List<JaldaToOrder>> orders = controller.getBundleMap();
            if (orders != null && bundle != null) {
                List<JaldaToOrder> currentBundle = orders.get(bundle);
                if (currentBundle != null && !currentBundle.isEmpty()) {
                    currentJaldaToOrder = currentBundle.get(0);
                    controller.setCurrentOrder(currentJaldaToOrder);
                }
            }
        }

        OrderBundle currentOrderBundle = controller.getCurrentBundle();
        if (currentOrderBundle != null) {
            // True only for two or more orders. For example, one order keeps the list single-line
            // without the multiple-orders mark.
            boolean hasOtherOrders = false;
            List<JaldaToOrder> orders = controller.getBundleMap().get(currentOrderBundle);
            if (orders != null && orders.size() > 1) {
                hasOtherOrders = true;
            }

            bundlesView.setCurrentBundle(controller.getCurrentBundle());
            bundlesView.setJaldaToOrder(currentJaldaToOrder);
            bundlesView.refresh();
            jaldaToBottomView.refresh();
            if (mapFragment != null) {
                mapFragment.onVisibilityUpdated();
            }

            // When the list changed, the drag helper is reset and the list refresh waits until the
            // end of a runTransition instead of running directly.
            boolean ordersChanged = ordersListView.hasOrdersChanged(controller.getCurrentBundles());
            if (ordersChanged) {
                animationHelper.reset();
            }
            ordersListView.setOrders(controller.getCurrentBundles());

            // Without a current order, the list is set to multi-line and, for a NEW bundle, shows
            // the status text for null. The completion check runs, and the method returns before
            // the call button state is updated.
            if (currentJaldaToOrder == null) {
                ErrorReporter.getInstance().log(getClass(), "currentOrder == null");
                ordersListView.setSingleLine(false);
                ordersListView.setMultipleOrders(false);
                if (controller.getCurrentBundle().getState() == OrderBundle.State.NEW) {
                    ordersListView.setStatusText(JaldaToOrder.getStatusString(null));
                }
                checkBundleCompletion();
                jaldaToBottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
                return;
            }

            // Runs before the state checks below, so a bundle that just ended shows its dialog
            // even when the order state is empty.
            checkBundleCompletion();

            String orderState = currentJaldaToOrder.getState();
            // An empty state skips the list update, the cancel button text and
            // updateDriverCallState.
            if (TextUtils.isEmpty(orderState)) {
                return;
            }
            ErrorReporter.getInstance().log(getClass(), orderState);
            ordersListView.setSingleLine(true);
            ordersListView.setMultipleOrders(hasOtherOrders);
            ordersListView.setStatusText(JaldaToOrder.getStatusString(orderState));

            if (!ordersChanged) {
                ordersListView.refresh();
            } else {
                runTransition(this::refreshOrders);
            }

            // The bottom button offers to close the bundle once every order is completed, and to
            // cancel it otherwise.
            boolean ordersCompleted = allOrdersCompleted();
            if (ordersCompleted) {
                jaldaToBottomView.setCancelButtonText(R.string.special_transport_close_bundle);
            } else {
                jaldaToBottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
            }
        } else {
            // A missing current bundle is treated as finished, once, with the same dialog,
            // deferral and cleanup as checkBundleCompletion.
            if (!bundleFinished) {
                bundleFinished = true;
                showBottomAndTop();
                if (!isScreenActive()) {
                    finishPending = true;
                } else {
                    showBundleFinished();
                }
                subscriptions.clear();
            }
        }

        // Enable or disable the driver call button depending on the call back wait time
        updateDriverCallState();
    }

    private void refreshOrders() {
        ordersListView.refresh();
    }
    // endregion

    // region Dialogs & actions
    public void confirmCloseBundle() {
        JaldaToController controller = JaldaToController.getInstance();
        // Reached from the Yes button of the onCancelBundleClick dialog. When the server accepts
        // the cancel, the bundle's active orders are loaded as a Maybe and passed to
        // onCancelOrdersResult. Load errors show the same dialog as a refused cancel.
        Disposable disposable = controller.cancelCurrentBundle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(result -> isTrue(result))
                .flatMap(canceled -> loadBundleItemsForOrder(controller, canceled))
                .observeOn(AndroidSchedulers.mainThread())
                // A cancel the server refused ends the stream empty: the error is shown for it too.
                .subscribe(this::onCancelOrdersResult, this::showFinishError, () -> showFinishError(new IOException()));
        subscriptions.add(disposable);
    }

    /**
     * The boolean is not read; it loads the active orders of the current bundle id and adapts the
     * single to a Maybe.
     */
    private static MaybeSource<List<JaldaToOrder>> loadBundleItemsForOrder(JaldaToController controller, Boolean canceled) {
        return controller.getActiveOrders(controller.getOrderBundleId())
                .toMaybe()
                .subscribeOn(Schedulers.io());
    }

    /**
     * The throwable is not read; every failure of the close flow shows the same dialog.
     */
    private void showFinishError(Throwable e) {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_msg)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    private void onCancelOrdersResult(List<?> remainingOrders) {
        // Set before updateCurrentOrder runs below, so its completion check does not also raise
        // the canceled dialog.
        bundleCanceled = true;

        // An empty list means the cancel took effect. The current order is marked "aborted" and
        // the screen refreshed, and the polling pipeline is disposed before resetAndReload. Any
        // remaining order counts as a failure.
        if (remainingOrders.isEmpty()) {
            JaldaToOrder order = JaldaToController.getInstance().getCurrentOrder();
            if (order != null) {
                order.setState("aborted");
            }
            updateCurrentOrder();

            if (ordersDisposable != null) {
                ordersDisposable.dispose();
                ordersDisposable = null;
            }

            resetAndReload();
        } else {
            showFinishError(new IOException());
        }
    }
    // endregion

    // region Swipe handling
    private void initSwipeDetector() {
        // The subclass only records the direction; the touch handlers read it to route MOVE
        // events.
        swipeDetector = new SwipeDetector(this) {
            @Override
            public void onSwipe(SwipeDirection direction) {
                swipeDirection = direction;
            }
        };
    }

    private boolean isSwipeActive() {
        // Only vertical swipes count as active.
        return swipeDirection != null && (swipeDirection == SwipeDetector.SwipeDirection.DOWN || swipeDirection == SwipeDetector.SwipeDirection.UP);
    }

    /**
     * Only the first child receives the event, and an empty container gets nothing.
     */
    private void forwardToChild(ViewGroup container, MotionEvent event) {
        if (event == null || container.getChildCount() <= 0) return;

        View draggableContainer = container.getChildAt(0);
        if (draggableContainer != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    private void forwardToContainer(MotionEvent event) {
        if (event == null) return;
        draggableContainer.dispatchTouchEvent(event);
    }

    private TouchParams buildTouchParams(MotionEvent event) {
        // TouchParamsFactory supplies the instance; each call fills it with the containers, the
        // background and the current event for the drag helper.
        TouchParams touchParams = TouchParamsFactory.obtain();
        touchParams.allContainer = allContainer;
        touchParams.draggableContainer = draggableContainer;
        touchParams.topContainer = topContainer;
        touchParams.middleContainer = middleContainer;
        touchParams.bottomContainer = bottomContainer;
        touchParams.background = transparentBackground;
        touchParams.event = event;
        return touchParams;
    }

    private void dispatchToMap(MotionEvent event) {
        // Sends an event straight to the map container view, bypassing the touchable layer.
        View mapView = findViewById(R.id.map_container);
        mapView.dispatchTouchEvent(event);
    }

    /**
     * Outside STATE and NONE the event is left alone. DOWN reaches both the draggable container
     * and the child. MOVE goes to the draggable container after a vertical swipe, and to the child
     * otherwise, for example a horizontal scroll in the list. UP or CANCEL clicks the container,
     * reaches both, and resets the swipe direction.
     */
    private boolean onDraggableTouch(ViewGroup container, View v, MotionEvent event) {
        if (event == null) return false;
        if (!isStateOrNoneMode()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                forwardToContainer(event);
                forwardToChild(container, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSwipeActive()) {
                    forwardToContainer(event);
                } else {
                    forwardToChild(container, event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                container.performClick();
                forwardToContainer(event);
                forwardToChild(container, event);
                swipeDirection = SwipeDetector.SwipeDirection.NOT_DETECTED;
                break;
        }

        if (swipeDirection == null || swipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
            swipeDetector.onTouchEvent(event);
        }

        // don't swallow touch for multiple gestures detect
        return false;
    }

    private boolean isStateOrNoneMode() {
        DisplayMode currentDisplayMode = this.displayMode;
        return currentDisplayMode == DisplayMode.STATE || currentDisplayMode == DisplayMode.NONE;
    }

    /**
     * The event is always consumed. DOWN and UP always reach the drag helper, and MOVE reaches it
     * only while a touch is in progress and the swipe goes up, or goes down while the middle
     * container is taller than its collapsed height. For example, with a collapsed height of 200 a
     * downward drag passes at 350 and stops at 200.
     */
    private boolean onContainerTouch(View v, MotionEvent event) {
        if (event == null) return true;
        if (!isStateOrNoneMode()) return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                touchInProgress = true;
                animationHelper.onTouch(buildTouchParams(event), this);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchInProgress &&
                        (swipeDirection == SwipeDetector.SwipeDirection.UP ||
                                (swipeDirection == SwipeDetector.SwipeDirection.DOWN &&
                                        middleContainer.getHeight() > animationHelper.getCollapsedHeight()))) {
                    animationHelper.onTouch(buildTouchParams(event), this);
                }
                break;
        }

        if (swipeDirection == null || swipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
            swipeDetector.onTouchEvent(event);
        }

        return true;
    }

    /**
     * End action of runTransition: the mode returns to NONE before the optional follow-up, such as
     * refreshOrders, runs.
     */
    private void onTransitionEnd(AnimationEndUtils.AnimationEndListener animationEndListener) {
        displayMode = DisplayMode.NONE;
        if (animationEndListener != null) {
            animationEndListener.onAnimationEnd();
        }
    }
    // endregion

    // region TouchListener, RoadEvent & OrdersListView callbacks
    @Override
    public void onMapTouch(MotionEvent ev) {
        // Map touches are handled only in STATE or NONE. DOWN cancels the pending idle timer and
        // marks the map as touched by the user; UP starts a five second timer that clears the
        // mark.
        DisplayMode currentDisplayMode = this.displayMode;
        if (currentDisplayMode != DisplayMode.STATE && currentDisplayMode != DisplayMode.NONE) return;

        ViewGroup mapContainer = findViewById(R.id.map_container);
        mapContainer.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchIdleDisposable != null && !touchIdleDisposable.isDisposed()) {
                touchIdleDisposable.dispose();
            }

            mapFragment.setUserInteracted(true);

        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            startIdleTimer();
        }
    }

    private void startIdleTimer() {
        // Each UP starts a new timer; only the latest is kept in touchIdleDisposable, and all of
        // them join the composite.
        Disposable disposable = Completable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetUserInteracted);

        touchIdleDisposable = disposable;

        subscriptions.add(disposable);
    }

    private void resetUserInteracted() {
        mapFragment.setUserInteracted(false);
    }

    @Override
    public void onMapMoveFinished() {

    }

    @Override
    public void onMapMoveStarted() {

    }

    @Override
    public void onMapMarkerClicked(MapMarker mapMarker) {
        if (mapMarker == null) return;

        int markerType = mapMarker.getType();

        // Only markers of type -105 open a dialog, and only with the debug road events setting on.
        if (markerType == -105 && DebugSettings.getInstance().isRoadEventsEnabled()) {
            showRoadEventDialog(mapMarker);
        }
    }

    private void showRoadEventDialog(MapMarker mapMarker) {
        long markerId = mapMarker.getId();
        // An id of -1 opens nothing. Each road event whose id matches the marker gets its own view
        // dialog.
        if (markerId == -1) return;

        List<RoadEvent> roadEvents = DebugSettings.getInstance().getRoadEvents();
        if (roadEvents.isEmpty()) return;

        for (RoadEvent roadEvent : roadEvents) {
            if (roadEvent == null) continue;
            if (roadEvent.getId() == markerId) {
                RoadEventViewDialog roadEventViewDialog = new RoadEventViewDialog();
                roadEventViewDialog.setRoadEvent(roadEvent);
                roadEventViewDialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }
    }

    @Override
    public void onMapLongPress(MotionEvent ev) {
        DebugSettings debugSettings = DebugSettings.getInstance();
        boolean demoModeEnabled = debugSettings.isRoadEventsEnabled();
        if (!demoModeEnabled) {
            return;
        }

        float x = ev.getX();
        float y = ev.getY();

        // The press point is converted from screen coordinates to a map position for the new
        // event. The dialog reports back to onClosed, which reloads the road events.
        MapGeoPosition geoPosition = mapFragment.toMapPosition(x, y);

        RoadEventCreateDialog roadEventDialog = new RoadEventCreateDialog();
        roadEventDialog.setListener(this);
        roadEventDialog.setPosition(geoPosition);
        roadEventDialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
    }

    @Override
    public void onMapTap(MotionEvent ev) {
        // Reuses the one tap event as DOWN and then UP to produce a tap on the map container; the
        // passed event is left with the UP action.
        ev.setAction(MotionEvent.ACTION_DOWN);
        dispatchToMap(ev);
        ev.setAction(MotionEvent.ACTION_UP);
        dispatchToMap(ev);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // With the SYSTEM setting, the app theme follows the night flag of the new configuration.
        // With DARK, only a night configuration is applied, and with WHITE only a day one. For
        // example, DARK with a day configuration changes nothing but still recreates the activity
        // below.
        if (AppSettings.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            int nightModeFlags =
                    newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                    AppSettings.getInstance().setDarkThemeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                    AppSettings.getInstance().setDarkThemeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES) {
                AppSettings.getInstance().setDarkThemeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_NO) {
                AppSettings.getInstance().setDarkThemeEnabled(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        ThemeUtils.refresh();
        super.onConfigurationChanged(newConfig);
        recreate();
    }
    // endregion

    // region OrdersListView callbacks
    @Override
    public void onFinishOrderClick() {
        JaldaToController specialController = JaldaToController.getInstance();
        OrderController orderController = OrderController.getInstance();
        OrderBundle bundle = specialController.getCurrentBundle();
        boolean ordersCompleted = allOrdersCompleted();
        boolean isClientInside = orderController.isFinishOrderEnabled();
        // Finishing needs the finish feature enabled and a current order in state "client_inside",
        // plus an order not yet completed or a new bundle. getCurrentOrderState returns an empty
        // string without a current order, so that case stops here.
        if (!(isClientInside && getCurrentOrderState().equals("client_inside") && (!ordersCompleted || (bundle != null && bundle.isNew())))) {
            return;
        }

        setProgressVisible(true);
        Disposable unBlock = specialController
                .finishBundleOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBundleFinished, this::onUnblockError);

        subscriptions.add(unBlock);
    }

    @Override
    public void onOrderInfoClick() {

    }
    // endregion

    // region Animation helpers
    private void runTransition(AnimationEndUtils.AnimationEndListener listener) {
        // Used by handleBack in STATE and by updateCurrentOrder when the orders changed. The
        // collapse queue hides the background, and the show queue for NONE hides the middle
        // container. The end action resets the mode to NONE and runs the listener.
        Queue hideQueue = transitionHelper.createCollapseQueue(false, this::hideBackground);
        Queue showQueue = transitionHelper.createShowQueue(DisplayMode.NONE, null, this::hideMiddle);

        transitionQueue.play(showQueue, hideQueue, () -> onTransitionEnd(listener));
    }

    /**
     * Only a collapse that follows onDragStarted rebuilds the screen. It empties and hides the
     * middle container, puts the orders list back if missing, and restores any faded animated
     * view. The background fades out over 150 ms and is then hidden, and the mode becomes NONE.
     * touchInProgress is cleared either way.
     */
    @Override
    public void onCollapsed() {
        DisplayMode nextTransitionMode;

        if (transitionPending) {
            transitionPending = false;

            middleContainer.setVisibility(View.GONE);
            middleContainer.removeAllViews();
            animationHelper.collapse(middleContainer);

            animationHelper.cancel(middleContainer);

            if (topContainer.indexOfChild(ordersListView) == -1) {
                ordersListView.setVisibility(View.VISIBLE);
                ordersListView.setAlpha(1);
                addToContainer(topContainer, ordersListView);
            }

            if (animationHelper.getAnimatedView() != null) {
                boolean showStateIsBackground = animationHelper.getAnimatedView().getAlpha() < 1;
                if (showStateIsBackground) {
                    animationHelper.getAnimatedView().setAlpha(1);
                }
            }

            if (transparentBackground.getAlpha() > 0) {
                transparentBackground.animate()
                        .alpha(0).setDuration(150).withEndAction(this::hideBackground)
                        .start();
            }

            jaldaToBottomView.setDisplayType(JaldaToBottomView.DisplayType.ORDER);
            jaldaToBottomView.refresh();
            bundlesView.refresh();

            nextTransitionMode = DisplayMode.NONE;
            setDisplayMode(nextTransitionMode);
        }

        touchInProgress = false;
    }

    private void setDisplayMode(DisplayMode nextTransitionMode) {
        displayMode = nextTransitionMode;
    }

    /**
     * Counterpart of onCollapsed after a drag. The middle container is shown, with the bundle card
     * if it is empty, and the background fades in over 150 ms. The mode becomes STATE, which makes
     * back and background clicks collapse again.
     */
    @Override
    public void onExpanded() {
        DisplayMode nextTransitionMode;

        if (transitionPending) {
            transitionPending = false;

            middleContainer.setVisibility(View.VISIBLE);

            if (middleContainer != null && middleContainer.getChildAt(0) == null) {
                addToContainer(middleContainer, bundlesView);
            }

            animationHelper.expand(middleContainer);
            animationHelper.cancel(middleContainer);

            if (transparentBackground.getVisibility() != View.VISIBLE) {
                transparentBackground.setVisibility(View.VISIBLE);
            }

            if (animationHelper.getAnimatedView() != null) {
                boolean showStateIsBackground = animationHelper.getAnimatedView().getAlpha() < 1;
                if (showStateIsBackground) {
                    animationHelper.getAnimatedView().setAlpha(1);
                }
            }

            if (transparentBackground.getAlpha() < 1) {
                transparentBackground.animate()
                        .alpha(1).setDuration(150)
                        .start();
            }

            bundlesView.refresh();

            nextTransitionMode = DisplayMode.STATE;
            setDisplayMode(nextTransitionMode);
        }

        touchInProgress = false;
    }

    @Override
    public void onCancelBundleClick() {
        JaldaToController controller = JaldaToController.getInstance();
        OrderBundle orderBundle = controller.getCurrentBundle();

        // With every order completed and a bundle that is not new, or no bundle, the screen resets
        // directly. Otherwise a warning asks first, and Yes runs confirmCloseBundle.
        boolean ordersCompleted = allOrdersCompleted();

        if (ordersCompleted && (orderBundle == null || !orderBundle.isNew())) {
            resetAndReload();
        } else {
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.special_transport_close_unable_to_cancel_bundle_warning_title)
                    .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg)
                    .setNegativeButton(R.string.app_no, null)
                    .setPositiveButton(R.string.app_yes, this::confirmCloseBundle)
                    .setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
        }
    }

    @Override
    public void showStateMode() {
        // The mode is set before the queues play, so the touch handlers already treat the screen
        // as STATE. At the end the bundle card moves into the middle container.
        DisplayMode nextTransitionMode = DisplayMode.STATE;
        setDisplayMode(nextTransitionMode);

        Queue hideQueue = transitionHelper.createHideQueue();
        Queue showQueue = transitionHelper.createShowQueue(nextTransitionMode, null, this::showStateTransition);

        transitionQueue.play(showQueue, hideQueue, this::moveMiddleToBundles);
    }

    @Override
    public void onOrderSelected(long orderId) {
        JaldaToController jaldaToController = JaldaToController.getInstance();
        List<JaldaToOrder> orders = jaldaToController.getCurrentBundles();
        // The loop does not stop at a match, so each order with that id is applied in turn.
        for (JaldaToOrder item : orders) {
            if (item == null) continue;
            if (item.getId() == orderId) {
                jaldaToController.setCurrentOrder(item);
                ordersListView.setSingleLine(true);
                ordersListView.setStatusText(JaldaToOrder.getStatusString(item.getState()));

                if (mapFragment != null) {
                    mapFragment.onVisibilityUpdated();
                }

                if (bundlesView != null) {
                    bundlesView.setJaldaToOrder(item);
                    bundlesView.refresh();
                }

                if (jaldaToBottomView != null) {
                    jaldaToBottomView.refresh();
                }
            }
        }
    }

    @Override
    public String getCurrentOrderState() {
        // An empty string stands for no current order, so callers can compare without a null
        // check.
        JaldaToOrder order = JaldaToController.getInstance().getCurrentOrder();
        if (order != null) {
            return order.getState();
        }
        return "";
    }

    @Override
    public void onDriverPhotoClick() {
        // Nothing happens unless the feature allows driver photos and the current order has crew
        // info; a missing current order shows the error instead. The viewer opens with its
        // progress indicator before the load starts, and the stored disposable lets closing the
        // viewer cancel it.
        boolean isCrewPhotoVisible = CrewPhotoManager.getInstance().isDriverPhotoEnabled();
        if (!isCrewPhotoVisible) return;

        JaldaToController controller = JaldaToController.getInstance();
        JaldaToOrder order = controller.getCurrentOrder();
        if (order == null) {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewPhoto();
            return;
        }

        CrewInfo crewInfo = order.getCrewInfo();
        if (crewInfo == null) return;

        LinkAnimations.animateVisibility(selectCrewImageContainer, true, null);
        LinkAnimations.animateVisibility(selectCrewImageClose, true, null);
        LinkAnimations.animateVisibility(selectCrewImageProgress, true, null);

        Disposable disposable = CrewPhotoManager.getInstance().loadDriverPhoto(crewInfo.getDriverId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCrewPhotoByUrl, this::onOrderLoadError);

        this.crewImageDisposable = disposable;
        subscriptions.add(disposable);
    }

    @Override
    public void onCarPhotoClick() {
        // Same flow as onDriverPhotoClick with the car photo feature flag and loader; the result
        // goes to showCrewPhoto.
        boolean isCrewPhotoVisible = CrewPhotoManager.getInstance().isCarPhotoEnabled();
        if (!isCrewPhotoVisible) return;

        JaldaToController controller = JaldaToController.getInstance();
        JaldaToOrder order = controller.getCurrentOrder();
        if (order == null) {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewPhoto();
            return;
        }

        CrewInfo crewInfo = order.getCrewInfo();
        if (crewInfo == null) return;

        LinkAnimations.animateVisibility(selectCrewImageContainer, true, null);
        LinkAnimations.animateVisibility(selectCrewImageClose, true, null);
        LinkAnimations.animateVisibility(selectCrewImageProgress, true, null);

        Disposable disposable = CrewPhotoManager.getInstance().loadCarPhoto(crewInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCrewPhoto, this::onCrewPhotoError);

        this.crewImageDisposable = disposable;

        subscriptions.add(disposable);
    }

    private void onCrewPhotoError(Throwable throwable) {
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        hideCrewPhoto();
        ErrorReporter.getInstance().report(throwable);
    }

    @Override
    public void showAttrsMode() {
        // In ATTRS the touch handlers ignore events and refreshUi skips view rebuilding. The show
        // queue hides the bottom view before showAttrs, and the end puts the attributes view into
        // the middle container.
        DisplayMode nextTransitionMode = DisplayMode.ATTRS;
        setDisplayMode(nextTransitionMode);

        Queue hideQueue = transitionHelper.createHideQueue();
        Queue showQueue = transitionHelper.createShowQueue(nextTransitionMode, this::hideBottomView, this::showAttrs);

        transitionQueue.play(showQueue, hideQueue, this::showMiddleCrew);
    }
    // endregion

    // region Unused or placeholder events
    @Override
    public void onBundleClosed() {

    }

    @Override
    public void onBundleOpened() {

    }

    @Override
    public void onMapPositionChanged(MapGeoPosition mapGeoPosition) {

    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {

    }

    @Override
    public void showMessage(int errorMessage) {
        // Every message on this screen appears as a snackbar over allContainer.
        showSnackbar(allContainer, errorMessage, false);
    }

    @Override
    public void onSelectionStepChanged(SelectionStep selectionStep) {

    }

    /**
     * The road event dialog closed; an event may have been added, so the road events reload.
     */
    @Override
    public void onClosed() {
        onRoadEventsChanged();
    }

    @Override
    public void onShowError(int stringResId) {
        showMessage(stringResId);
    }

    public void onRoadEventsChanged() {
        // Disposing first lets subscribeToBundleUpdates pass its null check. It subscribes again
        // only if the feature and the debug setting are still on.
        cancelBundleSubscription();
        subscribeToBundleUpdates();
    }

    @Override
    public void onDragStarted() {
        // Arms onExpanded or onCollapsed to apply the next drag result. The middle container is
        // shown empty while dragging, and onExpanded adds the bundle card back.
        transitionPending = true;
        middleContainer.setVisibility(View.VISIBLE);
        animationHelper.cancel(middleContainer);
        clearContainer(middleContainer);
    }
    // endregion

    /**
     * Simple providers and helpers for call availability and phones.
     */
    public abstract static class DriverCallState {
        static boolean isDriverCallAvailable() {
            return isCallDriverEnabled();
        }

        static String getDriverPhoneNumber() {
            return getDriverPhone();
        }

        private static boolean isCallDriverEnabled() {
            // In-app calls need the call feature on and crew info on the current order.
            return OrderController.getInstance().isCallDriverEnabled() && getActiveCrew() != null;
        }

        public static boolean hasDispatcherPhone() {
            // A dispatcher phone is looked up for the current VTM; a null or empty number counts
            // as none.
            VtmInfo vtmInfo = VtmGroupManager.getInstance().findCurrentVtm();
            return !TextUtils.isEmpty(DistanceSettings.getInstance().getDispatcherPhone(vtmInfo));
        }

        public static boolean hasDriverPhone() {
            return !TextUtils.isEmpty(getDriverPhone());
        }

        private static CrewInfo getActiveCrew() {
            // Null when there is no current order or the order has no crew info.
            JaldaToOrder jaldaToOrder = JaldaToController.getInstance().getCurrentOrder();
            return jaldaToOrder == null
                    ? null
                    : jaldaToOrder.getCrewInfo();
        }

        private static String getDriverPhone() {
            // Null without crew info, so hasDriverPhone is then false.
            CrewInfo crewInfo = getActiveCrew();
            return crewInfo == null
                    ? null
                    : crewInfo.getDriverPhone();
        }
    }
}
