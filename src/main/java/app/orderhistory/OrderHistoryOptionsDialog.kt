/*
 * Shows a small dialog anchored to the bottom of the screen with the actions available for one
 * order history item. The caller passes in the item, the listener and the driver-call state before
 * the dialog is shown, because onCreateView reads them while it builds the options. Each setup
 * step shows or hides its option together with its delimiter, based on the order and on flags from
 * OrderController and HistoryProvider. Clicking any option dismisses the dialog and forwards the
 * order to the listener according to the view id. The width is set in onResume and the entry
 * animation in onStart.
 */
package app.orderhistory

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import app.order.OrderController
import fragments.BaseDialogFragment
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import history.HistoryProvider
import reporting.ErrorReporter
import time.TimeProvider
import utils.DateFormatUtils
import utils.ScreenUtils
import java.util.Calendar
import java.util.Date

class OrderHistoryOptionsDialog : BaseDialogFragment() {
    /**
     * Read only by setupDriverCall, so setDriverCallEnabled must be called before the view is
     * created; after that, use updateDriverCallEnabled.
     */
    private var callEnabled = true
    /**
     * Kept after the view is created so updateDriverCallEnabled can change the call option later;
     * it stays null until onCreateView runs.
     */
    private var callTextView: TextView? = null
    private var listener: OrderHistoryOptionsListener? = null
    /**
     * When this is null, every setup step except the driver call leaves its option as the layout
     * defines it.
     */
    private var order: OrdersHistoryItem? = null

    private fun positionWindow(window: Window) {
        val windowAttributes = window.attributes
        // The dialog sits at the bottom, and the y value lifts it off the bottom edge by
        // windowYOffset.
        window.setGravity(Gravity.BOTTOM)
        windowAttributes.y = windowYOffset
        window.attributes = windowAttributes
    }

    private fun setupDriverCall(view: View) {
        callTextView = view.findViewById<View>(R.id.order_history_driver_call) as TextView?
        val callDelimiterTextView = view.findViewById<View>(R.id.order_history_driver_call_delimiter)
        // Either condition is enough. With no order at all, isWithinTimeLimit returns true unless
        // driverMaxCount is 0, so the call option is then shown.
        if (isWithinTimeLimit || order?.historyItemDetails?.phoneExists() == true) {
            callTextView?.visibility = View.VISIBLE
            callDelimiterTextView.visibility = View.VISIBLE
            callTextView?.setText(R.string.order_history_driver_call)
            callTextView?.setOnClickListener { v -> onMenuItemClick(v) }
            setCallViewEnabled(callEnabled)
        } else {
            callTextView?.visibility = View.GONE
            callDelimiterTextView.visibility = View.GONE
        }
    }

    private fun setupFiscalOperations(view: View) {
        val order = order
        if (order != null) {
            val fiscalOptionsTextView = view.findViewById<View>(R.id.order_history_fiscal_operations) as TextView
            val fiscalOptionsDelimiterView = view.findViewById<View>(R.id.order_history_fiscal_operations_delimiter)
            if (order.isFiscalOperationsExists) {
                fiscalOptionsTextView.setText(R.string.order_history_detail_dialog_fiscal_option)
                fiscalOptionsTextView.visibility = View.VISIBLE
                fiscalOptionsDelimiterView.visibility = View.VISIBLE
                fiscalOptionsTextView.setOnClickListener { v -> onMenuItemClick(v) }
            } else {
                fiscalOptionsTextView.visibility = View.GONE
                fiscalOptionsDelimiterView.visibility = View.GONE
            }
        }
    }

    private fun setupInsertArrival(view: View) {
        val order = order
        if (order != null) {
            val arrivalAddress = order.arrivalAddress
            val insertArrivalTextView = view.findViewById<View>(R.id.order_history_insert_arrival) as TextView
            val insertArrivalDelimiter = view.findViewById<View>(R.id.order_history_insert_arrival_delimiter)
            // The option is hidden when there is no arrival or no destination is required. When
            // changing the arrival is not allowed, it stays visible but disabled.
            if (isAddressEmpty(arrivalAddress) || !OrderController.getInstance().isDestinationRequired) {
                insertArrivalTextView.visibility = View.GONE
                insertArrivalDelimiter.visibility = View.GONE
            } else {
                insertArrivalTextView.setText(R.string.order_history_insert_arrival)
                insertArrivalTextView.setOnClickListener { v -> onMenuItemClick(v) }
                if (!HistoryProvider.getInstance().isArrivalChangeAllowed()) {
                    setupDisabled(insertArrivalTextView)
                }
            }
        }
    }

