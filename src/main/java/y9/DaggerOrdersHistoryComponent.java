/*
 * Builds an injector that takes an OrdersHistoryModule through its Builder. On inject it asks the
 * module for a presenter and a view and sets both on the activity. A component built without
 * calling ordersHistoryModule throws on inject.
 */
package y9;

import aa.OrdersHistoryModule;

import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

/**
 * Hands the orders history screen the objects its module makes. Built with builder(); inject
 * fills the screen's presenter and view.
 */
public class DaggerOrdersHistoryComponent {

    private final OrdersHistoryModule ordersHistoryModule;

    private DaggerOrdersHistoryComponent(Builder builder) {
        this.ordersHistoryModule = builder.ordersHistoryModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(OrdersHistoryActivity activity) {
        if (ordersHistoryModule == null) {
            throw new IllegalStateException("OrdersHistoryModule must be set before inject");
        }
        // Each inject call asks the module again, so whether instances are shared depends on its
        // provide methods.
        activity.setPresenter(ordersHistoryModule.providePresenter());
        activity.setView(ordersHistoryModule.provideView());
    }

    public static class Builder {
        private OrdersHistoryModule ordersHistoryModule;

        public Builder ordersHistoryModule(OrdersHistoryModule module) {
            this.ordersHistoryModule = module;
            return this;
        }

        public DaggerOrdersHistoryComponent build() {
            return new DaggerOrdersHistoryComponent(this);
        }
    }
}
