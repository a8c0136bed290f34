package com.zenrenix.taxophone.provider.order_provider.internal;

/**
 * Why the server did not create an order.
 */
public abstract class OrderRequestErrors {

    /**
     * The server refused the order (for example no crew can take it).
     */
    public static class CreationRejectedException extends Exception {
        public CreationRejectedException(String message) {
            super(message);
        }
    }

    /**
     * The request failed before the server decided.
     */
    public static class CreationFailedException extends Exception {
        public CreationFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The order's cost changed since the client saw it; the order waits for the client's word.
     */
    public static class CostChangedException extends Exception {
        public CostChangedException(String message) {
            super(message);
        }
    }
}
