package api;

import com.zenrenix.taxophone.provider.application_provider.models.ApiVersion;

import preferences.PreferenceStorage;

/**
 * What the app knows about the backend it talks to.
 */
public class ApiProvider {
    /** The setting the backend's API version is stored under, as "major.minor". */
    public static final String API_VERSION_SETTING = "api_version";

    private static ApiProvider instance;

    public static synchronized ApiProvider getInstance() {
        if (instance == null) {
            instance = new ApiProvider();
        }
        return instance;
    }

    /**
     * The version the backend reported, stored under API_VERSION_SETTING. Until one is stored,
     * the version this app is written for.
     */
    public ApiVersion getApiVersion() {
        ApiVersion version = ApiVersion.parse(PreferenceStorage.getString(API_VERSION_SETTING));
        return version != null ? version : ApiVersion.SUPPORTED;
    }
}
