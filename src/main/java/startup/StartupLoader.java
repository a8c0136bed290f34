package startup;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.order.OrderController;
import app.vtm.VtmGroupManager;
import crewtypes.CrewTypeManager;
import io.reactivex.Single;

/**
 * Loads what the main screen needs when it starts, step by step: the taxi services and their
 * cities, the saved addresses, the client's orders, then the crew types. Messages met on the way
 * (a step that failed and fell back to kept data) are collected for the screen to show.
 */
public class StartupLoader {

    private final List<String> pendingMessages = Collections.synchronizedList(new ArrayList<>());
    private boolean completed;

    /**
     * The services' group (kept copy on failure), then the visible cities.
     */
    public Single<List<CityInfo>> loadInitialData() {
        return VtmGroupManager.getInstance().loadVtmGroup(false)
                .doOnError(error -> pendingMessages.add(String.valueOf(error.getMessage())))
                .onErrorComplete()
                .andThen(Single.fromCallable(() -> VtmGroupManager.getInstance().getVisibleCities(false)));
    }

    /**
     * The address history; an empty list when it cannot be read.
     */
    public Single<List<HistoryAddress>> loadAddressData() {
        return SavedAddressesProvider.getInstance().getHistoryAddresses()
                .onErrorReturn(error -> {
                    pendingMessages.add(String.valueOf(error.getMessage()));
                    return new ArrayList<>();
                });
    }

    /**
     * The ids of the client's orders the app keeps.
     */
    public Single<List<Long>> loadOrderData() {
        return Single.fromCallable(() -> {
            List<Long> ids = new ArrayList<>();
            for (Object id : OrderController.getInstance().getStoredOrderIds()) {
                if (id instanceof Long) {
                    ids.add((Long) id);
                }
            }
            return ids;
        });
    }

    /**
     * The crew types known now.
     */
    public Single<List<CrewType>> loadRemainingData() {
        return Single.fromCallable(() -> {
            ListCrewTypes types = CrewTypeManager.getInstance().getCrewTypes();
            return types != null && types.getCrewTypes() != null
                    ? new ArrayList<>(types.getCrewTypes()) : new ArrayList<CrewType>();
        });
    }

    /**
     * Marks the loading as done; messages collected so far stay until read.
     */
    public synchronized void completeLoading() {
        completed = true;
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    public List<String> getPendingMessages() {
        synchronized (pendingMessages) {
            return new ArrayList<>(pendingMessages);
        }
    }
}
