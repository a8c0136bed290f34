/*
 * Runs the order history flow inside one activity. onCreate reads a boolean start mode from the
 * launching intent, binds the layout views, injects the presenter and orders view through a Dagger
 * component, and places the orders view in the content container before handing everything to the
 * presenter. The presenter then drives the screen through the OrdersHistoryView callbacks
 * implemented here: dialogs, the feedback-sending overlay, the keyboard and closing. Back presses
 * walk a screen state machine that follows presenter.screen. A static finish callback in the
 * companion object is shared across instances and is fired and cleared on each exit path.
 */
package com.zenrenix.taxophone.ui.orders_history

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import app.map.presets.ThemeUtils
import app.orderhistory.FiscalOperationsDialog
import app.orderhistory.OrderHistoryOptionsDialog
import aa.OrdersHistoryModule
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenNames
import javax.inject.Inject
import settings.AppSettings
import pe.OrdersHistoryScreen
import alerts.AlertDialogs.AlertDialogBuilder
import mvp.AddressPoint
import base.BaseTaskActivity
import y9.DaggerOrdersHistoryComponent

class OrdersHistoryActivity : BaseTaskActivity(), AddressPoint, OrdersHistoryPresenter.OrdersHistoryView {

    /**
     * Notified when the user leaves this screen by back press, closeScreen or openMainAndClose.
     */
    interface FinishCallback : BaseActivity.BaseActivityCallback {
        fun onFinish()
    }

    companion object {
        private const val START_MODE = "START_MODE"
        /**
         * Static, so it outlives any single activity instance; each start call overwrites it, and
         * exit paths null it after onFinish so it fires at most once per assignment.
         */
        private var finishCallback: FinishCallback? = null

        /**
         * Does nothing when context is null; for example, start(ctx, true) opens the activity
         * directly on the order detail screen.
         */
        @JvmStatic
        fun start(
            context: Context?,
            startMode: Boolean = false,
            finishCallback: FinishCallback? = null
        ) {
            context?.apply {
                Intent(context, OrdersHistoryActivity::class.java).apply {
                    putExtra(START_MODE, startMode)
                    // Stored before startActivity so the new instance finds it already set.
                    OrdersHistoryActivity.finishCallback = finishCallback
                    startActivity(this)
                }

            }
        }


    }

    @Inject
    lateinit var presenter: OrdersHistoryPresenter

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    @Inject
    lateinit var view: OrdersView
    lateinit var feedbackBackground: View
    lateinit var feedbackSendBar: ProgressBar
    lateinit var feedbackSendTitle: TextView
    lateinit var feedbackSendMsg: TextView
    lateinit var topBarShadowView: View
    /**
     * True when launched straight into a single order; it changes back navigation and skips
     * cleanup in onDestroy.
     */
    private var startMode: Boolean = false

    /**
     * Order matters: views must be bound before container.id is read, and injection must finish
     * before the presenter or view is touched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders_history)
        startMode = readStartMode()
        initViews()
        initDependencies()
        // The injected OrdersView is also an Android View, and it fills the content container.
        attachContentView(container.id, view as View)
        presenter.attachView(this)
        presenter.setStartMode(startMode)
        // Start mode opens ORDER_DETAIL directly; otherwise the list is shown first.
        if (startMode) presenter.setScreen(OrdersHistoryScreen.ORDER_DETAIL)
        else presenter.setScreen(OrdersHistoryScreen.ORDERS_LIST)
        presenter.setOrdersView(view)
        presenter.bindTopBar(topBarView, this)
        presenter.start()
        presenter.resume()
    }

    /**
     * Screen tracking runs on every resume; subscribeTasks is paired with unsubscribeTasks in
     * onPause.
     */
    override fun onResume() {
        super.onResume()
        openHistoryScreen()
        subscribeTasks()
    }

    override fun onPause() {
        unsubscribeTasks()
        super.onPause()
    }

    override fun onDestroy() {
        // In start mode the presenter is not destroyed and Glide's memory cache is not cleared.
        if (!startMode) {
            presenter.destroy()
            com.bumptech.glide.Glide.get(this).clearMemory()
        }

        super.onDestroy()
    }

    /**
     * Fires and clears the shared callback, then replaces this screen with the main activity.
     */
    override fun openMainAndClose() {
        finishCallback?.onFinish()
        finishCallback = null
        MainActivity.startMainActivity(this)
        finish()
    }

