package app.api;

import com.google.gson.JsonElement;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.io.IOException;
import java.util.Locale;

import app.geo.LocaleMapper;
import preferences.PreferenceStorage;
import reporting.ErrorReporter;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The client of the Yandex geocoder (HTTP geocoder 1.x, JSON answers). The base URL is the
 * "yandex_geocoder_url" setting, else the string resource of the same name; the key likewise
 * ("yandex_geocoder_key"). Calls are synchronous: callers run them off the main thread.
 */
public class YandexGeocodingService {
    public static final String BASE_URL_SETTING = "yandex_geocoder_url";
    public static final String KEY_SETTING = "yandex_geocoder_key";

    private static YandexGeocodingService instance;

    private final String baseUrl;
    private final GeocoderApi api;

    interface GeocoderApi {
        @GET("1.x/")
        Call<JsonElement> geocode(@Query("geocode") String geocode, @Query("format") String format,
                                  @Query("lang") String lang, @Query("apikey") String apiKey);
    }

    private YandexGeocodingService(String baseUrl) {
        this.baseUrl = baseUrl;
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GeocoderApi.class);
    }

    /**
     * A changed base URL setting takes effect on the next call.
     */
    public static synchronized YandexGeocodingService getInstance() {
        String baseUrl = setting(BASE_URL_SETTING, R.string.yandex_geocoder_url);
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new YandexGeocodingService(baseUrl);
        }
        return instance;
    }

    /**
     * The places at "longitude,latitude", in the app's language; null when the geocoder could not
     * be reached.
     */
    public Response<JsonElement> geocode(String lonLat) {
        String key = setting(KEY_SETTING, R.string.yandex_geocoder_key);
        try {
            return api.geocode(lonLat, "json", LocaleMapper.getLocaleCode(Locale.getDefault()),
                    key.isEmpty() ? null : key).execute();
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e);
            return null;
        }
    }

    private static String setting(String name, int defaultRes) {
        String value = PreferenceStorage.getString(name);
        return value.isEmpty() ? TaxophoneApplication.instance().getString(defaultRes) : value;
    }
}
