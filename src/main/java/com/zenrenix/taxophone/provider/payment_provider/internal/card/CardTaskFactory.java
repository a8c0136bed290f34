package com.zenrenix.taxophone.provider.payment_provider.internal.card;

import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;

import settings.AppSettings;

/**
 * Builds the request for binding a new card: an empty gate binding with the signed-in phone.
 */
public abstract class CardTaskFactory {

    public static CardForGate create() {
        return new CardForGate("", "", "", AppSettings.getInstance().getPhone());
    }
}
