package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.utils.ICoordinated;

/**
 * An address of a created order, as the backend returns it in the order's state.
 */
public class AddressAfterCreating implements Address {

    @SerializedName("title")
    private String title;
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
    @SerializedName("entrance")
    private String entranceNumber;
    @SerializedName("apartment")
    private String apartmentNumber;
    @SerializedName("comment")
    private String comment;

    public AddressAfterCreating() {
    }

    /**
     * The place of the given address; with withDetails its entrance, apartment and comment too.
     */
    public AddressAfterCreating(AddressBeforeCreating address, boolean withDetails) {
        this.title = address.getTitle();
        this.city = address.getCity();
        this.street = address.getStreet();
        this.house = address.getHouse();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        if (withDetails) {
            this.entranceNumber = address.getEntranceNumber();
            this.apartmentNumber = address.getApartmentNumber();
            this.comment = address.getComment();
        }
    }

    /**
     * A full copy. Null gives null.
     */
    public static AddressAfterCreating copyFrom(AddressAfterCreating address) {
        if (address == null) return null;
        AddressAfterCreating copy = new AddressAfterCreating();
        copy.title = address.title;
        copy.city = address.city;
        copy.street = address.street;
        copy.house = address.house;
        copy.latitude = address.latitude;
        copy.longitude = address.longitude;
        copy.entranceNumber = address.entranceNumber;
        copy.apartmentNumber = address.apartmentNumber;
        copy.comment = address.comment;
        return copy;
    }

    /**
     * The title, else street and house, else an empty string.
     */
    public String getTitle() {
        if (!TextUtils.isEmpty(title)) return title;
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(street)) text.append(street);
        if (!TextUtils.isEmpty(house)) {
            if (text.length() > 0) text.append(", ");
            text.append(house);
        }
        return text.toString();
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

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    /**
     * A latitude or longitude of exactly 0 counts as no coordinates.
     */
    @Override
    public boolean withCoordinates() {
        return latitude != 0.0 && longitude != 0.0;
    }

    /**
     * Neither a title nor coordinates.
     */
    public boolean isEmptyAddress() {
        return TextUtils.isEmpty(getTitle()) && !withCoordinates();
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public String getApartmentNumber() {
        return apartmentNumber;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The same place with the same details.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AddressAfterCreating)) return false;
        AddressAfterCreating address = (AddressAfterCreating) other;
        return Double.compare(latitude, address.latitude) == 0
                && Double.compare(longitude, address.longitude) == 0
                && TextUtils.equals(getTitle(), address.getTitle())
                && TextUtils.equals(entranceNumber, address.entranceNumber)
                && TextUtils.equals(apartmentNumber, address.apartmentNumber)
                && TextUtils.equals(comment, address.comment);
    }

    @Override
    public int hashCode() {
        int result = Double.valueOf(latitude).hashCode();
        result = 31 * result + Double.valueOf(longitude).hashCode();
        result = 31 * result + getTitle().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return getTitle();
    }


    /**
     * Moves the address, as the map does for an address without coordinates.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** The address was filled in by the service (detected), not chosen by the client. */
    @SerializedName("auto_detect")
    private boolean autoDetected;

    /**
     * The address as the taxi service keeps it: the title, then "*[entrance],[apartment],[comment]"
     * when any of those is given.
     */
    public String getTmAddress() {
        boolean details = !android.text.TextUtils.isEmpty(entranceNumber) || !android.text.TextUtils.isEmpty(apartmentNumber)
                || !android.text.TextUtils.isEmpty(comment);
        String base = title != null ? title : "";
        if (!details) {
            return base;
        }
        return base + "*[" + (entranceNumber != null ? entranceNumber : "") + "],["
                + (apartmentNumber != null ? apartmentNumber : "") + "],[" + (comment != null ? comment : "") + "]";
    }

    /**
     * The address is the client's own choice from now on, no longer one the service detected.
     */
    public void removeAutoDetectArrivalAddress() {
        autoDetected = false;
    }
}
