package config;

import preferences.PreferenceStorage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import api.ApiClient;
import features.FeatureFlags;
import io.reactivex.Single;
import retrofit2.Response;
import settings.AppSettings;
import com.google.gson.Gson;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import payment.checkout.PaymentCoordinator;
import payment.prefs.PaymentConfig;

/**
 * The promo and referral codes of the order being composed, kept in the preferences. A promo code
 * is entered by the user and checked by the server (active, and whether it gives bonuses); a
 * referral code waits (pending) until the first order of the session applies it.
 */
public class MapConfig {
    private static final String PROMO_CODE = "map_config_promo_code";
    private static final String PROMO_ACTIVE = "map_config_promo_active";
    private static final String PROMO_KIND = "map_config_promo_kind";
    private static final String BONUS_APPLIED = "map_config_bonus_applied";
    private static final String PENDING_REFERRAL = "map_config_pending_referral";
    private static final String SESSION_REFERRAL = "map_config_session_referral";
    private static final String KIND_BONUS = "bonus";
    private static final String SMART_SERVICE = "feature_smart_service";

    private static MapConfig instance;

    public static synchronized MapConfig getInstance() {
        if (instance == null) {
            instance = new MapConfig();
        }
        return instance;
    }

    /**
     * "" when no promo code is entered.
     */
    public String getPromoCode() {
        return PreferenceStorage.getString(PROMO_CODE);
    }

    /**
     * Forgets the promo code and what the server said about it.
     */
    public void clearPromoCode() {
        PreferenceStorage.remove(PROMO_CODE);
        PreferenceStorage.remove(PROMO_ACTIVE);
        PreferenceStorage.remove(PROMO_KIND);
        PreferenceStorage.remove(BONUS_APPLIED);
    }

    public boolean isPromoActive() {
        return !getPromoCode().isEmpty() && PreferenceStorage.getBoolean(PROMO_ACTIVE, false);
    }

    public boolean isBonusPromo() {
        return KIND_BONUS.equals(PreferenceStorage.getString(PROMO_KIND));
    }

    public boolean isBonusApplied() {
        return PreferenceStorage.getBoolean(BONUS_APPLIED, false);
    }

    /**
     * The referral code waiting to be applied, "" when none.
     */
    public String getPendingReferral() {
        return PreferenceStorage.getString(PENDING_REFERRAL);
    }

    /**
     * The referral code applied in this session, "" when none.
     */
    public String getSessionReferral() {
        return PreferenceStorage.getString(SESSION_REFERRAL);
    }

    /**
     * Applies the pending referral code to the session. The pending code is kept, so it can still
     * be reported.
     */
    public void applyReferral() {
        String pending = getPendingReferral();
        if (!pending.isEmpty()) {
            PreferenceStorage.putString(SESSION_REFERRAL, pending);
        }
    }


    /**
     * Whether the map of a new order starts at the second saved address (the one kept from the
     * previous order) instead of the departure; stored in the preferences, off by default.
     */
    public boolean shouldRestoreAddress() {
        return PreferenceStorage.getBoolean("map_config_restore_address", false);
    }


    /**
     * Whether the map moves to the address it geocoded last (the order controller keeps it)
     * before anything else; stored in the preferences, off by default.
     */
    public boolean useGeocodedAddress() {
        return PreferenceStorage.getBoolean("map_config_use_geocoded_address", false);
    }

    private static final String PROMO_TITLE = "map_config_promo_title";
    private static final String REFERRAL_COMPLETED = "map_config_referral_completed";
    private static final String SHOW_REFERRAL_TITLE = "map_config_show_referral_title";

    /**
     * The service offers promo or referral codes.
     */
    public boolean isPromoEnabled() {
        return FeatureFlags.isPromoCodeEnabled() || FeatureFlags.isReferralEnabled();
    }

    /**
     * The user takes part in a referral: a referral code is applied in this session.
     */
    public boolean isReferralParticipant() {
        return !getSessionReferral().isEmpty();
    }

    /**
     * The referral's reward was granted, as the promo status last said.
     */
    public boolean isReferralCompleted() {
        return PreferenceStorage.getBoolean(REFERRAL_COMPLETED, false);
    }

    /**
     * The referral code is shown as the promo title, as the promo status last said.
     */
    public boolean showReferralCodeTitle() {
        return isReferralParticipant() && PreferenceStorage.getBoolean(SHOW_REFERRAL_TITLE, false);
    }

    /**
     * The title of the active promo; the code itself when the server gave none.
     */
    public String getPromoCodeTitle() {
        String title = PreferenceStorage.getString(PROMO_TITLE);
        return title.isEmpty() ? getPromoCode() : title;
    }

