/*
 * Abstract base for the app's map views: it decides which markers, tracks and camera framing each
 * screen state shows, and leaves the provider-specific drawing (showMarkers, drawTrack,
 * moveCamera, setCameraPosition and the other abstract methods) to subclasses. onVisibilityUpdated
 * runs once isMapReady and markMapVisible both allow it; it calls updateMarkersForState and then
 * updateMapForCurrentState, each switching on markersDisplayingType and reading order, crew, route
 * and location state from shared singletons. Map positions pushed into positionSubject pass
 * through a debounced geocoding chain, and the resulting address is written into the uncreated
 * order, the saved-address selection or the order work copy, as displayType selects. initMapView
 * builds the chain only if setShouldUseGeocoding(true) was called first, and cleanup clears the
 * subscriptions it made.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import menu.BaseMenuView;
import base.RouteOverlay;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RoutePoint;
import com.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.routes_provider.models.Trip;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.view.MarkerView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import config.MapConfig;
import settings.AppSettings;
import crewtypes.CrewTypeManager;
import debug.DebugSettings;
import distance.DistanceSettings;
import favorites.FavoriteEditListener;
import geo.GeoUtils;
import geocoding.GeocodingService;
import history.HistoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import location.LocationManager;
import reporting.ErrorReporter;
import app.markers.AddressType;
import states.CrewListTab;
import mapmodels.InitiatingState;
import yf.MapMarker;
import markers.MapTrack;
import yf.MarkersDisplayingType;
import app.map.MapSettings;
import app.map.presets.AddressHolder;
import app.map.presets.CrewMarkerFactory;
import app.order.OrderController;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import routes.RouteManager;
import app.jaldato.JaldaToController;
import time.TimeProvider;
import df.CollectionUtils;
import utils.DateFormatUtils;
import df.DeviceUtils;
import df.DistanceCalculator;
import df.MathUtils;
import utils.ScreenUtils;
import app.vtm.VtmGroupManager;

public abstract class MapFragment extends BaseMenuView {
	/**
	 * One stateless LinearInterpolator instance is shared by every map view.
	 */
	protected static final TimeInterpolator linearInterpolator = new LinearInterpolator();
	/**
	 * Both paddings are read from dimension resources through TaxophoneApplication.instance() when
	 * this class is initialised, so the application object must exist before any map view class
	 * loads; the float dimension is truncated to whole pixels.
	 */
	public static final int standardMapPadding = (int) TaxophoneApplication.instance().getResources()
			.getDimension(R.dimen.standard_map_padding);
	public static final int longMapPadding = (int) TaxophoneApplication.instance().getResources()
			.getDimension(R.dimen.long_map_padding);
	/**
	 * One-shot flag: the order marker builders pass it to showMarkers as
	 * updateDefaultCameraPosition and reset it to false right after something was shown.
	 */
	protected boolean trackSelected;
	protected float fitZoomFactor;
	private int pinTopMargin;
	/**
	 * Built by subscribeToPositionChanges and subscribed only in subscribeOrderChanges; it stays
	 * null when geocoding is off, and subscribeOrderChanges then does nothing.
	 */
	private Observable geocodingObservable;
	protected Disposable routeSubscription;
	private Disposable orderSubscription;
	protected Disposable trackSubscription;
	protected Disposable routeAnimationSubscription;
	protected long lastRouteUpdateTime;
	/**
	 * Set when STOPS_BUSES_ADDRESSES switches into route mode and cleared when it switches out, so
	 * each switch forces exactly one default-camera refresh through showMarkers.
	 */
	private boolean crewsUpdatePending;
	private boolean touchedByUser;
	/**
	 * Which crew list getAvailableCrews reads. Several marker builders reset it to null, which
	 * getAvailableCrews turns into NEAREST on its next call.
	 */
	private CrewListTab selectedListTab;
	protected boolean canGeocodeFromCurrentPosition;
	protected boolean canGeocodeFromMapPosition;
	protected int bottomPadding;
	/**
	 * Works with currentRouteIndex in isRouteIndexReached, where an expected index of 0 counts as
	 * not set.
	 */
	protected int expectedRouteIndex;
	protected int currentRouteIndex;
	protected MapTrack trackDirect;
	protected MapTrack trackBack;
	protected MapTrack trackSuggested;
	/**
	 * When this track has animated positions, they win over any route track in
	 * getActiveTrackPositions, and setBalancedTrack then leaves the route's positions unbalanced.
	 */
	protected MapTrack trackOverride;
	protected MapTrack trackA;
	protected boolean mapVisible;
	protected MapTrack trackB;
	protected MapTrack trackDirect2;
	/**
	 * Stamp written by markGeocodeStartTime; a geocoded address carrying a different stamp is
	 * treated as stale in onGeocodedAddressSelected.
	 */
	protected long geocodeStartTime;
	/**
	 * Centre last computed by a camera-fitting method; those methods store the result of
	 * DistanceCalculator.getCenter even when it is null.
	 */
	protected LatLng lastCenter;
	protected boolean mapReady;
	private FavoriteEditListener favoriteEditListener;
	protected boolean needFitBounds;
	protected MapListener listener;
	protected Handler handler;
	protected int routeWidth;
	protected Runnable pendingRunnable;
	protected long lastTouchTime;
	/**
	 * Set by markMapVisible; onVisibilityUpdated does nothing until it is true.
	 */
	private boolean readyToDisplay;
	protected int trackColor;
	protected int trackColorLight;
	protected GestureDetector gestureDetector;
	/**
	 * 0 means not computed yet; getAnimTrackBackgroundColor fills it on first use.
	 */
	private int animTrackBackgroundColor;
	protected MotionEvent touchEvent;
	protected RouteOverlay routeOverlay;
	protected float zoomRatio;
	/**
	 * Receives geocoded addresses in the UPDATE_ORDER display type, and
	 * moveCameraToEditedOrderAddress reads its selected address.
	 */
	private UpdatedOrder updatedOrderWorkCopy;
	protected boolean cameraMoving;
	/**
	 * The 3-second crew refresh timer. It is null whenever no timer runs, and startPeriodicUpdates
	 * starts one only in that case.
	 */
	protected Disposable positionWatcherSubscription;
	private boolean stopEditedNow;
	protected int mapPaddingPx;
	/**
	 * When true, the ordered-crew camera methods leave the camera where the user put it.
	 */
	private boolean userInteracted;
	protected MapSettings.MapProvider mapType;
	/**
	 * Put back to false 1.5 s after scheduleHandlerCallback runs.
	 */
	protected boolean staleRequest;
	/**
	 * Chooses where onGeocodedAddressSelected writes the address: saved address, order work copy,
	 * or the uncreated order.
	 */
	protected DisplayType displayType;
	protected Handler delayHandler;
	/**
	 * Which address map moves edit. In the create-order flow, and in UPDATE_ORDER when a work copy
	 * exists, onGeocodedAddressSelected calls equals on it, so it must be set before a geocoded
	 * address arrives there.
	 */
	private AddressType addressSelectionType;
	protected Runnable delayedRunnable;
	protected Disposable addressSubscription;
	protected MapGeoPosition lastPosition;
	/**
	 * The screen state that both the marker switch and the camera switch dispatch on;
	 * setMarkersDisplayingType keeps the old value in previousMarkersDisplayingType.
	 */
	protected MarkersDisplayingType markersDisplayingType;
	/**
	 * Pending re-enable of marker clicks posted by scheduleDelayedUpdate; it and geocodingHandler
	 * are null when nothing is pending.
	 */
	private Runnable geocodingRunnable;
	protected MarkersDisplayingType previousMarkersDisplayingType;
	private Handler geocodingHandler;
	protected boolean shouldUseCoordinatesCorrection;
	/**
	 * Read only by initMapView, so it has to be set before that call.
	 */
	private boolean shouldUseGeocoding;
	/**
	 * Starts true; scheduleCameraReady sets it to true again 500 ms after being called.
	 */
	protected boolean cameraReady = true;
	protected final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
	protected MapGeoPosition mapInitialPosition = new MapGeoPosition();
	/**
	 * FIRST_INITIATING until the first layout, or the first updateMapForCurrentState call on a
	 * provider other than YANDEX; after that camera updates dispatch by display type.
	 */
	protected InitiatingState initiatingState = InitiatingState.FIRST_INITIATING;
	protected boolean userMovingMap = false;
	/**
	 * When false, the next applied geocoded address skips the camera update and flips this back to
	 * true, so it suppresses exactly one update.
	 */
	private boolean needToAnimateAfterGeocoding = true;
	/**
	 * Map positions to geocode; the chain built in subscribeToPositionChanges consumes them.
	 */
	protected PublishSubject positionSubject = PublishSubject.create();
	/**
	 * Carries tapped MapMarker objects to the subscription made in subscribeToMarkerClicks.
	 */
	protected PublishSubject addressSubject = PublishSubject.create();
	/**
	 * Holds the geocoding and marker-click subscriptions; cleanup clears it, which disposes them
	 * but lets new ones be added later.
	 */
	private final CompositeDisposable compositeSubscriptions = new CompositeDisposable();
	protected CompositeDisposable animatorSubscriptions = new CompositeDisposable();
	/**
	 * A copy-on-write list: clearMarkers iterates a snapshot, so adding animators during that loop
	 * does not throw ConcurrentModificationException.
	 */
	protected List animators = new CopyOnWriteArrayList<>();
	/**
	 * One-shot default-camera refresh for updateDestinationMarkers: set to true by the departure
	 * and ripple builders and by its setter, and cleared once a destination or ordered-crew update
	 * has shown markers.
	 */
	private boolean needToUpdateCrews = true;
	protected float lastTouchX = -1.0F;
	protected float lastTouchY = -1.0F;
	/**
	 * Checked first by fitCameraToRoute, fitCameraToOrderAddresses, fitCameraToStopsAndRoutes and
	 * moveCameraToCurrentAddress; enableRouteUpdates sets it back to true.
	 */
	protected boolean routeUpdatesEnabled = true;
	/**
	 * Gates marker clicks in onMarkerSelected: false for one second after a handled click, and set
	 * to true again by cancelGeocodingCallback or onGeocodingTimeout.
	 */
	private boolean geocodingAllowed = true;
	protected boolean pinVisible = true;
	protected boolean showPinOnMove = true;
	protected boolean needCheckAllPointsVisible = true;

	public MapFragment(Context context) {
		super(context);
	}

	/**
	 * Error end of the order subscription: reports the error and clears the GeocodingService flag
	 * so that later positions can pass canGeocode.
	 */
	public static void onSubscriptionError(Throwable throwable) {
		handleGeocodingError(throwable);
	}

	/**
	 * Gathers the route's distinct stops that have coordinates: first the direct-way stops, then
	 * the back-way stops, then the stops of each trip's direct and back route points. Duplicates
	 * are found with List.contains, so Stop.equals decides what counts as the same stop, and the
	 * first occurrence fixes the order. Null arrays, null stops and stops without coordinates are
	 * skipped, so an empty route gives an empty list.
	 */
	private List collectRouteStops(Route singleRoute) {
		List inMotionPointsToSet = new ArrayList<>();
		Stop[] directWayStops = singleRoute.getDirectWayStops();
		if (!CollectionUtils.isEmptyArray(directWayStops)) {
			for (Stop stopToCheck : directWayStops) {
				if (stopToCheck != null && stopToCheck.withCoordinates() && !inMotionPointsToSet.contains(stopToCheck)) {
					inMotionPointsToSet.add(stopToCheck);
				}
			}
		}
		Stop[] backWayStops = singleRoute.getBackWayStops();
		if (!CollectionUtils.isEmptyArray(backWayStops)) {
			for (Stop stopToCheck : backWayStops) {
				if (stopToCheck != null && stopToCheck.withCoordinates() && !inMotionPointsToSet.contains(stopToCheck)) {
					inMotionPointsToSet.add(stopToCheck);
				}
			}
		}
		// Each RoutePoint itself must be non-null; only a null stop inside it is skipped.
		Trip[] trips = singleRoute.getTrips();
		if (!CollectionUtils.isEmptyArray(trips)) {
			for (Trip trip : trips) {
				RoutePoint[] directWay = trip.getDirectWay();
				if (!CollectionUtils.isEmptyArray(directWay)) {
					for (RoutePoint routePoint : directWay) {
						Stop stopToCheck = routePoint.getStop();
						if (stopToCheck != null && stopToCheck.withCoordinates() && !inMotionPointsToSet.contains(stopToCheck)) {
							inMotionPointsToSet.add(stopToCheck);
						}
					}
				}
				// отрезок "обратно" маршрута
				RoutePoint[] backWay = trip.getBackWay();
				if (!CollectionUtils.isEmptyArray(backWay)) {
					for (RoutePoint routePoint : backWay) {
						Stop stopToCheck = routePoint.getStop();
						if (stopToCheck != null && stopToCheck.withCoordinates() && !inMotionPointsToSet.contains(stopToCheck)) {
							inMotionPointsToSet.add(stopToCheck);
						}
					}
				}
			}
		}
		return inMotionPointsToSet;
	}

	/**
	 * Static forwarders like this one let the lambdas of the Rx chains call private instance
	 * methods of a given map view.
	 */
	public static List filterSuggestionsFor(MapFragment mapFragment, MapGeoPosition position, ArrayList suggestions) {
		return mapFragment.filterSuggestedAddresses(position, suggestions);
	}

	/**
	 * Thins a track above 270 positions for drawing. When length/270 is at least 2, it keeps every
	 * round(ratio)-th position: 600 points give ratio 2.22, step 2, indices 0, 2, …, 598, so 300
	 * points. Between 1.1 and 2 it steps by (int)((ratio − 1) × 10): 400 points give ratio 1.48,
	 * step 4, and 100 points. With ratio 1.1 or less, 270 or fewer positions, or null, the same
	 * array comes back.
	 */
	private MapGeoPosition[] reducePositionCount(MapGeoPosition[] inputPositions) {
		if (inputPositions != null && inputPositions.length > 270) {
			int pointsSize = inputPositions.length;
			float ratio = pointsSize / 270.0F;
			if (ratio >= 2.0F) {
				int step = Math.round(ratio);
				ArrayList positionsToSet = new ArrayList<>(inputPositions.length);
				// The pos >= 0 test stops the loop if pos += step wraps past Integer.MAX_VALUE.
				for (int pos = 0; pos < pointsSize && pos >= 0; pos += step) {
					positionsToSet.add(inputPositions[pos]);
				}
				return (MapGeoPosition[]) positionsToSet.toArray(new MapGeoPosition[0]);
			}
			if (ratio > 1.1F) {
				ArrayList positionsToSet = new ArrayList<>(inputPositions.length);
				int offset = (int) ((ratio - 1.0F) * 10.0F);
				int pos = 0;
				// pos starts at 0 and jumps by offset whenever it is a multiple of offset, so this
				// keeps every offset-th index; 300 points give ratio 1.11 and offset 1, which
				// keeps every position.
				while (pos < pointsSize && pos >= 0) {
					positionsToSet.add(inputPositions[pos]);
					if (pos % offset == 0) {
						pos += offset;
						continue;
					}
					pos++;
				}
				inputPositions = (MapGeoPosition[]) positionsToSet.toArray(new MapGeoPosition[0]);
			}
		}
		return inputPositions;
	}

	public static void dispatchMarkerSelected(MapFragment mapFragment, MapMarker marker) {
		mapFragment.onMarkerSelected(marker);
	}

	/**
	 * Track colours come from the accent colour: a dark accent (brightness under 127) is used at
	 * alpha 40 of 255, a lighter one at 70, and trackColorLight is the same RGB with alpha 0.
	 */
	private void updateAccentColors() {
		if (BitmapUtils.getBrightness(ContextCompat.getColor(getContext(), R.color.accent)) < 127) {
			trackColor = ColorUtils.setAlphaComponent(getResources().getColor(R.color.accent), 40);
		} else {
			trackColor = ColorUtils.setAlphaComponent(getResources().getColor(R.color.accent), 70);
		}
		trackColorLight = ColorUtils.setAlphaComponent(trackColor, 0);
	}

	/**
	 * Splits long gaps: wherever the distance between neighbours, cut to an int, is more than
	 * twice averageDistance, their midpoint is inserted, and the whole pass repeats on the new
	 * list until nothing is split. With average 100 and one gap of 450, the first pass makes two
	 * of 225, the second four of about 112, and the third inserts nothing. Pairs with a null or
	 * coordinate-less side are left alone. Null or empty input, or an average of 0 or less,
	 * returns null.
	 */
	private List insertMidpoints(List positions, int averageDistance) {
		if (positions != null && !positions.isEmpty() && averageDistance > 0) {
			int positionsSize = positions.size();
			List positionsWithMids = new ArrayList<>((int) (positionsSize * 1.25));
			int index = 0;
			boolean midpointInserted = false;
			while (index < positionsSize) {
				MapGeoPosition leftPosition = (MapGeoPosition) positions.get(index);
				positionsWithMids.add(leftPosition);
				if (++index < positionsSize) {
					MapGeoPosition rightPosition = (MapGeoPosition) positions.get(index);
					if (leftPosition != null && leftPosition.withCoordinates() && rightPosition != null
							&& rightPosition.withCoordinates()) {
						LatLng leftLatLng = new LatLng(leftPosition.getLatitude(), leftPosition.getLongitude());
						LatLng rightLatLng = new LatLng(rightPosition.getLatitude(), rightPosition.getLongitude());
						// The distance is truncated to int before the division, so a 200.9 gap
						// against average 100 gives 2.0 and is not split.
						if ((double) (int) GeoUtils.distance(leftLatLng.latitude, leftLatLng.longitude,
								rightLatLng.latitude, rightLatLng.longitude) / averageDistance > 2.0) {
							positionsWithMids.add(DistanceCalculator.midpoint(leftLatLng.latitude, leftLatLng.longitude,
									rightLatLng.latitude, rightLatLng.longitude));
							midpointInserted = true;
						}
					}
				}
			}
			// Recursion depth grows with the longest gap: each pass halves every gap still more
			// than twice the average.
			if (midpointInserted) {
				return insertMidpoints(positionsWithMids, averageDistance);
			}
			return positionsWithMids;
		}
		return null;
	}

	/**
	 * True only when the active order has both a non-empty route to the release point and a
	 * non-empty route to the departure; setBalancedTrack then does not prepend the suggested
	 * crew's position.
	 */
	private boolean hasRouteToReleaseAndSource() {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		if (createdOrder != null) {
			MapGeoPosition[] routePos = createdOrder.getRouteToReleasePoint();
			MapGeoPosition[] routeSource = createdOrder.getRouteToSourceAddress();
			boolean hasRoutePos = routePos != null && routePos.length > 0;
			boolean hasRouteSource = routeSource != null && routeSource.length > 0;
			return hasRoutePos && hasRouteSource;
		}
		return false;
	}

	/**
	 * Only the marker's presence and the current display type matter: any non-null marker passes
	 * in the eight listed crew screens, and subscribeToMarkerClicks uses this to ignore taps
	 * everywhere else.
	 */
	private boolean isCrewsMarkerOfType(MapMarker marker) {
		return marker != null &&
				(markersDisplayingType.equals(MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)
						|| markersDisplayingType.equals(MarkersDisplayingType.MAIN_SCREEN_CREWS)
						|| markersDisplayingType.equals(MarkersDisplayingType.PRE_SCREEN_CREWS)
						|| markersDisplayingType.equals(MarkersDisplayingType.WORK_ADDRESS_WITH_ASSIGNED_TECH)
						|| markersDisplayingType.equals(MarkersDisplayingType.RIPPLE_ANIMATION)
						|| markersDisplayingType.equals(MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
						|| markersDisplayingType.equals(MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)
						|| markersDisplayingType.equals(MarkersDisplayingType.STOPS_BUSES_ADDRESSES));
	}

	/**
	 * Removes a pending re-enable posted by scheduleDelayedUpdate and enables marker clicks at
	 * once; geocodingAllowed becomes true even when nothing was pending.
	 */
	private void cancelGeocodingCallback() {
		if (geocodingRunnable != null && geocodingHandler != null) {
			geocodingHandler.removeCallbacks(geocodingRunnable);
			geocodingHandler = null;
			geocodingRunnable = null;
		}
		geocodingAllowed = true;
	}

	/**
	 * Drops null entries but keeps positions without coordinates. Null or empty input comes back
	 * as is, and so does an array holding only nulls, because an empty filtered list leaves
	 * positions untouched.
	 */
	private MapGeoPosition[] removeNullPositions(MapGeoPosition[] positions) {
		if (positions != null && positions.length > 0) {
			List<MapGeoPosition> positionsList = new ArrayList<>(Arrays.asList(positions));
			List<MapGeoPosition> filteredList = new ArrayList<>();
			for (MapGeoPosition position : positionsList) {
				if (position != null) {
					filteredList.add(position);
				}
			}
			if (!filteredList.isEmpty()) {
				positions = filteredList.toArray(new MapGeoPosition[filteredList.size()]);
			}
		}
		return positions;
	}

	/**
	 * Counts as waiting when there is no active order, or its state is null, "waiting_confirm" or
	 * "driver_refused"; only then does updateDepartureAddressMarkers highlight the selected crew.
	 */
	private boolean isOrderWaitingOrRefused() {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		if (createdOrder == null)
			return true;
		return createdOrder.getState() == null
				|| createdOrder.getState().equals("waiting_confirm")
				|| createdOrder.getState().equals("driver_refused");
	}

	/**
	 * Posts onGeocodingTimeout one second later on a Handler bound to the calling thread's Looper;
	 * the handler and runnable are kept in fields so cancelGeocodingCallback can remove the post.
	 */
	private void scheduleDelayedUpdate() {
		geocodingHandler = new Handler();
		Runnable runnable = geocodingRunnable = () -> onGeocodingTimeout();
		geocodingHandler.postDelayed(runnable, 1000L);
	}

	/**
	 * Builds the pipeline from map positions to geocoded addresses. Every position first reports
	 * geocoding start. Only positions passing canGeocode are sent to the listener, and chat
	 * screens are filtered out before geocodePosition runs. The subject is subscribed at once, on
	 * the subscribing thread: a position the map gives as it opens is not lost before that.
	 */
	private void subscribeToPositionChanges() {
		// debounce emits on RxJava's computation scheduler, which is why the chain returns to the
		// main thread before canGeocode and the listener run. getPinPosition is called once, here,
		// so an error outside geocodeSelectedPosition falls back to the pin position at build
		// time; onErrorReturn then emits that address and completes the stream.
		geocodingObservable = positionSubject
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(position -> dispatchGeocodingStart(this, (MapGeoPosition) position))
				.debounce(1000L, TimeUnit.MILLISECONDS)
				.filter(position -> canGeocode((MapGeoPosition) position)).observeOn(AndroidSchedulers.mainThread())
				.doOnNext(position -> dispatchPosition(this, (MapGeoPosition) position))
				.filter(position -> isOutsideChat(this, (MapGeoPosition) position))
				.flatMapSingle(position -> geocodePosition(this, (MapGeoPosition) position))
				.onErrorReturn(createGeocodeErrorHandler(getPinPosition()));
	}

	/**
	 * True as soon as two neighbouring entries differ by equals: [A, A, B] gives true at B, while
	 * [A, A], a single entry, an empty array or null give false. Only neighbours are compared, and
	 * a leading null is never compared with what follows it.
	 */
	private boolean hasDifferentPositions(MapGeoPosition[] dataPoints) {
		if (dataPoints != null && dataPoints.length > 1) {
			MapGeoPosition currentPosition = null;
			for (MapGeoPosition dataPoint : dataPoints) {
				if (currentPosition != null && !currentPosition.equals(dataPoint)) {
					return true;
				}
				currentPosition = dataPoint;
			}
		}
		return false;
	}

	/**
	 * The road events loaded around the map, as -105 markers, while they are shown (debug
	 * settings): wherever the drivers' debug positions are drawn, the road events are too.
	 */
	private void addRoadEventMarkers(List markers) {
		DebugSettings debugSettings = DebugSettings.getInstance();
		if (debugSettings.isRoadEventsEnabled() && debugSettings.isRoadEventsShown()) {
			markers.addAll(CrewMarkerFactory.createRoadEventMarkers(debugSettings.getRoadEvents(), getContext()));
		}
	}

	/**
	 * Marker set for a created order in the ripple state: departure, destination and intermediate
	 * stops (the last two only when the full route is not permitted and the departure has
	 * coordinates), crews on SelectCrewActivity, debug and road-event markers, flags at the
	 * combined orders' departures, and one track. Nothing is shown if the list stays empty, and
	 * trackSelected is consumed only when markers are shown.
	 */
	private void updateCreatedOrderMarkers() {
		CreatedOrder orderAfterCreating = OrderController.getInstance().getActiveOrder();
		AppSettings appSettings = AppSettings.getInstance();
		AddressAfterCreating sourceAddress = orderAfterCreating != null ? orderAfterCreating.getDepartureAddress() : null;
		AddressAfterCreating destAddress = orderAfterCreating != null ? orderAfterCreating.getDestinationAddress() : null;
		boolean isFullRoutePermitted = OrderController.getInstance().isFullRoutePermitted();
		List orderMarkers = new ArrayList<>();
		boolean hasDepartureAddress = sourceAddress != null && sourceAddress.withCoordinates();
		// A departure without coordinates is still drawn: setAddressToMapCenter moves the object
		// returned by copyFrom to the city centre or the map-settings centre.
		if (sourceAddress != null) {
			if (!sourceAddress.withCoordinates()) {
				sourceAddress = AddressAfterCreating.copyFrom(sourceAddress);
				setAddressToMapCenter(sourceAddress);
			}
			MapMarker departureMarker = CrewMarkerFactory.createAddressMarker(
					new AddressHolder(new AddressBeforeCreating(sourceAddress), 0), getContext());
			if (departureMarker != null) {
				orderMarkers.add(departureMarker);
			}
		}
		if (destAddress != null && destAddress.withCoordinates() && !isFullRoutePermitted && hasDepartureAddress) {
			MapMarker mapMarker = CrewMarkerFactory.createAddressMarker(
					new AddressHolder(new AddressBeforeCreating(destAddress), 1), getContext());
			if (mapMarker != null) {
				orderMarkers.add(mapMarker);
			}
		}
		if (orderAfterCreating != null && !isFullRoutePermitted && hasDepartureAddress) {
			// Stops are the addresses between the first and the last: five addresses give markers
			// for indices 1 to 3, three give index 1 only, two or fewer give none.
			List<AddressAfterCreating> addressAfterCreatingItems = orderAfterCreating.getAddresses();
			if (addressAfterCreatingItems != null && addressAfterCreatingItems.size() > 2) {
				int lastItemIndex = addressAfterCreatingItems.size() - 1;
				for (int i = 1; i < lastItemIndex; i++) {
					AddressAfterCreating addressAfterCreatingItem = addressAfterCreatingItems.get(i);
					if (addressAfterCreatingItem != null && addressAfterCreatingItem.withCoordinates()) {
						orderMarkers.add(CrewMarkerFactory.createAddressMarker(
								new AddressHolder(new AddressBeforeCreating(addressAfterCreatingItem), 2), getContext()));
					}
				}
			}
		}
		List availableCrews;
		// Other crews appear only on SelectCrewActivity with the crew list enabled, filtered by
		// getCrewGroupFromOrder; otherwise an empty list is added.
		if (getContext() instanceof SelectCrewActivity && OrderController.getInstance().isCrewListEnabled()) {
			int crewGroupId = getCrewGroupFromOrder();
			availableCrews = appSettings.filterCrews(appSettings.getCrews(), false, crewGroupId);
		} else {
			availableCrews = null;
		}
		List otherCrewMarkers = availableCrews != null
				? CrewMarkerFactory.createCrewMarkers(availableCrews, getContext()) : new ArrayList<>();
		List markersToSet = new ArrayList<>();
		markersToSet.addAll(orderMarkers);
		markersToSet.addAll(otherCrewMarkers);
		if (DebugSettings.getInstance().isEnabled()) {
			List debugPositions = DebugSettings.getInstance().getPositions();
			if (!debugPositions.isEmpty()) {
				List mapMarkers = CrewMarkerFactory.createDebugMarkers(debugPositions, getContext());
				if (!mapMarkers.isEmpty()) {
					markersToSet.addAll(mapMarkers);
				}
			}
		}
		addRoadEventMarkers(markersToSet);
		List<MapGeoPosition> secondSourceAddresses = null;
		if (orderAfterCreating != null) {
			secondSourceAddresses = orderAfterCreating.getCombinedOrderSourceAddressesPoints();
		}
		if (orderAfterCreating != null && orderAfterCreating.isPartOfCombined()
				&& !CollectionUtils.isEmpty(secondSourceAddresses)) {
			markersToSet.addAll(CrewMarkerFactory.createFlagMarkers(getContext(), secondSourceAddresses));
		}
		if (orderAfterCreating != null) {
			// With the full route permitted, the track is the combo track for a combined order or
			// concatenateRoutes otherwise, and the route to the release point is then put in front
			// of whichever was chosen when it is non-empty.
			if (isFullRoutePermitted) {
				MapGeoPosition[] routeWithDepartureOne;
				if (orderAfterCreating.isPartOfCombined()) {
					routeWithDepartureOne = orderAfterCreating.getRouteToCombinedComboTrack();
				} else {
					routeWithDepartureOne = concatenateRoutes(orderAfterCreating);
				}
				MapGeoPosition[] positionsBeforeDeparture = orderAfterCreating.getRouteToReleasePoint();
				if (routeWithDepartureOne != null && positionsBeforeDeparture != null && positionsBeforeDeparture.length > 0) {
					routeWithDepartureOne = (MapGeoPosition[]) CollectionUtils.concat(positionsBeforeDeparture,
							routeWithDepartureOne);
				}
				if (routeWithDepartureOne != null && routeWithDepartureOne.length > 1) {
					MapMarker fullTrack = CrewMarkerFactory.createTrack(routeWithDepartureOne, null, -107);
					// createTrack may return something that is not a MapTrack; setFullRoute is
					// then skipped but the marker is still added.
					if (fullTrack instanceof MapTrack) {
						((MapTrack) fullTrack).setFullRoute(true);
					}
					markersToSet.add(fullTrack);
				}
				CrewInfo suggestedCar = orderAfterCreating.getSuggestedCrew();
				if (suggestedCar != null && suggestedCar.withCoordinates()) {
					markersToSet.add(CrewMarkerFactory.createCrewMarker(suggestedCar, false, getContext()));
				}
			} else {
				MapGeoPosition[] fullOrderRoute = orderAfterCreating.getTrack();
				if (fullOrderRoute != null && fullOrderRoute.length > 1) {
					markersToSet.add(CrewMarkerFactory.createTrack(fullOrderRoute, null, -104));
				}
			}
		}
		if (!markersToSet.isEmpty()) {
			showMarkers(markersToSet, trackSelected);
			trackSelected = false;
		}
	}

	/**
	 * Uncreated-order counterpart of updateCreatedOrderMarkers: departure (moved to the centre
	 * when it lacks coordinates), destination and intermediate stops, crews on SelectCrewActivity,
	 * debug and road-event markers, and the preliminary route of the selected crew type when it
	 * has more than one point. Without an uncreated order nothing changes.
	 */
	private void updateUncreatedOrderMarkers() {
		OrderController orderController = OrderController.getInstance();
		AppSettings appSettings = AppSettings.getInstance();
		UncreatedOrder orderBeforeCreating = orderController.getUncreatedOrder();
		if (orderBeforeCreating != null) {
			AddressBeforeCreating sourceAddress = orderBeforeCreating.getDepartureAddress();
			AddressBeforeCreating destAddress = orderBeforeCreating.getDestinationAddress();
			List orderMarkers = new ArrayList<>();
			if (sourceAddress != null) {
				if (!sourceAddress.withCoordinates()) {
					// new makes a separate object, so moving it to the centre leaves the order's
					// own departure object unwritten.
					sourceAddress = new AddressBeforeCreating(sourceAddress);
					setAddressToMapCenter(sourceAddress);
				}
				MapMarker mapMarker = CrewMarkerFactory.createAddressMarker(new AddressHolder(sourceAddress, 0), getContext());
				if (mapMarker != null)
					orderMarkers.add(mapMarker);
			}
			if (destAddress != null && destAddress.withCoordinates()) {
				MapMarker mapMarker = CrewMarkerFactory.createAddressMarker(new AddressHolder(destAddress, 1), getContext());
				if (mapMarker != null)
					orderMarkers.add(mapMarker);
			}
			List<AddressBeforeCreating> addressesList = orderBeforeCreating.getAddresses();
			if (addressesList != null && addressesList.size() > 2) {
				int lastItemIndex = addressesList.size() - 1;
				for (int i = 1; i < lastItemIndex; i++) {
					AddressBeforeCreating addressBeforeCreatingItem = addressesList.get(i);
					if (addressBeforeCreatingItem != null && addressBeforeCreatingItem.withCoordinates()) {
						orderMarkers.add(CrewMarkerFactory.createAddressMarker(
								new AddressHolder(addressBeforeCreatingItem, 2), getContext()));
					}
				}
			}
			List availableCrewsAsList;
			if (getContext() instanceof SelectCrewActivity && OrderController.getInstance().isCrewListEnabled()) {
				int crewGroupId = getCrewGroupFromOrder();
				availableCrewsAsList = appSettings.filterCrews(appSettings.getCrews(), false, crewGroupId);
			} else {
				availableCrewsAsList = null;
			}
			List crewMarkerList = availableCrewsAsList != null
					? CrewMarkerFactory.createCrewMarkers(availableCrewsAsList, getContext()) : new ArrayList<>();
			List mapMarkerList = new ArrayList<>();
			mapMarkerList.addAll(orderMarkers);
			mapMarkerList.addAll(crewMarkerList);
			if (DebugSettings.getInstance().isEnabled()) {
				List debugPositions = DebugSettings.getInstance().getPositions();
				if (!debugPositions.isEmpty()) {
					List mapMarkers = CrewMarkerFactory.createDebugMarkers(debugPositions, getContext());
					if (!mapMarkers.isEmpty())
						mapMarkerList.addAll(mapMarkers);
				}
			}
			addRoadEventMarkers(mapMarkerList);
			OrderPreliminaryInfo orderPreliminaryInfo = orderController.getPreliminaryInfo();
			if (orderPreliminaryInfo != null) {
				MapGeoPosition[] fullOrderRoute = orderPreliminaryInfo
						.getRouteByCrewGroup(CrewTypeManager.getInstance().getSelectedCrewType());
				if (fullOrderRoute != null && fullOrderRoute.length > 1) {
					mapMarkerList.add(CrewMarkerFactory.createTrack(fullOrderRoute, null, -104));
				}
			}
			if (!mapMarkerList.isEmpty()) {
				showMarkers(mapMarkerList, trackSelected);
				trackSelected = false;
			}
		}
	}

	/**
	 * Compares DistanceCalculator.distanceKm from the address to each position; a tie counts as
	 * the first not being closer.
	 */
	private boolean isFirstCloser(Address address, MapGeoPosition position1, MapGeoPosition position2) {
		return DistanceCalculator.distanceKm(address.getLatitude(), address.getLongitude(), position1.getLatitude(),
				position1.getLongitude())
				< DistanceCalculator.distanceKm(address.getLatitude(), address.getLongitude(), position2.getLatitude(),
				position2.getLongitude());
	}

	/**
	 * Marker set for STOPS_BUSES_ADDRESSES outside route mode: order addresses, the shown selected
	 * crew, bus markers for all crews, the device location when both coordinates are non-zero,
	 * debug and road-event markers, and the selected route's stops and coloured line. Running
	 * animations are cancelled before the new set is shown.
	 */
	private void updateStopsAndRouteMarkers() {
		selectedListTab = null;
		List availableCrewsAsList = AppSettings.getInstance().getCrews();
		List<AddressHolder> addresses = getAddresses();
		boolean isAddressesNearbyTabSelected = CrewTypeManager.getInstance().isNearbyTabSelected();
		CrewInfo assignedCar = OrderController.getInstance().getUncreatedOrder().getSelectedCrew();
		boolean isCarAssigned = OrderController.getInstance().isSelectedCrewShown();
		Location deviceLocation = LocationManager.getInstance().getLastLocation();
		List mapMarkersList = CrewMarkerFactory.createMarkers(null, addresses, !isCarAssigned ? null : assignedCar,
				MapSettings.getInstance().isRadiusVisible(true), getContext());
		List stopMarkersList = CrewMarkerFactory.createBusMarkers(availableCrewsAsList, getContext());
		if (!CollectionUtils.isEmpty(stopMarkersList)) {
			mapMarkersList.addAll(stopMarkersList);
		}
		if (deviceLocation != null && deviceLocation.getLongitude() != 0.0 && deviceLocation.getLatitude() != 0.0) {
			MapMarker locationMarker = createLocationMarker(deviceLocation);
			if (locationMarker != null) {
				mapMarkersList.add(locationMarker);
			}
		}
		if (DebugSettings.getInstance().isEnabled()) {
			List debugPositions = DebugSettings.getInstance().getPositions();
			if (!debugPositions.isEmpty()) {
				List mapMarkers = CrewMarkerFactory.createDebugMarkers(debugPositions, getContext());
				if (!mapMarkers.isEmpty()) {
					mapMarkersList.addAll(mapMarkers);
				}
			}
		}
		addRoadEventMarkers(mapMarkersList);
		Route route = RouteManager.getInstance().getSelectedRoute();
		if (route != null) {
			List routeStops = collectRouteStops(route);
			if (!routeStops.isEmpty()) {
				List routePoints = CrewMarkerFactory.createStopMarkers(getContext(), routeStops, false);
				if (!routePoints.isEmpty()) {
					mapMarkersList.addAll(routePoints);
				}
			}
			MapGeoPosition[] routePoints = removeEmptyPositions(route.getCoordinates());
			if (!CollectionUtils.isEmptyArray(routePoints)) {
				MapMarker raceTrack = CrewMarkerFactory.createTrack(routePoints, route.getColor(), -109);
				// The cast is unchecked, so a non-MapTrack result is reported here and the marker
				// is still added, just without a route id.
				try {
					((MapTrack) raceTrack).setRouteId(route.getId());
				} catch (ClassCastException e) {
					ErrorReporter.getInstance().report(e);
				}
				mapMarkersList.add(raceTrack);
			}
		}
		// Leaving route mode after updateStopsRouteMarkers set crewsUpdatePending forces one
		// camera refresh: the flag is cleared and showMarkers receives true.
		if (!RouteManager.getInstance().isRouteMode() && crewsUpdatePending) {
			crewsUpdatePending = false;
			isAddressesNearbyTabSelected = true;
		}
		clearMarkers();
		showMarkers(mapMarkersList, isAddressesNearbyTabSelected);
		updateRouteVisibility(true);
		// A nearby-tab request is one-shot: once passed to showMarkers, the flag is reset in
		// CrewTypeManager.
		if (isAddressesNearbyTabSelected) {
			CrewTypeManager.getInstance().setNearbyTabSelected(false);
		}
	}

	/**
	 * Chat shows only the device location, when one is known; running animations are cancelled and
	 * showMarkers is asked to refresh the default camera position.
	 */
	private void updateChatMarkers() {
		List eventMarkers = new ArrayList<>();
		Location location = LocationManager.getInstance().getLastLocation();
		if (location != null) {
			MapMarker mapMarker = createLocationMarker(location);
			if (mapMarker != null) {
				eventMarkers.add(mapMarker);
			}
		}
		clearMarkers();
		showMarkers(eventMarkers, true);
	}

	/**
	 * Tells the listener that a new position is on its way to geocoding. The geocoding flag is set
	 * only when the request starts (geocodeSelectedPosition), so the debounced position can pass
	 * canGeocode.
	 */
	private void startGeocoding(MapGeoPosition position) {
		ErrorReporter.getInstance().logEvent(getClass(), "geocoding");
		if (listener != null) {
			listener.onGeocodingStarted();
		}
	}

	/**
	 * The position is not used. The gate is only whether GeocodingService still reports a geocode
	 * in progress. geocodeSelectedPosition sets that flag, and markGeocodingDone or
	 * handleGeocodingError clears it, so one failed request does not block later positions.
	 */
	private static boolean isGeocodingAllowed(MapGeoPosition position) {
		return !GeocodingService.getInstance().isGeocoding();
	}

	/**
	 * Marker set for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS: the departure (created order's, else
	 * the uncreated one), crews of the selected list tab when the crew list is on and no crew is
	 * tied to the order, the assigned crew, the release point, combined-order flags, and a route
	 * to arrival in one case below. It arms needToUpdateCrews and stops the 3-second crew refresh
	 * at the end.
	 */
	private void updateDepartureAddressMarkers() {
		needToUpdateCrews = true;
		OrderController orderController = OrderController.getInstance();
		CreatedOrder orderAfterCreating = orderController.getActiveOrder();
		List<MapGeoPosition> secondSourceAddresses = null;
		AddressAfterCreating address = orderAfterCreating != null ? orderAfterCreating.getDepartureAddress() : null;
		// A prior order that already has an assigned crew counts as ordered by map and gets no
		// crew list.
		boolean isOrderedByMap = orderAfterCreating != null && orderAfterCreating.isPrior()
				&& orderAfterCreating.getAssignedCrew() != null;
		List<CrewInfo> carList;
		if (OrderController.getInstance().isCrewListEnabled() && !isOrderedByMap
				&& (orderAfterCreating == null || !orderAfterCreating.isCrewAssigned())) {
			carList = getAvailableCrews();
		} else {
			carList = null;
		}
		List orderMarkers = new ArrayList<>();
		// showMarkers receives null with true before the new list is built; the real list follows
		// at the end of this method.
		showMarkers(null, true);
		MapMarker mapMarker;
		if (address == null) {
			AddressBeforeCreating departureAddress = orderController.getDepartureAddress();
			if (departureAddress != null) {
				mapMarker = new MapMarker(departureAddress, true, getContext());
			} else {
				mapMarker = null;
			}
		} else {
			mapMarker = new MapMarker(address, true, getContext());
		}
		if (mapMarker != null) {
			orderMarkers.add(mapMarker);
		}
		List crewMarkerList = new ArrayList<>();
		CrewInfo carToHighlight = orderController.getSelectedCrew();
		if (carList != null) {
			// The highlighted crew is moved to the end: every other crew is copied, then it is
			// appended once, even if the tab's list lacked it. [A, B, C] with B highlighted
			// becomes [A, C, B].
			if (carToHighlight != null && !carList.isEmpty()) {
				for (CrewInfo car : carList) {
					if (car != null && !car.equals(carToHighlight)) {
						crewMarkerList.add(car);
					}
				}
				crewMarkerList.add(carToHighlight);
			} else if (!carList.isEmpty()) {
				crewMarkerList.addAll(carList);
			} else if (carToHighlight != null) {
				crewMarkerList.add(carToHighlight);
			}
			// createHighlightedCrewMarkers receives the highlighted crew only while the order
			// waits or was refused; otherwise it receives null.
			if (isOrderWaitingOrRefused()) {
				orderMarkers.addAll(CrewMarkerFactory.createHighlightedCrewMarkers(crewMarkerList, carToHighlight, getContext()));
			} else {
				orderMarkers.addAll(CrewMarkerFactory.createHighlightedCrewMarkers(crewMarkerList, null, getContext()));
			}
		}
		if (DebugSettings.getInstance().isEnabled()) {
			List debugPositions = DebugSettings.getInstance().getPositions();
			if (!debugPositions.isEmpty()) {
				List mapMarkers = CrewMarkerFactory.createDebugMarkers(debugPositions, getContext());
				if (!mapMarkers.isEmpty())
					orderMarkers.addAll(mapMarkers);
			}
		}
		addRoadEventMarkers(orderMarkers);
		// The route to arrival and the arrival marker are added only when a highlighted crew
		// exists without coordinates. The route further needs the full route to arrival calculated
		// and a driver assigned, falls back from the crew route to the order route, and is skipped
		// for delivery crew types.
		if (carToHighlight != null && !carToHighlight.withCoordinates()) {
			if (OrderController.getInstance().isFullRouteToArrivalCalculated()
					&& OrderController.getInstance().isDriverAssigned()) {
				MapGeoPosition[] routeToDestination = OrderController.getInstance().getCrewRoute();
				if (routeToDestination == null || routeToDestination.length == 0) {
					routeToDestination = OrderController.getInstance().getOrderRoute();
				}
				CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
				if ((currentCrewType == null || !currentCrewType.isDeliveryType())
						&& (routeToDestination == null || routeToDestination.length > 1)) {
					orderMarkers.add(CrewMarkerFactory.createTrack(routeToDestination, null, -104));
				}
			}
			AddressAfterCreating arrivalAddress = orderAfterCreating != null ? orderAfterCreating.getDestinationAddress() : null;
			if (arrivalAddress != null && arrivalAddress.withCoordinates()) {
				MapMarker arrivalPoint = CrewMarkerFactory.createAddressMarker(
						new AddressHolder(new AddressBeforeCreating(arrivalAddress), 1), getContext());
				if (arrivalPoint != null)
					orderMarkers.add(arrivalPoint);
			}
		}
		if (orderAfterCreating != null && orderAfterCreating.getAssignedCrew() != null
				&& orderAfterCreating.getAssignedCrew().withCoordinates()) {
			// The assigned crew's marker receives true as its second argument only while the order
			// state is "waiting_confirm".
			boolean isOrderWaitingConfirmation = orderAfterCreating.getState() != null
					&& orderAfterCreating.getState().equals("waiting_confirm");
			orderMarkers.add(CrewMarkerFactory.createCrewMarker(orderAfterCreating.getAssignedCrew(),
					isOrderWaitingConfirmation, getContext()));
		}
		// The release point is wrapped in a bare AddressBeforeCreating that carries only its
		// coordinates, held with 2 like the stops.
		MapGeoPosition releasePoint = orderAfterCreating != null ? orderAfterCreating.getReleasePoint() : null;
		if (releasePoint != null && releasePoint.withCoordinates()) {
			AddressBeforeCreating releaseAddress = new AddressBeforeCreating();
			releaseAddress.setLatitude(releasePoint.getLatitude());
			releaseAddress.setLongitude(releasePoint.getLongitude());
			MapMarker releaseMarker = CrewMarkerFactory.createReleasePointMarker(new AddressHolder(releaseAddress, 2), getContext());
			if (releaseMarker != null) {
				orderMarkers.add(releaseMarker);
			}
		}
		if (orderAfterCreating != null) {
			secondSourceAddresses = orderAfterCreating.getCombinedOrderSourceAddressesPoints();
		}
		if (orderAfterCreating != null && orderAfterCreating.isPartOfCombined()
				&& !CollectionUtils.isEmpty(secondSourceAddresses)) {
			orderMarkers.addAll(CrewMarkerFactory.createFlagMarkers(getContext(), secondSourceAddresses));
		}
		showMarkers(orderMarkers, true);
		// Stops the 3-second crew refresh timer after these markers are shown.
		cancelPositionWatcher();
	}

	private void notifyListenerOfPosition(MapGeoPosition position) {
		MapListener mapListener = this.listener;
		if (mapListener != null) {
			mapListener.onMapPositionChanged(position);
		}
	}

	/**
	 * DRIVER_LOCATION markers. For an active order the crew is drawn at the order's specified
	 * location when both coordinates are non-zero, keeping the assigned crew's id and group, else
	 * at the crew's own coordinates; the device location and the departure follow. Without an
	 * active order the selected history item gives the driver location and crew group, and its
	 * order id, cut to int, becomes the crew id. The crew timer stops only when something is
	 * shown.
	 */
	private void updateDriverLocationMarkers() {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		MapMarker sourceMarker = null;
		if (createdOrder != null) {
			Location location = createdOrder.getSpecifiedLocation();
			MapMarker locationMarker;
			if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
				CrewInfo assignedCrew = createdOrder.getAssignedCrew();
				if (assignedCrew != null) {
					CrewInfo crewInfo = new CrewInfo();
					crewInfo.setLatitude(location.getLatitude());
					crewInfo.setLongitude(location.getLongitude());
					crewInfo.setId(assignedCrew.getId());
					crewInfo.setCrewGroupId(assignedCrew.getCrewGroupId());
					if (crewInfo.withCoordinates()) {
						locationMarker = CrewMarkerFactory.createCrewMarker(crewInfo, false, getContext());
					} else {
						locationMarker = null;
					}
				} else {
					locationMarker = null;
				}
			} else {
				CrewInfo assignedCrew = createdOrder.getAssignedCrew();
				if (assignedCrew != null && assignedCrew.withCoordinates()) {
					locationMarker = CrewMarkerFactory.createCrewMarker(assignedCrew, false, getContext());
				} else {
					locationMarker = null;
				}
			}
			Location devicePosition = LocationManager.getInstance().getLastLocation();
			MapMarker devicePositionMarker;
			if (devicePosition != null && devicePosition.getLatitude() != 0.0 && devicePosition.getLongitude() != 0.0) {
				devicePositionMarker = createLocationMarker(devicePosition);
			} else {
				devicePositionMarker = null;
			}
			AddressAfterCreating sourceAddress = createdOrder.getDepartureAddress();
			if (sourceAddress != null && sourceAddress.withCoordinates()) {
				sourceMarker = new MapMarker(sourceAddress, true, getContext());
			}
			List orderMarkers = new ArrayList<>();
			if (locationMarker != null) {
				orderMarkers.add(locationMarker);
			}
			if (devicePositionMarker != null) {
				orderMarkers.add(devicePositionMarker);
			}
			if (sourceMarker != null) {
				orderMarkers.add(sourceMarker);
			}
			if (!orderMarkers.isEmpty()) {
				cancelPositionWatcher();
				showMarkers(orderMarkers, true);
			}
		} else {
			OrdersHistoryItem orderHistoryItem = HistoryProvider.getInstance().getSelectedItem();
			Location historyLocation = HistoryProvider.getInstance().getDriverLocation();
			if (historyLocation != null) {
				OrderDetails orderDetails;
				if (orderHistoryItem != null) {
					orderDetails = orderHistoryItem.getHistoryItemDetails();
				} else {
					orderDetails = null;
				}
				MapMarker locationMarker;
				if (historyLocation.getLatitude() != 0.0 && historyLocation.getLongitude() != 0.0 && orderDetails != null) {
					CrewInfo assignedCrew = new CrewInfo();
					assignedCrew.setCrewGroupId(orderDetails.getCrewGroupId());
					assignedCrew.setLatitude(historyLocation.getLatitude());
					assignedCrew.setLongitude(historyLocation.getLongitude());
					assignedCrew.setId((int) orderHistoryItem.getOrderId());
					if (assignedCrew.withCoordinates()) {
						locationMarker = CrewMarkerFactory.createHistoryCrewMarker(assignedCrew, getContext());
					} else {
						locationMarker = null;
					}
				} else {
					locationMarker = null;
				}
				if (orderHistoryItem != null) {
					AddressAfterCreating sourceAddress = orderHistoryItem.getDepartureAddress();
					if (sourceAddress != null && sourceAddress.withCoordinates()) {
						sourceMarker = new MapMarker(sourceAddress, true, getContext());
					}
				}
				List orderMarkers = new ArrayList<>();
				if (locationMarker != null) {
					orderMarkers.add(locationMarker);
				}
				if (sourceMarker != null) {
					orderMarkers.add(sourceMarker);
				}
				if (!orderMarkers.isEmpty()) {
					cancelPositionWatcher();
					showMarkers(orderMarkers, true);
				}
			}
		}
	}

	/**
	 * Frames the selected route for STOPS_BUSES_ADDRESSES outside route mode, after returning
	 * early when route updates are off, GeocodingService forbids camera moves or manual input is
	 * on. Positions are the route line, its stops, the device location and the order addresses;
	 * when that list is empty or there is no route, the departure is tried. Crews are added last.
	 * One position is moved to; more are centred with getCenter and drawn unless the user is
	 * moving the map.
	 */
	private void fitCameraToRoute() {
		if (!routeUpdatesEnabled) {
			return;
		}
		if (!GeocodingService.getInstance().isCameraMoveAllowed()) {
			return;
		}
		if (GeocodingService.getInstance().isManualInput()) {
			return;
		}
		Route route = RouteManager.getInstance().getSelectedRoute();
		List positions;
		if (route != null) {
			positions = CollectionUtils.toList(route.getCoordinates());
			List stops = collectRouteStops(route);
			if (!stops.isEmpty()) {
				for (Stop stop : (List<Stop>) stops) {
					if (stop != null && stop.withCoordinates()) {
						positions.add(new MapGeoPosition(stop.getLatitude(), stop.getLongitude()));
					}
				}
			}
			Location lastKnownLocation = LocationManager.getInstance().getLastLocation();
			if (lastKnownLocation != null && lastKnownLocation.getLatitude() != 0.0
					&& lastKnownLocation.getLongitude() != 0.0) {
				positions.add(new MapGeoPosition(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
			}
			List<AddressHolder> addresses = getAddresses();
			if (!addresses.isEmpty()) {
				int size = addresses.size();
				for (int i = 0; i < size; i++) {
					AddressHolder addressHolder = addresses.get(i);
					if (addressHolder != null) {
						AddressBeforeCreating address = addressHolder.address;
						if (address != null) {
							positions.add(new MapGeoPosition(address.getLatitude(), addressHolder.address.getLongitude()));
						}
					}
				}
			}
		} else {
			positions = null;
		}
		if (positions == null) {
			positions = new ArrayList<>();
		}
		if (positions.isEmpty()) {
			AddressBeforeCreating departureAddress = OrderController.getInstance().getDepartureAddress();
			if (departureAddress != null && departureAddress.withCoordinates()) {
				positions.add(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
			}
		}
		List crewInfoList = AppSettings.getInstance().getCrews();
		if (!CollectionUtils.isEmpty(crewInfoList)) {
			for (CrewInfo crew : (List<CrewInfo>) crewInfoList) {
				// The > 0.0 test keeps only crews with both coordinates strictly positive, so
				// crews at negative latitudes or longitudes are left out along with those at 0.
				if (crew != null && crew.getLatitude() > 0.0 && crew.getLongitude() > 0.0) {
					positions.add(new MapGeoPosition(crew.getLatitude(), crew.getLongitude()));
				}
			}
		}
		int totalPositions = positions.size();
		MapGeoPosition[] positionsArray = new MapGeoPosition[totalPositions];
		positions.toArray(positionsArray);
		// Zero positions also take the else branch: the empty array goes to getCenter, and the
		// camera moves only if that yields a centre.
		if (totalPositions == 1) {
			moveCamera(positionsArray[0], true);
		} else {
			MapGeoPosition[] positionsArray2 = removeEmptyPositions(positionsArray);
			LatLng viewCenter = DistanceCalculator.getCenter(positionsArray2);
			lastCenter = viewCenter;
			if (viewCenter != null && !userMovingMap) {
				MapGeoPosition mapGeoPosition = new MapGeoPosition(viewCenter.latitude, viewCenter.longitude);
				setCameraPosition(mapGeoPosition);
				drawTrack(mapGeoPosition, positionsArray2);
			}
		}
	}

	/**
	 * The position is ignored; only the display type decides.
	 */
	private boolean isNotChatScreen(MapGeoPosition position) {
		return markersDisplayingType != MarkersDisplayingType.CHAT;
	}

	/**
	 * Initial camera target, tried in order: the active order's departure when it differs from the
	 * map-settings position, the device location with both coordinates non-zero, the selected
	 * city's circle centre, the map-settings position for a city without a centre, and, with no
	 * city, the map-settings position if it has coordinates. Each move is posted to a Handler on
	 * the calling thread, so it runs after the current message is handled.
	 */
	private void moveCameraToInitialPosition() {
		Location deviceLocation = LocationManager.getInstance().getLastLocation();
		CityInfo userCity = VtmGroupManager.getInstance().getSelectedCity();
		MapGeoPosition cityPosition = MapSettings.getInstance().getPosition();
		MapGeoPosition orderDeparture = getOrderDeparture();
		if (orderDeparture != null && orderDeparture.withCoordinates()) {
			new Handler().post(() -> moveToOrderDeparture(orderDeparture));
		} else if (deviceLocation != null && deviceLocation.getLatitude() != 0.0 && deviceLocation.getLongitude() != 0.0) {
			MapGeoPosition geoPosition = new MapGeoPosition(deviceLocation);
			new Handler().post(() -> moveToLocation(geoPosition));
		} else if (userCity != null) {
			CityInfo.CityCircle circle = userCity.getCityCircle();
			if (circle != null && circle.centerExists()) {
				MapGeoPosition center = new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
				new Handler().post(() -> moveToCityCenter(center));
			} else {
				new Handler().post(() -> moveToMapCenter(cityPosition));
			}
		} else if (cityPosition != null && cityPosition.withCoordinates()) {
			new Handler().post(() -> moveToCurrentPosition(cityPosition));
		}
	}

	private List filterSuggestedAddresses(MapGeoPosition position, ArrayList suggestions) {
		return filterAddressesByDistance(suggestions, position);
	}

	/**
	 * MAIN_SCREEN_CREWS markers: online crews when special transport is inactive and the crew type
	 * is known and neither partner nor delivery, order addresses, the shown selected crew, the
	 * device location, the order route and debug and road-event markers. A selected crew group
	 * switches to group markers built from the crews alone.
	 */
	private void updateMainScreenMarkers() {
		selectedListTab = null;
		OrderController orderController = OrderController.getInstance();
		VtmGroupManager vtmGroupManager = VtmGroupManager.getInstance();
		MapSettings mapSettings = MapSettings.getInstance();
		CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
		List onlineCars;
		// добавляем маркеры онлайн машин, если нет ограничений
		if (!JaldaToController.getInstance().isActive() && crewType != null && !crewType.isPartnerType()
				&& !crewType.isDeliveryType()) {
			onlineCars = AppSettings.getInstance().getCrews();
		} else {
			onlineCars = null;
		}
		List<AddressHolder> addresses = getAddresses();
		boolean isAddressesNearbyTabSelected = CrewTypeManager.getInstance().isNearbyTabSelected();
		CrewInfo assignedCar = orderController.getUncreatedOrder().getSelectedCrew();
		boolean isCarAssigned = orderController.isSelectedCrewShown();
		Location deviceLocation = LocationManager.getInstance().getLastLocation();
		List mapMarkers;
		if (CrewTypeManager.getInstance().isGroupSelected()) {
			mapMarkers = CrewMarkerFactory.createGroupMarkers(onlineCars, getContext());
		} else {
			// The last createMarkers flag comes from DistanceSettings.isWithinRadius, with the
			// radius setting scaled by 1000: a setting of 3 is passed as 3000.
			mapMarkers = CrewMarkerFactory.createMarkers(onlineCars, addresses, !isCarAssigned ? null : assignedCar,
					DistanceSettings.getInstance().isWithinRadius(orderController.getDepartureAddress(),
							vtmGroupManager.getSelectedCity(), mapSettings.getPosition(),
							mapSettings.getRadiusKm() * 1000), getContext());
		}
		// The device location is added only when no order address is marked and the controller
		// allows it.
		if (deviceLocation != null && addresses.isEmpty() && orderController.canShowDeviceLocation()) {
			MapMarker mapMarker = createLocationMarker(deviceLocation);
			if (mapMarker != null) {
				mapMarkers.add(mapMarker);
			}
		}
		// The order route track is added for every known non-delivery crew type, even when the
		// route is empty; a null crew type adds none.
		if (crewType != null && !crewType.isDeliveryType()) {
			mapMarkers.add(CrewMarkerFactory.createTrack(orderController.getOrderRoute(), null, -104));
		}
		if (DebugSettings.getInstance().isEnabled()) {
			List debugPositions = DebugSettings.getInstance().getPositions();
			if (!debugPositions.isEmpty()) {
				List debugMarkers = CrewMarkerFactory.createDebugMarkers(debugPositions, getContext());
				if (!debugMarkers.isEmpty()) {
					mapMarkers.addAll(debugMarkers);
				}
			}
		}
		addRoadEventMarkers(mapMarkers);
		clearMarkers();
		showMarkers(mapMarkers, isAddressesNearbyTabSelected);
		updateRouteVisibility(false);
		if (isAddressesNearbyTabSelected) {
			CrewTypeManager.getInstance().setNearbyTabSelected(false);
		}
	}

	public static AddressBeforeCreating completeGeocoding(AddressBeforeCreating address) {
		return markGeocodingDone(address);
	}

	/**
	 * Fallback camera for display types without their own case. After the same three guards as
	 * fitCameraToRoute it moves to, in order: the address to focus, the geocoded address when
	 * MapConfig allows it, the address being edited (only when shouldMoveToAddress is set), or the
	 * device location while no departure exists anywhere. Each one-shot value is cleared after use
	 * so a later call does not move the camera back.
	 */
	private void moveCameraToCurrentAddress() {
		if (!routeUpdatesEnabled) {
			return;
		}
		if (!GeocodingService.getInstance().isCameraMoveAllowed()) {
			return;
		}
		if (GeocodingService.getInstance().isManualInput()) {
			return;
		}
		UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		AddressAfterCreating createdOrderDeparture = createdOrder != null ? createdOrder.getDepartureAddress() : null;
		AddressBeforeCreating addressToFocus = OrderController.getInstance().getAddressToFocus();
		AddressBeforeCreating currentAddress;
		// The edited address follows addressSelectionType: the selected arrival or departure, or
		// in FAVORITE_ADDRESS the saved address for either; other types give none.
		if (addressSelectionType != null && addressSelectionType.equals(AddressType.ARRIVAL)) {
			int selectedAddressIndex = OrderController.getInstance().getSelectedPosition();
			if (displayType == DisplayType.FAVORITE_ADDRESS) {
				currentAddress = SavedAddressesProvider.getInstance().getSelectedAddress();
			} else {
				currentAddress = uncreatedOrder.getDestinationAddressAtIndex(selectedAddressIndex);
			}
		} else if (addressSelectionType != null && addressSelectionType.equals(AddressType.DEPARTURE)) {
			if (displayType == DisplayType.FAVORITE_ADDRESS) {
				currentAddress = SavedAddressesProvider.getInstance().getSelectedAddress();
			} else {
				currentAddress = OrderController.getInstance().getDepartureAddress();
			}
		} else {
			currentAddress = null;
		}
		AddressBeforeCreating geocodedAddress;
		if (MapConfig.getInstance().useGeocodedAddress()) {
			geocodedAddress = OrderController.getInstance().getGeocodedAddress();
		} else {
			geocodedAddress = null;
		}
		if (addressToFocus != null && addressToFocus.withCoordinates()) {
			moveCamera(new MapGeoPosition(addressToFocus), true);
			OrderController.getInstance().setAddressToFocus(null);
		} else if (geocodedAddress != null && geocodedAddress.withCoordinates()) {
			moveCamera(new MapGeoPosition(geocodedAddress), true);
			OrderController.getInstance().setGeocodedAddress(null);
		} else if (currentAddress != null && currentAddress.withCoordinates()) {
			if (OrderController.getInstance().shouldMoveToAddress()) {
				moveCamera(new MapGeoPosition(currentAddress), true);
				OrderController.getInstance().setShouldMoveToAddress(false);
			}
		} else if (LocationManager.getInstance().getLastLocation() != null && uncreatedOrder != null
				&& uncreatedOrder.getDepartureAddress() == null
				&& (createdOrder == null || createdOrderDeparture == null)) {
			// The device location becomes the departure candidate, so current-position geocoding
			// is allowed before the camera moves there.
			MapGeoPosition position = new MapGeoPosition(LocationManager.getInstance().getLastLocation());
			setCanGeocodeFromCurrentPosition(true);
			moveCamera(position, true);
		}
	}

	/**
	 * Builds the address for a geocoded position from the first suggestion: if that suggestion has
	 * no coordinates it is given the requested position, then wrapped with source "map" and its
	 * city. An empty list or a null first entry gives an AddressBeforeCreatingByCoordinate at the
	 * position instead. The suggestion list itself must not be null.
	 */
	private static AddressBeforeCreating createAddressFromSuggestion(MapGeoPosition position, GeoPosition geoPosition,
			List suggestionsNew) {
		if (!suggestionsNew.isEmpty() && suggestionsNew.get(0) != null) {
			SuggestedAddress suggestedAddress = (SuggestedAddress) suggestionsNew.get(0);
			if (suggestedAddress != null && !suggestedAddress.withCoordinates()) {
				suggestedAddress.setLatitude(position.getLatitude());
				suggestedAddress.setLongitude(position.getLongitude());
			}
		}
		if (!suggestionsNew.isEmpty() && suggestionsNew.get(0) != null) {
			SuggestedAddress suggestedAddress = (SuggestedAddress) suggestionsNew.get(0);
			if (suggestedAddress != null && !suggestedAddress.withCoordinates()) {
				suggestedAddress.setLatitude(position.getLatitude());
				suggestedAddress.setLongitude(position.getLongitude());
			}
		}
		AddressBeforeCreating addressBeforeCreating;
		if (!suggestionsNew.isEmpty() && suggestionsNew.get(0) != null) {
			addressBeforeCreating = new AddressBeforeCreating((SuggestedAddress) suggestionsNew.get(0), "map");
		} else {
			addressBeforeCreating = new AddressBeforeCreatingByCoordinate(position);
		}
		// The GeoPosition's start time is carried on the address; onGeocodedAddressSelected
		// compares it with geocodeStartTime to drop stale results.
		addressBeforeCreating.setGeocodeStartTime(geoPosition.getGeocodeStartTime());
		if (!suggestionsNew.isEmpty() && suggestionsNew.get(0) != null) {
			addressBeforeCreating.setCity(((SuggestedAddress) suggestionsNew.get(0)).getCity());
		}
		return addressBeforeCreating;
	}

	/**
	 * ORDER_EDIT refresh: stops the crew timer, shows only the device location through
	 * updateChatMarkers, then lets the subclass redraw its layers.
	 */
	private void refreshOrderEditMarkers() {
		cancelPositionWatcher();
		updateChatMarkers();
		updateMapLayers();
	}

	/**
	 * Camera for DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS. A selected crew with coordinates is
	 * framed with the departure (uncreated, else the created order's), or moved to alone. Without
	 * one, two or more route addresses are framed together with the crew route; otherwise the
	 * known crews are framed with the departure, and only when the departure has coordinates.
	 */
	private void fitCameraToCrewAndAddress() {
		CrewInfo crewInfo = OrderController.getInstance().getSelectedCrew();
		List addressList = OrderController.getInstance().getRouteAddresses();
		if (crewInfo != null && crewInfo.withCoordinates()) {
			MapGeoPosition driverGeoPosition = new MapGeoPosition(crewInfo);
			AddressBeforeCreating sourceAddress = OrderController.getInstance().getDepartureAddress();
			if (sourceAddress == null) {
				CreatedOrder orderAfterCreation = OrderController.getInstance().getActiveOrder();
				if (orderAfterCreation != null) {
					AddressAfterCreating departureAddress = orderAfterCreation.getDepartureAddress();
					if (departureAddress != null && departureAddress.withCoordinates()) {
						sourceAddress = new AddressBeforeCreating(departureAddress);
					}
				}
			}
			if (sourceAddress != null && sourceAddress.withCoordinates()) {
				MapGeoPosition[] dataPoints = {driverGeoPosition, new MapGeoPosition(sourceAddress)};
				LatLng routeLatLng = DistanceCalculator.getCenter(dataPoints);
				lastCenter = routeLatLng;
				if (routeLatLng != null) {
					MapGeoPosition cameraPosition = new MapGeoPosition(routeLatLng.latitude, routeLatLng.longitude);
					setCameraPosition(cameraPosition);
					drawTrack(cameraPosition, dataPoints);
				} else {
					moveCamera(driverGeoPosition, true);
				}
			} else {
				moveCamera(driverGeoPosition, true);
			}
		} else {
			int index = 0;
			if (addressList != null && addressList.size() > 1) {
				MapGeoPosition[] routeForOrder = OrderController.getInstance().getCrewRoute();
				int routePointsLength;
				if (routeForOrder != null) {
					routePointsLength = routeForOrder.length;
				} else {
					routePointsLength = 0;
				}
				int addressListLength = addressList.size();
				MapGeoPosition[] resultArray = new MapGeoPosition[addressList.size() + routePointsLength];
				for (int i = 0; i < addressListLength; i++) {
					AddressBeforeCreating addressBeforeCreating = (AddressBeforeCreating) addressList.get(i);
					// A route address without coordinates is replaced by a new copy placed at the
					// city or map-settings centre; slots whose address is null stay null.
					if (addressBeforeCreating != null && !addressBeforeCreating.withCoordinates()) {
						addressBeforeCreating = new AddressBeforeCreating(addressBeforeCreating);
						setAddressToMapCenter(addressBeforeCreating);
					}
					if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
						resultArray[i] = new MapGeoPosition(addressBeforeCreating);
					}
				}
				// Crew route points fill the slots after the addresses, at addressListLength + i;
				// points without coordinates leave their slot null.
				if (routePointsLength > 0) {
					for (; index < routePointsLength; index++) {
						MapGeoPosition position = routeForOrder[index];
						if (position != null && position.withCoordinates()) {
							resultArray[index + addressListLength] = position;
						}
					}
				}
				LatLng routeLatLng = DistanceCalculator.getCenter(resultArray);
				lastCenter = routeLatLng;
				if (routeLatLng != null) {
					drawTrack(new MapGeoPosition(routeLatLng.latitude, routeLatLng.longitude), resultArray);
				} else {
					AddressBeforeCreating departureAddress = OrderController.getInstance().getDepartureAddress();
					if (departureAddress != null && departureAddress.withCoordinates()) {
						moveCamera(new MapGeoPosition(departureAddress), true);
					} else {
						MapGeoPosition mapCenter = MapSettings.getInstance().getPosition();
						if (mapCenter != null && mapCenter.withCoordinates()) {
							moveCamera(mapCenter, true);
						}
					}
				}
			} else {
				List crews = AppSettings.getInstance().getCrews();
				if (crews != null && !crews.isEmpty()) {
					AddressBeforeCreating sourceAddress = OrderController.getInstance().getDepartureAddress();
					MapGeoPosition sourceGeoPosition;
					if (sourceAddress != null && sourceAddress.withCoordinates()) {
						sourceGeoPosition = new MapGeoPosition(sourceAddress);
					} else {
						sourceGeoPosition = null;
					}
					// Three crews and a departure give four slots, the departure last at index 3;
					// crews go in without a coordinate check.
					int pointsCount = crews.size() + (sourceGeoPosition != null ? 1 : 0);
					MapGeoPosition[] dataPoints = new MapGeoPosition[pointsCount];
					int crewsCount = crews.size();
					for (; index < crewsCount; index++) {
						dataPoints[index] = new MapGeoPosition((CrewInfo) crews.get(index));
					}
					if (sourceGeoPosition != null) {
						dataPoints[pointsCount - 1] = sourceGeoPosition;
					}
					if (sourceGeoPosition != null) {
						LatLng routeLatLng = DistanceCalculator.getCenter(dataPoints);
						lastCenter = routeLatLng;
						if (routeLatLng != null) {
							MapGeoPosition cameraPosition = new MapGeoPosition(routeLatLng.latitude, routeLatLng.longitude);
							// The drawing is posted to a Handler on the calling thread, so it runs
							// after this method returns.
							new Handler().post(() -> drawRouteWithBounds(cameraPosition, dataPoints));
						} else {
							MapGeoPosition mapCenter = MapSettings.getInstance().getPosition();
							new Handler().post(() -> drawRouteWithStops(mapCenter, dataPoints));
						}
					}
				}
			}
		}
	}

	/**
	 * Last step before an address is accepted: an address whose source is "map" takes the
	 * requested position's coordinates, so it stays where the pin was rather than where the
	 * geocoder put it. It then clears the move-to-address request and both geocode-permission
	 * flags, so shouldShowPins returns false until one is set again, and tells the listener
	 * geocoding finished.
	 */
	private AddressBeforeCreating onAddressGeocoded(GeoPosition position, AddressBeforeCreating junctionAddress) {
		if (junctionAddress.getObtainedFrom().equals("map")) {
			junctionAddress.setLatitude(position.getLatitude());
			junctionAddress.setLongitude(position.getLongitude());
		}
		OrderController.getInstance().setShouldMoveToAddress(false);
		setCanGeocodeFromCurrentPosition(false);
		setCanGeocodeFromMapPosition(false);
		MapListener mapListener = this.listener;
		if (mapListener != null) {
			mapListener.onGeocodingFinished();
		}
		return junctionAddress;
	}

	/**
	 * Marker set for ORDERED_CREW_AND_ARRIVAL_ADDRESS: one crew (assigned, else highlighted;
	 * neither with tracking off), one destination (created, else uncreated, else a centre
	 * placeholder), debug and road-event markers, flags at combined orders' destinations and the
	 * route to the destination. needToUpdateCrews is passed to showMarkers and then consumed; the
	 * crew timer stops at the end.
	 */
	private void updateDestinationMarkers() {
		selectedListTab = null;
		List orderMarkers = new ArrayList<>();
		OrderController orderController = OrderController.getInstance();
		CreatedOrder orderAfterCreating = orderController.getActiveOrder();
		CrewInfo carToHighlight = orderController.getSelectedCrew();
		AddressBeforeCreating partialDestination = orderController.getUncreatedOrder().getDestinationAddress();
		CrewInfo assignedCar = orderAfterCreating != null ? orderAfterCreating.getAssignedCrew() : null;
		AddressAfterCreating destinationAddress = orderAfterCreating != null ? orderAfterCreating.getDestinationAddress() : null;
		if (!orderController.isTrackingEnabled()) {
			carToHighlight = null;
			assignedCar = null;
		}
		if (assignedCar != null && assignedCar.withCoordinates()) {
			orderMarkers.add(CrewMarkerFactory.createCrewMarker(assignedCar, false, getContext()));
		} else if (carToHighlight != null && carToHighlight.withCoordinates()) {
			orderMarkers.add(CrewMarkerFactory.createCrewMarker(carToHighlight, false, getContext()));
		}
		if (destinationAddress != null && destinationAddress.withCoordinates()) {
			orderMarkers.add(new MapMarker(destinationAddress, false, getContext()));
		} else if (partialDestination != null && partialDestination.withCoordinates()) {
			orderMarkers.add(new MapMarker(partialDestination, false, getContext()));
		} else if (assignedCar == null || !assignedCar.withCoordinates()) {
			// The centre placeholder is drawn only when no assigned crew with coordinates is left
			// after the tracking check, so a visible crew without a destination shows alone.
			AddressBeforeCreating sourceAddress = new AddressBeforeCreating();
			setAddressToMapCenter(sourceAddress);
			orderMarkers.add(new MapMarker(sourceAddress, false, getContext()));
		}
		if (DebugSettings.getInstance().isEnabled()) {
			List debugPositions = DebugSettings.getInstance().getPositions();
			if (!debugPositions.isEmpty()) {
				List mapMarkers = CrewMarkerFactory.createDebugMarkers(debugPositions, getContext());
				if (!mapMarkers.isEmpty()) {
					orderMarkers.addAll(mapMarkers);
				}
			}
		}
		addRoadEventMarkers(orderMarkers);
		List<MapGeoPosition> secondDestinationAddresses = null;
		if (orderAfterCreating != null) {
			secondDestinationAddresses = orderAfterCreating.getCombinedOrderDestAddressesPoints();
		}
		if (orderAfterCreating != null && orderAfterCreating.isPartOfCombined()
				&& !CollectionUtils.isEmpty(secondDestinationAddresses)) {
			orderMarkers.addAll(CrewMarkerFactory.createFlagMarkers(getContext(), secondDestinationAddresses));
		}
		if (orderAfterCreating != null) {
			MapGeoPosition[] trackPositions = orderAfterCreating.getRouteToDestAddress();
			// Combined and single orders pass different track ids for the same route to the
			// destination.
			if (orderAfterCreating.isPartOfCombined()) {
				if (!CollectionUtils.isEmptyArray(trackPositions)) {
					orderMarkers.add(CrewMarkerFactory.createTrack(trackPositions, null, -112));
				}
			} else if (!CollectionUtils.isEmptyArray(trackPositions)) {
				orderMarkers.add(CrewMarkerFactory.createTrack(trackPositions, null, -113));
			}
		}
		if (!orderMarkers.isEmpty()) {
			clearMarkers();
			showMarkers(orderMarkers, needToUpdateCrews);
			needToUpdateCrews = false;
		}
		cancelPositionWatcher();
	}

	public static AddressBeforeCreating applyGeocodedPosition(MapFragment mapFragment, GeoPosition position,
			AddressBeforeCreating address) {
		return mapFragment.onAddressGeocoded(position, address);
	}

	/**
	 * Camera for DRIVER_LOCATION. The driver is the order's specified location when both
	 * coordinates are non-zero, else the assigned crew. When the driver is a positive distance
	 * from the departure or the device, up to 20 randomOffset points around the driver, using the
	 * larger distance, are framed with the driver as centre; otherwise the departure and device
	 * are framed, or the one available is moved to. Without an active order the history driver and
	 * departure are used the same way, with no fallback.
	 */
	private void fitCameraToDriverLocation() {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		int i = 0;
		MapGeoPosition depGeoPosition = null;
		if (createdOrder != null) {
			Location location = createdOrder.getSpecifiedLocation();
			CrewInfo assignedCrew = createdOrder.getAssignedCrew();
			MapGeoPosition driverPosition;
			if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
				driverPosition = new MapGeoPosition();
				driverPosition.setLatitude(location.getLatitude());
				driverPosition.setLongitude(location.getLongitude());
			} else if (assignedCrew != null) {
				driverPosition = new MapGeoPosition();
				driverPosition.setLatitude(assignedCrew.getLatitude());
				driverPosition.setLongitude(assignedCrew.getLongitude());
			} else {
				driverPosition = null;
			}
			Location locationDevice = LocationManager.getInstance().getLastLocation();
			MapGeoPosition devicePosition;
			if (locationDevice != null) {
				devicePosition = new MapGeoPosition();
				devicePosition.setLatitude(locationDevice.getLatitude());
				devicePosition.setLongitude(locationDevice.getLongitude());
			} else {
				devicePosition = null;
			}
			AddressAfterCreating departureAddress = createdOrder.getDepartureAddress();
			if (departureAddress != null) {
				depGeoPosition = new MapGeoPosition();
				depGeoPosition.setLatitude(departureAddress.getLatitude());
				depGeoPosition.setLongitude(departureAddress.getLongitude());
			}
			// Each results array starts at 0 and is filled only when its pair of positions exists
			// with coordinates.
			float[] depCarResults = new float[1];
			if (driverPosition != null && driverPosition.withCoordinates() && depGeoPosition != null
					&& depGeoPosition.withCoordinates()) {
				Location.distanceBetween(driverPosition.getLatitude(), driverPosition.getLongitude(),
						depGeoPosition.getLatitude(), depGeoPosition.getLongitude(), depCarResults);
			}
			float[] deviceCarResults = new float[1];
			if (driverPosition != null && driverPosition.withCoordinates() && devicePosition != null
					&& devicePosition.withCoordinates()) {
				Location.distanceBetween(driverPosition.getLatitude(), driverPosition.getLongitude(),
						devicePosition.getLatitude(), devicePosition.getLongitude(), deviceCarResults);
			}
			// An unmeasured pair stays 0, so a positive maximum means the driver position exists
			// with coordinates, which the lines below rely on. A driver 800 m from the departure
			// with no device fix gives 800.
			double locationsDistance = Math.max(depCarResults[0], deviceCarResults[0]);
			if (locationsDistance > 0.0) {
				List correctionPositions = new ArrayList<>();
				if (driverPosition.withCoordinates()) {
					// i counts 20 tries; a null result from randomOffset is skipped, so fewer than
					// 20 points can be framed.
					for (; i < 20; i++) {
						Location locationBefore = new Location("");
						locationBefore.setLatitude(driverPosition.getLatitude());
						locationBefore.setLongitude(driverPosition.getLongitude());
						Location locationAfter = DistanceCalculator.randomOffset(locationBefore, locationsDistance);
						if (locationAfter != null) {
							correctionPositions.add(new MapGeoPosition(locationAfter.getLatitude(), locationAfter.getLongitude()));
						}
					}
				}
				if (!correctionPositions.isEmpty()) {
					MapGeoPosition[] dataPoints = (MapGeoPosition[]) correctionPositions
							.toArray(new MapGeoPosition[correctionPositions.size()]);
					if (driverPosition.withCoordinates()) {
						LatLng routeLatLng = new LatLng(driverPosition.getLatitude(), driverPosition.getLongitude());
						lastCenter = routeLatLng;
						MapGeoPosition cameraPosition = new MapGeoPosition(routeLatLng.latitude, routeLatLng.longitude);
						setCameraPosition(cameraPosition);
						drawTrack(cameraPosition, dataPoints);
					}
				}
			} else {
				List positions = new ArrayList<>();
				if (depGeoPosition != null && depGeoPosition.withCoordinates()) {
					positions.add(depGeoPosition);
				}
				if (devicePosition != null && devicePosition.withCoordinates()) {
					positions.add(devicePosition);
				}
				if (!positions.isEmpty()) {
					if (positions.size() == 1) {
						MapGeoPosition singlePosition = (MapGeoPosition) positions.get(0);
						if (singlePosition != null) {
							// The single position is moved to with mapVisible passed as
							// withoutAnimation.
							moveCamera(singlePosition, mapVisible);
						}
					} else {
						MapGeoPosition[] dataPoints = (MapGeoPosition[]) positions.toArray(new MapGeoPosition[positions.size()]);
						LatLng routeLatLng = DistanceCalculator.getCenter(dataPoints);
						lastCenter = routeLatLng;
						if (routeLatLng != null) {
							MapGeoPosition cameraPosition = new MapGeoPosition(routeLatLng.latitude, routeLatLng.longitude);
							setCameraPosition(cameraPosition);
							drawTrack(cameraPosition, dataPoints);
						}
					}
				}
			}
		} else {
			OrdersHistoryItem orderHistoryItem = HistoryProvider.getInstance().getSelectedItem();
			Location historyLocation = HistoryProvider.getInstance().getDriverLocation();
			OrderDetails orderDetails = orderHistoryItem != null ? orderHistoryItem.getHistoryItemDetails() : null;
			MapGeoPosition driverPosition;
			if (historyLocation != null && historyLocation.getLatitude() != 0.0 && historyLocation.getLongitude() != 0.0
					&& orderDetails != null) {
				driverPosition = new MapGeoPosition();
				driverPosition.setLatitude(historyLocation.getLatitude());
				driverPosition.setLongitude(historyLocation.getLongitude());
			} else {
				driverPosition = null;
			}
			if (orderHistoryItem != null) {
				AddressAfterCreating departureMapAddress = orderHistoryItem.getDepartureAddress();
				if (departureMapAddress != null) {
					depGeoPosition = new MapGeoPosition();
					depGeoPosition.setLatitude(departureMapAddress.getLatitude());
					depGeoPosition.setLongitude(departureMapAddress.getLongitude());
				}
			}
			float[] depCarResults = new float[1];
			if (driverPosition != null && driverPosition.withCoordinates() && depGeoPosition != null
					&& depGeoPosition.withCoordinates()) {
				Location.distanceBetween(driverPosition.getLatitude(), driverPosition.getLongitude(),
						depGeoPosition.getLatitude(), depGeoPosition.getLongitude(), depCarResults);
			}
			// The history branch measures only driver to departure; a zero distance leaves the
			// camera alone.
			double locationsDistance = depCarResults[0];
			if (locationsDistance > 0.0) {
				List correctionPositions = new ArrayList<>();
				if (driverPosition.withCoordinates()) {
					for (; i < 20; i++) {
						Location locationBefore = new Location("");
						locationBefore.setLatitude(driverPosition.getLatitude());
						locationBefore.setLongitude(driverPosition.getLongitude());
						Location locationAfter = DistanceCalculator.randomOffset(locationBefore, locationsDistance);
						if (locationAfter != null) {
							correctionPositions.add(new MapGeoPosition(locationAfter.getLatitude(), locationAfter.getLongitude()));
						}
					}
				}
				if (!correctionPositions.isEmpty()) {
					MapGeoPosition[] dataPoints = (MapGeoPosition[]) correctionPositions
							.toArray(new MapGeoPosition[correctionPositions.size()]);
					if (driverPosition.withCoordinates()) {
						LatLng routeLatLng = new LatLng(driverPosition.getLatitude(), driverPosition.getLongitude());
						lastCenter = routeLatLng;
						MapGeoPosition cameraPosition = new MapGeoPosition(routeLatLng.latitude, routeLatLng.longitude);
						setCameraPosition(cameraPosition);
						drawTrack(cameraPosition, dataPoints);
					}
				}
			}
		}
	}

	/**
	 * Clears GeocodingService's in-progress flag and passes the address through, so it can be the
	 * last step of the geocoding chain and of the error fallback.
	 */
	private static AddressBeforeCreating markGeocodingDone(AddressBeforeCreating address) {
		GeocodingService.getInstance().setGeocoding(false);
		return address;
	}

	/**
	 * Marker set for ORDERED_CREW_AND_DEPARTURE_ADDRESS: the crew (assigned, else highlighted,
	 * neither with tracking off), the departure (created, moved to the centre without coordinates,
	 * else the uncreated one), debug and road-event markers, the route to the release point and
	 * the combo track when longer than one point, the release point and combined-order flags. It
	 * stops the crew timer and redraws the subclass layers at the end.
	 */
	private void updateOrderedCrewMarkers() {
		List<MapGeoPosition> secondSourceAddresses = null;
		selectedListTab = null;
		List orderMarkers = new ArrayList<>();
		OrderController orderController = OrderController.getInstance();
		CreatedOrder orderAfterCreating = orderController.getActiveOrder();
		CrewInfo carToHighlight = orderController.getSelectedCrew();
		UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();
		CrewInfo assignedCar = orderAfterCreating != null ? orderAfterCreating.getAssignedCrew() : null;
		AddressAfterCreating departureAddress = orderAfterCreating != null ? orderAfterCreating.getDepartureAddress() : null;
		if (!orderController.isTrackingEnabled()) {
			carToHighlight = null;
			assignedCar = null;
		}
		if (assignedCar != null && assignedCar.withCoordinates()) {
			orderMarkers.add(CrewMarkerFactory.createCrewMarker(assignedCar, false, getContext()));
		} else if (carToHighlight != null && carToHighlight.withCoordinates()) {
			orderMarkers.add(CrewMarkerFactory.createCrewMarker(carToHighlight, false, getContext()));
		}
		if (departureAddress != null) {
			if (!departureAddress.withCoordinates()) {
				departureAddress = AddressAfterCreating.copyFrom(departureAddress);
				setAddressToMapCenter(departureAddress);
			}
			orderMarkers.add(new MapMarker(departureAddress, true, getContext()));
		} else if (uncreatedOrder != null && uncreatedOrder.getDepartureAddress() != null) {
			// The uncreated departure is drawn without a coordinate check.
			AddressBeforeCreating sourceAddress = uncreatedOrder.getDepartureAddress();
			orderMarkers.add(new MapMarker(sourceAddress, true, getContext()));
		}
		if (DebugSettings.getInstance().isEnabled()) {
			List debugPositions = DebugSettings.getInstance().getPositions();
			if (!debugPositions.isEmpty()) {
				List mapMarkers = CrewMarkerFactory.createDebugMarkers(debugPositions, getContext());
				if (!mapMarkers.isEmpty()) {
					orderMarkers.addAll(mapMarkers);
				}
			}
		}
		addRoadEventMarkers(orderMarkers);
		if (orderAfterCreating != null) {
			MapGeoPosition[] trackPositions = orderAfterCreating.getRouteToReleasePoint();
			if (trackPositions != null && trackPositions.length > 1) {
				orderMarkers.add(CrewMarkerFactory.createTrack(trackPositions, null,
						orderAfterCreating.isPartOfCombined() ? -112 : -106));
			}
		}
		if (orderAfterCreating != null) {
			MapGeoPosition[] trackPositions = orderAfterCreating.getRouteToCombinedComboTrack();
			if (trackPositions != null && trackPositions.length > 1) {
				orderMarkers.add(CrewMarkerFactory.createTrack(trackPositions, null,
						orderAfterCreating.isPartOfCombined() ? -111 : -107));
			}
		}
		MapGeoPosition releasePoint = orderAfterCreating != null ? orderAfterCreating.getReleasePoint() : null;
		if (releasePoint != null && releasePoint.withCoordinates()) {
			AddressBeforeCreating releaseAddress = new AddressBeforeCreating();
			releaseAddress.setLatitude(releasePoint.getLatitude());
			releaseAddress.setLongitude(releasePoint.getLongitude());
			MapMarker releaseMarker = CrewMarkerFactory.createReleasePointMarker(new AddressHolder(releaseAddress, 2), getContext());
			if (releaseMarker != null) {
				orderMarkers.add(releaseMarker);
			}
		}
		if (orderAfterCreating != null) {
			secondSourceAddresses = orderAfterCreating.getCombinedOrderSourceAddressesPoints();
		}
		if (orderAfterCreating != null && orderAfterCreating.isPartOfCombined()
				&& !CollectionUtils.isEmpty(secondSourceAddresses)) {
			orderMarkers.addAll(CrewMarkerFactory.createFlagMarkers(getContext(), secondSourceAddresses));
		}
		if (!orderMarkers.isEmpty()) {
			clearMarkers();
			// showMarkers receives false here, so this update does not ask for the default camera
			// position; needToUpdateCrews is cleared too.
			showMarkers(orderMarkers, false);
			needToUpdateCrews = false;
		}
		cancelPositionWatcher();
		updateMapLayers();
	}

	/**
	 * Camera for MAIN_SCREEN_CREWS: after the three guards it frames the order route, else for
	 * non-delivery crew types the order addresses, else the departure. A single position is moved
	 * to; more are centred and drawn unless the user is moving the map.
	 */
	private void fitCameraToOrderAddresses() {
		if (!routeUpdatesEnabled) {
			return;
		}
		if (!GeocodingService.getInstance().isCameraMoveAllowed()) {
			return;
		}
		if (GeocodingService.getInstance().isManualInput()) {
			return;
		}
		MapGeoPosition[] positions = OrderController.getInstance().getOrderRoute();
		CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
		// For a delivery crew type an empty route skips the addresses and goes straight to the
		// departure fallback.
		if ((crewType == null || !crewType.isDeliveryType()) && (positions == null || positions.length == 0)) {
			List<AddressHolder> addresses = getAddresses();
			if (!addresses.isEmpty()) {
				int size = addresses.size();
				positions = new MapGeoPosition[size];
				for (int i = 0; i < size; i++) {
					AddressHolder addressHolder = addresses.get(i);
					if (addressHolder != null) {
						AddressBeforeCreating address = addressHolder.address;
						if (address != null) {
							// Holders with a null address leave null slots; removeEmptyPositions
							// drops them before the centre is computed.
							positions[i] = new MapGeoPosition(address.getLatitude(), addressHolder.address.getLongitude());
						}
					}
				}
			}
		}
		if (positions == null || positions.length == 0) {
			AddressBeforeCreating departureAddress = OrderController.getInstance().getDepartureAddress();
			if (departureAddress != null && departureAddress.withCoordinates()) {
				positions = new MapGeoPosition[]{new MapGeoPosition(departureAddress.getLatitude(),
						departureAddress.getLongitude())};
			}
		}
		if (positions != null) {
			if (positions.length == 1) {
				moveCamera(positions[0], true);
			} else {
				MapGeoPosition[] nonEmptyPositions = removeEmptyPositions(positions);
				LatLng latLng = DistanceCalculator.getCenter(nonEmptyPositions);
				lastCenter = latLng;
				if (latLng != null && !userMovingMap) {
					MapGeoPosition cameraPosition = new MapGeoPosition(latLng.latitude, latLng.longitude);
					setCameraPosition(cameraPosition);
					drawTrack(cameraPosition, nonEmptyPositions);
				}
			}
		}
	}

	/**
	 * Geocodes one position into an address: the in-progress flag is set, addresses are looked up
	 * and filtered by distance, then turned into an AddressBeforeCreating, pinned to the requested
	 * position and released with the flag cleared.
	 */
	private Single geocodeSelectedPosition(MapGeoPosition position) {
		// Set before the request, so canGeocode rejects further debounced positions until
		// completeGeocoding or the fallback clears it.
		GeocodingService.getInstance().setGeocoding(true);
		GeoPosition geoPosition = new GeoPosition(position);
		// findAddresses is subscribed on the io scheduler and the distance filter follows it;
		// building the address, applying the position and clearing the flag run on the main
		// thread. Any error becomes a coordinate-only address for the position, so this Single
		// never fails and the outer chain keeps running.
		return GeocodingService.getInstance().findAddresses(geoPosition)
				.map(suggestions -> filterSuggestionsFor(this, position, (ArrayList) suggestions))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.map(suggestions -> toAddressBeforeCreating(position, geoPosition, (List) suggestions))
				.map(address -> applyGeocodedPosition(this, geoPosition, (AddressBeforeCreating) address))
				.map(address -> completeGeocoding((AddressBeforeCreating) address))
				.onErrorReturn(createGeocodeErrorHandler(position));
	}

	/**
	 * Order history markers: the departure held with 0, each stop with coordinates held with 2,
	 * the arrival held with 3 on ORDERS_HISTORY and 4 otherwise, plus the recorded track. Nothing
	 * is shown without a selected item or without any address with coordinates; the stop list must
	 * be non-null.
	 */
	private void updateOrderHistoryMarkers() {
		OrdersHistoryItem orderHistoryItem = HistoryProvider.getInstance().getSelectedItem();
		if (orderHistoryItem == null)
			return;
		List orderRoute = new ArrayList<>();
		AddressAfterCreating departureAddress = orderHistoryItem.getDepartureAddress();
		List<AddressAfterCreating> stopsForOrder = orderHistoryItem.getStopsAddress();
		AddressAfterCreating destinationAddress = orderHistoryItem.getArrivalAddress();
		if (departureAddress != null && departureAddress.withCoordinates()) {
			orderRoute.add(new AddressHolder(new AddressBeforeCreating(departureAddress), 0));
		}
		if (!stopsForOrder.isEmpty()) {
			for (AddressAfterCreating addressItem : stopsForOrder) {
				if (addressItem != null && addressItem.withCoordinates()) {
					AddressBeforeCreating addressBeforeCreatingItem = new AddressBeforeCreating(addressItem);
					orderRoute.add(new AddressHolder(addressBeforeCreatingItem, 2));
				}
			}
		}
		if (destinationAddress != null && destinationAddress.withCoordinates()) {
			orderRoute.add(new AddressHolder(new AddressBeforeCreating(destinationAddress),
					markersDisplayingType == MarkersDisplayingType.ORDERS_HISTORY ? 3 : 4));
		}
		if (!orderRoute.isEmpty()) {
			CrewInfo highlightedCar = OrderController.getInstance().getUncreatedOrder().getSelectedCrew();
			List mapMarkers = CrewMarkerFactory.createMarkers(null, orderRoute,
					!OrderController.getInstance().isSelectedCrewShown() ? null : highlightedCar, false, getContext());
			List orderTrack = orderHistoryItem.getOrderTrack();
			if (orderTrack != null && !orderTrack.isEmpty()) {
				MapGeoPosition[] rawTrack = new MapGeoPosition[orderTrack.size()];
				orderTrack.toArray(rawTrack);
				mapMarkers.add(CrewMarkerFactory.createTrack(rawTrack, null, -104));
			}
			showMarkers(mapMarkers, true);
		}
	}

	public static AddressBeforeCreating toFallbackAddress(MapGeoPosition position, Throwable throwable) {
		return createFallbackAddress(position, throwable);
	}

	/**
	 * ORDER_EDIT camera: after the GeocodingService guards it moves to the work copy's departure
	 * when the selected arrival index is -1, else to that arrival. A missing work copy or an
	 * address without coordinates leaves the camera where it is.
	 */
	private void moveCameraToEditedOrderAddress() {
		if (!GeocodingService.getInstance().isCameraMoveAllowed()) {
			return;
		}
		if (GeocodingService.getInstance().isManualInput()) {
			return;
		}
		UpdatedOrder workCopy = this.updatedOrderWorkCopy;
		if (workCopy != null) {
			int selectedIndex = workCopy.getSelectedArrivalIndex();
			if (selectedIndex == -1) {
				AddressBeforeCreating departureAddress = this.updatedOrderWorkCopy.getDepartureAddress();
				if (departureAddress != null && departureAddress.withCoordinates()) {
					moveCamera(new MapGeoPosition(departureAddress), true);
				}
			} else {
				AddressBeforeCreating destinationAddress = this.updatedOrderWorkCopy.getDestinationAddressAtIndex(selectedIndex);
				if (destinationAddress != null && destinationAddress.withCoordinates()) {
					moveCamera(new MapGeoPosition(destinationAddress), true);
				}
			}
		}
	}

	/**
	 * Passes a tapped crew marker to the listener, then blocks further taps for one second through
	 * scheduleDelayedUpdate. A tap while blocked, or with no listener, is dropped.
	 */
	private void onMarkerSelected(MapMarker selectedMarker) {
		MapListener mapListener = this.listener;
		if (mapListener != null && geocodingAllowed) {
			geocodingAllowed = false;
			mapListener.onMapMarkerClicked(selectedMarker);
			scheduleDelayedUpdate();
		}
	}

	/**
	 * PRE_SCREEN_CREWS markers: online crews unless special transport is active or the crew type
	 * is unknown or partner, the shown selected crew, the device location (getAddresses is empty
	 * on this screen, so it is added whenever known), a track created with a null route, and debug
	 * and road-event markers.
	 */
	private void updatePreScreenMarkers() {
		selectedListTab = null;
		CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
		// добавляем маркеры онлайн машин, если нет ограничений
		List onlineCars = !JaldaToController.getInstance().isActive() && type != null && !type.isPartnerType()
				? AppSettings.getInstance().getCrews() : null;
		List<AddressHolder> addresses = getAddresses();
		boolean isAddressesNearbyTabSelected = CrewTypeManager.getInstance().isNearbyTabSelected();
		CrewInfo assignedCar = OrderController.getInstance().getUncreatedOrder().getSelectedCrew();
		List mapMarkers = CrewMarkerFactory.createMarkers(onlineCars, addresses,
				!OrderController.getInstance().isSelectedCrewShown() ? null : assignedCar, true, getContext());
		Location deviceLocation = LocationManager.getInstance().getLastLocation();
		if (deviceLocation != null && addresses.isEmpty()) {
			MapMarker mapMarker = createLocationMarker(deviceLocation);
			if (mapMarker != null) {
				mapMarkers.add(mapMarker);
			}
		}
		mapMarkers.add(CrewMarkerFactory.createTrack(null, null, -104));
		if (DebugSettings.getInstance().isEnabled()) {
			List debugPositions = DebugSettings.getInstance().getPositions();
			if (!debugPositions.isEmpty()) {
				List debugMarkers = CrewMarkerFactory.createDebugMarkers(debugPositions, getContext());
				if (!debugMarkers.isEmpty()) {
					mapMarkers.addAll(debugMarkers);
				}
			}
		}
		addRoadEventMarkers(mapMarkers);
		clearMarkers();
		showMarkers(mapMarkers, isAddressesNearbyTabSelected);
		if (isAddressesNearbyTabSelected) {
			CrewTypeManager.getInstance().setNearbyTabSelected(false);
		}
	}

	public static boolean isOutsideChat(MapFragment mapFragment, MapGeoPosition position) {
		return mapFragment.isNotChatScreen(position);
	}

	/**
	 * Camera for ORDERED_CREW_AND_ARRIVAL_ADDRESS. With a tracked crew and a destination both
	 * having coordinates, it centres on their midpoint and frames the two plus the combined
	 * orders' destinations, unless the user interacted or is moving the map. With only one of them
	 * it moves there; with neither it moves to the city or map-settings centre, in both cases only
	 * if the user has not interacted.
	 */
	private void fitCameraToOrderedCrewRoute() {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		AddressAfterCreating destinationAddress = null;
		CrewInfo assignedCar;
		if (createdOrder != null && OrderController.getInstance().isTrackingEnabled()) {
			assignedCar = createdOrder.getAssignedCrew();
		} else {
			assignedCar = null;
		}
		if (createdOrder != null) {
			destinationAddress = createdOrder.getDestinationAddress();
		}
		// пытаемся поместить все эти точки на карте
		if (assignedCar != null && assignedCar.withCoordinates() && destinationAddress != null
				&& destinationAddress.withCoordinates()) {
			Location locationBetween = GeoUtils.midpointLocation(assignedCar.getLatitude(), assignedCar.getLongitude(),
					destinationAddress.getLatitude(), destinationAddress.getLongitude());
			MapGeoPosition position = new MapGeoPosition(locationBetween);
			List<MapGeoPosition> secondDestinationAddresses = createdOrder.getCombinedOrderDestAddressesPoints();
			List destPoints = new ArrayList<>();
			if (!CollectionUtils.isEmpty(secondDestinationAddresses)) {
				for (MapGeoPosition pos : secondDestinationAddresses) {
					if (pos != null && pos.withCoordinates()) {
						destPoints.add(pos);
					}
				}
			}
			MapGeoPosition[] points = new MapGeoPosition[destPoints.size() + 2];
			int i = 0;
			// The pair is stored in latitude order: the crew first when the destination lies
			// further north, else the destination first; combined destinations follow from index
			// 2.
			if (destinationAddress.getLatitude() > assignedCar.getLatitude()) {
				points[0] = new MapGeoPosition(assignedCar);
				points[1] = new MapGeoPosition(destinationAddress);
				if (!CollectionUtils.isEmpty(destPoints)) {
					for (; i < destPoints.size(); i++) {
						int pointIndex = i + 2;
						try {
							points[pointIndex] = new MapGeoPosition((MapGeoPosition) destPoints.get(i));
						} catch (Exception e) {
							ErrorReporter.getInstance().report(e);
						}
					}
				}
			} else {
				points[0] = new MapGeoPosition(destinationAddress);
				points[1] = new MapGeoPosition(assignedCar);
				if (!CollectionUtils.isEmpty(destPoints)) {
					for (; i < destPoints.size(); i++) {
						int pointIndex = i + 2;
						try {
							points[pointIndex] = new MapGeoPosition((MapGeoPosition) destPoints.get(i));
						} catch (Exception e) {
							ErrorReporter.getInstance().report(e);
						}
					}
				}
			}
			// Both user flags are checked here, while the single-point moves below check only
			// userInteracted.
			if (!userInteracted && !userMovingMap) {
				LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
				lastCenter = latLng;
				MapGeoPosition cameraPosition = new MapGeoPosition(latLng.latitude, latLng.longitude);
				setCameraPosition(cameraPosition);
				drawTrack(cameraPosition, points);
			}
		} else if (assignedCar != null && assignedCar.withCoordinates()
				|| destinationAddress != null && destinationAddress.withCoordinates()) {
			if (destinationAddress != null && destinationAddress.withCoordinates()
					&& (assignedCar == null || !assignedCar.withCoordinates())) {
				MapGeoPosition destination = new MapGeoPosition(destinationAddress);
				if (!userInteracted) {
					moveCamera(destination, true);
				}
			} else if (assignedCar != null && assignedCar.withCoordinates()
					&& (destinationAddress == null || !destinationAddress.withCoordinates())) {
				MapGeoPosition source = new MapGeoPosition(assignedCar);
				if (!userInteracted) {
					moveCamera(source, true);
				}
			} else {
				AddressAfterCreating centerAddress = new AddressAfterCreating();
				setAddressToMapCenter(centerAddress);
				MapGeoPosition mapCenter = new MapGeoPosition(centerAddress);
				if (!userInteracted) {
					moveCamera(mapCenter, true);
				}
			}
		} else {
			AddressAfterCreating centerAddress = new AddressAfterCreating();
			setAddressToMapCenter(centerAddress);
			MapGeoPosition mapCenter = new MapGeoPosition(centerAddress);
			if (!userInteracted) {
				moveCamera(mapCenter, true);
			}
		}
	}

	private static void logError(Throwable throwable) {
		ErrorReporter.getInstance().report(throwable);
	}

	/**
	 * RIPPLE_ANIMATION markers come from the created- or uncreated-order builder. When a last
	 * position is known and differs from the created order's departure (moved to the centre if it
	 * lacks coordinates), the crew timer is stopped and the layers are redrawn, and the final
	 * startPeriodicUpdates then starts a fresh 3-second timer. needToUpdateCrews is armed first.
	 */
	private void updateRippleAnimationMarkers() {
		selectedListTab = null;
		needToUpdateCrews = true;
		if (OrderController.getInstance().getActiveOrder() != null) {
			updateCreatedOrderMarkers();
		} else {
			updateUncreatedOrderMarkers();
		}
		if (lastPosition != null) {
			CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
			if (createdOrder != null) {
				AddressAfterCreating departureAddress = createdOrder.getDepartureAddress();
				if (departureAddress != null && !departureAddress.withCoordinates()) {
					departureAddress = AddressAfterCreating.copyFrom(departureAddress);
					setAddressToMapCenter(departureAddress);
				}
				if (departureAddress != null) {
					MapGeoPosition addressPosition = new MapGeoPosition(departureAddress.getLatitude(),
							departureAddress.getLongitude());
					if (!lastPosition.equals(addressPosition)) {
						cancelPositionWatcher();
						updateMapLayers();
					}
				}
			}
		}
		startPeriodicUpdates();
	}

	/**
	 * Order addresses to mark and frame: the departure held with 0, intermediate stops with 2 and
	 * the destination with 1. The list is empty on the pre-screen, in route mode without a
	 * selected route, when CrewTypeManager hides addresses or disables selection, and when a group
	 * is selected without a route.
	 */
	private List<AddressHolder> getAddresses() {
		List<AddressHolder> routePoints = new ArrayList<>();
		if (markersDisplayingType == MarkersDisplayingType.PRE_SCREEN_CREWS) {
			return routePoints;
		}
		if (RouteManager.getInstance().isRouteMode() && !RouteManager.getInstance().isRouteSelected()) {
			return routePoints;
		}
		if (CrewTypeManager.getInstance().areAddressesHidden()) {
			return routePoints;
		}
		if (CrewTypeManager.getInstance().isAddressSelectionDisabled()) {
			return routePoints;
		}
		if (CrewTypeManager.getInstance().isGroupSelected() && !RouteManager.getInstance().isRouteSelected()) {
			return routePoints;
		}
		OrderController orderController = OrderController.getInstance();
		AddressBeforeCreating addressBeforeCreating = orderController.getDepartureAddress();
		if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
			routePoints.add(new AddressHolder(addressBeforeCreating, 0));
		}
		// Intermediate stops are skipped in route mode and are taken without a coordinate check.
		if (!RouteManager.getInstance().isRouteMode()) {
			List<AddressBeforeCreating> intermediateStops = orderController.getUncreatedOrder().getAddresses();
			if (intermediateStops != null && intermediateStops.size() > 2) {
				int lastItemIndex = intermediateStops.size() - 1;
				for (int i = 1; i < lastItemIndex; i++) {
					AddressBeforeCreating addressBeforeCreatingItem = intermediateStops.get(i);
					if (addressBeforeCreatingItem != null) {
						routePoints.add(new AddressHolder(addressBeforeCreatingItem, 2));
					}
				}
			}
		}
		AddressBeforeCreating destinationAddress = orderController.getUncreatedOrder().getDestinationAddress();
		if (destinationAddress != null && destinationAddress.withCoordinates()) {
			routePoints.add(new AddressHolder(destinationAddress, 1));
		}
		return routePoints;
	}

	/**
	 * A null tab is stored as NEAREST; a tab other than the three listed returns null, which
	 * updateDepartureAddressMarkers treats as having no crew list.
	 */
	private List<CrewInfo> getAvailableCrews() {
		if (selectedListTab == null) {
			selectedListTab = CrewListTab.NEAREST;
		}
		List<CrewInfo> crewsToSet = null;
		AppSettings appSettings = AppSettings.getInstance();
		if (selectedListTab.equals(CrewListTab.NEAREST)) {
			crewsToSet = appSettings.getNearestCrews();
		} else if (selectedListTab.equals(CrewListTab.MOST_RATED)) {
			crewsToSet = appSettings.getMostRatedCrews();
		} else if (selectedListTab.equals(CrewListTab.FAVOURITE)) {
			crewsToSet = appSettings.getFavouriteCrews();
		}
		return crewsToSet;
	}

	/**
	 * Selected city's circle centre, or null when there is no city, no circle or no centre.
	 */
	private MapGeoPosition getCityCenter() {
		CityInfo cityInfo = VtmGroupManager.getInstance().getSelectedCity();
		if (cityInfo != null) {
			CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
			if (cityCircle != null && cityCircle.centerExists()) {
				return new MapGeoPosition(cityCircle.getLatitude(), cityCircle.getLongitude());
			}
		}
		return null;
	}

	/**
	 * Crew group used by the crew filters: the active order's group, else the selected crew type's
	 * id, else 0.
	 */
	private int getCrewGroupFromOrder() {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		if (createdOrder != null) {
			return createdOrder.getCrewGroupId();
		}
		CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
		if (crewType != null) {
			return crewType.getCrewTypeId();
		}
		return 0;
	}

	/**
	 * Map-settings centre, or null when either coordinate is exactly 0.
	 */
	private MapGeoPosition getMapCenter() {
		MapSettings mapSettings = MapSettings.getInstance();
		double mapCenterLat = mapSettings.getLatitude();
		double mapCenterLng = mapSettings.getLongitude();
		if (mapCenterLat == 0 || mapCenterLng == 0) {
			return null;
		}
		return new MapGeoPosition(mapCenterLat, mapCenterLng);
	}

	/**
	 * The active order's departure, only when it has coordinates and differs in latitude or
	 * longitude from the map-settings position; a departure exactly on that position, or a missing
	 * settings position, gives null.
	 */
	private MapGeoPosition getOrderDeparture() {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		MapGeoPosition cityPosition = MapSettings.getInstance().getPosition();
		if (createdOrder != null) {
			AddressAfterCreating createdOrderDeparture = createdOrder.getDepartureAddress();
			if (createdOrderDeparture != null && cityPosition != null && createdOrderDeparture.withCoordinates()
					&& (createdOrderDeparture.getLatitude() != cityPosition.getLatitude()
					|| createdOrderDeparture.getLongitude() != cityPosition.getLongitude())) {
				return new MapGeoPosition(createdOrderDeparture);
			}
		}
		return null;
	}

	/**
	 * A positive order group known to CrewTypeManager wins; otherwise the selected crew type is
	 * returned.
	 */
	private CrewType getSelectedCrewGrewType() {
		int crewGroupFromOrder = getCrewGroupFromOrder();
		if (crewGroupFromOrder > 0) {
			CrewType orderCrewType = CrewTypeManager.getInstance().getCrewType(crewGroupFromOrder);
			if (orderCrewType != null) {
				return orderCrewType;
			}
		}
		return CrewTypeManager.getInstance().getSelectedCrewType();
	}

	/**
	 * First address of the current special-transport bundle, or null when there is no bundle or no
	 * address.
	 */
	private AddressAfterCreating getWorkAddress() {
		OrderBundle jaldaToOrderBundle = JaldaToController.getInstance().getCurrentBundle();
		if (jaldaToOrderBundle == null)
			return null;
		List<AddressAfterCreating> transportAddresses = jaldaToOrderBundle.getAddresses();
		if (transportAddresses != null && !transportAddresses.isEmpty()) {
			return transportAddresses.get(0);
		}
		return null;
	}

	/**
	 * Camera for ORDERED_CREW_AND_DEPARTURE_ADDRESS, skipped whenever the user has interacted. It
	 * frames the positions from collectOrderPositions with the tracked crew and/or departure
	 * written into the reserved last slots; without those positions it falls back to the
	 * crew–departure midpoint, a single point, or the map-settings coordinates.
	 */
	private void fitCameraToCrewAndDeparture() {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		CrewInfo assignedCar = null;
		AddressAfterCreating departureAddress = createdOrder != null ? createdOrder.getDepartureAddress() : null;
		if (createdOrder != null && OrderController.getInstance().isTrackingEnabled()) {
			assignedCar = createdOrder.getAssignedCrew();
		}
		if (assignedCar != null && assignedCar.withCoordinates() && departureAddress != null
				&& departureAddress.withCoordinates()) {
			if (!userInteracted) {
				// With a five-point route to the release point plus the release point, the array
				// holds 6 + 2 slots: the crew at index 6 and the departure at index 7.
				MapGeoPosition[] points = collectOrderPositions(2);
				if (points != null) {
					points[points.length - 2] = new MapGeoPosition(assignedCar);
					points[points.length - 1] = new MapGeoPosition(departureAddress);
					LatLng center = DistanceCalculator.getCenter(points);
					if (center != null) {
						MapGeoPosition distancePosition = new MapGeoPosition(center.latitude, center.longitude);
						LatLng centerLatLng = new LatLng(distancePosition.getLatitude(), distancePosition.getLongitude());
						lastCenter = centerLatLng;
						MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
						setCameraPosition(cameraPosition);
						drawTrack(cameraPosition, points);
					}
				} else {
					MapGeoPosition[] positions = {new MapGeoPosition(assignedCar), new MapGeoPosition(departureAddress)};
					Location locationBetween = GeoUtils.midpointLocation(assignedCar.getLatitude(),
							assignedCar.getLongitude(), departureAddress.getLatitude(), departureAddress.getLongitude());
					MapGeoPosition distancePosition = new MapGeoPosition(locationBetween);
					LatLng centerLatLng = new LatLng(distancePosition.getLatitude(), distancePosition.getLongitude());
					lastCenter = centerLatLng;
					MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
					setCameraPosition(cameraPosition);
					drawTrack(cameraPosition, positions);
				}
			}
		} else if (assignedCar != null && assignedCar.withCoordinates()) {
			if (!userInteracted) {
				MapGeoPosition[] points = collectOrderPositions(1);
				if (points != null) {
					points[points.length - 1] = new MapGeoPosition(assignedCar);
					LatLng center = DistanceCalculator.getCenter(points);
					if (center != null) {
						MapGeoPosition distancePosition = new MapGeoPosition(center.latitude, center.longitude);
						LatLng centerLatLng = new LatLng(distancePosition.getLatitude(), distancePosition.getLongitude());
						lastCenter = centerLatLng;
						MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
						setCameraPosition(cameraPosition);
						drawTrack(cameraPosition, points);
					}
				} else {
					moveCamera(new MapGeoPosition(assignedCar), true);
				}
			}
		} else if (departureAddress != null && departureAddress.withCoordinates()) {
			if (!userInteracted) {
				MapGeoPosition[] points = collectOrderPositions(1);
				if (points != null) {
					points[points.length - 1] = new MapGeoPosition(departureAddress);
					LatLng center = DistanceCalculator.getCenter(points);
					if (center != null) {
						MapGeoPosition distancePosition = new MapGeoPosition(center.latitude, center.longitude);
						LatLng centerLatLng = new LatLng(distancePosition.getLatitude(), distancePosition.getLongitude());
						lastCenter = centerLatLng;
						MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
						setCameraPosition(cameraPosition);
						drawTrack(cameraPosition, points);
					}
				} else {
					moveCamera(new MapGeoPosition(departureAddress), true);
				}
			}
		} else if (!userInteracted) {
			MapGeoPosition[] points = collectOrderPositions(0);
			if (points != null) {
				LatLng center = DistanceCalculator.getCenter(points);
				if (center != null) {
					MapGeoPosition distancePosition = new MapGeoPosition(center.latitude, center.longitude);
					LatLng centerLatLng = new LatLng(distancePosition.getLatitude(), distancePosition.getLongitude());
					lastCenter = centerLatLng;
					MapGeoPosition cameraPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
					setCameraPosition(cameraPosition);
					drawTrack(cameraPosition, points);
				}
			} else {
				MapSettings mapSettings = MapSettings.getInstance();
				// The map-settings coordinates are wrapped in a Location with an empty provider
				// name only to build the MapGeoPosition.
				Location location = new Location("");
				location.setLongitude(mapSettings.getLongitude());
				location.setLatitude(mapSettings.getLatitude());
				moveCamera(new MapGeoPosition(location), true);
			}
		}
	}

	private void resetRequestFlag() {
		staleRequest = false;
	}

	/**
	 * SPECIAL_TRANSPORT_HISTORY markers: the history item's address and the last order's track. A
	 * track whose points are not all equal shows both; a flat track shows only the address; no
	 * track shows nothing, not even the address.
	 */
	private void updateJaldaToMarkers() {
		JaldaToController jaldaToController = JaldaToController.getInstance();
		BundlesHistoryItem bundlesHistoryItem = jaldaToController.getHistoryItem();
		List markers = new ArrayList<>();
		AddressAfterCreating addressAfterCreating;
		MapMarker addressMarker;
		if (bundlesHistoryItem != null && (addressAfterCreating = bundlesHistoryItem.getAddress()) != null
				&& addressAfterCreating.withCoordinates()) {
			addressMarker = new MapMarker(addressAfterCreating, true, getContext());
			markers.add(addressMarker);
		} else {
			addressMarker = null;
		}
		JaldaToOrder jaldaToOrder = jaldaToController.getLastOrder();
		if (jaldaToOrder != null && jaldaToOrder.getTrack() != null) {
			MapGeoPosition[] positions = jaldaToOrder.getTrack();
			markers.add(CrewMarkerFactory.createTrack(positions, null, -104));
			// A track of identical points would draw nothing useful, so only the address marker is
			// passed on in that case.
			if (hasDifferentPositions(positions)) {
				showMarkers(markers, true);
			} else if (addressMarker != null) {
				List addressMarkers = new ArrayList<>();
				addressMarkers.add(addressMarker);
				showMarkers(addressMarkers, true);
			}
		}
	}

	public static AddressBeforeCreating toAddressBeforeCreating(MapGeoPosition position, GeoPosition geoPosition,
			List suggestions) {
		return createAddressFromSuggestion(position, geoPosition, suggestions);
	}

	/**
	 * History camera: frames the recorded track, departure, stops and arrival. No positions leaves
	 * the camera alone, one is moved to, more are centred and drawn unless the user is moving the
	 * map.
	 */
	private void fitCameraToOrderHistory() {
		OrdersHistoryItem orderHistoryItem = HistoryProvider.getInstance().getSelectedItem();
		if (orderHistoryItem == null)
			return;
		AddressAfterCreating departureAddress = orderHistoryItem.getDepartureAddress();
		List<AddressAfterCreating> stopsForOrder = orderHistoryItem.getStopsAddress();
		AddressAfterCreating destinationAddress = orderHistoryItem.getArrivalAddress();
		ArrayList points = orderHistoryItem.getOrderTrack();
		List positions = points != null ? new ArrayList<>(points) : new ArrayList<>();
		if (departureAddress != null && departureAddress.withCoordinates()) {
			positions.add(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
		}
		if (stopsForOrder != null && !stopsForOrder.isEmpty()) {
			for (AddressAfterCreating stop : stopsForOrder) {
				// Stops are added without a coordinate check.
				if (stop != null) {
					positions.add(new MapGeoPosition(stop.getLatitude(), stop.getLongitude()));
				}
			}
		}
		if (destinationAddress != null && destinationAddress.withCoordinates()) {
			positions.add(new MapGeoPosition(destinationAddress.getLatitude(), destinationAddress.getLongitude()));
		}
		if (positions.isEmpty()) {
			return;
		}
		MapGeoPosition[] dataPoints = new MapGeoPosition[positions.size()];
		positions.toArray(dataPoints);
		if (dataPoints.length == 1) {
			moveCamera(dataPoints[0], true);
		} else {
			LatLng distancePosition = DistanceCalculator.getCenter(dataPoints);
			lastCenter = distancePosition;
			if (distancePosition != null && !userMovingMap) {
				MapGeoPosition cameraPosition = new MapGeoPosition(distancePosition.latitude, distancePosition.longitude);
				setCameraPosition(cameraPosition);
				drawTrack(cameraPosition, dataPoints);
			}
		}
	}

	/**
	 * The moveTo helpers are the runnables posted by moveCameraToInitialPosition; each calls
	 * moveCamera with withoutAnimation false.
	 */
	private void moveToOrderDeparture(MapGeoPosition position) {
		moveCamera(position, false);
	}

	/**
	 * STOPS_BUSES_ADDRESSES markers in route mode: the same base set as
	 * updateStopsAndRouteMarkers, then the from and to stops and the line of the first forward
	 * suggested route, or of the first suggestion when none is forward.
	 */
	private void updateStopsRouteMarkers() {
		Route route = null;
		selectedListTab = null;
		List onlineCars = AppSettings.getInstance().getCrews();
		List<AddressHolder> addresses = getAddresses();
		boolean isAddressesNearbyTabSelected = CrewTypeManager.getInstance().isNearbyTabSelected();
		CrewInfo assignedCar = OrderController.getInstance().getUncreatedOrder().getSelectedCrew();
		boolean isCarAssigned = OrderController.getInstance().isSelectedCrewShown();
		Location deviceLocation = LocationManager.getInstance().getLastLocation();
		List mapMarkers = CrewMarkerFactory.createMarkers(null, addresses, !isCarAssigned ? null : assignedCar,
				MapSettings.getInstance().isRadiusVisible(true), getContext());
		List onlineCarMarkers = CrewMarkerFactory.createBusMarkers(onlineCars, getContext());
		if (!CollectionUtils.isEmpty(onlineCarMarkers))
			mapMarkers.addAll(onlineCarMarkers);
		if (deviceLocation != null && deviceLocation.getLongitude() != 0.0 && deviceLocation.getLatitude() != 0.0) {
			MapMarker mapMarker = createLocationMarker(deviceLocation);
			if (mapMarker != null) {
				mapMarkers.add(mapMarker);
			}
		}
		if (DebugSettings.getInstance().isEnabled()) {
			List debugPositions = DebugSettings.getInstance().getPositions();
			if (!debugPositions.isEmpty()) {
				List debugMarkers = CrewMarkerFactory.createDebugMarkers(debugPositions, getContext());
				if (!debugMarkers.isEmpty()) {
					mapMarkers.addAll(debugMarkers);
				}
			}
		}
		addRoadEventMarkers(mapMarkers);
		Stop fromStop = RouteManager.getInstance().getFromStop();
		Stop toStop = RouteManager.getInstance().getToStop();
		List routeStops = new ArrayList<>();
		if (fromStop != null && fromStop.withCoordinates()) {
			routeStops.add(fromStop);
		}
		if (toStop != null && toStop.withCoordinates()) {
			routeStops.add(toStop);
		}
		if (!routeStops.isEmpty()) {
			List routePoints = CrewMarkerFactory.createStopMarkers(getContext(), routeStops, true);
			if (!routePoints.isEmpty()) {
				mapMarkers.addAll(routePoints);
			}
		}
		List routeTransportSuggests = RouteManager.getInstance().getSuggests();
		if (!CollectionUtils.isEmpty(routeTransportSuggests)) {
			for (RouteTransportSuggest routeTransportSuggest : (List<RouteTransportSuggest>) routeTransportSuggests) {
				if (routeTransportSuggest != null && routeTransportSuggest.getRoute() != null
						&& routeTransportSuggest.isForward()) {
					route = routeTransportSuggest.getRoute();
					break;
				}
			}
			// The fallback reads index 0 whether or not it is forward; a null first suggestion or
			// route leaves route null and no line is drawn.
			if (route == null && routeTransportSuggests.get(0) != null
					&& ((RouteTransportSuggest) routeTransportSuggests.get(0)).getRoute() != null) {
				route = ((RouteTransportSuggest) routeTransportSuggests.get(0)).getRoute();
			}
			if (route != null) {
				MapGeoPosition[] routePoints = removeEmptyPositions(route.getCoordinates());
				if (!CollectionUtils.isEmptyArray(routePoints)) {
					MapMarker raceTrack = CrewMarkerFactory.createTrack(routePoints, route.getColor(), -109);
					try {
						((MapTrack) raceTrack).setRouteId(route.getId());
					} catch (ClassCastException e) {
						ErrorReporter.getInstance().report(e);
					}
					mapMarkers.add(raceTrack);
				}
			}
		}
		// Entering route mode arms crewsUpdatePending and forces one camera refresh; later updates
		// in route mode find the flag set and do not force it again.
		if (RouteManager.getInstance().isRouteMode() && !crewsUpdatePending) {
			crewsUpdatePending = true;
			isAddressesNearbyTabSelected = true;
		}
		clearMarkers();
		showMarkers(mapMarkers, isAddressesNearbyTabSelected);
		updateRouteVisibility(true);
		if (isAddressesNearbyTabSelected) {
			CrewTypeManager.getInstance().setNearbyTabSelected(false);
		}
	}

	public static void dispatchPosition(MapFragment mapFragment, MapGeoPosition position) {
		mapFragment.notifyListenerOfPosition(position);
	}

	/**
	 * Camera for RIPPLE_ANIMATION, acting only with an active order. Cases in order: full route
	 * permitted without a suggested crew moves to the departure; a visible non-delivery track is
	 * framed; a visible created-order route frames its addresses; a suggested crew frames its
	 * route with a box around the departure; otherwise the departure is shown.
	 */
	private void updateRouteAndDepartureCamera() {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
		if (createdOrder != null) {
			AddressAfterCreating departureAddress = createdOrder.getDepartureAddress();
			boolean animate = true;
			if (departureAddress == null && uncreatedOrder != null) {
				AddressBeforeCreating uncreatedDeparture = uncreatedOrder.getDepartureAddress();
				if (uncreatedDeparture != null) {
					departureAddress = new AddressAfterCreating(uncreatedDeparture, true);
				}
			}
			MapGeoPosition[] routePositions = createdOrder.getTrack();
			int crewGroupId = createdOrder.getCrewGroupId();
			CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewGroupId);
			int index = 0;
			boolean isDeliveryType = crewType != null && crewType.isDeliveryType();
			boolean isCrewSuggested = OrderController.getInstance().hasSuggestedCrew();
			boolean isFullRouteAllowed = OrderController.getInstance().isFullRoutePermitted();
			// Without coordinates, the departure is replaced by a copy moved to the city or
			// map-settings centre, so every case below has a position to use.
			if (departureAddress != null && !departureAddress.withCoordinates()) {
				departureAddress = AddressAfterCreating.copyFrom(departureAddress);
				setAddressToMapCenter(departureAddress);
			}
			if (isFullRouteAllowed && !isCrewSuggested) {
				if (departureAddress != null && departureAddress.withCoordinates()) {
					moveCamera(new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()), true);
				}
			} else if (!isDeliveryType && routePositions != null && routePositions.length > 1 && isRouteVisible()
					&& !isCrewSuggested) {
				MapGeoPosition[] positions = removeEmptyPositions(routePositions);
				LatLng latLng = DistanceCalculator.getCenter(positions);
				lastCenter = latLng;
				if (latLng != null) {
					MapGeoPosition cameraPosition = new MapGeoPosition(latLng.latitude, latLng.longitude);
					setCameraPosition(cameraPosition);
					// drawPath is posted and runs after this method returns, while startAnimation
					// runs at once.
					new Handler().post(() -> drawPath(cameraPosition, positions));
					startAnimation();
				}
			} else if (OrderController.getInstance().isCreatedOrderRouteVisible() && !isCrewSuggested) {
				List<AddressAfterCreating> addresses = createdOrder.getAddresses();
				int size = addresses.size();
				MapGeoPosition[] positions = new MapGeoPosition[size];
				for (; index < size; index++) {
					AddressAfterCreating address = addresses.get(index);
					if (address != null) {
						positions[index] = new MapGeoPosition(address.getLatitude(), address.getLongitude());
					}
				}
				if (size > 0) {
					MapGeoPosition[] nonEmptyPositions = removeEmptyPositions(positions);
					LatLng routeLatLng = DistanceCalculator.getCenter(nonEmptyPositions);
					lastCenter = routeLatLng;
					if (routeLatLng != null) {
						MapGeoPosition cameraPosition = new MapGeoPosition(routeLatLng.latitude, routeLatLng.longitude);
						setCameraPosition(cameraPosition);
						new Handler().post(() -> drawRouteAnimated(cameraPosition, nonEmptyPositions));
						startAnimation();
					}
				}
			} else if (isCrewSuggested) {
				MapGeoPosition[] routeWithSuggestedCrew = createdOrder.getRouteToSourceAddress();
				if (routeWithSuggestedCrew != null && routeWithSuggestedCrew.length > 1 && departureAddress != null) {
					MapGeoPosition[] positions = removeEmptyPositions(routeWithSuggestedCrew);
					LatLng sourceAddressLatLng = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
					// The distance between the departure and the suggested crew is passed to
					// GeoUtils.computeOffset with 0, 180, 90 and 270. The four results are added to the
					// route points before the centre is computed.
					double distance = GeoUtils.distance(sourceAddressLatLng.latitude, sourceAddressLatLng.longitude,
							createdOrder.getSuggestedCrew().getLatitude(), createdOrder.getSuggestedCrew().getLongitude());
					LatLng northBounds = GeoUtils.computeOffset(sourceAddressLatLng, distance, 0.0);
					LatLng southBounds = GeoUtils.computeOffset(sourceAddressLatLng, distance, 180.0);
					LatLng eastBounds = GeoUtils.computeOffset(sourceAddressLatLng, distance, 90.0);
					LatLng westBounds = GeoUtils.computeOffset(sourceAddressLatLng, distance, 270.0);
					// With the crew at distance d from the departure, the four points lie d from
					// it in each compass direction, so the framed area covers that circle
					// whichever way the crew lies.
					List list = new ArrayList<>(Arrays.asList(positions));
					list.add(new MapGeoPosition(northBounds.latitude, northBounds.longitude));
					list.add(new MapGeoPosition(southBounds.latitude, southBounds.longitude));
					list.add(new MapGeoPosition(eastBounds.latitude, eastBounds.longitude));
					list.add(new MapGeoPosition(westBounds.latitude, westBounds.longitude));
					MapGeoPosition[] boundedPositions = new MapGeoPosition[list.size()];
					list.toArray(boundedPositions);
					LatLng latLng = DistanceCalculator.getCenter(boundedPositions);
					lastCenter = latLng;
					if (latLng != null) {
						MapGeoPosition cameraPosition = new MapGeoPosition(latLng.latitude, latLng.longitude);
						setCameraPosition(cameraPosition);
						startAnimation();
						// The crew timer is cancelled and started again at once, so the 3-second
						// period counts from here.
						cancelPositionWatcher();
						startPeriodicUpdates();
						new Handler().post(() -> drawRouteSmooth(cameraPosition, boundedPositions));
					}
				}
			} else if (departureAddress != null && departureAddress.withCoordinates()) {
				// animate is false when previousMarkersDisplayingType equals the current type, so
				// re-entering the same state does not animate the departure.
				showDepartureAddress(new MapGeoPosition(departureAddress),
						previousMarkersDisplayingType == markersDisplayingType ? false : animate);
			}
		}
	}

	private void moveToLocation(MapGeoPosition position) {
		moveCamera(position, false);
	}

	/**
	 * Special-transport history camera: the centre of the last order's track, with the history
	 * address appended when it has coordinates. If the track gives no centre, the address alone
	 * becomes lastCenter and the track is kept. A track with differing points is drawn; otherwise
	 * the camera moves to the address or the centre. Nothing happens without a track or while the
	 * user moves the map.
	 */
	private void fitCameraToJaldaTo() {
		JaldaToController jaldaToController = JaldaToController.getInstance();
		JaldaToOrder jaldaToOrder = jaldaToController.getLastOrder();
		if (jaldaToOrder != null && jaldaToOrder.getTrack() != null) {
			BundlesHistoryItem item = jaldaToController.getHistoryItem();
			MapGeoPosition[] positions = jaldaToOrder.getTrack();
			lastCenter = DistanceCalculator.getCenter(positions);
			if (lastCenter == null) {
				if (item != null) {
					AddressAfterCreating address = item.getAddress();
					if (address != null && address.withCoordinates()) {
						lastCenter = new LatLng(address.getLatitude(), address.getLongitude());
					}
				}
			} else if (item != null) {
				AddressAfterCreating address = item.getAddress();
				if (address != null && address.withCoordinates()) {
					MapGeoPosition sourcePosition = new MapGeoPosition(address.getLatitude(), address.getLongitude());
					int length = positions.length;
					MapGeoPosition[] newPositions = new MapGeoPosition[length + 1];
					if (positions.length > 0) {
						System.arraycopy(positions, 0, newPositions, 0, positions.length);
					}
					newPositions[length] = sourcePosition;
					lastCenter = DistanceCalculator.getCenter(newPositions);
					positions = newPositions;
				}
			}
			LatLng center = this.lastCenter;
			if (center != null && !userMovingMap) {
				MapGeoPosition cameraPosition = new MapGeoPosition(center.latitude, center.longitude);
				setCameraPosition(cameraPosition);
				if (hasDifferentPositions(positions)) {
					drawTrack(cameraPosition, positions);
				} else if (item != null) {
					AddressAfterCreating address = item.getAddress();
					if (address != null && address.withCoordinates()) {
						moveCamera(new MapGeoPosition(address.getLatitude(), address.getLongitude()), true);
					} else {
						moveCamera(cameraPosition, true);
					}
				} else {
					moveCamera(cameraPosition, true);
				}
			}
		}
	}

	private void moveToCityCenter(MapGeoPosition position) {
		moveCamera(position, false);
	}

	/**
	 * Starts a 3-second tick that calls updateCrewPositions on the main thread; onBackpressureDrop
	 * discards ticks the main thread has not yet requested instead of failing. Nothing happens
	 * while a timer exists, so cancelPositionWatcher must null the field before a new timer can
	 * start. Errors are reported to ErrorReporter.
	 */
	private void startPeriodicUpdates() {
		if (positionWatcherSubscription == null) {
			Flowable timer = Flowable.interval(3000L, TimeUnit.MILLISECONDS).onBackpressureDrop()
					.observeOn(AndroidSchedulers.mainThread());
			Consumer tickConsumer = tick -> dispatchPeriodicTick(this, (Long) tick);
			ErrorReporter errorReporter = ErrorReporter.getInstance();
			positionWatcherSubscription = timer.subscribe(tickConsumer, error -> errorReporter.report((Throwable) error));
		}
	}

	public static boolean isCrewsMarker(MapFragment mapFragment, MapMarker marker) {
		return mapFragment.isCrewsMarkerOfType(marker);
	}

	/**
	 * Camera for STOPS_BUSES_ADDRESSES in route mode: after the three guards it frames the device
	 * location, the from and to stops, order addresses, crews with both coordinates above 0, and
	 * the line of the first forward suggested route (else the first suggestion's). The
	 * single-point and centre cases work as in fitCameraToRoute.
	 */
	private void fitCameraToStopsAndRoutes() {
		if (!routeUpdatesEnabled) {
			return;
		}
		if (!GeocodingService.getInstance().isCameraMoveAllowed()) {
			return;
		}
		if (GeocodingService.getInstance().isManualInput()) {
			return;
		}
		List positions = new ArrayList<>();
		Location lastKnownLocation = LocationManager.getInstance().getLastLocation();
		if (lastKnownLocation != null && lastKnownLocation.getLatitude() != 0.0 && lastKnownLocation.getLongitude() != 0.0) {
			positions.add(new MapGeoPosition(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
		}
		Stop fromStop = RouteManager.getInstance().getFromStop();
		if (fromStop != null && fromStop.withCoordinates()) {
			positions.add(new MapGeoPosition(fromStop.getLatitude(), fromStop.getLongitude()));
		}
		Stop toStop = RouteManager.getInstance().getToStop();
		if (toStop != null && toStop.withCoordinates()) {
			positions.add(new MapGeoPosition(toStop.getLatitude(), toStop.getLongitude()));
		}
		List<AddressHolder> addresses = getAddresses();
		if (!addresses.isEmpty()) {
			for (AddressHolder addressHolder : addresses) {
				AddressBeforeCreating addressBeforeCreating = addressHolder.address;
				if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
					positions.add(new MapGeoPosition(addressHolder.address.getLatitude(),
							addressHolder.address.getLongitude()));
				}
			}
		}
		List crewInfoList = AppSettings.getInstance().getCrews();
		if (!CollectionUtils.isEmpty(crewInfoList)) {
			for (CrewInfo crew : (List<CrewInfo>) crewInfoList) {
				if (crew != null && crew.getLatitude() > 0.0 && crew.getLongitude() > 0.0) {
					positions.add(new MapGeoPosition(crew.getLatitude(), crew.getLongitude()));
				}
			}
		}
		List routeTransportSuggests = RouteManager.getInstance().getSuggests();
		if (!CollectionUtils.isEmpty(routeTransportSuggests)) {
			Iterator routeTransportSuggestIterator = routeTransportSuggests.iterator();
			Route route;
			// Looks for the first forward suggestion that has a route; route is null when none
			// qualifies.
			while (true) {
				if (!routeTransportSuggestIterator.hasNext()) {
					route = null;
					break;
				}
				RouteTransportSuggest routeTransportSuggest = (RouteTransportSuggest) routeTransportSuggestIterator.next();
				if (routeTransportSuggest != null && routeTransportSuggest.getRoute() != null
						&& routeTransportSuggest.isForward()) {
					route = routeTransportSuggest.getRoute();
					break;
				}
			}
			if (route == null && routeTransportSuggests.get(0) != null
					&& ((RouteTransportSuggest) routeTransportSuggests.get(0)).getRoute() != null) {
				route = ((RouteTransportSuggest) routeTransportSuggests.get(0)).getRoute();
			}
			if (route != null) {
				MapGeoPosition[] routePoints = removeEmptyPositions(route.getCoordinates());
				if (!CollectionUtils.isEmptyArray(routePoints)) {
					for (MapGeoPosition position : routePoints) {
						if (position != null && position.withCoordinates()) {
							positions.add(new MapGeoPosition(position.getLatitude(), position.getLongitude()));
						}
					}
				}
			}
		}
		int totalPositions = positions.size();
		MapGeoPosition[] positionsArray = new MapGeoPosition[totalPositions];
		positions.toArray(positionsArray);
		if (totalPositions == 1) {
			moveCamera(positionsArray[0], true);
		} else {
			MapGeoPosition[] positionsArray2 = removeEmptyPositions(positionsArray);
			LatLng viewCenter = DistanceCalculator.getCenter(positionsArray2);
			lastCenter = viewCenter;
			if (viewCenter != null && !userMovingMap) {
				MapGeoPosition mapGeoPosition = new MapGeoPosition(viewCenter.latitude, viewCenter.longitude);
				setCameraPosition(mapGeoPosition);
				drawTrack(mapGeoPosition, positionsArray2);
			}
		}
	}

	private void moveToMapCenter(MapGeoPosition position) {
		moveCamera(position, false);
	}

	/**
	 * Camera for WORK_ADDRESS_WITH_ASSIGNED_TECH: with a current order it moves to its crew when
	 * the crew has coordinates, else to the bundle's work address when that has coordinates.
	 */
	private void moveCameraToWorkAddress() {
		JaldaToOrder jaldaToOrder = JaldaToController.getInstance().getCurrentOrder();
		if (jaldaToOrder != null) {
			CrewInfo assignedCar = jaldaToOrder.getCrewInfo();
			AddressAfterCreating sourceAddress = getWorkAddress();
			if (assignedCar != null && assignedCar.withCoordinates()) {
				moveCamera(new MapGeoPosition(assignedCar), true);
			} else if (sourceAddress != null && sourceAddress.withCoordinates()) {
				moveCamera(new MapGeoPosition(sourceAddress), true);
			}
		} else {
			OrderBundle orderBundle = JaldaToController.getInstance().getCurrentBundle();
			if (orderBundle != null) {
				List<AddressAfterCreating> addresses = orderBundle.getAddresses();
				// Without a current order, the bundle's first address is moved to without a
				// coordinate check.
				if (addresses != null && !addresses.isEmpty()) {
					AddressAfterCreating workAddress = addresses.get(0);
					moveCamera(new MapGeoPosition(workAddress), true);
				}
			}
		}
	}

	private void moveToCurrentPosition(MapGeoPosition position) {
		moveCamera(position, false);
	}

	public static void onMarkerSubscriptionError(Throwable throwable) {
		logError(throwable);
	}

	/**
	 * Keeps suggestions whose distance from the position, distanceKm × 1000, is within
	 * GeocodingService.getMaxDistance, keeps those without coordinates, and drops nulls. With a
	 * limit of 500, a suggestion 0.7 km away (700) is dropped and one 0.3 km away (300) kept. A
	 * position without coordinates, or a null or empty list, is returned unchanged.
	 */
	private List filterAddressesByDistance(List addresses, MapGeoPosition position) {
		if (position != null && position.withCoordinates() && addresses != null && !addresses.isEmpty()) {
			double maxDistance = GeocodingService.getInstance().getMaxDistance();
			List filteredAddresses = new ArrayList<>();
			for (SuggestedAddress suggestedAddress : (List<SuggestedAddress>) addresses) {
				if (suggestedAddress != null) {
					if (suggestedAddress.withCoordinates()) {
						// переводим в метры
						if (DistanceCalculator.distanceKm(position.getLatitude(), position.getLongitude(),
								suggestedAddress.getLatitude(), suggestedAddress.getLongitude()) * 1000.0 <= maxDistance) {
							filteredAddresses.add(suggestedAddress);
						}
						continue;
					}
					filteredAddresses.add(suggestedAddress);
				}
			}
			return filteredAddresses;
		}
		return addresses;
	}

	/**
	 * drawRouteWithBounds, drawPath, drawRouteAnimated and drawRouteSmooth all call drawTrack with
	 * their arguments; they are the runnable targets posted by the camera methods.
	 */
	private void drawRouteWithBounds(MapGeoPosition position, MapGeoPosition[] points) {
		drawTrack(position, points);
	}

	/**
	 * Drops nulls and positions without coordinates. Null input or nothing left gives an empty
	 * array, never null, so the result can go straight to getCenter.
	 */
	private MapGeoPosition[] removeEmptyPositions(MapGeoPosition[] positions) {
		if (positions != null) {
			List<MapGeoPosition> positionsList = new ArrayList<>();
			for (MapGeoPosition position : positions) {
				if (position != null && position.withCoordinates()) {
					positionsList.add(position);
				}
			}
			if (!positionsList.isEmpty()) {
				return positionsList.toArray(new MapGeoPosition[positionsList.size()]);
			}
		}
		return new MapGeoPosition[0];
	}

	/**
	 * Passes the points to drawTrackWithMarkers as a new ArrayList.
	 */
	private void drawRouteWithStops(MapGeoPosition position, MapGeoPosition[] points) {
		drawTrackWithMarkers(position, new ArrayList<>(Arrays.asList(points)));
	}

	private void drawPath(MapGeoPosition position, MapGeoPosition[] points) {
		drawTrack(position, points);
	}

	/**
	 * Error handler for both Rx chains: reports the error and returns a coordinate-only address
	 * for the given position with the geocoding flag cleared.
	 */
	private Function createGeocodeErrorHandler(MapGeoPosition position) {
		return throwable -> toFallbackAddress(position, (Throwable) throwable);
	}

	private void drawRouteAnimated(MapGeoPosition position, MapGeoPosition[] points) {
		drawTrack(position, points);
	}

	public static void dispatchGeocodingStart(MapFragment mapFragment, MapGeoPosition position) {
		mapFragment.startGeocoding(position);
	}

	/**
	 * Returns (average, maximum) of the distances between neighbours, each truncated to int;
	 * segments touching a null or coordinate-less point are skipped and not counted. Segments 100,
	 * 100 and 700 give total 900, average 300 and maximum 700. Fewer than two points, no
	 * measurable segment or a zero total give (0, 0).
	 */
	private Pair calculateSegmentDistances(MapGeoPosition[] points) {
		int index = 0;
		Integer zero = 0;
		if (points != null && points.length > 1) {
			List segmentDistances = new ArrayList<>(points.length);
			long total = 0L;
			int max = 0;
			int nextIndex;
			for (; index < points.length; index = nextIndex) {
				nextIndex = index + 1;
				if (nextIndex < points.length) {
					MapGeoPosition position = points[index];
					MapGeoPosition next = points[nextIndex];
					if (position != null && position.withCoordinates() && next != null && next.withCoordinates()) {
						int distance = (int) GeoUtils.distance(position.getLatitude(), position.getLongitude(),
								next.getLatitude(), next.getLongitude());
						segmentDistances.add(Integer.valueOf(distance));
						total += (long) distance;
						if (distance > max) {
							max = distance;
						}
					}
				}
			}
			if (total > 0.0 && !segmentDistances.isEmpty()) {
				// Integer division: segments 0, 0 and 1 give an average of 0 while the maximum is
				// 1.
				return Pair.create((int) (total / segmentDistances.size()), max);
			}
		}
		return Pair.create(zero, zero);
	}

	private void drawRouteSmooth(MapGeoPosition position, MapGeoPosition[] points) {
		drawTrack(position, points);
	}

	/**
	 * Reports the error, then marks geocoding done so later positions can be geocoded.
	 */
	private static AddressBeforeCreating createFallbackAddress(MapGeoPosition position, Throwable throwable) {
		ErrorReporter.getInstance().report(throwable);
		return markGeocodingDone(new AddressBeforeCreatingByCoordinate(position));
	}

	public static void dispatchPeriodicTick(MapFragment mapFragment, Long tick) {
		mapFragment.onPeriodicUpdate(tick);
	}

	private void markCameraReady() {
		cameraReady = true;
	}

	/**
	 * Camera entry point. The first pass with a provider other than YANDEX only switches to
	 * AFTER_FIRST_INITIATING and, unless the provider is DOUBLE_GIS_VECTOR or a history screen
	 * shows, moves to mapInitialPosition; with YANDEX the first pass does nothing and the state
	 * stays FIRST_INITIATING. Later passes pick the framing method for the display type.
	 */
	private void updateMapForCurrentState() {
		if (initiatingState.equals(InitiatingState.FIRST_INITIATING)
				&& MapSettings.getInstance().getMapProvider() != MapSettings.MapProvider.YANDEX) {
			initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
			if (MapSettings.getInstance().getMapProvider() != MapSettings.MapProvider.DOUBLE_GIS_VECTOR) {
				MarkersDisplayingType displayingType = this.markersDisplayingType;
				if (displayingType != MarkersDisplayingType.ORDERS_HISTORY
						&& displayingType != MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
					moveCamera(mapInitialPosition, false);
				}
			}
		} else if (initiatingState.equals(InitiatingState.AFTER_FIRST_INITIATING)) {
			// A null display type, and any type without a case, falls back to
			// moveCameraToCurrentAddress.
			MarkersDisplayingType displayingType = this.markersDisplayingType;
			if (displayingType != null) {
				switch (displayingType) {
					case MAIN_SCREEN_CREWS:
						fitCameraToOrderAddresses();
						break;
					case RIPPLE_ANIMATION:
						updateRouteAndDepartureCamera();
						break;
					case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
						fitCameraToCrewAndAddress();
						break;
					case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
						fitCameraToCrewAndDeparture();
						break;
					case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
						fitCameraToOrderedCrewRoute();
						break;
					case WORK_ADDRESS_WITH_ASSIGNED_TECH:
						moveCameraToWorkAddress();
						break;
					case SPECIAL_TRANSPORT_HISTORY:
						fitCameraToJaldaTo();
						break;
					case ORDERS_HISTORY:
					case ORDERS_HISTORY_DETAIL:
						fitCameraToOrderHistory();
						break;
					case CHAT:
						moveCameraToInitialPosition();
						break;
					case ORDER_EDIT:
						moveCameraToEditedOrderAddress();
						break;
					case DRIVER_LOCATION:
						fitCameraToDriverLocation();
						break;
					case STOPS_BUSES_ADDRESSES:
						if (RouteManager.getInstance().isRouteMode()) {
							fitCameraToStopsAndRoutes();
							break;
						}
						fitCameraToRoute();
						break;
					default:
						moveCameraToCurrentAddress();
						break;
				}
			} else {
				moveCameraToCurrentAddress();
			}
		}
	}

	/**
	 * Runs one second after a handled marker click: clicks are enabled again and
	 * cancelGeocodingCallback nulls the pending handler fields.
	 */
	private void onGeocodingTimeout() {
		geocodingAllowed = true;
		cancelGeocodingCallback();
	}

	private void onPeriodicUpdate(Long tick) {
		updateCrewPositions();
	}

	public static boolean canGeocode(MapGeoPosition position) {
		return isGeocodingAllowed(position);
	}

	/**
	 * Reports the error and clears the in-progress flag.
	 */
	private static void handleGeocodingError(Throwable throwable) {
		ErrorReporter.getInstance().report(throwable);
		GeocodingService.getInstance().setGeocoding(false);
	}

	/**
	 * WORK_ADDRESS_WITH_ASSIGNED_TECH markers: the bundle's first address, a tech marker for each
	 * current bundle order whose crew has coordinates, and debug and road-event markers. The
	 * bundle list must be non-null.
	 */
	private void updateWorkAddressMarkers() {
		List markers = new ArrayList<>();
		AddressAfterCreating workAddress = getWorkAddress();
		if (workAddress != null) {
			markers.add(new MapMarker(workAddress, true, getContext()));
		}
		List transportOrders = JaldaToController.getInstance().getCurrentBundles();
		if (!transportOrders.isEmpty()) {
			for (JaldaToOrder transportOrder : (List<JaldaToOrder>) transportOrders) {
				if (transportOrder != null) {
					CrewInfo crewInfo = transportOrder.getCrewInfo();
					if (crewInfo != null && crewInfo.withCoordinates()) {
						MapMarker crewMarker = CrewMarkerFactory.createTechMarker(crewInfo, getContext());
						if (crewMarker != null) {
							markers.add(crewMarker);
						}
					}
				}
			}
		}
		if (DebugSettings.getInstance().isEnabled()) {
			List debugPositions = DebugSettings.getInstance().getPositions();
			if (!debugPositions.isEmpty()) {
				List debugMarkers = CrewMarkerFactory.createDebugMarkers(debugPositions, getContext());
				if (!debugMarkers.isEmpty()) {
					markers.addAll(debugMarkers);
				}
			}
		}
		addRoadEventMarkers(markers);
		if (!markers.isEmpty()) {
			showMarkers(markers, true);
		}
	}

	public static void dispatchGeocodedAddress(MapFragment mapFragment, AddressBeforeCreating address) {
		mapFragment.onGeocodedAddressSelected(address);
	}

	/**
	 * Stores a geocoded address where the current display type wants it, notifies the listener,
	 * then updates the camera.
	 */
	private void onGeocodedAddressSelected(AddressBeforeCreating updatedAddress) {
		// While a geocode is marked in progress the address is dropped.
		if (GeocodingService.getInstance().isGeocoding()) {
			return;
		}
		// A stamp mismatch means markGeocodeStartTime ran after this request started: the result
		// is dropped, any pending geocoded address is cleared and map-position geocoding is
		// allowed again.
		if (geocodeStartTime != updatedAddress.getGeocodeStartTime()) {
			OrderController.getInstance().setGeocodedAddress(null);
			GeocodingService.getInstance().setGeocoding(false);
			setCanGeocodeFromMapPosition(true);
			return;
		}
		DisplayType currentDisplayType = this.displayType;
		// A saved address edited on the map is marked as coming from "map" before the provider and
		// the edit listener get it.
		if (currentDisplayType == DisplayType.FAVORITE_ADDRESS) {
			updatedAddress.setObtainedFrom("map");
			SavedAddressesProvider.getInstance().setSelectedAddress(updatedAddress);
			FavoriteEditListener editListener = this.favoriteEditListener;
			if (editListener != null) {
				editListener.onAddressChanged(updatedAddress);
			}
		} else if (currentDisplayType == DisplayType.UPDATE_ORDER) {
			if (updatedOrderWorkCopy != null) {
				// In UPDATE_ORDER an arrival index of -1 means no arrival is selected, and the
				// address is not written.
				if (addressSelectionType.equals(AddressType.ARRIVAL)) {
					int addressIndex = updatedOrderWorkCopy.getSelectedArrivalIndex();
					if (addressIndex != -1) {
						updatedOrderWorkCopy.setDestinationAddressAtIndex(updatedAddress, addressIndex);
					}
				} else if (addressSelectionType.equals(AddressType.DEPARTURE)
						|| addressSelectionType.equals(AddressType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
					updatedOrderWorkCopy.setDepartureAddress(updatedAddress);
				}
			}
		} else {
			OrderController.getInstance().setGeocodedAddress(null);
			// In the create-order flow an index of -1 writes the address as the main destination
			// instead of at an index.
			if (addressSelectionType.equals(AddressType.ARRIVAL)) {
				int addressIndex = OrderController.getInstance().getSelectedPosition();
				if (addressIndex != -1) {
					OrderController.getInstance().getUncreatedOrder().setDestinationAddressAtIndex(updatedAddress, addressIndex);
				} else {
					OrderController.getInstance().getUncreatedOrder().setDestinationAddress(updatedAddress);
				}
			} else if (addressSelectionType.equals(AddressType.DEPARTURE)
					|| addressSelectionType.equals(AddressType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
				OrderController.getInstance().setDepartureAddress(updatedAddress);
				if (listener != null) {
					// A departure change looks up its city through findCityInfo with false, and a
					// found city is reported to the listener.
					CityInfo cityInfo = LocationManager.getInstance().findCityInfo(updatedAddress, false);
					if (cityInfo != null) {
						listener.onCityChanged(cityInfo);
					}
				}
			}
		}
		// The request has cleared the geocoding flag already; with a listener it is cleared once
		// more before the listener hears of the address.
		if (listener != null) {
			GeocodingService.getInstance().setGeocoding(false);
			listener.onAddressUpdated();
			listener.onAddressApplied();
		}
		// needToAnimateAfterGeocoding suppresses only this one camera update and is then turned
		// back on.
		if (needToAnimateAfterGeocoding) {
			updateMapForCurrentState();
		} else {
			needToAnimateAfterGeocoding = true;
		}
	}

	/**
	 * Camera start for the address being edited. The current map position is used when asked for,
	 * during manual input, without an uncreated order, with no selection type, for NONE and for
	 * other types.
	 */
	private LatLng getTargetLatLng(boolean useCurrentMapCenter) {
		if (useCurrentMapCenter) {
			MapGeoPosition center = getCurrentPosition();
			return new LatLng(center.getLatitude(), center.getLongitude());
		}
		if (GeocodingService.getInstance().isManualInput()) {
			MapGeoPosition center = getCurrentPosition();
			return new LatLng(center.getLatitude(), center.getLongitude());
		}
		UncreatedOrder orderBeforeCreation = OrderController.getInstance().getUncreatedOrder();
		if (orderBeforeCreation == null) {
			MapGeoPosition center = getCurrentPosition();
			return new LatLng(center.getLatitude(), center.getLongitude());
		}
		if (addressSelectionType != null) {
			UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
			switch (addressSelectionType) {
				// The selected arrival's coordinates are used whenever the address exists, without
				// a coordinate check.
				case ARRIVAL: {
					AddressBeforeCreating arrivalAddress = uncreatedOrder.getDestinationAddressAtIndex(
							OrderController.getInstance().getSelectedPosition());
					if (arrivalAddress != null) {
						return new LatLng(arrivalAddress.getLatitude(), arrivalAddress.getLongitude());
					}
					MapGeoPosition center = getCurrentPosition();
					return new LatLng(center.getLatitude(), center.getLongitude());
				}
				case NONE: {
					MapGeoPosition center = getCurrentPosition();
					return new LatLng(center.getLatitude(), center.getLongitude());
				}
				case DEPARTURE_ENTRANCE_IN_FOCUS:
				// A departure without coordinates returns null, so callers of
				// getInitialTargetLatLng must handle null.
				case DEPARTURE: {
					AddressBeforeCreating departureAddress = orderBeforeCreation.getDepartureAddress();
					if (departureAddress != null && departureAddress.withCoordinates()) {
						return new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
					}
					return null;
				}
				default:
					break;
			}
		}
		MapGeoPosition center = getCurrentPosition();
		return new LatLng(center.getLatitude(), center.getLongitude());
	}

	/**
	 * Entry used by flatMapSingle in the geocoding chain.
	 */
	public static Single geocodePosition(MapFragment mapFragment, MapGeoPosition position) {
		return mapFragment.geocodeSelectedPosition(position);
	}

	/**
	 * Collects the active order's route to the release point, the release point, the route to the
	 * departure and the combined orders' departures; routes of one point are skipped. Without an
	 * order, or with nothing collected, it returns null.
	 */
	private MapGeoPosition[] collectOrderPositions(int extraSlots) {
		CreatedOrder orderForCrew = OrderController.getInstance().getActiveOrder();
		if (orderForCrew != null) {
			List positions = new ArrayList<>();
			MapGeoPosition[] routeToReleasePoint = orderForCrew.getRouteToReleasePoint();
			if (routeToReleasePoint != null && routeToReleasePoint.length > 1) {
				positions.addAll(Arrays.asList(routeToReleasePoint));
			}
			MapGeoPosition releasePoint = orderForCrew.getReleasePoint();
			if (releasePoint != null && releasePoint.withCoordinates()) {
				positions.add(releasePoint);
			}
			MapGeoPosition[] routeToSourceAddress = orderForCrew.getRouteToSourceAddress();
			if (routeToSourceAddress != null && routeToSourceAddress.length > 1) {
				positions.addAll(Arrays.asList(routeToSourceAddress));
			}
			if (orderForCrew.isPartOfCombined()) {
				List<MapGeoPosition> combinedOrderSourceAddressesPoints = orderForCrew.getCombinedOrderSourceAddressesPoints();
				if (!CollectionUtils.isEmpty(combinedOrderSourceAddressesPoints)) {
					List positionsNew = new ArrayList<>();
					for (MapGeoPosition pos : combinedOrderSourceAddressesPoints) {
						if (pos != null && pos.withCoordinates()) {
							positionsNew.add(pos);
						}
					}
					if (!CollectionUtils.isEmpty(positionsNew)) {
						positions.addAll(positionsNew);
					}
				}
			}
			if (!positions.isEmpty()) {
				// extra empty slots at the end are filled by the caller
				return (MapGeoPosition[]) positions.toArray(new MapGeoPosition[positions.size() + extraSlots]);
			}
		}
		return null;
	}

	/**
	 * True in RIPPLE_ANIMATION when there is no active order, or when the order has exactly one
	 * non-empty address.
	 */
	protected boolean isRippleWithOneAddress() {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		if (createdOrder == null) {
			MarkersDisplayingType displayingType = this.markersDisplayingType;
			return displayingType != null && displayingType.equals(MarkersDisplayingType.RIPPLE_ANIMATION);
		}
		List<AddressAfterCreating> nonEmptyAddresses = createdOrder.getNonEmptyAddresses();
		MarkersDisplayingType displayingType = this.markersDisplayingType;
		return displayingType != null && displayingType.equals(MarkersDisplayingType.RIPPLE_ANIMATION)
				&& nonEmptyAddresses != null && nonEmptyAddresses.size() == 1;
	}

	/**
	 * Disposes without nulling the field; subscribeOrderChanges then sees isDisposed and can
	 * subscribe again.
	 */
	public void cancelOrderSubscription() {
		Disposable subscription = orderSubscription;
		if (subscription != null && !subscription.isDisposed()) {
			orderSubscription.dispose();
		}
	}

	protected boolean isOrderedCrewState() {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		if (createdOrder == null)
			return false;
		MarkersDisplayingType displayingType = this.markersDisplayingType;
		return displayingType == MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
				|| displayingType == MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
	}

	/**
	 * Stamps the start of a map-driven geocode; only an address carrying the same stamp is
	 * applied.
	 */
	public void markGeocodeStartTime() {
		geocodeStartTime = System.currentTimeMillis();
	}

	/**
	 * Linear search comparing Integer ids with equals; null markers and markers without an id are
	 * skipped, and a null markerId finds nothing.
	 */
	protected MapMarker findCrewMarkerById(Integer markerId, List markers) {
		if (markers != null && !markers.isEmpty() && markerId != null) {
			for (MapMarker marker : (List<MapMarker>) markers) {
				if (marker == null) {
					continue;
				}
				Integer id = marker.getId();
				if (id != null && id.equals(markerId)) {
					return marker;
				}
			}
		}
		return null;
	}

	/**
	 * Expected 3 with current 3 gives true; expected 0 gives false even when current is also 0.
	 */
	protected boolean isRouteIndexReached() {
		int expected = expectedRouteIndex;
		return expected != 0 && currentRouteIndex == expected;
	}

	/**
	 * Camera start for the map. FAVORITE_ADDRESS uses the saved address unless the current centre
	 * is asked for. The listed state screens return null and leave framing to their own camera
	 * methods.
	 */
	protected LatLng getInitialTargetLatLng(boolean useCurrentMapCenter) {
		if (displayType == DisplayType.FAVORITE_ADDRESS) {
			AddressBeforeCreating favoriteAddress = SavedAddressesProvider.getInstance().getSelectedAddress();
			if (favoriteAddress != null && !useCurrentMapCenter) {
				return new LatLng(favoriteAddress.getLatitude(), favoriteAddress.getLongitude());
			}
			return getTargetLatLng(useCurrentMapCenter);
		}
		MarkersDisplayingType displayingType = this.markersDisplayingType;
		if (displayingType != MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY
				&& displayingType != MarkersDisplayingType.ORDERS_HISTORY
				&& displayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
				&& displayingType != MarkersDisplayingType.RIPPLE_ANIMATION
				&& displayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
				&& displayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
				&& displayingType != MarkersDisplayingType.WORK_ADDRESS_WITH_ASSIGNED_TECH
				&& displayingType != MarkersDisplayingType.STOPS_BUSES_ADDRESSES) {
			// Outside the pre-screen, an uncreated order with more than one address also returns
			// null.
			if (displayingType != MarkersDisplayingType.PRE_SCREEN_CREWS) {
				UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
				if (uncreatedOrder.getAddresses() != null && uncreatedOrder.getAddresses().size() > 1) {
					return null;
				}
				return getTargetLatLng(useCurrentMapCenter);
			}
			return getTargetLatLng(useCurrentMapCenter);
		}
		return null;
	}

	/**
	 * True while the order controller has no suggested crew.
	 */
	protected boolean isNotInteracted() {
		return !OrderController.getInstance().hasSuggestedCrew();
	}

	public abstract void moveCamera(MapGeoPosition position, boolean withoutAnimation);

	/**
	 * Puts newPos in front: [B, C] becomes [A, B, C], and a null or empty original gives [A]. A
	 * newPos without coordinates returns the original untouched.
	 */
	protected MapGeoPosition[] prependPosition(MapGeoPosition[] original, MapGeoPosition newPos) {
		if (newPos != null && !newPos.withCoordinates()) {
			return original;
		}
		if (original != null && original.length != 0) {
			MapGeoPosition[] newArray = new MapGeoPosition[original.length + 1];
			newArray[0] = newPos;
			System.arraycopy(original, 0, newArray, 1, original.length);
			return newArray;
		}
		return new MapGeoPosition[]{newPos};
	}

	/**
	 * Order matters: track colours first; the geocoding chain only when
	 * setShouldUseGeocoding(true) came earlier, with subscribeOrderChanges right after because it
	 * needs geocodingObservable; marker clicks in every case; then a new RouteOverlay.
	 */
	public void initMapView() {
		updateAccentColors();
		if (shouldUseGeocoding) {
			subscribeToPositionChanges();
			subscribeOrderChanges();
		}
		subscribeToMarkerClicks();
		routeOverlay = new RouteOverlay();
	}

	/**
	 * Addresses are hidden on the main screen and during the ripple unless the full route is
	 * permitted; every other type shows them.
	 */
	protected boolean canShowAddresses() {
		MarkersDisplayingType displayingType = this.markersDisplayingType;
		return displayingType != MarkersDisplayingType.MAIN_SCREEN_CREWS
				&& displayingType != MarkersDisplayingType.RIPPLE_ANIMATION
				|| OrderController.getInstance().isFullRoutePermitted();
	}

	protected abstract void showMarkers(List markers, boolean updateDefaultCameraPosition);

	/**
	 * Grows an array of 2 to 49 positions by one midpoint per call until it holds 50, so a
	 * 10-point track gets 40 midpoints. Fewer than 2, 50 or more, or null returns the input
	 * unchanged.
	 */
	protected MapGeoPosition[] addMidpointsRecursively(MapGeoPosition[] positions) {
		if (positions != null && positions.length > 1 && positions.length < 50) {
			int index = MathUtils.randomInt(1, positions.length - 1);
			MapGeoPosition[] newArray = new MapGeoPosition[positions.length + 1];
			int length = positions.length;
			boolean isMiddlePointBetweenEdges = false;
			MapGeoPosition midPoint = null;
			// With two points the midpoint goes between them; otherwise the random index from
			// MathUtils.randomInt(1, length − 1) chooses the gap.
			if (length == 2) {
				MapGeoPosition position1 = positions[0];
				MapGeoPosition position2 = positions[1];
				if (position1 != null && position1.withCoordinates() && position2 != null && position2.withCoordinates()) {
					midPoint = DistanceCalculator.midpoint(position1.getLatitude(), position1.getLongitude(), position2.getLatitude(),
							position2.getLongitude());
				}
			} else {
				int nextIndex = index + 1;
				// When index + 1 is not the last index, the gap after index is split; otherwise
				// the gap before it. If either end lacks coordinates a null is inserted, so the
				// count still grows and the recursion still ends at 50.
				if (nextIndex < positions.length - 1) {
					MapGeoPosition position1 = positions[index];
					MapGeoPosition position2 = positions[nextIndex];
					if (position1 != null && position1.withCoordinates() && position2 != null
							&& position2.withCoordinates()) {
						midPoint = DistanceCalculator.midpoint(position1.getLatitude(), position1.getLongitude(),
								position2.getLatitude(), position2.getLongitude());
					}
					isMiddlePointBetweenEdges = true;
				} else {
					MapGeoPosition position1 = positions[index];
					MapGeoPosition position2 = positions[index - 1];
					if (position1 != null && position1.withCoordinates() && position2 != null
							&& position2.withCoordinates()) {
						midPoint = DistanceCalculator.midpoint(position1.getLatitude(), position1.getLongitude(),
								position2.getLatitude(), position2.getLongitude());
					}
				}
			}
			List interimList = new ArrayList<>(Arrays.asList(positions));
			if (positions.length == 2) {
				interimList.add(1, midPoint);
			} else if (isMiddlePointBetweenEdges) {
				interimList.add(index + 1, midPoint);
			} else {
				interimList.add(index, midPoint);
			}
			interimList.toArray(newArray);
			return addMidpointsRecursively(newArray);
		}
		return positions;
	}

	/**
	 * ARRIVAL moves to the selected arrival; NONE and the departure types move to the departure.
	 * If that address is missing or lacks coordinates, the created order's departure is used
	 * instead when it has coordinates.
	 */
	public void moveToSelectedAddress(AddressType addressTypeSelectionType) {
		CreatedOrder orderAfterCreating = OrderController.getInstance().getActiveOrder();
		AddressBeforeCreating addressToMoveTo;
		switch (addressTypeSelectionType) {
			case ARRIVAL: {
				int selectedAddressIndex = OrderController.getInstance().getSelectedPosition();
				addressToMoveTo = OrderController.getInstance().getUncreatedOrder()
						.getDestinationAddressAtIndex(selectedAddressIndex);
				break;
			}
			case NONE:
			case DEPARTURE_ENTRANCE_IN_FOCUS:
			case DEPARTURE:
				addressToMoveTo = OrderController.getInstance().getDepartureAddress();
				break;
			default:
				addressToMoveTo = null;
				break;
		}
		if (addressToMoveTo != null && addressToMoveTo.withCoordinates()) {
			moveCamera(new MapGeoPosition(addressToMoveTo), true);
		} else if (orderAfterCreating != null && orderAfterCreating.getDepartureAddress() != null
				&& orderAfterCreating.getDepartureAddress().withCoordinates()) {
			moveCamera(new MapGeoPosition(orderAfterCreating.getDepartureAddress()), true);
		}
	}

	protected boolean isCurrentPositionMarker(MapMarker marker) {
		if (marker == null) {
			return false;
		}
		Integer markerId = marker.getId();
		if (markerId == null) {
			return false;
		}
		return markerId.intValue() == MapMarker.ID_LOCATION;
	}

	protected abstract void drawTrackWithMarkers(MapGeoPosition cameraPosition, List drawPoints);

	/**
	 * Public entry to cancelGeocodingCallback: marker clicks are enabled again at once.
	 */
	public void cancelGeocoding() {
		cancelGeocodingCallback();
	}

	protected abstract void drawTrack(MapGeoPosition cameraPosition, MapGeoPosition[] routePositions);

	/**
	 * True only on the main screen, pre-screen or departure-with-crews screen, when the marker's
	 * id equals the uncreated order's selected crew id; any missing piece gives false.
	 */
	protected boolean isCrewSelected(MapMarker marker) {
		MarkersDisplayingType displayingType = this.markersDisplayingType;
		if (displayingType != MarkersDisplayingType.MAIN_SCREEN_CREWS
				&& displayingType != MarkersDisplayingType.PRE_SCREEN_CREWS
				&& displayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
			return false;
		}
		if (marker == null) {
			return false;
		}
		UncreatedOrder orderBeforeCreation = OrderController.getInstance().getUncreatedOrder();
		if (orderBeforeCreation == null) {
			return false;
		}
		CrewInfo selectedCar = orderBeforeCreation.getSelectedCrew();
		if (selectedCar == null) {
			return false;
		}
		Integer selectedCarId = marker.getId();
		if (selectedCarId == null) {
			return false;
		}
		return selectedCar.getId() == selectedCarId.intValue();
	}

	/**
	 * cameraReady becomes true 500 ms later on a Handler for the calling thread.
	 */
	protected void scheduleCameraReady() {
		new Handler().postDelayed(() -> markCameraReady(), 500L);
	}

	/**
	 * Draws the preliminary route for the selected crew type centred on getCenter, or with a null
	 * camera position when no centre is found; it is skipped while the user moves the map.
	 */
	public void showPreliminaryRoute() {
		OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
		if (preliminaryInfo == null) {
			return;
		}
		MapGeoPosition[] routeByCrewGroup = preliminaryInfo.getRouteByCrewGroup(
				CrewTypeManager.getInstance().getSelectedCrewType());
		if (routeByCrewGroup != null && routeByCrewGroup.length > 0 && !userMovingMap) {
			LatLng center = DistanceCalculator.getCenter(routeByCrewGroup);
			lastCenter = center;
			drawTrack(center != null ? new MapGeoPosition(center.latitude, center.longitude) : null, routeByCrewGroup);
		}
	}

	/**
	 * True for the destination and departure markers, recognised by id.
	 */
	protected boolean isSpecialCrewMarker(MapMarker marker) {
		if (marker == null) {
			return false;
		}
		Integer markerId = marker.getId();
		if (markerId == null) {
			return false;
		}
		return markerId.intValue() == MapMarker.ID_DESTINATION || markerId.intValue() == MapMarker.ID_DEPARTURE;
	}

	public abstract void stopAnimation();

	/**
	 * Offset from a base of 20 (with the navigation bar) or 40. A reference above 100 is reduced
	 * to its remainder below 100 and raised back by 100, landing in 100 to 199. 250 becomes 150,
	 * giving 40 / 150 × 30 = 8; 100 stays 100, giving 12.
	 */
	protected int calculateMarkerOffset(int referencePoint, boolean isSystemBarNavigationRequired) {
		int startPointOffset = isSystemBarNavigationRequired ? 20 : 40;
		// Values up to 100 pass through unchanged, so a reference of 0 divides by zero in double
		// arithmetic and the int cast clamps the infinite result to Integer.MAX_VALUE.
		if (referencePoint > 100) {
			referencePoint -= referencePoint / 100 * 100;
			if (referencePoint < 100) {
				referencePoint += 100;
			}
		}
		return (int) ((double) startPointOffset / referencePoint * 30.0);
	}

	protected abstract boolean isMapReady();

	public abstract void clearRoute();

	/**
	 * Returns 1 when the order point lies north or east of the source; otherwise -1 when it lies
	 * south-west of the new point, else 0. Source (10, 20) with order (5, 25) gives 1; order (5,
	 * 15) with new (6, 16) gives -1.
	 */
	protected int compareDirection(double sourceLatitude, double sourceLongitude, double newLatitude,
			double newLongitude, double orderLatitude, double orderLongitude) {
		return !(orderLatitude > sourceLatitude) && !(orderLongitude > sourceLongitude)
				? orderLatitude < newLatitude && orderLongitude < newLongitude ? -1 : 0 : 1;
	}

	public boolean isMapTypeCurrent() {
		return MapSettings.getInstance().getMapProvider() == getMapType();
	}

	protected abstract void updateMapLayers();

	/**
	 * With an active order the controller's created-order flag decides; the three history screens
	 * return true; otherwise the uncreated-order flag decides.
	 */
	protected boolean isRouteVisible() {
		if (OrderController.getInstance().getActiveOrder() != null) {
			return OrderController.getInstance().isCreatedOrderRouteVisible();
		}
		MarkersDisplayingType displayingType = this.markersDisplayingType;
		if (displayingType != MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY
				&& displayingType != MarkersDisplayingType.ORDERS_HISTORY
				&& displayingType != MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
			return OrderController.getInstance().isOrderRouteVisible();
		}
		return true;
	}

	/**
	 * Pins show only when no crew group is selected, address selection is enabled, and geocoding
	 * from the current or the map position is allowed.
	 */
	public boolean shouldShowPins() {
		boolean isGroupSelected = CrewTypeManager.getInstance().isGroupSelected();
		boolean isSelectionDisabled = CrewTypeManager.getInstance().isAddressSelectionDisabled();
		return !isGroupSelected && !isSelectionDisabled && (canGeocodeFromCurrentPosition || canGeocodeFromMapPosition);
	}

	/**
	 * With at least two positions, the main screen accepts any direction. Elsewhere the track runs
	 * the right way when its first point is closer to the departure (created, else uncreated) than
	 * its last; a departure 50 m from the first point and 3 km from the last gives true.
	 */
	protected boolean isDirectionCorrect(MapGeoPosition[] positions) {
		if (positions != null && positions.length > 1) {
			if (markersDisplayingType == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
				return true;
			}
			CreatedOrder orderAfterCreating = OrderController.getInstance().getActiveOrder();
			if (orderAfterCreating != null) {
				AddressAfterCreating departureAddress = orderAfterCreating.getDepartureAddress();
				if (departureAddress != null && departureAddress.withCoordinates()) {
					return isFirstCloser(departureAddress, positions[0], positions[positions.length - 1]);
				}
			} else {
				UncreatedOrder orderBeforeCreating = OrderController.getInstance().getUncreatedOrder();
				if (orderBeforeCreating != null) {
					AddressBeforeCreating departureAddress = orderBeforeCreating.getDepartureAddress();
					if (departureAddress != null && departureAddress.withCoordinates()) {
						return isFirstCloser(departureAddress, positions[0], positions[positions.length - 1]);
					}
				}
			}
		}
		return false;
	}

	/**
	 * True when the crew type from getSelectedCrewGrewType is unknown or not a bus type.
	 */
	protected boolean isNotBusType() {
		CrewType selectedCrewGrewType = getSelectedCrewGrewType();
		return selectedCrewGrewType == null || !selectedCrewGrewType.isBusType();
	}

	/**
	 * Subscribes the geocoding chain once: nothing happens before initMapView built it or while a
	 * live subscription exists. Addresses go to onGeocodedAddressSelected and errors to
	 * onSubscriptionError, and the subscription joins compositeSubscriptions so cleanup disposes
	 * it.
	 */
	public void subscribeOrderChanges() {
		if (geocodingObservable != null) {
			Disposable subscription = orderSubscription;
			if (subscription == null || subscription.isDisposed()) {
				Disposable newSubscription = orderSubscription = geocodingObservable.subscribe(
						address -> dispatchGeocodedAddress(this, (AddressBeforeCreating) address),
						error -> onSubscriptionError((Throwable) error));
				compositeSubscriptions.add(newSubscription);
			}
		}
	}

	/**
	 * Splits the track's long gaps when the longest segment exceeds twice the average. Segments
	 * 100, 100 and 700 give average 300 and maximum 700; 2.33 exceeds 2, and insertMidpoints
	 * splits the 700 gap into two of 350. Null, single-point input or no result from
	 * insertMidpoints leaves the array as it was.
	 */
	protected MapGeoPosition[] balancePositions(MapGeoPosition[] positions) {
		if (positions != null && positions.length > 1) {
			Pair segmentDistances = calculateSegmentDistances(positions);
			int avgPoint = (Integer) segmentDistances.first;
			// An average of 0 makes the ratio infinite or NaN; insertMidpoints returns null for a
			// zero average, so the positions stay unchanged.
			if ((double) ((Integer) segmentDistances.second).intValue() / avgPoint > 2.0) {
				List newPoints = insertMidpoints(new ArrayList<>(Arrays.asList(positions)), avgPoint);
				if (newPoints != null && !newPoints.isEmpty()) {
					positions = (MapGeoPosition[]) newPoints.toArray(new MapGeoPosition[newPoints.size()]);
				}
			}
		}
		return positions;
	}

	/**
	 * True when the marker's id equals the active order's assigned crew id; false without an order
	 * or an assigned crew.
	 */
	protected boolean isAssignedCrewMarker(MapMarker marker) {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		if (createdOrder == null) {
			return false;
		}
		CrewInfo assignedCrew = createdOrder.getAssignedCrew();
		if (assignedCrew == null) {
			return false;
		}
		return marker != null && marker.getId().intValue() == assignedCrew.getId();
	}

	public void enableRouteUpdates() {
		routeUpdatesEnabled = true;
	}

	public abstract void releaseMap(boolean release);

	/**
	 * Checks the current time, converted to server time by TimeProvider, against the range with
	 * DateFormatUtils.isBetween.
	 */
	protected boolean isDateInRange(Date start, Date end) {
		return DateFormatUtils.isBetween(TimeProvider.getInstance().toServerTime(new Date()), start, end);
	}

	public abstract void resetMap();

	public void markMapVisible() {
		readyToDisplay = true;
	}

	/**
	 * Taps pushed into addressSubject reach onMarkerSelected only in the crew screens
	 * isCrewsMarkerOfType accepts; each call adds its own subscription to compositeSubscriptions.
	 */
	protected void subscribeToMarkerClicks() {
		Disposable markerSubscription = addressSubject.filter(marker -> isCrewsMarker(this, (MapMarker) marker))
				.subscribe(marker -> dispatchMarkerSelected(this, (MapMarker) marker),
						error -> onMarkerSubscriptionError((Throwable) error));
		compositeSubscriptions.add(markerSubscription);
	}

	/**
	 * An id matches the active order's assigned crew, or the controller's selected crew while none
	 * is assigned; without an active order nothing matches.
	 */
	protected boolean isAssignedCrew(int crewId) {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		boolean isAssigned = false;
		if (createdOrder != null) {
			CrewInfo assignedCrew = createdOrder.getAssignedCrew();
			if (assignedCrew == null) {
				assignedCrew = OrderController.getInstance().getSelectedCrew();
			}
			if (assignedCrew != null && assignedCrew.getId() == crewId) {
				isAssigned = true;
			}
		}
		return isAssigned;
	}

	/**
	 * Builds the view for a marker bitmap. On hi-dpi screens each image view is scaled first: 0.65
	 * for crews (positive ids), departure and stop markers, 0.5 for the destination, unchanged for
	 * other ids.
	 */
	protected MarkerView createCrewMarkerView(MapMarker mapMarker, boolean isHiDpi) {
		MarkerView markerView = new MarkerView(getContext());
		markerView.setRootViewLayoutResource(mapMarker.getLayoutResource());
		if (isHiDpi) {
			List imageViews = mapMarker.getImageViews();
			if (imageViews != null && !imageViews.isEmpty()) {
				Iterator iterator = imageViews.iterator();
				while (iterator.hasNext()) {
					View imageView = (ImageView) iterator.next();
					if (imageView != null) {
						if (mapMarker.getId().intValue() > 0) {
							imageView.setScaleX(0.65F);
							imageView.setScaleY(0.65F);
							continue;
						}
						if (mapMarker.getId().intValue() == MapMarker.ID_DEPARTURE) {
							imageView.setScaleX(0.65F);
							imageView.setScaleY(0.65F);
							continue;
						}
						if (mapMarker.getId().intValue() == MapMarker.ID_STOP) {
							imageView.setScaleX(0.65F);
							imageView.setScaleY(0.65F);
							continue;
						}
						if (mapMarker.getId().intValue() == MapMarker.ID_DESTINATION) {
							imageView.setScaleX(0.5F);
							imageView.setScaleY(0.5F);
						}
					}
				}
				markerView.setImageViewDrawable(imageViews);
			}
		} else {
			markerView.setImageViewDrawable(mapMarker.getImageViews());
		}
		markerView.buildLayout();
		markerView.refresh();
		return markerView;
	}

	public boolean isStopEdited() {
		return stopEditedNow;
	}

	/**
	 * True when setTouchedByUser(true) was called and a route is selected.
	 */
	protected boolean isTouchedAndNotEmpty() {
		return touchedByUser && RouteManager.getInstance().isRouteSelected();
	}

	@Override
	protected boolean isMapVisibleInternal() {
		return isMapReady();
	}

	/**
	 * Disposes and nulls the address subscription only when it is still live.
	 */
	protected void cancelAddressSubscription() {
		Disposable subscription = this.addressSubscription;
		if (subscription != null && !subscription.isDisposed()) {
			this.addressSubscription.dispose();
			this.addressSubscription = null;
		}
	}

	/**
	 * Same type, same subtype and exactly equal coordinates by Double.compare, under which 0.0 and
	 * -0.0 differ; null markers or positions never match.
	 */
	protected boolean isSameMarker(MapMarker markerOne, MapMarker markerTwo) {
		boolean isSame = false;
		if (markerOne != null && markerTwo != null) {
			if (markerOne.getType() != markerTwo.getType()) {
				return false;
			}
			if (markerOne.getSubtype() != markerTwo.getSubtype()) {
				return false;
			}
			LatLng coordinatesOne = markerOne.getPosition();
			LatLng coordinatesTwo = markerTwo.getPosition();
			if (coordinatesOne != null && coordinatesTwo != null
					&& Double.compare(coordinatesOne.latitude, coordinatesTwo.latitude) == 0
					&& Double.compare(coordinatesOne.longitude, coordinatesTwo.longitude) == 0) {
				isSame = true;
			}
		}
		return isSame;
	}

	/**
	 * Removes the pending staleRequest reset only when both the handler and the runnable are set,
	 * then nulls both.
	 */
	protected void cancelDelayedRunnable() {
		Handler handlerToClear = this.delayHandler;
		if (handlerToClear != null) {
			Runnable runnable = this.delayedRunnable;
			if (runnable != null) {
				handlerToClear.removeCallbacks(runnable);
				this.delayHandler = null;
				this.delayedRunnable = null;
			}
		}
	}

	/**
	 * Shows crews (unless special transport is active) with order addresses and the shown selected
	 * crew, plus a location marker for a non-null location. Nothing changes when the list stays
	 * empty, and the default camera position is not requested.
	 */
	public void updateLocationMarkers(Location location) {
		boolean isSpecial = JaldaToController.getInstance().isActive();
		List availableCrews;
		if (!isSpecial) {
			availableCrews = AppSettings.getInstance().getCrews();
		} else {
			availableCrews = null;
		}
		List mapMarkers;
		if (availableCrews != null && !availableCrews.isEmpty()) {
			CrewInfo assignedCar = OrderController.getInstance().getUncreatedOrder().getSelectedCrew();
			boolean isCarAssigned = OrderController.getInstance().isSelectedCrewShown();
			mapMarkers = CrewMarkerFactory.createMarkers(availableCrews, getAddresses(), isCarAssigned ? assignedCar : null,
					true, getContext());
		} else {
			mapMarkers = new ArrayList<>();
		}
		if (location != null) {
			mapMarkers.add(createLocationMarker(location));
		}
		if (!mapMarkers.isEmpty()) {
			clearMarkers();
			showMarkers(mapMarkers, false);
		}
	}

	protected void cancelRouteAnimationSubscription() {
		Disposable subscription = routeAnimationSubscription;
		if (subscription != null) {
			subscription.dispose();
			routeAnimationSubscription = null;
		}
	}

	/**
	 * staleRequest goes back to false 1.5 s later on a Handler for the calling thread;
	 * cancelDelayedRunnable can remove it first.
	 */
	protected void scheduleHandlerCallback() {
		delayedRunnable = () -> resetRequestFlag();
		delayHandler = new Handler();
		delayHandler.postDelayed(delayedRunnable, 1500L);
	}

	/**
	 * Runs only when the map is ready and markMapVisible was called; markers are rebuilt before
	 * the camera is placed, so framing sees the current state.
	 */
	@Override
	public void onVisibilityUpdated() {
		if (isMapVisibleInternal() && readyToDisplay) {
			if (markersDisplayingType != null) {
				ErrorReporter.getInstance().log(MapFragment.class, "MapViewBase", markersDisplayingType.toString());
			}
			updateMarkersForState();
			updateMapForCurrentState();
		}
	}

	public abstract void updateRouteVisibility(boolean isReset);

	public AddressType getAddressSelectionType() {
		return addressSelectionType;
	}

	/**
	 * Computed on first use as the dark- or light-theme route colour at alpha 90; afterwards the
	 * cached value is returned.
	 */
	protected int getAnimTrackBackgroundColor() {
		if (animTrackBackgroundColor == 0) {
			int routeBackgroundRes = DeviceUtils.isDarkTheme() ? R.color.route_color_dark : R.color.route_color;
			animTrackBackgroundColor = ColorUtils.setAlphaComponent(getResources().getColor(routeBackgroundRes), 90);
		}
		return animTrackBackgroundColor;
	}

	/**
	 * Position of the active order's suggested crew, read through getSuggestedCrew; null without
	 * an order, without that crew or without coordinates.
	 */
	protected MapGeoPosition getAssignedCrewPosition() {
		CreatedOrder orderAfterCreating = OrderController.getInstance().getActiveOrder();
		if (orderAfterCreating == null) {
			return null;
		}
		CrewInfo crewInfo = orderAfterCreating.getSuggestedCrew();
		if (crewInfo == null) {
			return null;
		}
		if (!crewInfo.withCoordinates()) {
			return null;
		}
		return new MapGeoPosition(crewInfo.getLatitude(), crewInfo.getLongitude());
	}

	public abstract MapGeoPosition getCurrentPosition();

	public abstract float getCurrentZoom();

	protected abstract LatLng getMapCurrentPoint();

	public MapSettings.MapProvider getMapType() {
		return mapType;
	}

	public MarkersDisplayingType getMarkersDisplayingType() {
		return markersDisplayingType;
	}

	protected abstract MapGeoPosition getPinPosition();

	protected int getPinViewTopMarginPx() {
		// The screen tells where the pin's tip stands over the map (setPinTopMargin) once laid out.
		if (pinTopMargin > 0) {
			return pinTopMargin;
		}
		// Fallback: both dimensions are rounded separately and added, so 24.6 and 30.4 give 25 +
		// 30 = 55.
		Resources resources = getResources();
		displayType.ordinal();
		return Math.round(resources.getDimension(R.dimen.pre_screen_position_pin_top_margin))
				+ Math.round(resources.getDimension(R.dimen.pin_approximate_height));
	}

	protected Bitmap getSelectionBitmap() {
		Drawable selectedCrewDrawable = BitmapUtils.getDrawableWithColor(getContext(),
				R.drawable.ic_selected_crew_background, R.color.accent);
		if (selectedCrewDrawable != null) {
			return BitmapUtils.drawableToBitmap(selectedCrewDrawable, selectedCrewDrawable.getIntrinsicWidth(),
					selectedCrewDrawable.getIntrinsicHeight());
		}
		return null;
	}

	/**
	 * Midpoint of a two-finger touch in whole pixels: (100, 200) and (300, 400) give (200, 300).
	 * Any other pointer count, or a pointer index MotionEvent rejects with
	 * IllegalArgumentException, gives null.
	 */
	protected Point getTouchEventMiddlePoint() {
		MotionEvent event = this.touchEvent;
		if (event != null && event.getPointerCount() == 2) {
			Point firstTouchPoint = new Point();
			Point secondTouchPoint = new Point();
			Point middlePoint = new Point();
			try {
				firstTouchPoint.x = (int) touchEvent.getX(0);
				firstTouchPoint.y = (int) touchEvent.getY(0);
				secondTouchPoint.x = (int) touchEvent.getX(1);
				secondTouchPoint.y = (int) touchEvent.getY(1);
				middlePoint.x = (firstTouchPoint.x + secondTouchPoint.x) / 2;
				middlePoint.y = (firstTouchPoint.y + secondTouchPoint.y) / 2;
				return middlePoint;
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}

	public UpdatedOrder getUpdatedOrderWorkCopy() {
		return updatedOrderWorkCopy;
	}

	protected abstract void updateCrewPositions();

	public abstract void showDepartureAddress(MapGeoPosition position, boolean animate);

	/**
	 * Releases the provider map, clears compositeSubscriptions (disposing the geocoding and
	 * marker-click subscriptions while keeping the container usable) and stops route animation.
	 * The crew timer is stopped separately by cancelPositionWatcher.
	 */
	public void cleanup() {
		releaseMap(true);
		CompositeDisposable subscriptions = compositeSubscriptions;
		if (subscriptions != null) {
			subscriptions.clear();
		}
		cancelRouteAnimationSubscription();
	}

	/**
	 * Cancels running animators, empties the list and disposes animatorSubscriptions; markers
	 * already on the map are not removed by this method.
	 */
	public void clearMarkers() {
		List animatorList = animators;
		if (animatorList != null && !animatorList.isEmpty()) {
			for (ValueAnimator animator : (List<ValueAnimator>) animators) {
				if (animator != null && animator.isRunning()) {
					animator.cancel();
				}
			}
			animators.clear();
		}
		if (animatorSubscriptions.size() > 0) {
			animatorSubscriptions.clear();
		}
	}

	/**
	 * Disposes and nulls the crew timer, so startPeriodicUpdates can start a new one later.
	 */
	public void cancelPositionWatcher() {
		Disposable subscription = this.positionWatcherSubscription;
		if (subscription != null && !subscription.isDisposed()) {
			this.positionWatcherSubscription.dispose();
			this.positionWatcherSubscription = null;
		}
	}

	public abstract void refreshMap();

	@Override
	protected void onDetachedFromWindow() {
		cancelPositionWatcher();
		super.onDetachedFromWindow();
	}

	/**
	 * On the first layout, the camera update runs unless MapConfig uses geocoded addresses; either
	 * way the state then moves to AFTER_FIRST_INITIATING, so later layouts do not repeat it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (initiatingState.equals(InitiatingState.FIRST_INITIATING)) {
			if (!MapConfig.getInstance().useGeocodedAddress()) {
				updateMapForCurrentState();
			}
			initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
		}
	}

	protected void checkListenerState() {
		if (listener != null) {
			MarkersDisplayingType displayingType = MarkersDisplayingType.MAIN_SCREEN_CREWS;
		}
	}

	public abstract void startAnimation();

	public abstract MapGeoPosition toMapPosition(double latitude, double longitude);

	/**
	 * Writes the coordinates into the active order's assigned CrewInfo object itself, so later
	 * readers of that order see the new position.
	 */
	protected void updateAssignedCrewLocation(double latitude, double longitude) {
		CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
		if (createdOrder != null) {
			CrewInfo assignedCrew = createdOrder.getAssignedCrew();
			if (assignedCrew != null) {
				assignedCrew.setLatitude(latitude);
				assignedCrew.setLongitude(longitude);
			}
		}
	}

	/**
	 * An override track with animated positions wins; otherwise the route track's animated
	 * positions, which may be null.
	 */
	protected MapGeoPosition[] getActiveTrackPositions(MapTrack routeTrack) {
		MapTrack overrideTrack = trackOverride;
		if (overrideTrack != null && overrideTrack.getAnimatedPositions() != null) {
			return trackOverride.getAnimatedPositions();
		}
		if (routeTrack != null) {
			return routeTrack.getAnimatedPositions();
		}
		return null;
	}

	/**
	 * Picks the marker builder for the display type; STOPS_BUSES_ADDRESSES splits on route mode,
	 * and types without a case do nothing. A null type shows crews and the device location through
	 * updateLocationMarkers.
	 */
	protected void updateMarkersForState() {
		MarkersDisplayingType displayingType = this.markersDisplayingType;
		if (displayingType != null) {
			switch (displayingType) {
				case MAIN_SCREEN_CREWS:
					updateMainScreenMarkers();
					break;
				case PRE_SCREEN_CREWS:
					updatePreScreenMarkers();
					break;
				case RIPPLE_ANIMATION:
					updateRippleAnimationMarkers();
					break;
				case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
					updateDepartureAddressMarkers();
					break;
				case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
					updateOrderedCrewMarkers();
					break;
				case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
					updateDestinationMarkers();
					break;
				case WORK_ADDRESS_WITH_ASSIGNED_TECH:
					updateWorkAddressMarkers();
					break;
				case SPECIAL_TRANSPORT_HISTORY:
					updateJaldaToMarkers();
					break;
				case ORDERS_HISTORY:
				case ORDERS_HISTORY_DETAIL:
					updateOrderHistoryMarkers();
					break;
				case CHAT:
					updateChatMarkers();
					break;
				case ORDER_EDIT:
					refreshOrderEditMarkers();
					break;
				case DRIVER_LOCATION:
					updateDriverLocationMarkers();
					break;
				case STOPS_BUSES_ADDRESSES:
					if (RouteManager.getInstance().isRouteMode()) {
						updateStopsRouteMarkers();
						break;
					}
					updateStopsAndRouteMarkers();
					break;
				default:
					break;
			}
		} else {
			selectedListTab = null;
			updateLocationMarkers(LocationManager.getInstance().getLastLocation());
		}
	}

	public void setAddressTypeToSelectByMoving(AddressType addressSelectionType) {
		this.addressSelectionType = addressSelectionType;
	}

	/**
	 * Pads the track to 50 points, splits long gaps and thins the result above 270 points; the
	 * route ends up holding the thinned array. System.gc() is only a request to the VM.
	 */
	protected void setBalancedOrderTrack(MapTrack route) {
		if (route != null) {
			MapGeoPosition[] rawTrackWithAddedMids = addMidpointsRecursively(removeNullPositions(route.getPositions()));
			MapGeoPosition[] rawTrackBalanced = balancePositions(rawTrackWithAddedMids);
			if (rawTrackWithAddedMids != null && rawTrackBalanced != null
					&& rawTrackWithAddedMids.length != rawTrackBalanced.length) {
				route.setPositions(rawTrackBalanced);
			}
			route.setPositions(reducePositionCount(rawTrackBalanced));
			System.gc();
		}
	}

	/**
	 * Pads the track, prepends the suggested crew's position unless both order routes exist, and
	 * balances it unless an override track is animating. Positions are replaced, thinned by
	 * reducePositionCount, only when balancing changed the count; otherwise the route keeps the
	 * positions it had.
	 */
	protected void setBalancedTrack(MapTrack route) {
		MapGeoPosition[] rawTrack = addMidpointsRecursively(removeNullPositions(route.getPositions()));
		MapGeoPosition assignedCrewPosition;
		if (hasRouteToReleaseAndSource()) {
			assignedCrewPosition = null;
		} else {
			assignedCrewPosition = getAssignedCrewPosition();
		}
		if (assignedCrewPosition != null) {
			MapGeoPosition[] pointsWithCarLocation = prependPosition(rawTrack, assignedCrewPosition);
			MapTrack overrideTrack = trackOverride;
			if (overrideTrack == null || overrideTrack.getAnimatedPositions() == null) {
				MapGeoPosition[] rawTrackBalanced = balancePositions(pointsWithCarLocation);
				if (pointsWithCarLocation != null && rawTrackBalanced != null
						&& pointsWithCarLocation.length != rawTrackBalanced.length) {
					route.setPositions(reducePositionCount(rawTrackBalanced));
				}
			}
		} else {
			MapTrack overrideTrack = trackOverride;
			if (overrideTrack == null || overrideTrack.getAnimatedPositions() == null) {
				MapGeoPosition[] rawTrackBalanced = balancePositions(rawTrack);
				if (rawTrack != null && rawTrackBalanced != null && rawTrack.length != rawTrackBalanced.length) {
					route.setPositions(reducePositionCount(rawTrackBalanced));
				}
			}
		}
		System.gc();
	}

	/**
	 * Paddings above three quarters of the screen height are ignored: on a 2000 px screen 1500 is
	 * accepted and 1600 is not.
	 */
	public void setBottomPadding(int padding) {
		if (padding <= ScreenUtils.getScreenHeight() * 0.75F) {
			bottomPadding = padding;
		}
	}

	public void setCanGeocodeFromCurrentPosition(boolean canGeocode) {
		canGeocodeFromCurrentPosition = canGeocode;
	}

	public void setCanGeocodeFromMapPosition(boolean canGeocode) {
		canGeocodeFromMapPosition = canGeocode;
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
	}

	public void setFavoriteEditListener(FavoriteEditListener favoriteEditListener) {
		this.favoriteEditListener = favoriteEditListener;
	}

	public void setListener(MapListener listener) {
		this.listener = listener;
	}

	public void setMapInitialPosition(MapGeoPosition initialPosition) {
		this.mapInitialPosition = initialPosition;
	}

	public void setMapType(MapSettings.MapProvider mapType) {
		this.mapType = mapType;
	}

	public void setMapVisible(boolean isVisible) {
		mapVisible = isVisible;
	}

	/**
	 * Keeps the previous type, which updateRouteAndDepartureCamera compares to decide whether to
	 * animate.
	 */
	public void setMarkersDisplayingType(MarkersDisplayingType markersDisplayingType) {
		this.previousMarkersDisplayingType = this.markersDisplayingType;
		this.markersDisplayingType = markersDisplayingType;
	}

	public void setNeedCheckAllPointVisible(boolean needCheckAllPointsVisible) {
		this.needCheckAllPointsVisible = needCheckAllPointsVisible;
	}

	public void setNeedToAnimateAfterGeocoding(boolean needToAnimateAfterGeocoding) {
		this.needToAnimateAfterGeocoding = needToAnimateAfterGeocoding;
	}

	public void setNeedToUpdateCrews(boolean needToUpdateCrews) {
		this.needToUpdateCrews = needToUpdateCrews;
	}

	/**
	 * A positive value replaces the dimension-based estimate in getPinViewTopMarginPx.
	 */
	public void setPinTopMargin(int pinTopMargin) {
		this.pinTopMargin = pinTopMargin;
	}

	public void setSelectedListTab(CrewListTab selectedListTab) {
		this.selectedListTab = selectedListTab;
	}

	public void setShouldUseCoordinatesCorrection(boolean shouldUseCoordinatesCorrection) {
		this.shouldUseCoordinatesCorrection = shouldUseCoordinatesCorrection;
	}

	/**
	 * Takes effect only when set before initMapView, which is the one place the flag is read.
	 */
	public void setShouldUseGeocoding(boolean shouldUseGeocoding) {
		this.shouldUseGeocoding = shouldUseGeocoding;
	}

	public void setStopEditedNow(boolean stopEditedNow) {
		this.stopEditedNow = stopEditedNow;
	}

	public void setTouchedByUser(boolean isTouched) {
		touchedByUser = isTouched;
	}

	/**
	 * Geocoding in UPDATE_ORDER writes into this object itself, so callers holding the same
	 * reference see the changes.
	 */
	public void setUpdatedOrderWorkCopy(UpdatedOrder updatedOrderWorkCopy) {
		this.updatedOrderWorkCopy = updatedOrderWorkCopy;
	}

	public void setUserInteracted(boolean userInteracted) {
		this.userInteracted = userInteracted;
	}

	public abstract void setZoom(float zoom);

	/**
	 * Draws the crew heading crewRotation degrees (the bearing every caller passes). Outside route
	 * modes, non-bus crews get the image for their key, rotated. Otherwise the crew is looked up by
	 * marker id among all crews and drawn with its type, or with a null type in route modes. No
	 * match returns null.
	 */
	protected Bitmap createCrewMarkerBitmap(int crewId, float crewRotation, MapMarker mapMarker) {
		CrewType crewType = null;
		if (mapMarker != null) {
			boolean isRouteSelected = RouteManager.getInstance().isRouteSelected()
					|| RouteManager.getInstance().isRouteMode();
			CrewType crew = CrewTypeManager.getInstance().getCrewType(mapMarker.getCrewGroupId());
			if (!isRouteSelected && (crew == null || !crew.isBusType())) {
				return BitmapUtils.rotate(CrewType.getMarkerImage(mapMarker.getMarkerImageKey(crewId)),
						crewRotation);
			}
			List infoList = AppSettings.getInstance().getCrews();
			if (infoList != null && !infoList.isEmpty()) {
				for (CrewInfo info : (List<CrewInfo>) infoList) {
					if (info != null && info.getId() == mapMarker.getId().intValue()) {
						return CrewMarkerFactory.createCrewBitmap(info, !isRouteSelected ? crew : crewType,
								crewRotation, getContext());
					}
				}
			}
		}
		return null;
	}

	/**
	 * Joins the route to the release point and the route to the departure: three and four points
	 * give seven, the release route first. When either is missing or empty, the route to the
	 * departure is returned as it is, possibly null.
	 */
	protected MapGeoPosition[] concatenateRoutes(CreatedOrder createdOrder) {
		if (createdOrder != null) {
			MapGeoPosition[] positions1 = createdOrder.getRouteToReleasePoint();
			MapGeoPosition[] positions2 = createdOrder.getRouteToSourceAddress();
			if (positions1 != null && positions1.length > 0 && positions2 != null && positions2.length > 0) {
				MapGeoPosition[] concatenatedRoutes = Arrays.copyOf(positions1, positions1.length + positions2.length);
				System.arraycopy(positions2, 0, concatenatedRoutes, positions1.length, positions2.length);
				return concatenatedRoutes;
			}
			return positions2;
		}
		return null;
	}

	protected abstract void setCameraPosition(MapGeoPosition position);

	/**
	 * Animated positions when there are any, else the raw positions; null without a track.
	 */
	protected MapGeoPosition[] getRoutePositions(MapTrack routeTrack) {
		if (routeTrack != null) {
			if (routeTrack.getAnimatedPositions() != null && routeTrack.getAnimatedPositions().length > 0) {
				return routeTrack.getAnimatedPositions();
			}
			return routeTrack.getPositions();
		}
		return null;
	}

	/**
	 * Places the address at the selected city's circle centre, else at the map-settings centre;
	 * with neither, the address keeps its coordinates.
	 */
	protected void setAddressToMapCenter(Address address) {
		if (address != null) {
			MapGeoPosition cityCenterPos = getCityCenter();
			if (cityCenterPos != null) {
				address.setLatitude(cityCenterPos.getLatitude());
				address.setLongitude(cityCenterPos.getLongitude());
			} else {
				MapGeoPosition mapPosition = getMapCenter();
				if (mapPosition != null) {
					address.setLatitude(mapPosition.getLatitude());
					address.setLongitude(mapPosition.getLongitude());
				}
			}
		}
	}

	public MapMarker createLocationMarker(Location location) {
		return new MapMarker(getContext(), location);
	}

	/**
	 * Tag of the marker's first image view when it is an Integer, else null.
	 */
	protected Integer getMarkerTagId(MapMarker marker) {
		List views;
		Object tagObject;
		if (marker != null && (views = marker.getImageViews()) != null && views.size() > 0) {
			tagObject = ((ImageView) views.get(0)).getTag();
		} else {
			tagObject = null;
		}
		if (tagObject instanceof Integer) {
			return (Integer) tagObject;
		}
		return null;
	}

	/**
	 * True as soon as a marker with an equal non-null id is found; null markers and markers
	 * without an id never match.
	 */
	protected boolean containsMarker(List markerList, MapMarker searchedMarker) {
		boolean contains = false;
		if (markerList != null && searchedMarker != null) {
			Iterator markerIterator = markerList.iterator();
			MapMarker currentMarker;
			do {
				if (!markerIterator.hasNext()) {
					return contains;
				}
				currentMarker = (MapMarker) markerIterator.next();
			} while (currentMarker == null || currentMarker.getId() == null
					|| !currentMarker.getId().equals(searchedMarker.getId()));
			contains = true;
		}
		return contains;
	}

	public abstract void zoomToPosition(MapGeoPosition position);

	/**
	 * Chooses where onGeocodedAddressSelected writes the address: CREATE_ORDER into the uncreated
	 * order, FAVORITE_ADDRESS into the saved-address selection, UPDATE_ORDER into the work copy.
	 */
	public enum DisplayType {
		CREATE_ORDER,
		FAVORITE_ADDRESS,
		UPDATE_ORDER
	}

	/**
	 * The one listener of every map view. Each callback does nothing by default, so a screen
	 * implements only those it needs.
	 */
	public interface MapListener {
		/**
		 * Called once the geocoded address is stored, right before onAddressApplied.
		 */
		default void onAddressUpdated() {}

		/**
		 * A second tap within one second of a handled tap is ignored unless cancelGeocoding runs
		 * first.
		 */
		default void onMapMarkerClicked(MapMarker marker) {}

		default void onMapTouched() {}

		default void onAddressApplied() {}

		/**
		 * A new map position under the pin, after the debounce and before it is geocoded.
		 */
		default void onMapPositionChanged(MapGeoPosition position) {}

		/**
		 * Called after a departure is applied when LocationManager finds a city for it.
		 */
		default void onCityChanged(CityInfo city) {}

		/**
		 * Called for every position entering the geocoding chain, before the debounce.
		 */
		default void onGeocodingStarted() {}

		/**
		 * Called from onAddressGeocoded, so only a successful lookup reaches it; the error
		 * fallback skips it.
		 */
		default void onGeocodingFinished() {}

		/**
		 * The provider's map is set up and can take camera moves and markers.
		 */
		default void onMapReady() {}

		/**
		 * The provider's map has loaded, after onMapReady's setup.
		 */
		default void onMapLoaded() {}
	}
}
