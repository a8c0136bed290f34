package utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen measures of the device, read from the system resources, so they work before any
 * Context exists (in static initialisers too).
 */
public abstract class ScreenUtils {
    /** The smallest width, in dp, from which a screen counts as a tablet. */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    /**
     * Screen height in pixels.
     */
    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /**
     * dp converted to whole pixels, rounded.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * metrics().density);
    }

    /**
     * true when the screen's smallest width is 600 dp or more.
     */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
