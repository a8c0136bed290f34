/*
 * Builds the current orders screen's parts from one context: a presenter wired to the shared
 * order, JaldaTo and analytics singletons with three strings from resources (title, bundles title,
 * empty text), and a list view on the same context.
 */
package modules;

import android.content.Context;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersListView;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersView;

import analytics.AnalyticsTracker;
import app.jaldato.JaldaToController;
import app.order.OrderController;

/**
 * Makes the current orders screen's presenter and list view for the screen's context.
 */
public class CurrentOrdersModule {
    private final Context context;

    public CurrentOrdersModule(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new presenter and reads the three strings from the context's resources at
     * that moment.
     */
    public CurrentOrdersPresenter providePresenter() {
        return new CurrentOrdersPresenter(OrderController.getInstance(), JaldaToController.getInstance(),
                AnalyticsTracker.getInstance(),
                new CurrentOrdersPresenter.Config(context.getString(R.string.current_orders_title),
                        context.getString(R.string.current_orders_bundles_title),
                        context.getString(R.string.current_orders_empty)));
    }

    public CurrentOrdersView provideView() {
        // Each call makes a fresh view; nothing here links it to a presenter.
        return new CurrentOrdersListView(context);
    }
}
