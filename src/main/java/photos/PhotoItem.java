package photos;

/**
 * A photo picked for the trip's feedback: the file the client chose and the copy prepared for
 * sending.
 */
public class PhotoItem {
    private final String originalPath;
    private final String selectedPath;

    public PhotoItem(String originalPath, String selectedPath) {
        this.originalPath = originalPath;
        this.selectedPath = selectedPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getSelectedPath() {
        return selectedPath;
    }
}
