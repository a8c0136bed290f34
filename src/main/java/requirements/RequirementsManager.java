package requirements;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import crewtypes.CrewTypeManager;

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

    /**
     * The requirement lists the client edited, per crew type id (0 for no type).
     */
    private final Map<Integer, List<Requirement>> savedRequirements = new HashMap<>();
    /**
     * Requirements held back from a crew type's list, per crew type id.
     */
    private final Map<Integer, List<Requirement>> deferredRequirements = new HashMap<>();

    private static int keyOf(CrewType type) {
        return type != null && type.getCrewTypeId() != null ? type.getCrewTypeId() : 0;
    }

    /**
     * Keeps the client's edited list for the crew type. Rows that are not requirements (the
     * comment and other-phone rows of the list) are not kept.
     */
    public synchronized void saveRequirements(CrewType type, List<Requirement> edited) {
        List<Requirement> kept = new ArrayList<>();
        if (edited != null) {
            for (Requirement requirement : edited) {
                if (requirement != null && requirement.isRequirement()) {
                    kept.add(requirement);
                }
            }
        }
        savedRequirements.put(keyOf(type), kept);
    }

    /**
     * The edited list kept for the crew type, optionally only the selected ones and optionally
     * without applications; empty when none was kept.
     */
    public synchronized List<Requirement> getSavedRequirements(CrewType type, boolean selectedOnly,
            boolean requirementsOnly) {
        List<Requirement> result = new ArrayList<>();
        List<Requirement> saved = savedRequirements.get(keyOf(type));
        if (saved != null) {
            for (Requirement requirement : saved) {
                if (selectedOnly && !requirement.isSelected()) {
                    continue;
                }
                if (requirementsOnly && requirement.isApplication()) {
                    continue;
                }
                result.add(requirement);
            }
        }
        return result;
    }

    /**
     * Puts the edited requirement into the crew type's kept list, in place of the one with its
     * id, or at the end.
     */
    public synchronized void updateRequirement(CrewType type, Requirement requirement) {
        if (requirement == null || !requirement.isRequirement()) {
            return;
        }
        List<Requirement> saved = savedRequirements.get(keyOf(type));
        if (saved == null) {
            saved = new ArrayList<>();
            savedRequirements.put(keyOf(type), saved);
        }
        int index = saved.indexOf(requirement);
        if (index >= 0) {
            saved.set(index, requirement);
        } else {
            saved.add(requirement);
        }
    }

    /**
     * Keeps the requirements held back from the crew type's list.
     */
    public synchronized void saveDeferredRequirements(CrewType type, List<Requirement> deferred) {
        deferredRequirements.put(keyOf(type), deferred != null ? new ArrayList<>(deferred) : new ArrayList<>());
    }

    /**
     * Orders requirements as the service offers them; ones it does not offer go last, by id.
     */
    public Comparator<Requirement> getRequirementsComparator() {
        return (first, second) -> {
            int firstIndex;
            int secondIndex;
            synchronized (RequirementsManager.this) {
                firstIndex = requirements.indexOf(first);
                secondIndex = requirements.indexOf(second);
            }
            if (firstIndex < 0) firstIndex = Integer.MAX_VALUE;
            if (secondIndex < 0) secondIndex = Integer.MAX_VALUE;
            if (firstIndex != secondIndex) {
                return Integer.compare(firstIndex, secondIndex);
            }
            return Integer.compare(first.getRequirementId(), second.getRequirementId());
        };
    }

    /**
     * The crew type whose requirements the order screen edits; null for none.
     */
    private CrewType crewType;

    public synchronized void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    /**
     * Sets the crew type back to the one with the given crew group id (null when it is not
     * offered).
     */
    public synchronized void resetCrewType(int crewGroupId) {
        this.crewType = CrewTypeManager.getInstance().getCrewType(crewGroupId);
    }

    /**
     * The picks of the order being composed start over: the offered requirements are unselected
     * and the held-back ones dropped. The lists kept per crew type stay.
     */
    public synchronized void reset() {
        for (Requirement requirement : requirements) {
            requirement.setSelected(false);
        }
        deferredRequirements.clear();
    }

    /**
     * The order's crew type changed from previous to current: the editor works on the current
     * one, and the requirements kept selected for it (that it offers) are selected again.
     */
    public synchronized void onCrewTypeChanged(CrewType previous, CrewType current) {
        this.crewType = current;
        List<Integer> keptIds = new ArrayList<>();
        List<Requirement> kept = savedRequirements.get(keyOf(current));
        if (kept != null) {
            for (Requirement requirement : kept) {
                if (requirement.isSelected()) {
                    keptIds.add(requirement.getRequirementId());
                }
            }
        }
        Integer currentId = current != null ? current.getCrewTypeId() : null;
        for (Requirement requirement : requirements) {
            boolean offered = currentId == null || requirement.isForCrewType(currentId);
            requirement.setSelected(offered && keptIds.contains(requirement.getRequirementId()));
        }
    }

    /** The crew type's requirement that carries the tip for the driver; null when it has none. */
    public synchronized Requirement getTipsRequirement(CrewType type) {
        for (Requirement requirement : getRequirementsForType(type, false, false)) {
            if (requirement.isTips()) {
                return requirement;
            }
        }
        return null;
    }
}
