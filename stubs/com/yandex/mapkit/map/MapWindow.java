package com.yandex.mapkit.map;

import android.util.DisplayMetrics;
import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.Point;

/**
 * Stand-in for Yandex MapKit's {@code MapWindow} (not served by Maven Central): the map's screen,
 * converting between view pixels and positions with the Web Mercator projection. At zoom z the
 * world is 256 * 2^z pixels wide; the camera target sits in the middle of the focus rect (of the
 * whole view when no focus rect is set) and the azimuth turns the map about it. Tilt is not
 * modelled. A view that is not laid out yet counts as the size of the display.
 */
public class MapWindow {
    static final double TILE_SIZE = 256.0;
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final View view;
    private final Map map;
    private ScreenRect focusRect;
    private ScreenPoint gestureFocusPoint;
    private GestureFocusPointMode gestureFocusPointMode;

    public MapWindow(View view) {
        this.view = view;
        this.map = new Map(this);
    }

    public Map getMap() {
        return map;
    }

    /**
     * The position under the view pixel.
     */
    public Point screenToWorld(ScreenPoint screenPoint) {
        CameraPosition camera = map.getCameraPosition();
        ScreenPoint center = getTargetScreenPoint();
        double scale = TILE_SIZE * Math.pow(2.0, camera.getZoom());
        double dx = screenPoint.getX() - center.getX();
        double dy = screenPoint.getY() - center.getY();
        double azimuth = Math.toRadians(camera.getAzimuth());
        // Screen offsets turn clockwise by the azimuth into world offsets (x east, y south).
        double worldDx = dx * Math.cos(azimuth) - dy * Math.sin(azimuth);
        double worldDy = dx * Math.sin(azimuth) + dy * Math.cos(azimuth);
        double x = mercatorX(camera.getTarget().getLongitude()) + worldDx / scale;
        double y = mercatorY(camera.getTarget().getLatitude()) + worldDy / scale;
        return new Point(latitudeOf(Math.max(0.0, Math.min(1.0, y))), longitudeOf(x));
    }

    /**
     * The view pixel of the position (it may lie outside the view).
     */
    public ScreenPoint worldToScreen(Point point) {
        CameraPosition camera = map.getCameraPosition();
        ScreenPoint center = getTargetScreenPoint();
        double scale = TILE_SIZE * Math.pow(2.0, camera.getZoom());
        double worldDx = mercatorX(point.getLongitude()) - mercatorX(camera.getTarget().getLongitude());
        // The shorter way round the world.
        worldDx -= Math.rint(worldDx);
        double worldDy = mercatorY(point.getLatitude()) - mercatorY(camera.getTarget().getLatitude());
        worldDx *= scale;
        worldDy *= scale;
        double azimuth = Math.toRadians(camera.getAzimuth());
        double dx = worldDx * Math.cos(azimuth) + worldDy * Math.sin(azimuth);
        double dy = -worldDx * Math.sin(azimuth) + worldDy * Math.cos(azimuth);
        return new ScreenPoint((float) (center.getX() + dx), (float) (center.getY() + dy));
    }

    /**
     * The part of the view the camera target is centred in.
     */
    public void setFocusRect(ScreenRect focusRect) {
        this.focusRect = focusRect;
    }

    public ScreenRect getFocusRect() {
        return focusRect;
    }

    public void setGestureFocusPoint(ScreenPoint gestureFocusPoint) {
        this.gestureFocusPoint = gestureFocusPoint;
    }

    public ScreenPoint getGestureFocusPoint() {
        return gestureFocusPoint;
    }

    public void setGestureFocusPointMode(GestureFocusPointMode gestureFocusPointMode) {
        this.gestureFocusPointMode = gestureFocusPointMode;
    }

    public GestureFocusPointMode getGestureFocusPointMode() {
        return gestureFocusPointMode;
    }

    public int width() {
        int width = view.getWidth();
        return width > 0 ? width : displayMetrics().widthPixels;
    }

    public int height() {
        int height = view.getHeight();
        return height > 0 ? height : displayMetrics().heightPixels;
    }

    ScreenRect getFocusRectOrView() {
        ScreenRect rect = focusRect;
        return rect != null ? rect : new ScreenRect(new ScreenPoint(0.0F, 0.0F), new ScreenPoint(width(), height()));
    }

    private ScreenPoint getTargetScreenPoint() {
        ScreenRect rect = getFocusRectOrView();
        return new ScreenPoint((rect.getTopLeft().getX() + rect.getBottomRight().getX()) / 2.0F,
                (rect.getTopLeft().getY() + rect.getBottomRight().getY()) / 2.0F);
    }

    private DisplayMetrics displayMetrics() {
        return view.getResources().getDisplayMetrics();
    }

    /**
     * Longitude to a world fraction: 0 at 180° W, 1 at 180° E.
     */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * Latitude to a world fraction: 0 at the north edge, 1 at the south edge.
     */
    static double mercatorY(double latitude) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitudeOf(double x) {
        double longitude = x * 360.0 - 180.0;
        // Back into -180..180 after a wrap.
        return ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}
