package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing request numbers, 1 first; safe to call from several threads.
 */
public class SequenceCounter {
    private final AtomicInteger value = new AtomicInteger();

    public int next() {
        return value.incrementAndGet();
    }
}
