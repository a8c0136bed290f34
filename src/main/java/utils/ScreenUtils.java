package utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.content.Context;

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

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    /**
     * Height of the status bar in pixels, from the system dimension; 0 when the system has none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The screen density in dots per inch (160 for mdpi, 320 for xhdpi).
     */
    public static int getDensityDpi() {
        return metrics().densityDpi;
    }

    /**
     * dp converted to pixels, unrounded.
     */
    public static float dpToPx(float dp) {
        return dp * metrics().density;
    }
}
