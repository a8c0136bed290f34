package va;

import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the key points of the assigned crew's track gathered so far, for the views that draw it.
 */
public class CrewTrackStorage {

    private static CrewTrackStorage instance;

    private List<KeyPoint> crewKeyPoints = Collections.emptyList();

    private CrewTrackStorage() {
    }

    public static synchronized CrewTrackStorage getInstance() {
        if (instance == null) {
            instance = new CrewTrackStorage();
        }
        return instance;
    }

    /**
     * Stores a snapshot, so later changes to the passed collection are not seen. Null clears the
     * track.
     */
    public synchronized void saveCrewKeyPoints(Collection<KeyPoint> keyPoints) {
        crewKeyPoints = keyPoints != null
                ? Collections.unmodifiableList(new ArrayList<>(keyPoints))
                : Collections.<KeyPoint>emptyList();
    }

    /**
     * Read-only, never null.
     */
    public synchronized List<KeyPoint> getCrewKeyPoints() {
        return crewKeyPoints;
    }
}
