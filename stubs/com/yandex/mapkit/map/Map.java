package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Yandex MapKit's {@code Map} (not served by Maven Central). It keeps the camera, the
 * map objects and the gesture and night-mode settings in memory and draws nothing.
 * <p>
 * A move puts the camera at its new position at once. Camera listeners are told with finished
 * true when the move has ended: at once for a move without animation, and on the main looper
 * after the animation's duration for an animated one (they are told with finished false when it
 * starts). A new move cuts short a running animated one, whose callback then gets false.
 */
public class Map {
    private final MapWindow mapWindow;
    private final MapObjectCollection mapObjects = new MapObjectCollection(null);
    private final CameraBounds cameraBounds = new CameraBounds();
    private final List<CameraListener> cameraListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new Point(0.0, 0.0), 0.0F, 0.0F, 0.0F);
    private Runnable pendingMoveEnd;
    private CameraCallback pendingCallback;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean nightModeEnabled;

    /**
     * Told once an animated move has ended: completed is false when another move cut it short.
     */
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    Map(MapWindow mapWindow) {
        this.mapWindow = mapWindow;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public CameraBounds getCameraBounds() {
        return cameraBounds;
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    /**
     * Moves the camera without animation. The zoom is kept within the camera bounds.
     */
    public void move(CameraPosition position) {
        cancelPendingMove();
        cameraPosition = clamp(position);
        notifyListeners(true);
    }

    /**
     * Moves the camera with the animation; callback may be null.
     */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        cancelPendingMove();
        cameraPosition = clamp(position);
        notifyListeners(false);
        long durationMs = animation != null ? Math.max(0L, (long) (animation.getDuration() * 1000.0F)) : 0L;
        pendingCallback = callback;
        pendingMoveEnd = () -> {
            pendingMoveEnd = null;
            pendingCallback = null;
            notifyListeners(true);
            if (callback != null) {
                callback.onMoveFinished(true);
            }
        };
        handler.postDelayed(pendingMoveEnd, durationMs);
    }

    /**
     * The camera that shows the geometry's bounding box as large as fits in the focus rect (the
     * whole view when none is set), north up and untilted.
     */
    public CameraPosition cameraPosition(Geometry geometry) {
        BoundingBox box = geometry.getBoundingBox();
        Point southWest = box.getSouthWest();
        Point northEast = box.getNorthEast();
        double west = MapWindow.mercatorX(southWest.getLongitude());
        double east = MapWindow.mercatorX(northEast.getLongitude());
        double north = MapWindow.mercatorY(northEast.getLatitude());
        double south = MapWindow.mercatorY(southWest.getLatitude());
        Point center = new Point(MapWindow.latitudeOf((north + south) / 2.0), MapWindow.longitudeOf((west + east) / 2.0));

        ScreenRect rect = mapWindow.getFocusRectOrView();
        double rectWidth = Math.max(1.0, rect.getBottomRight().getX() - rect.getTopLeft().getX());
        double rectHeight = Math.max(1.0, rect.getBottomRight().getY() - rect.getTopLeft().getY());
        // Mercator spans are fractions of the world; at zoom z the world is 256 * 2^z pixels.
        double spanX = Math.abs(east - west);
        double spanY = Math.abs(south - north);
        double zoomX = spanX > 0.0 ? log2(rectWidth / (spanX * MapWindow.TILE_SIZE)) : cameraBounds.getMaxZoom();
        double zoomY = spanY > 0.0 ? log2(rectHeight / (spanY * MapWindow.TILE_SIZE)) : cameraBounds.getMaxZoom();
        float zoom = cameraBounds.clampZoom((float) Math.min(zoomX, zoomY));
        return new CameraPosition(center, zoom, 0.0F, 0.0F);
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null && !cameraListeners.contains(listener)) {
            cameraListeners.add(listener);
        }
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setNightModeEnabled(boolean enabled) {
        nightModeEnabled = enabled;
    }

    public boolean isNightModeEnabled() {
        return nightModeEnabled;
    }

    /**
     * Ends a running animated move where the camera already is; its callback gets false.
     */
    private void cancelPendingMove() {
        Runnable moveEnd = pendingMoveEnd;
        CameraCallback callback = pendingCallback;
        pendingMoveEnd = null;
        pendingCallback = null;
        if (moveEnd != null) {
            handler.removeCallbacks(moveEnd);
            if (callback != null) {
                callback.onMoveFinished(false);
            }
        }
    }

    private CameraPosition clamp(CameraPosition position) {
        return new CameraPosition(position.getTarget(), cameraBounds.clampZoom(position.getZoom()),
                position.getAzimuth(), position.getTilt());
    }

    private void notifyListeners(boolean finished) {
        CameraPosition position = cameraPosition;
        for (CameraListener listener : cameraListeners) {
            listener.onCameraPositionChanged(this, position, CameraUpdateReason.APPLICATION, finished);
        }
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
