package geocoder;

/**
 * The geocoders the backend's address search can be answered by. Each suggested address names the
 * one it came from.
 */
public final class GeocoderProvider {

    public enum Type {
        TAXI_MASTER,
        /** The Taxi Master geo service. */
        TM_GEO_SERVICE,
        LOCAL,
        GOOGLE,
        DOUBLE_GIS,
        YANDEX,
        OSM
    }

    private GeocoderProvider() {
    }
}
