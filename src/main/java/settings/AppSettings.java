package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import io.reactivex.Single;
import referral.ReferralInfo;
import retrofit2.Response;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import crews.CrewsManager;
import app.order.OrderController;
import app.map.MapSettings;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import java.util.Locale;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import client.ClientInfoManager;
import crewtypes.CrewTypeManager;
import features.FeatureFlags;
import io.reactivex.Observable;
import ma.PromotionManager;
import newssettings.NewsSettings;

/**
 * The user's and the app's settings: session (token, customer id, phone), referral, theme and
 * display switches. They persist in the app's SharedPreferences; whoever signs the user in or
 * changes a setting writes it under the keys below.
 */
public class AppSettings {
    public static final String PREFERENCES_NAME = "app_settings";

    public static final String KEY_TOKEN = "token";
    public static final String KEY_CUSTOMER_ID = "customer_id";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_PHONE_CODE = "phone_code";
    public static final String KEY_REFERRAL_INFO = "referral_info";
    public static final String KEY_REFERRAL_CODE = "referral_code";
    public static final String KEY_FIRST_LAUNCH = "first_launch";
    public static final String KEY_DARK_MODE = "dark_mode";
    public static final String KEY_DARK_THEME_ENABLED = "dark_theme_enabled";
    public static final String KEY_DRIVER_PHOTO_ENABLED = "driver_photo_enabled";

    /** The text the server sends, and the app stores, for a driver without a photo. */
    public static final String NO_PHOTO = "No photo";

    private static AppSettings instance;

    /** Driver photos (Base64) already loaded, by driver id; dropped when the city changes. */
    private final Map<Long, String> driverPhotos = new HashMap<>();

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // ---------------------------
    //   SESSION
    // ---------------------------

    /**
     * The session token, null before sign-in.
     */
    public String getToken() {
        return preferences().getString(KEY_TOKEN, null);
    }

    public boolean isAuthorized() {
        return !TextUtils.isEmpty(getToken());
    }

    /**
     * The customer id the server gave at sign-in, null before it.
     */
    public String getCustomerId() {
        return preferences().getString(KEY_CUSTOMER_ID, null);
    }

    /**
     * The user's own phone, null before sign-in.
     */
    public String getPhone() {
        return preferences().getString(KEY_PHONE, null);
    }

    /**
     * The country calling code put before national numbers, "+7" unless another is stored.
     */
    public String getPhoneCode() {
        return preferences().getString(KEY_PHONE_CODE,
                TaxophoneApplication.instance().getString(R.string.settings_default_phone_code));
    }

