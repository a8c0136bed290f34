/*
 * Static helpers that turn crew, stop, address, road-event and position data into MapMarker
 * objects for the map views. A crew marker takes its position, id and group from a CrewInfo and
 * gets a list of icon views built here: either an optional selection background plus a crew bitmap
 * rotated by a direction, or one bitmap rendered from a CrewMarkerView. Icon ids come from the
 * crew types held by CrewTypeManager, narrowed by the client's crew group filter and falling back
 * to the active order's assigned crew or the default crew type. No state is held by the class;
 * everything shared is read from the OrderController, CrewTypeManager and ClientInfoManager
 * singletons at call time.
 */
package app.map.presets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import client.ClientInfoManager;
import crewtypes.CrewTypeManager;
import app.crewview.CrewMarkerView;
import app.map.MapSettings;
import yf.MapMarker;
import markers.MapTrack;
import app.markers.StopMarker;
import app.order.OrderController;
import routes.RouteManager;
import df.CollectionUtils;
import df.DistanceCalculator;

public abstract class CrewMarkerFactory {

    /**
     * Finds the first crew type whose id equals the crew's group id and returns its map icon id,
     * unless a filter list is active and lacks that icon id, in which case defaultIconId is
     * returned. A null crew, null or empty type list, or no match also give defaultIconId.
     * Example: group 3 maps to icon 12 and the filter is [5, 7], so the result is defaultIconId;
     * with the filter off it is 12.
     */
    private static int resolveCrewIconId(int defaultIconId, CrewInfo crewInfo) {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        List<Integer> filteredIcons = null;
        // The filter list stays null, meaning no filtering, unless client info exists and has the
        // crew group filter switched on.
        if (clientInfo != null && clientInfo.isUseCrewGroupsFilter()) {
            filteredIcons = clientInfo.getCrewGroupsFilter();
        }

        if (crewInfo != null) {
            final ListCrewTypes crewTypes = CrewTypeManager.getInstance().getCrewTypes();
            if (crewTypes != null) {
                final List<CrewType> crewTypeList = crewTypes.getCrewTypes();
                if (crewTypeList == null || crewTypeList.isEmpty()) {
                    return defaultIconId;
                }

                for (CrewType crewType : crewTypeList) {
                    // Null entries in the type list are skipped; the first matching type decides
                    // the result.
                    if (crewType != null && crewType.getCrewTypeId() == crewInfo.getCrewGroupId()) {
                        int iconId = crewType.getCrewMapIconId();
                        return filteredIcons == null || filteredIcons.contains(iconId) ? iconId : defaultIconId;
                    }
                }
            }
        }

        return defaultIconId;
    }

    /**
     * Icon id for the active order's crew group, with no client filter applied; no active order,
     * no crew types, a null type list or no matching type all give getDefaultCrewIconId.
     */
    private static int getOrderCrewIconId() {
        final OrderController orderController = OrderController.getInstance();
        final CreatedOrder order = orderController.getActiveOrder();

        if (order == null) {
            return getDefaultCrewIconId();
        }

        final ListCrewTypes crewTypes = CrewTypeManager.getInstance().getCrewTypes();
        if (crewTypes == null) {
            return getDefaultCrewIconId();
        }

        final List<CrewType> crewTypeList = crewTypes.getCrewTypes();
        if (crewTypeList == null) {
            return getDefaultCrewIconId();
        }

        for (CrewType crewType : crewTypeList) {
            if (crewType.getCrewTypeId() == order.getCrewGroupId()) {
                return crewType.getCrewMapIconId();
            }
        }

        return getDefaultCrewIconId();
    }

