/*
 * Shows one item per FeedbackType, from PHONE and MAIL to FACEBOOK, and hides each one unless the
 * loaded ChatsLinks holds a non-empty value for it. The constructor inflates the layout and binds
 * every lateinit field through init, initView and bindViews, so the fields are set before any
 * listener callback runs. onChatsLoaded then gives each item its visibility, its type and a click
 * listener that passes that type to one shared ClickHandler. onStateChanged later enables or dims
 * single items by type, onMessage shows a short snackbar, and onTopBarUpdated sets up the shared
 * top bar.
 */
package app.feedbacks

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks
import com.zenrenix.taxophone.ui.feedbacks.views.FeedbackItemView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import callbacks.ClickHandler
import mvp.AddressPoint
import menu.BaseMenuView
import topbar.BackgroundType

/**
 * Content changes come only through the overridden FeedbacksListener callbacks below; this class
 * assigns item click listeners only when onChatsLoaded runs.
 */
class FeedbackView(context: Context) : BaseMenuView(context), FeedbacksListener {

    /**
     * Serves as the snackbar anchor in onMessage and as the target of the version-dependent
     * over-scroll mode.
     */
    private lateinit var feedbackContainer: LinearLayout

    private lateinit var callItem: FeedbackItemView

    private lateinit var mailItem: FeedbackItemView

    private lateinit var whatsappItem: FeedbackItemView

    private lateinit var viberItem: FeedbackItemView

    private lateinit var vkItem: FeedbackItemView

    private lateinit var telegramItem: FeedbackItemView

    private lateinit var okItem: FeedbackItemView

    private lateinit var instagramItem: FeedbackItemView

    private lateinit var facebookItem: FeedbackItemView

    private lateinit var nestedScrollView: NestedScrollView

    /**
     * Null until the first onMessage, then holds the latest snackbar, so the next message can
     * dismiss it and its action button can reach it.
     */
    private var snackbar: Snackbar? = null

    init {
        initView()
    }

    private fun initView() {
        // Passing this with attachToRoot true adds the layout's children to this view, which is
        // what lets the findViewById calls in bindViews find them.
        LayoutInflater.from(context).inflate(R.layout.layout_feedbacks_view, this, true)
        bindViews()
    }

    /**
     * Each bind helper follows the same order: it sets visibility from hasValue, sets the type,
     * calls onFeedbackChanged (empty in this class) and then sets the listener. A hidden item
     * still gets its type and listener, but at GONE it cannot be tapped.
     */
    private fun bindCallItem(clickHandler: ClickHandler, hasValue: Boolean) {
        callItem.visibility = if (hasValue) VISIBLE else GONE
        callItem.feedbackType = FeedbackType.PHONE
        onFeedbackChanged()
        // Each call replaces the previous listener, so a repeated onChatsLoaded routes clicks to
        // the newest clickHandler.
        callItem.listener = object : FeedbackItemView.ItemListener {
            override fun onClick() {
                clickHandler(FeedbackType.PHONE)
            }
        }
    }

    private fun bindFacebookItem(clickHandler: ClickHandler, hasValue: Boolean) {
        facebookItem.visibility = if (hasValue) VISIBLE else GONE
        facebookItem.feedbackType = FeedbackType.FACEBOOK
        onFeedbackChanged()
        facebookItem.listener = object : FeedbackItemView.ItemListener {
            override fun onClick() {
                clickHandler(FeedbackType.FACEBOOK)
            }
        }
    }

    private fun bindInstagramItem(clickHandler: ClickHandler, hasValue: Boolean) {
        instagramItem.visibility = if (hasValue) VISIBLE else GONE
        instagramItem.feedbackType = FeedbackType.INSTAGRAM
        onFeedbackChanged()
        instagramItem.listener = object : FeedbackItemView.ItemListener {
            override fun onClick() {
                clickHandler(FeedbackType.INSTAGRAM)
            }
        }
    }

    private fun bindMailItem(clickHandler: ClickHandler, hasValue: Boolean) {
        mailItem.visibility = if (hasValue) VISIBLE else GONE
        mailItem.feedbackType = FeedbackType.MAIL
        onFeedbackChanged()
        mailItem.listener = object : FeedbackItemView.ItemListener {
            override fun onClick() {
                clickHandler(FeedbackType.MAIL)
            }
        }
    }

