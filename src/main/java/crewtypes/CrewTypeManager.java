package crewtypes;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import java.util.ArrayList;
import java.util.List;

import features.FeatureFlags;
import app.order.OrderController;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import android.util.Pair;
import io.reactivex.Observable;
import java.util.concurrent.TimeUnit;
import modes.AppModeManager;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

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

    /**
     * The selected crew type takes only addresses picked from the search, and the order being
     * composed still holds one without coordinates.
     */
    public synchronized boolean isUsingStrictAddresses() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        return selectedCrewType != null && selectedCrewType.isStrictAddresses()
                && order != null && !order.isAllAddressesRecognized();
    }

    /**
     * The selected crew type runs a route (bus or delivery) and the order being composed has no
     * destination yet, so the form has to ask for it first.
     */
    public synchronized boolean needToAskAddresses() {
        if (selectedCrewType == null || !(selectedCrewType.isBusType() || selectedCrewType.isDeliveryType())) {
            return false;
        }
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        AddressBeforeCreating destination = order != null ? order.getDestinationAddress() : null;
        return destination == null || destination.isEmptyAddress();
    }

    /**
     * The selected crew type needs both the departure and the destination.
     */
    public synchronized boolean isAddressesRequired() {
        return selectedCrewType != null && selectedCrewType.isAddressesRequired();
    }


    /**
     * Forgets the selected crew type, so the next order starts from the default one.
     */
    public synchronized void reset() {
        selectedCrewType = null;
    }

    /**
     * Whether any offered crew type is a delivery one.
     */
    public synchronized boolean hasDeliveryTypes() {
        for (CrewType type : list()) {
            if (type.isDeliveryType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The crew type of the order being tracked, else the selected one; null when neither is known.
     */
    private CrewType getRouteCrewType() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            CrewType type = getCrewType(order.getCrewGroupId());
            if (type != null) {
                return type;
            }
        }
        return selectedCrewType;
    }

    /**
     * Delivery orders get no order route on the map: the crew drives its own round of drop-offs.
     */
    public synchronized boolean isRouteExempt() {
        CrewType type = getRouteCrewType();
        return type != null && type.isDeliveryType();
    }

    /**
     * Nor do special transport (JaldaTo) orders, whose crew serves the pooled orders of a bundle.
     */
    public synchronized boolean isRouteExemptPool() {
        CrewType type = getRouteCrewType();
        return type != null && type.isJaldaTo();
    }

    /**
     * Nor do route transport (bus) rides: the bus line is drawn as a transport route instead.
     */
    public synchronized boolean isRouteExemptBus() {
        CrewType type = getRouteCrewType();
        return type != null && type.isBusType();
    }

    private boolean nearbyTabSelected;

    /**
     * A route transport group (a bus crew type) is selected: the map shows its buses and routes
     * instead of taxis.
     */
    public synchronized boolean isGroupSelected() {
        return selectedCrewType != null && selectedCrewType.isBusType();
    }

    /**
     * Special transport (JaldaTo) orders show their bundle's work address on the map, not the
     * order's addresses.
     */
    public synchronized boolean areAddressesHidden() {
        return selectedCrewType != null && selectedCrewType.isJaldaTo();
    }

    /**
     * Partner crew types take their addresses from the partner, so none is picked on the map.
     */
    public synchronized boolean isAddressSelectionDisabled() {
        return selectedCrewType != null && selectedCrewType.isPartnerType();
    }

    /**
     * The "nearby" tab was picked: the map frames the crews around once, then clears the flag.
     */
    public synchronized boolean isNearbyTabSelected() {
        return nearbyTabSelected;
    }

    public synchronized void setNearbyTabSelected(boolean nearbyTabSelected) {
        this.nearbyTabSelected = nearbyTabSelected;
    }

    /**
     * The crew type chosen in the menu and waiting to become the selected one.
     */
    private CrewType pendingType;
    /**
     * The pre-screen map shows the crews around the departure.
     */
    private boolean preScreenCrewsShown;

    /**
     * The taxi service (its key) whose crew types are held or being loaded; null once the cache
     * is cleared.
     */
    private String vtmKey;

    /**
     * Forgets whose crew types are held: they stay on the form until the next service selected
     * (MainActivity.onVtmInfoLoaded) has its own loaded again, by its key, even the same one.
     */
    public synchronized void clearCache() {
        vtmKey = null;
    }

    /**
     * Takes the crew types as the service's from now on; false when they were another service's
     * (or the cache was cleared), so the service's are to be loaded.
     */
    public synchronized boolean cacheFor(String key) {
        boolean cached = key != null && key.equals(vtmKey);
        vtmKey = key;
        return cached;
    }

    /**
     * The crew types are to be loaded again: the ones held are dropped until then.
     */
    public synchronized void setNeedsReload(boolean needsReload) {
        if (needsReload) {
            crewTypes = null;
        }
    }

    /**
     * True when no crew type is offered (or none is loaded yet).
     */
    public synchronized boolean isEmpty() {
        return list().isEmpty();
    }

    public synchronized boolean isLoaded() {
        return crewTypes != null;
    }

    /**
     * The crew types are being loaded: none is held yet.
     */
    public synchronized boolean isLoading() {
        return crewTypes == null;
    }

    /**
     * The first usual crew type other than the given one: the base a special transport type is
     * shown with. Null when there is none.
     */
    public synchronized CrewType getBaseCrewType(CrewType excluded) {
        for (CrewType type : list()) {
            if (!type.isJaldaTo() && !type.equals(excluded)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The id of the selected crew type; null when none is selected.
     */
    public synchronized Integer getSelectedCrewTypeId() {
        return selectedCrewType != null ? selectedCrewType.getCrewTypeId() : null;
    }

    public synchronized CrewType getPendingType() {
        return pendingType;
    }

    public synchronized void setPendingType(CrewType type) {
        pendingType = type;
    }

    public synchronized boolean hasPendingSelection() {
        return pendingType != null;
    }

    /**
     * A crew type waits that is not the selected one.
     */
    public synchronized boolean hasPendingChange() {
        return pendingType != null && !pendingType.equals(selectedCrewType);
    }

    /**
     * Route buses are offered instead of taxis: the app is in route transport mode.
     */
    public boolean isBusModeEnabled() {
        return AppModeManager.getInstance().isRouteTransportMode();
    }

    /**
     * Drops the hidden crew types from those offered.
     */
    public synchronized void removeHiddenCrewType() {
        List<CrewType> visible = new ArrayList<>();
        for (CrewType type : list()) {
            if (!type.isHidden()) {
                visible.add(type);
            }
        }
        crewTypes = new ListCrewTypes(visible);
        if (selectedCrewType != null && selectedCrewType.isHidden()) {
            selectedCrewType = null;
        }
    }

    public synchronized void setPreScreenCrewsShown(boolean shown) {
        preScreenCrewsShown = shown;
    }

    /**
     * Each change of the selected crew type as (previous id, new id), checked every second; -1
     * stands for no selection.
     */
    public Observable<Pair<Integer, Integer>> observeCrewTypePairs() {
        return Observable.interval(1L, TimeUnit.SECONDS)
                .map(tick -> {
                    Integer id = getSelectedCrewTypeId();
                    return id != null ? id : -1;
                })
                .distinctUntilChanged()
                .buffer(2, 1)
                .filter(ids -> ids.size() == 2)
                .map(ids -> new Pair<>(ids.get(0), ids.get(1)));
    }

    /**
     * A crew type was forced on the order (by a link or a special mode) instead of the client's
     * choice; leaving the crew screen drops it.
     */
    private boolean crewTypeOverridden;

    public synchronized boolean isCrewTypeOverridden() {
        return crewTypeOverridden;
    }

    public synchronized void setCrewTypeOverridden(boolean overridden) {
        this.crewTypeOverridden = overridden;
    }

    /**
     * With required on, the crew type chosen so far is dropped, so the client chooses one again.
     */
    public synchronized void setCrewTypeSelectionRequired(boolean required) {
        if (required) {
            selectedCrewType = null;
        }
    }

    /**
     * The client chose the combined-order option of the selected crew type.
     */
    private boolean combinedSelected;

    public synchronized boolean isCombinedSelected() {
        return combinedSelected;
    }

    public synchronized void setUseCombinedOrders(boolean useCombinedOrders) {
        this.combinedSelected = useCombinedOrders;
    }

    /**
     * The special transport crew type the client may order: the first offered one that the
     * client's crew group filter lets through. Null when the client can't use special transport
     * or none is offered.
     */
    public synchronized CrewType getJaldaToCrewType(ClientInfo clientInfo) {
        if (clientInfo == null || !clientInfo.isCanUseJaldaTo()) {
            return null;
        }
        List<Integer> filter = clientInfo.isUseCrewGroupsFilter() ? clientInfo.getCrewGroupsFilter() : null;
        for (CrewType type : list()) {
            if (type.isJaldaTo() && (filter == null || filter.contains(type.getCrewTypeId()))) {
                return type;
            }
        }
        return null;
    }

    /**
     * The offered crew types shown in the given super group, in the order offered; empty for a
     * crew type that is no super group.
     */
    public synchronized List<CrewType> getGroupMembers(CrewType superGroup) {
        List<CrewType> members = new ArrayList<>();
        if (superGroup == null || !superGroup.isSuperGroup() || superGroup.getCrewTypeId() == null) {
            return members;
        }
        for (CrewType type : list()) {
            if (superGroup.getCrewTypeId().equals(type.getSuperGroupId())) {
                members.add(type);
            }
        }
        return members;
    }

    /**
     * The super group the crew type is shown in; null for a crew type on its own (or a super
     * group), and when the group is not offered.
     */
    public synchronized CrewType getSuperGroup(CrewType type) {
        if (type == null || type.getSuperGroupId() == null) {
            return null;
        }
        return getCrewType(type.getSuperGroupId());
    }

    /**
     * The entry of the crew type list that shows the crew type: its super group for a member of
     * one, else the crew type itself.
     */
    public synchronized CrewType getDisplayedCrewType(CrewType type) {
        CrewType group = getSuperGroup(type);
        return group != null ? group : type;
    }


    /**
     * The menu shows the crew type list: the types are loaded and the client has a choice to
     * make, more than one type, or with combined orders on any type (each then offers its
     * combined option).
     */
    public synchronized boolean isShown(boolean combinedOptionShown) {
        int count = list().size();
        return combinedOptionShown ? count > 0 : count > 1;
    }
}
