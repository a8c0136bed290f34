package df;

import java.util.Collection;
import java.util.List;
import java.util.ArrayList;
import java.util.Arrays;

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

    /**
     * Reverses the array in place; null is left alone.
     */
    public static <T> void reverse(T[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            T item = array[i];
            array[i] = array[j];
            array[j] = item;
        }
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * A new array holding first's elements, then second's; a null array counts as empty.
     */
    public static <T> T[] concat(T[] first, T[] second) {
        if (first == null) {
            return second != null ? second.clone() : null;
        }
        if (second == null) {
            return first.clone();
        }
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * A new list that can grow, holding the array's elements; empty for null.
     */
    public static <T> List<T> toList(T[] array) {
        return array != null ? new ArrayList<>(Arrays.asList(array)) : new ArrayList<>();
    }
}
