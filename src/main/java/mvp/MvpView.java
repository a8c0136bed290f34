package mvp;

/**
 * Marks the view side of a screen's presenter: what the presenter attaches and drives.
 */
public interface MvpView {
}
