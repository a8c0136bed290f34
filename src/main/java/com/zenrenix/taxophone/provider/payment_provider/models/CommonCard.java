package com.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A card as the payment gateway answers a card request: either a binding still to be completed
 * on the gateway ({@link CardForGate}) or a card already stored for the client.
 */
public interface CommonCard {

    String getCardId();
}
