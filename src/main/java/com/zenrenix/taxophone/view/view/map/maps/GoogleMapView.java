/*
 * Renders the order map on the Google Maps SDK: it hosts a SupportMapFragment, then keeps crew
 * markers, route and track polylines, expanding circles and a dimming polygon in step with the
 * lists and tracks handed in by the shared AbstractOrderMapView logic. Touches pass through
 * dispatchTouchEvent, which sends one-pointer gestures to routeOverlay and multi-pointer ones to
 * scaleDetector; both zoom the camera themselves because the SDK's own zoom gestures are turned
 * off in onMapReady. Camera idle events turn the map centre, or the ground point under the pin,
 * into positions pushed to positionSubject for geocoding. Marker movement follows queues of key
 * points, animated one leg at a time with ValueAnimators, and route and track lines are drawn
 * piece by piece by RxJava interval streams. The flags cameraReady, userMovingMap and
 * pendingSelection keep camera moves and gestures from overlapping, and map is null until
 * onMapReady and again after cleanup, so nearly every method checks it.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.MarkerView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import geocoding.GeocodingService;
import df.CollectionUtils;
import df.DeviceUtils;
import df.DistanceCalculator;
import df.MathUtils;
import utils.ScreenUtils;
import config.MapConfig;
import geo.GeoUtils;
import reporting.ErrorReporter;
import schedulers.IoScheduler;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import app.map.MapSettings;
import mainthread.MainScheduler;
import io.reactivex.disposables.Disposable;
import crewtypes.CrewTypeManager;
import settings.AppSettings;
import gestures.RotationSensor;
import base.RouteOverlay;
import debug.DebugSettings;
import app.map.presets.CrewMarkerFactory;
import routes.RouteManager;
import yf.MapMarker;
import markers.MapTrack;
import yf.MarkersDisplayingType;
import app.order.OrderController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Extends AbstractOrderMapView and reads and writes its inherited state directly (cameraReady,
 * markersDisplayingType, bottomPadding, the track* MapTrack references and the subscriptions).
 * Each Polyline field here except trackLine is paired with one of those MapTrack references, and a
 * line is drawn again only after both halves of its pair have been cleared.
 */
public class GoogleMapView extends AbstractOrderMapView {
    /**
     * False when the app ships without libnative-lib; the watermark views then stay as they are.
     */
    private static boolean nativeLibLoaded;

    static {
        // The library is loaded once, when the class is loaded. Catching UnsatisfiedLinkError
        // keeps the class usable without it, and the flag then stops hideWatermarkViews from
        // calling getWatermark and getCopyrights, which would throw that same error.
        try {
            System.loadLibrary("native-lib");
            nativeLibLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            nativeLibLoaded = false;
        }
    }

    /**
     * Set only in onMapReady and nulled in clearMapAndRelease; outside that window the methods
     * return early or fall back, so any code added here needs the same null check.
     */
    protected GoogleMap map;
    /**
     * Every line here except trackLine has a partner MapTrack reference: releaseLine with
     * trackBack, routeLine with trackDirect, sourceLine with trackSuggested, combinedSourceLine
     * with trackDirect2, combinedTrackLine with trackA, combinedDestLine with trackB. The draw
     * methods refuse to draw while either half is set, and the clear methods reset both.
     */
    private Polyline trackLine,
            releaseLine,
            routeLine,
            sourceLine,
            combinedSourceLine,
            combinedTrackLine,
            combinedDestLine;
    /**
     * Dimming overlay added by updateRouteVisibility(true); only one instance is kept, so repeated
     * calls do not stack layers.
     */
    private Polygon background;
    /**
     * Short polylines of the animated track, added one per tick by drawTrackAnimated and removed
     * together by clearTrackPolylines.
     */
    private final List trackPolylines = new ArrayList<>();
    /**
     * Segment polylines of the animated route. While this list is not empty, updateRoute will not
     * start another animation, and onRouteReady removes the lines from the map without emptying
     * the list.
     */
    private final List routePolylines = new ArrayList<>();
    /**
     * Maps each Google Marker to the MapMarker it shows. The stored MapMarker, not later copies of
     * it, carries the key point queue and the current point that the animation listeners use. Any
     * lookup by id scans the whole key set.
     */
    private final HashMap markerItems = new HashMap<>(AppSettings.getInstance().getMarkerCapacity());
    /**
     * Expanding circles from updateCrewPositions; a copy-on-write list lets animator callbacks
     * remove entries while updateMapLayers is iterating over it.
     */
    private final CopyOnWriteArrayList circles = new CopyOnWriteArrayList<>();
    /**
     * Zoom at the moment a double-tap animation began; centerOnPoint stops zooming in once the
     * zoom reaches 1.125 times this value.
     */
    private float lastZoom;
    /**
     * Pinch detector that receives events only while two or more pointers are counted; it stays
     * null until initScaleDetector runs in onMapReady.
     */
    private RotationSensor scaleDetector;
    /**
     * Span of the last applied one-finger zoom step; -1 means none yet in this gesture.
     */
    private float lastGestureSpan = -1.0f;
    /**
     * True while touches may reach gestureDetector: from a first touch until a second pointer or
     * a double-tap zoom turns scrolling off.
     */
    private boolean pendingSelection = true;
    /**
     * Interval stream of zoomToPosition; disposed before a new run starts and in cleanup.
     */
    private Disposable zoomSubscription;

    public GoogleMapView(Context context) {
        super(context);
    }

    /**
     * Registers the camera idle, marker click and camera move callbacks. Called from onMapReady
     * after the initial zoom is applied; does nothing before the map exists.
     */
    protected void initMapListeners() {
        if (map == null) {
            return;
        }
        map.setOnCameraIdleListener(this::onCameraIdle);
        map.setOnMarkerClickListener(this::onMarkerClick);
        map.setOnCameraMoveListener(this::onCameraMove);
    }

    /**
     * Runs each time the camera stops. It turns off route updates, stores the pin or centre
     * position in MapSettings and, when pins are shown and GeocodingService accepts the point,
     * stamps the position with geocodeStartTime and emits it on positionSubject for geocoding.
     */
    private void onCameraIdle() {
        MapGeoPosition currentPosition = new MapGeoPosition();
        if (map != null) {
            currentPosition.setLatitude(map.getCameraPosition().target.latitude);
            currentPosition.setLongitude(map.getCameraPosition().target.longitude);
        }
        // Cleared on every camera stop, as the gesture handlers below also do.
        routeUpdatesEnabled = false;
        // With coordinates correction on, the stored position is the ground point under the pin,
        // not the camera target.
        MapSettings.getInstance().setPosition(shouldUseCoordinatesCorrection ? getPinPosition() : currentPosition);
        MapGeoPosition positionWithOffset = null;
        // The geocodable check uses the raw camera target, while the emitted position is moved
        // onto the pin by adjustForPin with reverse true; for example, a target latitude of
        // 55.7500 and a pin point 0.0020 degrees higher give 55.7520.
        if (shouldUseCoordinatesCorrection) {
            if (map != null) {
                positionWithOffset = adjustForPin(currentPosition, map.getCameraPosition().zoom, true);
            }
            if (shouldShowPins()) {
                LatLng addressPos = new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                if (GeocodingService.getInstance().isGeocodable(addressPos)) {
                    geocodeStartTime = System.currentTimeMillis();
                    // positionWithOffset is null only when map is null, and then nothing is
                    // emitted.
                    if (positionWithOffset != null) {
                        positionWithOffset.setGeocodeStartTime(geocodeStartTime);
                        positionSubject.onNext(positionWithOffset);
                    }
                }
            }
        } else if (shouldShowPins()) {
            LatLng addressPos = new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
            if (GeocodingService.getInstance().isGeocodable(addressPos)) {
                geocodeStartTime = System.currentTimeMillis();
                currentPosition.setGeocodeStartTime(geocodeStartTime);
                positionSubject.onNext(currentPosition);
            }
        }
    }

    /**
     * Finds the MapMarker behind the tapped marker by comparing marker ids across the keys of
     * markerItems; entries whose item or item id is null are passed over and the scan goes on.
     * Returning true consumes the click, so the SDK neither centres the camera on the marker nor
     * opens an info window.
     */
    private boolean onMarkerClick(Marker selectedMarker) {
        for (Marker m : (Set<Marker>) markerItems.keySet()) {
            if (!m.getId().equals(selectedMarker.getId())) {
                continue;
            }
            MapMarker markerItem = (MapMarker) markerItems.get(m);
            if (markerItem != null && markerItem.getId() != null) {
                addressSubject.onNext(markerItem);
                break;
            }
        }
        return true;
    }

    /**
     * Keeps zoomRatio current on every camera frame. In RIPPLE_ANIMATION mode, mapPaddingPx holds
     * the truncated zoom of the previous frame, and markers are rebuilt once when the zoom falls
     * from above 14 to 14 or below: 15.3 then 14.8 gives 15 then 14, which triggers
     * updateMarkersForState. shouldUseRotation depends on this zoom in that mode.
     */
    private void onCameraMove() {
        onZoomChanged();
        if (map != null && markersDisplayingType == MarkersDisplayingType.RIPPLE_ANIMATION) {
            final int preZoom = mapPaddingPx;
            final int zoom = (int) map.getCameraPosition().zoom;
            if (zoom <= 14 && preZoom > 14) {
                updateMarkersForState();
            }
            mapPaddingPx = zoom;
        }
    }

