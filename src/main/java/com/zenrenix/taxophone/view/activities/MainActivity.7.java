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
	 * Upper bound on dynamic address shortcuts published at once.
	 */
	private static final int MAX_SHORTCUTS = 5;

	private View badgeView;
	private AbstractOrderMapView mapFragment;
	private MainMenuView mainMenuView;
	private View bottomBarView;
	private TextView crewCountText;
	private View confirmView;
	private ConstraintLayout departurePanel;
	private PinView pinView;
	private boolean isRouteShown;
	private boolean isMapReady;
	private Handler centerHandler;
	private Runnable pendingRunnable;
	private boolean isLayoutReady;
	private int crewCount;

	private final tg.a_2 disposables = new tg.a_2();

	private boolean cityUpdateNeeded = true;

	private final b_2 crewTypeRelay = b_2.n0();

	/**
	 * Map movement selects the departure only on the empty or pre-screen menu states. Any other
	 * state, including a missing menu, selects the arrival.
	 */
	private void updateAddressTypeToSelect() {
		if (mainMenuView != null && (mainMenuView.getDisplayingType() == DisplayingType.NOTHING_SELECTED
				|| mainMenuView.getDisplayingType() == DisplayingType.PRE_SCREEN)) {
			if (mapFragment != null) {
				mapFragment.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
			}
		} else {
			if (mapFragment != null) {
				mapFragment.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
			}
		}
	}

	private void refreshMapIfReady() {
		if (mapFragment != null && isMapReady) {
			mapFragment.updateDepartureMarker();
			mapFragment.refresh();
		}
	}

	private LocationActivity.LocationListener createCityLocationListener() {
		return this::onLocationUpdate;
	}

	/**
	 * When authorization is required, the auth screen opens if the user is logged out or
	 * registration is incomplete, and true is returned only if neither holds. Otherwise only the
	 * login state is returned and nothing is opened.
	 */
	private boolean checkAuthorized(Boolean value) {
		boolean loggedIn = AppSettings.getInstance().isLoggedIn();
		if (isAuthRequired()) {
			boolean registrationIncomplete = AppSettings.getInstance().isRegistrationIncomplete();
			if (!loggedIn || registrationIncomplete) {
				AuthActivity.start(this, true);
			}
			return loggedIn && !registrationIncomplete;
		}
		return loggedIn;
	}

	private void updateDeparturePanelOffset() {
		LinkAnimations.animateOffset(departurePanel, computeCrewTypeHeight());
	}

	/**
	 * Only the first suggestion is used. An empty list or a null first entry yields a
	 * coordinate-only address from the geocoded position. Elements must be SuggestedAddress or the
	 * casts throw.
	 */
	private static AddressBeforeCreating createAddressFromSuggestions(GeoPosition position, List list) {
		if (!list.isEmpty() && list.get(0) != null) {
			SuggestedAddress address = (SuggestedAddress) list.get(0);
			// A suggestion without its own coordinates takes the geocoded position, so the created
			// address always carries a point.
			if (address != null && !address.withCoordinates()) {
				address.setLatitude(position.getLatitude());
				address.setLongitude(position.getLongitude());
			}
		}
		if (!list.isEmpty() && list.get(0) != null) {
			SuggestedAddress address = (SuggestedAddress) list.get(0);
			if (address != null && !address.withCoordinates()) {
				address.setLatitude(position.getLatitude());
				address.setLongitude(position.getLongitude());
			}
		}
		AddressBeforeCreating addressBeforeCreating;
		if (!list.isEmpty() && list.get(0) != null) {
			addressBeforeCreating = new AddressBeforeCreating((SuggestedAddress) list.get(0), "map");
		} else {
			addressBeforeCreating = new AddressBeforeCreatingByCoordinate(new MapGeoPosition(position.getLatitude(),
					position.getLongitude()));
		}
		// The geocode start time is copied in both branches. The city is set only when a
		// suggestion exists.
		addressBeforeCreating.setGeocodeStartTime(position.getGeocodeStartTime());
		if (!list.isEmpty() && list.get(0) != null) {
			addressBeforeCreating.setCity(((SuggestedAddress) list.get(0)).getCity());
		}
		return addressBeforeCreating;
	}

	private void ensureDisplayingType() {
		if (mainMenuView != null && mainMenuView.getDisplayingType() == null && !isOrdersEnabled()) {
			mainMenuView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
		}
	}

	private void updateRequirementsView() {
		bottomBarView.setVisibility(hasActiveOrder() ? View.VISIBLE : View.GONE);
		int orderList = calculateBottomOffset();
		updateCountText(orderList, crewCountText);
	}

	private void updateMapForAddressType(AddressType addressType) {
		MapGeoPosition[] pos = OrderController.getInstance().getTrack2();
		if (mapFragment != null) {
			if (pos != null && pos.length > 0)
				mapFragment.updateRouteByCrewGroup();
			else
				mapFragment.moveToSelectedAddress(addressType);
		}
	}

	private LocationActivity.LocationListener createDepartureLocationListener() {
		return this::onDepartureLocationFound;
	}

	private static n_2 createTrueObservable(Boolean isNowOrder) {
		return OrderController.getInstance()
				.loadOrders()
				.L(Boolean.TRUE)
				.F();
	}

	private void updateMainMenuState() {
		if (mainMenuView != null) {
			mainMenuView.updateState();
		}
	}

	private AddressBeforeCreating finalizeCreatingPosition(GeoPosition position, AddressBeforeCreating addressBeforeCreating) {
		// Addresses obtained from the map take the exact geocoded position. getObtainedFrom must
		// not be null here.
		if (addressBeforeCreating.getObtainedFrom().equals("map")) {
			addressBeforeCreating.setLatitude(position.getLatitude());
			addressBeforeCreating.setLongitude(position.getLongitude());
		}
		// Geocoding from the current and map positions is switched off once a position is final,
		// and loading is ended before the address is returned.
		OrderController.getInstance().setMultiOrder(false);
		if (mapFragment != null) {
			mapFragment.setCanGeocodeFromCurrentPosition(false);
			mapFragment.setCanGeocodeFromMapPosition(false);
		}
		onLoadingFinished();
		return addressBeforeCreating;
	}

	/**
	 * The current city's circle centre takes priority. The last known location is the fallback,
	 * and the map stays put when neither exists.
	 */
	private void moveToCityCenter(boolean value) {
		CityInfo cityInfo = VtmGroupManager.getInstance().getCurrentCity();
		if (cityInfo != null && cityInfo.getCityCircle() != null && cityInfo.getCityCircle().centerExists()) {
			moveMapTo(new MapGeoPosition(cityInfo.getCityCircle().getLatitude(), cityInfo.getCityCircle().getLongitude()));
			return;
		}
		MapGeoPosition position = LocationManager.getInstance().getLastPosition();
		if (position != null) {
			moveMapTo(position);
		}
	}

	private void updatePinVisibility() {
		// With no crew types the pin is always hidden.
		if (CrewTypeManager.getInstance().isEmpty()) {
			pinView.setVisibility(View.GONE);
			return;
		}
		if (pinView != null) {
			pinView.setGuestMode(!AppSettings.getInstance().isLoggedIn());
			// Special transport always shows the pin. In address pin mode it is shown only once a
			// departure exists, geocoding is enabled and crew types are present, and it is hidden
			// while no departure is set.
			if (JaldaToController.getInstance().isActive()) {
				LinkAnimations.animateVisibility(pinView, true, null);
			} else if (isAddressPinMode()) {
				if (OrderController.getInstance().hasDepartureAddress()) {
					if (pinView.getVisibility() != View.VISIBLE && GeocodingService.getInstance().isEnabled()
							&& !CrewTypeManager.getInstance().isEmpty()) {
						LinkAnimations.animateVisibility(pinView, true, null);
					}
				} else if (pinView.getVisibility() == View.VISIBLE) {
					LinkAnimations.animateVisibility(pinView, false, null);
				}
			} else {
				LinkAnimations.animateVisibility(pinView, true, null);
			}
		}
	}

	private void subscribeMapMoveDebounce() {
		tg.b_2 disposable = crewTypeRelay
				.p(750L, TimeUnit.MILLISECONDS)
				.e0(ph.a_2.b())
				.W(sg.a_2.a())
				.a0(showPin -> moveToCityCenter((Boolean) showPin));
		disposables.a(disposable);
	}

	/**
	 * Special-transport selections are counted only when special transport is selected. For
	 * example, 2 requirements plus 3 selections gives 5.
	 */
	private int calculateBottomOffset() {
		return OrderController.getInstance().getRequirementsCount()
				+ (isJaldaToSelected() ? JaldaToController.getInstance().getSelectedCount() : 0);
	}

	private void applyShortcuts(List shortcuts, ShortcutManager manager, List addresses) {
		if (addresses != null && !addresses.isEmpty()) {
			CityInfo cityInfo = VtmGroupManager.getInstance().getCurrentCity();
			List sortedAddresses = SavedAddressesProvider.getInstance().getSortedAddresses(addresses, cityInfo);
			Collections.sort(sortedAddresses, new HistoryAddress.SortComparator());
			// Shortcuts already in the supplied list count toward MAX_SHORTCUTS. Addresses without
			// a name are skipped, and each id must be non-null because it is unboxed for the
			// intent.
			for (HistoryAddress address : (List<HistoryAddress>) sortedAddresses) {
				String name = address.getName();
				if (name != null && !name.isEmpty() && shortcuts.size() < MAX_SHORTCUTS) {
					shortcuts.add(new ShortcutInfo.Builder(this, "" + address.getId()).setShortLabel(name)
							.setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
							.setIntent(createAddressShortcutIntent(address.getId().intValue())).build());
				}
			}
			// All dynamic shortcuts are replaced as a set. A null or empty address list only
			// clears them.
			manager.removeAllDynamicShortcuts();
			manager.setDynamicShortcuts(shortcuts);
		} else {
			manager.removeAllDynamicShortcuts();
		}
	}

	private void hidePinIfNeeded() {
		if (!OrderController.getInstance().hasDepartureAddress()) {
			LinkAnimations.animateVisibility(pinView, false, null);
		}
		updatePinVisibilityState();
	}

	private void applyDepartureAddress(AddressBeforeCreating addressBeforeCreating) {
		CityInfo cityInfo = LocationManager.getInstance().findCity(addressBeforeCreating, true);
		if (cityInfo != null) {
			onCityChanged(cityInfo);
		}
		OrderController.getInstance().cancelGeocoding();
		OrderController.getInstance().setPendingAddress(null);
		OrderController.getInstance().setDepartureAddress(addressBeforeCreating);
		GeocodingService.getInstance().setGeocoding(false);
		refreshRoute();
		refreshOrderCost();
		if (mainMenuView != null) {
			mainMenuView.refresh();
		}
		if (mapFragment != null) {
			mapFragment.refresh();
		}
		// Set again after each new departure, so the city is updated on the next pass.
		cityUpdateNeeded = true;
		refreshCrewTypes();
		updateConfirmButton();
	}

	private void refreshDepartureCity(boolean value) {
		DisplayingType displayingType = mainMenuView != null ? mainMenuView.getDisplayingType() : DisplayingType.NOTHING_SELECTED;
		OrderController.getInstance().cancelGeocoding();
		CityInfo currentCity = VtmGroupManager.getInstance().getCurrentCity();
		AddressBeforeCreating departure = OrderController.getInstance().getDepartureAddress();
		// The map is not moved back to the departure while an arrival is being picked from
		// suggestions, or when the departure is missing or empty.
		if (departure != null && !departure.isEmptyAddress() && displayingType != DisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED) {
			CityInfo departureCity = LocationManager.getInstance().findCity(departure, true);
			if (departureCity != null) {
				onCityChanged(departureCity);
			}
			if (mapFragment != null) {
				// cityChanged is false whenever either city is unknown, so the map is then moved
				// as within the same city.
				boolean cityChanged = departureCity != null && currentCity != null
						&& departureCity.getGeoObjectId() != currentCity.getGeoObjectId();
				mapFragment.moveToDeparture(cityChanged);
				mapFragment.updateDepartureMarker();
				mapFragment.refresh();
			}
		}
	}

	private void saveCityInfo(CityInfo cityInfo) {
		if (cityInfo != null) {
			VtmGroupManager.getInstance().setCurrentCity(cityInfo);
			VtmGroupManager.getInstance().saveCity(cityInfo);
			VtmGroupManager.getInstance().setCityConfirmed(true);
			VtmGroupManager.getInstance().notifyCityChanged(cityInfo);
		}
	}

	private void onVtmInfoLoaded(VtmInfo vtmInfo) {
		// Null info is ignored. Otherwise route, order and crew caches are cleared every time new
		// info arrives.
		if (vtmInfo != null) {
			reloadSettings();
			reloadCities();
			updateMenuItems();
			RouteManager.getInstance().clear();
			OrderCache.clear();
			CrewCache.clear();
			if (mainMenuView != null) {
				setupMainMenuListeners();
				mainMenuView.resetCrewTypes();
				updateMainMenuHeader();
				mainMenuView.setNeedToMeasureView(true);
				mainMenuView.refresh();
			}
			if (confirmView != null) {
				if (isConfirmViewVisible()) {
					confirmView.setVisibility(View.VISIBLE);
				} else {
					confirmView.setVisibility(View.GONE);
				}
			}
			if (departurePanel != null) {
				LinkAnimations.animateVisibility(departurePanel, true, null);
			}
			updateToolbar();
		}
	}

	// Runs the deferred action and passes the screen height to the menu once the first layout is done
	private void registerGlobalLayoutListener() {
		View content = findViewById(android.R.id.content);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so the deferred action and the screen height
				// are applied only once, on the first global layout.
				content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int height = content.getHeight();
				// The flag is set before the deferred action is posted. Any code that checks
				// isLayoutReady afterwards acts directly instead of deferring again.
				isLayoutReady = true;
				if (pendingRunnable != null) {
					// Posting runs the action after this layout pass rather than inside the
					// callback. The field is cleared so the same action is never posted twice.
					new Handler(Looper.getMainLooper()).post(pendingRunnable);
					pendingRunnable = null;
				}
				if (mainMenuView != null) {
					mainMenuView.setScreenHeight(height);
				}
			}
		});
	}

	private t_2 loadPreliminaryInfo() {
		// Callers always receive a value. An empty preliminary info stands in when cost
		// calculation is disabled or not needed.
		if (isCostCalculationDisabled()) {
			return t_2.q(new OrderPreliminaryInfo());
		}
		if (OrderController.getInstance().needsPreliminaryCost()) {
			return OrderController.getInstance().getPreliminaryInfo();
		}
		return t_2.q(new OrderPreliminaryInfo());
	}

	private void resetScreenState() {
		closeDialogs();
		hideProgress();
	}

	private void refreshPin() {
		pinView.refresh();
	}

	private static void onGeocodeError(Throwable throwable) {
		OrderController.getInstance().setPendingAddress(null);
		GeocodingService.getInstance().setGeocoding(false);
		ErrorReporter.getInstance().report(throwable);
		GeocodingService.getInstance().setGeocoding(false);
	}

	private void showPaymentOptions() {
		if (isLayoutReady) {
			if (mainMenuView != null) {
				// Acts as a toggle: it closes the payment options when they are already shown and
				// opens them otherwise.
				if (mainMenuView.getDisplayingType() == DisplayingType.SELECTING_PAYMENT_OPTIONS) {
					mainMenuView.closePaymentOptions();
				} else {
					mainMenuView.openStep(SelectionStep.SELECTING_PAYMENT_OPTIONS);
				}
			}
		} else {
			// Only one deferred action is held, so a later call made before the first layout
			// replaces an earlier one.
			pendingRunnable = this::openPaymentOptions;
		}
	}

	private void subscribeBadgeCount() {
		// Guests get no unread badge and no subscription.
		if (AppSettings.getInstance().isLoggedIn()) {
			o_2 counts = NewsSettings.getInstance().observeUnreadCount().p(500L, TimeUnit.MILLISECONDS).W(sg.a_2.a());
			wg.e_2 onCount = count -> onCountChanged(this, (Integer) count);
			ErrorReporter errorReporter = ErrorReporter.getInstance();
			tg.b_2 disposable = counts.b0(onCount, error -> errorReporter.report((Throwable) error));
			disposables.a(disposable);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

	private void updateShortcuts() {
		ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
		// Address shortcuts are offered only while ordering is allowed and special transport is
		// inactive; otherwise existing ones are removed.
		if (OrderController.getInstance().isOrderingAllowed() && !JaldaToController.getInstance().isActive()) {
			if (shortcutManager != null) {
				loadShortcuts();
			}
		} else if (shortcutManager != null) {
			shortcutManager.removeAllDynamicShortcuts();
		}
	}

	private boolean isConfirmViewVisible() {
		return OrderController.getInstance().isConfirmViewEnabled() && !isOrderInProgress()
				&& !CrewTypeManager.getInstance().isLoading();
	}

	// Index of the destination point that a route marker stands for
	private int getRoutePointIndex(MapMarker marker) {
		// Maps a route marker to a destination index and falls back to 0 when the marker, its tag
		// or a match is missing, or when the tag is any other value.
		int index = 0;
		if (marker != null) {
			Integer tag = marker.getTag();
			if (tag != null) {
				OrderController orderController = OrderController.getInstance();
				// Tag -101 resolves to the last destination when there are at least two. With 3
				// destination addresses this gives index 2; with 0 or 1 it stays 0.
				if (tag.intValue() == -101) {
					int destinationAddressesCount = orderController.getCurrentOrder().getDestinationAddressesCount();
					if (destinationAddressesCount >= 2) {
						index = destinationAddressesCount - 1;
					}
				} else if (tag.intValue() == -103) {
					// Tag -103 is matched by position against the intermediate addresses only,
					// skipping the first and last entries. The result is shifted down by one, so
					// for [departure, A, B, arrival] a marker at B gives i = 2 and returns 1.
					List<AddressBeforeCreating> addresses = orderController.getCurrentOrder().getAddresses();
					if (addresses != null && addresses.size() > 2) {
						int last = addresses.size() - 1;
						for (int i = 1; i < last; i++) {
							AddressBeforeCreating address = addresses.get(i);
							if (address != null
									&& GeoUtils.isSamePosition(new LatLng(address.getLatitude(), address.getLongitude()), marker.getPosition())) {
								return i - 1;
							}
						}
						return index;
					}
				}
			}
		}
		return index;
	}

	private void raisePin() {
		if (pinView != null && !pinView.isRaised()) {
			pinView.raise(false);
		}
	}

	private void lowerPin() {
		if (pinView != null && pinView.isRaised()) {
			// The pin itself is refreshed when the lowering finishes, while the map is refreshed
			// right away.
			pinView.lower(this::refreshPin);
			refreshMapIfReady();
		}
	}

	private void showGuidesIfNeeded() {
		if (NewsFeed.getInstance().hasGuides() && NewsFeed.getInstance().canShowGuides()) {
			// The lock is on the class, so launches of the guides screen are serialized across all
			// instances of this activity.
			synchronized (MainActivity.class) {
				if (mapFragment != null) {
					mapFragment.cancelOrderSubscription();
				}
				boolean finishCurrent = true;
				boolean useDrawerBehaviour = false;
				GuidesActivity.launch(this, finishCurrent, useDrawerBehaviour);
				AnalyticsTracker.getInstance().logGuidesShown();
			}
		}
	}

	private void reportError(Throwable throwable) {
		ErrorReporter.getInstance().report(throwable);
	}

	private void setupRequirementsBackground() {
		GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(this,
				R.drawable.requirements_count_background);
		if (background != null) {
			background.setColor(ContextCompat.getColor(this, R.color.accent));
			crewCountText.setBackground(background);
			crewCountText.postInvalidate();
		}
	}

	private boolean canUseGooglePay() {
		// Google Pay needs every one of these conditions; having bonus payment enabled rules it
		// out.
		return PaymentCoordinator.getInstance().getPaymentSettings().useGooglePay()
				&& !PaymentCoordinator.getInstance().getPaymentSettings().useBonus()
				&& !PaymentCoordinator.getInstance().isPaymentRestricted()
				&& OrderController.getInstance().isOrderingAllowed()
				&& OrderController.getInstance().isOnlinePaymentAllowed();
	}

	private CrewType getHiddenCrewType() {
		if (mainMenuView != null) {
			return mainMenuView.getSingleHiddenCrewType();
		}
		return null;
	}

	private static qg.p_2 requestByKey(MapConfig config, String key, Long ignored) {
		return config.request(key).G();
	}

	private void setupMainMenuChecks() {
		if (mainMenuView != null) {
			attachOrderChecks(mainMenuView);
		}
	}

	private void onRouteUpdated() {
		refreshCrewTypes();
		if (!RouteManager.getInstance().isRouteBuilt()) {
			isRouteShown = false;
			updateRoute();
		}
		updateRoute();
		updateRouteInfo();
	}

	private void showPreScreen() {
		if (mainMenuView != null) {
			mainMenuView.setDisplayingType(DisplayingType.PRE_SCREEN);
		}
		if (mapFragment != null) {
			AddressType addressType = AddressType.DEPARTURE;
			mapFragment.setAddressTypeToSelectByMoving(addressType);
			mapFragment.moveToSelectedAddress(addressType);
		}
		if (pinView != null) {
			pinView.setPoint(0);
		}
	}

	private boolean isPromoDialogAllowed() {
		// Guides take precedence over the promo dialog, and so does today's news for a logged-in
		// user with news enabled. After that, guests always qualify and logged-in users only until
		// the promo has been shown.
		if (NewsFeed.getInstance().hasGuides() && NewsFeed.getInstance().canShowGuides()) {
			return false;
		}
		if (NewsSettings.getInstance().isEnabled() && NewsFeed.getInstance().hasNewsFor(new Date())
				&& AppSettings.getInstance().isLoggedIn()) {
			return false;
		}
		return !AppSettings.getInstance().isLoggedIn() || !AppSettings.getInstance().isPromoShown();
	}

	private void hideProgress() {
		setProgressVisible(false);
	}

	private void applyReferralCode(AppSettings settings, String code, CodeResponse response) {
		// Any stored referral code is cleared before the new one is saved.
		settings.clearReferralCode();
		settings.setReferralCode(code);
		onReferralCodeApplied();
		AnalyticsTracker.getInstance().logEvent("on_open_link_referral_code", new Bundle());
		showPromoCodeResult(response.getKind());
	}

	private void handleMapPosition(MapGeoPosition position) {
		onMapPositionSelected(position);
	}

	private static void logError2(Throwable throwable) {
		ErrorReporter.getInstance().report(throwable);
	}

	private void showRequirementsSelection() {
		if (mainMenuView != null) {
			mainMenuView.setDisplayingType(DisplayingType.SELECTING_CREW_TYPE);
			mainMenuView.setDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
		}
		if (mapFragment != null) {
			AddressType addressType = AddressType.DEPARTURE;
			mapFragment.setAddressTypeToSelectByMoving(addressType);
			mapFragment.moveToSelectedAddress(addressType);
		}
		if (pinView != null) {
			pinView.setPoint(0);
		}
	}
}
