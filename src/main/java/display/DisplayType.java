package display;

/**
 * What the current orders screen lists: the taxi orders or the special transport bundles.
 */
public enum DisplayType {
    ORDERS,
    BUNDLES
}
