/*
 * Holds part of the main screen's activity: it picks where the preliminary order info comes from
 * and redraws the map pin. The activity is registered as the listener for the main menu, map,
 * touch layer, dialogs, order state, GPS state and crew-type switch, so their callbacks all arrive
 * in this one class. Cost info comes from the shared OrderController instance only when cost
 * calculation is enabled and the controller asks for it. Otherwise an empty info object is wrapped
 * and returned.
 */
package com.zenrenix.taxophone.view.activities;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import analytics.AnalyticsTracker;
import cache.CrewCache;
import cache.OrderCache;
import config.MapConfig;
import crew.CrewTypeManager;
import app.dialog.BlackListDialog;
import app.dialog.PositionListener;
import app.dialog.RoadEventCreateDialog;
import app.dialog.SelectCrewDialog;
import errors.ErrorReporter;
import geo.GeoUtils;
import geocoding.GeocodingService;
import listeners.OrderStateListener;
import location.LocationManager;
import mainmenu.AddressType;
import mainmenu.DisplayingType;
import mainmenu.MapMarker;
import mainmenu.SelectionStep;
import news.NewsFeed;
import notifications.NewsSettings;
import app.order.OrderController;
import payment.checkout.PaymentCoordinator;
import route.RouteManager;
import settings.AppSettings;
import app.jaldato.JaldaToController;
import app.vtm.VtmGroupManager;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.receivers.GpsStateChangeReceiver;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.guides.GuidesActivity;
import com.zenrenix.taxophone.utils.animation_utils.LinkAnimations;
import com.zenrenix.taxophone.view.activities.base.LocationActivity;
import com.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.map.maps.AbstractOrderMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import qg.n_2;
import qg.o_2;
import qg.t_2;

import qh.b_2;

/**
 * Builds on OrderChecksActivity and adds many listener roles, so any change to one of these
 * interfaces needs matching methods here.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuListener,
        AbstractOrderMapView.MapListener,
        MapViewTouchableLayer.TouchListener,
        RoadEventCreateDialog.RoadEventDialogListener,
        BlackListDialog.BlackListDialogListener,
        OrderStateListener,
        SelectCrewDialog.SelectCrewListener,
        PositionListener.ResultDialogListener,
        GpsStateChangeReceiver.GpsStateListener,
        CrewTypesSwitch.CrewTypesListener {

	/**
	 * Returns a t_2 in every branch. Two of the three paths wrap a freshly built, empty
	 * OrderPreliminaryInfo, so callers get the same shape of result whether or not a real cost was
	 * fetched.
	 */
	private t_2 loadPreliminaryInfo() {
		// This check comes first, so when cost calculation is off the OrderController is never
		// asked, not even whether a cost is needed.
		if (isCostCalculationDisabled()) {
			return t_2.q(new OrderPreliminaryInfo());
		}
		// The fetch goes to the controller only when it reports that a preliminary cost is needed.
		// For example, if calculation is enabled but needsPreliminaryCost returns false, the code
		// drops to the empty fallback below.
		if (OrderController.getInstance().needsPreliminaryCost()) {
			return OrderController.getInstance().getPreliminaryInfo();
		}
		// This is the default path when calculation is enabled but no cost is needed. It yields
		// the same empty info as the disabled case.
		return t_2.q(new OrderPreliminaryInfo());
	}

	/**
	 * Hands the redraw to pinView, so pinView must already be assigned before this runs, or the
	 * call fails with a NullPointerException.
	 */
	private void refreshPin() {
		pinView.refresh();
	}
}
