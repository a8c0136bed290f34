package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * JSON model class for one order of a special transport bundle
 */

@Keep
public class JaldaToOrder {
    @SerializedName("id")
    private long id;

    public long getId() {
        return id;
    }
}
