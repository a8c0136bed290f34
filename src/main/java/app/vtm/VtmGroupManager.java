/*
 * Keeps one process-wide copy of the VTM group, with its VTMs and their cities, and the user's
 * city and VTM choice within it. loadVtmGroup fetches the group from the API and caches it in
 * storage, using the cached copy when the fetch fails. It then installs the group in groupInfo and
 * reapplies the saved selection. Most other methods read or change the selected flags on the
 * CityInfo and VtmInfo objects inside groupInfo, so they find nothing until a load has finished.
 * Choices are persisted through VtmGroupStorage, each selected VTM is published on repository, and
 * two timestamps per current VTM key track minute-long call-back waits.
 */
package app.vtm;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupStorage;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.RxBooleanFactory;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupHelper;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmGroupStorage2;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmSelectionRestorer;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import api.ApiClient;
import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.Response;

import app.errors.ValidationException;
import preferences.PreferenceStorage;
import app.reactive.StateSubject;
import app.system.SystemStatus;
import df.CollectionUtils;
import io.reactivex.Observable;

public class VtmGroupManager {

    /**
     * Created on the first getInstance call; several methods call getInstance() instead of using
     * this, which reaches the same object.
     */
    private static VtmGroupManager instance;
    /**
     * Receives each VTM flagged by selectVtm or selectSavedVtm; observeVtmInfo reads this stream.
     */
    private final StateSubject repository = StateSubject.create();
    /**
     * These choice fields change only through their setters. The flag-based lookups such as
     * findSelectedCity never read them, and setSelectedCity alone leaves the flags unchanged.
     */
    private VtmInfo selectedVtm;
    private CityInfo selectedCity;
    private CityInfo detectedCity;
    private boolean vtmSelectionEnabled = true;
    private boolean initialized;
    private boolean selectionLocked;
    private boolean sessionStarted;
    private boolean limitedRequested;
    private boolean limitedModeUsed;
    /**
     * Null until loadVtmGroup installs a group; until then the group-based queries return empty
     * lists, null or false.
     */
    private VtmGroupInfo groupInfo;

    public static VtmGroupManager getInstance() {
        if (instance == null) {
            instance = new VtmGroupManager();
        }
        return instance;
    }

    /**
     * True only when company choosing is required, limited mode has not been used in this process,
     * and hasMultipleCitiesWithSameName holds.
     */
    public boolean shouldShowLimitedMode() {
        return VtmGroupStorage.isCompanyChoosingRequired()
                && !limitedModeUsed
                && hasMultipleCitiesWithSameName();
    }

    public boolean isLimitedModeUsed() {
        return limitedModeUsed;
    }

    public void setLimitedModeUsed() {
        limitedModeUsed = true;
    }

    /**
     * Location is enabled when this method is called, not when the Single is subscribed. The
     * Single then emits the RxBooleanFactory value for true.
     */
    public Single<Boolean> enableLocationSingle() {
        setLocationEnabled(true);
        return Single.fromCallable(VtmGroupManager::supplyTrue);
    }

    /**
     * Unlike enableLocationSingle, this changes no location setting.
     */
    public Single<Boolean> disableLocationSingle() {
        return Single.fromCallable(VtmGroupManager::supplyFalse);
    }

    private static Boolean supplyTrue() {
        return RxBooleanFactory.of(true);
    }

    private static Boolean supplyFalse() {
        return RxBooleanFactory.of(false);
    }

    /**
     * Serves as the onErrorReturn handler: the error is dropped and the stored copy replaces the
     * failed fetch.
     */
    private VtmGroupInfo fallbackToSavedGroup(Throwable e) {
        return loadSavedGroup();
    }

    /**
     * Tests unique visible cities, not VTMs.
     */
    public boolean hasVisibleVtms() {
        List<CityInfo> cities = getVisibleCities(true);
        return !cities.isEmpty();
    }

    public boolean hasMultipleVisibleVtms() {
        return getVisibleCities(true).size() > 1;
    }

