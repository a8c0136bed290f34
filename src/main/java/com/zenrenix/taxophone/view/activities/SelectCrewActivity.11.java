package com.zenrenix.taxophone.view.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.ComplexAnimationCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSelectionPanel;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderDetailsView;
import com.zenrenix.taxophone.view.view.select_crew.OrderRatingView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.ReasonSearchView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import alerts.AlertDialogs;
import alerts.BaseDialogFragment;
import analytics.AnalyticsTracker;
import animation.AnimationHelper;
import callbacks.OrderFinishCallbacks;
import client.ClientInfoManager;
import components.ScreenComponent;
import crew_types.CrewTypeManager;
import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;
import errors.ErrorReporter;
import features.FeatureFlags;
import helpers.OrderHelper;
import messages.PriceMessages;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import pricing.PriceManager;
import requirements.RequirementsManager;
import states.ContainerState;
import states.CrewsState;
import states.MarkersDisplayingType;
import states.OrderState;
import transitions.ViewTransition;
import app.vtm.VtmGroupManager;

/**
 * Screen where the user follows an order and its crew; it registers itself as the listener for the
 * views and dialogs it creates, so every callback lands back here.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements OrderDetailsView.Listener,
		OrderContentView.OrderContentListener, AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
		OrderStatusView.Listener, ChatViewDisplay.DisplayStateListener, ReasonSearchView.ViewCloseListener,
		ReasonSearchView.Listener, CardAuthDialog.CardAuthListener, RoadEventCreateDialog.RoadEventDialogListener,
		BlackListDialog.BlackListDialogListener, ChatView.ChatViewListener, OrderRatingView.Listener,
		OrderFinishCallbacks, CrewSelectionPanel.Listener, AuctionAmountView.AuctionListener,
		ComplexAnimationCallbacks.Listener, AccelerationDialog.AccelerationListener, CrewInfoView.Listener {

	/**
	 * Static, so the value is shared by every instance of this screen; while true,
	 * showOrderUpdating leaves statusFlapView where it is.
	 */
	private static boolean statusViewLocked;
	/**
	 * Held weakly, so once the callback object is collected, clearActivityCallback finds nothing
	 * and calls nothing.
	 */
	private static WeakReference callbackRef;
	private View bottomShadow;
	private OrderHelper.Callback orderHelperCallback;
	private View extraMapButton;
	private TextView headerTitle;
	private Vibrator vibrator;
	private FooterButtonView footerButton;
	private ComplexAnimatorController complexAnimatorController;
	private PinView centerMarker;
	private AnimationHelper animationHelper;
	private float lastTouchX;
	private float lastTouchY;
	private ViewGroup bottomSheetContainer;
	private boolean touchTracking;
	private View penaltySnackbar;
	private TextView penaltyTitle;
	private TextView penaltyMessage;
	private TextView penaltyAction;
	private boolean penaltySuppressed;
	private FrameLayout fullscreenImage;
	private TouchImageView expandedImage;
	private ImageView closeImage;
	private ScreenComponent screenComponent;
	private ViewGroup.LayoutParams bottomContainerParams;
	private boolean penaltyShown;
	private tg.b_2 mapIdleDisposable;
	private tg.b_2 auctionTimerDisposable;
	private boolean crewCheckInProgress;
	private float reasonSearchTimer;
	private boolean layoutReady;
	private ConstraintLayout rootLayout;
	private MarkersDisplayingType markersDisplayingType;
	private InterceptableFrameLayout bottomSheetRoot;
	private ViewGroup bottomSheetContent;
	private OrderContentView contentView;
	private OrderDetailsView orderDetailsView;
	private OrderStatusView statusFlapView;
	private Handler penaltyHandler;
	private Runnable penaltyHideRunnable;
	private ReasonSearchView reasonSearchView;
	private boolean mapTouched;
	private ChatView chatView;
	private AuctionAmountView auctionPanel;
	private OrderRatingView orderRatingView;
	private AbstractOrderMapView orderMap;
	private String cancelReason;
	private MapViewTouchableLayer mapTouchableLayer;
	/**
	 * Every request chain started here (release, cancel, cost, card payments) is added to this one
	 * holder.
	 */
	private final tg.a_2 disposables = new tg.a_2();
	private boolean slideUpEnabled = false;

	/**
	 * Not cancelable, so the dialog closes only through yes or no; the state is captured now and
	 * passed on only on yes.
	 */
	private void showPriceChangedDialog(CrewsState state) {
		double price = PriceManager.getInstance().getPrice();
		new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.dialog_alert_title)
				.setMessage(PriceMessages.build(price))
				.setNegativeButton(R.string.app_no, this::onPriceChangeDeclined)
				.setPositiveButton(R.string.app_yes, () -> onPriceChangeAccepted(state))
				.setCancelable(false)
				.show(AlertDialogs.AlertDialogBuilder.newTag());
		// Runs as soon as the dialog is shown, not after the user answers.
		onPriceDialogShown();
	}

	/**
	 * After collapsing, the map takes touches again and its padding is recomputed for the smaller
	 * panel; each view is null-checked because it may not be built yet.
	 */
	private void collapseOrderContent() {
		if (contentView != null) {
			contentView.setAnimatingContainerState(ContainerState.COLLAPSED);
			contentView.resetContent();
		}
		slideUpEnabled = false;
		if (orderDetailsView != null) {
			orderDetailsView.setExpanded(false);
		}
		if (mapTouchableLayer != null) {
			mapTouchableLayer.setMapUserInteractionEnabled(true);
		}
		updateMapPadding();
		if (statusFlapView != null) {
			statusFlapView.collapse();
		}
	}

	private void initOrderRatingView() {
		orderRatingView = new OrderRatingView(this);
		orderRatingView.setListener(this);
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
		if (statusFlapView != null) {
			statusFlapView.setActionsEnabled(true);
		}
	}

	private ek.a_2 observeWithTimeout(qg.f_2 source) {
		// 3000L with TimeUnit.MILLISECONDS is 3 seconds; errors from the source go to
		// handleTimeoutFlowError.
		return source.E(error -> handleTimeoutFlowError(this, (Throwable) error)).p(3000L, TimeUnit.MILLISECONDS);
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
		OrderController.getInstance().stopOrderUpdates();
		OrderController.getInstance().stopCrewUpdates();
		OrderController.getInstance().stopChatUpdates();
		OrderController.getInstance().clearOrderRoute();
		OrderController.getInstance().clearCrewList();
		OrderController.getInstance().clearChatMessages();
		OrderController.getInstance().clearPaymentState();
		OrderController.getInstance().clearAuctionState();
		OrderController.getInstance().clearAddressState();
		OrderController.getInstance().clearOptions();
		clearAuctionViews();
		// With a hold in use, payments are reset and the hold flow restarts; otherwise the status
		// panel returns to its initial state.
		if (PaymentCoordinator.getInstance().getPaymentSettings().isHoldUsed()) {
			resetPin();
			resetMap();
			resetPayments();
			startHoldFlow();
		} else {
			resetPin();
			resetOrderViews();
			clearAuctionViews();
			resetMap();
			AnalyticsTracker.getInstance().onOrderCleared();
			resetPayments();
			statusFlapView.showInitialState();
		}
		// Runs on both paths, after the views are reset.
		OrderController.getInstance().resetCreatingOrder();
		RequirementsManager.getInstance().clear();
		updateMenuState();
	}

	private void observeFinalUpdates() {
		// Failures only reach ErrorReporter; nothing is shown to the user.
		qg.b_2 completable = OrderController.getInstance().releaseOrder().E(ph.a_2.b()).v(sg.a_2.a());
		ErrorReporter errorReporter = ErrorReporter.getInstance();
		tg.b_2 disposable = completable.C(SelectCrewActivity::onOrderReleased,
				error -> errorReporter.report((Throwable) error));
		disposables.a(disposable);
	}

	private void showPenaltySnackbar() {
		// Shown at most once: the penalty must be active, the order unfinished, the snackbar not
		// suppressed or shown here, and the controller not yet notified.
		if (isPenaltyActive() && !isOrderFinished() && !penaltySuppressed && !penaltyShown
				&& !OrderController.getInstance().isPenaltyNotified()) {
			penaltyTitle.setText(R.string.dialog_alert_title);
			penaltyMessage.setText(R.string.penalty_snackbar_msg);
			penaltyAction.setText(R.string.app_error_dialog_btn);
			penaltyAction.setTextColor(ContextCompat.getColor(this, R.color.penalty_sneck_action_color));
			penaltyAction.setOnClickListener(this::onPenaltyActionClick);
			if (!penaltyShown) {
				penaltyShown = true;
				LinkAnimations.animateVisibility(penaltySnackbar, true, null);
				LinkAnimations.animateVisibility(penaltyTitle, true, null);
				LinkAnimations.animateVisibility(penaltyMessage, true, null);
				LinkAnimations.animateVisibility(penaltyAction, true, null);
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
		Reference callbackRef = SelectCrewActivity.callbackRef;
		if (callbackRef != null) {
			BaseActivity.BaseActivityCallback callback = (BaseActivity.BaseActivityCallback) callbackRef.get();
			if (callback != null) {
				callback.call();
				SelectCrewActivity.callbackRef.clear();
			}
		}
	}

	private void initReasonSearchView() {
		reasonSearchView = new ReasonSearchView(this);
		reasonSearchView.setViewCloseListener(this);
		reasonSearchView.setListener(this);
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
		statusFlapView.onCallBackRequested();
	}

	/**
	 * Null means the check gave no answer: an info dialog is shown and the panel state stays
	 * unchanged. The in-progress flag is cleared in all three cases.
	 */
	private void onCrewAvailabilityChecked(Boolean available) {
		if (available == null) {
			showInfoDialog();
		} else if (available) {
			updateCrewPanelState(CrewsState.CREW_AVAILABLE);
			initBottomSheetBehavior();
		} else {
			updateCrewPanelState(CrewsState.CREW_UNAVAILABLE);
			initBottomSheetBehavior();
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
		if (statusFlapView != null) {
			statusFlapView.postDelayed(this::isNeededToUpdate, 500L);
		}
	}

	private ek.a_2 buildOrderFlow(CreatedOrder order) {
		return observeOrderUpdates().l0(flow -> observeOrderFlow(this, (qg.f_2) flow)).t0(ph.a_2.b());
	}

	/**
	 * Unlike resumeAutoSearch, the crew search starts even when there is no creating order.
	 */
	private void restartAutoSearch() {
		prepareAutoSearch();
		if (OrderController.getInstance().getCreatingOrder() != null) {
			OrderController.getInstance().getCreatingOrder().setUseAutoSearch(true);
		}
		statusFlapView.setSearchState(getSearchState());
		startCrewSearch();
		updateMenuState();
	}

	private void clearAuctionPanelTouchListener() {
		auctionPanel.setOnTouchListener(null);
	}

	private void showFullscreenImage(Bitmap bitmap) {
		// Zoom is reset before the new bitmap is set, and zoom is capped at 5x.
		expandedImage.resetZoom();
		expandedImage.setMaxZoom(5.0F);
		expandedImage.setImageBitmap(bitmap);
		LinkAnimations.animateVisibility(fullscreenImage, true, null);
		LinkAnimations.animateVisibility(closeImage, true, null);
		LinkAnimations.animateVisibility(expandedImage, true, null);
	}

	/**
	 * Static entry points that pass straight to the activity's own handlers.
	 */
	public static ek.a_2 observeCostFlowOf(SelectCrewActivity activity, qg.f_2 flow) {
		return activity.observeCostFlow(flow);
	}

	public static void onStatusActionFailed(SelectCrewActivity activity, OrderStatusView.StatusAction action,
			Throwable error) {
		activity.handleStatusActionError(action, error);
	}

	public static void onTimeZoneLoaded(TaxophoneTimeZone zone) {
		applyTimeZone(zone);
	}

	private void onStartupSetup() {
		if (FeatureFlags.getInstance().isNewsEnabled()) {
			NewsActivity.start(this, true, -1, -1, false);
		}
		// "vibrator" is the value of Context.VIBRATOR_SERVICE.
		vibrator = (Vibrator) getSystemService("vibrator");
		OrderController.getInstance().onSelectCrewOpened();
		VtmGroupManager.getInstance().onScreenOpened();
	}

	private void updateCrewsState(CrewsState state) {
		updateCrewPanelState(state);
		initBottomSheetBehavior();
		if (statusFlapView != null) {
			statusFlapView.refreshState();
		}
	}

	/**
	 * Makes the panels opaque and visible again; the content view goes back under bottomSheetRoot
	 * only when no detail edit or edit is open.
	 */
	private void restoreViewsAfterAnimation(AnimationEndUtils.AnimationEndListener listener) {
		if (statusFlapView != null) {
			statusFlapView.setAlpha(1.0F);
		}
		if (contentView != null) {
			contentView.setAlpha(1.0F);
		}
		if (bottomSheetContent != null && statusFlapView != null) {
			attachToParent(bottomSheetContent, statusFlapView);
		}
		DrawerLayout drawer = drawerLayout;
		if (drawer != null) {
			// 0 is DrawerLayout.LOCK_MODE_UNLOCKED.
			drawer.setDrawerLockMode(0);
		}
		if (statusFlapView != null) {
			statusFlapView.setVisibility(0);
		}
		if (contentView != null) {
			contentView.setVisibility(0);
		}
		if (contentView != null && !contentView.isDetailEdit() && !contentView.isEditing()) {
			attachToParent(bottomSheetRoot, contentView);
			contentView.setAnimatingContainerState(ContainerState.STATUS);
			contentView.refresh();
		}
		if (orderMap != null) {
			if (isNoPanelOpen()) {
				int defaultHeight = computeDefaultHeight();
				// A default height under 100 falls back to the peek height: 80 gives the peek
				// height, 240 stays 240.
				int padding = defaultHeight < 100 ? getPeekHeight() : defaultHeight;
				orderMap.setBottomPadding(padding);
			}
			orderMap.setMarkersDisplayingType(markersDisplayingType);
			orderMap.setAddressTypeToSelectByMoving(null);
			orderMap.onVisibilityUpdated();
		}
		slideUpEnabled = false;
		bottomSheetRoot.setInterceptable(true);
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
		if (statusFlapView != null) {
			statusFlapView.setActionsEnabled(true);
		}
	}

	private boolean isCostUpdateNeeded(OrderPreliminaryInfo info) {
		return shouldUpdateCost();
	}

	private void resumeAutoSearch() {
		if (OrderController.getInstance().getCreatingOrder() != null) {
			OrderController.getInstance().getCreatingOrder().setUseAutoSearch(true);
			startAutoSearch();
		}
		updateMenuState();
	}

	private void clearCreatedOrder() {
		CreatedOrder order = OrderController.getInstance().getCreatedOrder();
		// Order ids of 0 or less are skipped.
		if (order != null && order.getOrderId() > 0L) {
			OrderController.getInstance().clearOrder(String.valueOf(order.getOrderId()));
		}
	}

	/**
	 * Button roles are swapped: the negative button reads "yes" and cancels; the positive "no"
	 * only closes. Back also closes without cancelling.
	 */
	private void showCancelOrderDialog(CrewsState state) {
		new AlertDialogs.AlertDialogBuilder(this).setTitle(R.string.available_crews_status_cancel_order_dialog_title)
				.setMessage(R.string.available_crews_status_cancel_order_dialog_message)
				.setNegativeButton(R.string.app_yes, () -> cancelOrder(state))
				.setPositiveButton(R.string.app_no, null)
				.setCancelable(true)
				.show("046a9434-2f5b-4978-bd9e-d614e76bea7f");
	}

	@Override
	public void hideChat() {
		// The shadow returns only when the content is not expanded.
		if (contentView != null && !contentView.isExpanded()) {
			if (bottomShadow != null) {
				bottomShadow.setVisibility(0);
			}
		}
		if (bottomSheetContent != null && bottomContainerParams != null) {
			bottomSheetContent.setLayoutParams(bottomContainerParams);
			bottomSheetContent.requestLayout();
		}
		if (chatView != null) {
			chatView.setDisplayState(ChatViewDisplay.DisplayState.HIDDEN);
		}
		ViewTransition transition = createPanelTransition(null);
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
		if (OrderController.getInstance().isOrderActive()) {
			updateCallButton(true);
			updateChatButton(true);
		}
	}

	@Override
	public void onPaymentOptionsUpdated(PaymentOptionsForEdit edit, String priceText) {
		if (footerButton != null) {
			CrewType type = OrderController.getInstance().getCrewType();
			if (edit != null && OrderController.getInstance().isBonusPaymentAvailable() && isPaymentEditAvailable(type)) {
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
							String.format("%1$s%2$s", prefix, PaymentCoordinator.getInstance().formatPrice(totalSum)), prefix);
				} else if (edit.useBonus()) {
					showDiscountPrice(Math.max(totalSum - edit.getDiscountForCurrentOrder(), 0.0),
							String.format("%1$s%2$s", prefix, PaymentCoordinator.getInstance().formatPrice(totalSum)), prefix);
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

	@Override
	public void dismissCancelOrderDialog() {
		BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "046a9434-2f5b-4978-bd9e-d614e76bea7f");
	}

	@Override
	public boolean isCombinedOrderAvailable() {
		CreatedOrder order = OrderController.getInstance().getCreatedOrder();
		ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
		if (order != null) {
			// Because && binds tighter than ||, an order already part of a combined one stays
			// eligible even when the client setting is off.
			return order.isCanBeCombined() && !isCombinedOrderBlocked()
					&& (info != null && info.isUseCombinedOrders() || order.isPartOfCombined());
		}
		// Before the order exists, the feature, the client and the selected crew type must all
		// allow combining.
		if (OrderController.getInstance().getCreatingOrder() != null) {
			CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
			return CrewTypeManager.getInstance().isCombinedOrdersEnabled() && info != null && info.isUseCombinedOrders()
					&& type != null && type.isUseCombinedOrders() && !isCombinedOrderBlocked();
		}
		return false;
	}

	@Override
	public void onCancelOrderConfirmed() {
		// The reason is read before the request, while the reason view still holds it.
		cancelReason = getCancelReason();
		tg.b_2 disposable = OrderController.getInstance().refreshOrder().E(ph.a_2.b())
				.e(qg.b_2.i(PaymentCoordinator.getInstance()::reloadPaymentOptions)).v(sg.a_2.a()).E(ph.a_2.b())
				.C(this::onOrderCanceled, error -> handleCancelError(this, (Throwable) error));
		disposables.a(disposable);
	}

	@Override
	public void refreshOrdersCounter() {
		super.refreshOrdersCounter();
	}

	@Override
	public void onAuctionPriceSelected(int price) {
		CreatedOrder order = OrderController.getInstance().getCreatedOrder();
		// Without a created order no bid is sent and auctionTimerDisposable is left untouched.
		if (order != null) {
			if (auctionTimerDisposable != null) {
				auctionTimerDisposable.f();
				auctionTimerDisposable = null;
			}
			sendAuctionBid(new AuctionRequestParam(order.getOrderId(), price));
		}
	}

	@Override
	public void onAuctionPriceConfirmed(int price) {
		CreatedOrder order = OrderController.getInstance().getCreatedOrder();
		if (order != null) {
			if (auctionTimerDisposable != null) {
				auctionTimerDisposable.f();
				auctionTimerDisposable = null;
			}
			AuctionRequestParam param = new AuctionRequestParam(order.getOrderId(), price);
			// The panel is shown before the bid is confirmed.
			showAuctionPanel();
			confirmAuctionBid(param);
		}
	}

	@Override
	public void showOrderUpdating() {
		if (statusFlapView != null) {
			ChatViewDisplay.DisplayState displayState = reasonSearchView.getDisplayState();
			ChatViewDisplay.DisplayState visible = ChatViewDisplay.DisplayState.VISIBLE;
			// The status flap moves to the bottom container only while neither reason search nor
			// chat is visible and the status view isn't locked.
			if (displayState != visible) {
				if (chatView != null && chatView.getDisplayState() != visible && !statusViewLocked) {
					attachToContainer(R.id.select_crew_activity_bottom_container, statusFlapView);
				}
			}
		}
		CreatedOrder order = OrderController.getInstance().getCreatedOrder();
		// The content view switches to the updating state only once a crew is assigned.
		if ((order != null ? order.getAssignedCrew() : null) != null) {
			if (contentView != null) {
				contentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
				contentView.refresh();
			}
		}
	}

	@Override
	public void onPaymentSettingsChanged() {
		updatePaymentSettings();
	}

	public void setMapButtonsShown(boolean shown) {
		// 0 is View.VISIBLE; hidden buttons are left as they are.
		if (mapButton.getVisibility() == 0) {
			animateMapButton(mapButton, shown);
		}
		if (extraMapButton.getVisibility() == 0) {
			animateMapButton(extraMapButton, shown);
		}
	}

	@Override
	public void onOrderChanged(UpdatedOrder order) {
		OrderController controller = OrderController.getInstance();
		// The content view shows cost updating only when a recalculation is actually requested.
		if (controller.canRecalculateCost()) {
			if (contentView != null) {
				contentView.setCostUpdating(true);
			}
			tg.b_2 disposable = controller.calculatePreliminaryCost(order).D(ph.a_2.b()).u(sg.a_2.a())
					.B(info -> handlePreliminaryInfo(this, (OrderPreliminaryInfo) info),
							error -> handlePreliminaryInfoError(this, (Throwable) error));
			disposables.a(disposable);
		}
	}

	@Override
	public void showPaymentsHint() {
		qg.t_2 single = ClientInfoManager.getInstance().getCardPayments().D(ph.a_2.b()).u(sg.a_2.a());
		ErrorReporter errorReporter = ErrorReporter.getInstance();
		tg.b_2 disposable = single.B(payments -> handleCardPayments(this, (List) payments),
				error -> errorReporter.report((Throwable) error));
		disposables.a(disposable);
	}

	@Override
	public void closeCrewPanel() {
		runPanelAnimation(createPanelTransition(null), this::onCrewPanelClosed);
	}

	@Override
	public boolean isWaitingForConfirmation() {
		CreatedOrder order = OrderController.getInstance().getCreatedOrder();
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
	public void onMapSwipe(MotionEvent event) {
		// Every map touch reaches the bottom sheet first, whatever its action.
		bottomSheetContainer.dispatchTouchEvent(event);
		// Action 0 is ACTION_DOWN and 1 is ACTION_UP; other actions only reach the bottom sheet.
		if (event.getAction() == 0) {
			mapTouched = true;
			// While the chat is visible, a map touch disables the rating view's finish button.
			if (chatView != null && orderRatingView != null
					&& chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE) {
				orderRatingView.setFinishButtonEnabled(false);
			}
			if (mapIdleDisposable != null && !mapIdleDisposable.j()) {
				mapIdleDisposable.f();
			}
			orderMap.setUserInteracted(true);
			if (contentView != null && contentView.isSelectingAddress()) {
				if (orderMap != null) {
					orderMap.setCanGeocodeFromMapPosition(true);
					// The marker is raised only if no geocode is already in progress, so repeated
					// touches don't restart it.
					if (centerMarker != null && !centerMarker.isGeocodeInProgress()) {
						centerMarker.setGeocodeInProgress(true);
						centerMarker.setRaised(true);
					}
				}
			}
		} else if (event.getAction() == 1) {
			mapTouched = false;
			onMapReleased();
		}
	}

	@Override
	public void onOrderStatusRequested() {
		// From the expanded or selection state, the content collapses first and the status appears
		// afterwards.
		if (contentView.getAnimatingState() != ContainerState.EXPANDED
				&& contentView.getAnimatingState() != ContainerState.SELECTION) {
			showOrderStatus();
		} else {
			collapseThen(this::showOrderStatus);
		}
	}

	@Override
	public void hideCrewPanel() {
		runCollapseAnimation(createPanelTransition(null), null);
	}
}
