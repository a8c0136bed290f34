/*
 * Holds one shared payment state for the app and drives each gateway call for the active order and
 * its clients. getInstance creates the single instance lazily; its constructor sets up the Google
 * Pay client and asks the wallet whether it is ready. Saved cards come from CardManager into
 * SavedCards. They are then checked against each client's saved payment type and card id in
 * PaymentPreferences, which decides whether cash, cashless or a card is preselected in the
 * PaymentOptions. Gateway calls are wrapped in RxJava sources built with fromCallable or defer, so
 * nothing runs until a caller subscribes, and status checks poll every three seconds. Card loading
 * and card deletion report through BehaviorSubjects that are replaced on each call, so callers
 * must fetch the subject after starting the work.
 */
package payment.checkout;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.client_info_provider.models.FakeClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.card.CardTaskFactory;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.GooglePaymentManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentFormatter;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentSumSender;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

import app.payment.GatewayConfig;
import app.payment.GooglePayRequestBuilder;
import app.order.OrderController;
import app.vtm.VtmGroupManager;
import client.ClientInfoManager;
import crewtypes.CrewTypeManager;
import reporting.ErrorReporter;
import locale.CurrencyFormat;
import config.MapConfig;
import settings.AppSettings;
import app.invoice.InvoiceSender;
import app.toggles.FeatureToggles;
import features.FeatureFlags;
import payment.prefs.PaymentConfig;
import payment.prefs.SavedCards;
import payment.prefs.PaymentPreferences;
import df.CollectionUtils;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import androidx.core.util.Pair;

import org.reactivestreams.Publisher;

import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Most state lives in instance fields of the single instance. The ready flag is static, and
 * preferences, SavedCards and the config classes are reached through static calls, so work on
 * several orders or clients shares the same stores.
 */
public class PaymentCoordinator {
    /**
     * Created here and again in reset; a subscriber that took the subject before a reset keeps the
     * old object and does not see the new one.
     */
    private BehaviorSubject<Boolean> paymentSubject = BehaviorSubject.create();
    /**
     * Replaced by a fresh object in reset and resetPaymentOptions, so a reference taken from
     * getPaymentOptions before either call points at the old options afterwards.
     */
    private PaymentOptions paymentOptions;

    private String promoCode;
    private String sessionToken;

    /**
     * Null until the first loadCardsAsync and again after reset, so getBalanceSubscription can
     * return null; each load assigns a new subject.
     */
    private BehaviorSubject<Boolean> cardsLoadSubject;
    /**
     * Null until the first checkCardAsync and after reset, so getCardCheckSubscription can return
     * null; each deletion assigns a new subject.
     */
    private BehaviorSubject<Boolean> cardDeleteSubject;
    /**
     * Volatile so the second, unsynchronized read in getInstance sees a fully built object and
     * never a half-initialised one.
     */
    private static volatile PaymentCoordinator instance = null;

    /**
     * Static, so reset leaves it alone and every reference to the coordinator reads the same
     * value; written by the wallet's isReadyToPay callback and by setPaymentReady.
     */
    private static boolean paymentReady;

    /**
     * True from checkCardAsync until onCardDeleted runs for the gateway's answer, and false again
     * after reset.
     */
    private boolean cardAdding;
    private boolean sberPayEnabled;
    private String lastCardId;
    /**
     * Set by loadCardsAsync and cleared in applyCardResult, which only runs when the request
     * returned a result; reset also clears it.
     */
    private boolean loading;
    private boolean orderCreated;
    private boolean familyMode;
    private boolean simpleUserMode;
    private boolean qrEnabled;
    private boolean useCashlessOnly;
    /**
     * Raised when the stored cards change (a load with changes, a deletion); only setCardsUpdate
     * lowers it, and reset leaves it alone.
     */
    private boolean cardsUpdate;
    /**
     * Raised by applySums after the server accepted new sums; only setPaymentsUpdate lowers it.
     */
    private boolean paymentsUpdate;

    /**
     * Built in the constructor and set to null by reset; nothing in this class builds it again, so
     * getGpayBuilder returns null after a reset.
     */
    private GooglePayRequestBuilder gpayBuilder;
    /**
     * Made by gpayBuilder in the constructor and set to null by reset, after which
     * getPaymentsClient returns null.
     */
    private PaymentsClient paymentsClient;
    /**
     * Cleared by setTripPaid, so each change of the paid flag drops the stored order JSON.
     */
    private String lastOrderJson;
    private boolean tripPaid;
    /**
     * Read only by getSequenceNumber; it is final and reset does not replace it.
     */
    private final PaymentFormatter sequenceCounter = new PaymentFormatter();

    /**
     * Private, so instances come only from getInstance. The order matters: the builder needs its
     * config before it can create the client, and checkGooglePayReady uses both.
     */
    private PaymentCoordinator() {
        paymentOptions = new PaymentOptions();
        gpayBuilder = new GooglePayRequestBuilder();
        gpayBuilder.setConfig(createGpayConfig());
        paymentsClient = gpayBuilder.createPaymentsClient();
        checkGooglePayReady();
    }

    /**
     * Asks the wallet whether the user can pay with Google Pay the cards the payment request asks
     * for; its answer is kept by setPaymentReady. Not ready until the wallet says so.
     */
    private void checkGooglePayReady() {
        // Marks not ready first, so until the wallet's answer arrives isPaymentReady,
        // canUsePrepayment and isGpayAvailable all report false.
        setPaymentReady(false);
        // The builder's request goes through its string form so the wallet API can parse it into
        // its own request type.
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(gpayBuilder.isReadyToPayRequest().toString());
        // A failed task and a null or false result all count as not ready; Boolean.TRUE.equals
        // keeps a null result from being unboxed.
        paymentsClient.isReadyToPay(request).addOnCompleteListener(
                task -> setPaymentReady(task.isSuccessful() && Boolean.TRUE.equals(task.getResult())));
    }

    /**
     * Double-checked locking: the unsynchronized check avoids the lock once the instance exists,
     * and the check inside the lock keeps two threads from both running the constructor and its
     * isReadyToPay request.
     */
    public static PaymentCoordinator getInstance() {
        if (instance == null) {
            synchronized (PaymentCoordinator.class) {
                if (instance == null) {
                    instance = new PaymentCoordinator();
                }
            }
        }

        return instance;
    }

    /**
     * The second CardManager flag is fixed to true here; its only caller, loadAllCards, passes
     * familyCards as TRUE when card pay is available and null otherwise.
     */
    private static List<CardForStorage> loadSavedCards(boolean fromWeb, Boolean familyCards) throws IOException {
        return CardManager.loadCards(fromWeb, true, familyCards);
    }

    /**
     * Map step of loadAllCards. It picks the default payment for the freshly loaded cards, stores
     * them, and then walks every client to keep or drop its saved card. The list passed in is
     * changed in place and returned, so an emptied list is what subscribers get when cards are not
     * required.
     */
    private List<CardForStorage> chooseDefaultPayment(List<CardForStorage> cards) {

        // The active order, possibly null; the branches below use only this, while the per-client
        // pass later falls back to the first known order.
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        // Without required cards the list is emptied so no card gets stored; the choice falls to
        // cashless when the client prefers it, else to cash, but only when the client has no saved
        // payment type.
        if (!isCardRequired()) {
            cards.clear();

            if (isCashlessPreferred()) {
                paymentOptions.setUseCashless();
            } else {
                int id = ClientInfoManager.getInstance().getActiveClientId();

                // A missing or empty saved type forces cash; any saved type leaves the current
                // choice alone. Preferences are read twice for the same id.
                if (getClientPaymentType(id) == null || getClientPaymentType(id).isEmpty()) {
                    paymentOptions.setUseCash();
                }
            }
        } else if (cards.isEmpty() && !useCashlessOnly) {
            if (isCashlessPreferred()) {
                paymentOptions.setUseCashless();
            } else {
                int id = ClientInfoManager.getInstance().getActiveClientId();

                if (getClientPaymentType(id) == null || getClientPaymentType(id).isEmpty()) {
                    paymentOptions.setUseCash();
                }
            }
        } else if (isCashlessDisabled()) {
            if (ClientInfoManager.getInstance().getClientInfo() != null) {
                selectCardForOrder(cards);
            } else {
                paymentOptions.setUseCash();
            }
        } else if (order != null) {
            if (ClientInfoManager.getInstance().getClientInfo() != null) {
                selectCardForOrder(cards);
            } else {
                paymentOptions.setUseCash();
            }
        } else {
            // Cards required and present, cashless on, no active order: cash is preselected.
            paymentOptions.setUseCash();
        }

        // Saves the list as the branches left it, so an emptied list replaces the stored cards
        // with none.
        SavedCards.save(cards);

        List<ClientInfo> clientInfos = ClientInfoManager.getInstance().getClients();

        // From here a missing active order is replaced by the first of all orders, for the
        // per-client checks of order.getPaySystem below.
        if (order == null) {
            List<CreatedOrder> orders = OrderController.getInstance().getOrders();

            if (!CollectionUtils.isEmpty(orders)) {
                order = orders.get(0);
            }
        }

        if (clientInfos != null && !clientInfos.isEmpty()) {

            // Each client is checked against the same list; PaymentPreferences keys the saved card
            // id by the client id as a string.
            for (ClientInfo clientInfo : clientInfos) {

                if (clientInfo != null) {

                    String cardType = PaymentPreferences.getDefaultPaymentType(clientInfo.getId());
                    int id = clientInfo.getId();
                    String cardId = "";
                    String savedCardId = PaymentPreferences.getCardId("" + id);

                    CardForStorage checkStorage = null;
                    CardForStorage fakeStorage = null;

                    // One pass finds two cards. fakeStorage is the last SBP card while cashless is
                    // enabled. checkStorage is the last card whose id matches the client's saved
                    // id, ignoring case; a null saved id matches nothing.
                    for (CardForStorage storage : cards) {

                        if (storage != null && storage.isSbp() && !isCashlessDisabled()) {
                            fakeStorage = storage;
                        }

                        if (storage != null && storage.isSberPayCard()) {
                            isCashlessDisabled();
                        }

                        if (storage != null && storage.getCardId().equalsIgnoreCase(savedCardId)) {
                            checkStorage = storage;
                        }

                    }

                    // The saved card is forgotten only when it is a plain card (neither SBP nor
                    // SberPay), cashless is on, and the known order does not pay by card. In every
                    // other case, including a saved id missing from the list, cardId keeps the
                    // saved id.
                    if (checkStorage != null && !checkStorage.isSbp() && !checkStorage.isSberPayCard() && !isCashlessDisabled()
                            && order != null && order.getPaySystem() != OrdersHistoryItem.PaySystem.CARD) {
                        clearClientCard(clientInfo.getId());
                    } else {
                        cardId = savedCardId;
                    }

                    // A client whose default type is "card" but has no kept card id gets one: the
                    // SBP card found above, else the first card. Example: saved id "c7" matched a
                    // plain card while the order pays in cash, so c7 was cleared, cardId stays ""
                    // and an SBP card or cards[0] is chosen.
                    if (cardType.equals("card") && TextUtils.isEmpty(cardId) && !cards.isEmpty()) {
                        if (fakeStorage == null) {
                            fakeStorage = cards.get(0);
                        }

                        // The list may hold null entries, as the checks in the loop allow, so the
                        // first card can still be null here.
                        if (fakeStorage != null) {
                            if (order != null) {
                                // With a known order the card is recorded against that order's id
                                // as well as set as the current choice.
                                paymentOptions.setUseCard(fakeStorage.getCardId(), String.valueOf(order.getOrderId()));
                                paymentOptions.setUseCard(fakeStorage.getCardId());
                            } else {
                                paymentOptions.setUseCard(fakeStorage.getCardId());
                            }
                        }
                    }
                }
            }
        }
        return cards;
    }

    // the result pairs the loaded cards with a flag telling whether they changed
    private static Pair<List<CardForStorage>, Boolean> loadCardsIfChanged(int revision, Boolean familyCards) throws IOException {
        return CardManager.loadCardsIfChanged(revision, 40000L, familyCards);
    }

