package location;

import android.location.Location;
import android.location.LocationListener;

import com.zenrenix.taxophone.TaxophoneApplication;

import android.content.Context;

/**
 * The app's view of the device position: the last fix, the chosen city's centre, and the one
 * running request for updates.
 */
public class LocationManager {
    private static LocationManager instance;
    private Location lastLocation;
    private Location cityCenter;
    private boolean citySelected;
    private LocationListener activeListener;

    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    public void setCityCenter(Location cityCenter) {
        this.cityCenter = cityCenter;
    }

    public void setCitySelected(boolean citySelected) {
        this.citySelected = citySelected;
    }

    /**
     * Keeps the listener so that stopUpdates can end the request.
     */
    public void startUpdates(LocationListener listener) {
        stopUpdates();
        activeListener = listener;
    }

    public void stopUpdates() {
        if (activeListener != null) {
            android.location.LocationManager system = (android.location.LocationManager)
                    TaxophoneApplication.instance().getSystemService(Context.LOCATION_SERVICE);
            system.removeUpdates(activeListener);
            activeListener = null;
        }
    }

    /**
     * Forgets the fix and the city choice.
     */
    public void reset() {
        stopUpdates();
        lastLocation = null;
        cityCenter = null;
        citySelected = false;
    }
}
