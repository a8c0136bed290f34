package com.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A copy of the payment options that a running order's edit works on, so the order's own
 * options change only when the edit is saved.
 */
public class PaymentOptionsForEdit extends PaymentOptions {

    /**
     * Starts from the order's choice, card and split.
     */
    public PaymentOptionsForEdit(PaymentOptions source) {
        updateFromEditState(source);
        updateFromNewState(source.getTotalSum(), source.isAutoPayment(), source.getClientName());
        dropChangeFlags();
    }

    /**
     * Pays the edited order with the SberPay card.
     */
    public void setUseSber(String cardId) {
        setCurrentPaymentType(TYPE_SBER);
        setUseCard(cardId);
    }

    public boolean isGooglePaymentSystem() {
        return useGooglePay();
    }

    /**
     * Makes the edit consistent before it is saved: a card choice without a card falls back to
     * cash, and a bonus above the total is capped at it.
     */
    public void validateOptions() {
        if ((useCard() || TYPE_SBER.equals(getCurrentPaymentType())) && (getUseCard() == null || getUseCard().isEmpty())) {
            setUseCash();
        }
        if (getCorrectedBonusSum() > getTotalSum()) {
            setCorrectedBonusSum(getTotalSum());
        }
    }
}
