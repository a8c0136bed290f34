package tb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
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

    /** Largest photo file (bytes) sent as it is; larger ones are scaled down first. */
    private static final double MAX_FILE_SIZE = 1024 * 1024;
    /** The longer side (pixels) a scaled-down photo keeps at most. */
    private static final int MAX_SIDE = 1600;

    /**
     * Paths of the photos picked for the feedback, in the order they were picked, and the files
     * they were picked from (same positions).
     */
    private ArrayList<String> selectedImages = new ArrayList<>();
    private ArrayList<String> originalImages = new ArrayList<>();

    public synchronized ArrayList<String> getSelectedImages() {
        return new ArrayList<>(selectedImages);
    }

    /** Restores the picked photos; they stand for their own originals. */
    public synchronized void setSelectedImages(ArrayList<String> images) {
        selectedImages = images != null ? new ArrayList<>(images) : new ArrayList<>();
        originalImages = new ArrayList<>(selectedImages);
    }

    public synchronized ArrayList<String> getOriginalImages() {
        return new ArrayList<>(originalImages);
    }

    /** Adds a picked photo: the file chosen and the copy to send. */
    public synchronized void addImage(String originalPath, String selectedPath) {
        originalImages.add(originalPath);
        selectedImages.add(selectedPath);
    }

    /** Drops the picked photo at the position; a position out of range changes nothing. */
    public synchronized void removeImage(int index) {
        if (index >= 0 && index < selectedImages.size()) {
            selectedImages.remove(index);
            originalImages.remove(index);
        }
    }

    public synchronized void clear() {
        selectedImages.clear();
        originalImages.clear();
    }

    public double getMaxFileSize() {
        return MAX_FILE_SIZE;
    }

    /** The file's length in bytes; 0 for a missing file. */
    public long getFileSize(String path) {
        return path != null ? new File(path).length() : 0L;
    }

    public Bitmap decodeBitmap(String path) {
        return loadBitmap(path);
    }

    /** The photo decoded at a power-of-two scale that brings its longer side under MAX_SIDE. */
    public Bitmap decodeScaledBitmap(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The photo as base64 JPEG text. */
    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
