/*
 * Part of an Android activity class for the crew-selection screen of a taxi order. It keeps
 * references to the cancel panel, driver list, crews map panel and drag helper, and a previous and
 * a current crew-selection state. An auction request goes through the shared OrderController
 * singleton: work runs on the io scheduler and the result or error comes back on the main thread.
 * Cancel-order failures are shown to the user only while the screen is active, and they are always
 * sent to the error reporter.
 */
package com.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.AnimationStarter;
import com.zenrenix.taxophone.utils.animation_utils.DragHelper;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.CancelOrderPanel;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSearchView;
import com.zenrenix.taxophone.view.view.select_crew.CrewsMapPanel;
import com.zenrenix.taxophone.view.view.select_crew.DriverListView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import alerts.AlertDialogs;
import analytics.Analytics;
import callbacks.OrderFinishCallbacks;
import config.AppConfig;
import device.DeviceUtils;
import app.dialog.AccelerationDialog;
import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.OrderCostDialog;
import app.dialog.RoadEventCreateDialog;
import dialogs.RoadEventViewDialog;
import disposables.CompositeDisposable;
import disposables.Disposable;
import errors.ErrorReporter;
import flags.FeatureFlags;
import java.util.List;
import mainthread.AndroidSchedulers;
import models.ContainerState;
import models.CrewSelectionState;
import models.MapMarker;
import models.MarkersDisplayingType;
import models.OrderState;
import modes.OrderMode;
import observables.ObservableSource;
import app.order.OrderController;
import requirements.RequirementsManager;
import roadevents.RoadEventsManager;
import schedulers.Schedulers;
import screens.Screens;
import streams.Publisher;

/**
 * The activity implements listener interfaces from its views and dialogs, so it can be registered
 * as the callback target for each of them.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements
        CrewSearchView.Listener,
        OrderContentView.OrderContentListener,
        AbstractOrderMapView.MapListener,
        MapViewTouchableLayer.TouchListener,
        OrderStatusView.Listener,
        ChatViewDisplay.DisplayListener,
        CancelOrderPanel.Listener,
        CancelOrderPanel.StateListener,
        CardAuthDialog.CardAuthListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        ChatView.ChatViewListener,
        CrewsMapPanel.Listener,
        OrderFinishCallbacks,
        DriverListView.Listener,
        AuctionAmountView.AuctionListener,
        AnimationStarter.Listener,
        AccelerationDialog.AccelerationListener,
        CrewInfoView.Listener {
    private CancelOrderPanel cancelPanel;
    /**
     * Typed as a DriverListView even though the name refers to a background; code that uses it
     * must go by the DriverListView API.
     */
    private DriverListView blackBackgroundView;
    /**
     * The CrewsMapPanel for the map of crews; this activity is also its listener through
     * CrewsMapPanel.Listener.
     */
    private CrewsMapPanel crewsMapController;

    /**
     * A DragHelper instance, although the name refers to animation in general.
     */
    private DragHelper animationHelper;

    /**
     * Kept alongside currentCrewState so the state before the latest change is still available
     * once the current one is replaced.
     */
    private CrewSelectionState previousCrewState;
    private CrewSelectionState currentCrewState;

    /**
     * Subscribes to OrderController's auction request. The request runs on the io scheduler and
     * its callbacks run on the main thread, so both handlers can touch views. A success value is
     * cast to Boolean before it is passed on, and a failure is cast to Throwable. Both are handed
     * to helpers that also receive this activity.
     */
    private void requestAuction(AuctionRequestParam auctionRequestParam) {
        Disposable disposable = OrderController.getInstance().requestAuction(auctionRequestParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        given0 -> onAuctionRequestResult(this, (Boolean) given0),
                        given0 -> onAuctionRequestError(this, (Throwable) given0));
        // The subscription goes into the inherited disposables container, so clearing that
        // container cancels an auction request that is still pending.
        disposables.add(disposable);
    }

    private void onCancelOrderError(Throwable throwable) {
        // The snackbar is skipped when the screen is not active, so no UI is shown while the
        // activity is in the background.
        if (isScreenActive()) {
            showSnackbar(rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
        // The error is reported whether or not the snackbar was shown, because this call sits
        // outside the isScreenActive check.
        ErrorReporter.getInstance().report(throwable);
    }
}
