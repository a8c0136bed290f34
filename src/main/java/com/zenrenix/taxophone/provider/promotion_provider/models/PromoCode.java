package com.zenrenix.taxophone.provider.promotion_provider.models;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import utils.DateFormatUtils;

/**
 * One of the client's promo or referral codes as the server lists it: the code, what it gives,
 * its kind ("promo" or "referral"), the time it is valid until (yyyyMMddHHmmss) and how many uses
 * are left.
 */
public class PromoCode {

    @SerializedName("code")
    private String code;
    @SerializedName("value")
    private String value;
    @SerializedName("kind")
    private String kind;
    @SerializedName("until")
    private String until;
    @SerializedName("left")
    private int left;

    public String getCode() {
        return code;
    }

    /**
     * What the code gives, as the server writes it; null or "0" when it gives nothing itself.
     */
    public String getValue() {
        return value;
    }

    /**
     * "promo" or "referral" (CodeResponse.KIND_*); "" when the server gave none.
     */
    public String getKind() {
        return kind != null ? kind : "";
    }

    /**
     * The time the code is valid until, null when it has no end or can't be read.
     */
    private Date getUntil() {
        return DateFormatUtils.parseDate(until);
    }

    /**
     * The last day the code is valid as dd.MM.yyyy (the server's text as it is when it is not a
     * yyyyMMddHHmmss time); "" when it has no end.
     */
    public String getUntilString() {
        Date date = getUntil();
        if (date == null) {
            return until != null ? until : "";
        }
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
    }

    /**
     * How many more times the code can be used.
     */
    public int getLeft() {
        return left;
    }

    public String getLeftString() {
        return String.valueOf(left);
    }
}
