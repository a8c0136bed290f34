package options;

import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

import app.vtm.VtmGroupManager;
import distance.DistanceSettings;

/**
 * The optional features the current taxi service offers, as its kept company data tells.
 */
public class FeatureOptions {

    private static FeatureOptions instance;

    public static synchronized FeatureOptions getInstance() {
        if (instance == null) {
            instance = new FeatureOptions();
        }
        return instance;
    }

    /**
     * Whether the service has the dispatcher call the client back; false before its company data
     * was loaded.
     */
    public boolean isCallBackEnabled() {
        TaxiCompanyTimestamped company = DistanceSettings.getInstance()
                .getTaxiCompany(VtmGroupManager.getInstance().getCurrentVtmKey());
        return company != null && company.getTaxiCompany() != null && company.getTaxiCompany().isCallBackEnabled();
    }
}
