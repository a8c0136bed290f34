/*
 * Helpers for the order history screens: deciding whether a past order may still be rated,
 * locating and titling history items, and starting the reloads of one item's data. Each method
 * reads singletons such as OrderController, HistoryProvider, TimeProvider, CreatedOrders and
 * AppSettings at call time rather than keeping state, so results follow whatever those hold at
 * that moment.
 */
package app.orders.history

import android.content.Context
import android.text.TextUtils
import app.order.OrderController
import app.jaldato.JaldaToController
import history.HistoryProvider
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import utils.DateFormatUtils
import utils.PhoneDialer
import time.TimeProvider
import settings.AppSettings
import java.util.Calendar
import java.util.Date

class HistoryOrderUtils {
    /**
     * Rating is allowed only for a finished order with no feedback that is not a family owner
     * order, and only inside the timeout window after its finish time; with ignoreFinishTime true
     * or an empty finish time the method returns false.
     */
    fun canRateOrder(item: OrdersHistoryItem?, ignoreFinishTime: Boolean): Boolean {
        if(item == null) return false

        if(item.feedback != null) return false
        if(!item.isFinished) return false
        if(item.isFamilyOwnerOrder) return false

        if(!TextUtils.isEmpty(item.finishTimeIso) && !ignoreFinishTime) {
            val timeoutMinutes = OrderController.getInstance().orderTimeout
            // A timeout of zero means the window never closes.
            if(timeoutMinutes == 0) return true
            val timeoutDate = DateFormatUtils.getCalendarFromIso8601Str(item.finishTimeIso).run {
                add(Calendar.MINUTE, timeoutMinutes)
                return@run timeInMillis
            }

            val currentCalendar = Calendar.getInstance().apply { time = TimeProvider.getInstance().toServerTime(Date()) }
            val currentTime = currentCalendar.timeInMillis

            // Example: a 30 minute timeout allows rating while server time is before the finish
            // time plus 30 minutes.
            return timeoutDate > currentTime
        }

        return false
    }

    /**
     * Matches by orderId rather than by identity and returns the first hit; a null item, a null
     * list or no match gives -1.
     */
    fun indexOfOrder(item: OrdersHistoryItem?, list: List<OrdersHistoryItem>?): Int {
        if(item == null) {
            return -1
        }

        var index = -1

        list?.let {
            for(i in 0 until list.size) {
                if(list[i].orderId == item.orderId) {
                    index = i
                    break
                }
            }
        }

        return index
    }

    fun getOrderTitle(item: OrdersHistoryItem?): String? {
        var title: String? = null

        if(item != null) {
            val instance = HistoryProvider.getInstance()
            val orderDate = instance.formatDate(TimeProvider.getInstance().correctTime(instance.parseCreateTime(item.createTime)))

            // With the time shown, the title is "time, date" and stays null unless both parts
            // exist; otherwise it is just the date, which may also be null.
            if (HistoryProvider.getInstance().shouldShowOrderTime()) {
                val time = instance.getOrderTime(item)
                if (orderDate != null && time != null) {
                    title = "$time, $orderDate"
                }
            } else {
                title = orderDate
            }
        }

        return title
    }

    fun hasSelectedRequirement(orderProvider: OrderController): Boolean {
        val answersAttrs = orderProvider.getFinishOrderAnswersAttrs(true)
        if(answersAttrs == null || answersAttrs.isEmpty()) return false

        for(attr in answersAttrs) {
            if(attr != null) {
                if(attr.isSelectedFeedback) {
                    return true
                }
            }
        }

        return false
    }

    fun callPhone(context: Context, phone: String) {
        if(phone.length > 0) {
            PhoneDialer.dial(context, phone)
        }
    }

    fun finishActiveOrder(): Boolean {
        var hasActiveOrders = false

        // Only the stored order state in AppSettings is cleared; the return tells the caller
        // whether an active order existed.
        if(CreatedOrders.getInstance().active != null) {
            AppSettings.getInstance().clearOrderState()
            hasActiveOrders = true
        }

        return hasActiveOrders
    }

    fun updateHistoryItem(historyItem: OrdersHistoryItem,
                          forceUpdate: Boolean,
                          historyProvider: HistoryProvider,
                          jaldaToProvider: JaldaToController) {
        // Destinations are switched off before the reloads start; chat is reloaded only on a
        // forced update, while the details load gets forceUpdate passed through.
        jaldaToProvider.setDestinationsEnabled(false)

        historyProvider.loadOrderDetails(historyItem, forceUpdate)
        historyProvider.loadOrderRoute(historyItem)
        historyProvider.loadOrderTrack(historyItem)
        historyProvider.loadOrderCrew(historyItem)
        historyProvider.loadOrderPhotos(historyItem)
        historyProvider.loadOrderFeedback(historyItem)
        if(forceUpdate) {
            historyProvider.loadOrderChat(historyItem)
        }
    }

}
