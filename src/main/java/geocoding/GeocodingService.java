package geocoding;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import java.io.IOException;
import java.util.List;

import api.ApiClient;
import io.reactivex.Single;
import retrofit2.Response;
import app.markers.AddressType;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import java.util.ArrayList;
import java.util.Locale;
import preferences.PreferenceStorage;
import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import app.vtm.VtmGroupManager;
import geo.GeoUtils;
import app.map.MapSettings;
import geocoder.GeocoderProvider;

/**
 * Turns points into addresses through the backend's geocoder.
 */
public class GeocodingService {
    private static GeocodingService instance;

    public static GeocodingService getInstance() {
        if (instance == null) {
            instance = new GeocodingService();
        }
        return instance;
    }

    /**
     * The addresses at the point, nearest first. Runs on subscription, on the subscriber's thread.
     */
    public Single<List<SuggestedAddress>> findAddresses(GeoPosition position) {
        return Single.fromCallable(() -> {
            Response<List<SuggestedAddress>> response =
                    ApiClient.getInstance().findAddresses(position.getLatitude(), position.getLongitude());
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("geocoder answered " + response.code());
            }
            return response.body();
        });
    }

    /**
     * Setting: searches may be narrowed to the place id of a picked suggestion.
     */
    public static final String PLACE_FILTER_SETTING = "geocoder_place_filter";
    /**
     * Setting: a picked street stays among the results of the search for its houses.
     */
    public static final String KEEP_CHOSEN_STREET_SETTING = "geocoder_keep_chosen_street";
    private static final int MIN_QUERY_LENGTH = 3;

    private volatile boolean searchLocked;
    private volatile boolean queryEmpty = true;
    private volatile boolean initialMode;
    private volatile String cityName;
    private volatile List<SuggestedAddress> lastSuggestions = new ArrayList<>();

    /**
     * While locked, address searches answer with no addresses.
     */
    public void setSearchLocked(boolean searchLocked) {
        this.searchLocked = searchLocked;
    }

    public boolean isPlaceFilterEnabled() {
        return PreferenceStorage.getBoolean(PLACE_FILTER_SETTING, false);
    }

    /**
     * The city searches are narrowed to; null searches everywhere.
     */
    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * Shorter texts are not searched.
     */
    public int getMinQueryLength() {
        return MIN_QUERY_LENGTH;
    }

    public void setQueryEmpty(boolean queryEmpty) {
        this.queryEmpty = queryEmpty;
    }

    /**
     * Forgets the addresses the last search found.
     */
    public void clearSuggestions() {
        lastSuggestions = new ArrayList<>();
    }

    /**
     * Query changes are not reported while the address field is being filled in for the first
     * time after it opened (the initial mode).
     */
    public boolean isQueryEventsMuted() {
        return initialMode;
    }

    public boolean isSuggestionFilterDisabled() {
        return PreferenceStorage.getBoolean(KEEP_CHOSEN_STREET_SETTING, false);
    }

    public void setInitialMode(boolean initialMode) {
        this.initialMode = initialMode;
    }

    /**
     * Addresses for the typed query or, with a houses request, the houses of its street; the
     * results are also kept as the last suggestions. Narrowed to the city set and to the place id
     * when one is given. Runs on subscription, on the subscriber's thread; while searches are
     * locked, or the query was emptied, it answers with an empty list.
     */
    public Single<ArrayList<SuggestedAddress>> searchAddresses(String query, AddressForOnlyHousesSearch housesRequest,
            AddressType addressType, String placeId) {
        return Single.fromCallable(() -> {
            // A field emptied meanwhile wants no results any more.
            if (searchLocked || (queryEmpty && housesRequest == null)) {
                return new ArrayList<>();
            }
            String city = housesRequest != null && housesRequest.getCityName() != null ? housesRequest.getCityName() : cityName;
            Response<List<SuggestedAddress>> response = ApiClient.getInstance().searchAddresses(
                    housesRequest == null ? query : null,
                    city,
                    housesRequest != null ? housesRequest.getOriginalStreetName() : null,
                    housesRequest != null ? housesRequest.getHouseName() : null,
                    placeId,
                    addressType != null ? addressType.name().toLowerCase(Locale.US) : null);
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("address search answered " + response.code());
            }
            ArrayList<SuggestedAddress> found = new ArrayList<>(response.body());
            lastSuggestions = new ArrayList<>(found);
            return found;
        });
    }


    /**
     * Whether the point may be turned into an address: a real position (neither coordinate
     * exactly 0) inside the work area: the circle of any city served (the map then offers that
     * city), or anywhere when a city has no circle or none is served.
     */
    public boolean isGeocodable(LatLng point) {
        if (point == null || point.latitude == 0.0 || point.longitude == 0.0) {
            return false;
        }
        List<CityInfo> cities = VtmGroupManager.getInstance().getVisibleCities(false);
        for (CityInfo city : cities) {
            CityInfo.CityCircle circle = city != null ? city.getCityCircle() : null;
            if (circle == null || !circle.centerExists() || circle.getRadius() <= 0
                    || GeoUtils.containsPoint(point.latitude, point.longitude, null, circle)) {
                return true;
            }
        }
        return cities.isEmpty();
    }


    /**
     * Suggestions farther than this from the point on the map are dropped, in metres.
     */
    public static final String MAX_DISTANCE_SETTING = "geocoder_max_distance";
    private static final long DEFAULT_MAX_DISTANCE_METERS = 500L;

    private volatile boolean geocoding;
    private volatile boolean mapReleased = true;
    private volatile boolean mapBlocked;

    /**
     * A point of the map is being turned into an address; no other is started meanwhile.
     */
    public boolean isGeocoding() {
        return geocoding;
    }

    public void setGeocoding(boolean geocoding) {
        this.geocoding = geocoding;
    }

    /**
     * How far, in metres, a suggestion may lie from the geocoded point; 500 unless set.
     */
    public double getMaxDistance() {
        return PreferenceStorage.getLong(MAX_DISTANCE_SETTING, DEFAULT_MAX_DISTANCE_METERS);
    }

    /**
     * False while the client holds the map (pressed, not yet released).
     */
    public void setMapReleased(boolean mapReleased) {
        this.mapReleased = mapReleased;
    }

    /**
     * While blocked, the map keeps its camera where the client put it. The block's end also ends
     * the suspension a pick on the map started with (resetGeocodingState lifts both 1.5 s later).
     */
    public void setMapBlocked(boolean mapBlocked) {
        this.mapBlocked = mapBlocked;
        if (!mapBlocked) {
            suspended = false;
        }
    }

    /**
     * The map may move its camera by itself: the client does not hold it and it is not blocked.
     */
    public boolean isCameraMoveAllowed() {
        return mapReleased && !mapBlocked;
    }

    /**
     * The client is typing an address (the query is not empty), so the map leaves the camera
     * alone.
     */
    public boolean isManualInput() {
        return !queryEmpty;
    }

    /**
     * The service works for a screen that shows the map (setActive), unless it is suspended while
     * the user moves the map or picks a point.
     */
    private volatile boolean active;
    private volatile boolean suspended;
    /**
     * A location fix waits to be turned into the departure's address.
     */
    private volatile boolean locationPending;
    private volatile boolean addressConfirmed;
    private volatile boolean refreshPending;

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isEnabled() {
        return active && !suspended;
    }

    /**
     * The map stands at a known position (MapSettings keeps it as the map moves), so there is a
     * point to geocode, with or without a location fix.
     */
    public boolean hasLocation() {
        return MapSettings.getInstance().getPosition().withCoordinates();
    }

    /**
     * A new point may be geocoded: the service is on and no geocoding runs.
     */
    public boolean isGeocodingAllowed() {
        return isEnabled() && !geocoding;
    }

    /**
     * Forgets the running geocoding; its answer is no longer wanted.
     */
    public void cancelRequests() {
        geocoding = false;
        locationPending = false;
    }

    public boolean isLocationPending() {
        return locationPending;
    }

    public void setLocationPending(boolean locationPending) {
        this.locationPending = locationPending;
    }

    /**
     * The user confirmed the address under the pin, so a later map move does not replace it.
     */
    public void setAddressConfirmed(boolean addressConfirmed) {
        this.addressConfirmed = addressConfirmed;
    }

    /**
     * The main screen's refresh waits for the geocoding to end.
     */
    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    /** Metres in one degree of latitude. */
    private static final double METERS_PER_DEGREE = 111320.0;

    /**
     * Half the height, in degrees of latitude, of the box around the map centre where a position
     * counts as near it: getMaxDistance metres.
     */
    public double getLatitudeDelta() {
        return getMaxDistance() / METERS_PER_DEGREE;
    }

    /**
     * Half the width, in degrees of longitude, of that box: getMaxDistance metres at the map
     * centre's latitude.
     */
    public double getLongitudeDelta() {
        double cos = Math.cos(Math.toRadians(MapSettings.getInstance().getLatitude()));
        return getMaxDistance() / (METERS_PER_DEGREE * Math.max(cos, 0.01));
    }

    /**
     * The geocoder that answered the last address search, as its first suggestion names it; the
     * backend's own (TAXI_MASTER) until one named another.
     */
    public GeocoderProvider.Type getGeocoderType() {
        List<SuggestedAddress> suggestions = lastSuggestions;
        GeocoderProvider.Type type = suggestions.isEmpty() ? null : suggestions.get(0).getGeocodingType();
        return type != null ? type : GeocoderProvider.Type.TAXI_MASTER;
    }
}
