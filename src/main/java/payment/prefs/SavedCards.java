package payment.prefs;

import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cards last loaded from the server, kept for the running app: the client's own cards and
 * the cards of each family account owner (by gate owner id). The revision identifies the saved
 * list of the client's own cards, so a later load can tell whether they changed.
 */
public abstract class SavedCards {
    private static List<CardForStorage> cards;
    private static final Map<String, List<CardForStorage>> ownerCards = new HashMap<>();

    /**
     * Null until cards were saved; the list is a copy.
     */
    public static synchronized List<CardForStorage> getCards() {
        return cards != null ? new ArrayList<>(cards) : null;
    }

    public static synchronized void save(List<CardForStorage> loaded) {
        cards = loaded != null ? new ArrayList<>(loaded) : null;
    }

    /**
     * Adds a newly bound card, replacing a saved card with the same id.
     */
    public static synchronized void add(CardForStorage card) {
        if (card == null) {
            return;
        }
        if (cards == null) {
            cards = new ArrayList<>();
        }
        remove(card);
        cards.add(card);
    }

    /**
     * Removes the saved card with the card's id, compared without case.
     */
    public static synchronized void remove(CardForStorage card) {
        if (cards == null || card == null || card.getCardId() == null) {
            return;
        }
        for (int i = cards.size() - 1; i >= 0; i--) {
            CardForStorage saved = cards.get(i);
            if (saved != null && card.getCardId().equalsIgnoreCase(saved.getCardId())) {
                cards.remove(i);
            }
        }
    }

    public static synchronized void clear() {
        cards = null;
    }

    /**
     * The revision of the saved list: the same cards in the same order give the same number, and
     * nothing saved gives 0.
     */
    public static synchronized int getRevision() {
        return cards != null ? revisionOf(cards) : 0;
    }

    /**
     * The revision a list of cards would have once saved; never 0.
     */
    public static int revisionOf(List<CardForStorage> list) {
        int revision = 17;
        for (CardForStorage card : list) {
            String id = card != null ? card.getCardId() : null;
            revision = 31 * revision + (id != null ? id.toLowerCase().hashCode() : 0);
        }
        return revision != 0 ? revision : 1;
    }

    /**
     * Never null: an owner with nothing saved has an empty list.
     */
    public static synchronized List<CardForStorage> getOwnerCards(String ownerId) {
        List<CardForStorage> saved = ownerCards.get(ownerId);
        return saved != null ? new ArrayList<>(saved) : new ArrayList<>();
    }

    public static synchronized void saveOwnerCards(String ownerId, List<CardForStorage> loaded) {
        ownerCards.put(ownerId, loaded != null ? new ArrayList<>(loaded) : new ArrayList<>());
    }

    public static synchronized void clearOwnerCards() {
        ownerCards.clear();
    }
}
