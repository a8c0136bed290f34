package cache;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Crews seen by id during this launch, so a crew's card can be shown without loading it again.
 * Cleared when the taxi service changes.
 */
public class CrewCache {

    private static final Map<Integer, CrewInfo> CREWS = new HashMap<>();

    public static synchronized void put(int crewId, CrewInfo crew) {
        CREWS.put(crewId, crew);
    }

    public static synchronized CrewInfo get(int crewId) {
        return CREWS.get(crewId);
    }

    public static synchronized void clear() {
        CREWS.clear();
    }
}
