package com.zenrenix.taxophone.provider.road_events_provider.models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.Date;

/**
 * An event on the road reported by a user or a driver: its type, where it is, the reporter's
 * comment and the time it is shown for.
 */
public class RoadEvent {

    @SerializedName("id")
    private long id;
    @SerializedName("type")
    private RoadEventType type;
    @SerializedName("comment")
    private String comment;
    @SerializedName("position")
    private MapGeoPosition position;
    /**
     * Seconds since the epoch.
     */
    @SerializedName("start_time")
    private long startTime;
    @SerializedName("finish_time")
    private long finishTime;

    public RoadEvent() {
    }

    public RoadEvent(long id, RoadEventType type, String comment, MapGeoPosition position, long startTime, long finishTime) {
        this.id = id;
        this.type = type;
        this.comment = comment;
        this.position = position;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }

    public long getId() {
        return id;
    }

    public RoadEventType getType() {
        return type;
    }

    public String getComment() {
        return comment;
    }

    public MapGeoPosition getPosition() {
        return position;
    }

    /**
     * When the event began; null when the server gave no time.
     */
    public Date getStartTime() {
        return startTime > 0 ? new Date(startTime * 1000L) : null;
    }

    /**
     * Until when the event is shown; null when it has no end.
     */
    public Date getFinishTime() {
        return finishTime > 0 ? new Date(finishTime * 1000L) : null;
    }
}
