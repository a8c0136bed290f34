package com.zenrenix.taxophone.provider.saved_addresses_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

/**
 * An address the user has ordered from or to, with how often and when, and the taxi service
 * (VTM) it was used with.
 */
public class HistoryAddress {
    @SerializedName("id")
    private Long id;
    @SerializedName("name")
    private String name;
    @SerializedName("city")
    private String city;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("vtm_key")
    private String vtmKey;
    @SerializedName("use_count")
    private int useCount;
    @SerializedName("last_used")
    private long lastUsed;

    public HistoryAddress(Long id, String name, String city, double latitude, double longitude, String vtmKey) {
        this.id = id;
        this.name = name;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        this.vtmKey = vtmKey;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    /**
     * One more use, now.
     */
    public void markUsed(long time) {
        useCount++;
        lastUsed = time;
    }

    /**
     * The most used first; among equally used, the most recent first.
     */
    public static class HistoryAddressComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress first, HistoryAddress second) {
            if (first.useCount != second.useCount) {
                return Integer.compare(second.useCount, first.useCount);
            }
            return Long.compare(second.lastUsed, first.lastUsed);
        }
    }

    /**
     * The name the user gave the address as a favourite ("Home"); null for a plain history entry.
     */
    @SerializedName("favorite_name")
    private String favoriteName;

    public String getFavoriteName() {
        return favoriteName;
    }

    public void setFavoriteName(String favoriteName) {
        this.favoriteName = favoriteName;
    }
}
