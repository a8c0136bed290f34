/*
 * Shows current orders or bundles, with the mode and the caller's class name read from the launch
 * intent extras. Injection supplies the presenter and view, the view is attached into the content
 * container, and the presenter is driven through setListener, showOrder, attachView, start and
 * loadOrders in that order. Back navigation picks its destination from the caller's name, while
 * presenter callbacks open other activities. Task subscriptions follow onResume and onPause, and a
 * stub is shown while no task exists. A configuration change reconciles night mode with the dark
 * mode setting and then recreates the activity.
 */
package com.zenrenix.taxophone.ui.current_orders

import modules.CurrentOrdersModule
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import com.zenrenix.taxophone.R
import app.map.presets.ThemeUtils
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity
import com.zenrenix.taxophone.view.activities.FinishOrderActivity
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.SelectCrewActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import screens.ScreenNames
import settings.AppSettings
import mvp.AddressPoint
import base.BaseTaskActivity
import app.binding.AppComponent
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersView
import display.DisplayType

/**
 * Экран текущих заказов
 */
class CurrentOrdersActivity : BaseTaskActivity(), AddressPoint, CurrentOrdersPresenter.CurrentOrdersListener {

    /**
     * Holds the simple class name of the context that called start; it is null when that extra is
     * absent.
     */
    private var callerClassName: String? = null

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var presenter: CurrentOrdersPresenter
    lateinit var view: CurrentOrdersView

    /**
     * Maps the stored ordinal back to a DisplayType: BUNDLES.ordinal gives BUNDLES, while an
     * unknown value such as 99 gives ORDERS. A missing extra reads as 0 from getInt, which
     * resolves to whichever constant is declared first.
     */
    private val displayType: DisplayType
        get() {
            intent?.extras?.let { extras ->
                val type = extras.getInt("display_type")

                if (type == DisplayType.ORDERS.ordinal) {
                    return DisplayType.ORDERS
                } else if (type == DisplayType.BUNDLES.ordinal) {
                    return DisplayType.BUNDLES
                }
            }

            return DisplayType.ORDERS
        }

    private val callerNameKey: String?
        get() = intent?.extras?.getString("class_name")

    /**
     * Returns to bundle status only when the router has an active bundle, marking that bundle
     * active first; otherwise it opens the main screen.
     */
    private fun navigateBackToBundles() {
        presenter.router.activeBundle?.let {
            presenter.router.setBundleActive(true)
            BundlesStatusActivity.start(this)
        } ?: run {
            MainActivity.startMainActivity(this)
        }
    }

    /**
     * An absent active order, or one whose state is null or "finished", leads to the main screen.
     * Otherwise the bundle flag is cleared and the return-to-crew-selection flag is set before
     * crew selection opens.
     */
    private fun navigateBackToCrewSelection() {
        presenter.orderCounter.activeOrder?.let { order ->
            if (order.state == null || order.state == "finished") {
                MainActivity.startMainActivity(this)
            } else {
                presenter.router.setBundleActive(false)
                presenter.orderCounter.setReturnToCrewSelection(true)
                SelectCrewActivity.startWithCallback(this, null)
            }
        } ?: run {
            MainActivity.startMainActivity(this)
        }
    }

    private fun bindViews() {
        topBarView = findViewById<TopBarView>(R.id.standard_top_bar)!!
        container = findViewById<ViewGroup>(R.id.content_container)!!
    }

    private fun attachRouter() {
        presenter.screenRouter.trackScreen(this, ScreenNames.CURRENT_ORDERS, CurrentOrdersActivity::class.java, Bundle())
    }

    override fun onError(e: Throwable): Boolean {
        return super.onError(e)
    }

    override fun handleNoTask() {
        if (!isStubShown()) {
            showStub()
        }
    }

    /**
     * The stub is hidden and the empty state requested only on the transition from stub to task,
     * so repeated calls do nothing.
     */
    override fun handleTask() {
        if (isStubShown()) {
            hideStub()
            presenter.showEmptyState()
        }
    }

