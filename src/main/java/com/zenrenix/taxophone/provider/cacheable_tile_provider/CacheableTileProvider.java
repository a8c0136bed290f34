package com.zenrenix.taxophone.provider.cacheable_tile_provider;

import org.osmdroid.config.Configuration;

import java.io.File;

import io.reactivex.Completable;

/**
 * The map tiles kept on the device so the map draws without loading them again.
 */
public class CacheableTileProvider {

    /**
     * Deletes every kept tile; the map loads them again as it needs them.
     */
    public static Completable clearCache() {
        return Completable.fromAction(() -> deleteContents(Configuration.getInstance().getOsmdroidTileCache()));
    }

    private static void deleteContents(File directory) {
        File[] files = directory != null ? directory.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
