package com.zenrenix.taxophone.provider.client_info_provider.models;

/**
 * Stands in for the client while none is signed in, so checks need no null test: a guest
 * individual with no id that may use none of the client-only options.
 */
public class FakeClientInfo extends ClientInfo {

    public FakeClientInfo() {
        super(-1, TYPE_INDIVIDUAL);
    }

    @Override
    public boolean canUseAuctionOrders() {
        return false;
    }
}
