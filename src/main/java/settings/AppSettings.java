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

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import io.reactivex.Single;
import referral.ReferralInfo;
import retrofit2.Response;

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
}