    private fun setupInsertDeparture(view: View) {
        val order = order
        if (order != null) {
            val departureAddress = order.departureAddress
            if (departureAddress != null) {
                // Any exception here, such as a failed cast, is logged, and the option is left as
                // the layout has it.
                try {
                    val insertDepartureTextView = view.findViewById<View>(R.id.order_history_insert_departure) as TextView
                    val insertDepartureDelimiter = view.findViewById<View>(R.id.order_history_insert_departure_delimiter)
                    if (isAddressEmpty(departureAddress)) {
                        insertDepartureTextView.visibility = View.GONE
                        insertDepartureDelimiter.visibility = View.GONE
                    } else {
                        insertDepartureTextView.setText(R.string.order_history_insert_departure)
                        insertDepartureTextView.setOnClickListener { v -> onMenuItemClick(v) }
                        if (!HistoryProvider.getInstance().isDepartureChangeAllowed()) {
                            setupDisabled(insertDepartureTextView)
                        }
                    }
                } catch (exception: Exception) {
                    ErrorReporter.getInstance().logException(exception)
                }
            }
        }
    }

    /**
     * Each step finds its own option and delimiter and changes only those two views.
     */
    private fun setupOptions(view: View) {
        setupFiscalOperations(view)
        setupRepeatReverse(view)
        setupInsertDeparture(view)
        setupInsertArrival(view)
        setupViewChat(view)
        setupDeleteOrder(view)
        setupDriverCall(view)
    }

    private fun setupRepeatReverse(view: View) {
        val order = order
        if (order != null) {
            val arrivalAddress = order.arrivalAddress
            val departureAddress = this.order!!.departureAddress
            val repeatReverseTextView = view.findViewById<View>(R.id.order_history_repeat_reverse) as TextView
            val repeatReverseDelimiter = view.findViewById<View>(R.id.order_history_repeat_reverse_delimiter)
            // Reversing the trip needs both ends. It is gated by the same arrival-change
            // permission as inserting an arrival.
            if (isAddressEmpty(arrivalAddress) || isAddressEmpty(departureAddress)) {
                repeatReverseTextView.visibility = View.GONE
                repeatReverseDelimiter.visibility = View.GONE
            } else {
                repeatReverseTextView.setText(R.string.order_history_repeat_reverse)
                repeatReverseTextView.setOnClickListener { v -> onMenuItemClick(v) }
                if (!HistoryProvider.getInstance().isArrivalChangeAllowed()) {
                    setupDisabled(repeatReverseTextView)
                }
            }
        }
    }

    /**
     * True while the current server time is before the finish time plus driverMaxCount hours. For
     * example, a finish at 10:00 with a count of 3 stays true until 13:00. A count of 0 always
     * gives false, and a missing finish time gives true.
     */
    private val isWithinTimeLimit: Boolean
        get() {
            val driverMaxCount = OrderController.getInstance().driverMaxCount
            if (driverMaxCount == 0) {
                return false
            }
            val finishTimeIso = order?.finishTimeIso ?: return true
            val calendar: Calendar = DateFormatUtils.getCalendarFromIso8601Str(finishTimeIso)
            calendar.add(Calendar.HOUR_OF_DAY, driverMaxCount)
            return calendar.getTime()
                .after(TimeProvider.getInstance().toServerTime(Date()))
        }

    private fun onMenuItemClick(v: View) {
        // Dismisses before dispatching, and with no listener a click only closes the dialog. The
        // chat action checks isChatEnabled again at click time.
        dismiss()
        if (listener != null) {
            val id = v.id
            if (id == R.id.order_history_repeat_reverse) {
                listener!!.onRepeatReverse(order)
            } else if (id == R.id.order_history_insert_departure) {
                listener!!.onInsertDeparture(order)
            } else if (id == R.id.order_history_insert_arrival) {
                listener!!.onInsertArrival(order)
            } else if (id == R.id.order_history_delete_order) {
                listener!!.onDeleteOrder(order)
            } else if (id == R.id.order_history_driver_call) {
                listener!!.onCallDriver(order)
            } else if (id == R.id.order_history_fiscal_operations) {
                listener!!.onFiscalOperations(order)
            } else if (id == R.id.order_history_view_chat) {
                if (OrderController.getInstance().isChatEnabled) {
                    listener!!.onViewChat(order)
                }
            }
        }
    }

    /**
     * This runs after setOnClickListener, which makes a view clickable, so isClickable set to
     * false here is the value that wins. The option stays visible but dimmed to 0.45 alpha.
     */
    private fun setupDisabled(v: TextView?) {
        v?.isEnabled = false
        v?.isClickable = false
        v?.isFocusable = false
        v?.alpha = 0.45f
    }

    /**
     * Greys the option to 0.35 alpha when disabled; it has the same effect as
     * updateDriverCallEnabled but is used while the options are being set up.
     */
    private fun setCallViewEnabled(enabled: Boolean) {
        if (callTextView != null) {
            callTextView!!.isEnabled = enabled
            callTextView!!.isClickable = enabled
            callTextView!!.isFocusable = enabled
            callTextView!!.alpha = if (enabled) 1f else 0.35f
        }
    }

