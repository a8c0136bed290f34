package roadevents;

import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The road events last loaded around the user, kept for the map's markers and the event dialog.
 */
public class RoadEventsManager {

    private static RoadEventsManager instance;
    private final List<RoadEvent> events = new ArrayList<>();

    public static synchronized RoadEventsManager getInstance() {
        if (instance == null) {
            instance = new RoadEventsManager();
        }
        return instance;
    }

    /**
     * A copy of the loaded events; empty before the first load.
     */
    public synchronized List<RoadEvent> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized void setEvents(List<RoadEvent> loaded) {
        events.clear();
        if (loaded != null) {
            events.addAll(loaded);
        }
    }
}
