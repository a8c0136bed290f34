package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import com.google.gson.Gson;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

import preferences.PreferenceStorage;

/**
 * Keeps the last fetched group as JSON under the given preference key.
 */
public abstract class VtmGroupStorage2 {

    /**
     * Null when nothing was saved under the key.
     */
    public static VtmGroupInfo loadGroup(String key) {
        String json = PreferenceStorage.getString(key);
        if (json == null || json.isEmpty()) {
            return null;
        }
        return new Gson().fromJson(json, VtmGroupInfo.class);
    }

    public static void saveGroup(VtmGroupInfo group, String key) {
        PreferenceStorage.putString(key, new Gson().toJson(group));
    }
}
