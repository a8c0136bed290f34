package va;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import java.util.ArrayList;
import java.util.List;

import crewtypes.CrewTypeManager;

/**
 * The crew types offered in the current city, as the crew list shows them.
 */
public class CrewListStorage {

    private static CrewListStorage instance;

    public static synchronized CrewListStorage getInstance() {
        if (instance == null) {
            instance = new CrewListStorage();
        }
        return instance;
    }

    /**
     * The loaded crew types; empty before they are loaded.
     */
    public List<CrewType> getCrewTypeList() {
        ListCrewTypes types = CrewTypeManager.getInstance().getCrewTypes();
        if (types == null || types.getCrewTypes() == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(types.getCrewTypes());
    }
}
