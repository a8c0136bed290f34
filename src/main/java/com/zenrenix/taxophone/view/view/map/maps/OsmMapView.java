package com.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import settings.AppSettings;
import crewtypes.CrewTypeManager;
import debug.DebugSettings;
import io.reactivex.disposables.Disposable;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.api.IGeoPoint;
import geocoding.GeocodingService;
import gestures.RotationSensor;
import df.CollectionUtils;
import df.DeviceUtils;
import df.DistanceCalculator;
import df.MathUtils;
import utils.ScreenUtils;
import yf.MapMarker;
import markers.MapTrack;
import yf.MarkersDisplayingType;
import app.order.OrderController;
import pixels.MapPixelUtils;
import placeholders.PlaceholderOverlay;
import app.map.presets.CrewMarkerFactory;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import reporting.ErrorReporter;
import routes.RouteManager;
import mainthread.MainScheduler;
import app.map.MapSettings;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import schedulers.IoScheduler;

import java.io.File;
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

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

/**
 * Overlays go into the osmdroid overlay list at fixed indexes: quadrant polygons at 0, most tracks
 * and animation segments at 1, the release point track at 3, the source route and pulse circles at
 * 4, and markers at 5. The placeholders added in setupMap keep those indexes valid on a fresh map.
 */
public class OsmMapView extends AbstractOrderMapView {
    /**
     * Null until setupMap runs, 500 ms after initMapView; most methods check it and do nothing
     * while it is null.
     */
    protected MapView mapView;
    /**
     * Single-polyline overlays, one per track kind. Each is non-null only while its polyline is in
     * the overlay list, and it is removed from the list before being set back to null.
     */
    private Polyline orderTrackOverlay, releasePointOverlay, sourceAddressOverlay, balancedTrackOverlay, sourceRouteOverlay, combinedOverlay, arrivalOverlay;
    /**
     * Zoom level at the start of a double-tap zoom; zoomStep stops raising the zoom once it
     * reaches 1.125 times this value.
     */
    private double zoomBeforeAnimation;
    /**
     * Width in meters of a 380-pixel span at the top center of the screen, measured once by
     * updateCrewPositions while the value is still 0.
     */
    private int screenWidthInMeters;
    /**
     * Center of the last point set given to drawTrack. It must be set before centerMapOnPin,
     * animateCenterToPin, checkCenterPosition or buildZoomLog run, because they read its
     * coordinates directly.
     */
    private LatLng centerLatLng;
    /**
     * Tick stream of the double-tap zoom; disposed when a new zoom starts, when zoomStep reaches
     * its limit, or in stopZoomAnimation.
     */
    private Disposable zoomDisposable;
    /**
     * Kept so detachMapListeners can remove the same instance that addMapListener registered.
     */
    private org.osmdroid.events.MapListener mapEventsListener;
    /**
     * Zoom target shared by centerMapOnPin, animateZoomToBounds (changed by 0.1 per step),
     * startZoomOutLoop (lowered by 0.01 per step) and showDepartureAddress.
     */
    private double currentZoom;
    /**
     * Handler and runnable of the slow zoom-out loop. stopAnimation removes the runnable and nulls
     * both, and the runnable only reposts itself while zoomHandler is non-null.
     */
    private Handler zoomHandler;
    private Runnable zoomRunnable;
    /**
     * Running zoom of a pinch gesture, seeded from the map zoom on the gesture's first event;
     * isZoomThresholdCrossed also overwrites it with the current zoom.
     */
    private float rotation;
    /**
     * Copy of the flag passed to setUserInteracted; while it is true, drawTrack does not refit the
     * camera and animateZoomToBounds leaves its step loop.
     */
    private boolean userInteracted2;
    /**
     * Created in initRotationSensor; its listener turns pinch events into zoom and center changes.
     */
    private RotationSensor rotationSensor;
    /**
     * Anchor of the current pinch, latched on its first handled event and cleared by
     * resetZoomGesture when the gesture ends.
     */
    private LatLng lastLatLng;
    /** The tracks drawn as arrivalOverlay, combinedOverlay, releasePointOverlay and sourceRouteOverlay. */
    private MapTrack arrivalTrack, combinedTrack, releasePointTrack, sourceRouteTrack;
    /** False while the moving-track animation of balancedTrackSubscription runs. */
    private boolean balancedTrackAllowed = true;
    /**
     * Segment animation started by drawMovingTrack; cancelOrderTrackTask disposes it and sets it
     * to null.
     */
    private Disposable balancedTrackSubscription;
    /** Pinch state: the last applied span (-1 before the first event) and its time. */
    private float lastGestureValue = -1.0F;
    /**
     * Timestamp of the last handled pinch event; any event arriving less than 20 ms later is
     * ignored.
     */
    private long lastGestureTime;
    private boolean gestureStarted;
    /** Set when a fitted zoom crossed zoom 14, where crew markers are shown or hidden. */
    private boolean zoomThresholdCrossed;

    /**
     * Pulse circles from updateCrewPositions. The copy-on-write list lets the fade listeners
     * remove entries while updateMapLayers iterates over a snapshot.
     */
    private final CopyOnWriteArrayList<Marker> routeMarkers = new CopyOnWriteArrayList<>();
    /**
     * Quadrant polygons from updateRouteVisibility; an empty list is what allows them to be added
     * again.
     */
    private final List<Polygon> polygons = new ArrayList<>();
    /**
     * Segments added by the looping balanced-track animation, kept so clearBalancedSegments can
     * take them off the map.
     */
    private final List<Polyline> balancedTrackSegments = new ArrayList<>();
    /**
     * Segments added by the moving-track animation; clearOrderTrack or clearRouteTrackMarkers
     * removes them once the full polyline has been drawn.
     */
    private final List<Polyline> orderTrackSegments = new ArrayList<>();
    /**
     * Maps each osmdroid Marker on the map to the MapMarker it was built from, including its
     * key-point queue. Entries are added in showMarkers and removed together with the overlay in
     * removeStaleMarkers and releaseMap. The initial capacity comes from AppSettings.
     */
    private final HashMap<Marker, MapMarker> markerKeyPoints = new HashMap<>(AppSettings
            .getInstance()
            .getMarkerCapacity());

    /**
     * initTileCache sets osmdroid's global configuration here, before setupMap inflates the
     * MapView, so the view is created with these cache settings.
     */
    public OsmMapView(Context context) {
        super(context);
        initTileCache();
    }

    /**
     * Jumps to centerLatLng at currentZoom without animation. setCameraPosition first shifts the
     * latitude by the getCorrectedRouteCenter pixel distance, converted at the current zoom, and
     * the shifted point becomes the map center.
     */
    private void centerMapOnPin() {
        if (mapView != null) {
            MapGeoPosition position = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
            setCameraPosition(position);
            GeoPoint centerPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
            mapView.getController().setCenter(centerPoint);
            mapView.getController().setZoom(currentZoom);
            ErrorReporter.getInstance().debug(OsmMapView.class, "MAP_ZOOM", buildZoomLog(currentZoom));
        }
    }

    /**
     * Calls animateMarker on the main thread after the delay. The timer is added to
     * animatorSubscriptions with the other marker timers. A zero delay still passes through the
     * timer, so the animation starts on a later main-thread pass and not inside the calling loop.
     */
    private void scheduleMarkerUpdate(Marker finalMarker, long startEndTimeDelta) {
        Disposable disposable = Completable
                .timer(startEndTimeDelta, TimeUnit.MILLISECONDS)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(
                        () -> animateMarkerNow(finalMarker),
                        ErrorReporter.getInstance()::report
                );
        animatorSubscriptions.add(disposable);
    }

    /**
     * Animates a type -104 track: one segment per tick, taken from the far end of the array toward
     * the start, and after the last tick the whole track is drawn as a single polyline and the
     * segments are removed. A new animation starts only while balancedTrackAllowed is true and
     * trackOverride is null, so a second one cannot start while one is running. An empty track, or
     * a route-exempt crew type, removes the order track and its segments instead.
     */
    private void drawMovingTrack(MapTrack track) {
        if (track != null && track.getPositions() != null && track.getPositions().length != 0
                && !CrewTypeManager.getInstance().isRouteExempt()
                && !CrewTypeManager.getInstance().isRouteExemptPool()
                && !CrewTypeManager.getInstance().isRouteExemptBus()) {
            if (balancedTrackAllowed && mapView != null && trackOverride == null) {
                if (track.getBalancedPositions() == null) {
                    // Balanced positions are filled in only the first time, while the track still
                    // has none.
                    setBalancedOrderTrack(track);
                }

                MapGeoPosition[] currentPositions = getRoutePositions(track);
                if (isDirectionCorrect(currentPositions)) {
                    CollectionUtils.reverse(currentPositions);
                }
                if (currentPositions != null && currentPositions.length > 1) {
                    int originalPositionsSize = currentPositions.length;
                    // Tracks longer than 100 points are split into larger segments
                    int factor = originalPositionsSize > 100 ? Math.max(1, originalPositionsSize / 100) : 1;
                    // Example: 250 positions give factor 2 and an array of 500 slots, of which
                    // only the even indexes 0 to 248 receive a segment; 80 positions give factor 1
                    // and one segment per index.
                    int finalPositionsSize = originalPositionsSize * factor;
                    Polyline[] finalPositions = new Polyline[finalPositionsSize];

                    for (int i = 0; i < originalPositionsSize; i = i + factor) {
                        // Each segment takes factor + 1 points, so its last point is the first
                        // point of the next segment and the pieces join. Past the end, copyOfRange
                        // pads with nulls, which the loop below skips; with 250 positions, the
                        // segment at 248 holds indexes 248 and 249 and one null.
                        MapGeoPosition[] segmentPositions = Arrays.copyOfRange(currentPositions, i, i + factor + 1);
                        if (segmentPositions.length <= 0) {
                            continue;
                        }
                        List<GeoPoint> geoPoints = new ArrayList<>(segmentPositions.length);

                        for (MapGeoPosition position : segmentPositions) {
                            if (position == null || !position.withCoordinates()) continue;
                            geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                        }
                        final Polyline secondRouteSegment = new Polyline();
                        secondRouteSegment.setPoints(geoPoints);
                        secondRouteSegment.getOutlinePaint().setStrokeWidth(track.getStrokeWidth());
                        secondRouteSegment.getOutlinePaint().setColor(track.getPrimaryColor(getContext()));
                        secondRouteSegment.setOnClickListener(null);
                        finalPositions[i] = secondRouteSegment;
                    }

                    if (finalPositionsSize > 0) {
                        // Blocks a second animation until drawOrderTrackDelayed or
                        // cancelOrderTrackTask sets it back to true.
                        balancedTrackAllowed = false;

                        // interval counts 0 to size - 1, nextCount shifts that to 1 to size, and
                        // the add step reads slot size - count. With 5 positions, the segments at
                        // slots 4, 3, 2, 1 and 0 appear in that order, and empty slots are
                        // skipped. The filter passes only the final count, and sample with
                        // emitLast set delivers it once, so the last two steps run a single time
                        // after the last segment.
                        balancedTrackSubscription = Flowable
                                .interval(calculateMarkerOffset(currentPositions.length, true), TimeUnit.MILLISECONDS)
                                .take(originalPositionsSize)
                                .map(count -> nextCount(count))
                                .onBackpressureLatest()
                                .observeOn(MainScheduler.get())
                                .doOnNext(segment -> addOrderTrackSegment(originalPositionsSize, finalPositions, segment))
                                .filter(currentSegment -> isCountAtLeast(originalPositionsSize, currentSegment))
                                .sample(1000L, TimeUnit.MILLISECONDS, true)
                                .observeOn(MainScheduler.get())
                                .doOnNext(segment -> setOrderTrackAndRedraw(track, segment))
                                .subscribe(segment -> drawOrderTrackDelayed(track, segment), ErrorReporter.getInstance()::report);
                    }
                }
            }
            return;
        }
        // Reached for an empty track or a route-exempt crew type. The stream is stopped, the
        // segments and the full polyline are removed, and trackDirect is cleared so drawRouteTrack
        // can draw a track again later.
        cancelOrderTrackTask();
        clearOrderTrack();
        mapView.getOverlays().remove(orderTrackOverlay);
        trackDirect = null;
        orderTrackOverlay = null;
    }

