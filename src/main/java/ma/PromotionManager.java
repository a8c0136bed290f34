package ma;

import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;

import api.ApiClient;
import features.FeatureFlags;
import io.reactivex.Completable;
import preferences.PreferenceStorage;
import settings.AppSettings;

/**
 * The service's promotions: whether the client may use promo codes, the promotions kept from the
 * last sync, and the note that a code was applied.
 */
public class PromotionManager {

    private static final String KEY_PROMOTIONS = "promotions";
    private static final String KEY_CODE_APPLIED = "promo_code_applied";

    private static PromotionManager instance;
    private final Repository repository = new Repository();

    /**
     * Loads the promotions from the backend and keeps them.
     */
    public static class Repository {

        /**
         * Completes once the promotions are loaded and kept; a failed load ends with the error and
         * keeps the old ones.
         */
        public Completable syncPromotions() {
            return Completable.fromAction(() -> {
                JsonElement data = OrderHelper.readData(ApiClient.getInstance().getPromotions(AppSettings.getInstance().getToken()));
                PreferenceStorage.putString(KEY_PROMOTIONS, data != null && !data.isJsonNull() ? data.toString() : "");
            });
        }

        /**
         * The promotions as last kept, as JSON; empty before the first sync.
         */
        public String getPromotionsJson() {
            return PreferenceStorage.getString(KEY_PROMOTIONS);
        }
    }

    public static synchronized PromotionManager getInstance() {
        if (instance == null) {
            instance = new PromotionManager();
        }
        return instance;
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * Promotions need a signed-in client and the service's promo code feature.
     */
    public boolean isEnabled() {
        return AppSettings.getInstance().isAuthorized() && FeatureFlags.isPromoCodeEnabled();
    }

    /**
     * Notes that a promo or referral code was accepted, so the promotions are synced again.
     */
    public void onCodeApplied() {
        PreferenceStorage.putBoolean(KEY_CODE_APPLIED, true);
    }

    public boolean isCodeApplied() {
        return PreferenceStorage.getBoolean(KEY_CODE_APPLIED, false);
    }
}
