/*
 * Runs a feedback screen that lists ways to contact the current taxi group (phone, mail and
 * messenger links) and handles taps on them. reload loads the ChatsLinks once, fills in its phone
 * and mail, passes it to the attached view with a click handler, and sets the phone button. A
 * phone tap either requests a callback on a background thread (when isStubMode holds) or dials a
 * number directly. The callback path disables the phone button, and a timer turns it back on 60
 * seconds after the start time kept by VtmGroupManager. attachView must come before reload, and
 * onDestroy disposes all Rx work through one CompositeDisposable.
 */
package com.zenrenix.taxophone.ui.feedbacks

import analytics.AnalyticsTracker
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import settings.AppSettings
import client.ClientInfoManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import distance.DistanceSettings
import utils.PhoneDialer
import utils.PhoneDialerHelper
import app.feedbacks.FeedbackType
import app.feedbacks.FeedbacksListener as FeedbacksScreen
import reporting.ErrorReporter
import app.vtm.VtmGroupManager
import callbacks.ClickHandler
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.abs

class FeedbackPresenter(private val context: Context) : FeedbacksView {

    /**
     * Set through setListener. restoreCallbackState uses it to register the wait-dialog callback
     * and skips that step while it is still null.
     */
    private var listener: FeedbacksView.FeedbacksListener? = null

    /**
     * lateinit, so any reload, click or Rx callback that runs before attachView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: FeedbacksScreen

    /**
     * The injected fields below are filled by injectDependencies from init, so they are ready as
     * soon as the constructor returns.
     */
    @Inject
    lateinit var vtmGroupProvider: VtmGroupManager

    @Inject
    lateinit var taxiCompanyProvider: DistanceSettings

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var clientInfoProvider: ClientInfoManager

    @Inject
    lateinit var loggingProvider: ErrorReporter

    @Inject
    lateinit var authProvider: AppSettings

    /**
     * Cached after the first reload and reused by every messenger handler. While it is null those
     * handlers return without doing anything.
     */
    private var chatsLinks: ChatsLinks? = null

    /**
     * Holds the callback request and timeout timers. Once onDestroy disposes it, any later add
     * disposes the new subscription at once, so no timer can touch the view after destroy.
     */
    private val disposables = CompositeDisposable()

    // Captures the first run of digits and plus signs in the string
    private val phoneRegex by lazy { "^(?:.*?)?([+\\d]+).*?".toRegex() }

    init {
        injectDependencies()
    }

    override fun onDestroy() {
        disposables.dispose()
    }

    override fun reload() {
        // Fetches the links only once. The phone and mail written into the cached object survive
        // later reloads even if the client info changes.
        if (chatsLinks == null) {
            chatsLinks = taxiCompanyProvider.getChatsLinks()

            chatsLinks?.phone = getPhoneNumber()
            chatsLinks?.mail = getMailInfo()
        }

        view.onChatsLoaded(createChannelListener(), chatsLinks)

        // Runs after onChatsLoaded so the default button state is applied to the view that has
        // just been populated.
        updateCallButton()
    }

    fun injectDependencies() {
        TaxophoneApplication.instance().appComponent().getPresenterComponent().inject(this)
    }

    override fun setListener(listener: FeedbacksView.FeedbacksListener) {
        this.listener = listener
    }

    private fun connectClientAndDispatcher() {
        // Does nothing when there is no client info, and the button state is left unchanged.
        val clientInfo = clientInfoProvider.getClientInfo() ?: return
        val disposable = taxiCompanyProvider.requestCallBack(clientInfo.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    // doOnComplete runs before the subscriber's completion callback. On success
                    // the button is disabled first, and restoreCallbackState then schedules when
                    // it is turned back on.
                    view.onStateChanged(FeedbackType.PHONE, false)
                }
                .subscribe({ restoreCallbackState() }) { onConnectClientAndDispatcherFailure(it) }
        disposables.add(disposable)
    }

    private fun onConnectClientAndDispatcherFailure(e: Throwable) {
        view.onMessage(context.getString(R.string.call_request_send_error))
        loggingProvider.report(e)
        // The error path shows the send-error text, reports the throwable and leaves the phone
        // button disabled.
        view.onStateChanged(FeedbackType.PHONE, false)
    }

