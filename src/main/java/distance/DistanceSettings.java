package distance;

import android.location.Location;
import android.util.Patterns;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import api.ApiClient;
import app.vtm.VtmGroupManager;
import client.ClientInfoManager;
import geo.GeoUtils;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import location.LocationManager;
import options.FeatureOptions;
import preferences.PreferenceStorage;
import reporting.ErrorReporter;
import settings.AppSettings;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/**
 * The taxi company's contacts and service area: the dispatcher's phone, the blacklist e-mail,
 * the radius orders are taken in, and how far the departure may be from the user. The company's
 * data is kept per taxi service between launches.
 */
public class DistanceSettings {

    private static final String KEY_TAXI_COMPANY = "taxi_company_";

    private static DistanceSettings instance;
    private final Gson gson = new Gson();

    public static synchronized DistanceSettings getInstance() {
        if (instance == null) {
            instance = new DistanceSettings();
        }
        return instance;
    }

    /**
     * The kept company data of the taxi service; null before it was first loaded.
     */
    public TaxiCompanyTimestamped getTaxiCompany(String vtmKey) {
        String json = PreferenceStorage.getString(KEY_TAXI_COMPANY + (vtmKey != null ? vtmKey : ""));
        if (json == null || json.isEmpty()) {
            return null;
        }
        return gson.fromJson(json, TaxiCompanyTimestamped.class);
    }

    /**
     * The kept company data of the current service (when there is a copy), then the copy loaded
     * now. A failed load after a kept copy is reported and ends the stream.
     */
    public Flowable<TaxiCompanyTimestamped> observeTaxiCompany() {
        String vtmKey = VtmGroupManager.getInstance().getCurrentVtmKey();
        TaxiCompanyTimestamped cached = getTaxiCompany(vtmKey);
        Flowable<TaxiCompanyTimestamped> fresh = Single.fromCallable(() -> loadTaxiCompany(vtmKey)).toFlowable();
        if (cached == null) {
            return fresh;
        }
        return Flowable.just(cached).concatWith(fresh.onErrorResumeNext(error -> {
            ErrorReporter.getInstance().report(error);
            return Flowable.empty();
        }));
    }

    private TaxiCompanyTimestamped loadTaxiCompany(String vtmKey) throws Exception {
        JsonElement data = OrderHelper.readData(
                ApiClient.getInstance().getTaxiCompany(AppSettings.getInstance().getToken(), vtmKey));
        TaxiCompanyTimestamped company = data != null && data.isJsonObject()
                ? gson.fromJson(data, TaxiCompanyTimestamped.class) : new TaxiCompanyTimestamped();
        company.setReceivedAt(System.currentTimeMillis());
        PreferenceStorage.putString(KEY_TAXI_COMPANY + (vtmKey != null ? vtmKey : ""), gson.toJson(company));
        return company;
    }

