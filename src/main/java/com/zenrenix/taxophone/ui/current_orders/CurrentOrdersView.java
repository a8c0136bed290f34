/*
 * Screen contract for a list of current orders that exposes its order controller, crew type
 * manager, analytics tracker and router to the presenter. setup binds a top bar, a back point and
 * the presenter's Config. The registered CurrentOrdersListener receives back, close, refresh,
 * open-order and finish events.
 */
package com.zenrenix.taxophone.ui.current_orders;

import app.jaldato.JaldaToController;

import crewtypes.CrewTypeManager;

import app.order.OrderController;

import display.DisplayType;
import mvp.AddressPoint;
import mvp.MvpView;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface CurrentOrdersView extends MvpView {
    OrderController getOrderCounter();
    CrewTypeManager getOrderFilter();
    analytics.AnalyticsTracker getPresenter();
    JaldaToController getRouter();

    void reload();
    void setListener(CurrentOrdersListener listener);
    void showEmptyState();

    String getTitle();
    void showOrder(DisplayType displayType);

    /**
     * Binds the screen's top bar (its back button calls backPoint) and takes the screen's texts.
     */
    void setup(TopBarView topBarView, AddressPoint backPoint, CurrentOrdersPresenter.Config config);

    public interface CurrentOrdersListener {
        void onBack();
        void onClose();
        /**
         * Returns a boolean, so the listener reports back whether it handled the error rather than
         * only being told about it.
         */
        boolean onError(Throwable error);
        void onFinish();
        void onOpenOrder();
        void onRefresh();

        boolean isRefreshing();
    }
}
