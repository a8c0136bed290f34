package mapdata;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * The tile source the OSM map draws from: the stored custom tile server when custom providers
 * are allowed and an address is stored, else osmdroid's default (Mapnik) source.
 */
public abstract class PrimaryTileSource {
    static final String NAME = "TaxophonePrimary";
    static final int MIN_ZOOM = 0;
    static final int MAX_ZOOM = 19;
    static final int TILE_SIZE = 256;
    static final String EXTENSION = ".png";

    public static ITileSource getSource() {
        String url = MapPreferences.getPrimaryTileUrl();
        if (MapPreferences.isCustomProviderAllowed() && url != null && !url.isEmpty()) {
            return new XYTileSource(NAME, MIN_ZOOM, MAX_ZOOM, TILE_SIZE, EXTENSION, new String[]{url});
        }
        return TileSourceFactory.DEFAULT_TILE_SOURCE;
    }
}
