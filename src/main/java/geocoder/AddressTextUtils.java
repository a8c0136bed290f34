package geocoder;

/**
 * Helpers for the text of an address search.
 */
public final class AddressTextUtils {

    private AddressTextUtils() {
    }

    /**
     * The query as it is searched: no spaces at the ends and single spaces inside. Case is kept,
     * so "  Lenina   street 5 " gives "Lenina street 5". Null gives "".
     */
    public static String normalize(String query) {
        if (query == null) {
            return "";
        }
        return query.trim().replaceAll("\\s+", " ");
    }

    /**
     * The city of an address subtitle, which lists the city first: "Kazan, Tatarstan, Russia"
     * gives "Kazan". Null or blank gives null.
     */
    public static String extractCity(String subtitle) {
        if (subtitle == null) {
            return null;
        }
        String city = subtitle.split(",", 2)[0].trim();
        return city.isEmpty() ? null : city;
    }

    /**
     * The house number typed after a street: the last word of the query that starts with a digit.
     * "Lenina street 12k1" gives "12k1", "Lenina, 5/2" gives "5/2", "Lenina street" gives null.
     */
    public static String extractHouse(String query) {
        if (query == null) {
            return null;
        }
        String[] words = query.trim().split("[\\s,]+");
        for (int i = words.length - 1; i > 0; i--) {
            String word = words[i];
            if (!word.isEmpty() && Character.isDigit(word.charAt(0))) {
                return word;
            }
        }
        return null;
    }
}
