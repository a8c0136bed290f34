package history;

import android.location.Location;

/**
 * Keeps the order history state that the history screens and the map share.
 */
public class HistoryProvider {

    private static HistoryProvider instance;

    // The last location the driver sent in the chat, shown on the map
    private Location driverLocation;

    public static synchronized HistoryProvider getInstance() {
        if (instance == null) {
            instance = new HistoryProvider();
        }
        return instance;
    }

    /**
     * Keeps a copy of the driver's location for the map to show.
     */
    public void saveDriverLocation(Location location) {
        driverLocation = location != null ? new Location(location) : null;
    }

    public Location getDriverLocation() {
        return driverLocation;
    }
}
