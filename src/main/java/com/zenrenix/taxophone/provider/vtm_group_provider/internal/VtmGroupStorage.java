/*
 * Keeps VTM group settings in PreferenceStorage through static methods. These are per-profile
 * client connect times for dispatcher and driver, the last chosen program key, the selected city
 * name and a restart flag. Connect-time keys are a fixed prefix joined with the profile id. Saving
 * the selected city or VTM goes through an in-memory cache, so an unchanged value is not written
 * again. Reads go to PreferenceStorage, not the cache. The company-choosing flag comes from
 * ConfigManager rather than from preferences.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CachedVtmGroupPreferences;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import preferences.PreferenceStorage;

import config.ConfigManager;

public abstract class VtmGroupStorage {
    private static final String PREFERENCES_CONNECT_CLIENT_AND_DISPATCHER = "connect_client_and_dispatcher";
    private static final String PREFERENCES_CONNECT_CLIENT_AND_DRIVER = "connect_client_and_driver";
    private static final String PREFERENCES_LAST_PROGRAM = "LastProgramKey";
    private static final String PREFERENCES_NEED_TO_START_KEY_NAME = "need_to_restart";
    private static final String PREFERENCES_SELECTED_CITY = "selectedCity";

    /**
     * Shared by all callers. Only the save methods below update it, so writes to the same
     * preference keys made elsewhere leave it unchanged.
     */
    private static final CachedVtmGroupPreferences cachedPreferences = new CachedVtmGroupPreferences();

    public static void clearDispatcherConnection(String profileId) {
        PreferenceStorage.remove(dispatcherConnectKey(profileId));
    }

    public static void clearDriverConnection(String profileId) {
        PreferenceStorage.remove(driverConnectKey(profileId));
    }

    /**
     * The profile id is appended without a separator; for example, profile 42 gives the key
     * connect_client_and_dispatcher42.
     */
    private static String dispatcherConnectKey(String profileId) {
        return PREFERENCES_CONNECT_CLIENT_AND_DISPATCHER + profileId;
    }

    private static String driverConnectKey(String profileId) {
        return PREFERENCES_CONNECT_CLIENT_AND_DRIVER + profileId;
    }

    /**
     * Answers -1 when no time is stored for the profile; VtmGroupHelper turns that into null.
     */
    public static long getDispatcherConnectTime(String profileId) {
        return PreferenceStorage.getLong(dispatcherConnectKey(profileId), -1L);
    }

    public static long getDriverConnectTime(String profileId) {
        return PreferenceStorage.getLong(driverConnectKey(profileId), -1L);
    }

    public static String getLastProgramKey() {
        return PreferenceStorage.getString(PREFERENCES_LAST_PROGRAM);
    }

    public static boolean isNeedToRestart() {
        // False when the flag was never set or has been cleared.
        return PreferenceStorage.getBoolean(PREFERENCES_NEED_TO_START_KEY_NAME, false);
    }

    public static String getSelectedCityName() {
        return PreferenceStorage.getString(PREFERENCES_SELECTED_CITY);
    }

    public static boolean isCompanyChoosingRequired() {
        return ConfigManager.getInstance().getBoolean("company_choosing_is_required");
    }

    public static void clearNeedToRestart() {
        PreferenceStorage.remove(PREFERENCES_NEED_TO_START_KEY_NAME);
    }

    public static void clearSelectedCity() {
        PreferenceStorage.removeString(PREFERENCES_SELECTED_CITY);
    }

    public static void clearLastProgramKey() {
        PreferenceStorage.removeString(PREFERENCES_LAST_PROGRAM);
    }

    public static void setDispatcherConnectTime(long timeMsec, String profileId) {
        PreferenceStorage.putLong(dispatcherConnectKey(profileId), timeMsec);
    }

    public static void setDriverConnectTime(long timeMsec, String profileId) {
        PreferenceStorage.putLong(driverConnectKey(profileId), timeMsec);
    }

    public static void setNeedToRestart() {
        PreferenceStorage.putBoolean(PREFERENCES_NEED_TO_START_KEY_NAME, true);
    }

    /**
     * A city with a name is written only when that name differs from the cached one, and the cache
     * then takes the name. A null city or null name writes null to storage and clears the cache.
     */
    public static void saveSelectedCity(CityInfo cityInfo) {
        if (cityInfo != null && cityInfo.getName() != null) {
            String cityName = cityInfo.getName();
            if (!cityName.equals(cachedPreferences.getSelectedCityName())) {
                PreferenceStorage.putString(PREFERENCES_SELECTED_CITY, cityName);
                cachedPreferences.setSelectedCityName(cityName);
            }
            return;
        }

        PreferenceStorage.putString(PREFERENCES_SELECTED_CITY, null);
        cachedPreferences.setSelectedCityName(null);
    }

    /**
     * Leaves the cache untouched and ignores a null city or null name.
     */
    public static void saveSelectedCityOnce(CityInfo cityInfo) {
        if (cityInfo != null && cityInfo.getName() != null) {
            PreferenceStorage.putStringOnce(PREFERENCES_SELECTED_CITY, cityInfo.getName());
        }
    }

    /**
     * Follows the same scheme as saveSelectedCity, keyed by the VTM's key: a null VTM or null key
     * stores null, and an unchanged key skips the write.
     */
    public static void saveSelectedVtm(VtmInfo vtmInfo) {
        if (vtmInfo == null) {
            PreferenceStorage.putString(PREFERENCES_LAST_PROGRAM, null);
            cachedPreferences.setSelectedVtmKey(null);
            return;
        }

        String key = vtmInfo.getKey();
        if (key != null) {
            if (!key.equals(cachedPreferences.getSelectedVtmKey())) {
                PreferenceStorage.putString(PREFERENCES_LAST_PROGRAM, key);
                cachedPreferences.setSelectedVtmKey(key);
            }
            return;
        }

        PreferenceStorage.putString(PREFERENCES_LAST_PROGRAM, null);
        cachedPreferences.setSelectedVtmKey(null);
    }

    /**
     * Mirrors saveSelectedVtm, writing through putStringOnce and updating the cache in the same
     * cases.
     */
    public static void saveSelectedVtmOnce(VtmInfo vtmInfo) {
        if (vtmInfo == null) {
            PreferenceStorage.putStringOnce(PREFERENCES_LAST_PROGRAM, null);
            cachedPreferences.setSelectedVtmKey(null);
            return;
        }

        String key = vtmInfo.getKey();
        if (key != null) {
            if (!key.equals(cachedPreferences.getSelectedVtmKey())) {
                PreferenceStorage.putStringOnce(PREFERENCES_LAST_PROGRAM, key);
                cachedPreferences.setSelectedVtmKey(key);
            }
            return;
        }

        PreferenceStorage.putStringOnce(PREFERENCES_LAST_PROGRAM, null);
        cachedPreferences.setSelectedVtmKey(null);
    }
}
