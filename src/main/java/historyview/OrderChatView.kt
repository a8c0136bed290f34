/*
 * Hosts a ChatView in history mode for one past order. The layout is inflated and the chat bound
 * in the constructor, so setChatListener can be called right away. historyItem must be assigned
 * before the view is attached, since it is read only in onAttachedToWindow, which shows and
 * refreshes the chat; detaching hides it again.
 */
package historyview

import android.content.Context
import android.view.LayoutInflater
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.view.view.ChatViewDisplay
import com.zenrenix.taxophone.view.view.select_crew.ChatView
import menu.BaseMenuView

class OrderChatView(context: Context) : BaseMenuView(context) {

    var historyItem: OrdersHistoryItem? = null
    lateinit var chatView: ChatView


    init {
        initLayout()
    }


    private fun initLayout() {
        var layoutInflater: LayoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.orders_history_chat_view, this, true)

        bindChatView()
        setChatMode()
    }

    private fun setChatMode() {
        chatView.setWorkMode(ChatView.WorkMode.HISTORY)
    }

    override fun refreshContent() { }

    private fun bindChatView() {
        chatView = findViewById(R.id.chat_view)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Without an item, the chat keeps whatever display state it already had.
        historyItem?.let {
            chatView.setHistoryItem(it)
            chatView.displayState = ChatViewDisplay.DisplayState.VISIBLE
            chatView.updateView()
        }
    }

    override fun onDetachedFromWindow() {
        chatView.displayState = ChatViewDisplay.DisplayState.HIDDEN

        super.onDetachedFromWindow()
    }

    fun setChatListener(listener: ChatView.ChatViewListener?) {
        chatView.setListener(listener)
    }

}
