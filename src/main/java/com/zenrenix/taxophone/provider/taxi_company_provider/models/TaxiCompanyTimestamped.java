package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/**
 * The taxi company's contacts and service area as last received, with the time they came.
 */
public class TaxiCompanyTimestamped extends CacheableData {

    @SerializedName("name")
    private String name;
    @SerializedName("dispatcher_phone")
    private String dispatcherPhone;
    @SerializedName("blacklist_email")
    private String blacklistEmail;
    /**
     * The radius around the city centre orders are taken in, in kilometres; 0 when unlimited.
     */
    @SerializedName("service_radius_km")
    private double serviceRadiusKm;

    public TaxiCompanyTimestamped() {
    }

    public TaxiCompanyTimestamped(String name, String dispatcherPhone, String blacklistEmail, double serviceRadiusKm) {
        this.name = name;
        this.dispatcherPhone = dispatcherPhone;
        this.blacklistEmail = blacklistEmail;
        this.serviceRadiusKm = serviceRadiusKm;
    }

    public String getName() {
        return name;
    }

    public String getDispatcherPhone() {
        return dispatcherPhone;
    }

    public String getBlacklistEmail() {
        return blacklistEmail;
    }

    public double getServiceRadiusKm() {
        return serviceRadiusKm;
    }

    /**
     * What the "about the company" screen shows: site, mail, logo, phones, description.
     */
    @SerializedName("info")
    private TaxiCompany taxiCompany;

    public TaxiCompany getTaxiCompany() {
        return taxiCompany;
    }
}
