package yf;

import android.content.Context;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * What a map view draws as one marker: a crew, an order address, a stop, a road event, the device
 * location or a plain position. Tracks are markers too (MapTrack).
 * <p>
 * The id tells the kind: a crew's id when positive, else one of the fixed codes: -100 departure,
 * -101 destination, -102 plain position, -103 stop on the way, -105 road event, -108 route stop,
 * -110 device location; tracks use -104 and -106 to -113. The look is a root layout with icon
 * views stacked in it, rendered by the map view.
 */
public class MapMarker {
    public static final int ID_DEPARTURE = -100;
    public static final int ID_DESTINATION = -101;
    public static final int ID_POSITION = -102;
    public static final int ID_STOP = -103;
    public static final int ID_LOCATION = -110;

    private Integer id;
    private int subtype;
    private LatLng position;
    private LatLng previousPosition;
    private Queue<KeyPoint> keyPoints = new LinkedList<>();
    private KeyPoint currentPoint;
    private KeyPoint lastPoint;
    private int layoutId = R.layout.layout_available_crew_marker_view;
    private List<View> icons = new ArrayList<>();
    private int crewGroupId;
    private int mapIconId;
    private int state;
    private boolean highlighted;
    private boolean onRoute;
    private boolean departureDetails;
    private long eventId = -1;
    private Date startTime;
    private Date finishTime;

    public MapMarker() {
    }

    /**
     * A plain position (id -102), such as a debug point or another order's address.
     */
    public MapMarker(Context context, MapGeoPosition position) {
        this.id = ID_POSITION;
        if (position != null) {
            setPosition(new LatLng(position.getLatitude(), position.getLongitude()));
        }
        addIcon(context, R.drawable.ic_map_position, true);
    }

