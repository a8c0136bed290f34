/*
 * An Android activity built on OrdersCounterActivity that keeps references to the views it drives:
 * crew selection, order status, auction amount, the acceleration panel, a combined-order header,
 * and a map fragment with its touch layer. Because it implements many listener and callback
 * interfaces, one activity instance can receive events from its panels, dialogs, map, touch layer
 * and animation starter. The one method shown, showChatView, brings the chat view back on screen
 * by making it visible and fully opaque, and does nothing when that view is null.
 */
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

/**
 * Each implemented interface lets this activity be handed as the callback for that component, so
 * events from crew panels, order views, dialogs, the map and animations all end up in one object.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewPanelView.CrewPanelListener, OrderContentView.OrderContentListener, MapFragment.MapListener,
        MapViewTouchableLayer.TouchListener, OrderStatusView.Listener, ChatViewDisplay.ChatViewDisplayListener, CancelPanelView.CancelPanelListener,
        CancelPanelView.CancelPanelCallback, CardAuthDialog.CardAuthListener, RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener,
        ChatView.ChatViewListener, TrackListView.TrackListListener, OrderFinishCallbacks, CrewSelectionView.CrewSelectionListener, AuctionAmountView.AuctionListener,
        AnimationStarter.StartListener, AccelerationDialog.AccelerationListener, CrewInfoView.CrewInfoListener {
    private View shadowView;
    private View ordersButton;
    private TouchEventHandler touchEventHandler;
    private TextView ordersCounterView;
    private AnimationHelper animationHelper;
    /**
     * Typed as InterceptableFrameLayout rather than a plain ViewGroup, so the order content area
     * can be given its own touch-interception behaviour.
     */
    private InterceptableFrameLayout orderContentContainer;
    private ViewGroup crewSelectionContainer;
    private View combinedOrderBackground;
    private ImageView combinedOrderIcon;
    private OrderStatusView orderStatusView;
    private TextView combinedOrderTitle;
    /**
     * Typed as ChatViewDisplay, which matches this activity implementing
     * ChatViewDisplay.ChatViewDisplayListener for callbacks from that panel.
     */
    private ChatViewDisplay accelerationPanel;
    private TextView combinedOrderSum;
    private CrewSelectionView crewSelectionView;
    private AuctionAmountView auctionAmountView;
    /**
     * Pairs with this activity implementing MapFragment.MapListener, which lets the fragment
     * report map events back here.
     */
    private MapFragment mapFragment;
    /**
     * Pairs with this activity implementing MapViewTouchableLayer.TouchListener, so touches on the
     * map layer come back to the activity.
     */
    private MapViewTouchableLayer mapTouchLayer;
    private final tg.a_2 disposables = new tg.a_2();

    /**
     * Calling this before the chat view has been assigned is harmless, because the null check
     * turns it into a no-op.
     */
    private void showChatView() {
        View view = this.chatView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            // Setting VISIBLE alone is not enough: if an earlier fade left alpha below 1, for
            // example at 0, the view would be laid out but stay partly or fully transparent, so
            // alpha is reset to 1.0.
            this.chatView.setAlpha(1.0F);
        }
    }
}
