/*
 * Declares an Android activity, built on OrdersCounterActivity, that implements the listener
 * interfaces of many screen parts at once: order details and content, status, reason search,
 * rating, chat, crew selection, auction amount, the map and its touch layer, animation callbacks
 * and several dialogs. Every callback from those parts therefore arrives at this one object, and
 * the handlers work on the shared instance fields declared below. Most fields hold views or
 * helpers and start out null.
 */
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
 * Each implemented interface adds callbacks that land in this same instance, so a handler for one
 * listener can read or change fields that another listener's handler also uses.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements OrderDetailsView.Listener,
		OrderContentView.OrderContentListener, AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
		OrderStatusView.Listener, ChatViewDisplay.DisplayStateListener, ReasonSearchView.ViewCloseListener,
		ReasonSearchView.Listener, CardAuthDialog.CardAuthListener, RoadEventCreateDialog.RoadEventDialogListener,
		BlackListDialog.BlackListDialogListener, ChatView.ChatViewListener, OrderRatingView.Listener,
		OrderFinishCallbacks, CrewSelectionPanel.Listener, AuctionAmountView.AuctionListener,
		ComplexAnimationCallbacks.Listener, AccelerationDialog.AccelerationListener, CrewInfoView.Listener {
	private OrderHelper.Callback orderHelperCallback;
	/**
	 * Typed as ComplexAnimatorController, the helper whose callbacks arrive through the
	 * ComplexAnimationCallbacks.Listener interface implemented above.
	 */
	private ComplexAnimatorController complexAnimatorController;
	private PinView centerMarker;
	private AnimationHelper animationHelper;
	private ViewGroup bottomSheetContainer;
	private View penaltySnackbar;
	private TextView penaltyTitle;
	private TextView penaltyAction;
	private FrameLayout fullscreenImage;
	private TouchImageView expandedImage;
	private ImageView closeImage;
	private ScreenComponent screenComponent;
	/**
	 * Holds a ViewGroup.LayoutParams object, the generic base type, so any subclass-specific
	 * layout values are reachable only after a cast.
	 */
	private ViewGroup.LayoutParams bottomContainerParams;
	/**
	 * Uses InterceptableFrameLayout from the base view package as the root of the bottom sheet,
	 * rather than a plain FrameLayout, while the sheet's container and content are kept as plain
	 * ViewGroup fields.
	 */
	private InterceptableFrameLayout bottomSheetRoot;
	private ViewGroup bottomSheetContent;
	private OrderContentView contentView;
	private OrderDetailsView orderDetailsView;
	/**
	 * Holds an OrderStatusView, whose Listener interface this class implements.
	 */
	private OrderStatusView statusFlapView;
	private ReasonSearchView reasonSearchView;
	private AuctionAmountView auctionPanel;
	private OrderRatingView orderRatingView;
	/**
	 * Typed as the abstract AbstractOrderMapView, so the field accepts any concrete map subclass,
	 * and this class receives its events as the MapListener.
	 */
	private AbstractOrderMapView orderMap;
	/**
	 * Holds a MapViewTouchableLayer, whose touch events reach this class through the TouchListener
	 * interface it implements.
	 */
	private MapViewTouchableLayer mapTouchableLayer;
	/**
	 * Final and created when the activity object is constructed, so this single instance exists
	 * before any lifecycle method runs and is never swapped for another.
	 */
	private final tg.a_2 disposables = new tg.a_2();
}
