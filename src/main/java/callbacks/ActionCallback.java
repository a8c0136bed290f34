package callbacks;

/**
 * An action with no value, such as a button press: the one who gets it runs it when the action
 * happens. Kotlin code calls it as a function.
 */
@FunctionalInterface
public interface ActionCallback {
    void invoke();
}
