/*
 * Drives a MapKit map for the ordering screens: crew placemarks gliding between queued key points,
 * several kinds of route polyline in z-ordered collections, a tint polygon and a pulse circle at
 * the departure address. showMarkers is the main path: it prunes placemarks that no longer fit the
 * incoming list, clears routes that no longer match the active order, then adds or moves markers
 * and passes each MapTrack to drawTrackByType. The track fields record what each collection shows,
 * so most draw methods skip until the matching clear has run. initMapView must run first, creating
 * mapView, the camera listener and the collections; cleanup undoes it.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.MarkerView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.LinearRing;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.GestureFocusPointMode;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolygonMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import geocoding.GeocodingService;
import df.CollectionUtils;
import df.DeviceUtils;
import df.DistanceCalculator;
import df.MathUtils;
import utils.ScreenUtils;
import reporting.ErrorReporter;
import schedulers.IoScheduler;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import app.map.MapSettings;
import mainthread.MainScheduler;
import io.reactivex.disposables.Disposable;
import crewtypes.CrewTypeManager;
import settings.AppSettings;
import debug.DebugSettings;
import app.map.presets.CrewMarkerFactory;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import routes.RouteManager;
import yf.MapMarker;
import yf.MarkersDisplayingType;
import markers.MapTrack;
import app.order.OrderController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Supplies the MapKit side of the hooks it overrides from AbstractOrderMapView. Inherited state
 * such as markersDisplayingType, trackSelected, cameraReady, bottomPadding and the track fields
 * steers most of the decisions made here.
 */
public class YandexMapView extends AbstractOrderMapView {
    /**
     * Null until initMapView finds the inflated view, and null again after cleanup. Nearly every
     * method checks it first and does nothing while it is null.
     */
    private MapView mapView;

    /**
     * Holds the whole direct route that drawRoute adds. Like every collection below, it is created
     * in initCollections with a fixed z-index: 1 for polygonCollection up to 12 for
     * circleCollection, higher drawing on top. This one sits at 6.
     */
    private MapObjectCollection routeCollection;
    /**
     * Both drawDestRoute and drawDestAddressRoute draw here and both check trackC. Whichever draws
     * first therefore blocks the other until clearDestRoute runs.
     */
    private MapObjectCollection destRouteCollection;
    /**
     * Receives the short pieces that drawOrderTrack adds one timer tick at a time.
     * clearSourceRoute and clearSourceRouteAndOverride empty it.
     */
    private MapObjectCollection sourceRouteCollection;
    /**
     * Filled by drawSuggestedRoute and emptied by clearDestAddressRoute.
     */
    private MapObjectCollection departureRouteCollection;
    private MapObjectCollection polygonCollection;
    /**
     * Holds the pulse circles that updateCrewPositions adds. It has the highest z-index, so the
     * pulse draws over markers and routes.
     */
    private MapObjectCollection circleCollection;
    /**
     * Holds the single background line from drawBalancedTrackBackground. clearDepartureRoute
     * empties it and resets balancedTrackDrawn.
     */
    private MapObjectCollection balancedTrackCollection;
    /**
     * Holds the pieces that drawAnimatedTrack adds through addTrackSegment. clearDestinationRoute
     * empties it before each restart.
     */
    private MapObjectCollection balancedOrderTrackCollection;
    /**
     * Every placemark from addMarker goes here. markerToItem must stay in step with its contents,
     * so removals always touch both.
     */
    private MapObjectCollection markerCollection;
    /**
     * Filled by drawReleaseRoute, guarded by trackBack.
     */
    private MapObjectCollection releaseRouteCollection;
    /**
     * Filled by drawCombinedRoute, guarded by trackB.
     */
    private MapObjectCollection combinedRouteCollection;
    /**
     * Filled by drawSourceAddressRoute, guarded by trackA.
     */
    private MapObjectCollection sourceAddressRouteCollection;

    /**
     * The tint polygon that updateRouteVisibility adds to polygonCollection. It is null whenever
     * no tint is shown, which is what lets the method add it at most once.
     */
    private PolygonMapObject polygonObject;

    /**
     * Kept as a field so stopMapView can remove the same listener instance that initMapObjects
     * added.
     */
    private CameraListener cameraListener;

    /**
     * The track drawn in destRouteCollection (-112 or -113); null while none is drawn.
     */
    private MapTrack trackC;
    /**
     * False while drawAnimatedTrack's segments are being drawn.
     */
    private boolean trackAnimationIdle = true;
    /**
     * Subscription of the repeating drawAnimatedTrack timer. Disposing it in clearBalancedTrack
     * stops both further pieces and the restart that follows the last piece.
     */
    private Disposable trackAnimationDisposable;
    /**
     * False while drawOrderTrack's segments are being drawn.
     */
    private boolean orderTrackAnimationIdle = true;
    /**
     * Subscription of the drawOrderTrack timer. cancelSourceAnimation disposes it so that no late
     * tick adds a piece after the route has been cleared.
     */
    private Disposable orderTrackAnimationDisposable;
    /**
     * The repeating ticker of zoomToPosition. It is disposed when a new zoom starts, when zoomStep
     * reaches the target, and in cleanup.
     */
    private Disposable zoomDisposable;
    /**
     * True while a camera animation started here (double tap, slow zoom-out) runs.
     */
    private boolean cameraAnimating;
    /**
     * Cleared once the user or a finished camera move has taken the camera.
     */
    private boolean autoCenterEnabled = true;
    /**
     * Set by enableScrollGestures once a single finger has been down for 100 ms.
     * zoomGestureStarted is set on a second finger. Both are cleared on up or cancel, and while
     * either is set each move re-pins the gesture focus point.
     */
    private boolean scrollGestureStarted;
    private boolean zoomGestureStarted;
    /**
     * The handler and runnable of the pending scroll-only switch are kept so that a second finger
     * can cancel it in enableZoomGestures before it fires.
     */
    private Handler gestureHandler;
    private Runnable gestureRunnable;
    /**
     * The zoom the map started at.
     */
    private float currentZoom;

    /**
     * Maps each placemark on the map to the MapMarker it shows. The initial capacity comes from
     * AppSettings. findItem, animateMarker and removeOutdatedMarkers all find markers through this
     * map, so a placemark missing from it is never animated or pruned.
     */
    private HashMap<PlacemarkMapObject, MapMarker> markerToItem = new HashMap<>(AppSettings.getInstance().getMarkerCapacity());
    /**
     * Pairs each tap listener added to a placemark with its marker, so findTapListener can find
     * the listener again and drop it when the placemark is removed. It is created in
     * initMapObjects, so it is null before initMapView.
     */
    private HashMap<MapObjectTapListener, MapMarker> tapListenerToItem;
    /**
     * Keeps drawBalancedTrackBackground from adding a second background line. The flag becomes
     * true only when a line was actually added.
     */
    private boolean balancedTrackDrawn;
    /**
     * The target of the latest animateCameraTo call. stopAnimation jumps straight here when it
     * interrupts the slow zoom-out.
     */
    private Point lastCameraPoint;
    private final LinearInterpolator linearInterpolator2 = new LinearInterpolator();
    /**
     * A copy-on-write list, so updateMapLayers can remove entries while iterating over it, and the
     * animator callbacks can also remove entries, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<MapObject> circleObjects = new CopyOnWriteArrayList<>();
    /**
     * circle and circleCenterPoint are created on the first updateCrewPositions call with radius 0
     * and reused for later pulses. updateMapLayers nulls them so the next pulse centres on the
     * current departure address.
     */
    private Circle circle;
    private Point circleCenterPoint;

    /**
     * A linear move lasting 2 seconds, used by animateCameraTo for each small zoom-out step.
     */
    private final Animation cameraSmoothAnimation = new Animation(Animation.Type.LINEAR, 2f);
    /**
     * smoothAnimation lasts 0.0005 s and longSmoothAnimation lasts 0.0075 s. getCurrentAnimation
     * picks one of them by display type.
     */
    private static final Animation smoothAnimation = new Animation(Animation.Type.SMOOTH, 0.5f / 1000);
    private static final Animation longSmoothAnimation = new Animation(Animation.Type.SMOOTH, 7.5f / 1000);

    public YandexMapView(@NonNull Context context) {
        super(context);
    }

    /**
     * Finds the key point a marker's next leg starts from. It returns null when the placemark is
     * invalid, the marker is unknown, the type is missing or negative, or fewer than two points
     * are queued, because a leg needs both a start and an end. A current point that has
     * coordinates is reused, which resumes a leg that was cancelled. Otherwise the queue head is
     * polled off and used. Example: with queue [A, B, C] and no current point it returns A, leaves
     * [B, C] queued, and animateMarker heads for B.
     */
    @Nullable
    private KeyPoint getKeyPointOfMarker(PlacemarkMapObject marker) {
        if (marker == null || !marker.isValid()) {
            return null;
        }
        MapMarker item = markerToItem.get(marker);
        if (item == null) {
            return null;
        }

        if (item.getType() == null || item.getType() < 0) {
            return null;
        }

        Queue<KeyPoint> keyPoints = item.getKeyPoints();

        if (keyPoints.size() <= 1) {
            return null;
        }

        KeyPoint currentKeyPoint = item.getCurrentPoint();

        if (currentKeyPoint == null || !currentKeyPoint.withCoordinates()) {
            return keyPoints.poll();
        }

        return currentKeyPoint;
    }

    /**
     * Copies the position, key-point queue and last point from the incoming marker onto the stored
     * one. The stored MapMarker stays the value in markerToItem, so tap listeners and lookups keep
     * pointing at it. Nothing is copied when no marker is stored, or when both already share the
     * same queue object.
     */
    private void updateMarkerItem(@NonNull PlacemarkMapObject mapObject, MapMarker mapMarker) {
        MapMarker existingMarker = markerToItem.get(mapObject);
        if (existingMarker != null && existingMarker.getKeyPoints() != mapMarker.getKeyPoints()) {
            existingMarker.setPosition(mapMarker.getPosition());
            existingMarker.setKeyPoints(mapMarker.getKeyPoints());
            existingMarker.setLastPoint(mapMarker.getLastPoint());
        }
    }

