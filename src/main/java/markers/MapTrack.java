package markers;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.map.presets.ThemeUtils;
import utils.ScreenUtils;
import yf.MapMarker;

/**
 * A line on the map rather than a point: a route or track. Its type code picks how the map draws
 * it (-104 order route, -106 release-point route, -107 full route, -109 transport route, -111
 * combined-order track, -112 combined-order destination, -113 destination route).
 * <p>
 * The positions given at creation stay as they are, so tracks can be compared with the routes
 * they came from. The map balances them for drawing (evenly spaced points) and stores the result
 * with setPositions; the animation then plays the balanced positions.
 */
public class MapTrack extends MapMarker {
    /** Alpha of the faded line drawn under a destination track. */
    private static final int BACKGROUND_ALPHA = 90;
    /** Line colour of a transport route that has no valid colour of its own. */
    private static final int DEFAULT_TRACK_COLOR = Color.rgb(0x1E, 0x88, 0xE5);
    /** Line width in dp. */
    private static final int STROKE_WIDTH_DP = 5;

    private final MapGeoPosition[] positions;
    private final String color;
    private MapGeoPosition[] balancedPositions;
    private boolean fullRoute;
    private long routeId;

    /**
     * @param color the line colour as "#RRGGBB", or null for the app's route colour.
     * @param type  the track's type code, which is also its marker id.
     */
    public MapTrack(MapGeoPosition[] positions, String color, int type) {
        super();
        this.positions = positions;
        this.color = color;
        setId(type);
    }

    /**
     * A track is never drawn as a point marker.
     */
    @Override
    public boolean isMarker() {
        return false;
    }

    /**
     * The positions as given at creation.
     */
    public MapGeoPosition[] getPositions() {
        return positions;
    }

    /**
     * Stores the balanced positions the map will draw and animate.
     */
    public void setPositions(MapGeoPosition[] balancedPositions) {
        this.balancedPositions = balancedPositions;
    }

    /**
     * Null until the map has balanced the track.
     */
    public MapGeoPosition[] getBalancedPositions() {
        return balancedPositions;
    }

    /**
     * What the animation plays: the balanced positions, or the positions as given before the
     * track is balanced.
     */
    public MapGeoPosition[] getAnimatedPositions() {
        return balancedPositions != null ? balancedPositions : positions;
    }

    /**
     * Marks the order's full route (departure through destination, type -107).
     */
    public void setFullRoute(boolean fullRoute) {
        this.fullRoute = fullRoute;
    }

    /**
     * True for the full route: it is balanced and drawn segment by segment. Other tracks are drawn
     * as one line.
     */
    public boolean isBalanced() {
        return fullRoute;
    }

    /**
     * The id of the transport route this track shows, 0 for other tracks.
     */
    public long getRouteId() {
        return routeId;
    }

    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    /**
     * Line width in pixels.
     */
    public float getStrokeWidth() {
        return ScreenUtils.dpToPx(STROKE_WIDTH_DP);
    }

    /**
     * The track's own colour, else the app's route colour for the current theme.
     */
    public int getPrimaryColor(Context context) {
        Integer ownColor = parseColor();
        if (ownColor != null) {
            return ownColor;
        }
        return ContextCompat.getColor(context, ThemeUtils.isDarkTheme() ? R.color.route_color_dark : R.color.route_color);
    }

    /**
     * The accent colour, which sets a combined order's track apart from the order's own route.
     */
    public int getSecondaryColor(Context context) {
        return ContextCompat.getColor(context, R.color.accent);
    }

    /**
     * The primary colour faded, for the line drawn under a destination track.
     */
    public int getBackgroundColor(Context context) {
        return ColorUtils.setAlphaComponent(getPrimaryColor(context), BACKGROUND_ALPHA);
    }

    /**
     * The transport route's line colour, with a default blue when it has none.
     */
    public int getTrackColor() {
        Integer ownColor = parseColor();
        return ownColor != null ? ownColor : DEFAULT_TRACK_COLOR;
    }

    private Integer parseColor() {
        if (color == null || color.trim().isEmpty()) {
            return null;
        }
        String value = color.trim();
        try {
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Line width in dp, before scaling to the screen density.
     */
    public float getBaseStrokeWidth() {
        return STROKE_WIDTH_DP;
    }
}
