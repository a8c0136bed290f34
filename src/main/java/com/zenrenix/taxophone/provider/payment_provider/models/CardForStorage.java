/*
 * Holds a stored card's id, mask, payment system and brand, mapped to JSON keys by Gson, and
 * classifies it: the payment system decides SberPay or SBP, the brand decides Visa or Mastercard,
 * all compared without case.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A bank card bound to the client's account, as kept on the device.
 */
public class CardForStorage implements CommonCard {
    public static final String PAYMENT_SYSTEM_SBERPAY = "sberpay";

    @SerializedName("card_id")
    private String cardId;
    @SerializedName("mask")
    private String mask;
    @SerializedName("payment_system")
    private String paymentSystem;

    /**
     * Lets Gson build the card before filling its fields from JSON.
     */
    public CardForStorage() {
    }

    public CardForStorage(String cardId, String mask, String paymentSystem) {
        this.cardId = cardId;
        this.mask = mask;
        this.paymentSystem = paymentSystem;
    }

    public String getCardId() {
        return cardId;
    }

    public String getMask() {
        return mask;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    /**
     * A null payment system reads false here and in isSbp, as equalsIgnoreCase returns false for
     * null.
     */
    public boolean isSberPayCard() {
        return PAYMENT_SYSTEM_SBERPAY.equalsIgnoreCase(paymentSystem);
    }

    public static final String PAYMENT_SYSTEM_SBP = "sbp";

    @SerializedName("brand")
    private String brand;
    @SerializedName("family_available")
    private boolean familyAvailable;

    /** An SBP (fast payments system) account rather than a card. */
    public boolean isSbp() {
        return PAYMENT_SYSTEM_SBP.equalsIgnoreCase(paymentSystem);
    }

    /**
     * No constructor sets brand, so a card built with the three-argument constructor answers false
     * to both brand checks.
     */
    public boolean isBrandVisa() {
        return "visa".equalsIgnoreCase(brand);
    }

    public boolean isBrandMasterCard() {
        return "mastercard".equalsIgnoreCase(brand);
    }

    /** Family members may pay with this card. */
    public void setFamilyAvailable(boolean familyAvailable) {
        this.familyAvailable = familyAvailable;
    }
}
