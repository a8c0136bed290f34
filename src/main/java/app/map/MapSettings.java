package app.map;

import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.order.OrderController;

import reporting.ErrorReporter;

import mapdata.MapPreferences;
import mapdata.PrimaryTileSource;
import mapdata.SecondaryTileSource;
import mapdata.TileLoader;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import android.location.Location;
import preferences.PreferenceStorage;

/**
 * Map settings, read from MapPreferences on every call. Only the enabled and visible flags and the
 * tile loader are held in memory.
 */
public class MapSettings
{
    public enum MapProvider
    {
        NONE,
        YANDEX,
        YANDEX_PUBLIC,
        OSM,
        CUSTOM,
        DOUBLE_GIS,
        GOOGLE,
        YANDEX_SATELLITE,
        GOOGLE_SATELLITE,
        DOUBLE_GIS_VECTOR
    }

    private static MapSettings instance;
    private final TileLoader store;
    private boolean enabled;
    private boolean visible;

    public MapSettings()
    {
        this.store = new TileLoader();
    }

    /**
     * Creates the shared instance lazily on first call. The constructor stays public, so other
     * instances can still be created directly.
     */
    public static MapSettings getInstance()
    {
        if(MapSettings.instance == null)
        {
            MapSettings.instance = new MapSettings();
        }
        return MapSettings.instance;
    }

    /**
     * The stored index is clamped into the enum range, so -3 gives NONE and any index past the end
     * gives DOUBLE_GIS_VECTOR. Reordering or inserting constants changes which provider a stored
     * index maps to.
     */
    public MapProvider getMapProvider()
    {
        int index = MapPreferences.getProviderIndex();

        if(index < 0)
        {
            index = 0;
        }

        if(index > MapProvider.values().length - 1)
        {
            index = MapProvider.values().length - 1;
        }

        try
        {
            return MapProvider.values()[index];
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            ErrorReporter.getInstance().report(e);
            return MapProvider.NONE;
        }
    }

    public String getMapKey(){

       return MapPreferences.getKey();
    }

    public ITileSource getPrimaryTileSource()
    {
        return PrimaryTileSource.getSource();
    }

    public ITileSource getSecondaryTileSource()
    {
        return SecondaryTileSource.getSource();
    }

    /**
     * A stored zoom of 0 counts as unset and yields 16. Any other value goes through clampZoom.
     */
    public int getDefaultZoom()
    {
        int zoom = MapPreferences.getZoom();

        if(zoom != 0)
        {
            return clampZoom(zoom);
        }

        return 16;
    }

    private int clampZoom(int zoom)
    {
        if(isZoomLimited())
        {
            // Example: with getMinZoom() 10 and getMaxZoom() 18, zoom 20 returns 18, zoom 5
            // returns 10 and 14 is kept.
            int maxValue = getMaxZoom();
            int minValue = getMinZoom();

            if(zoom > maxValue)
            {
                return maxValue;
            }

            if(zoom < minValue)
            {
                return minValue;
            }
        }

        return zoom;
    }

    public MapGeoPosition getPosition()
    {
        MapGeoPosition position = new MapGeoPosition();
        position.setLongitude(this.getLongitude());
        position.setLatitude(this.getLatitude());
        return position;
    }

    /**
     * Keeps the map's position as the map moves; getPosition reads it back.
     */
    public void setPosition(MapGeoPosition position)
    {
        MapPreferences.setPosition(position.getLatitude(), position.getLongitude());
    }

    /**
     * Null text yields 0 silently; unparsable text yields 0 and is reported. So 0 is also a
     * legitimate stored latitude.
     */
    public double getLatitude()
    {
        String value = MapPreferences.getLatitudeString();
        double latitude = 0;

        if(value != null)
        {
            try
            {
                latitude = Double.parseDouble(value);
            }
            catch (NullPointerException | NumberFormatException e)
            {
                ErrorReporter.getInstance().report(e);
            }
        }

        return latitude;
    }

    /**
     * Same rules as getLatitude: null gives 0 silently, and unparsable text gives 0 and is
     * reported.
     */
    public double getLongitude()
    {
        String value = MapPreferences.getLongitudeString();
        double longitude = 0;

        if(value != null)
        {
            try
            {
                longitude = Double.parseDouble(value);
            }
            catch (NullPointerException | NumberFormatException e)
            {
                ErrorReporter.getInstance().report(e);
            }
        }

        return longitude;
    }

    public int getMinZoom()
    {
        return MapPreferences.getMinZoom();
    }

    public int getMaxZoom()
    {
        return MapPreferences.getMaxZoom();
    }

    public int getZoomStep()
    {
        return MapPreferences.getZoomStep();
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    /**
     * Reloads tiles for the order that is not yet created, using the configured zoom step.
     * TileLoader's result is returned unchanged.
     */
    public boolean refresh(boolean redraw)
    {
        return this.store.load(
            OrderController.getInstance().getUncreatedOrder(),
            redraw,
            this.getZoomStep()
        );
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public boolean isCustomProviderAllowed()
    {
        return MapPreferences.isCustomProviderAllowed();
    }

    public void setVisible(boolean value)
    {
        this.visible = value;
    }

    public void setEnabled(boolean value)
    {
        this.enabled = value;
    }

    public boolean isZoomLimited()
    {
        return MapPreferences.isZoomLimited();
    }

    /**
     * The radius (km) around the map's start position in which the taxi service takes orders;
     * 0 when the service sets none.
     */
    public int getRadiusKm()
    {
        return MapPreferences.getRadiusKm();
    }


    /**
     * Whether order addresses are drawn as inside the service radius: always when the service
     * sets no radius; else whether the departure lies within getRadiusKm of the map's start
     * position. Without a departure with coordinates, defaultValue decides.
     */
    public boolean isRadiusVisible(boolean defaultValue)
    {
        int radiusKm = getRadiusKm();
        if(radiusKm <= 0)
        {
            return true;
        }
        AddressBeforeCreating departure = OrderController.getInstance().getDepartureAddress();
        if(departure == null || !departure.withCoordinates())
        {
            return defaultValue;
        }
        float[] distance = new float[1];
        Location.distanceBetween(getLatitude(), getLongitude(), departure.getLatitude(), departure.getLongitude(), distance);
        return distance[0] <= radiusKm * 1000.0F;
    }


    /**
     * How far, in metres, the departure may be from the user's position; 0 for no limit.
     */
    public double getAllowedDistance()
    {
        return PreferenceStorage.getLong("map_allowed_distance", 0L);
    }

    /**
     * How old, in seconds, the device's fix may be to count as the user's position; 120 unless set.
     */
    public long getLocationTimeoutSeconds()
    {
        return PreferenceStorage.getLong("map_location_timeout", 120L);
    }

    /**
     * Whether the map provider's API key was handed to its SDK in this process (the Yandex MapKit
     * key may be set only once).
     */
    private boolean apiKeySet;

    public boolean isApiKeySet()
    {
        return this.apiKeySet;
    }

    public void setApiKeySet(boolean value)
    {
        this.apiKeySet = value;
    }
}
