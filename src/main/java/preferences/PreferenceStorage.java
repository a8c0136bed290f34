/*
 * All reads and writes go to one private SharedPreferences file, named by PREFERENCES_NAME and
 * fetched from the application instance on every call. Writes use apply(), so the new value is
 * visible to reads at once while the disk write happens in the background.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Static access to the app's preferences. A missing string reads as "".
 */
public abstract class PreferenceStorage {
    private static final String PREFERENCES_NAME = "taxophone";

    private static SharedPreferences preferences() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return preferences().getString(key, "");
    }

    public static void putString(String key, String value) {
        // Under SharedPreferences rules, a null value removes the key, so a later getString
        // returns "".
        preferences().edit().putString(key, value).apply();
    }

    /**
     * Writes only when nothing is stored under the key yet.
     */
    public static void putStringOnce(String key, String value) {
        // A key holding an empty string still counts as present, so it is left unchanged.
        if (!preferences().contains(key)) {
            putString(key, value);
        }
    }

    public static long getLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    public static void removeString(String key) {
        remove(key);
    }
}
