package com.zenrenix.taxophone.provider.order_provider.models.address_models;

/**
 * Points at one address of the order being composed: the departure, a stop (0-based among the
 * stops) or the arrival.
 */
public class AddressIndex {

    public static final AddressIndex DEPARTURE = new AddressIndex(Kind.DEPARTURE, -1);
    public static final AddressIndex ARRIVAL = new AddressIndex(Kind.ARRIVAL, -1);

    public enum Kind {
        DEPARTURE,
        STOP,
        ARRIVAL
    }

    private final Kind kind;
    private final int stopIndex;

    /**
     * A stop, 0 being the first stop after the departure.
     */
    public AddressIndex(int stopIndex) {
        this(Kind.STOP, stopIndex);
    }

    private AddressIndex(Kind kind, int stopIndex) {
        this.kind = kind;
        this.stopIndex = stopIndex;
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isDeparture() {
        return kind == Kind.DEPARTURE;
    }

    public boolean isArrival() {
        return kind == Kind.ARRIVAL;
    }

    public boolean isStop() {
        return kind == Kind.STOP;
    }

    /**
     * -1 unless this is a stop.
     */
    public int getStopIndex() {
        return stopIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AddressIndex)) return false;
        AddressIndex index = (AddressIndex) other;
        return kind == index.kind && stopIndex == index.stopIndex;
    }

    @Override
    public int hashCode() {
        return 31 * kind.hashCode() + stopIndex;
    }
}