    /**
     * Decides whether a positive-id marker still matches the new list. Only the first entry whose
     * type equals the id is checked. A highlight state different from the stored data means no
     * match. A stationary entry matches only if its position, rounded to 5 decimals (about 1.1 m
     * of latitude), equals the marker's rounded position. Any other entry matches, including one
     * whose latitude or longitude is not above 0. If no entry has that type, or an argument is
     * null, the result is false.
     */
    private boolean isSameMarkerPosition(List<MapMarker> markers, int markerId, Marker marker, MapMarker mapMarker) {
        if (markers != null && marker != null && marker.getPosition() != null && mapMarker != null) {
            LatLng markerLatLng = new LatLng(MathUtils.round(marker.getPosition().getLatitude(), 5),
                    MathUtils.round(marker.getPosition().getLongitude(), 5));
            for (MapMarker candidate : markers) {
                if (candidate != null && candidate.getType() != null && candidate.getType().equals(markerId)) {
                    if (candidate.getPosition() != null && candidate.getPosition().latitude > 0.0
                            && candidate.getPosition().longitude > 0.0) {
                        if (candidate.isHighlighted() && !mapMarker.isHighlighted()
                                || !candidate.isHighlighted() && mapMarker.isHighlighted()) {
                            return false;
                        }
                        if (candidate.isStationary()) {
                            return new LatLng(MathUtils.round(candidate.getPosition().latitude, 5),
                                    MathUtils.round(candidate.getPosition().longitude, 5)).equals(markerLatLng);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the whole balanced track once, in the animation background color, at index 1. It is
     * skipped while balancedTrackOverlay is set, so there is at most one. Null positions are
     * dropped, but unlike the segment loops there is no coordinate check.
     */
    private void drawBalancedTrack(MapTrack track) {
        if (balancedTrackOverlay == null
                && track != null
                && mapView != null) {
            if (track.getBalancedPositions() == null) {
                setBalancedTrack(track);
            }
            MapGeoPosition[] positions = getActiveTrackPositions(track);
            if (positions != null && positions.length > 0) {
                List<GeoPoint> geoPoints = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position == null) continue;
                    geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                }

                balancedTrackOverlay = new Polyline();
                balancedTrackOverlay.setPoints(geoPoints);
                balancedTrackOverlay.getOutlinePaint().setStrokeWidth(track.getStrokeWidth());
                balancedTrackOverlay.getOutlinePaint().setColor(getAnimTrackBackgroundColor());
                balancedTrackOverlay.setOnClickListener(null);
                mapView.getOverlayManager().add(1, balancedTrackOverlay);
            }

            if (mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Returns whether the position was set, so callers redraw only on success; nothing happens
     * before the map exists.
     */
    private boolean setMarkerPosition(Marker marker, GeoPoint point) {
        if (marker != null && point != null && mapView != null) {
            marker.setPosition(point);
            return true;
        }
        return false;
    }

    /**
     * Looping animation of a balanced track. Segments in the track's primary color are added one
     * per tick from the end of the array toward the start. After the last one, redrawOrderTrack
     * clears them and calls this method again, which replaces routeSubscription for each round.
     */
    private void drawTrackInSegments(MapTrack track) {
        if (track == null) {
            return;
        }
        if (track.getBalancedPositions() == null) {
            setBalancedTrack(track);
        }
        MapGeoPosition[] originalPositions = getActiveTrackPositions(track);
        if (originalPositions != null && originalPositions.length > 0 && mapView != null) {
            // Marks the loop as running. updateTrack starts a new loop only while pinVisible is
            // true, and cancelBalancedTrackTask sets it back.
            pinVisible = false;
            int originalPositionsSize = originalPositions.length;
            // Tracks longer than 100 points are split into larger segments
            int factor = originalPositionsSize > 100 ? Math.max(1, originalPositionsSize / 100) : 1;
            int finalPositionsSize = originalPositionsSize * factor;
            Polyline[] finalPositions = new Polyline[finalPositionsSize];

            for (int i = 0; i < originalPositionsSize; i = i + factor) {
                MapGeoPosition[] segmentPositions = Arrays.copyOfRange(originalPositions, i, i + factor + 1);
                if (segmentPositions.length <= 0) {
                    continue;
                }
                List<GeoPoint> geoPoints = new ArrayList<>(segmentPositions.length);

                for (MapGeoPosition position : segmentPositions) {
                    if (position == null || !position.withCoordinates()) continue;
                    geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                }

                final Polyline secondRouteSegment = new Polyline();
                secondRouteSegment.setPoints(geoPoints);
                secondRouteSegment.getOutlinePaint().setStrokeWidth(track.getStrokeWidth());
                secondRouteSegment.getOutlinePaint().setColor(track.getPrimaryColor(getContext()));
                secondRouteSegment.setOnClickListener(null);
                finalPositions[i] = secondRouteSegment;
            }

            if (finalPositionsSize > 0) {
                // Uses the same tick order and final-count filter as drawMovingTrack. The period
                // comes from calculateMarkerOffset with false instead of true.
                routeSubscription = Flowable
                        .interval(calculateMarkerOffset(originalPositions.length, false), TimeUnit.MILLISECONDS)
                        .take(originalPositionsSize)
                        .map(count -> nextCount(count))
                        .onBackpressureLatest()
                        .observeOn(MainScheduler.get())
                        .doOnNext(segment -> addBalancedSegment(originalPositionsSize, finalPositions, segment))
                        .filter(currentSegment -> isCountAtLeast(originalPositionsSize, currentSegment))
                        .sample(1000L, TimeUnit.MILLISECONDS, true)
                        .observeOn(MainScheduler.get())
                        .doOnNext(segment -> redrawOrderTrack(track, segment))
                        .subscribe(compositeSegment -> onTick(compositeSegment), ErrorReporter.getInstance()::report);
            }
        }
    }

    /**
     * Initial center taken from mapInitialPosition; setupMap applies it before the zoom limits and
     * the default zoom are set.
     */
    private void centerOnCurrentLocation() {
        if (mapInitialPosition != null && mapView != null) {
            GeoPoint startPoint = new GeoPoint(mapInitialPosition.getLatitude(), mapInitialPosition.getLongitude());
            mapView.getController().setCenter(startPoint);
        }
    }

    /**
     * Type -112: the arrival track drawn in the track's background color at index 1. It shares
     * arrivalTrack and arrivalOverlay with drawArrivalTrack (type -113), so whichever of the two
     * runs first is drawn, and the other is skipped until removeArrivalTrack clears the fields.
     */
    private void drawArrivalTrackBackground(MapTrack track) {
        if (mapView != null && arrivalTrack == null) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position == null) continue;
                    geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                }

                arrivalOverlay = new Polyline();
                arrivalOverlay.setPoints(geoPoints);
                arrivalOverlay.getOutlinePaint().setStrokeWidth(track.getStrokeWidth());
                arrivalOverlay.getOutlinePaint().setColor(track.getBackgroundColor(getContext()));
                arrivalOverlay.setOnClickListener(null);
                mapView.getOverlayManager().add(1, arrivalOverlay);
                arrivalTrack = track;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * True when fitZoomFactor and the current zoom lie on opposite sides of 14. For example,
     * fitZoomFactor 13 with zoom 14.5 gives true, while a value of exactly 14 on either side gives
     * false. The method also writes the current zoom into rotation.
     */
    private boolean isZoomThresholdCrossed() {
        float currentZoom = (float) mapView.getZoomLevelDouble();
        rotation = currentZoom;
        return fitZoomFactor < 14 && currentZoom > 14 || fitZoomFactor > 14 && currentZoom < 14;
    }

    /**
     * Type -111: the combined track drawn once in the secondary color at index 1. Later calls are
     * skipped until removeCombinedTrack clears combinedTrack, which updateTrack does for each type
     * -107 track and syncOrderOverlays does when the order no longer fits.
     */
    private void drawCombinedTrack(MapTrack track) {
        if (mapView != null && combinedTrack == null) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position == null) continue;
                    geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                }

                combinedOverlay = new Polyline();
                combinedOverlay.setPoints(geoPoints);
                combinedOverlay.getOutlinePaint().setStrokeWidth(track.getStrokeWidth());
                combinedOverlay.getOutlinePaint().setColor(track.getSecondaryColor(getContext()));
                combinedOverlay.setOnClickListener(null);
                mapView.getOverlayManager().add(1, combinedOverlay);
                combinedTrack = track;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Removes the moving-track segments and clears trackOverride, which lets drawMovingTrack start
     * a new animation.
     */
    private void clearOrderTrack() {
        if (!orderTrackSegments.isEmpty()) {
            if (mapView != null) {
                List overlays = mapView.getOverlayManager();
                if (overlays != null) {
                    for (Polyline overlay : orderTrackSegments) {
                        if (overlay != null) {
                            overlays.remove(overlay);
                        }
                    }
                }
                mapView.invalidate();
            }
        }
        orderTrackSegments.clear();
        trackOverride = null;
    }

    /**
     * Draws the order track as one polyline at index 1, only while isRouteVisible holds and
     * trackDirect is null. trackDirect then records the drawn track, so syncOrderOverlays can
     * compare it with the order's current track.
     */
    private void drawRouteTrack(MapTrack track) {
        if (mapView != null
                && trackDirect == null
                && isRouteVisible()) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position == null) continue;
                    geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                }

                orderTrackOverlay = new Polyline();
                orderTrackOverlay.setPoints(geoPoints);
                orderTrackOverlay.getOutlinePaint().setStrokeWidth(track.getStrokeWidth());
                orderTrackOverlay.getOutlinePaint().setColor(track.getPrimaryColor(getContext()));
                orderTrackOverlay.setOnClickListener(null);
                mapView.getOverlayManager().add(1, orderTrackOverlay);
                trackDirect = track;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Removes the single background polyline made by drawBalancedTrack; the field stays set when
     * the overlay manager is null.
     */
    private void removeBalancedTrack() {
        if (mapView != null && balancedTrackOverlay != null) {
            List overlays = mapView.getOverlayManager();
            if (overlays != null) {
                overlays.remove(balancedTrackOverlay);
                balancedTrackOverlay = null;
            }
        }
    }

    /**
     * Type -113: the primary-color version of drawArrivalTrackBackground, using the same shared
     * fields and the same skip rule.
     */
    private void drawArrivalTrack(MapTrack track) {
        if (mapView != null && arrivalTrack == null) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position == null) continue;
                    geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                }

                arrivalOverlay = new Polyline();
                arrivalOverlay.setPoints(geoPoints);
                arrivalOverlay.getOutlinePaint().setStrokeWidth(track.getStrokeWidth());
                arrivalOverlay.getOutlinePaint().setColor(track.getPrimaryColor(getContext()));
                arrivalOverlay.setOnClickListener(null);
                mapView.getOverlayManager().add(1, arrivalOverlay);
                arrivalTrack = track;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * The list is emptied even when mapView is null, so no stale segments remain tracked.
     */
    private void clearBalancedSegments() {
        if (!balancedTrackSegments.isEmpty()) {
            if (mapView != null) {
                List overlays = mapView.getOverlayManager();
                if (overlays != null) {
                    for (Polyline overlay : balancedTrackSegments) {
                        if (overlay != null) {
                            overlays.remove(overlay);
                        }
                    }
                }
                mapView.invalidate();
            }
        }
        balancedTrackSegments.clear();
    }

    /**
     * Type -106: the release point track at index 3, drawn once until syncOrderOverlays or
     * releaseMap clears releasePointTrack. Any exception is reported instead of thrown.
     */
    private void drawReleasePointTrack(MapTrack track) {
        if (mapView != null && releasePointTrack == null) {
            try {
                MapGeoPosition[] positions = track.getPositions();
                if (positions != null && positions.length > 0 && mapView != null) {
                    List<GeoPoint> geoPoints = new ArrayList<>(positions.length);
                    for (MapGeoPosition position : positions) {
                        if (position == null) continue;
                        geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }

                    releasePointOverlay = new Polyline();
                    releasePointOverlay.setPoints(geoPoints);
                    releasePointOverlay.getOutlinePaint().setStrokeWidth(track.getStrokeWidth());
                    releasePointOverlay.getOutlinePaint().setColor(track.getPrimaryColor(getContext()));
                    releasePointOverlay.setOnClickListener(null);
                    mapView.getOverlayManager().add(3, releasePointOverlay);
                    releasePointTrack = track;
                }

                if (mapView != null && mapView.getOverlayManager() != null) {
                    mapView.invalidate();
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);
            }
        }
    }

    /**
     * Clears arrivalTrack even when no overlay exists, so the next type -112 or -113 track is
     * drawn.
     */
    private void removeArrivalTrack() {
        if (mapView != null) {
            List overlays = mapView.getOverlayManager();
            if (overlays != null) {
                if (arrivalOverlay != null) {
                    overlays.remove(arrivalOverlay);
                    arrivalOverlay = null;
                }
            }
            arrivalTrack = null;
        }
    }

    private void removeCombinedTrack() {
        if (mapView != null) {
            List overlays = mapView.getOverlayManager();
            if (overlays != null) {
                if (combinedOverlay != null) {
                    overlays.remove(combinedOverlay);
                    combinedOverlay = null;
                }
            }
            combinedTrack = null;
        }
    }

    /**
     * Type -109: the route track in track.getTrackColor() at index 4. The track's route id is
     * stored in lastRouteUpdateTime, which syncOrderOverlays compares with the selected route's id
     * to drop this track when another route is chosen.
     */
    private void drawSourceRoute(MapTrack track) {
        if (mapView != null
                && sourceRouteTrack == null) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position == null) continue;
                    geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                }

                sourceRouteOverlay = new Polyline();
                sourceRouteOverlay.setPoints(geoPoints);
                sourceRouteOverlay.getOutlinePaint().setStrokeWidth(track.getStrokeWidth());
                sourceRouteOverlay.getOutlinePaint().setColor(track.getTrackColor());
                sourceRouteOverlay.setOnClickListener(null);
                mapView.getOverlayManager().add(4, sourceRouteOverlay);
                sourceRouteTrack = track;
                lastRouteUpdateTime = track.getRouteId();
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    private void removeSourceRoute() {
        if (mapView != null) {
            List overlays = mapView.getOverlayManager();
            if (overlays != null) {
                if (sourceRouteOverlay != null) {
                    overlays.remove(sourceRouteOverlay);
                    sourceRouteOverlay = null;
                }
            }
            sourceRouteTrack = null;
        }
    }

    /**
     * Type -107 handler. The combined and arrival tracks are removed first in every case. A
     * balanced track replaces any earlier balanced drawing (segments, source route and loop) with
     * a fresh background line and a new segment loop, but only while pinVisible is true;
     * drawTrackInSegments clears that flag and cancelBalancedTrackTask sets it. A track that is
     * not balanced goes to drawSourceAddressRoute.
     */
    private void updateTrack(MapTrack track) {
        removeCombinedTrack();
        removeArrivalTrack();
        if (track.isBalanced()) {
            if (pinVisible) {
                clearBalancedSegments();
                removeSourceRoute();
                cancelBalancedTrackTask();
                setBalancedTrack(track);
                drawBalancedTrack(track);
                drawTrackInSegments(track);
            }
        } else {
            drawSourceAddressRoute(track);
        }
    }

    /**
     * Places the marker at the point and redraws; this is the path for markers that do not
     * animate.
     */
    private void moveMarker(Marker marker, LatLng point) {
        if (marker != null && point != null) {
            if (setMarkerPosition(marker, new GeoPoint(point.latitude, point.longitude))) {
                if (mapView != null) {
                    mapView.invalidate();
                }
            }
        }
    }

    /**
     * Starts the double-tap zoom: after 100 ms, zoomStep runs every 5 ms on the main thread, and
     * onBackpressureLatest drops ticks the main thread cannot keep up with. A null center still
     * cancels any earlier zoom but starts nothing.
     */
    private void scheduleZoomAnimation(LatLng searchCenterLatlng, float zoom, boolean needUseAnimation) {
        if (zoomDisposable != null && !zoomDisposable.isDisposed()) {
            zoomDisposable.dispose();
        }
        if (mapView != null) {
            zoomBeforeAnimation = mapView.getZoomLevelDouble();
        }
        if (searchCenterLatlng == null) {
            return;
        }
        zoomDisposable = Flowable.interval(100L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(MainScheduler.get())
                .subscribe(tick -> zoomStep(zoom, searchCenterLatlng, needUseAnimation, tick));
    }

    /**
     * Handles type -107 tracks that are not balanced: drawn once at index 1 and stored as
     * trackSuggested. syncOrderOverlays drops it when the order's route to the source address is
     * missing, empty or equal to it, or when the display type is ORDER_EDIT or CHAT.
     */
    private void drawSourceAddressRoute(MapTrack track) {
        if (mapView != null
                && trackSuggested == null) {
            try {
                MapGeoPosition[] positions = track.getPositions();
                if (positions != null && positions.length > 0 && mapView != null) {
                    List<GeoPoint> geoPoints = new ArrayList<>(positions.length);
                    for (MapGeoPosition position : positions) {
                        if (position == null) continue;
                        geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                    }

                    sourceAddressOverlay = new Polyline();
                    sourceAddressOverlay.setPoints(geoPoints);
                    sourceAddressOverlay.getOutlinePaint().setStrokeWidth(track.getStrokeWidth());
                    sourceAddressOverlay.getOutlinePaint().setColor(track.getPrimaryColor(getContext()));
                    sourceAddressOverlay.setOnClickListener(null);
                    mapView.getOverlayManager().add(1, sourceAddressOverlay);
                    trackSuggested = track;
                }

                if (mapView != null && mapView.getOverlayManager() != null) {
                    mapView.invalidate();
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);
            }
        }
    }

    /**
     * Moves a marker from one key point to the next. The begin point comes from nextKeyPoint, and
     * the end point is only peeked, so it stays at the head of the queue and becomes the next
     * begin point. Example with queue A, B, C and no current point: A is polled and the marker
     * moves A to B. At the end, nextKeyPoint polls B and the marker moves B to C. Only C is then
     * left, so nextKeyPoint places the marker at its position and returns null.
     */
    private void animateMarker(Marker marker) {
        KeyPoint keyPointBeginAnimation = nextKeyPoint(marker);
        if (keyPointBeginAnimation == null) {
            return;
        }

        final MapMarker mapMarker = markerKeyPoints.get(marker);
        if (mapMarker == null) {
            return;
        }

        Queue<KeyPoint> keyPoints = mapMarker.getKeyPoints();
        if (keyPoints.isEmpty()) return;

        final KeyPoint keyPointEndAnimation = keyPoints.peek();

        if (keyPointEndAnimation == null) return;

        if (keyPointEndAnimation.withCoordinates()) {

            // A result of -1 from getValidRotation falls back to the bearing from the begin point
            // to the end point.
            float newRotation = keyPointBeginAnimation.getValidRotation(keyPointEndAnimation);
            if (newRotation == -1) {
                newRotation = new DistanceCalculator().bearing(keyPointBeginAnimation.getLatLng(), keyPointEndAnimation.getLatLng());
            }
            int id = CrewMarkerFactory.getDefaultCrewIconId();

            // The icon is rebuilt on each step so it carries the new heading, with the selection
            // bitmap applied when the crew is selected.
            Bitmap bitmap = createCrewMarkerBitmap(id, newRotation, mapMarker);
            final boolean isSelected = isCrewSelected(mapMarker);
            if (isSelected) {
                Bitmap selection = getSelectionBitmap();
                if (selection != null) {
                    bitmap = BitmapUtils.applySelection(bitmap, selection);
                }
            }
            marker.setIcon(new BitmapDrawable(getResources(), bitmap));

            // actualDuration is non-zero only after an earlier run ended early, and then holds the
            // time that was left, so the resumed move keeps the original schedule. A negative
            // result is raised to 0.
            long startEndTimeDelta = keyPointBeginAnimation.getActualDuration() != 0
                    ? keyPointBeginAnimation.getActualDuration()
                    : keyPointBeginAnimation.getDuration();

            if (startEndTimeDelta < 0) startEndTimeDelta = 0;

            ValueAnimator valueAnimator = ValueAnimator.ofObject(new DistanceCalculator.LatLngEvaluator(),
                    keyPointBeginAnimation.getLatLng(),
                    keyPointEndAnimation.getLatLng());

            // Equal points: no animator runs. The marker is placed, the end point is dropped from
            // the queue, and the next step is scheduled after the same duration, so the marker
            // stays still for that time.
            if (keyPointBeginAnimation.sameCoordinates(keyPointEndAnimation)) {
                moveMarker(marker, keyPointBeginAnimation.getLatLng());
                if (mapMarker.getType() == 1) {
                    ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", keyPointBeginAnimation.getLatLng().toString(), startEndTimeDelta));
                }
                keyPoints.poll();
                scheduleMarkerUpdate(marker, startEndTimeDelta);
                return;
            }

            if (mapMarker.getType() == 1) {
                ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", keyPointBeginAnimation.getLatLng().toString(), keyPointEndAnimation.getLatLng().toString(), startEndTimeDelta, keyPoints.size()));
            }

            valueAnimator.setDuration(startEndTimeDelta);
            valueAnimator.setInterpolator(MapFragment.linearInterpolator);

            valueAnimator.addUpdateListener(createAnimatorUpdateListener(marker, keyPointBeginAnimation, mapMarker));
            valueAnimator.addListener(createMarkerAnimListener(marker, keyPointBeginAnimation, keyPointEndAnimation, startEndTimeDelta, valueAnimator, mapMarker, keyPoints));
            // Tracked in animators while it runs; the end listener removes it.
            animators.add(valueAnimator);
            valueAnimator.start();
        }
    }

    /**
     * Ends a zoom fit. It clears userMovingMap and needCheckAllPointsVisible, re-centers
     * ORDERS_HISTORY views on centerLatLng when track is true, and rebuilds the markers through
     * updateMarkersForState when the zoom has crossed 14.
     */
    private void onZoomStep(Handler zoomCompleteHandler, Runnable zoomCompleteRunnable, boolean track) {
        zoomCompleteHandler.removeCallbacksAndMessages(zoomCompleteRunnable);
        userMovingMap = false;
        needCheckAllPointsVisible = false;
        if (track && centerLatLng != null
                && this.markersDisplayingType == MarkersDisplayingType.ORDERS_HISTORY) {
            checkCenterPosition();
        }
        ErrorReporter.getInstance().debug(OsmMapView.class, "MAP_ZOOM", "zoom ok");
        if (isZoomThresholdCrossed()) {
            zoomThresholdCrossed = true;
            updateMarkersForState();
        }
    }

    /**
     * Slowly zooms out over the departure address. Every 2 s the camera animates for 250 ms to the
     * position at currentZoom, and currentZoom then drops by 0.01 while it is above 13 and
     * isRippleWithOneAddress holds. Going from 14 to 13 takes 100 steps, about 200 s. The loop
     * stops without reposting once the user has interacted, and stopAnimation cancels it.
     */
    private void startZoomOutLoop(MapGeoPosition position) {
        zoomHandler = new Handler();
        zoomRunnable = new Runnable() {
            @Override
            public void run() {
                if (mapView != null && isNotInteracted()) {
                    final GeoPoint centerPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
                    mapView.getController().animateTo(centerPoint, currentZoom, 250L);
                    if (currentZoom > 13 && isRippleWithOneAddress()) {
                        currentZoom -= 0.01f;
                        if (zoomHandler != null) {
                            zoomHandler.postDelayed(this, 2000L);
                        }
                    } else {
                        if (zoomHandler != null) {
                            zoomHandler.removeCallbacks(this);
                            userMovingMap = false;
                        }
                    }
                }
            }
        };
        zoomHandler.postDelayed(zoomRunnable, 2000L);
    }

    /**
     * Android calls onAnimationEnd after a cancel as well, so the elapsed time, not the callback,
     * decides whether the move finished.
     */
    private Animator.AnimatorListener createMarkerAnimListener(Marker marker, KeyPoint keyPointBeginAnimation, KeyPoint keyPointEndAnimation, long startEndTimeDelta, ValueAnimator valueAnimator, MapMarker mapMarker, Queue<KeyPoint> keyPoints) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (mapMarker.getType() == 1) {
                    ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS_ANIM", "animation start");
                }
                // The start time and a zero actualDuration are recorded here, so an early end can
                // compute the time left from this moment.
                keyPointBeginAnimation.setStartTimestamp(System.currentTimeMillis());
                keyPointBeginAnimation.setActualDuration(0L);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                long spentTime = System.currentTimeMillis() - keyPointBeginAnimation.getStartTimestamp();
                // Ended before its duration: the begin point, which updateAnimation has already
                // moved to the last drawn position, becomes the current point with the time left.
                // The next animateMarker resumes from there. Example: 1000 ms planned and 400 ms
                // spent leave 600 ms.
                if (spentTime < startEndTimeDelta) {
                    if (mapMarker.getType() == 1) {
                        ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    keyPointBeginAnimation.setActualDuration(Math.max(startEndTimeDelta - spentTime, 0L));
                    mapMarker.setCurrentPoint(keyPointBeginAnimation);
                } else {
                    if (mapMarker.getType() == 1) {
                        ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    // Finished: if points remain, the current point is cleared so nextKeyPoint
                    // polls the old end point as the new begin. With none left, the end point
                    // becomes the current point.
                    if (!keyPoints.isEmpty()) {
                        mapMarker.setCurrentPoint(null);
                        animateMarker(marker);
                    } else {
                        mapMarker.setCurrentPoint(keyPointEndAnimation);
                    }
                }

                animators.remove(valueAnimator);
            }
        };
    }

    /**
     * New data for a marker already on the map: its key points and last point are copied into the
     * stored MapMarker, which stays the object the marker and its running animation refer to.
     */
    private void updateMarkerData(Marker marker, MapMarker mapMarker) {
        MapMarker existingMarker = markerKeyPoints.get(marker);
        if (existingMarker != null && existingMarker != mapMarker) {
            existingMarker.setKeyPoints(mapMarker.getKeyPoints());
            existingMarker.setLastPoint(mapMarker.getLastPoint());
        }
    }

    /**
     * Each animation frame passes the frame's LatLng to updateAnimation.
     */
    private ValueAnimator.AnimatorUpdateListener createAnimatorUpdateListener(Marker marker, KeyPoint prevKeyPoint, MapMarker mapMarker) {
        return animation -> updateAnimation(prevKeyPoint, mapMarker, marker, animation);
    }

    /**
     * Compares each id-bearing Marker on the map with the new list and removes the ones that no
     * longer fit, so that showMarkers re-creates them. Ids are marker types written as text.
     * Positive ids are checked with isSameMarkerPosition and the hide state, and negative ids with
     * rules per id and display type. A null list does nothing.
     */
    private void removeStaleMarkers(List<MapMarker> markers) {
        List<Marker> markersForRemoval = new ArrayList<>();
        StringBuilder removedMarkersCollector = new StringBuilder();
        if (markers != null) {
            if (mapView != null && mapView.getOverlays() != null) {
                // Removals are only collected here and applied after the loop, so the overlay list
                // is not changed while it is being iterated.
                for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
                    if (!(overlay instanceof Marker)) continue;

                    Marker tempMarker = (Marker) overlay;
                    if (TextUtils.isEmpty(tempMarker.getId())) continue;

                    try {
                        int markerId = Integer.parseInt(tempMarker.getId());
                        // Positive id: removed when the list no longer matches it, or when
                        // shouldHideMarker differs from trackSelected, because the icon is built
                        // with that hide state.
                        if (markerId > 0 && !isSameMarkerPosition(markers, markerId, tempMarker, markerKeyPoints.get(tempMarker))) {
                            markersForRemoval.add(tempMarker);
                        } else if (markerId > 0) {
                            final boolean shouldHideMarker = shouldHideMarker(markerKeyPoints.get(tempMarker));
                            if (trackSelected != shouldHideMarker) {
                                markersForRemoval.add(tempMarker);
                            }
                        } else if (markerId < 0) {
                            // Negative id: the stored data is compared with the entry of the same
                            // id in the new list, which findCrewMarkerById returns.
                            MapMarker currentMapMarker = markerKeyPoints.get(tempMarker);
                            MapMarker foundTempMarker = findCrewMarkerById(markerId, markers);
                            switch (markerId) {
                                // Kept only in the three listed display types, and there only
                                // while isSameMarker holds.
                                case MapMarker.ID_LOCATION:
                                    if (markersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                            && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                            && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                        markersForRemoval.add(tempMarker);
                                    } else if (!isSameMarker(currentMapMarker, foundTempMarker)) {
                                        markersForRemoval.add(tempMarker);
                                    }
                                    break;
                                // Kept only in STOPS_BUSES_ADDRESSES while the new list still
                                // contains its data.
                                case -108:
                                    if (markersDisplayingType == MarkersDisplayingType.STOPS_BUSES_ADDRESSES && containsMarker(markers, currentMapMarker)) {
                                        break;
                                    }
                                    markersForRemoval.add(tempMarker);
                                    break;
                                // Redrawn once when the debug force-redraw flag is set (the flag
                                // is then cleared), or when its location differs from its previous
                                // location.
                                case -105:
                                    if (DebugSettings.getInstance().isForceRedraw()) {
                                        DebugSettings.getInstance().setForceRedraw(false);
                                        markersForRemoval.add(tempMarker);
                                    } else if (currentMapMarker != null && !DistanceCalculator.isSameLocation(currentMapMarker.getLatLng(), currentMapMarker.getPreviousLatLng())) {
                                        markersForRemoval.add(tempMarker);
                                    }
                                    break;
                                // Removed outside the five listed types. Inside them, it is
                                // removed when its data changed or when the hide state differs
                                // from trackSelected.
                                case MapMarker.ID_STOP:
                                    if (markersDisplayingType != MarkersDisplayingType.MAIN_SCREEN_CREWS
                                            && markersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                            && markersDisplayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                                            && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                            && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                        markersForRemoval.add(tempMarker);
                                        break;
                                    }
                                    if (!isSameMarker(currentMapMarker, foundTempMarker)) {
                                        markersForRemoval.add(tempMarker);
                                    }
                                    if (trackSelected != shouldHideMarker(currentMapMarker)) {
                                        markersForRemoval.add(tempMarker);
                                    }
                                    break;
                                // Removed when the list no longer contains its data, or when the
                                // new position differs from the stored one.
                                case MapMarker.ID_POSITION:
                                    if (!containsMarker(markers, currentMapMarker)) {
                                        markersForRemoval.add(tempMarker);
                                        break;
                                    }
                                    if (currentMapMarker != null && foundTempMarker != null
                                            && !DistanceCalculator.isSameLocation(foundTempMarker.getPosition(), currentMapMarker.getPosition())) {
                                        markersForRemoval.add(tempMarker);
                                    }
                                    break;
                                // MAIN_SCREEN_CREWS compares only the data, PRE_SCREEN_CREWS
                                // always removes it, the four order types compare both data and
                                // hide state, and any other type removes it.
                                case MapMarker.ID_DESTINATION:
                                    if (markersDisplayingType == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                                        if (!isSameMarker(currentMapMarker, foundTempMarker)) {
                                            markersForRemoval.add(tempMarker);
                                        }
                                    } else if (markersDisplayingType == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                                        markersForRemoval.add(tempMarker);
                                    } else if (markersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                            && markersDisplayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                                            && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                            && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                        markersForRemoval.add(tempMarker);
                                    } else {
                                        if (!isSameMarker(currentMapMarker, foundTempMarker)) {
                                            markersForRemoval.add(tempMarker);
                                        }
                                        if (trackSelected != shouldHideMarker(currentMapMarker)) {
                                            markersForRemoval.add(tempMarker);
                                        }
                                    }
                                    break;
                                // A changed state or changed data removes it. On MAIN_SCREEN_CREWS
                                // it is also removed unless both sides have equal tag ids. On the
                                // four order types, data and hide state are checked once more.
                                case MapMarker.ID_DEPARTURE:
                                    if (foundTempMarker != null && currentMapMarker != null
                                            && currentMapMarker.getState() != foundTempMarker.getState()) {
                                        markersForRemoval.add(tempMarker);
                                    }
                                    if (!isSameMarker(currentMapMarker, foundTempMarker)) {
                                        markersForRemoval.add(tempMarker);
                                        break;
                                    }
                                    if (markersDisplayingType == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                                        Integer idTagFoundTempMarker = getMarkerTagId(foundTempMarker);
                                        Integer idTagCurrentMapMarker = getMarkerTagId(currentMapMarker);
                                        if (idTagFoundTempMarker != null && idTagCurrentMapMarker != null
                                                && idTagFoundTempMarker.equals(idTagCurrentMapMarker)) {
                                            break;
                                        }
                                        markersForRemoval.add(tempMarker);
                                        break;
                                    }
                                    if (markersDisplayingType == MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                            || markersDisplayingType == MarkersDisplayingType.RIPPLE_ANIMATION
                                            || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                            || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                        if (!isSameMarker(currentMapMarker, foundTempMarker)) {
                                            markersForRemoval.add(tempMarker);
                                        }
                                        if (trackSelected != shouldHideMarker(currentMapMarker)) {
                                            markersForRemoval.add(tempMarker);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (NumberFormatException ex) {
                        ErrorReporter.getInstance().report(ex);
                    }
                }
            }

            // Each entry leaves markerKeyPoints together with its overlay, so no data is kept for
            // markers that are gone.
            for (Marker marker : markersForRemoval) {
                if (mapView.getOverlays() != null) {
                    mapView.getOverlays().remove(marker);
                    markerKeyPoints.remove(marker);
                    removedMarkersCollector.append(marker.getId()).append(",");
                }
            }

            ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS", String.format(
                    Locale.US,
                    "Markers removed (%1$d): %2$s",
                    markersForRemoval.size(),
                    OverlayIdLogger.formatIdList(removedMarkersCollector.toString())));
        }
    }

    /**
     * Chooses where the next animation begins, or returns null when the marker should not animate.
     * Data without a type gives null.
     */
    private KeyPoint nextKeyPoint(Marker finalMarker) {
        if (finalMarker == null) return null;

        MapMarker mapMarker = markerKeyPoints.get(finalMarker);

        if (mapMarker == null) return null;

        if (mapMarker.getType() == null) return null;

        // Negative types are placed at their data position first, whatever follows.
        if (mapMarker.getType() < 0) {
            moveMarker(finalMarker, mapMarker.getPosition());
        }

        Queue<KeyPoint> keyPoints = mapMarker.getKeyPoints();
        // A queue of at most one point leaves nothing to animate; positive types are placed at
        // their data position, which updateAnimation keeps at the last drawn point.
        if (keyPoints.size() <= 1) {
            if (mapMarker.getType() > 0) {
                moveMarker(finalMarker, mapMarker.getPosition());
                if (mapMarker.getType() == 1) {
                    ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS_ANIM", String.format("static0 %s", mapMarker.getPosition().toString()));
                }
            }
            return null;
        }

        // A current point with coordinates, left behind by an early-ended animation, takes
        // priority over polling the queue.
        KeyPoint currentPoint = mapMarker.getCurrentPoint();
        if (currentPoint != null && currentPoint.withCoordinates()) {
            return currentPoint;
        }

        return keyPoints.poll();
    }

    /**
     * Compares each stored track with the active order, or with the uncreated track when no order
     * exists, and with the display type. Tracks that no longer fit are removed, so the draw
     * methods can add fresh ones from the next marker list. showMarkers runs this after
     * removeStaleMarkers.
     */
    private void syncOrderOverlays() {
        if (mapView != null) {
            OrderController orderController = OrderController.getInstance();
            CreatedOrder order = orderController.getActiveOrder();
            MapGeoPosition[] orderTrack;
            if (order != null) {
                orderTrack = order.getTrack();
            } else {
                orderTrack = orderController.getUncreatedTrack();
            }
            boolean addressesChanged = order != null && order.isAddressesChanged();
            // Each stored track is dropped, with its overlay, when its source route is gone or
            // empty or another route now, or when the display type or order state
            // calls for it. Clearing the stored track lets the matching draw method add it again.
            if (orderTrackOverlay != null && trackDirect != null && (
                    orderTrack == null
                            || orderTrack.length == 0
                            || !orderController.isTrackEqual(trackDirect.getPositions(), orderTrack)
                            || addressesChanged || canShowAddresses())
                    || CrewTypeManager.getInstance().isRouteExempt() || CrewTypeManager.getInstance().isRouteExemptPool() || CrewTypeManager.getInstance().isRouteExemptBus()
                    || order != null && order.getRouteToSourceAddress() != null && order.getRouteToSourceAddress().length > 0
                    || markersDisplayingType == MarkersDisplayingType.PRE_SCREEN_CREWS
                    || markersDisplayingType == MarkersDisplayingType.ORDER_EDIT) {
                cancelOrderTrackTask();
                clearRouteTrackMarkers();
                mapView.getOverlays().remove(orderTrackOverlay);
                trackDirect = null;
                orderTrackOverlay = null;
            }

            MapGeoPosition[] releasePointRouteToSourceAddress = null;
            if (order != null) {
                releasePointRouteToSourceAddress = order.getRouteToReleasePoint();
            }
            boolean releasePointChanged = order != null && order.isReleasePointChanged();
            // The release point track is removed when the order has no route to the release point,
            // when the release point changed, or when the drawn positions equal the order's route.
            if (releasePointTrack != null && releasePointOverlay != null && (
                    releasePointRouteToSourceAddress == null
                            || releasePointRouteToSourceAddress.length == 0
                            || releasePointChanged
                            || orderController.isTrackEqual(releasePointTrack.getPositions(), releasePointRouteToSourceAddress))) {
                mapView.getOverlays().remove(releasePointOverlay);
                releasePointTrack = null;
                releasePointOverlay = null;
            }

            MapGeoPosition[] freeCarTrack = null;
            if (order != null) {
                freeCarTrack = order.getRouteToSourceAddress();
            }

            if (trackSuggested != null && sourceAddressOverlay != null && (
                    freeCarTrack == null
                            || freeCarTrack.length == 0
                            || orderController.isTrackEqual(trackSuggested.getPositions(), freeCarTrack)
                            || markersDisplayingType == MarkersDisplayingType.ORDER_EDIT
                            || markersDisplayingType == MarkersDisplayingType.CHAT)) {
                mapView.getOverlays().remove(sourceAddressOverlay);
                trackSuggested = null;
                sourceAddressOverlay = null;
            }

            if (order != null) {
                // A suggested crew track that has not been drawn yet stays on the map
                boolean keepSuggestedTrack = OrderController.getInstance().hasSuggestedCrew()
                        && order.getRouteToSourceAddress() != null
                        && order.getRouteToSourceAddress().length != 0
                        && (trackOverride == null || !orderController.isTrackEqual(trackOverride.getPositions(), order.getRouteToSourceAddress()));
                if (!keepSuggestedTrack) {
                    clearBalancedSegments();
                    cancelBalancedTrackTask();
                    removeBalancedTrack();
                    trackOverride = null;
                }
            } else if (trackOverride != null && (orderTrack == null || orderTrack.length == 0
                    || !orderController.isTrackEqual(trackOverride.getPositions(), orderTrack))) {
                clearBalancedSegments();
                cancelBalancedTrackTask();
                removeBalancedTrack();
                trackOverride = null;
            }

            // The route track is removed when no route is selected, when the display is not
            // STOPS_BUSES_ADDRESSES, or when the selected route's id (0 if there is none) differs
            // from the id stored by drawSourceRoute.
            if (sourceRouteTrack != null && sourceRouteOverlay != null) {
                Route route = RouteManager.getInstance().getSelectedRoute();
                long id = 0;
                if (route != null) {
                    id = route.getId();
                }
                if (sourceRouteTrack != null && (!RouteManager.getInstance().isRouteSelected()
                        || markersDisplayingType != MarkersDisplayingType.STOPS_BUSES_ADDRESSES
                        || id != lastRouteUpdateTime)) {
                    removeSourceRoute();
                }
            }

            // For an order that is part of a combined one, the combined track is removed outside
            // ORDERED_CREW_AND_DEPARTURE_ADDRESS or when it equals the order's combined track.
            // Otherwise it is removed for an order that can be combined but is not yet, or outside
            // that display type.
            if (combinedTrack != null && combinedOverlay != null && order != null && order.isPartOfCombined()
                    && (markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                    || orderController.isTrackEqual(combinedTrack.getPositions(), order.getRouteToCombinedComboTrack()))) {
                removeCombinedTrack();
            } else if (combinedTrack != null && combinedOverlay != null && order != null && (order.isCanBeCombined() && !order.isPartOfCombined() || markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
                removeCombinedTrack();
            }

            // The arrival track is removed outside ORDERED_CREW_AND_ARRIVAL_ADDRESS, or when it
            // equals the order's route to the destination address.
            if (arrivalTrack != null && arrivalOverlay != null && order != null
                    && (markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                    || orderController.isTrackEqual(arrivalTrack.getPositions(), order.getRouteToDestAddress()))) {
                removeArrivalTrack();
            } else if (arrivalTrack != null && arrivalOverlay != null && order != null && markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                removeArrivalTrack();
            }
        }
    }

    /**
     * The direction comes from expectedRouteIndex: -1 logs a zoom in, 1 logs a zoom out, and any
     * other value logs "zoom ok".
     */
    private String buildZoomLog(double zoom) {
        if (expectedRouteIndex == -1) {
            return String.format(Locale.ENGLISH, "zoom in %1$.2f center lat. %2$.6f center lon. %3$.6f", zoom, centerLatLng.latitude, centerLatLng.longitude);
        } else if (expectedRouteIndex == 1) {
            return String.format(Locale.ENGLISH, "zoom out %1$.2f center lat. %2$.6f center lon. %3$.6f", zoom, centerLatLng.latitude, centerLatLng.longitude);
        } else {
            return "zoom ok";
        }
    }

    /**
     * Finds the map Marker that belongs to new data, so showMarkers can update a marker instead of
     * creating another. Positive ids match data whose type equals the id. Returns null when
     * nothing matches.
     */
    private Marker findMarkerForData(MapMarker mapMarker) {
        if (mapMarker != null && mapView != null && mapView.getOverlays() != null) {
            for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
                if (!(overlay instanceof Marker)) continue;

                Marker marker = (Marker) overlay;
                if (TextUtils.isEmpty(marker.getId())) continue;

                try {
                    int markerId = Integer.parseInt(marker.getId());
                    MapMarker existingMarker = markerKeyPoints.get(marker);
                    if (markerId > 0) {
                        if (mapMarker.getType() != null && mapMarker.getType().equals(markerId)) {
                            return marker;
                        }
                        continue;
                    }
                    if (markerId < 0) {
                        // Special crew data matches a negative id only by type equality; positive
                        // types never equal a negative id.
                        if (isSpecialCrewMarker(mapMarker) || mapMarker.getType() != null && mapMarker.getType() > 0) {
                            if (mapMarker.getType() != null && mapMarker.getType().equals(markerId)) {
                                return marker;
                            }
                            continue;
                        }
                        // Any other data matches a negative-id marker whose stored data lies at
                        // the same location. Both branches use the same location test, whatever
                        // the id.
                        if (markerId == MapMarker.ID_POSITION) {
                            if (existingMarker != null && DistanceCalculator.isSameLocation(mapMarker.getPosition(), existingMarker.getPosition())) {
                                return marker;
                            }
                            continue;
                        }
                        if (existingMarker != null && DistanceCalculator.isSameLocation(mapMarker.getPosition(), existingMarker.getPosition())) {
                            return marker;
                        }
                    }
                } catch (NumberFormatException ex) {
                    ErrorReporter.getInstance().report(ex);
                }
            }
        }
        return null;
    }

    /**
     * Builds a borderless rectangle for the box, filled with the transparent layer color, without
     * adding it to the map; it is kept in polygons for later removal. Errors are reported and give
     * null.
     */
    private Polygon addPolygon(BoundingBox bounds) {
        if (mapView != null) {
            try {
                List<IGeoPoint> iGeoPoints = Polygon.pointsAsRect(bounds);
                List<GeoPoint> geoPoints = new ArrayList<>();
                for (IGeoPoint iGeoPoint : iGeoPoints) {
                    geoPoints.add(new GeoPoint(iGeoPoint.getLatitude(), iGeoPoint.getLongitude()));
                }
                Polygon polygon = new Polygon(mapView);
                polygon.setPoints(geoPoints);
                polygon.getFillPaint().setColor(ContextCompat.getColor(getContext(), R.color.gis_transparent_layer));
                polygon.getOutlinePaint().setStrokeWidth(0.0F);
                polygon.setOnClickListener(null);
                polygons.add(polygon);
                return polygon;
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Projects the four extremes to screen pixels and passes the route's pixel height (south y
     * minus north y) and width (east x minus west x) to calculateZoomForBounds. Returns 0 when any
     * extreme is null or the map is not ready.
     */
    private int computeZoomLevel(LatLng north, LatLng south, LatLng east, LatLng west) {
        if (north != null && south != null && east != null && west != null
                && mapView != null) {
            GeoPoint northPoint = new GeoPoint(north.latitude, north.longitude);
            GeoPoint southPoint = new GeoPoint(south.latitude, south.longitude);
            GeoPoint eastPoint = new GeoPoint(east.latitude, east.longitude);
            GeoPoint westPoint = new GeoPoint(west.latitude, west.longitude);

            Point northPixel = new Point();
            Point southPixel = new Point();
            Point westPixel = new Point();
            Point eastPixel = new Point();
            final Projection projection = mapView.getProjection();
            projection.toPixels(northPoint, northPixel);
            projection.toPixels(southPoint, southPixel);
            projection.toPixels(westPoint, westPixel);
            projection.toPixels(eastPoint, eastPixel);

            // Example: a view 2000 px high with bottomPadding 600 and longMapPadding 50 gives a
            // max height of 1300 and a min height of 1250. A route 1400 px tall returns 1, and one
            // 1280 px tall returns 0.
            double maxHeight = Math.max(getHeight() - (bottomPadding + MapFragment.longMapPadding * 2), 0.0);
            double maxWidth = Math.max(getWidth() - MapFragment.standardMapPadding * 2, 0.0);

            return calculateZoomForBounds(
                    Math.max(getHeight() - (bottomPadding + MapFragment.longMapPadding + 100), 0.0),
                    maxHeight,
                    Math.max(getWidth() - MapFragment.standardMapPadding, 0),
                    maxWidth,
                    Math.max(southPixel.y - northPixel.y, 0.0),
                    Math.max(eastPixel.x - westPixel.x, 0.0)
            );
        } else {
            return 0;
        }
    }

    /**
     * The zoom direction that makes the route's on-screen size fit: 1 (zoom out) when the route is
     * taller or wider than the max area, -1 (zoom in) when it is smaller than the min area both
     * ways and one 0.1 zoom step (a factor of 2^0.1) keeps it within the max area, 0 otherwise.
     */
    private int calculateZoomForBounds(double minHeight, double maxHeight, int minWidth, double maxWidth,
                                       double routeHeight, double routeWidth) {
        if (routeHeight > maxHeight || routeWidth > maxWidth) {
            return 1;
        }
        // 2^0.1 is about 1.072. A route 1000 px tall grows to about 1072 px after one step, so
        // with a max of 1300 zooming in is allowed if the width passes the same test.
        double stepGrowth = Math.pow(2.0, 0.1);
        if (routeHeight < minHeight && routeWidth < minWidth
                && routeHeight * stepGrowth <= maxHeight && routeWidth * stepGrowth <= maxWidth) {
            return -1;
        }
        return 0;
    }

    /**
     * Tints the round marker drawable and renders it into a size-by-size bitmap; null when the
     * drawable or the tint is missing.
     */
    private Drawable createPositionMarkerBitmap(int color, int size) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.round_marker);
        if (drawable != null) {
            Drawable tintedDrawable = BitmapUtils.tintDrawable(drawable, color);
            if (tintedDrawable != null) {
                Bitmap bitmap = BitmapUtils.drawableToBitmap(tintedDrawable, size, size);
                return new BitmapDrawable(getResources(), bitmap);
            }
        }
        return null;
    }

    /**
     * Turns the ratio of two pinch spans into a zoom change with a logarithm in base pi. A span
     * that doubles from 200 to 400 gives ln 2 / ln pi, about 0.61; halving gives about -0.61.
     */
    private float computeZoomDelta(float currentZoom, float targetZoom) {
        return (float) (Math.log(currentZoom / targetZoom) / Math.log(Math.PI));
    }

    /**
     * Pinch handling: each handled event changes the zoom by the span ratio and re-centers the map
     * so the anchor point keeps its place relative to the pin. The end of a gesture resets the
     * base values and calls checkListenerState. Any error inside an event is reported instead of
     * thrown.
     */
    private void initRotationSensor() {
        rotationSensor = new RotationSensor(new RotationSensor.Listener() {
            @Override
            public void onGestureFinished() {
                resetZoomGesture();
                checkListenerState();
            }

            @Override
            public void onGestureChanged(RotationSensor.GestureEvent event) {
                if (mapView != null) {
                    try {
                        if (event.getTimestamp() - lastGestureTime >= 20L) {
                            // First event of a gesture: its span and the current map zoom become
                            // the base values.
                            if (lastGestureValue == -1.0F) {
                                lastGestureValue = event.getValue();
                                rotation = (float) mapView.getZoomLevelDouble();
                            }
                            lastGestureTime = event.getTimestamp();
                            LatLng gesturePoint = getInitialTargetLatLng(true);
                            LatLng mapCurrentPoint = getMapCurrentPoint();
                            float zoomDelta = computeZoomDelta(event.getValue(), lastGestureValue);
                            // rotation keeps the running zoom. Steps too small to apply below
                            // still add to it, so later applied steps include them.
                            rotation = rotation + zoomDelta;
                            // The anchor is latched once per gesture: from the gesture target when
                            // there is one, otherwise from the point under the touch midpoint.
                            if (gesturePoint != null) {
                                if (lastLatLng == null) {
                                    lastLatLng = gesturePoint;
                                }
                                if (lastLatLng != null) {
                                    MapGeoPosition position = new MapGeoPosition();
                                    position.setLatitude(lastLatLng.latitude);
                                    position.setLongitude(lastLatLng.longitude);
                                    MapGeoPosition targetPosition = offsetForPin(position, rotation - 0.0027F, false);
                                    GeoPoint centerPoint = new GeoPoint(targetPosition.getLatitude(), targetPosition.getLongitude());
                                    // Applied only when the resulting zoom is in range and the
                                    // step is larger than 0.01 in either direction.
                                    if (mapView != null && isZoomInRange(zoomDelta) && (zoomDelta > 0.01F || zoomDelta < -0.01F)) {
                                        mapView.getController().setCenter(centerPoint);
                                        mapView.getController().setZoom(rotation);
                                    }
                                }
                            } else if (mapView != null) {
                                if (lastLatLng == null && mapCurrentPoint != null) {
                                    lastLatLng = mapCurrentPoint;
                                }
                                if (lastLatLng != null) {
                                    MapGeoPosition position = new MapGeoPosition();
                                    position.setLatitude(lastLatLng.latitude);
                                    position.setLongitude(lastLatLng.longitude);
                                    MapGeoPosition targetPosition = getPinPositionForTouch(position, rotation - 0.0027F);
                                    GeoPoint centerPoint = new GeoPoint(targetPosition.getLatitude(), targetPosition.getLongitude());
                                    if (isZoomInRange(zoomDelta) && (zoomDelta > 0.01F || zoomDelta < -0.01F)) {
                                        mapView.getController().setCenter(centerPoint);
                                        mapView.getController().setZoom(rotation);
                                    }
                                }
                            }
                            gestureStarted = false;
                            // The base span moves on with each handled event, so each delta is
                            // measured against the previous event.
                            lastGestureValue = event.getValue();
                        }
                    } catch (Throwable t) {
                        ErrorReporter.getInstance().report(t);
                    }
                }
            }
        });
    }

    /**
     * Double tap zooms toward the gesture target, or toward the tapped point when there is none,
     * up to MapSettings max zoom. cameraReady false blocks moveCamera until zoomStep finishes. The
     * touch-based centering path is used only for the tapped point.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                LatLng gesturePoint = getInitialTargetLatLng(false);
                LatLng clickPoint = getClickPoint();
                int maxZoom = MapSettings.getInstance().getMaxZoom();
                cameraReady = false;
                scheduleZoomAnimation(gesturePoint != null ? gesturePoint : clickPoint, maxZoom, gesturePoint == null);
                gestureStarted = false;
                return true;
            }
        });
    }

    /**
     * Sets osmdroid's global configuration: the user agent sent with tile requests, 500 tiles of
     * memory cache plus 500 of overshoot, and the tile cache directory. When no directory is
     * returned, osmdroid's configured directory stays in place.
     */
    private void initTileCache() {
        Configuration.getInstance().setUserAgentValue("example.mapclient.useragent");
        Configuration.getInstance().setCacheMapTileCount((short) 500);
        Configuration.getInstance().setCacheMapTileOvershoot((short) 500);
        File cacheDir = getTileCacheDir();
        if (cacheDir != null) {
            Configuration.getInstance().setOsmdroidTileCache(cacheDir);
        }
    }

    /**
     * Fills slots 0 to 5 with placeholders, so the later add(index, overlay) calls with indexes up
     * to 5 are valid; on a shorter list List.add throws for an index past its end. This must run
     * before any of those calls, which is why setupMap does it right after inflating.
     */
    private void addPlaceholderOverlays() {
        if (mapView != null) {
            List overlays = mapView.getOverlayManager();
            if (overlays != null) {
                Context context = getContext();
                overlays.add(0, new PlaceholderOverlay(context));
                overlays.add(1, new PlaceholderOverlay(context));
                overlays.add(2, new PlaceholderOverlay(context));
                overlays.add(3, new PlaceholderOverlay(context));
                overlays.add(4, new PlaceholderOverlay(context));
                overlays.add(5, new PlaceholderOverlay(context));
            }
        }
    }

    /**
     * needCheckAllPointsVisible forces false, which makes drawTrack refit. Points that are null or
     * lack coordinates are ignored, and any error counts as not visible.
     */
    private boolean areAllPointsVisible(MapGeoPosition[] positions) {
        if (needCheckAllPointsVisible) {
            return false;
        }
        if (mapView != null && positions != null && positions.length > 0) {
            Point topLeft = new Point(0, 0);
            Point topRight = new Point(ScreenUtils.getScreenWidth(), 0);
            // The visible box runs from the top of the screen down to bottomPadding above the
            // bottom edge, so points hidden behind the bottom padding count as off-screen.
            Point bottomLeft = new Point(0, ScreenUtils.getScreenHeight() - bottomPadding);
            Point bottomRight = new Point(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight() - bottomPadding);
            IGeoPoint topLeftPoint = mapView.getProjection().fromPixels(topLeft.x, topLeft.y);
            IGeoPoint topRightPoint = mapView.getProjection().fromPixels(topRight.x, topRight.y);
            IGeoPoint bottomLeftPoint = mapView.getProjection().fromPixels(bottomLeft.x, bottomLeft.y);
            IGeoPoint bottomRightPoint = mapView.getProjection().fromPixels(bottomRight.x, bottomRight.y);
            if (topLeftPoint != null && topRightPoint != null && bottomLeftPoint != null && bottomRightPoint != null) {
                ArrayList<GeoPoint> corners = new ArrayList<>();
                corners.add(new GeoPoint(topLeftPoint));
                corners.add(new GeoPoint(topRightPoint));
                corners.add(new GeoPoint(bottomLeftPoint));
                corners.add(new GeoPoint(bottomRightPoint));
                try {
                    BoundingBox visibleBox = BoundingBox.fromGeoPoints(corners);
                    for (MapGeoPosition position : positions) {
                        if (position != null && position.withCoordinates()
                                && !visibleBox.contains(position.getLatitude(), position.getLongitude())) {
                            return false;
                        }
                    }
                    return true;
                } catch (Throwable t) {
                    ErrorReporter.getInstance().report(t);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Map position under the last stored touch event; null when there is no event or no map.
     */
    private LatLng getClickPoint() {
        Point touchedEventMiddlePoint = null;

        if (touchEvent != null) {
            touchedEventMiddlePoint = new Point();
            touchedEventMiddlePoint.x = (int) touchEvent.getX();
            touchedEventMiddlePoint.y = (int) touchEvent.getY();
            if (mapView != null) {
                IGeoPoint point = mapView.getProjection().fromPixels(touchedEventMiddlePoint.x, touchedEventMiddlePoint.y);

                if (point != null) {
                    return new LatLng(point.getLatitude(), point.getLongitude());
                }
            }
        }

        return null;
    }

    /**
     * 21 unless MapSettings limits the zoom.
     */
    private double getMaxZoomLevel() {
        if (MapSettings.getInstance().isZoomLimited()) {
            return MapSettings.getInstance().getMaxZoom();
        }
        return 21.0;
    }

    /**
     * 4 unless MapSettings limits the zoom.
     */
    private double getMinZoomLevel() {
        if (MapSettings.getInstance().isZoomLimited()) {
            return MapSettings.getInstance().getMinZoom();
        }
        return 4.0;
    }

    /**
     * Distance in meters across 380 px centered horizontally on the top row of the screen,
     * measured with Location.distanceBetween; 0 before the map exists.
     */
    private float getScreenWidthInMeters() {
        float[] distance = new float[1];
        if (mapView != null) {
            int screenWidth = ScreenUtils.getScreenWidth() / 2;
            Point leftPoint = new Point(screenWidth - 190, 0);
            Point rightPoint = new Point(screenWidth + 190, 0);
            final Projection projection = mapView.getProjection();
            IGeoPoint leftGeoPoint = projection.fromPixels(leftPoint.x, leftPoint.y);
            IGeoPoint rightGeoPoint = projection.fromPixels(rightPoint.x, rightPoint.y);
            Location.distanceBetween(leftGeoPoint.getLatitude(), leftGeoPoint.getLongitude(), rightGeoPoint.getLatitude(), rightGeoPoint.getLongitude(), distance);
        }
        return distance[0];
    }

    /**
     * Whether the current zoom plus the delta stays within the MapSettings limits when zoom is
     * limited, or within the MapView's own limits otherwise; false without a map.
     */
    private boolean isZoomInRange(float zoomDelta) {
        boolean inRange = false;
        if (mapView != null) {
            if (MapSettings.getInstance().isZoomLimited()) {
                float minZoom = MapSettings.getInstance().getMinZoom();
                float maxZoom = MapSettings.getInstance().getMaxZoom();
                float newZoom = (float) mapView.getZoomLevelDouble() + zoomDelta;
                return newZoom >= minZoom && newZoom <= maxZoom;
            }
            float minZoom = (float) mapView.getMinZoomLevel();
            float maxZoom = (float) mapView.getMaxZoomLevel();
            float newZoom = (float) mapView.getZoomLevelDouble() + zoomDelta;
            if (newZoom >= minZoom && newZoom <= maxZoom) {
                inRange = true;
            }
        }
        return inRange;
    }

    /**
     * interval counts from 0, but the segment steps need 1 to size so that slot size - count runs
     * from size - 1 down to 0.
     */
    private static Long nextCount(Long currentPosition) {
        return currentPosition + 1L;
    }

    /**
     * Called right after drawRouteTrack has drawn the full polyline, to take the animation
     * segments off the map; it also clears trackOverride, which lets a new moving-track animation
     * start.
     */
    private void clearRouteTrackMarkers() {
        if (!orderTrackSegments.isEmpty()) {
            if (mapView != null) {
                List overlays = mapView.getOverlayManager();
                if (overlays != null) {
                    for (Polyline overlay : orderTrackSegments) {
                        if (overlay != null) {
                            overlays.remove(overlay);
                        }
                    }
                }
                mapView.invalidate();
            }
        }
        orderTrackSegments.clear();
        trackOverride = null;
    }

    /**
     * Example with 250 positions and factor 2: counts 1 to 250 read slots 249 down to 0. Only the
     * even slots hold a segment, so 125 segments appear over 250 ticks.
     */
    private void addOrderTrackSegment(int index, Polyline[] finalPositions, Long currentSegment) {
        Polyline trackSegment = finalPositions[index - currentSegment.intValue()];
        if (trackSegment != null && mapView.getOverlayManager() != null) {
            mapView.getOverlayManager().add(1, trackSegment);
            mapView.invalidate();
            orderTrackSegments.add(trackSegment);
        }
    }

    /**
     * Part of cleanup: removes the scroll listener, empties the tile memory cache and takes the
     * order track polyline off the map.
     */
    private void detachMapListeners() {
        if (mapView != null) {
            mapView.removeMapListener(mapEventsListener);
            mapView.getTileProvider().clearTileCache();
            if (orderTrackOverlay != null && mapView.getOverlayManager() != null) {
                mapView.getOverlayManager().remove(orderTrackOverlay);
            }
        }
    }

    /**
     * True only for the final count, because the counts never exceed size.
     */
    private static boolean isCountAtLeast(int size, Long count) {
        return count >= size;
    }

    /**
     * Last stream step before drawOrderTrackDelayed: stores the track as trackOverride and fills
     * in balanced positions if the track has none.
     */
    private void setOrderTrackAndRedraw(MapTrack orderTrack, Long currentPosition) {
        trackOverride = orderTrack;
        MapGeoPosition[] track = getActiveTrackPositions(orderTrack);
        if (track == null || track.length == 0) {
            setBalancedTrack(orderTrack);
        }
    }

    /**
     * Replaces the animation segments with one polyline and allows the next animation.
     */
    private void drawOrderTrackDelayed(MapTrack track, Long currentPosition) {
        balancedTrackAllowed = true;
        drawRouteTrack(track);
        clearRouteTrackMarkers();
    }

    /**
     * Turns a pixel distance into meters with the ground resolution at the position's latitude and
     * the current zoom, truncates the result to int, and converts that to degrees. Gives 0 when
     * the distance is 0 or the map or position is missing. Example: 300 px at 2.39 m/px is 716 m.
     */
    private double getLatitudeOffset(MapGeoPosition currentPosition, int screenDelta) {
        if (mapView != null && currentPosition != null && screenDelta != 0) {
            return MapPixelUtils.pixelsToDegrees((int) (screenDelta
                            * TileSystem.GroundResolution(currentPosition.getLatitude(), mapView.getZoomLevelDouble())),
                    currentPosition.getLatitude());
        }
        return 0.0;
    }

    /**
     * Same slot rule as addOrderTrackSegment; the segment is tracked in balancedTrackSegments.
     */
    private void addBalancedSegment(int index, Polyline[] finalPositions, Long currentSegment) {
        Polyline trackSegment = finalPositions[index - currentSegment.intValue()];
        if (trackSegment != null && mapView.getOverlayManager() != null) {
            mapView.getOverlayManager().add(1, trackSegment);
            mapView.invalidate();
            balancedTrackSegments.add(trackSegment);
        }
    }

    /**
     * From API 29, an "osmdroid" folder under the app's cache directory is used, created when
     * missing; null if creation fails. Below API 29, the directory osmdroid has configured is
     * returned.
     */
    private File getTileCacheDir() {
        if (Build.VERSION.SDK_INT >= 29) {
            File tilesCache = new File(getContext().getCacheDir(), "osmdroid");
            return (tilesCache.exists() || tilesCache.mkdir()) ? tilesCache : null;
        } else {
            return Configuration.getInstance().getOsmdroidTileCache();
        }
    }

    /**
     * Centered, non-clickable icon overlay at the position; null before the map exists.
     */
    private IconOverlay createPositionMarker(Drawable icon, GeoPoint position) {
        if (mapView != null) {
            IconOverlay iconOverlay = new IconOverlay(mapView);
            iconOverlay.setOnMarkerClickListener(null);
            iconOverlay.setVisible(true);
            iconOverlay.setIcon(icon);
            iconOverlay.setPosition(position);
            iconOverlay.setAnchor(0.5F, 0.5F);
            return iconOverlay;
        }
        return null;
    }

    /**
     * Closes one round of the balanced loop by clearing its segments, then starts the next round
     * through drawTrackInSegments.
     */
    private void redrawOrderTrack(MapTrack track, Long currentPosition) {
        trackOverride = track;
        clearBalancedSegments();
        MapGeoPosition[] positions = getActiveTrackPositions(track);
        if (positions == null || positions.length == 0) {
            setBalancedTrack(track);
        }
        drawTrackInSegments(track);
    }

    /**
     * The id is the data type as text, which removeStaleMarkers and findMarkerForData parse back.
     * Data without a type gets no id and no click listener, and both lookups skip it. Clicks on an
     * enabled marker emit the data on addressSubject and are consumed. Returns null when mapView
     * or its repository is missing, or on any error.
     */
    private Marker createMarkerForData(MapMarker mapMarker) {
        if (mapMarker != null) {
            try {
                if (mapView != null && mapView.getRepository() != null) {
                    final Marker marker = new Marker(mapView);
                    marker.setOnMarkerClickListener(null);
                    marker.setVisible(true);
                    if (mapMarker.getType() != null) {
                        marker.setId(mapMarker.getType().toString());
                        marker.setOnMarkerClickListener((clickedMarker, clickedMapView) -> {
                            if (marker.isEnabled()) {
                                addressSubject.onNext(mapMarker);
                            }
                            return true;
                        });
                    }

                    marker.setIcon(createMarkerDrawable(mapMarker));
                    // Anchor: the current position marker by its bottom center, special crew
                    // markers at three quarters of their height, and all others by their center.
                    if (isCurrentPositionMarker(mapMarker)) {
                        marker.setAnchor(0.5F, 1.0F);
                    } else if (!isSpecialCrewMarker(mapMarker)) {
                        marker.setAnchor(0.5F, 0.5F);
                    } else {
                        marker.setAnchor(0.5F, 0.75F);
                    }

                    return marker;
                }
            } catch (Throwable t) {
                ErrorReporter.getInstance().report(t);
            }
        }
        return null;
    }

    /**
     * Nothing happens here; the balanced-loop stream does its work in doOnNext, and this
     * subscriber only starts it.
     */
    private static void onTick(Long currentTick) {
    }

    /**
     * Renders the crew marker view, built with the marker's hide state, into a bitmap.
     * removeStaleMarkers removes a marker when that state changes, so the icon is built again.
     */
    private Drawable createMarkerDrawable(MapMarker mapMarker) {
        Bitmap bitmap = BitmapUtils.fromView(createCrewMarkerView(mapMarker, shouldHideMarker(mapMarker)));
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Per-frame update. The begin key point's LatLng is overwritten with the frame position and
     * stored as the current point, so an interrupted move can resume from where the marker is
     * drawn. The data position, the assigned crew location and the Marker move with it.
     */
    private void updateAnimation(KeyPoint prevKeyPoint, MapMarker mapMarker, Marker marker, ValueAnimator animation) {
        if (animation.getAnimatedValue() instanceof LatLng) {
            final LatLng latLng = (LatLng) animation.getAnimatedValue();
            if (latLng != null) {
                if (prevKeyPoint != null) {
                    prevKeyPoint.setLatLng(latLng);
                }
                if (mapMarker != null) {
                    mapMarker.setCurrentPoint(prevKeyPoint);
                    if (prevKeyPoint != null && prevKeyPoint.getLatLng() != null) {
                        mapMarker.setPosition(prevKeyPoint.getLatLng());
                    }
                }
                updateAssignedCrewLocation(latLng.latitude, latLng.longitude);
                if (setMarkerPosition(marker, new GeoPoint(latLng.latitude, latLng.longitude))) {
                    mapView.invalidate();
                }
            }
        }
    }

    /**
     * Stops the moving-track stream and allows the next one; segments already added stay until
     * clearOrderTrack removes them.
     */
    private void cancelOrderTrackTask() {
        if (balancedTrackSubscription != null) {
            balancedTrackSubscription.dispose();
            balancedTrackSubscription = null;
        }
        balancedTrackAllowed = true;
    }

    /**
     * Runs 500 ms after initMapView. Placeholders go in before anything inserts at a fixed index.
     * The map is centered, its tiles set up and its zoom limits applied before the listeners are
     * attached, and listener.onMapReady comes last, once all of that is done.
     */
    private void setupMap() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_osm, this, true);
        mapView = findViewById(R.id.osm_map_view);
        mapView.setMultiTouchControls(true);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        addPlaceholderOverlays();
        centerOnCurrentLocation();
        configureMapView(mapView);
        applyZoomLimits();
        addMapListener();
        initRotationSensor();
        initGestureDetector();
        onVisibilityUpdated();
        super.initMapView();

        if (listener != null) {
            listener.onMapReady();
        }
    }

    /**
     * Stops the balanced loop and sets pinVisible back to true, which lets updateTrack start a new
     * loop.
     */
    private void cancelBalancedTrackTask() {
        if (routeSubscription != null) {
            routeSubscription.dispose();
            routeSubscription = null;
        }
        pinVisible = true;
    }

    /**
     * Target of the timers from scheduleMarkerUpdate.
     */
    private void animateMarkerNow(Marker finalMarker) {
        animateMarker(finalMarker);
    }

    /**
     * Puts the camera back on centerLatLng when the map center has drifted from it.
     */
    private void checkCenterPosition() {
        if (mapView != null) {
            MapGeoPosition realCreationPoint = new MapGeoPosition();
            MapGeoPosition creationPoint = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);

            realCreationPoint.setLatitude(mapView.getMapCenter().getLatitude());
            realCreationPoint.setLongitude(mapView.getMapCenter().getLongitude());

            if (!realCreationPoint.approximatelyEquals(creationPoint)) {
                // Pin correction is switched off for this one move, so moveCamera centers on the
                // exact point; the earlier setting is then restored.
                boolean oldCall = shouldUseCoordinatesCorrection;
                shouldUseCoordinatesCorrection = false;
                moveCamera(creationPoint, true);
                shouldUseCoordinatesCorrection = oldCall;
            }
        }
    }

    /**
     * Reopens moveCamera once the zoomToPosition animation has had its 750 ms.
     */
    private void enableCameraFollow() {
        cameraReady = true;
    }

    /**
     * Animated version of centerMapOnPin that keeps the current zoom.
     */
    private void animateCenterToPin() {
        if (mapView != null) {
            MapGeoPosition position = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
            setCameraPosition(position);
            GeoPoint centerPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
            mapView.getController().animateTo(centerPoint);
        }
    }

    /**
     * Each frame grows the circle radius by 2 px from its starting 10 px and rebuilds its icon at
     * that size in the animated color, at 75% opacity.
     */
    private void onPulseUpdate(IconOverlay iconOverlay, ValueAnimator animation) {
        int color = (Integer) animation.getAnimatedValue();
        iconOverlay.setRadius(iconOverlay.getRadius() + 2);
        iconOverlay.setIcon(createPositionMarkerBitmap(color, iconOverlay.getRadius()));
        iconOverlay.setAlpha(0.75F);
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * Called when a pinch ends, so the next pinch takes a fresh base span and anchor.
     */
    private void resetZoomGesture() {
        lastGestureValue = -1.0F;
        lastLatLng = null;
    }

    /**
     * One tick of the double-tap zoom. The zoom rises by 0.02 per tick while it is below both
     * 1.125 times the starting zoom and 0.02 short of the target. Example: from 15 with a target
     * of 18, the cap is 16.875, reached after about 94 ticks, roughly 470 ms plus the 100 ms start
     * delay. When the loop stops, cameraReady is set back to true.
     */
    private void zoomStep(float zoom, LatLng searchCenterLatlng, boolean needUseAnimation, Long tick) {
        if (mapView != null && mapView.getZoomLevelDouble() < zoomBeforeAnimation * 1.125
                && mapView.getZoomLevelDouble() + 0.02f < zoom
        ) {
            // The center for this step is computed at the current zoom plus 0.01, between the old
            // zoom and the new one.
            double zoomNew = (float) mapView.getZoomLevelDouble() + 0.01f;
            MapGeoPosition finalPoint;
            MapGeoPosition candidatePoint = new MapGeoPosition();
            candidatePoint.setLatitude(searchCenterLatlng.latitude);
            candidatePoint.setLongitude(searchCenterLatlng.longitude);
            if (needUseAnimation) {
                finalPoint = getPinPositionForTouch(candidatePoint, (float) zoomNew - 0.0027F);
            } else {
                finalPoint = offsetForPin(candidatePoint, zoomNew - 0.0027F, false);
            }
            GeoPoint centerPoint = new GeoPoint(finalPoint.getLatitude(), finalPoint.getLongitude());
            double nextZoom = (mapView.getZoomLevelDouble() + 0.02f);
            mapView.getController().setCenter(centerPoint);
            mapView.getController().setZoom((float) Math.min(nextZoom, zoom));
        } else {
            if (mapView != null) {
                zoomDisposable.dispose();
                cameraReady = true;
            }
        }
    }

    /**
     * Ignored until cameraReady is true, and for a null position or one without coordinates.
     */
    @Override
    public void moveCamera(MapGeoPosition geoPosition, boolean needAnimate) {
        if (!cameraReady || mapView == null || geoPosition == null || !geoPosition.withCoordinates()) {
            return;
        }
        // In CREATE_ORDER, animation is used only while the map is visible.
        if (displayType == MapFragment.DisplayType.CREATE_ORDER) {
            needAnimate &= mapVisible;
        }
        GeoPoint centerPoint;
        // Pin correction applies except in RIPPLE_ANIMATION and
        // DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS, where the position itself becomes the center.
        if (shouldUseCoordinatesCorrection
                && markersDisplayingType != MarkersDisplayingType.RIPPLE_ANIMATION
                && markersDisplayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
        ) {
            MapGeoPosition mapGeoPosition = offsetForPin(geoPosition, mapView.getZoomLevelDouble(), false);
            centerPoint = new GeoPoint(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
        } else {
            centerPoint = new GeoPoint(geoPosition.getLatitude(), geoPosition.getLongitude());
        }

        if (needAnimate) {
            mapView.getController().animateTo(centerPoint);
        } else {
            mapView.getController().setCenter(centerPoint);
        }
    }

    /**
     * Setup is posted 500 ms later; until setupMap runs, mapView is null.
     */
    @Override
    public void initMapView() {
        new Handler().postDelayed(this::setupMap, 500L);
    }

    /**
     * Applies a new marker list to the map: removes stale markers, syncs the order tracks, then
     * updates or creates each marker and draws each track.
     */
    @Override
    protected void showMarkers(List markers, boolean shouldReset) {
        ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS", "--------------");
        // A null list or a reset removes all markers and tracks first.
        if (markers == null || shouldReset) {
            releaseMap(true);
        }
        if (mapView == null || markers == null) {
            return;
        }
        StringBuilder addedMarkersCollector = new StringBuilder();
        StringBuilder updatedMarkerCollector = new StringBuilder();
        removeStaleMarkers(markers);
        syncOrderOverlays();
        // Sorting with the crew comparator sets the order in which new markers are added and their
        // animations staggered.
        Collections.sort(markers, CrewMarkerFactory.getCrewComparator());
        int addedMarkersCounter = 0;
        Calendar lastMarkerPointTime = null;
        int updatedMarkerCounter = 0;
        for (MapMarker mapMarker : (List<MapMarker>) markers) {

            if (mapMarker != null) {
                if (mapMarker.isMarker()) {
                    Marker finalMarker = findMarkerForData(mapMarker);
                    // Existing crew markers get their alpha refreshed before the update branch
                    // below.
                    if (finalMarker != null && mapMarker.getType() > 0) {
                        finalMarker.setAlpha(getMarkerAlpha(mapMarker));
                    }
                    if (finalMarker == null) {
                        finalMarker = createMarkerForData(mapMarker);
                        // A fresh negative-type marker still at 0,0 is placed at its current key
                        // point if it has one, otherwise at its data position.
                        if (finalMarker != null && (mapMarker.getType() < 0) && finalMarker.getPosition() != null && finalMarker.getPosition().getLatitude() == 0 && finalMarker.getPosition().getLongitude() == 0) {
                            if (mapMarker.getPosition() != null) {
                                GeoPoint position = new GeoPoint(mapMarker.getPosition().latitude, mapMarker.getPosition().longitude);
                                if (mapMarker.getCurrentPoint() != null && mapMarker.getCurrentPoint().getLatLng() != null) {
                                    position = new GeoPoint(mapMarker.getCurrentPoint().getLatLng().latitude, mapMarker.getCurrentPoint().getLatLng().longitude);
                                }
                                finalMarker.setPosition(position);
                            }
                        }
                        if (finalMarker == null) {
                            continue;
                        }
                        List overlays = mapView.getOverlayManager();

                        if (overlays != null) {
                            overlays.add(5, finalMarker);
                        }

                        markerKeyPoints.put(finalMarker, mapMarker);

                        if (mapMarker.getType() > 0) {
                            finalMarker.setAlpha(getMarkerAlpha(mapMarker));
                        }

                        // Staggering of new markers: the first starts at once, and each later one
                        // waits for the gap between its first key point time and that of the
                        // previous new marker, with negative gaps treated as 0. Example: first key
                        // points at t and t + 1500 ms start 1500 ms apart. A first marker with an
                        // empty queue leaves the next one starting at once too.
                        if (lastMarkerPointTime == null) {
                            scheduleMarkerUpdate(finalMarker, 0L);
                            if (mapMarker.getType() == 1) {
                                ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 0");
                            }
                            KeyPoint firstPoint = mapMarker.getKeyPoints().peek();
                            if (firstPoint != null) {
                                lastMarkerPointTime = firstPoint.getTimeInCalendarFormat();
                            }
                        } else {
                            KeyPoint firstPoint = mapMarker.getKeyPoints().peek();
                            if (firstPoint != null) {
                                Calendar firstPointTime = firstPoint.getTimeInCalendarFormat();
                                long delta = firstPointTime.getTimeInMillis() - lastMarkerPointTime.getTimeInMillis();
                                if (mapMarker.getType() == 1) {
                                    ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 1");
                                }
                                scheduleMarkerUpdate(finalMarker, Math.max(delta, 0L));
                                lastMarkerPointTime = firstPointTime;
                            }
                        }

                        addedMarkersCollector.append(finalMarker.getId());
                        addedMarkersCollector.append(",");
                        addedMarkersCounter++;

                    } else {
                        // An existing marker takes over the new key points, and its animation is
                        // started again from them.
                        updateMarkerData(finalMarker, mapMarker);
                        if (mapMarker.getType() == 1) {
                            ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 2");
                        }
                        animateMarker(finalMarker);

                        updatedMarkerCollector.append(finalMarker.getId());
                        updatedMarkerCollector.append(",");
                        updatedMarkerCounter++;
                    }
                } else {
                    // Entries that are tracks and not markers are drawn according to their type.
                    if (!mapMarker.isMarker() && mapMarker instanceof MapTrack) {
                        drawTrackByType((MapTrack) mapMarker);
                    }
                }
            }
        }

        ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS", String.format(
                Locale.US,
                "Markers added (%1$d): %2$s",
                addedMarkersCounter,
                OverlayIdLogger.formatIdList(addedMarkersCollector.toString())));
        ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS", String.format(
                Locale.US,
                "Markers updated (%1$d): %2$s",
                updatedMarkerCounter,
                OverlayIdLogger.formatIdList(updatedMarkerCollector.toString())));

        if (mapView.getOverlays() != null) {
            ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS", String.format(
                    Locale.US,
                    "Overlay list size %1$d elements",
                    mapView.getOverlays().size()));
        }

        // The overlay ids are collected first because that also refreshes the marker count
        String overlayIds = OverlayIdLogger.describeOverlays(mapView);
        ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS", String.format(
                Locale.US,
                "Markers in overlay list (%1$d): %2$s",
                OverlayIdLogger.getCount(),
                overlayIds));
    }

