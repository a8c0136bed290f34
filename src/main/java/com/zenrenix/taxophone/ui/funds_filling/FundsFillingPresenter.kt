/*
 * Drives a funds top-up screen: it loads client info and saved cards through injected providers,
 * pushes the allowed payment options and a checked amount into an attached view, and starts a
 * cashless transaction when the action button is pressed or a token arrives. attach must run
 * before any method that touches view, because view is lateinit. Loading runs load -> loadBalance
 * -> showPaymentOptions, while hideProgress -> loadCards -> onCardsLoaded -> showCards refreshes
 * the card list. Transactions run createCardPayment or createCashlessPayment ->
 * handleTransactionStatus, which finishes, fails, opens a confirmation screen, or fetches the
 * transaction once more by payment id. Rx subscriptions are collected in one CompositeDisposable
 * that detach disposes.
 */
package com.zenrenix.taxophone.ui.funds_filling

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsTracker
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction
import com.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction.Status
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions
import com.zenrenix.taxophone.view.activities.PaymentAuthActivity
import df.DeviceUtils
import helpers.ExternalLinkOpener
import df.MathUtils
import payment.checkout.PaymentCoordinator
import ie.PaymentItem
import javax.inject.Inject
import jk.DeviceSupportChecker
import kotlin.math.min
import reporting.ErrorReporter
import io.reactivex.schedulers.Schedulers
import client.ClientInfoManager
import app.dialog.CardAgreementDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import app.order.OrderController

/**
 * The context is also checked or cast as AppCompatActivity: the agreement dialog and the
 * confirmation redirect are skipped unless it is one, but onTransactionSuccess casts it without a
 * check.
 */
class FundsFillingPresenter(private val context: Context) : FundsFillingView {

    /**
     * Set only by attach; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var view: ie.FundsFillingView

    /**
     * The injected fields are filled by injectDependencies from init, so they are set before any
     * other method can run.
     */
    @Inject
    lateinit var clientInfoProvider: ClientInfoManager

    @Inject
    lateinit var paymentProvider: PaymentCoordinator

    @Inject
    lateinit var loggingProvider: ErrorReporter

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var orderProvider: OrderController

    /**
     * Once detach disposes this composite, RxJava disposes any subscription added to it later
     * straight away.
     */
    private val disposables = CompositeDisposable()
    private var listener: FundsFillingView.FundsFillingListener? = null

    /**
     * Holds the last valid amount typed in; updateActionButton leaves it unchanged when the input
     * is invalid, and showError and onPayClicked pay with it.
     */
    private var amount: Double = 0.0
    /**
     * Kept as a field so updateHint can remove and re-add the same watcher while it rewrites the
     * text.
     */
    private lateinit var watcher: TextWatcher
    private var lastToken: String? = null
    /**
     * Card-load subscription; onCardsLoaded, onCardsLoadFailed and detach dispose it.
     */
    private var loadDisposable: Disposable? = null
    /**
     * Set only by subscribeToTransaction, so it is non-null only while a follow-up fetch of a
     * transaction is running.
     */
    private var transactionDisposable: Disposable? = null
    /**
     * Once true, the action button calls onFinish instead of starting another payment; nothing
     * here sets it back to false.
     */
    private var transactionCompleted: Boolean = false
    private var gpayCardInfo: PaymentOptions.GpayCardInfo? = null
    /**
     * A null value or UNCREATED_ORDER makes a successful payment show the submit button.
     */
    private var orderState: FundsFillingView.FundsFillingOrderState? = null
    /**
     * Stops PaymentAuthActivity from being started twice for one payment; each new payment resets
     * it.
     */
    private var redirectOpened: Boolean = false

    private val decimalSeparator: String = MathUtils.getDecimalSeparator()

    /**
     * Delay before options are rendered again after a plain payment item is selected.
     */
    private val delayMillis = 100L

    init {
        injectDependencies()
    }

    override fun attach(view: ie.FundsFillingView) {
        this.view = view
    }

    override fun setOrderState(orderState: FundsFillingView.FundsFillingOrderState?) {
        this.orderState = orderState
    }

    override fun getPresenter(): AnalyticsTracker = analyticsProvider

