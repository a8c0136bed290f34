package location;

import android.location.Location;
import android.location.LocationListener;

import com.zenrenix.taxophone.TaxophoneApplication;

import android.content.Context;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import java.util.List;
import app.vtm.VtmGroupManager;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import app.map.MapSettings;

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

    /**
     * The served city the address lies in: inside its border polygon, or within its circle when it
     * has no polygon. Without insideBorderOnly an address outside every city gets the city whose
     * centre is nearest. Null for an address without coordinates or when no city fits.
     */
    public CityInfo findCityInfo(AddressBeforeCreating address, boolean insideBorderOnly) {
        if (address == null || !address.withCoordinates()) {
            return null;
        }
        double latitude = address.getLatitude();
        double longitude = address.getLongitude();
        List<CityInfo> cities = VtmGroupManager.getInstance().getVisibleCities(false);
        CityInfo nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (CityInfo city : cities) {
            if (city == null) {
                continue;
            }
            List<double[]> polygon = city.getPolygon();
            if (polygon != null && polygon.size() >= 3) {
                if (isInsidePolygon(latitude, longitude, polygon)) {
                    return city;
                }
            } else if (city.getCityCircle() != null && city.getCityCircle().centerExists()) {
                float[] distance = new float[1];
                Location.distanceBetween(latitude, longitude, city.getCityCircle().getLatitude(),
                        city.getCityCircle().getLongitude(), distance);
                if (distance[0] <= city.getCityCircle().getRadius()) {
                    return city;
                }
            }
            if (!insideBorderOnly && city.getCityCircle() != null && city.getCityCircle().centerExists()) {
                float[] distance = new float[1];
                Location.distanceBetween(latitude, longitude, city.getCityCircle().getLatitude(),
                        city.getCityCircle().getLongitude(), distance);
                if (distance[0] < nearestDistance) {
                    nearestDistance = distance[0];
                    nearest = city;
                }
            }
        }
        return insideBorderOnly ? null : nearest;
    }

    /**
     * Ray casting over [latitude, longitude] points.
     */
    private static boolean isInsidePolygon(double latitude, double longitude, List<double[]> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double[] a = polygon.get(i);
            double[] b = polygon.get(j);
            if (a == null || b == null || a.length < 2 || b.length < 2) {
                continue;
            }
            boolean crosses = (a[1] > longitude) != (b[1] > longitude)
                    && latitude < (b[0] - a[0]) * (longitude - a[1]) / (b[1] - a[1]) + a[0];
            if (crosses) {
                inside = !inside;
            }
        }
        return inside;
    }


    /**
     * Where the map starts without a device position: the chosen city's centre when known, else
     * the map settings' position.
     */
    public MapGeoPosition getDefaultPosition() {
        if (cityCenter != null) {
            return new MapGeoPosition(cityCenter.getLatitude(), cityCenter.getLongitude());
        }
        return MapSettings.getInstance().getPosition();
    }

    /**
     * The map follows the user's position; off while the user moves the map or picks a point.
     */
    private boolean followLocation = true;
    /**
     * A fix was asked for and none has come since.
     */
    private boolean waitingForLocation;

    public void setFollowLocation(boolean followLocation) {
        this.followLocation = followLocation;
    }

    /**
     * Forgets the last fix, so the next one counts as new.
     */
    public void resetLocation() {
        lastLocation = null;
    }

    public boolean hasLocation() {
        return lastLocation != null;
    }

    public boolean hasCityCenter() {
        return cityCenter != null;
    }

    /**
     * The last fix as a map position; null without one.
     */
    public MapGeoPosition getLastPosition() {
        return lastLocation != null ? new MapGeoPosition(lastLocation.getLatitude(), lastLocation.getLongitude()) : null;
    }

    /**
     * A request for updates is running.
     */
    public boolean isRequestInProgress() {
        return activeListener != null;
    }

    /**
     * A fix is asked for: the next one is awaited.
     */
    public void startRequest() {
        waitingForLocation = true;
    }

    public boolean isWaitingForLocation() {
        return waitingForLocation;
    }

    public void setWaitingForLocation(boolean waiting) {
        waitingForLocation = waiting;
    }
}
