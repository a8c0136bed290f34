package geocoding;

import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import java.io.IOException;
import java.util.List;

import api.ApiClient;
import io.reactivex.Single;
import retrofit2.Response;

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
}
