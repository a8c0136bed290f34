/*
 * Inflates a layout holding a status text, an order pager and a tab indicator, and keeps a list of
 * JaldaToOrder items that feeds a CrewInfoPagerAdapter. setOrders stores the list, passes it to
 * the adapter, and shows or hides the pager. bindPager then rebuilds the adapter's fragments,
 * links the indicator and attaches the adapter to the pager. A page-change listener on the pager
 * reports the selected order's id to an OrderSelectListener. Status text and indicator changes
 * animate through a delayed auto transition while the view is shown.
 */
package com.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zenrenix.taxophone.R
import adapters.CrewInfoPagerAdapter
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import com.zenrenix.taxophone.utils.animation_utils.AnimationHelper
import com.zenrenix.taxophone.view.fragments.CrewInfoFragment
import com.zenrenix.taxophone.view.view.CustomViewPager
import menu.BaseMenuView

class CrewInfoOrdersView(context: Context) : BaseMenuView(context) {

    lateinit var statusTextView: TextView
    lateinit var ordersPager: CustomViewPager
    lateinit var ordersIndicator: TabLayout
    /**
     * Kept as a field so that bindPager can remove this same instance before adding it again,
     * leaving one registration however often it runs.
     */
    private lateinit var pageChangeListener: ViewPager.OnPageChangeListener

    private lateinit var pagerAdapter: CrewInfoPagerAdapter
    /**
     * Stays null until setOrders is called, and the page-change listener reads it by page
     * position.
     */
    private var orders: List<JaldaToOrder>? = null
    private var listener: OrderSelectListener? = null

    interface OrderSelectListener {
        fun onOrderSelected(orderId: Long)
    }

    init {
        initViews()
    }

    /**
     * The layout must be inflated before bindViews looks up its children, and ordersPager must be
     * bound before attachPager receives it.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(
            R.layout.layout_bundle_crew_info_view,
            this,
            true
        )
        bindViews()
        attachPager(ordersPager)
        initPagerListeners()
    }

    /**
     * Animates the next layout change under root_view, and only when the view is on screen, so
     * changes made off screen apply at once.
     */
    private fun beginTransition() {
        if (isShown) {
            TransitionManager.beginDelayedTransition(
                findViewById<ViewGroup>(R.id.root_view),
                AutoTransition()
            )
        }
    }

    private fun initPagerListeners() {
        // The adapter needs the activity's support fragment manager, so it is created only when
        // the context is an AppCompatActivity, and every later use of pagerAdapter depends on
        // that.
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            pagerAdapter = CrewInfoPagerAdapter(activity.supportFragmentManager)
        }
        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Pages beyond the list are ignored: with 3 orders, position 3 returns, while
                // position 1 reports orders[1].id.
                if (listener == null || position >= orders!!.size) return
                listener!!.onOrderSelected(orders!![position].id)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }
    }

    private fun bindViews() {
        statusTextView = findViewById(R.id.status)
        ordersPager = findViewById(R.id.pager)
        ordersIndicator = findViewById(R.id.indicator)
    }

    private fun hideOrdersPager() {
        AnimationHelper.hide(ordersPager)
    }

    override fun refreshFragments() {
        // Null fragment slots are skipped, and each present fragment is refreshed.
        for (fragment in pagerAdapter.fragments as List<CrewInfoFragment?>) {
            fragment?.refresh()
        }
    }

    fun bindPager() {
        // Does nothing while no list has been set.
        if (orders != null) {
            pagerAdapter.clearFragments()
            pagerAdapter.setOrders(orders)
            ordersIndicator.setupWithViewPager(ordersPager, true)
            // The listener is detached while the adapter is swapped and then reattached.
            ordersPager.removeOnPageChangeListener(pageChangeListener)
            ordersPager.setAdapter(pagerAdapter)
            ordersPager.addOnPageChangeListener(pageChangeListener)
            pagerAdapter.notifyDataSetChanged()
        }
    }

    fun setIndicatorVisible(visible: Boolean) {
        beginTransition()
        // The visibility change is posted after beginTransition so the transition can capture it,
        // and INVISIBLE keeps the indicator's space in the layout.
        ordersIndicator.post {
            ordersIndicator.setVisibility(
                if (visible) VISIBLE else INVISIBLE
            )
        }
    }

    fun setListener(listener: OrderSelectListener?) {
        this.listener = listener
    }

    fun setOrders(orders: List<JaldaToOrder>?) {
        this.orders = orders

        pagerAdapter.setOrders(orders)
        // A null or empty list hides the pager, and the adapter is notified in both cases.
        if (orders != null && orders.isNotEmpty()) {
            AnimationHelper.show(ordersPager)
            ordersPager.requestLayout()
        } else {
            hideOrdersPager()
        }
        pagerAdapter.notifyDataSetChanged()
    }

    fun setSingleLine(singleLine: Boolean) {
        // Both modes fix the line count exactly, at 1 or 2 lines, so the view height stays
        // constant.
        if (singleLine) {
            statusTextView.setLines(1)
            statusTextView.setMaxLines(1)
            statusTextView.setSingleLine(true)
        } else {
            statusTextView.setLines(2)
            statusTextView.setMaxLines(2)
            statusTextView.setSingleLine(false)
        }
    }

    fun setStatusText(text: String?) {
        beginTransition()
        statusTextView.setText(text)
    }
}
