package payments;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import java.util.ArrayList;
import java.util.List;

import client.ClientInfoManager;
import features.FeatureFlags;
import payment.checkout.PaymentCoordinator;
import preferences.PreferenceStorage;

/**
 * The payment choice of the order being composed, the cards bound on this device and the payment
 * session. The last saved payment type and card come back on the next launch.
 */
public class PaymentsController {
    private static final String SAVED_CARDS = "payments_saved_cards";
    private static final String SAVED_TYPE = "payments_saved_type";
    private static final String SAVED_CARD = "payments_saved_card";
    private static final String BONUS_MAX_USED = "payments_bonus_max_used";
    private static final String SESSION_TOKEN = "payments_session_token";

    private static PaymentsController instance;

    public static synchronized PaymentsController getInstance() {
        if (instance == null) {
            instance = new PaymentsController();
        }
        return instance;
    }

    private PaymentsController() {
        PaymentOptions paymentOptions = getPaymentOptions();
        String type = PreferenceStorage.getString(SAVED_TYPE);
        if (!type.isEmpty()) {
            paymentOptions.setCurrentPaymentType(type);
        }
        String card = PreferenceStorage.getString(SAVED_CARD);
        if (!card.isEmpty()) {
            paymentOptions.setUseCard(card);
        }
        paymentOptions.dropChangeFlags();
    }

    /**
     * The payment coordinator's choice, the one the payment list sets: one choice for the order
     * being composed.
     */
    public PaymentOptions getPaymentOptions() {
        return PaymentCoordinator.getInstance().getPaymentOptions();
    }

    /**
     * The cards bound on this device; empty when none.
     */
    public List<CardForStorage> getSavedCards() {
        String json = PreferenceStorage.getString(SAVED_CARDS);
        if (!json.isEmpty()) {
            try {
                List<CardForStorage> cards = new Gson().fromJson(json, new TypeToken<List<CardForStorage>>() {
                }.getType());
                if (cards != null) {
                    return cards;
                }
            } catch (JsonSyntaxException e) {
                return new ArrayList<>();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Stores the cards bound on this device.
     */
    public void setSavedCards(List<CardForStorage> cards) {
        PreferenceStorage.putString(SAVED_CARDS, new Gson().toJson(cards != null ? cards : new ArrayList<>()));
    }

    /**
     * The order is then paid with bonuses (and whatever covers the rest later).
     */
    public void clearOrderPaymentType() {
        getPaymentOptions().setCurrentPaymentType(null);
    }

    public double getBonusSum() {
        return getPaymentOptions().getBonusSum();
    }

    /**
     * Remembers whether the last order spent the client's whole bonus limit.
     */
    public void updateBonusUsage(boolean maxUsed) {
        PreferenceStorage.putBoolean(BONUS_MAX_USED, maxUsed);
    }

    /**
     * Saves the current payment type and card for the next order.
     */
    public void reSaveSelectedTypes() {
        String type = getPaymentOptions().getCurrentPaymentType();
        if (type != null) {
            PreferenceStorage.putString(SAVED_TYPE, type);
        } else {
            PreferenceStorage.remove(SAVED_TYPE);
        }
        String card = getPaymentOptions().getUseCard();
        if (card != null) {
            PreferenceStorage.putString(SAVED_CARD, card);
        } else {
            PreferenceStorage.remove(SAVED_CARD);
        }
    }

    public void dropChangeFlags() {
        getPaymentOptions().dropChangeFlags();
    }

    /**
     * This device, for the payment session.
     */
    public DeviceInfo getCurrentDeviceInfo() {
        String deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        return new DeviceInfo(deviceName, Build.VERSION.RELEASE, PreferenceStorage.getString(SESSION_TOKEN));
    }

    public void updateSessionToken(String token) {
        PreferenceStorage.putString(SESSION_TOKEN, token != null ? token : "");
    }

    /**
     * Google Pay is usable once the wallet's readiness check said so (the coordinator asks it).
     */
    public boolean isGooglePayAvailable() {
        return PaymentCoordinator.getInstance().isGpayAvailable();
    }

    /**
     * An entity client that pays only by bank transfer.
     */
    public boolean isCashlessOnly() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        return info != null && info.isEntityClientType() && info.isCashlessOnly();
    }

    /**
     * There is something to choose besides cash: a bound card, Google Pay or bank transfer.
     */
    public boolean hasPaymentOptions() {
        return !getSavedCards().isEmpty() || isGooglePayAvailable() || isCashlessOnly();
    }

    /**
     * Paying in advance by card or Google Pay needs a known destination to fix the price.
     */
    public boolean isDestinationRequired() {
        return FeatureFlags.isPaymentRequired()
                && (getPaymentOptions().useCard() || getPaymentOptions().useGooglePay());
    }
}
