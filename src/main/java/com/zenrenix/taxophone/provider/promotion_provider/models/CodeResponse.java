package com.zenrenix.taxophone.provider.promotion_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a promo or referral code: {"code":0,"descr":"OK","data":{"kind":"promo"}}.
 * The kind says which sort of code was applied, "referral" or "promo".
 */
public class CodeResponse {

    public static final String KIND_REFERRAL = "referral";
    public static final String KIND_PROMO = "promo";

    @SerializedName("code")
    public int code;
    @SerializedName("descr")
    public String descr;
    @SerializedName("data")
    public Data data;

    public static class Data {
        @SerializedName("kind")
        public String kind;
        @SerializedName("value")
        public String value;
    }

    /**
     * The applied code's kind; null when the code was refused or the answer carries none.
     */
    public String getKind() {
        return code == 0 && data != null ? data.kind : null;
    }
}