    /**
     * Orders two markers by the time of the head of each key point queue; an empty queue counts as
     * now, so it sorts after markers whose next point is in the past and before those in the
     * future. Both markers must return non-null queues from getKeyPoints.
     */
    private static int compareByNextKeyPointTime(MapMarker marker1, MapMarker marker2) {
        final Queue<KeyPoint> list1 = marker1.getKeyPoints();
        final Queue<KeyPoint> list2 = marker2.getKeyPoints();
        KeyPoint nextKeyPoint1 = list1.peek();
        KeyPoint nextKeyPoint2 = list2.peek();

        // One instant is shared by both sides so two markers with empty queues compare as equal.
        final Date now = new Date();
        Date nextKeyPointDate1 = nextKeyPoint1 != null ? nextKeyPoint1.getTimeInDateFormat() : now;
        Date nextKeyPointDate2 = nextKeyPoint2 != null ? nextKeyPoint2.getTimeInDateFormat() : now;

        return nextKeyPointDate1.compareTo(nextKeyPointDate2);
    }

    /**
     * Returns the bearing from the first to the second key point in queue order, used as the crew
     * heading; a null queue, fewer than two points, or either point lacking coordinates gives the
     * default angle.
     */
    private static float getKeyPointsDistance(Queue<KeyPoint> queue) {
        if (queue == null || queue.size() < 2) {
            return BitmapUtils.getDefaultAngle();
        }

        // A Queue has no indexed access, so its elements are copied into a list; the queue itself
        // is not polled or changed.
        final List<KeyPoint> list = new ArrayList<>(queue);
        final KeyPoint keyPoint1 = list.get(0);
        final KeyPoint keyPoint2 = list.get(1);

        if (keyPoint1 != null && keyPoint1.withCoordinates() &&
                keyPoint2 != null && keyPoint2.withCoordinates()) {
            return new DistanceCalculator().bearing(keyPoint1.getLatLng(), keyPoint2.getLatLng());
        }

        return BitmapUtils.getDefaultAngle();
    }

    /**
     * Gives the marker a single icon from ThemeUtils, the open or closed stop icon by isOpen; a
     * null marker is ignored.
     */
    private static void setMarkerIcon(Context context, MapMarker marker, boolean isOpen) {
        if (marker != null) {
            List<View> icons = new ArrayList<>();
            View icon = isOpen ? ThemeUtils.getOpenStopIcon(context) : ThemeUtils.getClosedStopIcon(context);
            icons.add(icon);
            marker.setIcons(icons);
        }
    }

    /**
     * Replaces the marker's icons with a new list: when selected, the selection background view is
     * added first, then the crew image rotated by direction. The selection flag is also stored on
     * the marker.
     */
    private static void addCrewMarkerIcons(MapMarker crewMarker, int groupId, boolean isSelected, float direction, Context context) {
        final List<View> icons = new ArrayList<>();

        if (isSelected) {
            final ImageView selectedImageView = new ImageView(context);
            selectedImageView.setLayoutParams(createMarkerLayoutParams());
            selectedImageView.setAdjustViewBounds(true);

            final Drawable selectedBackground = BitmapUtils.getDrawable(context, R.drawable.ic_selected_crew_background);
            selectedImageView.setImageDrawable(selectedBackground);
            icons.add(selectedImageView);
        }

        // Callers pass an already resolved map icon id as groupId, and that id picks the bitmap.
        final Bitmap bitmap = CrewType.getMarkerImage(groupId);

        final ImageView crewImageView = new ImageView(context);
        crewImageView.setLayoutParams(createMarkerLayoutParams());
        crewImageView.setAdjustViewBounds(true);
        crewImageView.setScaleType(ImageView.ScaleType.CENTER);

        final Bitmap rotatedCrewBitmap = BitmapUtils.rotate(bitmap, direction);
        crewImageView.setImageBitmap(rotatedCrewBitmap);
        icons.add(crewImageView);

        crewMarker.setSelected(isSelected);
        crewMarker.setIcons(icons);
    }

