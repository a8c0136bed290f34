package mapmodels;

/**
 * Whether a map view still has to make its first camera move after it is laid out.
 */
public enum InitiatingState {
    FIRST_INITIATING,
    AFTER_FIRST_INITIATING
}
