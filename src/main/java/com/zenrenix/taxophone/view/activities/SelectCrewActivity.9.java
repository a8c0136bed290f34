/*
 * Activity that receives callbacks from the crew search, order content, map, cancel, chat, bottom
 * panel, auction and animation components and from several dialogs. The members here cover its
 * shared error handling. handleError refreshes the panels and then reports the throwable. The
 * static logError only reports it. withErrorTimeout wraps a flow factory so that errors are
 * passed, together with this activity, to resumeOnTimeoutError.
 */
package com.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderResponseHolder;
import com.zenrenix.taxophone.provider.order_provider.internal.PreliminaryInfoValidator;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import com.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.ChatViewDisplay;
import com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.select_crew.BottomPanelView;
import com.zenrenix.taxophone.view.view.select_crew.CancelPanel;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.select_crew.CrewSearchPanel;
import app.dialog.InsufficientFundsDialog;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.OrderStatusView;

import df.DeviceUtils;
import df.ScreenUtils;

import payment.checkout.PaymentCoordinator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import qg.v_2;

import app.dialog.BlackListDialog;
import app.dialog.CardAuthDialog;
import app.dialog.RoadEventCreateDialog;

import va.AppSettings;

import yf.AddressType;
import yf.AnimatingState;
import yf.CrewOrderState;
import yf.CrewSelectionState;

import app.order.OrderController;

/**
 * Each implemented interface makes this one activity object the receiver for that component's or
 * dialog's callbacks, so all of those handlers run against the same instance fields below.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewSearchPanel.CrewSearchListener,
                                                OrderContentView.OrderContentListener,
                                                AbstractOrderMapView.MapListener,
                                                MapViewTouchableLayer.TouchListener,
                                                OrderStatusView.Listener,
                                                ChatViewDisplay.CompletionListener,
                                                CancelPanel.CancelListener,
                                                CancelPanel.CancelCallback,
                                                CardAuthDialog.CardAuthListener,
                                                RoadEventCreateDialog.RoadEventDialogListener,
                                                BlackListDialog.BlackListDialogListener,
                                                ChatView.ChatViewListener,
                                                InsufficientFundsDialog.FundsDialogListener,
                                                dg.OrderFinishCallbacks,
                                                BottomPanelView.Listener,
                                                AuctionAmountView.AuctionListener,
                                                AnimationCallbacks.AnimationListener,
                                                app.dialog.AccelerationDialog.AccelerationListener, CrewInfoView.Listener
{

    // Final and created with the activity, so this one instance is kept for the activity's whole
    // life and can't be swapped for another.
    private final tg.a_2 disposables = new tg.a_2();
    private CrewSearchPanel crewPanel;

    private CrewSelectionState currentCrewState;

    private CancelPanel cancelPanel;

    private BottomPanelView blackBackgroundView;
    // Declared with a package-qualified type and, like the other fields apart from disposables,
    // starts as null until code assigns it.
    private nf.OrderCreationMode orderMode;

    private AnimationHelper animationHelper;
    private ff.AnimationQueue animationQueueRunner;


    // Calls refreshAllPanels before reporting, so the panels are refreshed first. The throwable
    // then goes to the shared ErrorReporter instance. The error itself is not inspected, so every
    // failure gets the same treatment.
    private void handleError(Throwable error) {
        refreshAllPanels();
        pb.ErrorReporter.getInstance().logError(error);
    }

    // The null check makes this a no-op when overlayView has not been set. GONE also removes the
    // view from layout, whereas INVISIBLE would keep its space.
    private void hideOverlayView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }


    // Static and free of activity state, so it can be used wherever only reporting is wanted, with
    // no panel refresh, unlike handleError.
    private static void logError(Throwable e) {
        pb.ErrorReporter.getInstance().logError(e);
    }

    // The lambda casts the incoming error to Throwable and hands it, with this activity, to
    // resumeOnTimeoutError. The second call in the chain is given 3000 milliseconds, which is
    // three seconds. The result of both calls is returned, so callers get the wrapped chain and
    // not flowFactory itself.
    private ek.a_2 withErrorTimeout(qg.f_2 flowFactory) {
        return flowFactory.E(error -> resumeOnTimeoutError(this, (Throwable) error))
                .p(3000L, TimeUnit.MILLISECONDS);
    }
}