    /**
     * Centres the camera on a position. Calls are dropped, not queued, while cameraReady is false,
     * so a move requested during another tracked camera animation is lost. The flag is cleared
     * here and set again when the 500 ms animation ends or is canceled, or at once after a plain
     * move.
     */
    @Override
    public void moveCamera(MapGeoPosition position, boolean animate) {
        if (!cameraReady) {
            return;
        }
        if (map == null || position == null || !position.withCoordinates()) {
            return;
        }
        // On the create-order screen the move is animated only while the map is visible; a hidden
        // map jumps straight to the target.
        if (displayType == AbstractOrderMapView.DisplayType.CREATE_ORDER) {
            animate &= mapVisible;
        }
        // Map padding shifts the point the camera centres on above the bottomPadding strip, and
        // clampToHeight keeps that padding within the view height. The history detail mode keeps
        // whatever padding it already has.
        if (markersDisplayingType != MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
            map.setPadding(0, 0, 0, clampToHeight(bottomPadding));
        }
        cameraReady = false;
        LatLng latLng;
        // Pin correction is skipped in RIPPLE_ANIMATION and
        // DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS, where the target is centred as given. Otherwise
        // adjustForPin with reverse false turns the wanted point into a camera target, so the
        // position ends up under the pin rather than at the screen centre.
        if (shouldUseCoordinatesCorrection && markersDisplayingType != MarkersDisplayingType.RIPPLE_ANIMATION && markersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            float currentZoom = map.getCameraPosition().zoom;
            MapGeoPosition position2 = adjustForPin(position, currentZoom, false);
            latLng = new LatLng(position2.getLatitude(), position2.getLongitude());
        } else {
            latLng = new LatLng(position.getLatitude(), position.getLongitude());
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
        if (animate) {
            if (map != null) {
                map.animateCamera(cameraUpdate, 500, new GoogleMap.CancelableCallback() {
                    @Override public void onCancel() {
                        cameraReady = true;
                    }

                    @Override public void onFinish() {
                        cameraReady = true;
                    }
                });
            }
        } else {
            if (map != null) {
                map.moveCamera(cameraUpdate);
                cameraReady = true;
            }
        }
    }

    /**
     * Inflates the container and puts a new SupportMapFragment in it; the map arrives later
     * through getMapAsync. When the context is not an AppCompatActivity nothing is attached, and
     * map stays null for the life of this view.
     */
    @Override public void initMapView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_google, this, true);
        if (getContext() != null && getContext() instanceof AppCompatActivity) {
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            ((AppCompatActivity) getContext()).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.google_map_container, mapFragment)
                    .commit();
            // The SDK calls onMapReady on the main thread once the fragment's map exists.
            mapFragment.getMapAsync(this::onMapReady);
        }
    }

    /**
     * Finishes setup in a fixed order: style and map type, the subclass hook, zoom limits and
     * default zoom, gesture settings, listeners, the initial camera move, watermark hiding, both
     * zoom detectors, and finally the listener callback.
     */
    private void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // setMapStyle returns false when the style JSON cannot be parsed; the map then keeps its
        // default style and the failure is only logged.
        if (DeviceUtils.isDarkTheme() && !map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style_night))) {
            ErrorReporter.getInstance().log(GoogleMapView.class, "Style parsing failed");
        }
        // The satellite provider uses the hybrid type, which shows imagery with road labels.
        if (MapSettings.MapProvider.GOOGLE_SATELLITE.equals(MapSettings.getInstance().getMapProvider())) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        // The subclass hook runs before the zoom limits and the first camera move, so
        // applyZoomLimits can override zoom settings made in it.
        onMapConfigured(googleMap);
        applyZoomLimits();
        // Built-in rotate, tilt and zoom gestures are all off; zoom comes only from scaleDetector,
        // routeOverlay and the double-tap animation set up below.
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(false);
        // onVisibilityUpdated is called here only when MapConfig says geocoded addresses are not
        // used.
        if (!MapConfig.getInstance().useGeocodedAddress()) {
            onVisibilityUpdated();
        }
        // Listeners are attached before the initial move, so the idle callback that follows it is
        // handled.
        initMapListeners();
        // Not animated, so the map opens directly at mapInitialPosition; nothing moves if
        // cameraReady is false or the position lacks coordinates.
        moveCamera(mapInitialPosition, false);
        hideWatermarkViews();
        initScaleDetector();
        // super.initMapView runs only now that map is set. initZoomListener comes after it and
        // calls routeOverlay without a null check, so routeOverlay must exist by this point.
        super.initMapView();
        initZoomListener();
        // The listener is told last, once camera, listeners and gesture detectors are all in
        // place.
        if (listener != null) {
            listener.onMapLoaded();
        }
    }

    /**
     * Empty by default; an override receives the map after style and map type are applied but
     * before zoom limits, listeners and the first camera move.
     */
    protected void onMapConfigured(GoogleMap googleMap) {
        // Hook for subclasses to customize the map
    }

    /**
     * Applies the MapSettings minimum and maximum when zoom limiting is on, then jumps to the
     * default zoom whether or not limits apply, so the opening zoom comes from MapSettings rather
     * than from the fragment.
     */
    protected void applyZoomLimits() {
        if (MapSettings.getInstance().isZoomLimited()) {
            int minZoom = MapSettings.getInstance().getMinZoom();
            int maxZoom = MapSettings.getInstance().getMaxZoom();
            if (map != null) {
                map.setMinZoomPreference(minZoom);
                map.setMaxZoomPreference(maxZoom);
            }
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(MapSettings.getInstance().getDefaultZoom());
        if (map != null) {
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Hides the child views whose tags equal the strings from the two native methods.
     * findViewWithTag searches this view and its children and returns null when nothing matches,
     * in which case that view is left alone.
     */
    private void hideWatermarkViews() {
        if (!nativeLibLoaded) {
            return;
        }
        View v = findViewWithTag(getWatermark());
        if (v != null) {
            v.setVisibility(GONE);
        }
        View copyrightsView = findViewWithTag(getCopyrights());
        if (copyrightsView != null) {
            copyrightsView.setVisibility(GONE);
        }
    }

    /**
     * Implemented in native-lib and called only while nativeLibLoaded is true.
     */
    private native String getWatermark();

    private native String getCopyrights();

    /**
     * Builds the multi-pointer zoom detector. Each event carries a value that zoomDelta compares
     * with lastTouchX, the value at the last applied step; the first event of a gesture only
     * records that value.
     */
    private void initScaleDetector() {
        scaleDetector = new RotationSensor(new RotationSensor.Listener() {
            @Override public void onGestureChanged(RotationSensor.GestureEvent event) {
                // lastTouchX holds the start value of the current step and is reset to -1 by
                // onGestureFinished and by pointer-up, up and cancel events in dispatchTouchEvent.
                if (lastTouchX == -1.0f) {
                    lastTouchX = event.getValue();
                } else {
                    // Events less than 40 ms after the last applied one are dropped without
                    // updating lastTouchX, so the next accepted event measures the whole change
                    // since the last applied step.
                    if (event.getTimestamp() - GoogleMapView.this.lastTouchTime < 40) {
                        return;
                    }
                    GoogleMapView.this.lastTouchTime = event.getTimestamp();
                    // The zoom pivots on the initial target when there is one, otherwise on the
                    // point between the touching pointers; when both are null, the branch below
                    // zooms around the screen centre.
                    LatLng cameraTarget = getInitialTargetLatLng(true) != null ? getInitialTargetLatLng(true) : getMapCurrentPoint();
                    if (cameraTarget != null) {
                        if (map != null) {
                            Point screenPoint = map.getProjection().toScreenLocation(cameraTarget);
                            // zoomDelta converts the ratio of the two values into zoom levels: a
                            // value growing from 200 to 310 is a ratio of 1.55 and zooms in by
                            // exactly 1.0 level.
                            float zoomFactor = zoomDelta(event.getValue(), lastTouchX);
                            // A step that would leave the allowed zoom range is dropped whole
                            // rather than clamped, and a step smaller than 0.01 levels in either
                            // direction is ignored.
                            if (isZoomAllowed(zoomFactor)) {
                                if (zoomFactor > 0.01f || zoomFactor < -0.01f) {
                                    CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(zoomFactor, screenPoint);
                                    // moveCamera applies the step at once, so the map follows the
                                    // fingers without animation lag.
                                    map.moveCamera(cameraUpdate);
                                }
                            }
                        }
                    } else if (map != null) {
                        float zoomFactor = zoomDelta(event.getValue(), lastTouchX);
                        if (isZoomAllowed(zoomFactor)) {
                            if (zoomFactor > 0.01f || zoomFactor < -0.01f) {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(zoomFactor);
                                map.moveCamera(cameraUpdate);
                            }
                        }
                    }
                    // lastTouchX advances even when the step was refused, so a rejected step is
                    // not measured again from the old value.
                    routeUpdatesEnabled = false;
                    lastTouchX = event.getValue();
                }
            }

            // Resets the start value for the next gesture and lets checkListenerState react to the
            // gesture ending.
            @Override public void onGestureFinished() {
                GoogleMapView.this.lastTouchX = -1.0f;
                checkListenerState();
            }
        });
    }

    /**
     * Installs the one-finger handlers on routeOverlay: double-tap zoom and scale steps. Scale
     * steps here are 50 ms camera animations throttled to one every 75 ms, unlike the instant
     * moves made by scaleDetector.
     */
    private void initZoomListener() {
        routeOverlay.setListener(new RouteOverlay.Listener() {
            // Clearing the span makes the next onScale begin a new gesture instead of comparing
            // with the span of an old one.
            @Override public void onScaleEnd() {
                lastGestureSpan = -1.0f;
            }

            // Acts only while cameraReady is true, so a double tap during another tracked camera
            // animation is ignored.
            @Override public void onDoubleTap() {
                if (map != null && cameraReady) {
                    MapSettings mapSettings = MapSettings.getInstance();
                    // The target zoom is the configured maximum when limits are on, else the map's
                    // own maximum; centerOnPoint stops sooner if the zoom reaches 1.125 times its
                    // starting value.
                    float maxZoom = mapSettings.isZoomLimited() ? mapSettings.getMaxZoom() : map.getMaxZoomLevel();
                    // The zoom centres on the initial target when there is one, else on the map
                    // point of the last touch. The bottom padding then differs: bottomPadding for
                    // a touched point, the pin area height for an initial target.
                    LatLng focus = getInitialTargetLatLng(false);
                    boolean fromClickPoint;
                    if (focus == null) {
                        focus = getClickPoint();
                        fromClickPoint = true;
                    } else {
                        fromClickPoint = false;
                    }
                    if (focus != null) {
                        cameraReady = false;
                        // Turns panning off and clears pendingSelection so a drag cannot fight the
                        // zoom animation; centerOnPoint turns panning back on through
                        // scheduleTouchIdle when it ends.
                        disableMapGestures();
                        map.setPadding(0, 0, 0, clampToHeight(fromClickPoint ? bottomPadding : getPinAreaHeight()));
                        startZoomAnimation(focus, (int) maxZoom);
                        routeUpdatesEnabled = false;
                    }
                }
            }

            // staleRequest keeps gestureDetector out of touch handling for the whole scale
            // gesture, and cancelAddressSubscription runs on every scale event before the step is
            // considered.
            @Override public void onScale(RotationSensor.GestureEvent event) {
                staleRequest = true;
                cancelAddressSubscription();
                onZoomStarted();
                if (lastGestureSpan == -1.0f) {
                    lastGestureSpan = event.getValue();
                } else if (event.getTimestamp() - lastTouchTime >= 75) {
                    lastTouchTime = event.getTimestamp();
                    LatLng cameraTarget = getInitialTargetLatLng(false) != null ? getInitialTargetLatLng(false) : getMapCurrentPoint();
                    if (cameraTarget != null) {
                        if (map != null) {
                            Point screenPoint = map.getProjection().toScreenLocation(cameraTarget);
                            float zoomFactor = zoomDelta(event.getValue(), lastGestureSpan);
                            if (isZoomAllowed(zoomFactor) && (zoomFactor > 0.01f || zoomFactor < -0.01f)) {
                                // cameraReady is false during the 50 ms animation, so moveCamera
                                // and double taps in that window do nothing; both callbacks
                                // restore the flag through onZoomFinished.
                                cameraReady = false;
                                CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(zoomFactor, screenPoint);
                                if (map != null) {
                                    map.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
                                        @Override public void onCancel() {
                                            onZoomChanged();
                                            onZoomFinished();
                                        }

                                        @Override public void onFinish() {
                                            onZoomChanged();
                                            onZoomFinished();
                                        }
                                    });
                                }
                            }
                        }
                    } else if (map != null) {
                        float zoomFactor = zoomDelta(event.getValue(), lastGestureSpan);
                        if (isZoomAllowed(zoomFactor) && (zoomFactor > 0.01f || zoomFactor < -0.01f)) {
                            cameraReady = false;
                            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomBy(zoomFactor);
                            if (map != null) {
                                map.animateCamera(cameraUpdate, 50, new GoogleMap.CancelableCallback() {
                                    @Override public void onCancel() {
                                        onZoomChanged();
                                        onZoomFinished();
                                    }

                                    @Override public void onFinish() {
                                        onZoomChanged();
                                        onZoomFinished();
                                    }
                                });
                            }
                        }
                    }
                    // Advances only for events past the throttle, whether or not a zoom was
                    // applied.
                    lastGestureSpan = event.getValue();
                }
            }
        });
    }

    /**
     * A one-finger zoom step begins. The pending reset of staleRequest is dropped, so
     * gestureDetector stays off while the gesture lasts.
     */
    private void onZoomStarted() {
        cancelDelayedRunnable();
    }

    /**
     * Records the zoom the camera has reached; hasZoomCrossed compares it with the zoom before a
     * fit.
     */
    private void onZoomChanged() {
        if (map != null) {
            zoomRatio = map.getCameraPosition().zoom;
        }
    }

    /**
     * A zoom step has ended: moveCamera may run again, and gestureDetector gets touches back 1500
     * ms after the last step.
     */
    private void onZoomFinished() {
        cameraReady = true;
        scheduleHandlerCallback();
    }

    /**
     * Brings the Google markers in line with a new list. Stale markers are removed first by
     * refreshMarkers, route lines are reconciled by refreshRoutes, and then each item either
     * updates its existing marker or gets a new one. A null list, or delayedMovement true, first
     * removes every marker, so all are rebuilt and restart their animations.
     */
    @Override protected void showMarkers(List markers, boolean delayedMovement) {
        if (markers == null || delayedMovement) {
            clearMarkers();
        }
        if (map != null && markers != null) {
            refreshMarkers(markers);
            refreshRoutes();
            // Sorting changes the caller's list; the order decides which new marker starts without
            // delay and how the others are staggered.
            Collections.sort(markers, CrewMarkerFactory.getCrewComparator());
            Calendar lastKeyPointTime = null;
            for (MapMarker markerItem : (List<MapMarker>) markers) {
                if (markerItem != null && markerItem.isMarker()) {
                    // findMarkerFor matches non-negative and special crew ids by id, and other
                    // negative ids by location.
                    Marker marker = findMarkerFor(markerItem);
                    // Only items with positive ids get dimmed; address markers and other negative
                    // ids keep full opacity.
                    if (marker != null && markerItem.getId() > 0) {
                        marker.setAlpha(getMarkerAlpha(markerItem));
                    }
                    if (marker == null) {
                        // Add new marker
                        MarkerOptions markerOptions = createMarkerOptions(markerItem);
                        // An item whose marker comes back null is skipped and not stored, so the
                        // next call tries to add it again.
                        Marker googleMarker = this.map.addMarker(markerOptions);
                        if (googleMarker == null) {
                            continue;
                        }
                        if (markerItem.getId() > 0) {
                            googleMarker.setAlpha(getMarkerAlpha(markerItem));
                        }
                        // Z order: id -108 on top at 6, every other negative id at 5, and positive
                        // ids at the SDK default of 0, so address markers stay above crews.
                        if (markerItem.getId() == -108) {
                            googleMarker.setZIndex(6);
                        } else if (markerItem.getId() < 0) {
                            googleMarker.setZIndex(5);
                        }
                        markerItems.put(googleMarker, markerItem);
                        // Anchor: the current position marker stands on its bottom centre, special
                        // crew markers are pinned three quarters of the way down the icon, and all
                        // others are centred.
                        if (isCurrentPositionMarker(markerItem)) {
                            googleMarker.setAnchor(0.5f, 1);
                        } else if (!isSpecialCrewMarker(markerItem)) {
                            googleMarker.setAnchor(0.5f, 0.5f);
                        } else {
                            googleMarker.setAnchor(0.5f, 0.75f);
                        }
                        // New markers start staggered by their first key point times: the first
                        // starts at once, and each next waits for the gap between its first key
                        // point and the previous marker's, never less than 0. For example,
                        // 12:00:00.000 then 12:00:00.800 gives an 800 ms delay. If the first new
                        // marker has no key point, lastKeyPointTime stays null and the next new
                        // marker also starts at once.
                        if (lastKeyPointTime == null) {
                            scheduleMarkerUpdate(googleMarker, 0);
                            KeyPoint keyPoint = (KeyPoint) markerItem.getKeyPoints().peek();
                            if (keyPoint != null) {
                                lastKeyPointTime = keyPoint.getTimeInCalendarFormat();
                            }
                        } else {
                            // A later new marker with no key point schedules no animation here.
                            KeyPoint keyPoint = (KeyPoint) markerItem.getKeyPoints().peek();
                            if (keyPoint != null) {
                                Calendar keyPointTime = keyPoint.getTimeInCalendarFormat();
                                scheduleMarkerUpdate(googleMarker, Math.max(keyPointTime.getTimeInMillis() - lastKeyPointTime.getTimeInMillis(), 0));
                                lastKeyPointTime = keyPointTime;
                            }
                        }
                    } else {
                        // An existing marker gets a freshly rendered icon only when
                        // OrderController asks for it; otherwise its icon changes only through
                        // updateMarkerIcon during animation.
                        if (OrderController.getInstance().isMarkerIconsUpdateNeeded() && markerItems.get(marker) != null) {
                            // Update existing marker
                            MarkerView markerView = createCrewMarkerView(markerItem, shouldUseRotation(markerItem));
                            if (markerView != null) {
                                Bitmap markerIcon = BitmapUtils.fromView(markerView);
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon));
                            }
                        }
                        // Items with a non-zero id copy their new key points into the stored item
                        // and resume animation; id 0 jumps straight to its new position.
                        if (markerItem.getId() != 0) {
                            updateMarkerData(marker, markerItem);
                            animateMarker(marker);
                        } else {
                            setMarkerPosition(marker, markerItem.getPosition());
                        }
                    }
                } else if (markerItem != null && markerItem instanceof MapTrack) {
                    onRouteEvent((MapTrack) markerItem);
                }
            }
        }
    }

    /**
     * Fits the camera to the current position and every given marker, with bounds padding of 35
     * percent of the smaller screen side, for example 378 px on a 1080 by 2340 screen. Returns
     * early on an empty list or while the map is being touched. Any widening points are appended
     * to the caller's list.
     */
    @Override protected void drawTrackWithMarkers(MapGeoPosition currentPosition, List markers) {
        if (markers == null || markers.isEmpty() || isTouchedAndNotEmpty()) {
            return;
        }
        // Widen a bounding box that is narrower than 350 m
        MapSettings.MapProvider mapProvider = MapSettings.getInstance().getMapProvider();
        // Widening applies only to the three listed providers, and only when custom providers are
        // not allowed.
        if (!MapSettings.getInstance().isCustomProviderAllowed() && (mapProvider == MapSettings.MapProvider.CUSTOM || mapProvider == MapSettings.MapProvider.OSM
                || mapProvider == MapSettings.MapProvider.DOUBLE_GIS)) {
            MapGeoPosition[] geoPositions = (MapGeoPosition[]) markers.toArray(new MapGeoPosition[markers.size()]);
            // left holds the EAST extreme and right the WEST one; the offsets below move each
            // outward, at bearing 90 from the east point and 270 from the west point.
            LatLng top = DistanceCalculator.findExtreme(geoPositions, DistanceCalculator.Direction.NORTH);
            LatLng bottom = DistanceCalculator.findExtreme(geoPositions, DistanceCalculator.Direction.SOUTH);
            LatLng left = DistanceCalculator.findExtreme(geoPositions, DistanceCalculator.Direction.EAST);
            LatLng right = DistanceCalculator.findExtreme(geoPositions, DistanceCalculator.Direction.WEST);
            // A missing extreme leaves its axis at Double.MAX_VALUE, so it counts as the wider
            // axis and the other one is checked.
            double horizontalDistance = Double.MAX_VALUE, verticalDistance = Double.MAX_VALUE;
            if (top != null && bottom != null) {
                verticalDistance = GeoUtils.distance(top, bottom);
            }
            if (left != null && right != null) {
                horizontalDistance = GeoUtils.distance(left, right);
            }

            // Only the narrower axis is widened. With 200 m between the north and south points,
            // each is moved out by (350 - 200) / 2 = 75 m, giving a 350 m span.
            if (verticalDistance < horizontalDistance) { // fix vertical border
                if (top != null && bottom != null) {
                    double distance = GeoUtils.distance(top, bottom);
                    if (distance < 350.0) {
                        LatLng topExtended = GeoUtils.computeOffset(top,
                            (350.0 - distance) / 2,
                            0);
                        LatLng bottomExtended = GeoUtils.computeOffset(bottom,
                            (350.0 - distance) / 2,
                            180);

                        markers.add(new MapGeoPosition(topExtended.latitude, topExtended.longitude));
                        markers.add(new MapGeoPosition(bottomExtended.latitude, bottomExtended.longitude));
                    }
                }
            } else { // horizontal border
                // Same widening east to west: points 100 m apart are each moved out 125 m.
                if (left != null && right != null) {
                    double distance = GeoUtils.distance(left, right);
                    if (distance < 350.0) {
                        LatLng leftExtended = GeoUtils.computeOffset(left,
                            (350.0 - distance) / 2,
                            90);
                        LatLng rightExtended = GeoUtils.computeOffset(right,
                            (350.0 - distance) / 2,
                            270);

                        markers.add(new MapGeoPosition(leftExtended.latitude, leftExtended.longitude));
                        markers.add(new MapGeoPosition(rightExtended.latitude, rightExtended.longitude));
                    }
                }
            }
        }
        // currentPosition is added first, so the bounds always cover it.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(currentPosition.getLatLng());
        for (MapGeoPosition object : (List<MapGeoPosition>) markers) {
            builder.include(object.getLatLng());
        }
        LatLngBounds bounds = builder.build();
        int width = ScreenUtils.getScreenWidth();
        int height = ScreenUtils.getScreenHeight();
        // The width and height form of newLatLngBounds needs non-zero sizes; with a zero size the
        // camera stays where it is.
        if (width != 0 && height != 0) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) (Math.min(width, height) * 0.35));
            // Posted rather than run now, so the animation starts after the current call returns,
            // on the Looper of the calling thread.
            new Handler().post(() -> moveCameraAnimated(cameraUpdate));
        }
    }

    /**
     * Plain animation with no callback, so cameraReady and userMovingMap are left as they are.
     */
    private void moveCameraAnimated(CameraUpdate cameraUpdate) {
        if (map != null) {
            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Cancels the local address subscription before the superclass cancels its own geocoding.
     */
    @Override public void cancelGeocoding() {
        cancelAddressSubscription();
        super.cancelGeocoding();
    }

    /**
     * Fits the camera to positions plus currentPosition, one fit at a time: userMovingMap is set
     * here and cleared only by animateCameraWithCallback's callbacks or when no update is built,
     * so calls during a fit return early. Positions already on screen are skipped only when
     * needCheckAllPointsVisible is set, which happens after a canceled or abandoned fit.
     */
    @Override protected void drawTrack(MapGeoPosition currentPosition, MapGeoPosition[] markers) {
        if (markers == null || markers.length == 0 || userMovingMap || isTouchedAndNotEmpty() || areAllPositionsVisible(markers)) {
            return;
        }
        userMovingMap = true;
        // Works on a copy, so unlike drawTrackWithMarkers the caller's array is never extended.
        List allPositions = new ArrayList<>(Arrays.asList(markers));
        // Widen a bounding box that is narrower than 350 m
        MapSettings.MapProvider mapProvider = MapSettings.getInstance().getMapProvider();
        if (!MapSettings.getInstance().isCustomProviderAllowed() && (mapProvider == MapSettings.MapProvider.CUSTOM || mapProvider == MapSettings.MapProvider.OSM
                || mapProvider == MapSettings.MapProvider.DOUBLE_GIS)) {
            LatLng top = DistanceCalculator.findExtreme(markers, DistanceCalculator.Direction.NORTH);
            LatLng bottom = DistanceCalculator.findExtreme(markers, DistanceCalculator.Direction.SOUTH);
            LatLng left = DistanceCalculator.findExtreme(markers, DistanceCalculator.Direction.EAST);
            LatLng right = DistanceCalculator.findExtreme(markers, DistanceCalculator.Direction.WEST);
            double horizontalDistance = Double.MAX_VALUE, verticalDistance = Double.MAX_VALUE;
            if (top != null && bottom != null) {
                verticalDistance = GeoUtils.distance(top, bottom);
            }
            if (left != null && right != null) {
                horizontalDistance = GeoUtils.distance(left, right);
            }

            if (verticalDistance < horizontalDistance) { // fix vertical border
                if (top != null && bottom != null) {
                    double distance = GeoUtils.distance(top, bottom);
                    if (distance < 350.0) {
                        LatLng topExtended = GeoUtils.computeOffset(top,
                            (350.0 - distance) / 2,
                            0);
                        LatLng bottomExtended = GeoUtils.computeOffset(bottom,
                            (350.0 - distance) / 2,
                            180);

                        allPositions.add(new MapGeoPosition(topExtended.latitude, topExtended.longitude));
                        allPositions.add(new MapGeoPosition(bottomExtended.latitude, bottomExtended.longitude));
                    }
                }
            } else { // horizontal border
                if (left != null && right != null) {
                    double distance = GeoUtils.distance(left, right);
                    if (distance < 350.0) {
                        LatLng leftExtended = GeoUtils.computeOffset(left,
                            (350.0 - distance) / 2,
                            90);
                        LatLng rightExtended = GeoUtils.computeOffset(right,
                            (350.0 - distance) / 2,
                            270);

                        allPositions.add(new MapGeoPosition(leftExtended.latitude, leftExtended.longitude));
                        allPositions.add(new MapGeoPosition(rightExtended.latitude, rightExtended.longitude));
                    }
                }
            }
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // A null currentPosition and null entries are left out of the bounds.
        if (currentPosition != null) {
            builder.include(currentPosition.getLatLng());
        }
        for (MapGeoPosition object : (List<MapGeoPosition>) allPositions) {
            if (object != null) {
                builder.include(object.getLatLng());
            }
        }
        LatLngBounds bounds = builder.build();
        if (map != null) {
            // Mode-specific map padding is set before the bounds update, so the fit uses only the
            // area left inside that padding.
            updateMapPadding();
            int width = ScreenUtils.getScreenWidth();
            int height = ScreenUtils.getScreenHeight();

            CameraUpdate cameraUpdate = null;
            // Crew and ripple modes add no bounds padding because updateMapPadding already
            // reserved space; history modes use standardMapPadding; every other mode uses
            // longMapPadding and needs a non-zero screen size.
            if (markersDisplayingType == MarkersDisplayingType.MAIN_SCREEN_CREWS || markersDisplayingType == MarkersDisplayingType.RIPPLE_ANIMATION) {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, 0);
            } else if (markersDisplayingType == MarkersDisplayingType.ORDERS_HISTORY || markersDisplayingType == MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, AbstractOrderMapView.standardMapPadding);
            } else {
                if (width != 0 && height != 0) {
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, AbstractOrderMapView.longMapPadding);
                }
            }
            if (cameraUpdate != null) {
                if (map != null) {
                    CameraUpdate finalCameraUpdate = cameraUpdate;
                    new Handler().post(() -> animateCameraWithCallback(finalCameraUpdate));
                }
            } else {
                userMovingMap = false;
                needCheckAllPointsVisible = true;
            }
        }
    }

    /**
     * Shifts a latitude by the gap between the camera target and the map point at the pin
     * (horizontal centre, pin top margin), measured with the current projection. reverse true
     * turns a camera target into the point under the pin; false turns a wanted pin point into a
     * camera target. With target 55.7500 and pin point 55.7520, true gives 55.7520 from 55.7500
     * and false gives 55.7500 from 55.7520. Longitude is kept; without a map the input is returned
     * unchanged.
     */
    protected MapGeoPosition adjustForPin(MapGeoPosition position, double zoom, boolean reverse) {
        if (map == null) {
            return position;
        }
        int pinTopPx = getPinViewTopMarginPx();
        int mapWidth = getWidth();
        int screenWidth = (mapWidth / 2);
        Point pinPoint = new Point(screenWidth, pinTopPx);
        LatLng touchPoint = map.getProjection().fromScreenLocation(pinPoint);
        LatLng origPoint = map.getCameraPosition().target;
        // Only the size of the gap is used; its direction comes from reverse.
        double diffLat = Math.abs(touchPoint.latitude - origPoint.latitude);
        MapGeoPosition p = new MapGeoPosition();
        p.setLongitude(position.getLongitude());
        p.setLatitude(position.getLatitude() - (reverse ? -diffLat : diffLat));
        return p;
    }

    /**
     * Rebuilds markers for the current state, and only once the map exists.
     */
    @Override public void refreshMap() {
        if (map != null) updateMarkersForState();
    }

    /**
     * Fades a circle's fill from trackColor to trackColorLight over 5.5 s, then removes it from
     * the map and from circles; a canceled fade removes it the same way.
     */
    public void startCircleAnimation(Circle circle) {
        ValueAnimator colorTransitionAnimation = new ValueAnimator();
        colorTransitionAnimation.setIntValues(trackColor, trackColorLight);
        colorTransitionAnimation.setEvaluator(colorEvaluator);
        colorTransitionAnimation.addUpdateListener(valueAnimator -> updateCircleFill(circle, valueAnimator));
        colorTransitionAnimation.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animator) {
                if (circle != null) {
                    circles.remove(circle);
                    circle.remove();
                }
                super.onAnimationEnd(animator);
            }

            @Override public void onAnimationCancel(Animator animator) {
                circles.remove(circle);
                circle.remove();
                super.onAnimationCancel(animator);
            }
        });
        colorTransitionAnimation.setDuration(5500);
        colorTransitionAnimation.start();
    }

    @Override protected boolean isMapReady() {
        return map != null;
    }

    @Override public void resetMap() {
        super.resetMap();
    }

    /**
     * Removes every expanding circle from the map and empties the list; cleanup calls this first.
     */
    @Override protected void updateMapLayers() {
        if (!circles.isEmpty()) {
            for (Circle circle : (CopyOnWriteArrayList<Circle>) circles) {
                if (circle != null) {
                    circle.remove();
                }
            }
        }
        circles.clear();
    }

    /**
     * Opacity rules: full for bus types, for the assigned crew while its track is known, and for
     * the selected or highlighted crew. Other crews, and the assigned crew while its track is
     * lost, are dimmed to 0.50 on GOOGLE maps or 0.65 on other map types.
     */
    protected float getMarkerAlpha(MapMarker markerItem) {
        if (!isNotBusType()) {
            return 1f;
        }
        if (isOrderedCrewState() && isAssignedCrewMarker(markerItem)) {
            if (OrderController.getInstance().isCrewTrackLost()) {
                return mapType == MapSettings.MapProvider.GOOGLE
                        ? 0.50f
                        : 0.65f;
            } else {
                return 1f;
            }
        }
        boolean isSelectedCrew = isSelectedCrewId(markerItem.getId()) || markerItem.isHighlighted();

        return isSelectedCrew ? 1f : mapType == MapSettings.MapProvider.GOOGLE ? 0.50f : 0.65f;
    }

    /**
     * Animates the circle radius from from to radius metres over 7 s, running alongside the 5.5 s
     * fade started by startCircleAnimation.
     */
    public void animateCircleRadius(Circle circle, double radius, double from) {
        ValueAnimator animator = ValueAnimator.ofFloat((float) from, (float) radius);
        animator.addUpdateListener(valueAnimator -> updateCircleRadius(circle, valueAnimator));
        animator.setDuration(7000);
        animator.start();
    }

    /**
     * Clears every route and track line and cancels both line animations; markers are removed as
     * well only when enabled is true.
     */
    @Override public void releaseMap(boolean enabled) {
        if (enabled) {
            clearMarkers();
        }
        clearTrackPolylines();
        cancelTrackRequests();
        cancelOrderRequests();
        clearRouteLines();
        clearRouteLine();
        clearCombinedSourceRoute();
        clearReleaseRoute();
        clearSourceRoute();
        clearTrackLine();
        clearCombinedTrack();
        clearCombinedDestRoute();
    }

    /**
     * Jumps to the MapSettings maximum zoom around the current target; the route lines themselves
     * are not touched here.
     */
    @Override public void clearRoute() {
        if (map != null) {
            float zoom = MapSettings.getInstance().getMaxZoom();
            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(zoom);
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Decides whether a marker icon is drawn rotated. Positive-id crews rotate only in
     * RIPPLE_ANIMATION while the active order has a track of two or more points and the truncated
     * zoom is below 14; departure, stop and destination markers rotate only in
     * ORDERS_HISTORY_DETAIL. refreshMarkers rebuilds markers whose result here differs from
     * trackSelected.
     */
    protected boolean shouldUseRotation(MapMarker markerItem) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (markerItem != null) {
            if (markerItem.getId() > 0) {
                if (order != null && order.getTrack() != null && order.getTrack().length > 1) {
                    if (markersDisplayingType != null && markersDisplayingType == MarkersDisplayingType.RIPPLE_ANIMATION) {
                        if (map != null) {
                            final int zoom = (int) map.getCameraPosition().zoom;
                            return zoom < 14;
                        }
                    }
                }
            }
            if (markerItem.getId() == MapMarker.ID_DEPARTURE || markerItem.getId() == MapMarker.ID_STOP || markerItem.getId() == MapMarker.ID_DESTINATION) {
                if (markersDisplayingType == MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * paint true adds a single semi-transparent polygon over the map the first time, later calls
     * do nothing while it exists; paint false removes it and forgets it, so the next true call
     * adds a new one.
     */
    @Override public void updateRouteVisibility(boolean paint) {
        if (paint) {
            if (background == null) {
                PolygonOptions polygonOptions = new PolygonOptions().add(
                        new LatLng(0, 90),
                        new LatLng(180, 90),
                        new LatLng(180, -90),
                        new LatLng(0, -90),
                        new LatLng(-180, -90),
                        new LatLng(-180, 0),
                        new LatLng(-180, 90),
                        new LatLng(0, 90)
                ).fillColor(ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer_google)).strokeWidth(0f);
                if (map != null) {
                    background = map.addPolygon(polygonOptions);
                }
            }
        } else {
            if (background != null) {
                background.remove();
                background = null;
            }
        }
    }

    /**
     * Routes every touch before the map sees it. routeWidth counts pointers here: 1 on down, one
     * more for each extra pointer, 0 on up or cancel; it does not drop on pointer-up, so once a
     * second finger lands the rest of the gesture goes to scaleDetector. While two or more are
     * counted, super.dispatchTouchEvent is skipped and the map fragment gets no events; with one,
     * routeOverlay sees the event and the map does too.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Kept for getClickPoint, which turns the last touch into the double-tap focus point.
        this.touchEvent = ev;
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Schedules enableMapGestures 100 ms later, so a single finger can pan unless a
                // second pointer cancels that first.
                scheduleTouchIdle();
                routeWidth = 1;
                pendingSelection = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // disableMapGestures clears pendingSelection first, so the check below passes and
                // the count goes up for every extra pointer.
                disableMapGestures();
                if (!pendingSelection) {
                    this.routeWidth++;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Ends the current chain of pinch steps; the next scaleDetector event records a
                // new start value.
                lastTouchX = -1.0f;
                scheduleTouchIdle();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture is over: the pointer count is reset and gestureDetector may see the
                // next touch.
                routeWidth = 0;
                checkListenerState();
                pendingSelection = true;
                mapReady = true;
                lastTouchX = -1.0f;
                break;
        }
        // gestureDetector sees events only from a first touch until a second pointer lands, and
        // not while staleRequest is set by a one-finger zoom.
        if (pendingSelection && !staleRequest && gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        if (routeWidth > 1 && scaleDetector != null) {
            if (routeOverlay != null) {
                routeOverlay.cancel();
            }
            // routeOverlay's own gesture is canceled so it does not zoom as well, and the
            // detector's result becomes the return value.
            return scaleDetector.onTouchEvent(ev);
        } else if (routeWidth < 2) {
            if (routeOverlay != null) {
                routeOverlay.onTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns the point under the pin when correction is on, else the camera target; null before
     * the map exists.
     */
    @Override public MapGeoPosition getCurrentPosition() {
        MapGeoPosition mp = new MapGeoPosition();
        if (map != null) {
            if (shouldUseCoordinatesCorrection) {
                mp.setLatitude(map.getCameraPosition().target.latitude);
                mp.setLongitude(map.getCameraPosition().target.longitude);
                return adjustForPin(mp, map.getCameraPosition().zoom, true);
            } else {
                mp.setLatitude(map.getCameraPosition().target.latitude);
                mp.setLongitude(map.getCameraPosition().target.longitude);
                return mp;
            }
        }
        return null;
    }

    /**
     * Returns -1 while there is no map.
     */
    @Override public float getCurrentZoom() {
        if (map != null) {
            return map.getCameraPosition().zoom;
        }
        return -1;
    }

    /**
     * Map point between the touching pointers, used as the pinch pivot; null without a touch point
     * or a map.
     */
    @Override protected LatLng getMapCurrentPoint() {
        Point touchPoint = getTouchEventMiddlePoint();
        if (map != null && touchPoint != null) {
            return map.getProjection().fromScreenLocation(touchPoint);
        }
        return null;
    }

    /**
     * Ground point under the pin, via adjustForPin with reverse true; before the map exists, the
     * initial position is returned as is.
     */
    @Override public MapGeoPosition getPinPosition() {
        if (map == null) {
            return mapInitialPosition;
        }
        MapGeoPosition position = new MapGeoPosition(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
        return adjustForPin(position, map.getCameraPosition().zoom, true);
    }

    /**
     * Null options are skipped, including the unset slots of updateRoute's segment array; added
     * lines are kept in routePolylines for later removal.
     */
    private void addRoutePolyline(PolylineOptions routePoints) {
        if (map != null && routePoints != null) {
            Polyline line = map.addPolyline(routePoints);
            line.setZIndex(2);
            routePolylines.add(line);
        }
    }

    /**
     * Same as addRoutePolyline for the animated track; lines go into trackPolylines.
     */
    private void addTrackPolyline(PolylineOptions routePoints) {
        if (map != null && routePoints != null) {
            Polyline line = map.addPolyline(routePoints);
            line.setZIndex(2);
            trackPolylines.add(line);
        }
    }

    /**
     * Removes and forgets the route segments and resets trackOverride, which lets updateRoute
     * start a new route animation.
     */
    private void clearRouteLines() {
        if (map != null && !routePolylines.isEmpty()) {
            for (Polyline line : (List<Polyline>) routePolylines) {
                if (line != null) {
                    line.remove();
                }
            }
        }
        routePolylines.clear();
        trackOverride = null;
    }

    private void clearTrackPolylines() {
        if (!trackPolylines.isEmpty() && map != null) {
            for (Polyline line : (List<Polyline>) trackPolylines) {
                if (line != null) {
                    line.remove();
                }
            }
        }
        trackPolylines.clear();
    }

    /**
     * Each Google marker is removed from the map before markerItems is emptied, so no marker stays
     * on the map without an entry.
     */
    @Override public void clearMarkers() {
        super.clearMarkers();
        for (Marker m : (Set<Marker>) markerItems.keySet()) {
            m.remove();
        }
        markerItems.clear();
    }

    /**
     * A new marker starts at the item's current animated point when it has one, so a rebuilt
     * marker continues from where the old one stood; otherwise it starts at the item's position.
     * The icon is the crew marker view rendered to a bitmap.
     */
    private MarkerOptions createMarkerOptions(MapMarker item) {
        LatLng position = item.getPosition();
        if (item.getCurrentPoint() != null && item.getCurrentPoint().getLatLng() != null) {
            position = item.getCurrentPoint().getLatLng();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(createCrewMarkerView(item, shouldUseRotation(item)))));
        return markerOptions;
    }

    /**
     * Copies fresh key points and the last point into the item already stored for this marker, so
     * the stored object stays the one that running animators and listeners update; nothing happens
     * when both are the same object.
     */
    private void updateMarkerData(Marker m, MapMarker item) {
        MapMarker oldItem = (MapMarker) markerItems.get(m);
        if (oldItem != null && oldItem != item) {
            oldItem.setKeyPoints(item.getKeyPoints());
            oldItem.setLastPoint(item.getLastPoint());
        }
    }

    /**
     * Finds the marker shown for an item. Stored non-negative ids match by equal id; stored
     * negative ids match by id for special crew items, by the stored item's position for
     * ID_POSITION, and by the marker's current map position otherwise. Entries with a null item or
     * id are passed over; null is returned when nothing matches.
     */
    private Marker findMarkerFor(MapMarker item) {
        if (item != null) {
            for (Marker m : (Set<Marker>) markerItems.keySet()) {
                MapMarker stored = (MapMarker) markerItems.get(m);
                if (stored == null || stored.getId() == null) {
                    continue;
                }
                Integer id = stored.getId();
                if (id >= 0) {
                    if (item.getId() != null && item.getId().equals(id)) {
                        return m;
                    }
                } else if (id < 0) {
                    if (isSpecialCrewMarker(item)) {
                        if (item.getId() != null && item.getId().equals(id)) {
                            return m;
                        }
                    } else if (id == MapMarker.ID_POSITION) {
                        // Compare with the stored item position instead of the marker position
                        if (DistanceCalculator.isSameLocation(item.getPosition(), stored.getPosition())) {
                            return m;
                        }
                    } else {
                        if (DistanceCalculator.isSameLocation(item.getPosition(), m.getPosition())) {
                            return m;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Drives the double-tap or post-fit zoom by hand: a 5 ms interval delivered on the main thread
     * calls centerOnPoint, which adds 0.02 levels per tick. It reuses addressSubscription,
     * disposing any earlier one, and records lastZoom and turns panning off before the first tick.
     */
    private void startZoomAnimation(final LatLng focusLatLng, final int targetZoom) {
        if (addressSubscription != null && !addressSubscription.isDisposed()) {
            addressSubscription.dispose();
        }
        if (map != null) {
            lastZoom = map.getCameraPosition().zoom;
            map.getUiSettings().setScrollGesturesEnabled(false);
        }
        // onBackpressureLatest drops ticks the main thread cannot keep up with, so the real zoom
        // speed is bounded by main-thread work rather than by the 5 ms period.
        addressSubscription = Flowable.interval(0, 5, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(MainScheduler.get())
                .subscribe(number -> centerOnPoint(focusLatLng, targetZoom, number));
    }

    /**
     * One tick: while the zoom is below 1.125 times lastZoom and more than 0.02 below targetZoom,
     * zoom in 0.02 levels and keep focusLatLng under the pin. From lastZoom 14 this stops near
     * 15.75, after about 88 ticks. Otherwise the animation ends: dispose, restore the bottom
     * padding, schedule panning back on and set cameraReady.
     */
    private void centerOnPoint(LatLng focusLatLng, int targetZoom, Long number) {
        float zoom;
        if (focusLatLng != null && map != null && map.getCameraPosition().zoom < (lastZoom * 1.125f) && map.getCameraPosition().zoom + 0.02f < targetZoom) {
            MapGeoPosition cileAdjusted = adjustForPin(new MapGeoPosition(focusLatLng.latitude, focusLatLng.longitude), map.getCameraPosition().zoom + 0.02f, false);
            zoom = (float) (map.getCameraPosition().zoom + 0.02f);
            // Math.min keeps the last step from passing targetZoom.
            CameraUpdate moveWithZoomCamera = CameraUpdateFactory.newLatLngZoom(new LatLng(cileAdjusted.getLatitude(), cileAdjusted.getLongitude()), Math.min(zoom, targetZoom));
            map.moveCamera(moveWithZoomCamera);
        } else if (map != null) {
            // With a null focus but a map, the animation ends on its first tick.
            addressSubscription.dispose();
            map.setPadding(0, 0, 0, clampToHeight(bottomPadding));
            scheduleTouchIdle();
            cameraReady = true;
        }
    }

    /**
     * Schedules enableMapGestures in 100 ms and keeps the handler and runnable so
     * disableMapGestures can cancel it.
     */
    private void scheduleTouchIdle() {
        handler = new Handler();
        pendingRunnable = this::enableMapGestures;
        handler.postDelayed(pendingRunnable, 100L);
    }

    /**
     * Turns panning back on for a single finger; zoom gestures stay off because zooming is handled
     * by this class's detectors.
     */
    private void enableMapGestures() {
        pendingSelection = true;
        mapReady = false;
        if (map != null && !map.getUiSettings().isScrollGesturesEnabled()) {
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Cancels a pending enableMapGestures, then turns panning off; used when a second pointer
     * lands and when a double-tap zoom starts.
     */
    private void disableMapGestures() {
        pendingSelection = false;
        mapReady = true;
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }
        if (map != null && map.getUiSettings().isScrollGesturesEnabled()) {
            map.getUiSettings().setScrollGesturesEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Removes markers whose items no longer fit the new list or the current mode, so showMarkers
     * recreates them with fresh icons. Markers are collected first and removed after the loop,
     * because removing from markerItems while iterating its key set would throw
     * ConcurrentModificationException. Items with id 0 face only the presence and position checks.
     */
    private void refreshMarkers(List newMarkersList) {
        // Collect markers that no longer match the new list
        List idsToRemove = new ArrayList<>();
        for (Marker m : (Set<Marker>) markerItems.keySet()) {
            if (m == null) {
                continue;
            }
            MapMarker item = (MapMarker) markerItems.get(m);
            if (item == null || item.getId() == null) {
                continue;
            }
            // An item missing from the new list goes, whatever its id.
            if (!containsMarker(newMarkersList, item)) {
                idsToRemove.add(m);
                continue;
            }
            // For non-negative ids, a change of highlight or a stationary marker whose rounded
            // position changed forces a rebuild.
            if (item.getId() >= 0 && (!containsMarker(newMarkersList, item)
                    || !isMarkerPositionMatch(m, findMatchingItem(item, newMarkersList), item))) {
                idsToRemove.add(m);
                continue;
            }
            // Crews are rebuilt when their rotation choice differs from trackSelected, since the
            // rotation is drawn into the icon bitmap.
            if (item.getId() > 0) {
                if (trackSelected != shouldUseRotation(item)) {
                    idsToRemove.add(m);
                }
                continue;
            }
            if (item.getId() < 0) {
                // crew is the entry in the new list with the same negative id; the rules below
                // compare against it to spot a changed address marker.
                MapMarker crew = findCrewMarkerById(item.getId(), newMarkersList);
                int id = item.getId();
                switch (id) {
                    // The location marker stays only in the three listed address modes and only
                    // while unchanged.
                    case MapMarker.ID_LOCATION:
                        if (markersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            idsToRemove.add(m);
                            break;
                        }
                        if (!isSameMarker(item, crew)) {
                            idsToRemove.add(m);
                        }
                        break;
                    // -108 stays only in STOPS_BUSES_ADDRESSES and only while still listed.
                    case -108:
                        if (markersDisplayingType == MarkersDisplayingType.STOPS_BUSES_ADDRESSES && containsMarker(newMarkersList, item)) {
                            break;
                        }
                        idsToRemove.add(m);
                        break;
                    // -105 stays while its start to finish range holds and no forced redraw is
                    // set; the flag is cleared by the first removal it forces.
                    case -105:
                        if (!DebugSettings.getInstance().isForceRedraw() && isDateInRange(item.getStartTime(), item.getFinishTime())) {
                            break;
                        }
                        DebugSettings.getInstance().setForceRedraw(false);
                        idsToRemove.add(m);
                        break;
                    // Stops stay in the five listed crew and address modes, while unchanged and
                    // while the rotation choice still matches trackSelected.
                    case MapMarker.ID_STOP:
                        if (markersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && markersDisplayingType != MarkersDisplayingType.MAIN_SCREEN_CREWS
                                && markersDisplayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                                && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            idsToRemove.add(m);
                            break;
                        }
                        if (!isSameMarker(item, crew)) {
                            idsToRemove.add(m);
                        }
                        if (trackSelected != shouldUseRotation(item)) {
                            idsToRemove.add(m);
                        }
                        break;
                    // The position marker goes once the listed one has moved to another location.
                    case MapMarker.ID_POSITION:
                        if (!containsMarker(newMarkersList, item)) {
                            idsToRemove.add(m);
                            break;
                        }
                        if (crew != null && !DistanceCalculator.isSameLocation(crew.getPosition(), item.getPosition())) {
                            idsToRemove.add(m);
                        }
                        break;
                    // Destination: kept on the main crews screen while unchanged, always rebuilt
                    // on the pre-screen, and otherwise handled like stops.
                    case MapMarker.ID_DESTINATION:
                        if (markersDisplayingType == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                            if (!isSameMarker(item, crew)) {
                                idsToRemove.add(m);
                            }
                            break;
                        }
                        if (markersDisplayingType == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                            idsToRemove.add(m);
                            break;
                        }
                        if (markersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && markersDisplayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                                && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            idsToRemove.add(m);
                            break;
                        }
                        if (!isSameMarker(item, crew)) {
                            idsToRemove.add(m);
                        }
                        if (trackSelected != shouldUseRotation(item)) {
                            idsToRemove.add(m);
                        }
                        break;
                    // Departure is rebuilt on a state change or any other change; on the main
                    // crews screen it stays only when both items carry the same tag id, and in
                    // other modes the stop rules apply.
                    case MapMarker.ID_DEPARTURE:
                        if (crew != null && item.getState() != crew.getState()) {
                            idsToRemove.add(m);
                            break;
                        }
                        if (!isSameMarker(item, crew)) {
                            idsToRemove.add(m);
                            break;
                        }
                        if (markersDisplayingType == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                            Integer firstCrewPositionInQueue = getMarkerTagId(crew);
                            Integer itemPositionInQueue = getMarkerTagId(item);
                            if (firstCrewPositionInQueue != null && itemPositionInQueue != null && firstCrewPositionInQueue.equals(itemPositionInQueue)) {
                                break;
                            }
                            idsToRemove.add(m);
                            break;
                        }
                        if (markersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                && markersDisplayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                                && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            idsToRemove.add(m);
                            break;
                        }
                        if (!isSameMarker(item, crew)) {
                            idsToRemove.add(m);
                        }
                        if (trackSelected != shouldUseRotation(item)) {
                            idsToRemove.add(m);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Remove markers from HashMap and display
        for (Object m : idsToRemove) {
            markerItems.remove(m);
            ((Marker) m).remove();
        }
    }

    /**
     * Says whether an existing marker can stay for the new item. A change of highlight in either
     * direction means no. For a stationary item both positions are rounded to 5 decimals, about a
     * metre of latitude, and must be equal: 55.751244 and 55.751236 both become 55.75124. A
     * stationary item whose new latitude or longitude is not above 0 never matches. Moving items
     * always match here; their movement comes from key points.
     */
    private boolean isMarkerPositionMatch(Marker marker, MapMarker newItem, MapMarker item) {
        if (marker == null || newItem == null || item == null) {
            return false;
        }
        if (newItem.isHighlighted() && !item.isHighlighted() || !newItem.isHighlighted() && item.isHighlighted()) {
            return false;
        }
        if (newItem.isStationary()) {
            LatLng oldPos = new LatLng(MathUtils.round(marker.getPosition().latitude, 5), MathUtils.round(marker.getPosition().longitude, 5));
            if (newItem.getPosition() != null && newItem.getPosition().latitude > 0 && newItem.getPosition().longitude > 0) {
                LatLng newPos = new LatLng(MathUtils.round(newItem.getPosition().latitude, 5), MathUtils.round(newItem.getPosition().longitude, 5));
                return newPos.equals(oldPos);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets map padding by mode before a bounds fit. Bottom values built from bottomPadding are
     * clamped to the view height, except in the two address modes and the default branch. For
     * example, with standardMapPadding 40 and a track of two or more points in RIPPLE_ANIMATION,
     * the padding is 20 left, 40 top, 20 right and bottomPadding + 30 at the bottom.
     */
    private void updateMapPadding() {
        if (map != null) {
            if (markersDisplayingType == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                map.setPadding(AbstractOrderMapView.standardMapPadding, AbstractOrderMapView.standardMapPadding, AbstractOrderMapView.standardMapPadding, clampToHeight(bottomPadding + AbstractOrderMapView.standardMapPadding));
            } else if (markersDisplayingType == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                map.setPadding(AbstractOrderMapView.standardMapPadding, AbstractOrderMapView.standardMapPadding, AbstractOrderMapView.standardMapPadding, AbstractOrderMapView.standardMapPadding);
            } else if (markersDisplayingType == MarkersDisplayingType.RIPPLE_ANIMATION) {
                MapGeoPosition[] routeTrack = OrderController.getInstance().getTrack();
                if (routeTrack != null && routeTrack.length > 1) {
                    map.setPadding(AbstractOrderMapView.standardMapPadding / 2, AbstractOrderMapView.standardMapPadding, AbstractOrderMapView.standardMapPadding / 2, clampToHeight(bottomPadding + (int) (AbstractOrderMapView.standardMapPadding * 0.75)));
                } else {
                    map.setPadding(AbstractOrderMapView.standardMapPadding, AbstractOrderMapView.standardMapPadding, AbstractOrderMapView.standardMapPadding, clampToHeight(bottomPadding + (int) (AbstractOrderMapView.standardMapPadding * 0.75)));
                }
            } else if (markersDisplayingType == MarkersDisplayingType.CHAT || markersDisplayingType == MarkersDisplayingType.DRIVER_LOCATION) {
                map.setPadding(0, AbstractOrderMapView.standardMapPadding, 0, AbstractOrderMapView.standardMapPadding);
            } else if (markersDisplayingType == MarkersDisplayingType.ORDERS_HISTORY) {
                map.setPadding(0, clampToHeight((int) (AbstractOrderMapView.standardMapPadding * 2.25)), 0, clampToHeight((int) (AbstractOrderMapView.standardMapPadding * 2.5)));
            } else if (markersDisplayingType == MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                map.setPadding(0, 0, 0, 0);
            } else if (markersDisplayingType == MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                map.setPadding(AbstractOrderMapView.standardMapPadding / 2, AbstractOrderMapView.standardMapPadding, AbstractOrderMapView.standardMapPadding / 2, bottomPadding);
            } else {
                map.setPadding(0, AbstractOrderMapView.standardMapPadding, 0, bottomPadding);
            }
        }
    }

    /**
     * Keeps a padding from exceeding the view's height; before layout getHeight() is 0, so the
     * padding becomes 0.
     */
    private int clampToHeight(int paddingToClamp) {
        return Math.min(getHeight(), paddingToClamp);
    }

    /**
     * Height left for the pin area: screen height minus the status bar minus twice the pin's top
     * margin, for example 2340 - 80 - 2 * 300 = 1660 px. Used as the bottom padding when a
     * double-tap zoom centres on an initial target.
     */
    private int getPinAreaHeight() {
        int screenHeight = ScreenUtils.getScreenHeight();
        int pinViewTopMarginPx = getPinViewTopMarginPx();
        return screenHeight - ScreenUtils.getStatusBarHeight(getContext()) - pinViewTopMarginPx * 2;
    }

    /**
     * Returns the first entry in the new list with the same id as oldItem, or null for a null or
     * empty list, a null oldItem, or no match.
     */
    private MapMarker findMatchingItem(MapMarker oldItem, List newMarkersList) {
        if (newMarkersList != null && !newMarkersList.isEmpty()) {
            if (oldItem != null) {
                for (Object o : newMarkersList) {
                    if (((MapMarker) o).getId().equals(oldItem.getId())) {
                        return (MapMarker) o;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Animates the camera and updates the map state when the animation ends.
     *
     * @param cameraUpdate camera update to apply
     */
    private void animateCameraWithCallback(CameraUpdate cameraUpdate) {
        if (map != null) {
            // fitZoomFactor keeps the zoom from before the fit; zoomRatio, updated by onCameraMove
            // during the animation, holds the zoom after it, and hasZoomCrossed compares the two.
            fitZoomFactor = map.getCameraPosition().zoom;
            if (map != null) {
                map.animateCamera(cameraUpdate, 250, new GoogleMap.CancelableCallback() {
                    @Override public void onFinish() {
                        // If the fit crossed zoom 14, for example from 15.2 to 13.1, a follow-up
                        // zoom animation heads toward the maximum zoom minus 1, and cameraReady
                        // stays false until centerOnPoint ends it.
                        if (hasZoomCrossed()) {
                            routeUpdatesEnabled = false;
                            cameraReady = false;
                            startZoomAnimation(getInitialTargetLatLng(false), MapSettings.getInstance().getMaxZoom() - 1);
                        } else {
                            cameraReady = true;
                        }
                        // Either outcome ends the fit; only a cancel makes the next drawTrack
                        // check visibility before fitting again.
                        userMovingMap = false;
                        needCheckAllPointsVisible = false;
                    }

                    @Override public void onCancel() {
                        userMovingMap = false;
                        needCheckAllPointsVisible = true;
                    }
                });
            }

        }
    }

    /**
     * True when the zoom passed level 14 in either direction; a value of exactly 14 on either side
     * is not a crossing.
     */
    private boolean hasZoomCrossed() {
        return (fitZoomFactor < 14 && zoomRatio > 14) || (fitZoomFactor > 14 && zoomRatio < 14);
    }

    /**
     * Checks whether every position lies in the screen area above the bottomPadding strip, built
     * from the four corner points. Returns false, so drawTrack goes on to fit, unless
     * needCheckAllPointsVisible is set; positions without coordinates are ignored.
     */
    private boolean areAllPositionsVisible(MapGeoPosition[] positions) {
        if (needCheckAllPointsVisible && map != null && positions != null && positions.length > 0) {

            Point toppoint = new Point(0, 0);
            Point topRightDot = new Point(ScreenUtils.getScreenWidth(), 0);
            Point bottompoint = new Point(0, ScreenUtils.getScreenHeight() - bottomPadding);
            Point bottomRightDot = new Point(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight() - bottomPadding);
            LatLng top = map.getProjection().fromScreenLocation(toppoint);
            LatLng topRight = map.getProjection().fromScreenLocation(topRightDot);
            LatLng bottom = map.getProjection().fromScreenLocation(bottompoint);
            LatLng bottomRight = map.getProjection().fromScreenLocation(bottomRightDot);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(top);
            builder.include(topRight);
            builder.include(bottom);
            builder.include(bottomRight);
            LatLngBounds bounds = builder.build();
            for (MapGeoPosition p : positions) {
                if (p != null && p.withCoordinates() && !bounds.contains(p.getLatLng())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shifts interval ticks from 0..n-1 to 1..n, matching the n - number index in addRouteSegment.
     */
    private static Long increment(Long prevValue) {
        return prevValue + 1;
    }

    /**
     * Removes route lines whose data changed or whose mode no longer shows them, so onRouteEvent
     * can draw them again from new data. The direct route is compared with the active order's
     * track, or with the uncreated track when no order exists.
     */
    private void refreshRoutes() {
        if (map == null) {
            return;
        }
        OrderController controller = OrderController.getInstance();
        CreatedOrder order = controller.getActiveOrder();
        MapGeoPosition[] rt;
        if (order != null) {
            rt = order.getTrack();
        } else {
            rt = controller.getUncreatedTrack();
        }
        // isAddressesChanged forces the direct route to be redrawn even when its track compares
        // equal.
        boolean newOrder = order != null && order.isAddressesChanged();
        // The direct route is cleared when its track is empty or another route now, addresses
        // changed, or addresses can be shown. The mode checks after it (shuttle, intercity or
        // special transport, a route to the departure, pre-screen or edit) apply even when no
        // direct route is shown.
        if (trackDirect != null && (rt == null || rt.length == 0 || !controller.isTrackEqual(trackDirect.getPositions(), rt) || newOrder || canShowAddresses())
                || CrewTypeManager.getInstance().isRouteExemptBus()
                || CrewTypeManager.getInstance().isRouteExempt()
                || CrewTypeManager.getInstance().isRouteExemptPool()
                || (order != null && order.getRouteToSourceAddress() != null && order.getRouteToSourceAddress().length > 0)
                || markersDisplayingType == MarkersDisplayingType.PRE_SCREEN_CREWS
                || markersDisplayingType == MarkersDisplayingType.ORDER_EDIT) {
            // Stops the route animation, removes the segments and empties their list, then removes
            // the full route line, so updateRoute can start over.
            cancelOrderRequests();
            clearRoutePolylines(true);
            clearRouteLine();
            trackDirect = null;
        }
        // Release route: removed when the order has none, the release point changed, or
        // isTrackEqual reports the drawn track equal to the order's.
        MapGeoPosition[] backTrack = null;
        if (order != null) {
            backTrack = order.getRouteToReleasePoint();
        }
        boolean newRelease = order != null && order.isReleasePointChanged();
        if (trackBack != null && releaseLine != null && (backTrack == null || backTrack.length == 0 || newRelease || controller.isTrackEqual(trackBack.getPositions(), backTrack))) {
            releaseLine.remove();
            trackBack = null;
            releaseLine = null;
        }
        MapGeoPosition[] sourceRoute = null;
        if (order != null) {
            sourceRoute = order.getRouteToSourceAddress();
        }
        // Source route: removed when the order has none, isTrackEqual holds, or the screen is
        // ORDER_EDIT or CHAT.
        if (trackSuggested != null && sourceLine != null && (sourceRoute == null || sourceRoute.length == 0 || controller.isTrackEqual(trackSuggested.getPositions(), sourceRoute)
                || markersDisplayingType == MarkersDisplayingType.ORDER_EDIT
                || markersDisplayingType == MarkersDisplayingType.CHAT)) {
            sourceLine.remove();
            trackSuggested = null;
            sourceLine = null;
        }
        boolean clearTrack;
        if (order != null) {
            // Keep the track while a suggested crew route differs from the shown one
            clearTrack = !(controller.hasSuggestedCrew()
                    && order.getRouteToSourceAddress() != null && order.getRouteToSourceAddress().length != 0)
                    || trackOverride != null && controller.isTrackEqual(trackOverride.getPositions(), order.getRouteToSourceAddress());
        } else {
            // Without an order the track is cleared only when the shown route is empty or
            // changed.
            clearTrack = trackOverride != null && (rt == null || rt.length == 0 || !controller.isTrackEqual(trackOverride.getPositions(), rt));
        }
        // Clearing the track also stops its animation, which sets pinVisible back to true so
        // updateTrack can draw again.
        if (clearTrack) {
            cancelTrackRequests();
            clearTrackPolylines();
            if (trackLine != null) {
                trackLine.remove();
                trackLine = null;
            }
            trackOverride = null;
        }
        // The combined source route goes when no route is selected, the screen is not
        // STOPS_BUSES_ADDRESSES, or the selected route's id differs from lastRouteUpdateTime, the
        // id drawn; no selection counts as id 0.
        if (trackDirect2 != null && combinedSourceLine != null) {
            final long timestamp;
            final Route route = RouteManager.getInstance().getSelectedRoute();
            if (route == null) {
                timestamp = 0;
            } else {
                timestamp = route.getId();
            }
            if (trackDirect2 != null && (!RouteManager.getInstance().isRouteSelected() || markersDisplayingType != MarkersDisplayingType.STOPS_BUSES_ADDRESSES || timestamp != lastRouteUpdateTime)) {
                clearCombinedSourceRoute();
            }
        }
        // Combined track: for an order that is part of a combined one it goes outside
        // ORDERED_CREW_AND_DEPARTURE_ADDRESS or when isTrackEqual holds; otherwise it goes outside
        // that mode or when the order can be combined but is not yet part of one.
        if (trackA != null && combinedTrackLine != null && order != null && order.isPartOfCombined() && (markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS || controller.isTrackEqual(trackA.getPositions(), order.getRouteToCombinedComboTrack()))) {
            clearCombinedTrack();
        } else if (trackA != null && combinedTrackLine != null && order != null && (order.isCanBeCombined() && !order.isPartOfCombined() || markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
            clearCombinedTrack();
        }

        // Combined destination route: goes outside ORDERED_CREW_AND_ARRIVAL_ADDRESS or when
        // isTrackEqual holds.
        if (trackB != null && combinedDestLine != null && order != null && (markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS || controller.isTrackEqual(trackB.getPositions(), order.getRouteToDestAddress()))) {
            clearCombinedDestRoute();
        } else if (trackB != null && combinedDestLine != null && order != null && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
            clearCombinedDestRoute();
        }
    }

    /**
     * Dispatches a route item to its drawer by id; unknown ids are ignored. Each drawer draws only
     * while its line and track fields are empty, so a repeated event changes nothing until
     * refreshRoutes or a clear method empties them.
     */
    public void onRouteEvent(MapTrack event) {
        if (event == null) {
            return;
        }
        switch (event.getId()) {
            case -113:
                drawDestRouteLine(event);
                break;
            case -112:
                drawCombinedDestRoute(event);
                break;
            case -111:
                drawCombinedTrack(event);
                break;
            case -109:
                drawCombinedSourceRoute(event);
                break;
            case -107:
                updateTrack(event);
                break;
            case -106:
                drawReleaseRoute(event);
                break;
            // -104 is animated in outside the three history modes; in them the whole route is
            // drawn at once.
            case -104:
                if (markersDisplayingType != MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY
                        && markersDisplayingType != MarkersDisplayingType.ORDERS_HISTORY
                        && markersDisplayingType != MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                    updateRoute(event);
                } else {
                    drawRoute(event);
                }
                break;
            default:
                break;
        }
    }

    private void setMarkerPosition(Marker marker, LatLng position) {
        if (marker != null && position != null) {
            marker.setPosition(position);
        }
    }

    /**
     * Starts an animated drawing of the direct route. Empty data or a route-exempt crew type
     * clears the route instead. A new animation starts only when no segments are listed,
     * trackOverride is null and the route is visible; showPinOnMove is the busy flag, cleared at
     * the start and set again by onRouteReady or cancelOrderRequests.
     */
    private void updateRoute(MapTrack event) {
        if (event == null || event.getPositions() == null || (event.getPositions() != null && event.getPositions().length == 0)
                || CrewTypeManager.getInstance().isRouteExemptBus() || CrewTypeManager.getInstance().isRouteExempt() || CrewTypeManager.getInstance().isRouteExemptPool()) {
            cancelOrderRequests();
            clearRouteLines();
            clearRouteLine();
            trackDirect = null;
            return;
        }
        if (routePolylines.isEmpty() && trackOverride == null && isRouteVisible() && map != null) {
            // trackOverride is set at once, so another event arriving during the animation does
            // not start a second one.
            trackOverride = event;
            if (event.getBalancedPositions() == null) {
                setBalancedOrderTrack(event);
            }
            MapGeoPosition[] positions = getRoutePositions(event);
            // When isDirectionCorrect returns true, the positions are reversed in place.
            if (isDirectionCorrect(positions)) {
                CollectionUtils.reverse(positions);
            }
            if (showPinOnMove && positions != null && positions.length > 1) {
                showPinOnMove = false;
                // step keeps the segment count near 100: up to 100 points gives 1, 250 gives 2,
                // 1050 gives 10.
                int step;
                int n = positions.length;
                if (n > 100) {
                    step = Math.max(1, n / 100);
                } else {
                    step = 1;
                }
                // The array has n * step slots, but only indices that are multiples of step and
                // below n are filled; the rest stay null.
                final int markerCount = n * step;
                final PolylineOptions[] polylineOptionsArray = new PolylineOptions[markerCount];
                for (int i = 0; i < n; i += step) {
                    // Each segment runs from i to i + step inclusive, so neighbouring segments
                    // share an end point and the line looks unbroken; copyOfRange pads with null
                    // past the end, and null points are skipped below.
                    MapGeoPosition[] point = Arrays.copyOfRange(positions, i, i + step + 1);
                    if (point.length > 0) {
                        PolylineOptions polylineOptions = new PolylineOptions().width(event.getStrokeWidth())
                                .color(event.getPrimaryColor(getContext()))
                                .geodesic(true);
                        for (MapGeoPosition p : point) {
                            if (p != null && p.withCoordinates()) {
                                LatLng latLng = new LatLng(p.getLatitude(), p.getLongitude());
                                polylineOptions.add(latLng);
                            }
                        }
                        polylineOptionsArray[i] = polylineOptions;
                    }
                }
                if (markerCount > 0) {
                    // The full route line is removed so only the growing segments show.
                    clearRouteLine();
                    long routeOffsetTime = calculateMarkerOffset(positions.length, true);
                    // Emits n ticks, mapped to 1..n; each adds the segment at index n - number, so
                    // drawing starts at the end of positions and works back to index 0, and null
                    // slots add nothing. Only the final tick passes the filter; sample with
                    // emitLast true delivers it at the next sampling point or on completion, and
                    // the route is then stored and drawn whole. The tick period comes from
                    // calculateMarkerOffset.
                    trackSubscription = Flowable.interval(routeOffsetTime, TimeUnit.MILLISECONDS)
                            .take(n)
                            .map(GoogleMapView::increment)
                            .onBackpressureLatest()
                            .observeOn(MainScheduler.get())
                            .doOnNext(number -> addRouteSegment(n, polylineOptionsArray, number))
                            .filter(number -> isAtLeast(n, number))
                            .sample(1000, TimeUnit.MILLISECONDS, true)
                            .observeOn(MainScheduler.get())
                            .doOnNext(number -> setRouteData(event, number))
                            .subscribe(number -> onRouteReady(event, number), err -> ErrorReporter.getInstance().report(err));
                }
            }
        }
    }

    /**
     * True only for the final tick.
     */
    private static boolean isAtLeast(int value, Long number) {
        return number >= value;
    }

    private void addRouteSegment(final int n, final PolylineOptions[] polylineOptionsArray, Long number) {
        addRoutePolyline(polylineOptionsArray[n - number.intValue()]);
    }

    /**
     * Sets trackOverride to the finished route before it is drawn.
     */
    private void setRouteData(MapTrack track, Long number) {
        trackOverride = track;
    }

    /**
     * Marks the animation finished, draws the route as one line, and removes the segments from the
     * map. The list is not emptied, so updateRoute stays idle until clearRouteLines or
     * clearRoutePolylines(true) empties it.
     */
    private void onRouteReady(MapTrack track, Long number) {
        showPinOnMove = true;
        drawRoute(track);
        clearRoutePolylines(false);
    }

    /**
     * Draws the whole route as one polyline at z-index 2, only while routeLine and trackDirect are
     * both null and the route is visible; route-exempt crew types draw nothing. trackDirect
     * records what was drawn for the comparisons in refreshRoutes.
     */
    private void drawRoute(MapTrack event) {
        if (CrewTypeManager.getInstance().isRouteExemptBus() || CrewTypeManager.getInstance().isRouteExempt() || CrewTypeManager.getInstance().isRouteExemptPool()) {
            return;
        }
        if (routeLine == null && trackDirect == null) {
            if (!isRouteVisible()) {
                return;
            }
            MapGeoPosition[] positions = event.getPositions();
            if (positions != null && positions.length > 0 && map != null) {
                PolylineOptions polylineOptions = new PolylineOptions().width(event.getStrokeWidth())
                        .color(event.getPrimaryColor(getContext()))
                        .geodesic(true);
                for (MapGeoPosition position : positions) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    polylineOptions.add(latLng);
                }
                routeLine = map.addPolyline(polylineOptions);
                routeLine.setZIndex(2);
                trackDirect = event;
            }
        }
    }

    /**
     * Stops the route animation and resets showPinOnMove, so a later updateRoute may animate
     * again.
     */
    private void cancelOrderRequests() {
        if (trackSubscription != null) {
            trackSubscription.dispose();
            trackSubscription = null;
        }
        showPinOnMove = true;
    }

    /**
     * fromUI true also empties the list; false only removes the lines from the map and keeps them
     * listed, which is what keeps updateRoute from restarting after onRouteReady.
     */
    private void clearRoutePolylines(boolean fromUI) {
        if (map != null && !routePolylines.isEmpty()) {
            for (Polyline line : (List<Polyline>) routePolylines) {
                if (line != null) {
                    line.remove();
                }
            }
        }
        if (fromUI) {
            routePolylines.clear();
        }
    }

    /**
     * Clears the line and trackDirect together, so drawRoute may draw again.
     */
    private void clearRouteLine() {
        if (routeLine != null) {
            routeLine.remove();
            routeLine = null;
            trackDirect = null;
        }
    }

    /**
     * Balanced tracks are redrawn with animation, but only while pinVisible is true, meaning no
     * track animation is running; unbalanced ones are drawn once as the source route.
     */
    private void updateTrack(MapTrack event) {
        if (event.isBalanced()) {
            if (pinVisible) {
                clearTrackPolylines();
                cancelTrackRequests();
                setBalancedTrack(event);
                drawTrackBackground(event);
                drawTrackAnimated(event);
            }
        } else {
            drawSourceRoute(event);
        }
    }

    /**
     * Destination route in the primary colour, only with an active order and while
     * combinedDestLine and trackB are empty. drawCombinedDestRoute uses the same fields, so
     * whichever event arrives first is drawn until they are cleared.
     */
    private void drawDestRouteLine(MapTrack event) {
        if (OrderController.getInstance().getActiveOrder() == null) {
            return;
        }
        if (combinedDestLine == null && trackB == null) {
            MapGeoPosition[] positions = event.getPositions();
            if (positions != null && positions.length > 0 && map != null) {
                PolylineOptions polylineOptions = new PolylineOptions().width(event.getStrokeWidth())
                        .color(event.getPrimaryColor(getContext()))
                        .geodesic(true);
                for (MapGeoPosition position : positions) {

                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    polylineOptions.add(latLng);
                }
                combinedDestLine = map.addPolyline(polylineOptions);
                combinedDestLine.setZIndex(2);
                trackB = event;
            }
        }
    }

    /**
     * Same line as drawDestRouteLine, but in the background colour and only for an order that is
     * part of a combined one.
     */
    private void drawCombinedDestRoute(MapTrack event) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null || !order.isPartOfCombined()) {
            return;
        }
        if (combinedDestLine == null && trackB == null) {
            MapGeoPosition[] positions = event.getPositions();
            if (positions != null && positions.length > 0 && map != null) {
                PolylineOptions polylineOptions = new PolylineOptions().width(event.getStrokeWidth())
                        .color(event.getBackgroundColor(getContext()))
                        .geodesic(true);
                for (MapGeoPosition position : positions) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    polylineOptions.add(latLng);
                }
                combinedDestLine = map.addPolyline(polylineOptions);
                combinedDestLine.setZIndex(2);
                trackB = event;
            }
        }
    }

    /**
     * Combined track in the secondary colour, only for an order that is part of a combined one and
     * while combinedTrackLine and trackA are empty.
     */
    private void drawCombinedTrack(MapTrack event) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null || !order.isPartOfCombined()) {
            return;
        }
        if (combinedTrackLine == null && trackA == null) {
            MapGeoPosition[] positions = event.getPositions();
            if (positions != null && positions.length > 0 && map != null) {
                PolylineOptions polylineOptions = new PolylineOptions().width(event.getStrokeWidth())
                        .color(event.getSecondaryColor(getContext()))
                        .geodesic(true);
                for (MapGeoPosition position : positions) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    polylineOptions.add(latLng);
                }
                combinedTrackLine = map.addPolyline(polylineOptions);
                combinedTrackLine.setZIndex(2);
                trackA = event;
            }
        }
    }

    /**
     * Drawn only while a route is selected; its route id is kept in lastRouteUpdateTime so
     * refreshRoutes can tell when another route is selected.
     */
    private void drawCombinedSourceRoute(MapTrack event) {
        if (RouteManager.getInstance().isRouteSelected() && combinedSourceLine == null && trackDirect2 == null) {
            MapGeoPosition[] positions = event.getPositions();
            if (positions != null && positions.length > 0 && map != null) {
                PolylineOptions polylineOptions = new PolylineOptions().width(event.getStrokeWidth())
                        .color(event.getTrackColor())
                        .geodesic(true);
                for (MapGeoPosition position : positions) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    polylineOptions.add(latLng);
                }
                combinedSourceLine = map.addPolyline(polylineOptions);
                combinedSourceLine.setZIndex(2);
                trackDirect2 = event;
                lastRouteUpdateTime = event.getRouteId();
            }
        }
    }

    /**
     * The release route sits at z-index 3, above the other route lines at 2.
     */
    private void drawReleaseRoute(MapTrack event) {
        if (releaseLine == null && trackBack == null) {
            MapGeoPosition[] positions = event.getPositions();
            if (positions != null && positions.length > 0 && map != null) {
                PolylineOptions polylineOptions = new PolylineOptions().width(event.getStrokeWidth())
                        .color(event.getPrimaryColor(getContext()))
                        .geodesic(true);
                for (MapGeoPosition position : positions) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    polylineOptions.add(latLng);
                }
                releaseLine = map.addPolyline(polylineOptions);
                releaseLine.setZIndex(3);
                trackBack = event;
            }
        }
    }

    /**
     * Source route in the primary colour, drawn once until clearSourceRoute or refreshRoutes
     * removes it.
     */
    private void drawSourceRoute(MapTrack event) {
        if (sourceLine == null && trackSuggested == null) {
            MapGeoPosition[] positions = event.getPositions();
            if (positions != null && positions.length > 0 && map != null) {
                PolylineOptions polylineOptions = new PolylineOptions().width(event.getStrokeWidth())
                        .color(event.getPrimaryColor(getContext()))
                        .geodesic(true);
                for (MapGeoPosition position : positions) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    polylineOptions.add(latLng);
                }
                sourceLine = map.addPolyline(polylineOptions);
                sourceLine.setZIndex(2);
                trackSuggested = event;
            }
        }
    }

    /**
     * Draws the whole active track once in the animation background colour at z-index 3, while the
     * animated segments go in at 2; balanced positions are computed first when missing.
     */
    private void drawTrackBackground(MapTrack event) {
        if (trackLine == null && event != null) {
            if (map == null) {
                return;
            }
            if (event.getBalancedPositions() == null) {
                setBalancedTrack(event);
            }
            MapGeoPosition[] positions = getActiveTrackPositions(event);
            if (positions != null && positions.length > 0) {
                PolylineOptions polylineOptions = new PolylineOptions().width(event.getStrokeWidth())
                        .color(getAnimTrackBackgroundColor())
                        .geodesic(true);
                for (MapGeoPosition position : positions) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    polylineOptions.add(latLng);
                }
                trackLine = map.addPolyline(polylineOptions);
                trackLine.setZIndex(3);
            }
        }
    }

    private void clearTrackLine() {
        if (trackLine != null) {
            trackLine.remove();
            trackLine = null;
        }
    }

    private void clearSourceRoute() {
        if (sourceLine != null) {
            sourceLine.remove();
            sourceLine = null;
            trackSuggested = null;
        }
    }

    private void clearReleaseRoute() {
        if (releaseLine != null) {
            releaseLine.remove();
            releaseLine = null;
            trackBack = null;
        }
    }

    private void clearCombinedTrack() {
        if (combinedTrackLine != null) {
            combinedTrackLine.remove();
            combinedTrackLine = null;
            trackA = null;
        }
    }

    private void clearCombinedDestRoute() {
        if (combinedDestLine != null) {
            combinedDestLine.remove();
            combinedDestLine = null;
            trackB = null;
        }
    }

    /**
     * Also resets lastRouteUpdateTime to 0, the id refreshRoutes uses when no route is selected.
     */
    private void clearCombinedSourceRoute() {
        if (combinedSourceLine != null) {
            combinedSourceLine.remove();
            combinedSourceLine = null;
            trackDirect2 = null;
            lastRouteUpdateTime = 0;
        }
    }

    /**
     * Animates the active track the way updateRoute does the route, with the same step and
     * end-to-start order, but loops: on the final tick applyTrack clears the segments and starts
     * again, until cancelTrackRequests disposes the stream. pinVisible is cleared so updateTrack
     * does not start a parallel run.
     */
    private void drawTrackAnimated(MapTrack event) {
        if (event != null) {
            if (event.getBalancedPositions() == null) {
                setBalancedTrack(event);
            }
            MapGeoPosition[] positions = getActiveTrackPositions(event);
            if (positions != null && positions.length > 0) {
                if (map == null) {
                    return;
                }
                pinVisible = false;
                int step;
                final int n = positions.length;
                if (n > 100) {
                    step = Math.max(1, n / 100);
                } else {
                    step = 1;
                }
                final int markerCount = n * step;
                final PolylineOptions[] polylineOptionsArray = new PolylineOptions[markerCount];
                for (int i = 0; i < n; i += step) {
                    MapGeoPosition[] point = Arrays.copyOfRange(positions, i, (i + step) + 1);
                    if (point.length > 0) {
                        PolylineOptions polylineOptions = new PolylineOptions().width(event.getStrokeWidth())
                                .color(event.getPrimaryColor(getContext()))
                                .geodesic(true);
                        for (MapGeoPosition p : point) {
                            if (p != null && p.withCoordinates()) {
                                LatLng latLng = new LatLng(p.getLatitude(), p.getLongitude());
                                polylineOptions.add(latLng);
                            }
                        }
                        polylineOptionsArray[i] = polylineOptions;
                    }
                }
                if (markerCount > 0) {
                    long routeOffsetTime = calculateMarkerOffset(positions.length, false);
                    routeSubscription = Flowable.interval(routeOffsetTime, TimeUnit.MILLISECONDS)
                            .take(n)
                            .map(GoogleMapView::incrementValue)
                            .onBackpressureLatest()
                            .observeOn(MainScheduler.get())
                            .doOnNext(number -> addTrackSegment(n, polylineOptionsArray, number))
                            .filter(number -> isAtLeastStatic(n, number))
                            .sample(1000, TimeUnit.MILLISECONDS, true)
                            .observeOn(MainScheduler.get())
                            .doOnNext(number -> applyTrack(event, number))
                            .subscribe(GoogleMapView::noOpLong, err -> ErrorReporter.getInstance().report(err));
                }
            }
        }
    }

    private void addTrackSegment(final int n, final PolylineOptions[] polylineOptionsArray, Long number) {
        addTrackPolyline(polylineOptionsArray[n - number.intValue()]);
    }

    /**
     * Runs on the final tick: clears the segments, computes balanced positions when none are
     * active, and restarts the animation.
     */
    private void applyTrack(MapTrack event, Long number) {
        trackOverride = event;
        clearTrackPolylines();
        MapGeoPosition[] activeTrackPositions = getActiveTrackPositions(event);
        if (activeTrackPositions == null || activeTrackPositions.length == 0) {
            setBalancedTrack(event);
        }
        drawTrackAnimated(event);
    }

    /**
     * Disposing stops both the current run and the loop, since the restart happens inside the
     * stream; pinVisible true lets the next updateTrack draw.
     */
    private void cancelTrackRequests() {
        if (routeSubscription != null) {
            routeSubscription.dispose();
            routeSubscription = null;
        }
        pinVisible = true;
    }

    private static Long incrementValue(Long number) {
        return number + 1;
    }

    private static boolean isAtLeastStatic(int n, Long number) {
        return number >= n;
    }

    /**
     * The work happens in doOnNext, so the subscriber itself has nothing to do.
     */
    private static void noOpLong(Long number) {
    }

    /**
     * New circles start at radius 0 with no stroke, at z-index 4, above every route and track
     * line.
     */
    private CircleOptions createCircleOptions(LatLng latLng) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        circleOptions.radius(0);
        circleOptions.fillColor(trackColor);
        circleOptions.strokeColor(0);
        circleOptions.zIndex(4);
        return circleOptions;
    }

    private static void updateCircleFill(Circle circle, ValueAnimator valueAnimator) {
        circle.setFillColor((Integer) valueAnimator.getAnimatedValue());
    }

    private static void updateCircleRadius(Circle circle, ValueAnimator valueAnimator) {
        circle.setRadius((float) valueAnimator.getAnimatedValue());
    }

    /**
     * Runs animateMarker for this marker after the delay, on the main thread; the subscription is
     * kept in animatorSubscriptions so it can be disposed with the others.
     */
    private void scheduleMarkerUpdate(final Marker marker, final long delayMillis) {
        Disposable subscription = Completable.timer(delayMillis, TimeUnit.MILLISECONDS)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(() -> onMarkerDelayElapsed(marker), err -> ErrorReporter.getInstance().report(err));
        animatorSubscriptions.add(subscription);
    }

    private void onMarkerDelayElapsed(Marker marker) {
        animateMarker(marker);
    }

    /**
     * Moves a marker along one leg of its key point queue, from the current or polled point to the
     * next queued point, then chains to the next leg from the animator's end listener. When there
     * is no start point, positive-id crews on the main and pre crew screens only get their icon
     * redrawn at their stored rotation or the default angle.
     */
    private void animateMarker(Marker marker) {
        KeyPoint keyPoint = pollNextKeyPoint(marker);
        if (keyPoint == null) {
            MapMarker mapMarker = (MapMarker) markerItems.get(marker);
            if (mapMarker != null && mapMarker.getId() > 0) {
                if (markersDisplayingType == MarkersDisplayingType.MAIN_SCREEN_CREWS
                        || markersDisplayingType == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                    float rotation = mapMarker.getRotation() != 0 ? mapMarker.getRotation() : BitmapUtils.getDefaultAngle();
                    updateMarkerIcon(marker, rotation);
                }
            }
            return;
        }
        final MapMarker mapMarker = (MapMarker) markerItems.get(marker);
        if (mapMarker == null) {
            return;
        }
        Queue keyPointList = mapMarker.getKeyPoints();
        // The peeked point stays in the queue; on the next call pollNextKeyPoint polls it as the
        // new start.
        if (keyPointList.isEmpty()) {
            return;
        }
        KeyPoint nextKP = (KeyPoint) keyPointList.peek();
        if (nextKP != null && nextKP.withCoordinates()) {
            // -1 from getValidRotation means no usable heading, so the bearing between the two
            // points is used.
            float rotation = keyPoint.getValidRotation(nextKP);
            if (rotation == -1) {
                DistanceCalculator distanceCalculator = new DistanceCalculator();
                rotation = distanceCalculator.bearing(keyPoint.getLatLng(), nextKP.getLatLng());
            }
            if (mapMarker.getId() > 0) {
                updateMarkerIcon(marker, rotation);
            }
            // A leg interrupted earlier resumes with its remaining time from actualDuration;
            // otherwise the planned duration is used, and a negative value becomes 0.
            final long animationDuration = Math.max(0, keyPoint.getActualDuration() != 0 ? keyPoint.getActualDuration() : keyPoint.getDuration());
            ValueAnimator markerAnim;
            markerAnim = ValueAnimator.ofObject(new DistanceCalculator.LatLngEvaluator(), keyPoint.getLatLng(), nextKP.getLatLng());
            // Equal coordinates mean the crew is standing: the point is dropped and the next leg
            // starts after the planned wait, with no animator.
            if (keyPoint.sameCoordinates(nextKP)) {
                keyPointList.poll();
                scheduleMarkerUpdate(marker, animationDuration);
                // Debug traces cover only the marker with id 1.
                if (mapMarker.getId() == 1) {
                    ErrorReporter.getInstance().debug(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", keyPoint.getLatLng().toString(), animationDuration));
                }
                return;
            }
            if (mapMarker.getId() == 1) {
                ErrorReporter.getInstance().debug(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue", keyPoint.getLatLng().toString(), nextKP.getLatLng().toString(), rotation, animationDuration, keyPointList.size()));
            }
            markerAnim.setDuration(animationDuration);
            markerAnim.setInterpolator(AbstractOrderMapView.linearInterpolator);
            final KeyPoint mutableKeyPoint = keyPoint;
            final ValueAnimator.AnimatorUpdateListener animUpdateListener = this.createMarkerUpdateListener(marker, mutableKeyPoint, mapMarker);
            markerAnim.addUpdateListener(animUpdateListener);
            Animator.AnimatorListener animListener = this.createMarkerAnimListener(marker, keyPoint, nextKP, animationDuration, markerAnim, mapMarker, keyPointList);
            markerAnim.addListener(animListener);
            // Kept in animators until the end listener removes it.
            animators.add(markerAnim);
            markerAnim.start();
        }
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(final Marker marker, final KeyPoint mutableKeyPoint,
            final MapMarker mapMarker) {
        return obj -> onAnimatedValue(mutableKeyPoint, mapMarker, marker, obj);
    }

    /**
     * Runs per frame: writes the animated position into the start key point and makes it the
     * item's current point, so a rebuilt or resumed marker starts from there, then updates the
     * assigned crew location and moves the marker.
     */
    private void onAnimatedValue(final KeyPoint mutableKeyPoint, final MapMarker mapMarker, final Marker marker,
            ValueAnimator valueAnimator) {
        Object animatedValue = valueAnimator.getAnimatedValue();
        if (!(animatedValue instanceof LatLng)) {
            return;
        }
        final LatLng position = (LatLng) valueAnimator.getAnimatedValue();
        if (position != null) {
            if (mutableKeyPoint != null) {
                mutableKeyPoint.setLatLng(position);
            }
            if (mapMarker != null) {
                mapMarker.setCurrentPoint(mutableKeyPoint);
            }
            this.updateAssignedCrewLocation(position.latitude, position.longitude);
            setMarkerPosition(marker, position);
        }
    }

    /**
     * Cancellation is tracked through the item's flag because Android also calls onAnimationEnd
     * after onAnimationCancel.
     */
    private Animator.AnimatorListener createMarkerAnimListener(final Marker marker, final KeyPoint point,
            final KeyPoint nextPoint, final long animationDuration, final ValueAnimator markerAnim, final MapMarker mapMarker, final Queue keyPointList) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                mapMarker.setAnimationCanceled(false);
                if (mapMarker.getId() == 1) {
                    ErrorReporter.getInstance().debug(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }
                // Start time and a zero actualDuration are stored so a cancel can work out the
                // remaining time.
                point.setStartTimestamp(System.currentTimeMillis());
                point.setActualDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // On cancel the remaining time is kept, for example 3000 ms planned and 1200 ms
                // run leave 1800 ms, and the partly moved point stays current so the next
                // animateMarker resumes this leg.
                if (mapMarker.isAnimationCanceled()) {
                    long actualDuration = System.currentTimeMillis() - point.getStartTimestamp();
                    if (mapMarker.getId() == 1) {
                        ErrorReporter.getInstance().debug(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                        ErrorReporter.getInstance().debug(GoogleMapView.class, "MARKERS_ANIM", "onAnimationEnd " + point.getLatitude() + "," + point.getLongitude());
                    }
                    point.setActualDuration(Math.max(animationDuration - actualDuration, 0));
                    mapMarker.setCurrentPoint(point);
                } else {
                    if (mapMarker.getId() == 1) {
                        ErrorReporter.getInstance().debug(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    // After a full run the next leg starts at once while points remain; otherwise
                    // the marker rests on the last point.
                    if (!keyPointList.isEmpty()) {
                        mapMarker.setCurrentPoint(null);
                        animateMarker(marker);
                    } else {
                        mapMarker.setCurrentPoint(nextPoint);
                    }
                }
                animators.remove(markerAnim);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mapMarker.setAnimationCanceled(true);
            }
        };
    }

    /**
     * Start point of the next leg, for items with a non-negative id: the current point if it has
     * coordinates, which resumes an interrupted leg, else the head of the queue. At least two
     * points must be queued, one to start from and one to head for, or null is returned; negative
     * ids never get a start point.
     */
    private KeyPoint pollNextKeyPoint(Marker marker) {
        if (marker == null) {
            return null;
        }
        MapMarker item = (MapMarker) markerItems.get(marker);
        if (item == null) {
            return null;
        }
        if (item.getId() != null && item.getId() >= 0) {
            Queue keyPointList = item.getKeyPoints();
            if (keyPointList.size() <= 1) {
                return null;
            }
            KeyPoint keyPoint = item.getCurrentPoint();
            if (keyPoint != null && keyPoint.withCoordinates()) {
                return keyPoint;
            }
            return (KeyPoint) keyPointList.poll();
        }
        return null;
    }

    /**
     * Renders the default crew icon rotated to the heading and, for a selected crew with a
     * positive id, overlays the selection frame when one exists.
     */
    private void updateMarkerIcon(Marker marker, float rotation) {
        MapMarker item = (MapMarker) markerItems.get(marker);
        if (item != null) {
            // Draw marker icon
            Bitmap backgroundBmp = createCrewMarkerBitmap(CrewMarkerFactory.getDefaultCrewIconId(), rotation, item);
            if (isCrewSelected(item) && item.getId() > 0) {
                Bitmap selectedCrewFrame = getSelectionBitmap();
                if (selectedCrewFrame != null) {
                    backgroundBmp = BitmapUtils.applySelection(backgroundBmp, selectedCrewFrame);
                }
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(backgroundBmp));
        }
    }

    /**
     * Zoom levels between two values as log base 1.55 of their ratio: 1.55 times larger gives
     * +1.0, half as large gives about -1.58.
     */
    private float zoomDelta(float distance, float mapDistance) {
        return (float) (Math.log(distance / mapDistance) / Math.log(1.55F));
    }

    /**
     * Whether the zoom after adding delta stays inside the MapSettings limits when they are on,
     * else inside the map's own limits; false without a map. At zoom 17.6, a delta of 0.5 with
     * maximum 18 gives 18.1 and is refused.
     */
    private boolean isZoomAllowed(float delta) {
        boolean allowed = false;
        if (map != null) {
            if (MapSettings.getInstance().isZoomLimited()) {
                float minZoom = MapSettings.getInstance().getMinZoom();
                float maxZoom = MapSettings.getInstance().getMaxZoom();
                float zoom = map.getCameraPosition().zoom + delta;
                return zoom >= minZoom && zoom <= maxZoom;
            }
            float minZoomLevel = map.getMinZoomLevel();
            float maxZoomLevel = map.getMaxZoomLevel();
            float zoom = map.getCameraPosition().zoom + delta;
            if (zoom >= minZoomLevel && zoom <= maxZoomLevel) {
                allowed = true;
            }
        }
        return allowed;
    }

    /**
     * Ground distance in metres across a 380 px span centred on the top edge of the screen, used
     * as the final circle radius; 0 without a map.
     */
    private float getScreenWidthInMeters() {
        if (map != null) {
            Point mReferenceCenterA = new Point(ScreenUtils.getScreenWidth() / 2 - 190, 0);
            Point mReferenceCenterB = new Point((ScreenUtils.getScreenWidth() / 2) + 190, 0);

            LatLng latA = map.getProjection().fromScreenLocation(mReferenceCenterA);
            LatLng latB = map.getProjection().fromScreenLocation(mReferenceCenterB);
            float[] rst = new float[1];
            Location.distanceBetween(latA.latitude, latA.longitude, latB.latitude, latB.longitude, rst);
            return rst[0];
        }
        return 0;
    }

    @Override public void startAnimation() {
    }

    /**
     * Stops any camera animation and releases userMovingMap, so the next drawTrack or
     * showDepartureAddress can move the camera again.
     */
    @Override public void stopAnimation() {
        if (map != null) {
            map.stopAnimation();
        }
        userMovingMap = false;
    }

    /**
     * Map point at the last touch event's coordinates, used as the double-tap focus; null without
     * a touch or a map.
     */
    private LatLng getClickPoint() {
        if (touchEvent != null) {
            Point touchPoint = new Point();
            touchPoint.x = (int) touchEvent.getX();
            touchPoint.y = (int) touchEvent.getY();
            if (map != null) {
                return map.getProjection().fromScreenLocation(touchPoint);
            }
        }
        return null;
    }

    /**
     * Converts a screen point to a map position after moving it up by the map_road_event_offset
     * dimension, never above the top edge; with an offset of 48 px, y 300 reads the map at y 252,
     * and y 20 reads it at y 0.
     */
    @Override public MapGeoPosition toMapPosition(double x, double y) {
        double offset = y - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (map != null) {
            Point point = new Point((int) x, (int) Math.max(offset, 0.0));
            LatLng latLng = map.getProjection().fromScreenLocation(point);
            return new MapGeoPosition(latLng.latitude, latLng.longitude);
        } else {
            return null;
        }
    }

    /**
     * A zoom outside the range is ignored, not clamped; the range comes from MapSettings when
     * limits are on, else from the map.
     */
    @Override public void setZoom(float zoom) {
        if (map != null) {
            MapSettings mapSettings = MapSettings.getInstance();
            float minZoom = mapSettings.isZoomLimited() ? mapSettings.getMinZoom() : map.getMinZoomLevel();
            float maxZoom = mapSettings.isZoomLimited() ? mapSettings.getMaxZoom() : map.getMaxZoomLevel();
            if (zoom <= maxZoom && zoom >= minZoom) {
                map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            }
        }
    }

    /**
     * Shows a departure address. Above zoom 13 and when no fit is running, it waits 750 ms, then
     * animates to the address at the chosen zoom; otherwise it centres on it through moveCamera.
     * forceZoom picks the default zoom; without it the current zoom is kept.
     */
    @Override public void showDepartureAddress(MapGeoPosition position, boolean forceZoom) {
        if (map != null) {
            // Zoom for favorite and one time addresses
            float maxZoom;
            if (forceZoom) {
                maxZoom = MapSettings.getInstance().getDefaultZoom();
            } else {
                maxZoom = map.getCameraPosition().zoom;
            }
            // userMovingMap stays true after this zoom finishes; in these callbacks only a cancel
            // resets it.
            if (maxZoom > 13 && !userMovingMap) {
                userMovingMap = true;
                final float zoomMaxFinal = maxZoom;
                new Handler().postDelayed(() -> delayedZoom(position, zoomMaxFinal), 750L);
            } else {
                moveCamera(position, true);
                userMovingMap = false;
            }
        }
    }

    private void delayedZoom(MapGeoPosition position, float maxZoomFinal) {
        animateCameraZoom(position, maxZoomFinal);
    }

    /**
     * In ripple mode with a single address, each finished 2 s animation starts another one 0.04
     * levels further out while the zoom is above 13, giving a slow zoom out: from 15 down to 13
     * takes 50 steps, about 100 s.
     */
    private void animateCameraZoom(MapGeoPosition position, float maxZoomFinal) {
        CameraUpdate mapCameraUpdate = CameraUpdateFactory.newLatLngZoom(position.getLatLng(), maxZoomFinal);
        if (map != null) {
            map.animateCamera(mapCameraUpdate, 2000, new GoogleMap.CancelableCallback() {
                @Override public void onFinish() {
                    if (maxZoomFinal > 13 && isRippleWithOneAddress()) {
                        animateCameraZoom(position, maxZoomFinal - 0.04f);
                    }
                }

                @Override public void onCancel() {
                    userMovingMap = false;
                }
            });
        }
    }

    /**
     * Starts one ripple circle at the active order's departure address. When that address lacks
     * coordinates, the value from AddressAfterCreating.copyFrom is given the map centre through
     * setAddressToMapCenter and used instead; the circle then grows to getScreenWidthInMeters
     * while it fades.
     */
    @Override public void updateCrewPositions() {
        if (map != null) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if (order != null) {
                AddressAfterCreating departureAddress = order.getDepartureAddress();
                if (departureAddress != null && !departureAddress.withCoordinates()) {
                    departureAddress = AddressAfterCreating.copyFrom(departureAddress);
                    setAddressToMapCenter(departureAddress);
                }
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    // lastPosition records where the ripple started.
                    lastPosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());
                    LatLng latLng = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                    float screenWidthInMeters = getScreenWidthInMeters();
                    CircleOptions circleOptions = createCircleOptions(latLng);
                    Circle circle = map.addCircle(circleOptions);
                    circles.add(circle);
                    animateCircleRadius(circle, screenWidthInMeters, 0.0);
                    startCircleAnimation(circle);
                }
            }
        }
    }

    /**
     * Zooms to the default zoom while keeping position under the pin, one step per tick. The
     * period is 30 ms when already at the target zoom and 100 ms otherwise, and step is period /
     * 10, so 3 or 10 levels. Any camera animation is stopped, cameraReady stays false until the
     * run ends, and a previous run is disposed.
     */
    @Override public void zoomToPosition(MapGeoPosition position) {
        if (map != null) {
            map.stopAnimation();
            cameraReady = false;
            final float targetZoom = MapSettings.getInstance().getDefaultZoom();
            final int period = targetZoom == map.getCameraPosition().zoom ? 30 : 100;
            final float step = period / 10.0F;
            if (zoomSubscription != null && !zoomSubscription.isDisposed()) {
                zoomSubscription.dispose();
            }
            // With observeOn the main thread, and this method called on the main thread, zoomStep
            // runs only after this assignment, so zoomSubscription is set when zoomStep disposes
            // it.
            zoomSubscription = Flowable.interval(0L, period, TimeUnit.MILLISECONDS)
                    .onBackpressureLatest()
                    .observeOn(MainScheduler.get())
                    .subscribe(number -> zoomStep(position, targetZoom, step, period, number));
        }
    }

    /**
     * One tick: re-centres on the pin-adjusted position and moves the zoom by step toward the
     * target, using the target itself once it is within step. From 12 toward 16 with step 10 the
     * value is 22, which is within 10 of 16, so 16 is used. When the zoom equals the target the
     * stream ends and cameraReady is restored, with one last re-centring animation.
     */
    private void zoomStep(MapGeoPosition position, float targetZoom, float step, int duration, Long number) {
        if (map == null) {
            return;
        }
        MapGeoPosition adjusted = adjustForPin(position, map.getCameraPosition().zoom, false);
        LatLng latLng = new LatLng(adjusted.getLatitude(), adjusted.getLongitude());
        float zoom = map.getCameraPosition().zoom;
        if (zoom > targetZoom) {
            zoom -= step;
        } else if (zoom < targetZoom) {
            zoom += step;
        } else {
            zoomSubscription.dispose();
            cameraReady = true;
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, !(Math.abs(targetZoom - zoom) <= step) ? zoom : targetZoom);
        map.animateCamera(cameraUpdate, duration, new GoogleMap.CancelableCallback() {
            @Override public void onFinish() {
            }

            @Override public void onCancel() {
            }
        });
    }

    @Override protected void setCameraPosition(MapGeoPosition position) {
    }

    /**
     * Tears down in order: circles, markers and lines, both line animations, the zoom stream, then
     * the map itself. Once clearMapAndRelease sets map to null the map-guarded methods become
     * no-ops, so it runs last before super.cleanup.
     */
    @Override public void cleanup() {
        updateMapLayers();
        releaseMap(true);
        clearTrackPolylines();
        cancelTrackRequests();
        cancelOrderRequests();
        clearRouteLines();
        clearRouteLine();
        clearCombinedSourceRoute();
        clearReleaseRoute();
        clearSourceRoute();
        clearTrackLine();
        if (zoomSubscription != null) {
            zoomSubscription.dispose();
            zoomSubscription = null;
        }
        // Release map
        clearMapAndRelease();
        super.cleanup();
    }

    /**
     * map.clear removes every marker, line, polygon and circle still on the map before the
     * reference is dropped.
     */
    private void clearMapAndRelease() {
        if (map != null) {
            map.clear();
            map = null;
        }
    }
}