    /**
     * The device location (id -110).
     */
    public MapMarker(Context context, Location location) {
        this.id = ID_LOCATION;
        if (location != null) {
            setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        addIcon(context, R.drawable.ic_map_location, true);
    }

    /**
     * An order address by its role (see AddressHolder): 0 the departure (-100), 1, 3 and 4 the
     * destination (-101), any other a stop on the way (-103). A closed marker (an address outside
     * the service area) is drawn faded. A pending destination has state 1 and keeps the waiting
     * time, in minutes, as its description.
     */
    public MapMarker(AddressBeforeCreating address, int index, boolean isOpen, boolean isPending, int waitingTime,
            Context context) {
        this.id = idForIndex(index);
        this.subtype = index;
        this.state = isPending ? 1 : 0;
        if (address != null) {
            setPosition(new LatLng(address.getLatitude(), address.getLongitude()));
        }
        ImageView icon = addIcon(context, iconForId(id), isOpen);
        if (isPending && waitingTime > 0) {
            icon.setContentDescription(context.getString(R.string.pin_waiting_time, waitingTime));
        }
    }

    /**
     * The departure (-100) or the destination (-101) of an order being created.
     */
    public MapMarker(AddressBeforeCreating address, boolean isDeparture, Context context) {
        this(address, isDeparture ? 0 : 1, true, false, 0, context);
    }

    /**
     * The departure (-100) or the destination (-101) of a created order.
     */
    public MapMarker(AddressAfterCreating address, boolean isDeparture, Context context) {
        this(address != null ? new AddressBeforeCreating(address) : null, isDeparture, context);
    }

    private static int idForIndex(int index) {
        switch (index) {
            case 0:
                return ID_DEPARTURE;
            case 1:
            case 3:
            case 4:
                return ID_DESTINATION;
            default:
                return ID_STOP;
        }
    }

    private static int iconForId(int id) {
        if (id == ID_DEPARTURE) {
            return R.drawable.ic_map_departure;
        }
        if (id == ID_DESTINATION) {
            return R.drawable.ic_map_destination;
        }
        return R.drawable.ic_map_stop;
    }

    /**
     * The icon view carries its drawable id as tag, so two markers of one kind can be told apart
     * by their look.
     */
    private ImageView addIcon(Context context, int drawableId, boolean opaque) {
        ImageView icon = new ImageView(context);
        icon.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        icon.setImageResource(drawableId);
        icon.setTag(drawableId);
        icon.setAlpha(opaque ? 1.0F : 0.5F);
        icons.add(icon);
        return icon;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Crew ids come as long from the backend; they fit in an int.
     */
    public void setId(long id) {
        this.id = (int) id;
    }

    /**
     * The marker's id read as its kind: a crew when positive, one of the fixed codes below zero.
     */
    public Integer getType() {
        return id;
    }

    /**
     * The address role for address markers (see AddressHolder), else 0.
     */
    public int getSubtype() {
        return subtype;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * The position before this one is kept, so a moved marker can be told from a still one.
     */
    public void setPosition(LatLng position) {
        this.previousPosition = this.position;
        this.position = position;
    }

    public LatLng getLatLng() {
        return position;
    }

    public LatLng getPreviousLatLng() {
        return previousPosition;
    }

    /**
     * Never null: a crew without key points has an empty queue.
     */
    public Queue<KeyPoint> getKeyPoints() {
        return keyPoints;
    }

    /**
     * The last point of the queue becomes the last point.
     */
    public void setKeyPoints(Queue<KeyPoint> keyPoints) {
        this.keyPoints = keyPoints != null ? keyPoints : new LinkedList<>();
        KeyPoint last = null;
        for (KeyPoint point : this.keyPoints) {
            last = point;
        }
        if (last != null) {
            this.lastPoint = last;
        }
    }

    /**
     * The key point the marker is animating from, kept while a segment is partly played.
     */
    public KeyPoint getCurrentPoint() {
        return currentPoint;
    }

    public void setCurrentPoint(KeyPoint currentPoint) {
        this.currentPoint = currentPoint;
    }

    /**
     * The latest known key point of the crew.
     */
    public KeyPoint getLastPoint() {
        return lastPoint;
    }

    public void setLastPoint(KeyPoint lastPoint) {
        this.lastPoint = lastPoint;
    }

    /**
     * A marker with fewer than two key points has nothing to animate and stays where it is.
     */
    public boolean isStationary() {
        return keyPoints.size() < 2;
    }

    /**
     * Point markers; tracks are drawn as lines instead.
     */
    public boolean isMarker() {
        return true;
    }

    public int getLayoutResource() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * The icon layers, bottom first.
     */
    public List<View> getImageViews() {
        return icons;
    }

    public void setIcons(List<View> icons) {
        this.icons = icons != null ? icons : new ArrayList<>();
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    /**
     * Keeps the crew icon id the marker is drawn with and returns it.
     */
    public int applyMapIconId(int mapIconId) {
        this.mapIconId = mapIconId;
        return mapIconId;
    }

    /**
     * The kept crew icon id, or defaultIconId when none was kept.
     */
    public int getMarkerImageKey(int defaultIconId) {
        return mapIconId > 0 ? mapIconId : defaultIconId;
    }

    /**
     * A crew's state code, or 1 for an address marker while the order waits for a crew.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * A selected crew is drawn with the selection frame and is never faded.
     */
    public void setSelected(boolean selected) {
        this.highlighted = selected;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Crews running the selected transport route stay pinned: fully opaque.
     */
    public void setOnRoute(boolean onRoute) {
        this.onRoute = onRoute;
    }

    public boolean isPinned() {
        return onRoute;
    }

    /**
     * Whether the departure marker shows the departure's details.
     */
    public void setDepartureDetails(boolean departureDetails) {
        this.departureDetails = departureDetails;
    }

    /**
     * The road event a -105 marker stands for; -1 for other markers.
     */
    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    /** Set while the marker's current movement step is cancelled, so its end can tell a cut-short step. */
    private boolean animationCanceled;

    public boolean isAnimationCanceled() {
        return animationCanceled;
    }

    public void setAnimationCanceled(boolean animationCanceled) {
        this.animationCanceled = animationCanceled;
    }

    /**
     * The crew's last known heading in degrees, from its latest key point; 0 when unknown.
     */
    public float getRotation() {
        float rotation = lastPoint != null ? lastPoint.getValidRotation(null) : -1;
        return rotation >= 0 ? rotation : 0;
    }
}
