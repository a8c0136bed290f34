package app.markers;

import com.google.android.gms.maps.model.LatLng;

import yf.MapMarker;

/**
 * A route transport stop on the map. It knows the stop it stands for, so a tap on it selects the
 * stop.
 */
public class StopMarker extends MapMarker {

    private final long stopId;

    /**
     * isOpen marks the stop of the selected route.
     */
    public StopMarker(double latitude, double longitude, boolean isOpen, long stopId) {
        super();
        setPosition(new LatLng(latitude, longitude));
        setSelected(isOpen);
        this.stopId = stopId;
    }

    public long getStopId() {
        return stopId;
    }
}