    private fun restoreCallbackState() {
        listener?.apply {
            setCallBackListener(createWaitDialogListener())
        }
        // If no start time within the last minute is stored, this re-enables the button at once
        // instead of starting a timer.
        scheduleCallbackTimeout()
    }

    private fun createChannelListener(): ClickHandler {
        return ClickHandler { item ->
            when (item as FeedbackType) {
                FeedbackType.PHONE -> callDispatcher()
                FeedbackType.MAIL -> shareVtmInfo()
                FeedbackType.WHATSAPP -> openWhatsAppChat()
                FeedbackType.VIBER -> openViberChat()
                FeedbackType.VK -> openVkChat()
                FeedbackType.TELEGRAM -> openTelegramChat()
                FeedbackType.OK -> openOkChat()
                FeedbackType.INSTAGRAM -> openInstagramChat()
                FeedbackType.FACEBOOK -> openFacebookChat()
            }
        }
    }

    private fun createWaitDialogListener(): PhoneCallBackWaitDialog.Listener {
        return PhoneCallBackWaitDialog.Listener { type ->
            if (type == PhoneCallBackWaitDialog.Type.DISPATCHER &&
                    !VtmGroupManager.getInstance().isStartWithinMinute()) {
                view.onStateChanged(FeedbackType.PHONE, true)
            }
        }
    }

    private fun updateCallButton() {
        // Example: 45 seconds elapsed gives 15 left, so the button is disabled and a 15-second
        // timer is scheduled. 70 seconds elapsed gives null, so the button is enabled.
        val left = getRemainingCallbackSeconds()
        // The button is disabled only while 1 to 60 seconds remain. More than 60, no value, or a
        // non-positive value leave it enabled.
        if (left == null || left <= 0 || left > 60) {
            view.onStateChanged(FeedbackType.PHONE, true)
        } else {
            view.onStateChanged(FeedbackType.PHONE, false)
            scheduleCallbackTimeout()
        }
    }

    private fun getMailInfo(): String? {
        // Returns null when no current group is found, and getMail's result is used as is.
        return vtmGroupProvider.findCurrentVtm()?.let { taxiCompany -> taxiCompanyProvider.getMail(taxiCompany) }
    }

    private fun shareVtmInfo() {
        vtmGroupProvider.findCurrentVtm()?.let { taxiCompany ->
            val emails = taxiCompanyProvider.getMail(taxiCompany)
            // Sends mail only for a non-null, non-empty address. Any message id returned through
            // the callback is resolved to text and shown on the view.
            if (emails?.isNotEmpty() == true) {
                PhoneDialerHelper.sendMail(context, emails) { message ->
                    view.onMessage(context.getString(message))
                }
            }
        }
    }

    private fun scheduleCallbackTimeout() {
        // This uses the same 1 to 60 second window as updateCallButton. After the timer fires, or
        // straight away outside the window, the stored geo data is cleared and the phone button is
        // turned back on.
        val left = getRemainingCallbackSeconds()
        if (left != null && left > 0 && left <= 60) {
            val disposable = Completable.timer(left, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        VtmGroupManager.getInstance().clearStoredGeoData()
                        view.onStateChanged(FeedbackType.PHONE, true)
                    }

            disposables.add(disposable)
        } else {
            VtmGroupManager.getInstance().clearStoredGeoData()
            view.onStateChanged(FeedbackType.PHONE, true)
        }
    }

    /**
     * Seconds still to wait from the stored start until 60 seconds have passed. Example: 12
     * elapsed gives 48, and 0 elapsed gives 60. Null comes back when there is no start time or
     * when 60 or more seconds have passed.
     */
    private fun getRemainingCallbackSeconds(): Long? {
        val elapsedTime = VtmGroupManager.getInstance().getStartElapsedSeconds()
        return if (elapsedTime != null && elapsedTime < 60) {
            abs(60 - elapsedTime)
        } else {
            null
        }
    }

    private fun callDispatcher() {
        // With stub mode on, the tap requests a callback from the dispatcher. Otherwise openMail
        // dials the number directly.
        if (isStubMode()) {
            connectClientAndDispatcher()
        } else {
            openMail()
        }
    }

    private fun openMail() {
        // Dials the number from getPhoneNumber through PhoneDialer.call and does nothing when that
        // number is null.
        getPhoneNumber()?.let { phone -> PhoneDialer.call(context, phone) }
    }

