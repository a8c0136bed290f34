package tb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the crew photos the app saved as files (driver, car, driver's id), by their file path,
 * and keeps the paths of the photos the client picked for the trip's feedback.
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

    /** Paths of the photos picked for the feedback, in the order they were picked. */
    private ArrayList<String> selectedImages = new ArrayList<>();

    public synchronized ArrayList<String> getSelectedImages() {
        return new ArrayList<>(selectedImages);
    }

    public synchronized void setSelectedImages(ArrayList<String> images) {
        selectedImages = images != null ? new ArrayList<>(images) : new ArrayList<>();
    }
}
