package com.zenrenix.taxophone.provider.payment_provider.models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import client.ClientInfoManager;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import config.MapConfig;
import payment.prefs.PaymentConfig;
import payment.prefs.PaymentPreferences;
import payment.prefs.SavedCards;
import com.google.gson.annotations.SerializedName;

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
    /** The sum the client chose to spend; each total's bonus part (bonusSum) is cut from it, it stays. */
    private double chosenBonusSum;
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

    /**
     * Pays by the card with this id.
     */
    public void setUseCard(String cardId) {
        setCurrentPaymentType(TYPE_CARD);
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
        chosenBonusSum = bonusSum;
    }

    public double getChosenBonusSum() {
        return chosenBonusSum;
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

    /** Paid by scanning the taxi service's QR code. */
    public static final String TYPE_QR = "qr";

    public boolean useQR() {
        return TYPE_QR.equals(currentPaymentType);
    }

    /** Cash and the cashless account together. */
    public static final String TYPE_CASHLESS_AND_CASH = "cashlessAndCash";
    /** A SberPay card chosen while an order is edited. */
    public static final String TYPE_SBER = "sber";

    private double cashSum;
    private double cashlessSum;
    private double cardSum;
    private double correctedBonusSum;
    private double cardCommission;
    private boolean cashSumChanged;
    private boolean cashlessSumChanged;
    private boolean cardSumChanged;
    private boolean bonusSumChanged;
    private DeviceInfo deviceInfo;
    private GpayTransaction gPayTransaction;
    private String gPayToken;
    /** The wallet card of the last Google Pay payment, sent with wallet top-ups. */
    private GpayCardInfo gPayCardInfo;
    /** Auction choice and offered cost per crew type id (0 when no crew type is chosen). */
    private final Map<Integer, Boolean> auctions = new HashMap<>();
    private final Map<Integer, Double> auctionCosts = new HashMap<>();

    /**
     * The wallet card Google Pay paid with: its network (VISA, MASTERCARD) and its last digits.
     */
    public static class GpayCardInfo {
        private final String cardNetwork;
        private final String cardDetails;

        public GpayCardInfo(String cardNetwork, String cardDetails) {
            this.cardNetwork = cardNetwork;
            this.cardDetails = cardDetails;
        }

        public String getCardNetwork() {
            return cardNetwork;
        }

        public String getCardDetails() {
            return cardDetails;
        }
    }

    /* Choosing how to pay */

    public void setUseCash() {
        setCurrentPaymentType(TYPE_CASH);
        clearSumFlags();
    }

    public void setUseCashless() {
        setCurrentPaymentType(TYPE_CASHLESS);
        clearSumFlags();
    }

    public void setUseGooglePay() {
        setCurrentPaymentType(TYPE_GOOGLE_PAY);
        clearSumFlags();
    }

    public void setUseQR() {
        setCurrentPaymentType(TYPE_QR);
        clearSumFlags();
    }

    private void clearSumFlags() {
        cashSumChanged = false;
        cashlessSumChanged = false;
        cardSumChanged = false;
    }

    /**
     * Pays the order with the card and remembers the card for that order.
     */
    public void setUseCard(String cardId, String orderId) {
        setCurrentPaymentType(TYPE_CARD);
        clearSumFlags();
        setUseCard(cardId);
        try {
            PaymentPreferences.setOrderCardId(Long.parseLong(orderId), cardId);
        } catch (NumberFormatException e) {
            // An order without a numeric id keeps only the choice.
        }
    }

    /**
     * Marks the card as the chosen one; the payment type becomes card.
     */
    public void setSelectedCardId(String cardId) {
        setUseCard(cardId);
    }

    /**
     * The card (a SberPay card too) is the chosen way of paying; ids compare without case.
     */
    public boolean useCard(String cardId) {
        return (useCard() || TYPE_SBER.equals(getCurrentPaymentType())) && cardId != null
                && cardId.equalsIgnoreCase(getUseCard());
    }

    public boolean useCashlessAndCash() {
        return TYPE_CASHLESS_AND_CASH.equals(getCurrentPaymentType());
    }

    private CardForStorage findSelectedCard() {
        List<CardForStorage> cards = SavedCards.getCards();
        if (cards != null && getUseCard() != null) {
            for (CardForStorage card : cards) {
                if (card != null && getUseCard().equalsIgnoreCase(card.getCardId())) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * The chosen card is a SberPay card (or SberPay was chosen while editing an order).
     */
    public boolean useSberPay() {
        if (TYPE_SBER.equals(getCurrentPaymentType())) {
            return true;
        }
        CardForStorage card = useCard() ? findSelectedCard() : null;
        return card != null && card.isSberPayCard();
    }

    /**
     * The chosen card is an SBP account.
     */
    public boolean useSbpPay() {
        CardForStorage card = useCard() ? findSelectedCard() : null;
        return card != null && card.isSbp();
    }

    public boolean isClientUseBankCard() {
        return useCard();
    }

    /* The payment system of the chosen way of paying */

    public boolean isCardPaymentSystem() {
        return useCard() && !useSberPay() && !useSbpPay();
    }

    public boolean isQrPaymentSystem() {
        return useQR();
    }

    public boolean isSberPaymentSystem() {
        return useSberPay();
    }

    public boolean isSbpPaymentSystem() {
        return useSbpPay();
    }

    /* The split of the cost */

    public double getCashSum() {
        return cashSum;
    }

    public void setCashSum(double cashSum) {
        this.cashSum = cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public void setCashlessSum(double cashlessSum) {
        this.cashlessSum = cashlessSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public void setCardSum(double cardSum) {
        this.cardSum = cardSum;
    }

    /**
     * The bonus actually spent, capped by the caller at the total.
     */
    public double getCorrectedBonusSum() {
        return correctedBonusSum;
    }

    public void setCorrectedBonusSum(double correctedBonusSum) {
        if (this.correctedBonusSum != correctedBonusSum) {
            bonusSumChanged = true;
        }
        this.correctedBonusSum = correctedBonusSum;
    }

    /**
     * Puts what is left of the total after bonuses on the chosen way of paying; the others get 0.
     */
    public void setWholeTripSumForCurrentPaymentType() {
        double rest = Math.max(getTotalSum() - getBonusSum(), 0.0);
        cashSum = useCash() || useQR() ? rest : 0.0;
        cashlessSum = useCashless() || useCashlessAndCash() ? rest : 0.0;
        cardSum = useCard() || useGooglePay() || TYPE_SBER.equals(getCurrentPaymentType()) ? rest : 0.0;
    }

    /**
     * The order's bonus part: the sum chosen (all the bonuses held when none is), at most the
     * bonuses the client holds and the total once it is known.
     */
    public double getBonusPart() {
        return getBonusPart(totalSum);
    }

    private double getBonusPart(double total) {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        double held = info != null ? Math.max(0, info.getBonusMaxValue()) : 0;
        double part = Math.min(chosenBonusSum > 0 ? chosenBonusSum : held, held);
        return total > 0 ? Math.min(part, total) : part;
    }

    /**
     * Splits the total: the bonus part while bonuses are used (else none; the sum chosen stays
     * for the next total), the chosen way of paying the rest.
     */
    public void splitTotal() {
        bonusSum = useBonus ? getBonusPart() : 0;
        setCorrectedBonusSum(bonusSum);
        setWholeTripSumForCurrentPaymentType();
    }

    /**
     * The card held less than the card part of the cost.
     */
    public boolean isHoldInsufficient() {
        return useCard() && cardSum > 0.0 && cardSum < getTotalSum() - getBonusSum();
    }

    /* What changed since the flags were dropped (the flags read false once dropChangeFlags ran) */

    public void setCashSumChanged() {
        cashSumChanged = true;
        cashlessSumChanged = false;
        cardSumChanged = false;
        changed = true;
    }

    public void setCashlessSumChanged() {
        cashlessSumChanged = true;
        cashSumChanged = false;
        cardSumChanged = false;
        changed = true;
    }

    public void setCardSumChanged() {
        cardSumChanged = true;
        cashSumChanged = false;
        cashlessSumChanged = false;
        changed = true;
    }

    public boolean isCashSumChanged() {
        return isChanged() && cashSumChanged;
    }

    public boolean isCashlessSumChanged() {
        return isChanged() && cashlessSumChanged;
    }

    public boolean isCardSumChanged() {
        return isChanged() && cardSumChanged;
    }

    public boolean isBonusSumChanged() {
        return isChanged() && bonusSumChanged;
    }

    public boolean isSumChanged() {
        return isCashSumChanged() || isCashlessSumChanged() || isCardSumChanged();
    }

    /* Bonuses */

    /**
     * A discounted price is shown while bonuses are spent.
     */
    public boolean canShowDiscount() {
        return useBonus() && correctedBonusSum > 0.0;
    }

    public boolean isBonusParamExists() {
        return useBonus() || getBonusSum() > 0.0 || correctedBonusSum > 0.0;
    }

    /**
     * Bonuses the service applied by itself (implicit bonus mode).
     */
    public boolean isUseImplicitBonuses() {
        return PaymentConfig.isImplicitBonusMode() && getBonusSum() > 0.0;
    }

    public void resetSelectedBonuses() {
        setUseBonus(false);
        setBonusSum(0.0);
        correctedBonusSum = 0.0;
    }

    public void clearBonusOptionsParams() {
        resetSelectedBonuses();
        bonusSumChanged = false;
    }

    /**
     * The total less the bonus, never below 0.
     */
    public double getFinalPrice(double bonusSum) {
        return Math.max(getTotalSum() - bonusSum, 0.0);
    }

    /**
     * The crew type's cost (the total when it has none) less the bonus part it would take, never below 0.
     */
    public double getFinalPriceForCrewType(double totalPrice, double crewCost) {
        double price = crewCost > 0.0 ? crewCost : totalPrice;
        return useBonus() ? Math.max(price - getBonusPart(price), 0.0) : price;
    }

    /* Card payment details */

    public double getCardCommission() {
        return cardCommission;
    }

    public void updateCommission(double commission) {
        cardCommission = commission;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The promo code the payment is made with: the active promo code, null when none.
     */
    public String getPromoName() {
        MapConfig mapConfig = MapConfig.getInstance();
        return mapConfig.isPromoActive() ? mapConfig.getPromoCode() : null;
    }

    /* Wallet */

    public GpayTransaction getGPayTransaction() {
        return gPayTransaction;
    }

    public void setGPayTransaction(GpayTransaction gPayTransaction) {
        this.gPayTransaction = gPayTransaction;
    }

    public String getgPayToken() {
        return gPayToken;
    }

    public void setgPayToken(String gPayToken) {
        this.gPayToken = gPayToken;
    }

    public void setgPayCardInfo(GpayCardInfo gPayCardInfo) {
        this.gPayCardInfo = gPayCardInfo;
    }

    /* Auction, per crew type */

    public boolean isAuction(int crewTypeId) {
        return Boolean.TRUE.equals(auctions.get(crewTypeId));
    }

    public void setAuction(boolean auction, int crewTypeId) {
        auctions.put(crewTypeId, auction);
    }

    /**
     * -1 when no cost was offered for the crew type.
     */
    public double getAuctionCost(int crewTypeId) {
        Double cost = auctionCosts.get(crewTypeId);
        return cost != null ? cost : -1.0;
    }

    public void setAuctionCost(double cost, int crewTypeId) {
        auctionCosts.put(crewTypeId, cost);
    }

    public void reInitAuctionOptions() {
        auctions.clear();
        auctionCosts.clear();
    }

    /* Keeping and resetting */

    /**
     * Sums, commission and change flags start over; the chosen way of paying stays.
     */
    public void partialReInit() {
        cashSum = 0.0;
        cashlessSum = 0.0;
        cardSum = 0.0;
        cardCommission = 0.0;
        cashSumChanged = false;
        cashlessSumChanged = false;
        cardSumChanged = false;
        bonusSumChanged = false;
    }

    /**
     * Saves the chosen way of paying (and card) as the active client's choice.
     */
    public void reSaveSelectedPaymentTypes() {
        int clientId = ClientInfoManager.getInstance().getActiveClientId();
        if (clientId > 0 && getCurrentPaymentType() != null) {
            PaymentPreferences.setPaymentType(getCurrentPaymentType(), clientId);
            if (useCard() && getUseCard() != null) {
                PaymentPreferences.setCardId(getUseCard(), clientId);
            }
        }
    }

    /**
     * Forgets the client's saved choice; for the active client the choice here goes back to cash.
     */
    public void clearAllPaymentOptions(int clientId) {
        PaymentPreferences.resetPaymentType(clientId);
        PaymentPreferences.removeCardId(String.valueOf(clientId));
        if (clientId == ClientInfoManager.getInstance().getActiveClientId()) {
            setUseCard(null);
            setUseCash();
        }
    }

    /**
     * The edited order's choice differs from this one: another way of paying, another card or
     * another bonus sum.
     */
    public boolean isPaymentOptionChanged(PaymentOptions edited) {
        return !Objects.equals(getCurrentPaymentType(), edited.getCurrentPaymentType())
                || !Objects.equals(getUseCard(), edited.getUseCard()) || getBonusSum() != edited.getBonusSum();
    }

    /**
     * Takes the edited order's choice, card and split, and which part of it changed.
     */
    public void updateFromEditState(PaymentOptions edited) {
        // The card first: choosing it makes the way "card", which the edited way then replaces.
        setUseCard(edited.getUseCard());
        setCurrentPaymentType(edited.getCurrentPaymentType());
        setUseBonus(edited.useBonus());
        setBonusSum(edited.getBonusSum());
        cashSum = edited.cashSum;
        cashlessSum = edited.cashlessSum;
        cardSum = edited.cardSum;
        correctedBonusSum = edited.correctedBonusSum;
        cashSumChanged = edited.cashSumChanged;
        cashlessSumChanged = edited.cashlessSumChanged;
        cardSumChanged = edited.cardSumChanged;
    }

    /**
     * The state of the money held on the card for the order: "success", "failed" or
     * "waiting_confirm"; null when nothing is held.
     */
    @SerializedName("auto_payment_hold_state")
    private String autoPaymentHoldState;

    public boolean autoPaymentHoldStateIsSuccess() {
        return "success".equals(autoPaymentHoldState);
    }

    public boolean autoPaymentHoldStateIsFailed() {
        return "failed".equals(autoPaymentHoldState);
    }

    public boolean autoPaymentHoldStateIsWaitingConfirm() {
        return "waiting_confirm".equals(autoPaymentHoldState);
    }


    /**
     * The client chose to spend as much bonus as the order allows.
     */
    private boolean useBonusMax;

    public void setUseBonusMax(boolean useBonusMax) {
        this.useBonusMax = useBonusMax;
    }

    /**
     * The amount taken off the price: the bonus spent, 0 while no bonus is used.
     */
    public double getDiscount() {
        return useBonus() ? correctedBonusSum : 0.0;
    }
}
