package com.zenrenix.taxophone.view.activities;

import alerts.AlertDialogs;
import analytics.Analytics;
import analytics.AnalyticsTracker;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import animation.AnimationQueueRunner;
import app.analytics.AnalyticsEvents;
import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.InsufficientFundsDialog;
import app.dialog.OrderAbortedDialog;
import app.dialog.OrderCostDialog;
import app.dialog.OrderUpdateDialog;
import app.dialog.RoadEventCreateDialog;
import app.dialog.RoadEventViewDialog;
import app.errors.ValidationException;
import app.jaldato.JaldaToController;
import app.map.MapSettings;
import app.map.presets.ThemeUtils;
import app.markers.AddressType;
import app.order.OrderController;
import app.vtm.VtmGroupManager;
import callbacks.OrderFinishCallbacks;
import client.ClientInfoManager;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.CreationStateHolder;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderAttributes;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderRequest;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderRequestErrors;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderValidator;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.agreement.AgreementActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.AnimationStarter;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.SheetAnimator;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapFragment;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.BlackBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.CancelPanelView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.CrewsMapController;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusPanel;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import config.AppConfig;
import config.FeatureSettings;
import costs.OrderCostProvider;
import crewtypes.CrewTypeManager;
import debug.DebugSettings;
import ma.ServerFeatures;
import df.DeviceUtils;
import df.DistanceCalculator;
import df.StringUtils;
import dialogs.AttributeErrorDialog;
import dialogs.CancelOrderDialog;
import dialogs.RetryDialog;
import display.DisplayType;
import distance.DistanceSettings;
import options.FeatureOptions;
import drivers.DriverInfoProvider;
import fragments.BaseDialogFragment;
import geometry.AnimationOrigin;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import location.LocationManager;
import mainthread.MainScheduler;
import mapfactory.MapViewFactory;
import modes.OrderMode;
import org.reactivestreams.Publisher;
import payment.checkout.PaymentCoordinator;
import pc.ChatNotifications;
import reporting.ErrorReporter;
import requirements.RequirementsManager;
import roadevents.RoadEventsManager;
import schedulers.IoScheduler;
import screens.ScreenNames;
import settings.AppSettings;
import state.CrewState;
import states.ContainerState;
import states.CrewListTab;
import states.CrewSelectionState;
import tb.PhotoFileStorage;
import time.TimeProvider;
import tracking.CrewsTracker;
import ua.BalanceRefill;
import utils.PhoneDialer;
import helpers.ExternalLinkOpener;
import utils.ScreenUtils;
import va.AudioRouter;
import va.CrewTrackStorage;
import vf.SwipeDetector;
import yf.MapMarker;
import yf.MarkersDisplayingType;

/**
 * Экран выбора экипажа и управления заказом.
 *
 * <p>Содержит карту, панель экипажа, панель чата и смежные диалоги обработки заказа.</p>
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewPanelView.Listener,
        OrderContentView.OrderContentListener, MapFragment.MapListener, MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener, CancelPanelView.Listener,
        CardAuthDialog.CardAuthListener, RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener, ChatView.ChatViewListener,
        CrewsMapController.Listener, OrderFinishCallbacks, BlackBackgroundView.Listener,
        AuctionAmountView.AuctionListener, AnimationCallbacks.Listener, AccelerationDialog.AccelerationListener,
        CrewInfoView.Listener, CrewInfoView.ImagesClickListener {

    /**
     * Static, so the lock is shared by every instance of this activity.
     */
    private static boolean bottomSheetLocked = false;
    /**
     * Held weakly, so once the callback object is collected, clearActivityCallback finds nothing
     * and calls nothing.
     */
    private static WeakReference baseCallbackRef;
    private static WeakReference activityCallbackRef;
    // One tag is shared by every message dialog this screen shows, so a dialog shown with it can
    // be found again by that tag.
    private static final String dialogTag = AlertDialogs.AlertDialogBuilder.defaultStyle();
    private View errorOverlay;
    private SwipeDetector crewListener;
    private TextView errorTitle;
    private boolean isCrewAvailable;
    private Vibrator vibrator;
    private PinView pinView;
    private View footerView;
    private float downX;
    private TabLayout tabLayout;
    private float downY;
    private ViewGroup bottomContainer;
    private boolean touchStarted;
    private View findCurrentLocationButton;
    private boolean gestureHandled;
    private TextView bannerTitle;
    private TextView bannerSubtitle;
    private TextView penaltyMessage;
    // These flags limit the hold snackbars and dialog to one showing each for this activity
    // instance. Success is tracked on OrderController instead.
    private boolean holdHandled;
    private FrameLayout imageContainer;
    private TouchImageView photoView;
    private boolean isOrderRequestSent;
    private ImageView closeIcon;
    private ProgressBar progressBar;
    private ViewGroup.LayoutParams bottomLayoutParams;
    private boolean isCloseRequestedFlag;
    private boolean isCrewNotified;
    private boolean initialOrderPending;
    private boolean isSearchActive;
    private int pollCount;
    private boolean isFirstResumeDone;
    private int pollLimit;
    private boolean isCrewListVisible;
    private Disposable autoSearchSubscription;
    private boolean cornerRadiusApplied;
    private boolean holdWaitNotified;
    private Disposable delayedUpdateDisposable;
    private boolean crewAutoSelectDone;
    private Disposable preliminarySubscription;
    private boolean isCloseRequested;
    private boolean isMarkerRetryDone;
    private Disposable paymentSubscription;
    private int retryCount;
    private boolean isPendingSelection;
    private boolean holdFailNotified;
    private boolean isAnimating;
    private boolean isCrewLoaded;
    private Disposable countdownSubscription;
    private boolean isActionInProgress;
    private boolean isMapLocked = false;
    private View crewInfoView;
    private ProgressBar fundsFillingProgress;
    private boolean isRedirectPending;
    private TextView fundsFillingMessage;
    private ViewGroup contentRoot;
    private boolean isMapShown;
    private CreatedOrder createdOrder;
    private boolean isMapReady;
    private List addressList;
    private Handler delayHandler;
    private View bannerContainer;
    private CrewPanelView crewPanel;
    private Runnable pendingRunnable;
    private ImageView bannerIcon;
    private Handler hintHandler;
    private OrderStatusPanel accelerationSensor;
    private Runnable hintRunnable;
    private TextView errorButton;
    private CancelPanelView cancelPanel;
    private boolean needsAutoSearch;
    private boolean tutorialShown;
    private Disposable chatSubscription;//подписка на загрузку фото перевозчика
    // This is a one-shot flag. The next applyOrderState call clears it and stops acceleration
    // before it looks at the order at all.
    private boolean needsCrewReset;
    private boolean isInitialized;
    private CrewsMapController crewsMapController;
    // This is only reported by logOrderCancel, which skips a null or empty value.
    private String lastOrderState; //state before order cancel
    private MapViewTouchableLayer touchableMapLayer;
    /**
     * Stays true until the first onPanelShown call has finished, and is cleared at its end.
     */
    private boolean isRestoringFirstTime = true;
    private boolean isLoaded = false;
    /**
     * Starts true; onContainerExpanded sets it to false.
     */
    private boolean canDrag = true;
    /**
     * Starts as UNKNOWN, which updateCrewsSheet ignores.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean isCrewRequested = true;
    private boolean isFirstLaunch = true;
    private MarkersDisplayingType markersDisplayingType;
    private boolean isExpanding;
    private Disposable crewController2Subscription;
    private boolean isOrderCreating;
    private Disposable crewsDisposable;
    private Disposable orderCreationDisposable;
    private boolean isPanelLocked;
    private Disposable crewsTrackingDisposable;
    private float touchStartY;
    private boolean isFooterClicked;
    private boolean crewsRefreshNeeded = true;
    /**
     * Static, so the value outlives this activity instance and is shared by every instance.
     */
    private static boolean panelsHidden;
    /**
     * Set to -1 to mean no touch-down is recorded; isNearTouchDown relies on that value.
     */
    private float touchDownY;
    private float touchDownX;
    private boolean isOrderUpdating;
    private int measuredHeight;
    private int measuredWidth;
    /**
     * Zero marks "not computed"; buildAnimationParams fills it on first use.
     */
    private int usableScreenHeight;
    private boolean orderChanged;
    private boolean ignoreOrderState;
    private float collapsedHeight;
    private boolean canSwipeDown = false;
    private boolean autoSearchEnabled = true;
    private Disposable crewSubscription;
    private boolean panelDragStarted;
    private View hintBackground;
    private TextView hintTitle;
    private TextView hintMessage;
    private TextView hintButton;
    private boolean touchLocked;
    private boolean isStopped;
    private boolean timerHintVisible;
    private boolean savedHintVisible;
    private boolean scheduledHintVisible;
    private Disposable crewDisposable;
    private Disposable timerDisposable;
    private boolean accelerationHintDialogShown;
    private boolean doneButtonClicked;
    private int panelPosition;
    private int panelHeight;
    private boolean layoutReady;
    private float lastTouchY;
    private boolean auctionUpdatePending;
    private boolean orderRestored;
    private boolean dragAllowed = true;
    private Runnable counterRunnable;
    private boolean errorShown;
    private boolean layoutListenersAdded;
    private View fundsFillingContainer;
    private boolean whiteCountStyle = true;
    private boolean movingToSourceLogged;
    private boolean paymentOptionsResetPending;
    private boolean crewSelectedOnMap;
    private boolean isFirstStart = true;
    /**
     * Static, so the value is shared by every instance of this screen; while true,
     * showOrderUpdating leaves crewController where it is.
     */
    private static boolean statusViewLocked;
    private View bottomShadow;
    private View extraMapButton;
    private TextView headerTitle;
    private float lastTouchX;
    private boolean touchTracking;
    private boolean penaltySuppressed;
    private boolean penaltyShown;
    private Disposable mapIdleDisposable;
    private Disposable auctionTimerDisposable;
    private Disposable roadEventsDisposable;
    private boolean crewCheckInProgress;
    private float reasonSearchTimer;
    private Handler penaltyHandler;
    private Runnable penaltyHideRunnable;
    private boolean mapTouched;
    private String cancelReason;
    private boolean slideUpEnabled = false;
    /**
     * Static, so the value is shared by every instance and outlives activity recreation; while it
     * is set, showChatPanel opens the chat without the open animation.
     */
    private static boolean isLooperShown;
    private boolean looperHandled;
    private Snackbar looperSnackbar;
    private boolean initialPinShown;
    private Snackbar autoSearchSnackbar;
    private int orderContainerHeight;
    private int bottomSheetHeight;
    private boolean looperWarned;
    private boolean crewAssignPending;
    private boolean scaleEnabled;
    private float bottomY;
    private boolean abortDialogShown;
    private boolean finishRequested;
    private boolean stateRestored;
    private boolean panelExpanded;
    private boolean crewShown;

    /* ------------------------------------------------------------------------------------ //
    // Views
    // ------------------------------------------------------------------------------------ */
    private ConstraintLayout rootLayout;
    private AbstractOrderMapView mapView;
    private InterceptableFrameLayout bottomSheet;
    private ViewGroup orderContainer;
    private ViewGroup draggableContainer;
    private BlackBackgroundView blackBackgroundView;
    private ChatView chatView;
    private OrderContentView orderContentView;
    private OrderStatusView crewController;
    private TextView badgeText;
    private Snackbar crewSnackbar;
    private Snackbar auctionSnackbar;
    private AuctionAmountView mainMenuView;
    private View overlayView;
    private FooterButtonView footerButton;

    /* ------------------------------------------------------------------------------------ //
    // Animation
    // ------------------------------------------------------------------------------------ */
    private SheetAnimator animationHelper;
    private ComplexAnimatorController animatorController;
    private AnimationQueueRunner animationQueueRunner;
    private AnimationStarter animationStarter;
    private SwipeDetector.SwipeDirection detectionState;
    private float bottomSheetOffset;
    private boolean canSwipeUp = false;
    // This is set back to true in finishOrderAnimation once the collapse animation has finished.
    private boolean combineEnabled = true;

    /* ------------------------------------------------------------------------------------ //
    // Order
    // ------------------------------------------------------------------------------------ */
    // Previous and current crew states
    private CrewState previousCrewState;
    private CrewState currentCrewState;
    private OrderMode orderMode;
    private Disposable userInteractionResetDisposable;
    private Disposable pollingDisposable;
    private Disposable orderStateDisposable;
    private Disposable msgCountBlinkDisposable;
    private int crewCount;
    private int crewPosition;
    private boolean animationsSuppressed = false;
    private boolean finishing;

    /* ------------------------------------------------------------------------------------ //
    // UI State
    // ------------------------------------------------------------------------------------ */
    private boolean isClickHandled;
    private boolean hasPendingCrewStatus = false;
    /**
     * Holds the general subscriptions. Card payment requests go into cardPaymentDisposables
     * instead.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable cardPaymentDisposables = new CompositeDisposable();
    private int bottomContainerHeight;

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    // Invokes the launch callback once and drops it
    private void consumeBaseCallback() {
        // Nothing runs if no callback was registered or it has already been collected. The
        // reference is cleared only after onCallback returns, so a second call does nothing. If
        // onCallback throws, the reference stays set.
        Reference callbackRef = SelectCrewActivity.baseCallbackRef;
        if (callbackRef != null) {
            BaseActivity.BaseActivityCallback callback = (BaseActivity.BaseActivityCallback) callbackRef.get();
            if (callback != null) {
                callback.run();
                SelectCrewActivity.baseCallbackRef.clear();
            }
        }
    }

    private void initSelectImageViews() {
        imageContainer = findViewById(R.id.select_crew_image_container);
        photoView = findViewById(R.id.select_crew_image);
        closeIcon = findViewById(R.id.select_crew_image_close);
        progressBar = findViewById(R.id.select_crew_image_progress);
        closeIcon.setOnClickListener(v -> onImageCloseClick(v));
        // orderContentView must already be initialized; this activity becomes its image click
        // handler.
        orderContentView.setImagesClickHandler(this);
    }

    private void showOverlayView() {
        if (accelerationSensor != null) {
            accelerationSensor.setVisibility(View.VISIBLE);
            // Alpha is forced to 1 so the view shows fully opaque, whatever alpha an earlier
            // animation left.
            accelerationSensor.setAlpha(1);
        }
    }

    private static SingleSource getGpayPaymentRequest(String merchantId, GpayTransaction transaction) {
        return PaymentCoordinator.getInstance().getGpayPayment().toSingleDefault(true);
    }

    private void handleCancelOrderError(Throwable throwable) {
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        ErrorReporter.getInstance().report(throwable);
        if (crewController != null) {
            // Posted on crewController 500 ms after the error is shown and reported. With no
            // crewController, the crew action is not resumed.
            crewController.postDelayed(() -> resumeCrewAction(), 500);
        }
    }

    private static SingleSource getPreliminaryCostRequest(TimeProvider timeProvider, OrderPreliminaryInfo ignored) {
        return timeProvider.requestTime();
    }

    private void refreshOrderState() {
        cancelPendingTimer();
        CreatedOrder activeOrder;
        RequirementsManager.getInstance().setSelectedRequirements(null);
        // Despite its name, this is just !isRedirectPending. Once an active order with an assigned
        // crew has set isRedirectPending, later calls skip the active-order lookup, and
        // markFinishPending is not repeated.
        boolean isTutorialEnabled = !isRedirectPending;
        if (isTutorialEnabled) {
            activeOrder = OrderController.getInstance().getActiveOrder();
            if (activeOrder != null) {
                boolean isCrewAssigned = activeOrder.isCrewAssigned();
                isRedirectPending = isCrewAssigned;
                if (isCrewAssigned) {
                    if (orderContentView != null) {
                        orderContentView.markFinishPending();
                    }
                }
            }
        }
        if (orderContentView != null) {
            if (orderContentView.getAnimatingState() != ContainerState.STATUS) {
                // The state animation runs only when none of the cancel panel, chat view or crews
                // map is visible. The order content must also be neither editing nor in STATUS or
                // MAXIMIZED. cancelPanel is read without a null check, so it must already exist. A
                // null chatView or crewsMapController skips the animation.
                if (cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                    if (chatView != null) {
                        if (chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                            if (crewsMapController != null) {
                                if (crewsMapController.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                                    if (!orderContentView.isDetailEdit()
                                            && !orderContentView.isEditing()
                                            && orderContentView.getAnimatingState() != ContainerState.STATUS
                                            && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                                        animateOrderState(buildAnimationParams(null), () -> onOrderStateAnimated());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // currentCrewState must be non-null here. The same comparison is repeated below because
        // setCrewSelectionState, called in between, can change currentCrewState.
        if (!currentCrewState.equals(previousCrewState)) {
            clearOrderSelection();
        }
        if (crewController != null) {
            crewController.showAcceptedState(isStateChangeNeeded());
        }
        // While isCrewLoaded stays true, onStatusReady is not called again.
        if (!isCrewLoaded) {
            isCrewLoaded = true;
            onStatusReady();
        }
        updateBottomPanel();
        // While isActionInProgress stays set, later refreshes skip this block. The flag is set
        // before the state change. When a bonus is used, the block is skipped and the flag is left
        // unchanged.
        if (!isActionInProgress && !OrderController.getInstance().isBonusUsed()) {
            isActionInProgress = true;
            setCrewSelectionState(CrewState.CREW_AVAILABLE_AND_ASSIGNED);
            updateUiForState();
        }
        // Compared again after the possible setCrewSelectionState call above. A state change made
        // in this method therefore also clears isPendingSelection and rebuilds the layout
        // listeners.
        if (!currentCrewState.equals(previousCrewState)) {
            isPendingSelection = false;
            setupLayoutListeners();
        }
        boolean isChatAvailable = OrderController.getInstance().isChatAvailable();
        if (isChatAvailable) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderController.getInstance().getActiveOrder());
            }
        }
        isCloseRequestedFlag = false;
        // While tutorialShown stays true, the crew-assigned event is not logged again.
        if (!tutorialShown) {
            tutorialShown = true;
            logCrewAssignedEvent();
        }
        resetAuctionLabels();
    }

    private void cancelFirstTimer() {
        // Both handler and runnable must be set. If either is null, nothing is removed and both
        // fields are left as they are. Nulling them afterwards makes a repeated call do nothing.
        if (hintHandler == null) return;
        if (hintRunnable == null) return;
        hintHandler.removeCallbacks(hintRunnable);
        this.hintHandler = null;
        this.hintRunnable = null;
    }

    private void showFundsFillingViews() {
        // crewInfoView holds the funds_filling_shadow view, so initFundsFilling must have run
        // first.
        crewInfoView.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        fundsFillingMessage.setVisibility(View.VISIBLE);
    }

    public static void dispatchFeatureStateChanged(SelectCrewActivity activity, Boolean enabled) {
        activity.onFeatureStateChanged(enabled);
    }

    public static boolean checkPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        return activity.isPreliminaryInfoValid(info);
    }

    private void animateShowOrderState(AnimationOrigin animationType, AnimationEndUtils.AnimationEndListener listener) {
        accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
        showCrewsView();
        Queue hideAnimator = animatorController.buildPreparationQueue(animationType, true, null);
        Queue showAnimator = animatorController.buildAnimationQueue(animationType,
                ComplexAnimatorController.Animation.ACCELERATE_EXPAND,
                () -> showOverlayView(),
                () -> resetViewAlpha());
        animationQueueRunner.run(showAnimator, hideAnimator, listener);
    }

    private void hidePinView() {
        if (pinView != null) {
            // Display type and active flag are reset before hiding, so the pin returns in
            // UPDATE_ORDER mode and inactive.
            pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.setActive(false);
            pinView.setVisibility(View.GONE);
        }
    }

    private void resetViewAlpha() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            // Alpha goes back to 1 while the view is hidden, so the next time it is made visible
            // it is not transparent.
            orderContentView.setAlpha(1);
        }
        if (orderContainer != null) {
            orderContainer.setVisibility(View.GONE);
        }
        if (crewController != null) {
            crewController.setAlpha(1);
        }
    }

    private SingleSource buildDeviceRequest(DeviceInfo deviceInfo) {
        return loadPreliminaryInfo();
    }

    private void showBlackBackground() {
        // Alpha is set to 0 before the view becomes visible, so it never appears at full opacity
        // in between.
        blackBackgroundView.getBlackBackground().setAlpha(0f);
        blackBackgroundView.getBlackBackground().setVisibility(View.VISIBLE);
        showInContainer(bottomSheet, mainMenuView);
        mainMenuView.updateView();
        crewController.showFlap();
        footerButton.setVisibility(View.VISIBLE);
        bottomSheet.setInterceptable(false);
    }

    private static void applyTimeZone(TaxophoneTimeZone timeZone) {
    }

    private void resetOrderState() {
        resetLabelsIfVisible();
        if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideChatView();
        }
        OrderController.getInstance().markOrderViewed();
        RequirementsManager.getInstance().setSelectedRequirements(null);

        // Same marking order as in resetOnOrderDone. No reset*Data calls are made here, and the
        // crew panel is closed instead of restarting the search.
        OrderController.getInstance().markOrderDelivered();
        OrderController.getInstance().refreshOrderStatus();
        OrderController.getInstance().markOrderCompleted();

        crewController.onOrderClosed();

        updateBlocksVisibility();
        clearTransientUi();
    }

    private void removeCurrentCrew() {
        CrewInfo currentCrew = OrderController.getInstance().getSelectedCrew();

        List<CrewInfo> crewList = AppSettings.getInstance().getCrews();

        if (crewList != null && !crewList.isEmpty() && currentCrew != null) {
            // Removal uses CrewInfo equality. The selection is cleared even when the list is null
            // or empty or no crew was selected.
            crewList.remove(currentCrew);
        }

        OrderController.getInstance().setSelectedCrew(null);
    }

    public static void startWithCallback(Context context, BaseActivity.BaseActivityCallback callback) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        // Every launch resets bottomSheetLocked before the activity starts, since the static value
        // outlives any earlier instance.
        bottomSheetLocked = false;
        // The callback is held weakly in a static field that the new instance reads later. The
        // caller must keep its own strong reference until the activity runs it. This overload
        // leaves activityCallbackRef as an earlier launch set it.
        baseCallbackRef = new WeakReference<>(callback);

        context.startActivity(intent);
    }

    private void animateExpandBottomBlock(AnimationOrigin animationType, AnimationEndUtils.AnimationEndListener listener) {
        // When orderContainer is already visible, nothing runs and the listener is never called.
        // Callers must not rely on it to continue.
        if (orderContainer.getVisibility() != View.VISIBLE) {
            Queue hideAnimator = animatorController.emptyQueue();
            Queue showAnimator = animatorController.buildAnimationQueue(animationType,
                    ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK,
                    () -> clearBottomContainer(),
                    () -> hideBottomBlock());
            animationQueueRunner.run(showAnimator, hideAnimator, listener);
        }
    }

    private void updatePlaceHolders() {
        OrderController controller = OrderController.getInstance();
        UncreatedOrder uncreated = controller.getUncreatedOrder();
        CreatedOrder active = controller.getActiveOrder();
        // Восстановление существующего заказа
        if (orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
            // With no active order, no placeholder is shown. An order with no crew that is neither
            // prior nor in state "new" also leaves the placeholder unchanged.
            if (active != null) {
                if (active.getAssignedCrew() != null) {
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.ORDER_STATE);
                } else if (active.isPrior()) {
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
                } else if (active.getState() != null && active.getState().equals("new")) {
                    orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
                }
            }
        }
        // Создание обычного заказа
        else if (orderMode == OrderMode.CREATING_NEW_ORDER) {
            // uncreated must be non-null in both creating modes, which choose placeholders the
            // same way. Any other mode leaves the placeholder unchanged.
            if (uncreated.isPrior()) {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        }
        // Создание авто-поиска
        else if (orderMode == OrderMode.CREATING_AUTO_SEARCH_ORDER) {
            if (uncreated.isPrior()) {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
            } else {
                orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
            }
        }
    }

    private void clearBottomContainer() {
        if (orderContainer != null) {
            orderContainer.removeAllViews();
            orderContainer.setVisibility(View.VISIBLE);
        }
    }

    private void checkOrderCanBeCreated(OrderPreliminaryInfo preliminaryInfo) throws ValidationException {
        // Any positive bonus amount blocks creation with ValidationException. Zero passes.
        boolean hasBonuses = getBonusAmount() > 0;
        if (hasBonuses) {
            throw new ValidationException();
        }
    }

    private void onDoneButtonClick(View v) {
        if (crewController != null) {
            // Waiting is switched on before submitPriceUpdate, so the panel is already waiting
            // when the update is sent.
            crewController.setWaitForUpdateComplete(true);
            crewController.setPriceEditing(false);
        }
        submitPriceUpdate();
        logMyPriceEditStart();
    }

    private void handleOrderError(Throwable throwable) {
        String message = throwable.getMessage();
        boolean hasMessage = message != null && !message.isEmpty();
        if (hasMessage) {
            try {
                // Only a message that parses to exactly 104 clears payment, views and user data. A
                // non-numeric message makes the NumberFormatException be reported as well, so two
                // reports are sent. A null or empty message skips parsing. The original throwable
                // is reported in every case.
                if (Integer.parseInt(throwable.getMessage()) == 104) {
                    clearPaymentState();
                    resetOrderViews();
                    clearOrderUserData();
                }
            } catch (NumberFormatException ignored) {
                ErrorReporter.getInstance().report(ignored);
            }
        }
        ErrorReporter.getInstance().report(throwable);
    }

    private void resetOrderAndReload() {
        resetLabelsIfVisible();
        OrderController.getInstance().markOrderViewed();
        RequirementsManager.getInstance().setSelectedRequirements(null);

        // Resets crew, cost, options, payment and address data. Unlike resetOnOrderDone, comment
        // and tariff data are not reset.
        OrderController.getInstance().resetCrewData();
        OrderController.getInstance().resetCostData();
        OrderController.getInstance().resetOptionsData();
        OrderController.getInstance().resetPaymentData();
        OrderController.getInstance().resetAddressData();

        clearOrderData();
        resetCrewsData();
        executeOrderAction(() -> finishCrewSelection(),
                error -> onAuctionError(error));
    }

    private void cancelSecondTimer() {
        // Same contract as cancelFirstTimer, for delayHandler and pendingRunnable.
        if (delayHandler == null) return;
        if (pendingRunnable == null) return;
        delayHandler.removeCallbacks(pendingRunnable);
        this.delayHandler = null;
        this.pendingRunnable = null;
    }

    public static void startWithCallbacks(Context context, BaseActivity.BaseActivityCallback primaryCallback, BaseActivity.BaseActivityCallback secondaryCallback) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        bottomSheetLocked = false;
        // Both callbacks are held weakly, so the caller has to keep them alive until they are
        // used.
        baseCallbackRef = new WeakReference<>(primaryCallback);
        activityCallbackRef = new WeakReference<>(secondaryCallback);
        context.startActivity(intent);
    }

    public static void dispatchSearchError(SelectCrewActivity activity, Throwable t) {
        activity.handleSearchError(t);
    }

    public static void dispatchOrderMessage(SelectCrewActivity activity, String msg) {
        activity.showOrderMessage(msg);
    }

    public static void dispatchPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.updateOrderContentPrice(info);
    }

    public static void dispatchPreliminaryInfoError(SelectCrewActivity activity, Throwable throwable) {
        activity.handlePreliminaryInfoError(throwable);
    }

    private void cancelCurrentOrder() {
        CreatedOrder active = OrderController.getInstance().getActiveOrder();

        // With no active order, nothing is removed.
        if (active != null) {
            OrderController.getInstance().removeOrder(active.getOrderId()).subscribeOn(Schedulers.io()).subscribe(() -> { }, ErrorReporter.getInstance()::report);
        }
    }

    private void animateCancelExpand(AnimationOrigin animationType,
                                     AnimationEndUtils.AnimationEndListener listener) {
        // Reset to full opacity first, so the bottom sheet starts the expand fully opaque whatever
        // alpha it had.
        bottomSheet.setAlpha(1);
        prepareCancelPanel();
        // The panel confirms with its own buttons; the footer goes, so the full-height sheet
        // stays on the screen.
        footerButton.setVisibility(View.GONE);
        cancelPanel.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
        boolean isOrderVisible = orderContentView.getVisibility() == View.VISIBLE;
        // Captured before the animation changes any visibility. It is true only when the order
        // content is visible and in detail edit.
        animationsSuppressed = isOrderVisible && orderContentView.isDetailEdit();

        showCrewsView();
        Queue hideAnimator = animatorController.buildPreparationQueue(animationType, true, () -> showAnimatingView());
        Queue showAnimator = animatorController.buildAnimationQueue(animationType,
                ComplexAnimatorController.Animation.CANCEL_EXPAND,
                () -> showCancelView(),
                () -> hideOrderViews());
        animationQueueRunner.run(showAnimator, hideAnimator, listener);
    }

    private void subscribeToPayments() {
        Observable paymentSource = OrderController.getInstance().getOrderSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        Consumer onChanged = given -> dispatchFeatureStateChanged(this, (Boolean) given);
        ErrorReporter reporter = ErrorReporter.getInstance();
        // Changes go through dispatchFeatureStateChanged. The second handler passes any error it
        // receives to ErrorReporter.
        Disposable pauseReason = paymentSource.subscribe(onChanged, throwable -> reporter.report((Throwable) throwable));

        disposables.add(pauseReason);
    }

    private void hideBottomBlock() {
        showInContainer(orderContainer, crewController);
    }

    private static SingleSource buildOrderRequest(OrderController orderController, OrderPreliminaryInfo preliminaryInfo) {
        return orderController.createOrder().subscribeOn(Schedulers.io());
    }

    private void setupBlackBackground() {
        setupDraggableTouchListeners();
        // Unlike showBlackBackground, which starts it at alpha 0, this makes the background fully
        // opaque.
        blackBackgroundView.getBlackBackground().setAlpha(1);
        footerButton.setOnClickListener(v -> onDoneButtonClick(v));
        updateHeader();
    }

    private static boolean isCrewError(SelectCrewActivity activity, Throwable throwable) {
        return activity.isHandledError(throwable);
    }

    private void resetOnOrderDone() {
        resetLabelsIfVisible();
        // скрываем, если была показана
        if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideChatView();
        }

        OrderController controller = OrderController.getInstance();
        controller.markOrderViewed();
        RequirementsManager.getInstance().setSelectedRequirements(null);
        controller.markOrderDelivered();
        controller.refreshOrderStatus();
        controller.markOrderCompleted();
        // Every per-order section is reset here, comment and tariff included, before the search
        // restarts.
        controller.resetCrewData();
        controller.resetCostData();
        controller.resetOptionsData();
        controller.resetCommentData();
        controller.resetTariffData();
        controller.resetPaymentData();
        controller.resetAddressData();

        executeOrderAction(() -> restartCrewSearch(),
                error -> handleError(error));
        resetAuctionLabels();
    }

    private void subscribeToPreliminaryInfo() {
        Disposable preliminarySub = OrderController.getInstance()
                .requestPreliminaryCost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> applyPreliminaryInfo(this, (OrderPreliminaryInfo) info),
                        error -> reportPreliminaryInfoError(this, (Throwable) error));

        disposables.add(preliminarySub);
    }

    private void startCountdownTimer() {
        // At most one countdown: while countdownSubscription holds a value, this method returns
        // without creating another.
        if (countdownSubscription != null) return;
        Flowable ticker = Flowable.interval(1L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .takeWhile(tick -> shouldContinueCountdown(this, (Long) tick));
        Consumer onTick = tick -> onCountdownTick((Long) tick);
        ErrorReporter reporter = ErrorReporter.getInstance();
        countdownSubscription = ticker.subscribe(onTick, error -> reporter.report((Throwable) error));

        disposables.add(countdownSubscription);
    }

    public static boolean checkErrorHandled(SelectCrewActivity activity, Throwable throwable) {
        return isErrorHandled(activity, throwable);
    }

    public static void dispatchStaticError(Throwable throwable) {
        logErrorStatic(throwable);
    }

    private void animateExpandOrder(AnimationOrigin animationType,
                                    AnimationEndUtils.AnimationEndListener listener) {
        // Skipped, listener included, when orderContentView is null or already EXPANDED. Map
        // interaction is disabled only when the animation actually starts.
        if (orderContentView != null &&
                orderContentView.getAnimatingState() != ContainerState.EXPANDED) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            showCrewsView();
            Queue hideAnimator = animatorController.buildPreparationQueue(animationType, true, null);
            Queue showAnimator = animatorController.buildAnimationQueue(animationType,
                    ComplexAnimatorController.Animation.EXPAND);
            animationQueueRunner.run(showAnimator, hideAnimator, listener);
        }
    }

    private void initFundsFilling() {
        crewInfoView = findViewById(R.id.funds_filling_shadow);
        crewInfoView.setBackgroundColor(ContextCompat.getColor(this, R.color.black65));

        fundsFillingProgress = findViewById(R.id.funds_filling_transfer_progress);
        fundsFillingMessage = findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsFillingMessage.setText(R.string.auction_wait_msg);
        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX; passing it
        // as sp would scale it twice. The int cast drops the fraction, e.g. 22.75 px becomes 22.
        int textSizePx = (int) getResources().getDimension(R.dimen.semi_extra_large_text_size);
        fundsFillingMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }

    private void showAnimatingView() {
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setAlpha(1);
    }

    private static boolean isCrewErrorHandler(SelectCrewActivity activity, Throwable throwable) {
        return activity.isHandledError(throwable);
    }

    private void runDoneAction(Runnable action, View v) {
        // Both flags are set before the action runs, so the action already sees the click as
        // handled.
        isClickHandled = true;
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
        action.run();
    }

    public void submitOrderWithGooglePay() {
        showProgress();

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        // The device id is read once, before the chain, and reused by the authorization step.
        String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // The steps are chained in this order: fetch the transaction, authorize it with the device
        // id, calculate the preliminary cost, report it, create the order, report the response,
        // pay for the order, then report success or error.
        Disposable disposable = paymentCoordinator.getSberGpayTransaction()
                .flatMap(transaction -> authorizeGpayTransaction(deviceId, (GpayTransaction) transaction))
                .flatMap(deviceInfo -> calculatePreliminaryCost(this, (DeviceInfo) deviceInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(info -> onPreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info))
                .flatMap(info -> createOrderRequest((OrderPreliminaryInfo) info))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(response -> onOrderCreatingResponse(this, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> payForCreatedOrder(this, paymentCoordinator, (OrderForCreatingResponse) response))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        success -> onGpayOrderCreated(this, (Boolean) success),
                        throwable -> onGpayOrderError(this, (Throwable) throwable)
                );

        disposables.add(disposable);
    }

    @Override
    public void onContainerExpanded() {
        // Only the first callback after startContainerExpanding does the expansion work, and
        // clearing isExpanding makes later calls skip it. The control refresh and the drag lock at
        // the end run on every call.
        if (isExpanding) {
            combineEnabled = false;
            isExpanding = false;
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
                AnimationHelper.animateHeight(bottomSheet, getExpandedHeight());
                if (!OrderController.getInstance().isOrderInProgress() && isCurrentUserOrderOwner()) {
                    orderContentView.showCrewsPagerAnimated();
                } else {
                    // BOTTOM means startContainerExpanding found the sheet at most three quarters
                    // of the screen tall. Only in that case is the edit view reset to detail
                    // before the detail view itself is reset.
                    boolean restoring = animationHelper.getPosition() == SheetAnimator.Position.BOTTOM;
                    if (restoring) orderContentView.resetDetailEdit();
                    orderContentView.resetDetailView(restoring);
                    logOrderEditOpen();
                }
            }
            if (crewPanel != null) {
                crewPanel.setPanelVisible(false);
            }
            // At most one panel is faded in. When both are visible, the crew info panel wins over
            // the cancel panel.
            if (accelerationSensor != null && accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                accelerationSensor.animate().alpha(1f).setDuration(150).start();
            } else if (cancelPanel != null && cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                cancelPanel.animate().alpha(1f).setDuration(150).start();
            }

            if (overlayView != null) {
                overlayView.animate().alpha(1f).setDuration(150).start();
            }
        }
        updateControlsVisibility();
        canDrag = false;
    }

    @Override
    public void onSendOrderClicked() {
        // The request is marked as sent before any animation starts. A container already in STATUS
        // or MAXIMIZED goes straight to the status container with no transition.
        isOrderRequestSent = true;

        if (orderContentView.getAnimatingState() == ContainerState.STATUS ||
                orderContentView.getAnimatingState() == ContainerState.MAXIMIZED) {
            showStatusContainer();
        } else {
            AnimationEndUtils.AnimationEndListener onComplete = this::onStatusContainerReady;
            animateOrderState(buildAnimationParams(null), onComplete);
        }
    }

    public void cancelOrder() {
        // With driver info disabled the call does nothing, not even show the error dialog.
        if (!DriverInfoProvider.getInstance().isDriverInfoEnabled()) {
            return;
        }
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null) {
            CrewInfo selectedCrew = createdOrder.getAssignedCrew();
            // An active order with no assigned crew also does nothing.
            if (selectedCrew != null) {
                LinkAnimations.animateVisibility(imageContainer, true, null);
                LinkAnimations.animateVisibility(closeIcon, true, null);
                LinkAnimations.animateVisibility(progressBar, true, null);
                // The field is overwritten on each call, and the same subscription is also added
                // to disposables.
                crewController2Subscription = DriverInfoProvider.getInstance().loadDriverInfo(selectedCrew.getDriverId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                result -> onDriverInfoLoaded(this, (String) result),
                                error -> onDriverInfoError(this, (Throwable) error)
                        );

                disposables.add(crewController2Subscription);
            }
        } else {
            showErrorDialog(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlayViews();
        }
    }

    public void onOrderCompleted() {
        // These three values are read before the session reset and the static callback clearing
        // below.
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        Location location = LocationManager.getInstance().getLastLocation();
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

        OrderController.cachePendingAddresses();
        OrderController.cachePendingTimezone();

        AppSettings.getInstance().setSelectedCrewFlag(false);

        clearStaticCallback();

        if (createdOrder != null) {
            updateOrderAddresses(createdOrder, location);
        } else if (uncreatedOrder != null) {
            // The uncreated order is read again after the reset, and the addresses from the
            // earlier copy are put on it. If the re-read returns null, nothing is restored.
            UncreatedOrder checkedUncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            if (checkedUncreatedOrder != null) {
                checkedUncreatedOrder.setAddresses(uncreatedOrder.getAddresses());
                OrderController.getInstance().setUncreatedOrder(checkedUncreatedOrder);
            }
        }

        // orderMode must be non-null here. Any mode other than these three leaves the activity
        // open.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)
                || orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);
            if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
                CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                CrewTypeManager.getInstance().reset();
            }
            MainActivity.startMainActivityWithFlag(this);
            finish();
        }
    }

    @Override
    public void dispatchTapEvent(MotionEvent originalEvent) {
        // Replays the event as a tap: a press followed by a release.
        originalEvent.setAction(MotionEvent.ACTION_DOWN);
        dispatchTouchToContent(originalEvent);

        // The caller's event is changed in place and still has ACTION_UP when this method returns.
        originalEvent.setAction(MotionEvent.ACTION_UP);
        dispatchTouchToContent(originalEvent);
    }

    public void startOrderSearch() {
        // Both flags are set before the cost request starts.
        isOrderCreating = true;
        isSearchActive = false;
        Disposable disposable = OrderController.getInstance().loadOrderCost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .delaySubscription(2000L, TimeUnit.MILLISECONDS)
                .subscribe(
                        result -> onOrderCostLoaded(this, (Boolean) result),
                        error -> onOrderCostError(this, (Throwable) error)
                );

        disposables.add(disposable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 422) {
                handleIntentData(data);
            } else if (requestCode == AddCardActivity.REQUEST_ADD_CARD) {
                if (orderContentView != null) orderContentView.refreshPaymentsView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        OrderController orderController = OrderController.getInstance();
        CreatedOrder createdOrder = orderController.getActiveOrder();

        // Presses are ignored while finishing is set.
        if (finishing) {
            return;
        }

        // Each press closes only the topmost open layer, checked in this order: photo, main menu,
        // crew info, cancel panel, crew location, chat, edit mode, detail edit. Only when none of
        // these is open does the press leave the screen. photoView, accelerationSensor,
        // cancelPanel and orderContentView are used without null checks, so onCreate must have set
        // them up.
        if (photoView.getVisibility() == View.VISIBLE) {
            hideOverlayViews();
        } else if (mainMenuView != null && mainMenuView.isAttachedToWindow()) {
            closeMainMenu();
        } else if (accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideCrewInfo();
        } else if (cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideCancelPanel(false);
        } else if (crewsMapController != null && crewsMapController.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideCrewLocationView();
        } else if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideChatView();
        } else if (orderContentView.isEditing()) {
            isClickHandled = false;
            orderContentView.setDoneButtonClicked(false);
            orderContentView.onEditFinished();
        } else if (orderContentView.isDetailEdit()) {
            // From detail edit, an order with an assigned crew goes back through the status
            // transition; any other order collapses the content.
            if (createdOrder != null && createdOrder.getAssignedCrew() != null) {
                animateOrderState(buildAnimationParams(null), null);
                // Its STATUS queue only resizes the sheet: the details close to the status here.
                orderContentView.clearCurrentEdit();
                onCollapseFinished(null);
            } else {
                collapseOrderContent(null);
            }
        } else if (createdOrder != null) {
            // With an active order, the clearing is handed to backPressedAction before the base
            // class handles the press, and the launcher is then told, as on the other ways out.
            // With no active order, pending addresses are cached and no car stays chosen before
            // the screen closes.
            // The screen's polls and fetches end first: one answering before onDestroy made the
            // order active again after resetOrders.
            disposables.clear();
            backPressedAction = () -> orderController.resetOrders();
            super.onBackPressed();
            clearStaticCallback();
        } else {
            OrderController.cachePendingAddresses();
            orderController.setSelectedCrew(null);
            clearStaticCallback();
            finish();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int nightModeFlags;

        // SYSTEM follows the new night flag in both directions. DARK reacts only to a night
        // configuration and WHITE only to a day one. UI_MODE_NIGHT_UNDEFINED leaves the settings
        // untouched in every mode.
        if (AppSettings.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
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
            nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                AppSettings.getInstance().setDarkThemeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (AppSettings.getInstance().getDarkMode() == DarkMode.WHITE) {
            nightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
                AppSettings.getInstance().setDarkThemeEnabled(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        // This runs on every configuration change, even when no setting changed, so the activity
        // is always recreated here.
        ThemeUtils.refresh();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Keep
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupMenu(MenuActivity.ScreenType.SELECT_CREW_ACTIVITY);
        setupWindow();
        inflateLayout(R.layout.activity_select_crew);
        rootLayout = findRootLayout();
        initViews();
        initLayoutAndAnimators();
        loadOrdersIfNeeded();
        loadPreliminaryCost();
        updateOrderCreationMode();

        // Without a launch mode, only the window, layout, views and loading above have run. The
        // screen shows an error and sets up none of the panels, map or listeners. onResume checks
        // orderMode for the same reason.
        if (orderMode == null) {
            hideFooter();
            showLaunchTypeError();
            return;
        }

        initAccelerationView();
        initCrewPanel();
        initOrderSheetView();
        initMainMenuView();
        initOrderFinishView();
        initOrderInfoView();
        setupOrdersButton();
        setupMapFragment();
        setupOrderContent();
        setupBottomContainer();
        setupStartMode();
        handleIntent();
        hidePinView();
        setupChatView();
        setupCrewListener();
        setupDraggableContainerTouch();
        setupMainContainerTouch();
        setupBackgroundTouch();
        onStartupSetup();
        setupCancelPanel();
        subscribeToPayments();
        setupListeners();
        updateBadgeVisibility(OrderController.getInstance().getOrdersCount());
        initFundsFilling();
        addKeyboardListener();
        initSelectImageViews();
    }

    @Override
    protected void onDestroy() {
        // This is called before the views below are released and set to null, because the
        // subscriptions' callbacks receive this activity.
        disposables.clear();
        cancelSecondTimer();
        cancelFirstTimer();

        if (orderContentView != null) {
            orderContentView.releaseResources();
            orderContentView = null;
        }
        if (crewController != null) {
            crewController.clearListener();
            crewController = null;
        }
        if (mapView != null) {
            mapView.cleanup();
            mapView.setListener(null);
            mapView = null;
        }
        if (chatView != null) {
            chatView.disposeSubscriptions();
            chatView = null;
        }
        if (crewsMapController != null) {
            crewsMapController = null;
        }
        if (blackBackgroundView != null) {
            blackBackgroundView.release();
            blackBackgroundView = null;
        }
        createdOrder = null;
        Glide.get(this).clearMemory();
        unregisterOrdersCounter();
        // The connection watch setupListeners started ends with the screen.
        stopConnectionMonitoring();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Glide.get(this).clearMemory();
        // System.gc() is only a hint to the runtime and may collect nothing.
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // recreate() does not end this method: handleIntent and the chat update still run on the
        // current instance.
        if (OrderController.getInstance().isOrderChanged()) {
            recreate();
        }
        handleIntent();
        updateChatVisibility();
    }

    @Override
    protected void onPause() {
        refreshMapCamera();
        hideMap();
        disposeAutoSearchSubscription();
        // holdHandled stays true while the activity is paused; onResume clears it.
        holdHandled = true;
        stopLocationUpdates();
        if (isBlackBackgroundShown()) {
            blackBackgroundView.setActivityPaused(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasPendingOrder()) {
            createOrder();
        }
        // Crew availability and the orders counter start only when a launch mode exists, which
        // matches the early return in onCreate.
        if (orderMode != null) {
            subscribeToCrewAvailability();
            registerOrdersCounter();
            refreshOrdersCounter();
            subscribeToRoadEvents();
        }

        holdHandled = false;
        startPeriodicRefresh();
        updateMenuBadges();

        if (isCrewLocked()) {
            showHelpDialog();
        }

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        // The refresh needs orderContentView. Without it, both flags stay set until a resume where
        // the view exists.
        if (orderContentView != null
                && (paymentCoordinator.isOrderCreated() || paymentCoordinator.isSberPayEnabled())) {
            orderContentView.refreshPaymentsView();
            // Both flags are cleared right after one refresh, so the payments hint shows once each
            // time a flag is set.
            paymentCoordinator.setOrderCreated(false);
            paymentCoordinator.setSberPayEnabled(false);
            showPaymentsHint();
        }

        if (mapView != null) {
            if (isNoPanelOpen()) {
                mapView.setBottomPadding(getTopBlocksHeight());
            }
            mapView.onVisibilityUpdated();
        }

        if (isBlackBackgroundShown()) {
            blackBackgroundView.setActivityPaused(false);
        }

        if (orderContentView != null) {
            orderContentView.onVisibilityUpdated();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        setupScreenHeightListener();
        if (mapView != null) {
            mapView.startMap();
            mapView.refreshMap();
        }
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.cancelGeocoding();
            mapView.resetMap();
            mapView.stopMap();
        }
        super.onStop();
    }

    @Override
    public void startContainerExpanding() {
        isExpanding = true;
        // The start position is chosen from the sheet height at this moment, and
        // onContainerExpanded later reads it.
        centerOnCity();
        resetLabelsIfVisible();
        hideHintViews();
        animationHelper.attach(bottomSheet);
        orderContentView.rememberTransitionView();
        orderContentView.hideCrewsForSelection();
        // The threshold is three quarters of the screen height, truncated to int. On a 2000 px
        // screen the sheet must be taller than 1500 px to start at TOP; a sheet of exactly 1500 px
        // starts at BOTTOM.
        if (bottomSheet.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75)) {
            animationHelper.setPosition(SheetAnimator.Position.TOP);
        } else {
            animationHelper.setPosition(SheetAnimator.Position.BOTTOM);
        }
    }

    public void createOrderWithGooglePay() {
        // Unlike submitOrderWithGooglePay, this marks an order as being created before the chain
        // starts, and it uses the new-order callbacks throughout.
        isOrderCreating = true;
        showProgress();

        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        OrderController orderController = OrderController.getInstance();
        String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        Disposable disposable = paymentCoordinator.getSberGpayTransaction()
                .flatMap(transaction -> authorizeNewOrderGpayTransaction(deviceId, (GpayTransaction) transaction))
                .flatMap(deviceInfo -> calculateNewOrderPreliminaryCost(this, (DeviceInfo) deviceInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(info -> onNewOrderPreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info))
                .flatMap(info -> createNewOrderRequest(orderController, (OrderPreliminaryInfo) info))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> onNewOrderCreatingResponse(this, (OrderForCreatingResponse) response))
                .subscribeOn(Schedulers.io())
                .flatMap(response -> payForNewOrder(this, paymentCoordinator, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        value -> onNewOrderPaid((Boolean) value),
                        error -> onNewOrderPaymentError(this, (Throwable) error)
                );

        disposables.add(disposable);
    }

    public void updateOrderOnServer() {
        // Only the order owner can update. Other users return before any UI changes.
        if (!isCurrentUserOrderOwner()) {
            return;
        }
        closeEditPanels();
        // The detail UI is put into its updating state before the request is sent.
        showUpdateProgress();
        if (orderContentView != null) {
            orderContentView.resetDetailEdit();
            orderContentView.showOrderUpdateProgress(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.refreshDetailViews();
        }

        Disposable disposable = PaymentCoordinator.getInstance().updatePaymentSums(false, true)
                .andThen(resolveGpayPayment())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onOrderUpdateCompleted,
                        throwable -> onOrderUpdateError(this, (Throwable) throwable)
                );

        disposables.add(disposable);
    }

    @Override
    public void onDriverLocationModeChanged() {
        // In DRIVER_LOCATION work mode the map switches to driver-location markers. In any other
        // mode, locating is switched off first, and then a fresh position is requested and
        // applied.
        if (crewsMapController.getWorkMode() == CrewsMapController.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DRIVER_LOCATION);
                mapView.onVisibilityUpdated();
            }
        } else {
            crewsMapController.setLocating(false);
            requestCurrentLocation(this::applyLocation, true);
        }
    }

    @Override
    public void onMainMenuClosed() {
        removeMainMenuView();
    }

    /**
     * An auction order's offers: while no crew is assigned the standing offers are listed in the
     * driver list, which takes the sheet; once a crew is assigned the order content takes it back.
     */
    private void updateAuctionOffers(CreatedOrder order) {
        if (blackBackgroundView == null) {
            return;
        }
        boolean listShown = blackBackgroundView.getParent() == bottomSheet;
        if (order.getAssignedCrew() == null && order.getAuctionOffers() != null) {
            blackBackgroundView.setOffers(order.getAuctionOffers());
            if (!listShown) {
                showDriverList();
            }
        } else if (listShown && orderContentView != null) {
            showInContainer(bottomSheet, orderContentView);
        }
    }

    /**
     * The client accepts the crew's offer: the auction request names the crew and its price.
     */
    @Override
    public void onOfferAccepted(CrewInfo crew) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            requestAuction(new AuctionRequestParam(order.getOrderId(), (int) Math.round(crew.getPrice()), crew.getId()));
        }
    }

    /**
     * The client turns the crew's offer down; it leaves the list once the server has it.
     */
    @Override
    public void onOfferRejected(CrewInfo crew) {
        disposables.add(OrderController.getInstance().rejectCrew(crew.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> blackBackgroundView.removeOffer(crew), this::showAuctionError));
    }

    @Override
    public void onPanelOpened() {

    }

    @Override
    public void openAddressEditor(AddressType addressType, UpdatedOrder order, Runnable onClose) {
        if (mapView != null) {
            // The previous type is kept in markersDisplayingType before ORDER_EDIT replaces it.
            markersDisplayingType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(order);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(addressType);
            mapView.onVisibilityUpdated();
        }
        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
            touchableMapLayer.setLongPressable(true);
        }
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(order);
            updateRoutePoint(addressType, order);
            pinView.refresh();
        }
        // The sheet's tab band goes with the sheet, off the pin (setOrderListVisible keeps it so).
        setOrderListVisible(false);
        animationHelper.animateOut(buildAnimationParams(null), makeCollapseCallback(onClose));
    }

    public void onInputFocused() {
        Window window = getWindow();
        if (window != null) {
            // ADJUST_PAN pans the window to keep the focused input visible, instead of resizing
            // the layout.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onPanelClosed() {

    }

    @Override
    public void setBackButtonVisible(boolean visible) {
        if (crewController != null) {
            if (visible) {
                crewController.showFlap();
                // The divider is hidden in both cases; only the flap changes.
                crewController.topDivider.setAlpha(0f);
            } else {
                crewController.hideFlap();
                crewController.topDivider.setAlpha(0f);
            }
        }
    }

    @Override
    public void setMainContainerDraggingState(boolean draggable) {
        bottomSheet.setInterceptable(draggable);
    }

    @Override
    public void onChatClicked() {
        if (OrderController.getInstance().isChatAvailable() && chatView != null) {
            chatView.setCrewInfo(OrderController.getInstance().getSelectedCrew());
            sendOrderIdToDriver();
            openChatPanel();
            showChatView();
        }
    }

    @Override
    public void onCrewGroupsShown() {
        centerOnCity();
        animationHelper.expand(buildAnimationParams(null), this::onGroupSelectionReady);
    }

    @Override
    public void onCrewTabChanged(CrewListTab tab) {
        if (mapView != null) {
            mapView.setSelectedListTab(tab);
            mapView.onVisibilityUpdated();
        }
    }

    public void requestCurrentPositionGeocoding() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        requestCurrentLocation(this::centerMapOnLocation, true);
    }

    public void onContentReset() {

    }

    @Override
    public void onRefreshRequested() {
        disposeAutoSearchSubscription();
        subscribeToCrewAvailability();
    }

    public void markCrewsNeedUpdate() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {

    }

    @Override
    public void onCodeSubmitted(String cardCode) {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        // Each check below returns silently: card payment is off, the code is empty, there is no
        // active order, or there is no order token.
        if (!paymentCoordinator.getPaymentOptions().useCard()) {
            return;
        }
        if (cardCode == null || TextUtils.isEmpty(cardCode)) {
            return;
        }

        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

        if (createdOrder == null) return;

        String orderId = paymentCoordinator.getOrderPaymentId(createdOrder.getOrderId());

        if (orderId == null || TextUtils.isEmpty(orderId)) {
            return;
        }

        Disposable disposable = paymentCoordinator.getCardPaymentInfo(orderId, cardCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        payment -> onCardPaymentReceived((CardPayment) payment),
                        error -> onCardPaymentError(this, (Throwable) error)
                );

        // This is kept in cardPaymentDisposables, separate from disposables.
        cardPaymentDisposables.add(disposable);
    }

    @Override
    public boolean handleError(Throwable throwable) {
        return processError(throwable);
    }

    @Override
    public void onWaitingClicked() {
        SheetAnimator.show(
                mainMenuView,
                blackBackgroundView.getBlackBackground(),
                this::showBlackBackground,
                this::setupBlackBackground
        );
    }

    public void disableFooterButton() {
        footerButton.setEnabled(false);
    }

    public void onStateReset() {

    }

    /**
     * Because T is erased, the cast is unchecked. This lets any Throwable, checked ones included,
     * be thrown where no throws clause allows it. The method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Errors from the source go to resumeCrewsAfterError with this activity, and the 3000 ms value
     * is passed in the same chain. Crew-list streams use this variant and tracking streams use
     * withErrorTimeoutAndRetry, so each recovers through its own handler.
     */
    private Publisher withErrorTimeout(Flowable source) {
        return source.doOnNext(error -> resumeCrewsAfterError(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Labels, requirements, order data and selection are all cleared before the search starts, so
     * the new search never begins with the previous order's choices.
     */
    private void initCrewSearch() {
        resetLabelsIfVisible();
        RequirementsManager.getInstance().setSelectedRequirements(null);
        clearOrderData();
        clearOrderSelection();

        startCrewSearch(this::restartCrewSearchFromStart, this::handleErrorAlt);
    }

    private void subscribeToCrewUpdates() {
        // The flag is lowered before subscribing, so it is already false even if the finished
        // check has not replied yet.
        isSearchActive = false;

        Disposable disposable = OrderController.getInstance().requestOrderFinished()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isFinished -> onOrderFinishedChecked(this, (Boolean) isFinished),
                        error -> logUpdateError((Throwable) error));

        // Kept in the shared disposables container with every other subscription here, not in its
        // own field.
        this.disposables.add(disposable);
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        // Static and set before startActivity, so the instance about to be created already sees
        // the sheet as locked.
        bottomSheetLocked = true;
        context.startActivity(intent);
    }

    public static SingleSource requestForText(String value) {
        return createTextRequest(value);
    }

    private void setupDraggableTouchListeners() {
        mainMenuView.setOnTouchListener(this::onBlackBackgroundTouch);
        mainMenuView.getEditView().setOnTouchListener(this::onBlackBackgroundTouch2);
        mainMenuView.getDraggableView().setOnTouchListener(this::onBlackBackgroundTouchRelay);
    }

    /**
     * orderMode must be set before this runs because equals is called on it. Any mode other than
     * these three only hides the overlay and leaves the activity open.
     */
    private void closeOrderFlow() {
        if (overlayView != null) overlayView.setVisibility(View.GONE);
        // Every path hands the launcher its cancel, so the main screen takes a new order.
        clearStaticCallback();

        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            // Only the restoring path drops the created order and a crew-type override before
            // returning to MainActivity. The creating modes just finish.
            OrderController.getInstance().setCreatedOrder(null);

            // The override flag is cleared before the type is reset, and both happen only if an
            // override was in effect.
            if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
                CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                CrewTypeManager.getInstance().reset();
            }

            MainActivity.startMainActivityWithFlag(this);
            finish();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
    }

    private void setupCrewListener() {
        crewListener = new SwipeDetector(this) {
            @Override
            public void onSwipe(SwipeDetector.SwipeDirection swipeDirection) {
                SelectCrewActivity.dispatchCrewEvent(SelectCrewActivity.this, swipeDirection);
            }
        };
    }

    private void showCancelView() {
        if (cancelPanel != null) {
            cancelPanel.setVisibility(View.VISIBLE);
            cancelPanel.setAlpha(1.0f);
        }
    }

    private Publisher withErrorTimeoutAndRetry(Flowable source) {
        return source.doOnNext(error -> resumeTrackingAfterError(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void hideOrderContent() {
        showInContainer(bottomSheet, orderContentView);
        hideAuxiliaryViews();

        accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);

        onSlidingPanelHidden();

        canSwipeUp = false;
    }

    private void onCrewsLoaded(List crews) {
        // Marked as loaded even when markers are not redrawn below.
        CrewsTracker.getInstance().setCrewsLoaded(true);

        // While the client chooses a crew, the order content lists the crews that came.
        if (orderContentView != null && currentCrewState == CrewState.NEW) {
            orderContentView.refreshViews();
        }

        // Markers are redrawn only when the map and chat view exist, the chat is hidden and the
        // map is shown.
        if (mapView != null && chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN) {
            if (isMapShown) {
                mapView.clearMarkers();
                mapView.onVisibilityUpdated();
            }
        }
    }

    private void handleOrderCreationResponse(OrderForCreatingResponse response) {
        // Loading is hidden and finishing is reset on every outcome, before any branch runs.
        hideLoading();
        finishing = false;

        // The first matching flag wins, so the order of these checks matters. A response that
        // matches none gets the same generic error as an unavailable crew.
        if (response.isOrderSuccessfullyCreated()) {
            startCreatedOrderUpdates();
            loadCardPayment();
        } else if (response.isInsufficientFunds()) {
            // Payment state is cleared and the payment views refreshed before the dialog, so the
            // dialog opens over the updated payment views.
            clearPaymentState();
            updatePaymentViews();
            showFundsDialog(false, canRefillBalance(), false, createFundsListener());
        } else if (response.isCrewUnavailable()) {
            showCreateOrderError();
        } else if (response.isNegativeBalance()) {
            showFundsDialog(true, canRefillBalance(), false, createFundsListener());
        } else if (response.isAttemptToCreateWithInsufficientData()) {
            showInsufficientDataError();
        } else if (response.isRouteSuggest()) {
            showRouteSuggestion(response);
        } else if (response.isIncorrectAttrValue()) {
            // The incorrect-attribute response is applied before the request is read, so the
            // request reflects it. Retry is offered only if the request exists and canRetry is
            // true.
            OrderController.getInstance().setOrderCreatedFromResponse(response);
            OrderRequest request = OrderController.getInstance().getOrderRequest();
            showIncorrectAttributeDialog(response.getMessage(), request != null && request.canRetry(), false,
                    new AttributeErrorDialog.Callback() {
                        @Override
                        public void onClose() {
                            // Same teardown as the restoring path in closeOrderFlow: drop the
                            // created order, clear the static callback, undo any crew-type
                            // override, then return to MainActivity.
                            OrderController.getInstance().setCreatedOrder(null);
                            SelectCrewActivity.clearStaticCallbackOf(SelectCrewActivity.this);
                            if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
                                CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                                CrewTypeManager.getInstance().reset();
                            }
                            MainActivity.startMainActivityWithFlag(SelectCrewActivity.this);
                            SelectCrewActivity.this.finish();
                        }

                        @Override
                        public void onRetry() {
                            // The attribute check is switched off before resending, and the
                            // request sent is the one captured when the dialog was built.
                            OrderController.getInstance().setNeedCustomValidate(false);
                            SelectCrewActivity.resendOrder(SelectCrewActivity.this, request);
                        }

                        @Override
                        public void onError(int code) {
                            SelectCrewActivity.this.onShowError(code);
                        }
                    });
        } else if (response.isClientInBlackList()) {
            showBlackListDialog();
        } else {
            showCreateOrderError();
        }
    }

    private void reloadOrders() {
        // The pending timer is cancelled first. An existing crews subscription is still not
        // rebuilt, because loadOrdersIfNeeded returns while crewsDisposable is non-null.
        cancelPendingTimer();
        loadOrdersIfNeeded();
    }

    private void loadOrdersIfNeeded() {
        // While crewsDisposable is non-null, every call does nothing, so at most one crews
        // subscription is created through this path.
        if (crewsDisposable != null) return;

        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        AppSettings settings = AppSettings.getInstance();

        Flowable source = null;

        // setupFindLocationButton is called only when crew selection is allowed, because the &&
        // stops early. With selection allowed, an existing created order picks the per-order
        // stream and no created order picks the new-order stream.
        if (isCrewSelectionAllowed() && !setupFindLocationButton()) {
            source = (createdOrder != null) ? CrewsTracker.getInstance().getCrewsUpdates().toFlowable(CrewsTracker.getInstance().getFlowMode()) : CrewsTracker.getInstance().getCrewsUpdates().toFlowable(CrewsTracker.getInstance().getFlowMode());
        } else if (AppSettings.getInstance().isAuthorized()) {
            source = CrewsTracker.getInstance().getCrewsUpdates().toFlowable(CrewsTracker.getInstance().getFlowMode());
        }

        // When crews are hidden and selection does not apply, nothing subscribes and
        // crewsDisposable stays null, so a later call can try again.
        if (source != null) {
            crewsDisposable = source
                    .retryWhen(flow -> repeatCrewsRequest(this, (Flowable) flow))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            crews -> onCrewsReceived(this, (List) crews),
                            error -> logCrewsError((Throwable) error)
                    );

            disposables.add(crewsDisposable);
        }
    }

    public static SingleSource requestForFlag(Boolean value) {
        return createFlagRequest(value);
    }

    private void setupBackgroundTouch() {
        overlayView.setOnTouchListener((v, event) -> onMainTouch(v, event));
    }

    /**
     * The created order's crew group is checked first. Group ids of 0 or less are never looked up.
     */
    private AccelerationDialog.AccelerationState getAccelerationState() {
        CrewType crewType = null;
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        if (order != null) {
            int crewGroupId = order.getCrewGroupId();
            if (crewGroupId > 0) {
                crewType = CrewTypeManager.getInstance().getCrewType(crewGroupId);
            }
        }

        // A crew type whose service list is empty does not decide the result. It falls through to
        // the selected type, so USED can come from the selected type alone.
        if (crewType != null) {
            List services = RequirementsManager.getInstance().getSelectedRequirements(crewType);
            if (services != null && !services.isEmpty()) {
                return AccelerationDialog.AccelerationState.ACCELERATION_USED;
            }
        }

        // Fall back to the currently selected crew type
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedCrewType();
        List services = RequirementsManager.getInstance().getSelectedRequirements(selectedType);

        if (services != null && !services.isEmpty()) {
            return AccelerationDialog.AccelerationState.ACCELERATION_USED;
        }
        return AccelerationDialog.AccelerationState.ACCELERATION_NOT_USED;
    }

    private void initViews() {
        rootLayout = findViewById(R.id.select_crew_activity_root_view);
        draggableContainer = findViewById(R.id.draggable_container);
        bottomContainer = findViewById(R.id.select_crew_activity_map_container);
        touchableMapLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
        bottomSheet = findViewById(R.id.select_crew_activity_main_container);
        // Interception is enabled when the sheet is first found, before any touch listener is
        // attached to it.
        bottomSheet.setInterceptable(true);
        orderContainer = findViewById(R.id.select_crew_activity_bottom_container);

        // On the first call, pinView, the footer views and the penalty and banner views are still
        // unassigned at this point.
        updateCrewsChoice();

        pinView = findViewById(R.id.map_position_pin);
        // The pin's tip is its bottom edge: the map geocodes the point under it, as on the main screen.
        pinView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (mapView != null && pinView.isPinVisible()) mapView.setPinTopMargin(pinView.getBottom());
        });
        findCurrentLocationButton = findViewById(R.id.find_current_location_button);
        tabLayout = findViewById(R.id.indicator);
        footerView = findViewById(R.id.orders_button);
        badgeText = findViewById(R.id.orders_count);
        overlayView = findViewById(R.id.transparent_black_background);

        footerButton = findViewById(R.id.universal_action_button);
        footerButton.setText(R.string.fragment_referral_code_checked_button);

        orderContentView = new OrderContentView(this);
        crewPanel = new CrewPanelView(this);
        crewController = new OrderStatusView(this);

        errorOverlay = findViewById(R.id.penalty_background);
        errorTitle = findViewById(R.id.penalty_header);
        penaltyMessage = findViewById(R.id.penalty_msg);
        errorButton = findViewById(R.id.penalty_action);

        bannerContainer = findViewById(R.id.combined_order_background);
        bannerIcon = findViewById(R.id.combined_order_icon);
        bannerTitle = findViewById(R.id.combined_order_msg);
        bannerSubtitle = findViewById(R.id.combined_order_amnt);
    }

    private void hideOrderViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1.0f);
        }
        if (orderContainer != null) orderContainer.setVisibility(View.GONE);
        if (crewController != null) crewController.setAlpha(1.0f);
    }

    private SingleSource waitForCrewAssignment(PaymentCoordinator coordinator, OrderForCreatingResponse response) {
        return coordinator.getGpayConfirmation()
                .retryWhen(result -> mapPaymentResult(this, (Flowable) result))
                .subscribeOn(Schedulers.io());
    }

    private static void runCallback(BaseActivity.BaseActivityCallback callback) {
        if (callback != null) callback.run();
    }

    private void expandOrderContent() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        showInContainer(bottomSheet, accelerationSensor);
        updateHeader();
    }

    private void onOrderStateChanged() {
        RequirementsManager.getInstance().setSelectedRequirements(null);

        // An updated order is flagged only outside CREW_AVAILABLE, and only when
        // isStateChangeNeeded also agrees.
        boolean displayChangingOrderForStatuses = currentCrewState != CrewState.CREW_AVAILABLE;

        boolean needShowUpdatedOrder = displayChangingOrderForStatuses && isStateChangeNeeded();

        // The panel animates only when the container is neither STATUS nor MAXIMIZED, the chat
        // exists and is not visible, no drag or animation is running, and the cancel panel is not
        // visible. cancelPanel is read only after the chatView null check passes.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            if (chatView != null && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE && !animationHelper.isDragging() && !animationQueueRunner.isRunning() && cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                animateOrderState(buildAnimationParams(null), this::onOrderStateAnimated);
            }
        }

        if (crewController != null) crewController.setOrderChanged(needShowUpdatedOrder);

        updateOrderInfo();
        // previousCrewState must be non-null here. The map-ready flag is reset only on a real
        // state change.
        if (!previousCrewState.equals(currentCrewState)) {
            isMapReady = false;
            updateUiForState();
        }

        if (OrderController.getInstance().hasActiveOrder()) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderController.getInstance().getActiveOrder());
            }
        }

        isSearchActive = false;
        // The menu button update runs once per instance, on the first state change.
        if (!isInitialized) {
            isInitialized = true;

            updateMenuButtonVisibility();
        }
        resetAuctionLabels();
    }

    private void updateOrderAddresses(CreatedOrder order, Location currentLocation) {
        if (order != null) {
            List<AddressAfterCreating> addresses = order.getAddresses();

            // The local list is kept only when it has the same number of points as the server list
            // and every pair matches. A pair with a null on either side counts as matching. For
            // example, three local points next to three identical server points keeps the local
            // list unchanged.
            if (this.addressList != null && !this.addressList.isEmpty() && addresses != null && !addresses.isEmpty() && this.addressList.size() == addresses.size()) {
                // Keep the locally entered addresses while the created order still has the same points
                boolean samePoints = true;
                for (int i = 0; i < this.addressList.size(); i++) {
                    AddressBeforeCreating addressBefore = (AddressBeforeCreating) this.addressList.get(i);
                    AddressAfterCreating addressAfter = addresses.get(i);
                    if (addressBefore != null && addressAfter != null && !DistanceCalculator.isSameLocation(addressBefore.getLatitude(), addressBefore.getLongitude(), addressAfter.getLatitude(), addressAfter.getLongitude())) {
                        samePoints = false;
                        break;
                    }
                }

                if (samePoints) {
                    UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
                    if (uncreatedOrder != null) {
                        uncreatedOrder.setAddresses(this.addressList);
                        OrderController.getInstance().setUncreatedOrder(uncreatedOrder);
                    }
                    OrderController.getInstance().setOrderChanged(true);
                    if (currentLocation != null) {
                        LocationManager.getInstance().setLastLocation(currentLocation);
                    }

                    // This early return sets the last location itself, because it skips the update
                    // at the end of the method.
                    return;
                }
            }

            // Otherwise the list is rebuilt from server addresses, skipping empty ones. For
            // example, three server points with an empty second point give a list of two. A null
            // or empty server list leaves the uncreated order untouched.
            if (addresses != null && !addresses.isEmpty()) {
                List<AddressBeforeCreating> updatedList = new ArrayList<>();
                for (AddressAfterCreating afterAddress : addresses) {
                    if (!afterAddress.isEmptyAddress()) {
                        updatedList.add(new AddressBeforeCreating(afterAddress));
                    }
                }

                UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    uncreatedOrder.setAddresses(updatedList);
                    OrderController.getInstance().setUncreatedOrder(uncreatedOrder);
                }
                OrderController.getInstance().setOrderChanged(true);
            }
        }

        // Runs even when order is null, so a null order still updates the last location.
        if (currentLocation != null) {
            LocationManager.getInstance().setLastLocation(currentLocation);
        }
    }

    private void startCreatedOrderUpdates() {
        Disposable currentDisposable = orderCreationDisposable;
        // Returns without building a new chain when a previous one exists and its j() returns
        // false.
        if (currentDisposable != null && !currentDisposable.isDisposed()) {
            return;
        }

        // Crew markers are cleared before polling starts, so the map does not keep showing the
        // crew-search markers.
        if (mapView != null && isMapShown) {
            mapView.clearMarkers();
        }

        OrderController controller = OrderController.getInstance();
        TimeProvider timeProvider = TimeProvider.getInstance();
        // Each tick flows through the same stages in order: fetch the created order, handle it,
        // fetch preliminary info, handle it, then fetch and apply the time zone. An error anywhere
        // goes to retryOrderUpdates, and one it does not poll again after to onOrderUpdatesError.
        orderCreationDisposable = createPollingTimer()
                .flatMapSingle(tick -> requestCreatedOrder(this, controller, (Long) tick))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(createdOrder -> onCreatedOrderReceived(this, controller, (CreatedOrder) createdOrder))
                .flatMapSingle(createdOrder -> requestPreliminaryInfo(this, (CreatedOrder) createdOrder))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(info -> onPreliminaryInfoReceived(this, (OrderPreliminaryInfo) info))
                .flatMapSingle(info -> requestTimeZone(timeProvider, (OrderPreliminaryInfo) info))
                .retryWhen(errors -> retryOrderUpdates(this, (Flowable) errors))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timeZone -> onTimeZoneReceived((TaxophoneTimeZone) timeZone),
                        error -> onOrderUpdatesError(this, (Throwable) error));
        disposables.add(orderCreationDisposable);
    }

    public static void openBonusSelectFor(SelectCrewActivity activity, UpdatedOrder.UpdateResult result) {
        activity.openBonusSelect(result);
    }

    private void setupDraggableContainerTouch() {
        draggableContainer.setOnTouchListener((v, event) -> onMapTouch(v, event));
    }

    private int getPeekHeight() {
        // 40% of screen height, with the fraction dropped by the cast. For example, 2000 px gives
        // 800 and 1999 px gives 799.
        return (int) (ScreenUtils.getScreenHeight() * 0.4);
    }

    private void showOrderProgress() {
        whenLayoutReady(this::onOrderProgressLayoutReady);
    }

    private void handlePhoneCallBackType(PhoneCallBackWaitDialog.Type type) {
        // Call buttons reset only once the callback of the matching type is no longer pending.
        if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
            if (!VtmGroupManager.getInstance().isDriverCallWaiting()) {
                crewController.enableDriverCall();
            }
        } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER && !VtmGroupManager.getInstance().isDispatcherCallWaiting()) {
            crewController.enableDriverCall();
        }
    }

    private static void ignoreResult(Boolean value) {}

    private void hideOrderContentDelayed(final BaseActivity.BaseActivityCallback callback) {
        showInContainer(bottomSheet, orderContentView);
        accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        onSlidingPanelHidden();

        // The callback runs 1000 ms later on the looper of the thread that calls this method. A
        // null callback is allowed because runCallback skips it.
        new Handler().postDelayed(() -> runCallback(callback), 1000L);
    }

    private void expandSearchPanel() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        showInContainer(bottomSheet, accelerationSensor);
        updateHeader();
    }

    private void onOrderAccepted() {
        // A restored order goes straight to awaiting arrival. Any other mode shows searching and
        // rechecks the crew after 2000 ms.
        if (orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            if (crewController != null) crewController.showPendingState();
            RequirementsManager.getInstance().setSelectedRequirements(null);
            new Handler().postDelayed(this::checkCrewAfterDelay, 2000L);
        } else {
            setCrewSelectionState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            updateCrewsSheet();
        }
        isSearchActive = false;
        resetAuctionLabels();
    }

    private void showBottomPanel() {
        int translationDistance = animationHelper.getHiddenOffset(orderContainer);
        // Runs only when the container is offset out of view by a positive amount. Alpha is forced
        // to 1 before sliding so earlier fades do not leave it invisible.
        if (translationDistance > 0) {
            orderContainer.setAlpha(1.0f);
            crewController.setAlpha(1.0f);
            AnimationHelper.slideIn(orderContainer, translationDistance);
            orderContainer.setVisibility(View.VISIBLE);
            crewController.setVisibility(View.VISIBLE);
        }
    }

    private void subscribeToCrewAvailability() {
        // Tracking needs both the feature setting and an available tracker. When either is
        // missing, nothing subscribes.
        if (!FeatureSettings.getInstance().isCrewsTrackingEnabled()) return;

        CrewsTracker tracker = CrewsTracker.getInstance();
        if (!tracker.isAvailable()) return;

        // Subscribes at most once per instance, and errors go only to the reporter.
        if (this.crewsTrackingDisposable == null) {
            Flowable flow = tracker.getCrewsUpdates()
                    .distinctUntilChanged()
                    .subscribeOn(Schedulers.io())
                    .toFlowable(tracker.getFlowMode())
                    .retryWhen(source -> repeatTrackingRequest(this, (Flowable) source))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            ErrorReporter reporter = ErrorReporter.getInstance();
            this.crewsTrackingDisposable = flow.subscribe(
                    crews -> onTrackedCrewsReceived(this, (List) crews),
                    error -> reporter.report((Throwable) error)
            );

            disposables.add(crewsTrackingDisposable);
        }
    }

    public static SingleSource awaitPaymentFor(SelectCrewActivity activity, PaymentCoordinator coordinator, OrderForCreatingResponse response) {
        return activity.awaitPayment(coordinator, response);
    }

    public static void handlePaymentErrorFor(SelectCrewActivity activity, Throwable error) {
        activity.handlePaymentError(error);
    }

    private void setupMainContainerTouch() {
        bottomSheet.setOnTouchListener((v, event) -> handleMapTouch(v, event));
    }

    private CrewInfo getAssignedCrewInfo() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return (order == null) ? null : order.getAssignedCrew();
    }

    private void showCrewWaitingHint() {
        whenLayoutReady(this::onCrewWaitingLayoutReady);
    }

    private void onCancelStateChanged() {
        switch (cancelPanel.getCancelState()) {
            case AUTO_SEARCH_CANCELED -> onAutoSearchCanceled();
            case CHECKING_CREW_AVAILABILITY_CANCELED -> onCrewAvailabilityCheckCanceled();
            // Every state other than the two named cancellations is handled as an ordinary order
            // cancel.
            default -> onOrderCanceled();
        }
    }

    private void handleOrderError2(Throwable throwable) {
        // Other exception types show no message, but loading is still reset and the error is still
        // reported.
        if (throwable instanceof OrderRequestErrors.CreationRejectedException) {
            showCreationRejected();
        } else if (throwable instanceof OrderRequestErrors.CreationFailedException) {
            showCreationFailed();
        }

        hideLoading();
        finishing = false;

        ErrorReporter.getInstance().report(throwable);
    }

    private void setLoadingVisible(boolean visible) {
        updateLoadingState(visible);
    }

    private void showTextInfo() {
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1.0f);
    }

    private void resumeOrderFlow() {
        // The penalty snackbar is shown before the order is created, so it appears even if
        // creation changes the screen.
        if (OrderController.getInstance().isUsePenalty()) {
            showPenaltySnackbar();
        }

        OrderController controller = OrderController.getInstance();
        // The waiting-confirm flag is copied into settings before createOrder runs, so creation
        // sees the current value.
        createOrder();

        RequirementsManager.getInstance().setSelectedRequirements(null);

        // Clears the busy flag set while an action was running, so new actions are accepted again.
        isActionInProgress = false;

        if (crewController != null) {
            boolean isOrderDriverFound = OrderController.getInstance().isDriverAssigned();
            crewController.showOrderCreatedState(isStateChangeNeeded(), isOrderDriverFound);
        }

        isClickHandled = false;
        refreshCrewList();

        // The map is treated as not ready and the layout is reset only when the crew state
        // actually changed since the last update.
        if (!currentCrewState.equals(previousCrewState)) {
            isMapReady = false;
            resetLayoutState();
        }

        if (orderContentView != null) {
            orderContentView.refreshViews();
        }
        resetAuctionLabels();
    }

    // Shrinks the bottom sheet by the inset reported for the order container.
    private void setBottomOffsetTray() {
        int statusBarHeight = animationHelper.getStatusBarHeight(orderContainer);
        // Skipped until both values are positive, e.g. before measurement. With a measured height
        // of 800 and an inset of 48, the top offset becomes 752.
        if (statusBarHeight > 0) {
            int measuredHeight = bottomSheet.getMeasuredHeight();
            if (measuredHeight > 0) {
                AnimationHelper.setTopOffset(bottomSheet, measuredHeight - statusBarHeight);
            }
        }
    }

    /**
     * Content height is 0 until the first layout pass, so it is read from a one-shot global layout
     * listener.
     */
    private void setupScreenHeightListener() {
        View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so later layout passes do not overwrite the screen height again.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SelectCrewActivity.setScreenHeight(SelectCrewActivity.this, contentView.getHeight());
                // The order content view may not exist yet; in that case only the activity keeps
                // the height.
                if (SelectCrewActivity.getOrderContentView(SelectCrewActivity.this) != null) {
                    SelectCrewActivity.getOrderContentView(SelectCrewActivity.this)
                            .setScreenHeight(SelectCrewActivity.getScreenHeight(SelectCrewActivity.this));
                }
            }
        });
    }

    private PhoneCallBackWaitDialog.Listener createPhoneCallBackWaitListener() {
        return type -> handlePhoneCallBackWait(type);
    }

    private void animateToCrewInfoWhenReady() {
        whenLayoutReady(this::animateToCrewInfo);
    }

    private static void noOp() {}

    private void stopChatAndResetNotifications() {
        if (crewController != null) {
            crewController.sendOrderUpdate();
            crewController.setVisibility(View.VISIBLE);
            OrderController.getInstance().clearOrderNotifications();
        }
    }

    private void maximizeOrderContent() {
        resetLabelsIfVisible();
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        }
        hideEditHeaderPanel();
        showInContainer(bottomSheet, blackBackgroundView);
        logAuctionDriverListOpen();
        if (crewController != null) {
            crewController.showWaitingState(isStateChangeNeeded());
        }
    }

    private void expandOrderContentAndUnlockMap() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
            orderContentView.showCrewsPagerAnimated();
        }
        isMapLocked = false;
        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
        }
        if (crewPanel != null) crewPanel.setPanelVisible(false);
    }

    private void refreshOrderUi() {
        // The pending timer is cancelled first so it cannot fire against the state this refresh is
        // about to show.
        cancelPendingTimer();
        RequirementsManager.getInstance().setSelectedRequirements(null);

        // The order transition is animated only from states other than STATUS and MAXIMIZED, and
        // only when no panel or edit mode is open.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            if (cancelPanel != null
                    && cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE
                    && chatView != null
                    && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE
                    && !orderContentView.isDetailEdit()
                    && !orderContentView.isEditing()) {
                if (cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                    setChatEnabled(false);
                } else {
                    animateOrderState(buildAnimationParams(null), this::onTransitionDone);
                }
            }
        }
        if (crewController != null) {
            crewController.showDriverCallState(isStateChangeNeeded(), OrderController.getInstance().isDriverAssigned());
        }
        if (!currentCrewState.equals(previousCrewState)) {
            isMapReady = false;
        }

        if (orderContentView != null) {
            orderContentView.refreshViews();
        }

        refreshOrderCards();

        if (OrderController.getInstance().canEditCrewTypeOrder()) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderController.getInstance().getActiveOrder());
            }
        }
        isSearchActive = false;
        // The crew-on-the-way event is logged once, on the first refresh only.
        if (!isFirstResumeDone) {
            isFirstResumeDone = true;
            logCrewOnTheWayEvent();
        }
        resetAuctionLabels();
    }

    private void updateBottomPanel() {
        // A visible black background always leads to crew info. Otherwise normal mode with a
        // non-prior order shows the crew search panel, and anything else shows the order panel.
        if (!OrderController.getInstance().isOrderTrackingMode() && !OrderController.getInstance().isPriorOrder()) {
            if (blackBackgroundView.isDisplayed()) {
                animateToCrewInfoWhenReady();
            } else {
                showCrewSearchPanel();
            }
        } else if (blackBackgroundView.isDisplayed()) {
            animateToCrewInfoWhenReady();
        } else {
            showOrderPanel();
        }
    }

    /**
     * False when there is no active order; otherwise depends on whether the order state allows
     * chat.
     */
    private boolean canUseChat() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            return CreatedOrder.userCanUseChatStates().contains(order.getState());
        }
        return false;
    }

    private Runnable createCancelListener() {
        // Returns null when the cancel panel has no cancel state, so callers must accept a null
        // listener.
        if (cancelPanel.getCancelState() != null) {
            return () -> onCancelAction();
        }
        return null;
    }

    private void animateToUpdatedContainerWhenReady() {
        whenLayoutReady(this::animateToUpdatedContainer);
    }

    private void clearAddressForUpdate() {
        if (pinView.isUpdatingAddress() && pinView.getAddressForUpdatingOrder() != null) {
            pinView.updateAddress(null);
        }
    }

    private static void logError(Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    private void handleToggle(boolean enabled) {
        applyToggle(enabled);
    }

    private void collapseBottomSheet() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        if (bottomSheet != null && cancelPanel != null) {
            showInContainer(bottomSheet, cancelPanel);
        }
        updateHeader();
    }

    private void resumeOrderSelection() {
        // Cleared here, which makes areOverlaysHidden return false until something sets it again.
        crewsRefreshNeeded = false;
        resetLabelsIfVisible();
        OrderController controller = OrderController.getInstance();

        // A selected crew is refused and removed only when no search is running.
        if (controller.getSelectedCrew() != null && !isSearchActive) {
            controller.saveRefusedCrew(controller.getSelectedCrew());
            removeCurrentCrew();
        }

        if (!isSearchActive) {
            boolean hasCrews = controller.hasCrewTypes();
            boolean restoring = orderMode == OrderMode.RESTORING_EXISTING_ORDER;
            // While restoring an existing order that has no crew types, the status is cleared
            // instead of showing the unavailable state.
            if (!hasCrews && restoring) {
                crewController.clearStatus();
            } else {
                crewController.showUnavailableState(isStateChangeNeeded());
            }
        }
        RequirementsManager.getInstance().setSelectedRequirements(null);
        cancelPendingTimer();
        loadOrdersIfNeeded();

        // Runs only on entering CREW_UNAVAILABLE, not on every update while in it.
        if (previousCrewState != CrewState.CREW_UNAVAILABLE && currentCrewState == CrewState.CREW_UNAVAILABLE) {
            // On the first restore of an existing order, the refresh end runs at once instead of
            // waiting for a scheduled transition; later entries take the animated path.
            if (isRestoringFirstTime && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
                isRestoringFirstTime = false;
                onDataRefreshed().onAnimationEnd();
            } else {
                if (orderContentView.isRequirementsEdit() && !OrderController.getInstance().isPaymentRequired()) {
                    orderContentView.showNoCrews();
                }

                scheduleCallBack(buildAnimationParams(null), onDataRefreshed());
            }
        }

        boolean crewSelected = OrderController.getInstance().getSelectedCrew() != null;
        boolean selectionState = orderContentView.getAnimatingState() == ContainerState.SELECTION;
        // The crew panel is visible only when a crew is selected and the content is in SELECTION
        // state.
        crewPanel.setPanelVisible(crewSelected && selectionState);
        resetAuctionLabels();
    }

    private void updateOrderOnStart() {
        if (orderContentView.isRequirementsEdit() && !OrderController.getInstance().isPaymentRequired()) {
            orderContentView.updateInfoMessage();
        }
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Nothing is animated or shown when there is no active order or its state is null.
        if (order != null && order.getState() != null) {
            // Any state other than "new" moves to the updated container unless crew info is
            // already shown; a found driver does the same even in "new".
            if (!order.getState().equals("new") && !isCrewInfoShown()) {
                animateToUpdatedContainerWhenReady();
            } else if (OrderController.getInstance().isDriverAssigned()) {
                animateToUpdatedContainerWhenReady();
            } else if (blackBackgroundView.isDisplayed()) {
                animateToCrewInfoWhenReady();
            } else {
                showOrderPanel();
            }
        }
    }

    // True when no overlay panel is open and the order is not in auction mode.
    private boolean areOverlaysHidden() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // False whenever a crew refresh is not needed, animations are suppressed, or the chat
        // view, crews map controller or acceleration view is null.
        if (crewsRefreshNeeded && !animationsSuppressed) {
            ChatView chatView = this.chatView;
            if (chatView != null) {
                ChatViewDisplay.DisplayState displayState = chatView.getDisplayState();
                ChatViewDisplay.DisplayState visible = ChatViewDisplay.DisplayState.VISIBLE;
                if (displayState != visible) {
                    CrewsMapController crewsMapController = this.crewsMapController;
                    if (crewsMapController != null && crewsMapController.getDisplayState() != visible) {
                        ChatViewDisplay accelerationSensor = this.accelerationSensor;
                        if (accelerationSensor != null && accelerationSensor.getDisplayState() != visible
                                && cancelPanel.getDisplayState() != visible
                                && (order == null || !OrderController.getInstance().isOrderAuction())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private int getOrderInfoHeight() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        // Without a created order, the height is the selection item height if the uncreated order
        // has a selected crew, otherwise the info text height.
        if (order == null) {
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                return orderContentView.getItemHeightForSelection();
            }
            return orderContentView.getInfoTextHeight();
        } else {
            String orderState = order.getState();
            boolean driverAssigned = OrderController.getInstance().isDriverAssigned();
            // A null state, a state other than "new", or a found driver all use item heights; only
            // a "new" order with no driver falls back to the info text height.
            if (orderState == null || !orderState.equals("new") || driverAssigned) {
                return OrderController.getInstance().getSelectedCrew() != null ?
                        orderContentView.getItemHeightForState() :
                        orderContentView.getItemHeightForSelection();
            }
            return orderContentView.getInfoTextHeight();
        }
    }

    private void openChatPanel() {
        resetOrderHeader();
        showInContainer(orderContainer, chatView);
        chatView.updateView();
        // Crew info is posted 300 ms after the panel animation starts rather than run immediately.
        chatView.postDelayed(SelectCrewActivity.this::showCrewInfo, 300);
        orderContainer.setClickable(false);
        orderContainer.setFocusable(false);

        // The drawer is locked closed while the chat panel is open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        lockDrawerMenu();

        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        // The current layout params are kept before the container is switched to full screen, so
        // they can be restored later.
        bottomLayoutParams = orderContainer.getLayoutParams();
        if (bottomLayoutParams != null) {
            orderContainer.setLayoutParams(new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }

        if (crewsMapController != null) {
            crewsMapController.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        }
    }

    private void handleFooterClick(Runnable runnable, View view) {
        if (runnable != null) {
            runnable.run();
        }
        // The flag is set after the runnable runs, so the runnable still sees the previous value.
        isFooterClicked = true;
    }

    private void openMainWithRoute(OrderForCreatingResponse response) {
        // The pending order and crew type selection are cleared before leaving, and finish removes
        // this screen from the back stack.
        OrderController.getInstance().resetCreatingOrder();
        clearOrderState();
        // The crew type manager is reset only if it was active.
        if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
            CrewTypeManager.getInstance().setCrewTypeOverridden(false);
            CrewTypeManager.getInstance().reset();
        }
        MainActivity.startMainActivityWithFlag(this);
        finish();
    }

    private static ObservableSource reloadOrder(OrderController controller, UpdatedOrder order) {
        return controller.fetchOrderState(controller.getCurrentOrderId()).toObservable().subscribeOn(Schedulers.io());
    }

    private void refreshCrewPanel() {
        if (crewController != null) {
            crewController.showWaitingState(isStateChangeNeeded());
        }
    }

    // Runs the action once, after the next layout pass of the root layout.
    private void whenLayoutReady(Runnable callback) {
        if (rootLayout.getViewTreeObserver().isAlive()) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    SelectCrewActivity.getRootLayout(SelectCrewActivity.this).getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
        }
    }

    /**
     * True only when all four panel views exist, no edit mode is on, and no panel reports VISIBLE;
     * a null display state counts as not visible.
     */
    private boolean isNoPanelOpen() {
        return orderContentView != null && chatView != null
                && accelerationSensor != null && cancelPanel != null
                && !orderContentView.isEditing() && !orderContentView.isDetailEdit()
                && !orderContentView.isSuggestedEdit() && !orderContentView.isCrewGroupEdit()
                && !orderContentView.isEditing() && !orderContentView.isCommentEdit()
                && !orderContentView.isPhoneEdit()
                && (chatView.getDisplayState() == null || !chatView.getDisplayState().equals(ChatViewDisplay.DisplayState.VISIBLE))
                && (crewsMapController.getDisplayState() == null || !crewsMapController.getDisplayState().equals(ChatViewDisplay.DisplayState.VISIBLE))
                && (accelerationSensor.getDisplayState() == null || !accelerationSensor.getDisplayState().equals(ChatViewDisplay.DisplayState.VISIBLE))
                && (cancelPanel.getDisplayState() == null || !cancelPanel.getDisplayState().equals(ChatViewDisplay.DisplayState.VISIBLE));
    }

    private String getTotalSumText() {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        // The payment key is used as the format pattern, and the total is 0.0 when there are no
        // payment options.
        return String.format(paymentCoordinator.getSumFormat(), roundCost(
                paymentCoordinator.getPaymentOptions() != null ? paymentCoordinator.getPaymentOptions().getTotalSum() : 0.0));
    }

    private boolean isAccelerationAvailable() {
        return accelerationSensor != null && accelerationSensor.isAvailable();
    }

    private void showFooterButton(Runnable runnable) {
        footerButton.setVisibility(View.VISIBLE);
        // The bottom panel is shown and its offset applied only when the container was hidden.
        if (orderContainer.getVisibility() == View.GONE) {
            showBottomPanel();
            setBottomOffsetTray();
        }
        // The address held for updating the order is cleared once the pin fade ends.
        LinkAnimations.animateVisibility(pinView, true, this::clearAddressForUpdate);
        LinkAnimations.animateVisibility(findCurrentLocationButton, true, null);
        if (mapView != null) {
            mapView.onVisibilityUpdated();
        }
        // Each call replaces the footer's click listener, so only the latest runnable runs.
        footerButton.setOnClickListener(view -> handleFooterClick(runnable, view));
    }

    private void onPhotoLoaded(String photoPath) {
        // A null or empty path is reported as a load failure and closes the photo view.
        if (photoPath != null && !photoPath.isEmpty()) {
            if (photoPath.equals("No photo")) {
                showMessage(R.string.crew_state_image_no_photo_msg);
                closePhotoView();
                return;
            }
            LinkAnimations.animateVisibility(progressBar, false, null);
            Bitmap bitmap = PhotoFileStorage.getInstance().loadBitmap(photoPath);
            showPhoto(bitmap);
            setPhotoBitmap(bitmap);
        } else {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            closePhotoView();
        }
    }

    private void onOrderCreated(OrderForCreatingResponse response) {
        OrderController.getInstance().setOrderCreatedFromResponse(response);
        // The creation state is read before the creating flag is cleared, and handled after.
        CreationStateHolder creationState = OrderController.getInstance().getCreationStateHolder();
        OrderController.getInstance().setSubmittedFlag(false);
        handleCreationState(creationState);
    }

    private static void ignorePreliminaryInfo(OrderPreliminaryInfo info) {}

    private void applyOrderUpdate() {
        // These three controller calls run before the UI update so the panels below read the
        // refreshed order.
        OrderController.getInstance().markOrderDelivered();
        OrderController.getInstance().refreshOrderStatus();
        OrderController.getInstance().markOrderCompleted();
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            if (chatView != null
                    && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE
                    && !orderContentView.isDetailEdit()
                    && !orderContentView.isEditing()) {
                animateOrderState(buildAnimationParams(null), this::onTransitionDone);
            }
        }

        if (crewController != null) {
            boolean stateChangeNeeded = isStateChangeNeeded();
            crewController.showAssignedState(stateChangeNeeded);
        }

        if (OrderController.getInstance().canEditCrewTypeOrder()) {
            updateChatIcon(false);
            updateMessageCount(false);

            if (chatView != null) {
                CreatedOrder order = OrderController.getInstance().getActiveOrder();
                chatView.setCreatedOrder(order);
            }
        }

        updateOrderPanels();
        // The crew-on-the-way screen is scheduled only on entering IN_QUEUE while the content is
        // collapsed.
        if (previousCrewState != CrewState.IN_QUEUE
                && currentCrewState == CrewState.IN_QUEUE
                && orderContentView.getAnimatingState() == ContainerState.COLLAPSED) {
            scheduleCallBack(buildAnimationParams(null), SelectCrewActivity.this::showCrewOnTheWay);
        }

        refreshMapState();
    }

    private void setOrderStartTimeIfUnset() {
        long currentOrderBonus = OrderController.getInstance().getOrderTimestamp();
        // -1 means no start time is stored yet; the current wall-clock time in milliseconds is
        // saved then, and an existing value is never overwritten.
        if (currentOrderBonus == -1) {
            long time = System.currentTimeMillis();
            OrderController.getInstance().saveOrderTime(time);
        }
    }

    private boolean hasNoAssignedCrew() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null && order.getAssignedCrew() == null;
    }

    private String getCombinedOrderTitle() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // The combined title requires both the can-be-combined and the part-of-combined flags.
        if (order != null && order.isCanBeCombined() && order.isPartOfCombined()) {
            return getResources().getString(R.string.combined_order_title);
        }
        return getResources().getString(R.string.uncombined_order_title);
    }

    private boolean shouldShowCost() {
        return !OrderController.getInstance().isCostHidden() && !isOrderPanelShown();
    }

    private void handleConfirmClick(Runnable runnable, View view) {
        if (runnable != null) {
            runnable.run();
        }
        isFooterClicked = true;
    }

    private void onPhotoLoadError(Throwable error) {
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        closePhotoView();
        ErrorReporter.getInstance().report(error);
    }

    private void openMain() {
        OrderController.getInstance().resetCreatingOrder();
        clearOrderState();
        if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
            CrewTypeManager.getInstance().setCrewTypeOverridden(false);
            CrewTypeManager.getInstance().reset();
        }
        MainActivity.start(this);
        finish();
    }

    private void showMap() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void refreshAllPanels() {
        cancelSecondTimer();
        loadOrdersIfNeeded();
        resetPanels();
        if (accelerationSensor != null) {
            accelerationSensor.resetState();
        }
        isClickHandled = false;

        // The crew counter is updated only when leaving an assigned, awaiting or arrived state; a
        // null previous state skips it.
        if (previousCrewState != null) {
            if (previousCrewState.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED)
                    || previousCrewState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                    || previousCrewState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                updateCrewCounter();
            }
        }
        if (crewController != null) {
            crewController.clearOrderData();
            crewController.showWaitingState(isStateChangeNeeded());
        }
        // The default bottom padding is applied to the map only when no panel is open, so an open
        // panel keeps its own padding.
        if (mapView != null && isNoPanelOpen()) {
            mapView.setBottomPadding(computeDefaultHeight());
        }
        // An active sensor is stopped and acceleration is allowed again for the next order.
        if (accelerationSensor != null && accelerationSensor.isSensorActive()) {
            accelerationSensor.setListenOrderStateUpdate(false);
            accelerationSensor.stopSensor();
            accelerationSensor.setCanAccelerate(true);
        }
        if (orderContentView != null) {
            orderContentView.refreshViews();
        }

        if (OrderController.getInstance().isUsePenalty()) {
            showPenaltySnackbar();
        }

        if (OrderController.getInstance().isCrewRouteRequired()) {
            if (orderContentView != null) {
                orderContentView.showSuggestedMessage();
            }
        } else {
            if (orderContentView != null) {
                orderContentView.hideCrewInfo();
            }
        }
    }

    private String getOrderState() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            return order.getState();
        }
        // Empty string when there is no active order, so callers can call equals without a null
        // check for that case.
        return "";
    }

    private boolean canRefillByCard() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        // All four conditions must hold; a null client info means no card refill.
        return info != null && !info.isCashDenied() && info.isCanRefillBalanceByBankCard()
                && !info.isFamilyAccountForSimpleUser();
    }

    private String formatMinimalCost(double minimalCost) {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        OrderController orderController = OrderController.getInstance();

        // With several destinations, the bare "%s" is used, so the text has no "from" wording.
        String minimalCostFormat = orderController.hasMultipleAddresses() ? "%s" : getString(R.string.available_crew_minimal_cost_format_from);

        // With the timer on, formatMoney is used and the format chosen above is not applied.
        // Negative costs become 0 on both paths, e.g. -5.0 is shown as 0.
        if (orderController.isTimerEnabled()) {
            return PaymentCoordinator.getInstance().formatMoney(Math.max(minimalCost, 0.0));
        }

        return
                String.format
                        (
                                minimalCostFormat,
                                paymentCoordinator.formatSum
                                        (
                                                Math.max(minimalCost, 0.0)
                                        )
                        );
    }

    /**
     * A missing background view counts as not attached.
     */
    private boolean isOverlayAttached() {
        return blackBackgroundView != null && blackBackgroundView.isAttachedToWindow();
    }

    private void setupFooterButton(Runnable runnable) {
        footerButton.setOnClickListener(view -> handleFooterClick(runnable, view));
        MarkersDisplayingType displayingType = markersDisplayingType;
        if (displayingType != null && mapView != null) {
            // The ripple and departure-with-crews modes block map gestures and long press. Every
            // other mode allows them. Nothing on the map changes unless both the type and the map
            // exist.
            if (displayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                    && displayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                touchableMapLayer.setLongPressable(true);
            } else {
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
            }
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.onVisibilityUpdated();
        }
    }

    private void resetPanelBackgrounds()
    {
        if (draggableContainer != null)
            draggableContainer.setVisibility(View.GONE);
        if (orderContentView != null)
            orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        if (bottomSheet != null)
            bottomSheet.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        // A Handler created without a looper posts to the calling thread's looper. The insets are
        // updated 500 ms later, not immediately.
        new Handler().postDelayed(this::updateLayoutInsets, 500L);
    }

    private static void emptyAction(){}

    /**
     * A delayed update is scheduled on both outcomes, so a failed update does not stop later
     * updates. A failing code is shown as "error code N".
     */
    private void handleUpdateResult(UpdatedOrder.UpdateResult result) {
        if (result.code == UpdatedOrder.SUCCESS) {
            if (isMainMenuVisible())
                mainMenuView.refreshViews();

            onOrderUpdateSucceeded();

            scheduleDelayedUpdate();

        } else {
            showAuctionError(new Exception("error code " + result.code));
            scheduleDelayedUpdate();
        }
    }

    /**
     * When a driver is found, the state animation runs only if no other panel is busy: no status
     * or maximized content, no cancel panel, chat or crews map, and no editing. Otherwise
     * onDriverFoundAnimated is called directly, so it runs on every path.
     */
    private void updateOrderState() {
        if (OrderController.getInstance().isDriverAssigned()) {
            if (orderContentView != null) {
                if (orderContentView.getAnimatingState() != ContainerState.STATUS
                        && cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE
                        && !isChatOrDialogVisible()
                        && !orderContentView.isDetailEdit()
                        && !orderContentView.isEditing()
                        && orderContentView.getAnimatingState() != ContainerState.STATUS
                        && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                    animateOrderState(buildAnimationParams(null), () -> onDriverFoundAnimated());
                } else {
                    onDriverFoundAnimated();
                }
            } else {
                onDriverFoundAnimated();
            }
        } else {
            // With no driver, content that is not collapsed is collapsed first. Under a shown
            // black background, content that is not maximized is expanded for the auction instead.
            // resetAuctionLabels runs on every path.
            if (orderContentView != null && isNoPanelOpen()) {
                if (orderContentView.getAnimatingState() != ContainerState.COLLAPSED && !blackBackgroundView.isDisplayed()) {
                    collapseOrderContent(() -> refreshAllPanels());
                } else {
                    if (blackBackgroundView != null && blackBackgroundView.isDisplayed()) {
                        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                            if (crewController != null)
                                crewController.setMinHeightDefault();
                            expandAuctionAnimated(buildAnimationParams(null), () -> onAuctionExpanded());
                        } else {
                            refreshAllPanels();
                        }
                    } else
                        refreshAllPanels();
                }
            }
            // This can run right after a refresh in the branch above, so the panels may be
            // refreshed twice.
            if (isMainMenuVisible())
                refreshAllPanels();
        }
        resetAuctionLabels();
    }

    public static void onOrderErrorCallback(SelectCrewActivity activity, Throwable error) {
        activity.onOrderError(error);
    }

    public static void onOrderCreateResponseCallback(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleOrderCreateResponse(response);
    }

    public static Publisher feedbackSourceCallback(SelectCrewActivity activity, OrderController controller, Long orderId) {
        return activity.scheduleOrderStateCheck(controller, orderId);
    }

    /**
     * The subscription is added to disposables together with the activity's other requests.
     */
    private void requestAuction(AuctionRequestParam request) {
        Disposable auctionRequest = OrderController.getInstance().startAuctionRequest(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> auctionResultCallback(this, request, result),
                        error -> auctionErrorCallback(this, error));
        disposables.add(auctionRequest);
    }

    // The kind of cancellation depends on whether a crew was chosen and on the order's state
    private CrewState determineCrewState() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        CrewInfo selectedCrew = OrderController.getInstance().getSelectedCrew();

        // A missing selected crew wins over the "waiting_confirm" state. That state only counts
        // when a crew is selected. No active order at all yields ORDER_CANCELED.
        if (activeOrder != null && selectedCrew == null) {
            return CrewState.AUTO_SEARCH_CANCELED;
        } else if (activeOrder != null && activeOrder.getState() != null && activeOrder.getState().equals("waiting_confirm")) {
            return CrewState.CHECKING_CREW_AVAILABILITY_CANCELED;
        } else {
            return CrewState.ORDER_CANCELED;
        }
    }

    /**
     * With no tracked crew state, the order state must be exactly "new". With tracked state NEW,
     * any non-null order state passes. Both cases require no assigned crew.
     */
    private boolean isNewOrderWithoutCrew() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return currentCrewState == null
                ? (order != null && order.getAssignedCrew() == null && order.getState() != null && order.getState().equals("new"))
                : (currentCrewState.equals(CrewState.NEW) && order != null && order.getAssignedCrew() == null && order.getState() != null);
    }

    /**
     * chatSubscription is always null after this. Zoom is reset before the max zoom of 5 is set
     * and the image is cleared.
     */
    private void resetPhotoView() {
        if (chatSubscription != null) {
            chatSubscription.dispose();
            chatSubscription = null;
        }
        photoView.resetZoom();
        photoView.setMaxZoom(5f);
        photoView.setImageBitmap(null);
    }

    private void showCrewPhoto(String path) {
        // A null or empty path shows the message and closes the overlays without loading anything.
        if (path == null || path.isEmpty()) {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlayViews();
        } else {
            if (path.equals("No photo")) {
                showMessage(R.string.crew_state_image_no_photo_msg);
                hideOverlayViews();
                return;
            }

            LinkAnimations.animateVisibility(progressBar, false, null);
            Bitmap bitmap = PhotoFileStorage.getInstance().loadBitmap(path);
            updateCloseIcon((bitmap != null ? BitmapUtils.getBrightness(bitmap.getPixel(0, 0)) : 0));
            showMapPhoto(bitmap);
        }
    }

    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) {
        closeOrderFlow();
    }

    /**
     * Returns the given zone unchanged, so it can sit inside a chain. The zone is written back to
     * the controller only when an updated order exists.
     */
    private static TaxophoneTimeZone applyDepartureTimezone(OrderController controller, TaxophoneTimeZone timeZone) {
        UpdatedOrder updatedOrder = controller.getUpdatedOrder();
        if (updatedOrder != null) {
            updatedOrder.setDepartureTimezone(timeZone);
            controller.setOrderUpdated(updatedOrder);
        }
        return timeZone;
    }

    /**
     * Nothing is refreshed while finishing. Content refresh is also skipped when animations are
     * disabled in settings. Layout listeners are set up again until the map is ready.
     */
    private void refreshPanelsIfVisible() {
        if (orderContentView != null && !finishing && !(android.provider.Settings.Global.getFloat(getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f))
            orderContentView.refreshViews();

        if (mapView != null && !finishing && isMapShown) {
            mapView.markMapVisible();
            mapView.onVisibilityUpdated();
        }

        if (!isMapReady)
            setupLayoutListeners();
    }

    public static Publisher withErrorTimeoutCallback(SelectCrewActivity activity, Flowable flowable) {
        return activity.withErrorTimeoutAlt(flowable);
    }

    /**
     * The field is nulled after the call, so a second call does nothing.
     */
    private void disposeDelayedUpdate() {
        if (delayedUpdateDisposable != null) {
            delayedUpdateDisposable.dispose();
            delayedUpdateDisposable = null;
        }
    }

    /**
     * Returns an empty string unless the active order has a non-empty customer.
     */
    private String buildFamilyOrderInfo() {
        String familyOrderInfo = getResources().getString(R.string.family_member_order_info_msg);
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null && OrderController.getInstance().getPassengerName() != null && !OrderController.getInstance().getPassengerName().isEmpty()) {
            return String.format(familyOrderInfo, OrderController.getInstance().getPassengerName());
        }
        return "";
    }

    /**
     * The reference height is the item height when a crew is selected, otherwise the info text
     * height. The result is true only for a detected downward swipe while the sheet is taller than
     * that reference, and only when forced or when swipe-down is not allowed. Example: reference
     * 200, sheet 350, state DOWN, canSwipeDown false gives true.
     */
    private boolean isPanelExpandable(boolean forceExpand) {
        int defaultHeight = OrderController.getInstance().getSelectedCrew() != null
                ? orderContentView.getItemHeight()
                : orderContentView.getInfoTextHeight();

        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();

        return
                (
                        forceExpand
                                || !canSwipeDown
                )
                        && detectionState == SwipeDetector.SwipeDirection.DOWN
                        && params.height > defaultHeight;
    }

    /**
     * Acts only when forceRefresh is true and the status view exists.
     */
    private void onCrewSelectedRefresh(Boolean forceRefresh) {
        if (crewController != null && forceRefresh) {
            crewController.hideClientComingButton(false);
            crewController.sendOrderUpdate();
        }
    }

    private void onCancelOrderError(Throwable error) {
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        hideOverlayViews();
        ErrorReporter.getInstance().report(error);
    }

    private void onCloseError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        closeOrderFlow();
    }

    private static SingleSource loadOrderUpdateObservable(OrderController controller, TaxophoneTimeZone timeZone) {
        return controller.updateOrder();
    }

    private void animateSemiExpand(AnimationOrigin params, AnimationEndUtils.AnimationEndListener listener) {
        accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
        prepareUpdateView();
        Queue preparationQueue = animatorController.buildPreparationQueue(params, true, null);
        Queue animationQueue = animatorController.buildAnimationQueue(params,
                ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND, () -> showStatusView(),
                () -> onSemiExpandAnimationEnd());
        animationQueueRunner.run(animationQueue, preparationQueue, listener);
    }

    public static Publisher observeWithTimeoutCallback(SelectCrewActivity activity, Flowable flowable) {
        return activity.observeWithTimeout(flowable);
    }

    public static OrderForStateResponse orderStateCallback(OrderForStateResponse response) {
        return passOrderState(response);
    }

    public static void handleOrderErrorCallback(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderError(error);
    }

    public static SingleSource buildOrderRequestCallback(OrderController controller, OrderPreliminaryInfo info) {
        return buildOrderRequest(controller, info);
    }

    /**
     * Pending edits are applied before the view is hidden. When the update view is not visible, a
     * non-null listener completes at once, so callers are not left waiting.
     */
    private void dismissOrderUpdateView(AnimationEndUtils.AnimationEndListener listener) {
        if (OrderController.getInstance().isOrderEditing()) {
            applyOrderChanges();
        }
        if (accelerationSensor != null && accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideOrderUpdateView(listener);
        } else if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    /**
     * Success does nothing, and failures only go to the error reporter.
     */
    private void refreshPaymentData() {
        Completable completable = PaymentCoordinator.getInstance().updatePaymentSums(false, true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Action onComplete = () -> emptyAction();
        ErrorReporter reporter = ErrorReporter.getInstance();
        Disposable disposable = completable.subscribe(onComplete, reporter::report);
        disposables.add(disposable);
    }

    /**
     * Null views count as hidden. The result is true if either the chat view or the crews map is
     * visible.
     */
    private boolean isChatOrDialogVisible() {
        if (chatView == null || chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
            if (crewsMapController == null || crewsMapController.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private void onCloseButtonClick(View view) {
        closeCurrentPanel();
    }

    /**
     * Null means loading failed, false means nothing to do, and true refreshes the crew, cost,
     * order and markers.
     */
    private void onCrewStatusLoaded(Boolean loaded) {
        if (loaded == null) {
            showCrewLoadingError();
        } else if (loaded) {
            updateCrewView();
            updateOrderCost();
            createOrder();
            refreshCrewMarkers();
        }
    }

    /**
     * An attribute error returns before the shared tail below, so no order re-creation, reload or
     * delayed update is scheduled here, and isOrderUpdating keeps its current value. The dialog's
     * listener receives the controller and attributes instead.
     */
    private void onOrderUpdateResult(OrderController controller, boolean resetPendingChanges, UpdatedOrder.UpdateResult result) {
        controller.setOrderEditing(false);
        int code = result.code;
        if (code == UpdatedOrder.SUCCESS) {
            PaymentCoordinator.getInstance().resetCardCache();
            orderChanged = true;
            OrderController.getInstance().saveOrderTime(System.currentTimeMillis());
            // Pending changes are dropped only when the caller asks for it. Otherwise they stay on
            // the controller after a successful update.
            if (resetPendingChanges) {
                // The order takes the route just sent, so an edit opened before the changed order
                // is fetched starts from it.
                controller.applyUpdatedAddresses();
                controller.clearUpdatedOrder();
            }
            hasPendingCrewStatus = true;
            needsCrewReset = true;
            accelerationSensor.resetState();
            accelerationSensor.setListenOrderStateUpdate(true);
            accelerationSensor.hideProgress();
            accelerationSensor.showSuccess();
            orderContentView.onOrderUpdated();
            // The route flag is reset before the map refresh, so a later result without a new
            // route change does not redraw the map again.
            if (mapView != null && controller.isOrderChanged()) {
                controller.setOrderChanged(false);
                mapView.onVisibilityUpdated();
            }
        } else {
            if (code == UpdatedOrder.ATTR_ERROR) {
                OrderAttributes attributes = controller.getOrderAttributes();
                showIncorrectAttributeDialog(result.message, attributes != null && attributes.isEditable(), true,
                        new AttributesErrorListener(this, controller, attributes));
                return;
            }
            restoreOrderState();
        }
        // The shared tail runs after success and after every non-attribute error. Success marks
        // the order as not updated now, while onOrderUpdateError sets it to true.
        createOrder();
        reloadOrders();
        orderContentView.setOrderUpdatedNow(false);
        scheduleDelayedUpdate();
        isOrderUpdating = false;
    }

    private AnimationEndUtils.AnimationEndListener createSelectionEndListener() {
        return () -> onAnimationFinished();
    }

    public static void minimalCostCallback(SelectCrewActivity activity, Double minimalCost) {
        activity.onMinimalCostLoaded(minimalCost);
    }

    public static void updateResultCallback(SelectCrewActivity activity, OrderController controller, boolean resetPendingChanges,
            UpdatedOrder.UpdateResult result) {
        activity.onOrderUpdateResult(controller, resetPendingChanges, result);
    }

    public static void updateErrorCallback(SelectCrewActivity activity, Throwable error) {
        activity.onOrderUpdateError(error);
    }

    private void updateAutoSearchVisibility() {
        if (autoSearchEnabled && isAutoSearchShown()) {
            showAutoSearchViews();
        } else {
            hideAutoSearchViews();
        }
    }

    /**
     * If any step throws, the error is reported and the partly filled params are still returned.
     * Callers must tolerate fields left at their defaults.
     */
    private AnimationOrigin buildAnimationParams(MotionEvent motionEvent) {
        OrderController controller = OrderController.getInstance();
        CreatedOrder order = controller.getActiveOrder();
        UncreatedOrder uncreatedOrder = controller.getUncreatedOrder();
        AnimationOrigin params = new AnimationOrigin();
        try {
            params.rootLayout = rootLayout;
            params.draggableContainer = draggableContainer;
            params.bottomSheet = bottomSheet;
            params.orderContainer = orderContainer;
            params.overlayView = overlayView;
            params.motionEvent = motionEvent;
            params.orderContentView = orderContentView;
            params.statusView = crewController;
            params.hasActiveOrder = order != null;
            // While crew info is shown, the animation acts as if no crew is selected and the order
            // is "new", whatever the controller holds.
            if (isCrewInfoShown()) {
                params.crewSelected = false;
            } else {
                params.crewSelected = controller.hasSelectedCrew()
                        || uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null;
            }
            // The view that fades is picked by priority: the update view, then the cancel panel,
            // then the black background, then the content view's own target.
            if (accelerationSensor != null && accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                params.alphaAnimationView = accelerationSensor;
            } else if (cancelPanel != null && cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                params.alphaAnimationView = cancelPanel;
            } else if (blackBackgroundView != null && blackBackgroundView.isDisplayed()) {
                params.alphaAnimationView = blackBackgroundView;
            } else if (orderContentView != null) {
                params.alphaAnimationView = orderContentView.getViewToAlphaAnimation();
            }
            if (isCrewInfoShown()) {
                params.orderState = "new";
            } else {
                // With ignoreOrderState set, the state is passed as null even when an order
                // exists.
                params.orderState = !ignoreOrderState && order != null ? order.getState() : null;
            }
            params.measuredWidth = measuredWidth;
            params.measuredHeight = measuredHeight;
            params.containerOffset = AnimationHelper.getViewOffset(orderContainer);
            params.orderMode = controller.getOrderMode();
            params.contentExpanded = orderContentView != null && (orderContentView.getAnimatingState() == ContainerState.EXPANDED);
            params.extendedMode = isExtendedMode();
            params.auctionEnabled = controller.isAuctionEnabled();
            params.isPrior = order != null && order.isPrior();
            params.screenHeight = ScreenUtils.getScreenHeight();
            // Zero means not yet computed. The value is computed once and then reused for the life
            // of the activity. Example: screen 2340 px with an 80 px status bar gives 2260.
            if (usableScreenHeight == 0) {
                usableScreenHeight = ScreenUtils.getScreenHeight() - getStatusBarHeightPx();
            }
            params.usableScreenHeight = usableScreenHeight;
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
        return params;
    }

    // Whether the point lies within 30 px of the recorded touch-down point
    private boolean isNearTouchDown(float x, float y) {
        float downY = touchDownY;
        boolean near = false;
        if (downY != -1.0F && touchDownX != -1.0F) {
            float deltaY = Math.abs(downY - y);
            float deltaX = Math.abs(touchDownX - x);
            if (deltaY < 30.0F && deltaX < 30.0F) {
                near = true;
            }
        }
        return near;
    }

    private void onOverlayClick(View view) {
        hideOverlayViews();
    }

    private void restorePanels() {
        if (crewController != null) {
            crewController.setAlpha(1.0F);
        }
        if (orderContentView != null) {
            orderContentView.setAlpha(1.0F);
        }
        if (orderContainer != null && crewController != null) {
            showInContainer(orderContainer, crewController);
        }
        // Unlocking the drawer and clearing panelsHidden undo the hidden-panels mode for the whole
        // screen.
        DrawerLayout drawer = drawerLayout;
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (crewController != null) {
            crewController.setVisibility(View.VISIBLE);
        }
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }
        unlockDrawerMenu();
        panelsHidden = false;
        // The status state is not forced while the content is being edited, so an open edit keeps
        // its layout.
        if (orderContentView != null && !orderContentView.isDetailEdit() && !orderContentView.isEditing()) {
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
        }
        if (mapView != null) {
            if (isNoPanelOpen()) {
                int panelHeight = getBottomPanelHeight();
                // A panel shorter than 100 px is replaced by the peek height for map padding.
                // Example: 60 gives the peek height, and 250 stays 250.
                int bottomPadding = panelHeight < 100 ? getPeekHeight() : panelHeight;
                mapView.setBottomPadding(bottomPadding);
            }
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.onVisibilityUpdated();
        }
        updateAutoSearchVisibility();
    }

    private static void reportError(Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    /**
     * Unlike success, this marks the order as updated now. It still restores the state, re-creates
     * the order and schedules the next delayed update.
     */
    private void onOrderUpdateError(Throwable error) {
        OrderController.getInstance().setOrderEditing(false);
        orderContentView.showOrderUpdateProgress(false);
        accelerationSensor.hideProgress();
        accelerationSensor.showError(error);
        orderContentView.setOrderUpdatedNow(true);
        restoreOrderState();
        createOrder();
        ErrorReporter.getInstance().report(error);
        scheduleDelayedUpdate();
        isOrderUpdating = false;
    }

    private void onOrderUpdateCanceled() {
        clearOrderUpdate();
        createOrder();
        resetAuctionLabels();
    }

    /**
     * This does nothing when the content is missing or already in SELECTION, and the listener is
     * then never called. Map gestures are blocked before the queue starts.
     */
    private void animateSelection(AnimationOrigin params, AnimationEndUtils.AnimationEndListener listener) {
        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.SELECTION) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            Queue preparationQueue = animatorController.buildPreparationQueue(params, false, () -> onSelectAnimationStart());
            Queue animationQueue = animatorController.buildAnimationQueue(params, ComplexAnimatorController.Animation.SELECT);
            animationQueueRunner.run(animationQueue, preparationQueue, () -> onSelectAnimationEnd(listener));
        }
    }

    public static SingleSource buildDeviceRequestCallback(SelectCrewActivity activity, DeviceInfo info) {
        return activity.buildDeviceRequest(info);
    }

    public static void auctionErrorCallback(SelectCrewActivity activity, Throwable error) {
        activity.showAuctionError(error);
    }

    /**
     * The first branch clears the favorite when combining is off, there is no active order, it
     * cannot be combined, or its state is null or "finished". The other branches fire only when
     * the combined flag and the auto-created flag disagree. When they agree, nothing changes.
     */
    private void syncCombinedOrder() {
        OrderController orderController = OrderController.getInstance();
        CreatedOrder activeOrder = orderController.getActiveOrder();
        if (!combineEnabled
                || activeOrder == null
                || !activeOrder.isCanBeCombined()
                || activeOrder.getState() == null
                || activeOrder.getState().equals("finished")) {
            orderController.clearOrderFavorite();
        } else if (activeOrder.isPartOfCombined() && !orderController.isOrderAutoCreated()) {
            // Joining a combined order switches it to cashless before attaching. Detaching below
            // switches cashless off again.
            orderController.setOrderCashless(true);
            attachCombined(activeOrder.getOrderId(), activeOrder.isCanBeCombined(), activeOrder.isPartOfCombined());
        } else if (!activeOrder.isPartOfCombined() && orderController.isOrderAutoCreated()) {
            orderController.setOrderCashless(false);
            detachCombined(activeOrder.getOrderId(), activeOrder.isCanBeCombined(), activeOrder.isPartOfCombined());
        }
    }

    /**
     * Returns null when no crew is assigned.
     */
    private String findDriverPhone() {
        CrewInfo assignedCrewInfo = getAssignedCrewInfo();
        if (assignedCrewInfo != null)
            return assignedCrewInfo.getDriverPhone();
        return null;
    }

    private boolean hasAssignedCrew() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        return activeOrder != null && activeOrder.getAssignedCrew() != null;
    }

    /**
     * selected is unboxed, so it must not be null. The subscription is nulled after disposal, so a
     * repeated true call does not create a second order.
     */
    private void disposeCrewsSubscription(Boolean selected) {
        if (selected && crewSubscription != null) {
            crewSubscription.dispose();
            crewSubscription = null;
            createOrder();
        }
    }

    private static void invokeCallback(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Alpha is set along with visibility, so the view is fully opaque whatever its earlier alpha
     * was.
     */
    private void showStatusView() {
        if (accelerationSensor != null) {
            accelerationSensor.setVisibility(View.VISIBLE);
            accelerationSensor.setAlpha(1);
        }
    }

    /**
     * Payment state and content are reset before createOrder runs again.
     */
    private void resetOrderState2() {
        PaymentCoordinator.getInstance().resetPaymentState();
        orderContentView.hideDetailAndEditViews();
        orderContentView.showLoadProgress(false);
        orderContentView.setOrderUpdatedNow(false);
        createOrder();
    }

    /**
     * Returns early when there is no content view, or when it is already animating to STATUS, so a
     * second call does not restart the sequence.
     */
    private void animateOrderState(AnimationOrigin targetState, AnimationEndUtils.AnimationEndListener onComplete) {
        if (orderContentView == null) {
            return;
        }
        if (orderContentView.getAnimatingState() == ContainerState.STATUS) {
            return;
        }

        Queue queue;
        // The overlay is hidden first only while it is visible. Otherwise an empty queue is
        // passed, so the runner always gets two queues.
        if (overlayView.getVisibility() != View.GONE) {
            queue = animatorController.buildPreparationQueue(
                    targetState,
                    false,
                    this::hideOverlayView
            );
        } else {
            queue = animatorController.emptyQueue();
        }

        Queue queue2 = animatorController.buildAnimationQueue(
                targetState,
                ComplexAnimatorController.Animation.STATUS,
                this::onStatusAnimationEnd
        );

        // Both queues go to the runner together. The caller's onComplete is handed to
        // finishCollapseAnimation in the final lambda, not called directly.
        animationQueueRunner.run(queue2, queue, () -> finishCollapseAnimation(onComplete));
    }

    /**
     * Static entry point that forwards to the instance method on the given activity.
     */
    public static void forwardList(SelectCrewActivity activity, List list) {
        activity.onListUpdated(list);
    }

    /**
     * The Sber GPay transaction is fetched only when Sber payment is available and no transaction
     * is stored yet. Otherwise the Completable finishes at once, so callers can chain it either
     * way.
     */
    private Completable resolveGpayPayment() {
        PaymentCoordinator paymentCoordinator = PaymentCoordinator.getInstance();
        PaymentOptions paymentOptions = paymentCoordinator.getPaymentOptions();
        GpayTransaction gpayTransaction = paymentOptions != null ? paymentOptions.getGPayTransaction() : null;

        if (paymentCoordinator.isSberPaymentAvailable() && gpayTransaction == null) {
            return paymentCoordinator.getSberGpayTransaction().toCompletable();
        }
        return Completable.complete();
    }

    // Height left for the content between the header and the status or crew panel
    private int getAvailableContentHeight() {
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        // The status view's height is used while it is attached to the window. Otherwise the crew
        // panel's height is used.
        int panelHeight = crewController.isAttachedToWindow() ? crewController.getHeight() : crewPanel.getHeight();
        return rootLayout.getMeasuredHeight() - headerHeight - cornerRadius - panelHeight + (orderContentView.isDetailEdit() ? cornerRadius : 0);
    }

    /**
     * Having no active order is also treated as refused.
     */
    private boolean isDriverRefused() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        return activeOrder == null || (activeOrder.getState() != null && activeOrder.getState().equals("driver_refused"));
    }

    private void collapseAndRefresh() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
        }
        updateOrderPanel();
    }

    private static void notifyCrewError(StatusErrorCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onError(throwable);
        }
    }

    private void hideOrderViews2() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
        }
        if (orderContainer != null) {
            orderContainer.setVisibility(View.GONE);
        }
        if (crewController != null) {
            crewController.setAlpha(1);
            orderContentView.setAlpha(1);
        }
    }

    /**
     * Hiding the progress and clearing the updated flag happen for every error. The code-122 and
     * card-limit cases also report the error and call createOrder again. Any other error stops
     * after the first two lines.
     */
    private void handleCancelError(Throwable throwable) {
        orderContentView.showLoadProgress(false);
        orderContentView.setOrderUpdatedNow(false);

        String message = throwable.getMessage();
        if (message != null && !message.isEmpty()) {
            // The error message is read as a numeric code. Only 122 leads to the funds-filling
            // flow, and the return skips the card-limit check.
            int code = StringUtils.parseInt(message);
            if (code == 122) {
                showFundsDialog(false,
                                      canRefillBalance(),
                                      true,
                                      createFundsFillingListener());
                ErrorReporter.getInstance().report(throwable);
                createOrder();
                return;
            }
        }

        if (PaymentCoordinator.getInstance().isPaymentRejected(throwable)) {
            showSnackbar(rootLayout,
                     R.string.dialog_about_unable_to_cancel_order_title,
                     false);
            ErrorReporter.getInstance().report(throwable);
            createOrder();
        }
    }

    /**
     * Order state is marked viewed, delivered, refreshed and completed in this order. Updates stop
     * only after that.
     */
    private void completeOrder() {

        resetLabelsIfVisible();

        OrderController.getInstance().markOrderViewed();

        CrewTrackStorage.getInstance().saveCrewKeyPoints(Collections.emptyList());
        OrderController.getInstance().markOrderDelivered();
        OrderController.getInstance().refreshOrderStatus();
        OrderController.getInstance().markOrderCompleted();

        stopOrderUpdates();

        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }

        PaymentCoordinator.getInstance().resetCardCache();

        FinishOrderActivity.launchReady(this);

        clearStaticCallback();

        // finish() does not end this method, so resetAuctionLabels below still runs.
        finish();

        resetAuctionLabels();
    }

    private void dispatchTouchToContent(MotionEvent event) {
        bottomContainer.dispatchTouchEvent(event);
    }

    public static void forwardString(SelectCrewActivity activity, String string) {
        activity.onTextReceived(string);
    }

    public static void forwardError(SelectCrewActivity activity, Throwable throwable) {
        activity.showCancelError(throwable);
    }

    /**
     * Every card and payment record for the active order is cleared by its id. Nothing happens
     * without an active order.
     */
    private void clearOrderData() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder != null) {
            PaymentCoordinator.getInstance().clearOrderCardStatus(activeOrder.getOrderId());
            PaymentCoordinator.getInstance().clearOrderCard(activeOrder.getOrderId());
            PaymentCoordinator.getInstance().resetOrderPayment(activeOrder.getOrderId());
        }
    }

    /**
     * This listener leaves the screen. Filling funds starts FundsFillingActivity from selection,
     * and cancelling returns to MainActivity. Both paths finish this activity.
     */
    private InsufficientFundsDialog.FundsDialogListener createFundsListener() {
        return new InsufficientFundsDialog.FundsDialogListener() {
            @Override
            public void onAddFunds() {
                closeFundsDialog(SelectCrewActivity.this);
                OrderController.getInstance().setSelectedCrew(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.startFromSelection(activity,
                                             () -> onFundsFilled(activity));
                clearStaticCallback();
                SelectCrewActivity.this.finish();
            }

            @Override
            public void onDismissed() {
                closeFundsDialog(SelectCrewActivity.this);
                OrderController.getInstance().setSelectedCrew(null);
                // Balance refill is switched off and refreshed only when it was on, so a disabled
                // refill is not refreshed again.
                if (BalanceRefill.getInstance().isEnabled()) {
                    BalanceRefill.getInstance().setEnabled(false);
                    BalanceRefill.getInstance().refresh();
                }
                clearStaticCallback();
                MainActivity.startMainActivityWithFlag(SelectCrewActivity.this);
                SelectCrewActivity.this.finish();
            }
        };
    }

    /**
     * A null detection state counts as not active.
     */
    private boolean isDetectionActive() {
        return detectionState != null && detectionState != SwipeDetector.SwipeDirection.NOT_DETECTED;
    }

    private void hideBottomSheet() {
        animationHelper.collapse(
                buildAnimationParams(null),
                this::collapseAndRefresh
        );
    }

    /**
     * The corrected location is stored before the map is updated. The map is then shown with CHAT
     * markers.
     */
    private void applyLocation(Location location) {
        OrderController.getInstance().setCorrectedLocation2(location);

        if (crewsMapController != null) {
            crewsMapController.updateLocation(location);
        }

        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MarkersDisplayingType.CHAT);
            mapView.onVisibilityUpdated();
        }
    }

    private void applyOrderState(OrderController orderController) {

        if (crewController != null) {
            crewController.updateState();
            orderContentView.getItemHeightForState();
        }

        CreatedOrder activeOrder = orderController.getActiveOrder();
        // The order id is checked as a string. A checked order hides the order view and sends its
        // id to the driver, and every other case shows the view.
        if (orderController.isOrderListEnabled() && activeOrder != null && orderController.isOrderKeyStored(String.valueOf(activeOrder.getOrderId()))) {
            hideOrderView();
            sendOrderIdToDriver();
        } else {
            showOrderView();
        }

        // Crews are flagged for a refresh every time the order state is applied.
        crewsRefreshNeeded = true;

        if (crewPanel != null) {
            UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();
            // The crew panel is re-enabled only when the uncreated order has a selected crew.
            // Otherwise its state is left as it was.
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                crewPanel.updateSelectedCrew();
                crewPanel.setCrewsEnabled(true);
            }
        }
    }

    private void handleIntentData(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        if (data == null) {
            return;
        }

        // The URI is parsed on the io scheduler and the result is delivered on the main thread.
        // Errors are reported, not thrown.
        Single<String> parseTask = OrderController.getInstance()
                                                  .parseDeepLink(data)
                                                  .subscribeOn(Schedulers.io())
                                                  .observeOn(AndroidSchedulers.mainThread());
        // The subscription is added to disposables, so clearing them also drops this parse.
        disposables.add(parseTask.subscribe(
                feedbackText -> forwardIntentString(this, feedbackText),
                ErrorReporter.getInstance()::report
        ));
    }

    /**
     * The chat opens when the sheet is locked or a chat was requested, chat is available, it is
     * not already visible and canUseChat() allows it. The request is cleared before opening, so it
     * is used once.
     */
    private void updateChatVisibility() {
        boolean chatEligible = bottomSheetLocked || ChatNotifications.getInstance().isChatRequested();

        if (chatEligible && OrderController.getInstance().isChatAvailable()) {
            if (chatView != null && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE && canUseChat()) {
                ChatNotifications.getInstance().setChatRequest(null);
                openChatView();
                // Returning here keeps the hide check below from closing the chat that was just
                // opened.
                return;
            }
        }

        // With the sheet unlocked, a visible chat is hidden whenever the open branch did not run.
        // That includes when a request exists but chat is unavailable.
        if (!bottomSheetLocked && chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideChatView();
        }
    }

    /**
     * initialOrderPending is cleared on first use, so only the first call recalculates the cost of
     * the updated order. Later calls reuse the cached preliminary info.
     */
    private Flowable buildPreliminaryInfo() {
        if (initialOrderPending) {
            initialOrderPending = false;
            OrderController orderController = OrderController.getInstance();
            return orderController.calculateCost(orderController.getUpdatedOrder()).toFlowable();
        }

        if (OrderController.getInstance().getPreliminaryInfo() != null) {
            return Flowable.just(OrderController.getInstance().getPreliminaryInfo());
        } else {
            // An empty OrderPreliminaryInfo is supplied instead of null when nothing is cached.
            return Flowable.just(new OrderPreliminaryInfo());
        }
    }

    public static boolean forwardCheckCrewError(SelectCrewActivity activity, Throwable throwable) {
        return isCrewError(activity, throwable);
    }

    public static void forwardIgnore(Boolean value) {
        ignoreResult(value);
    }

    private void switchAudioRoute() {
        if (AudioRouter.getInstance().isMuted()) {
            AudioRouter.getInstance().unmute();
        } else {
            AudioRouter.getInstance().mute();
        }
    }

    /**
     * Unlike createFundsListener, neither path finishes this activity or opens MainActivity.
     */
    private InsufficientFundsDialog.FundsDialogListener createFundsFillingListener() {
        return new InsufficientFundsDialog.FundsDialogListener() {
            @Override
            public void onAddFunds() {
                closeFundsDialog(SelectCrewActivity.this);
                OrderController.getInstance().setSelectedCrew(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.start(activity,
                                              () -> onFundsFilled(activity));
            }

            @Override
            public void onDismissed() {
                closeFundsDialog(SelectCrewActivity.this);
                OrderController.getInstance().setSelectedCrew(null);
                if (BalanceRefill.getInstance().isEnabled()) {
                    BalanceRefill.getInstance().setEnabled(false);
                    BalanceRefill.getInstance().refresh();
                }
            }
        };
    }

    /**
     * Without a crew type, the order-wide check requirement decides instead.
     */
    private boolean isEstimateFinal(CrewType crewType) {
        if (crewType == null)
            return OrderController.getInstance().needsCostConfirmation();
        return crewType.isEstimateIsFinal();
    }

    private void expandOrderContent3() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        updateOrderPanel();
    }

    /**
     * The camera moves only when an updated order exists and the location is not null.
     */
    private void centerMapOnLocation(Location location) {
        if (OrderController.getInstance().getUpdatedOrder() != null && location != null) {
            MapGeoPosition geoPosition = new MapGeoPosition();
            geoPosition.setLatitude(location.getLatitude());
            geoPosition.setLongitude(location.getLongitude());
            if (mapView != null)
                mapView.moveCamera(geoPosition, true);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. Each call replaces both fields, so only the latest runnable stays reachable for
     * removal.
     */
    private void scheduleViewUpdate() {
        OrderController orderController = OrderController.getInstance();
        delayHandler = new Handler();
        pendingRunnable = () -> applyOrderState(orderController);
        // The order state is applied 2000 ms later, not at once.
        delayHandler.postDelayed(pendingRunnable, 2000);
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * Driver calls are disabled only for a wait time of 1 to 60. For example, 30 disables calls
     * and schedules the call-back, while null, 0 or 61 enable them.
     */
    private void checkCallBackWait() {
        Long orderCallBackWaitTime = getCallBackWaitSeconds();
        if (orderCallBackWaitTime != null && orderCallBackWaitTime > 0 && orderCallBackWaitTime <= 60) {
            crewController.disableDriverCall();
            scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
        } else {
            crewController.enableDriverCall();
        }
    }

    /**
     * gestureHandled is reset so that the next gesture starts unhandled.
     */
    private void lockMapInteraction() {
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            touchableMapLayer.setLongPressable(false);
        }
        gestureHandled = false;
    }

    public static void forwardSheetState(SelectCrewActivity activity, Boolean state) {
        activity.onSheetStateChanged(state);
    }

    public static void forwardCardPayment(CardPayment payment) {
        onCardPaymentSelected(payment);
    }

    public static void forwardBool(SelectCrewActivity activity, boolean value) {
        activity.onCrewAccepted(value);
    }

    public static void forwardPendingError(SelectCrewActivity activity, Throwable throwable) {
        activity.resetPendingState(throwable);
    }

    private void clearOrderUserData() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder != null) {
            PaymentCoordinator.getInstance().setLastCardId(String.valueOf(activeOrder.getOrderId()));
            PaymentCoordinator.getInstance().setSberPayEnabled(false);
        }
    }

    /**
     * In no-edit mode with no active order, the height of the top blocks is used. A driver_refused
     * order with expanded content uses the full measured height. Every other case uses the crew
     * info height.
     */
    private int computeContentHeight() {
        int contentHeight = 0;

        if (orderContentView != null) {
            if (orderContentView.isNoEdit()) {
                CreatedOrder command = OrderController.getInstance().getActiveOrder();

                if (command == null) {
                    contentHeight = getTopBlocksHeight();
                } else {
                    if (command.getState() != null
                            && command.getState().equals("driver_refused")
                            && orderContentView.getAnimatingState() == ContainerState.EXPANDED
                    ) {
                        contentHeight = orderContentView.getMeasuredHeight();
                    } else {
                        contentHeight = orderContentView.getCrewInfoHeight();
                    }
                }
            } else {
                contentHeight = orderContentView.getCrewInfoHeight();
            }
        }

        // The status view's height with margins is added on top. For example, crew info 400 plus
        // 180 gives 580.
        if (crewController != null) {
            contentHeight += AnimationHelper.getHeightWithMargins(crewController);
        }

        return contentHeight;
    }

    /**
     * Crew selection counts as locked once the state has left NEW or a crew has been assigned.
     */
    private boolean isCrewLocked() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        return currentCrewState != CrewState.NEW || (activeOrder != null && activeOrder.getAssignedCrew() != null);
    }

    private void collapseOrderContent2() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
        }
        updateOrderPanel();
    }

    /**
     * The map counts as shown even when mapView is null.
     */
    private void refreshMapMarkers() {
        isMapShown = true;
        if (mapView != null) {
            mapView.clearMarkers();
            mapView.onVisibilityUpdated();
        }
    }

    private void hideCrewsView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void showCrewsView() {
        overlayView.setAlpha(0);
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * The previous state is saved before overwriting, so the last transition can still be
     * compared.
     */
    private void setCrewSelectionState(CrewState state) {
        previousCrewState = currentCrewState;
        currentCrewState = state;
    }

    public static Publisher forwardFeedbackSource(SelectCrewActivity activity, Flowable source) {
        return activity.withErrorTimeout(source);
    }

    public static void forwardLogError(Throwable throwable) {
        logError(throwable);
    }

    private void clearOrderSelection() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder != null) {
            PaymentCoordinator.getInstance().clearOrderCard(activeOrder.getOrderId());
            PaymentCoordinator.getInstance().removeOrderCard(activeOrder.getOrderId());
        }
    }

    private int computeDefaultHeight() {
        return getTopBlocksHeight();
    }

    /**
     * Auto-showing crews needs all of these: no assigned crew, a non-prior order, auto selection
     * enabled, a non-zero timeout, no selection lock, state NEW, auto-show allowed, no earlier
     * auto-select and a permitted flow. Any failed check returns false at once.
     */
    private boolean shouldAutoShowCrews() {
        CreatedOrder commandOrder = OrderController.getInstance().getActiveOrder();

        if (commandOrder != null && commandOrder.getAssignedCrew() != null) {
            return false;
        }
        if (commandOrder != null && commandOrder.isPrior()) {
            return false;
        }
        if (OrderController.getInstance().isAutoSelectionDisabled()) {
            return false;
        }

        int timeoutMinutes = OrderController.getInstance().getOrderTimeout();
        // Minutes become milliseconds, e.g. 3 becomes 180000. The int product stays in range only
        // up to 35791 minutes.
        int orderTimeoutMs = timeoutMinutes * 60 * 1000;

        if (orderTimeoutMs == 0) {
            return false;
        }

        if (isSelectionLocked()) {
            return false;
        }

        // This value is added to milliseconds and compared with System.currentTimeMillis(), so it
        // is used here as a millisecond timestamp. E.g. a value of T with a 2-minute timeout
        // passes from T + 120000 on.
        long orderSeconds = OrderController.getInstance().getOrderTimestamp();
        long currentTimeMillis = System.currentTimeMillis();

        return currentCrewState == CrewState.NEW
                && currentTimeMillis >= (orderSeconds + orderTimeoutMs)
                && OrderController.getInstance().isAutoAcceptEnabled()
                && !crewAutoSelectDone
                && isFlowPermitted();
    }

    /**
     * UNKNOWN, the initial value, changes neither expand nor collapse.
     */
    private void updateCrewsSheet() {
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            animationHelper.expand(
                    buildAnimationParams(null),
                    this::expandOrderContent3
            );
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            animationHelper.collapse(
                    buildAnimationParams(null),
                    this::collapseOrderContent2
            );
        }
    }

    private static SingleSource loadOrderInfo(String orderId) {
        return OrderController.getInstance().fetchOrderStateByKey(orderId);
    }

    /**
     * The state switches without an animation, so the listener is called synchronously at the end.
     */
    private void applyOrderSelection(AnimationEndUtils.AnimationEndListener listener) {
        if (orderContentView != null) {
            orderContentView.resetItemHeight();
            orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
        }

        if (OrderController.getInstance().isCrewSelectionAvailable()) {
            if (orderContentView != null) {
                orderContentView.showSwipePager();
            }
            if (crewPanel != null) {
                UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                    crewPanel.updateSelectedCrew();
                    crewPanel.setCrewsEnabled(true);
                }
            }
        } else {
            // With no crew selection, the crews are disabled and the no-crews state replaces the
            // default views.
            if (crewPanel != null) {
                crewPanel.setCrewsEnabled(false);
            }
            if (orderContentView != null) {
                orderContentView.hideDefaultViewsForState();
                orderContentView.showNoCrews();
            }
        }

        // Swiping up is blocked in selection, while map interaction is turned back on.
        canSwipeUp = false;

        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
        }

        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    private void showReferralDiscount(double discount, String priceWithoutDiscount, String priceLabel) {
        String formattedDiscount = priceLabel + formatDiscount(discount);
        footerButton.setText(formattedDiscount, R.string.fragment_referral_code_checked_button, FooterButtonView.TextMode.DOUBLE_WORD);
        footerButton.setWithoutDiscountPrice(priceWithoutDiscount);
    }

    /**
     * A y below 128 uses the image container colour and the photo close icon. A y of 128 or more
     * uses black75 and the sharing close icon.
     */
    private void updateCloseIcon(int y) {
        if (y < 128) {
            imageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.select_crew_image_container_color));
            closeIcon.setImageResource(R.drawable.ic_order_state_photo_close);
        } else {
            imageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.black75));
            closeIcon.setImageResource(R.drawable.ic_sharing_close);
        }

    }

    static ViewGroup getOrderContainer(SelectCrewActivity activity) {
        return activity.orderContainer;
    }

    private void showSheetFragment() {
        showInfoDialog();
    }

    /**
     * && binds tighter than ||, so this reads as (active and tracking enabled) or hasAnyOrder().
     */
    private boolean isOrderTrackingAvailable() {
        return OrderController.getInstance().isActiveOrderRunning() && OrderController.getInstance().isTrackingEnabled() || hasAnyOrder();
    }

    /**
     * Dragging is turned off once the crews panel is maximized.
     */
    private void maximizeCrewsPanel() {
        hideMainPanel();
        showInContainer(bottomSheet, blackBackgroundView);
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        }
        updateOrderPanel();
        canDrag = false;
        logAuctionDriverListOpen();
    }

    private static SingleSource loadOrderSummary(Boolean refresh) {
        return OrderController.getInstance().loadOrderDetails();
    }

    private void hideOverlayView() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void expandChat(AnimationOrigin touchInfo, AnimationEndUtils.AnimationEndListener callback) {
        // This is a no-op while the content is MAXIMIZED. The preparation queue is built only when
        // neither chat nor auction is open; switching between them reuses the current layout
        // through an empty queue.
        if (orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            Queue queue;
            if (!(chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) && !isMainMenuVisible()) {
                // beforeChatExpand runs before the preparation queue is built, not inside the
                // animation.
                beforeChatExpand();
                queue = animatorController.buildPreparationQueue(touchInfo, true, null);
            } else {
                queue = animatorController.emptyQueue();
            }
            Queue animationQueue = animatorController.buildAnimationQueue(touchInfo,
                    ComplexAnimatorController.Animation.CHAT_EXPAND, this::onChatExpandStart, this::onChatExpandEnd);
            animationQueueRunner.run(animationQueue, queue, callback);
        }
    }

    private void showFooterPrice(double cost, String caption, String prefix) {
        footerButton.setWithoutDiscountPrice(null);
        // The discount price is cleared first, so a price from an earlier state does not stay next
        // to the new one.
        footerButton.setText(prefix + formatCost(cost), caption, FooterButtonView.TextMode.DOUBLE_WORD);
    }

    private int getBottomBlocksHeight() {
        return AnimationHelper.getViewHeight(bottomSheet)
                + AnimationHelper.getViewHeight(orderContainer)
                + AnimationHelper.getViewHeight(draggableContainer);
    }

    /**
     * Static accessors like this one let the nested listener classes reach private state.
     */
    static int crewPositionOf(SelectCrewActivity activity) {
        return activity.crewPosition;
    }

    private void cleanUp() {
        cancelTimers();
        // The card payment subscriptions are released here separately from disposables, and both
        // snackbars are dealt with even if only one was created.
        if (!cardPaymentDisposables.isDisposed()) {
            cardPaymentDisposables.dispose();
        }
        Snackbar snackbar = crewSnackbar;
        if (snackbar != null) {
            snackbar.dismiss();
        }
        Snackbar secondSnackbar = auctionSnackbar;
        if (secondSnackbar != null) {
            secondSnackbar.dismiss();
        }
    }

    private Single getPreliminaryInfoSource() {
        if (shouldLoadPreliminaryInfo()) {
            return OrderController.getInstance().requestPreliminaryCost();
        }
        // When no load is needed, an empty OrderPreliminaryInfo is supplied so the chain still
        // receives a value.
        return Single.just(new OrderPreliminaryInfo());
    }

    private boolean isOrderOwner() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // With no created order, the user is treated as the owner.
        return order == null || order.isOrderOwner();
    }

    private void playExpandAnimation() {
        animationHelper.expand(buildAnimationParams(null), this::onExpandAnimationEnd);
    }

    private void onAgreementLoaded(Bitmap bitmap) {
        // A null bitmap means the agreement failed to load. The loading flag is cleared in both
        // outcomes.
        if (bitmap != null) {
            AgreementActivity.start(this);
        } else {
            showMessage(R.string.download_agreement_error);
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.showLoadProgress(false);
        }
    }

    private void showTextInfoView() {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            try {
                // Running animations are cancelled first, so a fade in progress cannot override
                // the visibility and alpha set below.
                AnimationHelper.resetAnimation(orderContentView.getTextInfoView());
                this.orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
                this.orderContentView.getTextInfoView().setAlpha(1.0F);
            } catch (NullPointerException e) {
            }
        }
    }

    private void expandAuction(AnimationOrigin touchInfo, AnimationEndUtils.AnimationEndListener callback) {
        if (orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            // Same rule as expandChat: preparation happens only from the fully collapsed content,
            // and the flag passed is false here instead of true.
            Queue queue = !(chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) && !isMainMenuVisible()
                    ? animatorController.buildPreparationQueue(touchInfo, false, null)
                    : animatorController.emptyQueue();
            Queue animationQueue = animatorController.buildAnimationQueue(touchInfo,
                    ComplexAnimatorController.Animation.AUCTION_EXPAND, this::onAuctionExpandStart,
                    this::onAuctionExpandEnd);
            animationQueueRunner.run(animationQueue, queue, callback);
        }
    }

    private void handleCardPaymentConfirmation(CardPayment payment) {
        if (payment == null) {
            return;
        }
        String confirmation = payment.getConfirmation();
        // The dialog opens only for a confirmation that is pending. "amount" opens a card dialog
        // that cannot be dismissed by the user. "web_form" needs a non-empty path. Any other value
        // is ignored.
        if (confirmation != null && !TextUtils.isEmpty(confirmation) && payment.isWaitingConfirmation()) {
            if (confirmation.equals("amount")) {
                CardAuthDialog dialog = new CardAuthDialog();
                dialog.setListener(this);
                dialog.setCancelable(false);
                dialog.showDialog(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
            } else if (confirmation.equals("web_form") && payment.getConfirmationPath() != null
                    && !TextUtils.isEmpty(payment.getConfirmationPath())) {
                // The path is stored before the activity starts, so PaymentAuthActivity can read
                // it from the coordinator.
                PaymentCoordinator.getInstance().setLastCardId(payment.getConfirmationPath());
                PaymentAuthActivity.start(this);
            }
        }
    }

    // Lifts the input panel above the soft keyboard while it is visible
    private void setupKeyboardListener() {
        // The first child of the content frame is measured, so the gap between the root height and
        // the visible frame approximates the keyboard height.
        View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean keyboardShown;

            @Override
            public void onGlobalLayout() {
                // The listener does nothing while the input panel is missing or not VISIBLE, and
                // keyboardShown is not updated then, so the first layout after the panel appears
                // is compared with the last recorded state.
                if (SelectCrewActivity.inputPanelOf(SelectCrewActivity.this) != null
                        && SelectCrewActivity.inputPanelOf(SelectCrewActivity.this).getDisplayState()
                        == ChatViewDisplay.DisplayState.VISIBLE) {
                    DisplayMetrics displayMetrics = contentView.getResources().getDisplayMetrics();
                    boolean shown = true;
                    // A gap of 148dp or more counts as a keyboard; smaller gaps, such as system
                    // bars, do not. At a density of 2.75 the threshold is 407px.
                    int threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148.0F, displayMetrics);
                    Rect rect = new Rect();
                    contentView.getWindowVisibleDisplayFrame(rect);
                    // For a 2000px root and a visible frame from 0 to 1200, heightDiff is 800,
                    // which is above the threshold, so the keyboard counts as shown.
                    int heightDiff = contentView.getRootView().getHeight() - (rect.bottom - rect.top);
                    int noMargin = 0;
                    if (heightDiff < threshold) {
                        shown = false;
                    }
                    // setMargin runs only when the shown state flips, not on every layout pass.
                    if (shown == keyboardShown) {
                        return;
                    }
                    keyboardShown = shown;
                    // The panel is lifted by 85% of the gap less medium_margin. With an 800px gap
                    // and a 24px margin, that is 680 - 24 = 656px. When the keyboard is hidden,
                    // the margin goes back to zero.
                    int margin = (int) (heightDiff * 0.85F)
                            - (int) SelectCrewActivity.this.getResources().getDimension(R.dimen.medium_margin);
                    SelectCrewActivity.inputPanelOf(SelectCrewActivity.this).setMargin(shown ? margin : noMargin);
                }
            }
        });
    }

    private void stopMsgCountBlink() {
        Disposable disposable = this.msgCountBlinkDisposable;
        // The badge colours are restored only if a blink was running. The field is nulled so a
        // second call does nothing.
        if (disposable != null) {
            disposable.dispose();
            this.msgCountBlinkDisposable = null;
            int color = ContextCompat.getColor(this, R.color.white);
            crewController.getMsgCount().setTextColor(color);
            crewController.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
    }

    static ComplexAnimatorController animatorControllerOf(SelectCrewActivity activity) {
        return activity.animatorController;
    }

    private void accelerateCollapse(AnimationOrigin touchInfo, AnimationEndUtils.AnimationEndListener callback) {
        Queue queue;
        // With animations suppressed, the preparation step and its onAccelerateCollapsePrepared
        // callback are skipped, but the collapse animation itself still runs.
        if (animationsSuppressed) {
            queue = animatorController.emptyQueue();
        } else {
            queue = animatorController.buildPreparationQueue(touchInfo, false, this::onAccelerateCollapsePrepared);
        }
        Queue animationQueue = animatorController.buildAnimationQueue(touchInfo,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE, this::onAccelerateCollapseStart,
                this::onAccelerateCollapseEnd);
        animationQueueRunner.run(animationQueue, queue, callback);
    }

    // Falls back to the preliminary cost of the selected crew type when no cost is given
    private double resolveCost(double cost) {
        // Only a positive cost is taken as given. Zero or a negative value falls back to the
        // preliminary cost of the selected crew type, and to 0.0 when either the info or the type
        // is missing.
        if (cost > 0.0) {
            return cost;
        }
        OrderPreliminaryInfo info = OrderController.getInstance().getPreliminaryInfo();
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (info != null && type != null) {
            return info.getCostForCrewGroup(type).getCost();
        }
        return 0.0;
    }

    private boolean canExpandBottomSheet(boolean force) {
        int maxHeight = getMaxBottomSheetHeight();
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        // Expansion needs an upward swipe and a sheet below its maximum height. Unless force is
        // set, it is also blocked while canSwipeUp is true.
        return (force || !canSwipeUp) && detectionState == SwipeDetector.SwipeDirection.UP
                && layoutParams.height < maxHeight;
    }

    private void applyContainerState() {
        // SELECTION is used only when crew selection is available and the order is not being
        // restored. Every other case gets STATUS, and the layout is always updated afterwards.
        if (OrderController.getInstance().isCrewSelectionAvailable() && orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
            }
        } else {
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            }
        }
        updateContainerLayout();
    }

    private void onAgreementLoadError(Throwable error) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.showLoadProgress(false);
        }
        showMessage(R.string.download_agreement_error);
        ErrorReporter.getInstance().report(error);
    }

    private void onCollapseFinished(AnimationEndUtils.AnimationEndListener callback) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            try {
                // Order matters here: content is reset and switched to STATUS before
                // updateContent, and the callback runs before the map padding is recalculated. A
                // NullPointerException skips the remaining steps.
                orderContentView.hideDetailAndEditViews();
                this.orderContentView.setAnimatingContainerState(ContainerState.STATUS);
                this.orderContentView.refreshViews();
                canSwipeUp = false;
                canDrag = true;
                if (callback != null) {
                    callback.onAnimationEnd();
                }
                if (mapView != null && isMapVisible()) {
                    // The padding is the sum of the three bottom blocks, so map content is not
                    // hidden behind them.
                    mapView.setBottomPadding(getBottomBlocksHeight());
                }
            } catch (NullPointerException e) {
            }
        }
        // These two lines run even when the content view is null or the block above threw.
        combineEnabled = true;
        updateControls();
    }

    private void expandAuctionAgain(AnimationOrigin touchInfo, AnimationEndUtils.AnimationEndListener callback) {
        if (orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            // Used when the auction is already laid out, so there is no preparation and no start
            // callback.
            Queue queue = animatorController.emptyQueue();
            Queue animationQueue = animatorController.buildAnimationQueue(touchInfo,
                    ComplexAnimatorController.Animation.AUCTION_EXPAND, null, this::onAuctionExpandAgainEnd);
            animationQueueRunner.run(animationQueue, queue, callback);
        }
    }

    private void onPaymentError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        // The error is always reported, but the snackbar is shown only while the activity is
        // resumed. The payment is reset with id 0 when no order exists.
        if (isScreenActive()) {
            showSnackbar(rootLayout, R.string.activity_finish_order_payment_error, false);
        }
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        PaymentCoordinator.getInstance().resetOrderPayment(order != null ? order.getOrderId() : 0L);
    }

    private Flowable getOrderIdSource() {
        OrderController controller = OrderController.getInstance();
        long orderId = controller.getCurrentOrderId();
        // The state request is made only for a real order id (not -1), with access, in an allowed
        // state, and when no request is already running. Otherwise the stored id, possibly -1, is
        // handed on unchanged.
        if (orderId != -1L && controller.isActiveOrderStored() && isOrderStateAllowed()
                && !controller.isSubmitted()) {
            return controller.fetchOrderState(orderId).toFlowable();
        }
        return Flowable.just(orderId);
    }

    private void refreshMapView() {
        AbstractOrderMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onVisibilityUpdated();
            this.mapView.onVisibilityUpdated();
        }
    }

    static InterceptableFrameLayout bottomSheetOf(SelectCrewActivity activity) {
        return activity.bottomSheet;
    }

    private void collapseBottomBlock(AnimationOrigin touchInfo, AnimationEndUtils.AnimationEndListener callback) {
        // Nothing runs, and the callback is never called, while the order container is GONE.
        if (orderContainer.getVisibility() != View.GONE) {
            Queue queue = animatorController.emptyQueue();
            Queue animationQueue = animatorController.buildAnimationQueue(touchInfo,
                    ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
            animationQueueRunner.run(animationQueue, queue, callback);
        }
    }

    private AnimationEndUtils.AnimationEndListener createEndCallback(Runnable runnable) {
        return () -> onAnimationFinished(runnable);
    }

    private boolean isVerticalSwipe() {
        SwipeDetector.SwipeDirection direction = detectionState;
        // A null direction, meaning no swipe detected yet, is not vertical.
        return direction != null && (direction == SwipeDetector.SwipeDirection.DOWN || direction == SwipeDetector.SwipeDirection.UP);
    }

    private void playCollapseAnimation() {
        animationHelper.collapse(buildAnimationParams(null), this::applyContainerState);
    }

    private void onItemsLoaded(List items) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.refreshViews();
        }
    }

    private void resetMapUserInteraction() {
        mapView.setUserInteracted(false);
    }

    // Moving to NEW from the waiting, restoring or arrived states does not count as a change
    private boolean isCrewStateChanged() {
        // Only a move into NEW from these three states is treated as no change. Any other
        // differing pair counts as changed. With either state null, the result is false.
        CrewState previousState = this.previousCrewState;
        boolean changed = false;
        if (previousState != null) {
            CrewState currentState = this.currentCrewState;
            if (currentState != null
                    && (previousState == CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS
                    || previousState == CrewState.RESTORE_EXISTING_ORDER)
                    && currentState == CrewState.NEW) {
                return false;
            }
        }
        if (previousState != null) {
            CrewState currentState = this.currentCrewState;
            if (currentState != null && previousState == CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS
                    && currentState == CrewState.NEW) {
                return false;
            }
        }
        if (previousState != null) {
            CrewState currentState = this.currentCrewState;
            if (currentState != null && !previousState.equals(currentState)) {
                changed = true;
            }
        }
        return changed;
    }

    private void handleCrewState() {
        // Once finishing is set, state updates are ignored, so no view is touched after the screen
        // starts closing.
        if (finishing) {
            return;
        }
        // The shared blocks are refreshed before the state-specific handler runs, so each handler
        // sees current content.
        updateOrderInfo();
        updateFooter();
        updateMapMarkers();
        updateControls();
        updateToolbar();
        updateChatIndicator();
        if (shouldShowHint()) {
            showHint();
        } else if (shouldHideHint()) {
            hideHint();
        }
        CrewState currentState = this.currentCrewState;
        if (currentState != null) {
            if (currentState.equals(CrewState.ORDER_STATE_WAITING_HOLD)) {
                onWaitingHoldState();
            } else if (this.currentCrewState.equals(CrewState.AUTO_SEARCH)) {
                onAutoSearchState();
            } else if (this.currentCrewState.equals(CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                onAutoSearchForExistingOrderState();
            } else if (this.currentCrewState.equals(CrewState.NEW)) {
                // In NEW, a crew that is not confirmed as selected is cleared before the view is
                // rebuilt.
                if (!OrderController.getInstance().hasSelectedCrew()) {
                    OrderController.getInstance().setSelectedCrew(null);
                }
                onNewOrderState();
            } else if (this.currentCrewState.equals(CrewState.AUTO_SEARCH_CANCELED)) {
                onAutoSearchCanceledState();
            } else if (this.currentCrewState.equals(CrewState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                onCrewAvailabilityCheckCanceledState();
            } else if (this.currentCrewState.equals(CrewState.CREW_UNAVAILABLE)) {
                onCrewUnavailableState();
            } else if (this.currentCrewState.equals(CrewState.CREW_AVAILABLE)) {
                onCrewAvailableState();
            } else if (this.currentCrewState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                // Crew-assigned states need the status container. If it is already shown, the
                // switch goes through switchToStatus; otherwise the handler waits in runWhenReady.
                if (isStatusShown()) {
                    switchToStatus(this::onAwaitingArrivalState);
                } else {
                    runWhenReady(this::onAwaitingArrivalState);
                }
            } else if (this.currentCrewState.equals(CrewState.MOVING_TO_SOURCE_ADDRESS)) {
                if (isStatusShown()) {
                    switchToStatus(this::onMovingToSourceAddressState);
                } else {
                    runWhenReady(this::onMovingToSourceAddressState);
                }
            } else if (this.currentCrewState.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED)) {
                if (isStatusShown()) {
                    switchToStatus(this::onCrewAssignedState);
                } else {
                    runWhenReady(this::onCrewAssignedState);
                }
            } else if (this.currentCrewState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                if (isStatusShown()) {
                    switchToStatus(this::onCrewArrivedState);
                } else {
                    runWhenReady(this::onCrewArrivedState);
                }
            } else if (this.currentCrewState.equals(CrewState.CREW_IS_ON_THE_WAY)) {
                if (isStatusShown()) {
                    switchToStatus(this::onCrewOnTheWayState);
                } else {
                    runWhenReady(this::onCrewOnTheWayState);
                }
            } else if (this.currentCrewState.equals(CrewState.ORDER_CALCULATION_COMPLETED)) {
                onOrderCalculationCompletedState();
            } else if (this.currentCrewState.equals(CrewState.PAY_TYPE_DEFINED)) {
                onPayTypeDefinedState();
            } else if (this.currentCrewState.equals(CrewState.TRIP_COMPLETED)) {
                onTripCompletedState();
            } else if (this.currentCrewState.equals(CrewState.ORDER_ABORTED)) {
                onOrderAbortedState();
            } else if (this.currentCrewState.equals(CrewState.ORDER_CANCELED)) {
                onOrderCanceledState();
            } else if (this.currentCrewState.equals(CrewState.RESTORE_EXISTING_ORDER)) {
                onRestoreExistingOrderState();
            } else if (this.currentCrewState.equals(CrewState.IN_QUEUE)) {
                onInQueueState();
            }
        }
    }

    private void tintBadgeBackground() {
        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.requirements_count_background, null);
        if (drawable != null) {
            drawable.setColor(ContextCompat.getColor(this, R.color.accent));
            badgeText.setBackground(drawable);
            badgeText.postInvalidate();
        }
    }

    private void disposePolling() {
        Disposable disposable = pollingDisposable;
        // The field is cleared only when j() returned false. Otherwise it keeps its reference.
        if (disposable != null && !disposable.isDisposed()) {
            pollingDisposable.dispose();
            pollingDisposable = null;
        }
    }

    static int crewCountOf(SelectCrewActivity activity) {
        return activity.crewCount;
    }

    private void accelerateCollapseContent(AnimationOrigin touchInfo, AnimationEndUtils.AnimationEndListener callback) {
        OrderContentView orderContentView = this.orderContentView;
        Queue queue;
        // Preparation and onContentCollapsePrepared run only when neither chat nor auction is
        // expanded. A null content view also gets an empty queue.
        if (orderContentView != null && !(chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) && !this.isMainMenuVisible()) {
            queue = animatorController.buildPreparationQueue(touchInfo, false, this::onContentCollapsePrepared);
        } else {
            queue = animatorController.emptyQueue();
        }
        Queue animationQueue = animatorController.buildAnimationQueue(touchInfo,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE, this::onContentCollapseStart,
                this::onContentCollapseEnd);
        animationQueueRunner.run(animationQueue, queue, callback);
    }

    private AnimationEndUtils.AnimationEndListener createAlternateEndCallback(Runnable runnable) {
        return () -> onAlternateAnimationFinished(runnable);
    }

    private boolean onBackgroundTouch(View view, MotionEvent event) {
        animationStarter.handleTouch(mainMenuView, blackBackgroundView.getBlackBackground(), event);
        // Returning false leaves the event unconsumed, so the views underneath still receive it.
        return false;
    }

    private void showChatView() {
        ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            this.chatView.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
            // Crew info is set before refreshMessages, so the messages are drawn with the current
            // crew.
            this.chatView.setCrewInfo(OrderController.getInstance().getSelectedCrew());
            this.chatView.refreshMessages();
        }
    }

    private void onPreliminaryInfoUpdated(OrderPreliminaryInfo info) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null && orderContentView.isOrderUpdateInProgress()) {
            this.orderContentView.updatePriceVisibility(false);
            this.orderContentView.updatePreliminaryCost();
        }
    }

    private static void invokeRefreshState(SelectCrewActivity activity) {
        activity.refreshState();
    }

    private boolean canRequestOrderState() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        boolean canRequest = false;
        // This requires a created order, and either no held orderStateDisposable or one for which
        // j() returns true.
        if (order != null) {
            Disposable disposable = orderStateDisposable;
            if (disposable == null || disposable.isDisposed()) {
                canRequest = true;
            }
        }
        return canRequest;
    }

    private void handleOrderCreatingResponse(OrderForCreatingResponse response) {
        processOrderCreating(response.data, () -> onOrderCreatingSuccess(response),
                () -> onOrderCreatingError(response), this::onOrderCreatingCancel);
    }

    // Clears the map's user interaction flag after five seconds
    private void scheduleUserInteractionReset() {
        // The reset fires five seconds after scheduling. It is added to disposables, so it can be
        // dropped together with the other subscriptions in that container.
        Disposable disposable = userInteractionResetDisposable = Completable.timer(5L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::resetMapUserInteraction);
        disposables.add(disposable);
    }

    static AbstractOrderMapView mapViewOf(SelectCrewActivity activity) {
        return activity.mapView;
    }

    /**
     * Does nothing when there is no content view or it is already collapsed. The footer button and
     * map interaction are switched off before the animations start. The order queue runs first and
     * the controller queue second, and onComplete is reached only through onCollapseFinished.
     */
    void collapseOrderContent(AnimationEndUtils.AnimationEndListener onComplete) {
        OrderContentView contentView = this.orderContentView;
        if (contentView != null && contentView.getAnimatingState() != ContainerState.COLLAPSED) {
            footerButton.setVisibility(View.GONE);
            touchableMapLayer.setMapUserInteractionEnabled(false);
            Queue controllerQueue = animatorController.buildPreparationQueue(buildAnimationParams(null), false, () -> onControllerAnimationEnd());
            Queue orderQueue = animatorController.buildAnimationQueue(buildAnimationParams(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueueRunner.run(orderQueue, controllerQueue, () -> onCollapseFinished(onComplete));
        }
    }

    /**
     * Returns 0 whenever chat is disabled. The stored count is used only when the live chat view
     * reports 0 (or is absent) and chatOnly is false.
     */
    private int getUnreadMessagesCount(boolean chatOnly) {
        boolean chatEnabled = OrderController.getInstance().isChatEnabled();
        int count = 0;
        if (chatEnabled) {
            ChatView view = this.chatView;
            if (view != null) {
                count = view.getUnreadCount();
            }
            if (count == 0 && !chatOnly) {
                count = OrderController.getInstance().getUnreadMessagesCount();
            }
        }
        return count;
    }

    /**
     * Returns false so the background still receives the event after it is passed to the animation
     * starter.
     */
    private boolean onAuctionBackgroundTouch(View view, MotionEvent event) {
        animationStarter.handleTouch(mainMenuView, blackBackgroundView.getBlackBackground(), event);
        return false;
    }

    private void setOrderStatusText(String text) {
        OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.updateInfoMessage();
        }
    }

    /**
     * The cancel progress state is cleared so the user can try cancelling again.
     */
    private void onCancelRequestError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.showOrderUpdateProgress(false);
        }
    }

    private void hideCancelPanelIfVisible() {
        CancelPanelView panel = this.cancelPanel;
        if (panel != null && panel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideCancelPanel(false);
        }
    }

    private boolean shouldShowAccelerationHint() {
        return OrderController.getInstance().isNewOrder() && !OrderController.getInstance().isAccelerationHintShown();
    }

    private void logAcceleration() {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", accelerationSensor.getLastAccelerationValue());
        AnalyticsTracker.getInstance().logEvent("on_accelerate", bundle);
    }

    /**
     * Skipped once the activity is stopped, because a dialog cannot be shown through the fragment
     * manager then. The hint is marked shown before display, so it is never offered twice even if
     * display fails.
     */
    private void showAccelerationHintDialog() {
        if (!isStopped) {
            accelerationHintDialogShown = true;
            OrderController.getInstance().setAccelerationHintShown(true);
            AccelerationDialog.AccelerationState state = getAccelerationState();
            AccelerationDialog dialog = new AccelerationDialog(state);
            dialog.setListener(this);
            dialog.showDialog(getSupportFragmentManager(), "ACCELERATION_HINT_DIALOG_TAG");
        }
    }

    /**
     * The field is nulled after disposing, so a second call is a no-op and a new subscription can
     * be stored.
     */
    private void disposeCrewSubscription() {
        Disposable disposable = crewDisposable;
        if (disposable != null) {
            disposable.dispose();
            crewDisposable = null;
        }
    }

    // Static bridges used by subscriptions and callbacks.
    public static void forwardCrewError(SelectCrewActivity activity, Throwable error) {
        activity.handleCrewError(error);
    }

    static CancelPanelView getCancelPanel(SelectCrewActivity activity) {
        return activity.cancelPanel;
    }

    /**
     * With a created order, a driver name on the assigned crew counts as a contact option. Without
     * one, the crew-call setting takes its place. The result is true only when every option is
     * off.
     */
    private boolean hasNoContactOptions() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();
            boolean driverCallEnabled = OrderController.getInstance().isCallDriverEnabled();
            boolean operatorCallEnabled = OrderController.getInstance().isCallOperatorEnabled();
            boolean hasDriverName = assignedCrew != null && !TextUtils.isEmpty(assignedCrew.getDriverNameIfExists());
            return !driverCallEnabled && !operatorCallEnabled && !hasDriverName;
        }
        boolean driverCallEnabled = OrderController.getInstance().isCallDriverEnabled();
        boolean operatorCallEnabled = OrderController.getInstance().isCallOperatorEnabled();
        boolean crewCallEnabled = OrderController.getInstance().isCallDriverEnabled();
        return !driverCallEnabled && !operatorCallEnabled && !crewCallEnabled;
    }

    private void closeInfoDialog() {
        if (!isStopped) {
            // Only dismissed while the activity is not stopped, for the same fragment-manager
            // reason.
            BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "11e9bc96-88a1-459e-8f24-c670e6de1126");
        }
    }

    /**
     * Same forwarding as the auction background; the event is not consumed.
     */
    private boolean onCrewSelectionBackgroundTouch(View view, MotionEvent event) {
        animationStarter.handleTouch(mainMenuView, blackBackgroundView.getBlackBackground(), event);
        return false;
    }

    private void showPin() {
        pinView.show();
    }

    private void refreshStatusAndOrder() {
        crewController.updateState();
        refreshOrderState();
    }

    private void onHintClick(View view) {
        hideScheduledHint();
    }

    /**
     * False when there is no created order; only an existing order without a departure timezone
     * counts.
     */
    private boolean isTimezoneMissing() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null && order.getDepartureTimezone() == null;
    }

    private void logAuctionDriverListOpen() {
        AnalyticsTracker.getInstance().logEvent("on_auction_driver_list_open", new Bundle());
    }

    private void showLaunchErrorDialog() {
        new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.select_crew_activity_launch_type_error_dialog_msg)
                .setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg, () -> onLaunchErrorConfirmed(this))
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    /**
     * Runs only when the controller asks for a preliminary cost. Each order update is turned into
     * a new source, and the subscription is kept in disposables so it ends with the others. Errors
     * are only reported.
     */
    private void loadPreliminaryCost() {
        OrderController orderController = OrderController.getInstance();
        if (orderController.shouldLoadPreliminaryCost()) {
            Observable source = orderController.getUpdatedOrderSubject()
                    .flatMap(order -> buildUpdateOrderSource(orderController, (UpdatedOrder) order)).observeOn(AndroidSchedulers.mainThread());
            Consumer onInfo = info -> forwardPreliminaryInfo((OrderPreliminaryInfo) info);
            ErrorReporter reporter = ErrorReporter.getInstance();
            Disposable disposable = source.subscribe(onInfo, error -> reporter.report((Throwable) error));
            disposables.add(disposable);
        }
    }

    /**
     * Preliminary info is handed straight to ignorePreliminaryInfo and not used here.
     */
    public static void forwardPreliminaryInfo(OrderPreliminaryInfo info) {
        ignorePreliminaryInfo(info);
    }

    public static boolean forwardCrewErrorCheck(SelectCrewActivity activity, Throwable error) {
        return isCrewErrorHandler(activity, error);
    }

    public static void forwardTimerTick(Long tick) {
        onTimerTick(tick);
    }

    public static ObservableSource buildUpdateOrderSource(OrderController orderController, UpdatedOrder order) {
        return buildUpdateOrderObservable(orderController, order);
    }

    static OrderContentView getOrderContentView(SelectCrewActivity activity) {
        return activity.orderContentView;
    }

    /**
     * The factory may return null, in which case no map is placed and the touch layer is left
     * unconfigured.
     */
    private void setupMap() {
        AbstractOrderMapView fragment = new MapViewFactory().create(this, this);
        mapView = fragment;
        if (fragment != null) {
            replaceContainerView(R.id.select_crew_activity_map_container, fragment);
            touchableMapLayer.setListener(this);
            touchableMapLayer.setMapUserInteractionEnabled(true);
            boolean longPressable = DebugSettings.getInstance().isLongPressEnabled();
            touchableMapLayer.setLongPressable(longPressable);
            mapView.setShouldUseCoordinatesCorrection(true);
            if (isNoPanelOpen()) {
                int panelHeight = getBottomPanelHeight();
                // A panel height under 100 falls back to the peek height. For example, 40 gives
                // the peek height, while 300 is used as is.
                int bottomPadding = panelHeight < 100 ? getPeekHeight() : panelHeight;
                mapView.setBottomPadding(bottomPadding);
            }
        }
    }

    /**
     * Clears the icon and texts as well as hiding them, and moves both top buttons back to the
     * regular margin. Buttons without layout params keep their current position.
     */
    private void hideCombinedOrderViews() {
        bannerContainer.setVisibility(View.GONE);
        bannerIcon.setVisibility(View.GONE);
        bannerTitle.setVisibility(View.GONE);
        bannerSubtitle.setVisibility(View.GONE);
        bannerIcon.setImageDrawable(null);
        bannerTitle.setText(null);
        bannerSubtitle.setText(null);
        int margin = (int) getResources().getDimension(R.dimen.main_screen_buttons_margin);
        ViewGroup.MarginLayoutParams ordersParams = (ViewGroup.MarginLayoutParams) footerView.getLayoutParams();
        if (ordersParams != null) {
            ordersParams.topMargin = margin;
            footerView.setLayoutParams(ordersParams);
        }
        ViewGroup.MarginLayoutParams menuParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.menu_button).getLayoutParams();
        if (menuParams != null) {
            menuParams.topMargin = margin;
            findViewById(R.id.menu_button).setLayoutParams(menuParams);
        }
    }

    /**
     * The content is reset only when no created order exists.
     */
    private void resetContentIfNoOrder() {
        if (OrderController.getInstance().getActiveOrder() == null) {
            OrderContentView contentView = this.orderContentView;
            if (contentView != null) {
                contentView.hideDetailAndEditViews();
            }
        }
    }

    /**
     * Controls are restored before the error is reported.
     */
    private void onPriceError(Throwable error) {
        restoreControls();
        ErrorReporter.getInstance().report(error);
    }

    private void onAuctionSnackbarAction(View view) {
        auctionSnackbar.dismiss();
    }

    /**
     * True only when an uncreated order exists and has a selected crew.
     */
    private boolean hasSelectedCrew() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        return order != null && order.getSelectedCrew() != null;
    }

    private void logMyPriceEditAfterStart() {
        AnalyticsTracker.getInstance().logEvent("on_auction_myprice_edit_after_start", new Bundle());
    }

    /**
     * Confirming the dialog also hides the cancel panel if it is still visible.
     */
    private void showCancelOrderDialog() {
        CancelOrderDialog dialog = new CancelOrderDialog();
        dialog.setCancelable(true);
        dialog.setOnConfirmListener(() -> hideCancelPanelIfVisible());
        dialog.show(getSupportFragmentManager(), "ORDER_CANCEL_DIALOG_TAG");
    }

    /**
     * Waits 1000 ms before calling afterStartDelay. The wait is tracked in disposables, and errors
     * are only reported.
     */
    private void scheduleDelayedStart() {
        Completable timer = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Action onComplete = () -> afterStartDelay();
        ErrorReporter reporter = ErrorReporter.getInstance();
        Disposable disposable = timer.subscribe(onComplete, error -> reporter.report((Throwable) error));
        disposables.add(disposable);
    }

    public static Publisher forwardRetryHandler(SelectCrewActivity activity, Flowable errors) {
        return activity.withErrorTimeoutAndRetry(errors);
    }

    static ConstraintLayout getRootLayout(SelectCrewActivity activity) {
        return activity.rootLayout;
    }

    /**
     * The listener and init must come before attaching, so the view is ready when it is added.
     * Each order mode sets its own state and shows the view. Any other mode only attaches it,
     * leaving it unshown.
     */
    private void setupOrderContent() {
        orderContentView.setListener(this);
        orderContentView.initViews();
        updatePlaceHolders();
        showInContainer(bottomSheet, orderContentView);
        // A restored order starts by refreshing the existing order before switching to its update
        // state.
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            updateOrderOnStart();
            orderContentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.setVisibility(View.VISIBLE);
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            dispatchNextAction();
            orderContentView.setOrderState(CrewSelectionState.ORDER_AUTO_SEARCH);
            orderContentView.setVisibility(View.VISIBLE);
        } else if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            dispatchNextAction();
            orderContentView.setOrderState(CrewSelectionState.SELECTING_AVAILABLE_CREW);
            // The shadow is made fully visible only if the content already starts expanded.
            if (orderContentView.getAnimatingState().equals(ContainerState.EXPANDED)) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1.0F);
            }
            startCrewSelection();
            orderContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The hint views are animated out whenever the hint is flagged visible. The pending runnable,
     * handler and flag are cleared only when both the handler and the runnable are still set.
     */
    private void hideScheduledHint() {
        if (scheduledHintVisible) {
            LinkAnimations.animateVisibility(hintBackground, false, null);
            LinkAnimations.animateVisibility(hintTitle, false, null);
            LinkAnimations.animateVisibility(hintMessage, false, null);
            LinkAnimations.animateVisibility(hintButton, false, null);
            Handler handler = this.hintHandler;
            if (handler != null) {
                Runnable runnable = this.hintRunnable;
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                    this.hintHandler = null;
                    this.hintRunnable = null;
                    scheduledHintVisible = false;
                }
            }
        }
    }

    /**
     * Returns false, so the shadow never consumes the touch. While touchLocked is set, all events
     * are ignored.
     */
    private boolean onShadowTouch(View view, MotionEvent event) {
        if (event != null && !touchLocked) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                // Release and cancel both end in a click on the shadow view.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    overlayView.performClick();
                }
            } else {
                // On press, only the first matching case is handled, in this priority:
                // acceleration panel, cancel panel, open sub-panel with keyboard, editing, open
                // sub-panel, and finally collapsing the whole content.
                ChatViewDisplay.DisplayState displayState = accelerationSensor.getDisplayState();
                ChatViewDisplay.DisplayState visible = ChatViewDisplay.DisplayState.VISIBLE;
                if (displayState.equals(visible)) {
                    hideAccelerationPanel();
                } else if (cancelPanel.getDisplayState().equals(visible)) {
                    hideCancelPanel(false);
                } else if (orderContentView.isDetailEdit() && orderContentView.isEditing()) {
                    animateOrderState(buildAnimationParams(null), null);
                } else if (orderContentView.isEditing()) {
                    doneButtonClicked = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.onEditFinished();
                } else if (orderContentView.isDetailEdit()) {
                    dragOrderPanel(buildAnimationParams(null), null);
                } else {
                    collapseOrderContent(() -> resetContentIfNoOrder());
                }
            }
        }
        return false;
    }

    /**
     * Alpha is reset to 1 on the hidden views, so they are fully opaque when made visible again
     * later.
     */
    private void switchToChat() {
        View contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setAlpha(1.0F);
            this.orderContentView.setVisibility(View.GONE);
        }
        View statusView = this.crewController;
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
            this.crewController.setAlpha(1.0F);
        }
        View container = bottomSheet;
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        ChatView chat = this.chatView;
        if (chat != null) {
            chat.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
        }
    }

    private void onPriceLoaded(Double price) {
        OrderStatusView statusView = this.crewController;
        if (statusView != null) {
            statusView.hideLoading();
        }
        applyPrice(price);
    }

    private void onCrewSnackbarAction(View view) {
        crewSnackbar.dismiss();
    }

    /**
     * A missing crew type defaults to showing the estimate.
     */
    private boolean shouldShowEstimate(CrewType type) {
        if (type == null) {
            return true;
        }
        return !type.isEstimateIsFinal();
    }

    private void logAutoSearchOpen() {
        AnalyticsTracker.getInstance().logEvent("on_auto_search_open", new Bundle());
    }

    /**
     * Mirror of the hide path: fills the icon, title and sum, and moves both top buttons down to
     * the combined-order margin.
     */
    private void showCombinedOrderViews() {
        bannerContainer.setVisibility(View.VISIBLE);
        bannerIcon.setVisibility(View.VISIBLE);
        bannerTitle.setVisibility(View.VISIBLE);
        bannerSubtitle.setVisibility(View.VISIBLE);
        Drawable icon = BitmapUtils.getDrawableWithColor(this, R.drawable.ic_combined, R.color.accent_button_text_color);
        bannerIcon.setImageDrawable(icon);
        bannerTitle.setText(getOrderTitle());
        bannerSubtitle.setText(getTotalSumText());
        int margin = (int) getResources().getDimension(R.dimen.select_crew_combined_order_margin_margin);
        ViewGroup.MarginLayoutParams ordersParams = (ViewGroup.MarginLayoutParams) footerView.getLayoutParams();
        if (ordersParams != null) {
            ordersParams.topMargin = margin;
            footerView.setLayoutParams(ordersParams);
        }
        ViewGroup.MarginLayoutParams menuParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.menu_button).getLayoutParams();
        if (menuParams != null) {
            menuParams.topMargin = margin;
            findViewById(R.id.menu_button).setLayoutParams(menuParams);
        }
    }

    /**
     * Same pattern as the crew subscription: dispose once, then clear so repeated calls do
     * nothing.
     */
    private void disposeTimerSubscription() {
        Disposable disposable = this.timerDisposable;
        if (disposable != null) {
            disposable.dispose();
            this.timerDisposable = null;
        }
    }

    public static TaxophoneTimeZone resolveTimeZone(OrderController orderController, TaxophoneTimeZone zone) {
        return adjustTimeZone(orderController, zone);
    }

    public static void forwardCancelError(SelectCrewActivity activity, Throwable error) {
        activity.handleCancelOrderError(error);
    }

    public static boolean checkIgnorableError(SelectCrewActivity activity, Throwable error) {
        return isIgnorableError(activity, error);
    }

    static int getPanelHeight(SelectCrewActivity activity) {
        return activity.panelHeight;
    }

    /**
     * The title is capped at the screen width divided by 2.75, for example 1080 / 2.75 gives 392
     * px after truncation.
     */
    private void setupOrdersButton() {
        footerView.findViewById(R.id.orders_clickable).setOnClickListener(view -> onOrdersButtonClick(view));
        // The counter starts at 0 until it is updated.
        updateOrdersCounter(0);
        updateOrdersButton();
        TextView title = findViewById(R.id.orders_title);
        title.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        title.setText(R.string.orders_button_title);
    }

    private void hideSavedHint() {
        if (savedHintVisible) {
            OrderController.getInstance().clearOrderNotifications();
            LinkAnimations.animateVisibility(hintBackground, false, null);
            LinkAnimations.animateVisibility(hintTitle, false, null);
            LinkAnimations.animateVisibility(hintMessage, false, null);
            LinkAnimations.animateVisibility(hintButton, false, null);
        }
    }

    /**
     * Consumes every event by returning true, even when dragging is not allowed, so touches on the
     * panel never reach views underneath. The keyboard is hidden once per gesture, on the first
     * move. On up or cancel, the helper is released before the final point is fed in. dragAllowed
     * and panelDragStarted are reset there and on down, so they never carry over into the next
     * gesture.
     */
    private boolean onMapTouch(View view, MotionEvent event) {
        if (canDragPanel() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragAllowed = true;
                    animationHelper.handleDrag(buildAnimationParams(event), this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!panelDragStarted) {
                        panelDragStarted = true;
                        hideKeyboard(orderContentView);
                    }
                    // Movement is forwarded only while the panel can still expand or collapse;
                    // otherwise the move is dropped but the touch handler below still sees it.
                    if (dragAllowed && (canExpandPanel(true) || canCollapsePanel(true))) {
                        animationHelper.handleDrag(buildAnimationParams(event), this);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragAllowed = true;
                    panelDragStarted = false;
                    animationHelper.release(bottomSheet);
                    animationHelper.handleDrag(buildAnimationParams(event), this);
                    break;
                default:
                    break;
            }
            crewListener.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Alpha is restored to 1 so a view faded out earlier reappears fully; the cancel panel is
     * hidden at the same time.
     */
    private void switchToCrewSelection() {
        View selectionView = this.blackBackgroundView;
        if (selectionView != null) {
            selectionView.setVisibility(View.VISIBLE);
            this.blackBackgroundView.setAlpha(1.0F);
        }
        View container = this.orderContainer;
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
        CancelPanelView panel = this.cancelPanel;
        if (panel != null) {
            panel.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        }
    }

    /**
     * Loading is stopped and controls restored before reporting, so the screen does not stay
     * blocked after a failed update.
     */
    private void onPriceUpdateError(Throwable error) {
        OrderStatusView statusView = this.crewController;
        if (statusView != null) {
            statusView.hideLoading();
        }
        restoreControls();
        ErrorReporter.getInstance().report(error);
    }

    /**
     * The pending flag is cleared only after the auction state has been updated.
     */
    private void finishAuctionUpdate() {
        updateAuctionState();
        auctionUpdatePending = false;
    }

    /**
     * The crew subscription is disposed first, so no further crew updates arrive after the outcome
     * is known. The accepted crew is written onto the created order before the state change, so
     * later steps see stage "crew_assigned".
     */
    private void onCrewAccepted(boolean accepted) {
        Disposable disposable = crewDisposable;
        if (disposable != null) {
            disposable.dispose();
            crewDisposable = null;
        }
        hideAuctionViews();
        CrewInfo acceptedCrew = blackBackgroundView.getAcceptedCrew();
        if (acceptedCrew != null) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if (order != null) {
                                order.setAssignedCrew(acceptedCrew);
            }
        }
        // A rejected outcome leaves the order untouched apart from the hidden auction views and
        // only shows the failure dialog.
        if (accepted) {
            setCrewSelectionState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            onCrewAssigned();
            OrderContentView contentView = this.orderContentView;
            if (contentView != null) {
                contentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
            }
            updateOrderPanels();
            prepareOrderAnimation(null);
        } else {
            new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.auction_fail_dialog_msg)
                    .setPositiveButton(R.string.app_error_dialog_btn, null).setCancelable(true).show(AlertDialogs.AlertDialogBuilder.defaultStyle());
        }
    }

    private void logAccelerateButtonClick() {
        AnalyticsTracker.getInstance().logEvent("on_accelerate_btn_click", new Bundle());
    }

    private void askToRetry() {
        showRetryDialog(new RetryDialog.Listener() {
            @Override
            public void onRetry() {
                SelectCrewActivity.this.onRetryConfirmed();
            }

            @Override
            public void onCancel() {
                SelectCrewActivity.this.onRetryDeclined();
            }
        });
    }

    /**
     * Values of 0 or below are ignored entirely, and the crew subscription is kept in that case.
     * For a positive value, it is disposed before the request so it stops while the order is being
     * accelerated.
     */
    private void applyAcceleration() {
        double value = mainMenuView.getValue();
        if (value > 0.0) {
            Disposable disposable = crewDisposable;
            if (disposable != null) {
                disposable.dispose();
                crewDisposable = null;
            }
            Disposable accelerationDisposable = OrderController.getInstance().accelerateOrder(value).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onAccelerationResult(this, (UpdatedOrder.UpdateResult) result),
                    error -> onAccelerationError(this, (Throwable) error));
            disposables.add(accelerationDisposable);
        }
    }

    public static void forwardBooleanResult(SelectCrewActivity activity, Boolean result) {
        activity.onBooleanResult(result);
    }

    static void setPanelPosition(SelectCrewActivity activity, int position) {
        activity.panelPosition = position;
    }

    /**
     * The crew panel always gets its listener, but it is placed on screen only for new orders.
     */
    private void setupCrewPanel() {
        crewPanel.setListener(this);
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            replaceContainerView(R.id.select_crew_activity_bottom_container, crewPanel);
        }
    }

    /**
     * Also cancels the first timer when the timer hint is hidden.
     */
    private void hideTimerHint() {
        if (timerHintVisible) {
            LinkAnimations.animateVisibility(hintBackground, false, null);
            LinkAnimations.animateVisibility(hintTitle, false, null);
            LinkAnimations.animateVisibility(hintMessage, false, null);
            LinkAnimations.animateVisibility(hintButton, false, null);
            cancelFirstTimer();
        }
    }

    /**
     * Routes one touch event between the main layer and the child views, and always returns false
     * so this listener never consumes the event. When chat cannot be shown, every non-null event
     * goes straight to the children and no gesture state is kept.
     */
    private boolean handleMapTouch(View v, MotionEvent event) {
        if (canShowChat() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The start point is saved here for isSwipeGesture, which checks it again when
                    // the finger is lifted.
                    collapsedHeight = event.getRawY();
                    downX = event.getRawX();
                    dispatchTouchToMainLayer(event);
                    dispatchTouchToChildren(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dispatchTouchToMainLayer(event);
                    // The main layer always gets the release, but the children get it only if they
                    // were already receiving this gesture's moves or the whole gesture counts as a
                    // swipe.
                    if (isCrewListVisible || isSwipeGesture(event.getRawY(), event.getRawX())) {
                        dispatchTouchToChildren(event);
                    }
                    detectionState = SwipeDetector.SwipeDirection.NOT_DETECTED;
                    isCrewListVisible = false;
                    // -1 marks that no gesture is in progress. The start coordinates are raw
                    // screen values taken on ACTION_DOWN.
                    collapsedHeight = -1;
                    downX = -1;
                    gestureHandled = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isDetectionActive()) {
                        if (isSheetMoving()) {
                            if (isSheetExpandable(false) || isAutoSearchActive(false)) {
                                if (!gestureHandled) {
                                    dispatchTouchToMainLayer(event);
                                }
                            } else if ((detectionState == SwipeDetector.SwipeDirection.UP && canSwipeUp) || (detectionState == SwipeDetector.SwipeDirection.DOWN && canSwipeDown)) {
                                // Once the children take a move, gestureHandled stays true until
                                // the gesture ends, so the main layer gets no further moves from
                                // this gesture.
                                gestureHandled = true;
                                dispatchTouchToChildren(event);
                                isCrewListVisible = true;
                            }
                        } else {
                            dispatchTouchToChildren(event);
                            isCrewListVisible = true;
                        }
                    }
                    break;
            }
            // The direction detector sees each event only after it has been routed, so anything it
            // updates affects routing from the next event on.
            crewListener.onTouchEvent(event);
        } else {
            if (event != null) {
                dispatchTouchToChildren(event);
            }
        }
        return false;
    }

    private void resetOrderViews() {
        // The offers view is brought back fully opaque in case an earlier fade left it partly
        // transparent.
        if (blackBackgroundView != null) {
            blackBackgroundView.setVisibility(View.VISIBLE);
            blackBackgroundView.setAlpha(1f);
        }
        if (orderContentView != null) {
            orderContentView.hideDetailAndEditViews();
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            orderContentView.refreshViews();
        }
    }

    // Throws when the state is not accepted by the order controller
    private static boolean isOrderStateValid(OrderForStateResponse response) {
        // A caller gets true or an exception, never false.
        try {
            if (!OrderController.getInstance().isValidState(response.getState())) {
                throw new Exception();
            }
            return true;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private void onHideDetailsClick(View view) {
        hideCrewInfo();
    }

    private void logCallEvent() {
        AnalyticsTracker.getInstance().logEvent("on_call", new Bundle());
    }

    private void showCrewDeclinedDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.order_state_crew_declined)
                .setPositiveButton(R.string.app_ok, () -> updateSheetState())
                .setCancelable(true)
                .setOnDismiss(() -> updateSheetState())
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    /**
     * The chat view opens by itself only when the badge goes from empty to a positive count, that
     * is, on the first unread message. Later increases only change the number. With chat disabled,
     * the badge is cleared as if the count were zero.
     */
    private void updateMessageCount(boolean autoReset) {
        if (crewController != null) {
            if (OrderController.getInstance().isChatEnabled()) {
                int unreadMsgCount = getUnreadMessageCount(autoReset);
                if (unreadMsgCount > 0) {
                    if (crewController.getMsgCount().getText() == null || crewController.getMsgCount().getText().toString().isEmpty()) {
                        if (chatView != null && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
                            this.showChatView();
                        }
                    }
                    crewController.getMsgCount().setText(String.valueOf(unreadMsgCount));
                    crewController.getMsgCount().setVisibility(View.VISIBLE);
                    startCountdownTimer();
                } else {
                    crewController.getMsgCount().setText(null);
                    // INVISIBLE rather than GONE keeps the badge's space, so the layout does not
                    // shift when messages arrive.
                    crewController.getMsgCount().setVisibility(View.INVISIBLE);
                    resetProgressBadge();
                }
            } else {
                crewController.getMsgCount().setText(null);
                crewController.getMsgCount().setVisibility(View.INVISIBLE);
                resetProgressBadge();
            }
        }
    }

    /**
     * Passes the value through unchanged while toggling the badge style as a side effect.
     */
    public static Long toggleCounterStyle(SelectCrewActivity activity, Long value) {
        return activity.updateMessageCountStyle(value);
    }

    public static Completable reloadOrderStateFor(OrderForStateResponse response) {
        return reloadOrderState(response);
    }

    public static void deliverCrews(SelectCrewActivity activity, List list) {
        activity.onCrewsLoaded(list);
    }

    static void setDetectionState(SelectCrewActivity selectCrewActivity, SwipeDetector.SwipeDirection direction) {
        selectCrewActivity.detectionState = direction;
    }

    private void setupOrderMode() {
        crewController.setListener(this);
        // Only the restore and auto-search modes start any work. In every mode, the views are set
        // up after the bottom view and selection state and before the process starts. Any other
        // mode only registers the listener.
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            replaceContainerView(R.id.select_crew_activity_bottom_container, crewController);
            setCrewSelectionState(CrewState.RESTORE_EXISTING_ORDER);
            setupOrderContent();
            restoreExistingOrder();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            replaceContainerView(R.id.select_crew_activity_bottom_container, crewController);
            setCrewSelectionState(CrewState.AUTO_SEARCH);
            setupOrderContent();
            startAutoSearch();
        }
    }

    private void hidePhoto() {
        LinkAnimations.animateVisibility(imageContainer, false, null);
        LinkAnimations.animateVisibility(closeIcon, false, null);
        LinkAnimations.animateVisibility(progressBar, false, null);
        LinkAnimations.animateVisibility(photoView, false, () -> onPhotoHidden());
    }

    private void onAuctionResult(AuctionRequestParam auctionRequestParam, Boolean isSuccess) {
        // The offers view is reset for the auctioned crew only on success, but onAuctionFinished
        // runs either way.
        if (isSuccess) {
            blackBackgroundView.resetView(auctionRequestParam.getCrewId());
        }
        onAuctionFinished(isSuccess);
    }

    private void applyCornerRadius() {
        int radius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        SheetAnimator.animateCornerRadius(draggableContainer, radius);
        // The flag records that the rounded corners have been requested, even while the animation
        // is still running.
        cornerRadiusApplied = true;
    }

    private static OrderForStateResponse logOrderStateResponse(OrderForStateResponse response) {
        AnalyticsTracker.getInstance().logEvent("on_order_state", new Bundle());
        return response;
    }

    private void notifyOrderState(CrewState orderState) {
        onOrderStateUpdated(orderState);
    }

    private void removeMainMenuView() {
        bottomSheet.removeView(mainMenuView);
        blackBackgroundView.getBlackBackground().setVisibility(View.GONE);
        bottomSheet.setInterceptable(true);
        footerButton.setVisibility(View.GONE);
        crewController.hideFlap();
        // The release is posted to the view's queue, so it runs after this method has removed the
        // view and restored the crew panel.
        mainMenuView.post(() -> onMainMenuPosted());
    }

    private void logCrewAssignedEvent() {
        AnalyticsTracker.getInstance().logEvent("on_status_crew_assigned", new Bundle());
        AnalyticsEvents.trackOrderStatus();
    }

    private void showCancelUnavailableDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.dialog_about_unable_to_cancel_order_msg)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    private void updateChatIcon(boolean autoReset) {
        // With chat disabled, the icon is left as it is rather than reset.
        if (!OrderController.getInstance().isChatEnabled()) {
            return;
        }

        Drawable drawableWithoutCounter = BitmapUtils.getDrawable(this, R.drawable.ic_chat_without_counter);
        Drawable drawableWithCounter = BitmapUtils.getDrawable(this, R.drawable.ic_chat_with_counter);

        if (getUnreadMessageCount(autoReset) > 0) {
            if (crewController != null) {
                crewController.setChatButtonIcon(drawableWithCounter);
            }
        } else {
            if (crewController != null) {
                crewController.setChatButtonIcon(drawableWithoutCounter);
            }
        }
    }

    public static void validateOrder(SelectCrewActivity activity, OrderPreliminaryInfo info)
            throws ValidationException {
        activity.checkOrderCanBeCreated(info);
    }

    public static void deliverPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.applyPreliminaryInfo(info);
    }

    static void setCrewCount(SelectCrewActivity selectCrewActivity, int count) {
        selectCrewActivity.crewCount = count;
    }

    /**
     * Does nothing unless the payment method uses a card and an order is active. The work runs on
     * the IO scheduler and the result comes back on the main thread.
     */
    private void loadCardPayment() {
        PaymentCoordinator paymentInterface = PaymentCoordinator.getInstance();
        if (!paymentInterface.getPaymentOptions().useCard()) {
            return;
        }
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder == null)
            return;

        Disposable disposable = paymentInterface.getCardPayment(activeOrder, true)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(payment -> onCardPaymentReceived(this, (CardPayment) payment),
                        error -> onCardPaymentError(this, (Throwable) error));

        // This goes into its own bag so card payment requests can be disposed of without touching
        // the other subscriptions.
        cardPaymentDisposables.add(disposable);
    }

    private void hideFooter() {
        findViewById(R.id.footer_divider).setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
    }

    private void hidePlaceholder() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void onMainMenuPosted() {
        mainMenuView.release();
    }

    private static Completable reloadOrderState(OrderForStateResponse response) {
        return OrderController.getInstance().refreshOrders();
    }

    private void onRetryClick(View view) {
        collapseOrderContent();
    }

    private void showAuctionError(Throwable error) {
        showMessage(R.string.auction_request_error);
        // A null error shows the message but sends nothing to the error reporter.
        if (error != null) {
            ErrorReporter.getInstance().report(error);
        }
        scheduleDelayedUpdate();
    }

    private void logCrewAtPlaceEvent() {
        AnalyticsTracker.getInstance().logEvent("on_status_crew_at_place", new Bundle());
        AnalyticsEvents.trackOrderStatus();
    }

    private void showCreateOrderError() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_error_message)
                .setPositiveButton(R.string.app_ok, this::onCreateErrorDismissed)
                .setOnDismiss(this::onCreateErrorDismissed)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    /**
     * The choice is worked out only while it is UNKNOWN, so later calls reuse the first answer
     * even if the settings change. The unavailable view is shown again on every call while the
     * choice is UNAVAILABLE.
     */
    private void updateCrewsChoice() {
        if (crewsChoice == CrewsChoice.UNKNOWN) {
            AppSettings settings = AppSettings.getInstance();
            boolean isCrewsAvailable = isCrewSelectionAllowed() && OrderController.getInstance().isCrewListEnabled();
            crewsChoice = isCrewsAvailable ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }

        if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            showCrewsUnavailable();
        }
    }

    public static Single requestGpayPayment(String s, GpayTransaction transaction) {
        return loadGpayPayment(s, transaction);
    }

    static void setBottomContainerHeight(SelectCrewActivity selectCrewActivity, int height) {
        selectCrewActivity.bottomContainerHeight = height;
    }

    private void loadClientInfo(ClientInfo clientInfo) {
        Disposable disposable = DistanceSettings.getInstance().requestCallBack(clientInfo.getId())
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(() -> onClientInfoLoaded(), error -> onClientInfoError(this, (Throwable) error));

        disposables.add(disposable);
    }

    private void showPlaceholder() {
        orderContainer.setVisibility(View.GONE);
        bottomSheet.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        draggableContainer.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
    }

    private void showOrderViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }
        if (crewController != null) {
            // The panel becomes visible but stays fully transparent until something raises its
            // alpha.
            crewController.setAlpha(0f);
            crewController.setVisibility(View.VISIBLE);
        }
        if (orderContainer != null) {
            orderContainer.setVisibility(View.VISIBLE);
        }
        applyMapPadding();
    }

    private static Single getDeviceInfoSingle(String orderId, GpayTransaction transaction) {
        return PaymentCoordinator.getInstance().loadDeviceInfo(orderId);
    }

    /**
     * Nothing happens when the callback is null. Delivery and bus crew types are marked available
     * again once the order is completed.
     */
    private void onOrderCompleted(Runnable callback, long cardId) {
        if (callback != null) {
            disposeCrewSubscription();
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            if (type != null) {
                if (type.isDeliveryType() || type.isBusType()) {
                    CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                }
            }
            if (orderContentView != null) {
                orderContentView.releaseResources();
                orderContentView.setVisibility(View.INVISIBLE);
                orderContentView.hideDetailAndEditViews();
            }
            if (crewController != null)
                crewController.setVisibility(View.INVISIBLE);

            callback.run();
            logOrderCancel();
            // Only a positive card id refers to a stored card. A value of 0 or a negative value
            // clears nothing.
            if (cardId > 0) {
                PaymentCoordinator.getInstance().clearCardById(String.valueOf(cardId));
            }
            PaymentCoordinator.getInstance().updateDeviceInfo(null);
            // Clearing the remembered state means the next state that arrives is treated as new.
            lastOrderState = null;
        }
    }

    private void onOrderStateChanged(CrewState orderState) {
        onOrderStateUpdated(orderState);
    }

    private void logCrewOnTheWayEvent() {
        AnalyticsTracker.getInstance().logEvent("on_status_crew_on_the_way", new Bundle());
        AnalyticsEvents.trackOrderStatus();
    }

    private void showCreateOrderDataError() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_data_error_message)
                .setPositiveButton(R.string.app_ok, this::onCreateErrorDismissed)
                .setOnDismiss(this::onCreateErrorDismissed)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    /**
     * The flag is set before the null checks, so it records an attempt even when no listener gets
     * registered.
     */
    private void setupLayoutListeners() {
        layoutListenersAdded = true;
        if (mapView != null && crewController != null && orderContentView != null) {
            // Высота нижней шторки
            ViewTreeObserver treeObserver = bottomSheet.getViewTreeObserver();
            if (treeObserver.isAlive()) {
                treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Each listener removes itself on the first layout pass, so it runs only
                        // once per registration.
                        getBottomSheet(SelectCrewActivity.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (getBottomSheet(SelectCrewActivity.this).getMeasuredHeight() != 0) {
                            // The bottom sheet height is stored through setCrewCount. Map padding
                            // is set only when that value and the crew position are both positive,
                            // the map exists and no panel is open.
                            setCrewCount(SelectCrewActivity.this, getBottomSheet(SelectCrewActivity.this).getMeasuredHeight());
                        } else {
                            // If the sheet has not been laid out yet, measure(0, 0) measures it
                            // with UNSPECIFIED specs so it reports its natural height instead of
                            // zero.
                            getBottomSheet(SelectCrewActivity.this).measure(0, 0);
                            setCrewCount(SelectCrewActivity.this, getBottomSheet(SelectCrewActivity.this).getMeasuredHeight());
                        }

                        if (getCrewCount(SelectCrewActivity.this) > 0
                                && getCrewPosition(SelectCrewActivity.this) > 0
                                && getMapView(SelectCrewActivity.this) != null
                                && noPanelOpen(SelectCrewActivity.this)) {
                            getMapView(SelectCrewActivity.this).setBottomPadding(getMapBottomPadding(SelectCrewActivity.this));
                        }
                    }
                });
            }

            // Высота контента по заказу
            ViewTreeObserver treeObserver1 = orderContainer.getViewTreeObserver();
            if (treeObserver1.isAlive()) {
                treeObserver1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getOrderContainer(SelectCrewActivity.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Unlike the sheet listener, this one does not force a measure. A zero
                        // height leaves the stored value and the map padding unchanged.
                        if (getOrderContainer(SelectCrewActivity.this).getMeasuredHeight() != 0) {
                            setPendingIndex(SelectCrewActivity.this, getOrderContainer(SelectCrewActivity.this).getMeasuredHeight());

                            if (getCrewCount(SelectCrewActivity.this) > 0
                                    && getCrewPosition(SelectCrewActivity.this) > 0
                                    && getMapView(SelectCrewActivity.this) != null
                                    && noPanelOpen(SelectCrewActivity.this)) {
                                getMapView(SelectCrewActivity.this).setBottomPadding(getMapBottomPadding(SelectCrewActivity.this));
                            }
                        }
                    }
                });
            }
        }
    }

    static boolean noPanelOpen(SelectCrewActivity selectCrewActivity) {
        return selectCrewActivity.isNoPanelOpen();
    }

    private void loadOrderState() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        // With no active order, -1 is still passed on as the order id.
        long orderId = activeOrder != null ? activeOrder.getOrderId() : -1;

        Disposable rejectDisposable = OrderController.getInstance().rejectOrderAsync(orderId)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(() -> onOrderStateLoaded(), error -> onOrderStateFailed(this, (Throwable) error));
        disposables.add(rejectDisposable);
    }

    private void hideFundsFilling() {
        fundsFillingContainer.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingMessage.setVisibility(View.GONE);
    }

    private void hideAccelerationSensor() {
        accelerationSensor.setVisibility(View.GONE);
    }

    private Single getCurrentTransactionResult(DeviceInfo deviceInfo) {
        return loadPreliminaryInfo();
    }

    /**
     * A CancelOrderException shows the unable-to-cancel dialog and is not passed to the callback.
     * Every other error goes to the callback. The error is reported in both cases.
     */
    private void onCancelOrderError(StatusErrorCallback callback, Throwable error) {
        lastOrderState = null;
        ErrorReporter.getInstance().report(error);
        if (error instanceof CancelOrderException) {
            showCancelOrderDialog();
            return;
        }
        if (callback != null) {
            callback.onError(error);
        }
    }

    /**
     * Each call applies the current style and then flips the flag. whiteCountStyle starts true, so
     * the first call shows the white background and the styles alternate after that. The argument
     * is returned unchanged.
     */
    private Long updateMessageCountStyle(Long aLong) {
        if (whiteCountStyle) {
            int color = ContextCompat.getColor(this, R.color.accent);
            crewController.getMsgCount().setTextColor(color);
            crewController.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background_white);
        } else {
            int color = ContextCompat.getColor(this, R.color.white);
            crewController.getMsgCount().setTextColor(color);
            crewController.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
        whiteCountStyle = !whiteCountStyle;
        return aLong;
    }

    private void onAuctionFinished(boolean wasSuccess) {
        if (!wasSuccess) {
            showAuctionError(null);
        }
        scheduleDelayedUpdate();
    }

    private void logDriverCallEvent() {
        AnalyticsTracker.getInstance().logEvent("on_driver_call", new Bundle());
    }

    // Shows the error overlay and hides it again after 10 seconds
    private void showOrderStateError() {
        // The overlay is considered only when the crew state has changed, no cancel or close is
        // running, and the new state is neither aborted nor canceled.
        if (!shouldSkipErrorOverlay() && currentCrewState != previousCrewState
                && !orderContentView.isOrderUpdateInProgress() && !orderContentView.isOrderUpdateInProgress()
                && !currentCrewState.equals(CrewState.ORDER_ABORTED)
                && !currentCrewState.equals(CrewState.ORDER_CANCELED)) {
            errorTitle.setText(R.string.dialog_alert_title);
            penaltyMessage.setText(getErrorMessage());
            errorButton.setText(R.string.app_error_dialog_btn);
            errorButton.setOnClickListener(view -> onErrorButtonClick(view));
            // The texts are refreshed on every qualifying call, but the animation, stopping state
            // updates and the timer happen only once while errorShown is set. Without this guard,
            // each call would stack another delayed collapse.
            if (!errorShown) {
                errorShown = true;
                LinkAnimations.animateVisibility(errorOverlay, true, null);
                LinkAnimations.animateVisibility(errorTitle, true, null);
                LinkAnimations.animateVisibility(penaltyMessage, true, null);
                LinkAnimations.animateVisibility(errorButton, true, null);
                OrderController.getInstance().clearDisposables();
                // A no-argument Handler binds to the looper of the calling thread, so this must
                // run on the main thread.
                hintHandler = new Handler();
                // The runnable is also kept in pendingRunnable so the delayed collapse can be
                // found again. 10000L is in milliseconds, so 10 s.
                Runnable runnable = pendingRunnable = () -> collapseOrderContent();
                hintHandler.postDelayed(runnable, 10000L);
            }
        }
    }

    // Any positive cost difference fails the check. Zero or a negative difference passes.
    private void checkPreliminaryInfo(OrderPreliminaryInfo info) throws ValidationException {
        double cost = getCostDifference();
        if (cost > 0) {
            throw new ValidationException();
        }
    }

    private void initOrderSheetView()
    {
        blackBackgroundView = new BlackBackgroundView(this);
        blackBackgroundView.setListener(this);
    }

    // The acceleration reset runs before the null check, so it still happens for a null order or
    // state.
    private void applyOrderState(CreatedOrder order) {
        if (needsCrewReset) {
            needsCrewReset = false;
            accelerationSensor.stopAcceleration();
            crewController.updateAccelerationButton();
        }

        // With no order or no state, nothing changes and no state is logged.
        if (order == null || order.getState() == null) return;

        String state = order.getState();

        // Terminal states such as aborted, calc_completed, finished and pay_type_defined only
        // refresh the UI on entry. The other states re-run updateUiForState on every update. An
        // unknown state leaves currentCrewState as it was, but it is still logged.
        switch (state) {
            case "aborted": {
                if (!currentCrewState.equals(CrewState.ORDER_ABORTED)) {
                    setCrewSelectionState(CrewState.ORDER_ABORTED);
                    updateUiForState();
                }
                break;
            }

            case "calc_completed": {
                if (!currentCrewState.equals(CrewState.ORDER_CALCULATION_COMPLETED)) {
                    setCrewSelectionState(CrewState.ORDER_CALCULATION_COMPLETED);
                    updateUiForState();
                }
                break;
            }

            // A fresh order also clears the finishing flag, so the finishing sequence can run
            // again later.
            case "new":
                setCrewSelectionState(CrewState.NEW);
                finishing = false;
                updateUiForState();
                break;

            case "in_queue":
                setCrewSelectionState(CrewState.IN_QUEUE);
                updateUiForState();
                break;

            // Only the order owner is offered the crew. Other viewers see the order as NEW.
            case "waiting_confirm": {
                if (isCurrentUserOrderOwner()) {
                    setCrewSelectionState(CrewState.CREW_AVAILABLE);
                } else {
                    setCrewSelectionState(CrewState.NEW);
                }
                updateUiForState();
                break;
            }

            case "driver_refused": {
                if (isCurrentUserOrderOwner()) {
                    setCrewSelectionState(CrewState.CREW_UNAVAILABLE);
                } else {
                    setCrewSelectionState(CrewState.NEW);
                }
                updateUiForState();
                break;
            }

            case "finished": {
                if (!currentCrewState.equals(CrewState.TRIP_COMPLETED)) {
                    setCrewSelectionState(CrewState.TRIP_COMPLETED);
                    updateUiForState();
                }
                break;
            }

            // The status events are logged once, as the order reaches their state.
            case "crew_assigned":
                if (!currentCrewState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                    logCrewAssignedEvent();
                }
                setCrewSelectionState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                updateUiForState();
                break;

            case "client_inside":
                if (!currentCrewState.equals(CrewState.CREW_IS_ON_THE_WAY)) {
                    logCrewOnTheWayEvent();
                }
                setCrewSelectionState(CrewState.CREW_IS_ON_THE_WAY);
                updateUiForState();
                break;

            case "crew_at_place":
                if (!currentCrewState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                    logCrewAtPlaceEvent();
                }
                setCrewSelectionState(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                updateUiForState();
                break;

            case "pay_type_defined":
                if (!currentCrewState.equals(CrewState.PAY_TYPE_DEFINED)) {
                    setCrewSelectionState(CrewState.PAY_TYPE_DEFINED);
                    updateUiForState();
                }
                break;

            case "moving_to_source_address":
                setCrewSelectionState(CrewState.MOVING_TO_SOURCE_ADDRESS);
                updateUiForState();
                break;

            case "waiting_hold":
                setCrewSelectionState(CrewState.ORDER_STATE_WAITING_HOLD);
                updateUiForState();
                break;
        }

        currentCrewState.name();
        // This logs the resulting state even when the switch changed nothing.
        ErrorReporter.getInstance().log(getClass(), "CREW_STATE", currentCrewState.name());
    }

    // Static bridge to the auction request result handler
    public static void callHandleAuctionRequestResult(SelectCrewActivity activity, AuctionRequestParam param, Boolean result) {
        activity.handleAuctionRequestResult(param, result);
    }

    static void accessScheduleDelayedUpdate(SelectCrewActivity activity) {
        activity.scheduleDelayedUpdate();
    }

    private void initLayoutAndAnimators() {

        // The listener removes itself first, so attach runs once, on the first layout pass, when
        // rootLayout has its size. animatorController is assigned below, before that pass runs.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SelectCrewActivity.accessRootLayout(SelectCrewActivity.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SelectCrewActivity.accessAnimatorController(SelectCrewActivity.this).attach(SelectCrewActivity.accessRootLayout(SelectCrewActivity.this));
            }
        });

        animatorController = new ComplexAnimatorController(this);
        animationQueueRunner = new AnimationQueueRunner();

        animationHelper = new SheetAnimator(this);

    }

    // After 1000 ms, createOrder runs. The handle is kept both in the field and in the shared
    // container.
    private void scheduleDelayedUpdate() {
        delayedUpdateDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::createOrder);
        disposables.add(delayedUpdateDisposable);
    }

    // The callback is only deferred for waits of 1 to 60 seconds. A wait of 45 runs
    // onPhoneCallBackWaitClosed after 45 s. A wait of null, 0, a negative number or 90 instead
    // clears the stored data for that type right away and re-enables the driver call.
    private void scheduleCallBack(PhoneCallBackWaitDialog.Type type) {
        Long seconds = getWaitSeconds();
        if (seconds != null && seconds > 0 && seconds <= 60) {
            Disposable disposable = Completable.timer(seconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> onPhoneCallBackWaitClosed(type));
            disposables.add(disposable);
        } else {
            if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
                app.vtm.VtmGroupManager.getInstance().clearStoredVtmData();
            } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER) {
                app.vtm.VtmGroupManager.getInstance().clearStoredGeoData();
            }
            crewController.enableDriverCall();
        }
    }

    private void initAccelerationView() {
        accelerationSensor = new OrderStatusPanel(this);
        accelerationSensor.setAccelerationCompletedListener(this);
    }

    private void requestDriverCall() {
        crewController.disableDriverCall();
        updateCallButtons();
    }

    // Discards the value.
    private static void consumeLong(Long ignored) {
    }

    private void logOrderCancel() {
        if (lastOrderState != null && !lastOrderState.isEmpty()) {
            Bundle parameters = new Bundle();
            parameters.putString("order_state", lastOrderState);
            AnalyticsTracker.getInstance().logEvent("on_order_cancel", parameters);
        }
    }

    private void logMovingToSourceEvent() {
        AnalyticsTracker.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
    }

    private void showHoldConfirmWaitDialog() {
        new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessage(R.string.select_crew_status_view_hold_confirm_wait)
                .setPositiveButton(R.string.select_crew_status_view_hold_confirm_wait_ok_button, () -> onHoldConfirmWaitOk())
                .setCancelable(false)
                .show(dialogTag);
    }

    // Example: with multi-order on, 2 orders in the repository and count 0 while an order is
    // active, count becomes 1 and the badge shows 3. The footer is hidden when the total is 0 or
    // the counter is not visible.
    private void updateOrdersCounter(int count) {
        // An active order is counted even when no count was passed
        if (count <= 0 && OrderController.getInstance().hasActiveOrder()) {
            count = 1;
        }
        if (isOrdersCounterVisible()) {
            int total = (isMultiOrderEnabled() ? JaldaToController.getInstance().getOrdersCount() : 0) + count;
            footerView.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
            showOrdersCount(total, badgeText);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

    // Static bridge to the auction error handler
    public static void callHandleAuctionError(SelectCrewActivity activity, Throwable error) {
        activity.handleAuctionError(error);
    }

    public static SingleSource callCreatePreliminaryObservable(OrderPreliminaryInfo info) {
        return createPreliminaryObservable(info);
    }

    static void accessRefreshOrderSheet(SelectCrewActivity activity) {
        activity.refreshOrderSheet();
    }

    // This matches withErrorTimeout except that errors go to resumeOnTimeoutErrorAlt.
    private Publisher withErrorTimeoutAlt(Flowable flowFactory) {
        return flowFactory.doOnNext(error -> resumeOnTimeoutErrorAlt(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void handleErrorAlt(Throwable error) {
        refreshAllPanels();
        ErrorReporter.getInstance().report(error);
    }

    private static SingleSource createPreliminaryObservable(OrderPreliminaryInfo preliminaryInfo) {
        return OrderController.getInstance().createOrder().subscribeOn(Schedulers.io());
    }

    private static boolean checkRequestError(SelectCrewActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    // Failures of the hold state load are handed to retryHoldCheck.
    private SingleSource createAuctionRequest(PaymentCoordinator paymentCoordinator, OrderForCreatingResponse response) {
        return paymentCoordinator.getCardPayment(OrderController.getInstance().getActiveOrder(), false)
                .retryWhen(source -> retryHoldCheck(this, (Flowable) source))
                .subscribeOn(Schedulers.io());
    }

    // The branches are checked in order and the first match wins, so restoring an existing order
    // overrides everything else. When nothing matches, orderMode keeps its previous value.
    private void updateOrderCreationMode() {
        OrderController orderController = OrderController.getInstance();
        AppSettings appSettings = AppSettings.getInstance();
        if (orderController.isActiveOrderStored()) {

            orderMode = OrderMode.RESTORING_EXISTING_ORDER;

        } else if (!orderController.getUncreatedOrder().isDepartureTimeNow()) {

            // A pre-order is searched for its time, with no crew chosen first. The stops flag is
            // cleared so the switch happens once.
            if (orderController.isStopsExist()) {

                orderController.setStopsExist(false);
            }
            orderMode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
        } else if (isCrewSelectionAllowed() && !PaymentCoordinator.getInstance().isAuction() && !OrderController.getInstance()
                .isOrderAuction() && appSettings.isAuthorized()) {

            orderMode = OrderMode.CREATING_NEW_ORDER;

        } else if (orderController.isStopsExist()) {
            orderController.setStopsExist(false);
            orderMode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
        } else if (orderController.isOrderAuction()) {
            // A "now" auction order has no crew chosen first: the drivers answer its price.
            orderMode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
        }
    }

    private void showMainViews() {
        if (chatView != null) {
            chatView.setVisibility(View.GONE);
        }
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }
        if (crewController != null) {
            // The status view takes part in layout but stays invisible until its alpha is raised.
            crewController.setAlpha(0.0F);
            crewController.setVisibility(View.VISIBLE);
        }
        if (orderContainer != null) {
            orderContainer.setVisibility(View.VISIBLE);
        }
        if (bottomSheet != null) {
            bottomSheet.setVisibility(View.VISIBLE);
        }
    }

    private void hideAccelerationView() {

        if (accelerationSensor != null) {
            accelerationSensor.setVisibility(View.GONE);
        }
    }

    // The sheet is shown for every user, but the snackbar is shown only to the order owner.
    private void showPaymentHoldSuccessSnackbar() {
        showSheetFragment();

        if (isCurrentUserOrderOwner()) {
            crewSnackbar = Snackbar.make(rootLayout, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG);

            crewSnackbar.setAction(R.string.app_error_dialog_btn, (view) -> {
                onCrewSnackbarAction(view);
            });

            View snackbarView = crewSnackbar.getView();

            TextView snackbarText = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
            snackbarText.setMaxLines(7);
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
            snackbarText.setTextColor(ContextCompat.getColor(this, DeviceUtils.isTablet() ? R.color.toolbar_title_text_color : R.color.white));
            crewSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));

            // The cast requires the snackbar view to carry FrameLayout params. Any other params
            // type throws ClassCastException.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
            params.gravity = Gravity.TOP;
            snackbarView.setLayoutParams(params);
            crewSnackbar.show();
        }
    }

    private void showPaymentHoldFailedSnackbar() {
        showSheetFragment();

        if (isCurrentUserOrderOwner()) {
            // This snackbar stays until its action is pressed, and only the owner's path calls
            // refreshState.
            auctionSnackbar = Snackbar.make(rootLayout, R.string.select_crew_status_view_payment_type_changed_msg, Snackbar.LENGTH_INDEFINITE);
            auctionSnackbar.setAction(R.string.app_error_dialog_btn, (view) -> {
                onAuctionSnackbarAction(view);
            });

            View snackbarView = auctionSnackbar.getView();

            TextView snackbarText = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
            snackbarText.setMaxLines(7);
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
            snackbarText.setTextColor(ContextCompat.getColor(this, R.color.white));
            auctionSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
            params.gravity = Gravity.TOP;
            snackbarView.setLayoutParams(params);
            auctionSnackbar.show();
            refreshState();
        }
    }

    private void hideOverlayView2() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private static boolean checkRequestErrorAlt(SelectCrewActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    private void requestDispatcherCall() {
        crewController.disableDriverCall();
        updateCallButtons();
    }

    private void handleOrderCreatedResponse(OrderForCreatingResponse response) {
        hideProgress();
        finishing = false;
        // Success is checked first, then insufficient funds. Crew unavailable or crew not found
        // then takes the unavailable path before the remaining error kinds are tried in order.
        if (response.isOrderSuccessfullyCreated()) {
            OrderController.getInstance().setCrewUnavailableError(false);
            setCrewSelectionState(CrewState.CREW_AVAILABLE);
            updateUiForState();
        } else if (response.isInsufficientFunds()) {
            hideFooter();
            showPlaceholder();
            showFundsDialog(false, canRefillBalance(), false, createFundsListener());
        } else {
            boolean crewUnavailable = response.isCrewUnavailable();
            if (!crewUnavailable && !response.isCrewWithIdNotFound()) {
                if (response.isNegativeBalance()) {
                    showFundsDialog(true, canRefillBalance(), false, createFundsListener());
                } else if (response.isAttemptToCreateWithInsufficientData()) {
                    showCreateOrderDataError();
                } else if (response.isRouteSuggest()) {
                    showRouteSuggest(response);
                } else if (response.isIncorrectAttrValue()) {
                    OrderController.getInstance().setOrderCreatedFromResponse(response);
                    CreationStateHolder orderResponseHolder = OrderController.getInstance().getCreationStateHolder();
                    // Skipping is offered only when a holder exists and allows it. A null holder
                    // means no skip.
                    showIncorrectAttributeDialog(response.getMessage(),
                            orderResponseHolder != null && orderResponseHolder.canCreateOrder(), false,
                            new AttributeErrorDialog.Callback() {
                        // The selected crew is cleared and the sheet reset before returning to the
                        // main screen. The crew-type filter is switched off and refreshed, so the
                        // main screen starts without it.
                        @Override
                        public void onClose() {
                            OrderController.getInstance().setSelectedCrew(null);
                            SelectCrewActivity.accessResetOrderSheet(SelectCrewActivity.this);
                            if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
                                CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                                CrewTypeManager.getInstance().reset();
                            }
                            MainActivity.startMainActivityWithFlag(SelectCrewActivity.this);
                            SelectCrewActivity.this.finish();
                        }

                        @Override
                        public void onRetry() {
                            // Custom validation is turned off before the held creation result is
                            // applied, so the skipped attribute is not checked again.
                            OrderController.getInstance().setNeedCustomValidate(false);
                            SelectCrewActivity.accessHandleCreatedOrderInfo(SelectCrewActivity.this, orderResponseHolder);
                        }

                        @Override
                        public void onError(int messageResId) {
                            SelectCrewActivity.this.onShowError(messageResId);
                        }
                    });
                } else {
                    showCreateOrderError();
                }
            } else {
                showCancelUnavailableDialog();
                OrderController.getInstance().setCrewUnavailableError(true);
                orderContentView.setOrderState(CrewSelectionState.SELECTING_AVAILABLE_CREW);
                setCrewSelectionState(CrewState.CREW_UNAVAILABLE);
                updateUiForState();
            }
        }
    }

    private void logOrderEditOpen() {
        AnalyticsTracker.getInstance().logEvent("on_order_edit_open", new Bundle());
    }

    // Only the owner's active order with a known state is considered. A failed hold wins over
    // waiting and success unless holdHandled is set. The waiting dialog ignores holdHandled.
    // Success is recorded on OrderController, so it is shown once across activity instances.
    private void checkPaymentHoldState() {
        if (isCurrentUserOrderOwner()) {
            OrderController orderController = OrderController.getInstance();
            CreatedOrder order = orderController.getActiveOrder();
            if (order != null && order.getState() != null) {
                PaymentOptions options = PaymentCoordinator.getInstance().getPaymentOptions();
                if (!holdHandled && options.autoPaymentHoldStateIsFailed()) {
                    // Failed and waiting notices are suppressed for cancelled or ended orders.
                    // Success is only suppressed for cancelled ones.
                    if (!holdFailNotified && !"canceled".equals(order.getState()) && !order.isOrderEnds()) {
                        holdFailNotified = true;
                        showPaymentHoldFailedSnackbar();
                    }
                } else if (options.autoPaymentHoldStateIsWaitingConfirm()) {
                    if (!holdWaitNotified && !"canceled".equals(order.getState()) && !order.isOrderEnds()) {
                        holdWaitNotified = true;
                        showHoldConfirmWaitDialog();
                    }
                } else if (!holdHandled && options.autoPaymentHoldStateIsSuccess() && !"canceled".equals(order.getState())
                        && !orderController.isHoldSuccessShown()) {
                    orderController.markHoldSuccessShown();
                    showPaymentHoldSuccessSnackbar();
                }
            }
        }
    }

    // Pin 0 is departure, pin 1 is the last arrival and pin 2 is an intermediate stop. With 3
    // destinations the last index is 2: selected index 2 gives pin 1, and index 0 gives pin 2.
    // With no destinations the last index is -1, so any selection gives pin 1.
    private void updateRoutePoint(AddressType addressType, UpdatedOrder order) {
        if (order != null && addressType != null) {
            int selectedArrivalIndex = order.getSelectedArrivalIndex();
            int lastArrivalIndex = order.getDestinationAddressesCount() - 1;
            switch (addressType) {
                case DEPARTURE:
                    pinView.setPoint(PinView.POINT_DEPARTURE);
                    break;
                case ARRIVAL:
                    if (selectedArrivalIndex >= lastArrivalIndex) {
                        pinView.setPoint(PinView.POINT_ARRIVAL);
                        break;
                    }
                    pinView.setPoint(PinView.POINT_STOP);
                    break;
                default:
                    break;
            }
        }
    }

    public static boolean callIsRetryableError(SelectCrewActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    public static void callLogIgnoredError(Throwable error) {
        logIgnoredError(error);
    }

    static int accessContentHeight(SelectCrewActivity activity) {
        return activity.computeContentHeight();
    }

    private void onCrewListLoaded(List list) {
        updateCrewList();
    }

    // A holder with a selected crew switches to cashless only and shows that crew. A null holder,
    // or one without a crew, just clears the search.
    private void handleCreatedOrderInfo(final CreationStateHolder orderResponseHolder) {
        if (orderResponseHolder != null && OrderController.getInstance().getSelectedCrew() == null) {
            crewPanel.clearSearch();
        } else if (orderResponseHolder != null && OrderController.getInstance().getSelectedCrew() != null) {
            PaymentCoordinator.getInstance().setUseCashlessOnly(true);

            OrderController.getInstance().setSelectedCrew(OrderController.getInstance().getSelectedCrew());
            orderContentView.setCurrentTabsState(CrewListTab.NEAREST);
            showOrderDetailsReady();

        } else {
            crewPanel.clearSearch();
        }
    }

    private void logPenaltyDialogShow() {
        AnalyticsTracker.getInstance().logEvent("on_penalty_dialog_show", new Bundle());
    }

    private void resizeOrderContent() {
        int height = getBottomBlocksHeight();
        ViewGroup.LayoutParams layoutParams = orderContainer.getLayoutParams();
        layoutParams.height = height;
        orderContainer.setLayoutParams(layoutParams);
        orderContainer.requestLayout();
        chatView.setCreatedOrder(OrderController.getInstance().getActiveOrder());
    }

    public static void callHandleChatMessage(SelectCrewActivity activity, String message) {
        activity.handleChatMessage(message);
    }

    static void accessHandleCreatedOrderInfo(SelectCrewActivity activity, CreationStateHolder orderResponseHolder) {
        activity.handleCreatedOrderInfo(orderResponseHolder);
    }

    private void initMainMenuView() {
        mainMenuView = new AuctionAmountView(this);
        mainMenuView.setListener(this);
        mainMenuView.setDisplayMode(AuctionAmountView.DisplayMode.SELECT_CREW);
        mainMenuView.setClickable(true);
        mainMenuView.setFocusable(true);
    }

    static void accessResetOrderSheet(SelectCrewActivity activity) {
        activity.resetOrderSheet();
    }

    // The event is forwarded only when both the event and the container exist.
    private void dispatchTouchToMainLayer(MotionEvent ev) {
        if (ev != null && draggableContainer != null) {
            draggableContainer.dispatchTouchEvent(ev);
        }
    }

    // Only the first visible child receives the event. Later visible children never get it.
    private void dispatchTouchToChildren(MotionEvent ev) {
        int childCount = bottomSheet.getChildCount();
        if (ev != null && bottomSheet != null && childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = bottomSheet.getChildAt(i);
                if (child != null && child.getVisibility() == View.VISIBLE) {
                    child.dispatchTouchEvent(ev);
                    return;
                }
            }
        }
    }

    // The caller's listener runs after the content reset but before combining is re-enabled and
    // the sheet is reset.
    private void finishOrderAnimation(final AnimationEndUtils.AnimationEndListener animationEndListener) {
        resetOrderContent();
        if (animationEndListener != null) {
            animationEndListener.onAnimationEnd();
        }
        combineEnabled = true;
        resetBottomSheet();
        if (orderContentView != null) {
            orderContentView.refreshDetailViews();
        }
        if (mapView != null) {
            mapView.onVisibilityUpdated();
        }
    }

    // Panels are reset before the collapse starts, and views are restored only when it ends.
    private void prepareOrderAnimation(final AnimationEndUtils.AnimationEndListener animationEndListener) {

        crewController.resetMinHeight();
        crewController.setAuctionText();
        resetPanelsState();

        collapseBottomBlock(buildAnimationParams(null), () -> restoreViewsAfterAnimation(animationEndListener));
    }

    private void setAwaitingDepartureState() {
        setCrewSelectionState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        updateUiForState();
    }

    // Despite the name, this schedules the same one-second delayed update as
    // accessScheduleDelayedUpdate.
    static void accessScheduleDelayedUpdateNoop(SelectCrewActivity activity) {
        activity.scheduleDelayedUpdate();
    }

    // All four views must exist. The sheet collapses to the map when the content is neither
    // collapsed nor backed by an expanded panel. It expands when the panel is expanded but the
    // content is not yet maximized. A null animating state does nothing.
    private void updateSheetState() {
        if (orderContentView != null && blackBackgroundView != null && overlayView != null && crewController != null) {
            if (orderContentView.getAnimatingState() != null && orderContentView.getAnimatingState() != ContainerState.COLLAPSED && !blackBackgroundView.isDisplayed()) {
                collapseToMap(() -> onContentCollapsed());
            } else {
                if (blackBackgroundView != null && orderContentView != null && blackBackgroundView.isDisplayed() && orderContentView.getAnimatingState() != null && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                    crewController.setMinHeightDefault();
                    animateExpandOrder(buildAnimationParams(null), () -> resetSheet());
                }
            }
        }
    }

    private static void consumeThrowable(Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    private void logScreenOpen() {
        Analytics.getInstance().logScreen(this, ScreenNames.SELECT_CREW, getClass(), new Bundle());
    }

    /**
     * Only a positive suggested price opens the crew status dialog. Zero or less shows
     * confirmation when it is enabled, and cancellation otherwise.
     */
    private void showOrderStateDialog(double suggestOrderPrice) {
        boolean iSuggestOrder = suggestOrderPrice > 0;
        if (iSuggestOrder) {
            showCrewStatusDialog(getCrewSelectionState());
        } else if (AppConfig.getInstance().isConfirmationEnabled()) {
            showConfirmationDialog(getCrewSelectionState());
        } else {
            showCancelOrderDialog(getCrewSelectionState());
        }
    }

    private void showReferralLinkWarning() {
        if (isReferralLinkPending()) {
            showWarningMessage(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    public static void handleFlagLoaded(SelectCrewActivity selectCrewActivity, Boolean flag) {
        selectCrewActivity.onFlagLoaded(flag);
    }

    static void startOrderCreation(SelectCrewActivity selectCrewActivity) {
        selectCrewActivity.createOrder();
    }

    private void showAutoSearch() {
        if (orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.ORDER_AUTO_SEARCH);
            orderContentView.requestFinishEdit();
            orderContentView.refreshViews();
        }

        if (crewController != null) {
            showInContainer(R.id.select_crew_activity_bottom_container, crewController);
            CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
            // A missing active order counts as id 0, which selects the search state for an order
            // not yet created.
            long orderId = createdOrder != null ? createdOrder.getOrderId() : 0;

            if (orderId != 0) {
                setCrewSelectionState(CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER);
            } else {
                setCrewSelectionState(CrewState.AUTO_SEARCH);
            }
            updateUiForState();
        }

        // Checks previousCrewState, which the state change above has just replaced. So a repeat
        // call made while already in AUTO_SEARCH does not subscribe to crew updates a second time.
        if (OrderController.getInstance().getActiveOrder() != null && previousCrewState != CrewState.AUTO_SEARCH) {
            subscribeToCrewUpdates();
        }

        if (mapView != null) {
            // The ripple markers and the locked map apply at once only when the chat is hidden and
            // nothing was suggested. Otherwise the type is stored in markersDisplayingType and the
            // map is left interactive.
            if (chatView != null &&
                    chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN &&
                    !orderContentView.isSuggestedRequested()
            ) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.onVisibilityUpdated();
            } else {
                markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
            }
        }
    }

    private void initAnimationStarter() {
        animationStarter = new AnimationStarter(this);
    }

    /**
     * Ignored while the chat is visible. The static callback is cleared before this activity
     * finishes.
     */
    private void onCurrentOrdersClick(View view) {
        if (chatView != null && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
            clearStaticCallback();
            CurrentOrdersActivity.start(this, getStartMode());
            finish();
        }
    }

    private void onCancelSucceeded(Boolean result) {
        cancelPendingTimer();
        switchAudioRoute();
        finishing = false;
    }

    /**
     * The crew subscription is dropped before cancelling, so no crew updates are handled for the
     * order being cancelled.
     */
    private void resetOrder() {
        disposeCrewSubscription();
        cancelCurrentOrder();
        resetOrderState();
    }

    /**
     * A non-empty message is read as an integer code. Every code except 104 is retryable. With no
     * message, only non-connection errors are retried.
     */
    private boolean isRetryableError(Throwable throwable) {
        if (throwable.getMessage() == null || throwable.getMessage().isEmpty()) {
            return !isConnectionError(throwable);
        }

        return Integer.parseInt(throwable.getMessage()) != 104;
    }

    private void onMarkerClick(MapMarker didClickMarker) {
        // Markers with event id -1 are ignored, as is an empty event list.
        if (didClickMarker == null || didClickMarker.getEventId() == -1) {
            return;
        }

        List<RoadEvent> roadEvents = RoadEventsManager.getInstance().getEvents();
        if (roadEvents.isEmpty()) {
            return;
        }

        // The loop does not stop at the first match, so each event with the clicked id opens its
        // own dialog.
        for (RoadEvent roadEvent : roadEvents) {
            if (roadEvent != null && roadEvent.getId() == didClickMarker.getEventId()) {
                RoadEventViewDialog roadEventDialog = new RoadEventViewDialog();
                roadEventDialog.setRoadEvent(roadEvent);
                roadEventDialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }
    }

    private void logCrewSelectOnMap() {
        Analytics.getInstance().logEvent("on_crew_select_on_map", new Bundle());
    }

    /**
     * The dialog cannot be cancelled, so it closes through accept, reject, or the dismiss action.
     * Both choices stop the cost timer first so it cannot fire after the user has answered.
     */
    private void showOrderCostChangedDialog() {
        DialogFragment dialog = new OrderCostDialog(getOrderSettings(), new OrderCostDialog.OrderCostListener() {
            @Override
            public void onAccepted() {
                costDialogAnswered = true;
                if (costTimer != null) {
                    costTimer.cancel();
                    costTimer = null;
                }
                // Settings are re-read and the pre-cost flag is set before resubmitting, so the
                // new request carries the accepted cost.
                orderSettings = getOrderSettings();
                OrderController.getInstance().setRequestFlagsWithin(true);
                submitOrder();
            }

            @Override
            public void onRejected() {
                costDialogAnswered = true;
                if (costTimer != null) {
                    costTimer.cancel();
                    costTimer = null;
                }
                onOrderCompleted();
            }
        });

        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");

        setDialogDismissAction(dialog, this::onOrderCompleted);
    }

    public static void handleCrewsLoaded(SelectCrewActivity selectCrewActivity, List crews) {
        selectCrewActivity.onCrewsLoaded(crews);
    }

    /**
     * Display-only counterpart of startCrewAvailabilityCheck. It never submits or searches; it
     * only starts status updates.
     */
    private void showCrewAvailabilityCheck() {
        if (crewSelectedOnMap) {
            crewSelectedOnMap = false;
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refreshViews();
        }

        if (crewController != null) {
            boolean isPrecalculated = OrderController.getInstance().isDriverAssigned();
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            long orderId = order != null ? order.getOrderId() : 0;
            if (orderId != 0) {
                setCrewSelectionState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                // For an existing order, the driver call state is shown only when its state is
                // known and is none of the four listed. A null state skips it.
                if (order.getState() != null
                        && !(order.getState().equals("crew_assigned") |
                        order.getState().equals("moving_to_source_address") |
                        order.getState().equals("crew_at_place") |
                        order.getState().equals("in_queue"))) {
                    crewController.showDriverCallState(isStateChangeNeeded(), isPrecalculated);
                }

                if (OrderController.getInstance().getUncreatedOrder() != null) {
                }

                startOrderStatusUpdates();
            } else {
                setCrewSelectionState(CrewState.CHECKING_CREW_AVAILABILITY);
                crewController.showDriverCallState(isStateChangeNeeded(), isPrecalculated);
                if (OrderController.getInstance().getUncreatedOrder() != null) {
                }

                startOrderStatusUpdates();
            }

            showInContainer(R.id.select_crew_activity_bottom_container, crewController);
        }

        if (mapView != null) {
            // Bottom padding is set only when no panel covers the map, so an open panel's height
            // is not reserved twice.
            if (isNoPanelOpen()) {
                mapView.setBottomPadding(getBottomPanelHeight());
            }
            mapView.onVisibilityUpdated();
        }
    }

    private void initChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    /**
     * The wait dialog needs an active screen, but the callback is scheduled either way.
     */
    private void requestDispatcherCallBack() {
        if (isScreenActive()) {
            showCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DISPATCHER, createCallBackWaitListener());
        }
        scheduleCallBack(PhoneCallBackWaitDialog.Type.DISPATCHER);
    }

    /**
     * Whatever the error type, the request is marked finished, the error is reported and finishing
     * is cleared.
     */
    private void onCreateOrderError(Throwable throwable) {
        if (throwable instanceof OrderRequestErrors.CostChangedException) {
            showOrderCostChangedDialog();
        } else if (throwable instanceof OrderRequestErrors.CreationRejectedException) {
            registerDialogCallbacks();
        } else {
            showCreateOrderError();
        }

        onOrderRequestFinished();
        ErrorReporter.getInstance().report(throwable);
        finishing = false;
    }

    private void onFinishOrderError(Throwable throwable) {
        ErrorReporter.getInstance().report(throwable);
        if (isScreenActive()) {
            showSnackbar(rootLayout, R.string.finish_order_error_msg, false);
        }
    }

    private Single loadOrderState(OrderController orderController, Long id) {
        // Errors are replaced by the source that onOrderStateError returns, so subscribers get
        // that fallback instead of an error. The work is scheduled on the io scheduler.
        return orderController.loadState().onErrorResumeNext(
                error -> onOrderStateError(this, (Throwable) error)
        ).subscribeOn(Schedulers.io());
    }

    private void logSelectCrewScreenOpen() {
        Analytics.getInstance().logEvent("on_select_crew_screen_open", new Bundle());
    }

    private void showOrderInQueueMessage() {
        // isCrewAvailable doubles as a shown flag. Once the queue message has been animated in,
        // later calls return here.
        if (isExpanding || isCrewAvailable || OrderController.getInstance().isOrderReviewed()) {
            return;
        }

        errorTitle.setText(R.string.dialog_alert_title);
        penaltyMessage.setText(R.string.order_in_queue_snackbar_msg);
        errorButton.setText(R.string.app_error_dialog_btn);
        errorButton.setOnClickListener(this::onRetryClick);
        errorButton.setTextColor(ContextCompat.getColor(this, R.color.accent));

        if (!isCrewAvailable) {
            isCrewAvailable = true;
            LinkAnimations.animateVisibility(errorOverlay, true, null);
            LinkAnimations.animateVisibility(errorTitle, true, null);
            LinkAnimations.animateVisibility(penaltyMessage, true, null);
            LinkAnimations.animateVisibility(errorButton, true, null);
            OrderController.getInstance().clearOrderSelection();
        }
    }

    public static Publisher createOrderSource(SelectCrewActivity selectCrewActivity, CreatedOrder createdOrder) {
        return selectCrewActivity.buildOrderFlow(createdOrder);
    }

    public static ObservableSource handleDeviceInfo(SelectCrewActivity selectCrewActivity, DeviceInfo deviceInfo) {
        return selectCrewActivity.getCurrentTransactionResult(deviceInfo).toObservable();
    }

    /**
     * Unlike showCrewAvailabilityCheck, this also sends the request. It restarts the search for an
     * existing order and submits a new one otherwise. finishing stays true until the create error
     * handler or the cancel success handler clears it.
     */
    private void startCrewAvailabilityCheck() {
        finishing = true;
        if (crewSelectedOnMap) {
            logCrewSelectOnMap();
            crewSelectedOnMap = false;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.refreshViews();
        }

        if (crewController != null) {
            boolean isPrecalculated = OrderController.getInstance().isDriverAssigned();
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            long orderId = order != null ? order.getOrderId() : 0;
            if (orderId != 0) {
                setCrewSelectionState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                if (order.getState() != null
                        && !(order.getState().equals("crew_assigned") |
                        order.getState().equals("moving_to_source_address") |
                        order.getState().equals("crew_at_place") |
                        order.getState().equals("in_queue"))) {
                    crewController.showDriverCallState(isStateChangeNeeded(), isPrecalculated);
                }

                if (OrderController.getInstance().getUncreatedOrder() != null) {
                }

                // The search is started before status polling, so the first status poll follows a
                // search request.
                startOrderSearch();
                startOrderStatusUpdates();
            } else {
                setCrewSelectionState(CrewState.CHECKING_CREW_AVAILABILITY);
                crewController.showDriverCallState(isStateChangeNeeded(), isPrecalculated);
                if (OrderController.getInstance().getUncreatedOrder() != null) {
                }

                submitOrder();
                startOrderStatusUpdates();
            }

            showInContainer(R.id.select_crew_activity_bottom_container, crewController);
        }

        if (mapView != null) {
            mapView.onVisibilityUpdated();
        }
    }

    private void subscribeToFeatureFlag() {
        Disposable disposable = OrderController.getInstance().getOrderSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        flag -> handleFlagLoaded(this, (Boolean) flag),
                        ErrorReporter.getInstance()::report);
        disposables.add(disposable);
    }

    private void clearMainMenu() {
        removeMainMenuView();
        clearTouchListener();
    }

    private void refreshOrderContent() {
        orderContentView.refreshViews();
    }

    private void onOrderUpdated(OrderController orderController, CreatedOrder order) {
        if (crewController != null) {
            crewController.setWaitForUpdateComplete(false);
        }

        // The map lock follows the route-required flag. On the switch from unlocked to locked, the
        // crew subscription is dropped and the order is created again. While locked with no
        // suggested crew, the order subscriptions are cleared and the lock is kept.
        if (!isMapLocked && orderController.isCrewRouteRequired()) {
            isMapLocked = orderController.isCrewRouteRequired();
            disposeCrewSubscription();
            createOrder();
        } else if (isMapLocked && order.getSuggestedCrew() == null) {
            orderController.clearDisposables();
        } else {
            isMapLocked = orderController.isCrewRouteRequired();
        }

        CreatedOrder activeOrder = orderController.getActiveOrder();
        if (activeOrder != null) {
            applyOrderState(activeOrder);
            updateAuctionOffers(activeOrder);
        }

        if (accelerationSensor != null && accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            accelerationSensor.refresh();
            accelerationSensor.setCanAccelerate(true);
        }

        if (orderContentView != null) {
            // A pending payment-options reset is consumed by the first order update that finds the
            // content view.
            if (paymentOptionsResetPending) {
                paymentOptionsResetPending = false;
                orderContentView.resetPaymentOptions();
            }
            orderContentView.refreshViews();
            if (orderContentView.isCrewInfoShown()) {
                orderContentView.showOrderUpdateProgress(false);
            }
        }

        if (blackBackgroundView != null && blackBackgroundView.isDisplayed()) {
            blackBackgroundView.refresh();
        }

        // order is dereferenced unconditionally here and at 533, so callers must pass a non-null
        // order.
        updateBadgeVisibility(OrderController.getInstance().getOrdersCount());
    }

    private void logShareTrip() {
        Analytics.getInstance().logEvent("on_share_trip", new Bundle());
    }

    private void showUpdateOrderError() {
        AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.update_order_error_message)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(false);
        builder.show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    public static ObservableSource handleTimeZone(OrderController orderController, TaxophoneTimeZone timeZone) {
        return loadTimeZone(orderController, timeZone);
    }

    public static void handleStatusError(StatusErrorCallback errorCallback, Throwable throwable) {
        onStatusError(errorCallback, throwable);
    }

    /**
     * Does nothing until the bottom sheet and drag helper exist. An instant hide skips resetting
     * the cancel panel and ends by calling the cancel listener directly instead of animating.
     */
    private void hidePanels(boolean instantly) {
        if (bottomSheet == null || animationHelper == null) {
            return;
        }

        if (!instantly && cancelPanel != null) {
            cancelPanel.resetState();
        }

        // The driver list takes the sheet if it is displayed. Otherwise the order content goes
        // back in.
        if (blackBackgroundView != null && blackBackgroundView.isDisplayed()) {
            detachOrderContent();
            showInContainer(bottomSheet, blackBackgroundView);
            logAuctionDriverListOpen();
        } else if (orderContentView != null) {
            showInContainer(bottomSheet, orderContentView);
        }

        // Without an assigned crew, hiding the panels returns the screen to auto search.
        if (!hasAssignedCrew()) {
            showAutoSearch();
        }

        if (accelerationSensor != null) {
            accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        }
        if (cancelPanel != null) {
            cancelPanel.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        }

        onPanelsHidden();
        canSwipeUp = false;

        if (instantly) {
            Runnable cancelListener = createCancelListener();
            if (cancelListener != null) {
                cancelListener.run();
            }
        } else if (animationsSuppressed) {
            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
                AnimationHelper.animateHeight(bottomSheet, computeSheetHeight());

                // The crews pager is shown only to the order owner when order details cannot be
                // opened. Every other case resets to the detail view, going fullscreen when the
                // drag anchor is BOTTOM.
                if (!OrderController.getInstance().canOpenOrderDetails() && isCurrentUserOrderOwner()) {
                    orderContentView.showCrewsPagerAnimated();
                } else {
                    boolean isFullscreen = animationHelper != null && animationHelper.getPosition() == SheetAnimator.Position.BOTTOM;
                    if (isFullscreen) {
                        orderContentView.resetDetailEdit();
                    }
                    orderContentView.resetDetailView(isFullscreen);
                    logOrderEditOpen();
                }

                orderContentView.updateViewsForState();
            }
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1f);
            }
            animationsSuppressed = false;
        } else if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            orderContentView.setVisibility(View.VISIBLE);
            orderContentView.setAlpha(1f);
            AnimationHelper.animateAppearance(orderContentView);
            orderContentView.updateViewsForState();
        }
    }

    private void initCurrentLocationButton() {
        findCurrentLocationButton.findViewById(R.id.current_location_button_clickable).setOnClickListener(this::onCurrentLocationClick);

        // The tint follows the theme: the dark map button color in dark theme, the regular one
        // otherwise.
        @ColorRes
        int mapButtonColor = DeviceUtils.isDarkTheme(this)
                ? R.color.map_buttons_color_dark
                : R.color.map_buttons_color;

        @DrawableRes
        int currentLocationDrawable = R.drawable.icon_pointer_active;
        Drawable drawableImage = BitmapUtils.getDrawableWithColor(this, currentLocationDrawable, mapButtonColor);

        ImageView currentLocationButtonImage = findViewById(R.id.current_location_button_image);
        currentLocationButtonImage.setImageDrawable(drawableImage);
    }

    private void requestDriverCallBack() {
        if (isScreenActive()) {
            showCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DRIVER, createCallBackWaitListener());
        }
        scheduleCallBack(PhoneCallBackWaitDialog.Type.DRIVER);
    }

    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * The container is set to MAXIMIZED before the order content is detached and the driver list
     * is swapped in.
     */
    private void showDriverList() {
        resetLabelsIfVisible();
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        }
        detachOrderContent();
        showInContainer(bottomSheet, blackBackgroundView);
        logAuctionDriverListOpen();
        if (crewController != null) {
            crewController.showWaitingState(isStateChangeNeeded());
        }
    }

    private static boolean checkConnectionError(SelectCrewActivity selectCrewActivity, Throwable e) {
        return selectCrewActivity.isConnectionError(e);
    }

    private void applyCrewAssignedState() {
        cancelPendingTimer();
        RequirementsManager.getInstance().setSelectedRequirements(null);

        // Latched once the active order reports an assigned crew. Later calls then skip the lookup
        // and do not mark the finish as pending again.
        if (!isRedirectPending) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if (order != null) {
                isRedirectPending = order.isCrewAssigned();
                if (isRedirectPending) {
                    orderContentView.markFinishPending();
                }
            }
        }

        // Compares against the state as it was on entry. The same test at 735 runs after the state
        // may have been set to MOVING_TO_SOURCE_ADDRESS, so the two checks can disagree.
        if (!currentCrewState.equals(previousCrewState)) {
            markCrewsNeedUpdate();
        }

        if (crewController != null) {
            crewController.showAssignedState(isStateChangeNeeded());
        }

        // isOrderRequestSent makes onStatusReady run once per screen instance, however many status
        // updates arrive.
        if (!isOrderRequestSent) {
            isOrderRequestSent = true;
            onStatusReady();
        }

        updateCrewInfo();

        // Moves to MOVING_TO_SOURCE_ADDRESS once, and only when no bonus is in use.
        // isActionInProgress stays set, so later updates do not repeat it.
        if (!isActionInProgress && !OrderController.getInstance().isBonusUsed()) {
            isActionInProgress = true;
            setCrewSelectionState(CrewState.MOVING_TO_SOURCE_ADDRESS);
            updateUiForState();
        }

        if (!currentCrewState.equals(previousCrewState)) {
            isMapReady = false;
            setupLayoutListeners();
        }

        if (OrderController.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderController.getInstance().getActiveOrder());
            }
        }

        isSearchActive = false;
        if (!movingToSourceLogged) {
            movingToSourceLogged = true;
            logMovingToSourceEvent();
        }

        if (cancelPanel != null && cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideCancelPanel(false);
        }

        // The availability animation runs only while every panel is closed, nothing is being
        // edited, and the container is neither STATUS nor MAXIMIZED.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE
                && (chatView != null && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE)
                && (crewsMapController != null && crewsMapController.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE)
                && !orderContentView.isDetailEdit()
                && !orderContentView.isEditing()
                && orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            animateOrderState(buildAnimationParams(null), this::showCrewAvailabilityCheck);
        }

        resetAuctionLabels();
    }

    // Detaches both containers from the top of the root layout
    private void removeTopConstraints() {
        // clone copies the layout's current constraints, so only the two TOP links change when the
        // set is applied back.
        ConstraintSet constraintSet22 = new ConstraintSet();
        constraintSet22.clone(rootLayout);
        constraintSet22.clear(R.id.select_crew_activity_main_container, ConstraintSet.TOP);
        constraintSet22.clear(R.id.draggable_container, ConstraintSet.TOP);
        constraintSet22.applyTo(rootLayout);

        // The top margin is zeroed along with the constraint, so no leftover offset carries into
        // the new layout.
        ViewGroup.MarginLayoutParams draggableParams = (ViewGroup.MarginLayoutParams) draggableContainer.getLayoutParams();
        draggableParams.topMargin = 0;
        draggableContainer.setLayoutParams(draggableParams);
        draggableContainer.requestLayout();

        bottomSheet.requestLayout();
        orderContainer.requestLayout();

        // An existing order is restored only after the new layout has been requested.
        if (orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
            if (orderContentView != null) {
                orderContentView.updateViewsForState();
            }
        }
    }

	/**
	 * Not cancelable, so the dialog closes only through yes or no; the state is captured now and
	 * passed on only on yes.
	 */
	private void showPriceChangedDialog(CrewState state) {
		double price = PaymentCoordinator.getInstance().getPaymentOptions().getTotalSum();
		new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title)
				.setMessage(getString(R.string.order_price_changed_dialog_msg, PaymentCoordinator.getInstance().formatSum(price)))
				.setNegativeButton(R.string.app_no, this::onPriceChangeDeclined)
				.setPositiveButton(R.string.app_yes, () -> onPriceChangeAccepted(state))
				.setCancelable(false)
				.show(AlertDialogs.AlertDialogBuilder.defaultStyle());
		// Runs as soon as the dialog is shown, not after the user answers.
		onPriceDialogShown();
	}

	/**
	 * After collapsing, the map takes touches again and its padding is recomputed for the smaller
	 * panel; each view is null-checked because it may not be built yet.
	 */
	private void collapseOrderContent() {
		if (orderContentView != null) {
			orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
			orderContentView.hideDetailAndEditViews();
		}
		slideUpEnabled = false;
		if (crewPanel != null) {
			crewPanel.setExpanded(false);
		}
		if (touchableMapLayer != null) {
			touchableMapLayer.setMapUserInteractionEnabled(true);
		}
		updateMapPadding();
		if (crewController != null) {
			crewController.resetMinHeight();
		}
	}

	private void initOrderRatingView() {
		crewsMapController = new CrewsMapController(this);
		crewsMapController.setListener(this);
	}

	/**
	 * Offline failures are only reported, not shown; the snackbar appears only when a network is
	 * available.
	 */
	private void isProcessFinished(Throwable throwable) {
		if (isNetworkAvailable()) {
			showSnackbar(rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
		}
		ErrorReporter.getInstance().report(throwable);
	}

	private static void onCardPaymentSelected(CardPayment payment) {
	}

	/**
	 * Scheduled 500 ms after an error message in isErrorShown, so the status actions are
	 * re-enabled only after the message appears.
	 */
	private void isNeededToUpdate() {
		if (crewController != null) {
			crewController.enableCancelButton();
		}
	}

	private Publisher observeWithTimeout(Flowable source) {
		// 3000L with TimeUnit.MILLISECONDS is 3 seconds; errors from the source go to
		// handleTimeoutFlowError.
		return source.doOnNext(error -> handleTimeoutFlowError(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
	}

	/**
	 * Hides the chat before resetting it, then clears the controller's order, crew, chat, payment,
	 * auction, address and option state before resetting views.
	 */
	private void resetOrderScreen() {
		hidePenaltySnackbar();
		if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
			hideChat();
		}
		resetChatView();
		resetCrewViews();
		clearCreatedOrder();
		OrderController.getInstance().clearDisposables();
		OrderController.getInstance().clearDisposables();
		OrderController.getInstance().clearDisposables();
		OrderController.getInstance().clearTrackInfo();
		OrderController.getInstance().setCrewListShown(false);
		OrderController.getInstance().resetChatManager();
		OrderController.getInstance().clearOrderPayment();
		OrderController.getInstance().setSelectedPosition(-1);
		OrderController.getInstance().clearSavedAddresses();
		OrderController.getInstance().setOrderOptionsShown(false);
		clearAuctionViews();
		// With a hold in use, payments are reset and the hold flow restarts; otherwise the status
		// panel returns to its initial state.
		if (PaymentCoordinator.getInstance().getPaymentOptions().useCard()) {
			resetPin();
			resetMap();
			resetPayments();
			startHoldFlow();
		} else {
			resetPin();
			resetOrderViews();
			clearAuctionViews();
			resetMap();
			AnalyticsTracker.getInstance().logEvent("on_order_cleared", new Bundle());
			resetPayments();
			crewController.resetView();
		}
		// Runs on both paths, after the views are reset.
		OrderController.getInstance().resetCreatingOrder();
		RequirementsManager.getInstance().setSelectedRequirements(null);
		updateMenuState();
	}

	private void observeFinalUpdates() {
		// Failures only reach ErrorReporter; nothing is shown to the user.
		Completable completable = OrderController.getInstance().deleteCurrentOrder().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
		ErrorReporter errorReporter = ErrorReporter.getInstance();
		Disposable disposable = completable.subscribe(SelectCrewActivity::onOrderReleased,
				error -> errorReporter.report((Throwable) error));
		disposables.add(disposable);
	}

	private void showPenaltySnackbar() {
		// Shown at most once: the penalty must be active, the order unfinished, the snackbar not
		// suppressed or shown here, and the controller not yet notified.
		if (isPenaltyActive() && !isOrderFinished() && !penaltySuppressed && !penaltyShown
				&& !OrderController.getInstance().isPenaltyNotified()) {
			errorTitle.setText(R.string.dialog_alert_title);
			penaltyMessage.setText(R.string.penalty_snackbar_msg);
			errorButton.setText(R.string.app_error_dialog_btn);
			errorButton.setTextColor(ContextCompat.getColor(this, R.color.penalty_sneck_action_color));
			errorButton.setOnClickListener(this::onPenaltyActionClick);
			if (!penaltyShown) {
				penaltyShown = true;
				LinkAnimations.animateVisibility(errorOverlay, true, null);
				LinkAnimations.animateVisibility(errorTitle, true, null);
				LinkAnimations.animateVisibility(penaltyMessage, true, null);
				LinkAnimations.animateVisibility(errorButton, true, null);
				// The controller keeps this flag, so a later instance of this screen skips the
				// snackbar too.
				OrderController.getInstance().setPenaltyNotified();
				// the snackbar hides itself after ten seconds
				penaltyHandler = new Handler();
				penaltyHideRunnable = this::hidePenaltySnackbar;
				penaltyHandler.postDelayed(penaltyHideRunnable, 10000L);
			}
		}
	}

	/**
	 * The callback runs once, then the reference is cleared so a second call does nothing.
	 */
	private void clearActivityCallback() {
		Reference callbackRef = SelectCrewActivity.activityCallbackRef;
		if (callbackRef != null) {
			BaseActivity.BaseActivityCallback callback = (BaseActivity.BaseActivityCallback) callbackRef.get();
			if (callback != null) {
				callback.run();
				SelectCrewActivity.activityCallbackRef.clear();
			}
		}
	}

	private void initReasonSearchView() {
		cancelPanel = new CancelPanelView(this);
		cancelPanel.setListener(this);
	}

	/**
	 * Only DRIVER and DISPATCHER send a request, but the status view is told of a callback for any
	 * type.
	 */
	private void handleCallBackRequest(PhoneCallBackWaitDialog.Type type) {
		if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
			VtmGroupManager.getInstance().requestDriverCallBack();
		} else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER) {
			VtmGroupManager.getInstance().requestDispatcherCallBack();
		}
		crewController.disableDriverCall();
	}

	/**
	 * Null means the check gave no answer: an info dialog is shown and the panel state stays
	 * unchanged. The in-progress flag is cleared in all three cases.
	 */
	private void onCrewAvailabilityChecked(Boolean available) {
		if (available == null) {
			showInfoDialog();
		} else if (available) {
			updateCrewPanelState(CrewState.CREW_AVAILABLE);
			setupMainContainerTouch();
		} else {
			updateCrewPanelState(CrewState.CREW_UNAVAILABLE);
			setupMainContainerTouch();
		}
		crewCheckInProgress = false;
	}

	/**
	 * A null or empty message falls back to the generic cancel-failure text.
	 */
	private void isErrorShown(String message) {
		if (!TextUtils.isEmpty(message)) {
			showShortMessage(message);
		} else {
			showMessage(R.string.dialog_about_unable_to_cancel_order_title);
		}
		if (crewController != null) {
			crewController.postDelayed(this::isNeededToUpdate, 500L);
		}
	}

	private Publisher buildOrderFlow(CreatedOrder order) {
		return observeOrderUpdates().retryWhen(flow -> observeOrderFlow(this, (Flowable) flow)).subscribeOn(Schedulers.io());
	}

	/**
	 * Unlike resumeAutoSearch, the crew search starts even when there is no creating order.
	 */
	private void restartAutoSearch() {
		prepareAutoSearch();
		if (OrderController.getInstance().getUncreatedOrder() != null) {
			OrderController.getInstance().getUncreatedOrder().setSelectedCrew(null);
		}
		crewController.showPendingState();
		startCrewSearch();
		updateMenuState();
	}

	private void clearAuctionPanelTouchListener() {
		mainMenuView.setOnTouchListener(null);
	}

	private void showFullscreenImage(Bitmap bitmap) {
		// Zoom is reset before the new bitmap is set, and zoom is capped at 5x.
		photoView.resetZoom();
		photoView.setMaxZoom(5.0F);
		photoView.setImageBitmap(bitmap);
		LinkAnimations.animateVisibility(imageContainer, true, null);
		LinkAnimations.animateVisibility(closeIcon, true, null);
		LinkAnimations.animateVisibility(photoView, true, null);
	}

	/**
	 * Static entry points that pass straight to the activity's own handlers.
	 */
	public static Publisher observeCostFlowOf(SelectCrewActivity activity, Flowable flow) {
		return activity.observeCostFlow(flow);
	}

	public static void onStatusActionFailed(SelectCrewActivity activity, String action,
			Throwable error) {
		activity.handleStatusActionError(action, error);
	}

	public static void onTimeZoneLoaded(TaxophoneTimeZone zone) {
		applyTimeZone(zone);
	}

	private void onStartupSetup() {
		if (AppSettings.getInstance().isFirstLaunch()) {
			NewsActivity.start(this, true, -1, -1, false);
		}
		// "vibrator" is the value of Context.VIBRATOR_SERVICE.
		vibrator = (Vibrator) getSystemService("vibrator");
		OrderController.getInstance().setReturnToCrewSelection(false);
		VtmGroupManager.getInstance().restoreCallWaitState();
	}

	private void updateCrewsState(CrewState state) {
		updateCrewPanelState(state);
		setupMainContainerTouch();
		if (crewController != null) {
			crewController.updateState();
		}
	}

	/**
	 * Makes the panels opaque and visible again; the content view goes back under bottomSheet
	 * only when no detail edit or edit is open.
	 */
	private void restoreViewsAfterAnimation(AnimationEndUtils.AnimationEndListener listener) {
		if (crewController != null) {
			crewController.setAlpha(1.0F);
		}
		if (orderContentView != null) {
			orderContentView.setAlpha(1.0F);
		}
		if (orderContainer != null && crewController != null) {
			showInContainer(orderContainer, crewController);
		}
		DrawerLayout drawer = drawerLayout;
		if (drawer != null) {
			// 0 is DrawerLayout.LOCK_MODE_UNLOCKED.
			drawer.setDrawerLockMode(0);
		}
		if (crewController != null) {
			crewController.setVisibility(View.VISIBLE);
		}
		if (orderContentView != null) {
			orderContentView.setVisibility(View.VISIBLE);
		}
		if (orderContentView != null && !orderContentView.isDetailEdit() && !orderContentView.isEditing()) {
			showInContainer(bottomSheet, orderContentView);
			orderContentView.setAnimatingContainerState(ContainerState.STATUS);
			orderContentView.refreshViews();
		}
		if (mapView != null) {
			if (isNoPanelOpen()) {
				int defaultHeight = computeDefaultHeight();
				// A default height under 100 falls back to the peek height: 80 gives the peek
				// height, 240 stays 240.
				int padding = defaultHeight < 100 ? getPeekHeight() : defaultHeight;
				mapView.setBottomPadding(padding);
			}
			mapView.setMarkersDisplayingType(markersDisplayingType);
			mapView.setAddressTypeToSelectByMoving(null);
			mapView.onVisibilityUpdated();
		}
		slideUpEnabled = false;
		bottomSheet.setInterceptable(true);
		// Runs last, after the views, map and interception are restored.
		if (listener != null) {
			listener.onAnimationEnd();
		}
	}

	private void onOrderError(Throwable error) {
		ErrorReporter.getInstance().report(error);
		crewCheckInProgress = false;
	}

	private void enableCrewAction() {
		if (crewController != null) {
			crewController.enableCancelButton();
		}
	}

	private boolean isCostUpdateNeeded(OrderPreliminaryInfo info) {
		return shouldUpdateCost();
	}

	private void resumeAutoSearch() {
		if (OrderController.getInstance().getUncreatedOrder() != null) {
			OrderController.getInstance().getUncreatedOrder().setSelectedCrew(null);
			startAutoSearch();
		}
		updateMenuState();
	}

	private void clearCreatedOrder() {
		CreatedOrder order = OrderController.getInstance().getActiveOrder();
		// Order ids of 0 or less are skipped.
		if (order != null && order.getOrderId() > 0L) {
			OrderController.getInstance().removeOrderKey(String.valueOf(order.getOrderId()));
		}
	}

	/**
	 * Button roles are swapped: the negative button reads "yes" and cancels; the positive "no"
	 * only closes. Back also closes without cancelling.
	 */
	private void showCancelOrderDialog(CrewState state) {
		new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.available_crews_status_cancel_order_dialog_title)
				.setMessage(R.string.available_crews_status_cancel_order_dialog_message)
				.setNegativeButton(R.string.app_yes, () -> cancelOrder(state))
				.setPositiveButton(R.string.app_no, null)
				.setCancelable(true)
				.show("046a9434-2f5b-4978-bd9e-d614e76bea7f");
	}

	public void hideChat() {
		// The shadow returns only when the content is not expanded.
		if (orderContentView != null && !(orderContentView.getAnimatingState() == ContainerState.EXPANDED)) {
			if (bottomShadow != null) {
				bottomShadow.setVisibility(View.VISIBLE);
			}
		}
		if (orderContainer != null && bottomLayoutParams != null) {
			orderContainer.setLayoutParams(bottomLayoutParams);
			orderContainer.requestLayout();
		}
		if (chatView != null) {
			chatView.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
		}
		AnimationOrigin transition = buildAnimationParams(null);
		// pin the bottom container to the bottom of the root view
		ConstraintSet constraintSet = new ConstraintSet();
		constraintSet.clone(rootLayout);
		// 3 and 4 are ConstraintSet.TOP and BOTTOM; the top link is cleared so only the bottom
		// anchor applies.
		constraintSet.clear(R.id.select_crew_activity_bottom_container, 3);
		constraintSet.connect(R.id.select_crew_activity_bottom_container, 4, R.id.select_crew_activity_root_view, 4, 0);
		constraintSet.applyTo(rootLayout);
		updateBottomPadding();
		runChatHideAnimation(transition, this::onChatHidden);
		// The call and chat buttons come back only for an active order.
		if (OrderController.getInstance().isActiveOrderRunning()) {
			updateCallButton(true);
			updateChatButton(true);
		}
	}

	@Override
	public void showPaymentOptions(PaymentOptionsForEdit edit, String priceText) {
		if (footerButton != null) {
			CrewType type = OrderController.getInstance().getActiveCrewType();
			if (edit != null && OrderController.getInstance().isBonusPaymentEnabled() && isPaymentEditAvailable(type)) {
				double totalSum = edit.getTotalSum();
				double bonusSum = edit.getBonusSum();
				boolean fixedPrice = hasFixedPrice(type);
				String prefix = "";
				// "~" marks an estimate: the price is not fixed and the total is positive.
				if (!fixedPrice && totalSum > 0.0) {
					prefix = "~";
				}
				if (bonusSum > 0.0) {
					// Total 500 with bonus 120 shows 380 beside "~500"; a bonus above the total is
					// clamped to 0.
					showDiscountPrice(Math.max(totalSum - bonusSum, 0.0),
							String.format("%1$s%2$s", prefix, PaymentCoordinator.getInstance().formatSum(totalSum)), prefix);
				} else if (edit.useBonus()) {
					showDiscountPrice(Math.max(totalSum - edit.getCorrectedBonusSum(), 0.0),
							String.format("%1$s%2$s", prefix, PaymentCoordinator.getInstance().formatSum(totalSum)), prefix);
				} else {
					showPrice(edit.getTotalSum(), priceText, prefix);
				}
			} else {
				// With no edit, no bonus payment or no payment edit, only the plain price text is
				// shown.
				footerButton.setWithoutDiscountPrice(null);
				footerButton.setText(priceText);
			}
		}
	}

	public void dismissCancelOrderDialog() {
		BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "046a9434-2f5b-4978-bd9e-d614e76bea7f");
	}

	public boolean isCombinedOrderAvailable() {
		CreatedOrder order = OrderController.getInstance().getActiveOrder();
		ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
		if (order != null) {
			// Because && binds tighter than ||, an order already part of a combined one stays
			// eligible even when the client setting is off.
			return order.isCanBeCombined() && !isCombinedOrderBlocked()
					&& (info != null && info.isUseCombinedOrders() || order.isPartOfCombined());
		}
		// Before the order exists, the feature, the client and the selected crew type must all
		// allow combining.
		if (OrderController.getInstance().getUncreatedOrder() != null) {
			CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
			return OrderController.getInstance().isCombinedEnabled() && info != null && info.isUseCombinedOrders()
					&& type != null && OrderController.getInstance().isCombinedEnabled() && !isCombinedOrderBlocked();
		}
		return false;
	}

	@Override
	public void onCancelOrderConfirmed() {
		// The reason is read before the request, while the reason view still holds it.
		cancelReason = getCancelReason();
		OrderController.getInstance().setCancelReason(cancelReason);
		Disposable disposable = OrderController.getInstance().deleteCurrentOrder().subscribeOn(Schedulers.io())
				.andThen(Completable.fromAction(PaymentCoordinator.getInstance()::resetPaymentState)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
				.subscribe(this::onOrderCanceled, error -> handleCancelError(this, (Throwable) error));
		disposables.add(disposable);
	}

	@Override
	public void refreshOrdersCounter() {
		super.refreshOrdersCounter();
	}

	public void onAuctionPriceSelected(int price) {
		CreatedOrder order = OrderController.getInstance().getActiveOrder();
		// Without a created order no bid is sent and auctionTimerDisposable is left untouched.
		if (order != null) {
			if (auctionTimerDisposable != null) {
				auctionTimerDisposable.dispose();
				auctionTimerDisposable = null;
			}
			sendAuctionBid(new AuctionRequestParam(order.getOrderId(), price));
		}
	}

	public void onAuctionPriceConfirmed(int price) {
		CreatedOrder order = OrderController.getInstance().getActiveOrder();
		if (order != null) {
			if (auctionTimerDisposable != null) {
				auctionTimerDisposable.dispose();
				auctionTimerDisposable = null;
			}
			AuctionRequestParam param = new AuctionRequestParam(order.getOrderId(), price);
			// The panel is shown before the bid is confirmed.
			showAuctionPanel();
			confirmAuctionBid(param);
		}
	}

	public void showOrderUpdating() {
		if (crewController != null) {
			ChatViewDisplay.DisplayState displayState = cancelPanel.getDisplayState();
			ChatViewDisplay.DisplayState visible = ChatViewDisplay.DisplayState.VISIBLE;
			// The status flap moves to the bottom container only while neither reason search nor
			// chat is visible and the status view isn't locked.
			if (displayState != visible) {
				if (chatView != null && chatView.getDisplayState() != visible && !statusViewLocked) {
					showInContainer(R.id.select_crew_activity_bottom_container, crewController);
				}
			}
		}
		CreatedOrder order = OrderController.getInstance().getActiveOrder();
		// The content view switches to the updating state only once a crew is assigned.
		if ((order != null ? order.getAssignedCrew() : null) != null) {
			if (orderContentView != null) {
				orderContentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
				orderContentView.refreshViews();
			}
		}
	}

	public void onPaymentSettingsChanged() {
		updatePaymentSettings();
	}

	public void setMapButtonsShown(boolean shown) {
		// Hidden buttons are left as they are.
		if (findCurrentLocationButton.getVisibility() == View.VISIBLE) {
			animateMapButton(findCurrentLocationButton, shown);
		}
		if (extraMapButton.getVisibility() == View.VISIBLE) {
			animateMapButton(extraMapButton, shown);
		}
	}

	@Override
	public void onRequirementsChanged(UpdatedOrder order) {
		OrderController controller = OrderController.getInstance();
		// The content view shows cost updating only when a recalculation is actually requested.
		if (controller.isCostEditEnabled()) {
			if (orderContentView != null) {
				orderContentView.updatePriceVisibility(true);
			}
			Disposable disposable = controller.calculateCost(order).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
					.subscribe(info -> handlePreliminaryInfo(this, (OrderPreliminaryInfo) info),
							error -> handlePreliminaryInfoError(this, (Throwable) error));
			disposables.add(disposable);
		}
	}

	public void showPaymentsHint() {
		Single single = PaymentCoordinator.getInstance().loadAllCards(false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
		ErrorReporter errorReporter = ErrorReporter.getInstance();
		Disposable disposable = single.subscribe(payments -> handleCardPayments(this, (List) payments),
				error -> errorReporter.report((Throwable) error));
		disposables.add(disposable);
	}

	@Override
	public void closeCrewPanel() {
		runPanelAnimation(buildAnimationParams(null), this::onCrewPanelClosed);
	}

	public boolean isWaitingForConfirmation() {
		CreatedOrder order = OrderController.getInstance().getActiveOrder();
		boolean waiting = false;
		if (order != null) {
			String state = order.getState();
			// Never waiting while a penalty is active, even in "waiting_confirm" or
			// "driver_refused".
			if (!isPenaltyActive() && state != null && (state.equals("waiting_confirm") || state.equals("driver_refused"))) {
				waiting = true;
			}
		}
		return waiting;
	}

	@Override
	public void onMapTouch(MotionEvent event) {
		// Every map touch reaches the bottom sheet first, whatever its action.
		bottomContainer.dispatchTouchEvent(event);
		// Action 0 is ACTION_DOWN and 1 is ACTION_UP; other actions only reach the bottom sheet.
		if (event.getAction() == 0) {
			mapTouched = true;
			// While the chat is visible, a map touch disables the rating view's finish button.
			if (chatView != null && crewsMapController != null
					&& chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
				crewsMapController.setFinishButtonEnabled(false);
			}
			if (mapIdleDisposable != null && !mapIdleDisposable.isDisposed()) {
				mapIdleDisposable.dispose();
			}
			mapView.setUserInteracted(true);
			if (orderContentView != null && orderContentView.isEditing()) {
				if (mapView != null) {
					mapView.setCanGeocodeFromMapPosition(true);
					// The marker is raised only if no geocode is already in progress, so repeated
					// touches don't restart it.
					if (pinView != null && !pinView.isGeocodeInProgress()) {
						pinView.setGeocodeInProgress(true);
						pinView.raise(true);
					}
				}
			}
		} else if (event.getAction() == 1) {
			mapTouched = false;
			onMapReleased();
		}
	}

	public void onOrderStatusRequested() {
		// From the expanded or selection state, the content collapses first and the status appears
		// afterwards.
		if (orderContentView.getAnimatingState() != ContainerState.EXPANDED
				&& orderContentView.getAnimatingState() != ContainerState.SELECTION) {
			showOrderStatus();
		} else {
			collapseThen(this::showOrderStatus);
		}
	}

	public void hideCrewPanel() {
		runCollapseAnimation(buildAnimationParams(null), null);
	}

    public void requestOrderStatus(Runnable callback, StatusErrorCallback errorCallback) {
        Disposable disposable = OrderController.getInstance().refreshOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> invokeCallback(callback),
                        throwable -> onOrderStatusError(errorCallback, (Throwable) throwable));
        this.disposables.add(disposable);
    }

    /**
     * Map changes apply at once only while the chat is hidden and the order content is not
     * expanded. Otherwise the marker type is only recorded in markersDisplayingType.
     */
    public void showAutoSearchState() {
        AppSettings settings = AppSettings.getInstance();
        if (mapView != null) {
            View chatView = this.chatView;
            // A null chatView also takes the recording branch. isExpanded is evaluated only when
            // chatView is non-null and hidden.
            if (chatView != null && this.chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN && !(orderContentView.getAnimatingState() == ContainerState.EXPANDED)) {
                if (blackBackgroundView.isDisplayed()) {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                } else {
                    mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
                }
                // In auto search the map cannot be panned or long-pressed.
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                // Padding is reset to the default height only when no panel is open.
                if (isNoPanelOpen()) {
                    mapView.setBottomPadding(computeDefaultHeight());
                }
                mapView.onVisibilityUpdated();
            } else {
                markersDisplayingType = MarkersDisplayingType.RIPPLE_ANIMATION;
            }
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.ORDER_AUTO_SEARCH);
            orderContentView.refreshViews();
        }
        // Search progress is never shown over a collapsed content view, or while the user is
        // editing or changing an address.
        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.COLLAPSED && !orderContentView.isEditing() && !orderContentView.isEditing()) {
            ChatViewDisplay.DisplayState visible = ChatViewDisplay.DisplayState.VISIBLE;
            // Also requires both bottom panels not visible and no dimmed background. Either crew
            // selection must be disallowed or auto search must be off.
            if (accelerationSensor.getDisplayState() != visible && cancelPanel.getDisplayState() != visible && (!isCrewSelectionAllowed() || !OrderController.getInstance().isAutoCreateEnabled()) && !blackBackgroundView.isDisplayed()) {
                showSearchProgress();
            }
        }
    }

    @Override
    public void onGeocodingFinished() {
        pinView.setGeocodeInProgress(false);
        footerButton.setEnabled(true);
        if (pinView.isRaised()) {
            pinView.drop(this::showPin);
        }
    }

    /**
     * If the controller has no created order, the one already held here is kept, and the address
     * update below falls back to it.
     */
    public void onOrderCreated() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null) {
            this.createdOrder = createdOrder;
        }
        Location location = LocationManager.getInstance().getLastLocation();
        sendOrderIdToDriver();
        OrderController.getInstance().clearDisposables();
        OrderController.getInstance().clearDisposables();
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            addressList = uncreatedOrder.getAddresses();
        }
        AppSettings.getInstance().setSelectedCrewFlag(false);
        PaymentCoordinator.getInstance().setPaymentPending(true);
        // The local value is null here only when the controller returned none, so
        // this.createdOrder is used instead.
        updateOrderAddresses(createdOrder == null ? this.createdOrder : createdOrder, location);
        subscribeToPreliminaryInfo();
        crewAssignPending = false;
    }

    public void openChatWithMessages() {
        restoreMapState();
        if (chatView != null) {
            chatView.refreshMessages();
        }
    }

    /**
     * Any pending timer is cancelled first. Map interaction is enabled, and long press is enabled
     * only when road events are turned on in debug settings.
     */
    public void showOrderedCrewMarkers() {
        cancelPendingTimer();
        if (mapView != null) {
            if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN && !(orderContentView.getAnimatingState() == ContainerState.EXPANDED)) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                touchableMapLayer.setLongPressable(DebugSettings.getInstance().isRoadEventsEnabled());
                mapView.onVisibilityUpdated();
            } else {
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (orderContentView != null) {
            orderContentView.refreshViews();
            // expandToSelection is skipped when the content is already in SELECTION state.
            if (orderContentView.getAnimatingState() != ContainerState.SELECTION) {
                orderContentView.showCrewsPagerAnimated();
            }
        }
    }

    /**
     * Locks the map, stops all geocoding, puts the chat over the order container, and finally
     * clears the chat draft.
     */
    public void restoreMapState() {
        updateFooterVisibility(true);
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.cancelGeocoding();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.onVisibilityUpdated();
            // The zoom is set from bottomY.
            mapView.setZoom(bottomY);
        }
        orderContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        overlayView.setVisibility(View.VISIBLE);

        if (chatView != null) {
            showInContainer(orderContainer, chatView);
            chatView.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
            if (crewsMapController != null) {
                crewsMapController.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
            }
        }
        OrderController.getInstance().resetChatManager();
    }

    /**
     * Selecting a crew by marker applies only after a driver refusal and with a non-empty crew
     * list. Marker ids of zero or below are ignored.
     */
    @Override
    public void onMapMarkerClicked(MapMarker mapMarker) {
        List crewList = AppSettings.getInstance().getCrews();
        if (isDriverRefused() && crewList != null && !crewList.isEmpty() && mapMarker != null) {
            Integer crewId = mapMarker.getId();
            if (crewId != null && mapMarker.getId().intValue() > 0) {
                for (CrewInfo crewInfo : (List<CrewInfo>) crewList) {
                    if (crewInfo != null && crewInfo.getId() == crewId.intValue()) {
                        orderContentView.setListItemSelected(true);
                        OrderController.getInstance().setSelectedCrew(crewInfo);
                        crewPanel.resetPanel();
                        orderContentView.hideCrewSwipeAndInfo();
                        orderContentView.refreshViews();
                        mapView.onVisibilityUpdated();
                        // Set before the state animation starts, so the pending assignment is
                        // already flagged during it.
                        crewAssignPending = true;
                        animateOrderState(buildAnimationParams(null), null);
                        AnalyticsTracker.getInstance().logEvent("on_crew_selected_on_map", new Bundle());
                        showCrewAssigned();
                    }
                }
            }
        }
        if (!DebugSettings.getInstance().getRoadEvents().isEmpty() && mapMarker != null && mapMarker.getId().intValue() == -105 && DebugSettings.getInstance().isRoadEventsEnabled()) {
            onMarkerClick(mapMarker);
        }
    }

    /**
     * Order state is cleared before cleanUp. Payment and feature flags are cleared before
     * FinishOrderActivity is launched.
     */
    public void onOrderFinished() {
        cancelPendingTimer();
        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        cleanUp();
        PaymentCoordinator.getInstance().clearPaymentCache();
        OrderController.getInstance().clearOrderNotifications();
        FinishOrderActivity.launchReady(this);
        finish();
    }

    @Override
    public void onMapLongPress(MotionEvent motionEvent) {
        // Road event creation is available only with the debug road-events setting. The touch
        // point is converted from screen to map coordinates.
        if (DebugSettings.getInstance().isRoadEventsEnabled()) {
            MapGeoPosition geoPosition = mapView.toMapPosition(motionEvent.getX(), motionEvent.getY());
            RoadEventCreateDialog dialog = new RoadEventCreateDialog();
            dialog.setListener(this);
            dialog.setPosition(geoPosition);
            dialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    /**
     * The map is locked while available crews are shown; a deferred marker type is recorded in the
     * same way as in showAutoSearchState.
     */
    public void showAvailableCrews() {
        if (mapView != null) {
            if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN && !(orderContentView.getAnimatingState() == ContainerState.EXPANDED)) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.onVisibilityUpdated();
            } else {
                markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * finish() only schedules the activity's end. cleanUp and the flag reset below still run on
     * every path.
     */
    public void onOrderCreationEnded() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        Location location = LocationManager.getInstance().getLastLocation();
        OrderController.getInstance().clearDisposables();
        OrderController.getInstance().clearDisposables();
        sendOrderIdToDriver();
        AppSettings.getInstance().setSelectedCrewFlag(false);
        updateOrderAddresses(order, location);
        // Both creating modes just close the screen. Restoring clears the selected crew and
        // deactivates the crew type before returning to the main screen.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER) || orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);
            if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
                CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                CrewTypeManager.getInstance().reset();
            }
            MainActivity.startMainActivityWithFlag(this);
            finish();
        }
        cleanUp();
        crewAssignPending = false;
    }

    public void onPanelOpenRequested() {
        ChatViewDisplay accelerationSensor = this.accelerationSensor;
        // The panel opens only when the acceleration panel is not visible and canOpenPanel allows
        // it.
        if (accelerationSensor != null && orderContentView != null && accelerationSensor.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE && canOpenPanel()) {
            // Saved so onPanelShown can restore the container height if a bottom panel was
            // visible.
            orderContainerHeight = orderContainer.getHeight();
            // While the order is being edited, the earlier sheet height is kept.
            if (!orderContentView.isInEditMode() && !orderContentView.isEditing()) {
                bottomSheetHeight = bottomSheet.getHeight();
            }
            if (this.accelerationSensor.hasContent()) {
                animateAccelerationOpen(buildAnimationParams(null), this::onAccelerationPanelShown);
            } else {
                animatePanelOpen(buildAnimationParams(null), this::onBottomPanelShown);
            }
        }
    }

    /**
     * true scales to full size and false to zero over 250 ms. The view stays in the layout,
     * because scale does not change visibility.
     */
    public void animateScale(View view, boolean scaleMode) {
        if (scaleMode) {
            view.animate().scaleX(1).scaleY(1).setDuration(250);
        } else {
            view.animate().scaleX(0).scaleY(0).setDuration(250);
        }
    }

    public void enableBottomButton() {
        footerButton.setEnabled(true);
    }

    public void onPanelShown() {
        // The layout work runs only once per expansion, because isExpanding is cleared at once.
        if (orderContentView != null && isExpanding) {
            combineEnabled = true;
            isExpanding = false;
            orderContentView.hideDetailAndEditViews();
            // The state follows the content. With content it is selection or status, depending on
            // selection mode; with none it is collapsed.
            if (orderContentView.hasSelectedCrew()) {
                if ((orderContentView.getAnimatingState() == ContainerState.SELECTION)) {
                    orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
                    orderContentView.showSwipePager();
                } else {
                    orderContentView.setAnimatingContainerState(ContainerState.STATUS);
                    orderContentView.setAnimatingContainerState(ContainerState.STATUS);
                }
            } else {
                orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
                orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
            }
            orderContentView.refreshViews();
            orderContentView.refreshViews();
            int orderHeight = getOrderInfoHeight();
            // A height of zero or less leaves the sheet height unchanged.
            if (orderHeight > 0) {
                AnimationHelper.setHeight(bottomSheet, orderHeight);
            }
            View contentView = buildAnimationParams(null).orderContentView;
            if (contentView != null) {
                contentView.animate().alpha(1f).setDuration(150).start();
            }
            // If either panel is still visible, the order container gets back the height saved in
            // onPanelOpenRequested, and both panels are hidden.
            if (accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE || cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                AnimationHelper.setHeight(orderContainer, orderContainerHeight);
                orderContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);
                showInContainer(bottomSheet, orderContentView);
                this.accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
                this.cancelPanel.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
            }
            crewPanel.setPanelVisible(hasSelectedCrew());
            animationsSuppressed = false;
            overlayView.animate().alpha(0f).setDuration(150).withEndAction(this::onOverlayAnimationEnd).start();
            footerButton.setVisibility(View.GONE);
            crewController.resetMinHeight();
            tabLayout.setVisibility(View.GONE);
            if (draggableContainer.getVisibility() == View.GONE) {
                // A hidden draggable container is shown with a height equal to the default corner
                // radius dimension.
                int radius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                AnimationHelper.setHeight(draggableContainer, radius);
                draggableContainer.setAlpha(1f);
                draggableContainer.setVisibility(View.VISIBLE);
            }
            if (orderContainer.getVisibility() == View.GONE) {
                showBottomPanel();
            }
        }
        if (crewPanel != null) {
            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                crewPanel.refresh();
                crewPanel.setPanelVisible(true);
            }
        }
        if (mapView != null) {
            mapView.onVisibilityUpdated();
        }
        // restoreLayout runs on every call, even when isExpanding was false.
        restoreLayout();
        isRestoringFirstTime = false;
    }

    public void onEditCancelled() {
        hideKeyboard(mainMenuView.getEditView());
        // The keyboard is hidden before the panel starts its hide animation.
        SheetAnimator.hide(mainMenuView, blackBackgroundView.getBlackBackground(), this::hidePanelAfterAnimation);
    }

    public void disableBottomButton() {
        footerButton.setEnabled(false);
    }

    @Override
    public void onShareTripClicked() {
        // Sharing is disabled before the request. resetOrderView runs right away, not after the
        // link arrives.
        if (crewController != null) {
            crewController.setShareTripEnabled(false);
        }
        Disposable disposable = OrderController.getInstance().requestShareTripLink().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(link -> onShareLinkReceived(this, (String) link),
                        throwable -> onShareLinkError(this, (Throwable) throwable));
        disposables.add(disposable);
        resetOrderView();
    }

    public void adjustSoftInput() {
        Window window = getWindow();
        if (window != null) {
            // With ADJUST_RESIZE the window is resized when the keyboard appears, instead of being
            // panned.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void showAbortedOrderPanel() {}

    public void showUpdatingOrderState() {
        cancelPendingTimer();
        if (mapView != null) {
            if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.HIDDEN && !(orderContentView.getAnimatingState() == ContainerState.EXPANDED)) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                touchableMapLayer.setLongPressable(DebugSettings.getInstance().isRoadEventsEnabled());
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.onVisibilityUpdated();
            } else {
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        // The status panel is closed once the order is no longer active.
        if (cancelPanel != null && cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE && !OrderController.getInstance().isActiveOrderRunning()) {
            setStatusPanelShown(false);
        }
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // The updating state is set only for an order with an assigned crew.
        if (order != null && order.getAssignedCrew() != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(CrewSelectionState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refreshViews();
            }
        }
    }

    /**
     * The flag lets repeated abort events show only one dialog. Tracking is stopped before the
     * dialog appears.
     */
    public void onOrderAborted() {
        if (!abortDialogShown) {
            abortDialogShown = true;
            stopOrderTracking();
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            // When no order is available, the dialog gets an empty reason rather than null.
            String abortReason = order != null ? order.getState() : "";
            OrderAbortedDialog dialog = new OrderAbortedDialog(this::onAbortedDialogConfirmed);
            // Not cancelable, so the dialog only closes through onAbortedDialogConfirmed.
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
        }
    }

    public void setNavigationEnabled(boolean enabled) {
        // INVISIBLE keeps the tabs' layout space, unlike GONE.
        tabLayout.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void applyCrewState(CrewState crewState) {
        // When offline, only the crew status is updated.
        if (isNetworkAvailable()) {
            applyCrewStateOnline(crewState);
        } else {
            updateCrewStatus(crewState);
        }
    }

    public void onOrderRestoredCancel() {
        cleanUp();
        AppSettings.getInstance().setSelectedCrewFlag(false);
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);
            if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
                CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                CrewTypeManager.getInstance().reset();
            }
            MainActivity.startMainActivityWithFlag(this);
            finish();
        } else {
            finish();
        }
    }

    public void onViewReady() {
        // The no-argument Handler posts to the calling thread's looper. onLayoutSettled runs 100
        // ms later.
        new Handler().postDelayed(this::onLayoutSettled, 100);
    }

    /**
     * An order list holding exactly one "aborted" order counts as empty. Example: [aborted] gives
     * 0 and the user goes to the main screen; [aborted, active] gives 2 and opens the current
     * orders list.
     */
    public void onCurrentOrdersOpened() {
        List orders = OrderController.getInstance().getOrders();
        int currentOrderCount = orders == null ? 0 : orders.size();
        if (orders != null && orders.size() == 1) {
            CreatedOrder order = (CreatedOrder) orders.get(0);
            if (order != null && order.getState() != null && order.getState().equals("aborted")) {
                currentOrderCount = 0;
            }
        }
        cleanUp();
        // The payment-check flag is saved before cleanUp and the session reset and written back
        // afterwards. Whatever value those steps leave is overwritten.
        boolean paymentCheckEnabled = PaymentCoordinator.getInstance().isPaymentRequested();
        AppSettings.getInstance().setSelectedCrewFlag(false);
        sendOrderIdToDriver();
        if (orderMode != null && orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);
            if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
                CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                CrewTypeManager.getInstance().reset();
            }
            if (currentOrderCount > 0) {
                CurrentOrdersActivity.start(this, getOrdersFilter());
            } else {
                MainActivity.startMainActivityWithFlag(this);
            }
        }
        PaymentCoordinator.getInstance().setPaymentPending(paymentCheckEnabled);
        // A restored order opened the list (or the main screen) above already.
        if (currentOrderCount > 0 && !OrderMode.RESTORING_EXISTING_ORDER.equals(orderMode)) {
            CurrentOrdersActivity.start(this, getOrdersFilter());
        }
        finish();
    }

    @Override
    public void setBackAction(Runnable runnable) {
        if (mapView != null) {
            mapView.cancelGeocoding();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }
        LinkAnimations.animateVisibility(pinView, false, null);
        LinkAnimations.animateVisibility(findCurrentLocationButton, false, null);
        // Geocoding stops and the pin and location button hide before the sheet animation. The
        // runnable is wrapped by wrapCallback before it is handed on.
        animationHelper.expand(buildAnimationParams(null), wrapCallback(runnable));
    }

    /**
     * Update runs when (changes exist AND canUpdate) OR isOrderChanged(), because && binds tighter
     * than ||. Example: hasChanges=true, canUpdate=false, isOrderChanged=false gives no update.
     */
    public void applyOrderChanges() {
        if (!canUpdateOrder()) {
            return;
        }
        OrderController orderController = OrderController.getInstance();
        if (orderController.hasChanges(UpdatedOrder.ChangeType.ALL) && orderController.isOrderEditAllowed() || isOrderChanged()) {
            isOrderUpdating = true;
            // Read before resetOrderChanges and before the asynchronous request, so the result
            // handler gets the value as it was when the update started.
            boolean addressesChanged = orderController.hasChanges(UpdatedOrder.ChangeType.ADDRESSES);
            orderContentView.showOrderUpdateProgress(true);
            orderContentView.setOrderUpdatedNow(true);
            showUpdateProgress();
            if (isOrderChanged()) {
                resetOrderChanges();
            }
            disableOrderEditing();
            // handleTimeZone and requestOrderUpdate both receive the time zone returned by
            // TimeProvider. Editing is already disabled and progress already shown at this point.
            Disposable disposable = Observable.just(TimeProvider.getInstance().getTimeZone())
                    .flatMap(timeZone -> handleTimeZone(orderController, (TaxophoneTimeZone) timeZone))
                    .flatMap(timeZone -> requestOrderUpdate(orderController, (TaxophoneTimeZone) timeZone))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onOrderUpdated(this, orderController, addressesChanged, (UpdatedOrder.UpdateResult) result),
                            throwable -> onOrderUpdateError(this, (Throwable) throwable));
            disposables.add(disposable);
        }
    }

    public void showChatPanel() {
        View chatView = this.chatView;
        // The chat opens only when it is not already attached. Heights are saved only when the
        // bottom chat is detached as well.
        if (chatView != null && !chatView.isAttachedToWindow()) {
            View crewsMapController = this.crewsMapController;
            if (crewsMapController != null && !crewsMapController.isAttachedToWindow()) {
                orderContainerHeight = crewController.getHeight();
                bottomSheetHeight = bottomSheet.getHeight();
            }
            if (isLooperShown) {
                hideOrderPanels();
                onChatOpened();
            } else {
                animateChatOpen(buildAnimationParams(null), this::onChatOpened);
            }
        }
    }

    public void onOrderDismissed() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        // Order and location are read before cleanUp and the session reset, then passed to the
        // address update.
        Location location = LocationManager.getInstance().getLastLocation();
        cleanUp();
        sendOrderIdToDriver();
        cancelPendingTimer();
        OrderController.getInstance().clearDisposables();
        OrderController.getInstance().clearDisposables();
        AppSettings.getInstance().setSelectedCrewFlag(false);
        updateOrderAddresses(createdOrder, location);
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (this.orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);
            if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
                CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                CrewTypeManager.getInstance().reset();
            }
            MainActivity.startMainActivityWithFlag(this);
            finish();
        } else {
            finish();
        }
        crewAssignPending = false;
    }

    public void resetCrewList() {
        if (mapView != null) {
            // Only turns off the all-points visibility check and refreshes the map. The crew list
            // itself is not touched here.
            mapView.setNeedCheckAllPointVisible(false);
            mapView.onVisibilityUpdated();
        }
    }

    public void onCrewDetailsRequested() {
        showCrewDetails();
    }

    public void showAssignedCrewState() {
        cancelPendingTimer();

        if (!isMapReady) {
            setupLayoutListeners();
        }

        if (orderContentView != null) {
            if (cancelPanel != null && cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                CrewInfo crewInfo = OrderController.getInstance().getActiveOrder() != null
                        ? OrderController.getInstance().getActiveOrder().getAssignedCrew() : null;
                float cardHeight = getResources().getDimension(R.dimen.order_content_approximate_view);
                // Grows the stored sheet height only when a crew is assigned and the card is
                // clearly taller than the sheet. For example, with a sheet of 400 px the threshold
                // is 700 px: an 800 px card raises the height to 800, but a 600 px card leaves it
                // at 400.
                if (crewInfo != null && cardHeight > bottomSheetHeight * 1.75F) {
                    bottomSheetHeight = (int) cardHeight;
                }
                restoreOrderContent(false);
            }

            orderContentView.refreshCrewInfoView();
            crewController.showFinishedState(true);
        }
        if (mapView != null) {
            if (isNoPanelOpen()) {
                mapView.setBottomPadding(computeDefaultHeight());
            }
            // While the chat is open or a suggestion is pending, only the field is updated and the
            // map itself is left untouched. The map is reconfigured here only when the chat is
            // absent, or hidden with no suggestion requested.
            if (chatView == null
                    || chatView.getDisplayState() != ChatViewDisplay.DisplayState.HIDDEN
                    || orderContentView.isSuggestedRequested()) {
                // во время работы с чатом меняем локально
                markersDisplayingType = MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            } else {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean shouldBeLongPressable = DebugSettings.getInstance().isLongPressEnabled();
                touchableMapLayer.setLongPressable(shouldBeLongPressable);
                mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.onVisibilityUpdated();
            }
        }
    }

    public void openFinishOrderScreen() {
        // Any pending timer is cancelled before leaving, so it cannot fire into a finishing
        // screen.
        cancelPendingTimer();

        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }
        clearStaticCallback();
        PaymentCoordinator.getInstance().clearBonusOptions();
        // The next screen is launched before finish(), and feature flags are reset between the
        // two.
        FinishOrderActivity.launchReady(this);
        OrderController.getInstance().clearOrderNotifications();
        finish();
    }

    public void onVibrate() {
        // Skipped on devices without a vibrator. The duration is 500 ms.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(500L);
        }
    }

    public void hideOrderContentAnimated(BaseActivity.BaseActivityCallback mainActivityIntent) {
        // The chat is collapsed first; the order content is hidden only after that animation
        // completes.
        collapseChatAnimated(buildAnimationParams(null), () -> hideOrderContentDelayed(mainActivityIntent));
    }

    public void focusEditView() {
        showKeyboard(mainMenuView.getEditView());
    }

    public void resetOrderContainerBackground() {
        if (orderContainer != null) {
            orderContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    public void showDepartureState() {
        isSearchActive = false;
        cancelPendingTimer();
        if (mapView != null) {
            if (chatView == null
                    || chatView.getDisplayState() != ChatViewDisplay.DisplayState.HIDDEN
                    || orderContentView.isSuggestedRequested()) {
                markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            } else {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.stopAnimation();
                mapView.onVisibilityUpdated();
            }
        }
    }

    public void onContainerVisibilityChanged(boolean isVisible) {
        AnimationOrigin startState = buildAnimationParams(null);
        startState.containerVisible = isVisible;
        if (animationHelper != null) {
            animationHelper.animateLayout(startState, this::resetBottomSheetBackground);
        }
    }

    public void onDismissed() {
    }

    public void resetBottomSheetBackground() {
        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    public void showCrewUnavailableState() {

        // Only runs while the current crew state is CREW_UNAVAILABLE; any other state returns
        // without touching the views.
        if (!currentCrewState.equals(CrewState.CREW_UNAVAILABLE)) {
            return;
        }

        if (orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.SELECTING_AVAILABLE_CREW);
            orderContentView.hideCrewSwipeAndInfo();

            // isSearchActive makes this reset block run once per entry into the search state.
            // Repeated calls only refresh the views, and showDepartureState clears the flag again.
            if (!isSearchActive) {
                isSearchActive = true;
                finishing = false;
                orderContentView.onCrewSelectionUpdated();
                orderContentView.setCurrentTabsState(CrewListTab.NEAREST);
                AppSettings.getInstance().setSelectedCrewFlag(false);
                orderContentView.setListItemSelected(false);
                setCrewsRefreshNeeded(true);
                if (crewPanel != null) {
                    showInContainer(R.id.select_crew_activity_bottom_container, crewPanel);
                }
                List<?> crewList = AppSettings.getInstance().getCrews();

                // With no crews cached the crew list is opened with no follow-up action. In list
                // mode the text info is shown after the list animation; otherwise the order
                // content is expanded.
                if (crewList == null || crewList.isEmpty()) {
                    animateToCrewList(buildAnimationParams(null), null);
                } else if (OrderController.getInstance().isOrderListEnabled()) {
                    animateToCrewList(buildAnimationParams(null), this::showTextInfo);
                } else {
                    animateToOrderContent(buildAnimationParams(null), this::expandOrderContent3);
                }
            }
            orderContentView.refreshViews();
        }

        if (mapView != null) {
            if (chatView == null
                    || chatView.getDisplayState() != ChatViewDisplay.DisplayState.HIDDEN
                    || orderContentView.isSuggestedRequested()) {
                // во время работы с чатом меняем локально
                markersDisplayingType = MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            } else {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean shouldBeLongPressable = DebugSettings.getInstance().isLongPressEnabled();
                touchableMapLayer.setLongPressable(shouldBeLongPressable);
                mapView.onVisibilityUpdated();
            }
        }
    }

    public void showCrewPhoto() {
        if (!AppSettings.getInstance().isDriverPhotoEnabled()) {
            return;
        }
        CreatedOrder curOrder = OrderController.getInstance().getActiveOrder();
        if (curOrder != null) {
            CrewInfo selectedCrew = curOrder.getAssignedCrew();
            if (selectedCrew != null) {
                LinkAnimations.animateVisibility(imageContainer, true, null);
                LinkAnimations.animateVisibility(closeIcon, true, null);
                LinkAnimations.animateVisibility(progressBar, true, null);
                // The photo request is subscribed on one scheduler and observed on another. The
                // subscription is kept in chatSubscription and also added to disposables.
                chatSubscription = DriverInfoProvider.getInstance().loadDriverInfo(selectedCrew.getDriverId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                result -> onDriverInfoLoaded(this, (String) result),
                                error -> onDriverInfoError(this, (Throwable) error)
                        );
                disposables.add(chatSubscription);
            }
        } else {
            // Without an active order, a message is shown and the overlay views are hidden instead
            // of loading a photo.
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlayViews();
        }
    }

    public void hideCrewPanelAnimated() {
        animateCrewPanelHide(buildAnimationParams(null), this::hideCrewPanel);
    }

    public void setFooterBlocked(boolean setEnableState) {
        footerButton.setEnabled(!setEnableState);
    }

    public TabLayout getOrderTabLayout() {
        return tabLayout;
    }

    public void showCancelPanel(CrewState orderState) {
        // The cancel panel opens only if it is not already visible and the order controller allows
        // cancelling. Repeated calls while it is shown do nothing.
        if (cancelPanel != null && cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE && OrderController.getInstance().canCancelOrderFlag()) {
            CreatedOrder curOrder = OrderController.getInstance().getActiveOrder();
            cancelPanel.setCancelState(orderState);
            // Heights are captured before the expand animation so that they can be restored later;
            // restoreOrderContent relies on bottomSheetHeight.
            orderContainerHeight = orderContainer.getHeight();
            // In auction mode the sheet height is not recaptured, so the value stored earlier is
            // kept.
            if (curOrder == null || !OrderController.getInstance().isOrderAuction()) {
                bottomSheetHeight = bottomSheet.getHeight();
            }
            animateCancelExpand(buildAnimationParams(null), this::collapseToSelection);
        }
    }

    public void setSwipeAvailability(
            boolean canSwipeUp, boolean canSwipeDown
    ) {
        this.canSwipeUp = canSwipeUp;
        this.canSwipeDown = canSwipeDown;
        // The sheet intercepts touches if either swipe direction is allowed, and stops
        // intercepting only when both are off.
        bottomSheet.setInterceptable(canSwipeDown || canSwipeUp);
    }

    public void onAmountChanged(double amount) {
        // Пока не используется
    }

    /**
     * Кнопка звонка
     */
    @Override
    public void onDriverCallClicked() {
        CrewInfo selectedCrew = OrderController.getInstance().getSelectedCrew();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        // For an accepted order with a selected crew, the call button is disabled and the order
        // state is reloaded instead of dialling.
        if (crewController.isOrderAccepted() && selectedCrew != null) {
            crewController.disableDriverCall();

            loadOrderState();
        } else {
            // The driver's phone takes precedence over the dispatcher's. With neither phone
            // available, nothing is dialled.
            if (crewController.hasDriverPhone()) {
                String driverPhone = findDriverPhone();
                PhoneDialer.call(this, driverPhone);
            } else if (crewController.hasDispatcherPhone()) {
                // When callback is enabled and client info exists, a callback is requested through
                // the client info instead of a direct dispatcher call.
                if (isCallBackEnabled() && clientInfo != null) {
                    crewController.disableDriverCall();

                    loadClientInfo(clientInfo);
                } else {
                    PhoneDialer.call(this, crewController.getDispatcherPhone());
                }
            }
        }
        CreatedOrder curOrder = OrderController.getInstance().getActiveOrder();
        if (curOrder != null) {
            String orderState = curOrder.getState();
            if (orderState != null) {
                // The "new" state logs a plain call event and any other state logs a driver call.
                // A null state or no active order logs nothing.
                if ("new".equals(orderState)) {
                    logCallEvent();
                } else {
                    logDriverCallEvent();
                }
            }
        }
    }

    /**
     * The service has the dispatcher call clients back, and a call-back can be asked for now.
     */
    private boolean isCallBackEnabled() {
        return FeatureOptions.getInstance().isCallBackEnabled() && isCallBackAvailable();
    }

    @Override
    public void showMessage(int rId) {
        showSnackbar(rootLayout, rId, false);
    }

    public boolean isBackgroundDimmed() {
        if (blackBackgroundView != null) {
            return blackBackgroundView.isDisplayed();
        }
        return false;
    }

    public void openAddCard(String cardId) {
        AddCardActivity.start(this, cardId);
    }

    public boolean isCombinedOrderEditable() {
        CreatedOrder curOrder = OrderController.getInstance().getActiveOrder();
        if (curOrder == null) {
            return canEditOrder();
        } else {
            return canEditOrder() && curOrder.isPartOfCombined();
        }
    }

    public void loadOrderPhoto() {
        CreatedOrder curOrder = OrderController.getInstance().getActiveOrder();
        if (curOrder != null) {
            Disposable loadPhoto = OrderController.getInstance().loadAttachment(curOrder.getOrderId(), 0)
                    .subscribeOn(Schedulers.io())
                    .flatMap(url -> checkPhotoAvailable((String) url))
                    .flatMap(available -> mapPhotoAvailable((Boolean) available))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            bitmap -> onPhotoLoaded(this, (Bitmap) bitmap),
                            error -> onPhotoError(this, (Throwable) error)
                    );
            disposables.add(loadPhoto);
        }
    }

    public void restoreOrderContent(boolean keepCrewListVisible) {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null) {
            // Auction with the list kept: expands without the enter step. Auction otherwise:
            // maximizes the content. Non-auction orders collapse the chat and then apply the list
            // flag. Nothing happens without an active order.
            if (OrderController.getInstance().isOrderAuction() && keepCrewListVisible) {
                AnimationOrigin startState = buildAnimationParams(null);
                startState.auctionExpanded = true;
                startState.auctionExpanded = true;
                expandAuctionWithoutEnter(startState, () -> setLoadingVisible(keepCrewListVisible));
            } else {
                if (OrderController.getInstance().isOrderAuction()) {
                    AnimationOrigin startState = buildAnimationParams(null);
                    startState.auctionExpanded = true;
                    expandAuctionAnimated(startState, this::maximizeOrderContent);
                } else {
                    collapseChatAnimated(buildAnimationParams(null), () -> applyCrewListFlag(keepCrewListVisible));
                }
            }
        }
    }

    public void onEditOffsetChanged() {
        // Ничего пока не делаем
    }

    public void onCrewSelected(CrewInfo selectedCrew) {
        OrderController.getInstance().setSelectedCrew(selectedCrew);
        if (mapView != null) {
            mapView.onVisibilityUpdated();
        }
    }

    public void cancelCrewRequest() {
        if (crewSubscription != null) {
            crewSubscription.dispose();
            // Cleared after use so that a second call does nothing.
            crewSubscription = null;
        }
    }

    public void makeBackgroundsTransparent() {
        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
    }

    public void refreshOrderState(Runnable onSuccess, StatusErrorCallback onError) {
        lastOrderState = getOrderState();
        // -1 stands for "no active order", since real order ids are compared as non-negative.
        long orderId = -1;
        if (OrderController.getInstance().getActiveOrder() != null) {
            orderId = OrderController.getInstance().getActiveOrder().getOrderId();
        }
        // The local order bookkeeping is cleared and the screen finishes only when there is no
        // order and an error callback was supplied.
        if (orderId < 0 && onError != null) {

            resetLabelsIfVisible();

            if (chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                hideChatView();
            }
            OrderController.getInstance().markOrderViewed();
            RequirementsManager.getInstance().setSelectedRequirements(null);
            OrderController.getInstance().markOrderDelivered();
            OrderController.getInstance().refreshOrderStatus();
            OrderController.getInstance().markOrderCompleted();
            OrderController.getInstance().clearOrderNotifications();
            OrderController.getInstance().clearOrderNotifications();
            OrderController.getInstance().clearOrderNotifications();
            OrderController.getInstance().clearOrderNotifications();
            OrderController.getInstance().clearOrderNotifications();
            OrderController.getInstance().removeActiveOrderId();
            OrderController.getInstance().clearCreationState();
            resetAuctionLabels();
            lastOrderState = null;
            finish();
        }

        // Copied into a final local because the completion lambda below cannot capture the
        // reassigned orderId.
        final long finalOrderId = orderId;
        Disposable disposable = OrderController.getInstance().fetchOrderState(orderId)
                .map(response -> mapStateResponse((OrderForStateResponse) response))
                .filter(response -> filterStateResponse((OrderForStateResponse) response))
                .flatMapCompletable(response -> handleStateResponse((OrderForStateResponse) response))
                .subscribeOn(Schedulers.io())
                .andThen(Completable.fromAction(PaymentCoordinator.getInstance()::getGpayPayment))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> onOrderCompleted(onSuccess, finalOrderId),
                        error -> onStateLoadError(this, onError, (Throwable) error)
                );
        disposables.add(disposable);
    }

    @Override
    public void openMarkers(MarkersDisplayingType markersDisplayType) {
        updateFooterVisibility(false);

        if (mapView != null) {
            // Map mode uses the whole screen, so the bottom padding is dropped and coordinate
            // correction is turned off.
            mapView.setBottomPadding(0);
            touchableMapLayer.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(markersDisplayType);
            mapView.setMapVisible(false);
            mapView.onVisibilityUpdated();

            // Keeps the zoom at the moment map mode is entered.
            bottomSheetOffset = mapView.getCurrentZoom();
            // The route is cleared for every map provider except DOUBLE_GIS_VECTOR.
            if (MapSettings.getInstance().getMapProvider() != MapSettings.MapProvider.DOUBLE_GIS_VECTOR) {
                mapView.clearRoute();
            }
            mapView.subscribeOrderChanges();

            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }

        touchableMapLayer.setMapUserInteractionEnabled(true);
        overlayView.setVisibility(View.GONE);

        if (crewsMapController != null) {
            // Only CHAT and DRIVER_LOCATION change the title and work mode. Other types attach the
            // controller with its previous settings.
            if (markersDisplayType == MarkersDisplayingType.CHAT) {
                crewsMapController.setTopBarTitle(R.string.chat_msg_map_header);
                crewsMapController.setWorkMode(CrewsMapController.WorkMode.CHAT);
                crewsMapController.updateViews();
            } else if (markersDisplayType == MarkersDisplayingType.DRIVER_LOCATION) {
                crewsMapController.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                crewsMapController.setWorkMode(CrewsMapController.WorkMode.DRIVER_LOCATION);
                crewsMapController.updateViews();
            }
            showInContainer(orderContainer, crewsMapController);

            // The container background is removed so that the map controller shows through.
            orderContainer.setBackground(null);
            crewsMapController.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
        }

        if (chatView != null) {
            chatView.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        }
    }

    public void closeOrder() {
        clearStaticCallback();
        AppSettings.getInstance().setSelectedCrewFlag(false);

        // New and auto-search orders just finish. A restored order also clears the selected crew,
        // deactivates and saves the crew type, and returns to the main screen.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);

            if (CrewTypeManager.getInstance().isCrewTypeOverridden()) {
                CrewTypeManager.getInstance().setCrewTypeOverridden(false);
                CrewTypeManager.getInstance().reset();
            }
            MainActivity.startMainActivityWithFlag(this);
            finish();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
        // Reset on every path, including modes that match no branch.
        finishRequested = false;
    }

    @Override
    protected void onInternetLost() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }

        if (!isNoConnectionShown()) {
            showNoConnection();
        }

        // The crew subscription is dropped while offline; onInternetRestored does not resubscribe
        // it directly.
        disposeCrewSubscription();

    }

    public void onMapMoved() {
    }

    public void setCrewsRefreshNeeded(boolean crewsRefreshNeeded) {
        this.crewsRefreshNeeded = crewsRefreshNeeded;
    }

    public void hideSoftInput() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public void openFundsFilling() {
        FundsFillingActivity.start(this, this::showPaymentsHint);
    }

    public void toggleOrderContent() {
        // With a selected crew the content opens and the assigned change is marked; otherwise the
        // content collapses.
        if (OrderController.getInstance().hasSelectedCrew()) {
            orderContentView.markAssignedChanged();
            openOrderContent();
        } else
            collapseOrderContent();
    }

    @Override
    protected void onInternetRestored() {
        // Order creation is retried 2000 ms after the connection returns, on a timer that ends
        // with the screen's subscriptions (as scheduleDelayedUpdate's).
        disposables.add(Completable.timer(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::createOrder));
        hideNoConnection();
        if (chatView != null) {
            chatView.setInternetAvailable(true);
            chatView.refreshMessages();
        }
    }

    public boolean wasClickHandled() {
        return isClickHandled;
    }

    @Override
    public void onAccelerateClicked() {
        AccelerationDialog.AccelerationState accelerationState = getAccelerationState();

        // Only the two known acceleration states act. Any other state is ignored.
        if (accelerationState == AccelerationDialog.AccelerationState.ACCELERATION_USED) {
            showAccelerationInfo();
            logAccelerateClick();
        } else if (accelerationState == AccelerationDialog.AccelerationState.ACCELERATION_NOT_USED) {
            requestOrderCost();
        }
    }

    @Override
    public void setEditState(boolean show, Runnable runnable, boolean isNeedToCreateOrder, boolean fromRefresh) {
        footerButton.setVisibility(show ? View.VISIBLE : View.GONE);

        // A null runnable removes the click listener so that a hidden or stale footer does
        // nothing.
        if (runnable != null) {
            footerButton.setOnClickListener(v -> runDoneAction(runnable, v));
        } else {
            footerButton.setOnClickListener(null);
        }

        if (!show) {
            if (mapView != null) {
                mapView.onVisibilityUpdated();
            }
            // Hiding the footer settles pending edits. A refresh after a click updates the server,
            // and a required creation or a click applies the changes. Otherwise the edits are
            // reverted from the created order, unless a suggested edit is in progress.
            if (fromRefresh && isClickHandled) {
                updateOrderOnServer();
            } else if (isNeedToCreateOrder || isClickHandled) {
                applyOrderChanges();
            } else {
                if (orderContentView != null) {
                    if (!orderContentView.isSuggestedEdit()) {
                        OrderController.getInstance().updateEditableOrder();
                        orderContentView.reloadEditViews();
                        orderContentView.refreshDetailViews();
                        orderContentView.setOrderUpdatedNow(false);
                    }
                    if (mapView != null) {
                        // Both the map and the pin get their own copy of the updated order, taken
                        // separately for each.
                        mapView.setUpdatedOrderWorkCopy(orderContentView.copyUpdatedOrder());
                        mapView.onVisibilityUpdated();
                    }
                    if (pinView != null) {
                        pinView.setUpdatedOrderWorkCopy(orderContentView.copyUpdatedOrder());
                        pinView.refresh();
                    }
                }
            }
        }
        // Cleared on every call, so a handled click affects only the next footer change.
        isClickHandled = false;
    }

    public void requestOrderCost() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null) {
            Disposable disposable = OrderCostProvider.getInstance().loadCost(createdOrder.getOrderId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            cost -> onOrderCostLoaded(this, (Double) cost),
                            error -> onOrderCostError(this, (Throwable) error)
                    );
            disposables.add(disposable);
        }
    }

    @Override
    public void onMapPositionChanged(MapGeoPosition geoPoint) {
        // Positions without coordinates are ignored entirely.
        if (geoPoint != null && geoPoint.withCoordinates()) {
            Location location = new Location("");
            location.setLatitude(geoPoint.getLatitude());
            location.setLongitude(geoPoint.getLongitude());
            OrderController.getInstance().setCorrectedLocation2(location);

            // The location is pushed to the map controller, and its finish button enabled, only
            // until a crew has been loaded.
            if (crewsMapController != null && !isCrewLoaded) {
                crewsMapController.showLocation(location);
                crewsMapController.setFinishButtonEnabled(true);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Bridges used by the Rx chains and listeners above
    // ---------------------------------------------------------------------------------------------

    /**
     * Told when the order's status view reports a failed request.
     */
    interface StatusErrorCallback {
        void onError(Throwable error);
    }

    static SheetAnimator accessAnimatorController(SelectCrewActivity activity) {
        return activity.animationHelper;
    }

    static ConstraintLayout accessRootLayout(SelectCrewActivity activity) {
        return activity.rootLayout;
    }

    static InterceptableFrameLayout getBottomSheet(SelectCrewActivity activity) {
        return activity.bottomSheet;
    }

    static int getCrewCount(SelectCrewActivity activity) {
        return activity.crewCount;
    }

    static int getCrewPosition(SelectCrewActivity activity) {
        return activity.crewPosition;
    }

    static AbstractOrderMapView getMapView(SelectCrewActivity activity) {
        return activity.mapView;
    }

    /**
     * The map's bottom padding once both blocks are measured: the sheet plus the order container.
     */
    static int getMapBottomPadding(SelectCrewActivity activity) {
        return activity.crewCount + activity.crewPosition;
    }

    static void setPendingIndex(SelectCrewActivity activity, int orderContainerHeight) {
        activity.crewPosition = orderContainerHeight;
    }

    static int getScreenHeight(SelectCrewActivity activity) {
        return activity.measuredHeight;
    }

    static void setScreenHeight(SelectCrewActivity activity, int height) {
        activity.measuredHeight = height;
        if (activity.rootLayout != null) {
            activity.measuredWidth = activity.rootLayout.getWidth();
        }
    }

    static CancelPanelView inputPanelOf(SelectCrewActivity activity) {
        return activity.cancelPanel;
    }

    static void clearStaticCallbackOf(SelectCrewActivity activity) {
        activity.clearStaticCallback();
    }

    static void dispatchCrewEvent(SelectCrewActivity activity, SwipeDetector.SwipeDirection direction) {
        activity.detectionState = direction;
    }

    /**
     * Sends the order again once the attribute check is off; the request is rebuilt from the
     * order being made.
     */
    static void resendOrder(SelectCrewActivity activity, OrderRequest request) {
        activity.startOrderSearch();
    }

    static void onFundsFilled(SelectCrewActivity activity) {
        activity.refreshOrdersCounter();
        if (activity.orderContentView != null) {
            activity.orderContentView.refreshPaymentsView();
        }
    }

    static void closeFundsDialog(SelectCrewActivity activity) {
        BaseDialogFragment.dismissByTag(activity.getSupportFragmentManager(), FUNDS_DIALOG_TAG);
    }

    static void onLaunchErrorConfirmed(SelectCrewActivity activity) {
        activity.clearStaticCallback();
        MainActivity.startMainActivityWithFlag(activity);
        activity.finish();
    }

    private static final String FUNDS_DIALOG_TAG = "insufficient_funds_dialog";

    static void forwardIntentString(SelectCrewActivity activity, String text) {
        activity.onTextReceived(text);
    }

    static void applyPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.applyPreliminaryInfo(info);
    }

    static void reportPreliminaryInfoError(SelectCrewActivity activity, Throwable error) {
        activity.handlePreliminaryInfoError(error);
    }

    static void handlePreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.applyPreliminaryInfo(info);
    }

    static void handlePreliminaryInfoError(SelectCrewActivity activity, Throwable error) {
        activity.handlePreliminaryInfoError(error);
    }

    static void onPreliminaryInfoLoaded(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.updateOrderContentPrice(info);
    }

    static void onNewOrderPreliminaryInfoLoaded(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.updateOrderContentPrice(info);
    }

    /**
     * The order updates hand the estimate on an io thread; the views take it on the main one.
     */
    static void onPreliminaryInfoReceived(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.runOnUiThread(() -> activity.updateOrderContentPrice(info));
    }

    static void auctionResultCallback(SelectCrewActivity activity, AuctionRequestParam request, Boolean result) {
        activity.handleAuctionRequestResult(request, result);
    }

    static void onAccelerationResult(SelectCrewActivity activity, UpdatedOrder.UpdateResult result) {
        activity.handleUpdateResult(result);
    }

    static void onAccelerationError(SelectCrewActivity activity, Throwable error) {
        activity.onOrderUpdateError(error);
    }

    static void onCardPaymentReceived(SelectCrewActivity activity, CardPayment payment) {
        activity.handleCardPaymentConfirmation(payment);
    }

    private void onCardPaymentReceived(CardPayment payment) {
        handleCardPaymentConfirmation(payment);
    }

    static void onCardPaymentError(SelectCrewActivity activity, Throwable error) {
        activity.onPaymentError(error);
    }

    static void onClientInfoError(SelectCrewActivity activity, Throwable error) {
        activity.crewController.enableDriverCall();
        ErrorReporter.getInstance().report(error);
    }

    static void onCreatedOrderReceived(SelectCrewActivity activity, OrderController controller, CreatedOrder order) {
        controller.setCreatedOrder(order);
        activity.createdOrder = order;
        activity.onOrderUpdated(controller, order);
    }

    static void onCrewsReceived(SelectCrewActivity activity, List crews) {
        activity.onCrewsLoaded(crews);
    }

    static void onTrackedCrewsReceived(SelectCrewActivity activity, List crews) {
        activity.onCrewsLoaded(crews);
    }

    static void onDriverInfoLoaded(SelectCrewActivity activity, String photoPath) {
        activity.showCrewPhoto(photoPath);
    }

    static void onDriverInfoError(SelectCrewActivity activity, Throwable error) {
        activity.onPhotoLoadError(error);
    }

    static void onPhotoError(SelectCrewActivity activity, Throwable error) {
        activity.onPhotoLoadError(error);
    }

    static void onGpayOrderCreated(SelectCrewActivity activity, Boolean paid) {
        activity.onNewOrderPaid(paid);
    }

    static void onGpayOrderError(SelectCrewActivity activity, Throwable error) {
        activity.onNewOrderPaymentError(error);
    }

    static void onNewOrderPaymentError(SelectCrewActivity activity, Throwable error) {
        activity.onNewOrderPaymentError(error);
    }

    static void onOrderCreatingResponse(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleOrderCreationResponse(response);
    }

    static void onNewOrderCreatingResponse(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleOrderCreationResponse(response);
    }

    static void onOrderCostLoaded(SelectCrewActivity activity, Boolean loaded) {
        activity.onCrewStatusLoaded(loaded);
    }

    /**
     * The order's cost is what the acceleration panel's raise is added to (onPositive); the panel
     * opens for the client to choose the raise.
     */
    static void onOrderCostLoaded(SelectCrewActivity activity, Double cost) {
        OrderController.getInstance().saveOrderCost(OrderController.getInstance().getActiveOrder().getOrderId(), cost);
        activity.animateAccelerationOpen(activity.buildAnimationParams(null), activity::onAccelerationPanelShown);
    }

    static void onOrderCostError(SelectCrewActivity activity, Throwable error) {
        activity.isOrderCreating = false;
        activity.hideProgress();
        activity.handleOrderError(error);
    }

    static void onOrderFinishedChecked(SelectCrewActivity activity, Boolean finished) {
        if (Boolean.TRUE.equals(finished)) {
            activity.completeOrder();
        }
    }

    static SingleSource onOrderStateError(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderError(error);
        return Single.just(false);
    }

    static void onOrderStateFailed(SelectCrewActivity activity, Throwable error) {
        activity.showCancelUnavailableDialog();
        ErrorReporter.getInstance().report(error);
    }

    /**
     * A failed poll is made again 3 s later when isRetryableError allows it; any other error (code
     * 104, a lost connection, which onInternetRestored takes up) ends the polls as before.
     */
    static Publisher retryOrderUpdates(SelectCrewActivity activity, Flowable errors) {
        return activity.withErrorTimeout(errors.flatMap(error -> activity.isOrderUpdateRetryable((Throwable) error)
                ? Flowable.just(error) : Flowable.error((Throwable) error)));
    }

    /** isRetryableError, with a message that is no code (a transport failure's) not retried. */
    private boolean isOrderUpdateRetryable(Throwable error) {
        try {
            return callIsRetryableError(this, error);
        } catch (NumberFormatException notACode) {
            return false;
        }
    }

    static void onOrderUpdatesError(SelectCrewActivity activity, Throwable error) {
        activity.orderCreationDisposable = null;
        activity.handleOrderError(error);
    }

    static void onShareLinkReceived(SelectCrewActivity activity, String link) {
        activity.shareTripLink(link);
    }

    static void onShareLinkError(SelectCrewActivity activity, Throwable error) {
        if (activity.crewController != null) {
            activity.crewController.setShareTripEnabled(true);
        }
        activity.showMessage(R.string.share_trip_link_error);
        ErrorReporter.getInstance().report(error);
    }

    static void onStateLoadError(SelectCrewActivity activity, StatusErrorCallback onError, Throwable error) {
        activity.lastOrderState = null;
        ErrorReporter.getInstance().report(error);
        if (onError != null) {
            onError.onError(error);
        }
    }

    static void handleCancelResult(SelectCrewActivity activity, String result) {
        activity.cancelCurrentOrder();
        activity.completeOrder();
    }

    static void handleCancelError(SelectCrewActivity activity, Throwable error) {
        activity.handleCancelError(error);
    }

    static void handleCardPayments(SelectCrewActivity activity, List payments) {
        if (activity.orderContentView != null && payments != null && !payments.isEmpty()) {
            activity.orderContentView.refreshPaymentsView();
        }
    }

    static void handleTimeoutFlowError(SelectCrewActivity activity, Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    static void resumeCrewsAfterError(SelectCrewActivity activity, Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    static void resumeTrackingAfterError(SelectCrewActivity activity, Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    static void resumeOnTimeoutErrorAlt(SelectCrewActivity activity, Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    /**
     * The crew list requests are tried again every 3 s while the screen can retry the error.
     */
    static Publisher repeatCrewsRequest(SelectCrewActivity activity, Flowable errors) {
        return activity.withErrorTimeout(errors.takeWhile(error -> activity.shouldRetry((Throwable) error)));
    }

    static Publisher repeatTrackingRequest(SelectCrewActivity activity, Flowable errors) {
        return activity.withErrorTimeoutAndRetry(errors.takeWhile(error -> activity.shouldRetry((Throwable) error)));
    }

    static Publisher mapPaymentResult(SelectCrewActivity activity, Flowable errors) {
        return activity.withErrorTimeout(errors.takeWhile(error -> activity.shouldRetry((Throwable) error)));
    }

    static Publisher retryHoldCheck(SelectCrewActivity activity, Flowable errors) {
        return activity.withErrorTimeoutAlt(errors.takeWhile(error -> activity.shouldRetry((Throwable) error)));
    }

    static Publisher observeOrderFlow(SelectCrewActivity activity, Flowable errors) {
        return activity.withErrorTimeout(errors.takeWhile(error -> activity.shouldRetry((Throwable) error)));
    }

    static boolean shouldContinueCountdown(SelectCrewActivity activity, Long tick) {
        return !activity.isFinishing() && activity.getUnreadMessageCount(false) > 0;
    }

    static boolean isErrorHandled(SelectCrewActivity activity, Throwable error) {
        return activity.isHandledError(error);
    }

    static boolean isIgnorableError(SelectCrewActivity activity, Throwable error) {
        return activity.isConnectionError(error);
    }

    static void logErrorStatic(Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    static void onOrderReleased() {
        OrderController.getInstance().clearCreationState();
    }

    static void onTimerTick(Long tick) {
        TimeProvider.getInstance().requestTime();
    }

    static OrderForStateResponse passOrderState(OrderForStateResponse response) {
        return response;
    }

    static OrderForStateResponse mapStateResponse(OrderForStateResponse response) {
        return response;
    }

    static boolean filterStateResponse(OrderForStateResponse response) {
        return response != null && response.getState() != null;
    }

    static Completable handleStateResponse(OrderForStateResponse response) {
        return OrderController.getInstance().processOrderStateAsync(response).ignoreElement();
    }

    static SingleSource createFlagRequest(Boolean value) {
        return Single.just(Boolean.TRUE.equals(value));
    }

    static SingleSource createTextRequest(String value) {
        return Single.just(value != null ? value : "");
    }

    static SingleSource checkPhotoAvailable(String url) {
        return Single.just(url != null && !url.isEmpty());
    }

    static SingleSource mapPhotoAvailable(Boolean available) {
        return Single.just(Boolean.TRUE.equals(available));
    }

    static Single loadGpayPayment(String merchantId, GpayTransaction transaction) {
        return PaymentCoordinator.getInstance().getGpayPayment().toSingleDefault(true);
    }

    /**
     * The device the wallet transaction runs on, as the gateway registered it.
     */
    static SingleSource authorizeGpayTransaction(String deviceId, GpayTransaction transaction) {
        return PaymentCoordinator.getInstance().loadDeviceInfo(transaction.getTransactionId());
    }

    static SingleSource authorizeNewOrderGpayTransaction(String deviceId, GpayTransaction transaction) {
        return PaymentCoordinator.getInstance().loadDeviceInfo(transaction.getTransactionId());
    }

    static SingleSource calculatePreliminaryCost(SelectCrewActivity activity, DeviceInfo deviceInfo) {
        return activity.buildDeviceRequest(deviceInfo);
    }

    static SingleSource calculateNewOrderPreliminaryCost(SelectCrewActivity activity, DeviceInfo deviceInfo) {
        return activity.buildDeviceRequest(deviceInfo);
    }

    static SingleSource createNewOrderRequest(OrderController controller, OrderPreliminaryInfo info) {
        return buildOrderRequest(controller, info);
    }

    private SingleSource createOrderRequest(OrderPreliminaryInfo info) {
        return buildOrderRequest(OrderController.getInstance(), info);
    }

    static SingleSource payForCreatedOrder(SelectCrewActivity activity, PaymentCoordinator coordinator, OrderForCreatingResponse response) {
        return activity.awaitPayment(coordinator, response);
    }

    static SingleSource payForNewOrder(SelectCrewActivity activity, PaymentCoordinator coordinator, OrderForCreatingResponse response) {
        return activity.awaitPayment(coordinator, response);
    }

    static SingleSource requestCreatedOrder(SelectCrewActivity activity, OrderController controller, Long tick) {
        return controller.fetchOrderState(controller.getCurrentOrderId())
                .flatMap(controller::processOrderStateAsync)
                .map(state -> controller.getActiveOrder());
    }

    static SingleSource requestPreliminaryInfo(SelectCrewActivity activity, CreatedOrder order) {
        return OrderController.getInstance().calculateCost(OrderController.getInstance().getUpdatedOrder());
    }

    static SingleSource requestTimeZone(TimeProvider timeProvider, OrderPreliminaryInfo info) {
        return timeProvider.loadCreatedTimezone();
    }

    static ObservableSource requestOrderUpdate(OrderController controller, TaxophoneTimeZone timeZone) {
        return controller.updateOrder().toObservable();
    }

    static ObservableSource buildUpdateOrderObservable(OrderController controller, UpdatedOrder order) {
        return controller.calculateCost(order).toObservable();
    }

    static TaxophoneTimeZone adjustTimeZone(OrderController controller, TaxophoneTimeZone zone) {
        return applyDepartureTimezone(controller, zone);
    }

    static ObservableSource loadTimeZone(OrderController controller, TaxophoneTimeZone zone) {
        return Observable.just(applyDepartureTimezone(controller, zone));
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it.
     */
    static RuntimeException sneakyThrow(Throwable throwable) {
        return SelectCrewActivity.<RuntimeException>rethrow(throwable);
    }

    // ---------------------------------------------------------------------------------------------
    // Screen setup
    // ---------------------------------------------------------------------------------------------

    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private ConstraintLayout findRootLayout() {
        return findViewById(R.id.select_crew_activity_root_view);
    }

    /**
     * The screen starts in the state of its launch mode (updateOrderCreationMode). An order
     * searched for with no crew chosen has the status view below, as setupOrderMode has it (its
     * Change price for an auction order); setupCrewListener starts the search.
     */
    private void setupStartMode() {
        switch (orderMode) {
            case RESTORING_EXISTING_ORDER:
                setupOrderMode();
                break;
            case CREATING_AUTO_SEARCH_ORDER:
                replaceContainerView(R.id.select_crew_activity_bottom_container, crewController);
                setCrewSelectionState(CrewState.AUTO_SEARCH);
                break;
            default:
                setCrewSelectionState(CrewState.NEW);
                break;
        }
    }

    private void initCrewPanel() {
        if (crewPanel == null) {
            crewPanel = new CrewPanelView(this);
        }
        crewPanel.setListener(this);
    }

    private void initOrderFinishView() {
        if (crewController == null) {
            crewController = new OrderStatusView(this);
        }
        crewController.setListener(this);
    }

    /**
     * The order content's views are built once, by setupOrderContent.
     */
    private void initOrderInfoView() {
        if (orderContentView == null) {
            orderContentView = new OrderContentView(this);
        }
        orderContentView.setListener(this);
    }

    private void setupMapFragment() {
        mapView = new MapViewFactory().create(this, this);
        if (mapView != null) {
            replaceContainerView(R.id.select_crew_activity_map_container, mapView);
            mapView.setShouldUseCoordinatesCorrection(true);
        }
        if (touchableMapLayer != null) {
            touchableMapLayer.setListener(this);
            touchableMapLayer.setMapUserInteractionEnabled(true);
            touchableMapLayer.setLongPressable(false);
        }
        updateMapPadding();
    }

    private void setupBottomContainer() {
        if (orderContainer != null && crewController != null && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
            showInContainer(orderContainer, crewController);
        } else if (orderContainer != null && crewPanel != null && orderMode == OrderMode.CREATING_NEW_ORDER) {
            showInContainer(orderContainer, crewPanel);
        }
        bottomLayoutParams = orderContainer != null ? orderContainer.getLayoutParams() : null;
    }

    private void setupChatView() {
        if (chatView == null) {
            chatView = new ChatView(this);
        }
        chatView.setListener(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setCreatedOrder(OrderController.getInstance().getActiveOrder());
        chatView.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
    }

    private void setupCancelPanel() {
        if (cancelPanel == null) {
            cancelPanel = new CancelPanelView(this);
        }
        cancelPanel.setListener(this);
        cancelPanel.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        if (crewsMapController == null) {
            crewsMapController = new CrewsMapController(this);
            crewsMapController.setListener(this);
            crewsMapController.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        }
    }

    private void setupListeners() {
        setupCrewListener();
        if (findCurrentLocationButton != null) {
            View clickable = findCurrentLocationButton.findViewById(R.id.current_location_button_clickable);
            (clickable != null ? clickable : findCurrentLocationButton).setOnClickListener(this::onCurrentLocationClick);
        }
        if (errorButton != null) {
            errorButton.setOnClickListener(this::onPenaltyActionClick);
        }
        // The menu button opens the app menu, as on the main screen.
        findViewById(R.id.menu_button).setOnClickListener(view -> drawerLayout.openDrawer(Gravity.START));
        startConnectionMonitoring();
    }

    /**
     * Lifts the cancel panel above the keyboard while it is open.
     */
    private void addKeyboardListener() {
        setupKeyboardListener();
    }

    private void handleIntent() {
        handleIntentData(getIntent());
    }

    private boolean hasPendingOrder() {
        return initialOrderPending && OrderController.getInstance().getActiveOrder() == null;
    }

    private boolean isCrewSelectionAllowed() {
        return OrderController.getInstance().isCrewSelectionAvailable();
    }

    private boolean isCurrentUserOrderOwner() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order == null || order.isOrderOwner();
    }

    private boolean isBlackBackgroundShown() {
        return blackBackgroundView != null && blackBackgroundView.isDisplayed();
    }

    private boolean isMainMenuVisible() {
        return mainMenuView != null && mainMenuView.isAttachedToWindow();
    }

    private boolean isMapVisible() {
        return isMapShown && mapView != null && mapView.getVisibility() == View.VISIBLE;
    }

    private boolean isStatusShown() {
        return orderContentView != null && orderContentView.getAnimatingState() == ContainerState.STATUS;
    }

    private boolean isOrderPanelShown() {
        return crewController != null && crewController.isAttachedToWindow();
    }

    private boolean isOrdersCounterVisible() {
        return footerView != null && orderMode != null;
    }

    private boolean isMultiOrderEnabled() {
        return OrderController.getInstance().isMultiOrderEnabled();
    }

    private boolean isExtendedMode() {
        return measuredHeight > 0 && measuredHeight >= ScreenUtils.getScreenHeight() * 0.9;
    }

    private boolean isSelectionLocked() {
        return bottomSheetLocked || isOrderRequestSent;
    }

    private boolean isFlowPermitted() {
        return !finishing && orderMode != OrderMode.RESTORING_EXISTING_ORDER;
    }

    private boolean isReferralLinkPending() {
        return AppSettings.getInstance().getReferralCode() != null && OrderController.getInstance().getActiveOrder() != null;
    }

    private boolean isOrderFinished() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null && "finished".equals(order.getState());
    }

    private boolean isPenaltyActive() {
        return OrderController.getInstance().isUsePenalty();
    }

    private boolean isOrderChanged() {
        return orderChanged;
    }

    private boolean isOrderStateAllowed() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null && !"finished".equals(order.getState());
    }

    private boolean isCombinedOrderBlocked() {
        return !combineEnabled;
    }

    private boolean isPaymentEditAvailable(CrewType type) {
        return type != null && isCurrentUserOrderOwner();
    }

    private boolean isPreliminaryInfoValid(OrderPreliminaryInfo info) {
        return info != null && getCostDifference() <= 0;
    }

    private boolean isHandledError(Throwable error) {
        return processError(error);
    }

    /** A transport failure; a refusal by the backend with its own code (an ApiException's) is none. */
    private boolean isConnectionError(Throwable error) {
        return error instanceof java.io.IOException && !(error instanceof network.ApiException
                && network.ApiException.isApiErrorCode(((network.ApiException) error).getCode()));
    }

    /**
     * Reports the error; true when it was a network fault the screen waits out quietly.
     */
    private boolean processError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        return isConnectionError(error);
    }

    private boolean shouldLoadPreliminaryInfo() {
        return OrderController.getInstance().getPreliminaryInfo() == null;
    }

    private boolean shouldUpdateCost() {
        return OrderController.getInstance().hasChanges(UpdatedOrder.ChangeType.ALL);
    }

    private boolean shouldShowHint() {
        return currentCrewState == CrewState.NEW && !isOrderRequestSent && hintHandler == null;
    }

    private boolean shouldHideHint() {
        return currentCrewState != CrewState.NEW && hintHandler != null;
    }

    private boolean shouldSkipErrorOverlay() {
        return finishing || errorOverlay == null;
    }

    /**
     * A state change is animated only while the screen shows the order's status.
     */
    private boolean isStateChangeNeeded() {
        return currentCrewState != null && !currentCrewState.equals(previousCrewState) && isScreenActive();
    }

    private boolean canRefillBalance() {
        return canRefillByCard();
    }

    private boolean canShowChat() {
        return chatView == null || chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE;
    }

    private boolean canUpdateOrder() {
        return isCurrentUserOrderOwner() && OrderController.getInstance().getUpdatedOrder() != null;
    }

    private boolean canEditOrder() {
        return orderContentView != null && orderContentView.canEditOrder();
    }

    private boolean canOpenPanel() {
        return !finishing && !isOrderRequestSent;
    }

    private boolean canDragPanel() {
        return canDrag && bottomSheet != null;
    }

    private boolean canExpandPanel(boolean force) {
        return canExpandBottomSheet(force);
    }

    private boolean canCollapsePanel(boolean force) {
        return isPanelExpandable(force);
    }

    private boolean isSheetExpandable(boolean force) {
        return canExpandBottomSheet(force);
    }

    private boolean isAutoSearchActive(boolean force) {
        return currentCrewState == CrewState.AUTO_SEARCH && isPanelExpandable(force);
    }

    private boolean isSheetMoving() {
        return isVerticalSwipe();
    }

    private boolean isSwipeGesture(float rawY, float rawX) {
        return !isNearTouchDown(rawX, rawY);
    }

    private boolean hasAnyOrder() {
        return OrderController.getInstance().getOrdersCount() > 0;
    }

    private boolean hasFixedPrice(CrewType type) {
        return isEstimateFinal(type);
    }

    // ---------------------------------------------------------------------------------------------
    // Sizes
    // ---------------------------------------------------------------------------------------------

    /**
     * The order content's own height (its address, info and crew blocks), 0 before it exists.
     */
    private int getTopBlocksHeight() {
        return orderContentView != null ? AnimationHelper.getViewHeight(orderContentView) : 0;
    }

    private int getBottomPanelHeight() {
        return getBottomBlocksHeight();
    }

    private int getExpandedHeight() {
        return getAvailableContentHeight();
    }

    private int getMaxBottomSheetHeight() {
        int root = rootLayout != null ? rootLayout.getHeight() : 0;
        return root > 0 ? root : ScreenUtils.getScreenHeight();
    }

    private int computeSheetHeight() {
        return getOrderInfoHeight() + AnimationHelper.getHeightWithMargins(crewController);
    }

    private void updateMapPadding() {
        if (mapView != null && isNoPanelOpen()) {
            int panelHeight = getBottomPanelHeight();
            mapView.setBottomPadding(panelHeight < 100 ? getPeekHeight() : panelHeight);
        }
    }

    private void applyMapPadding() {
        updateMapPadding();
    }

    private void updateBottomPadding() {
        updateMapPadding();
    }

    private void updateLayoutInsets() {
        setBottomOffsetTray();
        updateMapPadding();
    }

    // ---------------------------------------------------------------------------------------------
    // Crew states
    // ---------------------------------------------------------------------------------------------

    /**
     * The status view asks to be shown once its first state is drawn; the sheet and the map are
     * laid out for it.
     */
    @Override
    public void onStatusReady() {
        isCrewLoaded = true;
        setupLayoutListeners();
        updateMapPadding();
    }

    private void updateUiForState() {
        handleCrewState();
    }

    private void updateOrderInfo() {
        if (orderContentView != null) {
            orderContentView.refreshViews();
        }
        updatePlaceHolders();
    }

    private void updateFooter() {
        boolean show = currentCrewState == CrewState.NEW && orderMode == OrderMode.CREATING_NEW_ORDER;
        // An edit open on the order keeps its Done button until the order's status changes, and
        // the address edit's map (a suggestion requested) for as long as it is open.
        if (show || orderContentView == null || !orderContentView.isEditing()
                || previousCrewState != currentCrewState && !orderContentView.isSuggestedRequested()) {
            updateFooterVisibility(show);
        }
    }

    private void updateFooterVisibility(boolean visible) {
        if (footerButton != null) {
            footerButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateMapMarkers() {
        if (mapView == null) {
            return;
        }
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null && order.getAssignedCrew() != null && currentCrewState == CrewState.CREW_IS_ON_THE_WAY) {
            // On the trip: the crew and the rest of the order's route to the destination.
            mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
        } else if (order != null && order.getAssignedCrew() != null) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
        } else if (currentCrewState == CrewState.AUTO_SEARCH || currentCrewState == CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.RIPPLE_ANIMATION);
        } else {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
        }
        mapView.onVisibilityUpdated();
    }

    private void updateControls() {
        updateControlsVisibility();
    }

    /**
     * The location button shows while no panel covers the map.
     */
    private void updateControlsVisibility() {
        if (findCurrentLocationButton != null) {
            findCurrentLocationButton.setVisibility(isNoPanelOpen() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateToolbar() {
        updateHeader();
    }

    private void updateHeader() {
        if (bannerTitle != null && bannerContainer != null) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            boolean combined = order != null && order.isCanBeCombined() && order.isPartOfCombined();
            bannerContainer.setVisibility(combined ? View.VISIBLE : View.GONE);
            bannerTitle.setVisibility(combined ? View.VISIBLE : View.GONE);
            if (combined) {
                bannerTitle.setText(getCombinedOrderTitle());
            }
        }
    }

    private void updateChatIndicator() {
        updateChatIcon(false);
        updateMessageCount(false);
    }

    private void updateBlocksVisibility() {
        updateControlsVisibility();
        updateFooter();
    }

    private void updateCrewCounter() {
        refreshOrdersCounter();
    }

    private void updateCrewInfo() {
        if (orderContentView != null) {
            orderContentView.refreshCrewInfo();
        }
    }

    private void updateCrewView() {
        updateCrewInfo();
    }

    private void updateCrewList() {
        refreshCrewList();
    }

    private void refreshCrewList() {
        if (orderContentView != null) {
            orderContentView.refreshViews();
        }
        refreshMapMarkers();
    }

    private void refreshCrewMarkers() {
        refreshMapMarkers();
    }

    private void refreshMapState() {
        updateMapMarkers();
    }

    private void refreshOrderCards() {
        if (orderContentView != null) {
            orderContentView.refreshPaymentsView();
        }
    }

    private void refreshOrderSheet() {
        refreshOrderContent();
    }

    private void refreshState() {
        handleCrewState();
    }

    private void updateOrderCost() {
        if (orderContentView != null) {
            orderContentView.updatePreliminaryCost();
        }
    }

    private void updateOrderPanel() {
        updateBottomPanel();
    }

    private void updateOrderPanels() {
        updateBottomPanel();
    }

    private void updateOrdersButton() {
        refreshOrdersCounter();
    }

    private void updateMenuBadges() {
        refreshOrdersCounter();
    }

    private void updateMenuState() {
        updateFooter();
    }

    private void updateMenuButtonVisibility() {
        updateControlsVisibility();
    }

    private void updatePaymentSettings() {
        refreshOrderCards();
    }

    private void updatePaymentViews() {
        refreshOrderCards();
    }

    private void updateLoadingState(boolean visible) {
        if (orderContentView != null) {
            orderContentView.showLoadProgress(visible);
        }
    }

    private void updateContainerLayout() {
        if (bottomSheet != null) {
            bottomSheet.requestLayout();
        }
        updateMapPadding();
    }

    private void updateCrewStatus(CrewState state) {
        setCrewSelectionState(state);
        updateCrewPanelState(state);
    }

    private void applyCrewStateOnline(CrewState state) {
        updateCrewStatus(state);
        handleCrewState();
    }

    /**
     * The crew panel is offered only while crews are available.
     */
    private void updateCrewPanelState(CrewState state) {
        if (crewPanel != null) {
            crewPanel.setCrewsEnabled(state == CrewState.CREW_AVAILABLE);
        }
    }

    private CrewState getCrewSelectionState() {
        return determineCrewState();
    }

    private void updateCallButton(boolean enabled) {
        if (crewController != null) {
            if (enabled) crewController.enableDriverCall(); else crewController.disableDriverCall();
        }
    }

    private void updateCallButtons() {
        checkCallBackWait();
    }

    private void updateChatButton(boolean enabled) {
        updateChatIcon(false);
    }

    private void setChatEnabled(boolean enabled) {
        if (!enabled && chatView != null && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideChat();
        }
    }

    private void onNewOrderState() {
        setCrewSelectionState(CrewState.NEW);
        // A created order with no crew yet shows the search in the order content.
        if (orderContentView != null && OrderController.getInstance().getActiveOrder() != null) {
            orderContentView.setOrderState(CrewSelectionState.ORDER_AUTO_SEARCH);
            orderContentView.refreshViews();
        }
        // A sent order that an update finds with no driver yet waits, with its hurry (as the
        // first commit's updateOrderState -> refreshAllPanels shows it); before it is sent, the
        // status view shows the created state.
        if (crewController != null && OrderController.getInstance().getActiveOrder() != null) {
            crewController.showWaitingState(isStateChangeNeeded());
        } else if (crewController != null) {
            crewController.showCreatedState(isStateChangeNeeded());
        }
    }

    private void onAutoSearchState() {
        showAutoSearchViews();
        if (crewController != null) crewController.showPendingState();
    }

    private void onAutoSearchForExistingOrderState() {
        onAutoSearchState();
    }

    private void onAutoSearchCanceledState() {
        hideAutoSearchViews();
        closeOrderFlow();
    }

    private void onAutoSearchCanceled() {
        onAutoSearchCanceledState();
    }

    private void onCrewAvailabilityCheckCanceledState() {
        closeOrderFlow();
    }

    private void onCrewAvailabilityCheckCanceled() {
        onCrewAvailabilityCheckCanceledState();
    }

    private void onCrewUnavailableState() {
        if (crewController != null) crewController.showUnavailableState(isStateChangeNeeded());
        updateCrewPanelState(CrewState.CREW_UNAVAILABLE);
    }

    private void onCrewAvailableState() {
        updateCrewPanelState(CrewState.CREW_AVAILABLE);
        refreshCrewList();
    }

    private void onInQueueState() {
        if (crewController != null) crewController.showWaitingState(isStateChangeNeeded());
    }

    private void onWaitingHoldState() {
        checkPaymentHoldState();
    }

    private void onAwaitingArrivalState() {
        showUpdatingOrderState();
        if (crewController != null) crewController.showAssignedState(isStateChangeNeeded());
        updateMapMarkers();
    }

    private void onMovingToSourceAddressState() {
        if (crewController != null) crewController.showAcceptedState(isStateChangeNeeded());
        updateMapMarkers();
    }

    private void onCrewAssignedState() {
        applyCrewAssignedState();
    }

    private void onCrewArrivedState() {
        showUpdatingOrderState();
        if (crewController != null) crewController.showUnacceptedState(isStateChangeNeeded());
    }

    private void onCrewOnTheWayState() {
        showOrderUpdating();
        if (crewController != null) crewController.showInProgressState();
    }

    private void onOrderCalculationCompletedState() {
        if (crewController != null) crewController.showFinishedState(isStateChangeNeeded());
    }

    private void onPayTypeDefinedState() {
        onOrderCalculationCompletedState();
    }

    private void onTripCompletedState() {
        completeOrder();
    }

    private void onOrderAbortedState() {
        onOrderAborted();
    }

    private void onOrderCanceledState() {
        cancelCurrentOrder();
        closeOrderFlow();
    }

    private void onRestoreExistingOrderState() {
        restoreExistingOrder();
    }

    private void onOrderCanceled() {
        cancelCurrentOrder();
        resetOrderState();
        closeOrderFlow();
    }

    private void onOrderStateUpdated(CrewState state) {
        setCrewSelectionState(state);
        handleCrewState();
    }

    private void onOrderStateLoaded() {
        requestDriverCallBack();
    }

    private void onDriverFoundAnimated() {
        refreshAllPanels();
    }

    private void onOrderStateAnimated() {
        updateBottomPanel();
    }

    private void onTransitionDone() {
        updateBottomPanel();
    }

    private void onStatusAnimationEnd() {
        updateMapPadding();
    }

    /**
     * The status container is shown: the chosen crew's availability is checked, which sends the
     * order when none exists yet.
     */
    private void onStatusContainerReady() {
        isOrderRequestSent = false;
        startCrewAvailabilityCheck();
    }

    private void showStatusContainer() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
        }
        hideBottomBlock();
        onStatusContainerReady();
    }

    /**
     * Runs the state's action at once: the status container is up (handleCrewState asks
     * isStatusShown first, else waits in runWhenReady), so no order is sent again.
     */
    private void switchToStatus(Runnable action) {
        action.run();
    }

    private void runWhenReady(Runnable action) {
        whenLayoutReady(action);
    }

    private void restoreExistingOrder() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) {
            closeOrderFlow();
            return;
        }
        createdOrder = order;
        CrewState state = CrewState.fromOrderState(order.getState());
        setCrewSelectionState(state != null ? state : CrewState.NEW);
        startOrderStatusUpdates();
    }

    private void restoreOrderState() {
        OrderController.getInstance().setOrderUpdated(null);
        if (orderContentView != null) {
            orderContentView.refreshDetailViews();
        }
    }

    private void restoreLayout() {
        restorePanels();
    }

    private void restoreControls() {
        if (crewController != null) {
            crewController.setWaitForUpdateComplete(false);
        }
        updateControlsVisibility();
    }

    // ---------------------------------------------------------------------------------------------
    // Sheet animations
    // ---------------------------------------------------------------------------------------------

    private void animateToCrewInfo() {
        animateShowOrderState(buildAnimationParams(null), null);
    }

    private void animateToUpdatedContainer() {
        animateOrderState(buildAnimationParams(null), this::onOrderStateAnimated);
    }

    private void animateAccelerationOpen(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        animateSemiExpand(origin, listener);
    }

    private void animateChatOpen(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        expandChat(origin, listener);
    }

    private void animatePanelOpen(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        animateExpandBottomBlock(origin, listener);
    }

    private void animateCrewPanelHide(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        collapseBottomBlock(origin, listener);
    }

    private void animateToCrewList(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        animateSelection(origin, listener);
    }

    private void animateToOrderContent(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        animateExpandOrder(origin, listener);
    }

    private void expandAuctionAnimated(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        expandAuction(origin, listener);
    }

    private void expandAuctionWithoutEnter(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        expandAuctionAgain(origin, listener);
    }

    private void collapseChatAnimated(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        accelerateCollapseContent(origin, listener);
    }

    private void runChatHideAnimation(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        collapseBottomBlock(origin, listener);
    }

    private void runCollapseAnimation(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        collapseBottomBlock(origin, listener);
    }

    private void runPanelAnimation(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        collapseBottomBlock(origin, listener);
    }

    private void dragOrderPanel(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        accelerateCollapse(origin, listener);
    }

    /**
     * Runs the listener once the sheet's current layout pass is over.
     */
    private void scheduleCallBack(AnimationOrigin origin, AnimationEndUtils.AnimationEndListener listener) {
        whenLayoutReady(listener::onAnimationEnd);
    }

    private AnimationEndUtils.AnimationEndListener onDataRefreshed() {
        return () -> {
            refreshAllPanels();
            updateBottomPanel();
        };
    }

    /**
     * Once the sheet is out of sight, the map under the pin sets the edited address: each move the
     * client makes (onMapTouch lets the map geocode) puts the point under the pin into the work
     * copy, which the pin shows. The footer's Done closes the editor and sends the last one.
     */
    private AnimationEndUtils.AnimationEndListener makeCollapseCallback(Runnable onClose) {
        return () -> {
            if (mapView != null) {
                mapView.setDisplayType(AbstractOrderMapView.DisplayType.UPDATE_ORDER);
            }
            showFooterButton(() -> {
                onClose.run();
                orderContentView.onAddressesDone();
            });
        };
    }

    private AnimationEndUtils.AnimationEndListener wrapCallback(Runnable runnable) {
        return () -> {
            if (runnable != null) runnable.run();
            updateMapPadding();
        };
    }

    private void finishCollapseAnimation(AnimationEndUtils.AnimationEndListener onComplete) {
        combineEnabled = true;
        AnimationEndUtils.notifyEnd(onComplete);
    }

    private void collapseThen(Runnable action) {
        collapseOrderContent(action::run);
    }

    private void collapseToMap(AnimationEndUtils.AnimationEndListener listener) {
        collapseOrderContent(listener);
    }

    private void collapseToSelection() {
        applyOrderSelection(null);
    }

    private void onAnimationFinished() {
        updateMapPadding();
    }

    private void onAnimationFinished(Runnable runnable) {
        if (runnable != null) runnable.run();
        updateMapPadding();
    }

    private void onAlternateAnimationFinished(Runnable runnable) {
        onAnimationFinished(runnable);
    }

    private void onSelectAnimationStart() {
        hideCrewsView();
    }

    private void onSelectAnimationEnd(AnimationEndUtils.AnimationEndListener listener) {
        touchableMapLayer.setMapUserInteractionEnabled(true);
        applyOrderSelection(listener);
    }

    private void onSemiExpandAnimationEnd() {
        if (accelerationSensor != null) accelerationSensor.setAlpha(1f);
    }

    private void onExpandAnimationEnd() {
        onContainerExpanded();
    }

    private void onGroupSelectionReady() {
        if (orderContentView != null) orderContentView.showSwipePager();
    }

    private void onChatExpandStart() {
        showChatView();
    }

    private void onChatExpandEnd() {
        if (orderContentView != null) orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
    }

    private void onAuctionExpandStart() {
        showAnimatingView();
    }

    private void onAuctionExpandEnd() {
        maximizeOrderContent();
    }

    private void onAuctionExpandAgainEnd() {
        maximizeOrderContent();
    }

    private void onAuctionExpanded() {
        refreshAllPanels();
    }

    private void onAccelerateCollapsePrepared() {
        hideAccelerationView();
    }

    private void onAccelerateCollapseStart() {
        hideOverlayView();
    }

    private void onAccelerateCollapseEnd() {
        if (accelerationSensor != null) accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        applyContainerState();
    }

    private void onContentCollapsePrepared() {
        hideChat();
    }

    private void onContentCollapseStart() {
        hideOverlayView();
    }

    private void onContentCollapseEnd() {
        applyContainerState();
    }

    private void onContentCollapsed() {
        applyContainerState();
    }

    private void onControllerAnimationEnd() {
        footerButton.setVisibility(View.VISIBLE);
    }

    private void onAccelerationPanelShown() {
        showStatusView();
    }

    private void onBottomPanelShown() {
        updateMapPadding();
    }

    private void onCrewPanelClosed() {
        hideCrewPanel();
    }

    private void onChatOpened() {
        showChatView();
        updateMessageCount(true);
    }

    private void onChatHidden() {
        if (chatView != null) chatView.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        // The order's buttons take the chat's place again, and the drawer is free (undoes openChatPanel).
        restorePanels();
        applyContainerState();
    }

    private void onOverlayAnimationEnd() {
        hideOverlayView();
    }

    private void onLayoutSettled() {
        updateMapPadding();
        updateControlsVisibility();
    }

    private void onOrderProgressLayoutReady() {
        showOrderViews();
    }

    private void onCrewWaitingLayoutReady() {
        showCrewsView();
    }

    private void beforeChatExpand() {
        hideKeyboard(orderContentView);
    }

    // ---------------------------------------------------------------------------------------------
    // Panels and views
    // ---------------------------------------------------------------------------------------------

    private void hideChatView() {
        hideChat();
    }

    private void openChatView() {
        showChatView();
    }

    private void openOrderContent() {
        animateExpandOrder(buildAnimationParams(null), null);
    }

    private void hideCrewInfo() {
        hideAccelerationView();
    }

    private void hideAccelerationPanel() {
        hideAccelerationView();
    }

    /**
     * Hides the cancel panel and puts the order content back in the sheet it took, with the status
     * view (its cancel button usable again) under it.
     */
    private void hideCancelPanel(boolean animated) {
        if (cancelPanel == null) {
            return;
        }
        cancelPanel.resetState();
        cancelPanel.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        showInContainer(bottomSheet, orderContentView);
        showOrderViews();
        if (crewController != null) {
            crewController.setAlpha(1f);
            crewController.enableCancelButton();
        }
        if (animated) {
            collapseOrderContent(() -> hideBottomBlock());
        } else {
            hideBottomBlock();
        }
    }

    private void showCancelPanel() {
        animateCancelExpand(buildAnimationParams(null), null);
    }

    private void prepareCancelPanel() {
        if (cancelPanel == null) {
            setupCancelPanel();
        }
        cancelPanel.resetState();
        cancelPanel.setCancelState(determineCrewState());
        showInContainer(bottomSheet, cancelPanel);
    }

    private void hideCrewLocationView() {
        if (crewsMapController != null) {
            crewsMapController.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        }
        if (mapView != null && markersDisplayingType != null) {
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.onVisibilityUpdated();
        }
    }

    private void hideOverlayViews() {
        hidePhoto();
    }

    private void closePhotoView() {
        hidePhoto();
    }

    private void onPhotoHidden() {
        resetPhotoView();
    }

    private void onImageCloseClick(View view) {
        hidePhoto();
    }

    private void showPhoto(Bitmap bitmap) {
        showFullscreenImage(bitmap);
    }

    private void setPhotoBitmap(Bitmap bitmap) {
        if (photoView != null) photoView.setImageBitmap(bitmap);
    }

    private void showMapPhoto(Bitmap bitmap) {
        showFullscreenImage(bitmap);
    }

    private void closeMainMenu() {
        SheetAnimator.hide(mainMenuView, blackBackgroundView.getBlackBackground(), this::removeMainMenuView);
    }

    private void hidePanelAfterAnimation() {
        removeMainMenuView();
    }

    private void closeCurrentPanel() {
        onBackPressed();
    }

    private void closeEditPanels() {
        if (orderContentView != null && orderContentView.isEditing()) {
            orderContentView.onEditFinished();
        }
    }

    private void hideEditHeaderPanel() {
        if (crewController != null) crewController.hideFlap();
    }

    private void resetOrderHeader() {
        hideEditHeaderPanel();
    }

    private void hideAuxiliaryViews() {
        hideCrewsView();
        hideCombinedOrderViews();
    }

    private void hideHintViews() {
        hideScheduledHint();
        hideSavedHint();
        hideTimerHint();
    }

    private void hideHint() {
        hideHintViews();
    }

    private void showHint() {
        if (hintBackground == null || scheduledHintVisible) {
            return;
        }
        scheduledHintVisible = true;
        LinkAnimations.animateVisibility(hintBackground, true, null);
        LinkAnimations.animateVisibility(hintTitle, true, null);
        LinkAnimations.animateVisibility(hintMessage, true, null);
        LinkAnimations.animateVisibility(hintButton, true, null);
    }

    private void hideKeyboard(View view) {
        android.view.inputmethod.InputMethodManager manager =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showKeyboard(View view) {
        android.view.inputmethod.InputMethodManager manager =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            view.requestFocus();
            manager.showSoftInput(view, 0);
        }
    }

    private void showProgress() {
        if (footerButton != null) footerButton.setInProgress(true);
    }

    private void hideProgress() {
        if (footerButton != null) footerButton.setInProgress(false);
    }

    private void showSearchProgress() {
        showProgress();
    }

    private void hideLoading() {
        hideProgress();
        updateLoadingState(false);
    }

    private void showUpdateProgress() {
        if (orderContentView != null) orderContentView.showOrderUpdateProgress(true);
    }

    private void hideMainPanel() {
        if (crewPanel != null) crewPanel.setPanelVisible(false);
    }

    private void hideOrderPanels() {
        hideOrderViews();
    }

    private void hideOrderView() {
        hideOrderViews();
    }

    private void showOrderView() {
        showOrderViews();
    }

    private void showOrderPanel() {
        showBottomPanel();
        hideOrderUpdateView(null);
    }

    private void showCrewSearchPanel() {
        if (crewPanel != null && orderContainer != null) {
            showInContainer(orderContainer, crewPanel);
            crewPanel.setPanelVisible(true);
        }
    }

    private void showCrewInfo() {
        showStatusView();
    }

    private void showCrewDetails() {
        showCrewInfo();
    }

    private void showCrewAssigned() {
        applyCrewAssignedState();
    }

    private void showCrewOnTheWay() {
        onCrewOnTheWayState();
    }

    private void showAutoSearchViews() {
        if (orderContentView != null) orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
    }

    /**
     * Takes the search's placeholder away (showAutoSearchViews shows it); the order's own lines stay.
     */
    private void hideAutoSearchViews() {
        if (orderContentView != null) orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.ORDER_STATE);
    }

    private void showAuctionPanel() {
        onWaitingClicked();
    }

    private void clearAuctionViews() {
        hideAuctionViews();
    }

    private void hideAuctionViews() {
        if (mainMenuView != null && mainMenuView.isAttachedToWindow()) {
            removeMainMenuView();
        }
    }

    private void updateAuctionState() {
        refreshAllPanels();
    }

    private void showAccelerationInfo() {
        showAccelerationHintDialog();
    }

    private void prepareUpdateView() {
        showInContainer(orderContainer, accelerationSensor);
    }

    private void hideOrderUpdateView(AnimationEndUtils.AnimationEndListener listener) {
        if (accelerationSensor != null) accelerationSensor.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        hideBottomBlock();
        AnimationEndUtils.notifyEnd(listener);
    }

    private void clearOrderUpdate() {
        OrderController.getInstance().setOrderUpdated(null);
        if (orderContentView != null) orderContentView.setOrderUpdatedNow(false);
    }

    private void resetOrderChanges() {
        orderChanged = false;
    }

    private void disableOrderEditing() {
        if (orderContentView != null) orderContentView.setStopEditedFlag(true);
    }

    private void detachOrderContent() {
        if (orderContentView != null && orderContentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) orderContentView.getParent()).removeView(orderContentView);
        }
    }

    private void clearTouchListener() {
        clearAuctionPanelTouchListener();
    }

    private void clearTransientUi() {
        hideHintViews();
        hideOverlayView();
        hidePhoto();
    }

    private void resetPanels() {
        hideCancelPanel(false);
        hideCrewLocationView();
    }

    private void resetPanelsState() {
        resetPanels();
    }

    private void resetOrderView() {
        resetOrderViews();
    }

    private void resetOrderContent() {
        if (orderContentView != null) orderContentView.hideDetailAndEditViews();
    }

    private void resetOrderSheet() {
        resetOrderContent();
        hidePinView();
    }

    private void resetSheet() {
        resetOrderSheet();
    }

    private void resetBottomSheet() {
        resetBottomSheetBackground();
    }

    private void resetChatView() {
        if (chatView != null) chatView.setCreatedOrder(OrderController.getInstance().getActiveOrder());
    }

    private void resetCrewViews() {
        if (crewPanel != null) crewPanel.resetPanel();
    }

    private void resetCrewsData() {
        removeCurrentCrew();
        if (crewPanel != null) crewPanel.clearSearch();
    }

    private void resetLayoutState() {
        isMapReady = false;
        setupLayoutListeners();
    }

    private void resetMap() {
        if (mapView != null) mapView.resetMap();
    }

    private void resetPin() {
        hidePinView();
    }

    private void resetPayments() {
        PaymentCoordinator.getInstance().resetPaymentState();
    }

    private void resetProgressBadge() {
        stopMsgCountBlink();
    }

    /**
     * Hides the labels of the auction while it is not the order's mode.
     */
    private void resetAuctionLabels() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (!OrderController.getInstance().isOrderAuction() && auctionSnackbar != null) {
            auctionSnackbar.dismiss();
            auctionSnackbar = null;
        }
    }

    /**
     * Hides the penalty and error labels when they are showing.
     */
    private void resetLabelsIfVisible() {
        if (errorOverlay != null && errorOverlay.getVisibility() == View.VISIBLE) {
            errorOverlay.setVisibility(View.GONE);
            if (errorTitle != null) errorTitle.setVisibility(View.GONE);
            if (penaltyMessage != null) penaltyMessage.setVisibility(View.GONE);
            if (errorButton != null) errorButton.setVisibility(View.GONE);
            errorShown = false;
        }
    }

    private void hidePenaltySnackbar() {
        resetLabelsIfVisible();
    }

    private void onErrorButtonClick(View view) {
        resetLabelsIfVisible();
        collapseOrderContent();
    }

    private void onPenaltyActionClick(View view) {
        resetLabelsIfVisible();
    }

    private String getErrorMessage() {
        return getString(R.string.order_state_error_msg);
    }

    private void onCurrentLocationClick(View view) {
        requestCurrentPositionGeocoding();
    }

    private void refreshMapCamera() {
        if (mapView != null) mapView.onVisibilityUpdated();
    }

    private void centerOnCity() {
        if (mapView != null) mapView.moveToSelectedAddress(AddressType.NONE);
    }

    private void stopLocationUpdates() {
        LocationManager.getInstance().stopUpdates();
    }

    private void onMapReleased() {
        scheduleUserInteractionReset();
    }

    private boolean onMainTouch(View view, MotionEvent event) {
        onShadowTouch(view, event);
        return true;
    }

    private boolean onBlackBackgroundTouch(View view, MotionEvent event) {
        return onBackgroundTouch(view, event);
    }

    private boolean onBlackBackgroundTouch2(View view, MotionEvent event) {
        return onBackgroundTouch(view, event);
    }

    private boolean onBlackBackgroundTouchRelay(View view, MotionEvent event) {
        return onBackgroundTouch(view, event);
    }

    private void onSlidingPanelHidden() {
        updateMapPadding();
    }

    private void onPanelsHidden() {
        hidePanels(false);
    }

    private void showOrderStatus() {
        showStatusView();
    }

    private void onOrdersButtonClick(View view) {
        onCurrentOrdersClick(view);
    }

    // ---------------------------------------------------------------------------------------------
    // Order flow
    // ---------------------------------------------------------------------------------------------

    /**
     * Fetches the active order again (its edit starts over from the order as the backend has it
     * now), then shows it: with no order, at once. The order is followed again where its polls
     * ended (a lost connection ends them, onInternetRestored comes here).
     */
    private void createOrder() {
        if (OrderController.getInstance().getActiveOrder() == null) {
            showOrder();
            return;
        }
        startCreatedOrderUpdates();
        disposables.add(OrderController.getInstance().observeOrderStates().firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> showOrder(), error -> showOrder()));
    }

    /**
     * Shows the order from the controller: placeholders, content and status.
     */
    private void showOrder() {
        updatePlaceHolders();
        if (orderContentView != null) {
            orderContentView.refreshViews();
        }
        if (crewController != null) {
            crewController.updateView();
        }
        // An open chat or its location panel keeps its place in the order container (as showOrderUpdating
        // leaves the chat).
        if ((chatView == null || chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE)
                && (crewsMapController == null || crewsMapController.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE)) {
            updateBottomPanel();
        }
    }

    /**
     * Sends the order being made (with the cost the client accepted); the answer decides what the
     * screen shows next: the created order followed, or the reason it was refused.
     */
    private void submitOrder() {
        disposables.add(Single.wrap((SingleSource<?>) createPreliminaryObservable(OrderController.getInstance().getPreliminaryInfo()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onOrderCreatingResponse(this, (OrderForCreatingResponse) response),
                        error -> onCreateOrderError((Throwable) error)));
    }

    /**
     * The order is searched for with no crew chosen: a new order is sent at once and followed (an
     * auction order's drivers then answer its price); an existing one is searched for again.
     */
    private void startAutoSearch() {
        setCrewSelectionState(CrewState.AUTO_SEARCH);
        if (orderContentView != null) {
            orderContentView.setOrderState(CrewSelectionState.ORDER_AUTO_SEARCH);
        }
        if (OrderController.getInstance().getActiveOrder() == null) {
            submitOrder();
            startOrderStatusUpdates();
        } else {
            startOrderSearch();
        }
    }

    private void prepareAutoSearch() {
        showAutoSearchViews();
    }

    private void startCrewSearch() {
        loadOrdersIfNeeded();
        subscribeToCrewAvailability();
    }

    /**
     * Searches crews; the action runs once the search is on, errors go to the handler.
     */
    private void startCrewSearch(Runnable onStarted, Consumer<Throwable> onError) {
        try {
            startCrewSearch();
            onStarted.run();
        } catch (Exception e) {
            try {
                onError.accept(e);
            } catch (Exception reportError) {
                ErrorReporter.getInstance().report(reportError);
            }
        }
    }

    private void restartCrewSearchFromStart() {
        setCrewSelectionState(CrewState.NEW);
        handleCrewState();
    }

    private void restartCrewSearch() {
        restartCrewSearchFromStart();
    }

    private void finishCrewSelection() {
        setCrewSelectionState(CrewState.CREW_AVAILABLE_AND_ASSIGNED);
        applyCrewAssignedState();
    }

    private void startCrewSelection() {
        setCrewSelectionState(CrewState.NEW);
        applyOrderSelection(null);
    }

    private void dispatchNextAction() {
        if (orderMode == OrderMode.CREATING_AUTO_SEARCH_ORDER) {
            startAutoSearch();
        } else {
            startCrewSelection();
        }
    }

    /**
     * Runs the action and hands a failure of it to the error handler.
     */
    private void executeOrderAction(Runnable action, Consumer<Throwable> onError) {
        try {
            action.run();
        } catch (RuntimeException e) {
            try {
                onError.accept(e);
            } catch (Exception reportError) {
                ErrorReporter.getInstance().report(reportError);
            }
        }
    }

    /**
     * Follows the active order. An order still being sent is followed from its creation's answer
     * (handleOrderCreationResponse), so no poll asks for order 0 and ends the updates meanwhile.
     */
    private void startOrderStatusUpdates() {
        if (OrderController.getInstance().getActiveOrder() != null) {
            startCreatedOrderUpdates();
        }
    }

    private void stopOrderUpdates() {
        if (orderCreationDisposable != null) {
            orderCreationDisposable.dispose();
            orderCreationDisposable = null;
        }
    }

    private void stopOrderTracking() {
        stopOrderUpdates();
        if (crewsTrackingDisposable != null) {
            crewsTrackingDisposable.dispose();
            crewsTrackingDisposable = null;
        }
    }

    /**
     * Polls the created order every 10 seconds, the first time at once.
     */
    private Flowable createPollingTimer() {
        return Flowable.interval(0L, 10L, TimeUnit.SECONDS);
    }

    private void startPeriodicRefresh() {
        startCountdownTimer();
    }

    private void disposeAutoSearchSubscription() {
        if (autoSearchSubscription != null) {
            autoSearchSubscription.dispose();
            autoSearchSubscription = null;
        }
    }

    private void cancelPendingTimer() {
        cancelSecondTimer();
    }

    private void cancelTimers() {
        cancelFirstTimer();
        cancelSecondTimer();
        disposeTimerSubscription();
    }

    private void onCountdownTick(Long tick) {
        updateMessageCount(false);
    }

    private void afterStartDelay() {
        createOrder();
    }

    private void checkCrewAfterDelay() {
        refreshOrderState();
    }

    private void clearStaticCallback() {
        // An order that went out has its crew: the launcher is told so (it starts a fresh order)
        // before it is told the screen is left.
        if (createdOrder != null) {
            consumeBaseCallback();
        }
        clearActivityCallback();
        if (baseCallbackRef != null) {
            baseCallbackRef.clear();
        }
    }

    private void clearOrderState() {
        OrderController.getInstance().resetOrders();
        clearOrderData();
    }

    private void clearPaymentState() {
        PaymentCoordinator.getInstance().resetPaymentState();
    }

    private void applyPreliminaryInfo(OrderPreliminaryInfo info) {
        updateOrderContentPrice(info);
    }

    private void updateOrderContentPrice(OrderPreliminaryInfo info) {
        OrderController.getInstance().setPreliminaryInfo(info);
        if (orderContentView != null) {
            orderContentView.updatePreliminaryCost();
        }
    }

    private void handlePreliminaryInfoError(Throwable error) {
        if (orderContentView != null) {
            orderContentView.updatePriceVisibility(false);
        }
        ErrorReporter.getInstance().report(error);
    }

    private Single loadPreliminaryInfo() {
        return OrderController.getInstance().requestPreliminaryCost();
    }

    private double getCostDifference() {
        OrderPreliminaryInfo info = OrderController.getInstance().getPreliminaryInfo();
        PaymentOptions options = PaymentCoordinator.getInstance().getPaymentOptions();
        if (info == null || options == null) {
            return 0.0;
        }
        return resolveCost(0.0) - options.getTotalSum();
    }

    private double getBonusAmount() {
        return PaymentCoordinator.getInstance().getBonusSum();
    }

    private void applyPrice(Double price) {
        if (price != null && footerButton != null) {
            showFooterPrice(price, getString(R.string.fragment_referral_code_checked_button), "");
        }
    }

    private void showPrice(double price, String caption, String prefix) {
        showFooterPrice(price, caption, prefix);
    }

    private void showDiscountPrice(double price, String priceWithoutDiscount, String prefix) {
        showReferralDiscount(price, priceWithoutDiscount, prefix);
    }

    private String formatCost(double cost) {
        return PaymentCoordinator.getInstance().formatSum(resolveCost(cost));
    }

    private String formatDiscount(double discount) {
        return PaymentCoordinator.getInstance().formatSum(discount);
    }

    private double roundCost(double cost) {
        return Math.round(cost * 100.0) / 100.0;
    }

    private String getOrderTitle() {
        return getCombinedOrderTitle();
    }

    private void onMinimalCostLoaded(Double minimalCost) {
        if (minimalCost != null && orderContentView != null) {
            orderContentView.updatePreliminaryCost();
        }
    }

    private SingleSource awaitPayment(PaymentCoordinator coordinator, OrderForCreatingResponse response) {
        return waitForCrewAssignment(coordinator, response);
    }

    private void onNewOrderPaid(Boolean paid) {
        isOrderCreating = false;
        hideProgress();
        if (Boolean.TRUE.equals(paid)) {
            startCreatedOrderUpdates();
        } else {
            showMessage(R.string.activity_finish_order_payment_error);
        }
    }

    private void onNewOrderPaymentError(Throwable error) {
        isOrderCreating = false;
        hideProgress();
        onPaymentError(error);
    }

    private void handlePaymentError(Throwable error) {
        onPaymentError(error);
    }

    private void handleOrderCreateResponse(OrderForCreatingResponse response) {
        handleOrderCreationResponse(response);
    }

    private void onOrderCreatingSuccess(OrderForCreatingResponse response) {
        handleOrderCreationResponse(response);
    }

    private void onOrderCreatingError(OrderForCreatingResponse response) {
        showCreateOrderError();
    }

    private void onOrderCreatingCancel() {
        closeOrderFlow();
    }

    /**
     * Hands a created order's answer to the matching action: success, error or cancel.
     */
    private void processOrderCreating(Object data, Runnable onSuccess, Runnable onError, Runnable onCancel) {
        if (data == null) {
            onCancel.run();
        } else if (OrderController.getInstance().getCreationStateHolder() != null) {
            onSuccess.run();
        } else {
            onError.run();
        }
    }

    private void handleCreationState(CreationStateHolder state) {
        if (state == null) {
            showCreateOrderError();
        } else {
            handleCreatedOrderInfo(state);
        }
    }

    private void onCreateErrorDismissed() {
        hideLoading();
        finishing = false;
    }

    private void showCreationRejected() {
        showMessage(R.string.available_crews_status_create_order_error_message);
    }

    private void showCreationFailed() {
        showCreateOrderError();
    }

    private void showInsufficientDataError() {
        showCreateOrderDataError();
    }

    private void showRouteSuggestion(OrderForCreatingResponse response) {
        openMainWithRoute(response);
    }

    private void showRouteSuggest(OrderForCreatingResponse response) {
        openMainWithRoute(response);
    }

    private void showCrewsUnavailable() {
        if (crewPanel != null) crewPanel.setCrewsEnabled(false);
    }

    private void showCrewLoadingError() {
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
    }

    private void handleSearchError(Throwable error) {
        hideLoading();
        ErrorReporter.getInstance().report(error);
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
    }

    private void handleCrewError(Throwable error) {
        handleSearchError(error);
    }

    private void handleAuctionError(Throwable error) {
        showAuctionError(error);
    }

    private void onAuctionError(Throwable error) {
        showAuctionError(error);
    }

    private void handleAuctionRequestResult(AuctionRequestParam request, Boolean result) {
        onAuctionResult(request, result);
    }

    private void handleStatusActionError(String action, Throwable error) {
        ErrorReporter.getInstance().report(error);
        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
    }

    private void showCancelError(Throwable error) {
        handleCancelOrderError(error);
    }

    private static void onStatusError(StatusErrorCallback callback, Throwable error) {
        ErrorReporter.getInstance().report(error);
        if (callback != null) callback.onError(error);
    }

    private static void onOrderStatusError(StatusErrorCallback callback, Throwable error) {
        onStatusError(callback, error);
    }

    private void logCrewsError(Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    private void logUpdateError(Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    private static void logIgnoredError(Throwable error) {
        ErrorReporter.getInstance().report(error);
    }

    private void showOrderMessage(String message) {
        showShortMessage(message);
    }

    private void showShortMessage(String message) {
        showSnackbar(rootLayout, message, false);
    }

    private void showWarningMessage(String message) {
        showSnackbar(rootLayout, message, true);
    }

    private void handleChatMessage(String message) {
        if (chatView != null && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE) {
            showShortMessage(message);
        }
        updateMessageCount(false);
    }

    private void onTextReceived(String text) {
        if (text != null && !text.isEmpty()) {
            showShortMessage(text);
        }
    }

    private void onBooleanResult(Boolean result) {
        if (!Boolean.TRUE.equals(result)) {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    private void onFeatureStateChanged(Boolean enabled) {
        updateChatVisibility();
        updateControlsVisibility();
    }

    private void onSheetStateChanged(Boolean expanded) {
        if (Boolean.TRUE.equals(expanded)) {
            onContainerExpanded();
        } else {
            applyContainerState();
        }
    }

    private void onListUpdated(List list) {
        onItemsLoaded(list);
    }

    private void resetPendingState(Throwable error) {
        initialOrderPending = false;
        ErrorReporter.getInstance().report(error);
    }

    private void openBonusSelect(UpdatedOrder.UpdateResult result) {
        if (orderContentView != null) {
            orderContentView.showBonusEdit();
        }
    }

    private Publisher observeCostFlow(Flowable errors) {
        return withErrorTimeout(errors);
    }

    /**
     * The order's state, asked again 3 s after the last answer.
     */
    private Publisher scheduleOrderStateCheck(OrderController controller, Long orderId) {
        return Flowable.timer(3L, TimeUnit.SECONDS).flatMapSingle(tick -> controller.fetchOrderState(orderId));
    }

    private Flowable observeOrderUpdates() {
        return OrderController.getInstance().observeOrderStates();
    }

    private void sendOrderIdToDriver() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null && chatView != null) {
            chatView.setCreatedOrder(order);
        }
    }

    private void onCrewAssigned() {
        applyCrewAssignedState();
    }

    private void onOrderUpdateSucceeded() {
        if (orderContentView != null) orderContentView.onOrderUpdated();
        orderChanged = true;
    }

    private void onOrderUpdateCompleted() {
        hideLoading();
        onOrderUpdateSucceeded();
        if (orderContentView != null) orderContentView.setOrderUpdatedNow(false);
        scheduleDelayedUpdate();
    }

    private void onOrderRequestFinished() {
        isOrderRequestSent = false;
        hideProgress();
    }

    private void startHoldFlow() {
        checkPaymentHoldState();
    }

    private void onHoldConfirmWaitOk() {
        holdWaitNotified = true;
    }

    private void onPriceChangeAccepted(CrewState state) {
        setCrewSelectionState(state);
        submitOrder();
    }

    private void onPriceChangeDeclined() {
        closeOrderFlow();
    }

    private void onPriceDialogShown() {
        hideProgress();
    }

    private void onAbortedDialogConfirmed() {
        onOrderCanceled();
    }

    private void onRetryConfirmed() {
        createOrder();
    }

    private void onRetryDeclined() {
        closeOrderFlow();
    }

    private void showRetryDialog(RetryDialog.Listener listener) {
        RetryDialog dialog = new RetryDialog();
        dialog.setListener(listener);
        dialog.showDialog(getSupportFragmentManager(), "RETRY_DIALOG_TAG", this);
    }

    /**
     * The dismiss action is the dialog's third way out: it runs when the dialog goes without the
     * client's answer, not after an accept or a reject (costDialogAnswered).
     */
    private void setDialogDismissAction(DialogFragment dialog, Runnable action) {
        costDialogAnswered = false;
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
                if (fragment == dialog) {
                    manager.unregisterFragmentLifecycleCallbacks(this);
                    if (!costDialogAnswered) {
                        action.run();
                    }
                }
            }
        }, false);
    }

    private void registerDialogCallbacks() {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "ORDER_CANCEL_DIALOG_TAG");
    }

    private void showErrorDialog(int messageRes) {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(messageRes)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    private void showInfoDialog() {
        showErrorDialog(R.string.dialog_about_unable_to_cancel_order_msg);
    }

    private void showHelpDialog() {
        if (shouldShowAccelerationHint()) {
            showAccelerationHintDialog();
        }
    }

    private void showLaunchTypeError() {
        showLaunchErrorDialog();
    }

    private void showCrewStatusDialog(CrewState state) {
        showCancelOrderDialog(state);
    }

    private void showConfirmationDialog(CrewState state) {
        showCancelOrderDialog(state);
    }

    /**
     * Shows the attribute error of a created or updated order; retrying is offered only when
     * canRetry.
     */
    private void showIncorrectAttributeDialog(String message, boolean canRetry, boolean cancelable, AttributeErrorDialog.Callback callback) {
        AttributeErrorDialog dialog = AttributeErrorDialog.newInstance(message, canRetry, callback);
        dialog.setCancelable(cancelable);
        dialog.showDialog(getSupportFragmentManager(), "ATTRIBUTE_ERROR_DIALOG_TAG", this);
    }

    /**
     * Shows the insufficient funds dialog; with keepOrder the order under edit is kept.
     */
    private void showFundsDialog(boolean negativeBalance, boolean canRefill, boolean keepOrder, InsufficientFundsDialog.FundsDialogListener listener) {
        InsufficientFundsDialog dialog = new InsufficientFundsDialog();
        dialog.setNegativeBalance(negativeBalance);
        dialog.setCanRefill(canRefill);
        dialog.setForEdit(keepOrder);
        dialog.setAmount(PaymentCoordinator.getInstance().formatSum(getMissingFunds()));
        dialog.setListener(listener);
        dialog.showDialog(getSupportFragmentManager(), FUNDS_DIALOG_TAG, this);
    }

    /** What the client's cashless balance lacks for the chosen car class's cost. */
    private double getMissingFunds() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        double balance = info != null ? info.getCashlessValue() : 0.0;
        return Math.max(0.0, OrderController.getInstance().getSelectedCrewTypeCost() - balance);
    }

    private void shareTripLink(String link) {
        if (crewController != null) {
            crewController.setShareTripEnabled(true);
        }
        if (link == null || link.isEmpty()) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(share, getString(R.string.share_trip_chooser_title)));
    }

    private PhoneCallBackWaitDialog.Listener createCallBackWaitListener() {
        return this::handlePhoneCallBackWait;
    }

    private void handlePhoneCallBackWait(PhoneCallBackWaitDialog.Type type) {
        handlePhoneCallBackType(type);
    }

    private void onPhoneCallBackWaitClosed(PhoneCallBackWaitDialog.Type type) {
        if (type == PhoneCallBackWaitDialog.Type.DRIVER) {
            VtmGroupManager.getInstance().finishDriverCallWait();
        } else if (type == PhoneCallBackWaitDialog.Type.DISPATCHER) {
            VtmGroupManager.getInstance().finishDispatcherCallWait();
        }
        handlePhoneCallBackType(type);
    }

    private Long getWaitSeconds() {
        return getCallBackWaitSeconds();
    }

    private String getCancelReason() {
        return cancelPanel != null ? cancelPanel.getSelectedReason() : null;
    }

    private int getUnreadMessageCount(boolean chatOnly) {
        return getUnreadMessagesCount(chatOnly);
    }

    private void confirmAuctionBid(AuctionRequestParam param) {
        requestAuction(param);
    }

    private void sendAuctionBid(AuctionRequestParam param) {
        requestAuction(param);
    }

    private void submitPriceUpdate() {
        if (mainMenuView != null) {
            applyAcceleration();
        }
    }

    private void logAccelerateClick() {
        logAccelerateButtonClick();
    }

    private void logMyPriceEditStart() {
        AnalyticsTracker.getInstance().logEvent("on_auction_myprice_edit_start", new Bundle());
    }

    private void applyToggle(boolean enabled) {
        switchAudioRoute();
    }

    private void resumeCrewAction() {
        enableCrewAction();
    }

    private void attachCombined(long orderId, boolean canBeCombined, boolean partOfCombined) {
        updateHeader();
        showCombinedOrderViews();
    }

    private void detachCombined(long orderId, boolean canBeCombined, boolean partOfCombined) {
        updateHeader();
        hideCombinedOrderViews();
    }

    // ---------------------------------------------------------------------------------------------
    // OrderContentView.OrderContentListener
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean isAutoSearchShown() {
        return currentCrewState == CrewState.AUTO_SEARCH || currentCrewState == CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER;
    }

    @Override
    public boolean isCrewInfoShown() {
        return accelerationSensor != null && accelerationSensor.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE;
    }

    @Override
    public void onPaymentsEditShown() {
        updateFooterVisibility(true);
    }

    @Override
    public void onSuggestedShown() {
        animateExpandOrder(buildAnimationParams(null), null);
    }

    @Override
    public void onSuggestedClosed() {
        applyContainerState();
    }

    @Override
    public void setCrewGroupSelectionVisible(boolean visible) {
        if (crewPanel != null) crewPanel.setPanelVisible(!visible);
    }

    @Override
    public void setCrewGroupHeaderVisible(boolean visible) {
        setBackButtonVisible(visible);
    }

    @Override
    public void onSwipeCrewConfirmed() {
        onSendOrderClicked();
    }

    @Override
    public void setPanelState(boolean isOpen, boolean isLocked) {
        isPanelLocked = isLocked;
        canDrag = !isLocked;
        if (bottomSheet != null) bottomSheet.setInterceptable(!isOpen && !isLocked);
    }

    @Override
    public boolean isPanelLocked() {
        return isPanelLocked || bottomSheetLocked;
    }

    @Override
    public void openAuthorization(String value) {
        openAddCard(value);
    }

    @Override
    public void onCrewSelectionUpdated() {
        if (crewPanel != null) crewPanel.updateSelectedCrew();
        if (mapView != null) mapView.onVisibilityUpdated();
    }

    @Override
    public void onCrewMoved(CrewInfo movedCrew) {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
            mapView.onVisibilityUpdated();
        }
    }

    @Override
    public void onCrewChosen() {
        onCrewSelectionUpdated();
        if (crewPanel != null) crewPanel.setPanelVisible(true);
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    @Override
    public void setOrderListVisible(boolean visible) {
        // The address edit's map (a suggestion requested) has no tab band over its pin.
        visible = visible && (orderContentView == null || !orderContentView.isSuggestedRequested());
        if (tabLayout != null) tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isPaymentValid() {
        PaymentOptions options = PaymentCoordinator.getInstance().getPaymentOptions();
        return options != null && getBonusAmount() <= options.getTotalSum();
    }

    @Override
    public void showEditButtons() {
        updateFooterVisibility(true);
        setBackButtonVisible(true);
    }

    @Override
    public void onCrewGroupsEditShown() {
        onCrewGroupsShown();
    }

    @Override
    public void setCityInfo(CityInfo info) {
        onCityChanged(info);
    }

    // ---------------------------------------------------------------------------------------------
    // OrderStatusView.Listener
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCancelOrder() {
        showCancelPanel(determineCrewState());
    }

    @Override
    public void onCrewRequired() {
        startCrewSearch();
    }

    @Override
    public void onCrewAtPlace() {
        if (crewController != null) crewController.sendOrderUpdate();
    }

    @Override
    public void onClientInside() {
        refreshOrderState();
    }

    @Override
    public boolean isCrewActive() {
        return OrderController.getInstance().isOrderAuction() && !hasAssignedCrew();
    }

    // ---------------------------------------------------------------------------------------------
    // ChatView.ChatViewListener
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onClose() {
        hideChat();
    }

    @Override
    public void onAttached() {
        updateMessageCount(true);
    }

    @Override
    public void onDetached() {
        updateMessageCount(false);
    }

    @Override
    public void onLoadMore() {
        if (chatView != null) chatView.refreshMessages();
    }

    @Override
    public void onHistoryLoaded() {
        updateChatIcon(false);
    }

    // ---------------------------------------------------------------------------------------------
    // MapFragment.MapListener
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onAddressUpdated() {
        // The point the client moved the map to is in the edited order: the pin shows it, and
        // the footer's Done sends it (makeCollapseCallback).
        if (pinView != null) pinView.refresh();
    }

    @Override
    public void onMapTouched() {
        hideKeyboard(orderContentView);
    }

    @Override
    public void onGeocodingStarted() {
        if (pinView != null) pinView.setGeocodeInProgress(true);
        if (footerButton != null) footerButton.setEnabled(false);
    }

    // ---------------------------------------------------------------------------------------------
    // Dialog, panel and view listeners
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCancel() {
        cardPaymentDisposables.clear();
    }

    /**
     * The road event dialog closed: the events are loaded again, so one just reported shows.
     */
    @Override
    public void onClosed() {
        disposables.add(DebugSettings.getInstance().loadRoadEvents()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(events -> onRoadEventsLoaded(), ErrorReporter.getInstance()::report));
    }

    /**
     * With the service keeping road events and the road events switch on, the event types and the
     * events around the map load now and every DebugSettings.REFRESH_PERIOD_SECONDS: a long press
     * on the map then reports an event, and the map shows the events.
     */
    private void subscribeToRoadEvents() {
        DebugSettings debugSettings = DebugSettings.getInstance();
        if (roadEventsDisposable == null && ServerFeatures.getInstance().isRoadEventsAvailable()
                && debugSettings.isRoadEventsEnabled()) {
            roadEventsDisposable = debugSettings.loadRoadEvents().toFlowable()
                    .subscribeOn(Schedulers.io())
                    .repeatWhen(debugSettings.getRefreshSchedule())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(events -> onRoadEventsLoaded(), ErrorReporter.getInstance()::report);
            disposables.add(roadEventsDisposable);
        }
    }

    private void onRoadEventsLoaded() {
        DebugSettings.getInstance().setRoadEventsShown(true);
        if (touchableMapLayer != null) {
            touchableMapLayer.setLongPressable(DebugSettings.getInstance().isLongPressEnabled());
        }
        if (mapView != null) {
            mapView.onVisibilityUpdated();
        }
    }

    @Override
    public void onShowError(int messageResId) {
        showMessage(messageResId);
    }

    /**
     * The service refused the order, having the client on its black list: the notice offers to
     * write to or call the service.
     */
    private void showBlackListDialog() {
        BlackListDialog dialog = new BlackListDialog();
        dialog.setListener(this);
        dialog.showDialog(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG", this);
    }

    /**
     * The black list notice's second button: the client writes to the service's black list
     * address when it has a valid one, else calls the service; the order screen closes with no
     * car chosen.
     */
    @Override
    public void onCall() {
        VtmInfo vtm = VtmGroupManager.getInstance().findCurrentVtm();
        String email = DistanceSettings.getInstance().getBlacklistEmail(vtm);
        if (DistanceSettings.getInstance().isValidEmail(email)) {
            ExternalLinkOpener.openEmail(this, "mailto:" + email.trim());
        } else {
            PhoneDialer.dial(this, DistanceSettings.getInstance().getCallNumber(vtm));
        }
        OrderController.getInstance().setSelectedCrew(null);
        closeOrderFlow();
    }

    /**
     * The black list notice read: no order is made, no car stays chosen, and the order screen
     * closes.
     */
    @Override
    public void onOk() {
        OrderController.getInstance().setSelectedCrew(null);
        closeOrderFlow();
    }

    /**
     * The acceleration panel confirmed a raise: the order's cost grows by the chosen sum.
     */
    @Override
    public void onPositive() {
        double value = accelerationSensor != null ? accelerationSensor.getAccelerationValue() : 0.0;
        if (value <= 0.0) {
            return;
        }
        OrderController controller = OrderController.getInstance();
        Disposable disposable = controller.accelerateOrder(controller.getActiveOrderCost() + value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onAccelerationResult(this, result), error -> onAccelerationError(this, error));
        disposables.add(disposable);
        logAcceleration();
    }

    @Override
    public void onNegative() {
        accelerationHintDialogShown = false;
    }

    @Override
    public void onAmountReady() {
        if (footerButton != null) footerButton.setEnabled(true);
    }

    @Override
    public void onErrorStateChanged(boolean isInvalid) {
        if (footerButton != null) footerButton.setEnabled(!isInvalid);
    }

    @Override
    public void onCostChanged(double newCost) {
        showFooterPrice(newCost, getString(R.string.fragment_referral_code_checked_button), "");
    }

    @Override
    public void onCancelPanelClosed() {
        hideCancelPanel(true);
    }

    @Override
    public void onLocationConfirmed(Location location) {
        if (chatView != null) chatView.sendLocation(location);
        hideCrewLocationView();
        // openMarkers put the map's panel in the chat's place: the chat goes back there.
        showInContainer(orderContainer, chatView);
        showChatView();
    }

    @Override
    public void onDriverPhotoClick() {
        CrewInfo crew = getAssignedCrewInfo();
        if (crew != null) showCrewPhoto(crew.getDriverPhoto());
    }

    @Override
    public void onCarPhotoClick() {
        CrewInfo crew = getAssignedCrewInfo();
        if (crew != null) showCrewPhoto(crew.getCarPhoto());
    }

    // ---------------------------------------------------------------------------------------------
    // OrderConfirmListener
    // ---------------------------------------------------------------------------------------------

    /**
     * After a confirmed update the crew state starts over from the order's state.
     */
    static void resetCrewState(SelectCrewActivity activity) {
        activity.hasPendingCrewStatus = true;
        activity.needsCrewReset = true;
        activity.previousCrewState = null;
    }

    static void runScheduleDelayedUpdate(SelectCrewActivity activity) {
        activity.scheduleDelayedUpdate();
    }

    /**
     * Shows the updated order.
     */
    void updateOrderView() {
        if (orderContentView != null) {
            orderContentView.refreshDetailViews();
        }
        createOrder();
    }

    /**
     * The option the user picked in the update dialog applies to the order's payment.
     */
    void onResult(int position) {
        if (orderContentView != null) {
            orderContentView.onTabSelected(position);
        }
        updateOrderView();
    }

    /**
     * Shows the update dialog; its answers go through OrderConfirmListener.
     */
    private void showOrderUpdateDialog(String message) {
        OrderUpdateDialog dialog = OrderUpdateDialog.newInstance(message,
                new OrderConfirmListener(this, OrderController.getInstance(), new OrderValidator()));
        dialog.showDialog(getSupportFragmentManager(), "ORDER_UPDATE_DIALOG_TAG", this);
    }

    /**
     * Handles the attribute error of an order update: closing drops the pending changes,
     * retrying sends the update again after the user fixed the attributes.
     */
    private static class AttributesErrorListener implements AttributeErrorDialog.Callback {
        private final SelectCrewActivity activity;
        private final OrderController controller;
        private final OrderAttributes attributes;

        AttributesErrorListener(SelectCrewActivity activity, OrderController controller, OrderAttributes attributes) {
            this.activity = activity;
            this.controller = controller;
            this.attributes = attributes;
        }

        @Override
        public void onClose() {
            controller.clearUpdatedOrder();
            activity.restoreOrderState();
            activity.createOrder();
        }

        @Override
        public void onRetry() {
            if (attributes != null && attributes.isEditable()) {
                activity.showOrderUpdateDialog(attributes.getMessage());
            } else {
                activity.updateOrderOnServer();
            }
        }

        @Override
        public void onError(int messageResId) {
            activity.showMessage(messageResId);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Further helpers of the merged slices
    // ---------------------------------------------------------------------------------------------

    static void onOrderUpdateError(SelectCrewActivity activity, Throwable error) {
        activity.onOrderUpdateError(error);
    }

    static void onOrderUpdated(SelectCrewActivity activity, OrderController controller, boolean addressesChanged,
                               UpdatedOrder.UpdateResult result) {
        activity.onOrderUpdateResult(controller, addressesChanged, result);
    }

    static void onPhotoLoaded(SelectCrewActivity activity, Bitmap bitmap) {
        if (bitmap != null) {
            activity.showFullscreenImage(bitmap);
        } else {
            activity.showMessage(R.string.crew_state_image_no_photo_msg);
            activity.hidePhoto();
        }
    }

    /**
     * Wires the current-location button; true when the device position is known, so the map can
     * be centred on it at once.
     */
    private boolean setupFindLocationButton() {
        if (findCurrentLocationButton != null) {
            findCurrentLocationButton.setOnClickListener(this::onCurrentLocationClick);
        }
        return LocationManager.getInstance().getLastLocation() != null;
    }

    private void onTimeZoneReceived(TaxophoneTimeZone timeZone) {
        applyDepartureTimezone(OrderController.getInstance(), timeZone);
        applyTimeZone(timeZone);
    }

    private void onCancelAction() {
        onCancelOrder();
    }

    private void onClientInfoLoaded() {
        requestDispatcherCallBack();
    }

    private void showOrderDetailsReady() {
        showOrderViews();
    }

    private void onFlagLoaded(Boolean flag) {
        onFeatureStateChanged(flag);
    }

    private DisplayType getStartMode() {
        return DisplayType.ORDERS;
    }

    private DisplayType getOrdersFilter() {
        return OrderController.getInstance().getTaxophoneOrdersCount() > 0 ? DisplayType.ORDERS : DisplayType.BUNDLES;
    }

    /**
     * The chosen class's cost (the backend's, once it answered that the cost changed), shown in
     * the cost-changed dialog.
     */
    private double getOrderSettings() {
        return OrderController.getInstance().getSelectedCrewTypeCost();
    }

    /**
     * Cancels the order for the given stage: the order is removed on the server and the screen
     * closes.
     */
    private void cancelOrder(CrewState state) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) {
            closeOrderFlow();
            return;
        }
        setCrewSelectionState(state);
        Disposable disposable = OrderController.getInstance().removeOrder(order.getOrderId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderCanceled, this::handleCancelError);
        disposables.add(disposable);
    }

    private void animateMapButton(View button, boolean shown) {
        LinkAnimations.animateVisibility(button, shown, null);
    }

    private void setStatusPanelShown(boolean shown) {
        if (crewController != null) {
            crewController.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    private void applyCrewListFlag(boolean visible) {
        isCrewListVisible = visible;
    }

    /**
     * Counts down how long the new cost is offered; the dialog's answers stop it.
     */
    private android.os.CountDownTimer costTimer;

    /** The cost dialog shown last was accepted or rejected. */
    private boolean costDialogAnswered;

    private double orderSettings;

    private int getStatusBarHeightPx() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The tab dots the order form's crew group pager shows its pages with.
     */
    public TabLayout getPageIndicator() {
        return getOrderTabLayout();
    }

    /**
     * Opens the screen with the callback run once a crew is chosen and the one run when the
     * choice is cancelled; same as startWithCallbacks.
     */
    public static void start(Context context, BaseActivity.BaseActivityCallback onSelected, BaseActivity.BaseActivityCallback onCanceled) {
        startWithCallbacks(context, onSelected, onCanceled);
    }
}
