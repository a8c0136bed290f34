package mvp;

/**
 * What a top bar's back button calls: the screen that owns the bar.
 */
public interface AddressPoint {
    void call();
}
