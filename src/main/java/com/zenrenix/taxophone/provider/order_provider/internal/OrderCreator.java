package com.zenrenix.taxophone.provider.order_provider.internal;

import java.io.IOException;

/**
 * Sending a new order to the backend.
 */
public class OrderCreator {

    /**
     * The order could not be created: the request failed on its way or the backend gave no
     * answer, so it may be sent again.
     */
    public static class CreationException extends IOException {
        public CreationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
