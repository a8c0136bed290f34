/*
 * Declares an activity subclass that is the callback target for the listener interfaces of its
 * panels, map, touch layer, chat, dialogs, auction view and animations, so each of those
 * components reports back to one object. It keeps references to the map fragment, the crew
 * location view and the cancel panel, along with a detection state, a launch mode and one final
 * object of type tg.a_2 that is built with each instance.
 */
package com.zenrenix.taxophone.view.activities;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.OverlayAnimations;
import com.zenrenix.taxophone.utils.animation_utils.SheetAnimator;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.MapFragment;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.BlackBackgroundView;
import com.zenrenix.taxophone.view.view.select_crew.CancelOrderView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewLocationView;
import com.zenrenix.taxophone.view.view.select_crew.CrewPanelView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import crewtypes.CrewTypeManager;

import detection.Detector;

import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import display.ScreenUtils;

import drivers.DriverInfoProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;

import launch.LaunchMode;

import location.LocationManager;

import orderfinish.OrderFinishCallbacks;

import app.order.OrderController;

import payment.checkout.PaymentCoordinator;

import settings.AppSettings;

import app.map.presets.ThemeUtils;

import viewstate.AddressType;
import viewstate.ContainerState;
import viewstate.CrewListTab;
import viewstate.MarkersDisplayingType;

/**
 * Because the class implements these listener interfaces itself, the activity instance can be
 * passed wherever any of those listener types is expected. Removing an interface from this list
 * would stop any code that passes this activity as that listener from compiling.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewPanelView.Listener,
        OrderContentView.OrderContentListener, MapFragment.MapListener, MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener, ChatViewDisplay.Listener, CancelOrderView.Listener, CancelOrderView.ReasonListener,
        CardAuthDialog.Listener, RoadEventCreateDialog.Listener, BlackListDialog.Listener, ChatView.ChatViewListener,
        CrewLocationView.Listener, OrderFinishCallbacks, BlackBackgroundView.Listener,
        AuctionAmountView.AuctionListener, AnimationCallbacks.Listener, AccelerationDialog.AccelerationListener,
        CrewInfoView.Listener {

    /**
     * Has no initializer, so Java leaves it null until it is assigned. Code that reads it earlier
     * has to allow for null.
     */
    private MapFragment mapView;

    /**
     * Starts out null, because reference fields without an initializer default to null. It stays
     * null until a value is stored here.
     */
    private Detector.State detectionState;

    /**
     * The class also implements CrewLocationView.Listener. This view can therefore report back to
     * the same activity that holds this reference.
     */
    private CrewLocationView crewsMapController;

    /**
     * The class implements both CancelOrderView.Listener and CancelOrderView.ReasonListener. Both
     * kinds of callback from this panel can be delivered to this activity.
     */
    private CancelOrderView cancelPanel;

    /**
     * Starts out null, like the other uninitialized reference fields. It stays null until a launch
     * mode is stored here.
     */
    private LaunchMode orderMode;

    /**
     * Created as part of constructing each instance, so it is non-null in every method that runs
     * on that instance. Being final, the reference cannot be reassigned to a different object.
     */
    private final tg.a_2 disposables = new tg.a_2();
}