    /**
     * Sets one icon taken from the event type's icon id; a null event, marker or type, or a null
     * bitmap, leaves the marker's icons as they were.
     */
    private static void addRoadEventIcon(MapMarker eventMarker, RoadEvent event, Context context) {
        if (event == null || eventMarker == null || event.getType() == null) {
            return;
        }

        final List<View> icons = new ArrayList<>();

        Bitmap bitmap = RoadEventType.getMapIconDrawable(event.getType().getIconId());
        if (bitmap != null) {
            final ImageView eventImageView = new ImageView(context);
            eventImageView.setLayoutParams(createMarkerLayoutParams());
            eventImageView.setScaleType(ImageView.ScaleType.CENTER);
            eventImageView.setAdjustViewBounds(true);
            eventImageView.setImageBitmap(bitmap);
            icons.add(eventImageView);
            eventMarker.setIcons(icons);
        }
    }

    /**
     * Renders crew, its type looked up by group id, and the heading into one bitmap via
     * createCrewBitmap and makes it the marker's only icon; the heading goes to the view instead
     * of rotating a bitmap, and there is no selection layer. crewInfo must not be null.
     */
    private static void addCrewIcon(MapMarker crewMarker, CrewInfo crewInfo, float crewDirection, Context context) {
        final List<View> icons = new ArrayList<>();

        final CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewInfo.getCrewGroupId());
        final Bitmap bitmap = createCrewBitmap(crewInfo, crewType, crewDirection, context);

        final ImageView crewImageView = new ImageView(context);
        crewImageView.setLayoutParams(createMarkerLayoutParams());
        crewImageView.setAdjustViewBounds(true);
        crewImageView.setScaleType(ImageView.ScaleType.CENTER);

