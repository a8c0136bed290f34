package com.yandex.runtime.image;

import android.graphics.Bitmap;

/**
 * Stand-in for Yandex MapKit's {@code ImageProvider} (not served by Maven Central): an image for a
 * placemark with the id MapKit would cache it under.
 */
public class ImageProvider {
    private final Bitmap image;
    private final String id;
    private final boolean cacheable;

    private ImageProvider(Bitmap image, boolean cacheable, String id) {
        this.image = image;
        this.cacheable = cacheable;
        this.id = id;
    }

    /**
     * Cacheable, under an id of its own.
     */
    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap, true, "bitmap_" + System.identityHashCode(bitmap));
    }

    public static ImageProvider fromBitmap(Bitmap bitmap, boolean cacheable, String id) {
        return new ImageProvider(bitmap, cacheable, id);
    }

    public Bitmap getImage() {
        return image;
    }

    public String getId() {
        return id;
    }

    public boolean isCacheable() {
        return cacheable;
    }
}
