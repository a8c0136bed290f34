package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A card binding on the payment gateway. Sent as the request (with the client's phone) and
 * answered with where the client completes it: the gateway page (authorization path), a push
 * sent to the bank app (authorization id), or the Sberbank Online app.
 */
public class CardForGate implements CommonCard {
    @SerializedName("card_id")
    private String cardId;
    @SerializedName("authorization_path")
    private String authorizationPath;
    @SerializedName("authorization_id")
    private String authorizationId;
    @SerializedName("card_phone")
    private String cardPhone;
    @SerializedName("need_to_open_sbol")
    private boolean needToOpenSBOL;

    public CardForGate(String cardId, String authorizationPath, String authorizationId, String cardPhone) {
        this.cardId = cardId;
        this.authorizationPath = authorizationPath;
        this.authorizationId = authorizationId;
        this.cardPhone = cardPhone;
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    /**
     * The gateway page (or Sberbank Online link) where the binding is completed.
     */
    public String getAuthorizationPath() {
        return authorizationPath;
    }

    /**
     * Set for push payments, where the bank app confirms the binding; null otherwise.
     */
    public String getAuthorizationId() {
        return authorizationId;
    }

    public String getCardPhone() {
        return cardPhone;
    }

    public void setCardPhone(String cardPhone) {
        this.cardPhone = cardPhone;
    }

    /**
     * True when the binding is completed in the Sberbank Online app at the authorization path.
     */
    public boolean needToOpenSBOL() {
        return needToOpenSBOL;
    }
}
