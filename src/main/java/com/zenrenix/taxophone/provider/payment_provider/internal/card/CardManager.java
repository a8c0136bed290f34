package com.zenrenix.taxophone.provider.payment_provider.internal.card;

import androidx.core.util.Pair;

import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import api.ApiClient;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import payment.prefs.SavedCards;
import retrofit2.Response;
import settings.AppSettings;

/**
 * The client's bank cards on the server: loading them (own or a family owner's), binding a new
 * card through the gateway, deleting one and letting family members pay with it. Calls are
 * synchronous, for background threads; a failed call ends in IOException.
 */
public abstract class CardManager {

    private static <T> T body(Response<T> response) throws IOException {
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("card request failed: HTTP " + response.code());
        }
        return response.body();
    }

    private static String token() {
        return AppSettings.getInstance().getToken();
    }

    /**
     * familyOnly TRUE loads only cards family members may pay with; null loads all.
     */
    public static List<CardForStorage> loadCards(boolean fromWeb, boolean ownCards, Boolean familyOnly) throws IOException {
        return new ArrayList<>(body(ApiClient.getInstance().getCards(token(), fromWeb, ownCards, familyOnly, null)));
    }

    /**
     * The cards of the family account whose payments go through the owner's gate account.
     */
    public static List<CardForStorage> loadOwnerCards(boolean fromWeb, String ownerId, boolean ownCards, Boolean familyOnly)
            throws IOException {
        return new ArrayList<>(body(ApiClient.getInstance().getCards(token(), fromWeb, ownCards, familyOnly, ownerId)));
    }

    /**
     * Loads the client's cards, waiting at most timeoutMillis, and pairs them with whether they
     * differ from the saved cards of the given revision.
     */
    public static Pair<List<CardForStorage>, Boolean> loadCardsIfChanged(int revision, long timeoutMillis, Boolean familyOnly)
            throws IOException {
        List<CardForStorage> cards;
        try {
            cards = Single.fromCallable(() -> loadCards(true, true, familyOnly))
                    .subscribeOn(Schedulers.io())
                    .timeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .blockingGet();
        } catch (RuntimeException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }
        return new Pair<>(cards, SavedCards.revisionOf(cards) != revision);
    }

    /**
     * Starts binding a card on the gateway. The answer tells where the client completes it.
     * family binds it for the family account (SberPay), simpleUser for a family member (SBP).
     */
    public static CommonCard registerCard(CardForGate card, boolean family, boolean simpleUser, String deeplink)
            throws IOException {
        return body(ApiClient.getInstance().registerCard(token(), card, family, simpleUser, deeplink));
    }

    /**
     * Completes a binding with the code the client received; answers the stored card.
     */
    public static CardForStorage bindCard(CardForGate card, String code) throws IOException {
        return body(ApiClient.getInstance().bindCard(token(), card, code));
    }

    /**
     * True once the server deleted the card; false when it refused or could not be reached.
     */
    public static Boolean deleteCard(String cardId) {
        try {
            return Boolean.TRUE.equals(body(ApiClient.getInstance().deleteCard(token(), cardId)));
        } catch (IOException e) {
            return Boolean.FALSE;
        }
    }

    public static Boolean setFamilyAvailable(String cardId, boolean allowed) throws IOException {
        return body(ApiClient.getInstance().setCardFamilyAvailable(token(), cardId, allowed));
    }
}
