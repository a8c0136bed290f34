package com.zenrenix.taxophone.provider.crews_provider.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A crew (car and driver) as the backend describes it, with its last known position.
 */
public class CrewInfo {

    @SerializedName("crew_id")
    private long id;
    @SerializedName("car_id")
    private long carId;
    @SerializedName("driver_id")
    private long driverId;
    @SerializedName("crew_group_id")
    private int crewGroupId;
    @SerializedName("platform_crew_id")
    private String platformCrewId;
    @SerializedName("driver_name")
    private String driverName;
    @SerializedName("car_mark")
    private String carMark;
    @SerializedName("car_model")
    private String carModel;
    @SerializedName("car_number")
    private String carNumber;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    /**
     * Base64 images, loaded separately from the crew itself.
     */
    @SerializedName("car_photo")
    private String carPhoto;
    @SerializedName("driver_photo")
    private String driverPhoto;
    /**
     * The track gathered on the app side across polls; never sent by the backend.
     */
    private transient Queue<KeyPoint> crewKeyPoints;

    public long getId() {
        return id;
    }

    public long getCarId() {
        return carId;
    }

    public long getDriverId() {
        return driverId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public String getPlatformCrewId() {
        return platformCrewId;
    }

    /**
     * The driver's name, or an empty string when the backend gave none.
     */
    public String getDriverNameIfExists() {
        return driverName != null ? driverName.trim() : "";
    }

    /**
     * Mark, model and plate number, for example "Kia Rio, A123BC". Missing parts are left out.
     */
    public String getMarkModelNumber() {
        StringBuilder car = new StringBuilder();
        if (!TextUtils.isEmpty(carMark)) car.append(carMark.trim());
        if (!TextUtils.isEmpty(carModel)) {
            if (car.length() > 0) car.append(' ');
            car.append(carModel.trim());
        }
        if (!TextUtils.isEmpty(carNumber)) {
            if (car.length() > 0) car.append(", ");
            car.append(carNumber.trim());
        }
        return car.toString();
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
     * A latitude or longitude of exactly 0 counts as no position.
     */
    public boolean withCoordinates() {
        return latitude != 0.0 && longitude != 0.0;
    }

    public String getCarPhoto() {
        return carPhoto;
    }

    public void setCarPhoto(String carPhoto) {
        this.carPhoto = carPhoto;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    /**
     * Never null: an empty queue is created on first use.
     */
    public synchronized Queue<KeyPoint> getCrewKeyPoints() {
        if (crewKeyPoints == null) {
            crewKeyPoints = new ConcurrentLinkedQueue<>();
        }
        return crewKeyPoints;
    }

    public synchronized void setCrewKeyPoints(Queue<KeyPoint> crewKeyPoints) {
        this.crewKeyPoints = crewKeyPoints;
    }

    @SerializedName("driver_phone")
    private String driverPhone;

    /**
     * The driver's number to call, null when the service does not give it.
     */
    public String getDriverPhone() {
        return driverPhone;
    }

    /**
     * The driver's rating, 0 when the server gave none.
     */
    @SerializedName("rating")
    private double rating;

    /**
     * How the client marked the driver: "usual", "favourite" or "black".
     */
    @SerializedName("favorite_kind")
    private String favoriteKind;

    public double getRating() {
        return rating;
    }

    /**
     * "usual" when the driver was never marked.
     */
    public String getFavoriteKind() {
        return favoriteKind != null ? favoriteKind : "usual";
    }

    public void setFavoriteKind(String favoriteKind) {
        this.favoriteKind = favoriteKind;
    }


    /** The crew's state code as the backend sends it (free, busy...). */
    @SerializedName("state")
    private int state;
    /** Heading in degrees clockwise from north; -1 when unknown. */
    @SerializedName("direction")
    private float direction = -1;
    /** The transport route the crew drives, for route transport (buses); null otherwise. */
    @SerializedName("route_id")
    private Long routeId;
    /** The route's number as shown on the map; filled in on the app side from the route. */
    private transient String routeNumber;

    public int getState() {
        return state;
    }

    public float getDirection() {
        return direction;
    }

    public Long getRouteId() {
        return routeId;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(String routeNumber) {
        this.routeNumber = routeNumber;
    }


    public void setId(long id) {
        this.id = id;
    }

    /** In an auction order's offers: the price the crew offers, and when the offer was made and runs out (server time). */
    @SerializedName("price")
    private double price;
    @SerializedName("offer_time")
    private String offerTime;
    @SerializedName("timeout")
    private String timeout;

    public double getPrice() {
        return price;
    }

    public String getOfferTime() {
        return offerTime;
    }

    public String getTimeout() {
        return timeout;
    }

    /**
     * The picture shown for a crew of the crew type while its own image loads, or instead of it:
     * the crew type list's car art in the type's colour.
     */
    public static android.graphics.drawable.Drawable getImagePlaceholder(
            com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType crewType) {
        android.graphics.Bitmap image = com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
                .get3DImage(crewType != null ? crewType.getCrewMapIconId() : 0);
        return image != null ? new android.graphics.drawable.BitmapDrawable(
                com.zenrenix.taxophone.TaxophoneApplication.instance().getResources(), image) : null;
    }
}
