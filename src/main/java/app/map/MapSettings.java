package app.map;

import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.order.OrderController;

import reporting.ErrorReporter;

import mapdata.MapPreferences;
import mapdata.PrimaryTileSource;
import mapdata.SecondaryTileSource;
import mapdata.TileLoader;

import org.osmdroid.tileprovider.tilesource.ITileSource;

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
        // getMinZoom() acts as the upper bound and getMaxZoom() as the lower bound here
        if(isZoomLimited())
        {
            // Example: with getMinZoom() 18 and getMaxZoom() 10, zoom 20 returns 18, zoom 5
            // returns 10 and 14 is kept.
            int maxValue = getMinZoom();
            int minValue = getMaxZoom();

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
}