    /**
     * Nothing is fetched until the Completable is subscribed. The steps must stay in this order.
     * Because doOnSuccess comes before onErrorReturn, only a fetched group is written to storage.
     * A failure in the fetch or the save is replaced by the stored group. groupInfo is set before
     * checkLastProgramKey, which reads it through findCurrentVtm. A ValidationException thrown
     * there comes after onErrorReturn, so it fails the Completable.
     */
    public Completable loadVtmGroup(boolean forceReload) {
        // An installed group is reused unless forceReload is true.
        if (!forceReload && groupInfo != null) {
            return Completable.complete();
        }
        return Single.fromCallable(this::fetchGroup)
                .doOnSuccess(this::saveGroupToStorage)
                .onErrorReturn(this::fallbackToSavedGroup)
                .map(this::saveGroupInfo)
                .map(this::checkLastProgramKey)
                .ignoreElement();
    }

    private VtmGroupInfo fetchGroup() throws IOException {
        Response<VtmGroupInfo> response = ApiClient.getInstance().getVtmGroup();
        // A non-2xx status or an empty body becomes an IOException carrying the HTTP code, which
        // loadVtmGroup replaces with the stored group.
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("group request answered " + response.code());
        }
        return response.body();
    }

    public boolean isLimitedRequested() {
        return limitedRequested;
    }

    public void setLimitedRequested(boolean limitedRequested) {
        this.limitedRequested = limitedRequested;
    }

    /**
     * Linear search by equals. It returns 0 when nothing matches, so the caller's set then targets
     * the first slot.
     */
    private int indexOfCity(CityInfo city, List<CityInfo> cities) {
        final int listSize = cities.size();
        for (int i = 0; i < listSize; i++) {
            CityInfo curr = cities.get(i);
            if (curr.equals(city)) return i;
        }
        return 0;
    }

    private VtmGroupInfo loadSavedGroup() {
        return VtmGroupStorage2.loadGroup(getGroupListKey());
    }

    /**
     * Replaces the cached group and reapplies the saved selection to it before the next step reads
     * it.
     */
    private VtmGroupInfo saveGroupInfo(VtmGroupInfo group) {
        groupInfo = group;
        VtmSelectionRestorer.restoreSelection(group);
        return group;
    }

    private void saveGroupToStorage(VtmGroupInfo group) {
        if (group != null) {
            VtmGroupStorage2.saveGroup(group, getGroupListKey());
        }
    }

    private String getGroupListKey() {
        return TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);
    }

    /**
     * Acts only when some VTM is flagged selected. A null or empty key then throws
     * ValidationException; otherwise the key is stored under LastProgramKey.
     */
    private VtmGroupInfo checkLastProgramKey(VtmGroupInfo group) throws ValidationException {
        VtmInfo vtm = findCurrentVtm();
        if (vtm != null && vtm.isSelected()) {
            if (vtm.getKey() == null || vtm.getKey().isEmpty()) {
                throw new ValidationException();
            }
            PreferenceStorage.putString("LastProgramKey", vtm.getKey());
        }
        return group;
    }

    public String getStoredKey() {
        return VtmGroupStorage.getLastProgramKey();
    }

    public StateSubject getRepository() {
        return repository;
    }

    /**
     * Returns "" when no group is loaded or no entry's key equals vtmKey; the first match wins.
     */
    public String getCompanyName(String vtmKey) {
        if (groupInfo == null || groupInfo.getVtmList() == null) {
            return "";
        }
        for (VtmInfo info : groupInfo.getVtmList()) {
            if (info != null && info.getKey().equals(vtmKey)) return info.getCompanyName();
        }
        return "";
    }

    public boolean hasStoredVtm() {
        return VtmGroupStorage.isNeedToRestart();
    }

    public String getStoredCityId() {
        return VtmGroupStorage.getSelectedCityName();
    }

    public void resetStoredSelection() {
        VtmGroupStorage.clearNeedToRestart();
    }

    public boolean isConnected() {
        return SystemStatus.getInstance().isNetworkAvailable();
    }

    public void clearStoredVtm() {
        VtmGroupStorage.clearLastProgramKey();
    }

    public void clearStoredVtmData() {
        VtmGroupHelper.clearDriverConnectionIfSet(getCurrentVtmKey());
    }

    /**
     * An unknown key is ignored and the current selection stays as it is.
     */
    public void selectVtmByKey(String vtmKey) {
        VtmInfo vtmInfo = findVtmByKey(vtmKey);
        if (vtmInfo != null) selectVtm(vtmInfo);
    }

    /**
     * Selects only when exactly one VTM serves the flagged city. With no flagged city,
     * getVtmsForCity receives null and returns an empty list, so nothing changes.
     */
    public void selectSingleVtm() {
        CityInfo cityInfo = findSelectedCity();
        List<VtmInfo> vtms = getVtmsForCity(cityInfo);
        if (vtms.size() == 1) selectVtm(vtms.get(0));
    }

    public boolean isGroupInfoMissing() {
        return groupInfo == null;
    }

    /**
     * Null when findCurrentVtm finds no VTM. The timestamp helpers below all key their values by
     * this result.
     */
    public String getCurrentVtmKey() {
        if (findCurrentVtm() != null) {
            return findCurrentVtm().getKey();
        }
        return null;
    }

    /**
     * Runs only when no city is flagged. autoSelectCity may already select a lone city. When it
     * returns true, the first city of the sorted visible list is selected, or null is passed when
     * there are no cities.
     */
    public void autoSelectCityIfNone() {
        if (findSelectedCity() == null) {
            List<CityInfo> cities = getVisibleCities(false);
            boolean autoSelect = autoSelectCity();
            if (autoSelect) {
                CityInfo cityInfo = cities.isEmpty() ? null : cities.get(0);
                getInstance().selectCity(cityInfo);
            }
        }
    }

    /**
     * Returns true for no cities, for a single city (which it selects), or when every adjacent
     * pair in the sorted list has equal trimmed names. For example, "Lviv" and "Lviv " give true,
     * while "Lviv" and "Kyiv" return false at once. A pair where either name is null is not
     * compared.
     */
    public boolean autoSelectCity() {
        List<CityInfo> cities = getVisibleCities(false);
        if (CollectionUtils.isEmpty(cities)) {
            return true;
        }
        if (cities.size() == 1) {
            selectCity(cities.get(0));
            return true;
        }
        CityInfo last = null;
        for (CityInfo city : cities) {
            if (last != null
                    && city != null
                    && last.getName() != null
                    && city.getName() != null
                    && !last.getName().trim().equals(city.getName().trim())) {
                return false;
            }
            last = city;
        }
        return true;
    }

    /**
     * Clears the dispatcher connection stored under the current VTM key; clearStoredVtmData does
     * the same for the driver connection.
     */
    public void clearStoredGeoData() {
        VtmGroupHelper.clearDispatcherConnectionIfSet(getCurrentVtmKey());
    }

    public boolean hasAnyVtm() {
        return !getVisibleVtms().isEmpty();
    }

    /**
     * With a flagged city and two or more VTMs, counts the VTMs that have a city whose trimmed
     * name matches the flagged city's name, each VTM once. For example, three VTMs of which two
     * list "Odesa" give true. With no flagged city, any two VTMs give true.
     */
    public boolean hasMultipleCitiesWithSameName() {
        boolean result = false;
        List<VtmInfo> vtmList = getInstance().getVisibleVtms();
        CityInfo cityInfo = findSelectedCity();
        if (cityInfo != null && vtmList != null && vtmList.size() > 1) {
            List<VtmInfo> vtms = new ArrayList<>();
            for (VtmInfo vtm : vtmList) {
                if (vtm == null) {
                    continue;
                }
                List<CityInfo> cityInfos = vtm.getCities();
                if (cityInfos == null || cityInfos.isEmpty()) {
                    continue;
                }
                for (CityInfo city : cityInfos) {
                    if (city == null
                            || city.getName() == null
                            || cityInfo.getName() == null
                            || !city.getName().trim().equals(cityInfo.getName().trim())) {
                        continue;
                    }
                    vtms.add(vtm);
                    break;
                }
            }
            if (vtms.size() > 1) {
                result = true;
            }
        } else if (vtmList != null && vtmList.size() > 1) {
            result = true;
        }
        return result;
    }

    /**
     * Matches cities by equals rather than by name. With no flagged city, the answer is whether
     * exactly one VTM exists in total.
     */
    public boolean hasSingleVtmForSelectedCity() {
        List<VtmInfo> vtmList = Collections.unmodifiableList(getVisibleVtms());
        List<VtmInfo> vtmInfoList = new ArrayList<>();
        CityInfo city = findSelectedCity();
        if (city == null) {
            return vtmList.size() == 1;
        }
        for (VtmInfo vtm : vtmList) {
            if (vtm == null || vtm.getCities() == null) {
                continue;
            }
            for (CityInfo cityInfo : vtm.getCities()) {
                if (cityInfo != null && cityInfo.equals(city)) {
                    vtmInfoList.add(vtm);
                    break;
                }
            }
        }
        return vtmInfoList.size() == 1;
    }

    /**
     * Returns the first flagged city among the current VTM's own cities. Unlike findSelectedCity,
     * it does not require visibility and does not search other VTMs.
     */
    public CityInfo getCityOfSelectedVtm() {
        VtmInfo vtm = getInstance().findCurrentVtm();
        if (vtm == null || vtm.getCities() == null) {
            return null;
        }
        for (CityInfo city : vtm.getCities()) {
            if (city != null && city.isSelected()) {
                return city;
            }
        }
        return null;
    }

    /**
     * Walks VTMs and cities in list order and returns the first city that is both selected and
     * visible, so when several are flagged the earliest wins.
     */
    public CityInfo findSelectedCity() {
        if ((groupInfo != null) && groupInfo.getVtmList() != null)
            for (VtmInfo vtmInfo : groupInfo.getVtmList()) {
                if (vtmInfo != null && vtmInfo.getCities() != null) {
                    for (CityInfo city : vtmInfo.getCities()) {
                        if ((city != null) && city.isSelected() && city.isVisible()) {
                            return city;
                        }
                    }
                }
            }
        return null;
    }

    public CityInfo getFirstCity() {
        List<CityInfo> cities = getVisibleCities(true);
        if (!CollectionUtils.isEmpty(cities)) {
            return cities.get(0);
        }
        return null;
    }

    public void clearStoredKeys() {
        VtmGroupStorage.clearSelectedCity();
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Copies the geo object id from the current VTM's equal city onto the given object and flags
     * that object selected. The object comes back unchanged when no VTM is current or none of its
     * cities matches.
     */
    public CityInfo restoreCityGeoId(CityInfo cityInfo) {
        VtmInfo currentVtm = getInstance().findCurrentVtm();
        if (currentVtm == null) {
            return cityInfo;
        }
        List<CityInfo> currentVtmCities = currentVtm.getCities();
        for (CityInfo city : currentVtmCities) {
            if (city.equals(cityInfo)) {
                cityInfo.setGeoObjectId(city.getGeoObjectId());
                cityInfo.setSelected(true);
                break;
            }
        }
        return cityInfo;
    }

    /**
     * Null when no group is loaded or no VTM with cities has that key.
     */
    public List<CityInfo> getCitiesByVtmKey(String vtmKey) {
        if (groupInfo != null && groupInfo.getVtmList() != null)
            for (VtmInfo vtmInfo : groupInfo.getVtmList()) {
                if (vtmInfo != null && vtmInfo.getCities() != null && vtmInfo.getKey().equals(vtmKey))
                    return vtmInfo.getCities();
            }
        return null;
    }

    /**
     * True when a same-name conflict exists and no last program key is stored.
     */
    public boolean shouldSelectVtmForCity() {
        String key = getStoredKey();
        boolean hasStoredKey = (key != null && !key.isEmpty());
        return hasMultipleCitiesWithSameName() && !hasStoredKey;
    }

    /**
     * Each entry equal to vtmInfo is flagged, stored and published, so equal duplicates are each
     * published, and every other entry is unflagged. Passing null therefore clears every VTM flag,
     * which resetSelection relies on.
     */
    public void selectVtm(VtmInfo vtmInfo) {
        if (groupInfo == null || groupInfo.getVtmList() == null) {
            return;
        }
        for (VtmInfo info : groupInfo.getVtmList()) {
            if (info == null) {
                continue;
            }
            if (info.equals(vtmInfo)) {
                info.setSelected(true);
                VtmGroupStorage.saveSelectedVtm(info);
                repository.publish(info);
            } else {
                info.setSelected(false);
            }
        }
    }

    /**
     * Same walk as selectVtm, but it persists through saveSelectedVtmOnce.
     */
    public void selectSavedVtm(VtmInfo vtmInfo) {
        if (groupInfo == null || groupInfo.getVtmList() == null) {
            return;
        }
        for (VtmInfo info : groupInfo.getVtmList()) {
            if (info == null) {
                continue;
            }
            if (info.equals(vtmInfo)) {
                info.setSelected(true);
                VtmGroupStorage.saveSelectedVtmOnce(info);
                repository.publish(info);
            } else {
                info.setSelected(false);
            }
        }
    }

    /**
     * Drops nulls and any later duplicate by equals, keeping the first; a new list is built on
     * each call.
     */
    public List<VtmInfo> getVisibleVtms() {
        List<VtmInfo> result = new ArrayList<>();
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtmInfo : groupInfo.getVtmList()) {
                if (vtmInfo != null
                        && !result.contains(vtmInfo)) {
                    result.add(vtmInfo);
                }
            }
        }
        return result;
    }

    /**
     * Lists a VTM once, in group order, when any of its visible cities equals cityInfo.
     */
    public List<VtmInfo> getVtmsForCity(CityInfo cityInfo) {
        List<VtmInfo> vtms = new ArrayList<>();
        if (cityInfo == null) {
            return vtms;
        }
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtmInfo : groupInfo.getVtmList()) {
                if (vtmInfo == null || vtmInfo.getCities() == null) {
                    continue;
                }
                for (CityInfo city : vtmInfo.getCities()) {
                    if (!city.equals(cityInfo)
                            || !city.isVisible()
                            || vtms.contains(vtmInfo)) {
                        continue;
                    }
                    vtms.add(vtmInfo);
                }
            }
        }
        return vtms;
    }

    /**
     * Same walk as selectCity, but it persists through saveSelectedCityOnce.
     */
    public void selectCityAndStore(CityInfo cityInfo) {
        if (groupInfo == null || groupInfo.getVtmList() == null) {
            return;
        }
        for (VtmInfo vtm : groupInfo.getVtmList()) {
            if (vtm == null || vtm.getCities() == null) {
                continue;
            }
            for (CityInfo city : vtm.getCities()) {
                if (city == null) {
                    continue;
                }
                if (city.isTheSameGeoObject(cityInfo)) {
                    city.setSelected(true);
                    VtmGroupStorage.saveSelectedCityOnce(city);
                    return;
                } else {
                    city.setSelected(false);
                }
            }
        }
    }

    /**
     * The walk stops at the first city that is the same geo object. Cities before it are
     * unflagged, this city is flagged and stored, and cities after it keep their old flags. For
     * example, with VTMs A(X,Y) and B(Y), choosing Y clears X, flags A's Y and leaves B's Y
     * untouched.
     */
    public void selectCity(CityInfo cityInfo) {
        if (groupInfo == null || groupInfo.getVtmList() == null) {
            return;
        }
        for (VtmInfo vtm : groupInfo.getVtmList()) {
            if (vtm == null || vtm.getCities() == null) {
                continue;
            }
            for (CityInfo city : vtm.getCities()) {
                if (city == null) {
                    continue;
                }
                if (city.isTheSameGeoObject(cityInfo)) {
                    city.setSelected(true);
                    VtmGroupStorage.saveSelectedCity(city);
                    return;
                } else {
                    city.setSelected(false);
                }
            }
        }
    }

    /**
     * Collects every visible city from all VTMs and sorts the result with CityInfoComparator. With
     * unique set, equal cities collapse to one. Each kept city's flag is rewritten by comparing
     * its geo object id with the city that findSelectedCity returned before the walk, so this
     * query changes flags.
     */
    public List<CityInfo> getVisibleCities(boolean unique) {
        List<CityInfo> result = new ArrayList<>();
        // find selected
        CityInfo selectedCity = findSelectedCity();

        if (groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtmInfo : groupInfo.getVtmList()) {
                if (vtmInfo != null && vtmInfo.getCities() != null) {
                    for (CityInfo cityInfo : vtmInfo.getCities()) {
                        if (cityInfo != null && cityInfo.isVisible()) {
                            result.add(cityInfo);
                        }
                    }
                }
            }
            if (unique && !result.isEmpty()) {
                List<CityInfo> resultTmp = new ArrayList<>();
                final int len = result.size();
                for (int i = 0; i < len; i++) {
                    CityInfo current = result.get(i);
                    if (!resultTmp.contains(current)) {
                        resultTmp.add(current);
                        current.setSelected((selectedCity != null) && (selectedCity.getGeoObjectId() == current.getGeoObjectId()));
                    } else {
                        // Only a strictly lower position replaces the kept city, so on a tie the
                        // earlier city stays. For example, equal cities at positions 3 and then 1
                        // end with the second.
                        CityInfo which = (CityInfo) CollectionUtils.find(resultTmp, current);
                        if ((which != null) && (which.getPosition() > current.getPosition())) {
                            int idx = indexOfCity(which, resultTmp);
                            resultTmp.set(idx, current);
                            current.setSelected((selectedCity != null) && (selectedCity.getGeoObjectId() == current.getGeoObjectId()));
                        }
                    }
                }
                result = resultTmp;
                Collections.sort(result, new CityInfo.CityInfoComparator());
            } else {
                Collections.sort(result, new CityInfo.CityInfoComparator());
            }
        }
        return result;
    }

    /**
     * Reads the selectedCity field, not the flags. It returns false after selecting the stored
     * city and the only candidate VTM in two cases: there is one candidate and no VTM is flagged,
     * or there is one candidate, no flagged city and one unique city. Otherwise selection is
     * needed exactly when no VTM is flagged.
     */
    public boolean needsVtmSelection() {
        CityInfo cityStored = getSelectedCity();
        List<VtmInfo> vtms = cityStored != null ? getVtmsForCity(cityStored) : getVisibleVtms();
        if (vtms.size() == 1 && !isVtmSelected()) {
            if (cityStored != null) {
                selectCity(cityStored);
            }
            selectVtm(vtms.get(0));
            return false;
        }
        if (vtms.size() == 1 && findSelectedCity() == null && getVisibleCities(true).size() == 1) {
            if (cityStored != null) {
                selectCity(cityStored);
            }
            selectVtm(vtms.get(0));
            return false;
        }
        return !isVtmSelected();
    }

    /**
     * selectVtm(null) unflags every VTM, since no entry equals null.
     */
    public void resetSelection() {
        getInstance().selectCity(null);
        getInstance().selectVtm(null);
    }

    /**
     * Counts the VTMs that have a city with exactly the same, untrimmed name, each VTM once; two
     * or more give true.
     */
    public boolean hasDuplicateCityName(CityInfo city) {
        List<VtmInfo> vtms = getVisibleVtms();
        if (CollectionUtils.isEmpty(vtms) || city == null || city.getName() == null) {
            return false;
        }
        int count = 0;
        for (VtmInfo vtm : vtms) {
            if (vtm == null) {
                continue;
            }
            List<CityInfo> cities = vtm.getCities();
            if (CollectionUtils.isEmpty(cities)) {
                continue;
            }
            for (CityInfo VtmCity : cities) {
                if (VtmCity == null
                        || VtmCity.getName() == null
                        || !VtmCity.getName().equals(city.getName())) {
                    continue;
                }
                count++;
                break;
            }
        }
        return count > 1;
    }

    public boolean isSelectionLocked() {
        return selectionLocked;
    }

    public void setSelectionLocked(boolean locked) {
        selectionLocked = locked;
    }

    public List<VtmInfo> filterVtmsContainingCity(CityInfo city) {
        return VtmGroupHelper.findVtmsWithCity(city, getVisibleVtms());
    }

    public boolean hasMultipleVisibleCities() {
        return getVisibleCities(true).size() > 1;
    }

    public boolean canUseLimitedMode() {
        return groupInfo != null && groupInfo.isCanUseLimitedMode();
    }

    public VtmInfo findCurrentVtm() {
        return VtmGroupHelper.findSelectedVtm(groupInfo);
    }

    /**
     * One city or none needs no choice. A lone unflagged city is then stored in the selectedCity
     * field only, and its flags stay as they are.
     */
    public boolean needsCitySelection() {
        List<CityInfo> cities = getVisibleCities(true);
        if (cities.size() <= 1) {
            if (cities.size() == 1 && findSelectedCity() == null) {
                setSelectedCity(cities.get(0));
            }
            return false;
        }
        return findSelectedCity() == null;
    }

    public VtmInfo findVtmByKey(String vtmKey) {
        if (groupInfo != null && groupInfo.getVtmList() != null)
            for (VtmInfo vtmInfo : groupInfo.getVtmList()) {
                if (vtmInfo != null && vtmInfo.getKey().equals(vtmKey))
                    return vtmInfo;
            }
        return null;
    }

    public void setSelectedCity(CityInfo cityInfo) {
        selectedCity = cityInfo;
    }

    /**
     * The chosen city becomes the selected one, in the field and in the group's flags, and its VTM
     * is selected when it is the only one serving the city.
     */
    public void setActiveCity(CityInfo cityInfo) {
        // The field is set first, then selectCity flags the city. selectSingleVtm must come last
        // because it reads those flags.
        setSelectedCity(cityInfo);
        selectCity(cityInfo);
        selectSingleVtm();
    }

    /**
     * Stores the selected city and VTM, which the next load restores.
     */
    public void saveSelection() {
        VtmGroupStorage.saveSelectedCity(findSelectedCity());
        if (isVtmSelected()) {
            VtmGroupStorage.saveSelectedVtm(findCurrentVtm());
        }
    }

    public void setDetectedCity(CityInfo cityInfo) {
        detectedCity = cityInfo;
    }

    public void setVtmSelectionEnabled(boolean enabled) {
        vtmSelectionEnabled = enabled;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        SystemStatus.getInstance().setLocationEnabled(locationEnabled);
    }

    public static class MissingVtmKeyException extends IOException {
    }

    public VtmGroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }

    public void markNeedToRestart() {
        VtmGroupStorage.setNeedToRestart();
    }

    /**
     * Uses the selectedCity field. When that field is null, getVtmsForCity returns an empty list
     * and the answer is false.
     */
    public boolean hasMultipleVtmsForCity() {
        CityInfo city = getSelectedCity();
        return getVtmsForCity(city).size() > 1;
    }

    /**
     * Compares geo object ids across all visible cities, so every equal copy of the chosen city is
     * flagged too; null changes nothing.
     */
    public void markSelectedCity(CityInfo city) {
        List<CityInfo> cities = getInstance().getVisibleCities(false);
        if (city != null) {
            for (CityInfo currCity : cities) {
                currCity.setSelected(currCity.getGeoObjectId() == city.getGeoObjectId());
            }
        }
    }

    public VtmInfo getSelectedVtm() {
        return selectedVtm;
    }

    public void setSelectedVtm(VtmInfo vtmInfo) {
        this.selectedVtm = vtmInfo;
    }

    public CityInfo getSelectedCity() {
        return selectedCity;
    }

    /**
     * The End pair stores the driver-call timestamp and the Start pair the dispatcher-call
     * timestamp, both keyed by the current VTM key.
     */
    public Long getEndTime() {
        return VtmGroupHelper.findDriverConnectTime(getCurrentVtmKey());
    }

    public void setEndTime(long endTime) {
        VtmGroupHelper.saveDriverConnectTime(endTime, getCurrentVtmKey());
    }

    public void setStartTime(long startTime) {
        VtmGroupHelper.saveDispatcherConnectTime(startTime, getCurrentVtmKey());
    }

    public Long getStartTime() {
        return VtmGroupHelper.findDispatcherConnectTime(getCurrentVtmKey());
    }

    /**
     * Null when no timestamp or the -1 marker is stored; otherwise the whole seconds since it, so
     * a timestamp 30,500 ms ago gives 30.
     */
    public Long getStartElapsedSeconds() {
        Long time = getStartTime();
        if (time == null || time == -1) {
            return null;
        }
        Date start = new Date(time);
        Date current = new Date();
        return (current.getTime() - start.getTime()) / 1000;
    }

    public Long getEndElapsedSeconds() {
        Long time = getEndTime();
        if (time == null || time == -1) {
            return null;
        }
        Date start = new Date(time);
        Date current = new Date();
        return (current.getTime() - start.getTime()) / 1000;
    }

    /**
     * A negative count, from a timestamp in the future, does not count as within the minute.
     */
    public boolean isStartWithinMinute() {
        Long seconds = getStartElapsedSeconds();
        return seconds != null && seconds >= 0 && seconds < 60;
    }

    public boolean isEndWithinMinute() {
        Long seconds = getEndElapsedSeconds();
        return seconds != null && seconds >= 0 && seconds < 60;
    }

    /**
     * Counts down from 60 seconds and clamps at zero. 15 s elapsed leaves 45, shown as "00:45",
     * and 75 s leaves -15, clamped to "00:00". The -1 marker is not treated specially here and
     * also yields "00:00". A timestamp 5 s ahead gives "01:05".
     */
    public String formatStartCountdown() {
        Long time = getStartTime();
        if (time == null) {
            return "";
        }
        Date start = new Date(time);
        Date current = new Date();
        long elapsed = current.getTime() - start.getTime();
        long elapsedSec = elapsed / 1000;
        long secondsRest = 60 - elapsedSec;
        long mins = Math.max(0, secondsRest / 60);
        long sec = Math.max(0, secondsRest % 60);
        return String.format(Locale.US, "%1$02d:%2$02d", mins, sec);
    }

    /**
     * Same countdown, read from the driver-call timestamp.
     */
    public String formatEndCountdown() {
        Long time = getEndTime();
        if (time == null) {
            return "";
        }
        Date start = new Date(time);
        Date current = new Date();
        long elapsed = current.getTime() - start.getTime();
        long elapsedSec = elapsed / 1000;
        long secondsRest = 60 - elapsedSec;
        long mins = Math.max(0, secondsRest / 60);
        long sec = Math.max(0, secondsRest % 60);
        return String.format(Locale.US, "%1$02d:%2$02d", mins, sec);
    }

    /**
     * A wait for the driver's call (after a driver call request) is running: less than a minute
     * since it began.
     */
    public boolean isDriverCallWaiting() {
        return isEndWithinMinute();
    }

    /**
     * A wait for the dispatcher's call-back is running: less than a minute since it began.
     */
    public boolean isDispatcherCallWaiting() {
        return isStartWithinMinute();
    }

    /**
     * Ends the wait for the driver's call; the -1 marker means no wait.
     */
    public void finishDriverCallWait() {
        setEndTime(-1);
    }

    /**
     * Ends the wait for the dispatcher's call-back.
     */
    public void finishDispatcherCallWait() {
        setStartTime(-1);
    }

    /**
     * Ends the waits whose minute has run out, e.g. while the app was closed, so a new call can
     * be asked for.
     */
    public void restoreCallWaitState() {
        if (getEndTime() != null && !isEndWithinMinute()) {
            finishDriverCallWait();
        }
        if (getStartTime() != null && !isStartWithinMinute()) {
            finishDispatcherCallWait();
        }
    }

    /**
     * Each taxi service selected from now on.
     */
    public Observable<VtmInfo> observeVtmInfo() {
        // Items of any other type published on repository are filtered out.
        return repository.observe().ofType(VtmInfo.class);
    }

    /**
     * Starts the minute-long wait for the driver's call back.
     */
    public void requestDriverCallBack() {
        // Storing the current time makes isDriverCallWaiting true for the next 60 seconds.
        setEndTime(System.currentTimeMillis());
    }

    /**
     * Starts the minute-long wait for the dispatcher's call back.
     */
    public void requestDispatcherCallBack() {
        // Storing the current time makes isDispatcherCallWaiting true for the next 60 seconds.
        setStartTime(System.currentTimeMillis());
    }


    /**
     * Whether a VTM is marked selected. findCurrentVtm falls back to the first VTM when none is,
     * so its result alone can't tell.
     */
    private boolean isVtmSelected() {
        VtmInfo vtm = findCurrentVtm();
        return vtm != null && vtm.isSelected();
    }
}
