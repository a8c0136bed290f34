/*
 * Runs the crew-selection screen of an order. The activity registers itself as listener for its
 * views and dialogs, so events from the crew list, map, chat, auction amount and dialogs all come
 * back to this class. One method resets the screen once an order ends: it marks the order through
 * the shared OrderController singleton, clears pending requirements and notifies the crew
 * controller before wiping order views. Another switches the order content panel into its
 * maximized layout and keeps the crew status mode in step with it.
 */
package com.zenrenix.taxophone.view.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderAttributes;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.AnimationStateCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.AutoSearchView;
import com.zenrenix.taxophone.view.view.select_crew.BlackBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSelectionView;
import com.zenrenix.taxophone.view.view.select_crew.CrewsMapView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import df.ScreenUtils;

import dg.OrderFinishCallbacks;

import payment.checkout.PaymentCoordinator;

import ef.AnimationParams;

import ff.AnimationQueueRunner;

import java.util.Queue;

import pb.ErrorReporter;

import qg.v_2;

import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import tb.PhotoFileStorage;

import va.AppSettings;

import vc.RequirementsManager;

import vf.SwipeDetector;

import yf.AnimatingState;
import yf.CrewState;
import yf.MarkersDisplayingType;

import app.order.OrderController;

/**
 * Implementing every listener interface here lets each child view and dialog report straight to
 * the activity, which holds all shared screen state.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewSelectionView.CrewSelectionListener,
        OrderContentView.OrderContentListener, AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener, ChatViewDisplay.ChatViewDisplayListener, AutoSearchView.AutoSearchListener,
        AutoSearchView.AutoSearchCallback, CardAuthDialog.CardAuthListener,
        RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener,
        ChatView.ChatViewListener, CrewsMapView.CrewsMapListener, OrderFinishCallbacks,
        BlackBackgroundView.BlackBackgroundListener, AuctionAmountView.AuctionListener,
        AnimationStateCallbacks.Callback, AccelerationDialog.AccelerationListener, CrewInfoView.CrewInfoListener {
    private SwipeDetector.DetectionState detectionState;
    /**
     * Typed as AutoSearchView, the same view type whose listener and callback interfaces this
     * activity implements.
     */
    private AutoSearchView cancelPanel;
    /**
     * A CrewsMapView, which matches the CrewsMapListener interface this activity implements.
     */
    private CrewsMapView crewsMapController;
    private final tg.a_2 disposables = new tg.a_2();

    /**
     * Ends the current order on screen: hides transient UI, walks the order through its final
     * marks and then clears views, so views are cleared only after the order state has been
     * updated.
     */
    private void resetOrderState() {
        resetLabelsIfVisible();
        // The chat view may not exist yet, so it is checked for null and hidden only if it is
        // currently VISIBLE, which avoids hiding an already hidden chat.
        if (chatView != null
                && chatView.getDisplayState() == ChatViewDisplay.DisplayState.VISIBLE)
            hideChatView();
        // The singleton is updated in a fixed sequence: marked viewed, requirements cleared,
        // marked delivered, status refreshed, then marked completed.
        OrderController.getInstance().markOrderViewed();
        RequirementsManager.getInstance().clear();
        OrderController.getInstance().markOrderDelivered();
        OrderController.getInstance().refreshOrderStatus();
        OrderController.getInstance().markOrderCompleted();
        // Called without a null check, so crewController must already be set whenever an order is
        // reset.
        crewController.onOrderDone();
        clearOrderViews();
        clearTransientUi();
        resetAuctionLabels();
    }

    /**
     * Puts the order content into its full-size state and rebuilds the layout around it.
     */
    private void maximizeOrderContent() {
        overlayView.setVisibility(View.GONE);
        resetLabelsIfVisible();
        // The container state is set before insets and layout are recomputed, so those later steps
        // see MAXIMIZED.
        orderContentView.setAnimatingContainerState(AnimatingState.MAXIMIZED);
        updateLayoutInsets();
        // The black background view is placed into the bottom sheet before the maximized layout is
        // applied.
        attachToContainer(bottomSheet, blackBackgroundView);
        applyMaximizedLayout();
        // Unlike resetOrderState, this path tolerates a missing crew controller and then only
        // skips the status mode update.
        if (crewController != null) {
            crewController.setStatusMode(getCrewStatusMode());
        }
    }
}
