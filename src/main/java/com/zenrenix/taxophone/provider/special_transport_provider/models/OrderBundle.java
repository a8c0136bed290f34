package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/**
 * JSON model class for a special transport order bundle
 */

@Keep
public class OrderBundle {
    @SerializedName("id")
    private long id;
    @SerializedName("order_bundle_type_id")
    private int typeId;

    /**
     * Resolved on the device from the bundle's addresses, not sent by the server.
     */
    private transient TaxophoneTimeZone departureTimezone;

    public long getId() {
        return id;
    }

    public int getTypeId() {
        return typeId;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public void setDepartureTimezone(TaxophoneTimeZone departureTimezone) {
        this.departureTimezone = departureTimezone;
    }

    /**
     * Bundles are the same when their ids are, so a reloaded bundle finds the orders kept under
     * its earlier copy in the controller's map.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrderBundle)) {
            return false;
        }
        return id == ((OrderBundle) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