    private fun isAddressEmpty(address: AddressAfterCreating?): Boolean {
        // Because && binds tighter than ||, an address counts as empty if it is null, or if it has
        // neither a title nor coordinates. An address with coordinates but no title still counts
        // as present.
        return address == null || TextUtils.isEmpty(address.title) && !address.withCoordinates()
    }

    /**
     * Each dimension is cut to an int before adding. For example, 24.5 and 8.5 give 24 + 8 * 2 =
     * 40 pixels. With no context the offset is 0.
     */
    private val windowYOffset: Int
        get() {
            val context = context ?: return 0
            return context.resources.getDimension(R.dimen.extra_large_margin).toInt() +
                context.resources.getDimension(R.dimen.small_margin).toInt() * 2
        }

    private fun setupViewChat(view: View) {
        val order = order
        if (order != null) {
            val chatTextView = view.findViewById<View>(R.id.order_history_view_chat) as TextView
            val chatDelimiter = view.findViewById<View>(R.id.order_history_view_chat_delimiter)
            // When chat is enabled the option keeps the visibility from the layout; only the
            // disabled case hides it.
            if (OrderController.getInstance().isChatEnabled) {
                chatTextView.setText(R.string.order_history_view_chat)
                chatTextView.setOnClickListener { v -> onMenuItemClick(v) }
            } else {
                chatTextView.visibility = View.GONE
                chatDelimiter.visibility = View.GONE
            }
        }
    }

    private fun setupDeleteOrder(view: View) {
        val order = order
        if (order != null) {
            val deleteTextView = view.findViewById<View>(R.id.order_history_delete_order) as TextView
            val deleteDelimiter = view.findViewById<View>(R.id.order_history_delete_order_delimiter)
            // Only normal orders and family-owner orders can be deleted; every other order loses
            // the option and its delimiter.
            if (this.order != null && (this.order!!.isNormalOrder || this.order!!.isFamilyOwnerOrder)) {
                deleteTextView.setText(R.string.order_history_delete_order)
                deleteTextView.setOnClickListener { v -> onMenuItemClick(v) }
                deleteTextView.visibility = View.VISIBLE
                deleteDelimiter.visibility = View.VISIBLE
            } else {
                deleteTextView.visibility = View.GONE
                deleteDelimiter.visibility = View.GONE
            }
        }
    }

    // Applied to the driver call option when the options are set up.
    fun setDriverCallEnabled(enabled: Boolean) {
        callEnabled = enabled
    }

    /**
     * For use once the view exists; before onCreateView it does nothing because callTextView is
     * still null.
     */
    fun updateDriverCallEnabled(enabled: Boolean) {
        callTextView?.isEnabled = enabled
        callTextView?.isClickable = enabled
        callTextView?.isFocusable = enabled
        callTextView?.alpha = if (enabled) 1f else 0.35f
    }

    /**
     * Held only in a field, not in the arguments, and read during onCreateView, so it must be set
     * before the dialog is shown.
     */
    fun setHistoryItem(item: OrdersHistoryItem?) {
        order = item
    }

    fun setOptionsListener(listener: OrderHistoryOptionsListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view when the fragment has no dialog or the dialog has no window.
        val dialog = getDialog() ?: return null
        val window = dialog.window ?: return null
        // Android requires requestFeature to be called before any content is added to the window,
        // so it comes before the layout is inflated.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.layout_orders_history_options_dialog, container, false)
        setupOptions(view)
        positionWindow(window)
        return view
    }

    override fun onResume() {
        super.onResume()
        val dialog = getDialog() ?: return
        val window = dialog.window ?: return
        val layoutParams = window.attributes
        // Runs on every resume and sets the width to three quarters of the screen, for example 810
        // pixels on a 1080-pixel screen, with the height fitting the content.
        layoutParams.width = (ScreenUtils.getScreenWidth() * 0.75).toInt()
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onStart() {
        super.onStart()
        val dialog = getDialog() ?: return
        val window = dialog.window ?: return
        // Sets the animation the dialog window uses when it appears and goes away.
        window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp)
    }

    /**
     * Every callback gets the item given to setHistoryItem, which may be null.
     */
    interface OrderHistoryOptionsListener {
        fun onDeleteOrder(order: OrdersHistoryItem?)
        fun onInsertDeparture(order: OrdersHistoryItem?)
        fun onInsertArrival(order: OrdersHistoryItem?)
        fun onViewChat(order: OrdersHistoryItem?)
        fun onFiscalOperations(order: OrdersHistoryItem?)
        fun onRepeatReverse(order: OrdersHistoryItem?)
        fun onCallDriver(order: OrdersHistoryItem?)
    }

    companion object
}
