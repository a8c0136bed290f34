package df;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.Locale;

import settings.AppSettings;

/**
 * Facts about the device and its settings the screens adapt to: night mode, tablet size and the
 * locale's digits.
 */
public class DeviceUtils {

    /**
     * True when the app is shown in its dark theme: the user's choice, else the system's night
     * mode.
     */
    public static boolean isDarkTheme(Context context) {
        int mode = AppCompatDelegate.getDefaultNightMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        }
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        }
        if (AppSettings.getInstance().isDarkThemeEnabled()) {
            return true;
        }
        return isDarkMode(context);
    }

    /**
     * The same for the application's context.
     */
    public static boolean isDarkTheme() {
        return isDarkTheme(TaxophoneApplication.instance());
    }

    /**
     * True when the system is in night mode.
     */
    public static boolean isDarkMode(Context context) {
        Context source = context != null ? context : TaxophoneApplication.instance();
        int uiMode = source.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * True when the screens have a light background: the app is not in its dark theme.
     */
    public static boolean hasLightBackground() {
        return !isDarkTheme();
    }

    /**
     * A large screen: the smallest width is 600 dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet() {
        return isTablet(TaxophoneApplication.instance());
    }

    /**
     * Whether numbers are shown grouped by the locale (1 000 rather than 1000). Locales that
     * write numbers right to left are left as typed.
     */
    public static boolean isNumberFormattingEnabled() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == android.view.View.LAYOUT_DIRECTION_LTR;
    }

    /**
     * Whether typed digits must be turned into ASCII digits: the locale writes its own digits
     * (Arabic, Persian, ...).
     */
    public static boolean needsDigitNormalization() {
        String formatted = String.format(Locale.getDefault(), "%d", 0);
        return !"0".equals(formatted);
    }

    /**
     * Map overlay presets need a device that can draw them off screen: Android 7 or newer.
     */
    public static boolean isOverlayPresetSupported() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    }
}
