/*
 * Part of the main screen activity, covering two clean-up steps that work on its shared fields.
 * One calls f() on the two pending request handles held in _crewsSubscription and
 * addressDisposable and clears both fields. The other returns mMainMenuView to a state with
 * nothing selected, redraws it and enables it again.
 */
package com.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import clientinfo.ClientInfoManager;
import collections.CollectionUtils;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import config.MapConfig;
import crewtypes.CrewTypeManager;
import app.dialog.BlackListDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import app.dialog.SelectCrewDialog;
import errors.ErrorReporter;
import menu.BaseMenuView;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import settings.AppSettings;
import app.jaldato.JaldaToController;
import state.AddressType;
import state.DisplayingType;
import app.vtm.VtmGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import qg.n_2;
import qg.v_2;

/**
 * The activity registers as the listener for the menu, map, touch layer, several dialogs, GPS
 * state changes and crew-type switching, so callbacks from all of these arrive on this one
 * instance and share its fields.
 */
public class MainActivity extends OrderChecksActivity implements
        MainMenuView.MainMenuListener, AbstractOrderMapView.MapListener, MapViewTouchableLayer.TouchListener,
        RoadEventCreateDialog.RoadEventDialogListener, BlackListDialog.BlackListDialogListener,
        BaseMenuView, SelectCrewDialog.SelectCrewListener,
        PositionListener.ResultDialogListener, GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.CrewTypesListener {

    /**
     * Each handle is checked for null before use, so the method may be called before any request
     * was made, or many times in a row, without failing.
     */
    private void disposePreliminaryRequests() {
        if (_crewsSubscription != null) {
            _crewsSubscription.f();
            // Clearing the field after f() means a repeated call skips this handle instead of
            // calling f() on it again.
            _crewsSubscription = null;
        }

        // This check is separate from the crews check, so either handle can be absent while the
        // other is still handled.
        if (addressDisposable != null) {
            addressDisposable.f();
            addressDisposable = null;
        }
    }

    /**
     * The displaying type is set before refresh(), so the redraw already runs with
     * NOTHING_SELECTED. The menu is re-enabled only after that, as the last step.
     */
    private void resetMainMenu() {
        mMainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        mMainMenuView.refresh();
        mMainMenuView.setMenuEnabled(true);
    }
}
