package mapdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrenix.taxophone.TaxophoneApplication;

import app.map.MapSettings;

/**
 * The stored map settings (provider, key, zoom, start position, tile addresses), read from the
 * app's SharedPreferences on every call. Whoever configures the map writes them under the keys
 * below.
 */
public abstract class MapPreferences {
    public static final String PREFERENCES_NAME = "map_preferences";

    public static final String KEY_PROVIDER_INDEX = "map_provider_index";
    public static final String KEY_MAP_KEY = "map_key";
    public static final String KEY_ZOOM = "map_zoom";
    public static final String KEY_LATITUDE = "map_latitude";
    public static final String KEY_LONGITUDE = "map_longitude";
    public static final String KEY_MIN_ZOOM = "map_min_zoom";
    public static final String KEY_MAX_ZOOM = "map_max_zoom";
    public static final String KEY_ZOOM_STEP = "map_zoom_step";
    public static final String KEY_ZOOM_LIMITED = "map_zoom_limited";
    public static final String KEY_CUSTOM_PROVIDER_ALLOWED = "map_custom_provider_allowed";
    public static final String KEY_PRIMARY_TILE_URL = "map_primary_tile_url";
    public static final String KEY_SECONDARY_TILE_URL = "map_secondary_tile_url";

    /** Zoom bounds used while none are stored. */
    public static final int DEFAULT_MIN_ZOOM = 3;
    public static final int DEFAULT_MAX_ZOOM = 19;

    private static SharedPreferences preferences() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The ordinal of a MapSettings.MapProvider; OSM while nothing is stored.
     */
    public static int getProviderIndex() {
        return preferences().getInt(KEY_PROVIDER_INDEX, MapSettings.MapProvider.OSM.ordinal());
    }

    /**
     * The map provider's API key, "" while none is stored.
     */
    public static String getKey() {
        return preferences().getString(KEY_MAP_KEY, "");
    }

    /**
     * The default zoom, 0 while unset.
     */
    public static int getZoom() {
        return preferences().getInt(KEY_ZOOM, 0);
    }

    /**
     * The start latitude as stored text, null while unset.
     */
    public static String getLatitudeString() {
        return preferences().getString(KEY_LATITUDE, null);
    }

    /**
     * The start longitude as stored text, null while unset.
     */
    public static String getLongitudeString() {
        return preferences().getString(KEY_LONGITUDE, null);
    }

    /**
     * Keeps the map's position, as text, under the start position's keys.
     */
    public static void setPosition(double latitude, double longitude) {
        preferences().edit().putString(KEY_LATITUDE, String.valueOf(latitude))
                .putString(KEY_LONGITUDE, String.valueOf(longitude)).apply();
    }

    public static int getMinZoom() {
        return preferences().getInt(KEY_MIN_ZOOM, DEFAULT_MIN_ZOOM);
    }

    public static int getMaxZoom() {
        return preferences().getInt(KEY_MAX_ZOOM, DEFAULT_MAX_ZOOM);
    }

    /**
     * How many zoom levels one zoom gesture or button press moves; 1 while unset.
     */
    public static int getZoomStep() {
        return preferences().getInt(KEY_ZOOM_STEP, 1);
    }

    public static boolean isZoomLimited() {
        return preferences().getBoolean(KEY_ZOOM_LIMITED, false);
    }

    public static boolean isCustomProviderAllowed() {
        return preferences().getBoolean(KEY_CUSTOM_PROVIDER_ALLOWED, false);
    }

    /**
     * Base address of the custom tile server ("https://host/tiles/", tiles are read from
     * zoom/x/y.png below it), "" while unset.
     */
    public static String getPrimaryTileUrl() {
        return preferences().getString(KEY_PRIMARY_TILE_URL, "");
    }

    /**
     * Base address of the fallback tile server, same form as the primary one, "" while unset.
     */
    public static String getSecondaryTileUrl() {
        return preferences().getString(KEY_SECONDARY_TILE_URL, "");
    }

    public static final String KEY_RADIUS_KM = "map_radius_km";

    /**
     * The radius (km) around the map's start position in which the taxi service takes orders,
     * 0 while unset.
     */
    public static int getRadiusKm() {
        return preferences().getInt(KEY_RADIUS_KM, 0);
    }
}
