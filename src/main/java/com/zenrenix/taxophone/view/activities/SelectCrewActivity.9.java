package com.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderResponseHolder;
import com.zenrenix.taxophone.provider.order_provider.internal.PreliminaryInfoValidator;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.BottomPanelView;
import com.zenrenix.taxophone.view.view.select_crew.CancelPanel;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSearchPanel;
import app.dialog.InsufficientFundsDialog;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import df.DeviceUtils;
import df.ScreenUtils;

import payment.checkout.PaymentCoordinator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import qg.v_2;

import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import va.AppSettings;

import yf.AddressType;
import yf.AnimatingState;
import yf.CrewOrderState;
import yf.CrewSelectionState;

import app.order.OrderController;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewSearchPanel.CrewSearchListener,
                                                OrderContentView.OrderContentListener,
                                                AbstractOrderMapView.MapListener,
                                                MapViewTouchableLayer.TouchListener,
                                                OrderStatusView.Listener,
                                                ChatViewDisplay.CompletionListener,
                                                CancelPanel.CancelListener,
                                                CancelPanel.CancelCallback,
                                                CardAuthDialog.CardAuthListener,
                                                RoadEventCreateDialog.RoadEventDialogListener,
                                                BlackListDialog.BlackListDialogListener,
                                                ChatView.ChatViewListener,
                                                InsufficientFundsDialog.FundsDialogListener,
                                                dg.OrderFinishCallbacks,
                                                BottomPanelView.Listener,
                                                AuctionAmountView.AuctionListener,
                                                AnimationCallbacks.AnimationListener,
                                                app.dialog.AccelerationDialog.AccelerationListener, CrewInfoView.Listener
{
    // One tag is shared by every message dialog this screen shows, so a dialog shown with it can
    // be found again by that tag.
    private static final String dialogTag = sf.MessageDialog.Builder.getTag();

    // Every timer subscription below is added to this container, so all of them can be disposed
    // together.
    private final tg.a_2 disposables = new tg.a_2();

    private ConstraintLayout rootLayout;
    private ViewGroup draggableContainer;
    private InterceptableFrameLayout bottomSheet;
    private ViewGroup orderContainer;
    private View overlayView;
    // This is a one-shot flag. The next applyOrderState call clears it and stops acceleration
    // before it looks at the order at all.
    private boolean needsCrewReset;

    private OrderContentView orderContentView;
    private CrewSearchPanel crewPanel;
    private OrderStatusView crewController;
    private ChatViewDisplay accelerationSensor;

    private float bottomSheetOffset;

    private CrewSelectionState currentCrewState;

    private CancelPanel cancelPanel;
    private ChatView chatView;

    private TextView badgeText;
    private View footerView;

    private BottomPanelView blackBackgroundView;
    private AuctionAmountView mainMenuView;
    private AbstractOrderMapView mapView;

    // This is only reported by logOrderCancel, which skips a null or empty value.
    private String lastOrderState; //state before order cancel
    private nf.OrderCreationMode orderMode;

    private AnimationHelper animationHelper;
    private ComplexAnimatorController animatorController;

    private PinView pinView;
    private ff.AnimationQueue animationQueueRunner;


    // This is set back to true in finishOrderAnimation once the collapse animation has finished.
    private boolean combineEnabled = true;

    private tg.b_2 delayedUpdateDisposable;
    private Snackbar crewSnackbar;
    private Snackbar auctionSnackbar;
    private boolean finishing;
    private int crewCount;

    // These flags limit the hold snackbars and dialog to one showing each for this activity
    // instance. Success is tracked on OrderController instead.
    private boolean holdHandled;
    private boolean holdFailNotified;
    private boolean holdWaitNotified;


    // Panels are refreshed before logging, so the UI recovers even though the error is only
    // reported.
    private void handleError(Throwable error) {
        refreshAllPanels();
        pb.ErrorReporter.getInstance().logError(error);
    }

    // Any positive cost difference fails the check. Zero or a negative difference passes.
    private void checkPreliminaryInfo(OrderPreliminaryInfo info) throws PreliminaryInfoValidator.PreliminaryInfoException {
        double cost = getCostDifference();
        if (cost > 0) {
            throw new PreliminaryInfoValidator.PreliminaryInfoException();
        }
    }


    private void initOrderSheetView()
    {
        blackBackgroundView = new BottomPanelView(this);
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
                if (!currentCrewState.equals(CrewSelectionState.ORDER_ABORTED)) {
                    setCrewSelectionState(CrewSelectionState.ORDER_ABORTED);
                    updateUiForState();
                }
                break;
            }

            case "calc_completed": {
                if (!currentCrewState.equals(CrewSelectionState.ORDER_CALCULATION_COMPLETED)) {
                    setCrewSelectionState(CrewSelectionState.ORDER_CALCULATION_COMPLETED);
                    updateUiForState();
                }
                break;
            }

            // A fresh order also clears the finishing flag, so the finishing sequence can run
            // again later.
            case "new":
                setCrewSelectionState(CrewSelectionState.NEW);
                finishing = false;
                updateUiForState();
                break;

            case "in_queue":
                setCrewSelectionState(CrewSelectionState.IN_QUEUE);
                updateUiForState();
                break;

            // Only the order owner is offered the crew. Other viewers see the order as NEW.
            case "waiting_confirm": {
                if (isCurrentUserOrderOwner()) {
                    setCrewSelectionState(CrewSelectionState.CREW_AVAILABLE);
                } else {
                    setCrewSelectionState(CrewSelectionState.NEW);
                }
                updateUiForState();
                break;
            }

            case "driver_refused": {
                if (isCurrentUserOrderOwner()) {
                    setCrewSelectionState(CrewSelectionState.CREW_UNAVAILABLE);
                } else {
                    setCrewSelectionState(CrewSelectionState.NEW);
                }
                updateUiForState();
                break;
            }

            case "finished": {
                if (!currentCrewState.equals(CrewSelectionState.TRIP_COMPLETED)) {
                    setCrewSelectionState(CrewSelectionState.TRIP_COMPLETED);
                    updateUiForState();
                }
                break;
            }

            case "crew_assigned":
                setCrewSelectionState(CrewSelectionState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                updateUiForState();
                break;

            case "client_inside":
                setCrewSelectionState(CrewSelectionState.CREW_IS_ON_THE_WAY);
                updateUiForState();
                break;

            case "crew_at_place":
                setCrewSelectionState(CrewSelectionState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                updateUiForState();
                break;

            case "pay_type_defined":
                if (!currentCrewState.equals(CrewSelectionState.PAY_TYPE_DEFINED)) {
                    setCrewSelectionState(CrewSelectionState.PAY_TYPE_DEFINED);
                    updateUiForState();
                }
                break;

            case "moving_to_source_address":
                setCrewSelectionState(CrewSelectionState.MOVING_TO_SOURCE_ADDRESS);
                updateUiForState();
                break;

            case "waiting_hold":
                setCrewSelectionState(CrewSelectionState.ORDER_STATE_WAITING_HOLD);
                updateUiForState();
                break;
        }

        currentCrewState.name();
        // This logs the resulting state even when the switch changed nothing.
        pb.ErrorReporter.getInstance().logInfo(getClass(), currentCrewState.name());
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
        animationQueueRunner = new ff.AnimationQueue();

        animationHelper = new AnimationHelper(this);

    }

    // After 1000 ms, createOrder runs. The handle is kept both in the field and in the shared
    // container.
    private void scheduleDelayedUpdate() {
        delayedUpdateDisposable = qg.b_2.F(1000L, TimeUnit.MILLISECONDS)
                .E(ph.a_2.b())
                .v(sg.a_2.a())
                .B(this::createOrder);
        disposables.a(delayedUpdateDisposable);
    }

    // The callback is only deferred for waits of 1 to 60 seconds. A wait of 45 runs
    // onPhoneCallBackWaitClosed after 45 s. A wait of null, 0, a negative number or 90 instead
    // clears the stored data for that type right away and re-enables the driver call.
    private void scheduleCallBack(PhoneCallBackWaitDialog.Type type) {
        Long seconds = getWaitSeconds();
        if (seconds != null && seconds > 0 && seconds <= 60) {
            tg.b_2 disposable = qg.b_2.F(seconds, TimeUnit.SECONDS)
                    .E(ph.a_2.b())
                    .v(sg.a_2.a())
                    .B(() -> onPhoneCallBackWaitClosed(type));
            disposables.a(disposable);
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
        accelerationSensor = new ChatViewDisplay(this);
        accelerationSensor.setAccelerationCompletedListener(this);
    }

    private void hideOverlayView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private void requestDriverCall() {
        crewController.onDriverCallRequested();
        updateCallButtons();
    }

    // Discards the value.
    private static void consumeLong(Long ignored) {
    }

    private void logOrderCancel() {
        if (lastOrderState != null && !lastOrderState.isEmpty()) {
            Bundle parameters = new Bundle();
            parameters.putString("order_state", lastOrderState);
            ca.AnalyticsTracker.getInstance().logEvent("on_order_cancel", parameters);
            ca.AnalyticsTracker.getInstance().flush();
        }
    }

    private void logMovingToSourceEvent() {
        ca.AnalyticsTracker.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
    }

    private void showHoldConfirmWaitDialog() {
        new sf.MessageDialog.Builder(this).setTitle(R.string.select_crew_status_view_payment_type_changed_title)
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
            int total = (isMultiOrderEnabled() ? app.jaldato.OrdersRepository.getInstance().getOrdersCount() : 0) + count;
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

    public static v_2 callCreatePreliminaryObservable(OrderPreliminaryInfo info) {
        return createPreliminaryObservable(info);
    }

    static void accessRefreshOrderSheet(SelectCrewActivity activity) {
        activity.refreshOrderSheet();
    }

    // This matches withErrorTimeout except that errors go to resumeOnTimeoutErrorAlt.
    private ek.a_2 withErrorTimeoutAlt(qg.f_2 flowFactory) {
        return flowFactory.E(error -> resumeOnTimeoutErrorAlt(this, (Throwable) error))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    private void handleErrorAlt(Throwable error) {
        refreshAllPanels();
        pb.ErrorReporter.getInstance().logError(error);
    }

    private static v_2 createPreliminaryObservable(OrderPreliminaryInfo preliminaryInfo) {
        return OrderController.getInstance().createOrderAsync().D(ph.a_2.b());
    }

    private static boolean checkRequestError(SelectCrewActivity activity, Throwable error) {
        return activity.handleRequestError(error);
    }

    // Failures of the hold state load are handed to retryHoldCheck.
    private v_2 createAuctionRequest(PaymentCoordinator paymentCoordinator, OrderForCreatingResponse response) {
        return paymentCoordinator.loadHoldState()
                .y(source -> retryHoldCheck(this, (qg.f_2) source))
                .D(ph.a_2.b());
    }

    // The branches are checked in order and the first match wins, so restoring an existing order
    // overrides everything else. When nothing matches, orderMode keeps its previous value.
    private void updateOrderCreationMode() {
        OrderController orderController = OrderController.getInstance();
        AppSettings appSettings = AppSettings.getInstance();
        if (orderController.isRestoreRequired()) {

            orderMode = nf.OrderCreationMode.RESTORING_EXISTING_ORDER;

        } else if (!orderController.getUncreatedOrder().isDepartureTimeNow()) {

            // For a departure that is not now, only existing stops change the mode. The stops flag
            // is cleared so the switch happens once.
            if (orderController.isStopsExist()) {

                orderController.setStopsExist(false);
                orderMode = nf.OrderCreationMode.CREATING_AUTO_SEARCH_ORDER;
            }
        } else if (isCrewSelectionAllowed() && !PaymentCoordinator.getInstance().isAuction() && !OrderController.getInstance()
                .isAuctionAvailable() && appSettings.isAllowed()) {

            orderMode = nf.OrderCreationMode.CREATING_NEW_ORDER;

        } else if (orderController.isStopsExist()) {
            orderController.setStopsExist(false);
            orderMode = nf.OrderCreationMode.CREATING_AUTO_SEARCH_ORDER;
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


    private static void logError(Throwable e) {
        pb.ErrorReporter.getInstance().logError(e);
    }

    // The sheet is shown for every user, but the snackbar is shown only to the order owner.
    private void showPaymentHoldSuccessSnackbar() {
        showSheetFragment();

        if (isCurrentUserOrderOwner()) {
            crewSnackbar = Snackbar.make(rootLayout, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG);

            crewSnackbar.setAction(R.string.app_error_dialog_btn, (view) -> {
                dismissCrewSnackbar(view);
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
                dismissAuctionSnackbar(view);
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
        return activity.handleRequestError(error);
    }

    private void requestDispatcherCall() {
        crewController.onDispatcherCallRequested();
        updateCallButtons();
    }

    private ek.a_2 withErrorTimeout(qg.f_2 flowFactory) {
        return flowFactory.E(error -> resumeOnTimeoutError(this, (Throwable) error))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    private void handleOrderCreatedResponse(OrderForCreatingResponse response) {
        hideProgress();
        finishing = false;
        // Success is checked first, then insufficient funds. Crew unavailable or crew not found
        // then takes the unavailable path before the remaining error kinds are tried in order.
        if (response.isOrderSuccessfullyCreated()) {
            OrderController.getInstance().setCrewUnavailable(false);
            setCrewSelectionState(CrewSelectionState.CREW_AVAILABLE);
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
                    OrderController.getInstance().setCreationState(response);
                    OrderResponseHolder orderResponseHolder = OrderController.getInstance().getCreationStateHolder();
                    // Skipping is offered only when a holder exists and allows it. A null holder
                    // means no skip.
                    showIncorrectAttributeDialog(response.getIncorrectAttrMessage(),
                            orderResponseHolder != null && orderResponseHolder.canSkip(), false,
                            new app.dialog.IncorrectAttributeDialog.Listener() {
                        // The selected crew is cleared and the sheet reset before returning to the
                        // main screen. The crew-type filter is switched off and refreshed, so the
                        // main screen starts without it.
                        @Override
                        public void onConfirmed() {
                            OrderController.getInstance().setSelectedCrew(null);
                            SelectCrewActivity.accessResetOrderSheet(SelectCrewActivity.this);
                            if (ua.CrewTypeManager.getInstance().isEnabled()) {
                                ua.CrewTypeManager.getInstance().setEnabled(false);
                                ua.CrewTypeManager.getInstance().refresh();
                            }
                            MainActivity.startMainActivityWithFlag(SelectCrewActivity.this);
                            SelectCrewActivity.this.finish();
                        }

                        @Override
                        public void onSkipped() {
                            // Custom validation is turned off before the held creation result is
                            // applied, so the skipped attribute is not checked again.
                            OrderController.getInstance().setCustomValidate(false);
                            SelectCrewActivity.accessHandleCreatedOrderInfo(SelectCrewActivity.this, orderResponseHolder);
                        }

                        @Override
                        public void onShowError(int messageResId) {
                            SelectCrewActivity.this.onShowError(messageResId);
                        }
                    });
                } else {
                    showCreateOrderError();
                }
            } else {
                showCancelUnavailableDialog();
                OrderController.getInstance().setCrewUnavailable(true);
                orderContentView.setOrderState(CrewOrderState.SELECTING_AVAILABLE_CREW);
                setCrewSelectionState(CrewSelectionState.CREW_UNAVAILABLE);
                updateUiForState();
            }
        }
    }

    private void logOrderEditOpen() {
        ca.AnalyticsTracker.getInstance().logEvent("on_order_edit_open", new Bundle());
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
                    if (!holdFailNotified && !order.isStateCancelled() && !order.isOrderEnds()) {
                        holdFailNotified = true;
                        showPaymentHoldFailedSnackbar();
                    }
                } else if (options.autoPaymentHoldStateIsWaitingConfirm()) {
                    if (!holdWaitNotified && !order.isStateCancelled() && !order.isOrderEnds()) {
                        holdWaitNotified = true;
                        showHoldConfirmWaitDialog();
                    }
                } else if (!holdHandled && options.autoPaymentHoldStateIsSuccess() && !order.isStateCancelled()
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
                    pinView.setPoint(0);
                    break;
                case ARRIVAL:
                    if (selectedArrivalIndex >= lastArrivalIndex) {
                        pinView.setPoint(1);
                        break;
                    }
                    pinView.setPoint(2);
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
    private void handleCreatedOrderInfo(final OrderResponseHolder orderResponseHolder) {
        if (orderResponseHolder != null && orderResponseHolder.getSelectedCrew() == null) {
            crewPanel.clearSearch();
        } else if (orderResponseHolder != null && orderResponseHolder.getSelectedCrew() != null) {
            AppSettings.getInstance().setCashlessOnly(true);

            OrderController.getInstance().setSelectedCrew(orderResponseHolder.getSelectedCrew());
            orderContentView.showCrewsTab();
            showOrderDetailsReady();

        } else {
            crewPanel.clearSearch();
        }
    }

    private void logPenaltyDialogShow() {
        ca.AnalyticsTracker.getInstance().logEvent("on_penalty_dialog_show", new Bundle());
    }

    private void resizeOrderContent() {
        int height = ScreenUtils.getOrderContainerHeight();
        ViewGroup.LayoutParams layoutParams = orderContainer.getLayoutParams();
        layoutParams.height = height;
        orderContainer.setLayoutParams(layoutParams);
        orderContainer.requestLayout();
        chatView.setCreatedOrder(OrderController.getInstance().getActiveOrder());
    }

    public static void callHandleChatMessage(SelectCrewActivity activity, String message) {
        activity.handleChatMessage(message);
    }

    static void accessHandleCreatedOrderInfo(SelectCrewActivity activity, OrderResponseHolder orderResponseHolder) {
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

        collapseOrderContent(resolveTargetView(null), () -> restoreViewsAfterAnimation(animationEndListener));
    }

    private void setAwaitingDepartureState() {
        setCrewSelectionState(CrewSelectionState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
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
            if (orderContentView.getAnimatingState() != null && orderContentView.getAnimatingState() != AnimatingState.COLLAPSED && !blackBackgroundView.isExpanded()) {
                collapseToMap(() -> onContentCollapsed());
            } else {
                if (blackBackgroundView != null && orderContentView != null && blackBackgroundView.isExpanded() && orderContentView.getAnimatingState() != null && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
                    crewController.resetPanel();
                    expandOrderContent(resolveTargetView(null), () -> resetSheet());
                }
            }
        }
    }

    private static void consumeThrowable(Throwable error) {
        pb.ErrorReporter.getInstance().logError(error);
    }
}
