package xa;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;

import api.ApiClient;
import app.vtm.VtmGroupManager;
import features.FeatureFlags;
import io.reactivex.Flowable;
import io.reactivex.Single;
import preferences.PreferenceStorage;
import reporting.ErrorReporter;
import settings.AppSettings;

/**
 * The taxi service's customization (its work status and look, and the feature options it applies). The last copy received is kept
 * between launches; observing first gives the kept copy, then the fresh one from the backend.
 */
public class CustomizationManager {

    private static final String KEY_CUSTOMIZATION = "customization";

    private static CustomizationManager instance;
    private final Gson gson = new Gson();

    public static synchronized CustomizationManager getInstance() {
        if (instance == null) {
            instance = new CustomizationManager();
        }
        return instance;
    }

    /**
     * The kept copy; null before the first one arrives.
     */
    public Customization getCachedCustomization() {
        String json = PreferenceStorage.getString(KEY_CUSTOMIZATION);
        if (json == null || json.isEmpty()) {
            return null;
        }
        return gson.fromJson(json, Customization.class);
    }

    /**
     * The kept copy (when there is one) followed by the copy loaded now. A failed load is reported
     * and ends the stream after the kept copy; without a kept copy the failure is passed on.
     */
    public Flowable<Customization> observeCustomization() {
        Customization cached = getCachedCustomization();
        Flowable<Customization> fresh = Single.fromCallable(this::loadCustomization).toFlowable();
        if (cached == null) {
            return fresh;
        }
        return Flowable.just(cached).concatWith(fresh.onErrorResumeNext(error -> {
            ErrorReporter.getInstance().report(error);
            return Flowable.empty();
        }));
    }

    private Customization loadCustomization() throws Exception {
        JsonElement data = OrderHelper.readData(ApiClient.getInstance().getCustomization(
                AppSettings.getInstance().getToken(), VtmGroupManager.getInstance().getCurrentVtmKey()));
        Customization customization = data != null && data.isJsonObject()
                ? gson.fromJson(data, Customization.class) : new Customization();
        if (data != null && data.isJsonObject() && data.getAsJsonObject().has("options")) {
            FeatureFlags.apply(data.getAsJsonObject().getAsJsonObject("options"));
        }
        customization.setReceivedAt(System.currentTimeMillis());
        PreferenceStorage.putString(KEY_CUSTOMIZATION, gson.toJson(customization));
        return customization;
    }
}