    /**
     * Decides for each placemark whether it must be rebuilt, collects those placemarks, and
     * removes them only after the scan. Removing entries from markerToItem while iterating its
     * keySet would throw ConcurrentModificationException. Each removal also drops the matching tap
     * listener. Placemarks that survive are updated in place later by showMarkers.
     */
    private void removeOutdatedMarkers(List<MapMarker> newMapMarkers) {
        List<PlacemarkMapObject> outdatedItems = new ArrayList<>();
        for (PlacemarkMapObject innerMapObject : markerToItem.keySet()) {
            if (innerMapObject == null) {
                continue;
            }

            MapMarker mapMarker = markerToItem.get(innerMapObject);
            if (mapMarker == null || mapMarker.getType() == null) {
                continue;
            }

            // Crew markers (non-negative type) go when the new list no longer contains them, or
            // when isSameMarkerPosition reports a highlight change or a moved stationary crew.
            // Moving crews keep their placemark and are re-animated by showMarkers instead.
            if (mapMarker.getType() >= 0) {
                if (!containsMarker(newMapMarkers, mapMarker) || !isSameMarkerPosition(innerMapObject, findCrewMarkerById(mapMarker.getType(), newMapMarkers), mapMarker)) {
                    // trackSelected holds the highlight value that showMarkers computed last. A
                    // mismatch with this marker's own highlight forces a rebuild, so the icon is
                    // redrawn in the right style.
                    boolean isHighlighted = isMarkerHighlighted(mapMarker);
                    if (trackSelected != isHighlighted) {
                        outdatedItems.add(innerMapObject);
                        MapObjectTapListener tapListener = findTapListener(mapMarker);
                        if (tapListener != null) {
                            tapListenerToItem.remove(tapListener);
                        }
                    }
                    outdatedItems.add(innerMapObject);
                    MapObjectTapListener tapListener = findTapListener(mapMarker);
                    if (tapListener != null) {
                        tapListenerToItem.remove(tapListener);
                    }
                }
            } else {
                // The incoming marker with the same type id, or null when the new list has none.
                // isSameMarker and getMarkerTagId then compare against it.
                MapMarker appropriateMarker = findCrewMarkerById(mapMarker.getType(), newMapMarkers);
                switch (mapMarker.getType()) {
                    case MapMarker.ID_STOP: {
                        // A stop marker is kept only in these five modes, and only while
                        // isSameMarker matches it. In any other mode it is rebuilt on every pass,
                        // as it also is when its highlight changes.
                        if (markersDisplayingType == MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersDisplayingType == MarkersDisplayingType.MAIN_SCREEN_CREWS || markersDisplayingType == MarkersDisplayingType.RIPPLE_ANIMATION || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (!isSameMarker(mapMarker, appropriateMarker)) {
                                outdatedItems.add(innerMapObject);
                                MapObjectTapListener tapListener = findTapListener(mapMarker);
                                if (tapListener != null) {
                                    tapListenerToItem.remove(tapListener);
                                }
                            }
                        } else {
                            outdatedItems.add(innerMapObject);
                            MapObjectTapListener tapListener = findTapListener(mapMarker);
                            if (tapListener != null) {
                                tapListenerToItem.remove(tapListener);
                            }
                        }
                        boolean isHighlighted = isMarkerHighlighted(mapMarker);
                        if (trackSelected != isHighlighted) {
                            outdatedItems.add(innerMapObject);
                            MapObjectTapListener tapListener = findTapListener(mapMarker);
                            if (tapListener != null) {
                                tapListenerToItem.remove(tapListener);
                            }
                        }
                        break;
                    }
                    case MapMarker.ID_POSITION:
                        // A position marker is kept while it is still listed and
                        // DistanceCalculator.isSameLocation treats the old and new positions as
                        // the same. A listed marker with no match by type is also kept.
                        if (!containsMarker(newMapMarkers, mapMarker)) {
                            outdatedItems.add(innerMapObject);
                            MapObjectTapListener tapListener = findTapListener(mapMarker);
                            if (tapListener != null) {
                                tapListenerToItem.remove(tapListener);
                            }
                        } else {
                            if (appropriateMarker != null) {
                                if (!DistanceCalculator.isSameLocation(appropriateMarker.getPosition(), mapMarker.getPosition())) {
                                    outdatedItems.add(innerMapObject);
                                    MapObjectTapListener tapListener = findTapListener(mapMarker);
                                    if (tapListener != null) {
                                        tapListenerToItem.remove(tapListener);
                                    }
                                }
                            }
                        }
                        break;
                    case MapMarker.ID_DESTINATION:
                        // Destination rules by mode: on the main screen it is kept while
                        // unchanged, in PRE_SCREEN_CREWS it is always rebuilt, in the four order
                        // modes it is kept while unchanged and its highlight is unchanged, and in
                        // all other modes it is rebuilt.
                        if (markersDisplayingType == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                            if (!isSameMarker(mapMarker, appropriateMarker)) {
                                outdatedItems.add(innerMapObject);
                                MapObjectTapListener tapListener = findTapListener(mapMarker);
                                if (tapListener != null) {
                                    tapListenerToItem.remove(tapListener);
                                }
                            }
                        } else if (markersDisplayingType == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                            outdatedItems.add(innerMapObject);
                            MapObjectTapListener tapListener = findTapListener(mapMarker);
                            if (tapListener != null) {
                                tapListenerToItem.remove(tapListener);
                            }
                        } else if (markersDisplayingType == MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersDisplayingType == MarkersDisplayingType.RIPPLE_ANIMATION || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (!isSameMarker(mapMarker, appropriateMarker)) {
                                outdatedItems.add(innerMapObject);
                                MapObjectTapListener tapListener = findTapListener(mapMarker);
                                if (tapListener != null) {
                                    tapListenerToItem.remove(tapListener);
                                }
                            }
                            boolean isHighlighted = isMarkerHighlighted(mapMarker);
                            if (trackSelected != isHighlighted) {
                                outdatedItems.add(innerMapObject);
                                MapObjectTapListener tapListener = findTapListener(mapMarker);
                                if (tapListener != null) {
                                    tapListenerToItem.remove(tapListener);
                                }
                            }
                        } else {
                            outdatedItems.add(innerMapObject);
                            MapObjectTapListener tapListener = findTapListener(mapMarker);
                            if (tapListener != null) {
                                tapListenerToItem.remove(tapListener);
                            }
                        }
                        break;
                    case MapMarker.ID_DEPARTURE:
                        // A departure marker is rebuilt when its state differs from the incoming
                        // one or isSameMarker fails. After that, further rules depend on the mode.
                        // In modes none of these branches name, an unchanged departure marker
                        // stays.
                        if (appropriateMarker != null && mapMarker.getState() != appropriateMarker.getState()) {
                            outdatedItems.add(innerMapObject);
                            MapObjectTapListener tapListener = findTapListener(mapMarker);
                            if (tapListener != null) {
                                tapListenerToItem.remove(tapListener);
                            }
                        } else if (!isSameMarker(mapMarker, appropriateMarker)) {
                            outdatedItems.add(innerMapObject);
                            MapObjectTapListener tapListener = findTapListener(mapMarker);
                            if (tapListener != null) {
                                tapListenerToItem.remove(tapListener);
                            }
                        } else if (markersDisplayingType == MarkersDisplayingType.MAIN_SCREEN_CREWS) {
                            // A null tag id on either side counts as a difference. On the main
                            // screen, a departure marker without a tag is therefore rebuilt on
                            // every pass.
                            Integer appropriateStateId = getMarkerTagId(appropriateMarker);
                            Integer stateId = getMarkerTagId(mapMarker);
                            if (appropriateStateId == null || stateId == null || !appropriateStateId.equals(stateId)) {
                                outdatedItems.add(innerMapObject);
                                MapObjectTapListener tapListener = findTapListener(mapMarker);
                                if (tapListener != null) {
                                    tapListenerToItem.remove(tapListener);
                                }
                            }
                        } else if (markersDisplayingType == MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersDisplayingType == MarkersDisplayingType.RIPPLE_ANIMATION || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (!isSameMarker(mapMarker, appropriateMarker)) {
                                outdatedItems.add(innerMapObject);
                                MapObjectTapListener tapListener = findTapListener(mapMarker);
                                if (tapListener != null) {
                                    tapListenerToItem.remove(tapListener);
                                }
                            }
                            boolean isHighlighted = isMarkerHighlighted(mapMarker);
                            if (trackSelected != isHighlighted) {
                                outdatedItems.add(innerMapObject);
                                MapObjectTapListener tapListener = findTapListener(mapMarker);
                                if (tapListener != null) {
                                    tapListenerToItem.remove(tapListener);
                                }
                            }
                        } else if (markersDisplayingType == MarkersDisplayingType.PRE_SCREEN_CREWS) {
                            outdatedItems.add(innerMapObject);
                            MapObjectTapListener tapListener = findTapListener(mapMarker);
                            if (tapListener != null) {
                                tapListenerToItem.remove(tapListener);
                            }
                        }
                        break;
                    // Kept while isDateInRange accepts its start and finish times, unless the
                    // debug force-redraw flag is set. Here continue moves on to the next placemark
                    // in the outer loop. Once such a marker is rebuilt, the flag is cleared, so a
                    // single forced pass affects one placemark of this type.
                    case -105:
                        if (!DebugSettings.getInstance().isForceRedraw() && isDateInRange(mapMarker.getStartTime(), mapMarker.getFinishTime())) {
                            continue;
                        }
                        DebugSettings.getInstance().setForceRedraw(false);
                        outdatedItems.add(innerMapObject);
                        break;
                    // Survives only while it is still listed and the mode is
                    // STOPS_BUSES_ADDRESSES. Otherwise it is rebuilt.
                    case -108:
                        if (containsMarker(newMapMarkers, mapMarker)) {
                            if (markersDisplayingType == MarkersDisplayingType.STOPS_BUSES_ADDRESSES) {
                                continue;
                            }
                        }
                        outdatedItems.add(innerMapObject);
                        break;
                    // A location marker is kept in the departure and ordered-crew modes while
                    // isSameMarker matches it, and rebuilt in every other mode.
                    case MapMarker.ID_LOCATION:
                        if (markersDisplayingType == MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS || markersDisplayingType == MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (!isSameMarker(mapMarker, appropriateMarker)) {
                                outdatedItems.add(innerMapObject);
                                MapObjectTapListener tapListener = findTapListener(mapMarker);
                                if (tapListener != null) {
                                    tapListenerToItem.remove(tapListener);
                                }
                            }
                        } else {
                            outdatedItems.add(innerMapObject);
                            MapObjectTapListener tapListener = findTapListener(mapMarker);
                            if (tapListener != null) {
                                tapListenerToItem.remove(tapListener);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Removal from markerCollection is wrapped so that a failure is reported and the loop goes
        // on to the remaining placemarks.
        for (PlacemarkMapObject outdatedItem : outdatedItems) {
            if (outdatedItem != null && outdatedItem.isValid()) {
                markerToItem.remove(outdatedItem);
            }
            if (outdatedItem != null && outdatedItem.isValid()) {
                try {
                    markerCollection.remove(outdatedItem);
                } catch (Throwable e) {
                    ErrorReporter.getInstance().report(e);
                }
            }
        }
    }

    /**
     * A linear scan that returns the first listener whose marker has the same type id. Type ids
     * act as identity here, so markers sharing a type resolve to one listener. It returns null for
     * a null marker, a null type, or no match.
     */
    private MapObjectTapListener findTapListener(MapMarker mapMarker) {
        if (mapMarker == null) {
            return null;
        } else {
            for (MapObjectTapListener innerTapListener : tapListenerToItem.keySet()) {
                if (innerTapListener == null) {
                    continue;
                }
                MapMarker innerMarker = tapListenerToItem.get(innerTapListener);
                if (innerMarker != null && innerMarker.getType() != null && innerMarker.getType().equals(mapMarker.getType())) {
                    return innerTapListener;
                }
            }
        }
        return null;
    }

    /**
     * Scans every placemark without stopping early, so when several match, the last one in the
     * map's iteration order is returned. Entries that are not markers (isMarker false) never match
     * and give null.
     */
    private PlacemarkMapObject findItem(MapMarker mapMarker) {
        PlacemarkMapObject foundItem = null;
        if (mapMarker != null && mapMarker.isMarker()) {
            for (PlacemarkMapObject innerMapObject : markerToItem.keySet()) {
                MapMarker innerMarker = markerToItem.get(innerMapObject);
                if (innerMarker != null) {
                    Integer innerType = innerMarker.getType();
                    // Crews are matched by id, other markers by position
                    if (innerType >= 0 ? mapMarker.getType() != null && mapMarker.getType().equals(innerType)
                            : isSpecialCrewMarker(mapMarker) ? mapMarker.getType() != null && mapMarker.getType().equals(innerType)
                            : innerType == MapMarker.ID_POSITION ? DistanceCalculator.isSameLocation(mapMarker.getPosition(), innerMarker.getPosition())
                            : DistanceCalculator.isSameLocation(mapMarker.getPosition(), innerMarker.getPosition())) {
                        // The ternary above routes special crew markers to the id comparison, and
                        // both remaining branches compare positions. Two non-crew markers
                        // therefore match when isSameLocation accepts their positions, even if
                        // their types differ.
                        foundItem = innerMapObject;
                    }
                }
            }
        }
        return foundItem;
    }

    /**
     * Compares each drawn route with the routes the order now carries and clears the ones that no
     * longer fit. The draw methods skip while their track field is set, so clearing here is what
     * allows the drawTrackByType calls later in showMarkers to draw fresh lines. Without an active
     * order, the comparison uses the controller's track for the order not yet created.
     */
    private void updateOrderRoutes() {
        if (mapView == null) {
            return;
        }
        OrderController orderController = OrderController.getInstance();
        CreatedOrder activeOrder = orderController.getActiveOrder();
        MapGeoPosition[] route = activeOrder != null ? activeOrder.getTrack() : orderController.getUncreatedTrack();
        boolean isAddressesChanged = activeOrder != null && activeOrder.isAddressesChanged();
        // The direct route is dropped when any of these holds. Route-exempt crew types (delivery,
        // pooled, bus) also drop it, and so does a non-empty route to the source address on the active
        // order.
        if ((trackDirect != null &&
                (route == null ||
                        route.length == 0 ||
                        !orderController.isTrackEqual(trackDirect.getPositions(), route) ||
                        isAddressesChanged ||
                        canShowAddresses())) ||
                CrewTypeManager.getInstance().isRouteExempt() ||
                CrewTypeManager.getInstance().isRouteExemptPool() ||
                CrewTypeManager.getInstance().isRouteExemptBus() ||
                (activeOrder != null && activeOrder.getRouteToSourceAddress() != null &&
                        activeOrder.getRouteToSourceAddress().length > 0) ||
                markersDisplayingType == MarkersDisplayingType.PRE_SCREEN_CREWS ||
                markersDisplayingType == MarkersDisplayingType.ORDER_EDIT
        ) {
            // The piecewise animation is cancelled before the line is cleared, so no late tick
            // adds a piece to an emptied collection. Resetting trackDirect lets drawRoute or
            // drawOrderTrack draw again.
            cancelSourceAnimation();
            clearSourceRoute();
            clearRoute();
            trackDirect = null;
        }
        MapGeoPosition[] routeBack = activeOrder != null ? activeOrder.getRouteToReleasePoint() : null;
        boolean isReleasePointChanged = activeOrder != null && activeOrder.isReleasePointChanged();
        // The release route is cleared when the order has no route back, when the release point
        // changed, or when isTrackEqual holds for the drawn and current positions.
        if (trackBack != null &&
                (
                        routeBack == null ||
                                routeBack.length == 0 ||
                                isReleasePointChanged ||
                                orderController.isTrackEqual(trackBack.getPositions(), routeBack)
                )
        ) {
            clearReleaseRoute();
            trackBack = null;
        }
        MapGeoPosition[] routeToSourceAddress = activeOrder != null ? activeOrder.getRouteToSourceAddress() : null;
        // The suggested route is cleared when there is no route to the source address, when
        // isTrackEqual holds for it, or in the ORDER_EDIT and CHAT modes.
        if (trackSuggested != null) {
            if (routeToSourceAddress == null ||
                    routeToSourceAddress.length == 0 ||
                    orderController.isTrackEqual(trackSuggested.getPositions(), routeToSourceAddress)) {
                clearDestAddressRoute();
                trackSuggested = null;
            } else if (markersDisplayingType == MarkersDisplayingType.ORDER_EDIT || markersDisplayingType == MarkersDisplayingType.CHAT) {
                clearDestAddressRoute();
                trackSuggested = null;
            }
        }
        // With an active order, the override track, its animated pieces and its background are
        // cleared when no crew is suggested, when the route to the source address is empty, or
        // when isTrackEqual holds for it. Without an order, they are cleared when the uncreated
        // route is empty or differs.
        if (activeOrder != null) {
            if (!orderController.hasSuggestedCrew() ||
                    activeOrder.getRouteToSourceAddress() == null ||
                    activeOrder.getRouteToSourceAddress().length == 0 ||
                    (trackOverride != null &&
                            orderController.isTrackEqual(trackOverride.getPositions(), activeOrder.getRouteToSourceAddress())
                    )
            ) {
                clearDestinationRoute();
                clearBalancedTrack();
                clearDepartureRoute();
                trackOverride = null;
            }
        } else if (trackOverride != null &&
                (route == null || route.length == 0 || !orderController.isTrackEqual(trackOverride.getPositions(), route))) {
            clearDestinationRoute();
            clearBalancedTrack();
            clearDepartureRoute();
            trackOverride = null;
        }
        // The route-to-stop line is cleared when no route is selected, outside
        // STOPS_BUSES_ADDRESSES, or when the selected route's id differs from lastRouteUpdateTime.
        // drawSourceAddressRoute stores the drawn track's route id in that field, and a missing
        // selected route counts as id 0.
        if (trackA != null) {
            Route currentRoute = RouteManager.getInstance().getSelectedRoute();
            long currentRouteId = currentRoute != null ? currentRoute.getId() : 0;
            if (trackA != null && (!RouteManager.getInstance().isRouteSelected() || markersDisplayingType != MarkersDisplayingType.STOPS_BUSES_ADDRESSES || currentRouteId != lastRouteUpdateTime)) {
                clearSourceAddressRoute();
            }
        }
        // For an order that is part of a combined trip, the line is cleared outside
        // ORDERED_CREW_AND_DEPARTURE_ADDRESS or when isTrackEqual holds for it and the combo
        // track. For other orders it is cleared outside that mode, or when the order can be
        // combined but is not yet part of one. Without an active order, trackB is left alone.
        if (trackB != null && activeOrder != null
                && activeOrder.isPartOfCombined()
                && (
                markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                        orderController.isTrackEqual(trackB.getPositions(), activeOrder.getRouteToCombinedComboTrack())
        )
        ) {
            clearCombinedRoute();
        } else if (trackB != null && activeOrder != null
                && ((activeOrder.isCanBeCombined() && !activeOrder.isPartOfCombined())
                || markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
            clearCombinedRoute();
        }
        // The same pattern for trackC, using ORDERED_CREW_AND_ARRIVAL_ADDRESS and the order's
        // route to the destination address.
        if (trackC != null && activeOrder != null
                && (
                markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS ||
                        orderController.isTrackEqual(trackC.getPositions(), activeOrder.getRouteToDestAddress())
        )
        ) {
            clearDestRoute();
        } else if (trackC != null && activeOrder != null &&
                markersDisplayingType != MarkersDisplayingType.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
            clearDestRoute();
        }
    }

    /**
     * Handles only the double tap. On the second tap's finger-up it zooms toward a focus point.
     * onMoveFinished clears cameraAnimating whether or not the move completed.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            private void onMoveFinished(boolean finished) {
                cameraAnimating = false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                // onDoubleTapEvent fires for the down, move and up events of the second tap.
                // Acting only on ACTION_UP runs the zoom once per double tap, and returning true
                // for the others consumes them.
                if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                LatLng focusPoint;
                // The initial target from getInitialTargetLatLng is preferred. Without one, the
                // map point under the last touch is used, and if neither exists nothing happens.
                if (getInitialTargetLatLng(true) != null) {
                    focusPoint = getInitialTargetLatLng(true);
                } else {
                    focusPoint = getClickPoint();
                }
                if (focusPoint != null && mapView != null) {
                    Point point = new Point(focusPoint.latitude, focusPoint.longitude);
                    ScreenPoint screenPoint = mapView.getMapWindow().worldToScreen(point);
                    // Pinning the focus point to the target's screen position with
                    // AFFECTS_ALL_GESTURES makes the following gestures pivot there as well.
                    mapView.getMapWindow().setGestureFocusPoint(screenPoint);
                    mapView.getMapWindow().setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
                    // Multiplies the zoom level instead of stepping it: 8 becomes 16, and 12 would
                    // become 24. Azimuth and tilt are kept as they are.
                    CameraPosition position = new CameraPosition(point,
                            mapView.getMapWindow().getMap().getCameraPosition().getZoom() * 2.0F,
                            mapView.getMapWindow().getMap().getCameraPosition().getAzimuth(),
                            mapView.getMapWindow().getMap().getCameraPosition().getTilt());
                    cameraAnimating = true;
                    mapView.getMapWindow().getMap()
                            .move(position, new Animation(Animation.Type.SMOOTH, 0.75F), finished -> onMoveFinished(finished));
                    autoCenterEnabled = false;
                }
                return true;
            }
        });
    }

    /**
     * Creates the collections in ascending z-index order. Each line drawer writes to exactly one
     * of them, so clearing a collection removes only its own kind of line.
     */
    private void initCollections() {
        MapView view = mapView;
        if (view != null) {
            MapWindow mapWindow = view.getMapWindow();
            if (mapWindow != null) {
                mapWindow.getMap().getMapObjects().addPlacemark();
                (polygonCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(1.0F);
                (sourceAddressRouteCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(2.0F);
                (combinedRouteCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(3.0F);
                (destRouteCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(4.0F);
                (sourceRouteCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(5.0F);
                (routeCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(6.0F);
                (departureRouteCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(7.0F);
                (releaseRouteCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(8.0F);
                (balancedTrackCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(9.0F);
                (balancedOrderTrackCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(10.0F);
                (markerCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(11.0F);
                (circleCollection = mapWindow.getMap().getMapObjects().addCollection()).setZIndex(12.0F);
            }
        }
    }

    /**
     * Returns true only when needCheckAllPointsVisible is set and every point with coordinates
     * lies inside the visible area above bottomPadding. While the flag is off it returns false, so
     * drawTrack always re-frames. Null points and points without coordinates are ignored.
     */
    private boolean isRouteOnScreen(MapGeoPosition[] positions) {
        if (!needCheckAllPointsVisible) {
            return false;
        }
        MapView view = mapView;
        if (view != null && positions != null && positions.length > 0) {
            MapWindow mapWindow = view.getMapWindow();
            if (mapWindow == null) {
                return false;
            }
            // The visible area is bounded by the four screen corners, with the bottom edge raised
            // by bottomPadding. Example: a 1080×2200 screen with a 600 px panel puts the bottom
            // corners at y 1600. If any corner cannot be converted to a world point, the method
            // returns false.
            ScreenPoint topLeft = new ScreenPoint(0.0F, 0.0F);
            ScreenPoint topRight = new ScreenPoint(ScreenUtils.getScreenWidth(), 0.0F);
            ScreenPoint bottomLeft = new ScreenPoint(0.0F, ScreenUtils.getScreenHeight() - bottomPadding);
            ScreenPoint bottomRight = new ScreenPoint(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight() - bottomPadding);
            Point topLeftWorld = mapWindow.screenToWorld(topLeft);
            Point topRightWorld = mapWindow.screenToWorld(topRight);
            Point bottomLeftWorld = mapWindow.screenToWorld(bottomLeft);
            Point bottomRightWorld = mapWindow.screenToWorld(bottomRight);
            if (topLeftWorld != null && topRightWorld != null && bottomLeftWorld != null && bottomRightWorld != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(topLeftWorld.getLatitude(), topLeftWorld.getLongitude()));
                builder.include(new LatLng(topRightWorld.getLatitude(), topRightWorld.getLongitude()));
                builder.include(new LatLng(bottomLeftWorld.getLatitude(), bottomLeftWorld.getLongitude()));
                builder.include(new LatLng(bottomRightWorld.getLatitude(), bottomRightWorld.getLongitude()));
                LatLngBounds bounds = builder.build();
                for (MapGeoPosition position : positions) {
                    if (position != null && position.withCoordinates() && !bounds.contains(position.getLatLng())) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reopens moveCamera after an animated move, whatever the finished value is.
     */
    private void onCameraMoveFinished(boolean finished) {
        cameraReady = true;
    }

    /**
     * MapKit reports every camera update, and only the final one (finished) is handled. The
     * resulting position is stored in MapSettings, corrected to the pin when coordinate correction
     * is on. When pins are shown, the position is also published to positionSubject with a geocode
     * start time, but only if GeocodingService accepts the raw camera target.
     */
    private void onCameraPositionChanged(Map map, CameraPosition position, CameraUpdateReason reason, boolean finished) {
        if (!finished) {
            return;
        }
        // Any completed move, whether by the user or by code, turns automatic centring off.
        autoCenterEnabled = false;
        MapSettings.getInstance().setPosition(shouldUseCoordinatesCorrection ? getPinPosition()
                : new MapGeoPosition(position.getTarget().getLatitude(), position.getTarget().getLongitude()));
        if (shouldShowPins()) {
            MapGeoPosition targetPosition = new MapGeoPosition();
            targetPosition.setLatitude(position.getTarget().getLatitude());
            targetPosition.setLongitude(position.getTarget().getLongitude());
            if (shouldUseCoordinatesCorrection) {
                // With up set to true, applyPinOffset turns the camera target into the map point
                // under the pin, which is what geocoding receives. The field and the published
                // position get the same timestamp.
                MapGeoPosition pinPosition = applyPinOffset(targetPosition, position.getZoom(), true);
                LatLng latLng = new LatLng(targetPosition.getLatitude(), targetPosition.getLongitude());
                if (GeocodingService.getInstance().isGeocodable(latLng)) {
                    pinPosition.setGeocodeStartTime(geocodeStartTime = System.currentTimeMillis());
                    positionSubject.onNext(pinPosition);
                }
            } else {
                LatLng latLng = new LatLng(targetPosition.getLatitude(), targetPosition.getLongitude());
                if (GeocodingService.getInstance().isGeocodable(latLng)) {
                    targetPosition.setGeocodeStartTime(geocodeStartTime = System.currentTimeMillis());
                    positionSubject.onNext(targetPosition);
                }
            }
        }
    }

    /**
     * Returning true tells MapKit the tap was handled, so the tap is not passed on to objects
     * underneath.
     */
    private boolean onMarkerTap(MapMarker mapMarker, MapObject mapObject, Point point) {
        addressSubject.onNext(mapMarker);
        return true;
    }

    /**
     * Runs one second after the last order-track piece. It computes balanced positions only when
     * the active positions are missing or empty.
     */
    private void ensureBalancedTrack(MapTrack track, Long tick) {
        MapGeoPosition[] positions = getActiveTrackPositions(track);
        if (positions == null || positions.length == 0) {
            setBalancedTrack(track);
        }
    }

    /**
     * trackDirect is nulled first because drawRoute draws only while it is null. drawRoute then
     * lays down the full line, and the pieces are cleared 250 ms later so the route never flickers
     * off. Setting trackDirect afterwards keeps it set even when drawRoute skipped because the
     * route is hidden.
     */
    private void onOrderTrackAnimationFinished(MapTrack track, Long tick) {
        orderTrackAnimationIdle = true;
        trackDirect = null;
        drawRoute(track);
        clearSourceRouteDelayed();
        trackDirect = track;
    }

    /**
     * Ticks run from 1 to length, mapping to indices length−1 down to 0, so the pieces appear from
     * the end of the route back to its start. Example: with length 5, tick 1 draws index 4 and
     * tick 5 draws index 0. Empty slots are null and are skipped by addSourceRouteSegment.
     */
    private void drawOrderTrackSegment(int length, Polyline[] polylines, MapTrack track, Long tick) {
        addSourceRouteSegment(polylines[length - tick.intValue()], track.getStrokeWidth(), track.getPrimaryColor(getContext()));
    }

    /**
     * Uses the same tick-to-index mapping as drawOrderTrackSegment, but writes into
     * balancedOrderTrackCollection through addTrackSegment.
     */
    private void drawTrackSegment(int length, Polyline[] polylines, MapTrack track, Long tick) {
        addTrackSegment(polylines[length - tick.intValue()], track.getStrokeWidth(), track.getPrimaryColor(getContext()));
    }

    /**
     * Runs one second after the last animated piece. It wipes the pieces, makes sure positions
     * exist and starts drawAnimatedTrack again, so the line keeps redrawing in a loop until
     * clearBalancedTrack disposes the timer.
     */
    private void restartTrackAnimation(MapTrack track, Long tick) {
        trackOverride = track;
        clearDestinationRoute();
        MapGeoPosition[] positions = getActiveTrackPositions(track);
        if (positions == null || positions.length == 0) {
            setBalancedTrack(track);
        }
        drawAnimatedTrack(track);
    }

    /**
     * On each frame the interpolated position is written into the leg's starting key point, and
     * that point is recorded as the current point. If the leg is cancelled, the marker's current
     * point is left where the animation stopped, and getKeyPointOfMarker resumes from there.
     */
    private void onMarkerAnimationUpdate(KeyPoint keyPoint, MapMarker mapMarker, PlacemarkMapObject marker, ValueAnimator animator) {
        if (animator.getAnimatedValue() instanceof LatLng) {
            LatLng animatedValue = (LatLng) animator.getAnimatedValue();
            if (animatedValue != null) {
                if (keyPoint != null) {
                    keyPoint.setLatLng(animatedValue);
                }
                if (mapMarker != null) {
                    mapMarker.setCurrentPoint(keyPoint);
                }
                updateAssignedCrewLocation(animatedValue.latitude, animatedValue.longitude);
                setMarkerPosition(marker, new Point(animatedValue.latitude, animatedValue.longitude));
            }
        }
    }

    /**
     * Null placemarks are ignored. The map is recreated if it was somehow null, so callers never
     * need to check it.
     */
    private void putMarker(PlacemarkMapObject marker, MapMarker mapMarker) {
        if (marker == null) {
            return;
        }
        if (markerToItem == null) {
            markerToItem = new HashMap<>();
        }
        markerToItem.put(marker, mapMarker);
    }

    /**
     * Called on the main thread when the start delay from scheduleMarkerAnimation has elapsed.
     */
    private void onMarkerDelayFinished(PlacemarkMapObject marker) {
        animateMarker(marker);
    }

    /**
     * Divides 100 ms by the zoom distance, with the distance clamped to at least 1. Example: going
     * from zoom 10 to 16 gives 100/6, which truncates to 16 ms. From 15 to 16, or with no distance
     * at all, it gives 100 ms. The result is used both as the tick period and to size the zoom
     * step.
     */
    private long getZoomAnimationDuration(float currentZoom, float targetZoom) {
        return (long) Math.max(0.0F, 100.0F / Math.max(1.0F, Math.abs(currentZoom - targetZoom)));
    }

    /**
     * Each tick moves the camera one step toward targetZoom, re-centring on the pin-corrected
     * position and resetting azimuth and tilt to 0. Once the camera already sits at the target,
     * the ticker is disposed and cameraReady reopens; that tick still sends a final move at the
     * target zoom.
     */
    private void zoomStep(MapGeoPosition position, float targetZoom, float zoomStep, Animation animation, Long tick) {
        MapGeoPosition offsetPosition = applyPinOffset(position, mapView.getMapWindow().getMap().getCameraPosition().getZoom(), false);
        Point point = new Point(offsetPosition.getLatitude(), offsetPosition.getLongitude());
        float zoom = mapView.getMapWindow().getMap().getCameraPosition().getZoom();
        if (zoom > targetZoom) {
            zoom -= zoomStep;
        } else if (zoom < targetZoom) {
            zoom += zoomStep;
        } else {
            zoomDisposable.dispose();
            cameraReady = true;
        }
        // Snaps to the target once the remaining gap is no larger than one step. Example: with
        // target 16, camera at 14.6875 and step 1.5625, the step gives 16.25, which is within
        // 1.5625 of 16, so the move goes to exactly 16.
        float nextZoom = !(Math.abs(targetZoom - zoom) <= zoomStep) ? zoom : targetZoom;
        CameraPosition cameraPosition = new CameraPosition(point, nextZoom, 0.0F, 0.0F);
        mapView.getMapWindow().getMap().move(cameraPosition, animation, null);
    }

    /**
     * Computes 100 divided by the duration, times 0.25, in float arithmetic. Example: a duration
     * of 16 ms gives 6.25 × 0.25 = 1.5625 levels per tick. A duration of 100 ms gives 0.25.
     */
    private float getZoomStep(long duration) {
        return Math.max(0.0F, 100.0F / duration * 0.25F);
    }

    /**
     * Switches the map to scroll-only, so a single finger held for 100 ms pans but cannot
     * pinch-zoom. A second finger or lifting the finger undoes this.
     */
    private void enableScrollGestures() {
        MapView view = mapView;
        if (view != null) {
            scrollGestureStarted = true;
            view.getMapWindow().getMap().setScrollGesturesEnabled(true);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Forgets which routes are drawn without touching the collections, so the draw methods will
     * accept new tracks.
     */
    private void resetTracks() {
        trackDirect = null;
        trackBack = null;
        trackSuggested = null;
        trackOverride = null;
    }

    /**
     * The animator can outlive its circle, which may already have been removed, so updates to an
     * invalid object are skipped.
     */
    private static void updateCircleColor(CircleMapObject circleObject, ValueAnimator animator) {
        if (circleObject != null && circleObject.isValid()) {
            circleObject.setFillColor((Integer) animator.getAnimatedValue());
        }
    }

    /**
     * Also marks the animated-track state as idle, which lets drawTrack start a new animated
     * track.
     */
    private void clearSourceRoute() {
        MapObject collection = sourceRouteCollection;
        if (collection != null && collection.isValid()) {
            sourceRouteCollection.clear();
        }
        trackAnimationIdle = true;
    }

    /**
     * The radius is an int, so the circle grows in whole metres.
     */
    private static void updateCircleRadius(CircleMapObject circleObject, Point center, ValueAnimator animator) {
        int radius = (Integer) animator.getAnimatedValue();
        if (circleObject != null && circleObject.isValid()) {
            circleObject.setGeometry(new Circle(center, radius));
        }
    }

    /**
     * The 250 ms delay keeps the pieces on screen until the full route drawn in
     * onOrderTrackAnimationFinished is visible.
     */
    private void clearSourceRouteDelayed() {
        postDelayed(() -> clearSourceRoute(), 250L);
    }

    /**
     * While the zoom is above 13, the user has not interacted and the ripple shows one address,
     * each finished 2-second move starts another one 0.04 levels lower. Example: starting from 15
     * takes about 50 moves, roughly 100 seconds, to reach 13, where the chain stops. An
     * interrupted move leaves cameraAnimating untouched.
     */
    private void onZoomAnimationFinished(float zoom, MapGeoPosition position, boolean finished) {
        if (finished) {
            if (zoom > 13.0F && isNotInteracted() && isRippleWithOneAddress()) {
                animateCameraTo(position, zoom - 0.04F);
            } else {
                cameraAnimating = false;
            }
        }
    }

    /**
     * The timer runs on the IO scheduler, but completion is delivered on the main thread because
     * animateMarker changes map objects and starts ValueAnimators. The disposable goes into
     * animatorSubscriptions, and errors are reported rather than thrown.
     */
    private void scheduleMarkerAnimation(PlacemarkMapObject marker, long delay) {
        Completable completable = Completable.timer(delay, TimeUnit.MILLISECONDS).subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get());
        Action action = () -> onMarkerDelayFinished(marker);
        Disposable disposable = completable.subscribe(action, ErrorReporter.getInstance()::report);
        animatorSubscriptions.add(disposable);
    }

    /**
     * Returns false for null or invalid inputs and for any change in highlight. Moving crews
     * always count as the same position, because showMarkers animates them. Stationary ones are
     * compared after rounding to 5 decimal places, about 1.1 m of latitude. A new position whose
     * latitude or longitude is not positive returns false.
     */
    private boolean isSameMarkerPosition(PlacemarkMapObject mapObject, MapMarker newMarker, MapMarker oldMarker) {
        if (mapObject != null && mapObject.isValid() && newMarker != null && oldMarker != null) {
            if (newMarker.isHighlighted() && !oldMarker.isHighlighted() || !newMarker.isHighlighted() && oldMarker.isHighlighted()) {
                return false;
            }
            if (newMarker.isStationary()) {
                LatLng currentPosition = new LatLng(MathUtils.round(mapObject.getGeometry().getLatitude(), 5),
                        MathUtils.round(mapObject.getGeometry().getLongitude(), 5));
                if (newMarker.getPosition() != null && newMarker.getPosition().latitude > 0.0 && newMarker.getPosition().longitude > 0.0) {
                    return new LatLng(MathUtils.round(newMarker.getPosition().latitude, 5),
                            MathUtils.round(newMarker.getPosition().longitude, 5)).equals(currentPosition);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Renders the marker view into a bitmap and wraps it as a MapKit image.
     */
    private ImageProvider createImageProvider(MarkerView markerView) {
        return ImageProvider.fromBitmap(BitmapUtils.fromView(markerView));
    }

    /**
     * The focus rect covers the whole view above bottomPadding, so fitting a route to the camera
     * leaves out the area behind the panel. Nothing changes while isTouchedAndNotEmpty holds.
     */
    private void setRouteFocusRect() {
        if (mapView != null && !isTouchedAndNotEmpty() && mapView.getMapWindow() != null) {
            ScreenRect rect = new ScreenRect(new ScreenPoint(0.0F, 0.0F), new ScreenPoint(getWidth(), getHeight() - bottomPadding));
            mapView.getMapWindow().setFocusRect(rect);
        }
    }

    private MapObjectTapListener createTapListener(MapMarker mapMarker) {
        return (mapObject, point) -> onMarkerTap(mapMarker, mapObject, point);
    }

    /**
     * The focus rect runs from the top down to half the height plus the status bar. Example: a
     * 2000 px view with an 80 px status bar gives a rect bottom of 1080, so centring targets a
     * point near y 540.
     */
    private void setCenterFocusRect() {
        if (mapView != null && !isTouchedAndNotEmpty() && mapView.getMapWindow() != null) {
            ScreenRect rect = new ScreenRect(new ScreenPoint(0.0F, 0.0F),
                    new ScreenPoint(getWidth(), getHeight() / 2.0F + ScreenUtils.getStatusBarHeight(getContext())));
            mapView.getMapWindow().setFocusRect(rect);
        }
    }

    /**
     * Converts the last recorded touch to a map point. It returns null when there has been no
     * touch, no map, or the point falls outside the map.
     */
    private LatLng getClickPoint() {
        MotionEvent touchEvent = this.touchEvent;
        LatLng latLng = null;
        if (touchEvent != null) {
            android.graphics.Point point = new android.graphics.Point();
            point.x = (int) this.touchEvent.getX();
            point.y = (int) this.touchEvent.getY();
            MapView view = mapView;
            if (view != null) {
                MapWindow mapWindow = view.getMapWindow();
                if (mapWindow == null) {
                    return null;
                }
                Point worldPoint = mapWindow.screenToWorld(new ScreenPoint(point.x, point.y));
                if (worldPoint != null) {
                    latLng = new LatLng(worldPoint.getLatitude(), worldPoint.getLongitude());
                }
            }
        }
        return latLng;
    }

    /**
     * Five list and history modes use the very short animation, and every other mode uses the
     * longer one. A null mode also gets the short one.
     */
    private Animation getCurrentAnimation() {
        MarkersDisplayingType displayingType = this.markersDisplayingType;
        if (displayingType != null) {
            switch (displayingType) {
                case MAIN_SCREEN_CREWS:
                case PRE_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                case RIPPLE_ANIMATION:
                    return smoothAnimation;
                default:
                    return longSmoothAnimation;
            }
        }
        return smoothAnimation;
    }

    /**
     * Measures the ground distance between two points 190 px either side of the screen centre on
     * the top row, a 380 px span rather than the full width. updateCrewPositions uses it as the
     * pulse's final radius. It returns 0 without a map or when either point cannot be converted.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            ScreenPoint leftPoint = new ScreenPoint(ScreenUtils.getScreenWidth() / 2.0F - 190.0F, 0.0F);
            ScreenPoint rightPoint = new ScreenPoint(ScreenUtils.getScreenWidth() / 2.0F + 190.0F, 0.0F);
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return 0.0F;
            }
            Point leftWorld = mapWindow.screenToWorld(leftPoint);
            Point rightWorld = mapWindow.screenToWorld(rightPoint);
            float[] results = new float[1];
            if (leftWorld != null && rightWorld != null) {
                Location.distanceBetween(leftWorld.getLatitude(), leftWorld.getLongitude(), rightWorld.getLatitude(),
                        rightWorld.getLongitude(), results);
                return results[0];
            }
        }
        return 0.0F;
    }

    /**
     * A marker that already has a current point starts there, so a rebuilt placemark resumes
     * mid-route. Otherwise it starts at the given point.
     */
    private PlacemarkMapObject addMarker(MapMarker mapMarker, Point point, boolean highlighted) {
        Point markerPoint = mapMarker.getCurrentPoint() != null && mapMarker.getCurrentPoint().getLatLng() != null
                ? new Point(mapMarker.getCurrentPoint().getLatLng().latitude, mapMarker.getCurrentPoint().getLatLng().longitude) : point;
        MarkerView markerView = createCrewMarkerView(mapMarker, highlighted);
        PlacemarkMapObject marker = markerCollection.addPlacemark(markerPoint, createImageProvider(markerView));
        // Anchors: the current-position marker is anchored at its bottom centre, ordinary crews at
        // their centre, and special crew markers three quarters of the way down.
        if (isCurrentPositionMarker(mapMarker)) {
            marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5F, 1.0F)));
        } else if (!isSpecialCrewMarker(mapMarker)) {
            marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5F, 0.5F)));
        } else {
            marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5F, 0.75F)));
        }
        // Position markers and markers with a null type get no tap listener. All others publish
        // their marker to addressSubject when tapped.
        if (mapMarker.getType() != null && mapMarker.getType() != MapMarker.ID_POSITION) {
            MapObjectTapListener tapListener = createTapListener(mapMarker);
            tapListenerToItem.put(tapListener, mapMarker);
            marker.addTapListener(tapListener);
        }
        putMarker(marker, mapMarker);
        return marker;
    }

    /**
     * Skips placemarks that have already been removed.
     */
    private void setMarkerPosition(PlacemarkMapObject marker, Point point) {
        if (marker != null && marker.isValid() && point != null) {
            marker.setGeometry(point);
        }
    }

    /**
     * Marks the order-track animation idle, so drawOrderTrack may start again.
     */
    private void cancelSourceAnimation() {
        Disposable disposable = orderTrackAnimationDisposable;
        if (disposable != null) {
            disposable.dispose();
            orderTrackAnimationDisposable = null;
        }
        orderTrackAnimationIdle = true;
    }

    /**
     * A new Handler bound to the current thread's looper is created on each ACTION_DOWN. If no
     * second finger arrives within 100 ms, the map switches to scroll-only.
     */
    private void scheduleScrollGestures() {
        gestureHandler = new Handler();
        Runnable runnable = gestureRunnable = () -> enableScrollGestures();
        gestureHandler.postDelayed(runnable, 100L);
    }

    /**
     * Stops the drawAnimatedTrack loop and marks it idle. Pieces already drawn stay until
     * clearDestinationRoute runs.
     */
    private void clearBalancedTrack() {
        Disposable disposable = trackAnimationDisposable;
        if (disposable != null) {
            disposable.dispose();
            trackAnimationDisposable = null;
        }
        trackAnimationIdle = true;
    }

    /**
     * On a second finger, the pending scroll-only switch is cancelled and the map becomes
     * zoom-only for the rest of the gesture.
     */
    private void enableZoomGestures() {
        Handler handler = this.gestureHandler;
        if (handler != null) {
            Runnable runnable = this.gestureRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                this.gestureHandler = null;
                this.gestureRunnable = null;
            }
        }
        zoomGestureStarted = true;
        MapView view = mapView;
        if (view != null) {
            view.getMapWindow().getMap().setScrollGesturesEnabled(false);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);
        }
    }

    // Draws the order track piece by piece, then replaces it with the whole route
    private void drawOrderTrack(MapTrack track) {
        // Requires a positions array with at least one entry and a crew type that is not
        // route-exempt. Any other input falls through to the teardown at the end.
        if (track != null && track.getPositions() != null && (track.getPositions() == null || track.getPositions().length != 0)
                && !CrewTypeManager.getInstance().isRouteExempt() && !CrewTypeManager.getInstance().isRouteExemptPool()
                && !CrewTypeManager.getInstance().isRouteExemptBus()) {
            // Starts only while idle, with a map and no override track. A call while an animation
            // runs, or after one has finished and left trackOverride set, does nothing until the
            // override is cleared.
            if (orderTrackAnimationIdle && mapView != null && trackOverride == null) {
                // Both fields are set before the animation runs, so updateOrderRoutes can compare
                // against this track straight away.
                trackOverride = track;
                trackDirect = track;
                if (track.getBalancedPositions() == null) {
                    setBalancedOrderTrack(track);
                }
                MapGeoPosition[] positions = getRoutePositions(track);
                if (isDirectionCorrect(positions)) {
                    CollectionUtils.reverse(positions);
                }
                if (positions != null && positions.length > 1) {
                    int length = positions.length;
                    int step;
                    // Routes longer than 100 points are grouped so that about 100 pieces are
                    // drawn. Example: 250 points gives step 2, and the pieces start at 0, 2, 4 and
                    // so on.
                    if (length > 100) {
                        step = Math.max(1, length / 100);
                    } else {
                        step = 1;
                    }
                    // The array is sized so every start index fits. Only indices that are
                    // multiples of step receive a polyline, and the rest stay null.
                    int segmentCount = length * step;
                    Polyline[] polylines = new Polyline[segmentCount];
                    int next;
                    for (int start = 0; start < length; start = next) {
                        next = start + step;
                        // Each piece copies the points from start to next inclusive, so
                        // neighbouring pieces share an endpoint and join up. Near the end,
                        // copyOfRange pads past the array with nulls, and those nulls are skipped
                        // below.
                        MapGeoPosition[] segment = Arrays.copyOfRange(positions, start, next + 1);
                        if (segment.length > 0) {
                            List<Point> points = new ArrayList<>(segment.length);
                            for (MapGeoPosition position : segment) {
                                if (position != null) {
                                    points.add(new Point(position.getLatitude(), position.getLongitude()));
                                }
                            }
                            if (!points.isEmpty()) {
                                polylines[start] = new Polyline(points);
                            }
                        }
                    }
                    if (segmentCount > 0) {
                        clearRoute();
                        orderTrackAnimationIdle = false;
                        long period = calculateMarkerOffset(positions.length, true);
                        TimeUnit unit = TimeUnit.MILLISECONDS;
                        // The interval emits 0, 1, …; take stops after length ticks and map makes
                        // them 1 to length, each drawing one piece on the main thread.
                        // onBackpressureDrop discards ticks the main thread cannot keep up with.
                        // Only the last tick passes the filter and, after one second, reaches
                        // ensureBalancedTrack and onFinished. The second observeOn returns to the
                        // main thread after delay.
                        Flowable<Long> flow = Flowable.interval(period, unit).take(length).map(tick -> tick + 1L)
                                .onBackpressureDrop().observeOn(MainScheduler.get())
                                .doOnNext(tick -> drawOrderTrackSegment(length, polylines, track, tick))
                                .filter(tick -> tick >= length).delay(1000L, unit).observeOn(MainScheduler.get())
                                .doOnNext(tick -> ensureBalancedTrack(track, tick));
                        Consumer<Long> onFinished = tick -> onOrderTrackAnimationFinished(track, tick);
                        orderTrackAnimationDisposable = flow.subscribe(onFinished, ErrorReporter.getInstance()::report);
                    } else {
                        trackOverride = null;
                        trackDirect = null;
                    }
                }
            }
            return;
        }
        // On invalid input or an exempt crew type, any running animation and every direct or
        // override line is removed and both track fields are reset.
        cancelSourceAnimation();
        clearSourceRouteAndOverride();
        clearRoute();
        trackDirect = null;
        trackOverride = null;
    }

    /**
     * Unlike clearSourceRoute, this also drops trackOverride, so drawOrderTrack's start condition
     * can pass again.
     */
    private void clearSourceRouteAndOverride() {
        MapObject collection = sourceRouteCollection;
        if (collection != null && collection.isValid()) {
            sourceRouteCollection.clear();
        }
        trackOverride = null;
        trackAnimationIdle = true;
    }

    /**
     * Null polylines, the empty array slots, are skipped.
     */
    private void addSourceRouteSegment(Polyline polyline, float strokeWidth, int strokeColor) {
        if (mapView != null && polyline != null) {
            PolylineMapObject polylineObject = sourceRouteCollection.addPolyline(polyline);
            polylineObject.setStrokeColor(strokeColor);
            polylineObject.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Empties the pieces drawn by drawAnimatedTrack.
     */
    private void clearDestinationRoute() {
        MapObject collection = balancedOrderTrackCollection;
        if (collection != null && collection.isValid()) {
            balancedOrderTrackCollection.clear();
        }
    }

    /**
     * Draws one full line in the background colour under the animated pieces, with turn radius 0
     * for sharp corners. Once a line is drawn, further calls do nothing until clearDepartureRoute.
     */
    private void drawBalancedTrackBackground(MapTrack track) {
        if (track != null && mapView != null && !balancedTrackDrawn) {
            if (track.getBalancedPositions() == null) {
                setBalancedTrack(track);
            }
            MapGeoPosition[] positions = getActiveTrackPositions(track);
            if (positions != null && positions.length > 0) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polylineObject = balancedTrackCollection.addPolyline(new Polyline(points));
                    polylineObject.setTurnRadius(0.0F);
                    polylineObject.setStrokeColor(getAnimTrackBackgroundColor());
                    polylineObject.setStrokeWidth(track.getStrokeWidth());
                    balancedTrackDrawn = true;
                }
            }
        }
    }

    /**
     * The camera listener is removed before onStop, so no camera callback runs against a map being
     * stopped.
     */
    private void stopMapView() {
        MapView view = mapView;
        if (view != null && view.getMapWindow() != null) {
            mapView.getMapWindow().getMap().removeCameraListener(cameraListener);
            mapView.onStop();
        }
    }

    // Draws the track piece by piece and starts over when it is complete
    private void drawAnimatedTrack(MapTrack track) {
        // Uses the same slicing and tick pipeline as drawOrderTrack, but draws into
        // balancedOrderTrackCollection and loops through restartTrackAnimation instead of
        // finishing. All the work happens in doOnNext, so the subscriber's consumer is empty. It
        // sets trackAnimationIdle to false, and only the clear methods set it back.
        if (track != null) {
            if (track.getBalancedPositions() == null) {
                setBalancedTrack(track);
            }
            MapGeoPosition[] positions = getActiveTrackPositions(track);
            if (positions != null && positions.length > 0 && mapView != null) {
                trackAnimationIdle = false;
                int length = positions.length;
                int step = 1;
                if (length > 100) {
                    step = Math.max(1, length / 100);
                }
                int segmentCount = length * step;
                Polyline[] polylines = new Polyline[segmentCount];
                int next;
                for (int start = 0; start < length; start = next) {
                    next = start + step;
                    MapGeoPosition[] segment = Arrays.copyOfRange(positions, start, next + 1);
                    if (segment.length > 0) {
                        List<Point> points = new ArrayList<>(segment.length);
                        for (MapGeoPosition position : segment) {
                            if (position != null) {
                                points.add(new Point(position.getLatitude(), position.getLongitude()));
                            }
                        }
                        if (!points.isEmpty()) {
                            polylines[start] = new Polyline(points);
                        }
                    }
                }
                if (segmentCount > 0) {
                    long period = calculateMarkerOffset(positions.length, false);
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    Flowable<Long> flow = Flowable.interval(period, unit).take(length).map(tick -> tick + 1L)
                            .onBackpressureDrop().observeOn(MainScheduler.get())
                            .doOnNext(tick -> drawTrackSegment(length, polylines, track, tick))
                            .filter(tick -> tick >= length).delay(1000L, unit).observeOn(MainScheduler.get())
                            .doOnNext(tick -> restartTrackAnimation(track, tick));
                    Consumer<Long> onNext = tick -> {
                    };
                    trackAnimationDisposable = flow.subscribe(onNext, ErrorReporter.getInstance()::report);
                }
            }
        }
    }

    /**
     * Clearing trackC lets either destination-route draw method run again.
     */
    private void clearDestRoute() {
        trackC = null;
        MapObject collection = this.destRouteCollection;
        if (collection != null && collection.isValid()) {
            this.destRouteCollection.clear();
        }
    }

    /**
     * Null polylines, the empty array slots, are skipped.
     */
    private void addTrackSegment(Polyline polyline, float strokeWidth, int strokeColor) {
        if (mapView != null && polyline != null) {
            PolylineMapObject polylineObject = balancedOrderTrackCollection.addPolyline(polyline);
            polylineObject.setStrokeColor(strokeColor);
            polylineObject.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Clears trackB first, so drawCombinedRoute can draw again.
     */
    private void clearCombinedRoute() {
        trackB = null;
        MapObject collection = this.combinedRouteCollection;
        if (collection != null && collection.isValid()) {
            this.combinedRouteCollection.clear();
        }
    }

    /**
     * Draws the destination route in the track's background colour. Screens of at least 320 dpi
     * use the track's stroke width; lower densities use twice the base width. trackC is set even
     * when every position was null, which blocks redrawing until it is cleared.
     */
    private void drawDestRoute(MapTrack track) {
        if (mapView != null && this.trackC == null) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polylineObject = destRouteCollection.addPolyline(new Polyline(points));
                    polylineObject.setStrokeColor(track.getBackgroundColor(getContext()));
                    if (ScreenUtils.getDensityDpi() >= 320.0F) {
                        polylineObject.setStrokeWidth(track.getStrokeWidth());
                    } else {
                        polylineObject.setStrokeWidth(track.getBaseStrokeWidth() * 2.0F);
                    }
                }
                this.trackC = track;
            }
        }
    }

    /**
     * Each placemark is removed before the whole collection is cleared. Both lookup maps are then
     * emptied, so none of them refers to a removed placemark.
     */
    public void clearMarkers() {
        super.clearMarkers();
        for (PlacemarkMapObject marker : markerToItem.keySet()) {
            if (marker != null && marker.isValid()) {
                markerCollection.remove(marker);
            }
        }
        MapObject collection = markerCollection;
        if (collection != null && collection.isValid()) {
            markerCollection.clear();
        }
        HashMap<MapObjectTapListener, MapMarker> tapListeners = this.tapListenerToItem;
        if (tapListeners != null) {
            tapListeners.clear();
        }
        HashMap<PlacemarkMapObject, MapMarker> markers = markerToItem;
        if (markers != null) {
            markers.clear();
        }
    }

    /**
     * Draws the combined-trip route in the secondary colour, with the same density rule for stroke
     * width as drawDestRoute.
     */
    private void drawCombinedRoute(MapTrack track) {
        if (mapView != null && this.trackB == null) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polylineObject = combinedRouteCollection.addPolyline(new Polyline(points));
                    polylineObject.setStrokeColor(track.getSecondaryColor(getContext()));
                    if (ScreenUtils.getDensityDpi() >= 320.0F) {
                        polylineObject.setStrokeWidth(track.getStrokeWidth());
                    } else {
                        polylineObject.setStrokeWidth(track.getBaseStrokeWidth() * 2.0F);
                    }
                }
                this.trackB = track;
            }
        }
    }

    /**
     * Leaves trackDirect alone; callers reset it where the route must be drawable again.
     */
    public void clearRoute() {
        MapObject collection = routeCollection;
        if (collection != null && collection.isValid()) {
            routeCollection.clear();
        }
    }

    /**
     * Draws only while trackDirect is null and isRouteVisible holds. trackDirect is set before
     * drawing, which blocks repeats.
     */
    private void drawRoute(MapTrack track) {
        if (mapView != null && trackDirect == null && isRouteVisible()) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                trackDirect = track;
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polylineObject = routeCollection.addPolyline(new Polyline(points));
                    polylineObject.setStrokeColor(track.getPrimaryColor(getContext()));
                    polylineObject.setStrokeWidth(track.getStrokeWidth());
                }
            }
        }
    }

    /**
     * Clears trackA, so drawSourceAddressRoute can draw again.
     */
    private void clearSourceAddressRoute() {
        trackA = null;
        MapObject collection = sourceAddressRouteCollection;
        if (collection != null && collection.isValid()) {
            sourceAddressRouteCollection.clear();
        }
    }

    /**
     * Same as drawDestRoute, but in the track's primary colour. The two methods share trackC, so
     * only one of them draws at a time.
     */
    private void drawDestAddressRoute(MapTrack track) {
        if (mapView != null && this.trackC == null) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polylineObject = destRouteCollection.addPolyline(new Polyline(points));
                    polylineObject.setStrokeColor(track.getPrimaryColor(getContext()));
                    if (ScreenUtils.getDensityDpi() >= 320.0F) {
                        polylineObject.setStrokeWidth(track.getStrokeWidth());
                    } else {
                        polylineObject.setStrokeWidth(track.getBaseStrokeWidth() * 2.0F);
                    }
                }
                this.trackC = track;
            }
        }
    }

    /**
     * Leaves trackBack alone; updateOrderRoutes and resetTracks reset it.
     */
    private void clearReleaseRoute() {
        MapObject collection = releaseRouteCollection;
        if (collection != null && collection.isValid()) {
            releaseRouteCollection.clear();
        }
    }

    /**
     * trackBack is set once the positions are non-empty, even if no polyline was added.
     */
    private void drawReleaseRoute(MapTrack track) {
        if (mapView != null && trackBack == null) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polylineObject = releaseRouteCollection.addPolyline(new Polyline(points));
                    polylineObject.setStrokeColor(track.getPrimaryColor(getContext()));
                    polylineObject.setStrokeWidth(track.getStrokeWidth());
                }
                trackBack = track;
            }
        }
    }

    /**
     * Both the clear and the reset of balancedTrackDrawn happen only while the collection is
     * valid.
     */
    private void clearDepartureRoute() {
        MapObject collection = balancedTrackCollection;
        if (collection != null && collection.isValid()) {
            balancedTrackCollection.clear();
            balancedTrackDrawn = false;
        }
    }

    /**
     * Empties the collection that drawSuggestedRoute fills.
     */
    private void clearDestAddressRoute() {
        MapObject collection = departureRouteCollection;
        if (collection != null && collection.isValid()) {
            departureRouteCollection.clear();
        }
    }

    /**
     * Records the drawn route's id in lastRouteUpdateTime, so updateOrderRoutes can see when the
     * selected route changes. The line colour comes from getTrackColor, with the same density rule
     * for stroke width as drawDestRoute.
     */
    private void drawSourceAddressRoute(MapTrack track) {
        if (mapView != null && this.trackA == null) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polylineObject = sourceAddressRouteCollection.addPolyline(new Polyline(points));
                    polylineObject.setStrokeColor(track.getTrackColor());
                    if (ScreenUtils.getDensityDpi() >= 320.0F) {
                        polylineObject.setStrokeWidth(track.getStrokeWidth());
                    } else {
                        polylineObject.setStrokeWidth(track.getBaseStrokeWidth() * 2.0F);
                    }
                }
                this.trackA = track;
                lastRouteUpdateTime = track.getRouteId();
            }
        }
    }

    /**
     * During a scroll or zoom gesture, pins the focus to the initial target, or else to the map
     * point under the middle of the touches. Either way it turns automatic centring off.
     */
    private void updateGestureFocusPoint() {
        LatLng focusPoint;
        if (getInitialTargetLatLng(true) != null) {
            focusPoint = getInitialTargetLatLng(true);
        } else {
            focusPoint = getMapCurrentPoint();
        }
        if (focusPoint != null) {
            MapView view = mapView;
            if (view != null) {
                MapWindow mapWindow = view.getMapWindow();
                if (mapWindow != null) {
                    ScreenPoint point = mapWindow.worldToScreen(new Point(focusPoint.latitude, focusPoint.longitude));
                    mapView.getMapWindow().setGestureFocusPoint(point);
                    mapView.getMapWindow().setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);
                    autoCenterEnabled = false;
                }
            }
        }
    }

    /**
     * Balanced tracks get a fresh background line and the looping animation, but only while the
     * previous animation is idle. Other tracks are drawn once as the suggested route.
     */
    private void drawTrack(MapTrack track) {
        if (track.isBalanced()) {
            if (trackAnimationIdle) {
                clearDestinationRoute();
                clearBalancedTrack();
                setBalancedTrack(track);
                drawBalancedTrackBackground(track);
                drawAnimatedTrack(track);
            }
        } else {
            drawSuggestedRoute(track);
        }
    }

    /**
     * Draws once, guarded by trackSuggested, in the track's own colour.
     */
    private void drawSuggestedRoute(MapTrack track) {
        if (mapView != null && trackSuggested == null) {
            MapGeoPosition[] positions = track.getPositions();
            if (positions != null && positions.length > 0 && mapView != null) {
                List<Point> points = new ArrayList<>(positions.length);
                for (MapGeoPosition position : positions) {
                    if (position != null) {
                        points.add(new Point(position.getLatitude(), position.getLongitude()));
                    }
                }
                if (!points.isEmpty()) {
                    PolylineMapObject polylineObject = departureRouteCollection.addPolyline(new Polyline(points));
                    polylineObject.setStrokeColor(track.getTrackColor());
                    polylineObject.setStrokeWidth(track.getStrokeWidth());
                }
                trackSuggested = track;
            }
        }
    }

    // Moves the marker to its next key point; continues with the following one when done
    private void animateMarker(PlacemarkMapObject marker) {
        // One leg runs from the point returned by getKeyPointOfMarker to the current queue head.
        // That head stays queued during the animation, and the next leg removes it.
        KeyPoint fromPoint = getKeyPointOfMarker(marker);
        if (fromPoint == null) {
            return;
        }
        MapMarker mapMarker = markerToItem.get(marker);
        if (mapMarker == null) {
            return;
        }
        Queue<KeyPoint> keyPoints = mapMarker.getKeyPoints();
        if (keyPoints.isEmpty()) {
            return;
        }
        KeyPoint toPoint = keyPoints.peek();
        if (toPoint != null && toPoint.withCoordinates()) {
            // A rotation of -1 from getValidRotation means none is available, so the bearing
            // between the two points is used instead.
            float validRotation = fromPoint.getValidRotation(toPoint);
            if (validRotation == -1.0F) {
                validRotation = new DistanceCalculator().bearing(fromPoint.getLatLng(), toPoint.getLatLng());
            }
            // The icon is rebuilt each leg so the car points along the leg, with the selection
            // overlay added for a selected crew. The random id keeps the new bitmap from being
            // matched with an earlier one.
            Bitmap bitmap = createCrewMarkerBitmap(CrewMarkerFactory.getDefaultCrewIconId(), validRotation, mapMarker);
            if (isCrewSelected(mapMarker)) {
                Bitmap selectionBitmap = getSelectionBitmap();
                if (selectionBitmap != null) {
                    bitmap = BitmapUtils.applySelection(bitmap, selectionBitmap);
                }
            }
            marker.setIcon(ImageProvider.fromBitmap(bitmap, false, UUID.randomUUID().toString()));
            // When resuming a cancelled leg, the remaining actualDuration is used; otherwise the
            // planned duration. Example: a 3000 ms leg cancelled after 1200 ms resumes with 1800
            // ms.
            long duration = Math.max(0L, fromPoint.getActualDuration() != 0L ? fromPoint.getActualDuration() : fromPoint.getDuration());
            ValueAnimator animator = ValueAnimator.ofObject(new DistanceCalculator.LatLngEvaluator(), fromPoint.getLatLng(), toPoint.getLatLng());
            // A leg with no movement drops its end point and waits out the duration before
            // starting the next leg. Example: A followed by A with 2000 ms simply waits 2 seconds.
            if (fromPoint.sameCoordinates(toPoint)) {
                keyPoints.poll();
                scheduleMarkerAnimation(marker, duration);
                // Markers of type 1 write their progress to the MARKERS_ANIM log.
                if (mapMarker.getType() == 1) {
                    ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM",
                            String.format(Locale.US, "static1 %1$s in %2$d ms", fromPoint.getLatLng().toString(), duration));
                }
                return;
            }
            if (mapMarker.getType() == 1) {
                ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM",
                        String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue",
                                fromPoint.getLatLng().toString(), toPoint.getLatLng().toString(), validRotation, duration,
                                keyPoints.size()));
            }
            animator.setDuration(duration);
            animator.setInterpolator(AbstractOrderMapView.linearInterpolator);
            animator.addUpdateListener(createMarkerUpdateListener(marker, fromPoint, mapMarker));
            animator.addListener(createMarkerAnimatorListener(marker, fromPoint, toPoint, duration, animator, mapMarker, keyPoints));
            // The animator is held in animators while it runs, and onAnimationEnd removes it
            // again.
            animators.add(animator);
            animator.start();
        }
    }

    /**
     * On cancel, Android calls onAnimationCancel and then onAnimationEnd, so onAnimationEnd sees
     * the flag and saves the remaining time, making the from point the resume point. A leg that
     * ends normally goes on to the next leg while points are queued, with the current point
     * cleared so the queue head is polled; otherwise the marker stays at toPoint.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(PlacemarkMapObject marker, KeyPoint fromPoint, KeyPoint toPoint,
            long duration, ValueAnimator markerAnimator, MapMarker mapMarker, Queue<KeyPoint> keyPoints) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                mapMarker.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    if (mapMarker.isAnimationCanceled()) {
                        if (mapMarker.getType() == 1) {
                            ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation canceled");
                        }
                        // Example: a 3000 ms leg started 1200 ms ago stores an actualDuration of
                        // 1800. The max keeps the value from dropping below zero when the leg ran
                        // over.
                        long elapsed = System.currentTimeMillis() - fromPoint.getStartTimestamp();
                        fromPoint.setActualDuration(Math.max(duration - elapsed, 0L));
                        mapMarker.setCurrentPoint(fromPoint);
                    } else {
                        if (mapMarker.getType() == 1) {
                            ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation finished");
                        }
                        if (!keyPoints.isEmpty()) {
                            mapMarker.setCurrentPoint(null);
                            animateMarker(marker);
                        } else {
                            mapMarker.setCurrentPoint(toPoint);
                        }
                    }
                    ValueAnimator finishedAnimator = markerAnimator;
                    if (finishedAnimator != null) {
                        animators.remove(finishedAnimator);
                    }
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(e);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationStart(Animator animator) {
                mapMarker.setAnimationCanceled(false);
                if (mapMarker.getType() == 1) {
                    ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM", "animation start");
                }
                // Stamping the start time here is what lets a later cancel work out how much of
                // the leg is left.
                fromPoint.setStartTimestamp(System.currentTimeMillis());
                fromPoint.setActualDuration(0L);
            }
        };
    }

    /**
     * Wraps onMarkerAnimationUpdate for this leg's placemark, starting point and marker.
     */
    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(PlacemarkMapObject marker, KeyPoint keyPoint, MapMarker mapMarker) {
        return animator -> onMarkerAnimationUpdate(keyPoint, mapMarker, marker, animator);
    }

    /**
     * Records the target for stopAnimation, then makes a 2-second linear move. Its completion
     * drives the step-by-step zoom-out in onZoomAnimationFinished.
     */
    private void animateCameraTo(MapGeoPosition position, float zoom) {
        Point point = lastCameraPoint = new Point(position.getLatitude(), position.getLongitude());
        CameraPosition cameraPosition = new CameraPosition(point, zoom, 0.0F, 0.0F);
        MapView view = mapView;
        if (view != null && view.getMapWindow() != null) {
            mapView.getMapWindow().getMap().move(cameraPosition, cameraSmoothAnimation,
                    finished -> onZoomAnimationFinished(zoom, position, finished));
        }
    }

    /**
     * The offset is the latitude difference between the screen point at the horizontal centre,
     * getPinViewTopMarginPx from the top, and the camera target. With up set to true the offset is
     * added (camera target to pin point); otherwise it is subtracted (pin point to camera target).
     * Example: with the pin 0.002° north of the target, up maps 55.750 to 55.752. Longitude is
     * left as it is.
     */
    protected MapGeoPosition applyPinOffset(MapGeoPosition position, double zoom, boolean up) {
        MapView view = mapView;
        if (view != null) {
            if (view.getMapWindow() == null) {
                return position;
            }
            int pinViewTopMarginPx = getPinViewTopMarginPx();
            int centerX = ScreenUtils.getScreenWidth() / 2;
            ScreenPoint pinPoint = new ScreenPoint(centerX, pinViewTopMarginPx);
            Point pinWorldPoint = mapView.getMapWindow().screenToWorld(pinPoint);
            if (pinWorldPoint == null) {
                return position;
            }
            Point target = mapView.getMapWindow().getMap().getCameraPosition().getTarget();
            double offset = pinWorldPoint.getLatitude() - target.getLatitude();
            MapGeoPosition result = new MapGeoPosition();
            result.setLongitude(position.getLongitude());
            result.setLatitude(position.getLatitude() - (up ? -offset : offset));
            return result;
        }
        return position;
    }

    /**
     * Dimming applies only when isNotBusType holds. The assigned crew in an ordered state stays
     * opaque until the active order ends, then drops to 0.35. Every other marker is 0.35 unless it
     * is the selected crew or pinned.
     */
    protected float getMarkerOpacity(MapMarker mapMarker) {
        boolean dimmingEnabled = isNotBusType();
        if (!dimmingEnabled) {
            return 1.0F;
        }
        if (isOrderedCrewState() && isAssignedCrewMarker(mapMarker)) {
            if (OrderController.getInstance().isActiveOrderEnded()) {
                return 0.35F;
            }
            return 1.0F;
        }
        return !isSelectedCrewId(mapMarker.getType()) && !mapMarker.isPinned() ? 0.35F : 1.0F;
    }

    @Override
    public void moveCamera(MapGeoPosition position, boolean animated) {
        // cameraReady acts as a gate, so a call arriving while an earlier move is unfinished is
        // dropped rather than queued.
        if (cameraReady) {
            MapView view = mapView;
            if (view != null && view.getMapWindow() != null && position != null && position.withCoordinates()) {
                setCenterFocusRect();
                // On the create-order screen, the move is animated only while the map is visible.
                if (displayType == AbstractOrderMapView.DisplayType.CREATE_ORDER) {
                    animated &= mapVisible;
                }
                cameraReady = false;
                MarkersDisplayingType displayingType;
                Point point;
                // The position is shifted so that the pin, not the camera centre, lands on it. The
                // ripple and departure-with-crews modes centre directly.
                if (shouldUseCoordinatesCorrection && (displayingType = this.markersDisplayingType) != MarkersDisplayingType.RIPPLE_ANIMATION
                        && displayingType != MarkersDisplayingType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                    MapGeoPosition offsetPosition = applyPinOffset(position, mapView.getMapWindow().getMap().getCameraPosition().getZoom(),
                            false);
                    point = new Point(offsetPosition.getLatitude(), offsetPosition.getLongitude());
                } else {
                    point = new Point(position.getLatitude(), position.getLongitude());
                }
                CameraPosition cameraPosition = new CameraPosition(point,
                        mapView.getMapWindow().getMap().getCameraPosition().getZoom(), 0.0F, 0.0F);
                // An animated move reopens the gate from its completion callback after 0.75 s. An
                // instant move reopens it immediately. The zoom is kept, and azimuth and tilt are
                // reset to 0.
                if (animated) {
                    mapView.getMapWindow().getMap()
                            .move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75F), finished -> onCameraMoveFinished(finished));
                } else {
                    mapView.getMapWindow().getMap().move(cameraPosition);
                    cameraReady = true;
                }
            }
        }
    }

    @Override
    public void initMapView() {
        // The API key is set once per process, tracked by the MapSettings flag, and must be set
        // before MapKitFactory.initialize.
        if (!MapSettings.getInstance().isApiKeySet()) {
            MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
            MapSettings.getInstance().setApiKeySet(true);
        }
        MapKitFactory.initialize(getContext());
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);
        MapView view = findViewById(R.id.yandex_map_view);
        mapView = view;
        if (view != null) {
            // Rotation and tilt gestures are turned off, and night mode follows the app theme.
            view.getMapWindow().getMap().setRotateGesturesEnabled(false);
            mapView.getMapWindow().getMap().setTiltGesturesEnabled(false);
            mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);
            mapView.getMapWindow().getMap().setNightModeEnabled(DeviceUtils.isDarkTheme());
            // Order matters: initMapObjects creates the camera listener and the collections that
            // moveToInitialPosition and every later draw call rely on. The listener learns the map
            // is ready only after that setup.
            initMapObjects();
            moveToInitialPosition();
            initGestureDetector();
            AbstractOrderMapView.MapListener listener = this.listener;
            if (listener != null) {
                listener.onMapReady();
            }
        }
        super.initMapView();
    }

    @Override
    protected void showMarkers(List list, boolean clear) {
        if (list == null || clear) {
            clearMarkers();
        }
        if (mapView != null && list != null) {
            // Pruning and route checks run before any marker is added, so findItem below sees only
            // the placemarks that are kept.
            removeOutdatedMarkers(list);
            updateOrderRoutes();
            // Sorts the caller's list in place with the crew comparator. Start delays below follow
            // this order.
            Collections.sort(list, CrewMarkerFactory.getCrewComparator());
            Calendar previousTime = null;
            for (MapMarker mapMarker : (List<MapMarker>) list) {
                if (mapMarker != null && mapMarker.isMarker()) {
                    LatLng position = mapMarker.getPosition();
                    Point point = new Point(position.latitude, position.longitude);
                    PlacemarkMapObject marker = findItem(mapMarker);
                    // Only positive types get opacity, through getMarkerOpacity.
                    if (marker != null && mapMarker.getType() > 0) {
                        marker.setOpacity(getMarkerOpacity(mapMarker));
                    }
                    // trackSelected is overwritten for every marker, so after the loop it holds
                    // the highlight of the last marker. The next removeOutdatedMarkers pass
                    // compares against that value.
                    boolean highlighted = trackSelected = isMarkerHighlighted(mapMarker);
                    if (marker == null) {
                        PlacemarkMapObject newMarker = addMarker(mapMarker, point, highlighted);
                        if (mapMarker.getType() > 0) {
                            newMarker.setOpacity(getMarkerOpacity(mapMarker));
                        }
                        // Markers start moving with delays matching their first key point times
                        if (previousTime == null) {
                            scheduleMarkerAnimation(newMarker, 0L);
                            KeyPoint firstPoint = mapMarker.getKeyPoints().peek();
                            if (firstPoint != null) {
                                previousTime = firstPoint.getTimeInCalendarFormat();
                            }
                        } else {
                            // Example: first key points at 10:00:00, 10:00:03 and 10:00:02 give
                            // delays of 0, 3000 and 0 ms, because the negative gap is clamped.
                            // previousTime then moves to 10:00:02.
                            KeyPoint firstPoint = mapMarker.getKeyPoints().peek();
                            if (firstPoint != null) {
                                Calendar pointTime = firstPoint.getTimeInCalendarFormat();
                                scheduleMarkerAnimation(newMarker,
                                        Math.max(pointTime.getTimeInMillis() - previousTime.getTimeInMillis(), 0L));
                                previousTime = pointTime;
                            }
                        }
                    } else {
                        // Icons of existing placemarks are redrawn only when the order controller
                        // asks for it.
                        if (OrderController.getInstance().isMarkerIconsUpdateNeeded() && markerToItem.get(marker) != null) {
                            MarkerView markerView = createCrewMarkerView(mapMarker, trackSelected);
                            if (markerView != null) {
                                marker.setIcon(createImageProvider(markerView));
                            }
                        }
                        // Type 0 markers jump straight to the new point. Any other type takes over
                        // the new queue and starts its next leg.
                        if (mapMarker.getType() != 0) {
                            updateMarkerItem(marker, mapMarker);
                            animateMarker(marker);
                        } else {
                            setMarkerPosition(marker, point);
                        }
                    }
                    if (mapMarker.getType() == 1) {
                        ErrorReporter.getInstance().log(YandexMapView.class, "MARKERS_ANIM", mapMarker.getKeyPoints().toString());
                    }
                    continue;
                }
                // Entries that are not markers but MapTracks are drawn by type. Other entries are
                // ignored.
                if (mapMarker != null && !mapMarker.isMarker() && mapMarker instanceof MapTrack) {
                    drawTrackByType((MapTrack) mapMarker);
                }
            }
        }
    }

    @Override
    protected void drawTrackWithMarkers(MapGeoPosition position, List list) {
        if (mapView != null && !isTouchedAndNotEmpty() && mapView.getMapWindow() != null) {
            PolylineBuilder builder = new PolylineBuilder();
            for (MapGeoPosition point : (List<MapGeoPosition>) list) {
                builder.append(new Point(point.getLatitude(), point.getLongitude()));
            }
            Geometry geometry = Geometry.fromBoundingBox(BoundingBoxHelper.getBounds(builder.build()));
            CameraPosition boundsPosition = mapView.getMapWindow().getMap().cameraPosition(geometry);
            CameraPosition cameraPosition = new CameraPosition(boundsPosition.getTarget(), boundsPosition.getZoom() - 0.8F,
                    boundsPosition.getAzimuth(), boundsPosition.getTilt());
            mapView.getMapWindow().getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75F), null);
        }
    }

    @Override
    protected void drawTrack(MapGeoPosition position, MapGeoPosition[] positions) {
        if (mapView != null && !isTouchedAndNotEmpty() && mapView.getMapWindow() != null && !isRouteOnScreen(positions)) {
            setRouteFocusRect();
            PolylineBuilder builder = new PolylineBuilder();
            for (MapGeoPosition point : positions) {
                builder.append(new Point(point.getLatitude(), point.getLongitude()));
            }
            Geometry geometry = Geometry.fromBoundingBox(BoundingBoxHelper.getBounds(builder.build()));
            CameraPosition boundsPosition = mapView.getMapWindow().getMap().cameraPosition(geometry);
            CameraPosition cameraPosition = new CameraPosition(boundsPosition.getTarget(), boundsPosition.getZoom() - 0.8F,
                    boundsPosition.getAzimuth(), boundsPosition.getTilt());
            mapView.getMapWindow().getMap().move(cameraPosition, new Animation(Animation.Type.LINEAR, 0.375F), null);
        }
    }

    /**
     * In ripple mode, a crew is highlighted while an active order has a track of more than one
     * point and the zoom, cut to an int, is below 14. Example: 13.9 becomes 13 and highlights;
     * 14.0 does not. In order-history detail, departure, stop and destination markers are always
     * highlighted.
     */
    protected boolean isMarkerHighlighted(MapMarker mapMarker) {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (mapMarker != null) {
            if (mapMarker.getType() > 0 && activeOrder != null && activeOrder.getTrack() != null && activeOrder.getTrack().length > 1) {
                MarkersDisplayingType displayingType = this.markersDisplayingType;
                if (displayingType != null && displayingType == MarkersDisplayingType.RIPPLE_ANIMATION) {
                    MapView view = mapView;
                    if (view != null) {
                        return (int) view.getMapWindow().getMap().getCameraPosition().getZoom() < 14.0F;
                    }
                }
            }
            if ((mapMarker.getType() == MapMarker.ID_DEPARTURE || mapMarker.getType() == MapMarker.ID_STOP || mapMarker.getType() == MapMarker.ID_DESTINATION)
                    && this.markersDisplayingType == MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void startAnimation() {
    }

    @Override
    public void startMap() {
        MapView view = mapView;
        if (view != null) {
            view.onStart();
        }
        MapKitFactory.getInstance().onStart();
    }

    protected boolean isAnimatedMarkersSupported() {
        return true;
    }

    @Override
    public void stopMap() {
        MapView view = mapView;
        if (view != null) {
            view.onStop();
        }
        MapKitFactory.getInstance().onStop();
    }

    @Override
    protected void updateMapLayers() {
        for (MapObject circleObject : circleObjects) {
            if (circleObject != null && circleObject.isValid()) {
                circleObjects.remove(circleObject);
            }
            if (circleObject != null && circleObject.isValid()) {
                circleCollection.remove(circleObject);
            }
        }
        circle = null;
        circleCenterPoint = null;
    }

    @Override
    public void releaseMap(boolean clearMarkers) {
        if (clearMarkers) {
            clearMarkers();
        }
        cancelSourceAnimation();
        clearSourceRouteAndOverride();
        clearDestinationRoute();
        clearSourceAddressRoute();
        clearBalancedTrack();
        clearRoute();
        clearReleaseRoute();
        clearDepartureRoute();
        clearDestAddressRoute();
        resetTracks();
        clearDestRoute();
        clearCombinedRoute();
    }

    /**
     * Jumps without animation to the configured minimum zoom, keeping the current target.
     */
    public void resetZoom() {
        MapView view = mapView;
        if (view != null && view.getMapWindow() != null) {
            CameraPosition position = new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(),
                    MapSettings.getInstance().getMinZoom(), 0.0F, 0.0F);
            mapView.getMapWindow().getMap().move(position);
        }
    }

    @Override
    public void onResumeMap() {
        MapKitFactory.getInstance().onStart();
        MapView view = mapView;
        if (view != null) {
            view.onStart();
        }
        super.onResumeMap();
    }

    @Override
    public void updateRouteVisibility(boolean visible) {
        if (visible) {
            if (this.polygonObject == null) {
                List<Point> points = new ArrayList<>();
                points.add(new Point(-89.3, 179.9999));
                points.add(new Point(89.3, 179.9999));
                points.add(new Point(89.3, -179.9999));
                points.add(new Point(-89.3, -179.9999));
                LinearRing ring = new LinearRing(points);
                ArrayList<LinearRing> innerRings = new ArrayList<>();
                Polygon polygon = new Polygon(ring, innerRings);
                (this.polygonObject = polygonCollection.addPolygon(polygon)).setStrokeWidth(0.0F);
                this.polygonObject.setFillColor(ContextCompat.getColor(getContext(),
                        R.color.yandex_map_semi_transparent_layer));
            }
        } else {
            MapObject polygon = this.polygonObject;
            if (polygon != null && polygon.isValid()) {
                polygonCollection.remove(this.polygonObject);
                this.polygonObject = null;
            }
        }
    }

    /**
     * Creates the tap-listener map and the camera listener before the collections. showMarkers and
     * addMarker depend on all three.
     */
    protected void initMapObjects() {
        tapListenerToItem = new HashMap<>();
        cameraListener = (map, position, reason, finished) -> onCameraPositionChanged(map, position, reason, finished);
        MapView view = mapView;
        if (view != null) {
            view.getMapWindow().getMap().addCameraListener(cameraListener);
        }
        initCollections();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        this.touchEvent = event;
        int actionMasked = event.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            if (!zoomGestureStarted) {
                scheduleScrollGestures();
            }
        } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            MapView view = mapView;
            if (view != null) {
                view.getMapWindow().getMap().setScrollGesturesEnabled(true);
                mapView.getMapWindow().getMap().setZoomGesturesEnabled(true);
            }
            checkListenerState();
            scrollGestureStarted = false;
            zoomGestureStarted = false;
        } else if (actionMasked == MotionEvent.ACTION_MOVE) {
            if (scrollGestureStarted || zoomGestureStarted) {
                updateGestureFocusPoint();
            }
        } else if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            enableZoomGestures();
        }
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sets the camera without animation to the initial point at the default zoom, and records that
     * zoom.
     */
    protected void moveToInitialPosition() {
        if (mapInitialPosition != null && mapView != null) {
            currentZoom = MapSettings.getInstance().getDefaultZoom();
            CameraPosition position = new CameraPosition(mapInitialPosition.getPoint(), MapSettings.getInstance().getDefaultZoom(), 0.0F, 0.0F);
            mapView.getMapWindow().getMap().move(position);
        }
    }

    @Override
    public MapGeoPosition getCurrentPosition() {
        MapView view = mapView;
        if (view != null) {
            CameraPosition cameraPosition = view.getMapWindow().getMap().getCameraPosition();
            MapGeoPosition position = new MapGeoPosition();
            if (shouldUseCoordinatesCorrection) {
                position.setLatitude(cameraPosition.getTarget().getLatitude());
                position.setLongitude(cameraPosition.getTarget().getLongitude());
                return applyPinOffset(position, cameraPosition.getZoom(), true);
            }
            position.setLatitude(cameraPosition.getTarget().getLatitude());
            position.setLongitude(cameraPosition.getTarget().getLongitude());
            return position;
        }
        return null;
    }

    @Override
    public float getCurrentZoom() {
        MapView view = mapView;
        if (view != null) {
            return view.getMapWindow().getMap().getCameraPosition().getZoom();
        }
        return -1.0F;
    }

    @Override
    protected LatLng getMapCurrentPoint() {
        android.graphics.Point touchEventMiddlePoint = getTouchEventMiddlePoint();
        MapView view = mapView;
        if (view != null && touchEventMiddlePoint != null) {
            MapWindow mapWindow = view.getMapWindow();
            if (mapWindow == null) {
                return null;
            }
            Point point = mapWindow.screenToWorld(new ScreenPoint(touchEventMiddlePoint.x, touchEventMiddlePoint.y));
            if (point != null) {
                return new LatLng(point.getLatitude(), point.getLongitude());
            }
        }
        return null;
    }

    @Override
    protected MapGeoPosition getPinPosition() {
        MapView view = mapView;
        if (view != null && view.getMapWindow() != null) {
            return applyPinOffset(new MapGeoPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLatitude(),
                    mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLongitude()),
                    mapView.getMapWindow().getMap().getCameraPosition().getZoom(), true);
        }
        return new MapGeoPosition();
    }

    @Override
    public void updateCrewPositions() {
        if (mapView != null) {
            CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
            if (activeOrder != null) {
                AddressAfterCreating departureAddress = activeOrder.getDepartureAddress();
                if (departureAddress != null && !departureAddress.withCoordinates()) {
                    departureAddress = AddressAfterCreating.copyFrom(departureAddress);
                    setAddressToMapCenter(departureAddress);
                }
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    lastPosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());
                    float screenWidthInMeters = getScreenWidthInMeters();
                    if (circleCenterPoint == null) {
                        circleCenterPoint = new Point(departureAddress.getLatitude(), departureAddress.getLongitude());
                    }
                    if (circle == null) {
                        circle = new Circle(circleCenterPoint, 0.0F);
                    }
                    CircleMapObject circleObject = circleCollection.addCircle(circle);
                    circleObject.setStrokeWidth(0.0F);
                    circleObject.setFillColor(trackColor);
                    if (circleObject.isValid()) {
                        circleObjects.add(circleObject);
                    }
                    animateCircleRadius(circleCenterPoint, circleObject, screenWidthInMeters, 0.0);
                    animateCircleColor(circleObject);
                }
            }
        }
    }

    @Override
    public void showDepartureAddress(MapGeoPosition position, boolean useDefaultZoom) {
        MapView view = mapView;
        if (view != null) {
            float zoom;
            if (useDefaultZoom) {
                zoom = MapSettings.getInstance().getDefaultZoom();
            } else {
                zoom = view.getMapWindow().getMap().getCameraPosition().getZoom();
            }
            if (zoom > 13.0F) {
                cameraAnimating = true;
                animateCameraTo(position, zoom);
            }
        }
    }

    @Override
    public void cleanup() {
        updateMapLayers();
        clearDestinationRoute();
        clearDepartureRoute();
        clearBalancedTrack();
        clearSourceAddressRoute();
        cancelSourceAnimation();
        clearSourceRouteAndOverride();
        stopMapView();
        MapKitFactory.getInstance().onStop();
        releaseMap(true);
        resetTracks();
        clearDestRoute();
        clearCombinedRoute();
        super.cleanup();
        if (zoomDisposable != null) {
            zoomDisposable.dispose();
            zoomDisposable = null;
        }
        mapView = null;
    }

    @Override
    public void stopAnimation() {
        Point point = this.lastCameraPoint;
        if (point != null && cameraAnimating && mapView != null) {
            CameraPosition position = new CameraPosition(point, 13.0F, 0.0F, 0.0F);
            mapView.getMapWindow().getMap().move(position);
        }
        cameraAnimating = false;
    }

    @Override
    public void refreshMap() {
        if (mapView != null) updateMarkersForState();
    }

    @Override
    protected boolean isMapReady() {
        return mapView != null;
    }

    @Override
    public MapGeoPosition toMapPosition(double x, double y) {
        double offsetY = y - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        MapView view = mapView;
        if (view != null) {
            MapWindow mapWindow = view.getMapWindow();
            if (mapWindow == null) {
                return null;
            }
            Point point = mapWindow.screenToWorld(new ScreenPoint((float) x, (float) Math.max(offsetY, 0.0)));
            if (point != null) {
                return new MapGeoPosition(point.getLatitude(), point.getLongitude());
            }
        }
        return null;
    }

    @Override
    public void setZoom(float zoom) {
        MapView view = mapView;
        if (view != null && view.getMapWindow() != null) {
            float maxZoom = mapView.getMapWindow().getMap().getCameraBounds().getMaxZoom();
            float minZoom = mapView.getMapWindow().getMap().getCameraBounds().getMinZoom();
            if (zoom <= maxZoom && zoom >= minZoom) {
                CameraPosition position = new CameraPosition(mapView.getMapWindow().getMap().getCameraPosition().getTarget(),
                        zoom, mapView.getMapWindow().getMap().getCameraPosition().getAzimuth(),
                        mapView.getMapWindow().getMap().getCameraPosition().getTilt());
                mapView.getMapWindow().getMap().move(position);
            }
        }
    }

    @Override
    protected void setCameraPosition(MapGeoPosition position) {
        MapView view = mapView;
        if (view != null && view.getMapWindow() != null) {
            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return;
            }
            int halfHeight = getHeight() / 2;
            int halfWidth = getWidth() / 2;
            int visibleHeight = getHeight() - bottomPadding;
            // This works out to getHeight() - visibleHeight / 2, a point bottomPadding / 2
            // pixels below the screen centre. Example: height 2000 and panel 600 give visible 1400
            // and offsetY 1300, i.e. 300 px below centre. Centring the camera on the shifted
            // position then places the original position in the middle of the area above the
            // panel.
            int offsetY = halfHeight + (halfHeight - visibleHeight) + visibleHeight / 2;
            Point point = mapWindow.screenToWorld(new ScreenPoint(halfWidth, offsetY));
            if (point != null) {
                Point target = mapView.getMapWindow().getMap().getCameraPosition().getTarget();
                // Using abs means the latitude is always lowered, whichever side of the target the
                // shifted point falls.
                double offset = Math.abs(point.getLatitude() - target.getLatitude());
                position.setLatitude(position.getLatitude() - offset);
            }
        }
    }

    public void drawTrackByType(MapTrack track) {
        // Sends each track type to its drawer. Type -104 is drawn whole in history modes and piece
        // by piece elsewhere. Unknown types are ignored.
        if (track != null) {
            switch (track.getType()) {
                case -113:
                    drawDestAddressRoute(track);
                    break;
                case -112:
                    drawDestRoute(track);
                    break;
                case -111:
                    drawCombinedRoute(track);
                    break;
                case -109:
                    drawSourceAddressRoute(track);
                    break;
                case -107:
                    drawTrack(track);
                    break;
                case -106:
                    drawReleaseRoute(track);
                    break;
                case -104: {
                    MarkersDisplayingType displayingType = this.markersDisplayingType;
                    if (displayingType != MarkersDisplayingType.SPECIAL_TRANSPORT_HISTORY && displayingType != MarkersDisplayingType.ORDERS_HISTORY
                            && displayingType != MarkersDisplayingType.ORDERS_HISTORY_DETAIL) {
                        drawOrderTrack(track);
                        break;
                    }
                    drawRoute(track);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void animateCircleColor(CircleMapObject circleObject) {
        // Fades from trackColor to trackColorLight over 5.5 s. The circle is removed from both the
        // list and the collection when the fade ends or is cancelled. Each removal in
        // onAnimationEnd is wrapped separately, so a failure in one still lets the other run.
        ValueAnimator animator = new ValueAnimator();
        animator.setIntValues(trackColor, trackColorLight);
        animator.setEvaluator(colorEvaluator);
        animator.addUpdateListener(updatedAnimator -> updateCircleColor(circleObject, updatedAnimator));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator canceledAnimator) {
                MapObject mapObject = circleObject;
                if (mapObject != null && mapObject.isValid()) {
                    circleObjects.remove(circleObject);
                }
                MapObject collectionObject = circleObject;
                if (collectionObject != null && collectionObject.isValid()) {
                    circleCollection.remove(circleObject);
                }
                super.onAnimationCancel(canceledAnimator);
            }

            @Override
            public void onAnimationEnd(Animator finishedAnimator) {
                try {
                    MapObject mapObject = circleObject;
                    if (mapObject != null && mapObject.isValid()) {
                        circleObjects.remove(circleObject);
                    }
                } catch (Throwable e) {
                    ErrorReporter.getInstance().report(e);
                }
                try {
                    MapObject mapObject = circleObject;
                    if (mapObject != null && mapObject.isValid()) {
                        circleCollection.remove(circleObject);
                    }
                } catch (Throwable e) {
                    ErrorReporter.getInstance().report(e);
                }
                super.onAnimationEnd(finishedAnimator);
            }
        });
        animator.setDuration(5500L);
        animator.start();
    }

    public void animateCircleRadius(Point center, CircleMapObject circleObject, double endRadius, double startRadius) {
        // Grows linearly over 7 s. The colour fade removes the circle at 5.5 s, so updates in the
        // last 1.5 s hit an invalid object and updateCircleRadius skips them.
        ValueAnimator animator = ValueAnimator.ofInt((int) startRadius, (int) endRadius);
        animator.setInterpolator(linearInterpolator2);
        animator.addUpdateListener(updatedAnimator -> updateCircleRadius(circleObject, center, updatedAnimator));
        animator.setDuration(7000L);
        animator.start();
    }

    @Override
    public void zoomToPosition(MapGeoPosition position) {
        MapView view = mapView;
        if (view != null && view.getMapWindow() != null) {
            setCenterFocusRect();
            cameraReady = false;
            float targetZoom = MapSettings.getInstance().getDefaultZoom();
            long duration = getZoomAnimationDuration(mapView.getMapWindow().getMap().getCameraPosition().getZoom(), targetZoom);
            float animationDuration = targetZoom == mapView.getMapWindow().getMap().getCameraPosition().getZoom() ? 0.55F : duration / 1000.0F;
            Animation animation = new Animation(Animation.Type.SMOOTH, animationDuration);
            float zoomStep = getZoomStep(duration);
            // A zoom already running is cancelled, so only one ticker drives the camera.
            if (zoomDisposable != null) {
                zoomDisposable.dispose();
            }
            zoomDisposable = Flowable.interval(0L, duration, TimeUnit.MILLISECONDS).onBackpressureDrop()
                    .observeOn(MainScheduler.get())
                    .subscribe(tick -> zoomStep(position, targetZoom, zoomStep, animation, tick), ErrorReporter.getInstance()::report);
        }
    }
}
