/*
 * Builds the orders history screen's presenter and view, a new object on each call, both bound to
 * the Context given at construction.
 */
package aa;

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter;
import com.zenrenix.taxophone.ui.orders_history.OrdersView;

import analytics.AnalyticsTracker;
import android.content.Context;
import app.jaldato.JaldaToController;
import app.order.OrderController;
import history.HistoryProvider;

/**
 * Makes the orders history screen's presenter and view for the screen's context.
 */
public class OrdersHistoryModule {
    private final Context context;

    public OrdersHistoryModule(Context context) {
        this.context = context;
    }

    public OrdersHistoryPresenter providePresenter() {
        // The presenter's other collaborators are not held by this module; each call fetches them
        // through their getInstance methods.
        return new OrdersHistoryPresenter(context, HistoryProvider.getInstance(), OrderController.getInstance(),
                JaldaToController.getInstance(), AnalyticsTracker.getInstance());
    }

    public OrdersView provideView() {
        return new OrdersView(context);
    }
}
