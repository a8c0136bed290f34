package com.zenrenix.taxophone.ui.bundles_history;

import mvp.MvpView;
import app.jaldato.JaldaToController;

public interface BundlesHistoryView extends MvpView {
    bundles.BundleItem getBundles();
    void setBundles(bundles.BundleItem bundles);
    void closeScreen();

    void showProgress();

    boolean isLoading();

    analytics.AnalyticsTracker getPresenter();

    void setCallback(BundlesHistoryCallback callback);

    JaldaToController getRouter();

    void showEmptyState();

    /**
     * The callback passes no data; a receiver reads what it needs, such as getBundles, from the
     * view.
     */
    public interface BundlesHistoryCallback {
        void call();
    }
}
