package mapdata;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * The fallback tile source, used when the primary one fails: the stored secondary tile server
 * when an address is stored, else osmdroid's default (Mapnik) source.
 */
public abstract class SecondaryTileSource {
    private static final String NAME = "TaxophoneSecondary";

    public static ITileSource getSource() {
        String url = MapPreferences.getSecondaryTileUrl();
        if (url != null && !url.isEmpty()) {
            return new XYTileSource(NAME, PrimaryTileSource.MIN_ZOOM, PrimaryTileSource.MAX_ZOOM,
                    PrimaryTileSource.TILE_SIZE, PrimaryTileSource.EXTENSION, new String[]{url});
        }
        return TileSourceFactory.DEFAULT_TILE_SOURCE;
    }
}