    /**
     * The dispatcher's phone of the service: the company's, else the one in the client's data.
     * Empty when neither is known.
     */
    public String getDispatcherPhone(VtmInfo vtm) {
        TaxiCompanyTimestamped company = getTaxiCompany(vtm != null ? vtm.getKey() : VtmGroupManager.getInstance().getCurrentVtmKey());
        if (company != null && company.getDispatcherPhone() != null && !company.getDispatcherPhone().isEmpty()) {
            return company.getDispatcherPhone();
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.getDispatcherPhone() != null ? clientInfo.getDispatcherPhone() : "";
    }

    /**
     * The phone the order screens show for the service.
     */
    public String getPhone(VtmInfo vtm) {
        return getDispatcherPhone(vtm);
    }

    /**
     * The number a blacklisted client is offered to call.
     */
    public String getCallNumber(VtmInfo vtm) {
        return getDispatcherPhone(vtm);
    }

    /**
     * The address a blacklisted client may write to; empty when the service has none.
     */
    public String getBlacklistEmail(VtmInfo vtm) {
        TaxiCompanyTimestamped company = getTaxiCompany(vtm != null ? vtm.getKey() : VtmGroupManager.getInstance().getCurrentVtmKey());
        return company != null && company.getBlacklistEmail() != null ? company.getBlacklistEmail() : "";
    }

    public boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Asks the dispatcher to call the client back. The request time is kept, so the wait dialog
     * counts down from it.
     */
    public Completable requestCallBack(int clientId) {
        return Completable.fromAction(() -> {
            OrderHelper.readData(ApiClient.getInstance().requestCallBack(AppSettings.getInstance().getToken(), clientId));
            VtmGroupManager.getInstance().requestDispatcherCallBack();
        });
    }

    /**
     * Whether the departure lies within radiusMeters of the city's centre, else of the given
     * centre. A missing departure, a departure without coordinates, no centre at all or a radius
     * of 0 or less count as within.
     */
    public boolean isWithinRadius(AddressBeforeCreating departure, CityInfo city, MapGeoPosition defaultCentre, int radiusMeters) {
        if (departure == null || !departure.withCoordinates() || radiusMeters <= 0) {
            return true;
        }
        double latitude;
        double longitude;
        if (city != null && city.getCityCircle() != null && city.getCityCircle().centerExists()) {
            latitude = city.getCityCircle().getLatitude();
            longitude = city.getCityCircle().getLongitude();
        } else if (defaultCentre != null && defaultCentre.withCoordinates()) {
            latitude = defaultCentre.getLatitude();
            longitude = defaultCentre.getLongitude();
        } else {
            return true;
        }
        return GeoUtils.distance(latitude, longitude, departure.getLatitude(), departure.getLongitude()) <= radiusMeters;
    }

    /**
     * Whether the departure is close enough to where the user is: within allowedMeters of the
     * reference position. Missing positions, no limit, or a device fix older than maxFixAgeMillis
     * cannot make it invalid.
     */
    public boolean isWithinAllowedDistance(MapGeoPosition departure, MapGeoPosition reference, double allowedMeters, long maxFixAgeMillis) {
        if (departure == null || reference == null || !departure.withCoordinates() || !reference.withCoordinates()
                || allowedMeters <= 0) {
            return true;
        }
        Location fix = LocationManager.getInstance().getLastLocation();
        if (fix != null && maxFixAgeMillis > 0 && System.currentTimeMillis() - fix.getTime() > maxFixAgeMillis) {
            return true;
        }
        return GeoUtils.distance(departure.getLatitude(), departure.getLongitude(),
                reference.getLatitude(), reference.getLongitude()) <= allowedMeters;
    }

    /**
     * The kept company data of the given service (the current one for null); null before it was
     * first loaded.
     */
    public TaxiCompanyTimestamped getTimestampedCompany(VtmInfo vtm) {
        return getTaxiCompany(vtm != null ? vtm.getKey() : VtmGroupManager.getInstance().getCurrentVtmKey());
    }

    /**
     * A missing or outdated copy, or one without the company's info, must be loaded again.
     */
    public static boolean shouldUpdateTaxiCompany(TaxiCompanyTimestamped timestamped, VtmInfo vtm) {
        return vtm != null && (!CacheableData.isCachedDataValid(timestamped) || timestamped.getTaxiCompany() == null);
    }

    /**
     * Loads the company data of the service with this key, and keeps it.
     */
    public Single<TaxiCompanyTimestamped> fetchTaxiCompany(String vtmKey) {
        return Single.fromCallable(() -> loadTaxiCompany(vtmKey));
    }

    /**
     * Stamps the kept copy of the service's company data with the state and keeps it so.
     */
    public void setCacheState(CacheableData.CacheDataType state, VtmInfo vtm) {
        String vtmKey = vtm != null ? vtm.getKey() : VtmGroupManager.getInstance().getCurrentVtmKey();
        TaxiCompanyTimestamped company = getTaxiCompany(vtmKey);
        if (company != null) {
            company.setCacheState(state);
            PreferenceStorage.putString(KEY_TAXI_COMPANY + (vtmKey != null ? vtmKey : ""), gson.toJson(company));
        }
    }

    /**
     * A call-back can be asked for while none is awaited.
     */
    public boolean isCallBackAvailable() {
        return !VtmGroupManager.getInstance().isDispatcherCallWaiting();
    }

    /**
     * The current service's ways to be reached, as a copy the caller may fill in; null while its
     * company info is not loaded.
     */
    public ChatsLinks getChatsLinks() {
        TaxiCompanyTimestamped company = getTaxiCompany(VtmGroupManager.getInstance().getCurrentVtmKey());
        if (company == null || company.getTaxiCompany() == null) {
            return null;
        }
        ChatsLinks links = company.getTaxiCompany().getChats();
        return links != null ? gson.fromJson(gson.toJson(links), ChatsLinks.class) : new ChatsLinks();
    }

    /**
     * The service's mail; null when its company info is not loaded or gives none.
     */
    public String getMail(VtmInfo vtm) {
        TaxiCompanyTimestamped company = getTaxiCompany(vtm != null ? vtm.getKey() : VtmGroupManager.getInstance().getCurrentVtmKey());
        return company != null && company.getTaxiCompany() != null ? company.getTaxiCompany().getEmail() : null;
    }

    /**
     * The service has the dispatcher call the client back instead of the client calling.
     */
    public boolean isStubEnabled() {
        return FeatureOptions.getInstance().isCallBackEnabled();
    }
}