    override fun onBackPressed() {
        // A null or empty caller name opens the main screen; named callers also finish this
        // activity, and only two of those names route anywhere other than the main screen.
        callerClassName?.takeIf { it.isNotEmpty() }
                ?.let { callerName ->
                    when (callerName) {
                        "InitialActivity" -> {
                            MainActivity.startMainActivity(this)
                            finish()
                        }
                        "SelectCrewActivity" -> {
                            navigateBackToCrewSelection()
                            finish()
                        }
                        "JaldaToBundleStatusActivity" -> {
                             navigateBackToBundles()
                             finish()
                        }
                        "MainActivity" -> {
                            MainActivity.startMainActivity(this)
                            finish()
                        }
                        else -> {
                            MainActivity.startMainActivity(this)
                            finish()
                        }
                    }
                }
                ?: MainActivity.startMainActivity(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val darkModeState = AppSettings.getInstance().darkMode
        // SYSTEM follows the new night flag directly. DARK and WHITE apply only when the system
        // flag agrees: DARK with night yes saves the dark theme and forces night mode, while DARK
        // with night no changes nothing here.
        if (darkModeState == DarkMode.SYSTEM) {
            val currentNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK

            when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        } else if (darkModeState == DarkMode.DARK) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                AppSettings.getInstance().setDarkThemeEnabled(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (darkModeState == DarkMode.WHITE) {
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
                AppSettings.getInstance().setDarkThemeEnabled(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        // Theme refresh and recreate run whatever the branch taken above.
        ThemeUtils.refresh()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)

        // Views must be bound and dependencies injected before view.setup uses topBarView,
        // presenter and view.
        bindViews()
        injectDependencies()

        callerClassName = callerNameKey

        view.setup(topBarView, this, presenter.config)

        attachContentView(container.id, view as View)

        // The listener and display type are set, and the view attached, before start and
        // loadOrders run.
        presenter.setListener(this)
        presenter.showOrder(displayType)
        presenter.attachView(view)
        presenter.start()
        presenter.loadOrders()
    }

    override fun onDestroy() {
        presenter.detachView()

        super.onDestroy()
    }

    override fun onFinish() {
        finish()
    }

    override fun onPause() {
        // Unsubscribing here pairs with subscribeTasks in onResume, so task updates arrive only
        // while the activity is resumed.
        unsubscribeTasks()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        attachRouter()

        subscribeTasks()
    }

    override fun isRefreshing(): Boolean {
        // Requires the base refresh state and a non-empty filtered order list; a null list counts
        // as empty.
        val orders = presenter.orderFilter.getOrders(true)
        return super.isRefreshing()
                && orders?.isNotEmpty() ?: false
    }

    fun injectDependencies() {
        // Must run before any use of presenter or view in onCreate.
        AppComponent.builder()
            .currentOrdersModule(CurrentOrdersModule(this))
            .build()
            .inject(this)
    }

    override fun call() {
        onBackPressed()
    }

    override fun onBack() {
        SelectCrewActivity.startWithCallback(this, null)
    }

    override fun onClose() {
        BundlesStatusActivity.start(this)
    }

    override fun onOpenOrder() {
        MainActivity.startMainActivityWithFlag(this)
    }

    override fun onRefresh() {
        FinishOrderActivity.launchReady(this)
    }

    override fun openOrder(id: Long, bundle: Boolean, crewAssigned: Boolean) {
        // Makes the chosen id the active order and clears the bundle flag before crew selection
        // opens.
        presenter.orderCounter.setActiveOrder(id, false, false)
        presenter.router.setBundleActive(false)
        SelectCrewActivity.startWithCallback(this, null)
    }

    override fun openCrewDetails(id: Long, bundle: Boolean, crewAssigned: Boolean) {
        throw NullPointerException()
    }

    companion object {
        @JvmStatic
        fun start(context: Context?, displayType: DisplayType) {
            // A null context starts nothing. The caller's simple class name is stored so that
            // onBackPressed can match it.
            context?.let {
                val myIntent = Intent(it, CurrentOrdersActivity::class.java)
                myIntent.putExtra("class_name", it.javaClass.simpleName)
                myIntent.putExtra("display_type", displayType.ordinal)
                it.startActivity(myIntent)
            }
        }
    }

}
