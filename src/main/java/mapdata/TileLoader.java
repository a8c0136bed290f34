package mapdata;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.TileSystem;
import org.osmdroid.util.TileSystemWebMercator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.map.MapSettings;

/**
 * Works out which map tiles the order's addresses need: the tiles around the addresses at the
 * zoom that fits them on the screen, and at the levels one zoom step out and in. The set is kept,
 * so a later load can tell whether the tiles to show have changed.
 */
public class TileLoader {
    /** Extra tiles kept on each side of the addresses. */
    private static final int MARGIN_TILES = 1;
    /** A level wider than this many tiles on a side is skipped. */
    private static final int MAX_TILES_PER_SIDE = 64;

    private final TileSystem tileSystem = new TileSystemWebMercator();
    private Set<Long> tiles = new HashSet<>();

    /**
     * Recomputes the tiles for the order's addresses that have coordinates. Returns true when
     * there are tiles to show and they differ from the last load, or when redraw asks for them
     * again. An order without located addresses clears the set and returns false.
     */
    public synchronized boolean load(UncreatedOrder order, boolean redraw, int zoomStep) {
        BoundingBox box = getAddressesBox(order);
        if (box == null) {
            tiles = new HashSet<>();
            return false;
        }

        int zoom = getFittingZoom(box);
        Set<Long> loaded = new HashSet<>();
        int step = Math.max(zoomStep, 0);
        for (int level = zoom - step; level <= zoom + step; level += Math.max(step, 1)) {
            if (level >= PrimaryTileSource.MIN_ZOOM && level <= PrimaryTileSource.MAX_ZOOM) {
                addTiles(loaded, box, level);
            }
        }

        boolean changed = !loaded.equals(tiles);
        tiles = loaded;
        return !loaded.isEmpty() && (changed || redraw);
    }

    /**
     * The box around the addresses with both coordinates set, or null when there is none.
     */
    private static BoundingBox getAddressesBox(UncreatedOrder order) {
        if (order == null || order.getAddresses() == null) {
            return null;
        }
        List<AddressBeforeCreating> addresses = order.getAddresses();
        double north = -90, south = 90, east = -180, west = 180;
        boolean found = false;
        for (AddressBeforeCreating address : addresses) {
            if (address == null || address.getLatitude() == 0.0 || address.getLongitude() == 0.0) {
                continue;
            }
            north = Math.max(north, address.getLatitude());
            south = Math.min(south, address.getLatitude());
            east = Math.max(east, address.getLongitude());
            west = Math.min(west, address.getLongitude());
            found = true;
        }
        return found ? new BoundingBox(north, east, south, west) : null;
    }

    /**
     * A single point takes the map's default zoom; a wider box the zoom that fits it on the
     * screen.
     */
    private int getFittingZoom(BoundingBox box) {
        int zoom;
        if (box.getLatitudeSpan() == 0 && box.getLongitudeSpan() == 0) {
            zoom = MapSettings.getInstance().getDefaultZoom();
        } else {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            int width = Math.max(metrics.widthPixels, TileSystem.getTileSize());
            int height = Math.max(metrics.heightPixels, TileSystem.getTileSize());
            zoom = (int) Math.floor(tileSystem.getBoundingBoxZoom(box, width, height));
        }
        return Math.max(PrimaryTileSource.MIN_ZOOM, Math.min(PrimaryTileSource.MAX_ZOOM, zoom));
    }

    private void addTiles(Set<Long> target, BoundingBox box, int zoom) {
        int maxTile = (1 << zoom) - 1;
        int left = Math.max(0, tileSystem.getTileXFromLongitude(box.getLonWest(), zoom) - MARGIN_TILES);
        int right = Math.min(maxTile, tileSystem.getTileXFromLongitude(box.getLonEast(), zoom) + MARGIN_TILES);
        int top = Math.max(0, tileSystem.getTileYFromLatitude(box.getLatNorth(), zoom) - MARGIN_TILES);
        int bottom = Math.min(maxTile, tileSystem.getTileYFromLatitude(box.getLatSouth(), zoom) + MARGIN_TILES);
        if (right - left >= MAX_TILES_PER_SIDE || bottom - top >= MAX_TILES_PER_SIDE) {
            return;
        }
        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) {
                target.add(MapTileIndex.getTileIndex(zoom, x, y));
            }
        }
    }
}