    private fun extractPhone(rawPhone: String): String? {
        // Because the prefix is lazy, find returns the first run of digits and plus signs.
        // Example: "call +12 34" yields "+12". A string with no digit or plus gives no match and
        // returns null.
        val matchResult = phoneRegex.find(rawPhone)
        return matchResult?.let {
            if (it.groups.isNotEmpty()) {
                val phone = it.groups[1]?.value
                if (phone?.isNotEmpty() == true) {
                    phone.trim()
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    private fun getPhoneNumber(): String? {
        // Stub mode returns this fixed literal and looks up neither the client info nor the
        // company.
        if (isStubMode()) return "STUB"

        // A missing client, or a null dispatcherPhone, becomes an empty string so the check below
        // falls through to the company phone.
        val dispatcherPhone = clientInfoProvider.getClientInfo()?.dispatcherPhone ?: ""

        // Сначала проверяем номер от диспетчера
        if (dispatcherPhone.isNotEmpty()) return dispatcherPhone

        // Если диспетчер не задал номер - используем номер компании вызванного vtm-группы
        return taxiCompanyProvider.getPhone(vtmGroupProvider.findCurrentVtm())
    }

    private fun isStubMode(): Boolean {
        // Both conditions must hold: the user is authorized and stub mode is enabled in the
        // DistanceSettings singleton.
        return authProvider.isAuthorized() && DistanceSettings.getInstance().isStubEnabled()
    }

    private fun openInstagramChat() {
        val instagram = chatsLinks?.instagramChat ?: return
        // The app is tried first, then the same link in any app that can open it. Only an
        // ActivityNotFoundException leads to that second try, and any other failure, or a failed
        // second try, shows the no-app message.
        if (!instagram.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("com.instagram.android")
                intent.data = Uri.parse(instagram)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.setPackage(null)
                try {
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    view?.onMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view?.onMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    private fun openFacebookChat() {
        val facebook = chatsLinks?.facebookChat ?: return
        if (!facebook.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("com.facebook.katana")
                intent.data = Uri.parse("fb://facewebmodal/f?href=$facebook")
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.data = Uri.parse(facebook)
                intent.setPackage(null)
                try {
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    view?.onMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view?.onMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    private fun openOkChat() {
        val ok = chatsLinks?.okChat ?: return
        if (!ok.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("ru.ok.android")
                intent.data = Uri.parse(ok)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.setPackage(null)
                try {
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    view?.onMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view?.onMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    private fun openTelegramChat() {
        val telegram = chatsLinks?.telegramChat ?: return
        if (!telegram.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("org.telegram.messenger")

                intent.data = Uri.parse(telegram)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.setPackage(null)
                try {
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    view?.onMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view?.onMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    private fun openVkChat() {
        val vk = chatsLinks?.vkChat ?: return
        if (!vk.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("com.vkontakte.android")
                intent.data = Uri.parse(vk)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.setPackage(null)
                try {
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    view?.onMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view?.onMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    private fun openViberChat() {
        val viber = chatsLinks?.viberChat ?: return
        if (!viber.isNullOrEmpty()) {
            val intent: Intent
            try {
                // An http link opens in whatever app handles it. Any other value is treated as
                // text holding a phone number and sent as a tel: URI to Viber's welcome activity.
                // Any failure on either branch shows the no-app message, and there is no retry.
                if (viber.startsWith("http")) {
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(viber))
                    context.startActivity(intent)
                } else {
                    val number = extractPhone(viber)
                    intent = Intent(Intent.ACTION_VIEW)
                    val uri = Uri.parse("tel:$number")
                    intent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity")
                    intent.data = uri
                    context.startActivity(intent)
                }
            } catch (e: Throwable) {
                view?.onMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    private fun openWhatsAppChat() {
        val whatsapp = chatsLinks?.whatsAppChat ?: return
        if (!whatsapp.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                intent.setPackage("com.whatsapp")
                intent.data = Uri.parse(whatsapp)
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                intent.setPackage(null)
                try {
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    view?.onMessage(context.getString(R.string.feedback_no_app))
                }
            } catch (e: Throwable) {
                view?.onMessage(context.getString(R.string.feedback_no_app))
            }
        }
    }

    override fun attachView(view: FeedbacksScreen) {
        this.view = view
    }

    /**
     * Hands out the injected analytics tracker, not a presenter object.
     */
    override fun getPresenter(): AnalyticsTracker = analyticsProvider

    override fun detachView() {
    }
}
