package df;

import java.util.Collection;
import java.util.List;

public abstract class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * The first element equal to item, or null.
     */
    public static Object find(List<?> list, Object item) {
        if (list == null) {
            return null;
        }
        int index = list.indexOf(item);
        return index >= 0 ? list.get(index) : null;
    }
}
