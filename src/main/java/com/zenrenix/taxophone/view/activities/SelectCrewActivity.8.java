/*
 * Defines the crew-selection screen as an activity built on OrdersCounterActivity that receives
 * callbacks from the selection and details panels, the map and its touch layer, order status,
 * chat, crew search, offers, auction amount, container animations and several dialogs. Because one
 * instance takes all of these callbacks, the fields it declares are the only state those callbacks
 * can share here, and they all start at Java defaults.
 */
package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import analytics.AnalyticsTracker;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderValidator;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.ContainerAnimations;
import com.zenrenix.taxophone.utils.animation_utils.CornerAnimations;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewDetailsPanel;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewOffersView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSearchView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPanel;

import appsettings.AppSettings;
import background.IoScheduler;
import callbacks.OrderFinishCallbacks;
import crewtypes.CrewTypeManager;
import distance.DistanceSettings;
import java.util.List;

import alerts.AlertDialogs;
import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import gestures.SwipeDirectionDetector;
import launch.OrderMode;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import reactive.CompletableTask;
import reactive.SingleTask;
import reporting.ErrorReporter;
import states.ContainerState;
import states.OrderState;
import subscriptions.Subscription;
import subscriptions.SubscriptionBag;
import ui.MainScheduler;

/**
 * Implementing every listener interface on the activity itself makes this one object the callback
 * target for each of those views and dialogs, so any of these callbacks may read or change the
 * fields declared below.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements
        SelectCrewPanel.Listener,
        OrderContentView.OrderContentListener,
        AbstractOrderMapView.MapListener,
        MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener,
        ChatViewDisplay.Listener,
        CrewSearchView.SearchListener,
        CrewSearchView.StateListener,
        CardAuthDialog.CardAuthListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        ChatView.ChatViewListener,
        CrewDetailsPanel.Listener,
        OrderFinishCallbacks,
        CrewOffersView.Listener,
        AuctionAmountView.AuctionListener,
        ContainerAnimations.Listener,
        AccelerationDialog.AccelerationListener,
        CrewInfoView.Listener {
    /**
     * Typed as CrewOffersView despite its name, so it can receive only that view type or its
     * subclasses; it holds null until something assigns it.
     */
    private CrewOffersView blackBackgroundView;
    /**
     * Two float fields share this declaration and each starts at 0f, so a read made before any
     * assignment yields zero rather than a measured height or coordinate.
     */
    private float collapsedHeight, downX;
    /**
     * Starts as null until assigned, so any code that compares or switches on it must handle the
     * null case as well as the detector's Direction values.
     */
    private SwipeDirectionDetector.Direction detectionState;
    /**
     * Two boolean flags share this declaration and both start false, so any check made before a
     * callback sets them sees false.
     */
    private boolean gestureHandled, cornerRadiusApplied;
}
