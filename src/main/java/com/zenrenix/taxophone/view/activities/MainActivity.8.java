package com.zenrenix.taxophone.view.activities;

import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import alerts.AlertDialogs;
import clients.ClientInfoManager;
import crews.CrewTypeManager;
import app.dialog.BlackListDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import app.dialog.SelectCrewDialog;
import geocoding.GeocodingService;
import math.MathUtils;
import menus.BaseMenuView;
import models.AddressType;
import models.DisplayingType;
import models.MapMarker;
import models.MarkersDisplayingType;
import models.SelectionStep;
import app.order.OrderController;
import routes.RouteManager;
import settings.AppSettings;
import app.jaldato.JaldaToController;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewListView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.MapFragment;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Main map screen. Map touches, the pin, the bottom menu and order dialogs all act on the shared
 * OrderController, GeocodingService and RouteManager singletons, so the order of calls across
 * callbacks matters.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        MapFragment.MapListener,
        MapViewTouchableLayer.TouchListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        BaseMenuView,
        SelectCrewDialog.SelectCrewListener,
        PositionListener.ResultDialogListener,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.Listener {

    private MainMenuView mainMenuView;
    private MapFragment mapFragment;
    private MapViewTouchableLayer touchableLayer;
    private Runnable pendingRunnable;
    private Handler uiHandler;
    private boolean firstLoad = false;
    private float touchDownX;
    private float touchDownY;
    private PinView pinView;

    private Runnable pinRunnable;
    private Handler cancelHandler;
    private Runnable delayedRunnable2;
    private Runnable cancelRunnable;
    private Handler delayedHandler;
    private Handler centerHandler;

    private boolean isErrorDialogShown;
    private boolean isDialogShown;
    private boolean isBottomPaddingLocked;
    private boolean isDrawerOpening;
    private boolean cityCenterPending;
    private boolean destinationPending;
    private boolean addressSelecting;
    private SelectCrewDialog bottomSheet;

    private CrewTypesSwitch crewTypesSwitch;
    private View loadingShadowView;
    private ProgressBar loadingProgressBar;
    private TextView loadingMessageText;
    private TextView loadingSubtitleText;
    private ConstraintLayout bonusesLayout;
    private Button orderButton;
    private View confirmView;
    private ConstraintLayout departurePanel;
    private ConstraintLayout arrivalPanel;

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
                && !CrewTypeManager.getInstance().isSpecialCrewSelected();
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

    private void showPaymentOptions() {
        if (mainMenuView != null) {
            mainMenuView.showSelectionStep(SelectionStep.SELECTING_PAYMENT_OPTIONS);
        }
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

        List<AddressBeforeCreating> addresses = OrderController.getInstance().getAddressesForOrder();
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
                OrderController.getInstance().setSelectedIndex(i - 1);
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
        pendingRunnable = () -> resetMainMenuState();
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

    private ek.a_2 subscribeAndHandleErrors(qg.f_2 factory) {
        return factory
                .E(t -> isRecoverableError(this, (Throwable) t))
                .p(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Each part is skipped while its view is null. Pin point 2 marks the arrival address; point 1
     * is used for departure elsewhere in this class.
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
            pinView.setPoint(2);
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
            // existing must be a ViewGroup and newView a CrewListView; other types make these
            // casts throw.
            ViewGroup container = (ViewGroup) existing;
            container.removeAllViews();
            container.addView(newView);
            ((CrewListView) newView).refreshOnResume();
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
                    .setNegativeButton(R.string.app_error_dialog_btn, () -> clearPendingFlag())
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

            if (isGooglePayAvailable()) {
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
                mapFragment.setDragEnabled(true);
            }
        } else {
            if (bottomSheet != null) {
                bottomSheet.dismiss();
            }
            mainMenuView.setMenuVisible(true);
        }
    }

    private ek.a_2 subscribeWithTimeoutHandler(qg.f_2 factory) {
        return factory
                .E(t -> subscribeErrorIsRecoverable(this, (Throwable) t))
                .p(3000L, TimeUnit.MILLISECONDS);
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
                pinView.animateLift(true, this::updatePinVisibility);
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
            mapFragment.refresh();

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
            pinView.setPoint(1);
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
                    int index = (orderController.getSelectedIndex() != -1)
                            ? orderController.getSelectedIndex()
                            : (orderController.getUncreatedOrder().getDestinationAddressesCount() - 1);

                    if (index < orderController.getUncreatedOrder().getDestinationAddressesCount() - 1) {
                        showArrivalSelection();
                    } else {
                        startArrivalSelection();
                    }
                    break;
            }
        }

        LinkAnimations.setVisibleAnimated(orderButton, true, null);

        if (mapFragment != null) {
            // The flag is set before the marker type and refresh, so the map draws pre-screen
            // crews with it already on.
            CrewTypeManager.getInstance().setPreScreenCrewsShown(true);
            mapFragment.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
            mapFragment.refresh();
        }

        resetPendingState2();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.setPinActive(false);
            LinkAnimations.setVisibleAnimated(pinView, true, null);
        }

        LinkAnimations.cancelAnimation(departurePanel);
        LinkAnimations.setVisibleAnimated(departurePanel, true, null);

        // The confirm view is hidden only if it is currently visible and an order can be placed.
        if (isOrderAvailable() && confirmView.getVisibility() == View.VISIBLE) {
            LinkAnimations.setVisibleAnimated(confirmView, false, null);
        }
    }

    @Override
    public void onAddressReset() {
        OrderController.getInstance().clearTrackInfo();

        if (mapFragment != null) {
            mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapFragment.refresh();
        }

        if (pinView != null) {
            pinView.setPoint(1);
        }

        if (mainMenuView != null) {
            mainMenuView.resetMenu();
        }
    }

    /**
     * Same pattern as cancelSecondaryTimer: after one call the references are gone, and later
     * calls do nothing.
     */
    public void cancelDelayedAction() {
        if (cancelHandler != null && cancelRunnable != null) {
            cancelHandler.removeCallbacks(cancelRunnable);
            cancelHandler = null;
            cancelRunnable = null;
        }
    }

    @Override
    public void onCall() {
        super.onCall();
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
            mapFragment.refresh();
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
            mapFragment.refresh();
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
            mapFragment.refresh();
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
                    refreshOrderRoute();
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
    public void onBottomPaddingChanged(int padding) {
        // Zero or negative padding is ignored. While isBottomPaddingLocked is set the map keeps
        // its current padding.
        if (mapFragment != null && padding > 0 && !isBottomPaddingLocked) {
            mapFragment.setBottomPadding(padding);
            mapFragment.refresh();
        }
    }
}
