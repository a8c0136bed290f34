package com.zenrenix.taxophone.view.activities;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.CreationStateHolder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.SystemBarsHelper;
import com.zenrenix.taxophone.utils.animation_utils.TransitionAnimator;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.BlackBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.CancelPanelView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.CrewsMapController;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import callbacks.OrderFinishCallbacks;

import client.ClientInfoManager;

import crew.CrewTypeManager;

import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import features.FeatureFlags;

import logging.ErrorReporter;

import modes.OrderMode;

import app.order.OrderController;

import payment.checkout.PaymentCoordinator;

import photos.PhotoFileStorage;

import requirements.RequirementsManager;

import settings.AppSettings;

import states.AnimatingState;
import states.CrewState;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewPanelView.CrewPanelListener,
        OrderContentView.OrderContentListener,
        AbstractOrderMapView.MapListener,
        MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener,
        ChatViewDisplay.ChatViewDisplayListener,
        CancelPanelView.CancelPanelListener,
        CancelPanelView.CancelPanelCallback,
        CardAuthDialog.CardAuthListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        ChatView.ChatViewListener,
        CrewsMapController.CrewsMapListener,
        OrderFinishCallbacks,
        BlackBackgroundView.BlackBackgroundListener,
        AuctionAmountView.AuctionListener,
        TransitionAnimator.TransitionListener,
        AccelerationDialog.AccelerationListener,
        CrewInfoView.CrewInfoListener {

    private SystemBarsHelper animationHelper;
    private FooterButtonView footerButton;
    private PinView pinView;
    private View findCurrentLocationButton;
    private boolean animationsSuppressed;
    private ProgressBar progressBar;
    private OrderMode orderMode;
    private ViewGroup.LayoutParams bottomLayoutParams;
    private boolean isSearchActive;
    private boolean cornerRadiusApplied;
    private boolean isFooterClicked;
    private boolean isMapReady;
    private boolean isOrderRequestSent;
    private boolean isClickHandled;
    private boolean isActionInProgress;
    private CrewState currentCrewState;
    private CrewState previousCrewState;
    private ConstraintLayout rootLayout;
    private InterceptableFrameLayout bottomSheet;
    private ViewGroup orderContainer;
    private OrderContentView orderContentView;
    private CrewPanelView crewPanel;
    private OrderStatusView crewController;
    private ChatViewDisplay accelerationSensor;
    private CancelPanelView cancelPanel;
    private ChatView chatView;
    private BlackBackgroundView blackBackgroundView;
    private boolean isFirstResumeDone;
    private CrewsMapController crewsMapController;
    private AbstractOrderMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private boolean isMapLocked = false;
    private boolean crewsRefreshNeeded = true;
    private boolean isRestoringFirstTime = true;

    private void resumeOrderFlow() {
        // The penalty snackbar is shown before the order is created, so it appears even if
        // creation changes the screen.
        if (OrderController.getInstance().isPenaltyUsed()) {
            showPenaltySnackbar();
        }

        OrderController controller = OrderController.getInstance();
        // The waiting-confirm flag is copied into settings before createOrder runs, so creation
        // sees the current value.
        AppSettings.getInstance().setWaitingConfirm(controller.isWaitingConfirm());
        createOrder();

        RequirementsManager.getInstance().reset();

        // Clears the busy flag set while an action was running, so new actions are accepted again.
        isActionInProgress = false;

        if (crewController != null) {
            boolean isOrderDriverFound = OrderController.getInstance().isOrderDriverFound();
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
            crewController.setVisible(true);
            FeatureFlags.getInstance().setValue(0);
        }
    }

    private void maximizeOrderContent() {
        resetLabelsIfVisible();
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingState.MAXIMIZED);
        }
        hideEditHeaderPanel();
        animateToPanel(bottomSheet, blackBackgroundView);
        logAuctionDriverListOpen();
        if (crewController != null) {
            crewController.showWaitingState(isStateChangeNeeded());
        }
    }

    private void expandOrderContentAndUnlockMap() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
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
        RequirementsManager.getInstance().reset();

        // The order transition is animated only from states other than STATUS and MAXIMIZED, and
        // only when no panel or edit mode is open.
        if (orderContentView.getAnimatingState() != AnimatingState.STATUS
                && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
            if (cancelPanel != null
                    && cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE
                    && chatView != null
                    && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE
                    && !orderContentView.isDetailEdit()
                    && !orderContentView.isEditing()) {
                if (cancelPanel.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
                    setChatEnabled(false);
                } else {
                    animateOrderState(buildTransition(null), this::onTransitionDone);
                }
            }
        }
        if (crewController != null) {
            crewController.showDriverCallState(isStateChangeNeeded());
        }
        if (!currentCrewState.equals(previousCrewState)) {
            isMapReady = false;
        }

        if (orderContentView != null) {
            orderContentView.refreshViews();
        }

        refreshOrderCards();

        if (OrderController.getInstance().canEditCrewType()) {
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
        if (!AppSettings.getInstance().isSimpleMode() && !OrderController.getInstance().isPriorOrder()) {
            if (blackBackgroundView.isBackgroundShown()) {
                animateToCrewInfoWhenReady();
            } else {
                showCrewSearchPanel();
            }
        } else if (blackBackgroundView.isBackgroundShown()) {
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

    private ChatViewDisplay.CancelListener createCancelListener() {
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
            orderContentView.setAnimatingContainerState(AnimatingState.EXPANDED);
        }
        if (bottomSheet != null && cancelPanel != null) {
            animateToPanel(bottomSheet, cancelPanel);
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
            controller.refuseCrew(controller.getSelectedCrew());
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
        RequirementsManager.getInstance().reset();
        cancelPendingTimer();
        loadOrdersIfNeeded();

        // Runs only on entering CREW_UNAVAILABLE, not on every update while in it.
        if (previousCrewState != CrewState.CREW_UNAVAILABLE && currentCrewState == CrewState.CREW_UNAVAILABLE) {
            // On the first restore of an existing order, the refresh end runs at once instead of
            // waiting for a scheduled transition; later entries take the animated path.
            if (isRestoringFirstTime && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
                isRestoringFirstTime = false;
                onDataRefreshed().onEnd();
            } else {
                if (orderContentView.isRequirementsEdit() && !AppSettings.getInstance().isPaymentRequired()) {
                    orderContentView.showNoCrews();
                }

                scheduleCallBack(buildTransition(null), onDataRefreshed());
            }
        }

        boolean crewSelected = OrderController.getInstance().getSelectedCrew() != null;
        boolean selectionState = orderContentView.getAnimatingState() == AnimatingState.SELECTION;
        // The crew panel is visible only when a crew is selected and the content is in SELECTION
        // state.
        crewPanel.setPanelVisible(crewSelected && selectionState);
        resetAuctionLabels();
    }

    private void updateOrderOnStart() {
        if (orderContentView.isRequirementsEdit() && !AppSettings.getInstance().isPaymentRequired()) {
            orderContentView.updateInfoMessage();
        }
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Nothing is animated or shown when there is no active order or its state is null.
        if (order != null && order.getState() != null) {
            // Any state other than "new" moves to the updated container unless crew info is
            // already shown; a found driver does the same even in "new".
            if (!order.getState().equals("new") && !isCrewInfoShown()) {
                animateToUpdatedContainerWhenReady();
            } else if (OrderController.getInstance().isOrderDriverFound()) {
                animateToUpdatedContainerWhenReady();
            } else if (blackBackgroundView.isBackgroundShown()) {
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
                                && (order == null || !order.isInAuctionMode())) {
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
            boolean contains = OrderController.getInstance().isOrderDriverFound();
            // A null state, a state other than "new", or a found driver all use item heights; only
            // a "new" order with no driver falls back to the info text height.
            if (orderState == null || !orderState.equals("new") || contains) {
                return OrderController.getInstance().getSelectedCrew() != null ?
                        orderContentView.getItemHeightForState() :
                        orderContentView.getItemHeightForSelection();
            }
            return orderContentView.getInfoTextHeight();
        }
    }

    private void openChatPanel() {
        resetOrderHeader();
        animateToPanel(orderContainer, chatView);
        // Crew info is posted 300 ms after the panel animation starts rather than run immediately.
        chatView.postDelayed(SelectCrewActivity.this::showCrewInfo, 300);
        orderContainer.setClickable(false);
        orderContainer.setFocusable(false);

        // The drawer is locked closed while the chat panel is open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerEnabled = false;

        orderContentView.setAnimatingContainerState(AnimatingState.MAXIMIZED);
        // The current layout params are kept before the container is switched to full screen, so
        // they can be restored later.
        bottomLayoutParams = orderContainer.getLayoutParams();
        if (bottomLayoutParams != null) {
            orderContainer.setLayoutParams(new ViewGroup.LayoutParams(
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

    private void hideCrewPanel() {
        orderContainer.setVisibility(View.GONE);
    }

    private void openMainWithRoute(OrderForCreatingResponse response) {
        // The pending order and crew type selection are cleared before leaving, and finish removes
        // this screen from the back stack.
        OrderController.getInstance().setCreatingOrder(null);
        clearOrderState();
        // The crew type manager is reset only if it was active.
        if (CrewTypeManager.getInstance().isActive()) {
            CrewTypeManager.getInstance().setActive(false);
            CrewTypeManager.getInstance().reset();
        }
        MainActivity.startWithRoute(this, response.data.getRouteInfo());
        finish();
    }

    private static qg.p_2 reloadOrder(OrderController controller, UpdatedOrder order) {
        return controller.loadOrder(controller.getOrderId()).G().e0(ph.a_2.b());
    }

    private void refreshCrewPanel() {
        if (crewController != null) {
            crewController.showWaitingState(isStateChangeNeeded());
        }
    }

    // Runs the action once, after the next layout pass of the root layout.
    private void whenLayoutReady(BaseActivity.Action callback) {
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
                && !orderContentView.isAddressEdit() && !orderContentView.isCommentEdit()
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
        return String.format(paymentCoordinator.getPaymentKey(), roundCost(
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
        LinkAnimations.fade(pinView, true, this::clearAddressForUpdate);
        LinkAnimations.fade(findCurrentLocationButton, true, null);
        if (mapView != null) {
            mapView.refreshLayout();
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
            }
            LinkAnimations.fade(progressBar, false, null);
            Bitmap bitmap = PhotoFileStorage.getInstance().load(photoPath);
            showPhoto(BitmapUtils.prepare(bitmap, 1));
            setPhotoBitmap(bitmap);
        } else {
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            closePhotoView();
        }
    }

    private void onOrderCreated(OrderForCreatingResponse response) {
        OrderController.getInstance().setCreationResponse(response);
        // The creation state is read before the creating flag is cleared, and handled after.
        CreationStateHolder creationState = OrderController.getInstance().getCreationState();
        OrderController.getInstance().setCreating(false);
        handleCreationState(creationState);
    }

    private static void ignorePreliminaryInfo(OrderPreliminaryInfo info) {}

    private void applyOrderUpdate() {
        // These three controller calls run before the UI update so the panels below read the
        // refreshed order.
        OrderController.getInstance().markOrderDelivered();
        OrderController.getInstance().refreshOrderStatus();
        OrderController.getInstance().markOrderCompleted();
        if (orderContentView.getAnimatingState() != AnimatingState.STATUS
                && orderContentView.getAnimatingState() != AnimatingState.MAXIMIZED) {
            if (chatView != null
                    && chatView.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE
                    && !orderContentView.isDetailEdit()
                    && !orderContentView.isEditing()) {
                animateOrderState(buildTransition(null), this::onTransitionDone);
            }
        }

        if (crewController != null) {
            boolean stateChangeNeeded = isStateChangeNeeded();
            crewController.showAssignedState(stateChangeNeeded);
        }

        if (OrderController.getInstance().canEditCrewType()) {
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
                && orderContentView.getAnimatingState() == AnimatingState.COLLAPSED) {
            scheduleCallBack(buildTransition(null), SelectCrewActivity.this::showCrewOnTheWay);
        }

        refreshMapState();
    }

    private void setOrderStartTimeIfUnset() {
        long currentOrderBonus = OrderController.getInstance().getOrderSeconds();
        // -1 means no start time is stored yet; the current wall-clock time in milliseconds is
        // saved then, and an existing value is never overwritten.
        if (currentOrderBonus == -1) {
            long time = System.currentTimeMillis();
            OrderController.getInstance().setOrderBonus(time);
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
        return AppSettings.getInstance().isCostDisplayEnabled() && !isOrderPanelShown();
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
        OrderController.getInstance().setCreatingOrder(null);
        clearOrderState();
        if (CrewTypeManager.getInstance().isActive()) {
            CrewTypeManager.getInstance().setActive(false);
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

        if (OrderController.getInstance().isPenaltyUsed()) {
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
}
