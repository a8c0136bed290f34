/*
 * Screen for choosing a crew and following an order, built on OrdersCounterActivity and acting as
 * the listener for its crew panel, map, status views, chat views and dialogs. It keeps references
 * to those views and an animator, plus a container for pending asynchronous work. When the chat
 * click arrives, it asks the shared OrderController to finish the order. The result passes through
 * a chain whose success branch calls onFinishOrderSent and whose failure branch calls
 * onFinishOrderError, and the returned handle is stored in that container.
 */
package com.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.CrewSheetAnimator;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.PanelAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimation;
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
import com.zenrenix.taxophone.view.view.select_crew.BottomChatView;
import com.zenrenix.taxophone.view.view.select_crew.ChatBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusPanel;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import analytics.AnalyticsTracker;

import callbacks.OrderFinishCallbacks;

import core.AppComponent;

import crewtypes.CrewTypeManager;

import debug.DebugSettings;

import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import dialogs.OrderAbortedDialog;
import app.dialog.RoadEventCreateDialog;

import features.FeatureFlags;

import java.util.List;

import location.LocationManager;

import models.AnimatingState;
import models.CrewState;
import models.MapMarker;
import models.MarkersDisplayingType;
import models.OrderState;

import ordermodes.OrderMode;

import app.order.OrderController;

import payment.checkout.PaymentCoordinator;

import sessions.OrderSessionManager;

import settings.AppSettings;

import timezones.TimeProvider;

/**
 * Each implemented interface lets this activity instance itself be registered as the callback for
 * the matching view or dialog, so their events all arrive as methods of this class.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewPanelView.CrewPanelListener,
        OrderContentView.OrderContentListener, AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener, ChatViewDisplay.ChatViewDisplayListener, OrderStatusPanel.Listener,
        OrderStatusPanel.Callback, CardAuthDialog.CardAuthListener, RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener, ChatView.ChatViewListener, BottomChatView.BottomChatListener,
        OrderFinishCallbacks, ChatBackgroundView.ChatBackgroundListener, AuctionAmountView.AuctionListener,
        ViewAnimation.ViewAnimationListener, AccelerationDialog.AccelerationListener, CrewInfoView.CrewInfoListener {
    /**
     * These view and animator fields have no initializer and therefore start null; code that reads
     * them depends on their being assigned first.
     */
    private View bottomButton;
    private CrewSheetAnimator animationHelper;
    private FooterButtonView buttonLayout;
    private TouchImageView geoplanView;
    private OrderStatusView statusView;
    private OrderStatusPanel statusPanel;
    private ChatBackgroundView blackBackgroundView;
    private BottomChatView crewsMapController;
    /**
     * Final and created once per activity instance, so every handle added in onChatClicked goes
     * into the same container for the activity's lifetime.
     */
    private final tg.a_2 disposables = new tg.a_2();
    /**
     * Starts true for every new instance of the screen.
     */
    private boolean canSwipeUp = true;

    /**
     * The body does not open a chat: a click here starts an order-finish request through
     * OrderController instead.
     */
    @Override
    public void onChatClicked() {
        // The request comes from finishOrder, is passed through E and v with the values from ph
        // and sg, and is then given to C with two handlers; the error lambda casts its argument to
        // Throwable before handing it to onFinishOrderError.
        tg.b_2 disposable = OrderController.getInstance().finishOrder()
                .E(ph.a_2.b())
                .v(sg.a_2.a())
                .C(this::onFinishOrderSent, throwable -> onFinishOrderError((Throwable) throwable));
        // Each click calls finishOrder again and adds the new handle here, so two clicks yield two
        // separate finish requests, both tracked by the same container.
        this.disposables.a(disposable);
    }
}