    /**
     * The action button starts disabled and stays so until the amount watcher sees a valid,
     * non-zero amount.
     */
    override fun showProgress() {
        setupAmountInput()
        view.setActionButtonText(context.getString(R.string.add_funds_bnt_title))
        view.setActionButtonClickListener(createPayClickListener())
        view.setActionButtonEnabled(false)
    }

    override fun showEmptyState() {
        listener?.onAmountSelected(R.string.dialog_about_unable_to_cancel_order_title)
    }

    override fun reload() = analyticsProvider.logEvent(
        "on_replenish_enter",
        Bundle()
    )

    /**
     * An empty token only gets stored; any other token starts a refill with the current amount.
     */
    override fun showError(token: String) {
        lastToken = token

        if (token.isNotEmpty()) {
            createCashlessPayment(token, amount)
        }
    }

    override fun hideProgress() {
        loadCards()
    }

    /**
     * loadBalance hides the progress indicator again on both success and failure.
     */
    override fun load() {
        view.setProgressVisible(true)
        loadBalance()
    }

    override fun getPaymentSource(): ErrorReporter = loggingProvider

    override fun getCardListProvider(): PaymentCoordinator = paymentProvider

    override fun close() {
        view.setPaymentOptions(
            paymentItemHandler = createPaymentItemHandler(),
            isReloadVisible = true,
            isIndividualClient = isIndividualClient,
            showCard = showCard,
            isAllowPayment = isAllowPayment,
            showSbp = showSbp,
            showAllowCard = showAllowCard,
            cards = filterSberCards(cards),
            paymentToken = paymentToken,
            onCardLimitReached = handleCardLimit,
            isCashAllowed = isCashAllowed
        )
    }

    override fun setGpayCardInfo(gpayCardInfo: PaymentOptions.GpayCardInfo?) {
        this.gpayCardInfo = gpayCardInfo
    }

    /**
     * Clears the selection with an item whose id is empty, then renders the list as given; unlike
     * the other renders, it does not pass the list through filterSberCards.
     */
    private fun showCards(cards: MutableList<CardForStorage>?) {
        view.setSelectedPaymentItem(PaymentItem(""))
        view.setPaymentOptions(
            paymentItemHandler = createPaymentItemHandler(),
            isReloadVisible = true,
            isIndividualClient = isIndividualClient,
            showCard = showCard,
            isAllowPayment = isAllowPayment,
            showSbp = showSbp,
            showAllowCard = showAllowCard,
            cards = cards,
            paymentToken = paymentToken,
            onCardLimitReached = handleCardLimit,
            isCashAllowed = isCashAllowed
        )
        view.setFormVisible(true)
        view.setActionButtonVisible(true)
        listener?.onAmountSelected(R.string.activity_add_card_success)
        notifyCardAdded()
    }

    /**
     * The dialog cannot be cancelled, so the form hidden by loadSberDeeplink only returns through
     * the listener's onFinished or onDismiss.
     */
    private fun showAgreementDialog(authPath: String?) {
        if (context is AppCompatActivity) {
            val dialog = CardAgreementDialog()
            dialog.setAuthorizationPath(authPath)
            dialog.isCancelable = false
            dialog.setListener(createAgreementListener())
            dialog.show(context.supportFragmentManager, null)
        }
    }

    private fun notifyCardAdded() {
        analyticsProvider.logEvent(
            "on_card_add",
            Bundle()
        )
        analyticsProvider.flush()
    }

