package com.zenrenix.taxophone.view.activities;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.AnimationStarter;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.BackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.CancelPanelView;
import com.zenrenix.taxophone.view.view.select_crew.ChatMapView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import callbacks.OrderFinishCallbacks;
import client.ClientInfoManager;
import costs.OrderCostProvider;
import crews.CrewTypeManager;
import debug.DebugSettings;
import detection.StateDetector;
import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;
import features.FeatureFlags;

import java.util.List;

import app.map.MapSettings;
import modes.OrderMode;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import phone.PhoneDialer;
import requirements.RequirementsManager;
import session.SessionStore;
import settings.AppSettings;
import states.CrewListTab;
import states.CrewState;
import states.MarkersDisplayingType;
import states.OrderState;
import uistate.LayoutState;

/**
 * Экран выбора экипажа и управления заказом.
 *
 * <p>Содержит карту, панель экипажа, панель чата и смежные диалоги обработки заказа.</p>
 */
public class SelectCrewActivity extends OrdersCounterActivity implements
        CrewPanelView.Listener, OrderContentView.OrderContentListener,
        AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener, OrderStatusView.Listener,
        ChatViewDisplay.DisplayListener, CancelPanelView.Listener,
        CancelPanelView.ActionListener, CardAuthDialog.CardAuthListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener, ChatView.ChatViewListener,
        ChatMapView.Listener,
        OrderFinishCallbacks, BackgroundView.Listener, AuctionAmountView.AuctionListener,
        AnimationStarter.Listener, AccelerationDialog.AccelerationListener, CrewInfoView.Listener {

    private AnimationHelper animationHelper;
    private AnimationStarter animationStarter;

    private AuctionAmountView mainMenuView;

    private PinView pinView;

    private OrderStatusView crewController;

    private String lastOrderState;

    private ChatView chatView;

    private ChatMapView crewsMapController;
    private AbstractOrderMapView mapView;
    private MapViewTouchableLayer touchableMapLayer;

    private View overlayView;

    private BackgroundView blackBackgroundView;

    private tg.b_2 crewSubscription;

    private CrewState currentCrewState;

    private StateDetector.State detectionState;

    private boolean finishRequested;

    private ProgressBar fundsFillingProgress;

    private ProgressBar progressBar;

    private boolean isRedirectPending;

    private tg.b_2 chatSubscription;

    private Handler delayHandler;

    private boolean gestureHandled;

    private int bottomSheetHeight;

    private int orderContainerHeight;

    private boolean isCrewLoaded;

    private Vibrator vibrator;

    private boolean whiteCountStyle = true;
    private FooterButtonView footerButton;

    private ViewGroup draggableContainer;

    private boolean canSwipeUp = false;
    private boolean canSwipeDown = false;
    private FrameLayout imageContainer;
    private ImageView closeIcon;
    private ViewGroup.LayoutParams bottomLayoutParams;
    private CrewPanelView crewPanel;
    private boolean isSearchActive;
    private TabLayout orderTabLayout;
    private float bottomSheetOffset;

    private TouchImageView photoView;
    private boolean isMapReady;
    private boolean errorShown;
    private TextView errorTitle;

    private float downX;
    private boolean crewsRefreshNeeded = true;

    private ConstraintLayout rootLayout;
    private InterceptableFrameLayout bottomSheet;
    private ViewGroup orderContainer;
    private OrderContentView orderContentView;
    private CancelPanelView cancelPanel;
    private MarkersDisplayingType markersDisplayingType;
    private OrderMode orderMode;
    private boolean isClickHandled;
    private boolean finishing;
    private boolean stateRestored;
    private boolean panelExpanded;
    private boolean crewShown;
    private final tg.a_2 disposables = new tg.a_2();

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
        FeatureFlags.getInstance().reset();
        finish();
    }

    @Override
    public void onVibrate() {
        // Skipped on devices without a vibrator. The duration is 500 ms.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(500L);
        }
    }

    public void hideOrderContentAnimated(BaseActivity.BaseActivityCallback mainActivityIntent) {
        // The chat is collapsed first; the order content is hidden only after that animation
        // completes.
        collapseChatAnimated(captureLayoutState(null), () -> hideOrderContentDelayed(mainActivityIntent));
    }

    @Override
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

    @Override
    public void onContainerVisibilityChanged(boolean isVisible) {
        LayoutState startState = captureLayoutState(null);
        startState.containerVisible = isVisible;
        if (animationHelper != null) {
            animationHelper.animateLayout(startState, this::resetBottomSheetBackground);
        }
    }

    @Override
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
            orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            orderContentView.hideCrewSwipeAndInfo();

            // isSearchActive makes this reset block run once per entry into the search state.
            // Repeated calls only refresh the views, and showDepartureState clears the flag again.
            if (!isSearchActive) {
                isSearchActive = true;
                finishing = false;
                orderContentView.setCrewsReloadFlag();
                orderContentView.setCurrentTabsState(CrewListTab.NEAREST);
                AppSettings.getInstance().setCrewChosen(false);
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
                    animateToCrewList(captureLayoutState(null), null);
                } else if (AppSettings.getInstance().isListMode()) {
                    animateToCrewList(captureLayoutState(null), this::showTextInfo);
                } else {
                    animateToOrderContent(captureLayoutState(null), this::expandOrderContent2);
                }
            }
            orderContentView.updateViews();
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

    @Override
    public void showCrewPhoto() {
        if (!AppSettings.getInstance().isCrewPhotoEnabled()) {
            return;
        }
        CreatedOrder curOrder = OrderController.getInstance().getActiveOrder();
        if (curOrder != null) {
            CrewInfo selectedCrew = curOrder.getAssignedCrew();
            if (selectedCrew != null) {
                LinkAnimations.setVisibleAnimated(imageContainer, true, null);
                LinkAnimations.setVisibleAnimated(closeIcon, true, null);
                LinkAnimations.setVisibleAnimated(progressBar, true, null);
                // The photo request is subscribed on one scheduler and observed on another. The
                // subscription is kept in chatSubscription and also added to disposables.
                chatSubscription = AppSettings.getInstance().requestCrewPhoto(selectedCrew.getId())
                        .D(ph.a_2.b())
                        .u(sg.a_2.a())
                        .B(
                                result -> handleCancelResult(this, (String) result),
                                error -> handleCancelError(this, (Throwable) error)
                        );
                disposables.a(chatSubscription);
            }
        } else {
            // Without an active order, a message is shown and the overlay views are hidden instead
            // of loading a photo.
            showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideOverlayViews();
        }
    }

    @Override
    public void hideCrewPanelAnimated() {
        animateCrewPanelHide(captureLayoutState(null), this::hideCrewPanel);
    }

    @Override
    public void setFooterBlocked(boolean setEnableState) {
        footerButton.setEnabled(!setEnableState);
    }

    public TabLayout getOrderTabLayout() {
        return orderTabLayout;
    }

    public void showCancelPanel(CrewState orderState) {
        // The cancel panel opens only if it is not already visible and the order controller allows
        // cancelling. Repeated calls while it is shown do nothing.
        if (cancelPanel != null && cancelPanel.getDisplayState() != ChatViewDisplay.DisplayState.VISIBLE && OrderController.getInstance().canCancelOrder()) {
            CreatedOrder curOrder = OrderController.getInstance().getActiveOrder();
            cancelPanel.setCancelState(orderState);
            // Heights are captured before the expand animation so that they can be restored later;
            // restoreOrderContent relies on bottomSheetHeight.
            orderContainerHeight = orderContainer.getHeight();
            // In auction mode the sheet height is not recaptured, so the value stored earlier is
            // kept.
            if (curOrder == null || !curOrder.isInAuctionMode()) {
                bottomSheetHeight = bottomSheet.getHeight();
            }
            animateCancelExpand(captureLayoutState(null), this::collapseToSelection);
        }
    }

    @Override
    public void setSwipeAvailability(
            boolean canSwipeUp, boolean canSwipeDown
    ) {
        this.canSwipeUp = canSwipeUp;
        this.canSwipeDown = canSwipeDown;
        // The sheet intercepts touches if either swipe direction is allowed, and stops
        // intercepting only when both are off.
        bottomSheet.setInterceptable(canSwipeDown || canSwipeUp);
    }

    @Override
    public void onAmountChanged(double amount) {
        // Пока не используется
    }

    /**
     * Кнопка звонка
     */
    @Override
    public void onCallClicked() {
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

    @Override
    public void showMessage(int rId) {
        showSnackbar(rootLayout, rId, false);
    }

    @Override
    public boolean isBackgroundDimmed() {
        if (blackBackgroundView != null) {
            return blackBackgroundView.isDimmed();
        }
        return false;
    }

    @Override
    public void openAddCard(String cardId) {
        AddCardActivity.start(this, cardId);
    }

    @Override
    public boolean isCombinedOrderEditable() {
        CreatedOrder curOrder = OrderController.getInstance().getActiveOrder();
        if (curOrder == null) {
            return canEditOrder();
        } else {
            return canEditOrder() && curOrder.isPartOfCombined();
        }
    }

    @Override
    public void loadOrderPhoto() {
        CreatedOrder curOrder = OrderController.getInstance().getActiveOrder();
        if (curOrder != null) {
            tg.b_2 loadPhoto = OrderController.getInstance().loadOrderByIdAsync(curOrder.getOrderId())
                    .D(ph.a_2.b())
                    .m(url -> checkPhotoAvailable((String) url))
                    .m(available -> mapPhotoAvailable((Boolean) available))
                    .u(sg.a_2.a())
                    .B(
                            bitmap -> onPhotoLoaded(this, (Bitmap) bitmap),
                            error -> onPhotoError(this, (Throwable) error)
                    );
            disposables.a(loadPhoto);
        }
    }

    @Override
    public void restoreOrderContent(boolean keepCrewListVisible) {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null) {
            // Auction with the list kept: expands without the enter step. Auction otherwise:
            // maximizes the content. Non-auction orders collapse the chat and then apply the list
            // flag. Nothing happens without an active order.
            if (createdOrder.isInAuctionMode() && keepCrewListVisible) {
                LayoutState startState = captureLayoutState(null);
                startState.auctionExpanded = true;
                startState.enterSkipped = true;
                expandAuctionWithoutEnter(startState, () -> setLoadingVisible(keepCrewListVisible));
            } else {
                if (createdOrder.isInAuctionMode()) {
                    LayoutState startState = captureLayoutState(null);
                    startState.auctionMaximized = true;
                    expandAuctionAnimated(startState, this::maximizeOrderContent);
                } else {
                    collapseChatAnimated(captureLayoutState(null), () -> applyCrewListFlag(keepCrewListVisible));
                }
            }
        }
    }

    @Override
    public void onEditOffsetChanged() {
        // Ничего пока не делаем
    }

    @Override
    public void onCrewSelected(CrewInfo selectedCrew) {
        OrderController.getInstance().setSelectedCrew(selectedCrew);
        if (mapView != null) {
            mapView.onVisibilityUpdated();
        }
    }

    @Override
    public void cancelCrewRequest() {
        if (crewSubscription != null) {
            crewSubscription.f();
            // Cleared after use so that a second call does nothing.
            crewSubscription = null;
        }
    }

    @Override
    public void makeBackgroundsTransparent() {
        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
        if (orderContentView != null) {
            orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }
    }

    @Override
    public void refreshOrderState(OrderStatusView.Callback onSuccess, OrderStatusView.ErrorCallback onError) {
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
            RequirementsManager.getInstance().clear();
            OrderController.getInstance().markOrderDelivered();
            OrderController.getInstance().refreshOrderStatus();
            OrderController.getInstance().markOrderCompleted();
            OrderController.getInstance().markOrderAsCreated();
            OrderController.getInstance().markOrderStarted();
            OrderController.getInstance().markOrderSent();
            OrderController.getInstance().markOrderPending();
            OrderController.getInstance().markOrderSeen();
            OrderController.getInstance().deleteOrderFromCache();
            OrderController.getInstance().clearOrderCreated();
            resetAuctionLabels();
            lastOrderState = null;
            finish();
        }

        // Copied into a final local because the completion lambda below cannot capture the
        // reassigned orderId.
        final long finalOrderId = orderId;
        tg.b_2 disposable = OrderController.getInstance().getStopsInfo(String.valueOf(orderId))
                .l(response -> mapStateResponse((OrderForStateResponse) response))
                .p(response -> filterStateResponse((OrderForStateResponse) response))
                .j(response -> handleStateResponse((OrderForStateResponse) response))
                .E(ph.a_2.b())
                .e(qg.b_2.i(PaymentCoordinator.getInstance()::getGpayPayment))
                .v(sg.a_2.a())
                .E(ph.a_2.b())
                .C(
                        () -> onOrderCompleted(onSuccess, finalOrderId),
                        error -> onStateLoadError(this, onError, (Throwable) error)
                );
        disposables.a(disposable);
    }

    @Override
    public void showMapMode(MarkersDisplayingType markersDisplayType) {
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
                crewsMapController.setWorkMode(ChatMapView.WorkMode.CHAT);
                crewsMapController.updateViews();
            } else if (markersDisplayType == MarkersDisplayingType.DRIVER_LOCATION) {
                crewsMapController.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                crewsMapController.setWorkMode(ChatMapView.WorkMode.DRIVER_LOCATION);
                crewsMapController.updateViews();
            }
            attachToContainer(orderContainer, crewsMapController);

            // The container background is removed so that the map controller shows through.
            orderContainer.setBackground(null);
            crewsMapController.setDisplayState(ChatViewDisplay.DisplayState.VISIBLE);
        }

        if (chatView != null) {
            chatView.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
        }
    }

    @Override
    public void closeOrder() {
        clearStaticCallback();
        SessionStore.getInstance().reset();

        // New and auto-search orders just finish. A restored order also clears the selected crew,
        // deactivates and saves the crew type, and returns to the main screen.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderController.getInstance().setSelectedCrew(null);

            if (CrewTypeManager.getInstance().isActive()) {
                CrewTypeManager.getInstance().setActive(false);
                CrewTypeManager.getInstance().save();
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

        if (!isNoInternetShown()) {
            showNoInternet();
        }

        // The crew subscription is dropped while offline; onInternetRestored does not resubscribe
        // it directly.
        disposeCrewSubscription();

    }


    @Override
    public void onMapMoved() {
    }

    @Override
    public void setCrewsRefreshNeeded(boolean crewsRefreshNeeded) {
        this.crewsRefreshNeeded = crewsRefreshNeeded;
    }

    public void hideSoftInput() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void openFundsFilling() {
        FundsFillingActivity.start(this, this::showPaymentsHint);
    }

    @Override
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
        // Order creation is retried 2000 ms after the connection returns, on a Handler created
        // here rather than delayHandler.
        new Handler().postDelayed(this::createOrder, 2000);
        hideNoInternet();
        if (chatView != null) {
            chatView.setInternetAvailable(true);
            chatView.refreshMessages();
        }
    }


    @Override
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
    public void setFooterButtonVisible(boolean show, Runnable runnable, boolean isNeedToCreateOrder, boolean fromRefresh) {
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
                        OrderController.getInstance().updateOrderFromCreated();
                        orderContentView.refreshEditViews();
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
                        pinView.updateViews();
                    }
                }
            }
        }
        // Cleared on every call, so a handled click affects only the next footer change.
        isClickHandled = false;
    }

    @Override
    public void requestOrderCost() {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
        if (createdOrder != null) {
            tg.b_2 disposable = OrderCostProvider.getInstance().loadCost(createdOrder.getOrderId())
                    .D(ph.a_2.b())
                    .u(sg.a_2.a())
                    .B(
                            cost -> onOrderCostLoaded(this, (Double) cost),
                            error -> onOrderCostError(this, (Throwable) error)
                    );
            disposables.a(disposable);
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

}
