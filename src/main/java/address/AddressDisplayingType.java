package address;

/**
 * The role an address row plays: the order's departure, its final destination, an intermediate
 * stop, or an entry of the suggestion list.
 */
public enum AddressDisplayingType {
    DEPARTURE,
    ARRIVAL,
    STOP,
    SUGGESTED
}
