package app.map.presets;

import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;

import settings.AppSettings;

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
}
