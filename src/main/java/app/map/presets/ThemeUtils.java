package app.map.presets;

import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;

import settings.AppSettings;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.zenrenix.taxophone.R;

/**
 * Whether the dark theme is in use, worked out once from the settings and kept until refresh:
 * the chosen mode, and for SYSTEM the state last stored from the device's night mode.
 */
public abstract class ThemeUtils {
    private static Boolean darkTheme;

    public static synchronized boolean isDarkTheme() {
        if (darkTheme == null) {
            darkTheme = readDarkTheme();
        }
        return darkTheme;
    }

    /**
     * Reads the theme from the settings again, after the mode or the device's night mode changed.
     */
    public static synchronized void refresh() {
        darkTheme = readDarkTheme();
    }

    private static boolean readDarkTheme() {
        AppSettings settings = AppSettings.getInstance();
        DarkMode mode = settings.getDarkMode();
        if (mode == DarkMode.DARK) {
            return true;
        }
        if (mode == DarkMode.WHITE) {
            return false;
        }
        return settings.isDarkThemeEnabled();
    }


    /**
     * The map icon of an open stop (a ring), as a view to stack into a marker.
     */
    public static View getOpenStopIcon(Context context) {
        return createStopIcon(context, R.drawable.ic_stop_open);
    }

    /**
     * The map icon of a closed stop (a filled dot).
     */
    public static View getClosedStopIcon(Context context) {
        return createStopIcon(context, R.drawable.ic_stop_closed);
    }

    private static View createStopIcon(Context context, int drawableRes) {
        ImageView icon = new ImageView(context);
        icon.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        icon.setImageResource(drawableRes);
        icon.setTag(drawableRes);
        return icon;
    }
}
