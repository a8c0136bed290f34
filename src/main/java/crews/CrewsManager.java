package crews;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import api.ApiClient;
import app.order.OrderController;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import location.LocationManager;
import reporting.ErrorReporter;
import settings.AppSettings;

/**
 * The free crews around the pickup (the map's start position before one is picked), as the
 * server lists them, and their car photos.
 */
public class CrewsManager {
    private static CrewsManager instance;

    private List<CrewInfo> crews;
    private Disposable loading;

    public static synchronized CrewsManager getInstance() {
        if (instance == null) {
            instance = new CrewsManager();
        }
        return instance;
    }

    /**
     * The crews loaded last; empty before the first load.
     */
    public synchronized List<CrewInfo> getCrews() {
        return crews != null ? Collections.unmodifiableList(crews) : new ArrayList<>();
    }

    public synchronized boolean isLoaded() {
        return crews != null;
    }

    /**
     * Loads the crews in the background; a load already running is not started again. Errors go
     * to the error reporter and leave the list as it was.
     */
    public synchronized void load() {
        if (loading != null && !loading.isDisposed()) {
            return;
        }
        loading = Single.fromCallable(this::fetchCrews)
                .subscribeOn(Schedulers.io())
                .subscribe(this::setCrews, ErrorReporter.getInstance()::report);
    }

    public synchronized void setCrews(List<CrewInfo> loaded) {
        crews = new ArrayList<>(loaded);
    }

    /**
     * The crews the server lists around the pickup now.
     */
    public List<CrewInfo> fetchCrews() throws IOException {
        MapGeoPosition position = OrderController.getInstance().getDeparturePosition() != null
                ? OrderController.getInstance().getDeparturePosition() : LocationManager.getInstance().getDefaultPosition();
        double latitude = position != null ? position.getLatitude() : 0.0;
        double longitude = position != null ? position.getLongitude() : 0.0;
        JsonElement data = OrderHelper.readData(
                ApiClient.getInstance().getCrews(AppSettings.getInstance().getToken(), latitude, longitude));
        List<CrewInfo> result = new ArrayList<>();
        JsonElement list = data != null && data.isJsonObject() ? data.getAsJsonObject().get("crews") : data;
        if (list != null && list.isJsonArray()) {
            Gson gson = new Gson();
            for (JsonElement item : (JsonArray) list) {
                if (item != null && item.isJsonObject()) {
                    result.add(gson.fromJson(item, CrewInfo.class));
                }
            }
        }
        return result;
    }

    /**
     * Fetches the crew's car photo (base64) scaled to the size in pixels and stores it on the
     * crew. A crew that already has a photo is left as it is.
     */
    public Completable loadCrewPhoto(CrewInfo crew, int width, int height) {
        return Completable.fromAction(() -> {
            if (crew == null || crew.getCarPhoto() != null) {
                return;
            }
            JsonElement data = OrderHelper.readData(ApiClient.getInstance()
                    .getCrewPhoto(AppSettings.getInstance().getToken(), crew.getId(), width, height));
            if (data != null && data.isJsonObject()) {
                JsonObject object = data.getAsJsonObject();
                JsonElement photo = object.get("photo");
                if (photo != null && !photo.isJsonNull()) {
                    crew.setCarPhoto(photo.getAsString());
                }
            }
        });
    }
}
