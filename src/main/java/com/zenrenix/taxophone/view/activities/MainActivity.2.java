/*
 * Part of the main screen activity, holding two private helpers that keep the map and menu in step
 * with the bottom panel. One resets the main menu's display. The other reacts to a new bottom
 * padding: it pads the map, refreshes its camera, and animates a bottom margin. That margin is the
 * padding plus an extra amount that depends on the order mode, any active order and crew-type
 * loading. Both helpers read the activity's shared mainMenuView and mapFragment fields and do
 * nothing while those are null.
 */
package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.w0_2;

import bb.GeocodingService;
import ca.AnalyticsTracker;
import app.jaldato.ActiveOrderManager;
import com.google.android.gms.wallet.PaymentData;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import dd.DistanceSettings;

import df.CollectionUtils;
import df.DeviceUtils;

import payment.checkout.PaymentCoordinator;

import eg.UiEvent;

import ek.Publisher;

import fa.ScreenNames;

import app.vtm.VtmGroupManager;

import ic.InvoiceSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ma.PromotionManager;

import pb.ErrorReporter;

import ph.Schedulers;

import qg.Completable;
import qg.Flowable;
import qg.Single;
import qg.n_2;

import ra.ClientInfoManager;

import app.map.MapSettings;

import app.dialog.BlackListDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import app.dialog.SelectCrewDialog;

import sg.AndroidSchedulers;

import tf.BaseMenuView;

import tg.CompositeDisposable;
import tg.Disposable;

import ua.CrewTypeManager;

import va.AppSettings;

import wc.DebugSettings;

import xc.RouteManager;

import yf.DisplayingType;

import app.order.OrderController;

/**
 * Main screen activity: the map, the order menu and the order creation flow.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        BaseMenuView, SelectCrewDialog.SelectCrewListener, PositionListener.ResultDialogListener, GpsStateChangeReceiver.GpsStateListener, CrewTypesSwitch.CrewTypesListener {

    private void resetMenuDisplay() {
        // The null check makes this a no-op when the menu view is absent.
        if (mainMenuView != null) mainMenuView.resetDisplay();
    }

    private void onBottomPaddingChanged(Integer padding) {
        // Only positive padding is applied, so a padding of zero or less leaves the map, camera
        // and margin untouched.
        if (mapFragment != null && padding.intValue() > 0) {
            mapFragment.setBottomPadding(padding);
            // The map recentres on the pin only while the map screen is visible, so the pin stays
            // above the new padded area.
            if (isMapScreenShown()) {
                mapFragment.moveToPin();
            }
            // The camera is refreshed even when the map screen is hidden, so the new padding takes
            // effect at once.
            mapFragment.refreshCamera();
            int margin;
            // Branches are checked in order: simplified mode with no active order and finished
            // crew-type loading wins before fast mode is considered. If crew types are still
            // loading, control falls to the next branch, which gives zero.
            if (OrderController.getInstance().isSimplifiedMode()
                    && !ActiveOrderManager.getInstance().hasActiveOrder()
                    && !CrewTypeManager.getInstance().isLoading()) {
                margin = (int) getResources().getDimension(R.dimen.extra_extra_extra_extra_large_margin);
            } else if (!OrderController.getInstance().isFastMode() || CrewTypeManager.getInstance().isLoading()
                    || !isMapScreenShown() || !isBottomPanelShown()) {
                // No extra margin unless fast mode is on, loading is done, and both the map screen
                // and the bottom panel are shown.
                margin = 0;
            } else {
                margin = (int) getResources().getDimension(R.dimen.location_button_margin);
            }
            // The animated margin is padding plus the chosen extra. For example, a padding of 300
            // with a 40 px dimension gives 340, and the zero branch gives 300.
            animateBottomMargin(padding.intValue() + margin);
            // The pin is shown only on the map screen with the pre-screen enabled. It is never
            // hidden here.
            if (isMapScreenShown() && OrderController.getInstance().isPreScreenEnabled()) {
                setPinVisible(true);
            }
        }
    }
}
