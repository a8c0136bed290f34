package callbacks;

/**
 * A click on one of several items; the value tells which one (an index, a type, an item).
 * Kotlin code calls it as a function.
 */
@FunctionalInterface
public interface ClickHandler {
    void invoke(Object value);
}
