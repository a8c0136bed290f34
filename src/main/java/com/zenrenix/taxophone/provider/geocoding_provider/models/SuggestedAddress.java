package com.zenrenix.taxophone.provider.geocoding_provider.models;

import com.google.gson.annotations.SerializedName;
import address.AddressItem;
import addressmodels.FavoriteAddress;
import geocoder.GeocoderProvider;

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

    /**
     * The line under the name: usually the city and the region.
     */
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("kind")
    private AddressItem.AddressKind addressType;
    /**
     * The geocoder's id of the place; a search can be narrowed to it.
     */
    @SerializedName("place_id")
    private String placeId;
    @SerializedName("geocoder")
    private GeocoderProvider.Type geocodingType;
    /**
     * The name the client gave the place as a favourite; null when it is not one.
     */
    @SerializedName("favorite_name")
    private String favoriteName;
    /**
     * Set when a picked street is to be followed by a search for its houses.
     */
    private transient boolean needToSearchHouses;

    /**
     * The place of a quick-pick list entry, with its favourite name.
     */
    public SuggestedAddress(FavoriteAddress address) {
        this.name = address.getTitle();
        this.city = address.getCity();
        this.subtitle = address.getSubtitle();
        this.addressType = address.getType();
        this.favoriteName = address.getName();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPlaceId() {
        return placeId;
    }

    /**
     * A street rather than a house or a point.
     */
    public boolean isStreet() {
        return addressType == AddressItem.AddressKind.STREET;
    }

    /**
     * Null when the backend did not say which geocoder answered.
     */
    public GeocoderProvider.Type getGeocodingType() {
        return geocodingType;
    }

    public void setNeedToSearchHouses(boolean needToSearchHouses) {
        this.needToSearchHouses = needToSearchHouses;
    }

    /**
     * Null when the geocoder did not say what the place is.
     */
    public AddressItem.AddressKind getAddressType() {
        return addressType;
    }

    public String getFavoriteName() {
        return favoriteName;
    }


    /**
     * A latitude or longitude of exactly 0 counts as no coordinates.
     */
    public boolean withCoordinates() {
        return latitude != 0.0 && longitude != 0.0;
    }
}