    private fun bindOkItem(clickHandler: ClickHandler, hasValue: Boolean) {
        okItem.visibility = if (hasValue) VISIBLE else GONE
        okItem.feedbackType = FeedbackType.OK
        onFeedbackChanged()
        okItem.listener = object : FeedbackItemView.ItemListener {
            override fun onClick() {
                clickHandler(FeedbackType.OK)
            }
        }
    }

    private fun bindTelegramItem(clickHandler: ClickHandler, hasValue: Boolean) {
        telegramItem.visibility = if (hasValue) VISIBLE else GONE
        telegramItem.feedbackType = FeedbackType.TELEGRAM
        onFeedbackChanged()
        telegramItem.listener = object : FeedbackItemView.ItemListener {
            override fun onClick() {
                clickHandler(FeedbackType.TELEGRAM)
            }
        }
    }

    private fun bindViberItem(clickHandler: ClickHandler, hasValue: Boolean) {
        viberItem.visibility = if (hasValue) VISIBLE else GONE
        viberItem.feedbackType = FeedbackType.VIBER
        onFeedbackChanged()
        viberItem.listener = object : FeedbackItemView.ItemListener {
            override fun onClick() {
                clickHandler(FeedbackType.VIBER)
            }
        }
    }

    private fun bindViews() {
        feedbackContainer = findViewById(R.id.feedback_view_container)
        callItem = findViewById(R.id.feedback_view_call_item)
        mailItem = findViewById(R.id.feedback_view_mail_item)
        whatsappItem = findViewById(R.id.feedback_view_whatsapp_item)
        viberItem = findViewById(R.id.feedback_view_viber_item)
        vkItem = findViewById(R.id.feedback_view_vk_item)
        telegramItem = findViewById(R.id.feedback_view_telegram_item)
        okItem = findViewById(R.id.feedback_view_ok_item)
        instagramItem = findViewById(R.id.feedback_view_instagram_item)
        facebookItem = findViewById(R.id.feedback_view_facebook_item)
        // This view is handed to the base class through attachScrollView once all other lookups
        // are done.
        nestedScrollView = findViewById(R.id.payment_options_list_scroller)
        // Over-scroll mode depends on the platform version
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            feedbackContainer.overScrollMode = View.OVER_SCROLL_ALWAYS
        } else {
            feedbackContainer.overScrollMode = View.OVER_SCROLL_NEVER
        }
        // Called last, after every field has been assigned.
        attachScrollView(nestedScrollView)
    }

    private fun bindVkItem(clickHandler: ClickHandler, hasValue: Boolean) {
        vkItem.visibility = if (hasValue) VISIBLE else GONE
        vkItem.feedbackType = FeedbackType.VK
        onFeedbackChanged()
        vkItem.listener = object : FeedbackItemView.ItemListener {
            override fun onClick() {
                clickHandler(FeedbackType.VK)
            }
        }
    }

    private fun bindWhatsappItem(clickHandler: ClickHandler, hasValue: Boolean) {
        whatsappItem.visibility = if (hasValue) VISIBLE else GONE
        whatsappItem.feedbackType = FeedbackType.WHATSAPP
        onFeedbackChanged()
        whatsappItem.listener = object : FeedbackItemView.ItemListener {
            override fun onClick() {
                clickHandler(FeedbackType.WHATSAPP)
            }
        }
    }

    /**
     * Turns clickability, enabled state and focus on or off together and dims a disabled item to
     * 0.35 alpha. For example, state false gives alpha 0.35 with clicks blocked, and true restores
     * 1.0. Visibility is left alone, so an item hidden by onChatsLoaded stays hidden.
     */
    private fun applyItemState(item: FeedbackItemView, enabled: Boolean) {
        item.isElementClickable = enabled
        item.isEnabled = enabled
        item.isClickable = enabled
        item.isFocusable = enabled
        item.alpha = if (enabled) 1.0F else 0.35F
    }

    /**
     * Reached only from the action of a snackbar built in onMessage, which stores that snackbar in
     * the field before setting the action; the view argument is not used.
     */
    private fun onErrorAction(view: View) {
        snackbar!!.dismiss()
    }

    override fun onFeedbackChanged() {}

    /**
     * The click listener captures addressPoint and passes it to runCallback on each click.
     * applyChanges comes after all the setters.
     */
    override fun onTopBarUpdated(topBarView: TopBarView, addressPoint: AddressPoint?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.nav_item_feedback))
        topBarView.setBackButtonVisible(true, false)
        topBarView.setClickListener { view -> runCallback(addressPoint, view) }
        topBarView.setBackButtonVisible(true, false)
        topBarView.setBackgroundType(BackgroundType.WHITE)
        topBarView.setBackBackgroundType(BackgroundType.WHITE)
        topBarView.applyChanges()
    }

    /**
     * Dismisses only a snackbar that is still showing; an older one that has already closed is
     * simply replaced.
     */
    override fun onMessage(message: String) {
        snackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }

        // Anchored to feedbackContainer with LENGTH_SHORT; the field is updated before the action
        // is attached.
        val createdSnackbar = Snackbar.make(feedbackContainer, message, Snackbar.LENGTH_SHORT)
        snackbar = createdSnackbar
        createdSnackbar.setAction(R.string.app_error_dialog_btn) { view ->
            onErrorAction(view)
        }
        createdSnackbar.show()
    }

    /**
     * A null chatsLinks, a null value and an empty string all give false, so with null input all
     * nine items become GONE. For example, phone "" and mail "a" give a hidden call item and a
     * visible mail item. Every item shares the same clickHandler, and each tells clicks apart only
     * by its FeedbackType.
     */
    override fun onChatsLoaded(clickHandler: ClickHandler, chatsLinks: ChatsLinks?) {
        val hasPhone = chatsLinks?.getPhone()?.isNotEmpty() == true
        bindCallItem(clickHandler, hasPhone)
        val hasMail = chatsLinks?.getMail()?.isNotEmpty() == true
        bindMailItem(clickHandler, hasMail)
        val hasWhatsapp = chatsLinks?.getWhatsAppChat()?.isNotEmpty() == true
        bindWhatsappItem(clickHandler, hasWhatsapp)
        val hasViber = chatsLinks?.getViberChat()?.isNotEmpty() == true
        bindViberItem(clickHandler, hasViber)
        val hasVk = chatsLinks?.getVkChat()?.isNotEmpty() == true
        bindVkItem(clickHandler, hasVk)
        val hasTelegram = chatsLinks?.getTelegramChat()?.isNotEmpty() == true
        bindTelegramItem(clickHandler, hasTelegram)
        val hasOk = chatsLinks?.getOkChat()?.isNotEmpty() == true
        bindOkItem(clickHandler, hasOk)
        val hasInstagram = chatsLinks?.getInstagramChat()?.isNotEmpty() == true
        bindInstagramItem(clickHandler, hasInstagram)
        val hasFacebook = chatsLinks?.getFacebookChat()?.isNotEmpty() == true
        bindFacebookItem(clickHandler, hasFacebook)
    }

    /**
     * Maps each type to its item. Any FeedbackType with no item here falls to the empty else
     * branch and changes nothing.
     */
    override fun onStateChanged(feedbackType: FeedbackType, state: Boolean) {
        when (feedbackType) {
            FeedbackType.PHONE -> applyItemState(callItem, state)
            FeedbackType.MAIL -> applyItemState(mailItem, state)
            FeedbackType.WHATSAPP -> applyItemState(whatsappItem, state)
            FeedbackType.VIBER -> applyItemState(viberItem, state)
            FeedbackType.VK -> applyItemState(vkItem, state)
            FeedbackType.TELEGRAM -> applyItemState(telegramItem, state)
            FeedbackType.OK -> applyItemState(okItem, state)
            FeedbackType.INSTAGRAM -> applyItemState(instagramItem, state)
            FeedbackType.FACEBOOK -> applyItemState(facebookItem, state)
            else -> {}
        }
    }

    /**
     * Calls call() only when the point is non-null; a null point makes the click do nothing, and
     * the view is ignored.
     */
    private fun runCallback(callback: AddressPoint?, view: View) {
        callback?.call()
    }

    companion object
}
