/*
 * Turns a position into geocoded places and tests whether a position lies near the map center.
 * searchPlaces asks the geocoding API about the coordinates and hands the JSON body to one shared
 * parser; after a logged failure that body is null. isNearMapCenter compares a position with the
 * MapSettings center using the latitude and longitude deltas from GeocodingService.
 */
package app.geo;

import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;

import app.api.YandexGeocodingService;
import geocoding.GeocodingService;
import reporting.ErrorReporter;
import app.map.MapSettings;

import retrofit2.Response;

public abstract class GeoHelper {

    /**
     * One parser instance serves every searchPlaces call.
     */
    private static final GeoResponseParser parser = new GeoResponseParser();

    public static ArrayList searchPlaces(GeoPosition position) {
        JsonElement jsonElement = requestYandexGeocode(position);
        return parser.parse(jsonElement);
    }

    private static JsonElement requestYandexGeocode(GeoPosition position) {
        // The query lists longitude before latitude, separated by a comma.
        String latlon = String.format("%1$s,%2$s", position.getLongitude(), position.getLatitude());

        Response<JsonElement> response = YandexGeocodingService.getInstance().geocode(latlon);
        // A null response, an empty body and a non-2xx status are all logged the same way and give
        // null rather than an exception.
        if ( response == null || response.body() == null || !response.isSuccessful()) {
            ErrorReporter.getInstance().logError(GeoHelper.class, "YANDEX_API", "response is null");
            return null;
        }
        return response.body();
    }

    public static boolean isNearMapCenter(GeoPosition geoPosition) {
        // A position without coordinates, or a center without them, is never near.
        if (geoPosition == null || !geoPosition.withCoordinates()) {
            return false;
        }
        MapGeoPosition center = MapSettings.getInstance().getPosition();
        if (center == null || !center.withCoordinates()) {
            return false;
        }

        double latitudeMax;
        double latitudeMin;
        double longitudeMax;
        double longitudeMin;
        // The test box is the center plus or minus each delta, with strict bounds: with center
        // latitude 55.0 and delta 0.1, latitude 55.05 passes but exactly 55.1 fails.
        double latitudeDelta = GeocodingService.getInstance().getLatitudeDelta();
        double longitudeDelta = GeocodingService.getInstance().getLongitudeDelta();
        latitudeMax = center.getLatitude() + latitudeDelta;
        latitudeMin = center.getLatitude() - latitudeDelta;
        longitudeMin = center.getLongitude() - longitudeDelta;
        longitudeMax = center.getLongitude() + longitudeDelta;

        double latitude = geoPosition.getLatitude();
        double longitude = geoPosition.getLongitude();

        return latitude < latitudeMax
                && latitude > latitudeMin
                && longitude > longitudeMin
                && longitude < longitudeMax;

    }
}
