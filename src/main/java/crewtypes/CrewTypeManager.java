package crewtypes;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import java.util.ArrayList;
import java.util.List;

import features.FeatureFlags;

/**
 * The crew types (car classes, tariffs) the taxi service offers and the one chosen for the order
 * being composed.
 */
public class CrewTypeManager {
    private static CrewTypeManager instance;

    private ListCrewTypes crewTypes;
    private CrewType selectedCrewType;

    public static synchronized CrewTypeManager getInstance() {
        if (instance == null) {
            instance = new CrewTypeManager();
        }
        return instance;
    }

    /**
     * Replaces the offered crew types, as loaded from the server. A selected type that is no
     * longer offered is dropped.
     */
    public synchronized void setCrewTypes(ListCrewTypes loaded) {
        crewTypes = loaded;
        if (selectedCrewType != null && getCrewType(idOf(selectedCrewType)) == null) {
            selectedCrewType = null;
        }
    }

    /**
     * Null until the crew types are loaded.
     */
    public synchronized ListCrewTypes getCrewTypes() {
        return crewTypes;
    }

    private List<CrewType> list() {
        List<CrewType> result = new ArrayList<>();
        if (crewTypes != null && crewTypes.getCrewTypes() != null) {
            for (CrewType type : crewTypes.getCrewTypes()) {
                if (type != null) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    private static int idOf(CrewType type) {
        Integer id = type.getCrewTypeId();
        return id != null ? id : -1;
    }

    /**
     * Null when no offered crew type has the id.
     */
    public synchronized CrewType getCrewType(int crewTypeId) {
        for (CrewType type : list()) {
            if (idOf(type) == crewTypeId) {
                return type;
            }
        }
        return null;
    }

    /**
     * The ids of the offered crew types, in a new list the caller may change.
     */
    public synchronized List<Integer> getCrewTypeIds() {
        List<Integer> ids = new ArrayList<>();
        for (CrewType type : list()) {
            if (type.getCrewTypeId() != null) {
                ids.add(type.getCrewTypeId());
            }
        }
        return ids;
    }

    /**
     * The selected type when it is among the candidates, else the first candidate. Null
     * candidates means all offered types. Null when there is none.
     */
    public synchronized CrewType getDefaultCrewType(List<CrewType> candidates) {
        List<CrewType> types = candidates != null ? candidates : list();
        if (selectedCrewType != null) {
            for (CrewType type : types) {
                if (type != null && idOf(type) == idOf(selectedCrewType)) {
                    return type;
                }
            }
        }
        for (CrewType type : types) {
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    public synchronized CrewType getSelectedCrewType() {
        return selectedCrewType;
    }

    public synchronized void setSelectedCrewType(CrewType type) {
        selectedCrewType = type;
    }

    /**
     * With one crew type or none there is nothing to switch to.
     */
    public synchronized boolean isCrewTypeLocked() {
        return list().size() <= 1;
    }

    /**
     * Delivery and bus crew types take no entrance.
     */
    public synchronized boolean isEntranceDisabled() {
        return selectedCrewType != null && (selectedCrewType.isDeliveryType() || selectedCrewType.isBusType());
    }

    /**
     * The taxi service offers special transport.
     */
    public synchronized boolean isJaldaToEnabled() {
        for (CrewType type : list()) {
            if (type.isJaldaTo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selected crew type (special transport) takes only the departure address.
     */
    public synchronized boolean isSingleAddressType() {
        return selectedCrewType != null && selectedCrewType.isJaldaTo();
    }

    /**
     * The taxi service takes only one address per order.
     */
    public boolean isSingleAddressMode() {
        return FeatureFlags.getAddressLimit() <= 1;
    }
}
