package search;

/**
 * Whether the user is typing an address search right now. While a search is on, the map is not
 * moved to the user's position behind the search list.
 */
public class AddressSearchState {

    private static AddressSearchState instance;

    private boolean searchActive;

    public static synchronized AddressSearchState getInstance() {
        if (instance == null) {
            instance = new AddressSearchState();
        }
        return instance;
    }

    public synchronized boolean isSearchActive() {
        return searchActive;
    }

    public synchronized void setSearchActive(boolean searchActive) {
        this.searchActive = searchActive;
    }
}
