package tb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Reads the crew photos the app saved as files (driver, car, driver's id), by their file path.
 */
public class PhotoFileStorage {

    private static PhotoFileStorage instance;

    public static synchronized PhotoFileStorage getInstance() {
        if (instance == null) {
            instance = new PhotoFileStorage();
        }
        return instance;
    }

    /**
     * The photo at the path, or null when there is no such readable image.
     */
    public Bitmap loadBitmap(String path) {
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
