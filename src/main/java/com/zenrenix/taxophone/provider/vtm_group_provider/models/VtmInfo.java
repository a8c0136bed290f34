/*
 * Describes one taxi service that Gson reads, with its key, company name, icons path and cities.
 * equals and hashCode use the key only, so the selected flag and the cities play no part in them.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One taxi service (VTM) of the group, with the cities it serves.
 */
public class VtmInfo {
    @SerializedName("key")
    private String key;
    @SerializedName("company_name")
    private String companyName;
    @SerializedName("icons_path")
    private String iconsPath;
    @SerializedName("cities")
    private List<CityInfo> cities;
    /**
     * Not transient, so Gson reads and writes it under the name selected.
     */
    private boolean selected;

    public String getKey() {
        return key;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getIconsPath() {
        return iconsPath;
    }

    /**
     * Each city comes back knowing the VTM it belongs to.
     */
    public List<CityInfo> getCities() {
        // The back reference is set on every call rather than once after parsing, so each city
        // read through here knows its VtmInfo. Null entries are skipped and a null list is
        // returned as it is.
        if (cities != null) {
            for (CityInfo city : cities) {
                if (city != null) city.setVtmInfo(this);
            }
        }
        return cities;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VtmInfo)) return false;
        VtmInfo other = (VtmInfo) o;
        return key != null ? key.equals(other.key) : other.key == null;
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }
}
