package mapsearch;

/**
 * Whether the address search on the map is open: set when the client opens it from the order
 * screen, so the map screen starts in search mode.
 */
public class MapSearchState {
    private static MapSearchState instance;

    private boolean searchOpened;

    public static synchronized MapSearchState getInstance() {
        if (instance == null) {
            instance = new MapSearchState();
        }
        return instance;
    }

    public synchronized void setSearchOpened(boolean searchOpened) {
        this.searchOpened = searchOpened;
    }

}
