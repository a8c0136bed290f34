package topbar;

/**
 * The background a TopBarView part is drawn on.
 */
public enum BackgroundType {
    /** No background: the screen shows through. */
    TRANSPARENT,
    /** A white background. */
    WHITE
}