    /**
     * Forgets the referral code, pending and applied, and what the server said about it.
     */
    public void resetReferralCode() {
        PreferenceStorage.remove(PENDING_REFERRAL);
        PreferenceStorage.remove(SESSION_REFERRAL);
        PreferenceStorage.remove(REFERRAL_COMPLETED);
        PreferenceStorage.remove(SHOW_REFERRAL_TITLE);
    }

    /**
     * Forgets the promo status loaded before, ahead of loading it again; the codes stay.
     */
    public void prepareLoad() {
        PreferenceStorage.remove(PROMO_TITLE);
        PreferenceStorage.remove(REFERRAL_COMPLETED);
        PreferenceStorage.remove(SHOW_REFERRAL_TITLE);
    }

    private static JsonObject promoBody(Response<JsonObject> response) throws IOException {
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("promo request failed: HTTP " + response.code());
        }
        return response.body();
    }

    private static String textOf(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static boolean flagOf(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /**
     * Stores the promo code the server reports in use (code, whether active, its kind).
     */
    private void storePromoCode(JsonObject json) {
        String code = textOf(json, "promo_code");
        if (code.isEmpty()) {
            return;
        }
        PreferenceStorage.putString(PROMO_CODE, code);
        PreferenceStorage.putBoolean(PROMO_ACTIVE, flagOf(json, "promo_active"));
        PreferenceStorage.putString(PROMO_KIND, textOf(json, "promo_kind"));
    }

    /**
     * Loads the client's promo and referral state from the server and keeps it; runs the request
     * when subscribed, on the subscriber's thread.
     */
    public Single<JsonObject> loadPromoStatus(int clientId) {
        return Single.fromCallable(() -> {
            JsonObject json = promoBody(ApiClient.getInstance().getPromoStatus(AppSettings.getInstance().getToken(), clientId));
            storePromoCode(json);
            String referral = textOf(json, "referral_code");
            if (!referral.isEmpty()) {
                PreferenceStorage.putString(SESSION_REFERRAL, referral);
            }
            PreferenceStorage.putString(PROMO_TITLE, textOf(json, "promo_title"));
            PreferenceStorage.putBoolean(REFERRAL_COMPLETED, flagOf(json, "referral_completed"));
            PreferenceStorage.putBoolean(SHOW_REFERRAL_TITLE, flagOf(json, "show_referral_title"));
            return json;
        });
    }

    /**
     * Loads the promo code the client has in use and keeps it; runs the request when subscribed.
     */
    public Single<JsonObject> loadPromoCodes(int clientId) {
        return Single.fromCallable(() -> {
            JsonObject json = promoBody(ApiClient.getInstance().getPromoCodes(AppSettings.getInstance().getToken(), clientId));
            storePromoCode(json);
            return json;
        });
    }


    /**
     * Asks the server to apply the promo or referral code; the answer tells which kind of code it
     * was. Runs when subscribed.
     */
    public Single<CodeResponse> requestCode(String code) {
        return Single.fromCallable(() -> {
            Response<JsonObject> response = ApiClient.getInstance().checkPromoCode(AppSettings.getInstance().getToken(), code);
            if (response == null || !response.isSuccessful() || response.body() == null) {
                throw new IOException("promo code check failed");
            }
            return new Gson().fromJson(response.body(), CodeResponse.class);
        });
    }

    /**
     * The promo state was loaded from the server at least once.
     */
    public boolean isLoadedFromServer() {
        return !PreferenceStorage.getString(PROMO_KIND).isEmpty() || PreferenceStorage.getBoolean(PROMO_ACTIVE, false);
    }

    /**
     * The bonus a referral code gives, as the taxi service's options set it; 0 when none.
     */
    public double getReferralBonus() {
        return FeatureFlags.getReferralBonus();
    }

    /**
     * How many ways of paying the order form offers: cash, bank cards, the cashless balance and
     * Google Pay, each as the service's payment setup (and the wallet, for Google Pay) allows.
     */
    public int getPaymentMethodsCount() {
        int count = 0;
        if (PaymentConfig.isCashAvailable()) {
            count++;
        }
        if (PaymentConfig.isCardRequired()) {
            count++;
        }
        if (PaymentConfig.isCashlessEnabled()) {
            count++;
        }
        if (PaymentCoordinator.getInstance().isGpayAvailable()) {
            count++;
        }
        return count;
    }

    /**
     * The service's "smart_service" option, as FeatureFlags.apply stores it; 0 when it sends none.
     */
    public int getSmartService() {
        return (int) PreferenceStorage.getLong(SMART_SERVICE, 0L);
    }
}
