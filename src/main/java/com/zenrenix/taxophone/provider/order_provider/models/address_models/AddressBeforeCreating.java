package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.utils.ICoordinated;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

/**
 * An address of the order being composed: what the geocoder found or the client typed, plus the
 * entrance, apartment and comment the client adds for the pickup.
 */
public class AddressBeforeCreating implements Address {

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
    /**
     * The name of the place (airport, mall, ...) the address was picked as, if any.
     */
    @SerializedName("poi")
    private String poi;

    /**
     * An empty address.
     */
    public AddressBeforeCreating() {
    }

    /**
     * Takes the geocoder's name as the title, with city, street, house and coordinates.
     */
    public AddressBeforeCreating(SuggestedAddress address) {
        this.title = address.getName();
        this.city = address.getCity();
        this.street = address.getStreet();
        this.house = address.getHouse();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    /**
     * The place only: entrance, apartment and comment are not taken over.
     */
    public AddressBeforeCreating(AddressAfterCreating address) {
        this.title = address.getTitle();
        this.city = address.getCity();
        this.street = address.getStreet();
        this.house = address.getHouse();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    /**
     * The place only: entrance, apartment and comment are not taken over (see copyFrom).
     */
    public AddressBeforeCreating(AddressBeforeCreating address) {
        this.title = address.title;
        this.city = address.city;
        this.street = address.street;
        this.house = address.house;
        this.latitude = address.latitude;
        this.longitude = address.longitude;
    }

    /**
     * A full copy, details included. Null gives null.
     */
    public static AddressBeforeCreating copyFrom(AddressBeforeCreating address) {
        if (address == null) return null;
        AddressBeforeCreating copy = new AddressBeforeCreating(address);
        copy.entranceNumber = address.entranceNumber;
        copy.apartmentNumber = address.apartmentNumber;
        copy.comment = address.comment;
        copy.poi = address.poi;
        copy.name = address.name;
        copy.obtainedFrom = address.obtainedFrom;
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

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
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

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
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

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    public String getApartmentNumber() {
        return apartmentNumber;
    }

    public void setApartmentNumber(String apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * The name the client gave the place as a favourite ("Home"); null when it is not one.
     */
    @SerializedName("name")
    private String name;
    /**
     * Where the address came from: "search", "map", ...
     */
    @SerializedName("obtained_from")
    private String obtainedFrom;

    /**
     * An address known by its text only.
     */
    public AddressBeforeCreating(String title) {
        this.title = title;
    }

    /**
     * The suggestion's place, its favourite name if it has one, and where it was picked.
     */
    public AddressBeforeCreating(SuggestedAddress address, String obtainedFrom) {
        this(address);
        this.name = address.getFavoriteName();
        this.obtainedFrom = obtainedFrom;
    }

    public String getName() {
        return name;
    }

    public boolean isFavorite() {
        return !TextUtils.isEmpty(name);
    }

    /**
     * Under a favourite's name: its address, or the city when the address reads the same as the
     * name. Null when there is neither.
     */
    public String getSubtitleForFavorite() {
        String text = getTitle();
        if (!TextUtils.isEmpty(text) && !text.equals(name)) {
            return text;
        }
        return TextUtils.isEmpty(city) ? null : city;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    /**
     * Entrance, apartment and comment, those that are set, joined with ", "; "" when none is.
     */
    public String getAdditionalInfo() {
        StringBuilder info = new StringBuilder();
        for (String part : new String[]{entranceNumber, apartmentNumber, comment}) {
            if (!TextUtils.isEmpty(part)) {
                if (info.length() > 0) info.append(", ");
                info.append(part);
            }
        }
        return info.toString();
    }


    /**
     * When the geocoding that produced this address was asked for (ms since the epoch), so an
     * answer overtaken by a newer request can be dropped; 0 when none. Not part of the JSON.
     */
    private transient long geocodeStartTime;

    public String getObtainedFrom() {
        return obtainedFrom;
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }


    /**
     * A saved address: its name as the title, its city and point; picked from the history.
     */
    public AddressBeforeCreating(HistoryAddress address) {
        this.title = address.getName();
        this.city = address.getCity();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.obtainedFrom = "history";
    }

    /**
     * The address has no title to show (none given, nor a street to make one from).
     */
    public boolean isEmptyTitle() {
        return TextUtils.isEmpty(getTitle());
    }

    /**
     * The details part of a taxi service address ("title*[entrance],[apartment],[comment]"):
     * what follows the first "*"; null when there is none.
     */
    public String unParsedEntrance(String tmAddress) {
        if (tmAddress == null) {
            return null;
        }
        int star = tmAddress.indexOf('*');
        return star >= 0 ? tmAddress.substring(star + 1) : null;
    }

    public static String parseEntrance(String unparsed) {
        return detailPart(unparsed, 0);
    }

    public static String parseApartment(String unparsed) {
        return detailPart(unparsed, 1);
    }

    public static String parseComment(String unparsed) {
        return detailPart(unparsed, 2);
    }

    /**
     * One of the three bracketed parts of "[entrance],[apartment],[comment]"; null when the text
     * is not in that form.
     */
    private static String detailPart(String unparsed, int index) {
        if (unparsed == null || !unparsed.startsWith("[") || !unparsed.endsWith("]")) {
            return null;
        }
        String[] parts = unparsed.substring(1, unparsed.length() - 1).split("\\],\\[", -1);
        return parts.length == 3 ? parts[index] : null;
    }
}
