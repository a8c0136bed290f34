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
import io.reactivex.Completable;
import io.reactivex.Single;
import preferences.PreferenceStorage;
import app.markers.AddressType;
import java.util.Collections;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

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
        for (AddressBeforeCreating address : addresses) {
            if (address == null || !address.withCoordinates()) {
                continue;
            }
            findOrAdd(all, address, vtmKey).markUsed(time);
        }
        PreferenceStorage.putString(PREFERENCES_HISTORY, new Gson().toJson(all));
    }

    /**
     * Keeps the address as a favourite under the name, with the current taxi service; a place
     * saved before takes the name. Runs on subscription.
     */
    public Completable saveFavorite(AddressBeforeCreating address, String name) {
        return Completable.fromAction(() -> {
            synchronized (this) {
                List<HistoryAddress> all = readAll();
                findOrAdd(all, address, VtmGroupManager.getInstance().getCurrentVtmKey()).setFavoriteName(name);
                PreferenceStorage.putString(PREFERENCES_HISTORY, new Gson().toJson(all));
            }
        });
    }

    private static HistoryAddress findOrAdd(List<HistoryAddress> all, AddressBeforeCreating address, String vtmKey) {
        HistoryAddress saved = find(all, address);
        if (saved == null) {
            long nextId = 1;
            for (HistoryAddress other : all) {
                nextId = Math.max(nextId, other.getId() + 1);
            }
            saved = new HistoryAddress(nextId, address.getTitle(), address.getCity(),
                    address.getLatitude(), address.getLongitude(), vtmKey);
            all.add(saved);
        }
        return saved;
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

    /**
     * Which address (departure or destination) the address menu is filling in; null until one is
     * chosen.
     */
    private volatile AddressType activeAddressType;

    /**
     * The saved addresses used with the current taxi-service group that are not favourites, the
     * most used first. Read on subscription.
     */
    public Single<List<HistoryAddress>> getHistoryAddresses() {
        return Single.fromCallable(() -> {
            Set<String> keys = currentGroupVtmKeys();
            List<HistoryAddress> result = new ArrayList<>();
            for (HistoryAddress address : readAll()) {
                if (address.getFavoriteName() == null && keys.contains(address.getVtmKey())) {
                    result.add(address);
                }
            }
            Collections.sort(result, new HistoryAddress.HistoryAddressComparator());
            return result;
        });
    }

    /**
     * Ids of the saved addresses the user named as favourites. Read on subscription.
     */
    public Single<List<Long>> getFavoriteAddresses() {
        return Single.fromCallable(() -> {
            List<Long> ids = new ArrayList<>();
            for (HistoryAddress address : readAll()) {
                if (address.getFavoriteName() != null) {
                    ids.add(address.getId());
                }
            }
            return ids;
        });
    }

    private static Set<String> currentGroupVtmKeys() {
        Set<String> keys = new HashSet<>();
        VtmGroupInfo group = VtmGroupManager.getInstance().getGroupInfo();
        if (group != null && group.getVtmList() != null) {
            for (VtmInfo vtm : group.getVtmList()) {
                if (vtm != null) keys.add(vtm.getKey());
            }
        }
        return keys;
    }

    public void setActiveAddressType(AddressType addressType) {
        this.activeAddressType = addressType;
    }

    /**
     * The address the address menu was last set to fill in; null when none was.
     */
    public AddressType getSelectedAddressType() {
        return activeAddressType;
    }

    private AddressBeforeCreating selectedAddress;

    /**
     * The saved (favourite) address picked for editing; the map moves it when the client drags
     * the map under the pin. Null when none is being edited.
     */
    public AddressBeforeCreating getSelectedAddress() {
        return selectedAddress;
    }

    public void setSelectedAddress(AddressBeforeCreating selectedAddress) {
        this.selectedAddress = selectedAddress;
    }


    private static final String TEMPORARY_ADDRESS_ID = "temporary_address_id";

    /**
     * The saved address kept from the last session to start the next one with; 0 when none is.
     */
    public long getTemporaryAddressId() {
        return PreferenceStorage.getLong(TEMPORARY_ADDRESS_ID, 0L);
    }

    public void clearTemporaryAddressId() {
        PreferenceStorage.remove(TEMPORARY_ADDRESS_ID);
    }

    /**
     * The saved address with the id; fails when there is none. Read on subscription.
     */
    public Single<HistoryAddress> getAddress(long id) {
        return Single.fromCallable(() -> {
            for (HistoryAddress address : readAll()) {
                if (address.getId() != null && address.getId() == id) {
                    return address;
                }
            }
            throw new IllegalArgumentException("no saved address " + id);
        });
    }

    /**
     * The favourites of the current taxi-service group (the addresses the user named), the most
     * used first. Read on subscription.
     */
    public Single<List<HistoryAddress>> loadFavoriteAddresses() {
        return Single.fromCallable(() -> {
            Set<String> keys = currentGroupVtmKeys();
            List<HistoryAddress> result = new ArrayList<>();
            for (HistoryAddress address : readAll()) {
                if (address.getFavoriteName() != null && keys.contains(address.getVtmKey())) {
                    result.add(address);
                }
            }
            Collections.sort(result, new HistoryAddress.HistoryAddressComparator());
            return result;
        });
    }

    /**
     * The addresses of the city first, then the others, each part in the order given.
     */
    public List<HistoryAddress> getSortedAddresses(List<HistoryAddress> addresses, CityInfo city) {
        List<HistoryAddress> inCity = new ArrayList<>();
        List<HistoryAddress> others = new ArrayList<>();
        if (addresses != null) {
            for (HistoryAddress address : addresses) {
                if (address == null) {
                    continue;
                }
                if (city != null && city.getName() != null && city.getName().equals(address.getCity())) {
                    inCity.add(address);
                } else {
                    others.add(address);
                }
            }
        }
        inCity.addAll(others);
        return inCity;
    }
}
