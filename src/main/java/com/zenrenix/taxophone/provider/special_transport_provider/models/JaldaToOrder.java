package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

/**
 * JSON model class for one order of a special transport bundle
 */

@Keep
public class JaldaToOrder {
    @SerializedName("id")
    private long id;

    public long getId() {
        return id;
    }

    public static final String STATE_CLIENT_INSIDE = "client_inside";
    public static final String STATE_FINISHED = "finished";
    public static final String STATE_ABORTED = "aborted";

    /**
     * The order's state as the server names it: "new", "car_assigned", "car_at_place",
     * "client_inside", "finished" or "aborted".
     */
    @SerializedName("state")
    private String state;
    /** The crew serving the order; null until one is assigned. */
    @SerializedName("crew")
    private CrewInfo crewInfo;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    /** Ended, one way or the other. */
    public boolean isOrderCompleted() {
        return isOrderFinished() || isOrderCanceled();
    }

    public boolean isOrderCanceled() {
        return STATE_ABORTED.equals(state);
    }

    public boolean isOrderFinished() {
        return STATE_FINISHED.equals(state);
    }

    /**
     * The state for people. A null state is a bundle still waiting for its crews.
     */
    public static String getStatusString(String state) {
        int text;
        if (state == null) {
            text = R.string.special_transport_order_state_waiting;
        } else {
            switch (state) {
                case "new":
                    text = R.string.special_transport_order_state_new;
                    break;
                case "car_assigned":
                    text = R.string.special_transport_order_state_car_assigned;
                    break;
                case "car_at_place":
                    text = R.string.special_transport_order_state_car_at_place;
                    break;
                case STATE_CLIENT_INSIDE:
                    text = R.string.special_transport_order_state_client_inside;
                    break;
                case STATE_FINISHED:
                    text = R.string.special_transport_order_state_finished;
                    break;
                case STATE_ABORTED:
                    text = R.string.special_transport_order_state_aborted;
                    break;
                default:
                    return state;
            }
        }
        return TaxophoneApplication.instance().getString(text);
    }


    /** The path the crew drove for the order; null until the server sends it. */
    @SerializedName("track")
    private MapGeoPosition[] track;

    public MapGeoPosition[] getTrack() {
        return track;
    }
}
