package history;

import android.location.Location;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import io.reactivex.Completable;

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


    // The history order the client opened; the map shows its addresses and track
    private OrdersHistoryItem selectedItem;

    /**
     * Keeps the history order the client opened, for the map and the detail screens.
     */
    public void saveItem(OrdersHistoryItem item) {
        selectedItem = item;
    }

    public OrdersHistoryItem getSelectedItem() {
        return selectedItem;
    }


    /**
     * Forgets the kept driver position and the history item picked; runs when subscribed.
     */
    public Completable clearHistory() {
        return Completable.fromAction(() -> {
            driverLocation = null;
            selectedItem = null;
        });
    }
}
