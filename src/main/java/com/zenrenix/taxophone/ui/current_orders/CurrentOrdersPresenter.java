package com.zenrenix.taxophone.ui.current_orders;

import app.jaldato.JaldaToController;
import app.order.OrderController;
import analytics.AnalyticsTracker;
import display.DisplayType;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import reporting.ErrorReporter;

/**
 * Drives the current orders screen: which list it shows (taxi orders or special transport
 * bundles), loading them from the server, and the screen's listener.
 */
public class CurrentOrdersPresenter {

    /**
     * The screen that hosts the list.
     */
    public interface CurrentOrdersListener extends CurrentOrdersView.CurrentOrdersListener {
        /**
         * Opens the order with the id; bundle tells a special transport bundle from a taxi order,
         * crewAssigned whether a crew serves it.
         */
        void openOrder(long id, boolean bundle, boolean crewAssigned);

        /**
         * Opens the crew of the order with the id.
         */
        void openCrewDetails(long id, boolean bundle, boolean crewAssigned);
    }

    /**
     * The screen's texts: the titles of both lists and the text of an empty list.
     */
    public static class Config {
        public final String ordersTitle;
        public final String bundlesTitle;
        public final String emptyText;

        public Config(String ordersTitle, String bundlesTitle, String emptyText) {
            this.ordersTitle = ordersTitle;
            this.bundlesTitle = bundlesTitle;
            this.emptyText = emptyText;
        }
    }

    private final OrderController orderCounter;
    private final JaldaToController router;
    private final AnalyticsTracker screenRouter;
    private final Config config;

    private CurrentOrdersListener listener;
    private CurrentOrdersView view;
    private DisplayType displayType = DisplayType.ORDERS;
    private Disposable loading;

    public CurrentOrdersPresenter(OrderController orderCounter, JaldaToController router,
                                  AnalyticsTracker screenRouter, Config config) {
        this.orderCounter = orderCounter;
        this.router = router;
        this.screenRouter = screenRouter;
        this.config = config;
    }

    /**
     * The taxi orders: the active one and the count.
     */
    public OrderController getOrderCounter() {
        return orderCounter;
    }

    /**
     * The taxi orders as lists, all or only those still running.
     */
    public OrderController getOrderFilter() {
        return orderCounter;
    }

    /**
     * The special transport bundles.
     */
    public JaldaToController getRouter() {
        return router;
    }

    /**
     * Where the screen reports that it is shown.
     */
    public AnalyticsTracker getScreenRouter() {
        return screenRouter;
    }

    public Config getConfig() {
        return config;
    }

    public void setListener(CurrentOrdersListener listener) {
        this.listener = listener;
        if (view != null) {
            view.setListener(listener);
        }
    }

    public void showOrder(DisplayType displayType) {
        this.displayType = displayType;
        if (view != null) {
            view.showOrder(displayType);
        }
    }

    public void attachView(CurrentOrdersView view) {
        this.view = view;
        view.setListener(listener);
        view.showOrder(displayType);
    }

    public void detachView() {
        if (loading != null) {
            loading.dispose();
            loading = null;
        }
        view = null;
    }

    /**
     * Shows what is known already, before the server answers.
     */
    public void start() {
        if (view != null) {
            view.reload();
        }
    }

    /**
     * Asks the server for the list on show and shows it. A load still running is kept; errors
     * go to the listener, and those it does not handle to the error reporter.
     */
    public void loadOrders() {
        if (loading != null && !loading.isDisposed()) {
            return;
        }
        Completable request = displayType == DisplayType.BUNDLES
                ? router.loadOrderBundlesForPipeline().ignoreElement()
                : orderCounter.refreshOrders();
        loading = request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrdersLoaded, this::onLoadError);
    }

    public void showEmptyState() {
        if (view != null) {
            view.showEmptyState();
        }
    }

    private void onOrdersLoaded() {
        if (view != null) {
            view.reload();
        }
    }

    private void onLoadError(Throwable error) {
        if (listener == null || !listener.onError(error)) {
            ErrorReporter.getInstance().report(error);
        }
    }
}
