package com.zenrenix.taxophone.provider.geocoding_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * An address the geocoder offers for a point or a typed text.
 */
public class SuggestedAddress {
    @SerializedName("name")
    private String name;
    @SerializedName("city")
    private String city;
    @SerializedName("street")
    private String street;
    @SerializedName("house")
    private String house;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    public SuggestedAddress(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return house;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
