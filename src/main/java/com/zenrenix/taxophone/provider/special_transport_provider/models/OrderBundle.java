package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import java.util.List;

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

    /**
     * A bundle is NEW until its crews are assigned, then IN_PROGRESS until it ends.
     */
    public enum State {
        @SerializedName("new")
        NEW,
        @SerializedName("in_progress")
        IN_PROGRESS,
        @SerializedName("finished")
        FINISHED,
        @SerializedName("canceled")
        CANCELED
    }

    @SerializedName("state")
    private State state;

    public State getState() {
        return state;
    }

    public boolean isNew() {
        return state == State.NEW;
    }


    /** The bundle's addresses; the first is the work address the transport comes to. */
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }
}
