package com.zenrenix.taxophone.provider.saved_addresses_provider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.vtm.VtmGroupManager;
import io.reactivex.Single;
import preferences.PreferenceStorage;

/**
 * The addresses of the user's orders, kept in preferences as a JSON list. The same place (name
 * and coordinates) used again counts one more use.
 */
public class SavedAddressesProvider {
    private static final String PREFERENCES_HISTORY = "history_addresses";
    private static SavedAddressesProvider instance;

    public static SavedAddressesProvider getInstance() {
        if (instance == null) {
            instance = new SavedAddressesProvider();
        }
        return instance;
    }

    /**
     * Ids of all saved addresses, read on subscription.
     */
    public Single<List<Long>> loadAddresses() {
        return Single.fromCallable(() -> {
            List<Long> ids = new ArrayList<>();
            for (HistoryAddress address : readAll()) {
                ids.add(address.getId());
            }
            return ids;
        });
    }

    /**
     * The saved addresses among the ids that were used with a VTM of the group.
     */
    public List<HistoryAddress> filterAddresses(List<Long> ids, VtmGroupInfo group) {
        Set<String> keys = new HashSet<>();
        if (group != null && group.getVtmList() != null) {
            for (VtmInfo vtm : group.getVtmList()) {
                if (vtm != null) keys.add(vtm.getKey());
            }
        }
        List<HistoryAddress> result = new ArrayList<>();
        for (HistoryAddress address : readAll()) {
            if (ids.contains(address.getId()) && keys.contains(address.getVtmKey())) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * Saves the order's addresses that have coordinates, with the current VTM, then passes the
     * result on.
     */
    public <T> Single<T> saveAddresses(List<AddressBeforeCreating> addresses, T result) {
        return Single.fromCallable(() -> {
            save(addresses, VtmGroupManager.getInstance().getCurrentVtmKey(), System.currentTimeMillis());
            return result;
        });
    }

    private synchronized void save(List<AddressBeforeCreating> addresses, String vtmKey, long time) {
        if (addresses == null) {
            return;
        }
        List<HistoryAddress> all = readAll();
        long nextId = 1;
        for (HistoryAddress address : all) {
            nextId = Math.max(nextId, address.getId() + 1);
        }
        for (AddressBeforeCreating address : addresses) {
            if (address == null || !address.withCoordinates()) {
                continue;
            }
            HistoryAddress saved = find(all, address);
            if (saved == null) {
                saved = new HistoryAddress(nextId++, address.getTitle(), address.getCity(),
                        address.getLatitude(), address.getLongitude(), vtmKey);
                all.add(saved);
            }
            saved.markUsed(time);
        }
        PreferenceStorage.putString(PREFERENCES_HISTORY, new Gson().toJson(all));
    }

    private static HistoryAddress find(List<HistoryAddress> all, AddressBeforeCreating address) {
        for (HistoryAddress saved : all) {
            if (saved.getLatitude() == address.getLatitude() && saved.getLongitude() == address.getLongitude()
                    && (saved.getName() == null ? address.getTitle() == null : saved.getName().equals(address.getTitle()))) {
                return saved;
            }
        }
        return null;
    }

    private synchronized List<HistoryAddress> readAll() {
        String json = PreferenceStorage.getString(PREFERENCES_HISTORY);
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<List<HistoryAddress>>() { }.getType());
    }
}
