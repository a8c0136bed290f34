/*
 * Lists past orders with swipe-to-refresh, a two-tab state filter and a three-chip filter, leaving
 * every decision to the caller through handlers. The owner wires it up by calling
 * setupOrdersAdapter and setupStateFilterTabs, then pushes data with setOrdersListContent, which
 * also ends any refresh spinner a pull started. Item clicks, tab selections and chip clicks are
 * each forwarded as one integer to the ClickHandler supplied for them. A pull only notifies the
 * OrdersRefreshListener.
 */
package historyview

import android.content.Context
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.family.views.CustomChips
import com.zenrenix.taxophone.view.view.CustomTabLayout
import callbacks.ClickHandler
import java.util.Collections
import adapters.MessagesAdapter
import qe.OrdersAdapter
import menu.BaseMenuView

class OrdersHistoryListView(context: Context) : BaseMenuView(context) {

    lateinit var filterTabs: CustomTabLayout
    lateinit var filterChips: CustomChips
    lateinit var ordersRecyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Both are created during construction, before the init block runs, because property
     * initializers and init blocks execute in declaration order; the decoration uses the same
     * margin for both of its spacing arguments.
     */
    private val ordersAdapter = OrdersAdapter()
    private val itemDecoration = createItemDecoration()

    /**
     * When no listener is set, a pull still shows the spinner but nothing is notified, and the
     * spinner stays until setOrdersListContent clears it.
     */
    var listener: OrdersRefreshListener? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_list_view, this, true)
        bindViews()
        registerGlobalLayoutListener(ordersRecyclerView)
        setupSwipeRefresh()
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.apply {
            setColorSchemeColors(ContextCompat.getColor(this@OrdersHistoryListView.context, R.color.accent))
            setOnRefreshListener { notifyRefreshListener(this@OrdersHistoryListView) }
        }
    }

    private fun createItemDecoration() = run {
        val spacing = resources.getDimension(R.dimen.octa_1_margin).toInt()
        MessagesAdapter.ItemSpacingDecoration(spacing, spacing)
    }

    private fun notifyRefreshListener(view: OrdersHistoryListView) {
        view.listener?.onRefresh()
    }

    private fun bindViews() {
        filterTabs = findViewById(R.id.history_filter_tab)
        filterChips = findViewById(R.id.history_filter_chips)
        ordersRecyclerView = findViewById(R.id.history_recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
    }

    private fun forwardItemClick(handler: ClickHandler, index: Int) {
        handler.invoke(index)
    }

    private fun forwardTabSelect(handler: ClickHandler, index: Int) {
        handler.invoke(index)
    }

    fun showFilterChips(shouldDisplay: Boolean, handler: ClickHandler) {
        filterChips.apply {
            visibility = if (shouldDisplay) VISIBLE else GONE
            // The list is rebuilt from the chips widget's own selectedChip, so showing or hiding
            // the chips keeps the current selection; the handler receives a chip's id, not its
            // position.
            setList(buildFilterChips(selectedChip))
            setListener(ChipSelectListener(handler))
        }.onUpdate()
    }

    fun onUpdate() {}

    fun updateFilterSelection(selectedIndex: Int) {
        filterChips.apply {
            // An index outside 0 to 2 leaves no chip selected; for example, 3 gives three
            // unselected chips.
            setList(buildFilterChips(selectedIndex))
        }.onUpdate()
    }

    fun setOrdersListContent(orders: List<OrdersHistoryItem>) {
        // Stops any refresh spinner before the new items are shown, whether or not the update came
        // from a pull.
        swipeRefreshLayout.isRefreshing = false
        ordersAdapter.apply {
            setItems(orders)
            // Redraws every row, because the adapter is told that the whole data set changed.
            notifyDataSetChanged()
        }
    }

    fun setupOrdersAdapter(itemClickHandler: ClickHandler) {
        ordersAdapter.apply {
            setOnItemClickListener { index -> forwardItemClick(itemClickHandler, index) }
        }
        ordersRecyclerView.apply {
            adapter = ordersAdapter
            layoutManager = LinearLayoutManager(this@OrdersHistoryListView.context)
            addItemDecoration(itemDecoration)
        }
    }

    fun setupStateFilterTabs(tabSelectHandler: ClickHandler) {
        // The tab order fixes the index passed to the handler: 0 for finished orders, 1 for
        // canceled ones.
        val tabTitles = arrayOf(
            context.getString(R.string.layout_custom_rounded_tab_finished),
            context.getString(R.string.layout_custom_rounded_tab_canceled)
        )
        filterTabs.apply {
            setListener { index -> forwardTabSelect(tabSelectHandler, index) }
            setTabTitles(tabTitles)
        }.onUpdate()
    }

    // Chip ids: 0 - all, 1 - owners, 2 - members
    private fun buildFilterChips(selectedIndex: Int): List<CustomChips.Chip> {
        // Chip ids match their positions, so for selectedIndex 1 only the owners chip is marked
        // selected; the returned list cannot be modified.
        return Collections.unmodifiableList(ArrayList<CustomChips.Chip>().apply {
            add(CustomChips.Chip(resources.getString(R.string.family_filter_all), 0, selectedIndex == 0))
            add(CustomChips.Chip(resources.getString(R.string.family_filter_owners), 1, selectedIndex == 1))
            add(CustomChips.Chip(resources.getString(R.string.family_filter_members), 2, selectedIndex == 2))
        })
    }

    fun interface OrdersRefreshListener {
        fun onRefresh()
    }

    private class ChipSelectListener(private val handler: ClickHandler) : CustomChips.ChipsListener {
        override fun onScrolled() {}
        /**
         * Only the chip id is passed on and groupId is ignored, so ids 0, 1 and 2 reach the
         * handler unchanged.
         */
        override fun onChipClicked(id: Int, groupId: Int) {
            handler.invoke(id)
        }
    }

    companion object
}
