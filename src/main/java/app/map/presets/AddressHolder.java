package app.map.presets;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/**
 * An order address with its role on the map: 0 the departure, 1 the destination, 2 a stop on the
 * way, 3 and 4 the destination of a history order (list and detail).
 */
public class AddressHolder {
    public final AddressBeforeCreating address;
    public final int index;

    public AddressHolder(AddressBeforeCreating address, int index) {
        this.address = address;
        this.index = index;
    }
}
