/*
 * A plain mutable holder of two strings, with no checks on them. Both are null until set.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

/**
 * The last selected city name and VTM key written to preferences.
 */
public class CachedVtmGroupPreferences {
    /**
     * Either value can be set alone, and nothing here keeps the city name matched to the VTM key.
     */
    private String selectedCityName;
    private String selectedVtmKey;

    public String getSelectedCityName() {
        return selectedCityName;
    }

    public void setSelectedCityName(String selectedCityName) {
        this.selectedCityName = selectedCityName;
    }

    public String getSelectedVtmKey() {
        return selectedVtmKey;
    }

    public void setSelectedVtmKey(String selectedVtmKey) {
        this.selectedVtmKey = selectedVtmKey;
    }
}
