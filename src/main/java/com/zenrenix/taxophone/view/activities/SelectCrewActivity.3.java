/*
 * Declares an activity, built on OrdersCounterActivity, that serves as the one callback target for
 * the crew panel, order content, order map and its touch layer, order status, chat, cancel panel,
 * crew info, crews map controller, auction amount view, background view, transition animator and
 * several dialogs. Events from all those components arrive as calls on this single instance, so
 * their handlers share its fields, such as the system-bars helper and the order container.
 * hideCrewPanel hides the crew panel by collapsing that container.
 */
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

/**
 * Because the activity itself implements every listener interface, each view or dialog can report
 * back to this same object. Any interface added to this list needs its abstract methods
 * implemented here or in a superclass, or the class will not compile.
 */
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

    /**
     * Held per activity instance. Its declared type is SystemBarsHelper, so only that helper's
     * methods can be reached through it, whatever the field name suggests.
     */
    private SystemBarsHelper animationHelper;

    /**
     * Hides the crew panel by hiding orderContainer as a whole, so anything else placed inside
     * that container disappears along with it.
     */
    private void hideCrewPanel() {
        // GONE rather than INVISIBLE takes the container out of layout, so neighbouring views in
        // the parent can use its space. Calling this again while it is already GONE changes
        // nothing.
        orderContainer.setVisibility(View.GONE);
    }
}
