package placeholders;

import android.content.Context;

import org.osmdroid.views.overlay.Overlay;

/**
 * An overlay that draws nothing and takes no touches. The OSM map keeps a few of them at the start
 * of its overlay list so that tracks and markers can be inserted at fixed indexes, which sets
 * their drawing order.
 */
public class PlaceholderOverlay extends Overlay {

    public PlaceholderOverlay(Context context) {
        super(context);
    }
}
