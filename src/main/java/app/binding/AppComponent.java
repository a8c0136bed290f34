package app.binding;

import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

import com.zenrenix.taxophone.ui.feedbacks.FeedbackPresenter;

import analytics.AnalyticsTracker;
import app.feedbacks.FeedbackFormBinder;
import app.order.OrderController;
import app.vtm.VtmGroupManager;
import client.ClientInfoManager;
import distance.DistanceSettings;
import modules.CurrentOrdersModule;
import reporting.ErrorReporter;
import settings.AppSettings;

/**
 * Hands screens the objects their modules make. Built with builder(); inject fills the screen's
 * presenter and view from the module.
 */
public class AppComponent {

    private final CurrentOrdersModule currentOrdersModule;

    /**
     * The app-wide objects the screens' presenters get; set through FieldBinder.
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

    public PresenterComponent getPresenterComponent() {
        return new PresenterComponent();
    }

    /**
     * Gives presenters that build themselves (the feedback screen's) their providers.
     */
    public class PresenterComponent {

        public void inject(FeedbackPresenter presenter) {
            FeedbackFormBinder.setStateHolder(presenter, analyticsTracker);
            FeedbackFormBinder.setValidator(presenter, errorReporter);
            FeedbackFormBinder.setInteractor(presenter, AppSettings.getInstance());
            FeedbackFormBinder.setSender(presenter, ClientInfoManager.getInstance());
            FeedbackFormBinder.setCallback(presenter, DistanceSettings.getInstance());
            FeedbackFormBinder.setAdapter(presenter, VtmGroupManager.getInstance());
        }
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
