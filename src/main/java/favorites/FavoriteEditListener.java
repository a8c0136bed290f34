package favorites;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/**
 * Told when the map has geocoded a new place for the favourite address being edited.
 */
public interface FavoriteEditListener {
    void onAddressChanged(AddressBeforeCreating address);
}
