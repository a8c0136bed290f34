package com.zenrenix.taxophone.provider.geocoding_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A search for the houses of one street: after a street is picked, the next queries list only
 * its houses, optionally those whose number starts with the typed one.
 */
public class AddressForOnlyHousesSearch {
    @SerializedName("city")
    private String cityName;
    @SerializedName("street")
    private String originalStreetName;
    @SerializedName("house")
    private String houseName;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getOriginalStreetName() {
        return originalStreetName;
    }

    public void setOriginalStreetName(String originalStreetName) {
        this.originalStreetName = originalStreetName;
    }

    /**
     * Null when no house number was typed yet.
     */
    public String getHouseName() {
        return houseName;
    }

    public void setHouseNameIfHas(String houseName) {
        this.houseName = houseName;
    }
}
