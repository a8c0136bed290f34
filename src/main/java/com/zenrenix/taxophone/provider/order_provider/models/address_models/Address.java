package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import com.zenrenix.taxophone.utils.ICoordinated;

/**
 * An address of an order, before or after the order is created, whose place can be read and
 * moved. The map gives an address without coordinates a fallback place through it.
 */
public interface Address extends ICoordinated {
    void setLatitude(double latitude);

    void setLongitude(double longitude);
}