    /**
     * 0 stands for no selected crew type. The auction getters and setters pass this id to
     * PaymentOptions, which stores auction values per crew type.
     */
    private int getSelectedCrewTypeId() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        return type != null ? type.getCrewTypeId().intValue() : 0;
    }

    /**
     * Map step of loadCardsAsync, on the io scheduler. A null list becomes an IOException, which
     * reaches cardsLoadSubject as an error. A missing changed-flag counts as unchanged. The stored
     * cards are replaced and cardsUpdate raised only on a change, but a card is preselected either
     * way. The returned flag is what the subject emits.
     */
    private Boolean applyCardResult(Pair<List<CardForStorage>, Boolean> page) throws IOException {
        List<CardForStorage> cards = (List<CardForStorage>) page.first;
        boolean updated = page.second != null ? (Boolean) page.second : false;

        // Cleared before the null check, so loading ends even when the result is then rejected
        // with an IOException.
        loading = false;

        if (cards != null) {
            if (updated) {
                SavedCards.save(cards);
                cardsUpdate = true;
            }

            selectCardForOrder(cards);

            return updated;
        } else {
            throw new IOException();
        }
    }

    /**
     * Unlike loadSavedCards this passes false as the fixed CardManager flag, and it loads only the
     * cards of one gate owner.
     */
    private static List<CardForStorage> loadCardsByOwner(boolean fromWeb, String ownerId, Boolean familyCards) throws IOException {
        return CardManager.loadOwnerCards(fromWeb, ownerId, false, familyCards);
    }

    /**
     * Map step of loadFamilyCards. It stores one owner's cards and brings the saved card and
     * payment type of the client tied to that owner in line with them. When cards are not
     * required, the owner's list is stored empty, and removeUnavailableCards then checks every
     * individual client against the stored cards.
     */
    private List<CardForStorage> applyFamilyCards(String ownerId, List<CardForStorage> cards) {
        if (!isCardRequired()) {
            cards.clear();
            SavedCards.saveOwnerCards(ownerId, cards);
            removeUnavailableCards();
        } else {

            CreatedOrder order = OrderController.getInstance().getActiveOrder();

            if (order == null) {
                List<CreatedOrder> orders = OrderController.getInstance().getOrders();

                if (!CollectionUtils.isEmpty(orders)) {
                    order = orders.get(0);
                }
            }

            // Stored before any decision below, so the owner's stored cards always match what the
            // gateway returned.
            SavedCards.saveOwnerCards(ownerId, cards);

            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientByOwnerId(ownerId);
            int currentClientId = ClientInfoManager.getInstance().getActiveClientId();

            if (clientInfo != null && !cards.isEmpty()) {

                // getCardIdByClientId gives null for a non-positive id; a null id matches no card
                // below.
                String cardId = getCardIdByClientId(clientInfo.getId());
                String cardType = getClientPaymentType(clientInfo.getId());

                // Only a "card" type is checked against the list, ignoring case in both the type
                // and the id comparison.
                if ("card".equalsIgnoreCase(cardType)) {
                    boolean cardFound = false;

                    for (CardForStorage card : cards) {
                        if (card != null && card.getCardId().equalsIgnoreCase(cardId)) {
                            cardFound = true;
                            break;
                        }
                    }

                    // the saved card is gone, so the saved payment type is dropped as well
                    if (!cardFound) {
                        cardType = null;
                    }
                }

                // A type still "card" here means the saved card is in the list. It is dropped,
                // along with the type, while cashless is on and the order (active, else first)
                // either does not exist or does not pay by card.
                if (cardType != null && cardType.equals("card") && !isCashlessDisabled()
                        && (order == null || order.getPaySystem() != OrdersHistoryItem.PaySystem.CARD)) {
                    clearClientCard(clientInfo.getId());
                    PaymentPreferences.resetPaymentType(clientInfo.getId());
                } else if (cardType != null && !cardType.isEmpty() || !isCashlessDisabled()) {
                    if (!isCashlessDisabled()) {
                        clearClientCard(clientInfo.getId());
                    }
                } else {
                    CardForStorage card = cards.get(0);

                    if (card != null) {
                        saveCardForClient(card.getCardId(), clientInfo.getId());
                        setClientPaymentType("card", clientInfo.getId());

                        // The options switch to this card only when the owner's client is the
                        // active one; currentClientId above 0 keeps a missing active id out.
                        if (currentClientId > 0 && clientInfo.getId() == currentClientId
                                && ClientInfoManager.getInstance().getClient(currentClientId) != null) {
                            paymentOptions.setSelectedCardId(card.getCardId());
                        }
                    }
                }
            } else if (clientInfo != null && cards.isEmpty()) {
                clearClientCard(clientInfo.getId());
            }
        }
        return cards;
    }

    /**
     * The promo name is read from the current options at call time; null options give a null promo
     * name.
     */
    private CardPayment createCardPayment(String id, double sum) {
        return CardPaymentManager.createPayment(id, sum, getPromoName());
    }

    /**
     * Returns the order unchanged. Its only effect is copying the gateway's commission into the
     * payment options, which getTotalSumWithCommission and getPaymentToken then read. A commission
     * string that does not parse is reported, and the options keep their previous commission.
     */
    private CreatedOrder applyCommission(CreatedOrder order, CardPayment cardPayment) {

        if (cardPayment.getCommission() != null) {
            PaymentOptions options = getPaymentOptions();

            if (options != null) {
                try {
                    options.updateCommission(Double.parseDouble(cardPayment.getCommission()));
                } catch (NullPointerException | NumberFormatException e) {
                    ErrorReporter.getInstance().report(e);
                }
            }
        }

        return order;
    }

    /**
     * Runs only when the defer in createOnlinePayment is subscribed, so the gateway call happens
     * per subscriber; Flowable.just merely wraps the finished result, and an IOException fails the
     * stream.
     */
    private Publisher<CardPayment> requestOnlinePayment(String id, double sum) throws IOException {
        return Flowable.just(CardPaymentManager.createOnlinePayment(id, sum, getPromoName()));
    }

    /**
     * Same as the two-argument form with an extra id passed to the gateway; also reached only
     * through Flowable.defer.
     */
    private Publisher<CardPayment> requestOnlinePayment(String id, String secondId, double sum) throws IOException {
        return Flowable.just(CardPaymentManager.createOnlinePayment(id, secondId, sum, getPromoName()));
    }

    private static CashlessTransaction createCashlessTransaction(String orderGuid, double sum) throws IOException {
        CashlessTransaction transaction = CardPaymentManager.createCashlessTransaction(orderGuid, sum);

        return transaction;
    }

    /**
     * Runs inside Completable.fromAction, so an IOException from PaymentSumSender fails the
     * Completable instead of escaping to the caller.
     */
    private static void sendPaymentSums(double bonus, double cash, double cashless, double card, boolean vtm, boolean orderExists) throws IOException {
        PaymentSumSender.send(bonus, cash, cashless, card, vtm, orderExists);
    }

    private GpayTransactionUpdateParams getGpayUpdateParams() {
        return GooglePaymentManager.getTransactionUpdateParams();
    }

    /**
     * Same as sendPaymentSums with orderExists fixed to true; getPaymentSums uses it, while
     * updatePaymentSums passes its own flag.
     */
    private static void sendSums(double bonus, double cash, double cashless, double card, boolean vtm) throws IOException {
        PaymentSumSender.send(bonus, cash, cashless, card, vtm, true);
    }

    private GpayTransactionCreationParams getGpayCreationParams() {
        return GooglePaymentManager.getCreationParams();
    }

    /**
     * Runs only after the server accepted the sums, from doOnComplete in getPaymentSums, so a
     * failed send leaves the local sums and paymentsUpdate untouched.
     */
    private void applySums(double cash, double cashless, double card, double bonus) {
        this.paymentOptions.setCashSum(cash);
        this.paymentOptions.setCashlessSum(cashless);
        this.paymentOptions.setCardSum(card);
        this.paymentOptions.setBonusSum(bonus);
        paymentsUpdate = true;
    }

    private GpayTransactionCreationParams getGpayOrderCreationParams() {
        return GooglePaymentManager.getOrderCreationParams();
    }

    /**
     * Both payment types already require online payment; deeplink also needs familyMode, push does
     * not, and any other type gives false.
     */
    private boolean canUseCardPayment() {
        if (isDeeplinkPayment()) {
            return isOnlineCardPayment() && familyMode;
        } else if (isPushPayment()) {
            return isOnlineCardPayment();
        }

        return false;
    }

    /**
     * The second flag holds only for a family binding on a deeplink or push gateway; the third
     * only for a simple user's binding while card pay is available.
     */
    private CommonCard getCommonCardNow(CardForGate cardTask, String deeplink) throws IOException {
        return CardManager.registerCard(cardTask, canUseCardPayment() && familyMode, isCardPayAvailable() && simpleUserMode, deeplink);
    }

    private GpayTransactionUpdateParams getGpayConfirmParams() {
        return GooglePaymentManager.getTransactionConfirmParams();
    }

    /**
     * RxJava does not let map emit null, so a missing card is turned into an IOException and
     * getSberDeeplink fails with a clear error instead.
     */
    private static CommonCard requireCommonCard(CommonCard card) throws IOException {
        if (card == null) {
            throw new IOException();
        }

        return card;
    }

    public String getMerchantName() {
        return PaymentConfig.getMerchantName();
    }

    /**
     * Runs inside fromCallable in updateCardFamilyAvailability, so the gateway call happens on
     * subscription.
     */
    private static Boolean requestFamilyAvailability(String cardId, boolean familyAllowed) throws IOException {
        return CardManager.setFamilyAvailable(cardId, familyAllowed);
    }

    /**
     * Switches to cashless only when the client prefers it and its account is set to use cashless
     * by default; in any other case the current choice stays.
     */
    private void resetCashlessIfDefault() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        if (isCashlessPreferred() && clientInfo != null && clientInfo.useCashlessByDefault()) {
            paymentOptions.setUseCashless();
        }
    }

    /**
     * Map step of updateCardFamilyAvailability. On success the flag is set on matching entries of
     * getSavedCards's list; nothing is saved back to SavedCards here. The gateway's answer is
     * passed through unchanged.
     */
    private Boolean updateFamilyFlag(String cardId, boolean familyAllowed, Boolean success) {
        if (success) {
            List<CardForStorage> cards = getSavedCards();

            for (CardForStorage card : cards) {
                if (card.getCardId().equals(cardId)) {
                    card.setFamilyAvailable(familyAllowed);
                }
            }
        }

        return success;
    }

    private static Boolean confirmGpayTransaction(GpayTransactionUpdateParams params) throws IOException {
        return GooglePaymentManager.confirmTransaction(params);
    }

    private GpayTransactionCreationParams getSberPayCreationParams() {
        return GooglePaymentManager.getSberPayCreationParams();
    }

    private String getAppId() {
        return PaymentConfig.getAppId();
    }

    private GpayTransactionCreationParams getSberPayOrderCreationParams() {
        return GooglePaymentManager.getSberPayOrderCreationParams();
    }

    private static CashlessTransaction getCashlessTransactionById(String transactionId, Long repeat) throws IOException {

        CashlessTransaction cashlessTransaction = CardPaymentManager.getCashlessTransaction(transactionId);

        return cashlessTransaction;
    }

    /**
     * Ticks at 0, 3000, 6000 ms and so on, and never completes by itself; a subscriber must
     * dispose or limit it once a final status arrives. The interval runs on RxJava's computation
     * scheduler, so each gateway call happens there, and a thrown IOException ends the stream with
     * an error.
     */
    private static Publisher<CashlessTransaction> pollCashlessTransaction(String transactionId) {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(r -> getCashlessTransactionById(transactionId, (Long) r));
    }

    /**
     * The family-only flag is read at call time, not on subscription, the same way as in
     * loadAllCards.
     */
    private Single<List<CardForStorage>> loadFamilyCards(boolean fromWeb, final String ownerId) {

        final Boolean onlyFamilyCards = isCardPayAvailable() ? Boolean.TRUE : null;

        return Single.fromCallable(() -> loadCardsByOwner(fromWeb, ownerId, onlyFamilyCards))
                .map(o -> applyFamilyCards(ownerId, (List<CardForStorage>) o));
    }

    private static CashlessTransaction refillGpayTransaction(GpayRefillTransactionParams params) throws IOException {
        CashlessTransaction gpayRefill = GooglePaymentManager.refill(params);

        return gpayRefill;
    }

    /**
     * Uses the app id and merchant name from PaymentConfig as the constructor reads them; the
     * config is not refreshed later.
     */
    private GatewayConfig createGpayConfig() {
        return new GatewayConfig(getAppId(), getMerchantName(), null);
    }

    /**
     * Called inside Observable.defer, so the status is fetched on each subscription.
     */
    private static ObservableSource<CardPayment> getCardPaymentStatus(String paymentId) throws IOException {
        return Observable.just(CardPaymentManager.getPaymentStatus(paymentId));
    }

    /**
     * Null when there are no options; the gateway calls above receive it as is.
     */
    private String getPromoName() {
        if (paymentOptions != null) {
            return paymentOptions.getPromoName();
        }

        return null;
    }

    private CardPayment getCardPaymentNow(CreatedOrder order, boolean fromUI) throws IOException {
        return getCardPaymentForOrder(order, fromUI);
    }

    private CardPayment getOrderPaymentDelayed(CreatedOrder order, boolean fromUI, Long retries) throws IOException {
        return getCardPaymentForOrder(order, fromUI);
    }

    private String getPaymentTypeString() {
        return PaymentConfig.getPaymentType();
    }

    /**
     * Fake payments leave preferences untouched. A real payment that did not fail stores its id
     * for the order; a failed one removes both the stored id and status, so later reads see no
     * payment for that order.
     */
    private static CardPayment handlePaymentResult(CreatedOrder order, CardPayment cardPayment) {

        if (!cardPayment.isFake()) {
            if (!cardPayment.isFailed()) {
                PaymentPreferences.setOrderPaymentId(order.getOrderId(), cardPayment.getPaymentId());
            } else {
                PaymentPreferences.removePaymentId(order.getOrderId());
                PaymentPreferences.removePaymentStatus(order.getOrderId());
            }
        }

        return cardPayment;
    }

    /**
     * Each tick asks CardPaymentManager again for the order's payment, on the computation
     * scheduler, and records the answer through handlePaymentResult; the stream never completes on
     * its own.
     */
    private Publisher<CardPayment> createOrderPaymentSingle(CreatedOrder order, boolean fromUI) {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(r -> getOrderPaymentDelayed(order, fromUI, (Long) r))
                .map(payment -> handlePaymentResult(order, (CardPayment) payment));
    }

    /**
     * Keeps the active client's saved card when it is in the list, otherwise selects the first
     * card. Nothing happens for a cashless-account client, when isNotCardCash holds, or when the
     * list is empty or starts with null. Example: saved "c3" with [c1, c3] returns early; saved
     * "c9" selects c1.
     */
    private void selectCardForOrder(List<CardForStorage> orderCards) {

        ClientInfo activeClient = ClientInfoManager.getInstance().getClientInfo();

        if (activeClient != null && !activeClient.isUseCashlessAccount() && !isNotCardCash()
                && !orderCards.isEmpty() && orderCards.get(0) != null) {
            String cardId = getCardIdByClientId(activeClient.getId());

            for (CardForStorage card : orderCards) {
                if (card.getCardId().equalsIgnoreCase(cardId)) {
                    return;
                }
            }

            paymentOptions.setUseCard(orderCards.get(0).getCardId());
        }
    }

    private static CardPayment loadCardPayment(String paymentId, String orderId) throws IOException {
        return CardPaymentManager.getCardPayment(paymentId, orderId);
    }

    private static CashlessTransaction refillGpayNoOwner(GpayRefillTransactionParams params) throws IOException {
        CashlessTransaction gpayRefill = GooglePaymentManager.refill(params, null);

        return gpayRefill;
    }

    private static GpayTransaction createGpayTransaction(GpayTransactionCreationParams params) throws IOException {
        GpayTransaction gpayTransaction = GooglePaymentManager.createTransaction(params, true);

        return gpayTransaction;
    }

    /**
     * The transaction is kept only while Google Pay is still the chosen method, so one that
     * arrives after the user switched away is returned but not stored. The Gson instance skips
     * final, transient and static fields, so only mutable instance fields reach the stored JSON.
     */
    private GpayTransaction applyGpayTransaction(GpayTransaction value) {
        if (paymentOptions.useGooglePay() && value != null) {

            paymentOptions.setGPayTransaction(value);

            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

            String paramsJson = gson.toJson(value);
            saveGpayJson(paramsJson);
        }

        return value;
    }

    /**
     * Declared to throw Exception, so any failure of InvoiceSender fails the Single from
     * createInvoiceSingle.
     */
    private static Boolean createInvoice(CreateInvoiceParam param) throws Exception {
        return InvoiceSender.send(param);
    }

    private static CashlessTransaction refillGpayWithOwner(GpayRefillTransactionParams params, String ownerId) throws IOException {
        CashlessTransaction gpayRefill = GooglePaymentManager.refill(params, ownerId);

        return gpayRefill;
    }

    private static GpayTransaction createGpayTransactionNoCheck(GpayTransactionCreationParams params) throws IOException {
        GpayTransaction gpayTransaction = GooglePaymentManager.createTransaction(params, false);

        return gpayTransaction;
    }

    /**
     * Same as applyGpayTransaction but kept only while SberPay is the chosen method; both write to
     * the same GPay transaction slot and the same stored JSON.
     */
    private GpayTransaction applySberPayTransaction(GpayTransaction value) {
        if (paymentOptions.useSberPay() && value != null) {

            paymentOptions.setGPayTransaction(value);

            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

            String paramsJson = gson.toJson(value);
            saveGpayJson(paramsJson);
        }

        return value;
    }

    private static TipsTransaction createTips(String orderGuid, double sum) throws IOException {
        TipsTransaction tipsTransaction = CardPaymentManager.createTipsTransaction(orderGuid, sum);

        return tipsTransaction;
    }

    /**
     * Runs inside fromCallable on the io scheduler; the gateway's answer is checked in
     * onCardDeleted.
     */
    private static Boolean requestCardDeletion(CardForStorage card) {
        return CardManager.deleteCard(card.getCardId());
    }

    /**
     * Map step of checkCardAsync. cardAdding drops first, so it is false even when a refused
     * deletion then becomes an IOException on cardDeleteSubject. On success the card leaves the
     * stored list and its preferences data, and every logged-in client's payment type and options
     * are reset.
     */
    private Boolean onCardDeleted(CardForStorage card, Boolean isCardDeleted) throws IOException {
        cardAdding = false;

        if (!isCardDeleted) {
            throw new IOException();
        }

        SavedCards.remove(card);
        clearCardById(card.getCardId());
        cardsUpdate = true;
        resetAllPaymentOptions();

        return Boolean.TRUE;
    }

    private static Boolean updateGpayTransaction(GpayTransactionUpdateParams params) throws IOException {
        Boolean gpayResult = GooglePaymentManager.updateTransaction(params);

        return gpayResult;
    }

    private void resetSelectedBonusesInternal() {
        paymentOptions.resetSelectedBonuses();
    }

    /**
     * After a successful update the stored Google Pay transaction of the active order is cleared;
     * without an active order, or after a false answer, nothing is cleared.
     */
    private Boolean onGpayUpdated(Boolean updated) {
        if (updated) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();

            if (order != null) {
                clearGpayTransaction(String.valueOf(order.getOrderId()));
            }
        }

        return updated;
    }

    /**
     * A mixed cashless-and-cash choice is narrowed to cashless only; every other choice stays.
     */
    private void resetCashlessIfMixed() {
        if (paymentOptions.useCashlessAndCash()) {
            paymentOptions.setUseCashless();
        }
    }

    private static DeviceInfo requestDeviceInfo(String orderGuid) {

        DeviceInfo actualDevice = CardPaymentManager.getDeviceInfo(orderGuid);

        return actualDevice;

    }

    /**
     * A family account for a simple user pays through its gate owner; any other client, an unknown
     * client, or a client id of 0 or less uses the plain order payment. A null order gives null,
     * which RxJava's fromCallable and map turn into a failed stream.
     */
    private CardPayment getCardPaymentForOrder(CreatedOrder order, boolean fromUI) throws IOException {
        if (order != null) {
            int clientId = order.getClientId();

            if (clientId > 0) {
                ClientInfo clientInfo = ClientInfoManager.getInstance().getClient(clientId);

                if (clientInfo != null) {
                    if (clientInfo.isFamilyAccountForSimpleUser()) {
                        return CardPaymentManager.createFamilyCardPayment(clientInfo.getPaymentGateOwnerId(), order, fromUI);
                    } else {
                        return CardPaymentManager.createCardPayment(order, fromUI);
                    }
                }
            }

            return CardPaymentManager.createCardPayment(order, fromUI);
        } else {
            return null;
        }
    }

    /**
     * Map step of loadDeviceInfo: the device info is kept in the options and passed on unchanged.
     */
    private DeviceInfo storeDeviceInfo(DeviceInfo deviceInfo) {
        updateDeviceInfo(deviceInfo);

        return deviceInfo;
    }

    /**
     * Promo codes are reloaded only when vtm is true and the active client may use promo codes;
     * the loaded element is ignored, so only completion or error matters. In every other case it
     * completes at once. The client is read when this is called, not on subscription.
     */
    private Completable getPromoInfo(boolean vtm) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        if (clientInfo != null && vtm && clientInfo.isCanUsePromoCodes()) {
            MapConfig config = MapConfig.getInstance();

            Completable completable = config.loadPromoCodes(clientInfo.getId()).ignoreElement();

            return completable;
        } else {
            return Completable.complete();
        }
    }

    /**
     * Runs inside fromCallable in bindCard; saveLoadedCard then rejects a null result.
     */
    private static CardForStorage loadCardForGate(CardForGate cardTask, String t) throws IOException {
        return CardManager.bindCard(cardTask, t);
    }

    /**
     * Resets the active client's saved payment type when the active type is cash, but not while
     * isNotCardCash holds; without an active client nothing happens.
     */
    public void clearCashOptions() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        String paymentType = PaymentPreferences.getActivePaymentType();

        if (info != null && paymentType.equalsIgnoreCase("cash") && !isNotCardCash()) {
            PaymentPreferences.resetPaymentType(info.getId());
        }
    }

    /**
     * Ids are compared ignoring case; a null or empty id, a null or empty list, or only null
     * entries all give false.
     */
    private boolean containsCard(String cardId, List<CardForStorage> cards) {

        if (cards != null && !cards.isEmpty() && cardId != null && !cardId.isEmpty()) {

            for (CardForStorage storage : cards) {
                if (storage != null && storage.getCardId().equalsIgnoreCase(cardId)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }

    }

    /**
     * Map step of bindCard: a null card fails the Single with an IOException; any other card is
     * appended to the stored cards and emitted.
     */
    private static CardForStorage saveLoadedCard(CardForStorage card) throws IOException {
        if (card == null) {
            throw new IOException();
        }

        SavedCards.add(card);

        return card;
    }

    /**
     * For each individual client that has a saved card id, the card is looked for among the stored
     * cards. A client with a gate owner is checked only against that owner's cards, any other
     * client against the general list. A missing card clears both the card id and the payment
     * type; entity clients and clients without a card id are left alone.
     */
    private void removeUnavailableCards() {
        List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();
        List<CardForStorage> savedCards = getSavedCards();

        if (clients != null) {
            for (ClientInfo info : clients) {
                if (info != null) {
                    String cardId = getCardIdByClientId(info.getId());

                    if (cardId != null && !cardId.isEmpty() && info.isIndividualClientType()) {
                        if (info.getPaymentGateOwnerId() != null && !info.getPaymentGateOwnerId().isEmpty()) {
                            if (!containsCard(cardId, getCardsByOwner(info.getPaymentGateOwnerId()))) {
                                clearClientCard(info.getId());
                                resetClientPaymentType(info.getId());
                            }
                            // An owner's client is never checked against the general list as well.
                            continue;
                        }

                        if (!containsCard(cardId, savedCards)) {
                            clearClientCard(info.getId());
                            resetClientPaymentType(info.getId());
                        }
                    }
                }
            }
        }
    }

    private CardPayment requestCardPayment(CreatedOrder order, boolean fromUI) throws IOException {
        return getCardPaymentForOrder(order, fromUI);
    }

    private CardPayment getCardPaymentDelayed(CreatedOrder order, boolean fromUI, Long retries) throws IOException {
        return getCardPaymentForOrder(order, fromUI);
    }

    public void clearCardById(String cardId) {
        PaymentPreferences.removeCardData(cardId);
    }

    /**
     * Same three-second polling as createOrderPaymentSingle, but the answers are not recorded in
     * preferences.
     */
    private Publisher<CardPayment> createCardPaymentSingle(CreatedOrder order, boolean fromUI) {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(r -> getCardPaymentDelayed(order, fromUI, (Long) r));
    }

    /**
     * Only one transaction JSON is kept in preferences; each stored transaction replaces the
     * previous one.
     */
    private void saveGpayJson(String json) {
        PaymentPreferences.setGpayTransactionJson(json);
    }

    private static TipsTransaction getCashlessTips(String orderGuid, Long repeat) throws IOException {

        TipsTransaction tipsTransaction = CardPaymentManager.getTipsTransaction(orderGuid);

        return tipsTransaction;
    }

    /**
     * Never returns null, so the auction methods can call canUseAuctionOrders without a null
     * check; without a client the answer comes from FakeClientInfo.
     */
    private ClientInfo getClientInfoOrFake() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        ClientInfo info;
        if (clientInfo == null) {
            info = new FakeClientInfo();
        } else {
            info = clientInfo;
        }
        return info;
    }

    /**
     * Polls the tips transaction at once and then every 3 s on the computation scheduler; it never
     * completes and ends only on disposal or on an error from the gateway call.
     */
    private static Publisher<TipsTransaction> pollTips(String orderGuid) {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(r -> getCashlessTips(orderGuid, (Long) r));
    }

    public void clearBonusOptions() {
        if (paymentOptions != null)
            paymentOptions.clearBonusOptionsParams();
    }

    /**
     * The corrected bonus never exceeds the total. Example: corrected bonus 500 and total 320 give
     * 320; without options, 0.
     */
    public double getBonusSumLimited() {
        if (paymentOptions != null) {
            return Math.min(paymentOptions.getCorrectedBonusSum(), paymentOptions.getTotalSum());
        }

        return 0.0;
    }

    /**
     * Needs online payment and the exact, case-sensitive type "deeplink"; a null type gives false.
     */
    public boolean isDeeplinkPayment() {
        String paymentType = getPaymentTypeString();

        return isOnlinePayment() && paymentType != null && paymentType.equals("deeplink");
    }

    public Single<CashlessTransaction> createCashlessTransactionSingle(String orderGuid, double sum) {
        return Single.fromCallable(() -> createCashlessTransaction(orderGuid, sum));
    }

    /**
     * SberPay must be the chosen method, payments online, and the SberPay mode of PaymentConfig
     * off.
     */
    public boolean isSberPayAvailable() {
        return isOnlinePayment() && paymentOptions.useSberPay() && !PaymentConfig.isSberPayMode();
    }

    public void resetOrderPayment(long orderId) {
        PaymentPreferences.resetOrderPayment(orderId);
    }

    public String getMerchantId() {
        return PaymentConfig.getMerchantId();
    }

    public boolean isPaymentReady() {
        return paymentReady;
    }

    /**
     * Sends the sums first; applySums runs only when the send succeeded, and the promo reload
     * starts after that. The argument order differs: sendSums takes bonus, cash, cashless, card,
     * while applySums takes cash, cashless, card, bonus. getPromoInfo is called now, so its client
     * check uses the client at call time.
     */
    public Completable getPaymentSums(double bonus, double cash, double cashless, double card, boolean vtm) {
        PaymentCoordinator coordinator = this;

        Completable source = Completable.fromAction(() -> sendSums(bonus, cash, cashless, card, vtm));

        Completable result = source.doOnComplete(() -> coordinator.applySums(cash, cashless, card, bonus)).andThen(getPromoInfo(vtm));

        return result;
    }

    public boolean isSberPaymentAvailable() {
        return paymentOptions.isSberPaymentSystem() && !PaymentConfig.isSberPayMode();
    }

    public void clearOrderCardStatus(long orderId) {
        PaymentPreferences.clearOrderCardStatus(orderId);
    }

    /**
     * Google Pay chosen on the order wins. Otherwise a transaction is created through the SberPay
     * path when it is available and the SberPay mode is off. In every other case the Single emits
     * EMPTY_TRAN, so the chain always gets a value.
     */
    public Single<GpayTransaction> getSberGpayTransaction() {
        if (OrderController.getInstance().isGooglePaySelected()) {
            return getGpayTransactionRequest();
        }

        if (!isSberPayMode() && isSberPayAvailable() && isOnlinePayment()) {
            return getGpayTransactionCreated();
        }

        return Single.just(GpayTransaction.EMPTY_TRAN);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Without changes the stored sums go out as they are. After a change, the changed type takes
     * the rest and the others drop to 0, checked in the order card (only for a bank-card client),
     * cashless, cash. Example: total 900, bonus 200, cashless changed gives cashless 700, cash 0,
     * card 0. Unlike getPaymentSums, the sums are only sent and not written back to the options.
     */
    public Completable updatePaymentSums(boolean vtm, boolean orderExists) {
        double bonusSum;
        double cashSum;
        double cashlessSum;
        double cardSum;

        if (!paymentOptions.isSumChanged() && !paymentOptions.isBonusSumChanged()) {
            bonusSum = paymentOptions.getBonusSum();
            cashSum = paymentOptions.getCashSum();
            cashlessSum = paymentOptions.getCashlessSum();
            cardSum = paymentOptions.getCardSum();
        } else {
            bonusSum = paymentOptions.getBonusSum();

            // the changed payment type takes the whole rest of the total sum
            if (paymentOptions.isCardSumChanged() && paymentOptions.isClientUseBankCard()) {
                cardSum = paymentOptions.getTotalSum() - bonusSum;
                cashSum = 0.0;
                cashlessSum = 0.0;
            } else if (paymentOptions.isCashlessSumChanged()) {
                cashlessSum = paymentOptions.getTotalSum() - bonusSum;
                cashSum = 0.0;
                cardSum = 0.0;
            } else if (paymentOptions.isCashSumChanged()) {
                cashSum = paymentOptions.getTotalSum() - bonusSum;
                cashlessSum = 0.0;
                cardSum = 0.0;
            } else {
                cashSum = paymentOptions.getCashSum();
                cashlessSum = paymentOptions.getCashlessSum();
                cardSum = paymentOptions.getCardSum();
            }
        }

        // Copied into effectively final locals, which the lambda below needs because the sums were
        // assigned in branches.
        double bonus = bonusSum;
        double cash = cashSum;
        double cashless = cashlessSum;
        double card = cardSum;

        return Completable.fromAction(() -> sendPaymentSums(bonus, cash, cashless, card, vtm, orderExists)).andThen(getPromoInfo(vtm));
    }

    /**
     * SBP is offered only while card pay is available, SBP is the chosen method, and the card
     * payment is not yet completed.
     */
    public boolean isSbpAvailable() {
        return isCardPayAvailable() && paymentOptions.useSbpPay() && !isCardPaymentCompleted();
    }

    /**
     * Stores the current key from VtmGroupManager as the token of the active order; without an
     * active order nothing is written.
     */
    public void saveOrderSession() {
        OrderController controller = OrderController.getInstance();

        CreatedOrder order = controller.getActiveOrder();

        if (order != null) {
            VtmGroupManager manager = VtmGroupManager.getInstance();

            String vtmId = manager.getCurrentVtmKey();

            PaymentPreferences.saveOrderToken(String.valueOf(order.getOrderId()), vtmId);
        }
    }

    public boolean isCardAdding() {
        return cardAdding;
    }

    public void setSessionToken(String token) {
        sessionToken = token;
    }

    /**
     * Stores any token for any order id without checks, unlike clearOrderToken(long, String),
     * which skips empty tokens and non-positive ids.
     */
    public void saveOrderToken(long orderId, String token) {
        PaymentPreferences.saveOrderToken(String.valueOf(orderId), token);
    }

    public String getMerchantKey() {
        return PaymentConfig.getMerchantKey();
    }

    /**
     * The paid state is looked up by the active order's id together with the current key from
     * VtmGroupManager, so the same order under another key reads as unpaid.
     */
    public boolean isOrderPaid() {
        OrderController controller = OrderController.getInstance();

        CreatedOrder order = controller.getActiveOrder();

        if (order != null) {
            VtmGroupManager manager = VtmGroupManager.getInstance();

            String vtmId = manager.getCurrentVtmKey();

            return PaymentPreferences.isOrderPaid(String.valueOf(order.getOrderId()), vtmId);
        } else {
            return false;
        }
    }

    /**
     * Ignored without options or when the client may not use auction orders; the flag is stored
     * for the selected crew type only.
     */
    public void updateAuction(boolean useAuction) {

        if (paymentOptions == null)
            return;

        ClientInfo info = getClientInfoOrFake();
        if (!info.canUseAuctionOrders())
            return;

        paymentOptions.setAuction(useAuction, getSelectedCrewTypeId());

    }

    public void clearOrderToken() {
        OrderController controller = OrderController.getInstance();

        CreatedOrder order = controller.getActiveOrder();

        if (order != null) {
            VtmGroupManager manager = VtmGroupManager.getInstance();

            String vtmId = manager.getCurrentVtmKey();

            PaymentPreferences.removeOrderToken(String.valueOf(order.getOrderId()), vtmId);
        }
    }

    public String getSumFormat() {
        return PaymentConfig.getSumFormat();
    }

    public boolean isSberPayEnabled() {
        return sberPayEnabled;
    }

    /**
     * Negative costs are stored as 0; for example, -50 becomes 0, and 120 stays 120.
     */
    public void updateAuctionCost(double auctionCost) {

        if (paymentOptions == null)
            return;

        ClientInfo info = getClientInfoOrFake();
        if (!info.canUseAuctionOrders())
            return;

        paymentOptions.setAuctionCost(Math.max(auctionCost, 0.0), getSelectedCrewTypeId());

    }

    /**
     * A null or empty token and an order id of 0 or less are ignored.
     */
    public void clearOrderToken(long orderId, String token) {
        if (token != null && !token.isEmpty() && orderId > 0L)
            PaymentPreferences.removeOrderToken(String.valueOf(orderId), token);

    }

    /**
     * The update is sent when Google Pay is chosen, an order is active, Google Pay is not disabled
     * and a transaction is stored, or when the SberPay path is available. The Boolean answer is
     * dropped by ignoreElement, so a false answer still completes.
     */
    public Completable getGpayPayment() {
        OrderController orderController = OrderController.getInstance();
        GpayTransaction gPayTransaction = getPaymentOptions().getGPayTransaction();

        if (getPaymentOptions().useGooglePay() &&
                orderController.getActiveOrder() != null &&
                !isGooglePayDisabled() &&
                gPayTransaction != null) {
            return updateGpayPayment().ignoreElement();
        }

        if (!isSberPayMode() && isSberPayAvailable() && isOnlinePayment()) {
            return updateGpayPayment().ignoreElement();
        }

        return Completable.complete();
    }

    public boolean isOrderCreated() {
        return orderCreated;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    /**
     * Ids of 0 or less are ignored.
     */
    public void removeOrderCard(long orderId) {
        if (orderId > 0L)
            PaymentPreferences.removeOrderCard(orderId);
    }

    /**
     * Returns the subject of the latest checkCardAsync; null before the first one and after reset.
     */
    public BehaviorSubject<Boolean> getCardCheckSubscription() {
        return cardDeleteSubject;
    }

    /**
     * Ids of 0 or less give false without reading preferences.
     */
    public boolean isCardPaid(long orderId) {
        if (orderId > 0L) {
            return PaymentPreferences.isCardPaid(orderId);
        } else {
            return false;
        }
    }

    public void setLastCardId(String lastCardId) {
        this.lastCardId = lastCardId;
    }

    public void clearOrderCard(long orderId) {
        if (orderId > 0L)
            PaymentPreferences.clearOrderCard(orderId);
    }

    public DeviceInfo getDeviceInfo() {
        if (paymentOptions != null) {
            return paymentOptions.getDeviceInfo();
        }

        return null;
    }

    /**
     * Null edit options or missing payment options count as unchanged.
     */
    public boolean isPaymentOptionChanged(PaymentOptionsForEdit options) {
        if (options == null || paymentOptions == null)
            return false;

        return paymentOptions.isPaymentOptionChanged(options);
    }

    public void setTripPaid(boolean tripPaid) {
        this.tripPaid = tripPaid;
        lastOrderJson = null;
    }

    /**
     * The payment is loaded on subscription, and CardPaymentManager.verifyPayment then decides
     * what the Single emits.
     */
    public Single<CardPayment> getCardPaymentInfo(String paymentId, String orderId) {
        return Single.fromCallable(() -> loadCardPayment(paymentId, orderId))
                .flatMap(payment -> CardPaymentManager.verifyPayment((CardPayment) payment));
    }

    /**
     * Only a positive bonus goes to PaymentOptions; a zero or negative bonus, or missing options,
     * returns the argument unchanged.
     */
    public double getFinalPrice(double bonusSum) {
        if (paymentOptions != null && bonusSum > 0.0) {
            return paymentOptions.getFinalPrice(bonusSum);
        } else {
            return bonusSum;
        }
    }

    /**
     * Taken together: true for a null client, when cards are not required, for a cashless-account
     * client, when isNotCardCash holds, or when containsSavedCards finds cards. It is false only
     * when cards are required and none of the others holds.
     */
    public boolean isCashlessAllowed(ClientInfo clientInfo) {

        if (clientInfo == null) {
            return true;
        }

        boolean isCardRequired = isCardRequired();
        boolean isCashlessClient = clientInfo.isUseCashlessAccount();
        boolean isNotCardCash = isNotCardCash();

        if (!isCardRequired && !isCashlessClient && !isNotCardCash) {
            return true;
        }

        boolean hasCards = containsSavedCards(clientInfo);
        boolean isCashlessMode = clientInfo.isUseCashlessAccount();
        boolean isNotCardCashMode = isNotCardCash();

        if (hasCards || isCashlessMode || isNotCardCashMode) {
            return true;
        } else {
            return false;
        }
    }

    public void setQrEnabled(boolean qrEnabled) {
        this.qrEnabled = qrEnabled;
    }

    public String formatMoney(double val) {
        return PaymentFormatter.format(val);
    }

    /**
     * A zero or negative total, or missing options, returns the total unchanged and ignores the
     * crew cost.
     */
    public double getFinalPriceForCrew(double totalPrice, double crewCost) {
        if (paymentOptions != null && totalPrice > 0.0) {
            return paymentOptions.getFinalPriceForCrewType(totalPrice, crewCost);
        } else {
            return totalPrice;
        }
    }

    /**
     * Needs online payment and the exact type "push"; a null type gives false.
     */
    public boolean isPushPayment() {
        String paymentType = getPaymentTypeString();

        return isOnlinePayment() && paymentType != null && paymentType.equals("push");
    }

    /**
     * Stored for the active order only; without one the flag is dropped.
     */
    public void updateBonusUsage(boolean clientBonusAllowed) {

        OrderController controller = OrderController.getInstance();

        CreatedOrder order = controller.getActiveOrder();

        if (order != null) {
            PaymentPreferences.setBonusUsage(order.getOrderId(), clientBonusAllowed);
        }
    }

    /**
     * Crew and order id come from the active order, or null and 0 without one. The params are
     * built when this is called, while the refill runs on subscription.
     */
    public Single<CashlessTransaction> getGpayRefill(PaymentOptions.GpayCardInfo cardInfo, String cardId, double sum) {
        GpayRefillTransactionParams params = GooglePaymentManager.createRefillParams(cardInfo, cardId, sum,
                OrderController.getInstance().getActiveOrder() != null ? OrderController.getInstance().getActiveOrder().getAssignedCrew() : null,
                OrderController.getInstance().getActiveOrder() != null ? OrderController.getInstance().getActiveOrder().getOrderId() : 0L);

        return Single.fromCallable(() -> refillGpayNoOwner(params));
    }

    /**
     * The format pattern of a sum, as every caller uses it.
     */
    public String getPaymentSystem() {
        return getSumFormat();
    }

    public boolean isApplicationPayment() {
        String paymentType = PaymentConfig.getPaymentFormType();

        return paymentType != null && paymentType.equals("application");
    }

    public void clearOrderBonus() {
        OrderController controller = OrderController.getInstance();

        CreatedOrder order = controller.getActiveOrder();

        if (order != null) {
            PaymentPreferences.clearOrderBonus(order.getOrderId());
        }
    }

    /**
     * The locale from CurrencyFormat decides separators, and the pattern comes from the config.
     * Example: a pattern "%.2f" turns 12.5 into "12.50" in an English locale.
     */
    public String formatSum(double sum) {
        return String.format(CurrencyFormat.getInstance().getLocale(), getSumFormat(), Double.valueOf(sum));
    }

    public boolean isWebformPayment() {
        String paymentType = PaymentConfig.getPaymentFormType();

        return paymentType != null && paymentType.equals("webform");
    }

    /**
     * Sets the raw bonus; clampBonusSum and setCorrectedBonus keep the corrected bonus within the
     * total.
     */
    public void setBonusSum(double sum) {
        if (this.paymentOptions != null)
            this.paymentOptions.setBonusSum(sum);
    }

    public int getSequenceNumber() {
        int sequenceNumber = sequenceCounter.getNumber();

        return sequenceNumber;
    }

    /**
     * Any saved SberPay card counts, but only while online card payment holds; null entries are
     * skipped.
     */
    public boolean hasSberPayCard() {
        if (!isOnlineCardPayment()) {
            return false;
        }

        List<CardForStorage> cards = this.getSavedCards();

        for (CardForStorage card : cards) {
            if (card != null && card.isSberPayCard()) {
                return true;
            }
        }

        return false;
    }

    public void clearOrderPaymentType() {
        OrderController controller = OrderController.getInstance();

        CreatedOrder order = controller.getActiveOrder();

        if (order != null) {
            PaymentPreferences.clearOrderPaymentType(order.getOrderId());
        }
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    public void setUseCashlessOnly(boolean useCashlessOnly) {
        this.useCashlessOnly = useCashlessOnly;
    }

    public GooglePayRequestBuilder getGpayBuilder() {
        return gpayBuilder;
    }

    /**
     * Looks up the card id stored for the active order under the current key and reports whether
     * that stored card is a SberPay card. It is false when there is no order, key, stored id or
     * matching card.
     */
    public boolean isSberPayCardSelected() {
        OrderController controller = OrderController.getInstance();

        CreatedOrder order = controller.getActiveOrder();

        VtmGroupManager manager = VtmGroupManager.getInstance();

        String vtmId = manager.getCurrentVtmKey();

        if (order != null && vtmId != null) {

            String savedCardId = getCardIdForOrder(String.valueOf(order.getOrderId()), vtmId);

            if (savedCardId != null && !savedCardId.isEmpty()) {

                List<CardForStorage> cards = getSavedCards();

                if (cards != null && !cards.isEmpty()) {

                    for (CardForStorage storage : cards) {
                        if (storage.getCardId().equalsIgnoreCase(savedCardId)) {
                            return storage.isSberPayCard();
                        }
                    }

                }

            }

        }

        return false;
    }

    public void clearOrderCardDetails(CreatedOrder order) {
        if (order != null)
            PaymentPreferences.clearOrderCardDetails(order.getOrderId());
    }

    /**
     * The params are picked when this is called: plain creation params without an active order,
     * order params with one. The transaction is created on subscription with the check flag true,
     * and it is kept only if Google Pay is still chosen.
     */
    public Single<GpayTransaction> getGpayTransactionRequest() {
        GpayTransactionCreationParams params = OrderController.getInstance()
                .getActiveOrder() == null ? getGpayCreationParams() : getGpayOrderCreationParams();

        return Single.fromCallable(() -> createGpayTransaction(params))
                .map(value -> applyGpayTransaction((GpayTransaction) value));
    }

    /**
     * Any saved SBP card counts, but only while card pay is available.
     */
    public boolean hasSbpCard() {
        if (!isCardPayAvailable()) {
            return false;
        }

        List<CardForStorage> cards = this.getSavedCards();

        for (CardForStorage card : cards) {
            if (card != null && card.isSbp()) {
                return true;
            }
        }

        return false;
    }

    public Single<Boolean> createInvoiceSingle(CreateInvoiceParam param) {
        return Single.fromCallable(() -> createInvoice(param));
    }

    public boolean isCardPaymentCompleted() {
        return PaymentConfig.isCardPaymentCompleted();
    }

    /**
     * The corrected bonus never exceeds the total. Example: total 300 and bonus 450 store 300.
     */
    public void setCorrectedBonus(double bonus) {
        if (paymentOptions != null)
            paymentOptions.setCorrectedBonusSum(Math.min(bonus, paymentOptions.getTotalSum()));
    }

    /**
     * Built from the active order like getGpayRefill but without a card id. The orderId argument
     * goes to GooglePaymentManager.refill as its second argument.
     */
    public Single<CashlessTransaction> refillSberPay(PaymentOptions.GpayCardInfo cardInfo, String orderId, double sum) {
        GpayRefillTransactionParams params = GooglePaymentManager.createRefillParams(cardInfo, null, sum,
                OrderController.getInstance().getActiveOrder() != null ? OrderController.getInstance().getActiveOrder().getAssignedCrew() : null,
                OrderController.getInstance().getActiveOrder() != null ? OrderController.getInstance().getActiveOrder().getOrderId() : 0L);

        params.setPaymentSystem("SberPay".toLowerCase());

        return Single.fromCallable(() -> refillGpayWithOwner(params, orderId));
    }

    public String getLastOrderJson() {
        return lastOrderJson;
    }

    public boolean isOrderCompleted() {
        OrderController controller = OrderController.getInstance();

        CreatedOrder order = controller.getActiveOrder();

        if (order != null) {
            return PaymentPreferences.isOrderCompleted(String.valueOf(order.getOrderId()));
        } else {
            return false;
        }
    }

    public void updateDeviceInfo(DeviceInfo deviceInfo) {
        if (paymentOptions != null) {
            paymentOptions.setDeviceInfo(deviceInfo);
        }
    }

    /**
     * Same as getGpayTransactionRequest, but with the SberPay params and the check flag false; it
     * is kept only if SberPay is still chosen.
     */
    public Single<GpayTransaction> getGpayTransactionCreated() {

        GpayTransactionCreationParams params = OrderController.getInstance()
                .getActiveOrder() == null ? getSberPayCreationParams() : getSberPayOrderCreationParams();

        return Single.fromCallable(() -> createGpayTransactionNoCheck(params))
                .map(value -> applySberPayTransaction((GpayTransaction) value));
    }

    /**
     * An id of 0 or less gives "" and never null.
     */
    public String getOrderCardId(long orderId) {
        if (orderId > 0L) {
            return PaymentPreferences.getOrderCardId(orderId);
        }

        return "";
    }

    public boolean isStripePayment() {
        return PaymentConfig.getGatewayType() != null && PaymentConfig.getGatewayType().equals("stripe_pg");
    }

    /**
     * CardTaskFactory.create runs on subscription, not when this is called.
     */
    public Single<CardForGate> loadCardTask() {
        return Single.fromCallable(CardTaskFactory::create);
    }

    /**
     * Writes the static flag, so it affects every reference and outlives reset.
     */
    public void setPaymentReady(boolean ready) {
        PaymentCoordinator.paymentReady = ready;
    }

    /**
     * Needs bonuses allowed by the config and implicit bonuses on in the options.
     */
    public boolean hasImplicitBonuses() {
        if (paymentOptions == null)
            return false;

        return canUseBonus() && paymentOptions.isUseImplicitBonuses();
    }

    /**
     * Starts one load per family account for a simple user that uses a bank card and has a gate
     * owner id. Single.merge emits each owner's list as it arrives, in no fixed order, so a
     * subscriber may get several lists. With no such client it emits one empty list.
     */
    public Flowable<List<CardForStorage>> getFamilyCards(boolean refresh) {
        List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();

        if (clients != null && !clients.isEmpty()) {
            List<Single<List<CardForStorage>>> cardsForReq = new ArrayList<>();

            for (ClientInfo client : clients) {
                if (client != null && client.isFamilyAccountForSimpleUser() && client.isFamilyAccountUseBankCard()
                        && client.getPaymentGateOwnerId() != null && !client.getPaymentGateOwnerId().isEmpty()) {
                    cardsForReq.add(loadFamilyCards(refresh, client.getPaymentGateOwnerId()));
                }
            }

            if (!cardsForReq.isEmpty()) {
                return Single.merge(cardsForReq);
            }
        }

        return Flowable.just(new ArrayList<>());
    }

    /**
     * Example: bonus 700 with total 500 stores a corrected bonus of 500.
     */
    public void clampBonusSum() {
        if (paymentOptions != null)
            paymentOptions.setCorrectedBonusSum(Math.min(paymentOptions.getBonusSum(), paymentOptions.getTotalSum()));
    }

    /**
     * The payment is requested on subscription and then passed through
     * CardPaymentManager.verifyPayment; a null order fails the Single.
     */
    public Single<CardPayment> getOrderCardPayment(CreatedOrder order, boolean fromUI) {
        PaymentCoordinator coordinator = this;

        return Single.fromCallable(() -> coordinator.requestCardPayment(order, fromUI))
                .flatMap(payment -> CardPaymentManager.verifyPayment((CardPayment) payment));
    }

    public boolean isClientUseBankCard() {
        return paymentOptions.isClientUseBankCard() && !PaymentConfig.isOfflineCardPayment();
    }

    /**
     * The family-only flag is read when this is called; the load and chooseDefaultPayment run on
     * subscription.
     */
    public Single<List<CardForStorage>> loadAllCards(boolean fromWeb) {

        final Boolean onlyFamilyCards = isCardPayAvailable() ? Boolean.TRUE : null;

        return Single.fromCallable(() -> loadSavedCards(fromWeb, onlyFamilyCards))
                .map(o -> chooseDefaultPayment((List<CardForStorage>) o));
    }

    public void setLastOrderJson(String lastOrderJson) {
        this.lastOrderJson = lastOrderJson;
    }

    public Single<TipsTransaction> createTipsTransaction(String orderGuid, double sum) {
        return Single.fromCallable(() -> createTips(orderGuid, sum));
    }

    /**
     * Defer gives each subscriber its own three-second polling, so two subscribers ask the gateway
     * twice per tick.
     */
    public Flowable<CardPayment> getOrderPaymentSingle(CreatedOrder order, boolean fromUI) {
        PaymentCoordinator coordinator = this;

        return Flowable.defer(() -> coordinator.createCardPaymentSingle(order, fromUI));
    }

    /**
     * A new object is assigned to cardsLoadSubject on every call, so one obtained earlier from
     * getCardsLoadSubject is not the one passed to this load. The revision is read before the
     * request starts. The subject keeps the result without completing, so a list subscribing
     * after the load ended still gets it (a completed BehaviorSubject gives only the completion).
     */
    public void loadCardsAsync() {
        this.loading = true;
        cardsLoadSubject = BehaviorSubject.create();
        int revision = SavedCards.getRevision();
        Boolean onlyFamilyCards = isCardPayAvailable() ? Boolean.TRUE : null;

        // subscribeOn moves the request to io, and observeOn keeps applyCardResult there too. The
        // subscription is not stored, so the load cannot be cancelled from here, and the method
        // references bind the subject assigned above, so a later reset does not redirect its
        // result.
        Observable.fromCallable(() -> loadCardsIfChanged(revision, onlyFamilyCards)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(page -> applyCardResult(page)).subscribe(cardsLoadSubject::onNext, cardsLoadSubject::onError);
    }

    public void setOrderConfirmed(boolean confirmed) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        if (order != null) {
            String vtmId = VtmGroupManager.getInstance().getCurrentVtmKey();

            PaymentPreferences.setOrderConfirmed(String.valueOf(order.getOrderId()), vtmId, confirmed);
        }
    }

    public boolean isPrepaymentEnabled() {
        return PaymentConfig.isPrepaymentEnabled();
    }

    /**
     * cardAdding stays true until onCardDeleted runs, and a new cardDeleteSubject is assigned for
     * each deletion; like the cards load's, it keeps the result without completing.
     */
    public void checkCardAsync(CardForStorage card) {
        cardAdding = true;
        cardDeleteSubject = BehaviorSubject.create();

        // Same pattern as loadCardsAsync: the deletion and onCardDeleted run on io and report to
        // the subject assigned above.
        Observable.fromCallable(() -> requestCardDeletion(card)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .map(isCardDeleted -> onCardDeleted(card, isCardDeleted)).subscribe(cardDeleteSubject::onNext, cardDeleteSubject::onError);
    }

    /**
     * Defer gives each subscriber its own polling of the tips transaction.
     */
    public Flowable<TipsTransaction> getCashlessTipsSingle(String orderGuid) {
        return Flowable.defer(() -> pollTips(orderGuid));
    }

    public void setSberPayEnabled(boolean sberPayEnabled) {
        this.sberPayEnabled = sberPayEnabled;
    }

    public boolean isCashAvailable() {
        return PaymentConfig.isCashAvailable();
    }

    /**
     * Clears the general stored cards only; clearAllCards also clears the owners' cards.
     */
    public void resetCardCache() {
        SavedCards.clear();
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * True only for a logged-in client whose cash is denied and who prefers cashless; false
     * without a login or client info.
     */
    public boolean isOnlyCashlessAllowed() {
        if (!ClientInfoManager.getInstance().isLoggedIn()) {
            return false;
        }

        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        if (info == null) {
            return false;
        }

        return info.isCashDenied() && isCashlessPreferred();
    }

    public void setOrderCreated(boolean orderCreated) {
        this.orderCreated = orderCreated;
    }

    public boolean isOnlinePayment() {
        return PaymentConfig.isOnlinePayment();
    }

    /**
     * Without options or a stored transaction it emits TRUE without calling the gateway. With a
     * transaction, the params are built when this is called and sent on subscription.
     */
    public Single<Boolean> updateGpayPayment() {
        PaymentOptions options = getPaymentOptions();

        if (options != null && options.getGPayTransaction() != null) {
            GpayTransactionUpdateParams params = getGpayUpdateParams();

            return Single.fromCallable(() -> updateGpayTransaction(params))
                    .map(value -> onGpayUpdated((Boolean) value));
        }

        return Single.just(Boolean.TRUE);
    }

    /**
     * Nothing is offered to a family account for a simple user that may not use bonuses. Otherwise
     * it needs the implicit bonus mode, bonuses on, and bonuses not already used.
     */
    public boolean canOfferBonus() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        if (info != null && info.isFamilyAccountForSimpleUser() && !info.isFamilyAccountUseBonus()) {
            return false;
        }

        return PaymentConfig.isImplicitBonusMode() && isBonusEnabled() && !paymentOptions.useBonus();
    }

    /**
     * Ids of 0 or less are ignored.
     */
    public void setCardPaid(long orderId, boolean paid) {
        if (orderId > 0L) {
            PaymentPreferences.setCardPaid(orderId, paid);
        }
    }

    /**
     * When bonuses are used, full bonus payment is recorded if the bonus equals the total or the
     * total equals the client's bonus maximum, by exact double comparison. Example: total 400 and
     * bonus 400 give true; total 400, bonus 250 and maximum 300 give false.
     */
    public void checkFullBonusPayment() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        if (paymentOptions != null && info != null) {
            double totalSum = paymentOptions.getTotalSum();
            boolean useBonus = paymentOptions.useBonus();
            double bonusSum = paymentOptions.getBonusSum();
            double bonusMaxValue = info.getBonusMaxValue();

            if (useBonus) {
                updateBonusUsage(totalSum == bonusSum || totalSum == bonusMaxValue);
            }
        }
    }

    /**
     * Leaves paymentReady, cardsUpdate, paymentsUpdate, tripPaid, lastOrderJson, pendingCardPhone
     * and sbolOpened as they are. Card loads or deletions still running keep reporting to the
     * subjects they started with.
     */
    public void reset() {
        paymentOptions = new PaymentOptions();
        sessionToken = null;
        promoCode = null;
        lastCardId = null;
        loading = false;
        cardsLoadSubject = null;
        cardAdding = false;
        cardDeleteSubject = null;
        paymentsClient = null;
        gpayBuilder = null;
        useCashlessOnly = false;
        paymentSubject = BehaviorSubject.create();
        orderCreated = false;
        familyMode = false;
        simpleUserMode = false;
        sberPayEnabled = false;
        qrEnabled = false;
    }

    /**
     * In implicit-bonus mode it checks isImplicitBonusEnabled, otherwise isBonusEnabled.
     * FeatureFlags.isBonusEnabled must hold in both cases.
     */
    public boolean canApplyBonus() {
        return (PaymentConfig.isImplicitBonusMode() ? isImplicitBonusEnabled() : isBonusEnabled()) && FeatureFlags.isBonusEnabled();
    }

    public void setFamilyMode(boolean familyMode) {
        this.familyMode = familyMode;
    }

    /**
     * Defer gives each subscriber its own three-second polling of the cashless transaction.
     */
    public Flowable<CashlessTransaction> getCashlessTransactionByIdSingle(String transactionId) {
        return Flowable.defer(() -> pollCashlessTransaction(transactionId));
    }

    /**
     * Unlike reset, only the options are replaced; cards, tokens and flags stay.
     */
    public void resetPaymentOptions() {
        paymentOptions = new PaymentOptions();
    }

    public String getClientPaymentType(int clientId) {
        return PaymentPreferences.getPaymentType(clientId);
    }

    public boolean isCashlessAccountSelected() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        return info != null && paymentOptions.useCashless() && info.isUseCashlessAccount();
    }

    public void setSimpleUserMode(boolean simpleUserMode) {
        this.simpleUserMode = simpleUserMode;
    }

    public Single<CashlessTransaction> refillGpayCard(PaymentOptions.GpayCardInfo cardInfo, String cardId, double sum) {
        GpayRefillTransactionParams params = GooglePaymentManager.createRefillParams(cardInfo, cardId, sum);

        return Single.fromCallable(() -> refillGpayTransaction(params));
    }

    /**
     * Device info is fetched and kept in the options only for the "bisys" gateway type. Any other
     * gateway gets DeviceInfo.getEmpty() without touching the options.
     */
    public Single<DeviceInfo> loadDeviceInfo(String orderGuid) {
        if (isBisysGateway()) {
            return Single.fromCallable(() -> requestDeviceInfo(orderGuid))
                    .map(info -> storeDeviceInfo((DeviceInfo) info));
        }

        return Single.just(DeviceInfo.getEmpty());
    }

    public boolean isBonusHistoryEnabled() {
        return FeatureFlags.isBonusHistoryEnabled();
    }

    public void setPaymentPending(boolean pending) {
        if (OrderController.getInstance().getActiveOrder() != null) {
            PaymentPreferences.setPaymentPending(pending);
        }
    }

    public boolean canUseBonus() {
        return PaymentConfig.isBonusAllowed();
    }

    public void dropChangeFlags() {
        if (paymentOptions != null) {
            paymentOptions.dropChangeFlags();
        }
    }

    /**
     * An id of 0 or less gives null without reading preferences.
     */
    public String getCardIdByClientId(int clientId) {
        if (clientId > 0) {
            return PaymentPreferences.getCardId(String.valueOf(clientId));
        }

        return null;
    }

    /**
     * The payment is created on subscription; the commission is copied into the options and the
     * given order is emitted unchanged.
     */
    public Single<CreatedOrder> createCardPaymentRequest(CreatedOrder order, String id, double sum) {
        PaymentCoordinator coordinator = this;

        return Single.fromCallable(() -> coordinator.createCardPayment(id, sum))
                .map(cardPayment -> applyCommission(order, (CardPayment) cardPayment));
    }

    public boolean canUseBonusPartially() {
        return PaymentConfig.isBonusPartial() && isBonusVisible();
    }

    /**
     * Binds on subscription; a null card fails the Single, and a bound card is added to the stored
     * cards before it is emitted.
     */
    public Single<CardForStorage> bindCard(CardForGate cardTask, String t) {
        return Single.fromCallable(() -> loadCardForGate(cardTask, t))
                .map(card -> saveLoadedCard((CardForStorage) card));
    }

    public String getCardIdForOrder(String orderId, String vtmId) {
        return PaymentPreferences.getCardIdForOrder(orderId, vtmId);
    }

    public void partialReInit() {
        if (paymentOptions != null) {
            paymentOptions.partialReInit();
        }
    }

    /**
     * A null or empty card id is ignored; the client id is not checked.
     */
    public void saveCardForClient(String cardId, int clientId) {
        if (cardId != null && !cardId.isEmpty()) {
            PaymentPreferences.setCardId(cardId, clientId);
        }
    }

    public boolean isCashlessRefillEnabled() {
        return PaymentConfig.isCashlessRefillEnabled();
    }

    public BehaviorSubject<Boolean> getPaymentSubject() {
        return paymentSubject;
    }

    public Double getTotalSum() {
        return paymentOptions.getTotalSum();
    }

    /**
     * Defer makes each subscriber create its own online payment at the gateway.
     */
    public Flowable<CardPayment> createOnlinePayment(String id, double sum) {
        PaymentCoordinator coordinator = this;

        return Flowable.defer(() -> coordinator.requestOnlinePayment(id, sum));
    }

    public void setClientPaymentType(String paymentType, int clientId) {
        PaymentPreferences.setPaymentType(paymentType, clientId);
    }

    public boolean canShowDiscount() {
        if (paymentOptions != null) {
            return paymentOptions.canShowDiscount();
        }

        return false;
    }

    public String getGatewayName() {
        return PaymentConfig.getGatewayName();
    }

    /**
     * Example: a total of 500 and a commission of 15 give 515. The Double from getTotalSum is
     * unboxed here.
     */
    public double getTotalSumWithCommission() {
        return getTotalSum() + paymentOptions.getCardCommission();
    }

    public Flowable<CardPayment> createOnlinePayment(String id, String secondId, double sum) {
        PaymentCoordinator coordinator = this;

        return Flowable.defer(() -> coordinator.requestOnlinePayment(id, secondId, sum));
    }

    public void setUseBonus(boolean useBonus) {
        if (paymentOptions != null) {
            paymentOptions.setUseBonus(useBonus);
        }
    }

    /**
     * A missing client does not block prepayment; an entity client does. The wallet must have
     * reported ready.
     */
    public boolean canUsePrepayment() {
        boolean paymentsEnabled = AppSettings.getInstance().isPaymentsEnabled();
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        return paymentsEnabled && isPrepaymentEnabled() && isPaymentReady()
                && (info == null || info.isIndividualClientType());
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Same choice as getSberGpayTransaction: confirmation for Google Pay or for the SberPay path,
     * and otherwise TRUE without a gateway call.
     */
    public Single<Boolean> getGpayConfirmation() {
        if (OrderController.getInstance().isGooglePaySelected()) {
            return confirmGpayPayment();
        }

        if (!isSberPayMode() && isSberPayAvailable() && isOnlinePayment()) {
            return confirmGpayPayment();
        }

        return Single.just(Boolean.TRUE);
    }

    public void reInitAuctionOptions() {
        if (paymentOptions != null) {
            paymentOptions.reInitAuctionOptions();
        }
    }

    public boolean isFeedbackEnabled() {
        return FeatureToggles.isFeedbackEnabled();
    }

    public boolean isCashlessDisabled() {
        return !PaymentConfig.isCashlessEnabled();
    }

    /**
     * -1 is returned when there are no options or the client may not use auction orders; otherwise
     * the cost for the selected crew type.
     */
    public double getAuctionCost() {
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders()) {
            return paymentOptions.getAuctionCost(getSelectedCrewTypeId());
        }

        return -1.0;
    }

    /**
     * Returns the subject of the latest loadCardsAsync; null before the first load and after
     * reset.
     */
    public BehaviorSubject<Boolean> getBalanceSubscription() {
        return cardsLoadSubject;
    }

    public void reSaveSelectedPaymentTypes() {
        paymentOptions.reSaveSelectedPaymentTypes();
    }

    public boolean isReceiptEnabled() {
        return FeatureToggles.isReceiptEnabled();
    }

    public boolean isImplicitBonusEnabled() {
        return FeatureFlags.isImplicitBonusEnabled();
    }

    /**
     * Same as getAuctionCost() but for a given crew type; a null type is looked up under id 0.
     */
    public double getAuctionCost(CrewType type) {
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders()) {
            return paymentOptions.getAuctionCost(type != null ? type.getCrewTypeId().intValue() : 0);
        }

        return -1.0;
    }

    public String getPaymentLabel(Context context) {
        return PaymentFormatter.getPaymentLabel(context);
    }

    public void clearAllCards() {
        SavedCards.clear();
        SavedCards.clearOwnerCards();
    }

    /**
     * Needs post-payment on and an active order whose state is exactly "calc_completed".
     */
    public boolean canPayAfterCalculation() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        return FeatureToggles.isPostPaymentEnabled() && order != null && "calc_completed".equals(order.getState());
    }

    public boolean isBonusEnabled() {
        return FeatureFlags.isBonusEnabled();
    }

    public String getLastCardId() {
        return lastCardId;
    }

    /**
     * Gives the same result as canUseGooglePay, since both read the same disabled flag from
     * PaymentConfig.
     */
    public boolean useGooglePay() {
        return paymentOptions.useGooglePay() && !isGooglePayDisabled();
    }

    public void removePaymentId(long orderId) {
        PaymentPreferences.removePaymentId(orderId);
    }

    public boolean isTipsEnabled() {
        return FeatureToggles.isTipsEnabled();
    }

    /**
     * -1 as the active client id means none; then the global preference is used instead of the
     * client's.
     */
    public boolean isCashlessPreferred() {
        int clientId = ClientInfoManager.getInstance().getActiveClientId();

        if (clientId != -1) {
            return FeatureFlags.isCashlessPreferred(clientId);
        }

        return FeatureFlags.isCashlessPreferred();
    }

    public int getPaymentSystemIcon() {
        return PaymentFormatter.getIconRes(PaymentConfig.getPaymentSystem());
    }

    public boolean isGooglePayDisabled() {
        return PaymentConfig.isGooglePayDisabled();
    }

    public void removePaymentStatus(CreatedOrder order) {
        if (order != null) {
            PaymentPreferences.removePaymentStatus(order.getOrderId());
        }
    }

    public boolean isDonationEnabled() {
        return FeatureToggles.isDonationEnabled();
    }

    public boolean isBonusVisible() {
        return !PaymentConfig.isBonusHidden();
    }

    public boolean isPaymentRequested() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        if (order != null) {
            return PaymentPreferences.isPaymentRequested(order.getOrderId());
        }

        return false;
    }

    public boolean isAuction() {
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders()) {
            return paymentOptions.isAuction(getSelectedCrewTypeId());
        }

        return false;
    }

    /**
     * Clears both the saved card id and the payment type of the active client; without one nothing
     * happens.
     */
    public void clearActiveClientCard() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        if (info != null) {
            clearClientCard(info.getId());
            resetClientPaymentType(info.getId());
        }
    }

    public boolean isNotCardCash() {
        return !PaymentConfig.isCardCash();
    }

    public boolean canUseCash() {
        return canUseCash(ClientInfoManager.getInstance().getClientInfo());
    }

    public double getBonusSum() {
        if (paymentOptions != null) {
            return paymentOptions.getBonusSum();
        }

        return 0.0;
    }

    public boolean isAuction(CrewType type) {
        if (paymentOptions != null && getClientInfoOrFake().canUseAuctionOrders()) {
            return paymentOptions.isAuction(type != null ? type.getCrewTypeId().intValue() : 0);
        }

        return false;
    }

    /**
     * Ids of 0 or less are ignored.
     */
    public void clearClientCard(int clientId) {
        if (clientId > 0) {
            PaymentPreferences.removeCardId(String.valueOf(clientId));
        }
    }

    /**
     * The deeplink string is read from resources when this is called; the card is registered on
     * subscription.
     */
    public Single<CommonCard> getSberDeeplink(final CardForGate cardTask) {
        String deeplink = TaxophoneApplication.instance().getString(R.string.sber_deeplink);
        PaymentCoordinator coordinator = this;

        return Single.fromCallable(() -> coordinator.getCommonCardNow(cardTask, deeplink))
                .map(card -> requireCommonCard((CommonCard) card));
    }

    /**
     * Individual clients need cash available, no family account for a simple user, and cash not
     * denied. Entity clients need cash available and not denied. Payments off, a null client, or
     * any other client type give false.
     */
    public boolean canUseCash(ClientInfo info) {
        boolean paymentsEnabled = AppSettings.getInstance().isPaymentsEnabled();
        boolean result = false;

        if (paymentsEnabled && info != null) {
            if (info.isIndividualClientType()) {
                return isCashAvailable() && !info.isFamilyAccountForSimpleUser() && !info.isCashDenied();
            }

            if (info.isEntityClientType() && isCashAvailable() && !info.isCashDenied()) {
                result = true;
            }
        }

        return result;
    }

    public double getBonusMinSum() {
        return FeatureFlags.getBonusMinSum();
    }

    public boolean isTripPaid() {
        return tripPaid;
    }

    public void resetClientPaymentType(int clientId) {
        if (clientId > 0) {
            PaymentPreferences.resetPaymentType(clientId);
        }
    }

    /**
     * Only for a logged-in user; every client's saved payment type and the options kept for that
     * client id are cleared.
     */
    public void resetAllPaymentOptions() {
        if (!ClientInfoManager.getInstance().isLoggedIn()) {
            return;
        }

        List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();

        if (clients != null && !clients.isEmpty()) {
            for (ClientInfo info : clients) {
                int id = info.getId();
                PaymentPreferences.resetPaymentType(id);
                paymentOptions.clearAllPaymentOptions(id);
            }
        }
    }

    public boolean isOnlineCardPayment() {
        return isOnlinePayment();
    }

    public String getOrderPaymentId(long orderId) {
        return PaymentPreferences.getOrderPaymentId(orderId);
    }

    public boolean isQrEnabled() {
        return qrEnabled;
    }

    /**
     * TextUtils.isEmpty covers null as well, so both fail at once with an error instead of calling
     * the gateway.
     */
    public Single<Boolean> updateCardFamilyAvailability(final String cardId, final boolean familyAllowed) {
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        }

        return Single.fromCallable(() -> requestFamilyAvailability(cardId, familyAllowed))
                .map(updateSuccessful -> updateFamilyFlag(cardId, familyAllowed, (Boolean) updateSuccessful));
    }

    public boolean isCardPayAvailable() {
        return PaymentConfig.isCardPayAvailable();
    }

    public String getTerminalId() {
        return PaymentConfig.getTerminalId();
    }

    public boolean isPaymentCanceled() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        if (order != null) {
            return PaymentPreferences.isPaymentCanceled(order.getOrderId());
        }

        return false;
    }

    public void updateFromEditState(PaymentOptionsForEdit options) {
        if (options != null && paymentOptions != null) {
            paymentOptions.updateFromEditState(options);
        }
    }

    /**
     * The status is fetched on subscription and only its emission is held back 3 s on the
     * computation scheduler; an error passes through without the delay.
     */
    public Observable<CardPayment> getCardPaymentStatusDelayed(String paymentId) {
        return Observable.defer(() -> getCardPaymentStatus(paymentId)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    public int getCardLimit() {
        return PaymentConfig.getCardLimit();
    }

    public boolean isBonusParamExists() {
        if (paymentOptions != null) {
            return paymentOptions.isBonusParamExists();
        }

        return false;
    }

    /**
     * The order is kept: the cash type is cleared first, a mixed choice is narrowed to cashless,
     * bonuses are unselected, and last cashless is restored for clients that default to it.
     */
    public void resetPaymentState() {
        clearCashOptions();
        resetCashlessIfMixed();
        resetSelectedBonusesInternal();
        resetCashlessIfDefault();
    }

    /**
     * The params are taken when this is called, and the confirmation is sent on subscription.
     */
    public Single<Boolean> confirmGpayPayment() {
        GpayTransactionUpdateParams params = getGpayConfirmParams();

        return Single.fromCallable(() -> confirmGpayTransaction(params));
    }

    /**
     * One request per subscription with no polling; a null order fails the Single.
     */
    public Single<CardPayment> getCardPayment(CreatedOrder order, boolean fromUI) {
        PaymentCoordinator coordinator = this;

        return Single.fromCallable(() -> coordinator.getCardPaymentNow(order, fromUI));
    }

    public boolean isPaymentFailed() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        if (order != null) {
            return PaymentPreferences.isPaymentFailed(order.getOrderId());
        }

        return false;
    }

    public void resetSelectedBonuses() {
        resetSelectedBonusesInternal();
    }

    /**
     * Defer gives each subscriber its own polling, and each answer is recorded in preferences.
     */
    public Flowable<CardPayment> getOrderPaymentResult(CreatedOrder order, boolean fromUI) {
        PaymentCoordinator coordinator = this;

        return Flowable.defer(() -> coordinator.createOrderPaymentSingle(order, fromUI));
    }

    /**
     * Never null: a missing stored list becomes a new empty list.
     */
    public List<CardForStorage> getSavedCards() {
        List<CardForStorage> cards = SavedCards.getCards();

        return cards == null ? new ArrayList<>() : cards;
    }

    /**
     * A family account for a simple user is checked only against its gate owner's cards; any other
     * client against the general stored cards. A null client gives false.
     */
    public boolean containsSavedCards(ClientInfo info) {
        boolean result = false;

        if (info != null) {
            if (info.isFamilyAccountForSimpleUser()) {
                List<CardForStorage> cards = getCardsByOwner(info.getPaymentGateOwnerId());

                return cards != null && !cards.isEmpty();
            }

            List<CardForStorage> cards = getSavedCards();

            if (cards != null && !cards.isEmpty()) {
                result = true;
            }
        }

        return result;
    }

    public void clearPaymentCache() {
        PaymentCache.clear();
    }

    public boolean isBisysGateway() {
        return PaymentConfig.getGatewayType() != null && PaymentConfig.getGatewayType().equals("bisys");
    }

    /**
     * A null or empty owner id gives a new empty list without reading SavedCards.
     */
    public List<CardForStorage> getCardsByOwner(String ownerId) {
        if (ownerId != null && !ownerId.isEmpty()) {
            return SavedCards.getOwnerCards(ownerId);
        }

        return new ArrayList<>();
    }

    public boolean isPaymentLinkEnabled() {
        return PaymentConfig.isPaymentLinkEnabled();
    }

    /**
     * Stored in preferences only; the in-memory token set by setSessionToken is not changed.
     */
    public void saveSessionToken(String token) {
        PaymentPreferences.saveSessionToken(token);
    }

    public int getCardsRevision() {
        return SavedCards.getRevision();
    }

    public boolean isUseCashlessOnly() {
        return useCashlessOnly;
    }

    public void setOrderCardUsed(boolean used) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        if (order != null) {
            String vtmId = VtmGroupManager.getInstance().getCurrentVtmKey();

            PaymentPreferences.setOrderCardUsed(used, String.valueOf(order.getOrderId()), vtmId);
        }
    }

    public boolean canPayByCard() {
        return getPaymentOptions().useCard() && !PaymentConfig.isOfflineCardPayment();
    }

    public void clearGpayTransaction(String orderId) {
        PaymentPreferences.clearGpayTransaction(orderId);
    }

    public double getBonusMaxSum() {
        return FeatureFlags.getBonusMaxSum();
    }

    public boolean isPaymentSucceeded(CreatedOrder order) {
        if (order != null) {
            return PaymentPreferences.isPaymentSucceeded(order.getOrderId());
        }

        return false;
    }

    /**
     * Stored in preferences; this class does not read it back.
     */
    public void saveLastTransactionId(String transactionId) {
        PaymentPreferences.saveLastTransactionId(transactionId);
    }

    public boolean isCardRequired() {
        return PaymentConfig.isCardRequired();
    }

    public String getBonusName() {
        return FeatureFlags.getBonusName();
    }

    /**
     * Compares the error message with the code ignoring case; a null error or message gives false.
     */
    public boolean isPaymentRejected(Throwable e) {
        return e != null && e.getMessage() != null && e.getMessage().equalsIgnoreCase("158");
    }

    /**
     * Together with isClientUseBankCard: a bank-card client is exactly one of the two, decided by
     * the offline card payment setting.
     */
    public boolean isOfflineBankCard() {
        return paymentOptions.isClientUseBankCard() && PaymentConfig.isOfflineCardPayment();
    }

    /**
     * The preferences entry is removed even when the id is not numeric. A parse or clear failure
     * is reported, and the clears after the failing step are skipped.
     */
    public void removeOrder(String orderId) {
        PaymentPreferences.removeOrder(orderId);

        try {
            clearOrderCardStatus(Long.parseLong(orderId));
            clearOrderData(Long.parseLong(orderId));
            resetOrderPayment(Long.parseLong(orderId));
        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * Returns the bonus rate from FeatureFlags.
     */
    public double getSbpRate() {
        return FeatureFlags.getBonusRate();
    }

    public boolean isOrderConfirmed() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        if (order != null) {
            String vtmId = VtmGroupManager.getInstance().getCurrentVtmKey();

            return PaymentPreferences.isOrderConfirmed(String.valueOf(order.getOrderId()), vtmId);
        }

        return false;
    }

    /**
     * Ignored for an id of 0 or less and for a null or empty card id.
     */
    public void setOrderCardId(long orderId, String cardId) {
        if (orderId > 0L && cardId != null && !cardId.isEmpty()) {
            PaymentPreferences.setOrderCardId(orderId, cardId);
        }
    }

    /**
     * In-app card payment is excluded for offline card payment, for the QR, SberPay and SBP
     * systems, and when the card stored for the active order is a SberPay card.
     */
    public boolean canPayByCardInApp() {
        return paymentOptions.isClientUseBankCard() && !PaymentConfig.isOfflineCardPayment()
                && !paymentOptions.isQrPaymentSystem() && !paymentOptions.isSberPaymentSystem()
                && !paymentOptions.isSbpPaymentSystem() && !isSberPayCardSelected();
    }

    public void clearOrderData(long orderId) {
        PaymentPreferences.clearOrderData(orderId);
    }

    /**
     * Top-up needs neither an offline bank card nor Google Pay nor a card as the chosen method,
     * and the feature flag on.
     */
    public boolean canTopUpCashless() {
        return !isOfflineBankCard() && !paymentOptions.useGooglePay() && !paymentOptions.useCard()
                && FeatureFlags.isCashlessTopUpEnabled();
    }

    /**
     * Both online payment and the config's SberPay mode must hold; isSberPayAvailable and
     * isSberPaymentAvailable check the inverse of the mode.
     */
    public boolean isSberPayMode() {
        return isOnlinePayment() && PaymentConfig.isSberPayMode();
    }

    public boolean canUseGooglePay() {
        return paymentOptions.useGooglePay() && !PaymentConfig.isGooglePayDisabled();
    }

    /**
     * How many cards the client has saved; compared with the card limit before binding another.
     */
    public int getCardCount() {
        return getSavedCards().size();
    }

    /**
     * The active client's cashless sum available above its minimum limit, formatted with the sum
     * pattern; "" without an active client.
     */
    public String getCardMerchant() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        return info != null ? formatSum(getFeatureValue()) : "";
    }

    /**
     * The active client's cashless sum available above its minimum limit, never below 0; 0
     * without an active client.
     */
    public double getFeatureValue() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        if (info == null) {
            return 0.0;
        }

        // Example: a cashless value of 1200 with a minimum limit of 200 gives 1000; 150 with a
        // limit of 200 gives 0.
        return Math.max(info.getCashlessValue() - info.getCashlessMinLimit(), 0.0);
    }

    /**
     * What is left of the active client's cashless limit; 0 without an active client.
     */
    public double getCardSum() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        return info != null ? info.getCashlessLeft() : 0.0;
    }

    /**
     * The card commission as shown on a card row: "0" when there is none, null without payment
     * options.
     */
    public String getPaymentToken() {
        if (paymentOptions == null) {
            return null;
        }

        double commission = paymentOptions.getCardCommission();

        return commission > 0.0 ? formatSum(commission) : "0";
    }

    /**
     * The service runs no bonus programme; a new card is then bound only after the client accepts
     * the card agreement.
     */
    public boolean isNoBonus() {
        return !FeatureFlags.isBonusEnabled();
    }

    /**
     * Cash is denied to the active client; false without one.
     */
    public boolean isCashDeniedForUser() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        return info != null && info.isCashDenied();
    }

    /**
     * Bank transfer (QR) is offered: it is switched on and the active client has a cashless
     * account.
     */
    public boolean hasCashlessOptions() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        return qrEnabled && info != null && info.isUseCashlessAccount();
    }

    /**
     * Google Pay can be used: not disabled by the service and the wallet reported it is ready to
     * pay (setPaymentReady).
     */
    public boolean isGpayAvailable() {
        return !isGooglePayDisabled() && isPaymentReady();
    }

    public boolean isIndividualClient() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        return info != null && info.isIndividualClientType();
    }

    /**
     * SberPay (and with it the bank's bonuses) is offered: payments go online and the service
     * allows bonuses.
     */
    public boolean isSberPayAllowed() {
        return isOnlinePayment() && canUseBonus();
    }

    /**
     * The active order was charged to the card; false without an active order.
     */
    public boolean isOrderCardPaid() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        return order != null && isCardPaid(order.getOrderId());
    }

    /**
     * Set when the saved cards changed since the payment screen last reloaded them.
     */
    public boolean hasCardsUpdate() {
        return cardsUpdate;
    }

    public void setCardsUpdate(boolean cardsUpdate) {
        this.cardsUpdate = cardsUpdate;
    }

    /**
     * Set when the payment sums changed since the payment screen last reloaded.
     */
    public boolean hasPaymentsUpdate() {
        return paymentsUpdate;
    }

    public void setPaymentsUpdate(boolean paymentsUpdate) {
        this.paymentsUpdate = paymentsUpdate;
    }

    /**
     * Cards may be offered: cashless payment is not switched off.
     */
    public boolean isNotCardsExcluded() {
        return !isCashlessDisabled();
    }

    /** The phone a card binding still waits for (SBOL); null when none. */
    private String pendingCardPhone;
    /** Set once the bank's app (SBOL) was opened to bind a card. */
    private boolean sbolOpened;

    public String getPendingCardPhone() {
        return pendingCardPhone;
    }

    public void setPendingCardPhone(String phone) {
        pendingCardPhone = phone;
    }

    public void setSbolOpened(boolean opened) {
        sbolOpened = opened;
    }

    public boolean isAuthorizationIdRequired() {
        return PaymentConfig.isAuthorizationIdRequired();
    }

    /** Whether the next card binding is for the family account (the SberPay add item). */
    public boolean isFamilyMode() {
        return familyMode;
    }

    /** Whether the next card binding is for a family member's own use (the SBP add item). */
    public boolean isSimpleUserMode() {
        return simpleUserMode;
    }

    /** This device's id, which the gateway's device check of a payment takes. */
    public String getDeviceId(Context context) {
        // ANDROID_ID from Settings.Secure; on newer Android releases it differs per app signing
        // key and user, and it changes after a factory reset.
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /** SBP goes through the card gateway: it is blocked while card payment is not available. */
    public boolean isSbpBlocked() {
        // The exact inverse of isCardPayAvailable, which also gates hasSbpCard and isSbpAvailable.
        return !isCardPayAvailable();
    }
}