    override fun showNegativeFeedbackDialog() {
        // The positive button moves to the comment screen; setScreen only selects the screen and
        // applyScreen shows it.
        AlertDialogBuilder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.negative_feedback_comment_dialog_msg)
            .setPositiveButton(R.string.set_comment) {
                presenter.setScreen(OrdersHistoryScreen.ORDER_COMMENT)
                presenter.applyScreen()
            }
            .setNegativeButton(R.string.app_error_dialog_btn, null)
            .setCancelable(true)
            .show(AlertDialogBuilder.defaultStyle())
    }

    override fun showCancelError() {
        // Not cancelable, so the user must either retry sending feedback through the presenter or
        // dismiss the dialog.
        AlertDialogBuilder(this)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.feedback_send_failure_msg)
            .setPositiveButton(R.string.chat_msg_send_error_repeat) {
                presenter.sendFeedback()
            }
            .setNegativeButton(R.string.app_error_dialog_btn, null)
            .setCancelable(false)
            .show(AlertDialogBuilder.defaultStyle())
    }

    override fun openMediaViewer(videoUrl: String?, active: Boolean, callback: FinishCallback?) {
        // Passes the caller's callback and URL on to the media viewer.
        MediaViewerActivity.start(this, callback, videoUrl)
    }

    override fun showOptionsDialog(orderHistoryItem: OrdersHistoryItem?) {
        // No dialog is shown for a null item; the dialog gets the call-enabled flag and the
        // listener from the presenter.
        orderHistoryItem?.
            apply {
                OrderHistoryOptionsDialog()
                    .also {
                        it.setHistoryItem(this)
                        it.setDriverCallEnabled(presenter.isCallEnabled)
                        it.setOptionsListener(presenter.callListener)
                    }
                    .show(supportFragmentManager, "ORDER_HISTORY_OPTIONS_DIALOG_TAG")
            }

    }

    /**
     * Looks up the dialog by the tag used in showOptionsDialog and returns null if it is absent or
     * of another type.
     */
    override fun getOptionsDialog() = supportFragmentManager.findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG")
        .takeIf { it is OrderHistoryOptionsDialog } as OrderHistoryOptionsDialog?

    override fun hideFeedbackViews() {
        feedbackBackground.visibility = View.GONE
        feedbackSendBar.visibility = View.GONE
        feedbackSendTitle.visibility = View.GONE
        feedbackSendMsg.visibility = View.GONE
    }

    /**
     * Sets the texts before making the overlay, progress bar and labels visible.
     */
    override fun showFeedbackSend() {
        feedbackBackground.visibility = View.VISIBLE
        feedbackSendTitle.setText(R.string.feedback_send_title)
        feedbackSendMsg.setText(R.string.feedback_send_msg)
        feedbackSendBar.visibility = View.VISIBLE
        feedbackSendTitle.visibility = View.VISIBLE
        feedbackSendMsg.visibility = View.VISIBLE
    }

    override fun onFirstPageShown() {
        // The guards keep repeated page callbacks from showing or hiding the overlay twice.
        if (!isOverlayShown()) showOverlay()
    }

    override fun onSecondPageShown() {
        if (isOverlayShown()) hideOverlay()
    }

    override fun requestPhoneCallBack(listener: PhoneCallBackWaitDialog.Listener) {
        showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type.DRIVER, listener)
    }

    override fun showFiscalOperations(orderHistoryItem: OrdersHistoryItem?, listener: FiscalOperationsDialog.Listener?) {
        // Like the options dialog, a null item shows nothing.
        orderHistoryItem?.apply {
            FiscalOperationsDialog(listener, this)
                .show(supportFragmentManager, "ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG")
        }

    }

    /**
     * Same exit as openMainAndClose, but without opening the main activity.
     */
    override fun closeScreen() {
        finishCallback?.onFinish()
        finishCallback = null
        finish()
    }

    /**
     * Routes the top bar action through the same back handling as the system back key.
     */
    override fun call() {
        onBackPressed()
    }

    override fun getTopBarShadow(): View {
        return topBarShadowView
    }

    /**
     * In start mode, every sub-screen returns to the detail screen and any other screen closes the
     * activity. In normal mode, back moves one level up. For example, from ORDER_COMMENT it goes
     * to ORDER_FEEDBACK, then to ORDER_DETAIL with the feedback cleared, then to the list, and
     * from the list the activity closes.
     */
    override fun onBackPressed() {
        if (startMode) {
            when (presenter.screen) {
                OrdersHistoryScreen.ORDER_TRACK,
                OrdersHistoryScreen.ORDER_CHAT,
                OrdersHistoryScreen.ORDER_COMMENT,
                OrdersHistoryScreen.ORDER_FEEDBACK,
                OrdersHistoryScreen.ORDER_CHAT_MAP -> {
                    presenter.setScreen(OrdersHistoryScreen.ORDER_DETAIL)
                    presenter.applyScreen()
                }
                else -> {
                    // The callback fires after super.onBackPressed has begun finishing the
                    // activity.
                    super.onBackPressed()
                    finishCallback?.onFinish()
                    finishCallback = null
                }
            }

        } else {
            when (presenter.screen) {
                OrdersHistoryScreen.ORDER_TRACK,
                OrdersHistoryScreen.ORDER_CHAT -> {
                    presenter.setScreen(OrdersHistoryScreen.ORDER_DETAIL)
                    presenter.applyScreen()
                }
                OrdersHistoryScreen.ORDER_FEEDBACK -> {
                    presenter.setScreen(OrdersHistoryScreen.ORDER_DETAIL)
                    presenter.applyScreen()
                    // Feedback is cleared only when leaving the feedback screen by back, not when
                    // leaving the comment screen.
                    presenter.clearFeedback()
                }
                OrdersHistoryScreen.ORDER_CHAT_MAP -> {
                    presenter.setScreen(OrdersHistoryScreen.ORDER_CHAT)
                    presenter.applyScreen()
                }
                OrdersHistoryScreen.ORDER_COMMENT -> {
                    presenter.setScreen(OrdersHistoryScreen.ORDER_FEEDBACK)
                    presenter.applyScreen()
                }
                OrdersHistoryScreen.ORDERS_LIST -> {
                    super.onBackPressed()
                    finishCallback?.onFinish()
                    finishCallback = null
                }
                OrdersHistoryScreen.ORDER_DETAIL -> {
                    // When the presenter allows it, the presenter handles the return to the list;
                    // otherwise the list screen is set and applied here.
                    if (presenter.canReturnToDetail()) {
                        presenter.returnToOrdersList()
                    } else {
                        presenter.setScreen(OrdersHistoryScreen.ORDERS_LIST)
                        presenter.applyScreen()
                    }
                }
                else -> {}
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM mode follows the system night flag both ways. DARK reacts only to night-yes and
        // WHITE only to night-no, and each also stores the theme flag in settings.
        if (AppSettings.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (AppSettings.getInstance().darkMode == DarkMode.DARK) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppSettings.getInstance().setDarkThemeEnabled(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
        } else if (AppSettings.getInstance().darkMode == DarkMode.WHITE) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppSettings.getInstance().setDarkThemeEnabled(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
        // The theme is refreshed before recreate() so the rebuilt activity picks up the new
        // colors; onCreate then reads the start mode again from the same intent.
        ThemeUtils.refresh()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onShowKeyboard(view: View) {
        // Waits 500 ms on the main looper before opening the keyboard.
        Handler(Looper.getMainLooper()).postDelayed({ showKeyboardForView(view) }, 500)
    }

    private fun showKeyboardForView(view: View) {
        this.showKeyboard(view)
    }

    /**
     * Must run before any other member uses these lateinit views.
     */
    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        feedbackBackground = findViewById(R.id.statistics_feedback_send_background)
        feedbackSendBar = findViewById(R.id.statistics_feedback_send_progress)
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title)
        feedbackSendMsg = findViewById(R.id.statistics_feedback_send_msg)
        topBarShadowView = findViewById(R.id.orders_history_top_bar_info_back)
    }

    /**
     * Falls back to false when the intent or the extra is missing.
     */
    private fun readStartMode() = intent?.extras?.getBoolean(START_MODE) ?: false


    fun initDependencies() {
        // The module receives this activity, which the component uses to provide the injected
        // presenter and view.
        DaggerOrdersHistoryComponent.builder()
            .ordersHistoryModule(OrdersHistoryModule(this))
            .build()
            .inject(this)
    }


    private fun openHistoryScreen() {
        // An empty Bundle is passed as the screen arguments.
        presenter.router().trackScreen(this, ScreenNames.ORDERS_HISTORY, OrdersHistoryActivity::class.java, Bundle())
    }
}