    /**
     * Hides the form and button while the request runs; each outcome either opens the agreement
     * dialog, opens an external link, or hands the result or an error to the listener.
     */
    private fun loadSberDeeplink() {
        view.setFormVisible(false)
        view.setActionButtonVisible(false)

        val request = CardForGate("", "", "", "")

        paymentProvider
            .getSberDeeplink(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ card ->
                when {
                    card is CardForGate -> {
                        when {
                            // Example: isNoBonus true and needToOpenSBOL false opens the dialog;
                            // needToOpenSBOL true with a path opens the link and marks the order
                            // created; needToOpenSBOL true with an empty path falls to
                            // onCardSelected.
                            paymentProvider.isNoBonus && !card.needToOpenSBOL() -> showAgreementDialog(card.authorizationPath)
                            card.needToOpenSBOL() && !card.authorizationPath.isNullOrEmpty() -> {
                                ExternalLinkOpener.openLink(context, card.authorizationPath!!, loggingProvider)
                                paymentProvider.isOrderCreated = true
                            }

                            else -> listener?.onCardSelected(card)
                        }
                    }

                    // A CardForStorage result is acted on only when isNoBonus is set; other
                    // results take no action.
                    card is CardForStorage && paymentProvider.isNoBonus -> showAgreementDialog(null)
                }
            }, { reason ->
                if (paymentProvider.isNoBonus) {
                    showAgreementDialog(null)
                } else listener?.onError("")

                // Errors here go to the ErrorReporter singleton rather than the injected
                // loggingProvider.
                ErrorReporter.getInstance().report(reason)
            }).also { disposables.add(it) }
    }

    private fun notifyReplenishSuccess() = analyticsProvider.logEvent(
        "on_replenish_success",
        Bundle()
    )

    /**
     * Starts the provider's asynchronous card load, then waits on a Boolean stream that reports
     * when it has loaded.
     */
    private fun loadCards() {
        view.showLoading()
        paymentProvider.loadCardsAsync()
        loadDisposable = paymentProvider
            .getBalanceSubscription()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { loaded -> onCardsLoaded(loaded) },
                { reason -> onCardsLoadFailed(reason) })
            .also { disposables.remove(it) }
    }

    /**
     * Limits keys to digits plus one separator: the locale's separator when number formatting is
     * enabled, otherwise a comma; for example, a "." separator allows "0123456789.".
     */
    private fun setupAmountInput() {
        with(view.currentValueEditText) {
            keyListener = if (DeviceUtils.isNumberFormattingEnabled()) {
                DigitsKeyListener.getInstance("0123456789$decimalSeparator")
            } else {
                DigitsKeyListener.getInstance("0123456789,")
            }

            watcher = createAmountWatcher(this)
            addTextChangedListener(watcher)
        }
    }

    /**
     * Locks the form first so the user cannot change amount or card while the payment runs.
     * flatMap makes the transaction start only after device info loads; an error at either step
     * goes to onTransactionFailed.
     */
    private fun createCardPayment(
        paymentToken: String,
        amount: Double
    ) {
        view.setLoading(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)

        redirectOpened = false

        paymentProvider
            .loadDeviceInfo(paymentProvider.getDeviceId(context))
            .flatMap { paymentProvider.createCashlessTransactionSingle(paymentToken, amount) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { transaction -> handleTransactionStatus(transaction) },
                { reason -> onTransactionFailed(reason) }
            ).also { disposables.add(it) }
    }

    /**
     * All five conditions must hold; a new DeviceSupportChecker is created each time this is read.
     */
    private val isSbpAllowed: Boolean
        get() = paymentProvider.isOnlinePayment
                && !isSimpleFamilyUser
                && !isSbpBlocked
                && isAccountAllowed
                && DeviceSupportChecker().isSupported(context)

    /**
     * Becomes false as soon as the provider reports an SBP card.
     */
    private val isCardAllowed: Boolean
        get() = paymentProvider.isCardPayAvailable && !isSimpleFamilyUser && !paymentProvider.hasSbpCard() && isAccountAllowed

    private val isCashAllowed: Boolean
        get() = !paymentProvider.isCashlessDisabled

    private val isCardPayable: Boolean
        get() = paymentProvider.isCardRequired && !paymentProvider.isCashDeniedForUser

    // A card may be added while the saved cards limit is unset (0) or not yet reached
    private val isCardAddAllowed: Boolean
        get() = isCardPayable
                && (paymentProvider.cardLimit == 0 || paymentProvider.cardCount < paymentProvider.cardLimit)

    private val isIndividualClient: Boolean
        get() = paymentProvider.isIndividualClient

    /**
     * Same UI lock as createCardPayment, but it refills through the stored gpayCardInfo, which may
     * be null.
     */
    private fun createCashlessPayment(
        paymentToken: String,
        amount: Double
    ) {
        view.setLoading(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)

        redirectOpened = false

        paymentProvider
            .refillGpayCard(gpayCardInfo, paymentToken, amount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { transaction -> handleTransactionStatus(transaction) },
                { reason -> onTransactionFailed(reason) }
            ).also { disposables.add(it) }
    }

    /**
     * Counts as false while client info has not been loaded.
     */
    private val isSimpleFamilyUser: Boolean
        get() = clientInfoProvider.clientInfo?.isFamilyAccountForSimpleUser ?: false

    /**
     * On success it renders the provider's saved cards; the loaded client info is read later
     * through clientInfoProvider.
     */
    private fun loadBalance() {
        view.setCardsVisible(false)
        clientInfoProvider
            .loadClientInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { showPaymentOptions(cards) },
                { reason -> showInitError(reason) }
            ).also { disposables.add(it) }
    }

    /**
     * With client info, the account must also be a super-user family account, an individual client
     * or an entity client; without client info only the card-required and cash-denied checks
     * apply. Example: loaded info with none of the three types gives false even when a card is
     * required.
     */
    private val isAccountAllowed: Boolean
        get() = clientInfoProvider.clientInfo?.let { clientInfo ->
            paymentProvider.isCardRequired && !paymentProvider.isCashDeniedForUser
                    && (clientInfo.isFamilyAccountForSuperUser || clientInfo.isIndividualClientType || clientInfo.isEntityClientType)
        } ?: (paymentProvider.isCardRequired && !paymentProvider.isCashDeniedForUser)

    /**
     * Shows the cards error and a message, and reports the reason to loggingProvider.
     */
    private fun onCardsLoadFailed(reason: Throwable) {
        loadDisposable?.dispose()

        showCardsError(reason)
        listener?.onAmountSelected(R.string.cards_reload_failure_msg)
        loggingProvider.report(reason)
    }

    /**
     * A false emission is ignored and the subscription stays open until true arrives.
     */
    private fun onCardsLoaded(loaded: Boolean) {
        if (!loaded) return

        loadDisposable?.dispose()

        showCards(paymentProvider.savedCards)
        view.refreshList()
    }

    /**
     * Handles the transaction fetched by subscribeToTransaction; unlike handleTransactionStatus,
     * any other status does nothing, so there is no further fetch.
     */
    private fun handleTransaction(transaction: BaseTransaction) {
        when (transaction.status) {
            Status.SUCCESS -> onTransactionSuccess(transaction as CashlessTransaction)

            Status.FAILED,
            Status.CANCELLED,
            Status.UNKNOWN -> onTransactionFailed()

            Status.WAITING_CONFIRM -> showConfirmation(transaction as CashlessTransaction)

            else -> {
            }
        }
    }

    /**
     * reason is null when the failure came from a transaction status rather than an error; the
     * retry listener runs onPayClicked again.
     */
    private fun onTransactionFailed(reason: Throwable? = null) {
        transactionDisposable?.dispose()
        transactionDisposable = null

        view.setLoading(false)
        view.setActionButtonEnabled(true)
        view.setEditTextEnabled(true)
        view.setListElementClickable(true)
        view.setOnRetryListener(addCard)
        reason?.let { loggingProvider.report(it) }
    }

    private fun onTransactionSuccess(transaction: CashlessTransaction) {
        when (transaction.status) {
            // Marks the payment completed, unlocks the form and clears the amount, so the next
            // press of the action button finishes instead of paying again.
            Status.SUCCESS -> {
                (context as AppCompatActivity).finishActivity(351)
                transactionCompleted = true
                transactionDisposable?.dispose()
                view.setLoading(false)
                view.resetAmount()
                view.hideKeyboard()
                view.setActionButtonEnabled(true)
                view.setEditTextEnabled(true)
                view.setListElementClickable(true)

                // Only without an order, or with an uncreated one, is the submit button shown and
                // the action button relabelled.
                if (orderState == null || orderState == FundsFillingView.FundsFillingOrderState.UNCREATED_ORDER) {
                    view.setSubmitVisible(true)
                    view.setActionButtonText(context.getString(R.string.transfer_confirmed_bnt_text))
                } else view.setSubmitVisible(false)

                notifyReplenishSuccess()
            }

            Status.FAILED,
            Status.CANCELLED,
            Status.UNKNOWN -> {
                transactionDisposable?.dispose()
                onTransactionFailed()
            }

            else -> {
            }
        }
    }

    /**
     * Redirects only when the path is non-empty, the context is an AppCompatActivity and no
     * redirect has been opened for this payment; the path is stored in the coordinator singleton's
     * lastCardId before PaymentAuthActivity starts.
     */
    private fun showConfirmation(transaction: CashlessTransaction) {
        transaction.confirmationPath?.apply {
            if (isNotEmpty() && context is AppCompatActivity && !redirectOpened) {
                redirectOpened = true

                with(PaymentCoordinator.getInstance()) {
                    lastCardId = this@apply
                }

                PaymentAuthActivity.start(context as Activity)
            }
        }
    }

    /**
     * Any status not listed leads to one fetch of the transaction by its paymentId.
     */
    private fun handleTransactionStatus(transaction: BaseTransaction) {
        when (transaction.status) {
            Status.SUCCESS -> onTransactionSuccess(transaction as CashlessTransaction)

            Status.FAILED,
            Status.CANCELLED,
            Status.UNKNOWN -> onTransactionFailed()

            Status.WAITING_CONFIRM -> showConfirmation(transaction as CashlessTransaction)

            else -> subscribeToTransaction(transaction as CashlessTransaction)
        }
    }

    /**
     * Renders a reduced set: no reload, no card and payments disallowed, with cash forced to
     * allowed, while SBP and add-card visibility are still computed.
     */
    private fun showInitError(reason: Throwable) {
        view.setProgressVisible(false)
        view.setCardsVisible(false)
        view.setPaymentOptions(
            paymentItemHandler = createPaymentItemHandler(),
            isReloadVisible = false,
            isIndividualClient = false,
            showCard = false,
            isAllowPayment = false,
            showSbp = isSbpAllowed,
            showAllowCard = isCardAllowed,
            cards = null,
            paymentToken = null,
            onCardLimitReached = handleCardLimit,
            isCashAllowed = true
        )
        loggingProvider.report(reason)
        listener?.onAmountSelected(R.string.dialog_about_unable_to_cancel_order_title)
    }

    /**
     * The parameter is only checked: with no saved cards it returns after showing the container,
     * so client info, balance and options are not rendered; the list rendered is read again from
     * the provider.
     */
    private fun showPaymentOptions(cards: MutableList<CardForStorage>?) {
        view.setCardsVisible(true)
        view.setProgressVisible(false)

        if (cards.isNullOrEmpty()) return

        clientInfoProvider.clientInfo?.apply { view.setClientInfo(this) }

        // formattedBalance is null when client info is missing or the client may not view the
        // balance.
        view.setAmount(formattedBalance)

        view.setPaymentOptions(
            paymentItemHandler = createPaymentItemHandler(),
            isReloadVisible = true,
            isIndividualClient = isIndividualClient,
            showCard = showCard,
            isAllowPayment = isAllowPayment,
            showSbp = showSbp,
            showAllowCard = showAllowCard,
            cards = filterSberCards(this.cards),
            paymentToken = paymentToken,
            onCardLimitReached = handleCardLimit,
            isCashAllowed = isCashAllowed
        )
    }

    private fun showCardsError(reason: Throwable) {
        view.setSelectedPaymentItem(PaymentItem(""))
        view.setPaymentOptions(
            paymentItemHandler = createPaymentItemHandler(),
            isReloadVisible = true,
            isIndividualClient = isIndividualClient,
            showCard = showCard,
            isAllowPayment = isAllowPayment,
            showSbp = showSbp,
            showAllowCard = showAllowCard,
            cards = filterSberCards(cards),
            paymentToken = paymentToken,
            onCardLimitReached = handleCardLimit,
            isCashAllowed = isCashAllowed
        )
        listener?.onAmountSelected(R.string.activity_add_card_error)
        loggingProvider.report(reason)
        view.setFormVisible(true)
        view.setActionButtonVisible(true)
    }

    /**
     * The disposable is kept so onTransactionFailed can dispose and clear it.
     */
    private fun subscribeToTransaction(transaction: CashlessTransaction) {
        paymentProvider
            .getCashlessTransactionByIdSingle(transaction.paymentId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { transaction -> handleTransaction(transaction) },
                { reason -> onTransactionFailed(reason) }
            ).also {
                transactionDisposable = it
                disposables.add(it)
            }
    }

    /**
     * With cashless disabled the list passes through unchanged; otherwise a new list keeps only
     * SBP or SberPay cards, e.g. [regular, sbp] gives [sbp]. A null list stays null.
     */
    private fun filterSberCards(cards: MutableList<CardForStorage>?): MutableList<CardForStorage>? {
        return if (paymentProvider.isCashlessDisabled) cards
        else cards?.filter { card -> card.isSbp || card.isSberPayCard }?.toMutableList()
    }

    private fun createPayClickListener(): (View) -> Unit = { onPayClicked() }

    /**
     * Uses formatMoney when the order timer is enabled and formatSum otherwise.
     */
    private val formattedBalance: String?
        get() = clientInfoProvider.clientInfo?.takeIf { it.isTaxophoneCanViewBalance }
            ?.let { clientInfo ->
                if (orderProvider.isTimerEnabled) {
                    paymentProvider.formatMoney(clientInfo.cashlessValue)
                } else {
                    paymentProvider.formatSum(clientInfo.cashlessValue)
                }
            }

    /**
     * onFinished and onDismiss both show again the form and button that loadSberDeeplink hid;
     * onMessage passes its Int on as a message id.
     */
    private fun createAgreementListener(): CardAgreementDialog.CardAgreementListener =
        object : CardAgreementDialog.CardAgreementListener {

            override fun onFinished() {
                view.setFormVisible(true)
                view.setActionButtonVisible(true)
            }

            override fun onAuthorizationRequired(reason: String) {
                listener?.onError(reason)
            }

            override fun onMessage(amount: Int) {
                listener?.onAmountSelected(amount)
            }

            override fun onDismiss() {
                view.setFormVisible(true)
                view.setActionButtonVisible(true)
            }
        }

    /**
     * Read from the provider each time, so every render uses the current saved list.
     */
    private val cards: MutableList<CardForStorage>?
        get() = paymentProvider.savedCards

    /**
     * Used as the retry action set in onTransactionFailed.
     */
    private val addCard: () -> Unit = { onPayClicked() }
    private val handleCardLimit: () -> Unit = { onCardLimitReached() }
    private val isAllowPayment: Boolean
        get() = isCardAddAllowed
    private val paymentToken: String?
        get() = paymentProvider.paymentToken
    private val showAllowCard: Boolean
        get() = isCardAllowed
    private val showCard: Boolean
        get() = isCardPayable
    private val showSbp: Boolean
        get() = isSbpAllowed

    /**
     * sumFormat!! throws if the provider has none. The whole string must be digits: "500" gives
     * 500, "500 RUB" gives 0. A value beyond Int range makes toInt throw; that is reported and 0
     * returned. updateActionButton treats 0 as no upper limit.
     */
    private fun parseMaxAmount(): Int {
        val paymentKey = paymentProvider.sumFormat!!

        if (paymentKey.isNotEmpty()) {
            val groupValues = numberPattern.find(paymentKey)?.groupValues

            if (numberPattern.matches(paymentKey)) {
                try {
                    val value = groupValues?.get(1)
                    if (value != null) {
                        return value.toInt()
                    }
                } catch (reason: Throwable) {
                    loggingProvider.report(reason)
                }
            }
        }

        return 0
    }

    /**
     * Matches a separator followed by three or more digits at the end, e.g. "12.345" but not
     * "12.34".
     */
    private val fractionPattern: Regex by lazy { Regex("[.,]\\d{3,}$") }
    /**
     * An optional minus, digits and an optional fraction, so ids like "123" or "-1" count as card
     * tokens and "google_pay" does not.
     */
    private val paymentItemPattern: Regex by lazy { Regex("(-?\\d+)(?:[.,](\\d+))?") }
    private val numberPattern: Regex by lazy { Regex("(\\d+)") }
    /**
     * Parsed once on first use; later changes to sumFormat are not seen.
     */
    private val maxAmount: Int by lazy(::parseMaxAmount)
    /**
     * Also matches "", "12." and ".5", so the empty and zero checks in updateActionButton still
     * matter.
     */
    private val amountPattern: Regex by lazy { Regex("\\d*(?:[.,]\\d*)?") }
    private val separatorPattern: Regex by lazy { Regex("[.,]") }

    private fun createPaymentItemHandler(): (PaymentItem) -> Unit = { paymentItem -> onPaymentItemSelected(paymentItem)}

    /**
     * The three add-ids set the two provider mode flags ("add_card" clears both) and request the
     * deeplink; any other item renders the options again after delayMillis on the main looper.
     */
    private fun onPaymentItemSelected(paymentItem: PaymentItem) {
        when (paymentItem.id) {
            "add_sbp" -> {
                paymentProvider.isFamilyMode = false
                paymentProvider.isSimpleUserMode = true
                loadSberDeeplink()
            }

            "add_sber" -> {
                paymentProvider.isSimpleUserMode = false
                paymentProvider.isFamilyMode = true
                loadSberDeeplink()
            }

            "add_card" -> {
                paymentProvider.isSimpleUserMode = false
                paymentProvider.isFamilyMode = false
                loadSberDeeplink()
            }

            else -> {
                Handler(Looper.getMainLooper()).postDelayed({
                    view.setPaymentOptions(
                        paymentItemHandler = createPaymentItemHandler(),
                        isReloadVisible = true,
                        isIndividualClient = isIndividualClient,
                        isAllowPayment = isAllowPayment,
                        showCard = showCard,
                        showSbp = showSbp,
                        showAllowCard = showAllowCard,
                        cards = filterSberCards(cards),
                        paymentToken = paymentToken,
                        onCardLimitReached = handleCardLimit,
                        isCashAllowed = isCashAllowed
                    )
                }, delayMillis)
            }
        }
    }

    /**
     * Reads the text from the EditText, not from the Editable it is passed.
     */
    private fun createAmountWatcher(editText: EditText): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateActionButton(editText.text.toString())
                updateHint(editText, editText.text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        }
    }

    /**
     * Both separators become "." before parsing: "12,5" gives 12.5. "0", "" or "1.2.3" leave the
     * button disabled and keep the previous amount. A valid amount is enabled when maxAmount is 0
     * or the amount does not exceed it.
     */
    private fun updateActionButton(value: String) {
        val amount = separatorPattern.replace(value, ".").toDoubleOrNull() ?: 0.0

        if (value.isEmpty() || !amountPattern.matches(value) || amount == 0.0) {
            view.setActionButtonText(context.getString(R.string.add_funds_bnt_title))
            view.setActionButtonEnabled(false)
        } else {
            this.amount = amount

            view.setActionButtonText("${context.getString(R.string.add_funds_bnt_title)} ${paymentProvider.formatSum(amount)}")
            view.setActionButtonEnabled(maxAmount == 0 || amount <= maxAmount)
        }
    }

    // Keeps at most two digits after the decimal separator
    private fun updateHint(editText: EditText, value: String) {
        // Example: "12.345" becomes "12.34" and the cursor is clamped to length 5. The watcher is
        // removed around setText so that setText does not run this watcher again.
        if (fractionPattern.containsMatchIn(value)) {
            val start = editText.selectionStart
            val end = editText.selectionEnd

            editText.removeTextChangedListener(watcher)
            editText.setText(value.substring(0, value.length - 1))
            editText.setSelection(min(start, value.length - 1), min(end, value.length - 1))
            editText.addTextChangedListener(watcher)
        }
    }

    private val isSbpBlocked: Boolean
        get() = paymentProvider.isSbpBlocked

    /**
     * Pays only when the selected id matches paymentItemPattern; "google_pay" goes to onSaved, and
     * any other id does nothing.
     */
    private fun onPayClicked() {
        if (transactionCompleted) {
            listener?.onFinish()
        } else {
            if (view.selectedPaymentItem.id == "google_pay") listener?.onSaved()
            else {
                val paymentToken = view.selectedPaymentItem.id
                if (paymentItemPattern.matches(paymentToken)) {
                    createCardPayment(paymentToken, amount)
                }
            }
        }
    }

    private fun onCardLimitReached() {
        listener?.onAmountSelected(R.string.activity_add_card_limit)
    }

    override fun injectDependencies() {
        TaxophoneApplication.instance()
            .appComponent()
            .fundsFillingComponent()
            .inject(this)
    }

    override fun setListener(listener: FundsFillingView.FundsFillingListener) {
        this.listener = listener
    }

    /**
     * loadDisposable is disposed on its own because loadCards does not keep it in the composite.
     */
    override fun detach() {
        with(disposables) {
            if (!isDisposed) dispose()
        }
        loadDisposable?.run {
            if (!isDisposed) dispose()
        }
        view.clearView()
    }
}
