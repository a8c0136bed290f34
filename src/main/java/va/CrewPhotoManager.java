package va;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import crews.CrewsManager;
import features.FeatureFlags;
import io.reactivex.Single;
import retrofit2.Response;
import settings.AppSettings;
import utils.ScreenUtils;

/**
 * Photos of a crew's driver and car for the full-screen photo view. A photo is the server's
 * Base64 JPEG, or AppSettings.NO_PHOTO when the server has none.
 */
public class CrewPhotoManager {
    private static CrewPhotoManager instance;

    /** Driver photos loaded before, by driver id. */
    private final Map<Long, String> driverPhotos = new HashMap<>();

    public static synchronized CrewPhotoManager getInstance() {
        if (instance == null) {
            instance = new CrewPhotoManager();
        }
        return instance;
    }

    /**
     * The taxi service shows crew photos and the client has not turned driver photos off.
     */
    public boolean isDriverPhotoEnabled() {
        return FeatureFlags.isCrewPhotoEnabled() && AppSettings.getInstance().isDriverPhotoEnabled();
    }

    public boolean isCarPhotoEnabled() {
        return FeatureFlags.isCrewPhotoEnabled();
    }

    /**
     * Emits the driver's photo; asks the server on subscription unless it was loaded before.
     */
    public Single<String> loadDriverPhoto(long driverId) {
        return Single.fromCallable(() -> {
            synchronized (driverPhotos) {
                String known = driverPhotos.get(driverId);
                if (known != null) {
                    return known;
                }
            }
            String photo = requestDriverPhoto(driverId);
            synchronized (driverPhotos) {
                driverPhotos.put(driverId, photo);
            }
            return photo;
        });
    }

    /**
     * Loads the car photo, at screen size, into the crew and emits the crew. A crew whose photo
     * the server lacks gets NO_PHOTO.
     */
    public Single<CrewInfo> loadCarPhoto(CrewInfo crewInfo) {
        return CrewsManager.getInstance()
                .loadCrewPhoto(crewInfo, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
                .andThen(Single.fromCallable(() -> {
                    if (crewInfo.getCarPhoto() == null) {
                        crewInfo.setCarPhoto(AppSettings.NO_PHOTO);
                    }
                    return crewInfo;
                }));
    }

    private String requestDriverPhoto(long driverId) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getDriverPhoto(AppSettings.getInstance().getToken(), driverId);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("Driver photo request failed" + (response != null ? ", HTTP " + response.code() : ""));
        }
        JsonElement photo = response.body().get("photo");
        if (photo == null || photo.isJsonNull() || photo.getAsString().isEmpty()) {
            return AppSettings.NO_PHOTO;
        }
        return photo.getAsString();
    }
}