    /**
     * Fits the map to a list of positions, centered on point. Positions beyond the Web Mercator
     * latitude limit of about 85.05 degrees or beyond 180 degrees of longitude are left out.
     * Skipped while isTouchedAndNotEmpty holds; errors are reported.
     */
    @Override
    protected void drawTrackWithMarkers(MapGeoPosition point, List positions) {
        if (mapView == null || isTouchedAndNotEmpty()) {
            return;
        }

        try {
            ArrayList<GeoPoint> geoPoints = new ArrayList<>();
            for (MapGeoPosition position : (List<MapGeoPosition>) positions) {
                double lat = position.getLatitude();
                double lon = position.getLongitude();
                if (lat >= -85.05112877980658 && lat <= 85.05112877980658
                        && lon <= 180.0 && lon >= -180.0) {
                    geoPoints.add(position.getOmsGeoPoint());
                }
            }

            BoundingBox bounds = BoundingBox.fromGeoPoints(geoPoints);
            mapView.getController().setCenter(point.getOmsGeoPoint());
            mapView.getController().zoomToSpan(bounds.getLatitudeSpan(), bounds.getLongitudeSpan());
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * Cancels a running double-tap zoom without setting cameraReady back.
     */
    public void stopZoomAnimation() {
        if (zoomDisposable != null && !zoomDisposable.isDisposed()) {
            zoomDisposable.dispose();
        }
    }

    /**
     * Fits the camera to a point set unless the user has interacted. Nothing moves when all points
     * are already visible.
     */
    @Override
    protected void drawTrack(MapGeoPosition startPoint, MapGeoPosition[] finalPoints) {
        if (isTouchedAndNotEmpty()) return;

        // centerLatLng is updated even when the method returns early below.
        centerLatLng = DistanceCalculator.getCenter(finalPoints);

        if (mapView != null && startPoint != null && !userInteracted2) {

            LatLng north = DistanceCalculator.findExtreme(finalPoints, DistanceCalculator.Direction.NORTH);
            LatLng south = DistanceCalculator.findExtreme(finalPoints, DistanceCalculator.Direction.SOUTH);
            LatLng east = DistanceCalculator.findExtreme(finalPoints, DistanceCalculator.Direction.EAST);
            LatLng west = DistanceCalculator.findExtreme(finalPoints, DistanceCalculator.Direction.WEST);

            if (north != null && south != null && east != null && west != null) {
                if (areAllPointsVisible(finalPoints)) {
                    return;
                }
                int targetZoom = computeZoomLevel(north, south, east, west);
                // Both index fields take the direction: -1 means zoom in, 1 means zoom out and 0
                // means the route fits.
                expectedRouteIndex = targetZoom;
                currentRouteIndex = targetZoom;

                // A non-zero direction starts the step loop; 0 only re-centers, with the
                // bottom-padding correction from setCameraPosition.
                if (targetZoom != 0) {
                    animateZoomToBounds(north, south, east, west);
                } else {
                    if (centerLatLng != null) {
                        MapGeoPosition centerPosition = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        setCameraPosition(centerPosition);
                        GeoPoint centerPoint = new GeoPoint(centerPosition.getLatitude(), centerPosition.getLongitude());
                        mapView.getController().setCenter(centerPoint);
                    }
                    ErrorReporter.getInstance().debug(OsmMapView.class, "MAP_ZOOM", "zoom ok");
                    needCheckAllPointsVisible = false;
                }
            }
        }
    }

    public void onPause() {
    }

    /**
     * Sends a track to the draw method for its type; unknown types are ignored. Type -104 is
     * animated through drawMovingTrack except in the three history displays, where it is drawn at
     * once.
     */
    public void drawTrackByType(MapTrack track) {
        if (track != null) {
            switch (track.getType()) {
                case -113:
                    drawArrivalTrack(track);
                    break;
                case -112:
                    drawArrivalTrackBackground(track);
                    break;
                case -111:
                    drawCombinedTrack(track);
                    break;
                case -109:
                    drawSourceRoute(track);
                    break;
                case -107:
                    updateTrack(track);
                    break;
                case -106:
                    drawReleasePointTrack(track);
                    break;
                case -104:
                    if (markersDisplayingType != MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY
                            && markersDisplayingType != MarkersDisplayingType.ORDERS_HISTORY
                            && markersDisplayingType != MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                        drawMovingTrack(track);
                        break;
                    }
                    drawRouteTrack(track);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean isMapReady() {
        return mapView != null;
    }

    /**
     * The markers are drawn again from the state (the crews just loaded among them), then
     * osmdroid redraws; tiles come from its cache.
     */
    @Override
    public void refreshMap() {
        if (mapView != null) {
            updateMarkersForState();
            mapView.invalidate();
        }
    }

    /**
     * Nothing to prepare: osmdroid animates each camera move itself (MapController.animateTo).
     */
    @Override
    public void startAnimation() {
    }

    public void onResume() {
    }

    /**
     * Takes each pulse circle off the map and empties routeMarkers.
     */
    @Override
    protected void updateMapLayers() {
        if (mapView != null && !routeMarkers.isEmpty()) {
            for (Marker anchorRouteMarker : routeMarkers) {
                if (anchorRouteMarker != null && mapView.getOverlayManager() != null) {
                    mapView.getOverlayManager().remove(anchorRouteMarker);
                }
            }
        }
        routeMarkers.clear();
    }

    /**
     * Pulses a circle for 6 s, moving its color from trackColor to trackColorLight while
     * onPulseUpdate grows it. Whether it ends or is cancelled, the circle leaves routeMarkers and
     * the map. With no icon, no animation runs and the circle stays.
     */
    public void animateMarkerFade(IconOverlay iconOverlay) {
        Drawable drawable = iconOverlay.getIcon();
        iconOverlay.setRadius(10);
        if (drawable != null) {
            ValueAnimator anim = new ValueAnimator();
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setIntValues(trackColor, trackColorLight);
            anim.setEvaluator(colorEvaluator);
            anim.addUpdateListener(animation -> onPulseUpdate(iconOverlay, animation));
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    routeMarkers.remove(iconOverlay);
                    if (mapView != null && mapView.getOverlayManager() != null) {
                        mapView.getOverlayManager().remove(iconOverlay);
                    }
                    invalidate();
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    routeMarkers.remove(iconOverlay);
                    if (mapView != null && mapView.getOverlayManager() != null) {
                        mapView.getOverlayManager().remove(iconOverlay);
                    }
                    invalidate();
                    super.onAnimationEnd(animation);
                }
            });
            anim.setDuration(6000L);
            anim.start();
        }
    }

    /**
     * With removeOverlays set, each Marker in markerKeyPoints leaves the map and the map is
     * cleared. Every track is then removed and its stored field cleared, and the balanced loop is
     * stopped, so the draw methods start fresh.
     */
    @Override
    public void releaseMap(boolean removeOverlays) {
        if (mapView != null) {
            List<Overlay> overlays = mapView.getOverlays();
            if (removeOverlays) {
                Set<Marker> markers = markerKeyPoints.keySet();
                for (Marker marker : markers) {
                    if (overlays != null && marker != null) {
                        overlays.remove(marker);
                    }
                }
                markerKeyPoints.clear();
            }

            if (overlays != null) {
                if (orderTrackOverlay != null) {
                    overlays.remove(orderTrackOverlay);
                    orderTrackOverlay = null;
                }
                if (releasePointOverlay != null) {
                    overlays.remove(releasePointOverlay);
                    releasePointOverlay = null;
                }
                if (sourceAddressOverlay != null) {
                    overlays.remove(sourceAddressOverlay);
                    sourceAddressOverlay = null;
                }
            }
            trackDirect = null;
            releasePointTrack = null;
            trackSuggested = null;
            clearBalancedSegments();
            cancelBalancedTrackTask();
            removeSourceRoute();
            removeCombinedTrack();
            removeArrivalTrack();
            mapView.invalidate();
            ErrorReporter.getInstance().debug(OsmMapView.class, "MARKERS", "All markers removed");
        }
    }

    /**
     * Sets the zoom to the MapSettings max zoom without moving the center.
     */
    @Override
    public void clearRoute() {
        if (mapView != null) {
            float maxZoom = MapSettings.getInstance().getMaxZoom();
            mapView.getController().setZoom(maxZoom);
        }
    }

    /**
     * Moves a position by the pixel gap between the view's middle and the pin's top margin,
     * converted to meters with the ground resolution, then to degrees. isDynamic false subtracts
     * the shift, giving the camera center that puts the point under the pin; true adds it, giving
     * the point under the pin from the center. Example: height 2000 and margin 400 give 600 px,
     * about 1433 m at 2.39 m/px.
     */
    protected MapGeoPosition offsetForPin(MapGeoPosition geoPosition, double zoom, boolean isDynamic) {
        double metersPixel = TileSystem.GroundResolution(geoPosition.getLatitude(), zoom);
        int adjustedPadding = getPinViewTopMarginPx();

        int screenDelta = (int) ((getHeight() / 2 - adjustedPadding) * metersPixel);
        double deltaLatitude = MapPixelUtils.pixelsToDegrees(screenDelta, geoPosition.getLatitude());

        final MapGeoPosition finalCandidatePosition = new MapGeoPosition();
        finalCandidatePosition.setLongitude(geoPosition.getLongitude());
        finalCandidatePosition.setLatitude(geoPosition.getLatitude() - (isDynamic ? -deltaLatitude : deltaLatitude));
        return finalCandidatePosition;
    }

    /**
     * Bus types stay fully opaque. Otherwise the faded value is 0.5 on the GOOGLE provider and
     * 0.65 elsewhere. The assigned crew in the ordered state fades only while its track is lost,
     * selected or pinned markers stay opaque, and all others fade.
     */
    protected float getMarkerAlpha(MapMarker currentMarker) {
        if (!isNotBusType()) {
            return 1.0f;
        }

        float fadeFactor = mapType == MapSettings.MapProvider.GOOGLE ? 0.5F : 0.65F;

        if (isOrderedCrewState() && isAssignedCrewMarker(currentMarker)) {
            return OrderController.getInstance().isCrewTrackLost() ? fadeFactor : 1F;
        } else if (isSelectedCrewId(currentMarker.getType()) || currentMarker.isPinned()) {
            return 1F;
        } else {
            return fadeFactor;
        }
    }

    /**
     * Visible adds the four quadrant polygons at index 0, only while polygons is empty, so
     * repeated calls do not stack them. Hidden removes them and empties the list.
     */
    @Override
    public void updateRouteVisibility(boolean isVisible) {
        if (mapView != null) {
            if (isVisible) {
                if (polygons.isEmpty()) {
                    mapView.getOverlayManager().add(0, addPolygon(new BoundingBox(85.0, 0.0, 0.0, 180.0)));
                    mapView.getOverlayManager().add(0, addPolygon(new BoundingBox(0.0, 0.0, -85.0, 180.0)));
                    mapView.getOverlayManager().add(0, addPolygon(new BoundingBox(85.0, -180.0, 0.0, 0.0)));
                    mapView.getOverlayManager().add(0, addPolygon(new BoundingBox(0.0, -180.0, -85.0, 0.0)));
                    mapView.invalidate();
                }
            } else {
                if (!polygons.isEmpty()) {
                    List<Overlay> overlays = mapView.getOverlays();
                    if (overlays != null) {
                        for (Polygon polygon : polygons) {
                            if (polygon != null) {
                                overlays.remove(polygon);
                            }
                        }
                        polygons.clear();
                    }
                }
            }
        }
    }

    /**
     * Moves the position by the meter distance between the view center and the touch midpoint at
     * the given zoom, on each axis, converted to degrees. The position is returned unchanged when
     * no touch is stored. Example: a touch 100 px above center at 2.39 m/px shifts the latitude by
     * 239 m.
     */
    protected MapGeoPosition getPinPositionForTouch(MapGeoPosition geoPosition, float zoom) {
        Point touchedEventMiddlePoint = getTouchEventMiddlePoint();
        if (touchedEventMiddlePoint != null) {
            double metersPixel = TileSystem.GroundResolution(geoPosition.getLatitude(), zoom);
            int y = touchedEventMiddlePoint.y;
            int x = touchedEventMiddlePoint.x;
            int screenDeltaY = (int) ((getHeight() / 2 - y) * metersPixel);
            int screenDeltaX = (int) ((getWidth() / 2 - x) * metersPixel);
            double deltaLatitude = MapPixelUtils.pixelsToDegrees(screenDeltaY, geoPosition.getLatitude());
            double deltaLongitude = MapPixelUtils.pixelsToDegrees(screenDeltaX, geoPosition.getLongitude());
            final MapGeoPosition finalGeoPosition = new MapGeoPosition();
            finalGeoPosition.setLongitude(geoPosition.getLongitude() + deltaLongitude);
            finalGeoPosition.setLatitude(geoPosition.getLatitude() - deltaLatitude);
            return finalGeoPosition;

        } else {
            return geoPosition;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Uses osmdroid's default tile source and inverts the tile colors when DeviceUtils reports
     * support for the overlay preset.
     */
    protected void configureMapView(MapView mapView) {
        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        if (DeviceUtils.isOverlayPresetSupported()) {
            mapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
        }

        configureTiles();
    }

    /**
     * Example: height 2000 and bottomPadding 600 give 1000 - 700 = -300; the result is about minus
     * half of bottomPadding.
     */
    protected int getCorrectedRouteCenter() {
        int fullHeight = getHeight();
        return fullHeight / 2 - (fullHeight - bottomPadding) / 2;
    }

    /**
     * Point under the pin when pin correction is on, otherwise the map center; null before the map
     * exists.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        MapGeoPosition currentPositionTemp = new MapGeoPosition();
        if (mapView != null) {
            if (shouldUseCoordinatesCorrection) {
                currentPositionTemp.setLatitude(mapView.getMapCenter().getLatitude());
                currentPositionTemp.setLongitude(mapView.getMapCenter().getLongitude());
                return offsetForPin(currentPositionTemp, mapView.getZoomLevelDouble(), true);
            } else {
                currentPositionTemp.setLatitude(mapView.getMapCenter().getLatitude());
                currentPositionTemp.setLongitude(mapView.getMapCenter().getLongitude());
                return currentPositionTemp;
            }
        }
        return null;
    }

    /**
     * -1 before the map exists.
     */
    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            return (float) mapView.getZoomLevelDouble();
        } else {
            return -1;
        }
    }

    /**
     * Map position under the touch midpoint; null without a touch or a map.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        Point touchedEventMiddlePoint = getTouchEventMiddlePoint();
        if (mapView != null && touchedEventMiddlePoint != null) {
            IGeoPoint point = mapView.getProjection().fromPixels(touchedEventMiddlePoint.x, touchedEventMiddlePoint.y);
            if (point != null) {
                return new LatLng(point.getLatitude(), point.getLongitude());
            }
        }
        return null;
    }

    /**
     * Unlike getCurrentPosition, the pin offset is applied whatever the correction setting.
     */
    @Override
    protected MapGeoPosition getPinPosition() {
        if (mapView != null) {
            IGeoPoint mapCentre = mapView.getMapCenter();
            MapGeoPosition pinPoint = new MapGeoPosition(mapCentre.getLatitude(), mapCentre.getLongitude());

            return offsetForPin(pinPoint, mapView.getZoomLevelDouble(), true);
        }
        return null;
    }

    /**
     * A true result makes the crew marker view be built in its hidden form.
     */
    protected boolean shouldHideMarker(MapMarker currentMarker) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (currentMarker != null && mapView != null) {

            if (currentMarker.getType() > 0 && order != null && order.getTrack() != null && order.getTrack().length > 1) {
                if (markersDisplayingType != null && markersDisplayingType == MarkersDisplayingType.RIPPLE_ANIMATION) {
                    if (mapView != null) {
                        // Crews in RIPPLE_ANIMATION, with an order track of more than one point,
                        // hide below zoom 14. The zoom is truncated first, so 13.9 counts as 13.
                        return (int) mapView.getZoomLevelDouble() < 14.0F;
                    }
                }
            }
            // Departure, stop and destination markers always hide in ORDERS_HISTORY_DETAIL.
            if ((currentMarker.getType() == MapMarker.ID_DEPARTURE || currentMarker.getType() == MapMarker.ID_STOP || currentMarker.getType() == MapMarker.ID_DESTINATION)
                    && markersDisplayingType == MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places a pulsing circle at the active order's departure address, at index 4.
     */
    @Override
    protected void updateCrewPositions() {
        if (mapView != null) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if (order != null) {
                AddressAfterCreating address = order.getDepartureAddress();
                // An address without coordinates is copied and given the map center, so the
                // order's own address object is not changed.
                if (address != null && !address.withCoordinates()) {
                    address = AddressAfterCreating.copyFrom(address);
                    setAddressToMapCenter(address);
                }
                if (address != null && address.withCoordinates()) {
                    lastPosition = new MapGeoPosition(address.getLatitude(), address.getLongitude());
                    GeoPoint startPoint = new GeoPoint(address.getLatitude(), address.getLongitude());
                    // Measured on the first call only, while the value is still 0.
                    if (screenWidthInMeters == 0) {
                        screenWidthInMeters = (int) getScreenWidthInMeters();
                    }
                    IconOverlay circle = createPositionMarker(createPositionMarkerBitmap(trackColor, 10), startPoint);
                    routeMarkers.add(circle);
                    if (mapView.getOverlayManager() != null) {
                        mapView.getOverlayManager().add(4, circle);
                    }
                    mapView.invalidate();

                    if (circle != null) {
                        animateMarkerFade(circle);
                    }
                }
            }
        }
    }

    /**
     * Fits a route by zooming in steps of 0.1 every 2 ms, recentering on centerLatLng at each
     * step, until computeZoomLevel returns 0 or a zoom limit is reached. Example: going from zoom
     * 12 down to 11 takes 10 steps. If the user interacts, the loop ends and the map animates to
     * the pin.
     */
    public void animateZoomToBounds(LatLng north, LatLng south, LatLng east, LatLng west) {
        userMovingMap = true;
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isMapReady() && !userInteracted2) {
                    if (mapView != null) {
                        currentZoom = mapView.getZoomLevelDouble();
                        final double maxZoom = getMaxZoomLevel();
                        final double minZoom = getMinZoomLevel();

                        // A step is taken only while the zoom is inside the limits in the needed
                        // direction.
                        if (expectedRouteIndex == -1 && currentZoom < maxZoom) {
                            currentZoom += 0.1f;
                        } else if (expectedRouteIndex == 1 && currentZoom > minZoom) {
                            currentZoom -= 0.1f;
                        }

                        if (centerLatLng != null) {
                            centerMapOnPin();
                            // The direction is recomputed after each step, because the projection
                            // changed.
                            if (!(currentZoom >= maxZoom) && !(currentZoom <= minZoom)) {
                                // Recalculate the direction after each step until the route fits
                                expectedRouteIndex = computeZoomLevel(north, south, east, west);
                                if (expectedRouteIndex != 0) {
                                    handler.postDelayed(this, 2L);
                                    return;
                                }
                            }
                            onZoomStep(handler, this, true);
                            return;
                        }
                        onZoomStep(handler, this, false);
                        return;
                    }
                }
                if (mapView != null) {
                    onZoomStep(handler, this, true);
                    animateCenterToPin();
                }
            }
        });
    }

    /**
     * needAnimate starts from the default zoom, otherwise from the current zoom. Above 13, the
     * slow zoom-out loop starts unless the user has interacted; at 13 or below, the camera simply
     * moves to the position.
     */
    @Override
    public void showDepartureAddress(MapGeoPosition position, boolean needAnimate) {
        if (mapView != null) {
            if (needAnimate) {
                currentZoom = MapSettings.getInstance().getDefaultZoom();
            } else {
                currentZoom = (float) mapView.getZoomLevelDouble();
            }
            if (currentZoom > 13) {
                if (isNotInteracted()) {
                    userMovingMap = true;
                    startZoomOutLoop(position);
                }
            } else {
                moveCamera(position, true);
            }
        }
    }

    /**
     * Removes markers and tracks, stops both track animations, then detaches listeners and the
     * tile cache before the superclass cleanup.
     */
    @Override
    public void cleanup() {
        releaseMap(true);
        clearBalancedSegments();
        removeSourceRoute();
        cancelBalancedTrackTask();
        cancelOrderTrackTask();
        clearOrderTrack();
        detachMapListeners();
        super.cleanup();
    }

    /**
     * Turns off DPI scaling of tiles, empties the tile memory cache and its protected tile
     * computers, and sets it to stressed-memory mode without automatic capacity growth.
     */
    protected void configureTiles() {
        if (mapView != null) {
            mapView.setTilesScaledToDpi(false);
            mapView.getTileProvider().getTileCache().getProtectedTileComputers().clear();
            mapView.getTileProvider().clearTileCache();
            mapView.getTileProvider().getTileCache().setAutoEnsureCapacity(false);
            mapView.getTileProvider().getTileCache().setStressedMemory(true);
        }
    }

    /**
     * Stops a camera animation where it is, without jumping to its target.
     */
    public void cancelFollow() {
        if (mapView != null) {
            mapView.getController().stopAnimation(false);
            userMovingMap = false;
        }
    }

    /**
     * On each scroll, the center, converted to the pin point when correction is on, is saved to
     * MapSettings.
     */
    protected void addMapListener() {
        mapEventsListener = new org.osmdroid.events.MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                if (mapView != null) {
                    MapGeoPosition currentPositionTemp = new MapGeoPosition();
                    currentPositionTemp.setLatitude(mapView.getMapCenter().getLatitude());
                    currentPositionTemp.setLongitude(mapView.getMapCenter().getLongitude());
                    if (shouldUseCoordinatesCorrection) {
                        currentPositionTemp = offsetForPin(currentPositionTemp, mapView.getZoomLevelDouble(), true);
                    }
                    MapSettings.getInstance().setPosition(currentPositionTemp);

                    // The position is emitted for geocoding only when pins are shown and
                    // GeocodingService accepts it; the start time is stored on the emitted
                    // position.
                    if (!shouldShowPins() || currentPositionTemp == null) {
                        return false;
                    }

                    LatLng currentLatLng = new LatLng(currentPositionTemp.getLatitude(),
                            currentPositionTemp.getLongitude());

                    if (!GeocodingService.getInstance().isGeocodable(currentLatLng)) return false;

                    geocodeStartTime = System.currentTimeMillis();
                    currentPositionTemp.setGeocodeStartTime(geocodeStartTime);
                    positionSubject.onNext(currentPositionTemp);
                }
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        };

        if (mapView != null) {
            mapView.addMapListener(mapEventsListener);
        }
    }

    /**
     * Cancels the slow zoom-out loop; it has no effect on the double-tap zoom.
     */
    @Override
    public void stopAnimation() {
        if (zoomHandler != null && zoomRunnable != null) {
            zoomHandler.removeCallbacks(zoomRunnable);
            zoomHandler = null;
            zoomRunnable = null;
        }
    }

    /**
     * Applies the zoom range from getMinZoomLevel and getMaxZoomLevel, then the default zoom from
     * MapSettings.
     */
    protected void applyZoomLimits() {
        if (mapView != null) {
            mapView.setMinZoomLevel(getMinZoomLevel());
            mapView.setMaxZoomLevel(getMaxZoomLevel());
            mapView.getController().setZoom(MapSettings.getInstance().getDefaultZoom());
        }
    }

    /**
     * Map position for a screen point moved up by the road-event offset dimension, with negative y
     * raised to 0.
     */
    @Override
    public MapGeoPosition toMapPosition(double x, double y) {
        if (mapView != null) {
            int shiftY = (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
            y -= shiftY;
            if (y < 0) {
                y = 0;
            }
            if (mapView != null) {
                IGeoPoint point = mapView.getProjection().fromPixels((int) x, (int) y);
                return new MapGeoPosition(point.getLatitude(), point.getLongitude());
            }
        }
        return null;
    }

    /**
     * Keeps a local copy for drawTrack and animateZoomToBounds before passing the flag on.
     */
    @Override
    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted2 = userInteracted;
        super.setUserInteracted(userInteracted);
    }

    /**
     * Values outside the MapSettings min and max zoom are ignored, even when zoom is not limited.
     */
    @Override
    public void setZoom(float zoom) {
        float minZoom = MapSettings.getInstance().getMinZoom();
        float maxZoom = MapSettings.getInstance().getMaxZoom();
        if (mapView != null && zoom <= maxZoom && zoom >= minZoom) {
            mapView.getController().setZoom(zoom);
        }
    }

    /**
     * Changes the caller's object in place: its latitude moves by the getCorrectedRouteCenter
     * pixel distance, converted at the current zoom.
     */
    @Override
    protected void setCameraPosition(MapGeoPosition geoPosition) {
        double offset = getLatitudeOffset(geoPosition, getCorrectedRouteCenter());
        geoPosition.setLatitude(geoPosition.getLatitude() - offset);
    }

    /**
     * Animates for 750 ms to the position under the pin at the default zoom. moveCamera is blocked
     * over the same 750 ms, then reopened by enableCameraFollow.
     */
    @Override
    public void zoomToPosition(MapGeoPosition position) {
        if (position != null) {
            cameraReady = false;
            mapView.getController().stopAnimation(false);
            double defaultZoom = (float) MapSettings.getInstance().getDefaultZoom();
            final MapGeoPosition targetPosition = offsetForPin(position, defaultZoom, false);
            final GeoPoint centerPoint = new GeoPoint(targetPosition.getLatitude(), targetPosition.getLongitude());
            mapView.getController().animateTo(centerPoint, defaultZoom, 750L);
            new Handler().postDelayed(() -> enableCameraFollow(), 750L);
        }
    }

    /**
     * Builds the id lists for the marker logs; it is used only through its static methods.
     */
    private static abstract class OverlayIdLogger {
        private static int markerCount;

        static int getCount() {
            return markerCount;
        }

        static String describeOverlays(MapView mapView) {
            return collectOverlayIds(mapView);
        }

        static String formatIdList(String raw) {
            return trimTrailingComma(raw);
        }

        /**
         * Resets and recounts markerCount as a side effect, so getCount is current only after this
         * has run. Markers without an id are listed as "NO ID" and are not counted; overlays that
         * are not markers are skipped.
         */
        private static String collectOverlayIds(MapView mapView) {
            markerCount = 0;
            if (mapView == null) return "";
            StringBuilder builder = new StringBuilder();
            if (mapView.getOverlayManager() != null) {
                for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlayManager())) {
                    if (overlay instanceof Marker) {
                        OverlayWithIW marker2 = (Marker) overlay;
                        if (!TextUtils.isEmpty(marker2.getId())) {
                            markerCount++;
                            builder.append(marker2.getId()).append(",");
                            continue;
                        }
                        builder.append("NO ID").append(",");
                    }
                }
                return trimTrailingComma(builder.toString());
            }
            return "";
        }

        /**
         * Drops the last character, which is the trailing comma the builders append; an empty or
         * null value gives an empty string.
         */
        private static String trimTrailingComma(String value) {
            return TextUtils.isEmpty(value) ? "" : value.substring(0, value.length() - 1);
        }
    }
}
