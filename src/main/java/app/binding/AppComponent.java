package app.binding;

import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

import analytics.AnalyticsTracker;
import app.order.OrderController;
import modules.CurrentOrdersModule;
import reporting.ErrorReporter;

/**
 * Hands screens the objects their modules make. Built with builder(); inject fills the screen's
 * presenter and view from the module.
 */
public class AppComponent {

    private final CurrentOrdersModule currentOrdersModule;

    /**
     * App-wide objects a screen may be given; set through FieldBinder.
     */
    AnalyticsTracker analyticsTracker;
    ErrorReporter errorReporter;
    OrderController orderController;

    private AppComponent(Builder builder) {
        this.currentOrdersModule = builder.currentOrdersModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gives the current orders screen its presenter and list view.
     */
    public void inject(CurrentOrdersActivity activity) {
        if (currentOrdersModule == null) {
            throw new IllegalStateException("CurrentOrdersModule must be set before inject");
        }
        activity.setPresenter(currentOrdersModule.providePresenter());
        activity.setView(currentOrdersModule.provideView());
    }

    public static class Builder {
        private CurrentOrdersModule currentOrdersModule;

        public Builder currentOrdersModule(CurrentOrdersModule module) {
            this.currentOrdersModule = module;
            return this;
        }

        public AppComponent build() {
            return new AppComponent(this);
        }
    }
}