        crewImageView.setImageBitmap(bitmap);
        icons.add(crewImageView);
        crewMarker.setIcons(icons);
    }

    /**
     * One unselected marker per crew at the default angle, with its state set; when the crew's
     * type is missing or filtered out, the assigned crew's icon id is used. The chosen id is
     * passed through applyMapIconId and its result is drawn. crews must be non-null with no null
     * entries.
     */
    public static ArrayList<MapMarker> createCrewMarkers(List<CrewInfo> crews, Context context) {
        final ArrayList<MapMarker> markers = new ArrayList<>();

        for (CrewInfo crewInfo : crews) {
            MapMarker crewMarker = new MapMarker();
            crewMarker.setLayoutId(R.layout.layout_available_crew_marker_view);
            crewMarker.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            crewMarker.setId(crewInfo.getId());
            crewMarker.setState(crewInfo.getState());
            crewMarker.setCrewGroupId(crewInfo.getCrewGroupId());

            int groupMapIconId = crewMarker.applyMapIconId(resolveCrewIconId(getAssignedCrewIconId(), crewInfo));
            addCrewMarkerIcons(crewMarker, groupMapIconId, false, BitmapUtils.getDefaultAngle(), context);

            markers.add(crewMarker);
        }

        return markers;
    }

    public static ArrayList<MapMarker> createHighlightedCrewMarkers(List<CrewInfo> crewList, CrewInfo highlightedCrew, Context context) {
        final ArrayList<MapMarker> markers = new ArrayList<>();
        // The loop runs over a copy, so changes to crewList during the loop do not affect the
        // iteration.
        final CopyOnWriteArrayList<CrewInfo> crews = new CopyOnWriteArrayList<>(crewList);

        for (CrewInfo crewInfo : crews) {
            if (crewInfo == null) {
                continue;
            }

            final MapMarker crewMarker = new MapMarker();
            crewMarker.setLayoutId(R.layout.layout_available_crew_marker_view);
            crewMarker.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            crewMarker.setId(crewInfo.getId());
            crewMarker.setCrewGroupId(crewInfo.getCrewGroupId());

            // Selected only when ids match; a null highlightedCrew selects none. Unlike
            // createCrewMarkers, the crew state is not set on these markers.
            final boolean isSelected = highlightedCrew != null && crewInfo.getId() == highlightedCrew.getId();
            final int groupMapIconId = crewMarker.applyMapIconId(resolveCrewIconId(getAssignedCrewIconId(), crewInfo));
            addCrewMarkerIcons(crewMarker, groupMapIconId, isSelected, BitmapUtils.getDefaultAngle(), context);

            markers.add(crewMarker);
        }

        return markers;
    }

    /**
     * Null or empty input gives an empty list; null stops and stops without coordinates are
     * skipped.
     */
    public static ArrayList<MapMarker> createStopMarkers(Context context, List<Stop> stops, boolean isOpen) {
        final ArrayList<MapMarker> markers = new ArrayList<>();

        if (stops == null || stops.isEmpty()) {
            return markers;
        }

        for (Stop stop : stops) {
            if (stop == null || !stop.withCoordinates()) {
                continue;
            }

            final MapMarker marker = new StopMarker(stop.getLatitude(), stop.getLongitude(), isOpen, stop.getId());
            marker.setLayoutId(R.layout.layout_available_crew_marker_view);
            // Every stop marker carries the same fixed id -108; the stop's own id is handed to the
            // StopMarker constructor.
            marker.setId(-108);
            CrewMarkerFactory.setMarkerIcon(context, marker, isOpen);
            markers.add(marker);
        }

        return markers;
    }

    /**
     * One marker per position through MapMarker's context-and-position constructor; an input that
     * CollectionUtils.isEmpty reports as empty gives an empty list.
     */
    public static ArrayList<MapMarker> createFlagMarkers(Context context, List<MapGeoPosition> positions) {
        ArrayList<MapMarker> markers = new ArrayList<>();
        if (CollectionUtils.isEmpty(positions)) {
            return markers;
        }

        for (MapGeoPosition position : positions) {
            MapMarker marker = new MapMarker(context, position);
            markers.add(marker);
        }

        return markers;
    }

    /**
     * Markers at the debug positions of the debug settings, one per entry, drawn like flag markers.
     */
    public static ArrayList<MapMarker> createDebugMarkers(List<MapGeoPosition> positions, Context context) {
        return createFlagMarkers(context, positions);
    }

    /**
     * Returns null for a null crew. The icon resolves with a fixed default of 8 instead of the
     * assigned crew icon, and applyMapIconId is not called. A direction of -1 is treated as unset
     * and becomes the default angle; e.g. direction 90 rotates the crew image by 90, direction -1
     * uses BitmapUtils.getDefaultAngle().
     */
    public static MapMarker createTechMarker(CrewInfo crewInfo, Context context) {
        if (crewInfo == null) {
            return null;
        }

        final MapMarker crewMarker = new MapMarker();
        crewMarker.setLayoutId(R.layout.layout_available_crew_marker_view);
        crewMarker.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
        // A crew id of 0 is treated as absent and the car id, cast to int, is used instead.
        crewMarker.setId(crewInfo.getId() != 0 ? crewInfo.getId() : (int) crewInfo.getCarId());
        crewMarker.setCrewGroupId(crewInfo.getCrewGroupId());

        int groupMapIconId = resolveCrewIconId(8, crewInfo);

        float crewDirection = crewInfo.getDirection() != -1 ? crewInfo.getDirection() : BitmapUtils.getDefaultAngle();
        addCrewMarkerIcons(crewMarker, groupMapIconId, false, crewDirection, context);
        crewMarker.setKeyPoints(crewInfo.getCrewKeyPoints());
        return crewMarker;
    }

    /**
     * The icon comes from the active order's crew group, not from crewInfo's group; key points are
     * attached so getCrewComparator can order this marker. Returns null for a null crew.
     */
    public static MapMarker createCrewMarker(CrewInfo crewInfo, boolean isSelected, Context context) {
        if (crewInfo == null) {
            return null;
        }

        final MapMarker crewMarker = new MapMarker();
        crewMarker.setLayoutId(R.layout.layout_available_crew_marker_view);
        crewMarker.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
        crewMarker.setId(crewInfo.getId());
        crewMarker.setCrewGroupId(crewInfo.getCrewGroupId());

        int groupMapIconId = getOrderCrewIconId();

        addCrewMarkerIcons(crewMarker, groupMapIconId, isSelected, BitmapUtils.getDefaultAngle(), context);
        crewMarker.setKeyPoints(crewInfo.getCrewKeyPoints());
        return crewMarker;
    }

    /**
     * Crew markers are added first, then address markers, so crews always precede addresses in the
     * result. Crew icons fall back to getFallbackCrewIconId rather than the assigned crew icon,
     * and only the crew whose id matches activeCrew is selected. Null crews or addresses lists are
     * skipped; crews must not contain null entries.
     */
    public static ArrayList<MapMarker> createMarkers(List<CrewInfo> crews,
                                                            List<AddressHolder> addresses,
                                                            CrewInfo activeCrew,
                                                            boolean isOpen,
                                                            Context context) {
        final OrderController orderController = OrderController.getInstance();
        final ArrayList<MapMarker> markers = new ArrayList<>();

        if (crews != null) {
            for (CrewInfo crewInfo : crews) {
                MapMarker marker = new MapMarker();
                marker.setLayoutId(R.layout.layout_available_crew_marker_view);
                marker.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
                marker.setKeyPoints(crewInfo.getCrewKeyPoints());
                marker.setId(crewInfo.getId());
                marker.setState((crewInfo.getState()));
                marker.setCrewGroupId(crewInfo.getCrewGroupId());
                boolean selected = activeCrew != null && crewInfo.getId() == activeCrew.getId();
                int groupMapIconId = marker.applyMapIconId(resolveCrewIconId(getFallbackCrewIconId(), crewInfo));
                addCrewMarkerIcons(marker, groupMapIconId, selected, BitmapUtils.getDefaultAngle(), context);
                markers.add(marker);
            }
        }

        if (addresses != null) {
            for (AddressHolder address : addresses) {
                if (address == null) {
                    continue;
                }

                AddressBeforeCreating addressBeforeCreating = address.address;
                if (addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
                    // Only the address at index 1 can be pending and show a waiting time, and only
                    // while the order is pending; every other address gets false and 0.
                    boolean isPending = address.index == 1 && orderController.isPending();
                    int waitingTime = address.index == 1 && orderController.isPending() ? orderController.getWaitingTime() : 0;

                    MapMarker marker = new MapMarker(address.address, address.index, isOpen, isPending, waitingTime, context);

                    // The index 0 address also receives departure details from
                    // MapSettings.refresh(true).
                    if (address.index == 0) {
                        marker.setDepartureDetails(MapSettings.getInstance().refresh(true));
                    }

                    markers.add(marker);
                }
            }
        }

        return markers;
    }

    /**
     * Crew markers rendered through CrewMarkerView, with the heading taken from the bearing
     * between the first two key points; null or empty input gives an empty list.
     */
    public static ArrayList<MapMarker> createGroupMarkers(List<CrewInfo> crews, Context context) {
        final ArrayList<MapMarker> markers = new ArrayList<>();

        if (crews == null || crews.isEmpty()) {
            return markers;
        }

        for (CrewInfo crewInfo : crews) {
            final MapMarker crewMarker = new MapMarker();
            crewMarker.setLayoutId(R.layout.layout_available_crew_marker_view);
            crewMarker.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            crewMarker.setKeyPoints(crewInfo.getCrewKeyPoints());
            crewMarker.setId(crewInfo.getId());
            crewMarker.setState((crewInfo.getState()));
            crewMarker.setCrewGroupId(crewInfo.getCrewGroupId());
            addCrewIcon(crewMarker, crewInfo, getKeyPointsDistance(crewInfo.getCrewKeyPoints()), context);
            markers.add(crewMarker);
        }

        return markers;
    }

    /**
     * Starts with the crew's group id as the icon id and replaces it with the map icon id of each
     * matching type; the loop does not stop, so the last match wins, and no client filter applies.
     * Example: group 4 with no matching type is drawn with icon id 4. Returns null for a null
     * crew.
     */
    public static MapMarker createHistoryCrewMarker(CrewInfo crewInfo, Context context) {
        if (crewInfo == null) {
            return null;
        }

        final MapMarker crewMarker = new MapMarker();
        crewMarker.setLayoutId(R.layout.layout_available_crew_marker_view);
        crewMarker.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
        crewMarker.setId(crewInfo.getId());
        crewMarker.setCrewGroupId(crewInfo.getCrewGroupId());

        int groupMapIconId = crewInfo.getCrewGroupId();

        final ListCrewTypes crewTypes = CrewTypeManager.getInstance().getCrewTypes();
        if (crewTypes != null) {
            final List<CrewType> crewTypeList = crewTypes.getCrewTypes();
            if (crewTypeList != null && !crewTypeList.isEmpty()) {
                for (CrewType crewType : crewTypeList) {
                    if (crewType.getCrewTypeId() == crewInfo.getCrewGroupId()) {
                        groupMapIconId = crewType.getCrewMapIconId();
                    }
                }
            }
        }

        addCrewMarkerIcons(crewMarker, groupMapIconId, false, BitmapUtils.getDefaultAngle(), context);
        crewMarker.setKeyPoints(crewInfo.getCrewKeyPoints());
        return crewMarker;
    }

    /**
     * Unlike createReleasePointMarker, the address is not checked for coordinates; the marker is
     * neither open nor pending and shows the order's current waiting time. Returns null for a null
     * holder.
     */
    public static MapMarker createAddressMarker(AddressHolder address, Context context) {
        if (address != null) {
            return new MapMarker(address.address,
                    address.index,
                    false, false,
                    OrderController.getInstance().getWaitingTime(),
                    context);
        }

        return null;
    }

    /**
     * Returns null unless the holder and its address both exist and the address has coordinates.
     */
    public static MapMarker createReleasePointMarker(AddressHolder address, Context context) {
        if (address != null && address.address != null && address.address.withCoordinates()) {
            return new MapMarker(address.address,
                    address.index,
                    false,
                    false,
                    OrderController.getInstance().getWaitingTime(),
                    context);
        }

        return null;
    }

    /**
     * Null events are skipped; an event without usable coordinates still gets a marker, only
     * without a position. Every event marker shares the fixed id -105 and is told apart by its
     * event id.
     */
    public static ArrayList<MapMarker> createRoadEventMarkers(List<RoadEvent> events, Context context) {
        final ArrayList<MapMarker> markers = new ArrayList<>();

        if (events != null && !events.isEmpty()) {
            for (RoadEvent event : events) {
                if (event != null) {
                    final MapMarker marker = new MapMarker();
                    marker.setEventId(event.getId());
                    marker.setStartTime(event.getStartTime());
                    marker.setFinishTime(event.getFinishTime());

                    marker.setLayoutId(R.layout.layout_available_crew_marker_view);
                    MapGeoPosition position = event.getPosition();
                    if (position != null && position.withCoordinates()) {
                        marker.setPosition(new LatLng(position.getLatitude(), position.getLongitude()));
                    }

                    marker.setId(-105);
                    // A missing type or bitmap still adds the marker, just with no icons set.
                    addRoadEventIcon(marker, event, context);
                    markers.add(marker);
                }
            }
        }

        return markers;
    }

    /**
     * Wraps the positions, order state and crew id in a MapTrack, which is returned as a
     * MapMarker.
     */
    public static MapMarker createTrack(MapGeoPosition[] positions, String orderState, int crewId) {
        return new MapTrack(positions, orderState, crewId);
    }

    /**
     * Like createGroupMarkers, but each marker is flagged as on route. Before rendering, the
     * trimmed route name is written into the crew as its route number, so the caller's CrewInfo
     * objects are changed. Null or empty input gives an empty list.
     */
    public static ArrayList<MapMarker> createBusMarkers(List<CrewInfo> crews, Context context) {
        final ArrayList<MapMarker> markers = new ArrayList<>();

        if (crews == null || crews.isEmpty()) {
            return markers;
        }

        for (CrewInfo crew : crews) {
            final MapMarker crewMarker = new MapMarker();
            crewMarker.setLayoutId(R.layout.layout_available_crew_marker_view);
            crewMarker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            crewMarker.setKeyPoints(crew.getCrewKeyPoints());
            crewMarker.setId(crew.getId());
            crewMarker.setState((crew.getState()));
            crewMarker.setCrewGroupId(crew.getCrewGroupId());
            crewMarker.setOnRoute(true);

            // Only a known route with a non-empty name sets the route number; otherwise the crew
            // keeps whatever number it had.
            if (crew.getRouteId() != null) {
                final Route route = RouteManager.getInstance().getRoute(crew.getRouteId());
                if (route != null && route.getName() != null && !route.getName().isEmpty()) {
                    crew.setRouteNumber(route.getName().trim());
                }
            }

            addCrewIcon(crewMarker, crew, getKeyPointsDistance(crew.getCrewKeyPoints()), context);
            markers.add(crewMarker);
        }

        return markers;
    }

    /**
     * Builds a fresh CrewMarkerView on each call, sets angle, crew and type before updateView,
     * then captures the view as a bitmap.
     */
    public static Bitmap createCrewBitmap(CrewInfo crewInfo, CrewType crewType, float crewDirection, Context context) {
        final CrewMarkerView sampleCrewMarkerView = new CrewMarkerView(context);
        sampleCrewMarkerView.setAngle(crewDirection);
        sampleCrewMarkerView.setCrewInfo(crewInfo);
        sampleCrewMarkerView.setCrewType(crewType);
        sampleCrewMarkerView.updateView();
        return BitmapUtils.fromView(sampleCrewMarkerView);
    }

    /**
     * Map icon id of the default crew type; returns 1 when there is no default type, it is a
     * FakeCrewType, or its icon id is 0 or negative. The cast on null selects the List overload of
     * getDefaultCrewType.
     */
    private static int getFallbackCrewIconId() {
        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        final CrewType defaultCrewType = crewTypeManager.getDefaultCrewType((List<CrewType>) null);
        if (defaultCrewType == null || defaultCrewType instanceof FakeCrewType || defaultCrewType.getCrewMapIconId() <= 0) {
            return 1;
        }

        return defaultCrewType.getCrewMapIconId();
    }

    /**
     * Sorts markers by the time of their next key point, earliest first; markers without key
     * points count as now.
     */
    public static Comparator<MapMarker> getCrewComparator() {
        return (marker1, marker2) -> compareByNextKeyPointTime(marker1, marker2);
    }

    /**
     * Wrap-content params centred by gravity, used for every icon view built in this class.
     */
    private static FrameLayout.LayoutParams createMarkerLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /**
     * Icon id of the type matching the active order's assigned crew group, used only when that
     * group id is not 0 and the type's icon id is positive. A matching type with a non-positive
     * icon id does not end the search. Any missing piece leads to getFallbackCrewIconId.
     */
    private static int getAssignedCrewIconId() {
        final OrderController orderController = OrderController.getInstance();
        final CreatedOrder activeOrder = orderController.getActiveOrder();

        if (activeOrder != null) {
            CrewInfo assignedCrew = activeOrder.getAssignedCrew();
            if (assignedCrew != null) {
                final int crewGroupId = assignedCrew.getCrewGroupId();
                if (crewGroupId != 0) {
                    final ListCrewTypes listCrewTypes = CrewTypeManager.getInstance().getCrewTypes();
                    if (listCrewTypes != null) {
                        final List<CrewType> crewTypeList = listCrewTypes.getCrewTypes();
                        if (crewTypeList != null && !crewTypeList.isEmpty()) {
                            for (CrewType crewType : crewTypeList) {
                                if (crewType != null && crewType.getCrewTypeId() == crewGroupId) {
                                    int iconId = crewType.getCrewMapIconId();
                                    if (iconId > 0) {
                                        return iconId;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return getFallbackCrewIconId();
    }

    /**
     * Public entry point returning the same value as getFallbackCrewIconId.
     */
    public static int getDefaultCrewIconId() {
        return getFallbackCrewIconId();
    }
}
