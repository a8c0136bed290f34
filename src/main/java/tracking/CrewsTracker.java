package tracking;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import crews.CrewsManager;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;

/**
 * Follows the crews around the client while the crew screen is open: every 10 seconds it has
 * CrewsManager load them again and hands the list on.
 */
public class CrewsTracker {

    static final long PERIOD_SECONDS = 10L;

    private static CrewsTracker instance;
    private boolean crewsLoaded;

    public static synchronized CrewsTracker getInstance() {
        if (instance == null) {
            instance = new CrewsTracker();
        }
        return instance;
    }

    /**
     * Tracking needs a first crew list, loaded by the screen or by CrewsManager itself.
     */
    public synchronized boolean isAvailable() {
        return crewsLoaded || CrewsManager.getInstance().isLoaded();
    }

    public synchronized void setCrewsLoaded(boolean loaded) {
        this.crewsLoaded = loaded;
    }

    /**
     * The crew list now and every PERIOD_SECONDS after.
     */
    public Observable<List<CrewInfo>> getCrewsUpdates() {
        return Observable.interval(0L, PERIOD_SECONDS, TimeUnit.SECONDS)
                .map(tick -> {
                    CrewsManager.getInstance().load();
                    return CrewsManager.getInstance().getCrews();
                });
    }

    /**
     * Only the newest list counts when the screen is slower than the updates.
     */
    public BackpressureStrategy getFlowMode() {
        return BackpressureStrategy.LATEST;
    }
}
