package com.zenrenix.taxophone.provider.road_events_provider.models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * A road event being created: its type, the user's comment and the map point it is placed at.
 */
public class RoadEventCreateRequest {

    /** Type id meaning "no type chosen yet". */
    public static final int NO_TYPE = -1;

    @SerializedName("type_id")
    private int typeId = NO_TYPE;

    @SerializedName("comment")
    private String comment;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /**
     * True once a type has been chosen.
     */
    public boolean isTypeSelected() {
        return typeId != NO_TYPE;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Copies the point's coordinates; a null point leaves the previous ones.
     */
    public void setCoordinates(MapGeoPosition position) {
        if (position == null) {
            return;
        }
        this.latitude = position.getLatitude();
        this.longitude = position.getLongitude();
    }
}
