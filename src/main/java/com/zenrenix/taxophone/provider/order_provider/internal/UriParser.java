package com.zenrenix.taxophone.provider.order_provider.internal;

import android.net.Uri;

/**
 * Reads the phone text of an order deep link, for example taxophone://order?phone=79001234567.
 * The text may also carry the passenger's name after the phone (see OrderController).
 */
public abstract class UriParser {
    public static final String PHONE_PARAMETER = "phone";

    /**
     * The "phone" query parameter, else the last path segment, else "" (never null).
     */
    public static String parse(Uri deepLink) {
        if (deepLink == null) {
            return "";
        }
        String phone = null;
        if (deepLink.isHierarchical()) {
            phone = deepLink.getQueryParameter(PHONE_PARAMETER);
        }
        if (phone == null || phone.isEmpty()) {
            phone = deepLink.getLastPathSegment();
        }
        return phone != null ? phone.trim() : "";
    }
}
