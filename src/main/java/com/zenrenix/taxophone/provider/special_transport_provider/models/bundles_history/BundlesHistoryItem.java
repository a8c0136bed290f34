package com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;

/**
 * JSON model class for one bundle of the special transport history
 */

@Keep
public class BundlesHistoryItem {
    @SerializedName("id")
    private long id;

    public long getId() {
        return id;
    }


    /** Where the special transport was ordered to. */
    @SerializedName("address")
    private AddressAfterCreating address;

    public AddressAfterCreating getAddress() {
        return address;
    }
}
