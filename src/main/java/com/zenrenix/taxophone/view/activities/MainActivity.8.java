/*
 * Part of the main activity that drives the menu's payment-options step, cancels a delayed action,
 * and passes bottom padding on to the map. The delayed action lives in a Handler and Runnable pair
 * held in fields; cancelling it clears both fields together. Padding from the menu reaches the map
 * only when the map fragment exists, the value is positive and the padding lock flag is off.
 */
package com.zenrenix.taxophone.view.activities;

import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import alerts.AlertDialogs;
import clients.ClientInfoManager;
import crews.CrewTypeManager;
import app.dialog.BlackListDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import app.dialog.SelectCrewDialog;
import geocoding.GeocodingService;
import math.MathUtils;
import menus.BaseMenuView;
import models.AddressType;
import models.DisplayingType;
import models.MapMarker;
import models.MarkersDisplayingType;
import models.SelectionStep;
import app.order.OrderController;
import routes.RouteManager;
import settings.AppSettings;
import app.jaldato.JaldaToController;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.utils.animation_utils.AnimationEndUtils;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectCrewTypeView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.MapFragment;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements listener interfaces for the menu, map, touch layer, dialogs, GPS state receiver and
 * crew-type switch, so callbacks from all of them arrive on this activity.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        MapFragment.MapListener,
        MapViewTouchableLayer.TouchListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        BaseMenuView,
        SelectCrewDialog.SelectCrewListener,
        PositionListener.ResultDialogListener,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.Listener {

    /**
     * Does nothing while the menu view is null, so an early call shows no payment step.
     */
    private void showPaymentOptions() {
        if (mainMenuView != null) {
            mainMenuView.showSelectionStep(SelectionStep.SELECTING_PAYMENT_OPTIONS);
        }
    }

    public void cancelDelayedAction() {
        // Both references must be set; if only one is non-null, nothing is removed and neither is
        // cleared.
        if (cancelHandler != null && cancelRunnable != null) {
            cancelHandler.removeCallbacks(cancelRunnable);
            // Clearing both fields makes a second call a no-op instead of removing callbacks
            // again.
            cancelHandler = null;
            cancelRunnable = null;
        }
    }

    @Override
    public void onBottomPaddingChanged(int padding) {
        // Zero or negative padding is ignored and the map keeps its last value; for example, 240
        // with the lock off sets bottom padding to 240 and then refreshes the map.
        if (mapFragment != null && padding > 0 && !isBottomPaddingLocked) {
            mapFragment.setBottomPadding(padding);
            mapFragment.refresh();
        }
    }
}
