package requirements;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The requirements and applications the taxi service offers, and which of them the client picked
 * for the order being composed.
 */
public class RequirementsManager {
    private static RequirementsManager instance;

    private final List<Requirement> requirements = new ArrayList<>();

    public static synchronized RequirementsManager getInstance() {
        if (instance == null) {
            instance = new RequirementsManager();
        }
        return instance;
    }

    /**
     * Replaces the offered requirements, as loaded from the server.
     */
    public synchronized void setRequirements(List<Requirement> loaded) {
        requirements.clear();
        if (loaded != null) {
            for (Requirement requirement : loaded) {
                if (requirement != null) {
                    requirements.add(requirement);
                }
            }
        }
    }

    /**
     * All offered requirements, or only the selected ones.
     */
    public synchronized List<Requirement> getRequirements(Boolean selectedOnly) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (!Boolean.TRUE.equals(selectedOnly) || requirement.isSelected()) {
                result.add(requirement);
            }
        }
        return result;
    }

    public synchronized boolean hasRequirements() {
        return !requirements.isEmpty();
    }

    /**
     * The requirements that apply to the crew type (a null type: to any), optionally only the
     * selected ones and optionally without applications.
     */
    public synchronized List<Requirement> getRequirementsForType(CrewType type, boolean selectedOnly,
            boolean requirementsOnly) {
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (type != null && type.getCrewTypeId() != null && !requirement.isForCrewType(type.getCrewTypeId())) {
                continue;
            }
            if (selectedOnly && !requirement.isSelected()) {
                continue;
            }
            if (requirementsOnly && requirement.isApplication()) {
                continue;
            }
            result.add(requirement);
        }
        return result;
    }

    /**
     * The selected requirements and applications for the crew type.
     */
    public List<Requirement> getSelectedRequirements(CrewType type) {
        return getRequirementsForType(type, true, false);
    }

    /**
     * Selects exactly the offered requirements whose ids are in the list; a null list selects
     * none.
     */
    public synchronized void setSelectedRequirements(List<Requirement> selected) {
        List<Integer> ids = new ArrayList<>();
        if (selected != null) {
            for (Requirement requirement : selected) {
                if (requirement != null) {
                    ids.add(requirement.getRequirementId());
                }
            }
        }
        for (Requirement requirement : requirements) {
            requirement.setSelected(ids.contains(requirement.getRequirementId()));
        }
    }

    public synchronized List<Requirement> getAll() {
        return Collections.unmodifiableList(new ArrayList<>(requirements));
    }
}
