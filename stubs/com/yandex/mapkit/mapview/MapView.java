package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mapkit.map.MapWindow;

/**
 * Stand-in for Yandex MapKit's {@code MapView} (not served by Maven Central): a plain FrameLayout
 * that draws nothing and holds the in-memory MapWindow. onStart/onStop only record whether the
 * view is started.
 */
public class MapView extends FrameLayout {
    private final MapWindow mapWindow = new MapWindow(this);
    private boolean started;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}
