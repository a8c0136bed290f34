/*
 * Lets the user type a free-text comment for a history order and keeps a trimmed copy in comment.
 * Text changes reach dealWithTextChange only while the view is attached, because the watcher is
 * added on attach and removed on detach. On attach, the saved comment is restored into the field
 * first. The done button just sends a back press to the hosting activity.
 */
package historyview

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity
import menu.BaseMenuView
import vf.TrimInputFilter

class OrderCommentView(context: Context) : BaseMenuView(context) {

    var historyItem: OrdersHistoryItem? = null
    var comment: String? = null

    lateinit var orderComment: EditText
    lateinit var orderCommentDone: Button

    /**
     * The watcher getter builds a new object on each call, so one instance is kept here;
     * removeTextChangedListener needs the same instance that was added.
     */
    private val textWatcher = watcher


    init {
        initLayout()
    }


    private fun initLayout() {
        var layoutInflater: LayoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.orders_history_comment_view, this, true)

        bindViews()
        installInputFilter()
        bindDoneButton()
    }

    private fun bindViews() {
        orderComment = findViewById(R.id.order_comment)
        orderCommentDone = findViewById(R.id.order_comment_done)
    }

    private fun installInputFilter() {
        val existFilters = orderComment.filters
        // TrimInputFilter is appended after any filters already set in the layout.
        val newFilters = ArrayList<InputFilter>(listOf(*existFilters))
        newFilters.add(TrimInputFilter())
        orderComment.filters = newFilters.toTypedArray()
    }

    private fun bindDoneButton() {
        orderCommentDone.text = resources.getText(R.string.fragment_referral_code_checked_button)
        orderCommentDone.setOnClickListener { view: View -> onDoneClicked(view) }
    }

    override fun refreshContent() { }

    private val watcher: TextWatcher
        get() = object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                dealWithTextChange(text)
            }

            override fun afterTextChanged(text: Editable) {}
        }

    /**
     * Strips leading and trailing characters with codes up to 32 (spaces and control characters).
     * For example, "  hi \n" gives start 2 and end 3, so comment becomes "hi". Empty or all-blank
     * text stores null.
     */
    private fun dealWithTextChange(text: CharSequence) {
        val input = text.toString()
        var start = 0
        var end = input.length - 1
        var startDefined = false

        for (i in start..end) {
            val index = if (startDefined) end else i
            val char = input[index].toInt()
            val isSpaceOrControl = char <= ' '.toInt() //#32

            if (startDefined) {
                if (!isSpaceOrControl) break else end--
            } else {
                if (!isSpaceOrControl) {
                    startDefined = true
                } else {
                    start++
                }
            }
        }

        comment = input.subSequence(start, end + 1).toString()
        if(comment?.isEmpty()?:true) {
            comment = null
        }
    }

    /**
     * The view must be created with an OrdersHistoryActivity context, or this cast throws.
     */
    private fun onDoneClicked(view: View) {
        (context as OrdersHistoryActivity).onBackPressed()
    }

    fun clearComment() {
        comment = null
        orderComment.setText(null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The text is restored before the watcher is added, so the restore does not run trimming
        // again; the cursor is then placed at the end.
        orderComment.setText(comment)
        if(!TextUtils.isEmpty(comment)) {
            orderComment.setSelection(comment!!.length)
        }

        orderComment.addTextChangedListener(textWatcher)

        orderComment.requestFocus()
    }

    override fun onDetachedFromWindow() {
        orderComment.removeTextChangedListener(textWatcher)

        super.onDetachedFromWindow()
    }

}
