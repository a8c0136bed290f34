package com.zenrenix.taxophone.provider.order_provider.models.exceptions;

/**
 * The server would not cancel the order, for example because the trip has begun.
 */
public class CancelOrderException extends Exception {
    public CancelOrderException(String message) {
        super(message);
    }
}
