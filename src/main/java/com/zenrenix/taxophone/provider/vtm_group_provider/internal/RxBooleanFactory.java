/*
 * Boxes a primitive boolean through Boolean.valueOf, which returns the shared TRUE or FALSE
 * instance.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

public abstract class RxBooleanFactory {
    public static Boolean of(boolean value) {
        return Boolean.valueOf(value);
    }
}
