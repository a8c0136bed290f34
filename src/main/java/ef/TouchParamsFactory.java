package ef;

/**
 * Gives out the TouchParams a touch handler fills.
 */
public abstract class TouchParamsFactory {

    /**
     * A new, empty TouchParams.
     */
    public static TouchParams obtain() {
        return new TouchParams();
    }
}
