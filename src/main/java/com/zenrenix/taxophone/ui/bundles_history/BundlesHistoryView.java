/*
 * Screen contract for a bundles history screen. The presenter stores and reads back one
 * BundlesHistoryItem, shows progress or an empty state and closes the screen.
 * BundlesHistoryCallback is a single no-argument hook registered through setCallback.
 */
package com.zenrenix.taxophone.ui.bundles_history;

import mvp.MvpView;
import app.jaldato.JaldaToController;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;

public interface BundlesHistoryView extends MvpView {
    BundlesHistoryItem getBundles();
    void setBundles(BundlesHistoryItem bundles);
    void closeScreen();

    void showProgress();

    boolean isLoading();

    analytics.AnalyticsTracker getPresenter();

    void setCallback(BundlesHistoryCallback callback);

    JaldaToController getRouter();

    void showEmptyState();

    public interface BundlesHistoryCallback {
        void call();
    }
}
