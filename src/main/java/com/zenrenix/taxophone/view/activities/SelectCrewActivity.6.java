package com.zenrenix.taxophone.view.activities;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.ui.agreement.AgreementActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.MenuTouchAnimator;
import com.zenrenix.taxophone.utils.animation_utils.OrderAnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSelectionView;
import com.zenrenix.taxophone.view.view.select_crew.DimBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.InputPanelView;
import com.zenrenix.taxophone.view.view.select_crew.OrderActionsView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import animations.AnimationQueueRunner;

import callbacks.OrderFinishCallbacks;

import crewtypes.CrewTypeManager;

import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import gestures.SwipeDetector;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import modes.OrderMode;

import app.order.OrderController;

import payment.checkout.PaymentCoordinator;

import reporting.ErrorReporter;

import states.ContainerState;
import states.OrderState;

import touch.TouchInfo;

/**
 * Экран выбора экипажа
 */

public class SelectCrewActivity extends OrdersCounterActivity
        implements
        CrewSelectionView.Listener,
        OrderContentView.OrderContentListener,
        AbstractOrderMapView.MapListener,
        MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener,
        ChatViewDisplay.DisplayListener,
        InputPanelView.Listener,
        InputPanelView.ActionListener,
        CardAuthDialog.CardAuthListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        ChatView.ChatViewListener,
        OrderActionsView.Listener,
        OrderFinishCallbacks,
        DimBackgroundView.Listener,
        AuctionAmountView.AuctionListener,
        MenuTouchAnimator.Listener,
        AccelerationDialog.AccelerationListener,
        CrewInfoView.Listener {

    /* ------------------------------------------------------------------------------------ //
    // Views
    // ------------------------------------------------------------------------------------ */
    private ConstraintLayout rootLayout;
    private AbstractOrderMapView mapView;
    private InterceptableFrameLayout bottomSheet;
    private ViewGroup orderContainer;
    private ViewGroup draggableContainer;
    private DimBackgroundView blackBackgroundView;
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
    private OrderAnimationHelper animationHelper;
    private ComplexAnimatorController animatorController;
    private AnimationQueueRunner animationQueueRunner;
    private MenuTouchAnimator animationStarter;
    private SwipeDetector.Direction detectionState;
    private float bottomSheetOffset;
    private boolean canSwipeUp = false;
    private boolean combineEnabled = true;

    /* ------------------------------------------------------------------------------------ //
    // Order
    // ------------------------------------------------------------------------------------ */
    private OrderState previousCrewState;
    private OrderState currentCrewState;
    private OrderMode orderMode;
    private tg.b_2 userInteractionResetDisposable;
    private tg.b_2 pollingDisposable;
    private tg.b_2 orderStateDisposable;
    private tg.b_2 msgCountBlinkDisposable;
    private int crewCount;
    private int crewPosition;
    private boolean animationsSuppressed;
    private boolean finishing;

    /* ------------------------------------------------------------------------------------ //
    // UI State
    // ------------------------------------------------------------------------------------ */
    private boolean isClickHandled;
    private boolean hasPendingCrewStatus;
    private final tg.a_2 disposables = new tg.a_2();
    private final tg.a_2 cardPaymentDisposables = new tg.a_2();

    private void hideOverlayView() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void expandChat(TouchInfo touchInfo, AnimationEndUtils.Callback callback) {
        // This is a no-op while the content is MAXIMIZED. The preparation queue is built only when
        // neither chat nor auction is open; switching between them reuses the current layout
        // through an empty queue.
        if (orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            Queue queue;
            if (!orderContentView.isChatExpanded() && !orderContentView.isAuctionExpanded()) {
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
        footerButton.showText(prefix + formatCost(cost), caption, FooterButtonView.TextStyle.DOUBLE_WORD);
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
        if (!cardPaymentDisposables.j()) {
            cardPaymentDisposables.f();
        }
        Snackbar snackbar = crewSnackbar;
        if (snackbar != null) {
            snackbar.y();
        }
        Snackbar secondSnackbar = auctionSnackbar;
        if (secondSnackbar != null) {
            secondSnackbar.y();
        }
    }

    private qg.t_2 getPreliminaryInfoSource() {
        if (shouldLoadPreliminaryInfo()) {
            return OrderController.getInstance().loadPreliminaryInfo();
        }
        // When no load is needed, an empty OrderPreliminaryInfo is supplied so the chain still
        // receives a value.
        return qg.t_2.q(new OrderPreliminaryInfo());
    }

    private boolean isOrderOwner() {
        CreatedOrder order = OrderController.getInstance().getCreatedOrder();
        // With no created order, the user is treated as the owner.
        return order == null || order.isOrderOwner();
    }

    private void playExpandAnimation() {
        animationHelper.playExpand(createTouchInfo(null), this::onExpandAnimationEnd);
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
            orderContentView.setAgreementLoading(false);
        }
    }

    private void showTextInfoView() {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            try {
                // Running animations are cancelled first, so a fade in progress cannot override
                // the visibility and alpha set below.
                AnimationHelper.cancelAnimations(orderContentView.getTextInfoView());
                this.orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
                this.orderContentView.getTextInfoView().setAlpha(1.0F);
            } catch (NullPointerException e) {
            }
        }
    }

    private void expandAuction(TouchInfo touchInfo, AnimationEndUtils.Callback callback) {
        if (orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            // Same rule as expandChat: preparation happens only from the fully collapsed content,
            // and the flag passed is false here instead of true.
            Queue queue = !orderContentView.isChatExpanded() && !orderContentView.isAuctionExpanded()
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
                dialog.setAuthListener(this);
                dialog.setCancelable(false);
                dialog.showDialog(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
            } else if (confirmation.equals("web_form") && payment.getConfirmationPath() != null
                    && !TextUtils.isEmpty(payment.getConfirmationPath())) {
                // The path is stored before the activity starts, so PaymentAuthActivity can read
                // it from the coordinator.
                PaymentCoordinator.getInstance().setConfirmationPath(payment.getConfirmationPath());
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
        tg.b_2 disposable = this.msgCountBlinkDisposable;
        // The badge colours are restored only if a blink was running. The field is nulled so a
        // second call does nothing.
        if (disposable != null) {
            disposable.f();
            this.msgCountBlinkDisposable = null;
            int color = ContextCompat.getColor(this, R.color.white);
            crewController.getMsgCount().setTextColor(color);
            crewController.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
    }

    static ComplexAnimatorController animatorControllerOf(SelectCrewActivity activity) {
        return activity.animatorController;
    }

    private void accelerateCollapse(TouchInfo touchInfo, AnimationEndUtils.Callback callback) {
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
        return (force || !canSwipeUp) && detectionState == SwipeDetector.Direction.UP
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
            orderContentView.setAgreementLoading(false);
        }
        showMessage(R.string.download_agreement_error);
        ErrorReporter.getInstance().report(error);
    }

    private void onCollapseFinished(AnimationEndUtils.Callback callback) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            try {
                // Order matters here: content is reset and switched to STATUS before
                // updateContent, and the callback runs before the map padding is recalculated. A
                // NullPointerException skips the remaining steps.
                orderContentView.resetContent();
                this.orderContentView.setAnimatingContainerState(ContainerState.STATUS);
                this.orderContentView.updateContent();
                canSwipeUp = false;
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

    private void expandAuctionAgain(TouchInfo touchInfo, AnimationEndUtils.Callback callback) {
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
        if (isActivityResumed()) {
            showSnackbar(rootLayout, R.string.activity_finish_order_payment_error, false);
        }
        CreatedOrder order = OrderController.getInstance().getCreatedOrder();
        PaymentCoordinator.getInstance().resetPayment(order != null ? order.getOrderId() : 0L);
    }

    private qg.f_2 getOrderIdSource() {
        OrderController controller = OrderController.getInstance();
        long orderId = controller.getCurrentOrderId();
        // The state request is made only for a real order id (not -1), with access, in an allowed
        // state, and when no request is already running. Otherwise the stored id, possibly -1, is
        // handed on unchanged.
        if (orderId != -1L && controller.hasOrderAccess() && isOrderStateAllowed()
                && !controller.isOrderStateRequestRunning()) {
            return controller.requestOrderState(orderId).E();
        }
        return qg.f_2.X(orderId);
    }

    private void refreshMapView() {
        AbstractOrderMapView mapView = this.mapView;
        if (mapView != null) {
            mapView.invalidateOverlays();
            this.mapView.redraw();
        }
    }

    static InterceptableFrameLayout bottomSheetOf(SelectCrewActivity activity) {
        return activity.bottomSheet;
    }

    private void collapseBottomBlock(TouchInfo touchInfo, AnimationEndUtils.Callback callback) {
        // Nothing runs, and the callback is never called, while the order container is GONE.
        if (orderContainer.getVisibility() != View.GONE) {
            Queue queue = animatorController.emptyQueue();
            Queue animationQueue = animatorController.buildAnimationQueue(touchInfo,
                    ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
            animationQueueRunner.run(animationQueue, queue, callback);
        }
    }

    private AnimationEndUtils.Callback createEndCallback(Runnable runnable) {
        return () -> onAnimationFinished(runnable);
    }

    private boolean isVerticalSwipe() {
        SwipeDetector.Direction direction = detectionState;
        // A null direction, meaning no swipe detected yet, is not vertical.
        return direction != null && (direction == SwipeDetector.Direction.DOWN || direction == SwipeDetector.Direction.UP);
    }

    private void playCollapseAnimation() {
        animationHelper.playCollapse(createTouchInfo(null), this::applyContainerState);
    }

    private void onItemsLoaded(List items) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.refreshItems();
        }
    }

    private void resetMapUserInteraction() {
        mapView.setUserInteracted(false);
    }

    // Moving to NEW from the waiting, restoring or arrived states does not count as a change
    private boolean isCrewStateChanged() {
        // Only a move into NEW from these three states is treated as no change. Any other
        // differing pair counts as changed. With either state null, the result is false.
        OrderState previousState = this.previousCrewState;
        boolean changed = false;
        if (previousState != null) {
            OrderState currentState = this.currentCrewState;
            if (currentState != null
                    && (previousState == OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS
                    || previousState == OrderState.RESTORE_EXISTING_ORDER)
                    && currentState == OrderState.NEW) {
                return false;
            }
        }
        if (previousState != null) {
            OrderState currentState = this.currentCrewState;
            if (currentState != null && previousState == OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS
                    && currentState == OrderState.NEW) {
                return false;
            }
        }
        if (previousState != null) {
            OrderState currentState = this.currentCrewState;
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
        OrderState currentState = this.currentCrewState;
        if (currentState != null) {
            if (currentState.equals(OrderState.ORDER_STATE_WAITING_HOLD)) {
                onWaitingHoldState();
            } else if (this.currentCrewState.equals(OrderState.AUTO_SEARCH)) {
                onAutoSearchState();
            } else if (this.currentCrewState.equals(OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                onAutoSearchForExistingOrderState();
            } else if (this.currentCrewState.equals(OrderState.NEW)) {
                // In NEW, a crew that is not confirmed as selected is cleared before the view is
                // rebuilt.
                if (!OrderController.getInstance().isCrewSelected()) {
                    OrderController.getInstance().setSelectedCrew(null);
                }
                onNewOrderState();
            } else if (this.currentCrewState.equals(OrderState.AUTO_SEARCH_CANCELED)) {
                onAutoSearchCanceledState();
            } else if (this.currentCrewState.equals(OrderState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                onCrewAvailabilityCheckCanceledState();
            } else if (this.currentCrewState.equals(OrderState.CREW_UNAVAILABLE)) {
                onCrewUnavailableState();
            } else if (this.currentCrewState.equals(OrderState.CREW_AVAILABLE)) {
                onCrewAvailableState();
            } else if (this.currentCrewState.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                // Crew-assigned states need the status container. If it is already shown, the
                // switch goes through switchToStatus; otherwise the handler waits in runWhenReady.
                if (isStatusShown()) {
                    switchToStatus(this::onAwaitingArrivalState);
                } else {
                    runWhenReady(this::onAwaitingArrivalState);
                }
            } else if (this.currentCrewState.equals(OrderState.MOVING_TO_SOURCE_ADDRESS)) {
                if (isStatusShown()) {
                    switchToStatus(this::onMovingToSourceAddressState);
                } else {
                    runWhenReady(this::onMovingToSourceAddressState);
                }
            } else if (this.currentCrewState.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED)) {
                if (isStatusShown()) {
                    switchToStatus(this::onCrewAssignedState);
                } else {
                    runWhenReady(this::onCrewAssignedState);
                }
            } else if (this.currentCrewState.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                if (isStatusShown()) {
                    switchToStatus(this::onCrewArrivedState);
                } else {
                    runWhenReady(this::onCrewArrivedState);
                }
            } else if (this.currentCrewState.equals(OrderState.CREW_IS_ON_THE_WAY)) {
                if (isStatusShown()) {
                    switchToStatus(this::onCrewOnTheWayState);
                } else {
                    runWhenReady(this::onCrewOnTheWayState);
                }
            } else if (this.currentCrewState.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
                onOrderCalculationCompletedState();
            } else if (this.currentCrewState.equals(OrderState.PAY_TYPE_DEFINED)) {
                onPayTypeDefinedState();
            } else if (this.currentCrewState.equals(OrderState.TRIP_COMPLETED)) {
                onTripCompletedState();
            } else if (this.currentCrewState.equals(OrderState.ORDER_ABORTED)) {
                onOrderAbortedState();
            } else if (this.currentCrewState.equals(OrderState.ORDER_CANCELED)) {
                onOrderCanceledState();
            } else if (this.currentCrewState.equals(OrderState.RESTORE_EXISTING_ORDER)) {
                onRestoreExistingOrderState();
            } else if (this.currentCrewState.equals(OrderState.IN_QUEUE)) {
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
        tg.b_2 disposable = pollingDisposable;
        // The field is cleared only when j() returned false. Otherwise it keeps its reference.
        if (disposable != null && !disposable.j()) {
            pollingDisposable.f();
            pollingDisposable = null;
        }
    }

    static int crewCountOf(SelectCrewActivity activity) {
        return activity.crewCount;
    }

    private void accelerateCollapseContent(TouchInfo touchInfo, AnimationEndUtils.Callback callback) {
        OrderContentView orderContentView = this.orderContentView;
        Queue queue;
        // Preparation and onContentCollapsePrepared run only when neither chat nor auction is
        // expanded. A null content view also gets an empty queue.
        if (orderContentView != null && !orderContentView.isChatExpanded() && !this.orderContentView.isAuctionExpanded()) {
            queue = animatorController.buildPreparationQueue(touchInfo, false, this::onContentCollapsePrepared);
        } else {
            queue = animatorController.emptyQueue();
        }
        Queue animationQueue = animatorController.buildAnimationQueue(touchInfo,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE, this::onContentCollapseStart,
                this::onContentCollapseEnd);
        animationQueueRunner.run(animationQueue, queue, callback);
    }

    private AnimationEndUtils.Callback createAlternateEndCallback(Runnable runnable) {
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
            this.chatView.setCrewInfo(OrderController.getInstance().getCrewInfo());
            this.chatView.refreshMessages();
        }
    }

    private void onPreliminaryInfoUpdated(OrderPreliminaryInfo info) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null && orderContentView.isPreliminaryCostLoading()) {
            this.orderContentView.setPreliminaryCostLoading(false);
            this.orderContentView.updatePreliminaryCost();
        }
    }

    private static void invokeRefreshState(SelectCrewActivity activity) {
        activity.refreshState();
    }

    private boolean canRequestOrderState() {
        CreatedOrder order = OrderController.getInstance().getCreatedOrder();
        boolean canRequest = false;
        // This requires a created order, and either no held orderStateDisposable or one for which
        // j() returns true.
        if (order != null) {
            tg.b_2 disposable = orderStateDisposable;
            if (disposable == null || disposable.j()) {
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
        tg.b_2 disposable = userInteractionResetDisposable = qg.b_2.F(5L, TimeUnit.SECONDS).E(ph.a_2.b())
                .v(sg.a_2.a()).B(this::resetMapUserInteraction);
        disposables.a(disposable);
    }

    static AbstractOrderMapView mapViewOf(SelectCrewActivity activity) {
        return activity.mapView;
    }
}