    /**
     * The national part of a phone number: digits only, without the country code or a leading
     * trunk 8 of an 11-digit number. "+7 (912) 345-67-89" gives "9123456789".
     */
    public String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        String digits = phone.replaceAll("\\D", "");
        String codeDigits = getPhoneCode().replaceAll("\\D", "");
        if (digits.length() > 10 && !codeDigits.isEmpty() && digits.startsWith(codeDigits)) {
            return digits.substring(codeDigits.length());
        }
        if (digits.length() == 11 && digits.startsWith("8")) {
            return digits.substring(1);
        }
        return digits;
    }

    /**
     * A number ready to dial: "+" and digits when it has a country code, the trunk 8 of an
     * 11-digit number replaced by the country code, else just its digits.
     */
    public String formatPhone(String phone) {
        if (phone == null) {
            return "";
        }
        String digits = phone.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return "";
        }
        if (phone.trim().startsWith("+")) {
            return "+" + digits;
        }
        if (digits.length() == 11 && digits.startsWith("8")) {
            return getPhoneCode() + digits.substring(1);
        }
        return digits;
    }

    // ---------------------------
    //   REFERRAL
    // ---------------------------

    /**
     * The user's referral programme as the server sent it (stored as JSON), null when none is
     * stored or it can't be read.
     */
    public ReferralInfo getReferralInfo() {
        String json = preferences().getString(KEY_REFERRAL_INFO, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, ReferralInfo.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * The referral code the user applied, null when none.
     */
    public String getReferralCode() {
        return preferences().getString(KEY_REFERRAL_CODE, null);
    }

    /**
     * true until the first launch is marked done.
     */
    public boolean isFirstLaunch() {
        return preferences().getBoolean(KEY_FIRST_LAUNCH, true);
    }

    // ---------------------------
    //   CITY
    // ---------------------------

    /**
     * The city changed: crews, and so their drivers' photos, belong to the old city's services.
     */
    public void onCityChanged() {
        synchronized (driverPhotos) {
            driverPhotos.clear();
        }
    }

    // ---------------------------
    //   THEME
    // ---------------------------

    /**
     * The theme the user chose, SYSTEM unless another is stored.
     */
    public DarkMode getDarkMode() {
        String value = preferences().getString(KEY_DARK_MODE, null);
        if (value != null) {
            try {
                return DarkMode.valueOf(value);
            } catch (IllegalArgumentException ignored) {
                // An unknown stored value falls back to the default.
            }
        }
        return DarkMode.SYSTEM;
    }

    /**
     * Stores whether the dark theme is shown now; null forgets it.
     */
    public void setDarkThemeEnabled(Boolean enabled) {
        if (enabled == null) {
            preferences().edit().remove(KEY_DARK_THEME_ENABLED).apply();
        } else {
            preferences().edit().putBoolean(KEY_DARK_THEME_ENABLED, enabled).apply();
        }
    }

    /**
     * Whether the dark theme is shown now, false until set.
     */
    public boolean isDarkThemeEnabled() {
        return preferences().getBoolean(KEY_DARK_THEME_ENABLED, false);
    }

    // ---------------------------
    //   DRIVER PHOTO
    // ---------------------------

    public boolean isDriverPhotoEnabled() {
        return preferences().getBoolean(KEY_DRIVER_PHOTO_ENABLED, true);
    }

    /**
     * Loads the photo of the crew's driver into the crew (Base64 JPEG, or NO_PHOTO when the
     * server has none) and emits the crew. Runs the request on subscription; a photo loaded
     * before is reused.
     */
    public Single<CrewInfo> loadCrewInfoPhoto(CrewInfo crewInfo) {
        return Single.fromCallable(() -> {
            long driverId = crewInfo.getDriverId();
            String photo;
            synchronized (driverPhotos) {
                photo = driverPhotos.get(driverId);
            }
            if (photo == null) {
                photo = requestDriverPhoto(driverId);
                synchronized (driverPhotos) {
                    driverPhotos.put(driverId, photo);
                }
            }
            crewInfo.setDriverPhoto(photo);
            return crewInfo;
        });
    }

    /**
     * Asks the server for the driver's photo; a reply without one gives NO_PHOTO.
     */
    private String requestDriverPhoto(long driverId) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getDriverPhoto(getToken(), driverId);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("Driver photo request failed"
                    + (response != null ? ", HTTP " + response.code() : ""));
        }
        JsonElement photo = response.body().get("photo");
        if (photo == null || photo.isJsonNull() || photo.getAsString().isEmpty()) {
            return NO_PHOTO;
        }
        return photo.getAsString();
    }

    /**
     * Whether a blacklisted client may write to the taxi service by e-mail (the blacklist
     * dialog then offers no call when the service has no e-mail address). On unless turned off.
     */
    public boolean isBlacklistEmailEnabled() {
        return preferences().getBoolean("blacklist_email_enabled", true);
    }

    /**
     * The free crews of the order's class (the active order's, else the one chosen on the form),
     * the ones the order screen's map shows.
     */
    private List<CrewInfo> getOrderClassCrews() {
        CrewType type = OrderController.getInstance().getActiveCrewType();
        return filterCrews(getCrews(), false, type != null && type.getCrewTypeId() != null ? type.getCrewTypeId() : 0);
    }

    /**
     * The free crews of the order's class nearest to the map position first.
     */
    public List<CrewInfo> getNearestCrews() {
        List<CrewInfo> crews = new ArrayList<>(getOrderClassCrews());
        MapGeoPosition position = MapSettings.getInstance().getPosition();
        if (position != null) {
            final double latitude = position.getLatitude();
            final double longitude = position.getLongitude();
            Collections.sort(crews, (first, second) -> Double.compare(
                    squaredDistance(first, latitude, longitude), squaredDistance(second, latitude, longitude)));
        }
        return crews;
    }

    private static double squaredDistance(CrewInfo crew, double latitude, double longitude) {
        double dLat = crew.getLatitude() - latitude;
        double dLon = (crew.getLongitude() - longitude) * Math.cos(Math.toRadians(latitude));
        return dLat * dLat + dLon * dLon;
    }

    /**
     * The free crews of the order's class, best rated drivers first.
     */
    public List<CrewInfo> getMostRatedCrews() {
        return filterMostRated(getOrderClassCrews());
    }

    /**
     * The free crews of the order's class whose drivers the client marked as favourite, nearest
     * first.
     */
    public List<CrewInfo> getFavouriteCrews() {
        return filterFavourite(getNearestCrews());
    }

    /**
     * A copy of the crews, best rated drivers first.
     */
    public List<CrewInfo> filterMostRated(List<CrewInfo> crews) {
        List<CrewInfo> result = new ArrayList<>(crews);
        Collections.sort(result, (first, second) -> Double.compare(second.getRating(), first.getRating()));
        return result;
    }

    /**
     * The crews whose drivers the client marked as favourite, in the order given.
     */
    public List<CrewInfo> filterFavourite(List<CrewInfo> crews) {
        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : crews) {
            if ("favourite".equals(crew.getFavoriteKind())) {
                result.add(crew);
            }
        }
        return result;
    }

    /**
     * Whether the crew lists have the best-rated tab: the taxi service's switch.
     */
    public boolean isFeaturedAvailable() {
        return FeatureFlags.isMostRatedCrewsEnabled();
    }

    /**
     * Whether the crew lists have the favourites tab: the service's switch, for a signed-in
     * client (favourites belong to an account).
     */
    public boolean isFavoriteAvailable() {
        return FeatureFlags.isFavoriteCrewsEnabled() && isAuthorized();
    }

    /**
     * True when a crew with the same id is in the list.
     */
    public boolean isCrewInList(List<?> crews, CrewInfo crew) {
        return findCrew(crews, crew) != null;
    }

    /**
     * The crew of the list with the same id as the given one; null when there is none.
     */
    public CrewInfo findCrew(List<?> crews, CrewInfo crew) {
        if (crews == null || crew == null) {
            return null;
        }
        for (Object item : crews) {
            if (item instanceof CrewInfo && ((CrewInfo) item).getId() == crew.getId()) {
                return (CrewInfo) item;
            }
        }
        return null;
    }

    /**
     * True when both lists hold crews with the same ids in the same order (two missing lists
     * count as the same).
     */
    public boolean isSameCrewList(List<?> first, List<?> second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            Object a = first.get(i);
            Object b = second.get(i);
            if (!(a instanceof CrewInfo) || !(b instanceof CrewInfo) || ((CrewInfo) a).getId() != ((CrewInfo) b).getId()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the order screen's bottom sheet starts collapsed. Off unless turned on.
     */
    public boolean isCollapsedByDefault() {
        return preferences().getBoolean("collapsed_by_default", false);
    }

    /**
     * Remembers that the client picked a crew himself (from the list or the swipe pager).
     */
    public void setSelectedCrewFlag(boolean selected) {
        preferences().edit().putBoolean("selected_crew_flag", selected).apply();
    }

    /**
     * Whether the client picked the order's crew himself; a refresh of the crew lists keeps that
     * crew.
     */
    public boolean isSelectedCrewFlag() {
        return preferences().getBoolean("selected_crew_flag", false);
    }

    public static final String KEY_LOCALE_TAG = "locale_tag";

    /**
     * The app's language and region as a locale tag ("ru_RU"): the one stored, else the device's.
     */
    public String getLocaleTag() {
        String tag = preferences().getString(KEY_LOCALE_TAG, null);
        return !TextUtils.isEmpty(tag) ? tag : Locale.getDefault().toString();
    }

    /**
     * How many markers the map is sized for: the loaded crews plus room for the order's own
     * markers (addresses, stops, the device location).
     */
    public int getMarkerCapacity() {
        return CrewsManager.getInstance().getCrews().size() + 16;
    }


    /**
     * The free crews around, as last loaded.
     */
    public List<CrewInfo> getCrews() {
        return CrewsManager.getInstance().getCrews();
    }

    /**
     * The crews of the crew group (crew type) crewGroupId, or all of them with includeOtherGroups
     * or a group id of 0. Null entries are dropped; a null list gives an empty one.
     */
    public List<CrewInfo> filterCrews(List<CrewInfo> crews, boolean includeOtherGroups, int crewGroupId) {
        List<CrewInfo> result = new ArrayList<>();
        if (crews == null) {
            return result;
        }
        for (CrewInfo crew : crews) {
            if (crew != null && (includeOtherGroups || crewGroupId == 0 || crew.getCrewGroupId() == crewGroupId)) {
                result.add(crew);
            }
        }
        return result;
    }

    /**
     * Choosing how to pay is on in this app (on unless turned off).
     */
    public boolean isPaymentsEnabled() {
        return preferences().getBoolean("payments_enabled", true);
    }


    // ---------------------------
    //   MAIN SCREEN
    // ---------------------------

    public static final String KEY_ORDER_STATE = "order_state";
    public static final String KEY_PENDING_PROMO_CODE = "pending_promo_code";
    public static final String KEY_CODE_TO_APPLY = "code_to_apply";
    public static final String KEY_CODE_APPLYING = "code_applying";
    public static final String KEY_PROMO_SWITCH = "promo_switch_on";
    public static final String KEY_PROMO_SHOWN = "promo_shown";
    public static final String KEY_NEWS_ALLOWED = "news_allowed";
    public static final String KEY_CREW_TYPES_SWITCH = "crew_types_switch_enabled";

    public void setPhone(String phone) {
        preferences().edit().putString(KEY_PHONE, phone).apply();
    }

    public void setReferralCode(String code) {
        preferences().edit().putString(KEY_REFERRAL_CODE, code).apply();
    }

    public void clearReferralCode() {
        preferences().edit().remove(KEY_REFERRAL_CODE).apply();
    }

    /**
     * The state the main screen's last order form was left in; 1 means an order was being made,
     * 0 that none was.
     */
    public int getOrderState() {
        return preferences().getInt(KEY_ORDER_STATE, 0);
    }

    public void clearOrderState() {
        preferences().edit().remove(KEY_ORDER_STATE).apply();
    }

    /**
     * A promo code that came in a link or was typed and waits to be checked; null when none.
     */
    public String getPendingPromoCode() {
        return preferences().getString(KEY_PENDING_PROMO_CODE, null);
    }

    public void setPendingPromoCode(String code) {
        preferences().edit().putString(KEY_PENDING_PROMO_CODE, code).apply();
    }

    public void clearPendingPromoCode() {
        preferences().edit().remove(KEY_PENDING_PROMO_CODE).remove(KEY_CODE_APPLYING).apply();
    }

    /**
     * The code the user typed to apply; null when none.
     */
    public String getCodeToApply() {
        return preferences().getString(KEY_CODE_TO_APPLY, null);
    }

    /**
     * Notes that the code is being checked, so it is not sent twice.
     */
    public void markCodeApplying() {
        preferences().edit().putBoolean(KEY_CODE_APPLYING, true).apply();
    }

    public boolean isPromoSwitchOn() {
        return preferences().getBoolean(KEY_PROMO_SWITCH, false);
    }

    public boolean isPromoShown() {
        return preferences().getBoolean(KEY_PROMO_SHOWN, false);
    }

    /**
     * The news screen may open by itself on the main screen (on unless turned off).
     */
    public boolean isNewsAllowed() {
        return preferences().getBoolean(KEY_NEWS_ALLOWED, true);
    }

    /**
     * The crew types switch over the map is shown (on unless turned off).
     */
    public boolean isCrewTypesSwitchEnabled() {
        return preferences().getBoolean(KEY_CREW_TYPES_SWITCH, true);
    }

    /**
     * Signed in, but the backend has not given the client an id yet.
     */
    public boolean isRegistrationIncomplete() {
        return isAuthorized() && TextUtils.isEmpty(getCustomerId());
    }

    /**
     * The client may ride route transport.
     */
    public boolean isRouteTransportEnabled() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isUseRouteTransport();
    }

    /**
     * Promotions were loaded and kept.
     */
    public boolean hasPromotions() {
        String promotions = PromotionManager.getInstance().getRepository().getPromotionsJson();
        return promotions != null && !promotions.isEmpty() && !"[]".equals(promotions);
    }

    /**
     * The crew with the id among the free crews around; null when it is not there.
     */
    public CrewInfo getCrew(int crewId) {
        for (CrewInfo crew : getCrews()) {
            if (crew != null && crew.getId() == crewId) {
                return crew;
            }
        }
        return null;
    }

    /**
     * The crews around are loaded again when needed.
     */
    public void setCrewsRefreshNeeded(boolean needed) {
        if (needed) {
            CrewsManager.getInstance().load();
        }
    }

    /**
     * The crew types as known when subscribed.
     */
    public Observable<ListCrewTypes> getCrewTypesSubject() {
        return Observable.fromCallable(() -> {
            ListCrewTypes types = CrewTypeManager.getInstance().getCrewTypes();
            return types != null ? types : new ListCrewTypes();
        });
    }

    /**
     * Whether the user wants the service's news.
     */
    public Single<Boolean> getNewsFlow() {
        return Single.fromCallable(() -> NewsSettings.getInstance().isEnabled());
    }

    /**
     * Stores the session the backend gave at sign-in: the token and the client's id.
     */
    public void setSession(String token, String customerId) {
        preferences().edit().putString(KEY_TOKEN, token).putString(KEY_CUSTOMER_ID, customerId).apply();
    }

    /**
     * Writes the settings changed so far to storage now; the setters only queue their writes.
     */
    public void save() {
        preferences().edit().commit();
    }

    /**
     * The crew type list shows the estimated cost of the trip (on unless turned off).
     */
    public boolean isCostEstimateEnabled() {
        return preferences().getBoolean("cost_estimate_enabled", true);
    }

    /** Whether the finish screen offers to black-list the driver: the service's switch, for a signed-in client. */
    public boolean isBlackListEnabled() {
        return FeatureFlags.isBlackListEnabled() && isAuthorized();
    }
}
