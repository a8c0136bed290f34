package startup;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.order.OrderController;
import app.vtm.VtmGroupManager;
import api.ApiClient;
import crewtypes.CrewTypeManager;
import io.reactivex.Single;
import requirements.RequirementsManager;
import settings.AppSettings;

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
     * The service's crew types and their requirements, loaded from the server; on a failure the
     * crew types known before.
     */
    public Single<List<CrewType>> loadRemainingData() {
        return Single.fromCallable(() -> {
            try {
                JsonElement data = OrderHelper.readData(ApiClient.getInstance().getCrewGroups(
                        AppSettings.getInstance().getToken(), VtmGroupManager.getInstance().getCurrentVtmKey()));
                if (data != null && data.isJsonObject()) {
                    Gson gson = new Gson();
                    CrewTypeManager manager = CrewTypeManager.getInstance();
                    manager.setCrewTypes(gson.fromJson(data, ListCrewTypes.class));
                    // Until the client picks one, the order is for the first car class offered.
                    if (manager.getSelectedCrewType() == null) {
                        manager.setSelectedCrewType(manager.getDefaultCrewType(null));
                    }
                    RequirementsManager.getInstance().setRequirements(gson.fromJson(
                            data.getAsJsonObject().get("requirements"), new TypeToken<List<Requirement>>() { }.getType()));
                }
            } catch (IOException | JsonParseException e) {
                pendingMessages.add(String.valueOf(e.getMessage()));
            }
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
            List<String> messages = new ArrayList<>(pendingMessages);
            pendingMessages.clear();
            return messages;
        }
    }
}
