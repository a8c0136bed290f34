package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.AnimationStarter;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.MapFragment;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.CancelPanelView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSelectionView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.TrackListView;

import java.util.Queue;
import java.util.concurrent.TimeUnit;

import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import dialogs.CancelOrderDialog;
import app.dialog.CardAuthDialog;
import dialogs.RetryDialog;
import app.dialog.RoadEventCreateDialog;

import settings.AppSettings;

import touch.TouchEventHandler;

import maps.MapFragmentFactory;

import states.AnimatingState;
import states.CrewStatus;
import states.OrderState;

import modes.OrderMode;
import app.order.OrderController;
import config.DebugSettings;
import display.ScreenUtils;
import reporting.ErrorReporter;
import callbacks.OrderFinishCallbacks;
import analytics.AnalyticsTracker;
import animations.AnimationQueueRunner;
import alerts.AlertDialogs;
import alerts.DialogHelper;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewPanelView.CrewPanelListener, OrderContentView.OrderContentListener, MapFragment.MapListener,
        MapViewTouchableLayer.TouchListener, OrderStatusView.Listener, ChatViewDisplay.ChatViewDisplayListener, CancelPanelView.CancelPanelListener,
        CancelPanelView.CancelPanelCallback, CardAuthDialog.CardAuthListener, RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener,
        ChatView.ChatViewListener, TrackListView.TrackListListener, OrderFinishCallbacks, CrewSelectionView.CrewSelectionListener, AuctionAmountView.AuctionListener,
        AnimationStarter.StartListener, AccelerationDialog.AccelerationListener, CrewInfoView.CrewInfoListener {
    private View shadowView;
    private View ordersButton;
    private TouchEventHandler touchEventHandler;
    private TextView ordersCounterView;
    private boolean panelDragStarted;
    private AnimationHelper animationHelper;
    private FooterButtonView footerButton;
    private ComplexAnimatorController animatorController;
    private PinView pinView;
    private AnimationQueueRunner animationQueueRunner;
    private View hintBackground;
    private TextView hintTitle;
    private TextView hintMessage;
    private TextView hintButton;
    private boolean touchLocked;
    private OrderMode orderMode;
    private boolean isStopped;
    private Snackbar crewSnackbar;
    private Snackbar auctionSnackbar;
    private boolean timerHintVisible;
    private boolean savedHintVisible;
    private boolean scheduledHintVisible;
    private tg.b_2 crewDisposable;
    private tg.b_2 timerDisposable;
    private boolean accelerationHintDialogShown;
    private boolean doneButtonClicked;
    private int panelPosition;
    private int panelHeight;
    private boolean layoutReady;
    private float lastTouchY;
    private boolean auctionUpdatePending;
    private ConstraintLayout rootLayout;
    private boolean orderRestored;
    private AnimationStarter animationStarter;
    private InterceptableFrameLayout orderContentContainer;
    private ViewGroup crewSelectionContainer;
    private OrderContentView orderContentView;
    private View combinedOrderBackground;
    private CrewPanelView crewPanel;
    private ImageView combinedOrderIcon;
    private OrderStatusView orderStatusView;
    private Handler hintHandler;
    private TextView combinedOrderTitle;
    private ChatViewDisplay accelerationPanel;
    private Runnable hintRunnable;
    private TextView combinedOrderSum;
    private CancelPanelView cancelPanel;
    private ChatView chatView;
    private CrewSelectionView crewSelectionView;
    private AuctionAmountView auctionAmountView;
    private MapFragment mapFragment;
    private MapViewTouchableLayer mapTouchLayer;
    private final tg.a_2 disposables = new tg.a_2();
    private boolean dragAllowed = true;

    /**
     * Does nothing when there is no content view or it is already collapsed. The footer button and
     * map interaction are switched off before the animations start. The order queue runs first and
     * the controller queue second, and onComplete is reached only through onCollapseFinished.
     */
    void collapseOrderContent(AnimationEndUtils.AnimationEndListener onComplete) {
        OrderContentView contentView = this.orderContentView;
        if (contentView != null && contentView.getAnimatingState() != AnimatingState.COLLAPSED) {
            footerButton.setVisibility(View.GONE);
            mapTouchLayer.setMapUserInteractionEnabled(false);
            Queue controllerQueue = animatorController.createQueue(toTouchPoint(null), false, () -> onControllerAnimationEnd());
            Queue orderQueue = animatorController.createAnimationQueue(toTouchPoint(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueueRunner.runSequence(orderQueue, controllerQueue, () -> onCollapseFinished(onComplete));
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
                count = OrderController.getInstance().getStoredUnreadCount();
            }
        }
        return count;
    }

    /**
     * Returns false so the background still receives the event after it is passed to the animation
     * starter.
     */
    private boolean onAuctionBackgroundTouch(View view, MotionEvent event) {
        animationStarter.dispatchTouch(auctionAmountView, crewSelectionView.getBlackBackground(), event);
        return false;
    }

    private void setOrderStatusText(String text) {
        OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setStatusText(text);
        }
    }

    /**
     * The cancel progress state is cleared so the user can try cancelling again.
     */
    private void onCancelRequestError(Throwable error) {
        ErrorReporter.getInstance().report(error);
        OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setCancelInProgress(false);
        }
    }

    private void hideCancelPanelIfVisible() {
        CancelPanelView panel = this.cancelPanel;
        if (panel != null && panel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
            hideCancelPanel(false);
        }
    }

    private boolean shouldShowAccelerationHint() {
        return OrderController.getInstance().isAccelerationAvailable() && !OrderController.getInstance().isAccelerationHintShown();
    }

    private void logAcceleration() {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", accelerationPanel.getLastAccelerationValue());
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
            dialog.display(getSupportFragmentManager(), "ACCELERATION_HINT_DIALOG_TAG");
        }
    }

    /**
     * The field is nulled after disposing, so a second call is a no-op and a new subscription can
     * be stored.
     */
    private void disposeCrewSubscription() {
        tg.b_2 disposable = crewDisposable;
        if (disposable != null) {
            disposable.f();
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
        CreatedOrder order = OrderController.getInstance().getCreatedOrder();
        if (order != null) {
            CrewInfo assignedCrew = order.getAssignedCrew();
            boolean driverCallEnabled = AppSettings.getInstance().isCallToDriverEnabled();
            boolean operatorCallEnabled = AppSettings.getInstance().isCallToOperatorEnabled();
            boolean hasDriverName = assignedCrew != null && !TextUtils.isEmpty(assignedCrew.getDriverName());
            return !driverCallEnabled && !operatorCallEnabled && !hasDriverName;
        }
        boolean driverCallEnabled = AppSettings.getInstance().isCallToDriverEnabled();
        boolean operatorCallEnabled = AppSettings.getInstance().isCallToOperatorEnabled();
        boolean crewCallEnabled = AppSettings.getInstance().isCallToCrewEnabled();
        return !driverCallEnabled && !operatorCallEnabled && !crewCallEnabled;
    }

    private void closeInfoDialog() {
        if (!isStopped) {
            // Only dismissed while the activity is not stopped, for the same fragment-manager
            // reason.
            DialogHelper.dismissDialog(getSupportFragmentManager(), "11e9bc96-88a1-459e-8f24-c670e6de1126");
        }
    }

    /**
     * Same forwarding as the auction background; the event is not consumed.
     */
    private boolean onCrewSelectionBackgroundTouch(View view, MotionEvent event) {
        animationStarter.dispatchTouch(auctionAmountView, crewSelectionView.getBlackBackground(), event);
        return false;
    }

    private void showPin() {
        pinView.show();
    }

    private void refreshStatusAndOrder() {
        orderStatusView.refresh();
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
        CreatedOrder order = OrderController.getInstance().getCreatedOrder();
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
                .show(AlertDialogs.AlertDialogBuilder.defaultOptions());
    }

    /**
     * Runs only when the controller asks for a preliminary cost. Each order update is turned into
     * a new source, and the subscription is kept in disposables so it ends with the others. Errors
     * are only reported.
     */
    private void loadPreliminaryCost() {
        OrderController orderController = OrderController.getInstance();
        if (orderController.shouldLoadPreliminaryCost()) {
            qg.o_2 source = orderController.observeOrderUpdates()
                    .F(order -> buildUpdateOrderSource(orderController, (UpdatedOrder) order)).W(sg.a_2.a());
            wg.e_2 onInfo = info -> forwardPreliminaryInfo((OrderPreliminaryInfo) info);
            ErrorReporter reporter = ErrorReporter.getInstance();
            tg.b_2 disposable = source.b0(onInfo, error -> reporter.report((Throwable) error));
            disposables.a(disposable);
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

    public static qg.p_2 buildUpdateOrderSource(OrderController orderController, UpdatedOrder order) {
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
        MapFragment fragment = new MapFragmentFactory().create(this, this);
        mapFragment = fragment;
        if (fragment != null) {
            placeInContainer(R.id.select_crew_activity_map_container, fragment);
            mapTouchLayer.setListener(this);
            mapTouchLayer.setMapUserInteractionEnabled(true);
            boolean longPressable = DebugSettings.getInstance().isLongPressEnabled();
            mapTouchLayer.setLongPressable(longPressable);
            mapFragment.setShouldUseCoordinatesCorrection(true);
            if (isNoPanelOpen()) {
                int panelHeight = getBottomPanelHeight();
                // A panel height under 100 falls back to the peek height. For example, 40 gives
                // the peek height, while 300 is used as is.
                int bottomPadding = panelHeight < 100 ? getPeekHeight() : panelHeight;
                mapFragment.setBottomPadding(bottomPadding);
            }
        }
    }

    /**
     * Clears the icon and texts as well as hiding them, and moves both top buttons back to the
     * regular margin. Buttons without layout params keep their current position.
     */
    private void hideCombinedOrderViews() {
        combinedOrderBackground.setVisibility(View.GONE);
        combinedOrderIcon.setVisibility(View.GONE);
        combinedOrderTitle.setVisibility(View.GONE);
        combinedOrderSum.setVisibility(View.GONE);
        combinedOrderIcon.setImageDrawable(null);
        combinedOrderTitle.setText(null);
        combinedOrderSum.setText(null);
        int margin = (int) getResources().getDimension(R.dimen.main_screen_buttons_margin);
        ViewGroup.MarginLayoutParams ordersParams = (ViewGroup.MarginLayoutParams) ordersButton.getLayoutParams();
        if (ordersParams != null) {
            ordersParams.topMargin = margin;
            ordersButton.setLayoutParams(ordersParams);
        }
        ViewGroup.MarginLayoutParams menuParams = (ViewGroup.MarginLayoutParams) menuButton.getLayoutParams();
        if (menuParams != null) {
            menuParams.topMargin = margin;
            menuButton.setLayoutParams(menuParams);
        }
    }

    /**
     * The content is reset only when no created order exists.
     */
    private void resetContentIfNoOrder() {
        if (OrderController.getInstance().getCreatedOrder() == null) {
            OrderContentView contentView = this.orderContentView;
            if (contentView != null) {
                contentView.resetContent();
            }
        }
    }

    /**
     * Alpha is forced back to 1 in case the chat was faded out before.
     */
    private void showChatView() {
        View view = this.chatView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            this.chatView.setAlpha(1.0F);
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
        auctionSnackbar.y();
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
        qg.b_2 timer = qg.b_2.F(1000L, TimeUnit.MILLISECONDS).E(ph.a_2.b()).v(sg.a_2.a());
        wg.a_2 onComplete = () -> afterStartDelay();
        ErrorReporter reporter = ErrorReporter.getInstance();
        tg.b_2 disposable = timer.C(onComplete, error -> reporter.report((Throwable) error));
        disposables.a(disposable);
    }

    public static ek.a_2 forwardRetryHandler(SelectCrewActivity activity, qg.f_2 errors) {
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
        orderContentView.init();
        updatePlaceHolders();
        attachTo(orderContentContainer, orderContentView);
        // A restored order starts by refreshing the existing order before switching to its update
        // state.
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            updateOrderOnStart();
            orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            orderContentView.show();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            dispatchNextAction();
            orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            orderContentView.show();
        } else if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            dispatchNextAction();
            orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            // The shadow is made fully visible only if the content already starts expanded.
            if (orderContentView.getAnimatingState().equals(AnimatingState.EXPANDED)) {
                shadowView.setVisibility(View.VISIBLE);
                shadowView.setAlpha(1.0F);
            }
            startCrewSelection();
            orderContentView.show();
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
                    shadowView.performClick();
                }
            } else {
                // On press, only the first matching case is handled, in this priority:
                // acceleration panel, cancel panel, open sub-panel with keyboard, editing, open
                // sub-panel, and finally collapsing the whole content.
                ChatViewDisplay.DisplayState displayState = accelerationPanel.getDisplayState();
                ChatViewDisplay.DisplayState visible = ChatViewDisplay.DisplayState.VISIBLE;
                if (displayState.equals(visible)) {
                    hideAccelerationPanel();
                } else if (cancelPanel.getDisplayState().equals(visible)) {
                    hideCancelPanel(false);
                } else if (orderContentView.isSubPanelOpened() && orderContentView.isKeyboardOpened()) {
                    animateOrderState(toTouchPoint(null), null);
                } else if (orderContentView.isEditing()) {
                    doneButtonClicked = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.finishEditing();
                } else if (orderContentView.isSubPanelOpened()) {
                    dragOrderPanel(toTouchPoint(null), null);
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
        View statusView = this.orderStatusView;
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
            this.orderStatusView.setAlpha(1.0F);
        }
        View container = orderContentContainer;
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        ChatView chat = this.chatView;
        if (chat != null) {
            chat.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
        }
    }

    private void onPriceLoaded(Double price) {
        OrderStatusView statusView = this.orderStatusView;
        if (statusView != null) {
            statusView.hideLoading();
        }
        applyPrice(price);
    }

    private void onCrewSnackbarAction(View view) {
        crewSnackbar.y();
    }

    /**
     * A missing crew type defaults to showing the estimate.
     */
    private boolean shouldShowEstimate(CrewType type) {
        if (type == null) {
            return true;
        }
        return type.needToShowEstimate();
    }

    private void logAutoSearchOpen() {
        AnalyticsTracker.getInstance().logEvent("on_auto_search_open", new Bundle());
    }

    /**
     * Mirror of the hide path: fills the icon, title and sum, and moves both top buttons down to
     * the combined-order margin.
     */
    private void showCombinedOrderViews() {
        combinedOrderBackground.setVisibility(View.VISIBLE);
        combinedOrderIcon.setVisibility(View.VISIBLE);
        combinedOrderTitle.setVisibility(View.VISIBLE);
        combinedOrderSum.setVisibility(View.VISIBLE);
        Drawable icon = BitmapUtils.getTintedDrawable(this, R.drawable.ic_combined, R.color.accent_button_text_color);
        combinedOrderIcon.setImageDrawable(icon);
        combinedOrderTitle.setText(getOrderTitle());
        combinedOrderSum.setText(getTotalSumText());
        int margin = (int) getResources().getDimension(R.dimen.select_crew_combined_order_margin_margin);
        ViewGroup.MarginLayoutParams ordersParams = (ViewGroup.MarginLayoutParams) ordersButton.getLayoutParams();
        if (ordersParams != null) {
            ordersParams.topMargin = margin;
            ordersButton.setLayoutParams(ordersParams);
        }
        ViewGroup.MarginLayoutParams menuParams = (ViewGroup.MarginLayoutParams) menuButton.getLayoutParams();
        if (menuParams != null) {
            menuParams.topMargin = margin;
            menuButton.setLayoutParams(menuParams);
        }
    }

    /**
     * Same pattern as the crew subscription: dispose once, then clear so repeated calls do
     * nothing.
     */
    private void disposeTimerSubscription() {
        tg.b_2 disposable = this.timerDisposable;
        if (disposable != null) {
            disposable.f();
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
        ordersButton.findViewById(R.id.orders_clickable).setOnClickListener(view -> onOrdersButtonClick(view));
        // The counter starts at 0 until it is updated.
        updateOrdersCounter(0, ordersCounterView);
        updateOrdersButton();
        TextView title = (TextView) findViewById(R.id.orders_title);
        title.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        title.setText(R.string.orders_button_title);
    }

    private void hideSavedHint() {
        if (savedHintVisible) {
            OrderController.getInstance().dismissSavedHint();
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
    private boolean onOrderPanelTouch(View view, MotionEvent event) {
        if (canDragPanel() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragAllowed = true;
                    animationHelper.handleDrag(toTouchPoint(event), this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!panelDragStarted) {
                        panelDragStarted = true;
                        hideKeyboard(orderContentView);
                    }
                    // Movement is forwarded only while the panel can still expand or collapse;
                    // otherwise the move is dropped but the touch handler below still sees it.
                    if (dragAllowed && (canExpandPanel(true) || canCollapsePanel(true))) {
                        animationHelper.handleDrag(toTouchPoint(event), this);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragAllowed = true;
                    panelDragStarted = false;
                    animationHelper.release(orderContentContainer);
                    animationHelper.handleDrag(toTouchPoint(event), this);
                    break;
                default:
                    break;
            }
            touchEventHandler.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Alpha is restored to 1 so a view faded out earlier reappears fully; the cancel panel is
     * hidden at the same time.
     */
    private void switchToCrewSelection() {
        View selectionView = this.crewSelectionView;
        if (selectionView != null) {
            selectionView.setVisibility(View.VISIBLE);
            this.crewSelectionView.setAlpha(1.0F);
        }
        View container = this.crewSelectionContainer;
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
        OrderStatusView statusView = this.orderStatusView;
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
        tg.b_2 disposable = crewDisposable;
        if (disposable != null) {
            disposable.f();
            crewDisposable = null;
        }
        hideAuctionViews();
        CrewInfo acceptedCrew = crewSelectionView.getAcceptedCrew();
        if (acceptedCrew != null) {
            CreatedOrder order = OrderController.getInstance().getCreatedOrder();
            if (order != null) {
                order.setStage("crew_assigned");
                order.setAssignedCrew(acceptedCrew);
            }
        }
        // A rejected outcome leaves the order untouched apart from the hidden auction views and
        // only shows the failure dialog.
        if (accepted) {
            setCrewSelectionState(CrewStatus.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            onCrewAssigned();
            OrderContentView contentView = this.orderContentView;
            if (contentView != null) {
                contentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            }
            updateOrderPanels();
            prepareOrderAnimation(null);
        } else {
            new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.auction_fail_dialog_msg)
                    .setPositiveButton(R.string.app_error_dialog_btn, null).setCancelable(true).show(AlertDialogs.AlertDialogBuilder.defaultOptions());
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
        double value = auctionAmountView.getValue();
        if (value > 0.0) {
            tg.b_2 disposable = crewDisposable;
            if (disposable != null) {
                disposable.f();
                crewDisposable = null;
            }
            tg.b_2 accelerationDisposable = OrderController.getInstance().accelerateOrder(value).D(ph.a_2.b()).u(sg.a_2.a())
                    .B(result -> onAccelerationResult(this, (UpdatedOrder.UpdateResult) result),
                    error -> onAccelerationError(this, (Throwable) error));
            disposables.a(accelerationDisposable);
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
            placeInContainer(R.id.select_crew_activity_bottom_container, crewPanel);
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
}
