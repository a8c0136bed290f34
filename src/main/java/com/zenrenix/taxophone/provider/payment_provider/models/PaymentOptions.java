package com.zenrenix.taxophone.provider.payment_provider.models;

/**
 * How the order being composed is paid: one payment type ("cash", "card", "gPay" or "cashless"),
 * the chosen card for "card", and whether bonuses are spent on top. An order's state refreshes the
 * bill sums, the auto-payment flag and the client name.
 */
public class PaymentOptions {
    public static final String TYPE_CASH = "cash";
    public static final String TYPE_CARD = "card";
    public static final String TYPE_GOOGLE_PAY = "gPay";
    public static final String TYPE_CASHLESS = "cashless";

    private String currentPaymentType = TYPE_CASH;
    private String useCard;
    private boolean useBonus;
    private double bonusSum;
    private double totalSum;
    private boolean autoPayment;
    private String clientName;
    /** Set when the choice changed since it was last saved. */
    private boolean changed;

    public String getCurrentPaymentType() {
        return currentPaymentType;
    }

    /**
     * Null clears the payment type, so no type is in use.
     */
    public void setCurrentPaymentType(String paymentType) {
        if (paymentType == null ? currentPaymentType != null : !paymentType.equals(currentPaymentType)) {
            changed = true;
        }
        currentPaymentType = paymentType;
    }

    /**
     * The id of the chosen card, null when none.
     */
    public String getUseCard() {
        return useCard;
    }

    public void setUseCard(String cardId) {
        useCard = cardId;
        changed = true;
    }

    public boolean useCash() {
        return TYPE_CASH.equals(currentPaymentType);
    }

    public boolean useCard() {
        return TYPE_CARD.equals(currentPaymentType);
    }

    public boolean useGooglePay() {
        return TYPE_GOOGLE_PAY.equals(currentPaymentType);
    }

    public boolean useCashless() {
        return TYPE_CASHLESS.equals(currentPaymentType);
    }

    public boolean useBonus() {
        return useBonus;
    }

    public void setUseBonus(boolean useBonus) {
        if (this.useBonus != useBonus) {
            changed = true;
        }
        this.useBonus = useBonus;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public boolean isAutoPayment() {
        return autoPayment;
    }

    public String getClientName() {
        return clientName;
    }

    public boolean isChanged() {
        return changed;
    }

    public void dropChangeFlags() {
        changed = false;
    }

    /**
     * Takes the order's bill as the total sum, the auto-payment flag and the client name.
     */
    public void updateFromNewState(double bill, boolean autoPayment, String clientName) {
        totalSum = bill;
        this.autoPayment = autoPayment;
        this.clientName = clientName;
    }
}
