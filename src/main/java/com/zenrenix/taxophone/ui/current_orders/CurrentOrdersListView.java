/*
 * Builds the current orders list from the app-wide order, car class and bundle controllers rather
 * than from data handed in. setup gives it the top bar and texts, showOrder picks which list to
 * show and rebuilds it, and reload can run again at any time to redraw from the controllers'
 * present state. Row taps report back through the listener from setListener; while none is set, a
 * tap only changes the controllers' state.
 */
package com.zenrenix.taxophone.ui.current_orders;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;
import java.util.Map;

import analytics.AnalyticsTracker;
import app.jaldato.JaldaToController;
import app.order.OrderController;
import crewtypes.CrewTypeManager;
import display.DisplayType;
import mvp.AddressPoint;

/**
 * The list of the current orders screen: one row per running taxi order (with its car class and
 * departure) or per special transport bundle. A tap on a taxi order makes it the active order
 * and opens it on its order screen; a tap on a bundle selects it and opens the bundle screen.
 */
public class CurrentOrdersListView extends FrameLayout implements CurrentOrdersView {
    private final LinearLayout itemsView;
    private final TextView emptyView;

    private CurrentOrdersListener listener;
    /**
     * Null until setup runs; getTitle then gives an empty title.
     */
    private CurrentOrdersPresenter.Config config;
    private TopBarView topBarView;
    /**
     * Defaults to ORDERS, so a reload before showOrder lists taxi orders.
     */
    private DisplayType displayType = DisplayType.ORDERS;

    public CurrentOrdersListView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_current_orders, this, true);
        itemsView = findViewById(R.id.current_orders_items);
        emptyView = findViewById(R.id.current_orders_empty);
    }

    /**
     * Every read of orders, car classes and bundles in this view goes through these getters, which
     * return the app-wide instances.
     */
    @Override
    public OrderController getOrderCounter() {
        return OrderController.getInstance();
    }

    /**
     * Names the car class of each order.
     */
    @Override
    public CrewTypeManager getOrderFilter() {
        return CrewTypeManager.getInstance();
    }

    @Override
    public AnalyticsTracker getPresenter() {
        return AnalyticsTracker.getInstance();
    }

    @Override
    public JaldaToController getRouter() {
        return JaldaToController.getInstance();
    }

    @Override
    public void setup(TopBarView topBarView, AddressPoint backPoint, CurrentOrdersPresenter.Config config) {
        this.topBarView = topBarView;
        this.config = config;
        emptyView.setText(config.emptyText);
        topBarView.setBackButtonVisible(true, false);
        // The top bar's clicks run backPoint, the back action the caller supplies.
        topBarView.setClickListener(view -> backPoint.call());
        // If showOrder ran before setup, this is the first time its title reaches the top bar.
        applyTitle();
    }

    @Override
    public void setListener(CurrentOrdersListener listener) {
        this.listener = listener;
    }

    @Override
    public String getTitle() {
        if (config == null) {
            return "";
        }
        return displayType == DisplayType.BUNDLES ? config.bundlesTitle : config.ordersTitle;
    }

    @Override
    public void showOrder(DisplayType displayType) {
        this.displayType = displayType;
        applyTitle();
        reload();
    }

    /**
     * Shows the rows of the list on show, or the empty text when it has none.
     */
    @Override
    public void reload() {
        // Rows are rebuilt from scratch, so repeated reloads never duplicate them.
        itemsView.removeAllViews();
        if (displayType == DisplayType.BUNDLES) {
            Map<OrderBundle, List<JaldaToOrder>> bundles = getRouter().getBundleMap();
            // Rows follow the map's key order; a bundle may map to a null list, which describe
            // accepts.
            for (OrderBundle bundle : bundles.keySet()) {
                addRow(describe(bundle, bundles.get(bundle)), view -> openBundle(bundle));
            }
        } else {
            for (CreatedOrder order : getOrderCounter().getOrders(true)) {
                addRow(describe(order), view -> openOrder(order));
            }
        }
        // The empty text shows only when no row was added, for example when there are no bundles
        // or no orders.
        emptyView.setVisibility(itemsView.getChildCount() == 0 ? VISIBLE : GONE);
    }

    @Override
    public void showEmptyState() {
        // Clears the rows whatever the controllers hold.
        itemsView.removeAllViews();
        emptyView.setVisibility(VISIBLE);
    }

    private void applyTitle() {
        // Before setup there is no top bar, so the title waits in displayType until setup applies
        // it.
        if (topBarView != null) {
            topBarView.setTitle(getTitle());
            topBarView.applyChanges();
        }
    }

    private void addRow(String text, View.OnClickListener onClick) {
        // The parent gives the row its layout params without attaching it, since addView below
        // attaches it; the cast needs the layout's root to be a TextView.
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.list_item_current_order, itemsView, false);
        row.setText(text);
        row.setOnClickListener(onClick);
        itemsView.addView(row);
    }

    private String describe(CreatedOrder order) {
        // For order 42 with car class "Comfort" and departure "Main St", the text is the formatted
        // title, then " · Comfort", then "Main St" on a new line; an unknown class or an empty
        // departure title drops its part.
        StringBuilder text = new StringBuilder(getContext().getString(R.string.current_orders_order_title, order.getOrderId()));
        CrewType crewType = getOrderFilter().getCrewType(order.getCrewGroupId());
        if (crewType != null && !TextUtils.isEmpty(crewType.getName())) {
            text.append(" · ").append(crewType.getName());
        }
        AddressAfterCreating departure = order.getDepartureAddress();
        if (departure != null && !TextUtils.isEmpty(departure.getTitle())) {
            text.append('\n').append(departure.getTitle());
        }
        return text.toString();
    }

    private String describe(OrderBundle bundle, List<JaldaToOrder> orders) {
        // Counts only orders not completed; a null list or null entries add nothing, so
        // [completed, running, null] gives 1.
        int running = 0;
        if (orders != null) {
            for (JaldaToOrder order : orders) {
                if (order != null && !order.isOrderCompleted()) running++;
            }
        }
        return getContext().getString(R.string.special_transport_bundle_title, bundle.getId())
                + "\n" + getContext().getString(R.string.current_orders_bundle_orders, running);
    }

    /**
     * Opens the order on its order screen when the host can; otherwise makes it the active order
     * and lets the host open the main screen with it.
     */
    private void openOrder(CreatedOrder order) {
        // The presenter's listener opens the order screen itself, with bundle false and
        // crewAssigned true when a crew is assigned; any other listener gets the fallback below.
        if (listener instanceof CurrentOrdersPresenter.CurrentOrdersListener) {
            ((CurrentOrdersPresenter.CurrentOrdersListener) listener).openOrder(order.getOrderId(), false,
                    order.getAssignedCrew() != null);
            return;
        }
        getOrderCounter().setActiveOrder(order.getOrderId(), false, false);
        // A bundle chosen earlier is no longer marked active, so the taxi order is the one in
        // effect.
        getRouter().setBundleActive(false);
        if (listener != null) {
            listener.onOpenOrder();
        }
    }

    private void openBundle(OrderBundle bundle) {
        // All three are set before the listener hears onClose, so its handler already finds the
        // chosen bundle in the controller.
        getRouter().setOrderBundleId(bundle.getId());
        getRouter().setCurrentBundle(bundle);
        getRouter().setBundleActive(true);
        if (listener != null) {
            listener.onClose();
        }
    }
}
