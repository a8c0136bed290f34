package addressmodels;

import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import address.AddressItem;

/**
 * An entry of the address menu's quick-pick list, or the address an address field shows: a
 * favourite or history address the user saved, a geocoder suggestion, or an address of the order.
 */
public class FavoriteAddress extends AddressItem {

    public FavoriteAddress(AddressBeforeCreating address) {
        super(address);
    }

    /**
     * A geocoder suggestion: its name as the title, its subtitle (else its city) under it.
     */
    public FavoriteAddress(SuggestedAddress address) {
        this.title = address.getName();
        this.city = address.getCity();
        this.subtitle = address.getSubtitle() != null ? address.getSubtitle() : address.getCity();
        this.name = address.getFavoriteName();
        this.type = address.getAddressType();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    /**
     * A saved address: a favourite when the user named it, else a plain history entry.
     */
    public FavoriteAddress(HistoryAddress address) {
        this.title = address.getName();
        this.city = address.getCity();
        this.subtitle = address.getCity();
        this.name = address.getFavoriteName();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }
}
