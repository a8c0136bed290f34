package ie

import android.view.View
import android.widget.EditText
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage

/**
 * The top-up screen as its presenter drives it: the amount field, the action button, the list of
 * payment rows (saved cards and add items) and the balance.
 */
interface FundsFillingView {

    /** The field the amount is typed in. */
    val currentValueEditText: EditText

    /** The payment row the client chose. */
    val selectedPaymentItem: PaymentItem

    fun setSelectedPaymentItem(item: PaymentItem)

    fun setPaymentOptions(
        paymentItemHandler: (PaymentItem) -> Unit,
        isReloadVisible: Boolean,
        isIndividualClient: Boolean,
        showCard: Boolean,
        isAllowPayment: Boolean,
        showSbp: Boolean,
        showAllowCard: Boolean,
        cards: List<CardForStorage>?,
        paymentToken: String?,
        onCardLimitReached: () -> Unit,
        isCashAllowed: Boolean
    )

    fun setActionButtonText(text: String)

    fun setActionButtonClickListener(listener: (View) -> Unit)

    fun setActionButtonEnabled(enabled: Boolean)

    fun setActionButtonVisible(visible: Boolean)

    fun setProgressVisible(visible: Boolean)

    fun setFormVisible(visible: Boolean)

    fun setCardsVisible(visible: Boolean)

    /** The cards' area shows that it is loading. */
    fun showLoading()

    /** A payment is under way: the screen shows it and waits. */
    fun setLoading(loading: Boolean)

    fun setEditTextEnabled(enabled: Boolean)

    fun setListElementClickable(clickable: Boolean)

    fun refreshList()

    /** What a retry of a failed payment runs. */
    fun setOnRetryListener(listener: () -> Unit)

    fun resetAmount()

    fun hideKeyboard()

    fun setSubmitVisible(visible: Boolean)

    fun setClientInfo(clientInfo: ClientInfo)

    /** The client's balance, formatted; null when it is not to be shown. */
    fun setAmount(amount: String?)

    /** Lets go of the handlers the presenter gave. */
    fun clearView()
}
